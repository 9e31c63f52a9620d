// Stand-in (stubs/): a snapshot of a spawner block, not Paper's own code.
package standin;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.persistence.PersistentDataContainer;

final class SpawnerState implements CreatureSpawner {
    private final StandinBlock block;
    private EntityType type;
    private final DataContainer data;

    SpawnerState(StandinBlock block, EntityType type, DataContainer data) {
        this.block = block;
        this.type = type;
        this.data = data;
    }

    SpawnerState copy(StandinBlock at) { return new SpawnerState(at, type, data.copy()); }

    @Override
    public EntityType getSpawnedType() { return type; }

    @Override
    public void setSpawnedType(EntityType type) { this.type = type; }

    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public Material getType() { return Material.SPAWNER; }

    @Override
    public Block getBlock() { return block; }

    /** Writes the snapshot back to its block; without force only while the block is still a spawner. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (block == null || (!force && block.getType() != Material.SPAWNER)) return false;
        block.world().set(block.getX(), block.getY(), block.getZ(), Material.SPAWNER, type, data.copy());
        return true;
    }
}
