// Stand-in for the Paper API (stubs/): a snapshot of a block, not Paper's own code.
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Material getType();

    Block getBlock();

    boolean update(boolean force, boolean applyPhysics);
}
