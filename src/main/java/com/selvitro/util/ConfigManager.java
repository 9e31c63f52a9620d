/*
 * Loads the plugin's YAML configuration into typed fields and serves them to the rest of the
 * plugin through getters. reload() runs when the manager is built and on each later call: it
 * writes the bundled default file if none exists, rereads the file, then runs the loaders in a
 * fixed order, each of which resets its own fields before filling them. Per-player prices and drop
 * rates start from those loaded values and adjust them by numbers parsed from the player's
 * permission nodes. A few setters write a value back to the file at once, and runConfigUpgrader
 * merges the user's old values into a newer bundled template. Debug output, a colored settings
 * summary and price text are also formatted here.
 */
package com.selvitro.util;

import com.selvitro.SelviTro;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Holds the values read at the most recent reload; the collection fields are cleared and refilled
 * in place, so views handed out earlier show the new contents after a reload.
 */
public class ConfigManager {

	// region <Class-level Trackers:>
	private final SelviTro plugin;
	/**
	 * Read in loadGeneralFlags from crafting-enabled, default true.
	 */
	private boolean craftingEnabled;
	private boolean economyEnabled;
	private boolean analyticsDataConsent;
	/**
	 * Fallback drop rate for any type without an entry in perTypeRate; getEffectiveRateFor clamps
	 * the final sum to 0–100.
	 */
	private double globalDropRate;
	/**
	 * Fallback craft price for types without an entry in perMobCraftBase; the per-type values
	 * replace it rather than add to it.
	 */
	private double globalCraftPrice;
	/**
	 * An empty set means isToolAllowed accepts any tool.
	 */
	private Set<Material> eligibleTools = new HashSet<>();
	private List<Sound> successDropSounds = new ArrayList<>();
	private List<Sound> failDropSounds = new ArrayList<>();
	/**
	 * Base craft price per mob type from per-mob-craft-price-modifiers, used in place of
	 * globalCraftPrice for that type.
	 */
	private Map<EntityType, Double> perMobCraftBase = new HashMap<>();
	/**
	 * Null means no mobless entry was configured, so mobless spawners fall back to
	 * globalCraftPrice.
	 */
	private Double moblessCraftBaseOverride = null;
	/**
	 * Per-type base drop rate from per-type-drop-rate, in either the map or the list layout.
	 */
	private Map<EntityType, Double> perTypeRate = new HashMap<>();
	/**
	 * Null means mobless spawners use globalDropRate.
	 */
	private Double moblessPerTypeRateOverride = null;
	/**
	 * Per-type drop rate used by getExplosionDropRate; types without an entry fall back to
	 * globalExplosionDropRate.
	 */
	private Map<EntityType, Double> explosionDropRates = new HashMap<>();
	private Double explosionMoblessOverride = null;
	/**
	 * Boxed so getExplosionDropRate can test it for null, though loadGeneralFlags stores a value
	 * on every reload.
	 */
	private Double globalExplosionDropRate;
	private int xpOnSuccess;
	private boolean xpOnlyNaturalSpawners;
	private boolean debug;
	private Set<String> disabledWorlds = new HashSet<>();
	private List<String> commandsOnSuccessBreak = new ArrayList<>();
	private List<String> commandsOnFailedBreak = new ArrayList<>();
	private List<String> commandsOnAnyBreak = new ArrayList<>();
	/**
	 * Final and refilled in place; maps each required enchantment to its minimum level, which is
	 * at least 1 whenever the config gives 0.
	 */
	private final Map<Enchantment, Integer> eligibleEnchantments = new HashMap<>();
	private double configVersion;
	private String successStatusSuccess;
	private String successStatusFail;
	private String msgCraftCharged, msgCraftInsufficient;
	private String msgCannotCraftWhileInCreative;
	private String msgPlaceNoPermission;
	private String msgBreakNoPermission;
	private String msgCraftNoPermission;
	private String msgTransformCharged;
	private String msgTransformInsufficient;
	private String msgTransformNoPermission;
	private String currencySymbol;
	private String msgSpawnerTransformSameType;
	/**
	 * Number of digits after the point in formatCraftPriceLore; negative values act as 0 there.
	 */
	private int priceDecimals;
	/**
	 * Raw value from the config; getDelayBetweenCmdExecution clamps it to zero or more.
	 */
	private int delayBetweenCommandExecution;
	private float soundVolume;
	private boolean allowMoblessCraft;
	private boolean enableTransformLogic;
	private boolean allowEggTransform;
	private boolean executeCommandsOnExplosionBreak;
	private int explosionSoundRadius;
	private double globalTransformPrice;
	private boolean suppressCommandsOnTaggedSpawners;
	private boolean suppressSoundsOnAlreadyMinedSpawners;
	private boolean canCreativePlayersCraft;
	/**
	 * Base transform price per mob type, used in place of globalTransformPrice for that type.
	 */
	private Map<EntityType, Double> perMobTransformBase = new HashMap<>();
	/**
	 * Null means mobless spawners use globalTransformPrice.
	 */
	private Double moblessTransformBaseOverride = null;

	// ########## PATREON FUNCTIONS
	private FileConfiguration patreonConfig;
	// ####################################

	// endregion <Class-level Trackers.......................................>

	// region <CM Constructor>
	public ConfigManager(SelviTro plugin) {
		// The plugin must be stored before reload runs, since every loader reads the config
		// through it.
		this.plugin = plugin;

		// Loading here means every field is filled before any getter can be called.
		reload();
	}
	// endregion <CM Constructor.............................................>

	// region <Reloads plugin config>
	public void reload() {
		// Writes the bundled config.yml only if the data folder has none, so an existing file is
		// kept.
		plugin.saveDefaultConfig();
		// Rereads the file from disk so edits made while the server runs are seen by the loaders
		// below.
		plugin.reloadConfig();

		// Must come before loadExplosionDropRates, which unboxes the globalExplosionDropRate set
		// here, and before loadTransformPricing, which reads the same allow-spawn-egg-transform
		// key again.
		loadGeneralFlags();
		loadCraftPricing();
		loadTransformPricing();
		loadCommandLists();
		loadMessagesAndFormatting();
		loadDropRates();
		loadExplosionDropRates();
		// Runs last and loads a separate license YAML file, independent of config.yml.
		loadPatreonConfig();
	}
	// endregion <Reloads plugin config......................................>

	// region <Loads general flags>
	private void loadGeneralFlags() {
		// Compared with the bundled template's config-version in runConfigUpgrader; defaults to
		// 1.0 when the key is missing.
		this.configVersion = plugin.getConfig().getDouble("config-version", 1.0);
		this.craftingEnabled = plugin.getConfig().getBoolean("crafting-enabled", true);
		this.allowMoblessCraft = plugin.getConfig().getBoolean("allow-crafting-mobless-spawners", false);
		this.allowEggTransform = plugin.getConfig().getBoolean("allow-spawn-egg-transform", false);
		this.enableTransformLogic = plugin.getConfig().getBoolean("enable-transform-logic", false);
		this.economyEnabled = plugin.getConfig().getBoolean("economy-enabled", true);
		this.analyticsDataConsent = plugin.getConfig().getBoolean("analytics-data-consent", true);
		this.globalDropRate = plugin.getConfig().getDouble("global-drop-rate", 100.0);
		this.globalCraftPrice = plugin.getConfig().getDouble("global-craft-price", 0.0);
		this.globalExplosionDropRate = plugin.getConfig().getDouble("global-explosion-drop-rate", 100.0);
		this.xpOnSuccess = plugin.getConfig().getInt("xp-on-success", 0);
		this.xpOnlyNaturalSpawners = plugin.getConfig().getBoolean("xp-only-natural-spawners", false);
		this.debug = plugin.getConfig().getBoolean("debug", false);
		// Cleared before refilling so worlds removed from the list stop being disabled after a
		// reload; getStringList gives an empty list when the key is absent.
		this.disabledWorlds.clear();
		disabledWorlds.addAll(plugin.getConfig().getStringList("disabled-worlds"));
		this.explosionSoundRadius = plugin.getConfig().getInt("explosion-sound-radius", 0);
		// Stored as a float because sound playback takes a float volume; a missing key gives 0.2.
		this.soundVolume = (float) plugin.getConfig().getDouble("sound-volume", 0.2);
		this.suppressCommandsOnTaggedSpawners = plugin.getConfig().getBoolean("suppress-commands-on-tagged-spawners",
				false);
		this.suppressSoundsOnAlreadyMinedSpawners = plugin.getConfig()
				.getBoolean("suppress-sounds-on-already-mined-spawners", false);
		this.canCreativePlayersCraft = plugin.getConfig().getBoolean("can-creative-players-craft", false);
		this.executeCommandsOnExplosionBreak = plugin.getConfig().getBoolean("execute-commands-on-explosion-break",
				false);
		this.delayBetweenCommandExecution = plugin.getConfig().getInt("delay-between-command-execution", 5);
		// These three helpers read their own keys; they run here so tools, sounds and enchantments
		// are refreshed on every reload.
		loadEligibleTools();
		loadDropSounds();
		loadEligibleEnchantments();

		// Logged only when debug was just read as true, so the notice appears after each reload
		// that turns debug on.
		if (debug)
			plugin.getLogger().info("🪲 SelviTro debug logging is ENABLED");
	}
	// endregion <Loads general flags>

