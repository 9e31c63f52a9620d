// Stand-in for the Paper API (stubs/): an inventory, not Paper's own code.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    ItemStack[] getContents();

    /** Adds the stacks; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
