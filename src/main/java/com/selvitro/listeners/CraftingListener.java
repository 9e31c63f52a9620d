package com.selvitro.listeners;

import com.selvitro.SelviTro;
import com.selvitro.api.event.SpawnerCraftEvent;
import com.selvitro.util.ConfigManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

/**
 * Handles the interception of crafting events for spawners in the Minecraft game.
 * This listener is responsible for managing the crafting process, including validation, cost deduction,
 * and item distribution based on the player's permissions and the server's configuration.
 * 
 */

public class CraftingListener implements Listener {

    // Reference to the config manager and main plugin instance
    private final SelviTro plugin;
    /**
     * Read for the debug switch, debug output, prices, messages and every world, creative and
     * economy rule below.
     */
    private final ConfigManager config;

    // Locale for root-language string operations
    private static final Locale ROOT = Locale.ROOT;

    // Base permission node for crafting permissions
    private final String baseNode = "selvitro.craft.";

    /**
     * Constructor for CraftingListener.
     * Initializes the listener with a reference to the main plugin and configuration manager.
     *
     * @param plugin The main plugin instance
     * @param config The configuration manager
     */
    public CraftingListener(SelviTro plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
    }

    /**
     * Event handler for when a player attempts to craft an item.
     * This method intercepts spawner crafting events, validates crafting permissions,
     * checks crafting costs (if economy is enabled), and distributes items accordingly.
     *
     * @param event The CraftItemEvent triggered when a player attempts to craft an item
     */
    @EventHandler(ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        // Get the player crafting the item
        Player player = event.getWhoClicked() instanceof Player p ? p : null;
        
        // Get the world name for logging purposes
        String worldName = (player != null) ? player.getWorld().getName() : "unknown";

        // Non-player clickers return before the event is cancelled, so the craft proceeds
        // untouched by this listener.
        if (player == null) {
            if (config.isDebug())
                config.debug("Craft: ❌ Action: crafter is not a player, returning.");
            return;
        }

        // Get the crafting inventory and the result item
        CraftingInventory craftingInventory = event.getInventory();
        // The spawned type read below comes from this stack's block state. Only SPAWNER results
        // are handled from here on.
        ItemStack craftingResult = craftingInventory.getResult();

        // Check if the result is a spawner item
        if (craftingResult.getType() != Material.SPAWNER) {
            return; // Not a spawner craft, ignore
        }

        // Returns before the cancel, so without premium the craft is not cancelled here and none
        // of the pricing, permission or world rules below apply.
        if (!plugin.getLicenseState().isPremiumUser()) {
            if (config.isDebug())
                config.debug("Craft: [non-premium user detected -> skipping plugin logic]");
            return;
        }

        // Check if player is operator (bypasses restrictions)
        boolean isOperator = player.isOp();
        // Operators skip the creative, world, crafting-enabled, mobless and permission checks
        // below. They still need ingredients, and they still pay unless the economy is off, no
        // provider is present or the price is zero or less.
        if (isOperator && config.isDebug()) {
            config.debug(player, "Craft: ⚠️ Action: Player is operator; bypassing crafting restrictions.");
        }

        // Cancel the event to handle crafting manually
        event.setCancelled(true);

        // Determine the entity type from the spawner item meta
        EntityType spawnerType = null;
        // The event is already cancelled here, so every early return below leaves the grid and
        // result slot as they were. Only the three free branches and the charged path consume
        // ingredients. If the meta or state is not a spawner, the type stays null and the craft is
        // treated as mobless.
        if (craftingResult.getItemMeta() instanceof BlockStateMeta meta) {
            if (meta.getBlockState() instanceof CreatureSpawner creatureSpawner) {
                // A null type means a mobless spawner. It selects iron-bar counting, the "mobless"
                // permission token and the mobless config check.
                spawnerType = creatureSpawner.getSpawnedType();
            }
        }

        // Get the economy provider
        Object economyProvider = getEconomy();

        // Get the price for crafting this spawner type
        double craftPrice = config.getCraftPriceFor(player, spawnerType);

        // Get the player's current balance
        double playerBalance = getPlayerBalance(player);

        // Calculate the maximum number of crafts possible based on ingredients
        int possibleCraftCount = getPossibleCraftCount(craftingInventory, player, spawnerType);
        // Shift-click orders everything the grid can make, so 3 eggs with 3 bars in every ring slot
        // give an order of 3. A plain click always orders 1, even when possibleCraftCount is 0;
        // that case fails at the ingredient check.
        int orderAmount = event.isShiftClick() ? possibleCraftCount : 1;
        // Total charge, for example a unit price of 1000 with a shift order of 3 gives 3000.
        double finalPrice = orderAmount * craftPrice;

        // Calculate if the player can afford the cost
        boolean canPlayerAfford = playerBalance >= finalPrice;

        // Prepare the result spawner item
        ItemStack spawnerItem = new ItemStack(Material.SPAWNER, orderAmount);
        // These casts rely on a SPAWNER ItemStack carrying BlockStateMeta with a CreatureSpawner
        // state. The block state is changed on a copy and must be written back to the meta, then
        // the meta to the stack.
        BlockStateMeta bsm = (BlockStateMeta) spawnerItem.getItemMeta();
        CreatureSpawner spawner = (CreatureSpawner) bsm.getBlockState();
        spawner.setSpawnedType(spawnerType);
        bsm.setBlockState(spawner);
        spawnerItem.setItemMeta(bsm);

        // Validate if the player is in creative mode and if crafting is disabled for creative
        boolean isCreative = player.getGameMode() == GameMode.CREATIVE;
        // Checked before world, permission and ingredients, so a creative player gets this reason
        // even when other checks would also fail.
        if (isCreative && !config.canCreativePlayersCraft() && !isOperator) {
            if (config.isDebug())
                config.debug(player, "Craft: ❌ Action: Creative crafting is disabled, returning.");
            player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(config.getMsgCannotCraftWhileInCreative()));
            // Every failure and success context carries the same keys. fireCraftEvent overwrites
            // isOperator and world with values read at fire time and adds isCreative.
            Map<String, Object> context = new HashMap<>();
            context.put("reason", "creative-crafting-disabled");
            context.put("unitPrice", craftPrice);
            context.put("orderAmount", orderAmount);
            context.put("chargeAmount", finalPrice);
            context.put("remainingBalance", playerBalance);
            context.put("isOperator", isOperator);
            context.put("world", worldName);
            fireCraftEvent(SpawnerCraftEvent.Result.FAILURE, player, spawnerType, orderAmount, finalPrice, false, context);
            return;
        }

