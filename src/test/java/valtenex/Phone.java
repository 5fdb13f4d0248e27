package valtenex;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless device, as the host starts it, and
 * acts as the phone's user. One emulator a JVM; every launch starts a fresh ValteNex in it.
 */
final class Phone
{
    static final long TIMEOUT = 60000;

    /** The navigation keys' centre, FIRE on this device. */
    static final int SELECT = -5;

    /**
     * Colours as pixel() returns them, as RGB with the alpha byte masked off.
     */
    static final int HUD = 0x46465A, LIGHT = 0xFFC800, DIGIT = 0x00DCDC, BLACK = 0;

    private static ValteNex current;

    private static Common host;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Starts a fresh ValteNex. */
    static ValteNex launch() throws Exception
    {
        final ValteNex old = current;
        if (old == null)
        {
            // Only the first launch boots the emulator; every later one restarts the MIDlet in the
            // same host.
            Headless.main(new String[] {"--appclassloader", "system", "valtenex.ValteNex"});
            host = (Common) MIDletBridge.getMicroEmulator();
        }
        else
        {
            // a game thread that died never says it is done, and the host would wait for it
            SpaceCanvas last = canvas(old);
            last.threadDone |= last.gameThread != null && !last.gameThread.isAlive();
            // After Quit the old MIDlet is no longer current, and exiting it again is skipped.
            if (MIDletBridge.getCurrentMIDlet() == old)
            {
                old.exitApp();
            }
            host.initMIDlet(true);
        }
        await("a new ValteNex", new Condition() {
            public boolean holds()
            {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                // The old instance can stay current for a while after the restart; game being set
                // means the canvas the tests read exists.
                return m instanceof ValteNex && m != old && field(m, "game") != null;
            }
        });
        current = (ValteNex) MIDletBridge.getCurrentMIDlet();
        return current;
    }

