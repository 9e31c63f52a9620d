package com.selvitro;

import com.selvitro.commands.SilkyCommand;
import com.selvitro.internal.LicenseState;
import com.selvitro.internal.UserLicense;
import com.selvitro.listeners.CraftingListener;
import com.selvitro.listeners.PrepareListener;
import com.selvitro.listeners.SpawnerBreakListener;
import com.selvitro.listeners.SpawnerExplosionListener;
import com.selvitro.listeners.SpawnerPlaceListener;
import com.selvitro.listeners.SpawnerTransformListener;
import com.selvitro.util.ConfigManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point. It owns the config, license and analytics objects and exposes itself through
 * a static instance for classes that are not handed a reference.
 */
public final class SelviTro extends JavaPlugin {
    
    /**
     * Set at the start of onEnable and never cleared, so getInstance returns null before the
     * plugin is enabled.
     */
    private static SelviTro instance;

    public static SelviTro getInstance() {
        return instance;
    }
    
    private ConfigManager configManager;
    private Metrics metrics;
    private UserLicense userLicense;
    
    private LicenseState licenseState; // runtime license state holder
    
    @Override
    public void onEnable() {
        // Assigned before anything else so code reached during enable can already use getInstance.
        instance = this;
        
        // ----------------------------------------------------------
        // Load config FIRST.
        // ----------------------------------------------------------
        configManager = new ConfigManager(this);
        
        // ----------------------------------------------------------
        // Run config upgrader SECOND.
        // - Upgrades config if needed.
        // ----------------------------------------------------------
        boolean upgraderResult = configManager.runConfigUpgrader(configManager);
        // A failed upgrade stops enable here, so no listeners, command, recipes or metrics are set
        // up and licenseState stays null.
        if (!upgraderResult) {
            // Upgrade failed, so disable the plugin.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // ----------------------------------------------------------
        // Create the UserLicense handler AFTER config is known-good.
        // ----------------------------------------------------------
        userLicense = new UserLicense(configManager, this);

        // Create LicenseState instance
        licenseState = new LicenseState();
        
        // ----------------------------------------------------------
        // Ensure plugin folder exists.
        // ----------------------------------------------------------
        if (!getDataFolder().exists()) {
            // The result of mkdirs is ignored; saveDefaultConfig and saveResource below need the
            // folder to exist.
            getDataFolder().mkdirs();
        }
        
        // ----------------------------------------------------------
        // Save default config.yml if it is missing.
        // ----------------------------------------------------------
        saveDefaultConfig();
        
        // ----------------------------------------------------------
        // Ensure the bundled resource files exist on disk.
        // ----------------------------------------------------------
        provisionBundledResources();
        
        // ----------------------------------------------------------
        // Warn if SilkSpawners is present to avoid logic conflicts.
        // ----------------------------------------------------------
        PluginManager pm = Bukkit.getPluginManager();
        // This only warns; the plugin still registers all of its own listeners.
        if (pm.getPlugin("SilkSpawners") != null) {
            getLogger().warning("⚠️ Detected SilkSpawners. It may conflict with SelviTro.\nPlease remove SilkSpawners to avoid duplicate/overlapping spawner logic.");
        }
        
        // ----------------------------------------------------------
        // Register listeners.
        // Pass SelviTro + ConfigManager so listeners have full plugin context.
        // ----------------------------------------------------------
        pm.registerEvents(new SpawnerBreakListener(this, configManager), this);
        pm.registerEvents(new SpawnerPlaceListener(this, configManager), this);
        pm.registerEvents(new CraftingListener(this, configManager), this);
        pm.registerEvents(new PrepareListener(this, configManager), this);
        pm.registerEvents(new SpawnerTransformListener(this, configManager), this);
        pm.registerEvents(new SpawnerExplosionListener(this, configManager), this);
        
        // ----------------------------------------------------------
        // Register main command. We register BOTH the CommandExecutor
        // and TabCompleter to the same object so both behaviors apply.
        // ----------------------------------------------------------
        SilkyCommand cmd = new SilkyCommand(configManager, userLicense);
        // getCommand returns null unless "selvitro" is declared in the plugin descriptor.
        getCommand("selvitro").setExecutor(cmd);
        getCommand("selvitro").setTabCompleter(cmd);
        
        // ----------------------------------------------------------
        // Patreon license gate + deferred crafting recipe registration.
        // ----------------------------------------------------------
        // Run the check async (to avoid blocking). When done, schedule a sync task to register recipes if premium.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            // patreonLicenseCheck may accept a CommandSender or null.
            userLicense.patreonLicenseCheck(null);
            // After async work completes, return to the main thread and register recipes/discovery.
            Bukkit.getScheduler().runTask(this, () -> {
                // This runs back on the main thread because it touches the Bukkit recipe registry.
                // Recipes are added only when the license check marks the user premium and
                // crafting is enabled.
                if (getLicenseState().isPremiumUser() && configManager.isCraftingEnabled()) {
                    registerGenericSpawnerRecipe();
                    registerMoblessSpawnerRecipe();
                }
                // Runs even when nothing was registered, because it only discovers recipes that
                // are currently present.
                discoverRegisteredRecipesForOnlinePlayers();
            });
        });
        
        // ----------------------------------------------------------
        // bStats analytics, only with analytics data consent.
        // ----------------------------------------------------------
        if (configManager.isAnalyticsDataConsent()) {
            // Only created with consent, so metrics stays null otherwise; onDisable and
            // reloadPlugin rely on that null check.
            metrics = new Metrics(this, 28095);
        }
        
