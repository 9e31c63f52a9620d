// Stand-in for the Paper API (stubs/): a recipe, not Paper's own code.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
