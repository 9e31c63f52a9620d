/*
 * Handles a right-click on a mob spawner with a spawn egg, deciding whether the server's own
 * egg-on-spawner change may go ahead and charging the player for it. onInteract runs a fixed chain
 * of guards: action, main hand, block type, premium licence, master toggle, egg item, creative
 * mode, world, setting, egg type, same type and permission. It then hands the price to
 * economyLogic, which reaches a Vault economy through reflection via getEconomy and returns an
 * EconomyLogicResult whose reason string picks the outcome and the message. Every outcome after
 * the creative check ends in fireTransformEvent, which copies a context map and calls
 * SpawnerTransformEvent later on an async task. The listener never sets the spawner type itself;
 * it only cancels the interaction on some refusal paths.
 */
package com.selvitro.listeners;

import com.selvitro.SelviTro;
import com.selvitro.api.event.SpawnerTransformEvent;
import com.selvitro.util.ConfigManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SpawnEggMeta;

public class SpawnerTransformListener implements Listener {

    /**
     * Permission nodes are this prefix plus the lower-cased entity name, "any" or "*"; for
     * example, BLAZE gives selvitro.transform.blaze.
     */
    private static final String NODE_PREFIX = "selvitro.transform.";

    private final ConfigManager config;
    /**
     * Supplies the licence state and owns the delayed task that fires the event.
     */
    private final SelviTro plugin;

    /**
     * Both collaborators are stored as given; nothing is read from them until the first
     * interaction.
     */
    public SpawnerTransformListener(SelviTro plugin, ConfigManager config) {
        this.config = config;
        this.plugin = plugin;
    }

