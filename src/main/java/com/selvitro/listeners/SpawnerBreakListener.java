/*
 * Decides what happens when a player breaks a spawner block. The checks run in a fixed order:
 * disabled world, allowed tool, required enchantment, then permission. A percentage roll follows.
 * On success the listener drops a spawner item with the same mob type, sets the XP, plays sounds
 * and runs the configured console commands. Every exit path schedules a SpawnerBreakEvent whose
 * context map carries a "reason" naming the stage that ended handling. The already_mined byte tag
 * links the parts: it is written onto dropped items and, when read from a block, can suppress XP,
 * commands and sounds.
 */
package com.selvitro.listeners;

import com.selvitro.SelviTro;
import com.selvitro.api.event.SpawnerBreakEvent;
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
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.TileState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Holds no mutable fields of its own, so each break is evaluated from scratch with whatever the
 * config and plugin return at that moment.
 */
public class SpawnerBreakListener implements Listener {
    /**
     * Source of every rule used below: disabled worlds, tools, enchantments, rates, XP, commands,
     * sounds, messages and the persistent-data keys.
     */
    private final ConfigManager config; // Plugin configuration manager
    /**
     * Used as the scheduler owner for delayed tasks and as the source of the license state that
     * gates commands and sounds.
     */
    private final SelviTro plugin; // Our main plugin class.

	/**
	 * Only stores the two references; nothing is read from them until a break is handled.
	 */
	public SpawnerBreakListener(SelviTro plugin, ConfigManager config)
	{
		this.config = config;
		this.plugin = plugin;
	}

