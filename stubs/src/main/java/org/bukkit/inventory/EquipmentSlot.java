// Stand-in for the Paper API (stubs/): equipment slots, not Paper's own code.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
