// Stand-in for the Paper API (stubs/): a crafting grid with its result slot, not Paper's own code.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
    /** The live result stack, not a copy. */
    ItemStack getResult();

    void setResult(ItemStack result);

    ItemStack[] getMatrix();

    void setMatrix(ItemStack[] matrix);

    Recipe getRecipe();
}
