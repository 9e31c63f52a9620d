// Stand-in for the Paper API (stubs/): a thing with a namespaced key, not Paper's own code.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
