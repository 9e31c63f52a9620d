// Stand-in for the Paper API (stubs/): a player clicks the crafting result, not Paper's own code.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

/**
 * Extends a bare cancellable event here; Bukkit's CraftItemEvent extends InventoryClickEvent, with
 * its slot, cursor and current-item methods.
 */
public class CraftItemEvent extends CancellableEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Recipe recipe;
    private final InventoryView view;
    private final ClickType click;

    public CraftItemEvent(Recipe recipe, InventoryView view, ClickType click) {
        this.recipe = recipe;
        this.view = view;
        this.click = click;
    }

    public Recipe getRecipe() { return recipe; }

    public CraftingInventory getInventory() { return (CraftingInventory) view.getTopInventory(); }

    public InventoryView getView() { return view; }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }

    public ClickType getClick() { return click; }

    public boolean isShiftClick() { return click.isShiftClick(); }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