    /**
     * Hands the properties of an application descriptor to the MIDlets launched next. The host
     * reads a descriptor as a jar manifest, which takes no property name with a dot in it, so the
     * test answers getAppProperty from the file itself and leaves the rest to the host.
     */
    static void describe(String descriptor) throws Exception
    {
        final Properties properties = new Properties();
        InputStream in = new FileInputStream(descriptor);
        properties.load(in);
        in.close();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                Phone.class.getClassLoader(), new Class[] {MicroEmulator.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args)
                            throws Throwable
                    {
                        // Only names the file holds are answered here; any other property, and
                        // every other call, goes to the host.
                        if (method.getName().equals("getAppProperty")
                                && properties.containsKey(args[0]))
                        {
                            return properties.getProperty((String) args[0]);
                        }
                        // host is read at each call, and it holds the emulator stored by the first
                        // launch.
                        return method.invoke(host, args);
                    }
                }));
    }

    static SpaceCanvas canvas(ValteNex m)
    {
        return (SpaceCanvas) field(m, "game");
    }

    /** From the splash, with a key on the title, to mission 1. */
    static SpaceCanvas begin(ValteNex m) throws Exception
    {
        SpaceCanvas c = canvas(m);
        // A key on the splash goes to the title, and a key on the title begins mission 1.
        awaitState(c, SpaceCanvas.STATE_SPLASH);
        press('1');
        awaitState(c, SpaceCanvas.STATE_TITLE);
        press('1');
        return c;
    }

    /** Mission 1 in play, after its briefing. */
    static SpaceCanvas play(ValteNex m) throws Exception
    {
        SpaceCanvas c = begin(m);
        awaitState(c, SpaceCanvas.STATE_PLAY);
        return c;
    }

    static void await(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Polls every 5 ms until the condition holds or the 60 s run out.
            Thread.sleep(5);
        }
    }

    static void awaitState(final SpaceCanvas c, final int state) throws Exception
    {
        await("game state " + state, new Condition() {
            public boolean holds()
            {
                return c.gameState == state;
            }
        });
    }

    static void awaitFrames(final SpaceCanvas c, int frames) throws Exception
    {
        // Counts from the frame reached now, so frames already drawn do not count.
        final int end = c.frameCounter + frames;
        await(frames + " frames", new Condition() {
            public boolean holds()
            {
                return c.frameCounter >= end;
            }
        });
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(current).getDisplayAccess();
    }

    static void press(int key) throws Exception
    {
        display().keyPressed(key);
        settle();
    }

    static void release(int key) throws Exception
    {
        display().keyReleased(key);
        settle();
    }

    static void touch(int x, int y) throws Exception
    {
        display().pointerPressed(x, y);
        settle();
    }

    static void lift(int x, int y) throws Exception
    {
        display().pointerReleased(x, y);
        settle();
    }

    /** Waits until the device has handed on every event queued so far, or the MIDlet ended. */
    static void settle() throws Exception
    {
        final ValteNex m = current;
        final boolean[] done = new boolean[1];
        // MIDP runs a callSerially task in order with the key and pointer events queued before it,
        // so its running means they were handed on.
        display().getDisplay().callSerially(new Runnable() {
            public void run()
            {
                done[0] = true;
            }
        });
        await("the device's events", new Condition() {
            public boolean holds()
            {
                // If the MIDlet ended, for example after Quit, the task may never run.
                return done[0] || MIDletBridge.getCurrentMIDlet() != m;
            }
        });
    }

    static Displayable shown(final ValteNex m, final Class type) throws Exception
    {
        await(type.getName() + " on screen", new Condition() {
            public boolean holds()
            {
                return type.isInstance(Display.getDisplay(m).getCurrent());
            }
        });
        return Display.getDisplay(m).getCurrent();
    }

    /** Picks a line of the pause menu, which must be on screen, with the select key. */
    static void choose(ValteNex m, int index) throws Exception
    {
        List menu = (List) shown(m, List.class);
        // The select key acts on the line just selected.
        menu.setSelectedIndex(index, true);
        press(SELECT);
    }

    /** The colour of one pixel of the last frame the game drew. */
    static int pixel(SpaceCanvas c, int x, int y)
    {
        int[] rgb = new int[1];
        // Read under the canvas's lock, the same lock the tests hold while they change the game.
        synchronized (c)
        {
            c.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        }
        return rgb[0] & 0xFFFFFF;
    }

    /** The sound player that plays now, or played last. */
    static Object sound(ValteNex m)
    {
        return field(m.sound, "player");
    }

    /** Takes every enemy and enemy shot out of the field, so that no lock or hit gets in the way. */
    static void clearField(SpaceCanvas c)
    {
        synchronized (c)
        {
            for (int i = 0; i < c.enemies.length; i++)
            {
                c.enemies[i].active = false;
                c.enemies[i].unlink();
            }
            for (int i = 0; i < c.shots.length; i++)
            {
                // Kind 1 shots are the enemies'; the player's shots stay in flight.
                if (c.shots[i].kind == 1)
                {
                    c.shots[i].active = false;
                    c.shots[i].unlink();
                }
            }
            c.lockedTarget = null;
        }
    }

    static SpaceCanvas.Enemy placeEnemy(SpaceCanvas c, int slot, int x, int y, int z) throws Exception
    {
        synchronized (c)
        {
            SpaceCanvas.Enemy e = c.enemies[slot];
            // Unlinked first, so the slot's enemy is never in the list twice after insertSorted.
            e.unlink();
            e.reset();
            e.active = true;
            e.x = x;
            e.y = y;
            e.z = z;
            e.vx = e.vy = e.vz = 0;
            call(c, "insertSorted", e);
            return e;
        }
    }

    static int count(SpaceCanvas c, int shotKind)
    {
        int n = 0;
        for (int i = 0; i < c.shots.length; i++)
        {
            if (c.shots[i].active && c.shots[i].kind == shotKind)
            {
                n++;
            }
        }
        return n;
    }

    static Object field(Object owner, String name)
    {
        try
        {
            // Only fields declared on the object's own class are found, none of a superclass.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a private method of the game, the first one of that name. */
    static Object call(Object owner, String name, Object... args) throws Exception
    {
        // Walks up the superclasses; overloads are not told apart, and the first name match wins.
        for (Class k = owner.getClass(); k != null; k = k.getSuperclass())
        {
            for (Method method : k.getDeclaredMethods())
            {
                if (method.getName().equals(name))
                {
                    method.setAccessible(true);
                    return method.invoke(owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
