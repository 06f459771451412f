/*
 * Boots the game MIDlet inside MicroEmulator with no window and gives the tests its keys, its
 * screen and its fields. start builds an emulator context whose platformRequest only records the
 * address. It launches the MIDlet on a 240x320 device with an in-memory record store and keeps it
 * in midlet; every other helper goes through that field, so start must run first. Game objects
 * come from the emulator's class loader, so get, set, call and gameClass reach them by name
 * through reflection and turn any failed lookup into an AssertionError. press and waitFor sleep,
 * so the game's own threads run between test steps.
 */
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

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
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as org.microemu.app.Headless does, and
 * drives it as a player would: keys through the display, paints into an image. The game's
 * classes are loaded by MicroEmulator's class loader, so they are reached by reflection.
 */
final class Phone {
    /**
     * Key codes as they are handed to the display: negative for the arrows, fire and soft keys,
     * and the character's code for digits and star.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, STAR = '*';

    /** Addresses the MIDlet handed to platformRequest. */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set by start and read by every other helper, so it is null until start has run.
     */
    static MIDlet midlet;

    static MIDlet start() throws Exception {
        // Each device part is made once per context. Resources are looked up through the class of
        // whichever MIDlet is current, so they come from the game's class loader.
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Only records the address. Returning false answers that the MIDlet need not exit
            // before the request is handled; the tests then check whether the MIDlet ended by
            // reading its destroyed field.
            public boolean platformRequest(String url) {
                requests.add(url);
                return false;
            }
        };
        Common emulator = new Common(context);
        // Memory record storage begins each run of the JVM without a saved record, and the
        // resizable device is set to 240 by 320. The last argument names the MIDlet class to
        // start.
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", "game"));
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Fails at once if the emulator started any class other than game.
        assertTrue(midlet.getClass().getName().equals("game"));
        return midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The MainCanvas, once GameCanvas has handed over to it. */
    static Object canvas() {
        return get(midlet, "canvas");
    }

    static int state() {
        return ((Integer) get(canvas(), "state")).intValue();
    }

    /** Press, hold about 100 ms, release, as a finger does. */
    static void press(int key) {
        DisplayAccess display = display();
        display.keyPressed(key);
        sleep(100);
        display.keyReleased(key);
        // The second pause gives the game time to handle the release before the next key arrives.
        sleep(100);
    }

    /** Paints the current screen into a new 240x320 image. */
    static BufferedImage paint() {
        // The display paints the current screen into an emulator mutable image. That image is
        // copied into an RGB BufferedImage so single pixels can be read with getRGB.
        Image image = Image.createImage(240, 320);
        display().paint(image.getGraphics());
        java.awt.Image awt = ((J2SEMutableImage) image).getImage();
        BufferedImage out = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(awt, 0, 0, null);
        return out;
    }

    /** Resizes the display, as the emulator window's Resize does. */
    static void resize(int width, int height) {
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        // sizeChanged passes the new size on to the current displayable; PlayTest's pause-screen
        // check relies on this.
        display().sizeChanged();
    }

    static int rgb(BufferedImage image, int x, int y) {
        // Drops the alpha byte so that colours compare as 0xRRGGBB.
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    /** The colour of the menus' text. */
    static final int TEXT = 0x3BFF77;

    static Object menu() {
        return get(canvas(), "menu");
    }

    static int menuScreen() {
        return ((Integer) get(menu(), "screenState")).intValue();
    }

    static int menuIndex() {
        // menuIndex is a byte field in the menu, so it is unboxed from Byte.
        return ((Byte) get(menu(), "menuIndex")).intValue();
    }

    /** Whether any pixel of the rectangle from x0, y0 to x1, y1 has that colour. */
    static boolean shows(BufferedImage image, int colour, int x0, int y0, int x1, int y1) {
        // The right and bottom edges are exclusive, and an empty rectangle gives false.
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if (rgb(image, x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits up to the given time for the condition, painting as the screen would. */
    static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Each round paints once, because some screens move on only while they are painted, then
        // sleeps 30 ms. The deadline is checked only after the condition has failed, so a
        // condition that already holds returns at once.
        while (!condition.call().booleanValue()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            paint();
            sleep(30);
        }
    }

    /** Starts the MIDlet and waits for the main menu (state 1) that holds the engine. */
    static void toMainMenu(int soundKey) throws Exception {
        start();
        // First waits for canvas state 4, the intro here, and only then reads SplashScreen's
        // static flag. The key then answers the sound question.
        waitFor("the intro", 10000, () -> canvas() != null && state() == 4);
        waitFor("the sound question", 10000, () -> !((Boolean) getStatic("SplashScreen", "isFirstLogoShowing")).booleanValue());
        press(soundKey);
        waitForMainMenu();
    }

    /** Waits for the main menu (state 1) that holds the engine, made once the intro has ended. */
    static void waitForMainMenu() throws Exception {
        // Both must hold: canvas state 1, and a non-null player reached through the canvas's menu
        // field.
        waitFor("the main menu", 20000, () -> state() == 1 && get(canvas(), "menu.player") != null);
    }

    static Object get(Object target, String path) {
        // A dotted path follows one field after another; "engine.player", for example, reads
        // engine and then that object's player. A null in the middle of the path ends in a
        // NullPointerException from getClass.
        for (String name : path.split("\\.")) {
            try {
                target = field(target.getClass(), name).get(target);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return target;
    }

    static Object getStatic(String className, String name) {
        try {
            return field(gameClass(className), name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(String className, String name, Object value) {
        try {
            field(gameClass(className), name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the game's own method with that name and number of arguments. */
    static Object call(Object target, String name, Object... args) {
        // Searches the object's class and then its superclasses, and invokes the first declared
        // method whose name and argument count match. Methods with the same count are therefore
        // told apart only by the order getDeclaredMethods returns. Any failure, including an
        // exception thrown by the method itself, becomes an AssertionError.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static Class<?> gameClass(String name) {
        try {
            // Loads and initialises the class through the MIDlet's class loader, so static fields
            // read here belong to the running game's classes.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        // Superclasses are searched too, so inherited private fields are found; the first class
        // that declares the name wins.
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

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private Phone() {
    }
}
