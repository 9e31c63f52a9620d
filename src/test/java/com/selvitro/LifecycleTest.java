/*
 * Checks the plugin's enable, config upgrade and disable, each test using its own JUnit temporary
 * folder as the server's root. Most tests build a TestServer, which enables SelviTro at once, and
 * stop() closes it afterwards. The failed-upgrade test instead loads the plugin from a jar holding
 * only plugin.yml into a StandinServer, and shuts that server down itself. Results are read from
 * printed log text and from files under plugins/SelviTro.
 */
package com.selvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** Jobs 1, 2 and 19: enable, the config upgrade and disable. */
class LifecycleTest {
    /**
     * A version 0.5 config with two user values. The upgrade test expects the version raised to
     * 1.0 with both values kept, and the failed-upgrade test expects this exact text still on
     * disk.
     */
    private static final String OLD_CONFIG = "config-version: 0.5\nglobal-drop-rate: 42.0\nmessages:\n  craft-charged: \"&aPaid {price}\"\n";

    @TempDir
    File dir;
    TestServer t;

    @AfterEach
    void stop() {
        // t stays null in the failed-upgrade test, and also when the TestServer constructor
        // throws, so there may be nothing to close.
        if (t != null) t.close();
    }

    private File data(String name) { return new File(dir, "plugins/SelviTro/" + name); }

    private void writeOldConfig() throws Exception {
        // data("") is the plugin folder, which does not exist before the first start; config.yml
        // is written there so the plugin finds an old config on enable.
        data("").mkdirs();
        Files.writeString(data("config.yml").toPath(), OLD_CONFIG);
    }

    @Test
    void enableWritesFilesRegistersTheCommandAndStartsMetrics() throws Exception {
        t = new TestServer(dir);
        assertTrue(t.output().contains("SelviTro is now loaded"));
        for (String name : new String[] {"config.yml", "discordSRV-Alerts.yml", "patreonLicense.yml"}) {
            assertTrue(data(name).isFile(), name);
        }
        // The output() call above has already moved the mark past the enable log, so this checks
        // only the command's reply.
        assertTrue(t.run("selvitro ver").contains("SelviTro v1.0.0"));
        // A config written under plugins/bStats shows that metrics started.
        assertTrue(new File(dir, "plugins/bStats/config.yml").isFile());
    }

    @Test
    void upgradeKeepsUserValuesAndTakesTemplateKeys() throws Exception {
        writeOldConfig();
        t = new TestServer(dir);
        assertTrue(t.output().contains("Config upgrade successful! Updated from version 0.5 to 1.0"));
        YamlConfiguration disk = YamlConfiguration.loadConfiguration(data("config.yml"));
        assertEquals(1.0, disk.getDouble("config-version"));
        assertEquals(42.0, disk.getDouble("global-drop-rate"));
        // The user's message survives the upgrade, while the missing key below comes from the
        // bundled template.
        assertEquals("&aPaid {price}", disk.getString("messages.craft-charged"));
        assertEquals("❌The spawner is already of type {mob}.", disk.getString("messages.spawner-transform-same-type"));
        assertTrue(disk.isSet("enable-transform-logic"));
    }

    @Test
    void failedUpgradeDisablesThePlugin() throws Exception {
        File jar = new File(dir, "plugin-yml-only.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            // The jar carries the test class path's plugin.yml and nothing else, so config.yml
            // cannot be found in it.
            out.write(getClass().getResourceAsStream("/plugin.yml").readAllBytes());
        }
        writeOldConfig();
        // With the other two files in place, only the upgrader misses a resource in the jar.
        Files.writeString(data("patreonLicense.yml").toPath(), "license-key: \"\"\n");
        Files.writeString(data("discordSRV-Alerts.yml").toPath(), "Alerts: []\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush sends each log line straight into bytes, which are read once enablePlugin has
        // returned.
        StandinServer server = new StandinServer(dir, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            JavaPlugin plugin = server.loadPlugin(jar);
            server.enablePlugin(plugin);
            assertFalse(plugin.isEnabled());
            String log = bytes.toString(StandardCharsets.UTF_8);
            assertTrue(log.contains("Fatal error during config upgrade") && log.contains("Jar config.yml not found in JAR"), log);
            assertFalse(log.contains("SelviTro is now loaded"), log);
            // The failed upgrade leaves the old config untouched on disk.
            assertEquals(OLD_CONFIG, Files.readString(data("config.yml").toPath()));
        } finally {
            server.shutdown();
        }
    }

    @Test
    void disableShutsDownMetrics() throws Exception {
        // Threads that existed before the start are excluded, so only the metrics thread started
        // by this server is checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        t = new TestServer(dir);
        List<Thread> metrics = Thread.getAllStackTraces().keySet().stream()
                .filter(th -> th.getName().equals("bStats-Metrics") && !before.contains(th)).toList();
        assertFalse(metrics.isEmpty());
        t.close();
        assertFalse(t.plugin.isEnabled());
        for (Thread th : metrics) {
            // Waits up to five seconds for each thread, since a thread may end a little after
            // close returns.
            th.join(5000);
            assertFalse(th.isAlive());
        }
    }
}
