/*
 * Handles the plugin's admin command and its tab completion from one object. onCommand lowercases
 * the first argument and dispatches to a branch that checks its own permission node where it has
 * one, validates the remaining arguments and replies with colored Adventure text. Settings changes
 * go through the injected ConfigManager, license work goes through UserLicense on async scheduler
 * tasks, and reload goes through the plugin singleton. One next-use timestamp on the instance
 * rate-limits reload and both license subcommands together. onTabComplete mirrors the subcommands
 * and offers the admin ones only to senders holding the matching permission.
 */
package com.selvitro.commands;

import com.selvitro.SelviTro;
import com.selvitro.internal.UserLicense;
import com.selvitro.util.ConfigManager;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

/**
 * Admin commands:
 * - reload
 * - give <player> <mob> [amount]
 * - setdroprate <all|mob> <0-100|-1>
 *    * -1 means "disable rate"
 * - debug <on|off>
 *
 * Tab completion included.
 *
 * Permission Nodes:
 *   selvitro.admin.dumpconfig
 *   selvitro.admin.reload
 *   selvitro.admin.give
 *   selvitro.admin.set.droprate
 *   selvitro.admin.debug
 *   selvitro.admin.remove_license_records
 */
public class SilkyCommand implements CommandExecutor, TabCompleter {
    
    /**
     * Injected settings store; setdroprate, debug and dumpconfig read from or write to it through
     * this field.
     */
    private final ConfigManager config;
    /**
     * License handler, used only by the two license subcommands, and each call is made from an
     * async task.
     */
    private final UserLicense userLicense;
    // Shared cooldown for reload and license commands
    private long hardCooldown_nextUseTime = 0L;
    /**
     * Cooldown length in milliseconds: a gated command accepted at time t blocks the next gated
     * command until t + 7000 ms.
     */
    private static final long hardCooldown = 7000L;
    
