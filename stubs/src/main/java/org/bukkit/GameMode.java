// Stand-in for the Paper API (stubs/): game modes, not Paper's own code.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
