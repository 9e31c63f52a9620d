// Stand-in for the Paper API (stubs/): a configuration read from and written as YAML with SnakeYAML, not Paper's own code.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfiguration() {
        super();
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public void addDefault(String path, Object value) {
        defaultsSection(true).set(path, value);
    }

    @Override
    public void loadFromString(String contents) {
        Object data;
        try {
            // Null text loads as an empty configuration here; Bukkit rejects null contents with
            // IllegalArgumentException.
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents == null ? "" : contents);
        } catch (YAMLException e) {
            throw new IllegalArgumentException("Invalid YAML: " + e.getMessage(), e);
        }
        // A document whose top level is not a map loads as empty here, and invalid YAML throws
        // IllegalArgumentException; Bukkit throws the checked InvalidConfigurationException in
        // both cases.
        fill(data instanceof Map<?, ?> map ? map : Map.of());
    }

    @Override
    public String saveToString() {
        Map<String, Object> data = toMap(withDefaultsIfWanted());

        StringBuilder out = new StringBuilder();
        String header = options.header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\r?\n", -1)) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            if (!data.isEmpty()) {
                out.append('\n');
            }
        }
        if (!data.isEmpty()) {
            DumperOptions dumper = new DumperOptions();
            dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            dumper.setIndent(2);
            dumper.setWidth(options.width());
            StringWriter writer = new StringWriter();
            new Yaml(dumper).dump(data, writer);
            out.append(writer);
        }
        return out.toString();
    }

    /** This configuration, or (with copyDefaults) a copy with defaults filled in where no value is set. */
    private ConfigurationSection withDefaultsIfWanted() {
        MemorySection defaults = defaultsSection(false);
        if (!options.copyDefaults() || defaults == null) {
            return this;
        }
        YamlConfiguration copy = new YamlConfiguration();
        copy.fill(toMap(this));
        for (String path : defaults.getKeys(true)) {
            if (copy.isSet(path) || !parentsAreSections(copy, path)) {
                continue;
            }
            Object value = defaults.get(path);
            copy.set(path, value instanceof ConfigurationSection ? Map.of() : value);
        }
        return copy;
    }

    private static boolean parentsAreSections(ConfigurationSection section, String path) {
        int dot = path.indexOf('.');
        while (dot >= 0) {
            Object parent = section.get(path.substring(0, dot));
            if (parent != null && !(parent instanceof ConfigurationSection)) {
                return false;
            }
            dot = path.indexOf('.', dot + 1);
        }
        return true;
    }

    /** Loads a file; a missing, unreadable or invalid file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) {
            return config;
        }
        try {
            config.load(file);
            return config;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from " + file, e);
            return new YamlConfiguration();
        }
    }

    /** Loads (and closes) a reader; unreadable or invalid contents give an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        StringBuilder text = new StringBuilder();
        try (Reader in = reader) {
            char[] buffer = new char[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
            config.loadFromString(text.toString());
            return config;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from a reader", e);
            return new YamlConfiguration();
        }
    }
}
