/*
 * Checks crafting of typed spawners with premium on: the recipes exist and are discovered, a craft
 * takes the configured price and hands over the typed spawner, refusals keep grid and balance, and
 * shift-click crafts as many as the grid allows. Each test writes a craft price of 100.0, starts a
 * server, turns premium on and joins a player with the zombie craft permission; outcomes are read
 * from the grid, the inventory listing and the last SpawnerCraftEvent.
 */
package com.selvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvitro.api.event.SpawnerCraftEvent;

import java.io.File;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 17 (premium): the spawner recipes, the prepared result and the charged craft. */
class CraftingTest {
    private static final String BARS = "iron_bars iron_bars iron_bars iron_bars ";
    /**
     * Lays out a 3 by 3 grid: four iron bars, the zombie egg in the centre slot, then four more
     * bars.
     */
    private static final String ZOMBIE = "craft Alex " + BARS + "zombie_spawn_egg " + BARS;
    /**
     * Expected grid after a refused craft: every ingredient still in place, one of each.
     */
    private static final String GRID_FULL = "[grid] " + "iron_bars x1, ".repeat(4) + "zombie_spawn_egg x1, "
            + "iron_bars x1, ".repeat(3) + "iron_bars x1";
    /**
     * Expected grid after a successful single craft: all nine slots consumed.
     */
    private static final String GRID_EMPTY = "[grid] " + "air, ".repeat(8) + "air";

    @TempDir
    File dir;
    TestServer t;

    @BeforeEach
    void start() throws Exception {
        TestServer.writeConfig(dir, "global-craft-price: 0.0", "global-craft-price: 100.0");
        t = new TestServer(dir);
        t.premium();
        t.run("join Alex");
        t.ticks(1);
        t.run("perm Alex selvitro.craft.zombie");
        t.output();
    }

    @AfterEach
    void stop() { t.close(); }

    private SpawnerCraftEvent craftEvent() {
        // Forty ticks give the asynchronous craft event time to be fired before the last one is
        // read; null means none was fired.
        t.ticks(40);
        return t.last(SpawnerCraftEvent.class);
    }

    @Test
    void recipesAreRegisteredAndDiscovered() {
        NamespacedKey egg = new NamespacedKey(t.plugin, "spawner_from_egg");
        NamespacedKey mobless = new NamespacedKey(t.plugin, "spawner_mobless");
        assertNotNull(Bukkit.getRecipe(egg));
        assertNotNull(Bukkit.getRecipe(mobless));
        assertEquals(Set.of(egg, mobless), t.server.getPlayerExact("Alex").getDiscoveredRecipes());
    }

    @Test
    void craftChargesConsumesAndGivesTheTypedSpawner() {
        t.run("money Alex 250");
        String out = t.run(ZOMBIE);
        // The result slot already shows the typed spawner with its price in the lore.
        assertTrue(out.contains("[result] spawner x1 mob=zombie lore=\"Price: $100.00\""), out);
        assertTrue(out.contains(GRID_EMPTY), out);
        String inv = t.run("inv Alex");
        assertTrue(inv.contains("[inv] cursor: spawner x1 mob=zombie"), inv);
        // 250 minus the 100.0 price leaves 150.0.
        assertTrue(inv.contains("[inv] balance: 150.0"), inv);
        SpawnerCraftEvent e = craftEvent();
        assertEquals(SpawnerCraftEvent.Result.SUCCESS, e.getResult());
        assertEquals(EntityType.ZOMBIE, e.getSpawnerType());
        assertEquals(100.0, e.getCost());
        assertTrue(e.isCharged());
    }

    @Test
    void refusalsKeepGridAndBalance() {
        t.run("join Bob", "money Bob 500");
        String out = t.run(ZOMBIE.replace("Alex", "Bob"));
        assertTrue(out.contains("[to Bob] ❌ You don't have permission to craft zombie spawners!"), out);
        assertTrue(out.contains(GRID_FULL), out);
        // The permission refusal still fires a craft event, with reason missing-permission.
        assertEquals("missing-permission", craftEvent().getContext().get("reason"));

        t.run("money Alex 50");
        out = t.run(ZOMBIE);
        // With 50 against a price of 100.0 the craft is refused, the cursor stays empty and
        // nothing is charged.
        assertTrue(out.contains("[to Alex] You need $100.00 to craft 1 zombie spawner."), out);
        assertTrue(out.contains(GRID_FULL), out);
        String inv = t.run("inv Alex");
        assertTrue(inv.contains("[inv] cursor: air") && inv.contains("[inv] balance: 50.0"), inv);
        SpawnerCraftEvent e = craftEvent();
        assertEquals(SpawnerCraftEvent.Result.FAILURE, e.getResult());
        assertEquals("insufficient-funds", e.getContext().get("reason"));
        assertFalse(e.isCharged());
    }

    @Test
    void shiftClickOrdersWhatTheEggsAllow() {
        t.run("money Alex 1000");
        String bars = "iron_bars*3 ".repeat(4);
        String out = t.run("craft Alex " + bars + "zombie_spawn_egg*3 " + bars + "shift");
        assertTrue(out.contains(GRID_EMPTY), out);
        String inv = t.run("inv Alex");
        assertTrue(inv.contains("[inv] cursor: spawner x3 mob=zombie"), inv);
        // Three crafts at 100.0 each take 300 from 1000, leaving 700.0, and the event reports
        // amount 3 and cost 300.0.
        assertTrue(inv.contains("[inv] balance: 700.0"), inv);
        SpawnerCraftEvent e = craftEvent();
        assertEquals(3, e.getAmount());
        assertEquals(300.0, e.getCost());

        // With a single bar in each slot only one craft fits, so two eggs stay in the centre and
        // only 100 more is charged.
        out = t.run("craft Alex " + BARS + "zombie_spawn_egg*3 " + BARS + "shift");
        assertTrue(out.contains("[grid] " + "air, ".repeat(4) + "zombie_spawn_egg x2, " + "air, ".repeat(3) + "air"), out);
        inv = t.run("inv Alex");
        assertTrue(inv.contains("spawner x1 mob=zombie") && inv.contains("[inv] balance: 600.0"), "one set of bars: " + inv);
    }

    @Test
    void withoutEconomyProviderTheCraftIsFree() {
        t.run("money Alex 250");
        // Unregisters the economy so the craft finds no provider; it still succeeds but charges
        // nothing.
        t.server.unregister(t.server.getEconomy());
        assertTrue(t.run(ZOMBIE).contains(GRID_EMPTY));
        String inv = t.run("inv Alex");
        assertTrue(inv.contains("[inv] cursor: spawner x1 mob=zombie") && inv.contains("[inv] balance: 250.0"), inv);
        SpawnerCraftEvent e = craftEvent();
        assertEquals(SpawnerCraftEvent.Result.SUCCESS, e.getResult());
        assertEquals("no-economy-provider", e.getContext().get("reason"));
        assertFalse(e.isCharged());
    }

    @Test
    void withoutPremiumTheRecipeOutputStaysPlainAndFree() {
        // Turning premium off leaves the recipe result a plain spawner with no mob, no charge and
        // no event.
        t.plugin.getLicenseState().setPremiumUser(false);
        t.run("money Alex 250");
        String out = t.run(ZOMBIE);
        assertTrue(out.contains("[result] spawner x1\n"), out);
        String inv = t.run("inv Alex");
        assertTrue(inv.contains("[inv] cursor: spawner x1\n") && inv.contains("[inv] balance: 250.0"), inv);
        assertNull(craftEvent());
    }
}
