/*
 * Checks how spawners caught in explosions are handled: with premium on, the block is removed at
 * once, the typed spawner drops on the following tick and a SpawnerExplosionEvent is fired later.
 * Other tests cover the sound radius and commands, a zero drop rate, the premium gate and
 * explosions caused by blocks.
 */
package com.selvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvitro.api.event.SpawnerExplosionEvent;

import java.io.File;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: spawners caught in explosions (premium). */
class ExplosionTest {
    @TempDir
    File dir;
    TestServer t;

    @BeforeEach
    void start() throws Exception {
        t = new TestServer(dir);
        t.output();
    }

    @AfterEach
    void stop() { t.close(); }

    @Test
    void explosionDropsTheSpawnerOnTheNextTickAndFiresTheEvent() {
        t.premium();
        String out = t.run("setblock 0 64 0 spawner zombie", "explode 0 65 0");
        // The explosion removes the block but prints no drop yet; the drop appears only after one
        // more tick.
        assertTrue(out.contains("[explode] 1 block(s) removed") && !out.contains("[drop]"), out);
        t.ticks(1);
        assertTrue(t.output().contains("[drop] world 0 64 0 spawner x1 mob=zombie name=\"Zombie Spawner\""));
        // Ten more ticks let the asynchronous event be fired before it is read.
        t.ticks(10);
        SpawnerExplosionEvent e = t.last(SpawnerExplosionEvent.class);
        assertEquals(SpawnerExplosionEvent.Result.SUCCESS, e.getResult());
        assertEquals(EntityType.ZOMBIE, e.getSpawnerType());
        assertEquals(1, e.getQuantity());
        assertEquals("TNT", e.getCause());
    }

    @Test
    void soundsReachPlayersInRadiusAndCommandsRun() throws Exception {
        // Widens the sound radius to 10, turns on commands for explosion breaks and adds a success
        // command that uses placeholders.
        t.reconfigure("explosion-sound-radius: 0", "explosion-sound-radius: 10",
                "execute-commands-on-explosion-break: false", "execute-commands-on-explosion-break: true",
                "commands-on-success: []", "commands-on-success: [\"minecraft:say {player} mined a {mob} spawner at {x} {y} {z}\"]");
        t.premium();
        t.run("join Alex", "join Bob world_nether", "setblock 0 64 0 spawner zombie", "explode 0 65 0");
        t.ticks(1);
        String out = t.output();
        assertTrue(out.contains("[sound] Alex entity.player.levelup 0.2"), out);
        // A player in another world gets no sound.
        assertFalse(out.contains("[sound] Bob"), "another world");
        t.ticks(1);
        // The command runs a tick after the sound, with coordinates from the spawner block at 0 64
        // 0, not the explosion point at 0 65 0.
        assertTrue(t.output().contains("[command] minecraft:say Tnt dropped a zombie spawner at 0 64 0"));

        t.run("setblock 50 64 0 spawner zombie", "explode 50 65 0");
        t.ticks(1);
        out = t.output();
        // A spawner at x 50 still drops, but no player is in sound range.
        assertTrue(out.contains("[drop] world 50 64 0") && !out.contains("[sound]"), "out of range: " + out);
    }

    @Test
    void rateZeroAndNonPremiumDropNothing() throws Exception {
        // Only zombie gets an explosion drop rate of 0; the pig spawner in the first half fails
        // for lack of premium instead.
        t.reconfigure("explosion-drops: {}", "explosion-drops: {zombie: 0}");
        t.run("setblock 0 64 0 spawner pig", "explode 0 65 0");
        t.ticks(11);
        assertFalse(t.output().contains("[drop]"), "not premium");
        // Without premium no event fires at all, unlike a zero rate, which fires a FAILURE event
        // with reason rate-zero.
        assertNull(t.last(SpawnerExplosionEvent.class));

        t.premium();
        t.run("setblock 0 64 0 spawner zombie", "explode 0 65 0");
        t.ticks(11);
        assertFalse(t.output().contains("[drop]"));
        SpawnerExplosionEvent e = t.last(SpawnerExplosionEvent.class);
        assertEquals(SpawnerExplosionEvent.Result.FAILURE, e.getResult());
        assertEquals("rate-zero", e.getContext().get("reason"));
    }

    @Test
    void blockExplosionTakesTheSameHandler() {
        t.premium();
        // The respawn anchor explodes one block beside the spawner, with no entity behind it.
        t.run("setblock 0 64 0 spawner zombie", "explode 1 64 0 respawn_anchor");
        t.ticks(1);
        assertTrue(t.output().contains("[drop] world 0 64 0 spawner x1 mob=zombie"));
        t.ticks(10);
        SpawnerExplosionEvent e = t.last(SpawnerExplosionEvent.class);
        assertEquals("RESPAWN_ANCHOR", e.getCause());
        assertNull(e.getEntity());
    }
}
