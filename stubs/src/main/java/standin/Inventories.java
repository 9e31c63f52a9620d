// Stand-in (stubs/): the player inventory and the crafting grid, not Paper's own code.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;

final class Inventories {
    private Inventories() {
    }

    static boolean empty(ItemStack item) { return item == null || item.getType() == Material.AIR || item.getAmount() <= 0; }

    /** 36 slots; slot 0 is the main hand. */
    static final class Player implements PlayerInventory {
        private final ItemStack[] slots = new ItemStack[36];

        @Override
        public ItemStack[] getContents() { return slots.clone(); }

        @Override
        public ItemStack getItemInMainHand() { return empty(slots[0]) ? new ItemStack(Material.AIR, 0) : slots[0]; }

        @Override
        public void setItemInMainHand(ItemStack item) { slots[0] = empty(item) ? null : item; }

        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            for (int i = 0; i < items.length; i++) {
                int rest = items[i].getAmount();
                for (int s = 0; s < slots.length && rest > 0; s++) {
                    if (slots[s] != null && slots[s].isSimilar(items[i])) {
                        // Every stack is capped at 64 here; Bukkit uses the item's own maximum,
                        // such as 16 for eggs.
                        int move = Math.min(rest, 64 - slots[s].getAmount());
                        slots[s].setAmount(slots[s].getAmount() + Math.max(0, move));
                        rest -= Math.max(0, move);
                    }
                }
                for (int s = 0; s < slots.length && rest > 0; s++) {
                    if (slots[s] == null) {
                        slots[s] = items[i].clone();
                        slots[s].setAmount(Math.min(rest, 64));
                        rest -= slots[s].getAmount();
                    }
                }
                if (rest > 0) {
                    ItemStack l = items[i].clone();
                    l.setAmount(rest);
                    left.put(i, l);
                }
            }
            return left;
        }
    }

    /** A 3x3 grid and its result slot. */
    static final class Grid implements CraftingInventory {
        private ItemStack[] matrix;
        private ItemStack result;
        private final Recipe recipe;

        Grid(ItemStack[] matrix, Recipe recipe) {
            this.matrix = matrix;
            this.recipe = recipe;
            this.result = recipe == null ? null : recipe.getResult();
        }

        @Override
        public ItemStack[] getContents() {
            ItemStack[] all = new ItemStack[10];
            all[0] = result;
            System.arraycopy(matrix, 0, all, 1, 9);
            return all;
        }

        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            for (int i = 0; i < items.length; i++) left.put(i, items[i]);
            return left;
        }

        @Override
        public ItemStack getResult() { return result == null ? null : result.clone(); }

        @Override
        public void setResult(ItemStack result) { this.result = result; }

        @Override
        public ItemStack[] getMatrix() { return matrix.clone(); }

        /**
         * Cuts or pads the array to 9; Bukkit throws IllegalArgumentException when it is larger
         * than the grid.
         */
        @Override
        public void setMatrix(ItemStack[] matrix) { this.matrix = Arrays.copyOf(matrix, 9); }

        @Override
        public Recipe getRecipe() { return recipe; }
    }
}
