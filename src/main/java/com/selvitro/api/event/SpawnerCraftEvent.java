/*
 * Reports a spawner crafting attempt to listeners as an asynchronous Bukkit event holding the
 * result, the crafter, the spawner type, how many were made, the price and whether money was
 * taken. Fields are set once in the constructor and only read afterwards; one static HandlerList
 * serves all instances.
 */
package com.selvitro.api.event;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// Fired by CraftingListener, from an async task, after a player tries to craft a spawner.
public class SpawnerCraftEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    public enum Result { SUCCESS, FAILURE }

    private final Result result;
    private final Player player;
    private final Location location;
    private final EntityType spawnerType;
    private final int amount;
    /**
     * Total for the whole craft, not per spawner: a three-spawner craft at 100.0 each carries
     * 300.0.
     */
    private final double cost;
    /**
     * Can be false on SUCCESS, as when no economy provider exists and the craft goes free.
     */
    private final boolean charged;
    private final Map<String, Object> context;

    public SpawnerCraftEvent(Result result, Player player, Location location, EntityType spawnerType, int amount,
            double cost, boolean charged, Map<String, Object> context) {
        super(true);
        this.result = result;
        this.player = player;
        this.location = location;
        this.spawnerType = spawnerType;
        this.amount = amount;
        this.cost = cost;
        this.charged = charged;
        this.context = context;
    }

    public Result getResult() { return result; }
    public Player getPlayer() { return player; }
    public Location getLocation() { return location; }
    public EntityType getSpawnerType() { return spawnerType; }
    public int getAmount() { return amount; }
    public double getCost() { return cost; }
    public boolean isCharged() { return charged; }
    public Map<String, Object> getContext() { return context; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