	// region <Messages and formatting load>
	private void loadMessagesAndFormatting() {
		// Every text has a default used when its key is missing; the braces such as {mob}, {price}
		// and {spawnercount} are kept as written here.
		this.successStatusSuccess = plugin.getConfig().getString("success-status-on-success-message",
				"successfully mined");
		this.successStatusFail = plugin.getConfig().getString("success-status-on-fail-message", "❌ failed to mine");

		this.msgPlaceNoPermission = plugin.getConfig().getString("messages.no-permission-to-place",
				"&c❌ You don't have permission to place {mob} spawners!");
		this.msgBreakNoPermission = plugin.getConfig().getString("messages.no-permission-to-mine",
				"❌ You don't have permission to mine {mob} spawners!");
		this.msgCraftNoPermission = plugin.getConfig().getString("messages.no-permission-to-craft",
				"❌ You don't have permission to craft {mob} spawners!");
		this.msgCraftCharged = plugin.getConfig().getString("messages.craft-charged",
				"&aCharged &e{price}&a for crafting a {mob} spawner.");
		this.msgCraftInsufficient = plugin.getConfig().getString("messages.craft-insufficient-funds",
				"&cYou need &e{price}&c to craft {spawnercount} {mob} {spawner}.");
		this.msgCannotCraftWhileInCreative = plugin.getConfig().getString("messages.cannot-craft-while-in-creative",
				"❌ You cannot craft spawners in creative mode!");
		this.msgTransformNoPermission = plugin.getConfig().getString("messages.no-permission-to-transform",
				"❌ You don't have permission to transform spawners to {mob}.");
		this.msgTransformCharged = plugin.getConfig().getString("messages.transform-charged",
				"&aCharged {price} for transforming the spawner to {mob}.");
		this.msgTransformInsufficient = plugin.getConfig().getString("messages.transform-insufficient-funds",
				"&cYou need {price} to transform the spawner to {mob}.");
		this.msgSpawnerTransformSameType = plugin.getConfig().getString("messages.spawner-transform-same-type",
				"❌The spawner is already of type {mob}.");
		// currency-symbol and price-decimals feed formatCraftPriceLore.
		this.currencySymbol = plugin.getConfig().getString("currency-symbol", "$");
		this.priceDecimals = plugin.getConfig().getInt("price-decimals", 2);
	}
	// endregion <Messages and formatting load>

	// region <Eligible enchantments load>
	public void loadEligibleEnchantments() {

		// Cleared first so enchantments removed from the config stop being required; this method
		// is public and may also be called on its own.
		eligibleEnchantments.clear();

		// Enchantments are looked up through the Paper registry access rather than a fixed list,
		// so any registered enchantment can be named.
		RegistryAccess ra = RegistryAccess.registryAccess();

		Registry<Enchantment> enchantmentRegistry = ra.getRegistry(RegistryKey.ENCHANTMENT);

		ConfigurationSection section = plugin.getConfig().getConfigurationSection("eligible-enchantments");
		// A missing section leaves the map empty and returns before the "No required enchantments"
		// log line.
		if (section == null) {
			return;
		}

		// Only the top-level keys of the section are read; each key names one enchantment.
		for (String keyName : section.getKeys(false)) {
			// Lower-cased first because NamespacedKey.fromString rejects upper-case letters; a
			// name without a namespace, such as Efficiency, becomes minecraft:efficiency. Null
			// here means the text is not a valid key, for example one with a space.
			NamespacedKey key = NamespacedKey.fromString(keyName.toLowerCase());
			if (key == null) {
				plugin.getLogger().warning("⚠️ Invalid required enchantment key: " + keyName);
				continue;
			}

			// Null means the key is well formed but no such enchantment is registered; it is
			// logged and skipped.
			Enchantment validatedEnchantment = enchantmentRegistry.get(key);
			if (validatedEnchantment == null) {
				plugin.getLogger().warning("⚠️ Unknown required enchantment: " + keyName);
				continue;
			}

			// getInt gives 0 for a missing or non-numeric value, and 0 is raised to level 1:
			// efficiency: 0 stores 1, efficiency: 3 stores 3. Negative values are stored as given.
			int enchantmentLevel = (section.getInt(keyName) == 0) ? 1 : section.getInt(keyName);
			eligibleEnchantments.put(validatedEnchantment, enchantmentLevel);
		}

		// Reached when every key was invalid or unknown.
		if (eligibleEnchantments.isEmpty()) {
			plugin.getLogger().info("🟡 No required enchantments configured.");
			return;
		}

		// Builds text such as efficiency:3, unbreaking:1 from the map's entries in hash order.
		String eList = eligibleEnchantments.entrySet().stream()
				.map(e -> e.getKey().getKey().getKey() + ":" + e.getValue())
				.reduce((a, b) -> a + ", " + b)
				.orElse("None");
		plugin.getLogger().info("🟢 Loaded required enchantments: " + eList);
	}
	// endregion <Eligible enchantments load>

	// region <Load eligible tools>
	private void loadEligibleTools() {
		// Cleared first so tools removed from required-tools stop being accepted after a reload.
		eligibleTools.clear();
		List<String> toolKeys = plugin.getConfig().getStringList("required-tools");
		for (String raw : toolKeys) {
			// Null or blank list items are skipped without a warning.
			if (raw == null || raw.trim().isEmpty()) {
				continue;
			}

			// Trimmed and upper-cased, so " diamond_pickaxe " is looked up as DIAMOND_PICKAXE.
			final String normalized = raw.trim().toUpperCase(Locale.ROOT);
			Material material = Material.matchMaterial(normalized);

			// Unknown names are logged with the raw text and left out, so the set can be smaller
			// than the configured list.
			if (material == null) {
				plugin.getLogger().warning("❌ Unknown material in required-tools: " + raw);
				continue;
			}

			eligibleTools.add(material);
		}
	}
	// endregion <Load eligible tools>

	// region <Get sound type>
	private Sound parseSound(String raw) {
		// Null and blank entries return null without a warning; malformed or unknown names are
		// logged. Callers drop any null result.
		if (raw == null) {
			return null;
		}
		final String normalized = raw.trim();
		if (normalized.isEmpty()) {
			return null;
		}
		// resolveSoundKey accepts both namespaced keys and upper-case shorthand such as
		// ENTITY_BLAZE_DEATH.
		final NamespacedKey key = resolveSoundKey(normalized);
		if (key == null) {
			plugin.getLogger().warning("Invalid sound key format in config: " + raw);
			return null;
		}
		// The key is checked against the sound registry, so a well-formed key that names no sound
		// still gives null.
		final Sound sound = Registry.SOUNDS.get(key);
		if (sound == null) {
			plugin.getLogger().warning("Unknown sound name in config: " + raw + " (resolved key " + key + ")");
			return null;
		}
		return sound;
	}
	// endregion <Get sound type>

