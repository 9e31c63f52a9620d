// Stand-in for the Paper API (stubs/): a block in a world, not Paper's own code.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();

    void setType(Material type);

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    /** A snapshot; changes reach the world only through BlockState.update. */
    BlockState getState();
}
