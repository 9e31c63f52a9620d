// Stand-in (stubs/): an online player driven from the console, not Paper's own code.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class StandinPlayer implements Player {
    private final StandinServer server;
    private final String name;
    private final Location location;
    private final Inventories.Player inventory = new Inventories.Player();
    private final Set<String> permissions = new LinkedHashSet<>();
    private final Set<NamespacedKey> discovered = new LinkedHashSet<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private ItemStack cursor = new ItemStack(Material.AIR, 0);
    private boolean op;

    StandinPlayer(StandinServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
    }

    @Override
    public String getName() { return name; }

    /**
     * Uses the offline-mode UUID built from the name, even though getOnlineMode reports true; an
     * online-mode server uses the account's UUID.
     */
    @Override
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    @Override
    public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    public void grant(String node) { permissions.add(node); }

    /**
     * Ops pass every check here; in Bukkit an op still fails a node explicitly set to false or
     * whose default is false.
     */
    @Override
    public boolean hasPermission(String node) { return op || permissions.contains(node); }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return permissions.stream().map(p -> new PermissionAttachmentInfo(p, true)).collect(Collectors.toSet());
    }

    @Override
    public void sendMessage(Component message) { server.print("[to " + name + "] " + StandinServer.plain(message)); }

    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        server.print("[sound] " + name + " " + sound.getKey().getKey() + " " + volume);
    }

    @Override
    public EntityType getType() { return EntityType.PLAYER; }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public GameMode getGameMode() { return gameMode; }

    @Override
    public void setGameMode(GameMode mode) { gameMode = mode; }

    @Override
    public ItemStack getItemOnCursor() { return cursor; }

    @Override
    public void setItemOnCursor(ItemStack item) { cursor = item == null ? new ItemStack(Material.AIR, 0) : item; }

    @Override
    public boolean discoverRecipe(NamespacedKey recipe) { return discovered.add(recipe); }

    public Set<NamespacedKey> getDiscoveredRecipes() { return Set.copyOf(discovered); }
}
