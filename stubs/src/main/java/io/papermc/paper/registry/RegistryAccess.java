// Stand-in for the Paper API (stubs/): access to the registries, not Paper's own code.
package io.papermc.paper.registry;

import java.util.List;
import org.bukkit.Keyed;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;

public interface RegistryAccess {
    /**
     * Only five enchantments exist in this stub; Paper's registry holds every enchantment.
     */
    Registry<Enchantment> ENCHANTMENTS = Registry.of(
            List.of("silk_touch", "efficiency", "unbreaking", "fortune", "mending"), Enchantment::new);

    static RegistryAccess registryAccess() {
        return new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key) {
                if (key == RegistryKey.ENCHANTMENT) return (Registry<T>) ENCHANTMENTS;
                throw new IllegalArgumentException("No such registry");
            }
        };
    }

    <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key);
}
