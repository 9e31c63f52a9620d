/*
 * Carries the outcome of a spawner break to listeners as an asynchronous Bukkit event: the
 * constructor sets every field once and the getters only read them. Handlers live in one static
 * HandlerList shared by all instances, which Bukkit reaches through getHandlers and the static
 * getHandlerList.
 */
package com.selvitro.api.event;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// Fired by SpawnerBreakListener, from an async task, after a player breaks a spawner.
public class SpawnerBreakEvent extends Event {

    /**
     * Static so every instance reports the same list; listeners registered for this event class
     * end up in it.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    public enum Result { SUCCESS, FAILURE }

    private final Result result;
    private final Player player;
    private final Block block;
    private final EntityType spawnerType;
    private final Location location;
    private final int quantity;
    private final boolean alreadyMined;
    /**
     * Stored as the reference the caller passed, so later changes to that map show through
     * getContext.
     */
    private final Map<String, Object> context;

    public SpawnerBreakEvent(Result result, Player player, Block block, EntityType spawnerType, Location location,
            int quantity, boolean alreadyMined, Map<String, Object> context) {
        // Passing true marks the event asynchronous; Bukkit refuses to call such an event from the
        // main server thread.
        super(true);
        this.result = result;
        this.player = player;
        this.block = block;
        this.spawnerType = spawnerType;
        this.location = location;
        this.quantity = quantity;
        this.alreadyMined = alreadyMined;
        this.context = context;
    }

    public Result getResult() { return result; }
    public Player getPlayer() { return player; }
    public Block getBlock() { return block; }
    public EntityType getSpawnerType() { return spawnerType; }
    public Location getLocation() { return location; }
    public int getQuantity() { return quantity; }
    public boolean isAlreadyMined() { return alreadyMined; }
    public Map<String, Object> getContext() { return context; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    /**
     * Bukkit looks this static method up by reflection when listeners register; without it no
     * handler for this event can be registered.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