	/**
	 * ignoreCancelled skips breaks already cancelled by another listener. Each failure stage fires
	 * a FAILURE event with quantity 0 and returns. Only the permission stage cancels the break, so
	 * on the other failures the block still breaks but no spawner item is dropped.
	 */
	@EventHandler(ignoreCancelled = true)
	public void onBreak(BlockBreakEvent event)
	{
		Block block = event.getBlock();
		Player player = event.getPlayer();
		
		// This cheap type test comes first so the rest runs only for spawners, and it is what
		// makes the CreatureSpawner casts below valid.
		if (block.getType() != Material.SPAWNER) { return; } // Skip non spawners immediately

		// Check if world is disabled in config.
		if (config.isWorldDisabled(block.getWorld().getName()))
		{
			if(config.isDebug()) { config.debug(player, "Break: [Failed:]❌ World '" + block.getWorld().getName() + "' disabled"); }
			
			// The cast is valid because the type check above confirmed SPAWNER; the state is read
			// only to report the mob type.
			CreatureSpawner disableCreatureSpawner = (CreatureSpawner) block.getState();
			// Keys for values not computed at this stage are still present, with null values.
			Map<String, Object> ctx = new HashMap<>(); ctx.put("reason", "world-disabled");
			ctx.put("dropRate", null); ctx.put("baseRate", null); ctx.put("bonus", null); ctx.put("roll", null);
			ctx.put("heldTool", null); ctx.put("heldToolEnchantments", null); ctx.put("prettyHeldToolEnchantments", null); ctx.put("eligibleTools", null); ctx.put("eligibleEnchantments", null);
			ctx.put("world", block.getWorld().getName());
			// Quantity 0 marks that no spawner item was produced.
			fireBreakEvent(SpawnerBreakEvent.Result.FAILURE, player, block, disableCreatureSpawner.getSpawnedType(),0 , ctx);
			// This calls runAnyCommands directly, with success false; configured commands stay
			// premium, as in runCommands. Suppression of tagged spawners still applies inside
			// replacePlaceHolders.
			if (plugin.getLicenseState().isPremiumUser()) { runAnyCommands(false, player, block, disableCreatureSpawner.getSpawnedType()); }
			// The event is not cancelled here, so the block breaks without a spawner drop.
			return;
		}

		// Get Broken spawner mob type.
		CreatureSpawner brokenSpawnerState = (CreatureSpawner) block.getState();
		// Can be null for a spawner with no mob; later stages treat null as "mobless" (separate
		// permission, "Mobless Spawner" name).
		EntityType spawnerMobType = brokenSpawnerState.getSpawnedType();
		if (config.isDebug()) { config.debug(player, "Break: BlockBreak at " + block.getWorld().getName() + " " + block.getX() + " ," + block.getY() + "," + block.getZ() + " mob="+ config.formatMobDisplay(spawnerMobType)); }

		// Get the tool used to break the block
		ItemStack tool			= player.getInventory().getItemInMainHand();
		Material toolType 		= tool == null ? null : tool.getType();
		String heldTool 		= toolType == null ? "empty" : toolType.name().toLowerCase(Locale.ROOT);
		// With an Efficiency 5 tool the pretty form below becomes "[efficiency: 5]", because
		// getKey().getKey() takes the key part of the enchantment's namespaced key.
		Map<Enchantment, Integer> heldToolEnchantmentsMap = tool != null ? tool.getEnchantments() : Collections.emptyMap();
		String prettyHeldToolEnchantments = "[" + heldToolEnchantmentsMap.entrySet().stream()
			    .map(e -> e.getKey().getKey().getKey() + ": " + e.getValue())
			    .collect(Collectors.joining(", ")) + "]";
		
		// Get eligible tools from config (used in return debug)
		String eligibleTools = formatEligibleToolsList();
		// For a configured silk_touch level 1 this yields "silk touch 1"; an empty configuration
		// becomes "none" on the next line.
		String prettyEligibleEnchantments = config.getEligibleEnchantments().entrySet().stream()
			    .map(e -> e.getKey().getKey().getKey().toLowerCase().replace("_", " ") + " " + e.getValue())
			    .collect(Collectors.joining(", "));
		prettyEligibleEnchantments = prettyEligibleEnchantments.isEmpty() ? "none" : prettyEligibleEnchantments;
		
		// Check if the tool is in the allowed list
		if (!config.isToolAllowed(toolType))
		{
			if (config.isDebug())
			{
				config.debug(player, "Break: [Failed:]❌(required tools:) " + eligibleTools + "\n (holding " + heldTool + ")");
			}
			// The reason "tool-not-allowed" lets event listeners tell this stage apart from the
			// enchantment and permission stages.
			Map<String, Object> ctx = new HashMap<>(); ctx.put("reason", "tool-not-allowed");
			ctx.put("dropRate", null); ctx.put("baseRate", null); ctx.put("bonus", null); ctx.put("roll", null); ctx.put("xpAwarded", null);
			ctx.put("heldTool", heldTool); ctx.put("heldToolEnchantments", heldToolEnchantmentsMap); ctx.put("prettyHeldToolEnchantments", prettyHeldToolEnchantments); ctx.put("eligibleTools", eligibleTools);
			ctx.put("eligibleEnchantments", prettyEligibleEnchantments); ctx.put("world", block.getWorld().getName());
			fireBreakEvent(SpawnerBreakEvent.Result.FAILURE, player, block, spawnerMobType, 0, ctx); 					// fire event
			return;
		}
		
	    // As with the tool list, an empty eligible-enchantment map means no enchantment is required.
	    boolean hasRequiredEnch = config.getEligibleEnchantments().isEmpty();
	    boolean hasRequiredEnch_lvl = hasRequiredEnch;
	    int toolEnchLevel = 0; // Default enchantment level to 0.
		
    	// Loop through each required enchantment
	    for (Map.Entry<Enchantment, Integer> req : config.getEligibleEnchantments().entrySet())
	    {
	    	// The loop stops at the first configured enchantment the tool carries, and only that
	    	// entry's level is compared. Example: silk_touch 1 and fortune 3 are required and the
	    	// tool has fortune 2. silk_touch is absent and skipped; fortune is present, 2 < 3, so
	    	// the level flag stays false and the break fails at the level check.
	    	boolean has_Enchantment = tool.containsEnchantment(req.getKey());
	    	// A missing enchantment counts as level 0. After the loop this holds the level of the
	    	// last entry examined, which is what the debug messages report.
	    	toolEnchLevel = heldToolEnchantmentsMap.getOrDefault(req.getKey(), 0);
	    	
	    	if (has_Enchantment)
	        {
	    		hasRequiredEnch = true;
	    		
		        if(toolEnchLevel >= req.getValue()) { hasRequiredEnch_lvl = true;}
	            break;
	        }
	    }
		    
	    // A tool that carries an eligible enchantment below its required level stops here. A tool
	    // with none of the eligible enchantments stops at the next check.
	    if (hasRequiredEnch && !hasRequiredEnch_lvl)
	    {
	        if (config.isDebug())
	        {
	        	// Produces entries such as "[silk_touch 1]" separated by spaces.
	        	String requiredString = " Required: " + config.getEligibleEnchantments().entrySet().stream()
	    	                .map(e -> "[" + e.getKey().getKey().getKey() + " " + e.getValue() + "]")
	    	                .collect(Collectors.joining(" "));
	            config.debug( player,
	                    "Break: [Failed:]❌ (Enchantment level not met.\nLevel:) " + toolEnchLevel + requiredString
	                    + "\n(Held tool:) " + heldTool
	                    + "\n(Held tool enchantments:) " + prettyHeldToolEnchantments
	            );
	        }

	        // A tool that has an eligible enchantment but too low a level is reported as
	        // "missing-required-enchantment-level".
	        Map<String, Object> ctx = new HashMap<>(); ctx.put("reason", "missing-required-enchantment-level");
	        ctx.put("dropRate", null); ctx.put("baseRate", null); ctx.put("bonus", null); ctx.put("roll", null); ctx.put("xpAwarded", null);
	        ctx.put("heldTool", heldTool); ctx.put("heldToolEnchantments", heldToolEnchantmentsMap); ctx.put("prettyHeldToolEnchantments", prettyHeldToolEnchantments); ctx.put("eligibleTools", eligibleTools);
	        ctx.put("eligibleEnchantments", prettyEligibleEnchantments); ctx.put("world", block.getWorld().getName());
	        fireBreakEvent(SpawnerBreakEvent.Result.FAILURE, player, block, spawnerMobType, 0, ctx);
	        return;
	    }
	    
		// Final return if no eligible enchantments were found
	    if (!hasRequiredEnch)
	    {
	        if (config.isDebug())
	        {
	            config.debug( player,
	                    "Break: [Failed:]❌ (Missing required enchantments.\nRequired:) " + prettyEligibleEnchantments
	                    + "\n(Held tool enchantments:) " + prettyHeldToolEnchantments
	                    + "\n(Tool held:) " + heldTool);
	        }

	        // This path is reached only when enchantments are configured and the tool carries none
	        // of them.
	        Map<String, Object> ctx = new HashMap<>(); ctx.put("reason", "missing-eligible-enchantments");
	        ctx.put("dropRate", null); ctx.put("baseRate", null); ctx.put("bonus", null); ctx.put("roll", null); ctx.put("xpAwarded", null);
	        ctx.put("heldTool", heldTool); ctx.put("heldToolEnchantments", heldToolEnchantmentsMap); ctx.put("prettyHeldToolEnchantments", prettyHeldToolEnchantments); ctx.put("eligibleTools", eligibleTools);
	        ctx.put("eligibleEnchantments", prettyEligibleEnchantments); ctx.put("world", block.getWorld().getName());
	        fireBreakEvent(SpawnerBreakEvent.Result.FAILURE, player, block, spawnerMobType, 0, ctx);
	        return;
	    }


	    // Permission check.        
        boolean hasPerm = false;
        // Permission for mobless spawner:
        if (spawnerMobType == null) {
            // For a mobless spawner, any one of the mobless, wildcard or any nodes is enough.
            hasPerm = player.hasPermission("selvitro.break.mobless") || player.hasPermission("selvitro.break.*") || player.hasPermission("selvitro.break.any");
            if (config.isDebug())
            {
            	config.debug(player, "Permission: Mobless perm eval -> mobless=" + player.hasPermission("selvitro.break.mobless") + ", any=" + player.hasPermission("selvitro.break.any") + ", wildcard=" + player.hasPermission("selvitro.break.*"));
            }
        }
        // Permission for regular spawner:
        if (spawnerMobType != null) {
            // For example, CAVE_SPIDER needs selvitro.break.cave_spider, unless the player
            // has the any or wildcard permission.
            String basePerm = "selvitro.break." + spawnerMobType.name().toLowerCase();		// eg selvitro.break.zombie
            // The mob node uses the lowercased enum name, so the three nodes are alternatives and
            // any one grants the break.
            hasPerm = player.hasPermission("selvitro.break.*") || player.hasPermission("selvitro.break.any") || player.hasPermission(basePerm);
            if (config.isDebug())
            {
            	config.debug(player, "Perm eval -> basePerm=" + basePerm + "=" + player.hasPermission(basePerm) + ", any=" + player.hasPermission("selvitro.break.any") + ", wildcard=" + player.hasPermission("selvitro.break.*"));
            }
        }
        // Return if player has NO perm	        
        if (!hasPerm) { 
            // This is the only failure stage that cancels the break, so the spawner block stays in
            // place.
            event.setCancelled(true); 
            
        	// {mob} is replaced with the config's display form of the mob type, which is given
        	// null for mobless spawners.
        	String noPermMString = config.getMsgBreakNoPermission().replace("{mob}", config.formatMobDisplay(spawnerMobType));
            String noPermissionMsg = noPermMString == null ? "❌ You don't have permission to mine that" + config.formatMobDisplay(spawnerMobType) + " spawner!": noPermMString;
            // The message is parsed with legacy '&' colour codes before sending.
            player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(noPermissionMsg));

            if (config.isDebug()) { config.debug(player, "Break: [Break cancelled due to missing permission]."); }
            Map<String, Object> ctx = new HashMap<>(); 
            ctx.put("reason", "missing-permission"); 
            ctx.put("dropRate", null); ctx.put("baseRate", null); ctx.put("bonus", null); ctx.put("roll", null); ctx.put("xpAwarded", null);
            ctx.put("heldTool", heldTool); ctx.put("heldToolEnchantments", heldToolEnchantmentsMap); ctx.put("prettyHeldToolEnchantments", prettyHeldToolEnchantments); ctx.put("eligibleTools", eligibleTools);
            ctx.put("eligibleEnchantments", prettyEligibleEnchantments); ctx.put("world", block.getWorld().getName());
            fireBreakEvent(SpawnerBreakEvent.Result.FAILURE, player, block, spawnerMobType, 0, ctx);
            return;
        		        
        }

