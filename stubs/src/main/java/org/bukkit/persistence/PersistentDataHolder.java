// Stand-in for the Paper API (stubs/): a holder of plugin data, not Paper's own code.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
