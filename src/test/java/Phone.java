import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the suite in MicroEmulator without a display, as the phone would, and reads the
 * program's state by reflection through the emulator's class loader.
 */
final class Phone {
    static MIDlet midlet;
    static ClassLoader app;

    /** Starts the suite jar and waits for the main menu; rms is "memory" or "file". */
    static void start(String rms) {
        String[] all = {"--quiet", "--rms", rms, System.getProperty("suite.jar", "target/dvr-viewer-1.0.0.jar")};
        MIDlet before = midlet;
        // after an exit, the emulator's launcher comes back first
        waitFor("the last MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() == null
                || MIDletBridge.getCurrentMIDlet() != before, 20000);
        new Thread(() -> org.microemu.app.Headless.main(all)).start();
        // the emulator's current MIDlet can be none for a moment while it starts: read it once
        waitFor("the MIDlet", () -> {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            return now != null && now != before && now.getClass().getName().equals("JavaStart");
        }, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        app = midlet.getClass().getClassLoader();
        // Sprite copies the soft key codes when it is initialized: touch it only once JavaStart
        // has set them up
        waitFor("the start", () -> (Boolean) get("JavaStart", "started"), 20000);
        ready("MainMenuScreen");
    }

    /** Selects an entry of the main menu with 8 and opens it with 5. */
    static void open(int entry) {
        Object menu = ready("MainMenuScreen");
        while ((Integer) get(menu, "selectedIndex") != entry) {
            press(56);
        }
        press(53);
    }

    /** Waits until the screen held in cls.instance has slid in and takes keys. */
    static Object ready(String cls) {
        waitFor(cls, () -> get(cls, "instance") != null && (Boolean) get(get(cls, "instance"), "active")
                && (Integer) get(get(cls, "instance"), "moveState") == 0, 10000);
        return get(cls, "instance");
    }

    /** DVR Connect, then waits for the DVR to accept the login and the picture to come. */
    static Object connect() {
        open(0);
        waitFor("the picture", () -> get("LiveView", "instance") != null
                && get(get("LiveView", "instance"), "video") != null
                && (Boolean) get(get(get("LiveView", "instance"), "video"), "isImageReady"), 20000);
        return get("LiveView", "instance");
    }

    /** Points the selected login group at 127.0.0.1 and port. */
    static void dial(int port) {
        int group = (Integer) get("AppState", "group");
        ((String[]) get("AppState", "addresses"))[group] = "127.0.0.1";
        ((int[]) get("AppState", "ports"))[group] = port;
    }

    /** Back to the main menu: a dialog closes with a key, the live view with System > Disconnect. */
    static void home() {
        if (dialog() != null) {
            press(48);
        } else if (get("LiveView", "instance") != null) {
            if (get("OptionMenu", "instance") == null) {
                press(key("rightSoftKeyCode"));
            }
            Object list = ready("OptionMenu");
            while ((Integer) get(list, "selected") != 2) {
                press(56);
            }
            press(53);
        }
        waitFor("the main menu", () -> get("LiveView", "instance") == null && dialog() == null
                && get("MainMenuScreen", "instance") != null, 10000);
    }

    /** The share of the live picture's pixels within 40 of each component of rgb. */
    static double share(int rgb) {
        int[] pixels = (int[]) get(get(get("LiveView", "instance"), "video"), "frameBuffer");
        int near = 0;
        for (int p : pixels) {
            if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 40 && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 40
                    && Math.abs((p & 255) - (rgb & 255)) < 40) {
                near++;
            }
        }
        return near / (double) pixels.length;
    }

    /** The text of the open dialog, or null. */
    static String dialog() {
        Object dialog = get("AppState", "dialog");
        return dialog == null ? null : (String) get(dialog, "caption");
    }

    static String waitForDialog(long millis) {
        waitFor("a dialog", () -> dialog() != null, millis);
        return dialog();
    }

    /** Types text into the open TextBox and accepts it with OK. */
    static void enter(String text) {
        waitFor("the text box", () -> display().getCurrent() instanceof TextBox, 5000);
        TextBox box = (TextBox) display().getCurrent();
        box.setString(text);
        display().commandAction((Command) get(get(get("OptionMenu", "instance"), "inputScreen"), "okCommand"), box);
        sleep(300);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then gives the frame loop time to handle it. */
    static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        sleep(250);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        sleep(250);
    }

    /** A key code held in one of GameScreen's static fields, such as upKey. */
    static int key(String name) {
        return (Integer) get("GameScreen", name);
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, app);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** A static field of a program class, or a field of an object. */
    static Object get(Object owner, String name) {
        try {
            if (owner instanceof String) {
                return field(type((String) owner), name).get(null);
            }
            return field(owner.getClass(), name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            if (owner instanceof String) {
                field(type((String) owner), name).set(null, value);
            } else {
                field(owner.getClass(), name).set(owner, value);
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object owner, String name, Object... args) {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(owner instanceof String ? null : owner, args);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}
