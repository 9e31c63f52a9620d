// Stand-in for the Paper API (stubs/): a human entity, not Paper's own code.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity {
    PlayerInventory getInventory();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);

    boolean discoverRecipe(NamespacedKey recipe);
}