	// region <Load drop sounds>
	private void loadDropSounds() {
		// Both lists are cleared before refilling so removed sounds stop playing after a reload.
		successDropSounds.clear();
		failDropSounds.clear();

		final List<String> successRaw = plugin.getConfig().getStringList("sound-on-success-drop");
		final List<String> failRaw = plugin.getConfig().getStringList("sound-on-fail-drop");

		// Entries keep their config order and duplicates are kept; entries that fail to parse are
		// dropped.
		for (String raw : successRaw) {
			final Sound sound = parseSound(raw);
			if (sound != null) {
				successDropSounds.add(sound); // add the resolved Sound
			}
		}

		for (String raw : failRaw) {
			final Sound sound = parseSound(raw);
			if (sound != null) {
				failDropSounds.add(sound); // add the resolved Sound
			}
		}
	}

	// endregion <Load drop sounds>

	// region <Sound key resolver>
	private NamespacedKey resolveSoundKey(String raw) {
		// 1) Try as a namespaced key first (e.g. "minecraft:entity.blaze.death").
		NamespacedKey direct = NamespacedKey.fromString(raw);
		// fromString only accepts lower-case keys, so entity.blaze.death also returns here as
		// minecraft:entity.blaze.death, while ENTITY_BLAZE_DEATH falls through to the shorthand
		// handling below.
		if (direct != null) {
			return direct;
		}

		// 2) Accept shorthand like "ENTITY_BLAZE_DEATH" or "entity.blaze.death".
		String lower = raw.toLowerCase(Locale.ROOT);
		// The underscore-to-dot rewrite happens only when there is no namespace:
		// ENTITY_BLAZE_DEATH becomes minecraft:entity.blaze.death, while an upper-case name with a
		// colon is only lower-cased. A registered sound whose key keeps underscores, such as
		// entity.experience_orb.pickup, is matched first with its dots read as underscores.
		if (lower.indexOf(':') < 0) {
			// Scans the whole sound registry and returns the first match in iteration order; this
			// runs only for names without a colon.
			for (Sound candidate : Registry.SOUNDS) {
				if (candidate.getKey().getKey().replace('.', '_').equals(lower.replace('.', '_'))) return candidate.getKey();
			}
			lower = "minecraft:" + lower.replace('_', '.');
		}
		// May still return null, for example when the lower-cased text holds a space; parseSound
		// then logs the invalid format.
		return NamespacedKey.fromString(lower);
	}
	// endregion <Sound key resolver>

	// region <Load transform pricing>
	private void loadTransformPricing() {
		// This replaces the value loadGeneralFlags read for the same key, with the same default, so
		// a missing key ends up false.
		this.allowEggTransform = plugin.getConfig().getBoolean("allow-spawn-egg-transform", false);
		// A missing key gives 0.0, which becomes the price for every type without its own entry.
		this.globalTransformPrice = plugin.getConfig().getDouble("global-transform-price", 0.0);
		// Reset before reading so entries deleted from the config do not survive a reload.
		perMobTransformBase.clear();
		moblessTransformBaseOverride = null;

		ConfigurationSection transformBaseSec = plugin.getConfig()
				.getConfigurationSection("per-mob-transform-price-modifiers");
		// Without the section every type, mobless included, uses globalTransformPrice.
		if (transformBaseSec == null)
			return;

		// getDouble gives 0 for a non-numeric value, and EntityType.valueOf throws
		// IllegalArgumentException for an unknown name, which skips that key silently. The mobless
		// key is matched case-insensitively before valueOf is tried.
		for (String key : transformBaseSec.getKeys(false)) {
			try {
				double val = transformBaseSec.getDouble(key);
				if ("mobless".equalsIgnoreCase(key)) {
					moblessTransformBaseOverride = val;
				} else {
					EntityType t = EntityType.valueOf(key.toUpperCase());
					perMobTransformBase.put(t, val);
				}
			} catch (IllegalArgumentException ignored) {
			}
		}
	}
	// endregion <Load transform pricing>

	// region <Get transform price for (player, mob)>
	public double getTransformPriceFor(Player player, EntityType type) {
		// The base is computed first so a null player can return it without scanning permissions.
		final double base = getBaseTransformPriceFor(type);
		if (player == null) {
			return base;
		}

		// The enum name is lower-cased to match node text: ZOMBIE_VILLAGER is looked for as
		// zombie_villager, and a null type as mobless.
		final String targetMobKey = (type == null) ? "mobless" : type.name().toLowerCase(Locale.ROOT);

		// The infinities mean no surcharge or discount has been seen yet.
		double highestPositiveSurcharge = Double.NEGATIVE_INFINITY;
		double mostNegativeDiscount = Double.POSITIVE_INFINITY;

		// Every effective permission of the player is scanned, and each matching node can change
		// the best surcharge or best discount.
		for (PermissionAttachmentInfo permInfo : player.getEffectivePermissions()) {
			final String node = permInfo.getPermission();
			if (node == null) {
				continue;
			}

			final String lower = node.toLowerCase(Locale.ROOT);
			if (!lower.startsWith("selvitro.transform.bonusprice.")) {
				continue;
			}

			// The node is read as prefix.<mob>.<value>. The value is the text after the last dot
			// and the mob is the segment before it, so selvitro.transform.bonusprice.pig.25
			// gives mob pig and value 25.
			final int lastDot = lower.lastIndexOf('.');
			// Skips nodes whose text ends in a dot, such as selvitro.transform.bonusprice.pig.
			if (lastDot <= 0 || lastDot == lower.length() - 1) {
				continue;
			}

			final String valuePart = lower.substring(lastDot + 1);
			final String beforeVal = lower.substring(0, lastDot);
			final int mobDot = beforeVal.lastIndexOf('.');
			// Skips an empty mob segment, as in selvitro.transform.bonusprice..25.
			if (mobDot <= 0 || mobDot == beforeVal.length() - 1) {
				continue;
			}

			final String mobPart = beforeVal.substring(mobDot + 1);
			// A node for the exact mob, for * or for any applies; nodes for other mobs are
			// ignored.
			if (!mobPart.equals(targetMobKey) && !mobPart.equals("*") && !mobPart.equals("any")) {
				continue;
			}

			try {
				// Because the value is cut at the last dot, it holds no decimal point: pig.2.5
				// reads as mob 2 with value 5. A value of zero changes nothing, and text that is
				// not a number is skipped.
				double modifierValue = Double.parseDouble(valuePart);
				if (modifierValue > 0.0) {
					if (modifierValue > highestPositiveSurcharge) {
						highestPositiveSurcharge = modifierValue;
					}
				} else if (modifierValue < 0.0) {
					if (modifierValue < mostNegativeDiscount) {
						mostNegativeDiscount = modifierValue;
					}
				}
			} catch (NumberFormatException ignored) {
			}
		}

		// A surcharge, if any, wins over every discount: nodes pig.25 and any.-10 give +25, while
		// nodes pig.-10 and any.-40 give -40.
		double modifier = 0.0;
		if (highestPositiveSurcharge != Double.NEGATIVE_INFINITY) {
			modifier = highestPositiveSurcharge;
		} else if (mostNegativeDiscount != Double.POSITIVE_INFINITY) {
			modifier = mostNegativeDiscount;
		}

		double finalPrice = base + modifier;
		// Clamped at zero: a base of 30 with a -40 discount gives 0, not -10.
		if (finalPrice < 0.0) {
			finalPrice = 0.0;
		}

		return finalPrice;
	}
	// endregion <Get transform price for (player, mob)>

