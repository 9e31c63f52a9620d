// Stand-in for the Paper API (stubs/): a plugin's descriptor, not Paper's own code.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {
    String getName();

    String getVersion();

    String getMainClass();

    String getDescription();

    List<String> getAuthors();
}
