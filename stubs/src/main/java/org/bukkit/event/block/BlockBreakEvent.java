// Stand-in for the Paper API (stubs/): a player mines a block, not Paper's own code.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.HandlerList;

/**
 * Extends CancellableEvent directly and has no setDropItems, unlike Bukkit's, which extends
 * BlockExpEvent and can stop drops.
 */
public class BlockBreakEvent extends CancellableEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block block;
    private final Player player;
    private int exp;

    public BlockBreakEvent(Block block, Player player) {
        this.block = block;
        this.player = player;
    }

    public Block getBlock() { return block; }

    public Player getPlayer() { return player; }

    public int getExpToDrop() { return exp; }

    public void setExpToDrop(int exp) { this.exp = exp; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