	// region <Get transform modifiers>
	public double getTransformModifierFor(Player player, EntityType type) {
		// Returns only the permission modifier, with no base price and no clamp, by the same node
		// rules as getTransformPriceFor; for a player, that method equals max(0, base + this
		// value).
		if (player == null) {
			return 0.0;
		}

		// Null type is matched through mobless nodes, as in the price method.
		final String targetMobKey = (type == null) ? "mobless" : type.name().toLowerCase(Locale.ROOT);

		double highestPositiveSurcharge = Double.NEGATIVE_INFINITY;
		double mostNegativeDiscount = Double.POSITIVE_INFINITY;

		for (PermissionAttachmentInfo permInfo : player.getEffectivePermissions()) {
			final String node = permInfo.getPermission();
			if (node == null)
				continue;

			final String lower = node.toLowerCase(Locale.ROOT);
			if (!lower.startsWith("selvitro.transform.bonusprice."))
				continue;

			final int lastDot = lower.lastIndexOf('.');
			if (lastDot <= 0 || lastDot == lower.length() - 1)
				continue;

			final String valuePart = lower.substring(lastDot + 1);
			final String beforeVal = lower.substring(0, lastDot);
			final int mobDot = beforeVal.lastIndexOf('.');
			if (mobDot <= 0 || mobDot == beforeVal.length() - 1)
				continue;

			final String mobPart = beforeVal.substring(mobDot + 1);
			if (!mobPart.equals(targetMobKey) && !mobPart.equals("*") && !mobPart.equals("any"))
				continue;

			try {
				final double modifierValue = Double.parseDouble(valuePart);
				if (modifierValue > 0.0) {
					if (modifierValue > highestPositiveSurcharge)
						highestPositiveSurcharge = modifierValue;
				} else if (modifierValue < 0.0) {
					if (modifierValue < mostNegativeDiscount)
						mostNegativeDiscount = modifierValue;
				}
			} catch (NumberFormatException ignored) {
			}
		}

		// Surcharge first, so a player holding both pig.25 and pig.-10 gets 25.
		if (highestPositiveSurcharge != Double.NEGATIVE_INFINITY)
			return highestPositiveSurcharge;
		if (mostNegativeDiscount != Double.POSITIVE_INFINITY)
			return mostNegativeDiscount;

		return 0.0;
	}
	// endregion <Get transform modifiers>

	// region <Load explosion drop rates>
	private void loadExplosionDropRates() {
		// Reset before reading so deleted explosion entries do not survive a reload.
		explosionDropRates.clear();
		explosionMoblessOverride = null;

		// Reads the value loadGeneralFlags stored from global-explosion-drop-rate; reload runs
		// that loader first.
		globalExplosionDropRate = getGlobalExplosionDropRate();

		// Without the section, getExplosionDropRate uses the global rate for every type.
		ConfigurationSection dropsSection = plugin.getConfig().getConfigurationSection("explosion-drops");
		if (dropsSection == null) {
			return;
		}

		// Same key handling as the other per-type loaders: mobless is matched case-insensitively,
		// unknown type names are skipped, and non-numeric values read as 0.
		for (String key : dropsSection.getKeys(false)) {
			try {
				double value = dropsSection.getDouble(key);

				if ("mobless".equalsIgnoreCase(key)) {
					explosionMoblessOverride = value;
				} else {
					EntityType entityType = EntityType.valueOf(key.toUpperCase(Locale.ROOT));
					explosionDropRates.put(entityType, value);
				}
			} catch (IllegalArgumentException ignored) {
			}
		}
	}

	// endregion <Load all explosives drop rates>

	// region <Get craft-price for (player, mob)>
	public double getCraftPriceFor(Player player, EntityType type) {
		// Same rules as getTransformPriceFor, but for
		// selvitro.bonus.craftprice.<mob>.<value> nodes. The largest surcharge wins over any
		// discount and the result is clamped at zero. A null player pays the base price.
		final double base = getBaseCraftPriceFor(type);
		// A null player pays the base price without any permission scan.
		if (player == null) {
			return base;
		}

		// A null type is priced through mobless nodes and the mobless base override.
		final String mob = (type == null) ? "mobless" : type.name().toLowerCase(Locale.ROOT);

		double bestPositive = Double.NEGATIVE_INFINITY;
		double bestNegative = Double.POSITIVE_INFINITY;

		for (PermissionAttachmentInfo permissionAttachmentInfo : player
				.getEffectivePermissions()) {
			final String node = permissionAttachmentInfo.getPermission();
			if (node == null) {
				continue;
			}

			final String lowerCaseNode = node.toLowerCase(Locale.ROOT);
			// The craft prefix differs from the transform one, so selvitro.transform.bonusprice
			// nodes never change craft prices.
			if (!lowerCaseNode.startsWith("selvitro.bonus.craftprice.")) {
				continue;
			}

			final int lastDot = lowerCaseNode.lastIndexOf('.');
			if (lastDot <= 0 || lastDot == lowerCaseNode.length() - 1) {
				continue;
			}

			final String valueString = lowerCaseNode.substring(lastDot + 1);
			final String beforeVal = lowerCaseNode.substring(0, lastDot);
			final int mobDot = beforeVal.lastIndexOf('.');
			// Skips an empty mob segment, as in selvitro.bonus.craftprice..5.
			if (mobDot <= 0 || mobDot == beforeVal.length() - 1) {
				continue;
			}

			final String mobPart = beforeVal.substring(mobDot + 1);
			if (!mobPart.equals(mob) && !mobPart.equals("*") && !mobPart.equals("any")) {
				continue;
			}

			// Example: base 20 with the single node selvitro.bonus.craftprice.any.-5 gives 15;
			// with a further node pig.10 the surcharge wins and a pig spawner costs 30.
			try {
				double value = Double.parseDouble(valueString);
				if (value > 0.0) {
					if (value > bestPositive) {
						bestPositive = value;
					}
				} else if (value < 0.0) {
					if (value < bestNegative) {
						bestNegative = value;
					}
				}
			} catch (NumberFormatException ignored) {
			}
		}

		double modifier = 0.0;
		if (bestPositive != Double.NEGATIVE_INFINITY) {
			modifier = bestPositive;
		} else if (bestNegative != Double.POSITIVE_INFINITY) {
			modifier = bestNegative;
		}

		// Clamped so a discount larger than the base gives a price of 0.
		double finalPrice = base + modifier;
		if (finalPrice < 0.0) {
			finalPrice = 0.0;
		}

		return finalPrice;
	}

	// endregion <Get craft-price for (player, mob)>

	// region <Load craft pricing settings>
	private void loadCraftPricing() {
		// Reset before reading so entries removed from per-mob-craft-price-modifiers stop applying
		// after a reload.
		perMobCraftBase.clear();
		moblessCraftBaseOverride = null;

		ConfigurationSection craftBaseSection = plugin.getConfig()
				.getConfigurationSection("per-mob-craft-price-modifiers");
		// Without the section every type uses globalCraftPrice, read earlier in loadGeneralFlags.
		if (craftBaseSection == null) {
			return;
		}

		// Each value is a full base price for that mob, returned by getBaseCraftPriceFor in place
		// of the global price.
		for (String key : craftBaseSection.getKeys(false)) {
			try {
				double value = craftBaseSection.getDouble(key);
				if ("mobless".equalsIgnoreCase(key)) {
					moblessCraftBaseOverride = value;
				} else {
					EntityType entityType = EntityType.valueOf(key.toUpperCase());
					perMobCraftBase.put(entityType, value);
				}
			} catch (IllegalArgumentException ignored) {
			}
		}
	}

	// endregion <Load craft pricing settings>

