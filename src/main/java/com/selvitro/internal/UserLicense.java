/*
 * Decides whether premium features are on by sending the configured licence key to the configured
 * server and setting the plugin's LicenseState flag from the reply. patreonLicenseCheck reloads
 * the licence file, queries the server, writes the check time and outcome back into that file,
 * then tells the sender and the log; removeLicenseRecords blanks the key, drops those records and
 * clears the flag. Both reload before reading and write through save.
 */
package com.selvitro.internal;

import com.selvitro.SelviTro;
import com.selvitro.util.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

// Checks the Patreon licence key in patreonLicense.yml against the licence server.
public class UserLicense {

    private final ConfigManager configManager;
    private final SelviTro plugin;

    public UserLicense(ConfigManager configManager, SelviTro plugin) {
        this.configManager = configManager;
        this.plugin = plugin;
    }

    // Runs on an async thread; sender may be null (start-up and reload checks).
    public void patreonLicenseCheck(CommandSender sender) {
        // Reload first so a key just typed into the file is seen.
        configManager.loadPatreonConfig();
        FileConfiguration patreon = configManager.getPatreonConfig();
        String key = patreon.getString("license-key", "");
        String server = patreon.getString("license-server", "");

        // A blank key ends the check before any network call and turns premium off, so a key
        // removed from the file also revokes premium on the next check.
        if (key == null || key.isBlank()) {
            plugin.getLicenseState().setPremiumUser(false);
            tell(sender, "No Patreon licence key set. Put your key in patreonLicense.yml.", NamedTextColor.YELLOW);
            plugin.getLogger().info("No Patreon licence key set in patreonLicense.yml; premium features stay disabled.");
            return;
        }

        // Only HTTP 200 with the body VALID counts.
        boolean valid = false;
        String outcome;
        try {
            // Connect and request timeouts are both five seconds, so a silent server fails the
            // check after a bounded wait.
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            // The key is URL-encoded as a query parameter; a blank or malformed server string
            // makes building or sending the request throw, which the catch turns into an ERROR
            // outcome.
            HttpRequest request = HttpRequest.newBuilder(
                    URI.create(server + "?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8)))
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Body whitespace is trimmed, so VALID followed by a newline still passes; a 403 gives
            // the outcome INVALID (HTTP 403).
            valid = response.statusCode() == 200 && "VALID".equals(response.body().trim());
            outcome = valid ? "VALID" : "INVALID (HTTP " + response.statusCode() + ")";
        } catch (Exception e) {
            // Restores the interrupt flag that the thrown InterruptedException cleared, so the
            // thread's owner can still see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Uses the class name when the exception has no message, so the saved result never
            // reads ERROR: null.
            outcome = "ERROR: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }

        // Record the check in the same file.
        patreon.set("last-check", Instant.now().toString());
        patreon.set("last-check-result", outcome);
        save(patreon);

        // On any exception valid is still false here, so a failed check always leaves premium off.
        plugin.getLicenseState().setPremiumUser(valid);
        if (valid) {
            tell(sender, "Patreon licence verified. Premium features are enabled.", NamedTextColor.GREEN);
            plugin.getLogger().info("Patreon licence verified. Premium features are enabled.");
        } else {
            tell(sender, "Patreon licence was not accepted (" + outcome + "). Premium features stay disabled.", NamedTextColor.RED);
            plugin.getLogger().warning("Patreon licence was not accepted (" + outcome + "). Premium features stay disabled.");
        }
    }

    // Clears the key and the check records, and drops premium.
    public void removeLicenseRecords(CommandSender sender) {
        configManager.loadPatreonConfig();
        FileConfiguration patreon = configManager.getPatreonConfig();
        // The key becomes an empty string rather than being removed, and license-server is left as
        // is, so the next check takes the blank-key branch.
        patreon.set("license-key", "");
        patreon.set("last-check", null);
        patreon.set("last-check-result", null);
        save(patreon);

        plugin.getLicenseState().setPremiumUser(false);
        tell(sender, "Licence records removed.", NamedTextColor.GREEN);
        plugin.getLogger().info("Patreon licence records removed.");
    }

    private void save(FileConfiguration patreon) {
        try {
            patreon.save(new File(plugin.getDataFolder(), "patreonLicense.yml"));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save patreonLicense.yml: " + e.getMessage());
        }
    }

    private void tell(CommandSender sender, String text, NamedTextColor color) {
        if (sender != null) {
            sender.sendMessage(Component.text(text, color));
        }
    }
}
