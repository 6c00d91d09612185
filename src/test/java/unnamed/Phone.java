/*
 * Drives the game from tests through reflection, because the game's classes live in the emulator's
 * MIDlet class loader and not in the test's. start() waits for the MIDlet and its actors, then
 * stops the game thread, so that each tick() runs one frame on a clock the test advances itself.
 * press and hold wrap frames in key events, and the getters read windows, actors and statics by
 * field name.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Starts the game in MicroEmulator's headless host, whose MIDlet class loader resolves the
 * game's resources as a phone does, then stops the game thread and runs its loop body (tick,
 * render) itself on a simulated clock, 62 ms a frame, as the thread would.
 */
final class Phone {
    /**
     * Key codes passed to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final ClassLoader loader;
    final Object midlet;
    final Object canvas;

    private Phone(Object midlet) throws Exception {
        this.midlet = midlet;
        // Every class lookup goes through this loader, so the tests reach the running game's
        // statics.
        loader = midlet.getClass().getClassLoader();
        canvas = get("unnamed.GameState", "canvas");
    }

    /** rms is "memory" for a fresh phone or "file" for one that keeps its record stores. */
    static Phone start(String rms) throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", rms, "Container.GameMIDlet"});
        // Polls up to 400 times at 50 ms, about 20 seconds, until the game's MIDlet exists and its
        // last actor has been built.
        for (int i = 0; i < 400; i++) {
            Object midlet = Class.forName("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
            if (midlet != null && midlet.getClass().getName().equals("Container.GameMIDlet")) {
                Class state = midlet.getClass().getClassLoader().loadClass("unnamed.GameState");
                if (state.getField("kind9ThirdActor").get(null) != null) {
                    Phone phone = new Phone(midlet);
                    Thread loop = (Thread) phone.get(phone.canvas, "gameThread");
                    // The loop thread is stopped and joined before returning, so only the test
                    // advances frames.
                    phone.call(phone.canvas, "stop");
                    loop.join(5000);
                    return phone;
                }
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("the game did not start");
    }

    Object get(String cls, String name) throws Exception {
        return field(loader.loadClass(cls), name).get(null);
    }

    Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    int getInt(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    int getInt(String cls, String name) throws Exception {
        return ((Integer) get(cls, name)).intValue();
    }

    void set(String cls, String name, Object value) throws Exception {
        field(loader.loadClass(cls), name).set(null, value);
    }

    void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /**
     * getDeclaredField finds only fields declared on cls itself, not inherited ones.
     */
    private static Field field(Class cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object call(Object target, String name, Object... args) throws Exception {
        return method(target.getClass(), name, args.length).invoke(target, args);
    }

    Object callStatic(String cls, String name, Object... args) throws Exception {
        return method(loader.loadClass(cls), name, args.length).invoke(null, args);
    }

    /**
     * Matches by name and argument count only, walking up the superclasses; the first match wins,
     * so overloads with the same count cannot be told apart.
     */
    private static Method method(Class cls, String name, int count) {
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            Method[] all = c.getDeclaredMethods();
            for (int i = 0; i < all.length; i++) {
                if (all[i].getName().equals(name) && all[i].getParameterTypes().length == count) {
                    all[i].setAccessible(true);
                    return all[i];
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** One pass of the game loop's body. */
    void tick() throws Exception {
        set("unnamed.DialogueCanvas", "lastFrameTime", Long.valueOf(now() + 62));
        set("unnamed.DialogueCanvas", "frameCount", Integer.valueOf(getInt("unnamed.DialogueCanvas", "frameCount") + 1));
        // The clock moves 62 ms before the canvas ticks, and pressedKeys is cleared before render,
        // so a press counts for one frame.
        call(canvas, "tick");
        set(canvas, "pressedKeys", Integer.valueOf(0));
        call(canvas, "render");
    }

    void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    /** Runs the loop for ms of game time. */
    void play(long ms) throws Exception {
        // Runs whole frames until the clock reaches end, so it can overshoot: 100 ms runs two
        // frames, 124 ms.
        long end = now() + ms;
        while (now() < end) {
            tick();
        }
    }

    long now() throws Exception {
        return ((Long) get("unnamed.DialogueCanvas", "lastFrameTime")).longValue();
    }

    /**
     * The key is down for exactly one frame.
     */
    void press(int key) throws Exception {
        call(canvas, "keyPressed", Integer.valueOf(key));
        tick();
        call(canvas, "keyReleased", Integer.valueOf(key));
    }

    void hold(int key, int frames) throws Exception {
        call(canvas, "keyPressed", Integer.valueOf(key));
        ticks(frames);
        call(canvas, "keyReleased", Integer.valueOf(key));
    }

    Object window(String name) throws Exception {
        return get("unnamed.DialogueCanvas", name);
    }

    Object top() throws Exception {
        Vector windowStack = (Vector) get(canvas, "windowStack");
        // The last element is the window that is updated and drawn.
        return windowStack.lastElement();
    }

    int topId() throws Exception {
        return getInt(top(), "id");
    }

    Vector items(Object window) throws Exception {
        return (Vector) get(window, "items");
    }

    Object actor(String role) throws Exception {
        return get("unnamed.GameState", role);
    }

    /** From the start menu: the first item, a new game, and the scene's first frame. */
    void newGame() throws Exception {
        // Fire picks the start menu's first item, and the extra frame lets the scene set up its
        // room.
        press(FIRE);
        tick();
    }
}