	// region <String beautifier>
	private String beautify(String raw, boolean colorized) {
		// Null becomes empty text, which matches none of the categories and gets the GEN tag.
		if (raw == null) {
			raw = "";
		}

		// Lower-cased only to match categories; the message itself keeps its case.
		final String lower = raw.toLowerCase(Locale.ROOT);

		String icon = "⚙️";
		String tag = "&7GEN&r";

		// The first four categories must start the message, the rest may appear anywhere, and the
		// first match wins: "break: economy: ok" is BRK, and "drop: xp 5" is DRP.
		if (lower.startsWith("break:")) {
			icon = "⛏️";
			tag = "&aBRK&r";
		} else if (lower.startsWith("place:")) {
			icon = "📦";
			tag = "&bPLC&r";
		} else if (lower.startsWith("transform:")) {
			icon = "🔁";
			tag = "&dTRF&r";
		} else if (lower.startsWith("craft:")) {
			icon = "🛠️";
			tag = "&6CRF&r";
		} else if (lower.contains("economy:")) {
			icon = "💰";
			tag = "&eECO&r";
		} else if (lower.contains("permission:")) {
			icon = "🔒";
			tag = "&cPERM&r";
		} else if (lower.contains("explosion:")) {
			icon = "💥";
			tag = "&4EXP&r";
		} else if (lower.contains("drop:")) {
			icon = "🎲";
			tag = "&9DRP&r";
		} else if (lower.contains("click")) {
			icon = "🖱️";
			tag = "&5CLK&r";
		} else if (lower.contains("xp")) {
			icon = "✨";
			tag = "&6XP&r";
		}
		// The console prefix keeps the tag's ampersand codes as text, since only the player path
		// turns codes into colors.
		final String prefix = icon + " SSX/" + tag + ": ";

		String message = raw;
		if (colorized) {
			// Light markup for player output: (pig) becomes &7pig&r, [denied] becomes &4denied&r,
			// and &<ok&> becomes &aok&r.
			message = message.replace("(", "&7").replace(")", "&r");
			message = message.replace("[", "&4").replace("]", "&r");
			message = message.replace("&<", "&a").replace("&>", "&r");

			// The player prefix is built separately with its own color codes around the icon and
			// tag.
			return "&a&k000&6" + icon + " &eSSX/&6" + tag + ":&9 " + message;
		}

		return prefix + message;
	}
	// endregion <String beautifier>

	// region <Colors class>
	public final class Colors {
		public static final NamedTextColor Red = NamedTextColor.RED;
		public static final NamedTextColor Green = NamedTextColor.GREEN;
		public static final NamedTextColor Blue = NamedTextColor.BLUE;
		public static final NamedTextColor Yellow = NamedTextColor.YELLOW;
		public static final NamedTextColor Aqua = NamedTextColor.AQUA;
		public static final NamedTextColor White = NamedTextColor.WHITE;
		public static final NamedTextColor Black = NamedTextColor.BLACK;
		public static final NamedTextColor Gray = NamedTextColor.GRAY;
		public static final NamedTextColor DarkGray = NamedTextColor.DARK_GRAY;
		public static final NamedTextColor DarkRed = NamedTextColor.DARK_RED;
		public static final NamedTextColor DarkGreen = NamedTextColor.DARK_GREEN;
		public static final NamedTextColor DarkBlue = NamedTextColor.DARK_BLUE;
		public static final NamedTextColor LightPurple = NamedTextColor.LIGHT_PURPLE;
		public static final NamedTextColor DarkPurple = NamedTextColor.DARK_PURPLE;
		public static final NamedTextColor Gold = NamedTextColor.GOLD;

		private Colors() {
		}
	}
	// endregion <Colors class>

	// region <Debug (test)>
	public void debug(Player player, String msg) {
		// Returns before any formatting when debug is off, so debug calls cost little in normal
		// use.
		if (!debug)
			return;

		final String prettyForConsole = beautify(msg, false);
		final String prettyForPlayer = beautify(msg, true);

		// Only the player copy is turned into a colored Component from its ampersand codes; the
		// console gets the plain form.
		if (player != null) {
			// 👤 Only convert for player (legacy is fine for chat)
			Component c = LegacyComponentSerializer.legacyAmpersand().deserialize(prettyForPlayer);
			player.sendMessage(c);
		}

		// 💻 Always clean version in console
		plugin.getLogger().info(prettyForConsole);
	}

	/**
	 * Console-only form for callers that have no player.
	 */
	public void debug(String msg) {
		if (!debug)
			return;

		final String pretty = beautify(msg, false);
		plugin.getLogger().info(pretty); // 🧼 Console always safe
	}
	// endregion <Debug (test)>

	// region <Returns bonus for (player, mob)>
	public double getBonusFor(Player player, EntityType type) {
		// Drop-rate bonus from selvitro.bonusdrop.<mob>.<value> nodes. Unlike the price
		// methods, the mob part is all the text between the prefix and the last dot. A positive
		// bonus always wins over a negative one; the caller clamps the total.
		if (player == null)
			return 0.0;

		double bestPositive = Double.NEGATIVE_INFINITY;
		double bestNegative = Double.POSITIVE_INFINITY;

		// Accept both specific mob keys and wildcard nodes
		// e.g. "pig.50", "*.10", "any.10"
		final String wanted = (type == null) ? "mobless" : type.name().toLowerCase(Locale.ROOT);

		// Each effective permission node is checked; any number of matching nodes may exist, but
		// only the best one counts.
		for (var pai : player.getEffectivePermissions()) {
			final String node = pai.getPermission();
			if (node == null)
				continue;

			final String lower = node.toLowerCase(Locale.ROOT);
			if (!lower.startsWith("selvitro.bonusdrop."))
				continue;

			// strip prefix
			String tail = lower.substring("selvitro.bonusdrop.".length());

			// split from right so mob keys can contain dots
			int idx = tail.lastIndexOf('.');
			// Skips a tail with no dot, an empty mob part such as .50, or a trailing dot such as
			// pig.
			if (idx <= 0 || idx == tail.length() - 1)
				continue; // malformed

			// With the mob taken as everything before the last dot, selvitro.bonusdrop.pig.50
			// gives mob pig and value 50.
			final String mobPart = tail.substring(0, idx);
			final String valueStr = tail.substring(idx + 1);

			if (!mobPart.equals(wanted) && !mobPart.equals("*") && !mobPart.equals("any")) {
				continue;
			}

			// Zero values change nothing and text that is not a number is skipped, so bad nodes
			// never fail the lookup.
			try {
				final double v = Double.parseDouble(valueStr);
				if (v > 0.0) {
					if (v > bestPositive)
						bestPositive = v;
				} else if (v < 0.0) {
					if (v < bestNegative)
						bestNegative = v;
				}
			} catch (NumberFormatException ignored) {
				// skip bad nodes
			}
		}

		// Example: nodes pig.50 and any.-20 give +50; only any.-20 and pig.-35 give -35.
		if (bestPositive != Double.NEGATIVE_INFINITY)
			return bestPositive;
		if (bestNegative != Double.POSITIVE_INFINITY)
			return bestNegative;

		return 0.0;
	}
	// endregion <Returns bonus for (player, mob)>

	// region <Load drop rates>
	private void loadDropRates() {
		// Reset before reading so rates removed from the config stop applying after a reload.
		perTypeRate.clear();
		moblessPerTypeRateOverride = null;

		// Case 1: normal Map style (per-type-drop-rate: { Creeper: 5, Mobless: 25 })
		ConfigurationSection section = plugin.getConfig().getConfigurationSection("per-type-drop-rate");
		// The map layout wins: when per-type-drop-rate is a section, the list layout below is
		// never read.
		if (section != null) {
			for (String key : section.getKeys(false)) {
				// A non-numeric value reads as 0. Mobless is handled before valueOf so it never
				// reaches the enum lookup.
				double val = section.getDouble(key);
				if ("mobless".equalsIgnoreCase(key)) {
					moblessPerTypeRateOverride = val;
					continue;
				}
				try {
					EntityType type = EntityType.valueOf(key.toUpperCase());
					perTypeRate.put(type, val);
				} catch (IllegalArgumentException ignored) {
				}
			}
			return;
		}

		// Case 2: list style (maps or "key: value" strings)
		List<?> list = plugin.getConfig().getList("per-type-drop-rate");
		if (list == null) {
			return;
		}

		for (Object object : list) {
			// A YAML item such as - Creeper: 5 arrives as a one-entry map; a map holding several
			// entries sets each of them.
			if (object instanceof Map<?, ?> m) {
				for (Map.Entry<?, ?> e : m.entrySet()) {
					String key = String.valueOf(e.getKey());
					Object v = e.getValue();

					double val;
					// Numbers are taken directly, and other values are parsed from their text, so
					// "5" works and "abc" is skipped.
					if (v instanceof Number number) {
						val = number.doubleValue();
					} else {
						try {
							val = Double.parseDouble(String.valueOf(v));
						} catch (Exception ex) {
							continue; // bad value, skip it
						}
					}

					if ("mobless".equalsIgnoreCase(key)) {
						moblessPerTypeRateOverride = val;
						continue;
					}
					try {
						EntityType type = EntityType.valueOf(key.toUpperCase());
						perTypeRate.put(type, val);
					} catch (IllegalArgumentException ignored) {
					}
				}
				continue;
			}

			// Plain text items such as Creeper:5 are split at the first colon.
			if (object instanceof String string) {
				int index = string.indexOf(':');

				// Rejects text with no key or no value, such as :5 or Creeper:.
				if (index > 0 && index < string.length() - 1) {
					String key = string.substring(0, index).trim();
					String valStr = string.substring(index + 1).trim();

					try {
						// One catch covers a bad number and an unknown type name, so either skips
						// the item.
						double val = Double.parseDouble(valStr);

						if ("mobless".equalsIgnoreCase(key)) {
							moblessPerTypeRateOverride = val;
							continue;
						}
						EntityType type = EntityType.valueOf(key.toUpperCase(Locale.ROOT));
						perTypeRate.put(type, val);
					} catch (Exception ignored) {
					}
				}
			}
		}
	}
	// endregion <Load drop rates>

