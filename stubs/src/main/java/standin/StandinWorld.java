// Stand-in (stubs/): a world as a map of blocks, not Minecraft's.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps only non-air blocks, each under a coordinate key, and hands out block views over them.
 */
public final class StandinWorld implements World {
    /** What stands at one position; air is not stored. */
    record Cell(Material type, EntityType mob, DataContainer data) {
    }

    private final String name;
    private final StandinServer server;
    private final Map<String, Cell> cells = new ConcurrentHashMap<>();

    StandinWorld(String name, StandinServer server) {
        this.name = name;
        this.server = server;
    }

    @Override
    public String getName() { return name; }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }

    Cell cell(int x, int y, int z) {
        return cells.getOrDefault(x + "," + y + "," + z, new Cell(Material.AIR, null, new DataContainer()));
    }

    void set(int x, int y, int z, Material type, EntityType mob, DataContainer data) {
        if (type == Material.AIR) cells.remove(x + "," + y + "," + z);
        else cells.put(x + "," + y + "," + z, new Cell(type, mob, data));
    }

    @Override
    public Item dropItemNaturally(Location at, ItemStack item) {
        // This stub only prints the drop and returns a detached entity at the exact location,
        // whereas Bukkit spawns the item in the world near that spot.
        server.print("[drop] " + name + " " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ() + " " + item);
        return new SimpleEntity(EntityType.ITEM, at.clone(), item.clone());
    }
}
