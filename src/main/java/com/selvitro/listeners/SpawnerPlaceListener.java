package com.selvitro.listeners;

import com.selvitro.SelviTro;
import com.selvitro.api.event.SpawnerPlaceEvent;
import com.selvitro.util.ConfigManager;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles the logic for placing custom spawners.
 */
public class SpawnerPlaceListener implements Listener {

    private final SelviTro plugin;
    private final ConfigManager config;
    
    // Constructor receives both core classes for access to messages and utilities.
    public SpawnerPlaceListener(SelviTro plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    // ============================================================
    // EVENT: BlockPlaceEvent
    // Handles logic when a player attempts to place a spawner block.
    // Step 1: Validate spawner block > Step 2: Read entity type > Step 3: Tag the placed spawner block and preserve custom names
    // ============================================================
    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // Step 1: Validate spawner block
        final Block block = event.getBlockPlaced();
        // Both the placed block and the held item must be spawners; ignoreCancelled skips
        // placements already cancelled by others.
        if (block.getType() != Material.SPAWNER) return;

        final ItemStack item = event.getItemInHand();
        if (item.getType() != Material.SPAWNER) return;

        ItemMeta itemMeta = item.getItemMeta();
        BlockStateMeta itemSpawnerMetaData = (itemMeta instanceof BlockStateMeta)
            ? (BlockStateMeta) itemMeta 
            : null;
        // Items without BlockStateMeta return without firing a SpawnerPlaceEvent.
        if (itemSpawnerMetaData == null) return;

        CreatureSpawner itemSpawner_blockState =
            (CreatureSpawner) itemSpawnerMetaData.getBlockState();
        // As above, a missing spawner state also fires no event.
        if (itemSpawner_blockState == null) return;
        
        // Step 2: Read entity type
        Player player = event.getPlayer();
        // May be null for an empty spawner; later steps treat null as "mobless".
        EntityType itemSpawnerSpawnerType = itemSpawner_blockState.getSpawnedType();
        String worldName = block.getWorld().getName();

        // Stays false on every failure path, since tagging happens only after all checks pass.
        boolean propagatedTag = false;

        // Check if the item already carries the already-mined tag.
        boolean wasItemSpawner_alreadyTagged = itemSpawnerMetaData
            .getPersistentDataContainer()
            .has(config.getAlreadyMinedTagKey(), PersistentDataType.BYTE);
        
        // The event is not cancelled here, so the block is still placed, but it gets no tag or
        // stored name.
        if (config.isWorldDisabled(worldName)) {
            if (config.isDebug())
                config.debug(player, "Place: spawner skipped (world disabled '" + worldName + "')");
            firePlaceEvent(SpawnerPlaceEvent.Result.FAILURE, "world-disabled",
            player, worldName, block, itemSpawnerSpawnerType,
            propagatedTag, wasItemSpawner_alreadyTagged);
            return;
        }
        
        // Get the spawner mob name for Permission nodes.
        String spawnerTypeName = itemSpawnerSpawnerType != null 
            ? itemSpawnerSpawnerType.name().toLowerCase(Locale.ROOT) 
            : "mobless";
        
        if (config.isDebug()) {
            config.debug(player, "Place: (player attempting to place spawner mob:) "+ spawnerTypeName + " (World:)  " + worldName
            + "\n(Was item spawner already tagged:) " + wasItemSpawner_alreadyTagged);
            config.debug(player, "Place: Item Spawner Type: "+ itemSpawnerSpawnerType);
        }
        
        // Check both specific mob permission and universal wildcard permissions.
        if (!player.hasPermission("selvitro.place." + spawnerTypeName)
        && !player.hasPermission("selvitro.place.any")
        && !player.hasPermission("selvitro.place.*")
        && !player.isOp()) {
            // Cancelling stops both the block placement and the item use.
            event.setCancelled(true);
            // 1. Replace the placeholder in the message.
            String noPermString = config.getMsgPlaceNoPermission().replace("{mob}", config.formatMobDisplay(itemSpawnerSpawnerType));

            // 2. Create the string variable for serialization, using null check for fallback.
            String noPermMsg = (noPermString != null) ? noPermString :
                "You do not have permission to place " + config.formatMobDisplay(itemSpawnerSpawnerType) + " spawners.";

            // 3. Deserialize the legacy ampersand-formatted message and send it.
            player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(noPermMsg)); 
            
            if (config.isDebug()) {
                config.debug(player, "Place: spawner placement cancelled due to insufficient permissions for mob=" + spawnerTypeName + " World  " + worldName);
            }
            
            firePlaceEvent(SpawnerPlaceEvent.Result.FAILURE, "no-permission",
            player, worldName, block, itemSpawnerSpawnerType,
            propagatedTag, wasItemSpawner_alreadyTagged);
            return;
        }
        
        // Step 3: Capture item display name for preservation.
        // Preserve custom spawner names by storing them in PDC
        Component spawnerName = resolveSpawnerName(item, itemSpawnerSpawnerType);

