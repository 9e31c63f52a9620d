// Stand-in for the Paper API (stubs/): an open inventory window, not Paper's own code.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    HumanEntity getPlayer();

    Inventory getTopInventory();
}
