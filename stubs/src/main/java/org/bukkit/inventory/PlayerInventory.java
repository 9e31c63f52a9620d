// Stand-in for the Paper API (stubs/): a player's inventory, not Paper's own code.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
