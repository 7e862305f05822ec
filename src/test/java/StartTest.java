/*
 * Starts the game through MicroEmulator and checks its start-up: screens 1, 0 and 2 appear in that
 * order, with the six-entry menu, its images, the player and the goods template loaded. The canvas
 * is the current displayable. A pause followed by startApp must keep the same canvas and the same
 * live game thread rather than start a second game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void startPassesTheAdStandInThenShowsSplashLogoAndMenu() {
        Host.start();
        Host.waitScreen(1, 5000);
        Host.waitScreen(0, 5000);
        Host.waitScreen(2, 6000);
        assertEquals(6, ((String[]) Host.get("mainMenuLabels")).length);
        assertEquals(0, Host.getInt("menuCursor"));
        assertNotNull(Host.get("gameNameImage"));
        assertNotNull(Host.get("cpNameImage"));
        assertNotNull("the player loads before any screen", Host.get("player"));
        assertNotNull(Host.get("goodsTemplate"));
        assertSame(Host.canvas(), MIDletBridge.getMIDletAccess(Host.start()).getDisplayAccess().getCurrent());
    }

    @Test
    public void pauseAndResumeStartNoSecondGame() throws Exception {
        Object canvas = Host.canvas();
        Object thread = Host.get("gameThread");
        MIDletAccess access = MIDletBridge.getMIDletAccess(Host.start());
        // The MIDlet is paused and resumed through MicroEmulator's MIDletAccess, and the game gets
        // 200 ms to react before the canvas and thread are compared.
        access.pauseApp();
        access.startApp();
        Host.sleep(200);
        assertSame(canvas, Host.canvas());
        assertSame(thread, Host.get("gameThread"));
        assertSame(canvas, access.getDisplayAccess().getCurrent());
        assertTrue(((Thread) thread).isAlive());
    }
}
