/*
 * Drives mining and placing through console lines sent to the test server, which prints tagged
 * lines such as "[drop]", "[to Alex]" and "[sound]". It also reads the SelviTro events that
 * TestServer records. Each test starts a fresh server, grants permissions, sets the held item,
 * then sets and breaks or places a spawner at 0 64 0. Events are read only after ticks have
 * advanced. reconfigure changes config text and reloads, and premium turns on the premium-only
 * sounds and commands.
 */
package com.selvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvitro.api.event.SpawnerBreakEvent;
import com.selvitro.api.event.SpawnerPlaceEvent;

import java.io.File;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 14 and 15: mining and placing spawners, and the rules they rest on. */
class MiningAndPlacingTest {
    @TempDir
    File dir;
    TestServer t;

    @BeforeEach
    void start() throws Exception {
        t = new TestServer(dir);
        // Drops the enable log, so each test's first run returns only its own output.
        t.output();
    }

    @AfterEach
    void stop() { t.close(); }

    /** Sets a spawner at 0 64 0, mines it with the held item, and returns what was printed. */
    private String mine(String player, String mob) {
        // setblock puts a fresh spawner at 0 64 0 before each break, so a test can mine several
        // times in a row; the drop shows at 0 65 0, one block up.
        return t.run("setblock 0 64 0 spawner " + mob, "break " + player + " 0 64 0");
    }

    /** The last SpawnerBreakEvent, once its 40 ticks have passed. */
    private SpawnerBreakEvent breakEvent() {
        t.ticks(40);
        // last gives the newest recorded event of that class, or null when none was caught, so
        // after several mines it reads the latest break.
        return t.last(SpawnerBreakEvent.class);
    }

    private String silkPickaxe(String player) {
        return t.run("hold " + player + " diamond_pickaxe enchant=silk_touch:1");
    }

    @Test
    void miningDropsTheSpawnerAndFiresTheEvent() {
        t.run("join Alex", "perm Alex selvitro.break.zombie");
        silkPickaxe("Alex");
        String out = mine("Alex", "zombie");
        assertTrue(out.contains("[drop] world 0 65 0 spawner x1 mob=zombie name=\"Zombie Spawner\""), out);
        assertFalse(out.contains("[sound]"), "sounds are premium");
        SpawnerBreakEvent e = breakEvent();
        assertEquals(SpawnerBreakEvent.Result.SUCCESS, e.getResult());
        assertEquals(1, e.getQuantity());
        assertEquals(EntityType.ZOMBIE, e.getSpawnerType());
        assertTrue(e.isAsynchronous());
        // The context's reason names the path the break took; the other tests check its failure
        // values.
        assertEquals("chance-roll-success", e.getContext().get("reason"));
    }

    @Test
    void placingKeepsMobAndNameAndNeedsPermission() {
        t.run("join Alex", "perm Alex selvitro.place.zombie", "hold Alex spawner mob=zombie", "place Alex 0 64 0");
        String block = t.run("block 0 64 0");
        // The placed block keeps the item's mob and gains a selvitro:spawner_name data key.
        assertTrue(block.contains("spawner mob=zombie") && block.contains("selvitro:spawner_name"), block);
        t.ticks(20);
        assertEquals(SpawnerPlaceEvent.Result.SUCCESS, t.last(SpawnerPlaceEvent.class).getResult());

        // Bob holds the same item but has no place permission, so the place is cancelled with a
        // message.
        String out = t.run("join Bob", "hold Bob spawner mob=zombie", "place Bob 1 64 0");
        assertTrue(out.contains("[to Bob] ❌ You don't have permission to place zombie spawners!"), out);
        assertTrue(out.contains("[place] cancelled"), out);
        t.ticks(20);
        SpawnerPlaceEvent e = t.last(SpawnerPlaceEvent.class);
        assertEquals(SpawnerPlaceEvent.Result.FAILURE, e.getResult());
        assertEquals("no-permission", e.getReason());
    }

    @Test
    void dropChanceFollowsGlobalAndPerMobRatesAndBonusPermissions() throws Exception {
        // Worked case: the global rate is 0, with per-mob pig 100 and zombie 0. Skeleton has no
        // per-mob entry, so the global 0 applies and nothing drops. Pig drops on its own rate of
        // 100. Zombie drops only once the bonus permission below is granted.
        t.reconfigure("global-drop-rate: 100.0", "global-drop-rate: 0.0", "per-type-drop-rate: {}", "per-type-drop-rate: {pig: 100, zombie: 0}");
        t.run("join Alex", "perm Alex selvitro.break.any");
        silkPickaxe("Alex");
        assertFalse(mine("Alex", "skeleton").contains("[drop]"));
        SpawnerBreakEvent e = breakEvent();
        assertEquals(SpawnerBreakEvent.Result.FAILURE, e.getResult());
        assertEquals("lost-chance-roll", e.getContext().get("reason"));
        assertEquals(0, e.getQuantity());

        assertTrue(mine("Alex", "pig").contains("[drop] world 0 65 0 spawner x1 mob=pig"), "per-mob 100 over global 0");
        // With the trailing 100, this permission makes zombie drop although its per-mob rate is 0.
        t.run("perm Alex selvitro.bonusdrop.zombie.100");
        assertTrue(mine("Alex", "zombie").contains("[drop] world 0 65 0 spawner x1 mob=zombie"), "bonus over per-mob 0");
    }

