import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator's headless runner, in this process, once for the test run;
 * presses keys through the emulator's display and reads the game's fields by reflection (the
 * game's classes come from the emulator's MIDlet class loader).
 */
public class Host {

    /**
     * Arrow, select and soft keys use the negative codes the emulator's display takes. Digit keys
     * go as their characters; see digit.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static MIDlet midlet;

    /**
     * Synchronized, so every test class shares one emulator: Headless.main runs once per process
     * and the MIDlet is kept. gameCanvas is awaited for up to 5 s before anything reads it.
     */
    static synchronized MIDlet start() {
        if (midlet == null) {
            Headless.main(new String[]{"--appclasspath", "target/classes", "MainMidlet"});
            midlet = MIDletBridge.getCurrentMIDlet();
            waitFor(() -> get(midlet, "gameCanvas") != null, 5000);
        }
        return midlet;
    }

    static Object canvas() {
        return get(start(), "gameCanvas");
    }

    /** A field of the canvas (static or not), or of the object given. */
    static Object get(String name) {
        return get(canvas(), name);
    }

    /**
     * Reflective failures become AssertionError, so the test fails without having to declare
     * checked exceptions.
     */
    static Object get(Object target, String name) {
        try {
            Field f = field(target.getClass(), name);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        setRole(canvas(), name, value);
    }

    /**
     * getDeclaredField sees only one class, so the chain is walked up to Object. setAccessible
     * opens private fields.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Press and release go in one step. sync then makes sure the canvas has handled both before
     * the test reads any field.
     */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(start()).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        sync();
    }

    /** Keys reach the canvas through the emulator's event thread: waits until it has run them. */
    static void sync() {
        DisplayAccess display = MIDletBridge.getMIDletAccess(start()).getDisplayAccess();
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so once the latch drops, the earlier
        // keys have been delivered.
        display.getDisplay().callSerially(done::countDown);
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("the event thread did not answer");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a key and keeps it down until release(). */
    static void hold(int key) {
        MIDletBridge.getMIDletAccess(start()).getDisplayAccess().keyPressed(key);
        sync();
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess(start()).getDisplayAccess().keyReleased(key);
        sync();
    }

    /** Starts the game and opens Level Mode from the main menu. */
    static void levelMode() {
        start();
        waitScreen(2, 10000);
        digit(5);
    }

    /** Waits until the map is on screen and open: in play, or in the talk that opens a boss stage. */
    static void waitForMap(String name) {
        waitFor(() -> name.equals(get("mapName")) && getInt("screenId") == 3
                && (getInt("gameState") == 1 || getInt("gameState") == 2), 8000);
    }

    /** Starts level 1 afresh on its first map, as Level Mode starts it. */
    static void restartLevelOne() {
        call("startLevel", 1, 1, 17, 1, "bm1", "m1_1", "g1");
        waitForMap("m1_1");
    }

    /** The monster in this spawn slot of the current map. */
    static Object monster(int i) {
        return java.lang.reflect.Array.get(get("monsters"), i);
    }

    static int of(Object role, String field) {
        return ((Number) get(role, field)).intValue();
    }

    /** A field of a role (or any object the game holds). */
    static int role(String role, String field) {
        return ((Number) get(get(role), field)).intValue();
    }

    /** Runs the change on the emulator's event thread, between two frames of the game. */
    static void run(Runnable change) {
        MIDletBridge.getMIDletAccess(start()).getDisplayAccess().getDisplay().callSerially(change);
        sync();
    }

    /** Calls a method of the canvas on the event thread, between two frames, and returns its result. */
    static Object call(String name, Object... args) {
        // A one-slot array carries the result out of the lambda. Failures are stored rather than
        // thrown, because a throw on the event thread would not reach the test.
        Object[] result = new Object[1];
        run(() -> {
            try {
                for (java.lang.reflect.Method m : canvas().getClass().getDeclaredMethods()) {
                    // The first method with this name and argument count is used; overloads with
                    // the same count are not told apart.
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        result[0] = m.invoke(canvas(), args);
                        return;
                    }
                }
                throw new NoSuchMethodException(name);
            } catch (ReflectiveOperationException e) {
                result[0] = e;
            }
        });
        // A method's own exception arrives as InvocationTargetException, which is a
        // ReflectiveOperationException, so it fails the test here too.
        if (result[0] instanceof ReflectiveOperationException) {
            throw new AssertionError((Throwable) result[0]);
        }
        return result[0];
    }

    /** Sets a field of the object (a role, the canvas) on the event thread, between two frames. */
    static void setRole(Object role, String name, Object value) {
        run(() -> {
            try {
                field(role.getClass(), name).set(role, value);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Ends the game's timer with this id now. */
    static void expire(int id) {
        Object timer = get("timer");
        run(() -> {
            try {
                // A length of 0 makes the timer with this id end at once.
                timer.getClass().getMethod("start", byte.class, long.class).invoke(timer, (byte) id, 0L);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Puts the player at (x, y), facing right, at rest, with the camera on it. */
    static void place(int x, int y) {
        Object player = get("player");
        // The player is moved only once pushBack is off and the state has left 20; the wait is at
        // most 4 s.
        waitFor(() -> !(Boolean) get("pushBack") && getInt("playerState") != 20, 4000);
        setRole(player, "posX", x);
        setRole(player, "posY", y);
        setRole(player, "facing", 0);
        // invoke unboxes but never narrows, so the byte parameter needs a Byte: (byte) 0, not 0.
        call("setPlayerState", 0, 0, (byte) 0, 3000);
        call("centerCamera");
        // Two frames, so the new place and camera have been drawn before the test reads on.
        frames(2);
    }

    /** Waits until the game has drawn this many more frames. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // A frame counts when lastPaintTime changes; each frame is allowed up to 1 s.
            long last = ((Number) get("lastPaintTime")).longValue();
            waitFor(() -> ((Number) get("lastPaintTime")).longValue() != last, 1000);
        }
    }

    /** A first swing: once the last tap's window has passed, 5 starts the combo. */
    static void swing() {
        waitFor(() -> ((int[]) get("keyTapCounts"))[2] == 0, 1000);
        digit(5);
    }

    static void digit(int d) {
        // Digits go as character codes; for example, 5 becomes '0' + 5 = 53.
        press('0' + d);
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls every 10 ms. The condition runs on the test thread and reads fields without waiting
     * for a frame.
     */
    static void waitFor(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + ms + " ms");
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the canvas shows screenId, within ms. */
    static void waitScreen(int screen, long ms) {
        waitFor(() -> getInt("screenId") == screen, ms);
    }
}
