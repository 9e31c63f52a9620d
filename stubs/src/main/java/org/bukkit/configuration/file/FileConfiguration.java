// Stand-in for the Paper API (stubs/): a configuration that can be saved to and loaded from a file, not Paper's own code.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {

    protected FileConfiguration() {
        super();
    }

    /** Serialises this configuration to text. */
    public abstract String saveToString();

    /** Replaces the contents of this configuration with the parsed text; throws IllegalArgumentException when it is invalid. */
    public abstract void loadFromString(String contents);

    /** Writes this configuration to the file as UTF-8, creating parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Reads the file as UTF-8 and loads it; throws IllegalArgumentException when its contents are invalid. */
    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
}
