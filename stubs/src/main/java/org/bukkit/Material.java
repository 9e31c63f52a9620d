// Stand-in for the Paper API (stubs/): a small fixed set of materials, not Paper's own code.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, SPAWNER, IRON_BARS, TNT, RESPAWN_ANCHOR,
    WOODEN_PICKAXE, STONE_PICKAXE, IRON_PICKAXE, GOLDEN_PICKAXE, DIAMOND_PICKAXE, NETHERITE_PICKAXE,
    ZOMBIE_SPAWN_EGG, SKELETON_SPAWN_EGG, SPIDER_SPAWN_EGG, CAVE_SPIDER_SPAWN_EGG, CREEPER_SPAWN_EGG,
    BLAZE_SPAWN_EGG, PIG_SPAWN_EGG, COW_SPAWN_EGG, ZOMBIFIED_PIGLIN_SPAWN_EGG, WITCH_SPAWN_EGG;

    /**
     * In this stub a material counts as a block by its position: only the first seven constants
     * do.
     */
    public boolean isBlock() { return ordinal() <= RESPAWN_ANCHOR.ordinal(); }

    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim();
        if (n.toLowerCase(Locale.ROOT).startsWith("minecraft:")) n = n.substring("minecraft:".length());
        try {
            return valueOf(n.toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
