// Stand-in (stubs/): a small server that loads plugins, dispatches events and commands and keeps
// worlds, players and recipes. Not Paper; it lets the plugin's code run.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandinServer implements Server, PluginManager, ServicesManager {
    private record Handled(Plugin plugin, Listener listener, Method method, Class<?> type, boolean ignoreCancelled) {
    }

    private final File dir;
    private final PrintStream out;
    private final Thread mainThread = Thread.currentThread();
    private final Scheduler scheduler = new Scheduler(
            (p, t) -> log(Level.WARNING, "Task of " + (p == null ? "?" : p.getName()) + " generated an exception", t));
    private final Map<String, StandinWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandinPlayer> players = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handled> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final ConsoleSender console = new ConsoleSender(this);
    private final VaultEconomy economy = new VaultEconomy();
    private final Verbs verbs = new Verbs(this);

    /** The calling thread becomes the main thread. */
    public StandinServer(File dir, PrintStream out) {
        this.dir = dir;
        this.out = out;
        Bukkit.setServer(this);
        worlds.put("world", new StandinWorld("world", this));
        worlds.put("world_nether", new StandinWorld("world_nether", this));
        JavaPlugin vault = new JavaPlugin() { };
        vault.init(this, new PluginDescriptionFile("Vault", "1.7.3", "standin"), new File(dir, "plugins/Vault"),
                logger("Vault"), name -> null);
        vault.setEnabled(true);
        plugins.add(vault);
        register(Economy.class, economy, vault);
    }

    // ---- output ----

    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c).replaceAll("\u00A7[0-9a-fk-orA-FK-OR]", "");
    }

    void log(Level level, String message, Throwable t) {
        print("[" + level + "] " + message);
        if (t != null) {
            synchronized (out) {
                t.printStackTrace(out);
            }
        }
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) { log(r.getLevel(), "[" + name + "] " + r.getMessage(), r.getThrown()); }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // ---- the host's own parts, for the console and tests ----

    /** Runs one console line: a verb, or else a console command. */
    public void console(String line) { verbs.run(line); }

    public Scheduler getScheduler() { return scheduler; }

    /** Advances n ticks on the calling (main) thread, waiting for async tasks after each. */
    public void ticks(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.tick();
            scheduler.awaitAsync();
        }
    }

    public StandinWorld getWorld(String name) { return worlds.get(name); }

    public StandinPlayer join(String name, String world) {
        StandinWorld w = worlds.get(world);
        if (w == null) throw new IllegalArgumentException("No world " + world);
        StandinPlayer p = new StandinPlayer(this, name, new Location(w, 0, 64, 0));
        players.put(name, p);
        return p;
    }

    public VaultEconomy getEconomy() { return economy; }

    public JavaPlugin loadPlugin(File jar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandinServer.class.getClassLoader());
        return load(loader, loader::findResource);
    }

    /** Loads the plugin whose plugin.yml is on this class loader's path. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException {
        return load(loader, loader::getResource);
    }

    private JavaPlugin load(ClassLoader loader, Function<String, URL> resources) throws IOException {
        URL yml = resources.apply("plugin.yml");
        if (yml == null) throw new IOException("No plugin.yml");
        PluginDescriptionFile desc;
        try (Reader r = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            desc = new PluginDescriptionFile(r);
        }
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(desc.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(this, desc, new File(dir, "plugins/" + desc.getName()), logger(desc.getName()), resources);
            plugins.add(plugin);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create " + desc.getMain(), e);
        }
    }

    /** Disables every plugin, the last loaded first, and stops the async pool. */
    public void shutdown() {
        for (int k = plugins.size() - 1; k >= 0; k--) disablePlugin(plugins.get(k));
        scheduler.shutdown();
    }

    /**
     * Only shaped recipes are searched; Paper's crafting also matches shapeless and other
     * registered recipe kinds.
     */
    Recipe findRecipe(ItemStack[] matrix) {
        synchronized (recipes) {
            for (Recipe r : recipes.values()) {
                if (r instanceof ShapedRecipe shaped && matches(shaped, matrix)) return r;
            }
        }
        return null;
    }

    /**
     * The shape is pinned to the grid's top-left corner and never mirrored, so a one-row recipe
     * placed in the middle row fails here, while vanilla shaped recipes match at any offset and
     * also mirrored.
     */
    private static boolean matches(ShapedRecipe recipe, ItemStack[] matrix) {
        String[] rows = recipe.getShape();
        Map<Character, RecipeChoice> choices = recipe.getChoiceMap();
        for (int i = 0; i < 9; i++) {
            int row = i / 3;
            int col = i % 3;
            char c = row < rows.length && col < rows[row].length() ? rows[row].charAt(col) : ' ';
            RecipeChoice choice = c == ' ' ? null : choices.get(c);
            boolean empty = Inventories.empty(matrix[i]);
            if (choice == null ? !empty : empty || !choice.test(matrix[i])) return false;
        }
        return true;
    }

    // ---- Server ----

    @Override
    public String getName() { return "Paper stand-in"; }

    @Override
    public String getVersion() { return "1.21.4-standin"; }

    @Override
    public boolean getOnlineMode() { return true; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    @Override
    public StandinPlayer getPlayerExact(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public ServicesManager getServicesManager() { return this; }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        print("[command] " + commandLine);
        return runCommand(sender, commandLine);
    }

    /** Runs a command line as the sender: a plugin command, or say. */
    public boolean runCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().replaceFirst("^/", "").split(" ", -1);
        String label = parts[0].toLowerCase();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = command(label);
        if (command != null && command.getExecutor() != null) {
            try {
                // The executor is called directly, so the permission from plugin.yml is never
                // tested, whereas Bukkit's PluginCommand.execute checks it first and answers with
                // the permission message.
                if (!command.getExecutor().onCommand(sender, command, label, args)) {
                    // The usage text is sent raw; Bukkit replaces <command> with the label and
                    // sends each line separately.
                    sender.sendMessage(Component.text(command.getUsage()));
                }
            } catch (Throwable t) {
                log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", t);
            }
            return true;
        }
        if (label.equals("say")) {
            print("[" + (sender instanceof Player p ? p.getName() : "Server") + "] " + String.join(" ", args));
            return true;
        }
        sender.sendMessage(Component.text("Unknown command: " + label));
        return false;
    }

    /** The completions that the command's tab completer gives for the line. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = command(parts[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null) return List.of();
        // A completer that returns null yields null here; Bukkit then falls back to matching
        // online player names when arguments are present.
        return command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private PluginCommand command(String label) {
        for (JavaPlugin p : plugins) {
            if (p.isEnabled() && p.getCommand(label) != null) return p.getCommand(label);
        }
        return null;
    }

    @Override
    public boolean addRecipe(Recipe recipe) {
        synchronized (recipes) {
            // Any recipe other than ShapedRecipe fails with ClassCastException, though Paper
            // accepts shapeless, cooking and other types; a key already present keeps the old
            // recipe and gives false.
            return recipes.putIfAbsent(((ShapedRecipe) recipe).getKey(), recipe) == null;
        }
    }

    @Override
    public Recipe getRecipe(NamespacedKey key) {
        synchronized (recipes) {
            return recipes.get(key);
        }
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        synchronized (recipes) {
            return recipes.remove(key) != null;
        }
    }

    // ---- PluginManager ----

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned; Bukkit also registers
        // public handler methods inherited from superclasses.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            // The priority in @EventHandler is dropped, so handlers run in registration order,
            // where Bukkit runs them from LOWEST to MONITOR.
            handlers.add(new Handled(plugin, listener, m, m.getParameterTypes()[0], h.ignoreCancelled()));
        }
    }

    /** Calls the handlers that take this event; as in Paper, async events only off the main thread and sync ones only on it. */
    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (Handled h : handlers) {
            if (!h.type().isInstance(event)) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        JavaPlugin p = (JavaPlugin) plugin;
        if (p.isEnabled()) return;
        print("[INFO] Enabling " + p.getName() + " v" + p.getDescription().getVersion());
        p.setEnabled(true);
        try {
            p.onEnable();
        } catch (Throwable t) {
            log(Level.SEVERE, "Error occurred while enabling " + p.getName(), t);
            disablePlugin(p);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        JavaPlugin p = (JavaPlugin) plugin;
        if (!p.isEnabled()) return;
        print("[INFO] Disabling " + p.getName() + " v" + p.getDescription().getVersion());
        p.setEnabled(false);
        try {
            p.onDisable();
        } catch (Throwable t) {
            log(Level.SEVERE, "Error occurred while disabling " + p.getName(), t);
        }
        // Registered services of the plugin stay in place here; Bukkit's disable also unregisters
        // them.
        handlers.removeIf(h -> h.plugin() == p);
        scheduler.cancelTasks(p);
    }

    // ---- ServicesManager ----

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        // Replaces any earlier provider of the same service; Bukkit keeps every provider and
        // getRegistration returns the one with the highest priority.
        services.put(service, new RegisteredServiceProvider<>(service, provider, plugin));
    }

    @Override
    public void unregister(Object provider) {
        services.values().removeIf(r -> r.getProvider() == provider);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }
}
