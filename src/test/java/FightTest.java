/*
 * Exercises combat on level 1's first map through Host. It places the player beside a monster,
 * provokes or swings, then polls the game's fields until the expected change appears. Each test
 * restarts the map, so values left by one test do not carry into the next. Monsters are reached by
 * spawn slot with Host.monster, and field changes go through the event thread between frames.
 * Drops are followed through the shared itemData rows, whose column 2 holds the item kind and
 * column 5 a state value the test waits on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fighting, items and magic on level 1's first map. Its monsters, in spawn order: 0 a chaser
 * (type 9), 1 a walker (type 2), 2 a contact fighter (type 5), 3 a standing type 10, 4 the gate.
 */
public class FightTest {

    @BeforeClass
    public static void levelMode() {
        Host.levelMode();
    }

    /** Each test starts on a fresh first map, as Level Mode starts it. */
    @Before
    public void freshMap() {
        Host.restartLevelOne();
    }

    @Test
    public void monstersWanderNoticeApproachAndAttackByTheirType() {
        Object walker = Host.monster(1);
        // This puts the player 100 px left of the walker, beyond the range used below, so the
        // first wait only sees it wander. x0 is read after placing, so the wait measures the
        // walker's own movement.
        Host.place(Host.of(walker, "posX") - 100, 272);
        int x0 = Host.of(walker, "posX");
        Host.waitFor(() -> Host.of(walker, "posX") != x0, 2000);
        // The walker, turned toward the player within its range, notices, attacks, knocks back
        // and takes blood.
        Host.place(Host.of(walker, "posX") - 30, 272);
        int blood = Host.getInt("playerBlood");
        // Facing 0 is the value provoke also sets to make a monster turn toward a player on its
        // left.
        Host.setRole(walker, "facing", 0);
        Host.waitFor(() -> (Boolean) Host.get(walker, "alerted"), 1000);
        // The test pairs playerState 19 with the knockback flag checked next.
        Host.waitFor(() -> Host.getInt("playerState") == 19, 3000);
        assertTrue((Boolean) Host.get("pushBack"));
        Host.waitFor(() -> Host.getInt("playerBlood") < blood, 1000);
        // The chaser flies toward the player once within its range.
        Object chaser = Host.monster(0);
        // At 50 px the chaser is within range, and it must move more than 5 px toward lower x
        // within 2 s. It reports facing 0 while doing so.
        Host.place(Host.of(chaser, "posX") - 50, 272);
        int chaserX = Host.of(chaser, "posX");
        Host.waitFor(() -> Host.of(chaser, "posX") < chaserX - 5, 2000);
        assertEquals(0, Host.of(chaser, "facing"));
    }

    /** Puts the player 30 px left of the monster, which turns to face it, and waits for its attack. */
    static void provoke(Object monster, int groundY) {
        // The 3 s wait covers the delay between the monster noticing the player and starting its
        // attack.
        Host.place(Host.of(monster, "posX") - 30, groundY);
        Host.setRole(monster, "facing", 0);
        Host.waitFor(() -> (Boolean) Host.get(monster, "attacking"), 3000);
    }

    @Test
    public void typedAttacksShootPoisonAndShakeTheScreen() {
        // Level 2's type 17 throws a projectile whose hit poisons: blood drains.
        Host.call("startLevel", 2, 1, 14, 2, "null", "m2_1", "g2");
        Host.waitFor(() -> Host.getInt("gameState") == 1 && "m2_1".equals(Host.get("mapName")), 5000);
        Object thrower = Host.monster(2);
        assertEquals(17, Host.of(thrower, "type"));
        // The ground on this map is at y 224 rather than 272.
        provoke(thrower, 224);
        Host.waitFor(() -> Host.of(thrower, "phase") == 1, 2000);
        // Blood starts at 100 on a fresh level, so any drop shows the poison or hit has landed.
        Host.waitFor(() -> Host.getInt("playerBlood") < 100, 3000);
        // Level 3's type 8 shakes the screen while it attacks.
        Host.call("startLevel", 3, 1, 8, 1, "bm3", "m3_1", "g3");
        Host.waitFor(() -> Host.getInt("gameState") == 1 && "m3_1".equals(Host.get("mapName")), 5000);
        Object shaker = Host.monster(0);
        assertEquals(8, Host.of(shaker, "type"));
        // On level 3's map the ground is at y 128.
        provoke(shaker, 128);
        Host.waitFor(() -> Host.getInt("shakeOffset") != 0, 2000);
    }

