/*
 * Reports, as an asynchronous Bukkit event, what happened to one spawner caught in an explosion:
 * the result, the exploding entity, the spawner's mob type, where it stood, how many spawners
 * dropped and the cause. Fields are fixed at construction; a static HandlerList is shared by every
 * instance.
 */
package com.selvitro.api.event;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// Fired by SpawnerExplosionListener, from an async task, for each spawner an explosion hits.
public class SpawnerExplosionEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    public enum Result { SUCCESS, FAILURE }

    private final Result result;
    /**
     * Null when a block rather than an entity exploded, as with a respawn anchor.
     */
    private final Entity entity;
    private final EntityType spawnerType;
    private final Location location;
    private final int quantity;
    /**
     * Named cause, such as TNT or RESPAWN_ANCHOR.
     */
    private final String cause;
    /**
     * On FAILURE the reason key can explain why, such as rate-zero.
     */
    private final Map<String, Object> context;

    public SpawnerExplosionEvent(Result result, Entity entity, EntityType spawnerType, Location location, int quantity,
            String cause, Map<String, Object> context) {
        super(true);
        this.result = result;
        this.entity = entity;
        this.spawnerType = spawnerType;
        this.location = location;
        this.quantity = quantity;
        this.cause = cause;
        this.context = context;
    }

    public Result getResult() { return result; }
    public Entity getEntity() { return entity; }
    public EntityType getSpawnerType() { return spawnerType; }
    public Location getLocation() { return location; }
    public int getQuantity() { return quantity; }
    public String getCause() { return cause; }
    public Map<String, Object> getContext() { return context; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
