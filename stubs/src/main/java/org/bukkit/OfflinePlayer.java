// Stand-in for the Paper API (stubs/): a player known to the server, not Paper's own code.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOp();
}
