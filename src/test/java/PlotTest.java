import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Plot Mode: the story, the cutscenes, the training tutorial and their music. */
public class PlotTest {

    /** Reads the open talk through with 5. */
    static void readTalk() {
        // Each 5 moves the talk on, and the loop ends when gameState leaves 2. press syncs, so
        // each read sees the key already handled.
        while (Host.getInt("gameState") == 2) {
            Host.digit(5);
        }
    }

    /** Opens the screen as the game does, through the loading screen. */
    static void open(int screen) {
        // The loading screen, 18, takes the screen to open from frameCounter.
        Host.set("frameCounter", screen);
        Host.call("changeScreen", 18);
    }

    /** Waits for the scene to open (in play or in its first talk) after the loading screen. */
    static void waitScene(int screen) {
        // gameState 0 is the curtain before play; any other value means the scene has opened. The
        // wait is up to 8 s.
        Host.waitFor(() -> Host.getInt("screenId") == screen && Host.getInt("gameState") != 0, 8000);
    }

    @BeforeClass
    public static void plotMode() {
        Host.start();
        Host.waitScreen(2, 10000);
        // Down and then 5 picks the menu's second entry, Plot Mode.
        Host.press(Host.DOWN);
        Host.digit(5);
    }

    @Test
    public void theStorySlidesInScrollsItsCreditsAndOpensTheIntroOrSkipsToIt() {
        open(8);
        Host.waitScreen(8, 3000);
        assertTrack("pass");
        int x = Host.getInt("startImageX");
        Host.waitFor(() -> Host.getInt("startImageX") < x - 10, 2000);
        // startImageX slides left until it is at 42 or less.
        Host.waitFor(() -> Host.getInt("startImageX") <= 42, 8000);
        int credits = Host.getInt("creditsY");
        Host.waitFor(() -> Host.getInt("creditsY") < credits - 10, 2000);
        assertTrue("the bubbles drift", ((int[][]) Host.get("bubbles"))[0][0] > 0);
        // With no key pressed, the story moves on by itself to the loading screen and then to
        // scene 5.
        Host.waitScreen(18, 10000);
        waitScene(5);
        // Opened again, the right soft key skips it.
        open(8);
        Host.waitScreen(8, 3000);
        Host.press(Host.SOFT_RIGHT);
        // The skip goes straight to the loading screen, with no wait.
        assertEquals(18, Host.getInt("screenId"));
        waitScene(5);
    }

    static void assertTrack(String track) {
        Host.waitFor(() -> Host.get("musicPlayer") != null, 3000);
        assertEquals(track, Host.get("musicName"));
    }

    @Test
    public void cutscenesWalkToEachStopTalkThereAndLeadToTheNextScene() {
        open(5);
        waitScene(5);
        assertTrack("road");
        // Monster 0 leads the scene. It walks right, and its talk opens once it is at 250 or more.
        Object lead = Host.monster(0);
        int x = Host.of(lead, "posX");
        Host.waitFor(() -> Host.of(lead, "posX") > x + 20, 2000);
        Host.waitFor(() -> Host.getInt("gameState") == 2, 6000);
        assertTrue(Host.of(lead, "posX") >= 250);
        readTalk();
        Host.waitFor(() -> Host.of(lead, "posX") > 260, 2000);
        // After the last stop the escape scene follows: its second stop has a talk of its own.
        waitScene(6);
        Host.waitFor(() -> Host.getInt("gameState") == 2, 8000);
        readTalk();
        // stageStep 2 is the escape scene's second stop, which has a talk of its own.
        Host.waitFor(() -> Host.getInt("gameState") == 2 && Host.getInt("stageStep") == 2, 4000);
        readTalk();
        waitScene(7);
        // The training-end scene: the monkey walks on to its talk; then the shifu scene, level 1.
        open(9);
        waitScene(9);
        Host.waitFor(() -> Host.getInt("gameState") == 2, 8000);
        // The monkey is past x 420 when its talk opens.
        assertTrue(Host.role("player", "posX") > 420);
        readTalk();
        waitScene(13);
        assertEquals("the shifu scene opens on its talk", 2, Host.getInt("gameState"));
        readTalk();
        Host.waitFor(() -> Host.getInt("screenId") == 3 && "m1_1".equals(Host.get("mapName")), 10000);
        // The right soft key ends a scene at once.
        open(6);
        waitScene(6);
        Host.press(Host.SOFT_RIGHT);
        Host.waitScreen(18, 1000);
        waitScene(7);
    }

    /** Opens training and reads its opening talk once the monkey has walked to the trainer. */
    static void openTraining() {
        open(7);
        Host.waitFor(() -> Host.getInt("screenId") == 7 && Host.get("stageImage") != null, 4000);
        Host.waitFor(() -> Host.getInt("gameState") == 2, 8000);
        readTalk();
    }