    /**
     * With ignoreCancelled, an interaction already cancelled by another listener never reaches
     * this guard chain.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Fetched before any guard; the guards below reject it when it is null or not a spawner.
        Block clickedBlock = event.getClickedBlock();
        
        // 🔒 Hard guard: right-click block only
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        // 🔒 Hand guard (prevents offhand duplicate firing)
        if (event.getHand() != EquipmentSlot.HAND) return;
        
        // not a spawner?
        if (clickedBlock == null || clickedBlock.getType() != Material.SPAWNER) return;

        // ✅ Premium feature: runs only when unlocked
        if (!plugin.getLicenseState().isPremiumUser()) {
            // Non-premium servers return here without cancelling, so the server's spawn-egg
            // handling on spawners is untouched and no event is fired.
            if (config.isDebug()) {
                config.debug(event.getPlayer(), "Transform: [non-premium user detected -> skipping plugin logic]");
            }
            return; // 🔒 skip transform logic completely
        }

        // 🔥 Transform master toggle
        if (!config.isTransformLogicEnabled()) {
            if (config.isDebug()) {
                config.debug(event.getPlayer(), "Transform: plugin transform logic is disabled, (skipping plugin logic)");
            }
            // Returning without cancelling leaves the interaction to the server, and no
            // SpawnerTransformEvent is fired for this case.
            return; // 🔒 skip ALL transform logic
        }
        
        // holding something?
        ItemStack itemInHand = event.getItem();
        // event.getItem() is the item used in the interacting hand, which the hand guard has
        // already fixed to the main hand.
        if (itemInHand == null || itemInHand.getType() == Material.AIR) return;

        // 🔒 Only process actual Spawn Eggs
        if (!(itemInHand.getItemMeta() instanceof SpawnEggMeta eggMeta)) return;

        // -- Resolve target mob from egg meta/material ---
        EntityType targetType = eggMeta.getCustomSpawnedType();
        // A custom type stored in the egg meta takes precedence; the material name is consulted
        // only when no custom type is set.
        if (targetType == null) {
        	// Fallback: derive from material name (e.g. BLAZE_SPAWN_EGG -> BLAZE)
        	String name = itemInHand.getType().name();
        	if (name.endsWith("_SPAWN_EGG")) {
        		// Cuts the fixed suffix length off the end, so the remainder must exactly match an
        		// EntityType constant name for valueOf to succeed.
        		String base = name.substring(0, name.length() - "_SPAWN_EGG".length());
        		try { targetType = EntityType.valueOf(base); } catch (IllegalArgumentException ignored) {}	// unknown base name -> leave null; handled below
        	}
        }

        Player player = event.getPlayer();
        
        // Creative players fall through to the server's default handling, so nothing is cancelled,
        // charged or fired.
        if (player.getGameMode() == GameMode.CREATIVE) {
            if (config.isDebug()) {
                config.debug(player, "Transform: creative detected -> skipping plugin logic");
            }
            return; // 🔒 stop cleanly
        }
        
        // -- Resolve current spawner type (robust: CreatureSpawner state) ---
        EntityType originalType = resolveSpawnerType(clickedBlock);
        
        // 🧮 Base + modifier logic (shared by all paths)
        double basePrice = config.getBaseTransformPriceFor(targetType);
        // All three values are looked up even while targetType may still be null, because every
        // failure event below reports them in its context.
        double modifier = config.getTransformModifierFor(player, targetType);
        // This quoted price is the amount economyLogic later checks with has and withdraws.
        double price = config.getTransformPriceFor(player, targetType);
        
        // Is world in disabled-worlds list?
        if (config.isWorldDisabled(clickedBlock.getWorld().getName())) {
            // A disabled world does not cancel the event, so the server's default egg behaviour
            // still applies there; only a FAILURE event records it.
            if (config.isDebug()) {
                config.debug(player, "Transform: [❌ Transform logic disabled for World:] (" + clickedBlock.getWorld().getName() + ")");
            }
            // Fire event: transform blocked by world-disabled
            Map<String, Object> ctx = new HashMap<>();
            // Every event context in this method uses the same eleven keys, so listeners can read
            // any key whatever the reason; fireTransformEvent then adds isOperator.
            ctx.put("reason", "world-disabled");
            ctx.put("world", clickedBlock.getWorld().getName());
            ctx.put("egg", itemInHand.getType().name());
            ctx.put("target", null);
            ctx.put("price", price);
			ctx.put("chargedPrice", 0);
			ctx.put("wasCharged", false);
			ctx.put("basePrice", basePrice);
			ctx.put("modifier", modifier);
			ctx.put("remainingBalance", "N/A");
			ctx.put("economyStatus", null);
            // Failure paths before the economy step pass 0.0 as the event price, while the context
            // still carries the quoted price.
            fireTransformEvent(SpawnerTransformEvent.Result.FAILURE, player, clickedBlock, originalType, targetType, 0.0, ctx);
            return;
        }
        
        // Transform setting: disabled?
        if (!config.isAllowEggTransform()) {
            event.setCancelled(true);	// Prevent default Minecraft behavior: Changing spawner type when right-clicking with spawn egg
            if (config.isDebug()) {
                config.debug(player,  "[❌ Transform setting is disabled!]");
            }
            // Fire event: transform blocked by setting-disabled
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("reason", "transform-disabled");
            ctx.put("world", clickedBlock.getWorld().getName());
            ctx.put("egg", itemInHand.getType().name());
            ctx.put("target", null);
            ctx.put("price", price);
			ctx.put("chargedPrice", 0);
			ctx.put("wasCharged", false);
			ctx.put("basePrice", basePrice);
			ctx.put("modifier", modifier);
			ctx.put("remainingBalance", "N/A");
			ctx.put("economyStatus", null);
            fireTransformEvent(SpawnerTransformEvent.Result.FAILURE, player, clickedBlock, originalType, targetType, 0.0, ctx);
            return;
        }

        // No mob type could be resolved from the egg
        if (targetType == null) {
            // This check comes after the world and setting tests, so those reasons win even when
            // the egg type is unknown.
            if (config.isDebug()) {
                config.debug(player, "[❌ Transform: invalid spawn egg — unable to determine mob type]");
            }
            // Fire event: transform failed because no valid spawn egg mob type
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("reason", "invalid-spawn-egg");
            ctx.put("world", clickedBlock.getWorld().getName());
            ctx.put("egg", itemInHand.getType().name());
            ctx.put("target", null);
            ctx.put("price", price);
			ctx.put("chargedPrice", 0);
			ctx.put("wasCharged", false);
			ctx.put("basePrice", basePrice);
			ctx.put("modifier", modifier);
			ctx.put("remainingBalance", "N/A");
			ctx.put("economyStatus", null);
            fireTransformEvent(SpawnerTransformEvent.Result.FAILURE, player, clickedBlock, originalType, null, 0.0, ctx);
            return;
        }
        
        // Already matches? (no charge when already set)
        if (originalType == targetType) {
            // targetType is non-null here, so a spawner whose type resolved to null never counts
            // as a match; a match is refused without any charge.
            event.setCancelled(true);
            
            if (config.isDebug()) {
            	config.debug(player,  "Transform: already set to " + formatMobDisplay(targetType));
            }
            
            // {mob} is filled by formatMobDisplay, so CAVE_SPIDER becomes "cave spider"; messages
            // use ampersand colour codes, hence the legacy ampersand serializer.
            String msg = config.getMsgSpawnerTransformSameType()
                .replace("{mob}", formatMobDisplay(targetType));
            player.sendMessage(
                LegacyComponentSerializer.legacyAmpersand().deserialize(msg)
            );

            // Fire event: transform not applied, spawner already this type
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("reason", "already-set-to-target");
            ctx.put("world", clickedBlock.getWorld().getName());
            ctx.put("egg", itemInHand.getType().name());
            ctx.put("target", null);
            ctx.put("price", price);
			ctx.put("chargedPrice", 0);
			ctx.put("wasCharged", false);
			ctx.put("basePrice", basePrice);
			ctx.put("modifier", modifier);
			ctx.put("remainingBalance", "N/A");
			ctx.put("economyStatus", null);
            fireTransformEvent(SpawnerTransformEvent.Result.FAILURE, player, clickedBlock, originalType, targetType, 0.0, ctx);
            return;
        }
        
        // Permission check
        String mobKey = targetType.name().toLowerCase(Locale.ROOT);
        // Any one of the three nodes grants the transform; for example, ZOMBIE_VILLAGER checks
        // selvitro.transform.zombie_villager, then .any, then .*.
        boolean hasPerm =
            player.hasPermission(NODE_PREFIX + mobKey) ||
            player.hasPermission(NODE_PREFIX + "any") ||
            player.hasPermission(NODE_PREFIX + "*");
        
        // Debug: which permission node matched
        if (config.isDebug()) {
            String matchedNode = null;

            // Repeats the checks in the same order, so the debug line names the first node that
            // matched.
            if (player.hasPermission(NODE_PREFIX + mobKey)) {
                matchedNode = NODE_PREFIX + mobKey;
            } else if (player.hasPermission(NODE_PREFIX + "any")) {
                matchedNode = NODE_PREFIX + "any";
            } else if (player.hasPermission(NODE_PREFIX + "*")) {
                matchedNode = NODE_PREFIX + "*";
            }

            config.debug(player,
                "Transform perm eval target=" + mobKey +
                " allowed=" + hasPerm +
                " node=" + (matchedNode == null ? "(none)" : matchedNode)
            );
        }

        if (!hasPerm) {
            event.setCancelled(true);
            
            String noPermMsg = config.getMsgTransformNoPermission();
            if (noPermMsg == null || noPermMsg.isEmpty()) {
                noPermMsg = config.getMsgTransformNoPermission() != null
                        ? config.getMsgTransformNoPermission()
                        : "💥 You do not have permission to transform this spawner.";
            }
            noPermMsg = noPermMsg.replace("{mob}", formatMobDisplay(targetType));
            
            player.sendMessage(
                    LegacyComponentSerializer.legacyAmpersand().deserialize(noPermMsg)
                );

            if (config.isDebug()) {
            	config.debug(player, "Transform: denied (permission)");
            }
            
            // Fire event: transform not applied - missing permission
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("reason", "missing-permission");
            ctx.put("world", clickedBlock.getWorld().getName());
            ctx.put("egg", itemInHand.getType().name());
            // Unlike the earlier failures, this context names the target by its lower-case key.
            ctx.put("target", mobKey);
            ctx.put("price", price);
			ctx.put("chargedPrice", 0);
			ctx.put("wasCharged", false);
			ctx.put("basePrice", basePrice);
			ctx.put("modifier", modifier);
			ctx.put("remainingBalance", "N/A");
			ctx.put("economyStatus", null);
            fireTransformEvent(SpawnerTransformEvent.Result.FAILURE, player, clickedBlock, originalType, targetType, 0.0, ctx);
            return;
        }
        
        // ---- Economy logic ----
        // use economy logic
        EconomyLogicResult transactionResult = economyLogic(player, price, basePrice, modifier,
			clickedBlock, originalType, targetType);
        
        // The reason string drives everything below: the two failure branches, then the message
        // suffix chosen in the switch.
        String transactionReason = transactionResult.getTransactionReason();
        
        // Insufficient funds
        if (transactionResult.isEconomyEnabled() && transactionReason.equals("insufficient-funds")) {
        	// Only economyLogic's insufficient-funds result reaches here; it always carries
        	// economyEnabled true and remainingBalance "N/A", because no withdrawal was tried.
        	String msg = config.getMsgTransformInsufficient();
        	            
            msg = msg
        		.replace("{price}", config.formatCraftPriceLore(price))
        		.replace("{mob}", formatMobDisplay(targetType));
            
            player.sendMessage(
        		LegacyComponentSerializer.legacyAmpersand().deserialize(msg)
            );
            if (config.isDebug()) {
                config.debug(player, "❌ Transform: insufficient funds (needed=" + price + " balance=" + transactionResult.getRemainingBalance() + ")");
            }
            
            // Fire event: transform not applied, price not charged
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("reason", "insufficient-funds");
            ctx.put("world", clickedBlock.getWorld().getName());
            ctx.put("egg", itemInHand.getType().name());
            ctx.put("target", targetType);
            ctx.put("price", price);
			ctx.put("chargedPrice", 0);
			ctx.put("wasCharged", false);
			ctx.put("basePrice", basePrice);
			ctx.put("modifier", modifier);
			ctx.put("remainingBalance", transactionResult.getRemainingBalance());
			ctx.put("economyStatus", transactionReason);
            // This failure passes the quoted price to the event rather than 0.0, while
            // chargedPrice stays 0.
            fireTransformEvent(SpawnerTransformEvent.Result.FAILURE, player, clickedBlock, originalType, targetType, price, ctx);
            // Cancelling stops the server from applying the egg, so a spawner that was not paid
            // for keeps its type.
            event.setCancelled(true);
            return;
        }
        
        // Runtime economy functions return errors
        if (transactionReason.equals("withdraw-failed") || transactionReason.equals("transaction-error")) {
        	// Both reasons share this one fixed message and one context reason, while
        	// economyStatus keeps which of the two occurred.
        	String msg = "❌ Error while runing the economy function, or the Economy plugin. Please contact the developer ASAP.";

        	player.sendMessage(
        		LegacyComponentSerializer.legacyAmpersand().deserialize(msg)
        	);
            if (config.isDebug()) {
            	config.debug(player, "❌ Transform: economy transaction error (" + transactionReason + ")");
            }
            
            // Fire event: transform not applied, price not charged, runtime economy error
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("reason", "withdraw-failed/transaction-error");
            ctx.put("world", clickedBlock.getWorld().getName());
            ctx.put("egg", itemInHand.getType().name());
            ctx.put("target", targetType);
            ctx.put("price", price);
			ctx.put("chargedPrice", 0);
			ctx.put("wasCharged", false);
			ctx.put("basePrice", basePrice);
			ctx.put("modifier", modifier);
			ctx.put("remainingBalance", transactionResult.getRemainingBalance());
			ctx.put("economyStatus", transactionReason);
            fireTransformEvent(SpawnerTransformEvent.Result.FAILURE, player, clickedBlock, originalType, targetType, price, ctx);
            event.setCancelled(true);
            return;
        }
        
        // Report zero when the player was not actually charged
        double chargedAmount = price;
        // wasPlayerCharged is true only for transaction-success; for example, a quoted price of
        // 250 with the economy disabled reports chargedAmount 0, and the message ends in "(economy
        // disabled)".
        if (!transactionResult.wasPlayerCharged()) {
        	chargedAmount = 0;
        }
        
        // ---- Build the base success message once ----
        String msg = config.getMsgTransformCharged()
            .replace("{price}", config.formatCraftPriceLore(chargedAmount))
            .replace("{mob}", formatMobDisplay(targetType));
        
        // pick player message
        String finalMsg;
        // After the two failure branches, the reasons economyLogic can still return are the four
        // listed cases; default gives any other string the no-charge suffix.
        switch (transactionReason) {
        	case "transaction-success" -> finalMsg = msg;
        	case "charge-was-zero" -> finalMsg = msg + " (no charge)";
        	case "economy-is-disabled" -> finalMsg = msg + " (economy disabled)";
        	
        	case "no-economy-provider" -> finalMsg = msg + " (no economy provider)";
        	default -> finalMsg = msg + " (no charge)";
        }
        
        // Message player
        player.sendMessage(
            LegacyComponentSerializer.legacyAmpersand().deserialize(finalMsg)
        );
        if (config.isDebug()) {
        	String noChargeDebugMsg = "Transform: no charge applied (charged=" + chargedAmount + " quoted=" + price + ")";
        	String wasChargedDebugMsg = "Transform: charged " + chargedAmount + " (base=" + basePrice + " modifier=" + modifier + " quoted=" + price + ")";
	        
        	config.debug(player, transactionResult.wasPlayerCharged() ? wasChargedDebugMsg : noChargeDebugMsg);
        	config.debug(player, "Transform: changed spawner " + formatMobDisplay(originalType) + " -> " + formatMobDisplay(targetType) + " (base=" + basePrice + " modifier=" + modifier + " final=" + chargedAmount + ")");
        } 
        
        // Fire event: success
        Map<String, Object> ctx = new HashMap<>();
        // On success the event is left uncancelled, so the server's own spawn-egg handling changes
        // the spawner after this method returns; the event only reports it.
        ctx.put("reason", transactionReason);
        ctx.put("world", clickedBlock.getWorld().getName());
        ctx.put("egg", itemInHand.getType().name());
        ctx.put("target", targetType);
        ctx.put("price", price);
		ctx.put("chargedPrice", chargedAmount);
		ctx.put("wasCharged", transactionResult.wasPlayerCharged());
		ctx.put("basePrice", basePrice);
		ctx.put("modifier", modifier);
		ctx.put("remainingBalance", transactionResult.getRemainingBalance());
		ctx.put("economyStatus", transactionReason);
        // The success event carries chargedAmount, which is 0 when nothing was withdrawn.
        fireTransformEvent(SpawnerTransformEvent.Result.SUCCESS, player, clickedBlock, originalType, targetType, chargedAmount, ctx);
    }

    /**
     * A null type prints as "mobless", which covers a spawner whose type did not resolve in the
     * debug line.
     */
    private String formatMobDisplay(EntityType type) {
        if (type == null) return "mobless";
        return type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /**
     * Reads the spawned type from the block's CreatureSpawner state; returns null for a
     * non-spawner block or any other state type.
     */
    private EntityType resolveSpawnerType(Block block) {
        if (block == null || block.getType() != Material.SPAWNER) return null;
        BlockState state = block.getState();
        return (state instanceof CreatureSpawner cs) ? cs.getSpawnedType() : null;
    }
    
    /**
     * Outcome of economyLogic: whether the economy path counted as active, whether money left the
     * player, a reason string matched by onInteract, and the post-withdrawal balance as text or
     * "N/A".
     */
    private record EconomyLogicResult(
        boolean economyEnabled,
        boolean wasPlayerCharged,
        String transactionReason,
        String remainingBalance
    ) {
        /**
         * These getters mirror the record accessors; wasPlayerCharged is read through the
         * generated accessor instead.
         */
        public boolean isEconomyEnabled() {
            return economyEnabled;
        }

        public String getTransactionReason() {
            return transactionReason;
        }

        public String getRemainingBalance() {
            return remainingBalance;
        }
    }
    
    /**
     * Fire a SpawnerTransformEvent with useful context.
     *
     * @param result        SpawnerTransformEvent.Result 
     * @param player        player who interacted (may be null)
     * @param clickedBlock  the clicked block (spawner) - may be null
     * @param originalType  original spawner type
     * @param targetType    target mob type (nullable)
     * @param price         transform price passed to the event
     * @param context       extra details about the operation
     */
    private void fireTransformEvent(SpawnerTransformEvent.Result result, Player player, Block clickedBlock, EntityType originalType, EntityType targetType, double price, Map<String, Object> context) {
        // Mark whether issuer is op
        context.put("isOperator", player != null && player.isOp());
        
        // The map is copied so later changes to the caller's map do not reach the async task;
        // isOperator is added first, so every call made here takes the copy.
        Map<String, Object> payload = (context == null || context.isEmpty()) ? Collections.emptyMap() : new HashMap<>(context);
        
        Location playerLocation = player != null ? player.getLocation() : null;
        // Uses the block location when present, falling back to the player's location.
        Location location = (clickedBlock != null) ? clickedBlock.getLocation() : playerLocation;
        
        // The event is built and called 20 ticks later on an asynchronous scheduler task, not on
        // the thread that handled the interaction.
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
	        // Build event
	    	SpawnerTransformEvent event = new SpawnerTransformEvent(result, player, location, originalType, targetType, price, payload);

	        // Call event
	        Bukkit.getPluginManager().callEvent(event);
        }, 20L);
    }

    /**
     * Looks up Vault's Economy service by class name through reflection; returns null when Vault
     * is not loaded, no provider is registered, or any lookup step throws.
     */
    private Object getEconomy() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) return null;
        try {
            Class<?> ecoClazz = Class.forName("net.milkbowl.vault.economy.Economy");
            Object ecoRegistration = Bukkit.getServicesManager().getRegistration(ecoClazz);
            if (ecoRegistration == null) return null;
            // getProvider is found on the registration's runtime class and invoked reflectively to
            // return the registered implementation.
            Method getProvider = ecoRegistration.getClass().getMethod("getProvider");
            return getProvider.invoke(ecoRegistration);
        } catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * Checks run in a fixed order: config toggle, provider, non-positive price, has,
     * withdrawPlayer. Each early exit returns a reason that onInteract matches by string, and any
     * throwable, including a reflection failure, becomes transaction-error.
     */
    private EconomyLogicResult economyLogic(Player player, double price, double basePrice, double modifier, Block clickedBlock, EntityType originalType, EntityType targetType) {
    	try {
    		// The provider is looked up before the toggle check, so the lookup runs even when the
    		// economy is disabled.
    		Object eco = getEconomy();
			
			if (!config.isEconomyEnabled()) {
				if (config.isDebug()) {
					config.debug(player, "Transform: no economy provider; skipping charge");
				}
				return new EconomyLogicResult(false, false, "economy-is-disabled", "N/A");
			}
			
    		if (eco == null) {
				if (config.isDebug()) {
					config.debug(player, "Transform: no economy provider; skipping charge");
				}
				return new EconomyLogicResult(false, false, "no-economy-provider", "N/A");
    		}
    			
    		// Zero or negative prices skip the economy calls entirely; a quoted 0.0 gives
    		// charge-was-zero with economyEnabled true.
    		if (price <= 0) {
    			if (config.isDebug()) {
    				config.debug(player, "Price is zero or negative; skipping charge");
    			}
    			return new EconomyLogicResult(true, false, "charge-was-zero", "N/A");
    		}
    			
    		// has?
    		Method hasMethod = eco.getClass().getMethod("has", OfflinePlayer.class, double.class);
    		// has receives the Player as its OfflinePlayer argument along with the quoted price,
    		// and the cast unboxes the returned Boolean.
    		boolean hasFunds = (boolean) hasMethod.invoke(eco, player, price);
    			
    		if (!hasFunds) {
    			if (config.isDebug()) {
    				config.debug(player, "Transform: insufficient funds required=" + price);
    			}
    			return new EconomyLogicResult(true, false, "insufficient-funds", "N/A");
    		}

			// withdraw
			Method withdrawMethod = eco.getClass().getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
			// withdrawPlayer is reached only after has reported enough funds; the response's
			// balance field and transactionSuccess method are then read reflectively.
			Object withdrawResponse = withdrawMethod.invoke(eco, player, price);
				
			// Extract balance & success
			Field remainingBalanceField = withdrawResponse.getClass().getField("balance");
			double remainingBalance = (double) remainingBalanceField.get(withdrawResponse);
			
			Method success = withdrawResponse.getClass().getMethod("transactionSuccess");
			boolean ok = (boolean) success.invoke(withdrawResponse);
		
			// A failed withdrawal sends the insufficient-funds text here, and onInteract then
			// sends its own error message for withdraw-failed.
			if (!ok) {
				// Error withdrawing
				String msg = config.getMsgTransformInsufficient();
        	            
				msg = msg
					.replace("{price}", config.formatCraftPriceLore(price))
					.replace("{mob}", formatMobDisplay(targetType));
            
				player.sendMessage(
					LegacyComponentSerializer.legacyAmpersand().deserialize(msg)
				);
				
				if (config.isDebug()) {
					config.debug(player, "Transform: withdrawal failed amount=" + price + ", remaining balance=" + remainingBalance);
				}
				return new EconomyLogicResult(true, false, "withdraw-failed", String.valueOf(remainingBalance));
			}
			
			// Only this result sets wasPlayerCharged true, and it carries the balance left after
			// the withdrawal as text.
			return new EconomyLogicResult(true, true, "transaction-success", String.valueOf(remainingBalance));
		} catch (Throwable t) {
			// economyEnabled is false here, so onInteract's insufficient-funds branch cannot match
			// and the error branch handles this result.
			return new EconomyLogicResult(false, false, "transaction-error", "N/A");
		}
	}
}
