import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class RulesTest {

    private static String[] wrap(String text, int width) throws Exception {
        Method wrap = Host.canvas().getClass().getMethod("wrapText", String.class, Font.class, int.class);
        return (String[]) wrap.invoke(null, text, Host.get("smallFont"), width);
    }

    @Test
    public void wrapTextBreaksAtAnyCharacterAndOnNewlines() throws Exception {
        Font font = (Font) Host.get("smallFont");
        String text = "abcdefghijklmnopqrstuvwxyz";
        int width = font.stringWidth("abcdefghij");
        String[] lines = wrap(text, width);
        assertEquals("abcdefghij", lines[0]);
        assertEquals(text, String.join("", lines));
        for (String line : lines) {
            assertTrue(font.stringWidth(line) <= width);
        }
        assertArrayEquals(new String[]{"ab", "cd"}, wrap("ab\ncd", 100));
        assertArrayEquals(new String[]{"a       b"}, wrap("a\tb", 150));
        assertArrayEquals(new String[]{""}, wrap("", 100));
        assertNull(wrap(null, 100));
    }

    @Test
    public void timersRunForTheirTimeEachByItsOwnId() {
        ActionTimer timer = new ActionTimer();
        assertFalse(timer.isRunning((byte) 8));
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
        action.draw(null, 0, 0, 0, 0, 0);
        action.draw(null, 0, 0, 0, 0, 0);
        action.draw(null, 0, 0, 0, 0, 0);
        assertFalse(action.nextFrame());
        assertNull("back on its first frame", action.getBodyRect());
        action.draw(null, 0, 0, 0, 0, 0);
        assertTrue(action.nextFrame());
    }
}
