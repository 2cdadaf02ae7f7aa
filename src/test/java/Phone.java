import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * SecureLogin as MicroEmulator starts it, without a window: keys, taps, and a
 * look at the canvas's fields.  The enrollment server stand-in runs as its own process.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    // Screen states of the canvas.
    static final int LANGUAGE_SELECT = 2, ENROLLMENT = 3, ENROLL_FAILED = 4, MAIN_MENU = 5,
            TOKEN_DISPLAY = 6, SERIAL_DISPLAY = 7, SETUP_HELP = 8, ABOUT = 9, LANGUAGE_MENU = 10,
            EXIT_PROMPT = 11;

    static final int PORT = 18080; // the shipped JAD's server port

    private static Process server;

    /** Start stubs/EnrollServer.java and wait until it listens. */
    static void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/EnrollServer.java", String.valueOf(PORT)).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /** A new emulator with an empty record store, running SecureLogin. */
    static void start() throws Exception {
        Headless.main(new String[] { "--quiet", "--propertiesjad", "SecureLogin.jad", "SecureLogin" });
    }

    /** SecureLogin started again in the same emulator, whose record store stays. */
    static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    /** Start with nothing stored and choose English, which starts the enrollment. */
    static void startAndChooseEnglish() throws Exception {
        start();
        waitFor("screenState", LANGUAGE_SELECT);
        press(LEFT_SOFT);
    }

    /** Start with nothing stored, choose English and enroll: the code screen. */
    static void enroll() throws Exception {
        startAndChooseEnglish();
        waitFor("screenState", SERIAL_DISPLAY);
        press(LEFT_SOFT);
        waitFor("screenState", TOKEN_DISPLAY);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object canvas() {
        return display().getCurrent();
    }

    /** A field of the canvas, or of another object of the app. */
    static Object get(String name) throws Exception {
        return get(canvas(), name);
    }

    static Object get(Object target, String name) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void set(String name, Object value) throws Exception {
        Field field = canvas().getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas(), value);
    }

    /** Wait up to 10 s for a field of the canvas to hold the value. */
    static void waitFor(String name, Object value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!value.equals(canvas() == null ? null : get(name))) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(name + " is " + get(name) + ", expected " + value);
            Thread.sleep(20);
        }
    }

    static void press(int key) throws Exception {
        hold(key, 120);
    }

    static void hold(int key, int ms) throws Exception {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
        Thread.sleep(120);
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(120);
        display().pointerReleased(x, y);
        Thread.sleep(120);
    }
}
