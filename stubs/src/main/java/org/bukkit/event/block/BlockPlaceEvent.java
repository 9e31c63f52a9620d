// Stand-in for the Paper API (stubs/): a player places a block, not Paper's own code.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Lacks Bukkit's getBlockAgainst, getHand, getBlockReplacedState and canBuild, holding only the
 * placed block, item and player.
 */
public class BlockPlaceEvent extends CancellableEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block placed;
    private final ItemStack itemInHand;
    private final Player player;

    public BlockPlaceEvent(Block placed, ItemStack itemInHand, Player player) {
        this.placed = placed;
        this.itemInHand = itemInHand;
        this.player = player;
    }

    public Block getBlockPlaced() { return placed; }

    public Block getBlock() { return placed; }

    public ItemStack getItemInHand() { return itemInHand; }

    public Player getPlayer() { return player; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
