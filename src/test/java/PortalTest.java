/*
 * Checks that portals carry the player between the maps of a level. The game is put in level mode
 * once for the class, and each test restarts level 1 so that the monsters, items and flags start
 * fresh. On level 1, pressing up at the gate tile, 38 × 16 px, only brings the shifu until
 * fireFlag is set; after that it passes to m1_2. Going back, the dropped item and a monster's hp
 * are kept. On level 3, walking right into the portal is enough to move on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PortalTest {

    @BeforeClass
    public static void levelMode() {
        Host.levelMode();
    }

    @Before
    public void freshLevel() {
        Host.restartLevelOne();
    }

    @Test
    public void levelOnePortalsNeedTheGateAndTheStageMagicAndKeepItemsAndHp() {
        // Without fire, up beside the gate brings the shifu with nothing to teach.
        Host.place(38 * 16, 272);
        // Without fireFlag, up at the gate enters gameState 6 with nothing in learnedMagic, and
        // the talk is read with 5 until play resumes on m1_1.
        Host.digit(2);
        assertEquals(6, Host.getInt("gameState"));
        assertEquals("", Host.get("learnedMagic"));
        Host.waitFor(() -> Host.getInt("learnState") == 1, 3000);
        while (Host.getInt("learnState") == 1) {
            Host.digit(5);
        }
        Host.waitFor(() -> Host.getInt("gameState") == 1, 5000);
        assertEquals("m1_1", Host.get("mapName"));
        // A dropped item and a wounded type 10 stay with the map.
        Object standing = Host.monster(3);
        // Sets a value of 25 that can be checked on this monster after the round trip.
        Host.setRole(standing, "hp", 25);
        Object walker = Host.monster(1);
        // With hp 1, a single swing kills the walker and drops an item into slot 0.
        Host.setRole(walker, "hp", 1);
        Host.place(Host.of(walker, "posX") - 20, 272);
        Host.setRole(walker, "facing", 1);
        Host.swing();
        Host.waitFor(() -> Array.get(Host.get("items"), 0) != null, 2000);
        int[][] data = (int[][]) Host.get("itemData");
        // The item's position and kind are recorded only once column 5 of its data row reaches 2.
        Host.waitFor(() -> data[0][5] == 2, 2000);
        int itemX = Host.of(Array.get(Host.get("items"), 0), "posX");
        int kind = data[0][2];
        // With fire, the gate opens and the portal leads to stage 2.
        Host.set("fireFlag", true);
        Host.place(38 * 16, 272);
        Host.digit(2);
        Host.waitScreen(18, 2000);
        Host.waitForMap("m1_2");
        assertEquals(2, Host.getInt("stageIndex"));
        // Stage 2 opens with the player at x 64 and an empty item slot 0.
        assertEquals(64, Host.role("player", "posX"));
        assertSame(null, Array.get(Host.get("items"), 0));
        // Back through stage 2's first gate: the item and the hp are back.
        Host.place(16, 272);
        Host.digit(2);
        Host.waitScreen(18, 2000);
        Host.waitForMap("m1_1");
        // Stage 2's first gate, at x 16, leads back to m1_1 with the player at 35 × 16 = 560.
        assertEquals(35 * 16, Host.role("player", "posX"));
        Object item = Array.get(Host.get("items"), 0);
        assertNotNull(item);
        assertEquals(itemX, Host.of(item, "posX"));
        assertEquals(kind, data[0][2]);
        assertEquals(25, Host.of(Host.monster(3), "hp"));
    }

    @Test
    public void levelThreePortalsTakeThePlayerOnByWalkingIn() {
        Host.call("startLevel", 3, 1, 8, 1, "bm3", "m3_1", "g3");
        Host.waitForMap("m3_1");
        Host.place(37 * 16, 128);
        // Holding right from tile 37 reaches the loading screen, 18, without any up press.
        Host.hold(Host.RIGHT);
        Host.waitFor(() -> Host.getInt("screenId") == 18, 3000);
        Host.release(Host.RIGHT);
        Host.waitForMap("m3_3");
        assertTrue((Boolean) Host.get("isBossLevel"));
        assertEquals("a boss stage opens with its talk", 2, Host.getInt("gameState"));
        assertEquals(3, Host.getInt("stageIndex"));
    }
}
