/*
 * Drives the running game from JUnit through Host, which presses keys and reads or writes the
 * game's fields by name, to check the main menu and the screens it opens. Before each test the
 * game is started and brought back to screen 2 with its cursor on entry 0, so every key sequence
 * below counts entries from the top. The tests then cover cursor wrapping and the three confirm
 * keys, paging through help, toggling sound and the menu track in settings, and the self-ending
 * scroll of the about screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void onMainMenu() {
        Host.start();
        Host.waitScreen(2, 10000);
        // Up moves the cursor back one entry, so from entry k it takes k presses to reach 0; with
        // six entries k is at most 5, and the bound of 6 stops the loop even if the cursor never
        // settles.
        for (int i = 0; i < 6 && Host.getInt("menuCursor") != 0; i++) {
            Host.press(Host.UP);
        }
        assertEquals(0, Host.getInt("menuCursor"));
    }

    @Test
    public void cursorWrapsAtBothEndsAndEachConfirmKeyOpensTheEntry() {
        // Up from entry 0 wraps to 5, the last of six entries, and down from 5 wraps back to 0.
        Host.press(Host.UP);
        assertEquals(5, Host.getInt("menuCursor"));
        Host.press(Host.DOWN);
        assertEquals(0, Host.getInt("menuCursor"));
        // Digits 8 and 2 move like down and up: 0 to 1 to 2, then back to 1.
        Host.digit(8);
        Host.digit(8);
        assertEquals(2, Host.getInt("menuCursor"));
        Host.digit(2);
        assertEquals(1, Host.getInt("menuCursor"));
        // Down takes the cursor to entry 2, and digit 5 confirms it, opening screen 4.
        Host.press(Host.DOWN);
        Host.digit(5);
        assertEquals(4, Host.getInt("screenId"));
        Host.press(Host.SOFT_RIGHT);
        assertEquals(2, Host.getInt("screenId"));
        assertEquals("the menu opens on its first entry", 0, Host.getInt("menuCursor"));
        // Three downs from entry 0 reach entry 3, which select opens as screen 10.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.SELECT);
        assertEquals(10, Host.getInt("screenId"));
        Host.press(Host.SOFT_RIGHT);
        // From entry 0, two ups wrap to 5 and then 4; the left soft key confirms it as screen 11.
        // Digit 5, select and the left soft key all open an entry.
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.SOFT_LEFT);
        assertEquals(11, Host.getInt("screenId"));
        Host.press(Host.SOFT_RIGHT);
        assertEquals(2, Host.getInt("screenId"));
    }

    @Test
    public void helpPagesThroughItsFourSectionsAndBacksOut() {
        // Entry 2 opens help on its index, helpSection 0.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.digit(5);
        assertEquals(4, Host.getInt("screenId"));
        assertEquals(0, Host.getInt("helpSection"));
        // Up on index page 0 wraps to page 3, and down wraps back to 0.
        Host.press(Host.UP);
        assertEquals("the index has four entries", 3, Host.getInt("mainPage"));
        Host.press(Host.DOWN);
        // Introduction, paged with up and down.
        Host.digit(5);
        assertEquals(1, Host.getInt("helpSection"));
        // introRows must be at least 1, so page 1 exists for the down press that follows.
        int lastPage = Host.getInt("introRows");
        assertTrue(lastPage >= 1);
        Host.press(Host.DOWN);
        assertEquals(1, Host.getInt("helpPage"));
        Host.press(Host.UP);
        assertEquals(0, Host.getInt("helpPage"));
        Host.sleep(100);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, Host.getInt("helpSection"));
        // Rules.
        Host.press(Host.DOWN);
        Host.digit(5);
        assertEquals(2, Host.getInt("helpSection"));
        assertNotNull(Host.get("ruleLines"));
        Host.sleep(100);
        Host.press(Host.SOFT_RIGHT);
        // Operation: the key table in three pages of eight.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.digit(5);
        assertEquals(3, Host.getInt("helpSection"));
        // Two downs reach operation page 2, and a third wraps to 0, which gives three pages.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        assertEquals(2, Host.getInt("operationPage"));
        Host.press(Host.DOWN);
        assertEquals(0, Host.getInt("operationPage"));
        Host.sleep(100);
        Host.press(Host.SOFT_RIGHT);
        // Tools: icons and texts on two pages.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.digit(5);
        assertEquals(4, Host.getInt("helpSection"));
        Host.press(Host.DOWN);
        assertEquals(1, Host.getInt("magicPage"));
        Host.sleep(100);
        assertNotNull("the tools page draws its icons", Host.get("toolsImage"));
        // The right soft key leaves a section for the index while staying on screen 4; only a
        // second press returns to the menu.
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, Host.getInt("helpSection"));
        assertEquals(4, Host.getInt("screenId"));
        Host.press(Host.SOFT_RIGHT);
        assertEquals(2, Host.getInt("screenId"));
    }

    @Test
    public void settingsToggleSoundAndTheMenuTrack() {
        // Three downs reach entry 3, the settings screen.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.digit(5);
        assertEquals(10, Host.getInt("screenId"));
        // Sound starts on, so a music player appears within 3 s of opening settings.
        Host.waitFor(() -> Host.get("musicPlayer") != null, 3000);
        assertEquals("On", Host.get("soundLabel"));
        // Digit 5 flips sound off; the label, soundOn and the player all change at once, and the
        // player stays null 200 ms later.
        Host.digit(5);
        assertEquals("Off", Host.get("soundLabel"));
        assertEquals(0, Host.getInt("soundOn"));
        assertNull("sound off stops and releases the track", Host.get("musicPlayer"));
        Host.sleep(200);
        assertNull(Host.get("musicPlayer"));
        // The left soft key flips sound back on and restarts the menu track, which must reach
        // STARTED.
        Host.press(Host.SOFT_LEFT);
        assertEquals("On", Host.get("soundLabel"));
        Host.waitFor(() -> Host.get("musicPlayer") != null, 3000);
        assertEquals("menu", Host.get("musicName"));
        assertEquals(Player.STARTED, ((Player) Host.get("musicPlayer")).getState());
        Host.press(Host.SOFT_RIGHT);
        assertEquals(2, Host.getInt("screenId"));
    }

    @Test
    public void aboutScrollsUpAndReturnsByItselfOrAtOnceOnBack() {
        // Two ups wrap from entry 0 to entry 4, which opens the about screen, 11.
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.digit(5);
        assertEquals(11, Host.getInt("screenId"));
        int start = Host.getInt("talkOffsetY");
        // The text scrolls upward, so talkOffsetY must fall more than 5 px below its opening value
        // within 2 s.
        Host.waitFor(() -> Host.getInt("talkOffsetY") < start - 5, 2000);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(2, Host.getInt("screenId"));
        // Opened again, it starts from the bottom; near the end it returns to the menu itself.
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.SELECT);
        assertEquals(11, Host.getInt("screenId"));
        // Reopened, the offset starts again near its opening value rather than where the back key
        // left it.
        assertTrue(Host.getInt("talkOffsetY") > start - 5);
        int lines = ((String[]) Host.get("aboutLines")).length;
        // Places the text 3 px short of having scrolled entirely past the top; with 20 lines of 12
        // px that is -237. From there the screen returns to the menu on its own within 2 s.
        Host.set("talkOffsetY", -lines * Host.getInt("fontHeight") + 3);
        Host.waitScreen(2, 2000);
    }
}