        // Validate if crafting is disabled in the player's world
        if (config.isWorldDisabled(player.getWorld().getName()) && !isOperator) {
            if (config.isDebug())
                config.debug(player, "Craft: ❌ Action: world  '" + player.getWorld().getName() + "' is disabled");
            Map<String, Object> context = new HashMap<>();
            context.put("reason", "world-disabled");
            context.put("unitPrice", craftPrice);
            context.put("orderAmount", orderAmount);
            context.put("chargeAmount", finalPrice);
            context.put("remainingBalance", playerBalance);
            context.put("isOperator", isOperator);
            context.put("world", worldName);
            fireCraftEvent(SpawnerCraftEvent.Result.FAILURE, player, spawnerType, orderAmount, finalPrice, false, context);
            return;
        }

        // Validate if crafting is enabled at all
        if(!config.isCraftingEnabled() && !isOperator) {
            if(config.isDebug())
                config.debug(player, "Craft: ❌ Typed/mobless: crafting disabled after prepare");
            Map<String, Object> context = new HashMap<>();
            context.put("reason", "crafting-disabled");
            context.put("unitPrice", craftPrice);
            context.put("orderAmount", orderAmount);
            context.put("chargeAmount", finalPrice);
            context.put("remainingBalance", playerBalance);
            context.put("isOperator", isOperator);
            context.put("world", worldName);
            fireCraftEvent(SpawnerCraftEvent.Result.FAILURE, player, spawnerType, orderAmount, finalPrice, false, context);
            return;
        }