    @Test
    void toolEnchantmentAndPermissionAreRequired() {
        // Dirt is not an allowed tool, so the break gives no drop and the reason tool-not-allowed.
        t.run("join Alex", "perm Alex selvitro.break.zombie", "hold Alex dirt");
        assertFalse(mine("Alex", "zombie").contains("[drop]"));
        assertEquals("tool-not-allowed", breakEvent().getContext().get("reason"));

        // A pickaxe with only efficiency passes the tool check but lacks an eligible enchantment.
        t.run("hold Alex diamond_pickaxe enchant=efficiency:5");
        assertFalse(mine("Alex", "zombie").contains("[drop]"));
        assertEquals("missing-eligible-enchantments", breakEvent().getContext().get("reason"));

        t.run("join Bob");
        silkPickaxe("Bob");
        String out = mine("Bob", "zombie");
        // Without the break permission the break itself is cancelled, so the spawner stays in
        // place.
        assertTrue(out.contains("[break] cancelled") && !out.contains("[drop]"), out);
        assertTrue(out.contains("[to Bob] ❌ You don't have permission to mine zombie spawners!"), out);
        assertTrue(t.run("block 0 64 0").contains("spawner mob=zombie"));
        SpawnerBreakEvent e = breakEvent();
        assertEquals(SpawnerBreakEvent.Result.FAILURE, e.getResult());
        assertEquals("missing-permission", e.getContext().get("reason"));
    }

    @Test
    void alreadyMinedTagPassesThroughPlacingAndWithholdsXp() throws Exception {
        t.reconfigure("xp-on-success: 0", "xp-on-success: 5", "xp-only-natural-spawners: false", "xp-only-natural-spawners: true");
        t.run("join Alex", "perm Alex selvitro.break.zombie", "perm Alex selvitro.place.zombie");
        silkPickaxe("Alex");
        String out = mine("Alex", "zombie");
        assertTrue(out.contains("mob=zombie name=\"Zombie Spawner\" data=[selvitro:already_mined]"), out);
        // The first break is of a spawner made by setblock, which counts as natural and gives the
        // 5 XP.
        assertTrue(out.contains("[xp] 5"), "a natural spawner gives XP");

        // The dropped item lies on the ground; hold one like it.
        t.run("hold Alex spawner mob=zombie");
        ItemStack hand = t.server.getPlayerExact("Alex").getInventory().getItemInMainHand();
        ItemMeta meta = hand.getItemMeta();
        // Setting the byte 1 under selvitro:already_mined gives the held item the same tag the
        // drop carried.
        meta.getPersistentDataContainer().set(NamespacedKey.fromString("selvitro:already_mined"), PersistentDataType.BYTE, (byte) 1);
        hand.setItemMeta(meta);
        t.run("place Alex 0 64 0");
        assertTrue(t.run("block 0 64 0").contains("selvitro:already_mined"));
        t.ticks(20);
        assertTrue(t.last(SpawnerPlaceEvent.class).isTagApplied());

        silkPickaxe("Alex");
        out = t.run("break Alex 0 64 0");
        assertTrue(out.contains("data=[selvitro:already_mined]"), out);
        // The placed block now carries the tag, so the second break gives no XP, and its drop
        // keeps the tag.
        assertFalse(out.contains("[xp]"), out);
    }

    @Test
    void premiumMiningPlaysSoundsAndRunsCommandsAfterTheirDelay() throws Exception {
        t.reconfigure("commands-on-success: []", "commands-on-success: [\"say {player} got a {mob} spawner\", \"say {success-status}\"]");
        // Premium is set after reconfigure; the sounds and commands below need it.
        t.premium();
        t.run("join Alex", "join Bob world_nether", "perm Alex selvitro.break.zombie");
        silkPickaxe("Alex");
        String out = mine("Alex", "zombie");
        // Bob, in world_nether, hears the level-up sound as well as Alex.
        assertTrue(out.contains("[sound] Alex entity.player.levelup 0.2") && out.contains("[sound] Bob entity.player.levelup 0.2"), out);
        assertFalse(out.contains("[command]"), out);
        // Command timing: the first command runs at tick 1, ticks 2 to 4 run nothing, and the
        // second runs at tick 5 with {success-status} filled as "successfully mined".
        t.ticks(1);
        assertTrue(t.output().contains("[command] say Alex got a zombie spawner"));
        t.ticks(3);
        assertFalse(t.output().contains("[command]"));
        t.ticks(1);
        assertTrue(t.output().contains("[command] say successfully mined"));
    }

    @Test
    void disabledWorldDropsNothingAndItsCommandsStayPremium() throws Exception {
        t.reconfigure("disabled-worlds: []", "disabled-worlds: [world]", "commands-on-any: []", "commands-on-any: [\"say any {mob}\"]");
        t.run("join Alex", "perm Alex selvitro.break.zombie");
        silkPickaxe("Alex");
        assertFalse(mine("Alex", "zombie").contains("[drop]"));
        t.ticks(40);
        // commands-on-any is set, yet without premium nothing runs.
        assertFalse(t.output().contains("[command]"), "commands are premium");
        assertEquals("world-disabled", t.last(SpawnerBreakEvent.class).getContext().get("reason"));
        t.premium();
        // With premium, a break in the disabled world still runs commands-on-any one tick later.
        mine("Alex", "zombie");
        t.ticks(1);
        assertTrue(t.output().contains("[command] say any zombie"));
    }
}
