/*
 * Exercises game helpers on their own: text wrapping, the id-keyed ActionTimer, the frame stepping
 * of Action, and the mirroring of Frame.drawFrame. wrapText is reached by reflection on the canvas
 * class and is measured against the canvas's own small font. Each Action here has three frames,
 * and only the last frame has a body rect, so getBodyRect shows which frame is current. Drawing
 * advances the frame, and the fourth draw argument picks the mode: 2 plays once and holds the last
 * frame, while 0 loops.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest {

    private static String[] wrap(String text, int width) throws Exception {
        // invoke is given a null receiver, which works only because wrapText is static.
        Method wrap = Host.canvas().getClass().getMethod("wrapText", String.class, Font.class, int.class);
        return (String[]) wrap.invoke(null, text, Host.get("smallFont"), width);
    }

    @Test
    public void wrapTextBreaksAtAnyCharacterAndOnNewlines() throws Exception {
        Font font = (Font) Host.get("smallFont");
        String text = "abcdefghijklmnopqrstuvwxyz";
        // The width fits exactly ten letters, so the first line must be "abcdefghij"; the joined
        // lines must also equal the input, with no character dropped or added.
        int width = font.stringWidth("abcdefghij");
        String[] lines = wrap(text, width);
        assertEquals("abcdefghij", lines[0]);
        assertEquals(text, String.join("", lines));
        for (String line : lines) {
            assertTrue(font.stringWidth(line) <= width);
        }
        // A newline forces a break, a tab is widened into spaces, an empty string gives one empty
        // line, and null gives null.
        assertArrayEquals(new String[]{"ab", "cd"}, wrap("ab\ncd", 100));
        assertArrayEquals(new String[]{"a       b"}, wrap("a\tb", 150));
        assertArrayEquals(new String[]{""}, wrap("", 100));
        assertNull(wrap(null, 100));
    }

    @Test
    public void timersRunForTheirTimeEachByItsOwnId() {
        ActionTimer timer = new ActionTimer();
        assertFalse(timer.isRunning((byte) 8));
        // Timer 8 runs 150 ms and timer 13 runs 10 s; after 200 ms only 13 is still running. Id 9
        // was never started, so it is not running.
        timer.start((byte) 8, 150);
        timer.start((byte) 13, 10000);
        assertTrue(timer.isRunning((byte) 8));
        assertFalse(timer.isRunning((byte) 9));
        Host.sleep(200);
        assertFalse(timer.isRunning((byte) 8));
        assertTrue(timer.isRunning((byte) 13));
    }

    private static Action threeFrames() {
        Action action = new Action();
        action.frameCount = 3;
        action.frames = new Frame[]{new Frame(), new Frame(), new Frame()};
        action.frames[2].rectW = 5;
        action.frames[2].rectH = 7;
        return action;
    }

    @Test
    public void aOneShotActionEndsOnItsLastFrameAndHoldsIt() {
        Action action = threeFrames();
        // In mode 2, two draws reach the last frame and nextFrame still reports true; after the
        // third draw it reports false and stays false, holding frame 2 with its width of 5 until
        // restart returns it to frame 0.
        action.draw(null, 0, 0, 2, 0, 0);
        action.draw(null, 0, 0, 2, 0, 0);
        assertTrue(action.nextFrame());
        action.draw(null, 0, 0, 2, 0, 0);
        assertFalse("over after its last frame", action.nextFrame());
        action.draw(null, 0, 0, 2, 0, 0);
        assertFalse(action.nextFrame());
        assertEquals(5, action.getBodyRect()[2]);
        action.restart();
        assertTrue(action.nextFrame());
        assertNull(action.getBodyRect());
    }

    @Test
    public void aLoopingActionReportsEachCycleEndAndStartsOver() {
        Action action = threeFrames();
        // In mode 0, three draws complete a cycle: nextFrame reports false once, and the action is
        // back on frame 0, which has no rect.
        action.draw(null, 0, 0, 0, 0, 0);
        action.draw(null, 0, 0, 0, 0, 0);
        action.draw(null, 0, 0, 0, 0, 0);
        assertFalse(action.nextFrame());
        assertNull("back on its first frame", action.getBodyRect());
        action.draw(null, 0, 0, 0, 0, 0);
        assertTrue(action.nextFrame());
    }

    /** The first and last column that a 4 px part, 3 px right of a frame's origin 6, covers when drawn at x 50. */
    private static int[] drawnColumns(int swap) {
        Host.start();
        Image part = Image.createImage(4, 4);
        part.getGraphics().fillRect(0, 0, 4, 4);
        // Replaces the shared static monsterImages with one black 4 px square, which imageIds
        // entry 0 selects.
        MonkeyGameCanvas.monsterImages = new Image[]{part};
        Frame frame = new Frame();
        frame.partCount = 1;
        frame.originX = 6;
        frame.imageIds = new byte[1];
        frame.offsetXs = new int[1];
        frame.offsetYs = new int[1];
        frame.partX = new int[]{3};
        frame.partY = new int[1];
        frame.widths = new int[]{4};
        frame.heights = new int[]{4};
        Image screen = Image.createImage(100, 4);
        // Unflipped, the part covers 50 + 6 + 3 = 59 through 62; flipped, it covers 50 − 6 − 3 − 4
        // = 37 through 40.
        frame.drawFrame(screen.getGraphics(), 50, 0, swap);
        int[] row = new int[100];
        screen.getRGB(row, 0, 100, 0, 1, 100, 1);
        int first = -1;
        int last = -1;
        for (int i = 0; i < row.length; i++) {
            // A new mutable image is white, and the fill uses the default black, so black pixels
            // mark the part; first and last stay −1 if none is found.
            if ((row[i] & 0xffffff) == 0) {
                first = first < 0 ? i : first;
                last = i;
            }
        }
        return new int[]{first, last};
    }

    @Test
    public void aFlippedFrameIsItsMirrorAroundTheDrawnX() {
        assertArrayEquals(new int[]{59, 62}, drawnColumns(0));
        assertArrayEquals("mirrored around x 50", new int[]{37, 40}, drawnColumns(1));
    }
}
