// Stand-in (stubs/): a view of one block position in a stand-in world, not Paper's own code.
package standin;

import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

final class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    StandinWorld world() { return world; }

    @Override
    public Material getType() { return world.cell(x, y, z).type(); }

    @Override
    public void setType(Material type) { world.set(x, y, z, type, null, new DataContainer()); }

    @Override
    public World getWorld() { return world; }

    @Override
    public int getX() { return x; }

    @Override
    public int getY() { return y; }

    @Override
    public int getZ() { return z; }

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public BlockState getState() {
        StandinWorld.Cell cell = world.cell(x, y, z);
        if (cell.type() == Material.SPAWNER) return new SpawnerState(this, cell.mob(), cell.data().copy());
        Material type = cell.type();
        // Blocks other than spawners get a bare state holding only the type; Paper gives
        // type-specific states, such as a chest's, with their contents.
        return new BlockState() {
            @Override
            public Material getType() { return type; }

            @Override
            public Block getBlock() { return StandinBlock.this; }

            @Override
            public boolean update(boolean force, boolean applyPhysics) {
                if (!force && getType() != StandinBlock.this.getType()) return false;
                setType(type);
                return true;
            }
        };
    }

    /** "spawner mob=zombie data={...}" for the console. */
    String describe() {
        StandinWorld.Cell cell = world.cell(x, y, z);
        return cell.type().name().toLowerCase() + (cell.mob() == null ? "" : " mob=" + cell.mob().name().toLowerCase())
                + (cell.data().getKeys().isEmpty() ? "" : " data=" + cell.data());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
}
