import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The packaged suite (target/game.jar) started in MicroEmulator without a window, on the game's
 * device (device/game/device.xml), with a record store that outlives it. Keys are pressed through
 * the device's buttons, as the emulator's window presses them. Every start loads the MIDlet's
 * classes anew, so the game's static state is read through the MIDlet's own class loader.
 */
class Phone {

    final RecordStoreManager store;
    final MIDlet midlet;
    final Display display;

    Phone(RecordStoreManager store) throws Exception {
        this.store = store;
        Headless host = new Headless();
        // Headless keeps its emulator in a private field. The Common inside is needed to hand over
        // a record store before the MIDlet starts.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common common = (Common) f.get(host);
        // The suite.jar system property can point at another JAR. Its JAD is the same path ending
        // in .jad and supplies the MIDlet's properties.
        String jar = System.getProperty("suite.jar", "target/game.jar");
        List<String> args = new ArrayList<String>(Arrays.asList("--device", "game/device.xml", "--appclasspath", jar,
                "--propertiesjad", jar.replace(".jar", ".jad"), "HitmanA"));
        // The default device entry only serves when no device is named; --device picks the game's
        // own device.
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Set before initMIDlet, so the MIDlet opens its store in this manager from the start.
        common.setRecordStoreManager(store);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
    }

    // ---- the game's state

    Field field(String cls, String name) throws Exception {
        // The class must come from the MIDlet's loader: the same name in the test's loader would
        // be a separate class with its own statics.
        Field f = midlet.getClass().getClassLoader().loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String cls, String name) throws Exception {
        // Works on static fields only; the null receiver fails on an instance field.
        return field(cls, name).get(null);
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    int num(String name) throws Exception {
        // Any numeric field, from byte to long, is narrowed or widened to int.
        return ((Number) get("GameCanvas", name)).intValue();
    }

    int lookup(int i) throws Exception {
        return Array.getByte(get("FrameSet", "lookup"), i);
    }

    byte[] menu(int i) throws Exception {
        return (byte[]) Array.get(get("GameCanvas", "menuItems"), i);
    }

    Object unit(int i) throws Exception {
        return Array.get(get("Level", "units"), i);
    }

    int unit(int i, String name) throws Exception {
        Object u = unit(i);
        return u.getClass().getDeclaredField(name).getInt(u);
    }

    /** What the game last drew. */
    BufferedImage screen() throws Exception {
        Object canvas = get("HitmanA", "gameScreen");
        // gameScreen is a static of HitmanA; backBuffer is a field of that canvas instance.
        return (BufferedImage) ((J2SEMutableImage) field("GameCanvas", "backBuffer").get(canvas)).getImage();
    }

    /** Calls one of the game's static methods, found by its name and number of arguments. */
    Object call(String cls, String name, Object... args) throws Exception {
        // The first method with the name and argument count wins, so overloads with the same count
        // are not told apart. Primitive arguments are boxed here and unboxed by reflection.
        for (Method m : midlet.getClass().getClassLoader().loadClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    // Rethrows the game's own exception in place of the reflection wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    /** Calls a method of the unit i. */
    Object on(int i, String name, Object... args) throws Exception {
        for (Method m : unit(i).getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(unit(i), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // ---- the ways a player goes

    /** From the start to the main menu, in English. */
    Phone mainMenu() throws Exception {
        // The first wait is for the language menu. SELECT takes its first item, and the second
        // wait covers the title and loading phases that follow.
        until(4, 20);
        press("SELECT");
        until(4, 20);
        return this;
    }

    /** From the main menu's first item (new game or continue) to play in the chosen level. */
    Phone play(int level) throws Exception {
        press("SELECT");
        // A fresh save shows the help first (phase 24), and SOFT1 leaves it for the level menu.
        if (num("phase") == 24) {
            press("SOFT1");
        }
        while (num("cursor") != level) {
            press("DOWN");
        }
        press("SELECT");
        until(15, 10);
        // The briefing, the objectives and, on a first game, the controls overlay are each left
        // with SOFT1. After at most five presses, play (phase 5) must come within five seconds.
        for (int i = 0; i < 5 && num("phase") != 5; i++) {
            press("SOFT1");
        }
        return until(5, 5);
    }

    /** Presses the keys in play, each time waiting for the player to stand still again. */
    Phone walk(String... keys) throws Exception {
        for (String k : keys) {
            press(k);
            // Waits only while in play: if a press changes the phase, the next key goes out at
            // once.
            while (num("phase") == 5 && unit(0, "state") != 0) {
                ticks(1);
            }
        }
        return this;
    }

    /** Plays a level of the shipped map through: target, card, door, exit. */
    Phone complete() throws Exception {
        walk("6", "6", "5");
        until(28, 2).until(5, 10);
        walk("8", "8", "6", "6", "6", "8", "8", "6", "5");
        press("SOFT1", "SOFT1", "SELECT", "DOWN", "SELECT");
        walk("4", "4", "4", "8", "5", "8", "8", "4", "4", "4");
        return until(10, 5);
    }

    // ---- time and keys

    long tick() throws Exception {
        return ((Long) get("GameCanvas", "lastFrameTime")).longValue();
    }

    /** Waits for n turns of the game loop, and for the drawing of the last one. */
    Phone ticks(int n) throws Exception {
        next(n);
        // The turn has only begun when next returns; the 60 ms leave time for its drawing.
        Thread.sleep(60);
        return this;
    }

    /** Returns as soon as the game loop has begun n more turns. */
    void next(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // lastFrameTime changes once per turn, so each change counts one turn. Five seconds
            // without a change fail the wait.
            long t = tick();
            long end = System.currentTimeMillis() + 5000;
            while (tick() == t) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the game loop stopped");
                }
                Thread.sleep(2);
            }
        }
    }

    /** Waits until the game is in the phase, for at most the given number of seconds. */
    Phone until(int phase, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (num("phase") != phase) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("phase " + num("phase") + ", not " + phase);
            }
            Thread.sleep(20);
        }
        return this;
    }

    /**
     * Presses the buttons of the phone one after another, each held for one turn of the game loop:
     * "0".."9", "ASTERISK", "POUND", "UP", "DOWN", "LEFT", "RIGHT", "SELECT", "SOFT1", "SOFT2". Key
     * events and the game loop take turns on the display's event thread: the release is queued
     * once the press is handled, so it comes right after the one turn that reads the key, and each
     * press returns when that turn is over.
     */
    Phone press(String... names) throws Exception {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (String name : names) {
            int code = button(name).getKeyCode();
            // Waiting for a new turn and then 60 ms makes the press land between turns, not during
            // one.
            next(1);
            Thread.sleep(60);
            access.keyPressed(code);
            CountDownLatch done = new CountDownLatch(1);
            display.callSerially(() -> {
                access.keyReleased(code);
                display.callSerially(done::countDown);
            });
            // Waits for the turn that follows the release; after five seconds the press returns
            // anyway.
            done.await(5, TimeUnit.SECONDS);
        }
        return this;
    }

    static J2SEButton button(String name) {
        // The device keeps soft buttons apart from the other buttons, so both lists are searched.
        List<Object> all = new ArrayList<Object>(DeviceFactory.getDevice().getButtons());
        all.addAll(DeviceFactory.getDevice().getSoftButtons());
        for (Object b : all) {
            if (((J2SEButton) b).getName().equals(name)) {
                return (J2SEButton) b;
            }
        }
        throw new IllegalArgumentException("no button " + name);
    }
}