        // Roll the proposed break rate for the spawner (against config values)        
        double baseDropRate 	= config.getEffectiveRate(spawnerMobType);
        double bonusDropRate 	= config.getBonusFor(player, spawnerMobType);
        double effectiveRate 	= config.getEffectiveRateFor(player, spawnerMobType);
        if (config.isDebug()) 
        {
        	String mobName = config.formatMobDisplay(spawnerMobType); 
        	config.debug(player, String.format(Locale.ROOT, "Drop: calc -> mob=%s base=%.2f bonus=%.2f final=%.2f", mobName, baseDropRate, bonusDropRate, effectiveRate)); 
        }
        
        // Uniform in [0, 100), so a rate of 100 or more always succeeds.
        double roll = ThreadLocalRandom.current().nextDouble(0.0, 100.0);
        // Read before the roll but applied only on success; the failure path reports xpAwarded 0
        // and never calls setExpToDrop.
        int grantedXp	 = config.getXpOnSuccess();		// configured experience
        
        // Example: with a rate of 25.0, a roll of 17.3 succeeds, a roll of 25.0 also succeeds
        // because of <=, and a roll of 31.8 fails. A rate of 0 or below is forced to fail even
        // though a roll of 0.0 would satisfy <=.
        boolean success = (effectiveRate <= 0.0) ? false : (roll <= effectiveRate);
        if (!success)
        {
        	// Drop(lost chance roll) failure: 
        	playSounds(player, config.getFailDropSounds(), block);
        	
            // Unlike the earlier failures, this context carries the real rates and roll, so
            // listeners can see how close the attempt was.
            Map<String, Object> ctx = new HashMap<>(); ctx.put("reason", "lost-chance-roll"); 
            ctx.put("dropRate", effectiveRate); ctx.put("baseRate", baseDropRate); ctx.put("bonus", bonusDropRate); ctx.put("roll", roll); ctx.put("xpAwarded", 0);
            ctx.put("heldTool", heldTool); ctx.put("heldToolEnchantments", heldToolEnchantmentsMap); ctx.put("prettyHeldToolEnchantments", prettyHeldToolEnchantments); ctx.put("eligibleTools", eligibleTools);
            ctx.put("eligibleEnchantments", prettyEligibleEnchantments); ctx.put("world", block.getWorld().getName());
            fireBreakEvent(SpawnerBreakEvent.Result.FAILURE, player, block, spawnerMobType, 0, ctx);

            // Only build heavy strings if debug is on
            if (config.isDebug()) {
                String reqToolsString = "(Eligible Tools:) " + eligibleTools;
                String eligibleEnchString = "(Eligible Enchantments:) " + prettyEligibleEnchantments;
                String rollInfo = "Break: [❌ Drop failed]: (Roll)=" + String.format(Locale.ROOT, "%.2f", roll);
                String rate = "(Rate=)" + String.format(Locale.ROOT, "%.2f", effectiveRate);
                String heldToolInfo = "(Held tool:) " + heldTool + "\n(Tool enchantment level:) " + toolEnchLevel;
                String enchInfo = "(Held tool enchantments:) " + prettyHeldToolEnchantments;

                config.debug( player, rollInfo + "\n" + rate + "\n" + reqToolsString + eligibleEnchString + "\n" + heldToolInfo + "\n" + enchInfo );
            }
            
            // run fail drop roll commands
            runCommands(false, player, block, spawnerMobType);
            return;
        }

