// Stand-in for the Paper API (stubs/): a small fixed set of entity types, not Paper's own code.
package org.bukkit.entity;

import java.util.Locale;

public enum EntityType {
    PLAYER(true), ZOMBIE(true), SKELETON(true), SPIDER(true), CAVE_SPIDER(true), CREEPER(true), BLAZE(true),
    PIG(true), COW(true), ZOMBIFIED_PIGLIN(true), WITCH(true),
    TNT(false), ARROW(false), FIREBALL(false), ITEM(false);

    private final boolean alive;

    EntityType(boolean alive) { this.alive = alive; }

    public boolean isAlive() { return alive; }

    /** Compares the lower-case id, ignoring case; null when none matches. */
    public static EntityType fromName(String name) {
        if (name == null) return null;
        for (EntityType t : values()) {
            if (t.name().toLowerCase(Locale.ROOT).equalsIgnoreCase(name)) return t;
        }
        return null;
    }
}