	// region <Returns effective rate>
	public double getEffectiveRateFor(Player player, EntityType type) {
		// Base rate plus permission bonus, clamped to 0–100: a base of 40 with a +70 bonus gives
		// 100, and a base of 10 with a -30 bonus gives 0.
		double base = getEffectiveRate(type);
		double bonus = getBonusFor(player, type);
		double sum = base + bonus;

		if (sum < 0.0)
			sum = 0.0;
		if (sum > 100.0)
			sum = 100.0;

		return sum;
	}
	// endregion <Returns effective rate>

	// region <Sets global rate>
	public void setGlobalRate(double rate) {
		// Updates the field and the file together and saves at once; types with their own per-type
		// rate keep it.
		globalDropRate = rate;
		plugin.getConfig().set("global-drop-rate", rate);
		plugin.saveConfig();
	}
	// endregion <Sets global rate>

	// region <Sets per-type rate>
	public void setPerTypeRate(EntityType type, double rate) {
		// A null type sets the mobless override. The key is stored lower-case, which the loaders
		// accept because they upper-case names. A list layout is first rewritten as a map of every
		// loaded rate, since setting a key under it would replace the whole list.
		if (plugin.getConfig().getConfigurationSection("per-type-drop-rate") == null) {
			// Copies every loaded rate into map form so switching layout keeps them all.
			perTypeRate.forEach((t, r) -> plugin.getConfig().set("per-type-drop-rate." + t.name().toLowerCase(), r));
			if (moblessPerTypeRateOverride != null) plugin.getConfig().set("per-type-drop-rate.mobless", moblessPerTypeRateOverride);
		}
		if (type == null) {
			moblessPerTypeRateOverride = rate;
			// A null type writes the mobless override key.
			plugin.getConfig().set("per-type-drop-rate.mobless", rate);
		} else {
			perTypeRate.put(type, rate);
			plugin.getConfig().set("per-type-drop-rate." + type.name().toLowerCase(), rate);
		}

		// Saved at once, so the next reload reads the map layout written here.
		plugin.saveConfig();
	}
	// endregion <Sets per-type rate>

	// region <Config snapshot string builder>
	public String buildConfigSnapshotString(ConfigManager config) {
		// Reads every value through the passed manager rather than this one; only the premium
		// status comes from the plugin. Lines are separated by newlines and colored with legacy
		// ChatColor codes.
		StringBuilder sb = new StringBuilder();

		final String line1 = ChatColor.DARK_PURPLE
				+ "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557";
		final String line2 = ChatColor.GOLD + "      SelviTro Configuration Snapshot";
		final String line3 = ChatColor.DARK_PURPLE
				+ "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d";

		sb.append(line1).append('\n').append(line2).append('\n').append(line3).append('\n');

		// === General status ===
		sb.append(ChatColor.GREEN).append("------------------------------------------------").append('\n');
		// The premium line reads the license state held by the plugin.
		sb.append(ChatColor.GRAY).append("Premium: ").append(ChatColor.WHITE)
				.append(plugin.getLicenseState().isPremiumUser() ? ChatColor.GREEN + "✔️ Yes" : ChatColor.RED + "❌ No")
				.append('\n');
		sb.append(ChatColor.GRAY).append("Config version: ").append(ChatColor.WHITE)
				.append(config.getConfigVersion()).append('\n');
		sb.append(ChatColor.GRAY).append("------------------------------------------------").append('\n');

		// === Eligible tools ===
		String prettyReqEnchantments = config.getEligibleEnchantments().entrySet().stream()
				.map(e -> "[" + e.getKey().getKey().getKey() + " " + e.getValue() + "]")
				.collect(java.util.stream.Collectors.joining(" "));
		String prettyReqTools = config.getEligibleTools().stream()
				.map(t -> "[" + t.name().toLowerCase() + "]")
				.collect(java.util.stream.Collectors.joining(" "));
		sb.append(ChatColor.GRAY).append("Eligible tools: ").append(ChatColor.WHITE).append(prettyReqTools).append('\n');
		sb.append(ChatColor.GRAY).append("Eligible Enchantments: ").append(ChatColor.WHITE).append(prettyReqEnchantments)
				.append('\n');
		sb.append(ChatColor.GRAY).append("------------------------------------------------").append('\n');

		// === General ===
		sb.append(ChatColor.GRAY).append("Disabled worlds: ").append(ChatColor.WHITE)
				.append(String.join(", ", config.getDisabledWorlds())).append('\n');
		sb.append(ChatColor.GRAY).append("Xp-on-success: ").append(ChatColor.WHITE).append(config.getXpOnSuccess())
				.append('\n');
		sb.append(ChatColor.GRAY).append("Xp-only-natural-spawners: ").append(ChatColor.WHITE)
				.append(config.isXpOnlyNaturalSpawners()).append('\n');

		// === Drop rates ===
		sb.append(ChatColor.GRAY).append("------------------------------------------------").append('\n');
		sb.append(ChatColor.GRAY).append("Global-drop-rate: ").append(ChatColor.WHITE)
				.append(config.getGlobalDropRate()).append('\n');
		sb.append(ChatColor.GRAY).append("------------------------------------------------").append('\n');
		sb.append(ChatColor.GRAY).append("Global-explosion-drop-rate: ").append(ChatColor.WHITE)
				.append(config.getGlobalExplosionDropRate()).append('\n');

		// === Crafting/Transform ===
		sb.append(ChatColor.GRAY).append("------------------------------------------------").append('\n');
		sb.append(ChatColor.GRAY).append("Economy-enabled: ").append(ChatColor.WHITE)
				.append(config.isEconomyEnabled()).append('\n');
		sb.append(ChatColor.GRAY).append("------------------------------------------------").append('\n');
		sb.append(ChatColor.GRAY).append("Crafting-enabled: ").append(ChatColor.WHITE)
				.append(config.isCraftingEnabled()).append('\n');
		sb.append(ChatColor.GRAY).append("Global-craft-price: ").append(ChatColor.WHITE)
				.append(config.getGlobalCraftPrice()).append('\n');
		sb.append(ChatColor.GRAY).append("Allow-crafting-mobless-spawners: ").append(ChatColor.WHITE)
				.append(config.isAllowMoblessCraft()).append('\n');
		sb.append(ChatColor.GRAY).append("------------------------------------------------").append('\n');
		sb.append(ChatColor.GRAY).append("enable-transform-logic: ").append(ChatColor.WHITE)
				.append(config.isTransformLogicEnabled()).append('\n');
		sb.append(ChatColor.GRAY).append("allow-spawn-egg-transform: ").append(ChatColor.WHITE)
				.append(config.isAllowEggTransform()).append('\n');
		sb.append(ChatColor.GRAY).append("Global-transform-price: ").append(ChatColor.WHITE)
				.append(config.getGlobalTransformPrice()).append('\n');

		// === Commands ===
		sb.append(ChatColor.GRAY).append("------------------------------------------------").append('\n');
		sb.append(ChatColor.GRAY).append("Execute-commands-on-explosion-break: ").append(ChatColor.WHITE)
				.append(config.areCommandsOnExplosionEnabled()).append('\n');
		sb.append(ChatColor.GRAY).append("Suppress-commands-on-tagged-spawners: ").append(ChatColor.WHITE)
				.append(config.isSuppressCommandsOnTaggedSpawners()).append('\n');
		sb.append(ChatColor.GRAY).append("------------------------------------------------").append('\n');

		sb.append(ChatColor.GRAY).append("Commands-on-success: ").append(ChatColor.WHITE)
				.append(String.join(";", config.getCommandsOnSuccessBreak())).append('\n');
		sb.append(ChatColor.GRAY).append("Commands-on-fail: ").append(ChatColor.WHITE)
				.append(String.join(";", config.getCommandsOnFailedBreak())).append('\n');
		sb.append(ChatColor.GRAY).append("Commands-on-any: ").append(ChatColor.WHITE)
				.append(String.join(";", config.getCommandsOnAnyBreak())).append('\n');

		sb.append(ChatColor.GREEN).append("------------------------------------------------").append('\n');

		return sb.toString();
	}
	// endregion <Config snapshot string builder>

