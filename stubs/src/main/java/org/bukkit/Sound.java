// Stand-in for the Paper API (stubs/): a sound, known by its key, not Paper's own code.
package org.bukkit;

public final class Sound implements Keyed {
    private final NamespacedKey key;

    public Sound(NamespacedKey key) { this.key = key; }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public String toString() { return key.getKey(); }
}
