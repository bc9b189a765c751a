package beijing;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet headless in MicroEmulator, on the 240x320 device, and reaches into the running
 * game through the MIDlet's own class loader: keys, touch, frames and the game's fields.
 */
public final class Emulator
{
    /**
     * Negative codes are the arrow, fire and soft keys as keyPressed receives them; printable keys
     * go in as their character codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Set by start and read by type, so any lookup by class name fails with a NullPointerException
     * before the first start.
     */
    private static ClassLoader loader;

    /**
     * Starts the MIDlet with the given JAD attributes ("Name: value"); arguments that begin with "--" go to the
     * emulator ("--rms file" keeps the record stores on disk, so that a second start finds them).
     */
    public static void start(String... attributes) throws Exception
    {
        java.util.List<String> arguments = new java.util.ArrayList<String>();
        // A fresh JAD for each start; the fixed header lines come first, so a repeated attribute
        // is written after them.
        File jad = File.createTempFile("beijing", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Beijing\nMIDlet-Vendor: Beijing\nMIDlet-Version: 1.1.1\nMIDlet-1: Beijing, , beijing.Beijing\n");
        for (String attribute : attributes)
        {
            if (attribute.startsWith("--"))
            {
                // Split on single spaces, so "--rms file" becomes two arguments and an argument
                // value cannot hold a space.
                arguments.addAll(java.util.Arrays.asList(attribute.split(" ")));
            }
            else
            {
                out.write(attribute + "\n");
            }
        }
        out.close();
        // The emulator options follow any "--" arguments, with the MIDlet class name last.
        arguments.addAll(java.util.Arrays.asList("--propertiesjad", jad.getPath(), "--device",
                "org/microemu/device/large/device.xml", "beijing.Beijing"));
        // Kept so that a second start in the same JVM waits for a new MIDlet instead of returning
        // at once with the old one.
        Object previous = MIDletBridge.getCurrentMIDlet();
        Headless.main(arguments.toArray(new String[0]));
        // At most ten seconds; if no MIDlet has appeared by then, the next line throws a
        // NullPointerException.
        long end = System.currentTimeMillis() + 10000;
        while ((MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == previous)
                && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        // Class names resolve through the MIDlet's own loader, so the statics read here are the
        // running game's.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Two frames let the canvas run before the first read of its fields.
        frames(2);
    }

    public static Class<?> type(String name) throws Exception
    {
        // Takes the simple class name; every game class is looked up in the package "unnamed".
        return loader.loadClass("unnamed." + name);
    }

    private static Field field(Class<?> type, String name) throws Exception
    {
        // Walks up the superclasses so inherited and private fields are found; a field declared
        // lower in the hierarchy hides one of the same name above it.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException ex)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object get(Object target, String name) throws Exception
    {
        return field(target.getClass(), name).get(target);
    }

    public static Object getStatic(String type, String name) throws Exception
    {
        return field(type(type), name).get(null);
    }

    public static void set(Object target, String name, Object value) throws Exception
    {
        field(target.getClass(), name).set(target, value);
    }

    public static Object call(Object target, String name, Object... args) throws Exception
    {
        return invoke(target.getClass(), target, name, args);
    }

    public static Object callStatic(String type, String name, Object... args) throws Exception
    {
        return invoke(type(type), null, name, args);
    }

    private static Object invoke(Class<?> type, Object target, String name, Object[] args) throws Exception
    {
        // Matches on name and argument count only, so the first overload with that count is
        // called; primitive arguments arrive boxed and Method.invoke unboxes them.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Whether the canvas caught an exception since the last call (it prints it and keeps a flag). */
    public static boolean exceptionCaught() throws Exception
    {
        Field flags = field(type("GameCanvas"), "stateFlags");
        // Only the bit under mask 4 is read and cleared; the other flags keep their values.
        boolean caught = (flags.getInt(null) & 4) != 0;
        flags.setInt(null, flags.getInt(null) & ~4);
        return caught;
    }

    public static Object canvas() throws Exception
    {
        return callStatic("GameCanvas", "getInstance");
    }

    public static Object menu() throws Exception
    {
        return callStatic("GameMenu", "getInstance");
    }

    public static int menuState() throws Exception
    {
        return (Integer) get(menu(), "state");
    }

    /** The scene the canvas runs: GameMenu or one of the four events. */
    public static Object scene() throws Exception
    {
        return getStatic("GameCanvas", "currentScene");
    }

    /** An int field of the running event. */
    public static int field(String name) throws Exception
    {
        return (Integer) get(scene(), name);
    }

    public static int sceneState() throws Exception
    {
        return (Integer) get(scene(), "state");
    }

    /** The text at a text id or buffer id, as the game holds it. */
    public static String text(int id) throws Exception
    {
        int address = (Integer) callStatic("Platform", "getOffset", id);
        StringBuilder text = new StringBuilder();
        // One int per character from the id's offset up to the first 0; the cast to char keeps
        // only the low 16 bits.
        for (int c; (c = (Integer) callStatic("Platform", "readInt", address++)) != 0;)
        {
            text.append((char) c);
        }
        return text.toString();
    }

    public static void frames(int count) throws Exception
    {
        // Counts from the frame number at the time of the call, and returns after that many more
        // frames or after ten seconds without saying which.
        int end = (Integer) getStatic("GameCanvas", "frameCount") + count;
        long timeout = System.currentTimeMillis() + 10000;
        while ((Integer) getStatic("GameCanvas", "frameCount") < end && System.currentTimeMillis() < timeout)
        {
            Thread.sleep(5);
        }
    }

    public static void press(int keyCode) throws Exception
    {
        call(canvas(), "keyPressed", keyCode);
        // Frames after both the press and the release, so the game loop sees the key down and then
        // up in separate frames.
        frames(2);
        call(canvas(), "keyReleased", keyCode);
        frames(2);
    }

    public static void hold(int keyCode, int milliseconds) throws Exception
    {
        call(canvas(), "keyPressed", keyCode);
        // Held for wall time, not frames, so how many frames see the key down depends on the
        // emulator's speed.
        Thread.sleep(milliseconds);
        call(canvas(), "keyReleased", keyCode);
        frames(2);
    }

    public static void touch(int x, int y) throws Exception
    {
        call(canvas(), "pointerPressed", x, y);
        frames(2);
        call(canvas(), "pointerReleased", x, y);
        frames(2);
    }

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds; false when it does not within the time. */
    public static boolean waitFor(Condition condition, int milliseconds) throws Exception
    {
        long end = System.currentTimeMillis() + milliseconds;
        while (!condition.holds())
        {
            // A condition that holds at the first check returns true even for a time of 0.
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** Waits for an event to be the scene and to reach the state. */
    public static boolean waitForEvent(final int state) throws Exception
    {
        return waitFor(new Condition()
        {
            public boolean holds() throws Exception
            {
                Object scene = scene();
                // The menu is compared by identity: any scene other than the GameMenu instance
                // counts as the event.
                return scene != null && scene != menu() && (Integer) get(scene, "state") == state;
            }
        }, 20000);
    }

    /** Waits for the menu to reach the state and to run a frame in it. */
    public static boolean waitForMenu(final int state) throws Exception
    {
        boolean reached = waitFor(new Condition()
        {
            public boolean holds() throws Exception
            {
                return scene() == menu() && menuState() == state;
            }
        }, 20000);
        // Runs even on timeout, so that the menu has drawn in the new state before the caller
        // presses keys.
        frames(2);
        return reached;
    }

    /** Waits for the menu's items to slide in, if it has any. */
    public static void settle() throws Exception
    {
        // The result is ignored: after 1.5 s the caller goes on whether or not the items have
        // stopped.
        waitFor(new Condition()
        {
            public boolean holds() throws Exception
            {
                return (Boolean) get(menu(), "animDone");
            }
        }, 1500);
    }

    /** The menu's selected item, read between frames: within one, moveSelection steps it through itemCount. */
    public static int selectedIndex() throws Exception
    {
        // The game loop holds this monitor for a whole frame, so the read waits until that frame
        // ends.
        synchronized (canvas())
        {
            return (Integer) get(menu(), "selectedIndex");
        }
    }

    /** Moves the menu's selection down to the item and selects it with FIRE. */
    public static void choose(int item) throws Exception
    {
        settle();
        // At most ten DOWN presses; if the item is never reached, FIRE selects whichever item the
        // selection stopped on.
        for (int i = 0; i < 10 && selectedIndex() != item; i++)
        {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu to the profile screen of an event (0 hurdles .. 3 table tennis), single or championship. */
    public static void toProfile(boolean championship, int event) throws Exception
    {
        choose(championship ? 1 : 0);
        assertTrue(waitForMenu(championship ? 11 : 10));
        choose(event);
        assertTrue(waitForMenu(24));
    }

    /** From the hurdles' intro through the start list to the line, then quits through the pause menu. */
    public static void quitHurdlesAtTheLine() throws Exception
    {
        assertTrue(waitForEvent(3));
        press(FIRE);
        assertTrue(waitForEvent(70));
        press(FIRE);
        assertTrue(waitForEvent(4));
        quitThroughPause();
    }

    /** Pauses the running event with the right soft key and chooses "Quit to menu". */
    public static void quitThroughPause() throws Exception
    {
        press(RIGHT_SOFT);
        assertTrue(waitForEvent(200));
        settle();
        // One DOWN from the first pause item reaches the second, which quits.
        press(DOWN);
        press(FIRE);
    }

    /** Answers the language (0 English .. 4 Spanish) and sound questions and waits for the main menu. */
    public static void toMainMenu(int language, boolean sound) throws Exception
    {
        waitForMenu(6);
        // One RIGHT per language index from the first choice; sound on also takes one RIGHT.
        for (int i = 0; i < language; i++)
        {
            press(RIGHT);
        }
        press(FIRE);
        waitForMenu(7);
        if (sound)
        {
            press(RIGHT);
        }
        press(FIRE);
        waitForMenu(8);
        settle();
    }
}