        // Apply the entity type to the placed block's state before metadata access.
        CreatureSpawner placedSpawner_blockState = 
            (CreatureSpawner) block.getState();
        // The type comes from the item, so the placed block keeps the item's mob.
        placedSpawner_blockState.setSpawnedType(itemSpawnerSpawnerType);

        PersistentDataContainer placedSpawner_persistentDataContainer =
            placedSpawner_blockState
            .getPersistentDataContainer();

        // The tag is copied only when the config enables it and the item already carries it;
        // otherwise propagatedTag stays false.
        if (config.shouldTagAlreadyMinedSpawners()) {
            if (wasItemSpawner_alreadyTagged) {
                // Propagate the "mined before" flag to preserve harvesting history.
                placedSpawner_persistentDataContainer.set(config.getAlreadyMinedTagKey(), PersistentDataType.BYTE, (byte) 1);
                propagatedTag = true;
                if (config.isDebug())
                    config.debug(player, "Place: propagated already_mined tag onto placed spawner block"
                    + "\nWas item spawner alreadytagged: " + wasItemSpawner_alreadyTagged);
            }
        }

        // Both name helpers return a component, so every successful placement stores a name,
        // custom or generated.
        if (spawnerName != null) { 
            // Use the GsonComponentSerializer static for serialization to String
            String serialized = GsonComponentSerializer.gson().serialize(spawnerName);
            placedSpawner_persistentDataContainer.set(config.getSpawnerNameKey(), PersistentDataType.STRING, serialized); 
        }
        
        // Update the world block to reflect the new spawner type/metadata
        placedSpawner_blockState.update(true, false);
        firePlaceEvent(SpawnerPlaceEvent.Result.SUCCESS, "success",
        player, worldName, block, itemSpawnerSpawnerType,
        propagatedTag, wasItemSpawner_alreadyTagged);

        if (config.isDebug()) {
            // Unlike the permission node, underscores become spaces here, so CAVE_SPIDER logs as
            // "cave spider".
            String mobName = itemSpawnerSpawnerType == null
                ? "mobless"
                : itemSpawnerSpawnerType.name().toLowerCase(Locale.ROOT).replace('_', ' ');
            config.debug(player, "Place: spawner mob=" + mobName
                + " World  " + worldName + "\nWas tagged: " + wasItemSpawner_alreadyTagged);
        }
    }
    
    /**
     * Helper method to fire the SpawnerPlaceEvent asynchronously with full payload.
     */
    private void firePlaceEvent(SpawnerPlaceEvent.Result result, String reason, Player player, 
                                String worldName, Block block, EntityType spawnerType, 
                                boolean tagApplied, boolean wasItemSpawnerTagged) {
        // Player and block values are read here, on the calling thread, so the delayed task only
        // carries copies. Location prefers the block and falls back to the player; it is null only
        // when both are null.
        Location placeFallback = (player != null ? player.getLocation() : null);
        Location location = (block != null ? block.getLocation() : placeFallback);
        GameMode gamemode = (player != null ? player.getGameMode() : null);
        boolean isOperator = (player != null && player.isOp());

        // Runs 20 ticks later (about one second at 20 ticks per second) on an async thread, so
        // SpawnerPlaceEvent listeners are called off the main thread and after the block change.
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            SpawnerPlaceEvent event = new SpawnerPlaceEvent(result, reason, player, worldName, location,
                    spawnerType, tagApplied, wasItemSpawnerTagged,
                    gamemode, isOperator);
            Bukkit.getPluginManager().callEvent(event);
        }, 20L);
    }
    
    // ============================================================
    // METHOD: Resolve the spawner name. We need the item stack to check for a custom name.
    // Attempt to fetch the original display name from the item's BlockStateMeta; if not set, a name is generated from the fallback type.
    // This preserves any custom names.
    private Component resolveSpawnerName(ItemStack item, EntityType fallbackType) {
        ItemMeta meta = item.getItemMeta();

        // If the item has a BlockStateMeta with a display name > use the custom name
        // otherwise > default logic
        if (meta instanceof BlockStateMeta blockMeta && blockMeta.hasDisplayName()) {
            // Only a custom display name on the item counts; unnamed items get a generated name.
            return blockMeta.displayName();
        }

        // Default spawner name logic based on fallback type.
        return resolveSpawnerDisplayName(fallbackType);
    }

    // ============================================================
    // METHOD: Generates a display name if the player did not provide one.
    // Default names look like: "Skeleton Spawner", "Zombie Spawner", etc., are used when the original item had no custom name.
    // ============================================================
    private Component resolveSpawnerDisplayName(EntityType spawnerMobType) {
        // Split the entity name into readable words
        String[] parts = spawnerMobType != null
            ? spawnerMobType.name().toLowerCase(Locale.ROOT).split("_")
            : new String[]{"Mobless"};

        // Capitalize first letter of each word
        String capitalized = Arrays.stream(parts)
            .map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1))
            .collect(Collectors.joining(" "));

        // Example: CAVE_SPIDER splits to "cave" and "spider", giving "Cave Spider Spawner"; a null
        // type gives "Mobless Spawner".
        String prettyName = capitalized + " Spawner";
        return Component.text(prettyName);
    }
}