        // Drop(chance roll) success:
        // Logic Awards XP if chance roll passes if "xp-only-on-naturally-generated-spawners": true, then checks to see if spawner has already_mined tag.
    	if (grantedXp > 0 && config.isXpOnlyNaturalSpawners())
    	{
    		// If configured, only natural spawners grant XP
    		if (isSpawnerTagged(block))
    		{
    			if (config.isDebug()) { config.debug(player, "Break: suppressing XP (already_mined tag on block)"); }
    			grantedXp = 0;
    		}
    		else 
    		{
    			if (config.isDebug()) { config.debug(player, "Break: granting XP (natural spawner, no tag)"); }
    		}
    	}
	    // This replaces the event's XP with grantedXp on every success, including when it was
	    // zeroed above.
	    event.setExpToDrop(grantedXp);

		// Create new spawner item and set the correct mob type
	    ItemStack newSpawnerItem = new ItemStack(Material.SPAWNER,1);
	    // The mob type reaches the item through the meta's block state, and the edited state only
	    // takes effect once it is passed back through setBlockState.
	    BlockStateMeta newSpawnerMetaData = (BlockStateMeta) newSpawnerItem.getItemMeta();

	    CreatureSpawner newSpawner_blockState = (CreatureSpawner) newSpawnerMetaData.getBlockState();
	    newSpawner_blockState.setSpawnedType(spawnerMobType);
	    newSpawnerMetaData.setBlockState(newSpawner_blockState);