	// region <Config upgrader>
	public boolean runConfigUpgrader(ConfigManager configManager) {
		// The whole upgrade is inside one try, so any failure is logged and turns into a false
		// result instead of escaping.
		try {
			plugin.getLogger().info("🔵 [SelviTro] Checking config version for potential upgrade...");

			// snapshot current config version
			double diskConfigVersion = configManager.getConfigVersion();

			// make sure Bukkit's in-memory config matches disk
			plugin.reloadConfig();

			// load jar's bundled config.yml from resources
			final String jarText;
			// try-with-resources closes the stream; a missing bundled file throws, and the catch
			// below returns false.
			try (var inputStream = plugin.getResource("config.yml")) {
				if (inputStream == null) {
					throw new IllegalStateException("❌ Jar config.yml not found in JAR");
				}
				jarText = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
			}

			// parse it into a YAML config object
			YamlConfiguration jarConfig = YamlConfiguration.loadConfiguration(new StringReader(jarText));
			// A template without config-version reads as 0.0, so any disk version of zero or more
			// counts as current.
			double jarVersion = jarConfig.getDouble("config-version", 0.0);

			plugin.getLogger()
					.info("📃 Disk config version: " + diskConfigVersion + " | 📃 Jar Version: " + jarVersion);

			// if disk config is >= jar version, assume current (no upgrade needed)
			if (diskConfigVersion >= jarVersion) {
				// Example: disk 1.3 and jar 1.3 return here; disk 1.2 and jar 1.3 go on to the
				// upgrade.
				plugin.getLogger().info("✅ Config version is up to date (disk: " + diskConfigVersion + ", jar: "
						+ jarVersion + "). No upgrade needed.");
				return true;
			}

			// Out-of-date? Build merged config: keep old values, add missing new keys

			// 1) keep a copy of the OLD current config.yml (before overwrite)
			FileConfiguration currentConfig_beforeOverwrite = plugin.getConfig();
			// Every path, sections included, is copied into a standalone YamlConfiguration before
			// the file is overwritten, so the old values stay readable afterwards.
			YamlConfiguration oldConfCopy = new YamlConfiguration();

			for (String key : currentConfig_beforeOverwrite.getKeys(true)) {
				oldConfCopy.set(key, currentConfig_beforeOverwrite.get(key));
			}

			// 2) overwrite the on-disk config.yml with the NEW jar template
			File diskConfigFile = new File(plugin.getDataFolder(), "config.yml");
			// The file on disk now holds the bundled template's exact text.
			Files.writeString(diskConfigFile.toPath(), jarText, StandardCharsets.UTF_8);

			// 3) reload plugin config to pick up the new template values
			plugin.reloadConfig();
			FileConfiguration upgradedConfig = plugin.getConfig();

			// 4) re-apply the old user values (config-version stays from the template; messages merge per key)
			for (String key : upgradedConfig.getKeys(true)) {
				// Skipping config-version keeps the template's newer version. Skipping the
				// messages section itself lets its child keys merge one by one, so message keys
				// new to the template survive.
				if ("config-version".equals(key) || "messages".equals(key)) {
					continue;
				}

				if (!oldConfCopy.contains(key)) {
					continue;
				}

				Object oldVal = oldConfCopy.get(key);

				// skip empty sections or lists
				if (oldVal == null
						|| (oldVal instanceof Map<?, ?> m && m.isEmpty())
						|| (oldVal instanceof List<?> l && l.isEmpty())) {
					continue;
				}

				if (oldVal instanceof ConfigurationSection cs && !cs.getKeys(false).iterator().hasNext()) {
					continue;
				}

				upgradedConfig.set(key, oldVal);
			}

			// 5) write merged config back
			((YamlConfiguration) upgradedConfig).options().width(Integer.MAX_VALUE);
			plugin.saveConfig();
			// Only the plugin's config object is refreshed here; this manager's fields keep their
			// old values until reload() runs.
			plugin.reloadConfig();

			plugin.getLogger().info(
					"✅ Config upgrade successful! Updated from version " + diskConfigVersion + " to " + jarVersion);
			return true;

		} catch (Exception e) {
			// Top-tier error: full reason + what happened + what to do
			String headerMessage = ChatColor.RED + "[SelviTro] ⚠️ Fatal error during config upgrade."
					+ ChatColor.RESET;

			String reasonMessage = ChatColor.YELLOW + "Reason: " + ChatColor.WHITE + e.getMessage() + ChatColor.RESET;

			String corruptionHint = ChatColor.GOLD + "Your config.yml may be corrupted or unreadable."
					+ ChatColor.RESET;

			String recoveryInstruction = ChatColor.AQUA + "Please delete it and let the plugin regenerate a fresh one."
					+ ChatColor.RESET;

			String finalMessage = String.join("\n", headerMessage, reasonMessage, corruptionHint,
					recoveryInstruction);

			plugin.getLogger().severe(finalMessage);
			// The stack trace goes to standard error in addition to the severe log entry.
			e.printStackTrace(); // preserve stack for devs
			return false;
		}
	}
	// endregion <Config Upgrader>

	// region <Load command lists>
	private void loadCommandLists() {
		// getStringList gives an empty list for a missing key; these lists replace the old ones
		// and the getters return them as they are.
		final List<String> successCmds = plugin.getConfig().getStringList("commands-on-success");
		final List<String> failCmds = plugin.getConfig().getStringList("commands-on-fail");
		final List<String> anyCmds = plugin.getConfig().getStringList("commands-on-any");
		this.commandsOnSuccessBreak = successCmds;
		this.commandsOnFailedBreak = failCmds;
		this.commandsOnAnyBreak = anyCmds;
	}
	// endregion <Load command lists>

	// region <Load Patreon license>
	public void loadPatreonConfig() {
		// Asks the plugin instance to make sure the license file exists in the data folder before
		// it is read.
		SelviTro.getInstance().ensureResourceExists("patreonLicense.yml");

		File patreonFile = new File(plugin.getDataFolder(), "patreonLicense.yml");

		// A fresh configuration object replaces the old one on each reload.
		patreonConfig = YamlConfiguration.loadConfiguration(patreonFile);
	}
	// endregion <Load Patreon license>

	// region <Getters>

	public boolean isToolAllowed(Material toolType) {
		// With no required tools every tool passes, even a null one; otherwise null fails and the
		// material must be in the set.
		if (eligibleTools.isEmpty()) {
			return true;
		}
		if (toolType == null) {
			return false;
		}
		return eligibleTools.contains(toolType);
	}

