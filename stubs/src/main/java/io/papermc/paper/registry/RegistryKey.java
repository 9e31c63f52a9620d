// Stand-in for the Paper API (stubs/): registry identifiers, not Paper's own code.
package io.papermc.paper.registry;

import org.bukkit.enchantments.Enchantment;

public final class RegistryKey<T> {
    public static final RegistryKey<Enchantment> ENCHANTMENT = new RegistryKey<>();

    private RegistryKey() {
    }
}
