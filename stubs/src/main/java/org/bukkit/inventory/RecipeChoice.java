// Stand-in for the Paper API (stubs/): what a recipe slot accepts, not Paper's own code.
package org.bukkit.inventory;

import java.util.List;
import java.util.function.Predicate;
import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack> {

    class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            this(List.of(choices));
        }

        public MaterialChoice(List<Material> choices) {
            this.choices = List.copyOf(choices);
        }

        @Override
        public boolean test(ItemStack item) {
            return item != null && choices.contains(item.getType());
        }
    }
}