    @Test
    public void hitsCostHpAndScoreAndAKillPlaysItsDeathAndDrops() {
        Object standing = Host.monster(3);
        // With hp set to 60, one swing is expected to take exactly 10, leaving 50.
        Host.setRole(standing, "hp", 60);
        Host.place(Host.of(standing, "posX") - 20, 272);
        int score = Host.getInt("score");
        Host.swing();
        Host.waitFor(() -> Host.of(standing, "hp") == 50, 1000);
        // sync lets the event thread finish the hit's handling, so the score read next includes
        // it. Each hit is expected to add 100.
        Host.sync();
        assertEquals(score + 100, Host.getInt("score"));
        assertTrue("one hit per swing", (Boolean) Host.get(standing, "hit"));
        // Setting hp to 10 means the next 10-point hit brings it to 0, which kills it.
        Host.setRole(standing, "hp", 10);
        Host.swing();
        Host.waitFor(() -> Host.of(standing, "hp") <= 0, 1000);
        Host.sync();
        assertTrue((Boolean) Host.get(standing, "dying"));
        // Item slot 0 gets the first drop after the restart. itemData row 0, column 2 is its kind,
        // and 5 is the scroll, which is the default case in the next test.
        Object item = Array.get(Host.get("items"), 0);
        assertNotNull("its table drops the scroll", item);
        assertEquals(5, ((int[][]) Host.get("itemData"))[0][2]);
        Host.waitFor(() -> !(Boolean) Host.get(standing, "dying"), 3000);
        assertFalse("type 10 stays after its death", (Boolean) Host.get(standing, "removed"));
        // A type 2 is removed once its death has played.
        Object walker = Host.monster(1);
        Host.setRole(walker, "hp", 1);
        Host.place(Host.of(walker, "posX") - 20, 272);
        // Facing 1 here, unlike the 0 used by provoke, and the walker is still expected to be hit
        // and removed from its slot.
        Host.setRole(walker, "facing", 1);
        Host.swing();
        Host.waitFor(() -> Host.monster(1) == null, 3000);
    }

