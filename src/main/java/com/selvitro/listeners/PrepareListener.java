package com.selvitro.listeners;

import com.selvitro.SelviTro;
import com.selvitro.util.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Listener for preparing spawner crafting events in the Minecraft game.
 * This listener is responsible for setting the spawner type based on the spawn egg and displaying the crafting price in the item's lore.
 * It also clears the spawner result in disabled worlds, for creative players when not allowed, and when crafting is disabled.
 */
public class PrepareListener implements Listener {

    // Reference to the main plugin and configuration manager
    private final SelviTro plugin;
    private final ConfigManager config;

    /**
     * Constructor for PrepareListener.
     * Initializes the listener with a reference to the main plugin and configuration manager.
     *
     * @param plugin The main plugin instance
     * @param config The configuration manager
     */
    public PrepareListener(SelviTro plugin, ConfigManager config) {
        // Store a reference to the main plugin to access its methods and data
        this.plugin = plugin;
        // Store a reference to the configuration manager to access plugin settings
        this.config = config;
    }

    /**
     * Event handler for when a player prepares to craft an item in a crafting grid.
     * It checks if the item being crafted is a spawner, applies the world, creative and crafting restrictions, and sets the spawner type based on the spawn egg.
     * It also updates the crafting result with the appropriate lore indicating the crafting price.
     *
     * @param event The PrepareItemCraftEvent containing the crafting context and inventory
     */
    @EventHandler
    public void onPrepare(PrepareItemCraftEvent event) {
        // Any error is logged as a warning, and the result slot keeps whatever state it had
        // reached.
        try {

            // Get the crafting inventory and the result of the crafting process
            CraftingInventory inv = event.getInventory();
            ItemStack candidateResult = inv.getResult();

            // If the result is null or not a spawner, return early
            if (candidateResult == null || candidateResult.getType() != Material.SPAWNER)
                return;

            // Returns before any change, so non-premium servers see the result unchanged.
            if (!plugin.getLicenseState().isPremiumUser()) {
                if (config.isDebug())
                    config.debug("Craft: [non-premium user detected -> skipping plugin logic]");
                return;
            }


            // Check if the player is crafting the spawner
            HumanEntity viewer = event.getView().getPlayer();
            if (viewer == null) {
                if (config.isDebug())
                    config.debug("Craft: ❌ Prepare: Viewer is null, returning.");
                return;
            }

            // Cast the viewer to a player
            Player player = (Player) event.getView().getPlayer();
            // If the player is null, return
            if (player == null) {
                // The cast above already runs before this check, so a non-player viewer would fail
                // there, not here.
                if (config.isDebug())
                    config.debug("Craft: ❌ Prepare: Viewer is not a player, returning.");
                return;
            }

            // Check if the player is an operator (bypasses restrictions)
            boolean isOperator = player.isOp();
            // Operators bypass the world, creative and crafting-enabled checks below. The lore
            // price is still shown to them.
            if (isOperator && config.isDebug() && candidateResult.getType() == Material.SPAWNER) {
                config.debug(player, "Permission: ⚠️ Prepare: Player is operator; bypassing crafting restrictions, including world restrictions.");
            }

            // Check if the player is in a disabled world and is not an operator
            if (config.isWorldDisabled(player.getWorld().getName()) && !isOperator) {
                // A null result empties the output slot, so no spawner can be taken from the grid.
                if (config.isDebug())
                    config.debug(player, "Craft: ❌ Prepare: world '" + player.getWorld().getName() + "' is disabled");
                // Only remove if the candidate item is a spawner
                if (candidateResult != null && candidateResult.getType() == Material.SPAWNER) {
                    // Clear the crafting result slot so the recipe shows nothing
                    event.getInventory().setResult(null);
                }
                return;
            }

            // Check if the player is in creative mode and if creative crafting is enabled
            if (player.getGameMode() == GameMode.CREATIVE && !config.canCreativePlayersCraft() && !isOperator) {
                if (config.isDebug())
                    config.debug(player, "Craft: ❌ Prepare: Creative crafting is disabled, returning.");
                // Remove the candidate item if it's a spawner
                if (candidateResult != null && candidateResult.getType() == Material.SPAWNER) {
                    // Clear the crafting result slot so the recipe shows nothing
                    event.getInventory().setResult(null);
                }
                return;
            }

            // This is the same rule onCraft applies, so the output is suppressed here before a
            // click ever reaches it.
            if(!config.isCraftingEnabled() && !isOperator) {
                if (config.isDebug()) {
                    String worldName = (player != null) ? player.getWorld().getName() : "(unknown)";
                    config.debug(player, "Craft: ❌ Prepare: Crafting disabled; suppressing spawner output in world '" + worldName + "'");
                }
                // Remove the candidate item if it's a spawner
                if (candidateResult != null && candidateResult.getType() == Material.SPAWNER) {
                    // Clear the crafting result slot so the recipe shows nothing
                    event.getInventory().setResult(null);
                }
                return;
            }

            // Determine the entity type from a spawn egg in the matrix
            EntityType typeFromEgg = null;
            // Iterate through the crafting matrix to find a spawn egg
            ItemStack[] matrix = inv.getMatrix();

            // If several eggs are present, the last one in matrix order decides the type.
            for (ItemStack item : matrix) {

                // If the item is not null and is a spawn egg, extract the type
                if (item != null && item.getType().name().endsWith("SPAWN_EGG")) {
                    // The material name loses its egg suffix, so ZOMBIE_SPAWN_EGG is looked up as
                    // "ZOMBIE". With no egg in the grid the type stays null, which marks a mobless
                    // spawner.
                    typeFromEgg = EntityType.fromName(item.getType().name().replace("_SPAWN_EGG", ""));
                }
            }

            // Get the spawner block state from the crafting result
            ItemMeta itemMeta = candidateResult.getItemMeta();
            // The cast relies on the spawner result carrying BlockStateMeta with a CreatureSpawner
            // state.
            BlockStateMeta blockStateMeta = (BlockStateMeta) itemMeta;
            CreatureSpawner spawner = (CreatureSpawner) blockStateMeta.getBlockState();

            // Set the spawner type to the one from the spawn egg, or null if no egg is used
            spawner.setSpawnedType(typeFromEgg);

            // Look up the unit price for this spawner type
            double unitPrice = config.getCraftPriceFor(player, typeFromEgg);

            // Set the lore for the crafting result (output slot item)
            List<Component> lore = new ArrayList<>();
            // The lore shows the unit price only. A shift-click in CraftingListener charges the
            // unit price times the number of spawners the grid can make.
            lore.add(LegacyComponentSerializer.legacySection().deserialize("§7Price: §e" + config.formatCraftPriceLore(unitPrice)));
            blockStateMeta.lore(lore);

            // Update the crafting result item with the new block state and item meta
            blockStateMeta.setBlockState(spawner);
            // The block state is written into the meta first, then the meta onto the result stack,
            // then the stack (a copy of the slot) back into the result slot. Skipping any step
            // would drop the type or the lore.
            candidateResult.setItemMeta(blockStateMeta);
            inv.setResult(candidateResult);

        } catch (Throwable t) {
            plugin.getLogger().warning("Error in prepare typed spawner: " + t.getMessage());
        }
    }
}
