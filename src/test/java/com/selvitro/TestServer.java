package com.selvitro;

import com.selvitro.api.event.SpawnerBreakEvent;
import com.selvitro.api.event.SpawnerCraftEvent;
import com.selvitro.api.event.SpawnerExplosionEvent;
import com.selvitro.api.event.SpawnerPlaceEvent;
import com.selvitro.api.event.SpawnerTransformEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

import standin.StandinServer;

/**
 * Test helper: the stand-in server in a temporary folder, with SelviTro loaded from the test class
 * path as the server loads it, and the test's thread as the main thread. Another plugin's listener
 * records the SelviTro events.
 */
public final class TestServer implements AutoCloseable, Listener {
    public final StandinServer server;
    public final SelviTro plugin;
    public final List<Event> events = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
    private int mark;

    /** Starts the server, enables SelviTro and waits for the start-up licence check. */
    public TestServer(File dir) throws IOException {
        server = new StandinServer(dir, out);
        plugin = (SelviTro) server.loadPlugin(TestServer.class.getClassLoader());
        server.enablePlugin(plugin);
        server.registerEvents(this, server.getPlugin("Vault"));
        server.getScheduler().awaitAsync();
    }

    /** Runs console lines and returns what the server printed since the last call. */
    public String run(String... lines) {
        for (String line : lines) server.console(line);
        return output();
    }

    public String output() {
        synchronized (out) {
            String all = bytes.toString(StandardCharsets.UTF_8);
            String fresh = all.substring(mark);
            mark = all.length();
            return fresh;
        }
    }

    public void ticks(int n) { server.ticks(n); }

    /** Before a start: writes plugins/SelviTro/config.yml from the bundled one, with text replaced in pairs. */
    public static void writeConfig(File dir, String... pairs) throws IOException {
        try (var in = TestServer.class.getResourceAsStream("/config.yml")) {
            edit(new File(dir, "plugins/SelviTro/config.yml"), new String(in.readAllBytes(), StandardCharsets.UTF_8), pairs);
        }
    }

    /** Replaces text in config.yml in pairs and reloads (once per test, for the cooldown); set premium after. */
    public void reconfigure(String... pairs) throws IOException {
        File config = new File(plugin.getDataFolder(), "config.yml");
        edit(config, Files.readString(config.toPath()), pairs);
        if (!run("selvitro reload").contains("SelviTro reloaded.")) throw new IllegalStateException("reload refused");
        server.getScheduler().awaitAsync(); // the reload rechecks the licence off the main thread
    }

    private static void edit(File file, String text, String... pairs) throws IOException {
        for (int i = 0; i < pairs.length; i += 2) text = text.replace(pairs[i], pairs[i + 1]);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** Premium from test code alone, as the licence server never grants it. */
    public void premium() { plugin.getLicenseState().setPremiumUser(true); }

    public <T extends Event> T last(Class<T> type) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (type.isInstance(events.get(i))) return type.cast(events.get(i));
        }
        return null;
    }

    @EventHandler
    public void onBreak(SpawnerBreakEvent e) { events.add(e); }

    @EventHandler
    public void onPlace(SpawnerPlaceEvent e) { events.add(e); }

    @EventHandler
    public void onExplosion(SpawnerExplosionEvent e) { events.add(e); }

    @EventHandler
    public void onCraft(SpawnerCraftEvent e) { events.add(e); }

    @EventHandler
    public void onTransform(SpawnerTransformEvent e) { events.add(e); }

    @Override
    public void close() { server.shutdown(); }
}
