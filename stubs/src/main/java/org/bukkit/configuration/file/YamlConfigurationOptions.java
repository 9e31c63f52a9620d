// Stand-in for the Paper API (stubs/): save options of a YAML configuration, not Paper's own code.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    private int width = 80;
    private String header;
    private boolean copyDefaults;

    public int width() {
        return width;
    }

    public YamlConfigurationOptions width(int width) {
        this.width = width;
        return this;
    }

    public String header() {
        return header;
    }

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }
}
