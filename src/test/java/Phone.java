import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test harness: starts ConcreteApplication once per JVM in MicroEmulator's default device (176x220,
 * no window, in-memory record store), as org.microemu.app.Headless does, and presses its keys.
 * The MIDlet's classes come from the test's own class loader, so tests read its statics directly.
 * press() returns once the key has been handled; run() runs code on the MIDlet's event thread.
 */
public class Phone {
    // The default device's key codes.
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8;

    public static ConcreteApplication app;
    /** The screen ids shown while the MIDlet last started, in order. */
    public static String startPath = "";
    private static Common emulator;
    private static org.microemu.device.Device device;

    /** The default device, counting its vibrations. */
    public static class Device extends J2SEDevice {
        public static int vibrations;

        public boolean vibrate(int duration) {
            vibrations++;
            return true;
        }
    }

    public static synchronized ConcreteApplication start() {
        if (device != null && DeviceFactory.getDevice() != device) { // another test set its own
            DeviceFactory.setDevice(device);
        }
        if (app != null) {
            return app;
        }
        if (emulator == null) {
            emulator = emulator();
        }
        startPath = "";
        emulator.initMIDlet(true);
        return waitStart();
    }

    /** The context of a device with no window (Image and Graphics need a device). */
    public static EmulatorContext context() {
        return new EmulatorContext() {
            DisplayComponent component = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
    }

    private static Common emulator() {
        EmulatorContext context = context();
        Screen2.stateTimeout = 200;
        List args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        args.add("--appclassloader");
        args.add("system");
        args.add("ConcreteApplication");
        Common emulator = new Common(context);
        try {
            emulator.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(),
                    "org/microemu/device/default/device.xml", Device.class));
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), Device.class);
        device = DeviceFactory.getDevice();
        return emulator;
    }

    /** Starts the MIDlet again after it ended (the record store stays). */
    public static ConcreteApplication restart() {
        app = null;
        ConcreteApplication.instance = null;
        return start();
    }

    private static ConcreteApplication waitStart() {
        int last = -1;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; sleep(10)) {
            ConcreteApplication a = ConcreteApplication.instance;
            int id = a == null ? -1 : a.currentScreenId;
            if (id != last && id != -1) {
                startPath += (startPath.length() == 0 ? "" : " ") + id;
                last = id;
            }
            if (id == 23 || id == 5) {
                app = a;
                waitPainted();
                return app;
            }
        }
        throw new IllegalStateException("no start: " + startPath);
    }

    /** Starts the MIDlet if needed and shows the main menu. */
    public static ConcreteApplication home() {
        start();
        run(new Runnable() {
            public void run() {
                app.showMainMenu();
            }
        });
        waitPainted();
        return app;
    }

    /** Shows screen id as the menus do (gotoScreen, remembering the current screen). */
    public static void show(final int id) {
        run(new Runnable() {
            public void run() {
                app.gotoScreen((byte) id, true, true);
            }
        });
        waitPainted();
    }

    /** Presses and releases the key, then waits until the key is handled and the result drawn. */
    public static void press(int key) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(key);
        access.keyReleased(key);
        run(null);
        waitPainted();
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Types text on the number keys (each character's key, pressed as often as the multi-tap needs). */
    public static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Runs r (when not null) on the MIDlet's event thread after the events already queued. */
    public static void run(final Runnable r) {
        final boolean[] done = new boolean[1];
        Display.getDisplay(app).callSerially(new Runnable() {
            public void run() {
                try {
                    if (r != null) {
                        r.run();
                    }
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Waits until the canvas has drawn the current screen (keys are ignored before that). Headless
     * MicroEmulator can drop a repaint that arrives while it schedules another (a game ticks at 20
     * ms), so a screen still undrawn after a second is asked for once more.
     */
    public static void waitPainted() {
        long start = System.currentTimeMillis();
        for (long end = start + 5000, again = start + 1000; System.currentTimeMillis() < end; sleep(5)) {
            if (!(app.getCurrentScreen() instanceof Screen2) || ConcreteApplication.gameView.painted) {
                return;
            }
            if (System.currentTimeMillis() > again) {
                again = end;
                ConcreteApplication.gameView.requestRepaint(app.getCurrentScreen());
            }
        }
        throw new AssertionError("screen " + app.currentScreenId + " was not drawn");
    }

    /** Waits up to ms for screen id (and its drawing); false when it does not come. */
    public static boolean waitScreen(int id, long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(5)) {
            if (app.currentScreenId == id) {
                waitPainted();
                return true;
            }
        }
        return false;
    }

    /** The current screen's id once the loading or key thread has moved on to it. */
    public static int screen() {
        return app.currentScreenId;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
