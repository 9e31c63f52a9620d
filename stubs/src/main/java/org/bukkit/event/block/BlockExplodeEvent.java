// Stand-in for the Paper API (stubs/): a block explodes, not Paper's own code.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.HandlerList;

/**
 * Has no yield, unlike Bukkit's, whose getYield and setYield govern drops from the listed blocks.
 */
public class BlockExplodeEvent extends CancellableEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block block;
    private final List<Block> blocks;

    public BlockExplodeEvent(Block block, List<Block> blocks) {
        this.block = block;
        this.blocks = blocks;
    }

    public Block getBlock() { return block; }

    public List<Block> blockList() { return blocks; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
