// Stand-in for the Paper API (stubs/): a dropped item, not Paper's own code.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
}
