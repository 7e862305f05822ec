/*
 * Runs level-wide flows on a map restarted before each test: the fall into level 1's pit that
 * costs a life, the game-over screen, moves through the pause menu and its sub-screens, and the
 * music track each level starts. It drives keys through Host and checks screenId and the music
 * player's state. Tests that return to the main menu press 5 at the end, reopening Level Mode so
 * the next restart finds play running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Death and game over, the pause menu, and the music of each level. */
public class LevelScreensTest {

    @BeforeClass
    public static void levelMode() {
        Host.levelMode();
    }

    @Before
    public void freshLevel() {
        Host.restartLevelOne();
    }

    /** Drops the player into level 1's pit with the blood given. */
    static void fallWith(int blood) {
        // Placing the player first clears any knockback or death state. The jump to the pit then
        // starts from rest.
        Host.place(32, 272);
        Host.set("playerBlood", blood);
        Host.setRole(Host.get("player"), "posX", 20 * 16 + 8);
        Host.setRole(Host.get("player"), "posY", 260);
    }

    @Test
    public void aDeathCostsALifeAndTheLastOneEndsTheGame() {
        Host.set("lives", 2);
        // Falling costs 20, so 20 blood reaches 0. This starts the death, state 20 with action 19,
        // and costs one of the 2 lives. Blood then refills to 100.
        fallWith(20);
        Host.waitFor(() -> Host.getInt("playerState") == 20, 3000);
        assertEquals(19, Host.role("player", "action"));
        Host.waitFor(() -> Host.getInt("lives") == 1, 5000);
        assertEquals(100, Host.getInt("playerBlood"));
        assertEquals(3, Host.getInt("screenId"));
        Host.waitFor(() -> Host.getInt("playerState") == 0, 3000);
        // With one life left, this death ends the game: screen 12, then the main menu on screen 2.
        fallWith(10);
        Host.waitScreen(12, 8000);
        Host.waitFor(() -> Host.get("stageImage") != null, 3000);
        Host.waitScreen(2, 6000);
        Host.digit(5);
    }

    @Test
    public void thePauseMenuResumesAndOpensHelpSettingsAndTheMainMenu() {
        // Opening the pause menu is expected to release the music player, leaving musicPlayer
        // null.
        Host.press(Host.SOFT_LEFT);
        assertEquals(14, Host.getInt("screenId"));
        assertNull("the music stops", Host.get("musicPlayer"));
        Host.digit(5);
        assertEquals("resume", 3, Host.getInt("screenId"));
        Host.press(Host.SOFT_LEFT);
        Host.press(Host.DOWN);
        Host.digit(5);
        assertEquals(4, Host.getInt("screenId"));
        Host.digit(5);
        assertEquals(1, Host.getInt("helpSection"));
        Host.press(Host.SOFT_RIGHT);
        Host.press(Host.SOFT_RIGHT);
        assertEquals("back from help is the pause menu", 14, Host.getInt("screenId"));
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.digit(5);
        assertEquals(10, Host.getInt("screenId"));
        Host.press(Host.SOFT_RIGHT);
        assertEquals("back from settings is the pause menu", 14, Host.getInt("screenId"));
        Host.press(Host.UP);
        Host.digit(5);
        assertEquals(2, Host.getInt("screenId"));
        Host.digit(5);
    }

    static void assertTrack(String track) {
        Host.waitFor(() -> Host.get("musicPlayer") != null, 3000);
        assertEquals(track, Host.get("musicName"));
        // Player.STARTED is the standard MMAPI state of a player that is playing.
        assertEquals(Player.STARTED, ((Player) Host.get("musicPlayer")).getState());
    }

    @Test
    public void theMusicFollowsTheLevel() {
        assertTrack("road");
        // Levels 2 and 3 start from their scenes through the loading screen, level 4 from level
        // 3's boss talk.
        Host.set("frameCounter", 20);
        Host.call("changeScreen", 18);
        Host.waitForMap("m2_1");
        assertTrack("hole");
        Host.set("frameCounter", 21);
        Host.call("changeScreen", 18);
        Host.waitForMap("m3_1");
        assertTrack("di");
        BossTest.openStage(3, 8, "m3_3", "b3");
        BossTest.defeat();
        Host.waitFor(() -> Host.getInt("gameState") == 2, 5000);
        // After the defeat the game is in the talk state 2. SOFT_RIGHT is expected to lead on to
        // level 4's first map.
        Host.press(Host.SOFT_RIGHT);
        Host.waitForMap("m4_1");
        assertTrack("air");
    }
}
