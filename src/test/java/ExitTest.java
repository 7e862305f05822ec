/*
 * Checks that choosing the exit entry from the main menu ends the game thread, clears the music
 * player and thread fields, and replaces the emulator's current MIDlet. The game starts once and
 * is shared with the other test classes.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheGameThreadStopsMusicAndDestroysTheMidlet() {
        MIDlet midlet = Host.start();
        Host.waitScreen(2, 10000);
        // The thread is kept here because the game clears this field on exit, and the test still
        // needs it to check that the thread has ended.
        Thread thread = (Thread) Host.get("gameThread");
        // On screen 2, the main menu that Host.levelMode also waits for, UP then SELECT picks the
        // entry this test expects to quit.
        Host.press(Host.UP);
        Host.press(Host.SELECT);
        Host.waitFor(() -> !thread.isAlive(), 3000);
        assertNull(Host.get("musicPlayer"));
        assertNull(Host.get("gameThread"));
        // Once the MIDlet is destroyed, the bridge no longer reports it as current.
        Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse(thread.isAlive());
    }
}
