/*
 * Tests the premium spawn-egg transform, with transform turned on and a price of 100 written into
 * the config before start. start() sets a pig spawner and gives Alex a zombie egg, so every click
 * attempts pig to zombie. refused() checks one refused click from end to end. The success test
 * checks the charge, the new mob and the event's types and price.
 */
package com.selvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvitro.api.event.SpawnerTransformEvent;

import java.io.File;

import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18 (premium): right-clicking a spawner with a spawn egg, for a price. */
class TransformTest {
    @TempDir
    File dir;
    TestServer t;

    @BeforeEach
    void start() throws Exception {
        // The bundled config is edited before the server starts: transform on, price 100.
        TestServer.writeConfig(dir, "enable-transform-logic: false", "enable-transform-logic: true", "global-transform-price: 0.0", "global-transform-price: 100.0");
        t = new TestServer(dir);
        t.premium();
        t.run("join Alex", "setblock 0 64 0 spawner pig", "hold Alex zombie_spawn_egg");
        t.output();
    }

    @AfterEach
    void stop() { t.close(); }

    private SpawnerTransformEvent transformEvent() {
        t.ticks(20);
        return t.last(SpawnerTransformEvent.class);
    }

    /** Right-clicks the spawner: the message, a cancelled click, the spawner's mob and the balance unchanged. */
    private void refused(String message, String reason, String mob, String balance) {
        String out = t.run("use Alex 0 64 0");
        assertTrue(out.contains("[to Alex] " + message) && out.contains("[use] cancelled"), out);
        String state = t.run("block 0 64 0", "inv Alex");
        assertTrue(state.contains("spawner mob=" + mob) && state.contains("[inv] balance: " + balance), state);
        SpawnerTransformEvent e = transformEvent();
        assertEquals(SpawnerTransformEvent.Result.FAILURE, e.getResult());
        assertEquals(reason, e.getContext().get("reason"));
    }

    @Test
    void transformChargesAndChangesTheSpawner() {
        t.run("perm Alex selvitro.transform.zombie", "money Alex 250");
        String out = t.run("use Alex 0 64 0");
        assertTrue(out.contains("[to Alex] Charged $100.00 for transforming the spawner to zombie."), out);
        assertTrue(t.run("block 0 64 0").contains("[block] world 0 64 0 spawner mob=zombie"));
        // 250 minus the price of 100 leaves 150.
        assertTrue(t.run("inv Alex").contains("[inv] balance: 150.0"));
        SpawnerTransformEvent e = transformEvent();
        assertEquals(SpawnerTransformEvent.Result.SUCCESS, e.getResult());
        assertEquals(EntityType.PIG, e.getOriginalType());
        assertEquals(EntityType.ZOMBIE, e.getTargetType());
        assertEquals(100.0, e.getPrice());
    }

    @Test
    void refusalsCancelTheClickAndChargeNothing() {
        t.run("money Alex 50");
        // Alex lacks both the permission and the funds, and the reason given is
        // missing-permission.
        refused("❌ You don't have permission to transform spawners to zombie.", "missing-permission", "pig", "50.0");

        t.run("perm Alex selvitro.transform.zombie");
        // With the permission granted, 50 is under the price of 100, which gives
        // insufficient-funds.
        refused("You need $100.00 to transform the spawner to zombie.", "insufficient-funds", "pig", "50.0");

        // The spawner already holds zombie and Alex has 250, so only the same-type rule refuses
        // the click.
        t.run("setblock 0 64 0 spawner zombie", "money Alex 250");
        refused("❌The spawner is already of type zombie.", "already-set-to-target", "zombie", "250.0");
    }
}