        // ----------------------------------------------------------
        // Final log line on successful startup.
        // ----------------------------------------------------------
        getLogger().info("✨ SelviTro is now loaded. Happy spawner hunting! ✨");
    }
    
    /**
     * Reload plugin configuration and re-sync optional systems (license, recipes, analytics).
     * This mirrors part of onEnable without re-registering listeners.
     */
    public void reloadPlugin() {
        // Reload & validate config
        configManager.reload();
        
        // Make sure bundled files exist after reload too.
        provisionBundledResources();
        
        // Remove old recipes before re-adding (prevents duplicates)
        NamespacedKey eggKey = new NamespacedKey(this, "spawner_from_egg");
        // The old recipes are removed first so a new registration under the same key does not
        // collide. Removal also keeps them gone if the recheck below no longer grants premium or
        // crafting is now off.
        Bukkit.removeRecipe(eggKey);
        NamespacedKey mobless = new NamespacedKey(this, "spawner_mobless");
        Bukkit.removeRecipe(mobless);

        // Recheck Patreon state asynchronously, then register on main thread if premium
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            userLicense.patreonLicenseCheck(null);
            Bukkit.getScheduler().runTask(this, () -> {
                if (getLicenseState().isPremiumUser() && configManager.isCraftingEnabled()) {
                    registerGenericSpawnerRecipe();
                    registerMoblessSpawnerRecipe();
                }
                discoverRegisteredRecipesForOnlinePlayers();
            });
        });
        
        // Restart analytics aligned with current consent status
        if (metrics != null) {
            // The old instance is shut down before any new one is created, so two metrics
            // instances never run at once and revoked consent stops reporting.
            metrics.shutdown();
            metrics = null;
        }
        if (configManager.isAnalyticsDataConsent()) {
            metrics = new Metrics(this, 28095);
        }
    }
    
    // Discover any registered recipes for all online players; failures are ignored.
    private void discoverRegisteredRecipesForOnlinePlayers() {
        // Every failure is swallowed, both per player and overall, so discovery can never break
        // enable or reload.
        try {
            NamespacedKey eggKey = new NamespacedKey(this, "spawner_from_egg");
            NamespacedKey moblessKey = new NamespacedKey(this, "spawner_mobless");
            // Keys are looked up first so only recipes that were actually registered get
            // discovered.
            boolean eggRegistered = Bukkit.getRecipe(eggKey) != null;
            boolean moblessRegistered = Bukkit.getRecipe(moblessKey) != null;
            
            for (Player p : Bukkit.getOnlinePlayers()) {
                
                if (eggRegistered) {
                    try {
                        p.discoverRecipe(eggKey);
                    } catch (Throwable t) {}
                }
                if (moblessRegistered) {
                    try {
                        p.discoverRecipe(moblessKey);
                    } catch (Throwable t) {}
                }
            }
        } catch (Throwable t) {
        }
    }
    
    /**
     * Register generic spawner crafting recipe:
     * Shape:
     * [I] [I] [I]
     * [I] [E] [I]
     * [I] [I] [I]
     * - [I] -> IRON_BARS
     * - [E] -> any spawn egg material
     */
    private void registerGenericSpawnerRecipe() {
        // This key must match the one removed in reloadPlugin and discovered in
        // discoverRegisteredRecipesForOnlinePlayers.
        NamespacedKey key = new NamespacedKey(this, "spawner_from_egg");
        ShapedRecipe recipe = new ShapedRecipe(key, new ItemStack(Material.SPAWNER));
        recipe.shape(
        "III",
        "IEI",
        "III"
        );
        
        // outer ring bars
        recipe.setIngredient('I', Material.IRON_BARS);
        
        // Build a list of all spawn-egg materials (material name ends with "_SPAWN_EGG")
        List<Material> eggs = Arrays.stream(Material.values())
        .filter(m -> m.name().endsWith("_SPAWN_EGG"))
        .toList();
        
        // Any spawn egg fills the center slot
        recipe.setIngredient('E', new RecipeChoice.MaterialChoice(eggs));
        
        // The output is a plain spawner; this recipe does not set a mob type from the egg.
        Bukkit.addRecipe(recipe);
    }
    
    /**
     * Register "Mobless Spawner" recipe:
     * Shape:
     * [I] [I] [I]
     * [I] [ ] [I]
     * [I] [I] [I]
     * - [I] -> IRON_BARS
     * Produces: SPAWNER
     */
    private void registerMoblessSpawnerRecipe() {
        // This key must match the one removed in reloadPlugin and discovered for online players.
        NamespacedKey key = new NamespacedKey(this, "spawner_mobless");
        ShapedRecipe recipe = new ShapedRecipe(key, new ItemStack(Material.SPAWNER));
        recipe.shape(
        "III",
        "I I",
        "III"
        );
        // The blank centre in the shape means that slot must be empty.
        recipe.setIngredient('I', Material.IRON_BARS);
        Bukkit.addRecipe(recipe);
    }

    
    
    /** Ensures a file exists in the data folder; if missing, copies the bundled resource. */
    public void ensureResourceExists(String resourceName) {
        // An existing file is left alone, so a user-edited copy is never replaced by the bundled
        // default.
        File target = new File(getDataFolder(), resourceName);
        if (target.exists()) return;
        // copy default resource into plugin data folder
        saveResource(resourceName, false);
    }
    
    /** Ensure required bundled resources exist. */
    private void provisionBundledResources() {
        // make sure discordSRV alerts yml exists
        ensureResourceExists("discordSRV-Alerts.yml");
        // make sure Patreon license storage exists
        ensureResourceExists("patreonLicense.yml");
    }
    
    /**
     * Returns null if onEnable stopped early after a failed config upgrade.
     */
    public LicenseState getLicenseState() { return licenseState; }
    
    @Override
    public void onDisable() {
        // Only analytics needs explicit shutdown here.
        if (metrics != null) {
            metrics.shutdown();
            metrics = null;
        }
    }
}