	public double getExplosionDropRate(EntityType type) {
		if (type == null) {
			// For mobless spawners the order is the mobless override, then the global explosion
			// rate, then 0.0.
			return (explosionMoblessOverride != null) ? explosionMoblessOverride
					: (globalExplosionDropRate != null) ? globalExplosionDropRate : 0.0;
		}

		Double rate = explosionDropRates.get(type);

		// A typed spawner without its own entry uses the global explosion rate.
		return (rate != null) ? rate : (globalExplosionDropRate != null) ? globalExplosionDropRate : 0.0;
	}

	public boolean shouldTagAlreadyMinedSpawners() {
		// Spawners need the already-mined tag when any of the three features that read it is on.
		return xpOnlyNaturalSpawners || suppressCommandsOnTaggedSpawners || suppressSoundsOnAlreadyMinedSpawners;
	}

	public double getBaseTransformPriceFor(EntityType type) {
		if (type == null) {
			// The per-type or mobless value replaces the global transform price; nothing is added
			// to it.
			return (moblessTransformBaseOverride != null) ? moblessTransformBaseOverride : globalTransformPrice;
		}
		return perMobTransformBase.getOrDefault(type, globalTransformPrice);
	}

	public String formatCraftPriceLore(double amount) {
		    // A negative price-decimals becomes "%.0f", so 3.0 prints as 3; the root locale keeps
		    // a dot as the decimal sign.
		    String fmt = "%." + Math.max(0, priceDecimals) + "f";  // price-decimals: 2 → "%.2f"
		    String num = String.format(Locale.ROOT, fmt, amount);
		    // Example: "$1.00"
		    return currencySymbol + num;
	}

	public double getBaseCraftPriceFor(EntityType type) {
		if (type == null) {
			// The per-type or mobless value replaces the global craft price; permission modifiers
			// are applied only in getCraftPriceFor.
			return (moblessCraftBaseOverride != null) ? moblessCraftBaseOverride : globalCraftPrice;
		}
		return perMobCraftBase.getOrDefault(type, globalCraftPrice);
	}

	public double getEffectiveRate(EntityType type) {
		if (type == null) {
			// Base rate before permission bonuses; getEffectiveRateFor adds the bonus and clamps
			// the total.
			return (moblessPerTypeRateOverride != null) ? moblessPerTypeRateOverride : globalDropRate;
		}
		return perTypeRate.getOrDefault(type, globalDropRate);
	}

	public void setDebug(boolean debug) {
		// Takes effect at once and is saved to the file, so the value lasts across reloads.
		this.debug = debug;

		plugin.getConfig().set("debug", debug);
		plugin.saveConfig();
	}

	public String formatMobDisplay(EntityType type) {
		// ZOMBIE_VILLAGER shows as zombie villager, and a null type as mobless.
		return (type == null) ? "mobless" : type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
	}

	public FileConfiguration getPatreonConfig() {
		return patreonConfig;
	}

	public NamespacedKey getAlreadyMinedTagKey() {
		// A new key object is made on each call, but keys with the same namespace and name are
		// equal, so lookups by it match.
		return new NamespacedKey(plugin, "already_mined");
	}

	public NamespacedKey getSpawnerNameKey() {
		return new NamespacedKey(plugin, "spawner_name");
	}

	public Map<Enchantment, Integer> getEligibleEnchantments() {
		// Returns the live map, which is cleared and refilled on each reload.
		return this.eligibleEnchantments;
	}

	public Double getConfigVersion() {
		// The primitive field is boxed into a Double on return.
		return configVersion;
	}

	public double getGlobalDropRate() {
		return globalDropRate;
	}

	public Set<Material> getEligibleTools() {
		// The unmodifiable view is backed by the live set, so it shows the tools from later
		// reloads.
		return Collections.unmodifiableSet(eligibleTools);
	}

	public List<Sound> getSuccessDropSounds() {
		// Both sound getters return read-only views of lists that reload refills in place.
		return Collections.unmodifiableList(successDropSounds);
	}

	public List<Sound> getFailDropSounds() {
		return Collections.unmodifiableList(failDropSounds);
	}

	public double getGlobalCraftPrice() {
		return globalCraftPrice;
	}

	public Set<String> getDisabledWorlds() {
		// Read-only view of the live set, which reload refills in place.
		return Collections.unmodifiableSet(disabledWorlds);
	}

	public boolean isExplosionDropsConfigured() {
		return !explosionDropRates.isEmpty() || explosionMoblessOverride != null || globalExplosionDropRate != null;
	}

	public double getGlobalExplosionDropRate() {
		// Unboxes the stored Double set during reload.
		return globalExplosionDropRate;
	}

	public boolean isCraftingEnabled() {
		return craftingEnabled;
	}

	public boolean canCreativePlayersCraft() {
		return this.canCreativePlayersCraft;
	}

	public boolean areCommandsOnExplosionEnabled() {
		return executeCommandsOnExplosionBreak;
	}

	public float getSoundVolume() {
		return soundVolume;
	}

	public int getExplosionSoundRadius() {
		return explosionSoundRadius;
	}

	public boolean isEconomyEnabled() {
		return economyEnabled;
	}

	public boolean isAnalyticsDataConsent() {
		return analyticsDataConsent;
	}

	public int getXpOnSuccess() {
		return xpOnSuccess;
	}

	public int getDelayBetweenCmdExecution() {
		// A negative configured delay reads as 0, for example -3 gives 0.
		return Math.max(0, delayBetweenCommandExecution);
	}

	public boolean isXpOnlyNaturalSpawners() {
		return xpOnlyNaturalSpawners;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isWorldDisabled(String worldName) {
		// Exact, case-sensitive match against the names listed in disabled-worlds.
		return disabledWorlds.contains(worldName);
	}

	public List<String> getCommandsOnSuccessBreak() {
		// Returns the stored list as it is rather than a read-only view; reload replaces the list
		// object.
		return commandsOnSuccessBreak;
	}

	public List<String> getCommandsOnFailedBreak() {
		return commandsOnFailedBreak;
	}

	public List<String> getCommandsOnAnyBreak() {
		return commandsOnAnyBreak;
	}

	public String getSuccessStatusSuccess() {
		return successStatusSuccess;
	}

	public String getSuccessStatusFail() {
		return successStatusFail;
	}

	public String getMsgCraftCharged() {
		return msgCraftCharged;
	}

	public String getMsgCraftInsufficient() {
		return msgCraftInsufficient;
	}

	public String getMsgCannotCraftWhileInCreative() {
		return msgCannotCraftWhileInCreative;
	}

	public String getMsgTransformCharged() {
		return msgTransformCharged;
	}

	public String getMsgTransformInsufficient() {
		return msgTransformInsufficient;
	}

	public String getMsgTransformNoPermission() {
		return msgTransformNoPermission;
	}

	public String getMsgPlaceNoPermission() {
		return this.msgPlaceNoPermission;
	}

	public String getMsgBreakNoPermission() {
		return msgBreakNoPermission;
	}

	public String getMsgCraftNoPermission() {
		return msgCraftNoPermission;
	}

	public String getMsgSpawnerTransformSameType() {
		return this.msgSpawnerTransformSameType;
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	public int getPriceDecimals() {
		return priceDecimals;
	}

	public boolean isAllowMoblessCraft() {
		return allowMoblessCraft;
	}

	public boolean isAllowEggTransform() {
		return allowEggTransform;
	}

	public boolean isTransformLogicEnabled() {
		return enableTransformLogic;
	}

	public double getGlobalTransformPrice() {
		return globalTransformPrice;
	}

	public boolean isSuppressCommandsOnTaggedSpawners() {
		return this.suppressCommandsOnTaggedSpawners;
	}

	public boolean isSuppressSoundsOnAlreadyMinedSpawners() {
		return this.suppressSoundsOnAlreadyMinedSpawners;
	}
	// endregion <Getters>
}
