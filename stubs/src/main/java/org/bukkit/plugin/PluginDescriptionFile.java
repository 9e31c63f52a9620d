// Stand-in for the Paper API (stubs/): plugin.yml, read, not Paper's own code.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final List<String> authors = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.description = null;
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        Map<String, Object> map = new Yaml().load(reader);
        // A missing name, version or main becomes the text null here; Bukkit's constructor throws
        // InvalidDescriptionException instead.
        name = String.valueOf(map.get("name"));
        version = String.valueOf(map.get("version"));
        main = String.valueOf(map.get("main"));
        description = map.get("description") == null ? null : String.valueOf(map.get("description"));
        if (map.get("author") != null) authors.add(String.valueOf(map.get("author")));
        if (map.get("authors") instanceof List<?> list) list.forEach(a -> authors.add(String.valueOf(a)));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> commands.put(String.valueOf(k), v instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()));
        }
    }

    @Override
    public String getName() { return name; }

    @Override
    public String getVersion() { return version; }

    public String getMain() { return main; }

    @Override
    public String getMainClass() { return main; }

    @Override
    public String getDescription() { return description; }

    @Override
    public List<String> getAuthors() { return List.copyOf(authors); }

    public Map<String, Map<String, Object>> getCommands() { return commands; }
}
