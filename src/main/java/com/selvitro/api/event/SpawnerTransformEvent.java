/*
 * Reports a spawner type change to listeners as an asynchronous Bukkit event, carrying the type
 * before the change, the type the player aimed for, the price and extra context. Fields are fixed
 * at construction; a static HandlerList shared by all instances backs both getHandlers and
 * getHandlerList.
 */
package com.selvitro.api.event;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// Fired by SpawnerTransformListener, from an async task, after a player right-clicks a spawner with a spawn egg.
public class SpawnerTransformEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    public enum Result { SUCCESS, FAILURE }

    private final Result result;
    private final Player player;
    private final Location location;
    private final EntityType originalType;
    private final EntityType targetType;
    private final double price;
    private final Map<String, Object> context;

    public SpawnerTransformEvent(Result result, Player player, Location location, EntityType originalType,
            EntityType targetType, double price, Map<String, Object> context) {
        // true makes the event asynchronous, so Bukkit rejects firing it on the main server
        // thread.
        super(true);
        this.result = result;
        this.player = player;
        this.location = location;
        this.originalType = originalType;
        this.targetType = targetType;
        this.price = price;
        this.context = context;
    }

    public Result getResult() { return result; }
    public Player getPlayer() { return player; }
    public Location getLocation() { return location; }
    public EntityType getOriginalType() { return originalType; }
    public EntityType getTargetType() { return targetType; }
    public double getPrice() { return price; }
    public Map<String, Object> getContext() { return context; }

    /**
     * Must return the same static list as getHandlerList, or listeners registered through one
     * would not be called through the other.
     */
    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