	    // Set display name
		Component spawnerDisplayName = resolveSpawnerDisplayName(brokenSpawnerState, spawnerMobType);
	    // Converts the component to plain text so the name can be compared with a literal string.
	    String displayNameText = PlainTextComponentSerializer.plainText().serialize(spawnerDisplayName);

	    // The name is rebuilt only if it reads "Mobless Spawner" while a mob type exists. Only the
	    // first letter is capitalised, so CAVE_SPIDER becomes "Cave_spider Spawner".
	    if (displayNameText.equals("Mobless Spawner") && spawnerMobType != null)
	    {
	        String mobTypeName 	= spawnerMobType.toString().toLowerCase(Locale.ROOT);
	        mobTypeName = mobTypeName.substring(0, 1).toUpperCase(Locale.ROOT) + mobTypeName.substring(1);
	        spawnerDisplayName 	= Component.text(mobTypeName + " Spawner");
	    }

	    newSpawnerMetaData.displayName(spawnerDisplayName);

	    // tagged already_mined spawners
	    if (config.shouldTagAlreadyMinedSpawners())
	    {
	        // Stores byte 1 under the same key that isSpawnerTagged looks for on block tile
	        // states.
	        newSpawnerMetaData.getPersistentDataContainer().set(config.getAlreadyMinedTagKey(), PersistentDataType.BYTE, (byte) 1);
	        if (config.isDebug()) { config.debug(player, "Break: tagging dropped spawner item as (already_mined)"); }
	    }

	    // Apply meta and drop item
	    newSpawnerItem.setItemMeta(newSpawnerMetaData);
	    
	    // Drops the item one block above the spawner's corner location.
	    block.getWorld().dropItemNaturally( block.getLocation().add(0, 1, 0),newSpawnerItem);