    /**
     * Both collaborators are stored as given. Each registration creates one instance that serves
     * every sender, so the cooldown timestamp is shared by all players and the console, not kept
     * per player.
     */
    public SilkyCommand(ConfigManager config, UserLicense userLicense){ this.config = config; this.userLicense=userLicense; }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments, or "help" in any case, prints the help list; this check runs before the
        // switch so args[0] is never read on an empty array.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender, label);
            return true;
        }
        
        // Lowercasing with Locale.ROOT makes "RELOAD" and "Reload" match without locale-specific
        // case rules; the arrow-style cases never fall through to one another.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                if (!sender.hasPermission("selvitro.admin.reload")) { sender.sendMessage(Component.text("You don't have permission.", NamedTextColor.RED)); return true; }
                long now = System.currentTimeMillis();
                // Compared against the shared timestamp; with 6500 ms left the integer division
                // below reports "6 more second(s)", and with under 1000 ms left it reports 0.
                if (now < hardCooldown_nextUseTime) {
                    long secondsLeft = (hardCooldown_nextUseTime - now) / 1000L;
                    sender.sendMessage(Component.text("Please wait " + secondsLeft + " more second(s) before using this command again.", NamedTextColor.RED));
                    return true;
                }
                // The timestamp is set before reloading, so for the next 7 s reload,
                // verify_patreon_license and remove_license_records are all refused, even if the
                // reload itself throws.
                hardCooldown_nextUseTime = now + hardCooldown;
                // Runs on the calling thread through the plugin singleton; the success message
                // follows as soon as reloadPlugin returns, while the license check and recipe
                // registration it schedules may still be pending.
                SelviTro.getInstance().reloadPlugin();
                sender.sendMessage(Component.text("SelviTro reloaded.", NamedTextColor.GREEN));
                return true;
            }
            
            case "perms" -> {
                sender.sendMessage(Component.text("SelviTro permissions:", NamedTextColor.AQUA));
                // Only players get the per-node list, each shown as green true or red false from
                // hasPermission; a console sender sees just the header and the closing note.
                if (sender instanceof Player p) {
                    String[] nodes = {"selvitro.break.*", "selvitro.break.any",
                            "selvitro.bonusdrop.*", "selvitro.admin.reload",
                            "selvitro.admin.give", "selvitro.admin.set.droprate",
                            "selvitro.admin.debug", "selvitro.admin.dumpconfig",
                            "selvitro.craft.*", "selvitro.craft.mobless",
                            "selvitro.bonus.craftprice.*", "selvitro.bonus.craftprice.any",
                            "selvitro.transform.*", "selvitro.transform.any",
                            "selvitro.transform.bonusprice.*", "selvitro.transform.bonusprice.any"};
                    for (String node : nodes) {
                        boolean has = p.hasPermission(node);
                        sender.sendMessage(Component.text(" - ", NamedTextColor.GRAY)
                        .append(Component.text(node + ": ", NamedTextColor.WHITE))
                        .append(Component.text(String.valueOf(has), has ? NamedTextColor.GREEN : NamedTextColor.RED)));
                    }
                }
                sender.sendMessage(Component.text("(Console has all permissions by default)", NamedTextColor.GRAY));
                return true;
            }
            
            case "ver", "version" -> {
                PluginMeta meta = SelviTro.getInstance().getPluginMeta();
                sender.sendMessage(Component.text(meta.getName(), NamedTextColor.AQUA)
                .append(Component.text(" v", NamedTextColor.GRAY))
                .append(Component.text(String.valueOf(meta.getVersion()), NamedTextColor.YELLOW)));
                return true;
            }
            
            // Prints the same header as the version branch, then an authors line only when the
            // author list is non-empty and a description line only when the description is present
            // and non-empty.
            case "about" -> {
                PluginMeta meta = SelviTro.getInstance().getPluginMeta();
                sender.sendMessage(Component.text(meta.getName(), NamedTextColor.AQUA)
                .append(Component.text(" v", NamedTextColor.GRAY))
                .append(Component.text(String.valueOf(meta.getVersion()), NamedTextColor.YELLOW)));
                if (!meta.getAuthors().isEmpty()) {
                    sender.sendMessage(Component.text("Author(s): ", NamedTextColor.GRAY)
                    .append(Component.text(String.join(", ", meta.getAuthors()), NamedTextColor.WHITE)));
                }
                if (meta.getDescription() != null && !meta.getDescription().isEmpty()) {
                    sender.sendMessage(Component.text("About: ", NamedTextColor.GRAY)
                    .append(Component.text(meta.getDescription(), NamedTextColor.WHITE)));
                }
                return true;
            }

            case "dumpconfig" -> {
                // The snapshot text is built entirely by ConfigManager and sent as a single gray
                // message.
                if (!sender.hasPermission("selvitro.admin.dumpconfig")) { sender.sendMessage(Component.text("You don't have permission.", NamedTextColor.RED)); return true; }
                // Build snapshot string maintained in ConfigManager
                String snapshot = config.buildConfigSnapshotString(config);
                // send to sender (player/console)
                sender.sendMessage(Component.text(snapshot, NamedTextColor.GRAY));
                return true;
            }
            
            case "give" -> {
                if (!sender.hasPermission("selvitro.admin.give")) { sender.sendMessage(Component.text("You don't have permission.", NamedTextColor.RED)); return true; }
                // Player and mob are required; the amount is optional and defaults to 1.
                if (args.length < 3) { sender.sendMessage(Component.text("Usage: /" + label + " give <player> <mob> [amount]", NamedTextColor.YELLOW)); return true; }
                // Only an online player whose full name matches is found; a partial name or an
                // offline player gives "Player not found."
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) { sender.sendMessage(Component.text("Player not found.", NamedTextColor.RED)); return true; }
                EntityType type;
                // The mob name maps to an EntityType constant, e.g. "zombie" becomes ZOMBIE. Any
                // constant is accepted here, including non-living types that tab completion never
                // suggests.
                try { type = EntityType.valueOf(args[2].toUpperCase(Locale.ROOT)); }
                catch (IllegalArgumentException ex) { sender.sendMessage(Component.text("Unknown mob type.", NamedTextColor.RED)); return true; }
                int amount = 1;
                if (args.length >= 4) {
                    // Zero and negative amounts are raised to 1, so "0" or "-5" gives 1;
                    // non-numeric text stops with "Invalid amount." before anything is given.
                    try { amount = Math.max(1, Integer.parseInt(args[3])); }
                    catch (NumberFormatException ex){ sender.sendMessage(Component.text("Invalid amount.", NamedTextColor.RED)); return true;}
                }
                
                ItemStack spawner = new ItemStack(Material.SPAWNER, amount);
                // The spawned type is set on the meta's block state, then written back through
                // setBlockState and setItemMeta so the stack carries it; if the meta is null the
                // stack is given without a type.
                BlockStateMeta meta = (BlockStateMeta) spawner.getItemMeta();
                if (meta != null) {
                    CreatureSpawner cs = (CreatureSpawner) meta.getBlockState();
                    cs.setSpawnedType(type);
                    meta.setBlockState(cs);
                    spawner.setItemMeta(meta);
                }
                // The confirmation echoes amount and lowercased type, e.g. "give <player> zombie
                // 3" reports "x3 zombie spawner(s)."
                target.getInventory().addItem(spawner);
                sender.sendMessage(Component.text("Gave ", NamedTextColor.GREEN).append(Component.text(target.getName(), NamedTextColor.WHITE))
                    .append(Component.text(" x" + amount + " " + type.name().toLowerCase(Locale.ROOT) + " spawner(s).", NamedTextColor.GREEN)));
                return true;
            }
            
            case "setdroprate" -> {
                if (!sender.hasPermission("selvitro.admin.set.droprate")) { sender.sendMessage(Component.text("You don't have permission.", NamedTextColor.RED)); return true; }
                if (args.length < 3) { sender.sendMessage(Component.text("Usage: /" + label + " setdroprate <all|mob> <-1|0-100>", NamedTextColor.YELLOW)); return true; }

                double rate;
                try {
                    // Any negative input collapses to -1 and everything else is clamped to 0..100:
                    // "-5" becomes -1, "150" becomes 100, "42.5" stays 42.5.
                    double parsed = Double.parseDouble(args[2]);
                    // allow -1 to mean "disabled"; otherwise clamp 0..100
                    rate = (parsed < 0) ? -1 : Math.max(0, Math.min(100, parsed));
                    } catch (NumberFormatException ex){
                        sender.sendMessage(Component.text("Invalid rate.", NamedTextColor.RED)); return true; }
                        
                        // "all", in any case, sets the global rate and returns here; any other
                        // value of args[1] must name an EntityType.
                        if (args[1].equalsIgnoreCase("all")) { config.setGlobalRate(rate);
                            if (rate < 0) {
                            sender.sendMessage(Component.text("Global drop rate DISABLED.", NamedTextColor.GREEN)); } else {
                        
                            sender.sendMessage(Component.text("Global drop rate set to " + rate + "%.", NamedTextColor.GREEN)); }
                            return true;
                        }

                        EntityType type; try { type = EntityType.valueOf(args[1].toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ex) {
                            sender.sendMessage(Component.text("Unknown mob type.", NamedTextColor.RED)); return true;
                    }

                        // The per-type rate is stored with the same clamping; -1 is reported as
                        // disabled and any other value as a percentage.
                        config.setPerTypeRate(type, rate); 
                        if (rate < 0) {
                            sender.sendMessage(Component.text(type.name().toLowerCase(Locale.ROOT) + " drop rate DISABLED.", NamedTextColor.GREEN)); }else { sender.sendMessage(Component.text(type.name().toLowerCase(Locale.ROOT) + " drop rate set to " + rate + "%.", NamedTextColor.GREEN));
                            }
                            return true;
                        }

            case "debug" -> {
                if (!sender.hasPermission("selvitro.admin.debug")) { sender.sendMessage(Component.text("You don't have permission.", NamedTextColor.RED)); return true; }
                if (args.length < 2) { sender.sendMessage(Component.text("Usage: /" + label + " debug <on|off>", NamedTextColor.YELLOW)); return true; }
                // Only "on" or "off", in any case, are accepted; anything else repeats the usage
                // line and leaves the debug flag unchanged.
                boolean on = args[1].equalsIgnoreCase("on");
                if (!on && !args[1].equalsIgnoreCase("off")) { sender.sendMessage(Component.text("Usage: /" + label + " debug <on|off>", NamedTextColor.YELLOW)); return true; }
                config.setDebug(on);
                sender.sendMessage(Component.text("Debug mode " + (on ? "enabled" : "disabled") + ".", NamedTextColor.GREEN));
                return true;
            }
                        
            // Shares the reload cooldown, so running this right after a reload must wait out the
            // rest of those 7 s.
            case "verify_patreon_license" -> {
                if (!sender.hasPermission("selvitro.admin.verify_patreon_license")) { sender.sendMessage(Component.text("You don't have permission.", NamedTextColor.RED)); return true; }
                long now = System.currentTimeMillis();
                if (now < hardCooldown_nextUseTime) {
                    long secondsLeft = (hardCooldown_nextUseTime - now) / 1000L;
                    sender.sendMessage(Component.text("Please wait " + secondsLeft + " more second(s) before using this command again.", NamedTextColor.RED));
                    return true;
                }
                hardCooldown_nextUseTime = now + hardCooldown;
                // Run check asynchronously so it never blocks the main server thread
                Bukkit.getScheduler().runTaskAsynchronously(SelviTro.getInstance(), () -> {
                    // The check runs off the main thread with the sender passed along; this branch
                    // sends no message of its own and returns immediately, so any reply comes from
                    // UserLicense.
                    userLicense.patreonLicenseCheck(sender);
                });
                return true;
            }

            case "remove_license_records" -> {
                if (!sender.hasPermission("selvitro.admin.remove_license_records")) { sender.sendMessage(Component.text("You don't have permission.", NamedTextColor.RED)); return true; }
                long now = System.currentTimeMillis();
                if (now < hardCooldown_nextUseTime) {
                    long secondsLeft = (hardCooldown_nextUseTime - now) / 1000L;
                    sender.sendMessage(Component.text("Please wait " + secondsLeft + " more second(s) before using this command again.", NamedTextColor.RED));
                    return true;
                }
                hardCooldown_nextUseTime = now + hardCooldown;
                // Run asynchronously so we do not block server thread
                Bukkit.getScheduler().runTaskAsynchronously(SelviTro.getInstance(), () -> {
                    // Removal is delegated to UserLicense on an async task under the same shared
                    // cooldown; this branch sends nothing after scheduling it.
                    userLicense.removeLicenseRecords(sender);
                });
                return true;
            }
            
            // Unknown subcommands show the help list. Every branch returns true, so Bukkit never
            // prints the usage text from the plugin descriptor.
            default -> { sendHelp(sender, label); return true; }
        }
    }
    
    /**
     * The same help lines are sent to every sender, whatever permissions they hold.
     */
    private void sendHelp(CommandSender sender, String label){
        sender.sendMessage(Component.text("SelviTro commands:", NamedTextColor.AQUA));
        sender.sendMessage(Component.text("/" + label + " reload", NamedTextColor.YELLOW).append(Component.text(" - Reload the config", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/" + label + " ver", NamedTextColor.YELLOW).append(Component.text(" - Show plugin version", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/" + label + " about", NamedTextColor.YELLOW).append(Component.text(" - About this plugin", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/" + label + " give <player> <mob> [amount]", NamedTextColor.YELLOW).append(Component.text(" - Give typed spawner", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/" + label + " setdroprate <all|mob> <-1|0-100>", NamedTextColor.YELLOW).append(Component.text(" - Set drop rate (-1 disables)", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/" + label + " debug <on|off>", NamedTextColor.YELLOW).append(Component.text(" - Toggle debug logging", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/" + label + " dumpconfig", NamedTextColor.YELLOW).append(Component.text(" - Print in-memory config snapshot", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/" + label + " perms", NamedTextColor.YELLOW).append(Component.text(" - Show your SSX permissions", NamedTextColor.GRAY)));
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first argument, public subcommands are always offered and admin ones only with
        // their node, filtered by the lowercased prefix; e.g. "ve" gives "ver" and "version", plus
        // "verify_patreon_license" for holders of its node.
        if (args.length == 1) {
            List<String> subs = new ArrayList<>();
            subs.addAll(Arrays.asList("help", "ver", "version", "about", "perms"));
            if (sender.hasPermission("selvitro.admin.reload"))       subs.add("reload");
            if (sender.hasPermission("selvitro.admin.give"))         subs.add("give");
            if (sender.hasPermission("selvitro.admin.set.droprate")) subs.add("setdroprate");
            if (sender.hasPermission("selvitro.admin.debug"))        subs.add("debug");
            if (sender.hasPermission("selvitro.admin.dumpconfig"))        subs.add("dumpconfig");
            if (sender.hasPermission("selvitro.admin.verify_patreon_license"))        subs.add("verify_patreon_license");
            if (sender.hasPermission("selvitro.admin.remove_license_records"))        subs.add("remove_license_records");
            String p = args[0].toLowerCase(Locale.ROOT);
            return subs.stream().filter(s -> s.startsWith(p)).collect(Collectors.toList());
        }
        if (args.length >= 2){
            // Later positions depend on the subcommand; a position a branch does not handle, such
            // as a fifth give argument, leaves the switch and gets the empty list.
            switch (args[0].toLowerCase(Locale.ROOT)){
                case "give" -> {
                    if (args.length == 2) {
                        String p = args[1].toLowerCase(Locale.ROOT);
                        // Online names match case-insensitively but are returned in their original
                        // case.
                        return Bukkit.getOnlinePlayers()
                        .stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(p))
                        .collect(Collectors.toList());
                    }
                    if (args.length == 3) {
                        return entityTypeCompletions(args[2]);
                    }
                    if (args.length == 4) {
                        // Fixed amount suggestions, returned without filtering by what has been
                        // typed.
                        return Arrays.asList("1", "2", "4", "8", "16", "64");
                    }
                }
                case "setdroprate" -> {
                    if (args.length == 2) {
                        List<String> opts = new ArrayList<>();
                        opts.add("all");
                        // "all" is always offered first whatever the prefix; the mob names after
                        // it are prefix-filtered.
                        opts.addAll(entityTypeCompletions(args[1]));
                        return opts;
                    }
                    // Like the amount list, these rate values are not filtered by the typed text.
                    if (args.length == 3) {
                        // include -1 for "disable rate" option
                        return Arrays.asList("-1", "0", "25", "50", "75", "100");
                    }
                }
                
                case "debug" -> {
                    if (args.length == 2) {
                        String p = args[1].toLowerCase(Locale.ROOT);
                        return Arrays.asList("on","off").stream().filter(o -> o.startsWith(p)).collect(Collectors.toList());
                    }
                }
                
            }
        }
        // Returning an empty list rather than null means the client gets no suggestions instead of
        // Bukkit's default online-player names.
        return List.of();
    }
    
    /**
     * Suggests only living entity types, lowercased and matched against the lowercased prefix, in
     * EntityType declaration order; an empty prefix returns all of them.
     */
    private List<String> entityTypeCompletions(String prefix){
        String p = prefix.toLowerCase(Locale.ROOT);
        return Arrays.stream(EntityType.values())
        .filter(EntityType::isAlive)
        .map(et -> et.name().toLowerCase(Locale.ROOT))
        .filter(n -> n.startsWith(p))
        .collect(Collectors.toList());
    }
}
