// Stand-in for the Paper API (stubs/): a spawner's block state, not Paper's own code.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends TileState {
    EntityType getSpawnedType();

    void setSpawnedType(EntityType type);
}
