/*
 * Exercises the /selvitro command through a TestServer running in a temporary folder: each test
 * starts a fresh server, discards its start-up output and sends command lines as console or as
 * joined players, then checks the printed text, the plugin's live config and the config.yml on
 * disk. Tests share no state, since start and stop build and close a server around each one.
 */
package com.selvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 5 to 13: the /selvitro subcommands and their tab completion. */
class CommandTest {
    @TempDir
    File dir;
    TestServer t;

    @BeforeEach
    void start() throws Exception {
        t = new TestServer(dir);
        // Discards start-up output so each test's assertions see only what its own commands print.
        t.output();
    }

    @AfterEach
    void stop() { t.close(); }

    private YamlConfiguration diskConfig() {
        return YamlConfiguration.loadConfiguration(new File(dir, "plugins/SelviTro/config.yml"));
    }

    @Test
    void reloadRereadsConfigAndHasACooldown() throws Exception {
        File config = new File(dir, "plugins/SelviTro/config.yml");
        // Edits the file behind the plugin's back; only a reload can make the new rate visible.
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("global-drop-rate: 100.0", "global-drop-rate: 12.5"));
        assertTrue(t.run("selvitro reload").contains("SelviTro reloaded."));
        assertEquals(12.5, t.plugin.getConfig().getDouble("global-drop-rate"));
        assertTrue(t.run("selvitro dumpconfig").contains("Global-drop-rate: 12.5"));
        // A second reload right after the first is refused with a cooldown message, here six
        // seconds left.
        assertTrue(t.run("selvitro reload").contains("Please wait 6 more second(s)"));
    }

    @Test
    void versionAndAbout() {
        assertTrue(t.run("selvitro ver").contains("SelviTro v1.0.0"));
        assertTrue(t.run("selvitro version").contains("SelviTro v1.0.0"));
        String about = t.run("selvitro about");
        assertTrue(about.contains("SelviTro v1.0.0") && about.contains("About: Mob spawners"));
    }

    @Test
    void helpForNoArgumentsHelpAndUnknown() {
        // No argument, help and an unknown subcommand all fall through to the same help listing.
        for (String line : new String[] {"selvitro", "selvitro help", "selvitro nonsense"}) {
            String help = t.run(line);
            assertTrue(help.startsWith("SelviTro commands:"), line);
            assertTrue(help.contains("/selvitro give <player> <mob> [amount] - Give typed spawner"), line);
        }
    }

    @Test
    void permsListsNodesForPlayersOnly() {
        t.run("join Alex", "perm Alex selvitro.break.zombie", "perm Alex selvitro.craft.*");
        String perms = t.run("as Alex selvitro perms");
        assertTrue(perms.contains("[to Alex]  - selvitro.craft.*: true"));
        // Nodes are listed with true or false; the console gets no node lines at all.
        assertTrue(perms.contains("[to Alex]  - selvitro.break.*: false"));
        assertFalse(t.run("selvitro perms").contains(" - selvitro."));
    }

    @Test
    void dumpconfigShowsValuesAndNeedsPermission() {
        String dump = t.run("selvitro dumpconfig");
        assertTrue(dump.contains("Premium: ❌ No"));
        assertTrue(dump.contains("Eligible Enchantments: [silk_touch 1]"));
        t.run("join Alex");
        // A joined player who is not operator is refused, while the console above sees the dump.
        assertTrue(t.run("as Alex selvitro dumpconfig").contains("[to Alex] You don't have permission."));
    }

    @Test
    void giveHandsTypedSpawnersAndReportsErrors() {
        t.run("join Alex");
        assertTrue(t.run("as Alex selvitro give Alex zombie 2").contains("[to Alex] You don't have permission."));
        t.run("op Alex");
        assertTrue(t.run("as Alex selvitro give Alex zombie 2").contains("Gave Alex x2 zombie spawner(s)."));
        assertTrue(t.run("inv Alex").contains("hand: spawner x2 mob=zombie"));
        // An amount of 0 still gives one spawner rather than none or an error.
        assertTrue(t.run("selvitro give Alex zombie 0").contains("x1 zombie"));
        assertTrue(t.run("selvitro give Nobody zombie").contains("Player not found."));
        assertTrue(t.run("selvitro give Alex dragon").contains("Unknown mob type."));
        assertTrue(t.run("selvitro give Alex zombie x").contains("Invalid amount."));
        assertTrue(t.run("selvitro give Alex").contains("Usage: /selvitro give"));
    }

    @Test
    void setdroprateClampsAndSaves() throws Exception {
        // Switches per-type rates to the list layout, so the test can check that saving keeps the
        // existing skeleton entry.
        t.reconfigure("per-type-drop-rate: {}", "per-type-drop-rate: [\"skeleton: 20\"]");
        assertTrue(t.run("selvitro setdroprate zombie 40").contains("zombie drop rate set to 40.0%."));
        // Rates above 100 are clamped to 100, and all sets the global rate instead of a per-type
        // one.
        assertTrue(t.run("selvitro setdroprate all 150").contains("Global drop rate set to 100.0%."));
        // A negative rate disables drops for that type and is saved as -1.0.
        assertTrue(t.run("selvitro setdroprate pig -5").contains("pig drop rate DISABLED."));
        assertTrue(t.run("selvitro setdroprate pig abc").contains("Invalid rate."));
        assertTrue(t.run("selvitro setdroprate dragon 5").contains("Unknown mob type."));
        YamlConfiguration disk = diskConfig();
        assertEquals(40.0, disk.getDouble("per-type-drop-rate.zombie"));
        assertEquals(-1.0, disk.getDouble("per-type-drop-rate.pig"));
        assertEquals(20.0, disk.getDouble("per-type-drop-rate.skeleton"), "the list layout's rates are kept");
        assertEquals(100.0, disk.getDouble("global-drop-rate"));
    }

    @Test
    void debugTogglesLoggingAndSaves() {
        assertTrue(t.run("selvitro debug maybe").contains("Usage: /selvitro debug <on|off>"));
        assertTrue(t.run("selvitro debug on").contains("Debug mode enabled."));
        assertTrue(diskConfig().getBoolean("debug"));
        t.run("join Alex", "setblock 0 64 0 spawner pig", "hold Alex dirt");
        // A break while debug is on must print a line with SSX/; after debug off the same break
        // must not.
        assertTrue(t.run("break Alex 0 64 0").contains("SSX/"));
        t.run("selvitro debug off", "setblock 0 64 0 spawner pig");
        assertFalse(t.run("break Alex 0 64 0").contains("SSX/"));
    }

    @Test
    void tabCompletionFollowsPermissions() {
        t.run("join Alex", "join Anna");
        // With no extra permissions a player is offered only the subcommands that need none;
        // granting selvitro.admin.give adds give.
        assertEquals("[tab] help, ver, version, about, perms", t.run("tab Alex selvitro ").trim());
        t.run("perm Alex selvitro.admin.give");
        assertEquals("[tab] give", t.run("tab Alex selvitro g").trim());
        assertEquals("[tab] Alex, Anna", t.run("tab Alex selvitro give A").trim());
        // Mob names complete by prefix, so zom matches both zombie and zombified_piglin.
        assertEquals("[tab] zombie, zombified_piglin", t.run("tab console selvitro give Alex zom").trim());
        assertEquals("[tab] all, pig", t.run("tab console selvitro setdroprate pi").trim());
        assertEquals("[tab] off", t.run("tab console selvitro debug of").trim());
    }
}
