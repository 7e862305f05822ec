/*
 * Calls the canvas's rule methods directly through Host.call, with the player placed at known
 * spots on level 1's first map. It checks collision results, the jump's height and landing,
 * weighted drop choice and the save slot chosen for each map name. All monsters are removed once
 * for the class, so none moves the player during the checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on: collision results, the jump arc, drop choice and save slots. */
public class GameRulesTest {

    /**
     * The monster slots are cleared once for the whole class. The drop test restarts the map later
     * to get slot 3 back.
     */
    @BeforeClass
    public static void levelMode() {
        Host.levelMode();
        Host.waitForMap("m1_1");
        Object monsters = Host.get("monsters");
        for (int i = 0; i < Array.getLength(monsters); i++) {
            final int index = i;
            Host.run(() -> Array.set(monsters, index, null));
        }
    }

    /**
     * The first argument is always 0. The result is the integer that checkCollision returns for
     * the player moved by (dx, dy) at this mode and speed: 3, 1 or 0 in the cases below.
     */
    static int collision(int mode, int speed, int dx, int dy) {
        return (Integer) Host.call("checkCollision", 0, mode, speed, Host.get("player"), dx, dy);
    }

    @Test
    public void collisionResultsForGroundFloorsWallsAndAir() {
        Host.place(100, 272);
        assertEquals("solid ground holds", 3, collision(0, 1, 0, 3));
        assertEquals("ground marker under the feet", 1, collision(1, 0, 0, 5));
        assertEquals("nothing in the air", 0, collision(0, 1, 0, -40));
        // The floor at row 14 (y 224) holds from above only.
        Host.place(9 * 16, 224);
        assertEquals(1, collision(0, 1, 0, 3));
        assertEquals("rising through it from below", 0, collision(0, -5, 0, 20));
        // The two-block wall at column 30 stops a step into it.
        Host.place(30 * 16 - 7, 272);
        assertEquals(3, collision(100, 4, 4, 0));
        assertEquals(0, collision(100, 4, -4, 0));
    }

    @Test
    public void aJumpRisesAbout52PixelsAndLandsWhereItStarted() {
        Host.place(100, 272);
        Host.digit(2);
        int top = 272;
        // The loop samples the height every 5 ms while the jump state 6 lasts, keeping the
        // smallest y as the top of the arc.
        while (Host.getInt("playerState") == 6) {
            top = Math.min(top, Host.role("player", "posY"));
            Host.sleep(5);
        }
        assertTrue("rose " + (272 - top), 272 - top >= 50 && 272 - top <= 62);
        Host.waitFor(() -> Host.getInt("playerState") == 0, 3000);
        assertEquals(272, Host.role("player", "posY"));
        assertEquals(100, Host.role("player", "posX"));
    }

    @Test
    public void dropsFollowTheirWeightsAndSaveSlotsFollowTheMapName() {
        // Restarting brings back the monsters removed in levelMode, because pickDrop reads slot
        // 3's table.
        Host.restartLevelOne();
        Object monster = Array.get(Host.get("monsters"), 3);
        // dropCount counts the {kind, weight} pairs, as the map loader sets it.
        Host.setRole(monster, "dropTable", new int[]{2, 0, 4, 100});
        Host.setRole(monster, "dropCount", 2);
        for (int i = 0; i < 20; i++) {
            assertEquals("a weight of 0 is never chosen", 4, Host.call("pickDrop", 3));
        }
        // With a single pair of weight 30, kind 3 is expected about 30% of the time, so kind 0
        // should appear in roughly 140 of 200 picks. The bounds of 90 to 190 allow for chance.
        Host.setRole(monster, "dropTable", new int[]{3, 30});
        Host.setRole(monster, "dropCount", 1);
        int other = 0;
        for (int i = 0; i < 200; i++) {
            other += (Integer) Host.call("pickDrop", 3) == 0 ? 1 : 0;
        }
        assertTrue("past the weights the first kind drops", other > 90 && other < 190);
        String[] names = {"m1_1", "m2_2", "m3_3", "m1_1_1", "m1_3_2", "m1_4", "m9_9"};
        // m9_9 is expected to share slot 0 with m1_1.
        int[] slots = {0, 1, 2, 3, 5, 7, 0};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], slots[i], Host.call("mapSlot", names[i]));
        }
    }
}