    /** Reads the tip shown, makes the move, and waits for the next tip. */
    static void practise(int step, Runnable move) {
        // A tip shows as gameState 5 with tutorialStep equal to step; 5 reads it through.
        Host.waitFor(() -> Host.getInt("gameState") == 5 && Host.getInt("tutorialStep") == step, 2000);
        while (Host.getInt("gameState") == 5) {
            Host.digit(5);
        }
        Host.waitFor(() -> Host.getInt("playerState") == 0 || Host.getInt("playerState") == 5, 3000);
        move.run();
        // Either bossMusicFlag or a higher tutorialStep shows the move was counted. Timer 10 is
        // then ended so the next tip comes without waiting for it.
        Host.waitFor(() -> (Boolean) Host.get("bossMusicFlag") || Host.getInt("tutorialStep") > step, 2000);
        Host.expire(10);
    }

    @Test
    public void trainingTeachesEachMoveInTurnAndTauntsTheIdle() {
        openTraining();
        assertTrack("miao");
        // A taunt comes when timer 9 ends while the tip waits; after it, the same tip again.
        Host.waitFor(() -> Host.getInt("gameState") == 5, 2000);
        Host.digit(5);
        assertEquals(4, Host.getInt("gameState"));
        // Ending timer 9 brings the taunt, and after it the tip returns with tipState 1 while
        // still on step 0.
        Host.expire(9);
        Host.waitFor(() -> Host.getInt("gameState") == 5 && Host.getInt("tipState") == 1, 1000);
        assertEquals(0, Host.getInt("tutorialStep"));
        Host.digit(5);
        practise(0, () -> {
            Host.hold(Host.RIGHT);
            Host.release(Host.RIGHT);
        });
        practise(1, () -> Host.digit(2));
        practise(2, () -> {
            Host.hold('8');
            Host.release('8');
        });
        practise(3, () -> {
            Host.hold(Host.LEFT);
            Host.release(Host.LEFT);
            Host.hold(Host.LEFT);
            Host.release(Host.LEFT);
        });
        // Tips 4 and 8 praise: reading them counts as done.
        practise(4, () -> { });
        practise(5, () -> {
            Host.digit(5);
            Host.digit(5);
            Host.digit(5);
        });
        practise(6, () -> {
            Host.hold(Host.RIGHT);
            Host.release(Host.RIGHT);
            Host.hold(Host.RIGHT);
            Host.digit(5);
            Host.release(Host.RIGHT);
        });
        practise(7, () -> {
            Host.digit(2);
            Host.digit(5);
        });
        practise(8, () -> { });
        practise(9, () -> {
            // Magic is set to 100, so the stone's cost of 10 is covered.
            Host.set("playerMagic", 100);
            Host.hold('8');
            Host.release('8');
            Host.hold('8');
            Host.release('8');
        });
        practise(10, () -> {
            Host.digit(2);
            // The stone comes in the air, once the player is above y 185; training's ground is at
            // 205.
            Host.waitFor(() -> Host.role("player", "posY") < 185, 1000);
            Host.digit(8);
        });
        // The last tip is a talk that leads to the training-end scene.
        Host.waitFor(() -> Host.getInt("gameState") == 2 && Host.getInt("stageStep") == 2, 3000);
        readTalk();
        waitScene(9);
    }

    @Test
    public void hittingTheTrainerStartsItsAnswerAndTheRightSoftKeyLeaves() {
        openTraining();
        Host.waitFor(() -> Host.getInt("gameState") == 5, 2000);
        Host.digit(5);
        Object trainer = Host.monster(0);
        // The player stands 20 pixels left of the trainer, on training's ground at 205, so the
        // first swing is aimed at it.
        Host.place(Host.of(trainer, "posX") - 20, 205);
        Host.swing();
        Host.waitFor(() -> Host.getInt("endingPhase") == 1, 1000);
        Host.waitFor(() -> Host.getInt("endingPhase") == 3, 4000);
        // At phase 3, the trainer stands 35 pixels right of the player.
        assertEquals("it returns beside the monkey", Host.role("player", "posX") + 35, Host.of(trainer, "posX"));
        Host.waitFor(() -> Host.getInt("gameState") == 5, 1000);
        Host.digit(5);
        Host.waitFor(() -> Host.getInt("endingPhase") == 4, 3000);
        Host.waitFor(() -> Host.getInt("shakeOffset") != 0, 2000);
        assertTrue((Boolean) Host.get("poisoned"));
        Host.waitFor(() -> Host.getInt("playerState") == 19, 3000);
        assertTrue("the poison drains blood", Host.getInt("playerBlood") < 100);
        Host.waitFor(() -> Host.getInt("endingPhase") == 0, 6000);
        // When endingPhase is back to 0, the trainer is at x 230 again.
        assertEquals(230, Host.of(trainer, "posX"));
        // A death in training respawns in training.
        Host.place(100, 205);
        int lives = Host.getInt("lives");
        // With blood at 0 and poison on, the death costs one life and play stays in training,
        // screen 7.
        Host.set("playerBlood", 0);
        Host.set("poisonTicks", 5);
        Host.set("poisoned", true);
        Host.waitFor(() -> Host.getInt("lives") == lives - 1, 8000);
        assertEquals(7, Host.getInt("screenId"));
        // The right soft key leaves through the loading screen to scene 9, and monster 0 is there
        // again.
        Host.press(Host.SOFT_RIGHT);
        assertEquals(18, Host.getInt("screenId"));
        waitScene(9);
        assertNotNull(Host.monster(0));
    }
}
