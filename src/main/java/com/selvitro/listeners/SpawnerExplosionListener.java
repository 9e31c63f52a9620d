package com.selvitro.listeners;

import com.selvitro.SelviTro;
import com.selvitro.api.event.SpawnerExplosionEvent;
import com.selvitro.util.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.TileState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Event listener responsible for handling entity and block explosions
 * and determining whether spawners should drop based on configured chances.
 */
public class SpawnerExplosionListener implements Listener {

    private final ConfigManager config;
    private final SelviTro plugin;

    /**
     * Constructor for SpawnerExplosionListener.
     *
     * @param config ConfigManager holding all drop rates and explosion settings
     */
    public SpawnerExplosionListener(SelviTro plugin, ConfigManager config) {
        this.config = config;
        this.plugin = plugin;
    }

    /**
     * Detects entity explosions and processes spawner drop logic.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        Entity entityActor = event.getEntity();
        String cause = event.getEntity() != null ? event.getEntity().getType().name() : "Unknown Entity";

        if (config.isDebug()) {
            Location eventLocation = event.getLocation();
            config.debug("Explosion: EntityExplode at " 
                + eventLocation.getBlockX() + "," 
                + eventLocation.getBlockY() + "," 
                + eventLocation.getBlockZ() 
                + " cause=" + cause + " affectedBlocks=" + event.blockList().size()
            );
        }
        handleExplosion(entityActor, event.blockList(), cause);
    }

    /**
     * Detects block explosions (e.g. beds, respawn anchors) and processes spawner drop logic.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (config.isDebug()) {
            Location loc = event.getBlock().getLocation();
            config.debug("Explosion: BlockExplode at " 
                + loc.getBlockX() + "," 
                + loc.getBlockY() + "," 
                + loc.getBlockZ() 
                + " affectedBlocks=" + event.blockList().size()
            );
        }
        String cause = event.getBlock() != null ? event.getBlock().getType().name() : "Unknown Block";
        // Block explosions have no acting entity. {player} then becomes "Unknown Entity", and
        // sounds are played with no player attached.
        handleExplosion(null, event.blockList(), cause);
    }

    /**
     * Core handler for spawner drop logic during explosions.
     *
     * @param blocks The list of affected blocks (from explosion)
     */
    private void handleExplosion(Entity entityActor, List<Block> blocks, String cause) {

        // For non-premium users, skip the Spawner pop logic, commands & sound
        if (!plugin.getLicenseState().isPremiumUser()) {
            if (config.isDebug()){ config.debug("Explosion: [non-premium user detected -> skipping plugin logic]"); }
            return;
        }

        // Early safety: nothing affected
       if (blocks == null || blocks.isEmpty()) return;

        // ============================
        // World-level early enable/disable check
        // ============================
        String explosionWorldName = blocks.get(0).getWorld().getName();
        if (config.isWorldDisabled(explosionWorldName)) {
            if (config.isDebug()) {
                config.debug("Explosion: ❌ Returning... World '" + explosionWorldName + "' is disabled.");
            }

            // build context for the world-disabled case
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("reason", "world-disabled");
            ctx.put("world", explosionWorldName);
            ctx.put("cause", cause);
            ctx.put("dropRate", null);
            // For a disabled world the event carries no mob type, quantity 0, and the first
            // affected block, which need not be a spawner.
            fireExplosionEvent(SpawnerExplosionEvent.Result.FAILURE, entityActor, blocks.get(0), null, 0, cause, ctx);

            return;
        }
        
        int spawnersSeen = 0;
        for (Block block : blocks) {
            if (block.getType() != Material.SPAWNER) continue;
            // The task below captures its own copy of the location instead of the block's live
            // state.
            Location clonedLocation = block.getLocation().clone();
            final String worldName = block.getWorld().getName() != null ? block.getWorld().getName() : clonedLocation.getWorld().getName();
            final Block currentBlock = clonedLocation.getBlock();

            // Get Spawner blockState and grab mob information
            final CreatureSpawner blownSpawner_blockState = (CreatureSpawner) currentBlock.getState();
            final EntityType spawnerMobType = blownSpawner_blockState.getSpawnedType();
            spawnersSeen++;

            // Determine drop chance for that mob (0-100)
            double	dropRate = config.getExplosionDropRate(spawnerMobType);
            String mobName = config.formatMobDisplay(spawnerMobType);

            // A rate of zero or less never rolls, and unlike a failed roll it runs no commands and
            // plays no sounds. It only fires the FAILURE event.
            if (dropRate <= 0.0) {
                if (config.isDebug()) config.debug("Explosion: rate=0 for mob=" + mobName + "; skip");

                // failing due to a chance being 0
                Map<String, Object> ctx = new HashMap<>();
                ctx.put("reason", "rate-zero");
                ctx.put("world", worldName);
                ctx.put("cause", cause);
                ctx.put("dropRate", dropRate);
                ctx.put("roll", null);

                fireExplosionEvent(SpawnerExplosionEvent.Result.FAILURE, entityActor, currentBlock, spawnerMobType, 0, cause, ctx );
                
                continue;
            }
            // The roll is in [0, 100) and succeeds when roll <= dropRate. With a rate of 25, a
            // roll of 25.00 still succeeds and 25.01 fails. Any rate of 100 or more always
            // succeeds.
            double roll = ThreadLocalRandom.current().nextDouble(0, 100); // 0..100
            boolean success = roll <= dropRate;
            
            // Failed to pass chance, skip spawner pop logic
            if (!success) {
                if (config.isDebug()) config.debug("Explosion: ❌ drop failed mob=" + mobName + " roll=" + String.format(Locale.ROOT, "%.2f", roll) + " rate=" + String.format(Locale.ROOT, "%.2f", dropRate));
                // failure context — default/fallback case
                Map<String, Object> ctx = new HashMap<>();
                ctx.put("reason", "chance-roll-failed");
                ctx.put("world", worldName);
                ctx.put("cause", cause);
                ctx.put("dropRate", dropRate);
                ctx.put("roll", roll);

                // Play configured destruction commands at explosion site if applicable 
                if (config.areCommandsOnExplosionEnabled()) {
                    // The failure path runs inside the event, while the spawner block still
                    // exists, so its tag can be read directly.
                    runCommands(entityActor, false, currentBlock, spawnerMobType, this.isSpawnerTagged(currentBlock));
                } else {
                if (config.isDebug()) config.debug("Explosion: Skipping configured commands - feature disabled");
                } 

                //Play sounds if any, only on explosion
                playSounds(entityActor instanceof Player ? (Player) entityActor : null, config.getFailDropSounds(), block, this.isSpawnerTagged(block));
                fireExplosionEvent(SpawnerExplosionEvent.Result.FAILURE, entityActor, block, spawnerMobType, 0, cause, ctx );

                continue;
            }

            // Passed chance -> create drop item and drop naturally (1 spawner)
            final ItemStack spawnerItem = new ItemStack(Material.SPAWNER, 1);
            final BlockStateMeta spawnerToDrop_metaData = (BlockStateMeta) spawnerItem.getItemMeta();
            // The spawned type must be set on this state before setBlockState writes it back into
            // the meta.
            final CreatureSpawner newSpawner_state = (CreatureSpawner) spawnerToDrop_metaData.getBlockState();

            newSpawner_state.setSpawnedType(spawnerMobType);
            spawnerToDrop_metaData.setBlockState(newSpawner_state);

            final EntityType newSpawnerType = newSpawner_state.getSpawnedType();
    
            // Get display name from metaData and add as component to dropped spawner.
            final Component newSpawnerName = this.resolveSpawnerDisplayName(blownSpawner_blockState, spawnerMobType);
            spawnerToDrop_metaData.displayName(newSpawnerName);

            // Byte-flag item if configured to do so
            if (config.shouldTagAlreadyMinedSpawners()) {
                // Only the key's presence is checked later; the stored value is not.
                spawnerToDrop_metaData.getPersistentDataContainer().set(config.getAlreadyMinedTagKey(), PersistentDataType.BYTE, (byte)1);
            }

            // The edits only reach the item once the meta is set back.
            spawnerItem.setItemMeta(spawnerToDrop_metaData);

            // Drop naturally on the ground at the block location (so vanilla mechanics still apply)
            final boolean isTagged = this.isSpawnerTagged(block); // before scheduling
            // Runs on the next tick because the explosion has not yet removed the blocks when this
            // event fires. If the block is still a spawner then (it survived or the explosion was
            // undone), nothing happens: no drop, no commands, no sounds and no
            // SpawnerExplosionEvent.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // skip if the block at the cloned location is still a spawner
                Block affectedBlock = clonedLocation.getBlock();
                if (affectedBlock.getType() == Material.SPAWNER){ 
                    return;
                }        

                // Play configured destruction commands at explosion site if applicable  
                if (config.areCommandsOnExplosionEnabled()) {
                    runCommands(entityActor, true, currentBlock, newSpawnerType, isTagged);
                } else {
                if (config.isDebug()) config.debug("Explosion: Skipping configured commands - feature disabled in config");
                } 

                //Play sounds if any, only on explosion
                playSounds(entityActor instanceof Player ? (Player) entityActor : null, config.getSuccessDropSounds(), currentBlock, isTagged);

                // Drop naturally at the clonedLocation (safe)
                clonedLocation.getWorld().dropItemNaturally(clonedLocation, spawnerItem);

                // success context — include drop metadata
                Map<String, Object> ctx = new HashMap<>();
                ctx.put("reason", "chance-roll-success");
                ctx.put("world", worldName);
                ctx.put("cause", cause);
                ctx.put("dropRate", dropRate);
                ctx.put("roll", roll);

                fireExplosionEvent(SpawnerExplosionEvent.Result.SUCCESS, entityActor, currentBlock, newSpawnerType, 1, cause, ctx );

                if (config.isDebug()) {
                    String successInfo = "Explosion: 🟢 drop succeeded\nmob=" + mobName;
                    String rollInfo = "roll=" + String.format(Locale.ROOT, "%.2f", roll);
                    String rateInfo = "rate=" + String.format(Locale.ROOT, "%.2f", dropRate);
                    config.debug(successInfo + "\n" + rollInfo + "\n" + rateInfo);
                }
            });
        }
        

        // This is only reported when no spawner was in the list; it has no other effect.
        if (spawnersSeen == 0 && config.isDebug()) { config.debug("Explosion: no spawners in affected block list (" + blocks.size() + ")"); }
    }

    /*
     * Helper to fire a spawner explosion event.
     * 
     * @param result success or failure
     * @param entityActor entity that caused the explosion (may be null)
     * @param block block that was affected (may be null)
     * @param context map of contextual key/value pairs (will be copied so listeners cannot modify)
     */
    private void fireExplosionEvent(SpawnerExplosionEvent.Result result, Entity entityActor, Block block, EntityType spawnerMobType, int quantity, String cause, Map<String, Object> context) {

        // Copy the context so listeners can't change the internal map passed by caller
        final Map<String, Object> payload = (context == null || context.isEmpty()) ? Collections.emptyMap() : new HashMap<>(context);
        
        // location is null when no block is given
        Location blockLocation = block != null ? block.getLocation().clone() : null;
        // Listeners get the event 10 ticks later and off the main thread. On success this is 10
        // ticks after the item has already dropped.
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            SpawnerExplosionEvent event = new SpawnerExplosionEvent(result, entityActor, spawnerMobType, blockLocation, quantity, cause, payload );
            Bukkit.getPluginManager().callEvent(event);
        }, 10L);
    }

    /**
     * Resolves the spawner's display name.
     * Checks for custom stored name in PDC, otherwise generates
     * a formatted default name based on the entity type.
     *
     * Example:
     * "Cave Spider Spawner"
     */
    private Component resolveSpawnerDisplayName(CreatureSpawner spawnerState, EntityType spawnerMobType) {
        
        // If spawner was renamed by a player, pull stored component name from PDC type entry
        if (spawnerState != null) {
            final PersistentDataContainer c = spawnerState.getPersistentDataContainer();
            final String stored = c.get(config.getSpawnerNameKey(), PersistentDataType.STRING);

            if (stored != null && !stored.isEmpty()) {
                try {
                    // Any parse failure falls through to the generated default name.
                    return GsonComponentSerializer.gson().deserialize(stored);
                } catch (final Exception ex) {
                    // If deserialization fails, fall through to default component
                }
            }
        }

        // No custom name -> build default: "<Pretty Mob> Spawner"
        final String[] parts = (spawnerMobType != null) ? spawnerMobType.name().toLowerCase(Locale.ROOT).split("_") : new String[] { "Mobless" };

        String capitalized = Arrays.stream(parts)
                                    .map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1))
                                    .collect(Collectors.joining(" "));
        String prettyName = capitalized + " Spawner";

        return Component.text(prettyName);
    }

    /**
     * Runs configured commands based on explosion success/failure and premium/debug settings.
     */
    private void runCommands(Entity entity, boolean success, Block currentBlock, EntityType spawnerMobType, boolean isTagged) {
        // If globally disabled or spawner is tagged and suppression is enabled, skip
        if((!config.areCommandsOnExplosionEnabled()) || (isTagged && config.isSuppressCommandsOnTaggedSpawners())) {
            if (config.isDebug()) config.debug("Explosion: 🟡 Skipping configured commands - Commands either disabled or suppressed on tagged spawners");
            return;
        }

        if (!plugin.getLicenseState().isPremiumUser()) {
            if (config.isDebug()) config.debug("Explosion: 🟡 Skipping configured commands - non-premium user");
            return;
        }

        // Each list keeps its own delay counter starting at 0, so the two lists interleave. With a
        // delay of 20, success commands run at ticks 0, 20, 40 and "any" commands at ticks 0, 20.
        runConditionCommands(entity, success, currentBlock, spawnerMobType);
        runAnyCommands(entity, success, currentBlock, spawnerMobType);

        if (config.isDebug()) { config.debug("Explosion: 🔵 Running configured commands for Premium user"); }

    }

    /**
     * Executes specific success/fail commands with delay between each.
     */
    private void runConditionCommands(Entity entity, boolean success, Block block, EntityType spawnerMobType) {
        List<String> cmds = success ? config.getCommandsOnSuccessBreak() : config.getCommandsOnFailedBreak();
        List<String> commands = replacePlaceHolders(entity, cmds, success, block, spawnerMobType);
        if (commands == null || commands.isEmpty()) return;
        
        int commandDelay = 0;

        for (String cmd : commands) {
            if (cmd == null || cmd.trim().isEmpty()) continue;
            // Commands run as the console. The lambda captures cmd, so each task keeps its own
            // string.
            Bukkit.getScheduler().runTaskLater(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd), commandDelay);
            commandDelay += config.getDelayBetweenCmdExecution();

            // This is logged when the command is scheduled, not when it actually runs.
            if (config.isDebug()) { config.debug("Explosion: Ran command: /" + cmd); }
        }
    }

    /**
     * Executes ANY commands (regardless of success/failure).
     */
    private void runAnyCommands(Entity entity, boolean success, Block block, EntityType spawnerMobType) {
    List<String> any = config.getCommandsOnAnyBreak();
        List<String> commands = replacePlaceHolders(entity, any, success, block, spawnerMobType);
        if (commands == null || commands.isEmpty()) return;
        
        int commandDelay = 0;

        for (String cmd : commands) {
            if (cmd == null || cmd.trim().isEmpty()) continue;

            Bukkit.getScheduler().runTaskLater(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd), commandDelay);
            commandDelay += config.getDelayBetweenCmdExecution();

            if (config.isDebug()) { config.debug("Explosion: Ran ANY command: /" + cmd); }
        } 
    }

    /**
     * Processes configured command templates, replacing placeholders like
     * {player}, {mob}, {world}, {x}, {y}, {z}, and {success-status}.
     */
    private List<String> replacePlaceHolders(Entity entity, List<String> commandList, boolean success, Block block, EntityType spawnerMobType) {
        // Returns null rather than an empty list; both callers test for null.
        if (commandList == null || commandList.isEmpty()) return null;
        
        final String worldName = block.getWorld().getName();
        final String mob    = config.formatMobDisplay(spawnerMobType);

        final String x = Integer.toString(block.getX());
        final String y = Integer.toString(block.getY());
        final String z = Integer.toString(block.getZ());
        final String status = success ? config.getSuccessStatusSuccess() : config.getSuccessStatusFail();

        List<String> formattedCmds = new ArrayList<>();

        for (String raw : commandList) {
            if (raw == null || raw.trim().isEmpty()) continue;

            // Determine player name from context if available
            final String entityName = entity != null ? entity.getName() : "Unknown Entity";

            // Replace the words "mined" with "dropped" and "mine" with "drop" in the template, so
            // names filled in below and words such as "minecraft" stay as they are
            String cmd = raw.replaceAll("\\bmined\\b", "dropped").replaceAll("\\bmine\\b", "drop");

            // Replace placeholders
            cmd = cmd.replace("{player}",    entityName)
                            .replace("{mob}",       mob)
                            .replace("{world}",     worldName);
            cmd = cmd.replace("{x}", x).replace("{y}", y).replace("{z}", z).replace("{success-status}", status);
            formattedCmds.add(cmd);
        }
        return formattedCmds;
    }

    /**
     * Plays configured sounds to online players within the configured radius.
     */
    private void playSounds(Player player, List<Sound> sounds, Block block, boolean isTagged) {
        if (!plugin.getLicenseState().isPremiumUser()) { 
            if (config.isDebug()){ config.debug(player, "Explosion: 🔇 Skipping sounds - non-premium user"); }
            return; 
        }
        if (sounds == null || sounds.isEmpty()) return;

        // If configured to suppress sounds on already-mined spawners and this spawner is tagged, skip
        if (config.isSuppressSoundsOnAlreadyMinedSpawners() && isTagged) {
            if (config.isDebug()) { config.debug("Explosion: 🔇 Skipping sounds - spawner is tagged as already mined and suppression is enabled"); }
            return;
        }

        Location blockLocation = block.getLocation();
        double radius = config.getExplosionSoundRadius();
        // Other negative values behave like their absolute value, because only the square is
        // compared. For example, -5 gives 25, the same as 5.
        double radiusSquared = radius * radius;

        // A radius of 0 disables explosion sounds
        if (radius == 0) {
            if (config.isDebug()) config.debug("Explosion: 🔇 Explosion sound radius is 0, skipping sound play");
            return;
        }

        for (Sound sound : sounds) {
            if (sound == null) continue;

            for (Player p : Bukkit.getOnlinePlayers()) {
                // -1 ignores the player's world and distance. The sound plays at each player's own
                // position, so every player hears it at full volume.
                if (radius == -1) {
                    // A radius of -1 plays the sound for every online player
                    p.playSound(p.getLocation(), sound, config.getSoundVolume(), 1f);
                    if (config.isDebug()) { config.debug("Explosion: 🔊 Playing explosion sound for player " + p.getName() + " at unlimited radius"); }

                } else if (p.getWorld() != blockLocation.getWorld()) {
                    continue;
                } else if (p.getLocation().distanceSquared(blockLocation) <= radiusSquared) {
                    if (config.isDebug()) { 
                        final String pLocation  = String.format("World: %s  X: %.1f  Y: %.1f  Z: %.1f", p.getWorld().getName(), p.getLocation().getX(), p.getLocation().getY(), p.getLocation().getZ());
                        config.debug("Explosion: 🔊 Playing explosion sound for player " + p.getName() + " at " + pLocation + "\nPlayer is in range");
                    }
                    // The sound is played at the listener's position rather than at the spawner,
                    // so it does not fade with distance inside the radius.
                    p.playSound(p.getLocation(), sound, config.getSoundVolume(), 1f);
                } else {
                    if (config.isDebug()) { config.debug("Explosion: 🔇 Skipping sound for player " + p.getName() + " - outside of radius"); }
                }
            }
        }
    }
    /*
     * Checks if the spawner was tagged as already mined
     */
    private boolean isSpawnerTagged(final Block block) {
        final BlockState state = block.getState();
        // If the block is no longer a tile entity (for example air after the explosion), it counts
        // as untagged.
        if (!(state instanceof TileState)) return false;
        
        final TileState tileState = (TileState) state;
        final PersistentDataContainer spawnerTag =  tileState.getPersistentDataContainer();
        return spawnerTag.has(config.getAlreadyMinedTagKey(), PersistentDataType.BYTE);
    }
}
