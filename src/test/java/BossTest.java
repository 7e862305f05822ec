/*
 * Plays each of the four boss stages end to end through the Host helper, with levelMode run once
 * before all tests. openStage starts a level at its boss map and checks that the boss holds still
 * during the opening talk (gameState 2, stageStep 1). It reads the talk through with key 5, then
 * waits for the boss to walk. defeat cuts the boss's hp and keeps swinging beside it, and each
 * test follows the defeat on to the next map or screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each boss stage: its opening talk, the woken boss's fight, its defeat and where that leads. */
public class BossTest {

    /**
     * Reads "boss" afresh on every call, so the last test can see it turn null once the boss is
     * gone.
     */
    static Object boss() {
        return Host.get("boss");
    }

    @BeforeClass
    public static void levelMode() {
        Host.levelMode();
    }

    /** Opens the boss stage, reads its talk through with 5 and checks that the boss wakes. */
    static void openStage(int level, int row, String name, String roles) {
        // Boss maps are stage 4 of level 1 and stage 3 of the other levels, entered at column 3.
        // Level 2's background is the text "null", and the others use bm1, bm3 or bm4.
        Host.call("startLevel", level, level == 1 ? 4 : 3, row, 3, level == 2 ? "null" : "bm" + level, name, roles);
        Host.waitForMap(name);
        assertEquals(2, Host.getInt("gameState"));
        assertEquals(1, Host.getInt("stageStep"));
        int bossX = Host.of(boss(), "posX");
        // The posX taken before the 300 ms pause must be unchanged after it, which shows the boss
        // is not moving while the talk is open.
        Host.sleep(300);
        assertEquals("it stands until the talk ends", bossX, Host.of(boss(), "posX"));
        // Key 5 is pressed until gameState leaves 2, however many lines the talk has.
        while (Host.getInt("gameState") == 2) {
            Host.digit(5);
        }
        // The boss starts at column 18, to the right of the entry column, so once it wakes its
        // posX falls as it closes in. It must fall by more than 10 within 3 seconds.
        Host.waitFor(() -> Host.of(boss(), "posX") < bossX - 10, 3000);
        assertEquals("the bar follows its hp", Host.of(boss(), "hp"), Host.getInt("maxBossHealth"));
    }

    /** Fights the boss down from 15 hp. */
    static void defeat() {
        Object boss = boss();
        // Setting hp to 15 keeps the fight short. Placing the player 20 left of the boss again
        // each round keeps it in reach while it moves. The loop has no time limit of its own.
        Host.setRole(boss, "hp", 15);
        while (Host.of(boss, "hp") > 0) {
            Host.place(Host.of(boss, "posX") - 20, Host.role("player", "posY"));
            Host.swing();
            Host.sleep(300);
        }
    }

    @Test
    public void levelOneBossLeadsThroughTheLevelEndSceneToLevelTwo() {
        openStage(1, 17, "m1_4", "b1");
        Object boss = boss();
        // 272 is 17 * 16, the top of m1_4's ground row 17. The test waits for the boss to start an
        // attack before fighting.
        Host.place(Host.of(boss, "posX") - 20, 272);
        Host.waitFor(() -> (Boolean) Host.get(boss, "attacking"), 3000);
        defeat();
        Host.waitFor(() -> Host.getInt("gameState") == 3, 1000);
        Host.waitFor(() -> Host.getInt("screenId") == 16, 8000);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForMap("m2_1");
        assertEquals(2, Host.getInt("levelType"));
    }

    @Test
    public void levelTwoBossTalksAtItsDefeatThenTheSceneLeadsToLevelThree() {
        openStage(2, 14, "m2_3", "b2");
        defeat();
        // Type 14 stays after its death animation, so the defeat talk opens at stageStep 2 with
        // the boss still there.
        Host.waitFor(() -> Host.getInt("gameState") == 2, 5000);
        assertEquals(2, Host.getInt("stageStep"));
        assertNotNull("the boss stays for its talk", boss());
        while (Host.getInt("gameState") == 2) {
            Host.digit(5);
        }
        Host.waitFor(() -> Host.getInt("screenId") == 17, 3000);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForMap("m3_1");
        assertEquals(3, Host.getInt("levelType"));
    }

    @Test
    public void levelThreeBossLeadsToLevelFourWhichOpensWithItsTalk() {
        openStage(3, 8, "m3_3", "b3");
        defeat();
        Host.waitFor(() -> Host.getInt("gameState") == 2, 5000);
        // The right soft key during level 3's defeat talk leads straight to m4_1, which opens in
        // its own talk state at stage index 1.
        Host.press(Host.SOFT_RIGHT);
        Host.waitForMap("m4_1");
        assertEquals(2, Host.getInt("gameState"));
        assertEquals(4, Host.getInt("levelType"));
        assertEquals(1, Host.getInt("stageIndex"));
    }

    @Test
    public void levelFourBossLeadsToTheClosingStoryAndTheMainMenu() {
        openStage(4, 13, "m4_3", "b4");
        defeat();
        Host.waitFor(() -> Host.getInt("gameState") == 2, 5000);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(() -> Host.getInt("screenId") == 15, 3000);
        // Once the closing story screen shows, no boss is left.
        assertNull(Host.get("boss"));
        Host.press(Host.SOFT_RIGHT);
        Host.waitScreen(2, 5000);
    }
}
