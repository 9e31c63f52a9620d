// Stand-in for the Paper API (stubs/): an entity explodes, not Paper's own code.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.HandlerList;

public class EntityExplodeEvent extends CancellableEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity entity;
    private final Location location;
    private final List<Block> blocks;

    /**
     * Takes no explosion yield, unlike Bukkit's constructor, and getYield and setYield are absent.
     */
    public EntityExplodeEvent(Entity entity, Location location, List<Block> blocks) {
        this.entity = entity;
        this.location = location;
        this.blocks = blocks;
    }

    public Entity getEntity() { return entity; }

    public Location getLocation() { return location; }

    public List<Block> blockList() { return blocks; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