        // Validate if mobless crafting is allowed
        if (spawnerType == null && !config.isAllowMoblessCraft() && !isOperator) {
            if (config.isDebug())
                config.debug(player, "Craft: ❌ Mobless: disallowed by config");
            Map<String, Object> context = new HashMap<>();
            context.put("reason", "mobless-crafting-disabled");
            context.put("unitPrice", craftPrice);
            context.put("orderAmount", orderAmount);
            context.put("chargeAmount", finalPrice);
            context.put("remainingBalance", playerBalance);
            context.put("isOperator", isOperator);
            context.put("world", worldName);
            fireCraftEvent(SpawnerCraftEvent.Result.FAILURE, player, spawnerType, orderAmount, finalPrice, false, context);
            return;
        }

        // Determine the entity token for permission checks
        String spawnerTypeName = (spawnerType == null ? "mobless" : spawnerType.name().toLowerCase(ROOT));

        // Check if the player has the necessary permissions to craft this spawner
        boolean hasPerms =
                player.hasPermission(baseNode + "*") ||
                        player.hasPermission(baseNode + "any") ||
                        player.hasPermission(baseNode + spawnerTypeName);

        // Player is missing permission to craft this spawner
        if (!hasPerms && !isOperator) {
            // Send message to player if permission is missing
            player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(config.getMsgCraftNoPermission().replace("{mob}", spawnerTypeName)));
            // The permission check passes on selvitro.craft.*, selvitro.craft.any or
            // selvitro.craft.<type>. For example, ZOMBIE checks selvitro.craft.zombie
            // and a mobless craft checks selvitro.craft.mobless.
            Map<String, Object> context = new HashMap<>();
            context.put("reason", "missing-permission");
            context.put("unitPrice", craftPrice);
            context.put("orderAmount", orderAmount);
            context.put("chargeAmount", finalPrice);
            context.put("remainingBalance", playerBalance);
            context.put("isOperator", isOperator);
            context.put("world", worldName);
            fireCraftEvent(SpawnerCraftEvent.Result.FAILURE, player, spawnerType, orderAmount, finalPrice, false, context);
            // Permission is missing, worth logging the issue
            if (config.isDebug())
                config.debug(player, "Permission: ❌ missing permission for " + spawnerTypeName);
            return;
        }

        // Ensure there are enough ingredients for at least one craft
        if (possibleCraftCount <= 0) {
            // Player does not have enough ingredients to craft the requested spawner
            if (config.isDebug())
                config.debug(player, "Craft: ❗ insufficient ingredients mob:" + resolveMobToken(spawnerType));
            // This runs after the permission check and has no operator bypass. A mobless grid with
            // fewer than 8 iron bars gives a count of 0 and lands here.
            Map<String, Object> context = new HashMap<>();
            context.put("reason", "insufficient-ingredients");
            context.put("unitPrice", craftPrice);
            context.put("orderAmount", orderAmount);
            context.put("chargeAmount", finalPrice);
            context.put("remainingBalance", playerBalance);
            context.put("isOperator", isOperator);
            context.put("world", worldName);
            fireCraftEvent(SpawnerCraftEvent.Result.FAILURE, player, spawnerType, orderAmount, finalPrice, false, context);
            return;
        }

        // If economy is not enabled, allow free crafting
        if (!config.isEconomyEnabled()) {
            // Each free branch clears the result, consumes ingredients, then hands out the item.
            // chargeAmount still reports finalPrice even though no money moved, and the charged
            // flag is false.
            if (config.isDebug())
                config.debug(player, "Craft: ❗ economy disabled. Crafting for free.");
            // Clear crafting result, then consume items
            craftingInventory.setResult(new ItemStack(Material.AIR));
            consumeIngredients(craftingInventory, orderAmount);
            giveOrDrop(event, player, spawnerItem);
            Map<String, Object> context = new HashMap<>();
            context.put("reason", "economy-disabled");
            context.put("unitPrice", craftPrice);
            context.put("orderAmount", orderAmount);
            context.put("chargeAmount", finalPrice);
            context.put("remainingBalance", playerBalance);
            context.put("isOperator", isOperator);
            context.put("world", worldName);
            fireCraftEvent(SpawnerCraftEvent.Result.SUCCESS, player, spawnerType, orderAmount, finalPrice, false, context);
            return;
        }

        // If no economy provider is available, allow free crafting
        if (economyProvider == null) {
            // Covers a missing Vault plugin and Vault with no economy registered. In both cases
            // the balance read earlier is 0.0.
            if (config.isDebug())
                config.debug(player, "Craft: no economy provider, crafting for free.");
            craftingInventory.setResult(new ItemStack(Material.AIR));
            consumeIngredients(craftingInventory, orderAmount);
            giveOrDrop(event, player, spawnerItem);
            Map<String, Object> context = new HashMap<>();
            context.put("reason", "no-economy-provider");
            context.put("unitPrice", craftPrice);
            context.put("orderAmount", orderAmount);
            context.put("chargeAmount", finalPrice);
            context.put("remainingBalance", playerBalance);
            context.put("isOperator", isOperator);
            context.put("world", worldName);
            fireCraftEvent(SpawnerCraftEvent.Result.SUCCESS, player, spawnerType, orderAmount, finalPrice, false, context);
            return;
        }

        // If price is zero or negative, allow free crafting
        if (craftPrice <= 0.0) {
            // Zero and negative prices are both free, so a negative price never credits the
            // player.
            if (config.isDebug())
                config.debug(player, "Craft: price 0; no charge mob for mob: " + resolveMobToken(spawnerType) + "\nCrafting for free.");
            craftingInventory.setResult(new ItemStack(Material.AIR));
            consumeIngredients(craftingInventory, orderAmount);
            giveOrDrop(event, player, spawnerItem);
            Map<String, Object> context = new HashMap<>();
            context.put("reason", "price-zero");
            context.put("unitPrice", craftPrice);
            context.put("orderAmount", orderAmount);
            context.put("chargeAmount", finalPrice);
            context.put("remainingBalance", playerBalance);
            context.put("isOperator", isOperator);
            context.put("world", worldName);
            fireCraftEvent(SpawnerCraftEvent.Result.SUCCESS, player, spawnerType, orderAmount, finalPrice, false, context);
            return;
        }

        // If the player cannot afford the crafting cost, notify them and fire a failure event
        if (!canPlayerAfford) {
            // Placeholders are filled from the total price and order size. For example, an order
            // of 1 gives "spawner" and an order of 3 gives "spawners" with {spawnercount} 3.
            String msg = config.getMsgCraftInsufficient();
            msg = msg.replace("{price}", config.formatCraftPriceLore(finalPrice));
            msg = msg.replace("{spawner}", orderAmount == 1 ? "spawner" : "spawners");
            msg = msg.replace("{mob}", resolveMobToken(spawnerType));
            msg = msg.replace("{spawnercount}", String.valueOf(orderAmount));
            player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(msg));
            Map<String, Object> context = new HashMap<>();
            context.put("reason", "insufficient-funds");
            context.put("unitPrice", craftPrice);
            context.put("orderAmount", orderAmount);
            context.put("chargeAmount", finalPrice);
            context.put("remainingBalance", playerBalance);
            context.put("isOperator", isOperator);
            context.put("world", worldName);
            fireCraftEvent(SpawnerCraftEvent.Result.FAILURE, player, spawnerType, orderAmount, finalPrice, false, context);
            if (config.isDebug())
                config.debug(player, "Craft: ❌ insufficient funds. Required=" + finalPrice + " balance=" + playerBalance + " mob=" + resolveMobToken(spawnerType));
            return;
        }

        // Charge
        boolean wasPlayerCharged = charge(player, finalPrice);
        // On a failed withdrawal, nothing is consumed or handed out and no SpawnerCraftEvent is
        // fired. The cancelled event leaves the grid intact.
        if (!wasPlayerCharged) {
            String errorMsg = "Error with the economy provider";
            player.sendMessage(Component.text("❌ Sorry but there was an error processing your payment. Your craft has been cancelled. Please contact an administrator.\n" + "Error: " + errorMsg, ConfigManager.Colors.Red));
            return;
        }

        // Clear the crafting result slot first
        craftingInventory.setResult(new ItemStack(Material.AIR));
        // Re-read after the withdrawal so the success event and debug output report the
        // post-charge balance.
        playerBalance = getPlayerBalance(player);

        // Consume ingredients then give/drop spawner item
        consumeIngredients(craftingInventory, orderAmount);
        // The result slot is already AIR, so the item is handed out only through giveOrDrop.
        giveOrDrop(event, player, spawnerItem);

        // Fire a success event to notify other plugins
        Map<String, Object> context = new HashMap<>();
        context.put("reason", "success");
        context.put("unitPrice", craftPrice);
        context.put("orderAmount", orderAmount);
        context.put("chargeAmount", finalPrice);
        context.put("remainingBalance", playerBalance);
        context.put("isOperator", isOperator);
        context.put("world", worldName);
        // wasPlayerCharged is always true on this path, because the false case returned above.
        fireCraftEvent(SpawnerCraftEvent.Result.SUCCESS, player, spawnerType, orderAmount, finalPrice, wasPlayerCharged, context);

        // Debug
        if (config.isDebug()) {
            // debug, crafter, type, player balance affected or not
            String line1 = "Craft: ✅ Typed: successful craft with charge for mob: " + resolveMobToken(spawnerType);
            String line2 = "\nprice: " + finalPrice;
            String line3 = "\nremainingBalance:  " + playerBalance;
            config.debug(player, (line1 + line2 + line3));
        }
    }


    /**
     * Gives the crafted item to the player or drops it at their location.
     * This ensures that the player receives the item either directly in their inventory or on the ground.
     *
     * @param event The CraftItemEvent triggered when a player attempts to craft an item
     * @param player The player who crafted the item
     * @param item The crafted item to be given or dropped
     */
    private void giveOrDrop(CraftItemEvent event, Player player, ItemStack item) {
        // Validate the item is not null
        if (item == null)
            return;

        // If the player pressed the drop key, drop the item at their location
        if (event.getClick() == ClickType.DROP ||
                event.getClick() == ClickType.CONTROL_DROP) {
            // With the drop keys, the whole stack goes to the ground at the player's feet and
            // never enters the inventory or cursor.
            player.getWorld().dropItemNaturally(player.getLocation(), item);
            return;
        }

        // Check if the player has an item on their cursor
        ItemStack cursor = player.getItemOnCursor();
        // If the cursor is empty, place the crafted item directly into the cursor
        if (cursor == null || cursor.getType() == Material.AIR) {
            // An empty cursor takes the whole stack in one step.
            player.setItemOnCursor(item);
            return;
        }

        // Fill the player's inventory, drop the rest.
        // This accounts for full inventories, ensuring that any items that cannot be added are dropped at the player's location.
        HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
        // If the leftovers map is empty, the item was fully added to the inventory
        if (leftovers.isEmpty()) {
            // addItem returns only what did not fit, so an empty map means everything was stored.
            return;
        }
        // Drop any items that could not be added to the player's inventory due to space constraints.
        leftovers.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
    }

    /**
     * Consumes ingredients from the crafting inventory based on the number of crafts.
     * This method reduces the amount of each ingredient used in the crafting process.
     *
     * @param inv The CraftingInventory where the ingredients are consumed
     * @param crafts The number of crafts to consume ingredients for
     */
    private void consumeIngredients(CraftingInventory inv, int crafts) {
        // Subtracts the craft count from every iron-bar and spawn-egg slot. For example, a mobless
        // grid of 8 slots with 3 bars each, shift-clicked, gives 24 / 8 = 3 crafts, and each slot
        // drops by 3 to empty.
        ItemStack[] mat = inv.getMatrix();
        for (int i = 0; i < mat.length; i++) {
            if (mat[i] != null) {
                ItemStack s = mat[i];

                // Check if the ingredient is an iron bar, spawn egg, or air
                if (s.getType() == Material.IRON_BARS ||
                        s.getType().name().endsWith("_SPAWN_EGG") ||
                        s.getType() == Material.AIR) {
                    // Calculate the new amount of the ingredient after consumption
                    int newAmount = s.getAmount() - crafts;

                    // Update the amount of the ingredient in the stack
                    s.setAmount(newAmount);
                    // Slots at zero or below are cleared to null, so no zero or negative stacks
                    // are written back to the grid.
                    if (newAmount <= 0) {
                        mat[i] = null;
                    }
                }
            }
        }
        // Update the crafting inventory with the modified matrix
        inv.setMatrix(mat);
    }

    /**
     * Charges the player for the crafting cost using Vault Economy.
     *
     * @param player The player to charge
     * @param amount The amount to charge the player
     * @return true if the charge was successful, false otherwise
     */
    public boolean charge(Player player, double amount) {
        // The provider is looked up again on every call, so a provider registered after startup is
        // still found.
        Object eco = getEconomy();

        // If the economy provider is not available, return false
        if (eco == null)
            return false;
        try {
            // Call the withdrawPlayer method from the Vault Economy provider
            Method withdraw = eco.getClass().getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
            // Reflection keeps Vault types out of this class's imports, so it loads without Vault.
            // A missing method or any exception from the invoke ends in false.
            Object response = withdraw.invoke(eco, player, amount);

            // Check the response for success
            Method transactionSuccess = response.getClass().getMethod("transactionSuccess");
            // Only a Boolean true counts as success. Any other result, including null, is a failed
            // charge.
            Object success = transactionSuccess.invoke(response);
            // Ensure the success response is a boolean
            return (success instanceof Boolean) && (boolean) success;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Fires a SpawnerCraftEvent to notify other plugins of the crafting result.
     * This allows other plugins to react to the crafting process.
     *
     * @param result The result of the crafting attempt
     * @param player The player who attempted to craft the spawner
     * @param type The type of entity spawned
     * @param amount The number of spawners crafted
     * @param cost The total cost charged for the crafting
     * @param charged Whether the player was charged
     * @param context Additional context about the crafting attempt
     */
    private void fireCraftEvent(SpawnerCraftEvent.Result result, Player player, EntityType type, int amount, double cost, boolean charged, Map<String, Object> context) {
        Map<String, Object> meta;
        // A null or empty context yields an empty map, without the isCreative, isOperator or world
        // keys.
        if (context != null && !context.isEmpty()) {
            // These overwrite the caller's isOperator and world entries with values read now.
            context.put("isCreative", player.getGameMode() == GameMode.CREATIVE);
            context.put("isOperator", player.isOp());
            context.put("world", player.getWorld().getName());
            // The copy is the map handed to the delayed event.
            meta = new HashMap<>(context);
        } else {
            meta = Collections.emptyMap();
        }

        // The location is captured now, on the calling thread, rather than when the delayed task
        // runs.
        Location location = player != null ? player.getLocation() : null;
        // Fire the event asynchronously after a 40-tick delay
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            SpawnerCraftEvent evt = new SpawnerCraftEvent(result, player, location, type, amount, cost, charged, meta);
            Bukkit.getPluginManager().callEvent(evt);
        }, 40);

    }

    /**
     * Calculates the maximum number of spawners that can be crafted
     * based on the ingredients available in the player's crafting inventory.
     *
     * @param craftingInventory The crafting inventory containing the ingredients
     * @param player The player who is attempting to craft
     * @param spawnerType The type of entity for the spawner being crafted
     * @return The maximum number of spawners that can be crafted
     */
    private int getPossibleCraftCount(CraftingInventory craftingInventory, Player player, EntityType spawnerType) {
        // Validate the crafting inventory and player are not null
        if (craftingInventory == null || player == null) {
            // A zero count sends onCraft into the insufficient-ingredients branch.
            return 0;
        }

        ItemStack[] matrixIngredients = craftingInventory.getMatrix();

        // Validate the matrix is not null
        if (matrixIngredients == null) {
            return 0;
        }

        // Initialize counters for iron bars and spawn eggs
        int totalIronBars = 0;
        // Counts are summed across all slots. Mobless yield is bars / 8, so 20 bars give 2 with 4
        // left over. Typed yield is the egg total, counting eggs of any kind. Each craft takes one
        // item from every slot, so neither may exceed the smallest slot.
        int totalSpawnEggs = 0;
        int smallestSlot = Integer.MAX_VALUE;
        // Iterate through the matrix ingredients to count iron bars and spawn eggs
        for (ItemStack stack : matrixIngredients) {
            if (stack != null) {
                Material type = stack.getType();

                // Check if the ingredient is an iron bar or a spawn egg
                if (type == Material.IRON_BARS || type.name().endsWith("_SPAWN_EGG")) {
                    smallestSlot = Math.min(smallestSlot, stack.getAmount());

                    if (type == Material.IRON_BARS) {
                        totalIronBars += stack.getAmount();
                    } else if (type.name().endsWith("_SPAWN_EGG")) {
                        totalSpawnEggs += stack.getAmount();
                    }
                }
            }
        }

        // 8 iron bars are counted per mobless spawner
        if (spawnerType == null) {
            // If spawnerType is null, return the number of mobless spawners
            return Math.min(totalIronBars / 8, smallestSlot);
        } else {
            // If spawnerType is not null, return the number of spawners based on available spawn eggs
            return Math.min(totalSpawnEggs, smallestSlot);
        }
    }


    /**
     * Helper method to resolve the entity type to a human-readable token.
     * This method converts the entity type name to lowercase and replaces underscores with spaces.
     *
     * @param type The EntityType to resolve
     * @return A human-readable string representation of the entity type
     */
    private String resolveMobToken(EntityType type) {
        // For example, CAVE_SPIDER gives "cave spider", while the permission token keeps the
        // underscore: "cave_spider".
        return (type == null) ? "mobless" : type.name().toLowerCase(ROOT).replace('_', ' ');
    }

    /**
     * Helper method to get the economy provider from Vault.
     * This method checks if Vault is installed and retrieves the economy provider if available.
     *
     * @return The economy provider or null if not available
     */
    private Object getEconomy() {
        // Returns null when the Vault plugin is absent, so callers treat the economy as
        // unavailable.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null)
            return null;
        try {
            // Loaded by name so this class has no compile-time link to Vault.
            Class<?> ecoClazz = Class.forName("net.milkbowl.vault.economy.Economy");
            Object reg = Bukkit.getServicesManager().getRegistration(ecoClazz);
            if (reg == null)
                return null;
            Method getProvider = reg.getClass().getMethod("getProvider");
            // Any reflection failure below also yields null, which onCraft treats as crafting for
            // free.
            return getProvider.invoke(reg);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Retrieves the player's balance from the economy provider.
     * This method uses Vault's economy API to get the player's current balance.
     *
     * @param player The player whose balance is being checked
     * @return The balance of the player, or 0.0 if the economy provider is not available
     */
    public double getPlayerBalance(Player player) {
        Object eco = getEconomy();
        if (eco == null) {
            return 0.0;
        }

        try {
            Method getBalance = eco.getClass().getMethod("getBalance", OfflinePlayer.class);

            // Invoke the getBalance method to retrieve the player's balance
            Object result = getBalance.invoke(eco, player);

            // Only numeric results are treated as a balance
            if (result instanceof Number n) {
                // Any numeric type is widened to double. A non-numeric result or an exception
                // reads as a 0.0 balance.
                return n.doubleValue();
            } else {
                // If the result is not a Number, return 0.0
                return 0.0;
            }
        } catch (Throwable t) {
            // If an error occurs while retrieving the balance, return 0.0
            return 0.0;
        }
    }


}
