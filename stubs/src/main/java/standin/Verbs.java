// Stand-in (stubs/): the console verbs that stand in for players and the world (join, hold, break,
// place, use, explode, craft...), each with the vanilla behaviour after an uncancelled event.
package standin;

import io.papermc.paper.registry.RegistryAccess;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SpawnEggMeta;

/**
 * Splits each console line into a verb and its words, fires the matching Bukkit event through the
 * server and, if nothing cancels it, applies the world or inventory change itself; any other verb
 * runs as a console command, and any runtime error is printed instead of thrown.
 */
final class Verbs {
    private final StandinServer s;

    Verbs(StandinServer server) { this.s = server; }

    void run(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty()) return;
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "join" -> {
                    s.join(a[1], a.length > 2 ? a[2] : "world");
                    s.print("[INFO] " + a[1] + " joined the game");
                }
                case "op" -> player(a[1]).setOp(true);
                case "perm" -> player(a[1]).grant(a[2]);
                case "gamemode" -> player(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
                case "money" -> s.getEconomy().setBalance(player(a[1]), Double.parseDouble(a[2]));
                case "hold" -> hold(a);
                case "setblock" -> {
                    Block b = world(a, 6).getBlockAt(i(a[1]), i(a[2]), i(a[3]));
                    b.setType(material(a[4]));
                    if (a.length > 5 && b.getState() instanceof CreatureSpawner cs) {
                        cs.setSpawnedType(EntityType.valueOf(a[5].toUpperCase(Locale.ROOT)));
                        cs.update(true, false);
                    }
                }
                case "block" -> {
                    StandinBlock b = (StandinBlock) world(a, 4).getBlockAt(i(a[1]), i(a[2]), i(a[3]));
                    s.print("[block] " + b.getWorld().getName() + " " + a[1] + " " + a[2] + " " + a[3] + " " + b.describe());
                }
                case "break" -> breakBlock(player(a[1]), target(a));
                case "place" -> place(player(a[1]), target(a));
                case "use" -> use(player(a[1]), target(a));
                case "explode" -> explode(a);
                case "craft" -> craft(a);
                case "as" -> s.runCommand(player(a[1]), rest(line, 2));
                case "tab" -> {
                    CommandSender sender = a[1].equalsIgnoreCase("console") ? s.getConsoleSender() : player(a[1]);
                    s.print("[tab] " + String.join(", ", s.tabComplete(sender, rest(line, 2))));
                }
                case "inv" -> inv(player(a[1]));
                default -> s.runCommand(s.getConsoleSender(), line.trim());
            }
        } catch (RuntimeException e) {
            s.print("[error] " + a[0] + ": " + e);
        }
    }

    /** The line after its first words, trailing spaces kept (they matter to tab completion). */
    private static String rest(String line, int words) {
        String[] parts = line.stripLeading().split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private static int i(String n) { return Integer.parseInt(n); }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("Unknown material " + name);
        return m;
    }

    private StandinPlayer player(String name) {
        StandinPlayer p = s.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No player " + name);
        return p;
    }

    private StandinWorld world(String[] a, int index) {
        StandinWorld w = s.getWorld(a.length > index ? a[index] : "world");
        if (w == null) throw new IllegalArgumentException("No world " + a[index]);
        return w;
    }

    private Block target(String[] a) {
        return player(a[1]).getWorld().getBlockAt(i(a[2]), i(a[3]), i(a[4]));
    }

    private void hold(String[] a) {
        ItemStack item = new ItemStack(material(a[2]), 1);
        for (String opt : Arrays.copyOfRange(a, 3, a.length)) {
            if (opt.matches("\\d+")) {
                item.setAmount(i(opt));
            } else if (opt.startsWith("mob=")) {
                EntityType mob = EntityType.valueOf(opt.substring(4).toUpperCase(Locale.ROOT));
                ItemMeta meta = item.getItemMeta();
                if (meta instanceof BlockStateMeta bsm) {
                    CreatureSpawner cs = (CreatureSpawner) bsm.getBlockState();
                    cs.setSpawnedType(mob);
                    bsm.setBlockState(cs);
                } else if (meta instanceof SpawnEggMeta egg) {
                    egg.setCustomSpawnedType(mob);
                }
                item.setItemMeta(meta);
            } else if (opt.startsWith("enchant=")) {
                String[] kv = opt.substring(8).split(":");
                Enchantment e = RegistryAccess.ENCHANTMENTS.get(NamespacedKey.fromString(kv[0].toLowerCase(Locale.ROOT)));
                if (e == null) throw new IllegalArgumentException("Unknown enchantment " + kv[0]);
                item.addUnsafeEnchantment(e, kv.length > 1 ? i(kv[1]) : 1);
            }
        }
        player(a[1]).getInventory().setItemInMainHand(item);
    }

    private void breakBlock(StandinPlayer p, Block b) {
        if (b.getType() == Material.AIR) throw new IllegalArgumentException("Nothing to break");
        BlockBreakEvent e = new BlockBreakEvent(b, p);
        s.callEvent(e);
        if (e.isCancelled()) {
            s.print("[break] cancelled");
            return;
        }
        // The block is only cleared and drops no items, unlike a vanilla survival break, which
        // drops them.
        b.setType(Material.AIR);
        if (e.getExpToDrop() > 0) s.print("[xp] " + e.getExpToDrop());
    }

    private void place(StandinPlayer p, Block b) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (!hand.getType().isBlock() || hand.getType() == Material.AIR) throw new IllegalArgumentException("Not holding a block");
        StandinWorld.Cell before = ((StandinBlock) b).world().cell(b.getX(), b.getY(), b.getZ());
        b.setType(hand.getType());
        BlockPlaceEvent e = new BlockPlaceEvent(b, hand, p);
        s.callEvent(e);
        if (e.isCancelled()) {
            ((StandinBlock) b).world().set(b.getX(), b.getY(), b.getZ(), before.type(), before.mob(), before.data());
            s.print("[place] cancelled");
            return;
        }
        // An item is used up in every game mode here, unlike vanilla, where creative players keep
        // the block they place.
        takeOne(p);
    }

    private static void takeOne(StandinPlayer p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() <= 0) p.getInventory().setItemInMainHand(null);
    }

    private void use(StandinPlayer p, Block b) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        PlayerInteractEvent e = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK,
                hand.getType() == Material.AIR ? null : hand, b, EquipmentSlot.HAND);
        s.callEvent(e);
        if (e.isCancelled()) {
            s.print("[use] cancelled");
            return;
        }
        if (b.getType() == Material.SPAWNER && hand.getItemMeta() instanceof SpawnEggMeta egg) {
            EntityType mob = egg.getCustomSpawnedType() != null ? egg.getCustomSpawnedType()
                    : EntityType.valueOf(hand.getType().name().replace("_SPAWN_EGG", ""));
            CreatureSpawner cs = (CreatureSpawner) b.getState();
            cs.setSpawnedType(mob);
            cs.update(true, false);
            if (p.getGameMode() != GameMode.CREATIVE) takeOne(p);
            s.print("[use] the spawner now spawns " + mob.name().toLowerCase(Locale.ROOT));
        }
    }

    private void explode(String[] a) {
        StandinWorld w = world(a, 5);
        int x = i(a[1]);
        int y = i(a[2]);
        int z = i(a[3]);
        String what = a.length > 4 ? a[4] : "tnt";
        EntityType type = EntityType.fromName(what);
        Block center = w.getBlockAt(x, y, z);
        if (type == null) center.setType(material(what));
        List<Block> blocks = new ArrayList<>();
        // The blast always covers a fixed 3x3x3 cube and removed blocks drop nothing, unlike
        // vanilla, where an explosion's reach depends on its power and on block resistance, and
        // where blown-up blocks can drop.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Block b = w.getBlockAt(x + dx, y + dy, z + dz);
                    if (b.getType() != Material.AIR) blocks.add(b);
                }
            }
        }
        boolean cancelled;
        if (type != null) {
            Location at = new Location(w, x, y, z);
            EntityExplodeEvent e = new EntityExplodeEvent(new SimpleEntity(type, at, null), at, blocks);
            s.callEvent(e);
            cancelled = e.isCancelled();
        } else {
            BlockExplodeEvent e = new BlockExplodeEvent(center, blocks);
            s.callEvent(e);
            cancelled = e.isCancelled();
        }
        if (cancelled) {
            s.print("[explode] cancelled");
            return;
        }
        blocks.forEach(b -> b.setType(Material.AIR));
        s.print("[explode] " + blocks.size() + " block(s) removed");
    }

    private void craft(String[] a) {
        StandinPlayer p = player(a[1]);
        ItemStack[] matrix = new ItemStack[9];
        for (int k = 0; k < 9; k++) {
            String[] slot = a[2 + k].split("\\*");
            Material m = material(slot[0]);
            matrix[k] = m == Material.AIR ? null : new ItemStack(m, slot.length > 1 ? i(slot[1]) : 1);
        }
        boolean shift = a.length > 11 && a[11].equalsIgnoreCase("shift");
        Recipe recipe = s.findRecipe(matrix);
        Inventories.Grid grid = new Inventories.Grid(matrix, recipe);
        InventoryView view = new InventoryView() {
            @Override
            public HumanEntity getPlayer() { return p; }

            @Override
            public Inventory getTopInventory() { return grid; }
        };
        s.callEvent(new PrepareItemCraftEvent(grid, view));
        ItemStack result = grid.getResult();
        s.print("[result] " + Meta.describe(result));
        if (Inventories.empty(result)) return;
        CraftItemEvent e = new CraftItemEvent(recipe, view, shift ? ClickType.SHIFT_LEFT : ClickType.LEFT);
        s.callEvent(e);
        if (e.isCancelled()) {
            s.print("[craft] cancelled");
        } else {
            ItemStack[] m = grid.getMatrix();
            // A shift click still crafts only once here, while vanilla repeats the craft as long
            // as the ingredients last and puts the results in the inventory.
            for (int k = 0; k < 9; k++) {
                if (m[k] != null) m[k].setAmount(m[k].getAmount() - 1);
                if (Inventories.empty(m[k])) m[k] = null;
            }
            grid.setMatrix(m);
            if (Inventories.empty(p.getItemOnCursor())) p.setItemOnCursor(result.clone());
            else p.getInventory().addItem(result.clone());
        }
        s.print("[grid] " + String.join(", ", Arrays.stream(grid.getMatrix()).map(Meta::describe).toList()));
    }

    private void inv(StandinPlayer p) {
        s.print("[inv] hand: " + Meta.describe(p.getInventory().getItemInMainHand()));
        s.print("[inv] cursor: " + Meta.describe(p.getItemOnCursor()));
        ItemStack[] slots = p.getInventory().getContents();
        for (int k = 1; k < slots.length; k++) {
            if (slots[k] != null) s.print("[inv] slot " + k + ": " + Meta.describe(slots[k]));
        }
        s.print("[inv] balance: " + s.getEconomy().getBalance(p));
    }
}