	    // Success sounds pass through the same premium and tag checks as failure sounds.
	    playSounds(player, config.getSuccessDropSounds(), block);
	    // Success payload:
        Map<String, Object> ctx = new HashMap<>(); 
        ctx.put("reason", "chance-roll-success"); 
        ctx.put("dropRate", effectiveRate); ctx.put("baseRate", baseDropRate); ctx.put("bonus", bonusDropRate); ctx.put("roll", roll);ctx.put("xpAwarded", grantedXp);
        ctx.put("heldTool", heldTool); ctx.put("heldToolEnchantments", heldToolEnchantmentsMap); ctx.put("prettyHeldToolEnchantments", prettyHeldToolEnchantments); ctx.put("eligibleTools", eligibleTools);
        ctx.put("eligibleEnchantments", prettyEligibleEnchantments); ctx.put("world", block.getWorld().getName());
        // SUCCESS with quantity 1 is fired only on this path.
        fireBreakEvent(SpawnerBreakEvent.Result.SUCCESS, player, block, spawnerMobType, 1, ctx);
        
        // Commands:
        runCommands(true, player, block, spawnerMobType);
	    
	    // Print debug info for the successful drop
        if (config.isDebug()) {
            String reqToolsString = "(Eligible Tools:) " + eligibleTools;
            String eligibleEnchString = "(Eligible Enchantments:) " + prettyEligibleEnchantments;
            String successInfo = "Break: &<🟢 Drop succeeded&>: (Roll)=" + String.format(Locale.ROOT, "%.2f", roll);
            String rate = "(Rate=)" + String.format(Locale.ROOT, "%.2f", effectiveRate);
            String heldToolInfo = "(Held tool:) " + heldTool + "\n(Tool enchantment level:) " + toolEnchLevel;
            String enchInfo = "(Held tool enchantments:) " + prettyHeldToolEnchantments;

            config.debug( player, successInfo + "\n" + rate + "\n" + reqToolsString + "\n" + eligibleEnchString + "\n" + heldToolInfo + "\n" + enchInfo);
        }
	}
	
	// Commands:
    private void runCommands(boolean success, Player player, Block block, EntityType spawnerMobType)
    {
    	// The tag check comes before the premium check. When suppression is on and the block is
    	// tagged, neither the conditional nor the any-break list runs.
    	if(config.isSuppressCommandsOnTaggedSpawners())
    	{
        	if (isSpawnerTagged(block))
        	{
        		// - Do nothing more; do not any-run, do not conditional-run
        		if (config.isDebug()) { config.debug(player, "Break: 🟡 Skipping configured commands - already_mined tag on block"); }
        		return;
            }
    	}
    	
        
        // Run conditional commands (on-success-break or on-failed-break)
        if (plugin.getLicenseState().isPremiumUser()) 
        {
        	// Each list keeps its own delay counter starting at 0, so the first command of each
        	// list is scheduled for the same tick.
        	runConditionalCommands(success, player, block, spawnerMobType);
            
            // Run "any-break" commands only if plugin is premium
            runAnyCommands(success, player, block, spawnerMobType);
            // Printed after scheduling, so it appears before the delayed commands actually run.
            if (config.isDebug()) { config.debug(player, "Break: 🔵 Running configured commands for Premium user"); }
        } else {
        	if (config.isDebug()) { config.debug(player, "Break: 🟡 Skipping configured commands - non-premium user"); }
        }
    }

    /**
     * Executes conditional commands based on whether the break was a success or failure.
     * - Delegates formatting to replacePlaceHolders() and delayed runtime executions of configured commands.
     * - Uses global delay to delay between commands.
     * - Calculates and offset delay and passes to the local variable.
     */
    private void runConditionalCommands(boolean success, Player player, Block block, EntityType spawnerMobType)
    {
        // A true success picks the success list and false picks the failed list.
        List<String> cmds = success ? config.getCommandsOnSuccessBreak() : config.getCommandsOnFailedBreak();
        List<String> commands = replacePlaceHolders(cmds, success, player, block, spawnerMobType);
        
        // replacePlaceHolders returns null for an empty list and for suppressed commands; both end
        // the method here.
        if(commands == null || commands.isEmpty()) { return; }
        
        // The delay is counted in server ticks. With a configured gap of 20, commands are
        // scheduled at 0, 20 and 40 ticks.
        int delay = 0;
        for (String cmd : commands)
        {
            // Blank entries are skipped without advancing the delay, so they leave no gap.
            if (cmd != null && !cmd.trim().isEmpty())
            {
            	// Runs as the console sender, so commands have console permissions. Each lambda
            	// captures its own cmd from this iteration.
            	Bukkit.getScheduler().runTaskLater(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd ), delay);
            	delay += config.getDelayBetweenCmdExecution();
            	if (config.isDebug()) { config.debug(player, "Break: Ran command: /" + cmd); }
            }
        }
    }

    // Executes the configured "any-break" commands with delays between them
    private void runAnyCommands(boolean success, Player player, Block block, EntityType spawnerMobType)
    {
        // Uses the same list for success and failure; the outcome shows only through the
        // {success-status} placeholder.
        List<String> any = config.getCommandsOnAnyBreak();
        List<String> commands = replacePlaceHolders(any, success, player, block, spawnerMobType);
        
        if(commands == null || commands.isEmpty()) { return; }

        // Uses the same tick-spacing scheme as the conditional list, with an independent counter.
        int delay = 0;
        for (String cmd : commands)
        {
            if (cmd != null && !cmd.trim().isEmpty())
            {
            	Bukkit.getScheduler().runTaskLater(plugin, () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd ), delay);
            	delay += config.getDelayBetweenCmdExecution();
            	if (config.isDebug()) { config.debug(player, "Break: Ran ANY command: /" + cmd); }
            }
        }
    }
    
    /**
     * Replaces placeholders in the given command list with actual values.
     */
    private List<String> replacePlaceHolders(List<String> commandList, boolean success,	Player player, Block block, EntityType spawnerMobType)
    {
        // Returns null rather than an empty list; callers treat both the same way.
        if (commandList == null || commandList.isEmpty()) { return null; }
        
        // This repeats the tag check from runCommands because runAnyCommands is also called
        // directly from the world-disabled path.
        if (isSuppressedCommandsOn(player, block)) { return null; } // Returns null if commands are suppressed
        
        // Save formatted placeholders to variables
        final String worldName 	= block.getWorld().getName();
        // Each placeholder value is computed once, outside the loop, and reused for every command.
        final String mob 		= config.formatMobDisplay(spawnerMobType);
        final String x 			= Integer.toString(block.getX());
        final String y 			= Integer.toString(block.getY()); 
        final String  z 		= Integer.toString(block.getZ());
        // The two status strings come from the config, so the text of {success-status} is
        // configurable.
        final String status 	= success ? config.getSuccessStatusSuccess() : config.getSuccessStatusFail();

        List<String> formattedCmds = new ArrayList<>();
        
        for (String raw : commandList)
        {
            // Null and whitespace-only entries are dropped from the result.
            if (raw == null || raw.trim().isEmpty()) { continue; }

            // Replacement is literal, not regex. With a block at 10, 64, -5, "tp {player} {x} {y}
            // {z}" becomes "tp <name> 10 64 -5". Unknown placeholders are left as written.
            String cmd = raw
                .replace("{player}", player.getName())
                .replace("{mob}", mob)
                .replace("{world}", worldName);
            cmd = cmd
                 .replace("{x}", x)
                 .replace("{y}", y)
                 .replace("{z}", z)
                 .replace("{success-status}", status);
            formattedCmds.add(cmd);
        }
        
        return formattedCmds;
    }  
    
    /**
     * The block is used only for the tag check; sounds are not played at the block.
     */
    private void playSounds(Player player, List<Sound> sounds, Block block)
    {
    	// The premium check runs first, so non-premium servers skip even the empty-list and tag
    	// checks.
    	if (!plugin.getLicenseState().isPremiumUser()) { if (config.isDebug()) { config.debug(player, "Break: Skipping configured commands - non-premium user"); } return; }
    	if (sounds == null || sounds.isEmpty()) { return; }
    	// Suppression needs both the config option and the already_mined byte on the broken block.
    	if (config.isSuppressSoundsOnAlreadyMinedSpawners() && isSpawnerTagged(block)) { return; }
    	
    	for (Sound sound : sounds)
    	{
            if(sound == null) { continue; }

            // Each sound is played to every online player at that player's own location, with the
            // configured volume and pitch 1.0.
            for (Player p : Bukkit.getOnlinePlayers())
            {
                p.playSound(p.getLocation(),  sound, config.getSoundVolume(), 1.0f);
            } 
    	}
    }
    
    // Fires the SpawnerBreakEvent for third party listeners
    private void fireBreakEvent(SpawnerBreakEvent.Result result, Player player, Block block, EntityType spawnerMobType, int quantity, Map<String, Object> ctx)
    {
    	// The operator flag is written into the caller's map before the copy, so it appears in the
    	// payload.
    	ctx.put("isOperator", player.isOp());
    	
    	// The copy decouples the scheduled event from later changes to the caller's map.
    	final Map<String, Object> payload = (ctx == null || ctx.isEmpty()) ? Collections.emptyMap() : new HashMap<>(ctx);
    	final Location playerLocation 	= player != null ? player.getLocation() : null;
    	final Location blockLocation 	= block != null ? block.getLocation() : null;
    	// The block location is preferred; the player's location is used only when no block is
    	// given.
    	final Location location 		= blockLocation != null ? blockLocation : playerLocation;
    	
    	// The tag is read now, on the calling thread, because by the time the delayed task runs
    	// the block may already be broken.
    	final boolean tagOnSpawner = isSpawnerTagged(block); // Check if "Already Mined" PD tag is active
    	
    	// The event is raised 40 ticks later on an asynchronous task, so listeners cannot change
    	// the outcome of this break.
    	Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () ->
    	{
    	    SpawnerBreakEvent event = new SpawnerBreakEvent(result, player, block, spawnerMobType, location, quantity, tagOnSpawner, payload);
    	    Bukkit.getPluginManager().callEvent(event);
    	}, 40L);
    }   
    
    // Returns true if configured commands are suppressed (already_mined tag on block)
    private boolean isSuppressedCommandsOn(Player player, Block block)
    {
    	// Both the option and the tag must hold; either one alone lets commands through.
    	if (config.isSuppressCommandsOnTaggedSpawners() && isSpawnerTagged(block) )
    	{
    		if (config.isDebug()) { config.debug(player, "Break: suppressing configured commands (already_mined tag on block)"); }
    		return true;
    	}
    	return false;
    }

    // Returns true if the spawner block is tagged
    private boolean isSpawnerTagged(Block block)
    {
       // Reads the block's current state, so the result reflects the block as it is at the moment
       // of the call.
       BlockState state = block.getState();
       // Blocks without a tile state have no persistent data container and count as untagged.
       if (!(state instanceof TileState))  { return false; } 
       
       TileState tileState = (TileState) state;
       PersistentDataContainer spawnerTag = tileState.getPersistentDataContainer();
       
       // Only the presence of a byte under the key matters; the stored value is not read.
       return spawnerTag.has(config.getAlreadyMinedTagKey(), PersistentDataType.BYTE);
    }
    
    // Builds a "friendly" list of configured eligible tools (for listener debug)
    private String formatEligibleToolsList() 
    {
        // An empty tool list is reported as "none".
        if (config.getEligibleTools().isEmpty()) { return "none"; }
        
        // Converts enum names to lower-case words, for example DIAMOND_PICKAXE becomes "diamond
        // pickaxe", joined with ", ".
        return config.getEligibleTools().stream()
                .map(material -> material.name().toLowerCase(Locale.ROOT).replace('_', ' '))
                .collect(Collectors.joining(", "));
    }
    
    // Resolves the spawner display name following precedence: ((<Custom name> -> <Pretty mob name> -> <Mobless Spawner> ))
    private Component resolveSpawnerDisplayName(CreatureSpawner spawnerState, EntityType spawnerMobType)
    {
        if (spawnerState != null)
        {
            PersistentDataContainer container = spawnerState.getPersistentDataContainer();
            // A custom name is stored on the spawner state as a Gson-serialised component string
            // under the spawner-name key.
            String serialized = container.get(config.getSpawnerNameKey(), PersistentDataType.STRING);

            if (	serialized != null && !serialized.isEmpty())
            {
                // If deserialisation throws, the name falls back to the mob name below instead of
                // failing the break.
                try { return GsonComponentSerializer.gson().deserialize(serialized); }
                catch (Exception ex) { }
            }
        }

        // Convert the mobType to a prettier name
        final String[] parts = spawnerMobType != null ?  spawnerMobType.name().toLowerCase(Locale.ROOT).split("_") : new String[] { "Mobless" };

        // Capitalises the first letter of each part and joins the parts with spaces, giving
        // "Zombified Piglin" before " Spawner" is appended.
        final String capitalized = Arrays.stream(parts).map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1)).collect(Collectors.joining(" "));
        final String prettyName = capitalized + " Spawner";

        return Component.text(prettyName);
    }

}
