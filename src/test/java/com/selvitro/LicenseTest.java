/*
 * Checks the licence check and record removal against real files: each test starts a server, keeps
 * its start-up output, writes a licence file with a key and a server address, and runs the console
 * commands that trigger the check. runAndWait waits for the scheduler's async tasks, so the
 * outcome is printed and saved before assertions read the output and reload the file from disk.
 */
package com.selvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.LicenseServer;

/** Jobs 3 and 4: the licence check (the stand-in licence server refuses every key) and removing the records. */
class LicenseTest {
    @TempDir
    File dir;
    TestServer t;
    /**
     * Start-up output, kept because the blank-key message is printed while the server starts.
     */
    String startup;

    @BeforeEach
    void start() throws Exception {
        t = new TestServer(dir);
        startup = t.output();
    }

    @AfterEach
    void stop() { t.close(); }

    private File licenseFile() { return new File(dir, "plugins/SelviTro/patreonLicense.yml"); }

    private void writeLicense(String server, String records) throws Exception {
        // Replaces the whole file, so any earlier content is gone; records are appended as raw
        // YAML lines.
        Files.writeString(licenseFile().toPath(), "license-key: \"ABC-123\"\nlicense-server: \"" + server + "\"\n" + records);
    }

    /** Runs the command as the console and waits for its async task. */
    private String runAndWait(String line) {
        t.server.console(line);
        t.server.getScheduler().awaitAsync();
        return t.output();
    }

    @Test
    void startupWithBlankKeyIsNotPremium() {
        assertTrue(startup.contains("No Patreon licence key set in patreonLicense.yml; premium features stay disabled."), startup);
        t.ticks(1);
        assertFalse(t.plugin.getLicenseState().isPremiumUser());
        // Without premium the egg recipe is not registered.
        assertNull(Bukkit.getRecipe(new NamespacedKey(t.plugin, "spawner_from_egg")));
    }

    @Test
    void verifyReportsRefusalRecordsItAndHasACooldown() throws Exception {
        // The address below is built from getPort, so the test follows whatever port this server
        // reports.
        LicenseServer licenses = new LicenseServer(0);
        licenses.start();
        try {
            writeLicense("http://127.0.0.1:" + licenses.getPort() + "/verify", "");
            // Premium is switched on first, so the test shows that a refused key turns it off.
            t.premium();
            String out = runAndWait("selvitro verify_patreon_license");
            assertTrue(out.lines().anyMatch(
                    l -> l.equals("Patreon licence was not accepted (INVALID (HTTP 403)). Premium features stay disabled.")), out);
            assertFalse(t.plugin.getLicenseState().isPremiumUser());
            YamlConfiguration file = YamlConfiguration.loadConfiguration(licenseFile());
            assertEquals("INVALID (HTTP 403)", file.getString("last-check-result"));
            assertNotNull(Instant.parse(file.getString("last-check")));
            // A second verify run straight away is refused by the command cooldown.
            assertTrue(t.run("selvitro verify_patreon_license").contains("more second(s) before using this command again."));
        } finally {
            licenses.stop();
        }
    }

    @Test
    void badLicenseServerAddressIsAnError() throws Exception {
        // An empty server address cannot form a request, so the outcome is ERROR rather than
        // INVALID.
        writeLicense("", "");
        t.premium();
        String out = runAndWait("selvitro verify_patreon_license");
        assertTrue(out.contains("Patreon licence was not accepted (ERROR: "), out);
        assertFalse(t.plugin.getLicenseState().isPremiumUser());
        assertTrue(YamlConfiguration.loadConfiguration(licenseFile()).getString("last-check-result").startsWith("ERROR: "));
    }

    @Test
    void removeLicenseRecordsClearsKeyAndRecords() throws Exception {
        // This address is never contacted; it only has to survive removal unchanged.
        writeLicense("http://127.0.0.1:1/verify", "last-check: \"2026-01-01T00:00:00Z\"\nlast-check-result: \"INVALID (HTTP 403)\"\n");
        t.premium();
        assertTrue(runAndWait("selvitro remove_license_records").lines().anyMatch(l -> l.equals("Licence records removed.")));
        assertFalse(t.plugin.getLicenseState().isPremiumUser());
        YamlConfiguration file = YamlConfiguration.loadConfiguration(licenseFile());
        // The key is left as an empty string, not deleted, while both check records are gone.
        assertEquals("", file.getString("license-key"));
        assertFalse(file.contains("last-check") || file.contains("last-check-result"));
        assertEquals("http://127.0.0.1:1/verify", file.getString("license-server"));
    }
}
