/*
 * Opens Level Mode once, checks the stage's opening curtain and title, then removes every monster
 * so the moves can be measured alone. Each test waits for the player to stand idle on the ground
 * at y 272 before and after its moves. It then checks the playerState and action values each key
 * is expected to produce, and the distances the moves cover. Helpers read the player's live
 * position through Host.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level Mode's start and the player's moves, on level 1's first map with its monsters taken out. */
public class LevelMoveTest {

    static int x() {
        return Host.role("player", "posX");
    }

    static int y() {
        return Host.role("player", "posY");
    }

    /**
     * Idle means playerState 0 with the feet at y 272, the ground of this map.
     */
    static void idle() {
        Host.waitFor(() -> Host.getInt("playerState") == 0 && y() == 272, 4000);
    }

    @BeforeClass
    public static void levelMode() {
        Host.levelMode();
        // Right after Level Mode opens, the game screen 3 is up with gameState 0. The state
        // changes to 1 once the curtain has run, and curtain then reads 104.
        assertEquals(3, Host.getInt("screenId"));
        assertEquals(0, Host.getInt("gameState"));
        assertEquals("m1_1", Host.get("mapName"));
        Host.waitFor(() -> Host.getInt("gameState") == 1, 4000);
        assertEquals(104, Host.getInt("curtain"));
        Host.waitFor(() -> Host.get("stageImage") != null, 500);
        Object monsters = Host.get("monsters");
        for (int i = 0; i < Array.getLength(monsters); i++) {
            final int index = i;
            Host.run(() -> Array.set(monsters, index, null));
        }
    }

    @Test
    public void theCurtainOpensOnTheStageTitleWithThePlayerOnTheGround() {
        assertEquals(1, Host.getInt("levelType"));
        assertEquals(1, Host.getInt("stageIndex"));
        assertEquals(Host.getInt("startX"), 32);
        assertEquals(Host.getInt("startY"), 272);
        idle();
    }

    @Test
    public void walkingAndRushingMoveTheCameraAlong() {
        idle();
        Host.hold(Host.RIGHT);
        // Holding RIGHT gives playerState 1. Releasing it returns to 0.
        assertEquals(1, Host.getInt("playerState"));
        Host.waitFor(() -> x() > 200, 2000);
        Host.release(Host.RIGHT);
        assertEquals(0, Host.getInt("playerState"));
        // The map's offsetX goes below 0 once the camera has scrolled right.
        assertTrue("the camera follows", (Integer) Host.get(Host.get("map"), "offsetX") < 0);
        // The pause lets the earlier tap's window pass, so the two LEFT presses that follow count
        // as a double tap and not as part of the walk.
        Host.sleep(400);
        Host.hold(Host.LEFT);
        Host.release(Host.LEFT);
        Host.hold(Host.LEFT);
        assertEquals("a double tap rushes", 2, Host.getInt("playerState"));
        assertEquals(4, Host.role("player", "action"));
        assertEquals(1, Host.role("player", "facing"));
        Host.release(Host.LEFT);
        int before = x();
        Host.sleep(200);
        // The rush carries the player more than 20 px in 200 ms after the key is released.
        assertTrue(x() < before - 20);
        idle();
    }

    @Test
    public void theThreeJumpsRiseAndLand() {
        idle();
        int startX = x();
        // Keys 2, 3 and 1 start the straight, right and left jumps, each expected to land back at
        // y 272.
        Host.digit(2);
        assertEquals(6, Host.getInt("playerState"));
        Host.waitFor(() -> y() < 272 - 40, 2000);
        idle();
        assertEquals("straight up", startX, x());
        Host.digit(3);
        Host.waitFor(() -> y() < 240, 2000);
        idle();
        assertTrue("up and right", x() > startX + 30);
        int right = x();
        Host.digit(1);
        idle();
        assertTrue("up and left", x() < right - 30);
    }

    @Test
    public void downAndStone() {
        idle();
        int magic = Host.getInt("playerMagic");
        // The key code for 8 is the character '8'. The first press crouches (state 3, action 2),
        // and a second press turns to stone, costing 10 magic.
        Host.hold(8 + '0');
        assertEquals(3, Host.getInt("playerState"));
        assertEquals(2, Host.role("player", "action"));
        Host.release(8 + '0');
        assertEquals(0, Host.getInt("playerState"));
        Host.hold(8 + '0');
        assertEquals("8 twice turns to stone", 4, Host.getInt("playerState"));
        Host.release(8 + '0');
        assertEquals(14, Host.role("player", "action"));
        assertEquals(magic - 10, Host.getInt("playerMagic"));
        Host.waitFor(() -> Host.getInt("playerState") == 0, 3000);
        // In the air, 8 turns to stone and drops: the landing is the stone attack.
        Host.digit(2);
        Host.waitFor(() -> y() < 250, 1000);
        Host.digit(8);
        assertEquals(10, Host.getInt("playerState"));
        // The stone drop goes from state 10 to 12 on landing. The landing's attack power is then
        // expected to reach 20.
        Host.waitFor(() -> Host.getInt("playerState") == 12, 2000);
        assertEquals(15, Host.role("player", "action"));
        assertEquals(272, y());
        Host.waitFor(() -> Host.getInt("attackPower") == 20, 500);
        idle();
    }

    @Test
    public void theAttackComboJumpAttackAndRushAttack() {
        idle();
        Host.digit(5);
        assertEquals(14, Host.getInt("playerState"));
        assertEquals(7, Host.role("player", "action"));
        // Two more taps of 5 carry the combo through actions 8 and 9.
        Host.digit(5);
        Host.digit(5);
        Host.waitFor(() -> Host.role("player", "action") == 8, 1000);
        Host.waitFor(() -> Host.role("player", "action") == 9, 1000);
        idle();
        Host.digit(2);
        Host.digit(5);
        assertEquals("jump attack", 11, Host.role("player", "action"));
        idle();
        // A double tap of RIGHT held down, followed by 5, gives the rush attack.
        Host.hold(Host.RIGHT);
        Host.release(Host.RIGHT);
        Host.hold(Host.RIGHT);
        Host.digit(5);
        assertEquals("rush attack", 13, Host.getInt("playerState"));
        assertEquals(10, Host.role("player", "action"));
        Host.release(Host.RIGHT);
        idle();
    }

    @Test
    public void fallingBelowTheMapCosts20BloodAndRespawns() {
        idle();
        Object player = Host.get("player");
        // 20 × 16 + 8 = 328 is the middle of column 20, over the pit. From y 260 the player falls
        // below the map and loses 20 blood (100 → 80) before respawning at startX.
        Host.setRole(player, "posX", 20 * 16 + 8);
        Host.setRole(player, "posY", 260);
        Host.waitFor(() -> Host.getInt("playerBlood") == 80, 3000);
        assertEquals(Host.getInt("startX"), x());
        idle();
    }
}
