// Stand-in (stubs/): a plain entity (an exploding TNT, a dropped item), not Paper's own code.
package standin;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class SimpleEntity implements Item {
    private final EntityType type;
    private final Location location;
    private final ItemStack item;

    SimpleEntity(EntityType type, Location location, ItemStack item) {
        this.type = type;
        this.location = location;
        this.item = item;
    }

    @Override
    public EntityType getType() { return type; }

    /**
     * Built from the type constant: ITEM_FRAME gives "Item Frame"; Paper prefers a custom name
     * when one is set.
     */
    @Override
    public String getName() {
        return Arrays.stream(type.name().toLowerCase(Locale.ROOT).split("_"))
                .map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1)).collect(Collectors.joining(" "));
    }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public ItemStack getItemStack() { return item; }
}
