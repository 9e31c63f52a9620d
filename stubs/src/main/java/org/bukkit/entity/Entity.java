// Stand-in for the Paper API (stubs/): an entity, not Paper's own code.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    EntityType getType();

    String getName();

    Location getLocation();

    World getWorld();
}
