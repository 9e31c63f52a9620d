/*
 * Reports a spawner placement to listeners as an asynchronous Bukkit event. Unlike the other
 * spawner events it carries no context map: the result is explained by a plain reason string, and
 * the placer's game mode and operator status are captured next to the world name and location. All
 * fields are set once in the constructor; one static HandlerList serves every instance.
 */
package com.selvitro.api.event;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// Fired by SpawnerPlaceListener, from an async task, after a player places a spawner.
public class SpawnerPlaceEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    public enum Result { SUCCESS, FAILURE }

    private final Result result;
    private final String reason;
    private final Player player;
    /**
     * Kept as its own string beside location, so listeners can read the world name without going
     * through the Location.
     */
    private final String worldName;
    private final Location location;
    private final EntityType spawnerType;
    private final boolean tagApplied;
    private final boolean itemSpawnerTagged;
    /**
     * Captured with operator when the event is built, so both describe the player at that moment,
     * not when a listener reads them.
     */
    private final GameMode gameMode;
    private final boolean operator;

    public SpawnerPlaceEvent(Result result, String reason, Player player, String worldName, Location location,
            EntityType spawnerType, boolean tagApplied, boolean itemSpawnerTagged, GameMode gameMode, boolean operator) {
        super(true);
        this.result = result;
        this.reason = reason;
        this.player = player;
        this.worldName = worldName;
        this.location = location;
        this.spawnerType = spawnerType;
        this.tagApplied = tagApplied;
        this.itemSpawnerTagged = itemSpawnerTagged;
        this.gameMode = gameMode;
        this.operator = operator;
    }

    public Result getResult() { return result; }
    public String getReason() { return reason; }
    public Player getPlayer() { return player; }
    public String getWorldName() { return worldName; }
    public Location getLocation() { return location; }
    public EntityType getSpawnerType() { return spawnerType; }
    public boolean isTagApplied() { return tagApplied; }
    public boolean isItemSpawnerTagged() { return itemSpawnerTagged; }
    public GameMode getGameMode() { return gameMode; }
    public boolean isOperator() { return operator; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
