// Stand-in for the Paper API (stubs/): the meta of an item that holds a block state, not Paper's own code.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    /** A copy of the held state. */
    BlockState getBlockState();

    void setBlockState(BlockState state);
}
