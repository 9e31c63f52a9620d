// Stand-in for the Paper API (stubs/): the meta of a spawn egg, not Paper's own code.
package org.bukkit.inventory.meta;

import org.bukkit.entity.EntityType;

public interface SpawnEggMeta extends ItemMeta {
    /** Null unless a type was set on this egg. */
    EntityType getCustomSpawnedType();

    void setCustomSpawnedType(EntityType type);
}