    @Test
    public void eachItemKindDoesWhatItsPickupSays() {
        Object standing = Host.monster(3);
        // The itemData array is read once. Its rows are updated in place by the game, so the waits
        // below see live values.
        int[][] data = (int[][]) Host.get("itemData");
        // The others are taken out, so that none of them knocks the player about.
        for (int i = 0; i < 3; i++) {
            final int index = i;
            // Slots 0 to 2 are cleared, which leaves slot 3, the standing type 10, and slot 4, the
            // gate.
            Host.run(() -> Array.set(Host.get("monsters"), index, null));
        }
        for (int kind = 0; kind <= 5; kind++) {
            // A single {kind, weight} pair with weight 100 is expected to make the kill drop that
            // kind every time.
            Host.setRole(standing, "dropTable", new int[]{kind, 100});
            Host.setRole(standing, "dropCount", 1);
            // The dying flag is cleared and hp set to 1, so the same monster can be killed again
            // by one swing in each round.
            Host.setRole(standing, "dying", false);
            Host.setRole(standing, "hp", 1);
            // Blood and magic are set to 50, so each pickup's effect is a plain sum: kind 2 gives
            // 50 + 30 = 80 blood, kind 3 fills blood to 100, and kind 4 gives 80 magic.
            Host.set("playerBlood", 50);
            Host.set("playerMagic", 50);
            int score = Host.getInt("score");
            int lives = Host.getInt("lives");
            Host.place(Host.of(standing, "posX") - 20, 272);
            Host.swing();
            Host.waitFor(() -> Host.of(standing, "hp") <= 0, 1000);
            Host.sync();
            int slot = 0;
            // The loop scans for the live item of this kind. Column 5 must be non-zero, so an
            // entry left over from the previous round is skipped.
            while (Array.get(Host.get("items"), slot) == null || data[slot][2] != kind || data[slot][5] == 0) {
                slot++;
            }
            final int s = slot;
            // The test waits for column 5 to reach 2, then moves the player onto the item. Column
            // 5 leaving 2 marks the pickup.
            Host.waitFor(() -> data[s][5] == 2, 2000);
            Host.setRole(Host.get("player"), "posX", Host.of(Array.get(Host.get("items"), slot), "posX"));
            Host.waitFor(() -> data[s][5] != 2, 1000);
            Host.sync();
            switch (kind) {
                case 0:
                    // 100 comes from the killing hit and 200 from the item itself.
                    assertEquals(score + 100 + 200, Host.getInt("score"));
                    break;
                case 1:
                    assertEquals(lives + 1, Host.getInt("lives"));
                    break;
                case 2:
                    assertEquals(80, Host.getInt("playerBlood"));
                    break;
                case 3:
                    assertEquals(100, Host.getInt("playerBlood"));
                    break;
                case 4:
                    assertEquals(80, Host.getInt("playerMagic"));
                    break;
                default:
                    // The scroll: the shifu appears and teaches this stage's magic, fire.
                    Host.waitFor(() -> (Boolean) Host.get("fireFlag"), 500);
                    assertEquals(6, Host.getInt("gameState"));
                    assertEquals("Magic Fire", Host.get("learnedMagic"));
                    Host.waitFor(() -> Host.getInt("learnState") == 1, 3000);
                    assertNotNull(Host.get("shifu"));
                    // Pressing 5 advances the teaching while learnState stays 1. After that the
                    // game is expected to return to play, state 1.
                    while (Host.getInt("learnState") == 1) {
                        Host.digit(5);
                    }
                    Host.waitFor(() -> Host.getInt("gameState") == 1, 5000);
            }
            // The slot must empty before the next round, so the scan cannot find this item again.
            Host.waitFor(() -> Array.get(Host.get("items"), s) == null, 2000);
        }
    }

    @Test
    public void magicOnceLearnedCostsMagicAndComesBackWithBloodEveryTenSeconds() {
        Host.place(100, 272);
        // With fireFlag off, pressing 0 must leave magic at 100.
        Host.set("fireFlag", false);
        Host.set("playerMagic", 100);
        Host.digit(0);
        assertEquals("no fire before it is learned", 100, Host.getInt("playerMagic"));
        Host.set("fireFlag", true);
        Host.set("hasOfferMagic", true);
        Host.set("freezeFlag", true);
        Host.digit(0);
        // Fire costs 40 (100 → 60). The 7 and 9 casts below cost 30 each: 60 → 30 → 0.
        assertEquals(60, Host.getInt("playerMagic"));
        assertEquals(13, Host.role("player", "action"));
        Host.waitFor(() -> Host.getInt("playerState") == 0, 2000);
        Host.digit(7);
        assertEquals(30, Host.getInt("playerMagic"));
        assertTrue((Boolean) Host.get("offeringActive"));
        Host.digit(9);
        assertEquals(0, Host.getInt("playerMagic"));
        assertTrue((Boolean) Host.get("flyingItemActive"));
        Host.waitFor(() -> !(Boolean) Host.get("flyingItemActive"), 2000);
        // With magic at 0, pressing 9 is expected not to start the flying item.
        Host.digit(9);
        assertFalse("no freeze without magic", (Boolean) Host.get("flyingItemActive"));
        // Timer 13 restores 2 blood and 10 magic when it ends.
        Host.set("playerBlood", 50);
        // Expiring timer 13 at once runs its end now instead of after its full period. Blood 50
        // becomes 52, and magic 0 becomes 10.
        Host.expire(13);
        Host.waitFor(() -> Host.getInt("playerBlood") == 52, 1000);
        assertEquals(10, Host.getInt("playerMagic"));
        assertNotNull("the status bar is drawn", Host.get("bloodImage"));
        assertNotNull(Host.get("numExpImage"));
        assertNotNull(Host.get("numLevelImage"));
    }
}
