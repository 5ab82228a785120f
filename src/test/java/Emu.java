import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the MIDlet Main in MicroEmulator's headless host, the way the emulator runs it
 * (its MIDlet class loader, resources from the classpath, record stores in memory), and runs a test's
 * scenario method inside that class loader so that the scenario sees the running game's classes.
 */
public final class Emu {
    private static MIDlet midlet;

    /** Starts a fresh game, then runs the static method {@code name} of {@code scenarios} inside it. */
    public static void play(Class scenarios, String name) throws Throwable {
        start();
        try {
            // Loaded through the MIDlet's class loader, so the scenario's static fields are the
            // running game's, not the test loader's copies.
            Method m = midlet.getClass().getClassLoader().loadClass(scenarios.getName()).getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrows the scenario's own exception so a failed assert fails the test.
            throw e.getCause();
        } finally {
            // Destroyed even on failure, so the next play starts a fresh game.
            stop();
        }
    }

    private static void start() throws Exception {
        String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/test-classes").getAbsolutePath();
        // Remembered so that a MIDlet left from an earlier run is not taken as the new one.
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "--appclasspath", cp, "--propertiesjad", new File("src/main/jad/Main.jad").getAbsolutePath(), "Main" });
        // Waits up to 5 seconds for Main to start.
        for (int i = 0; i < 500; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != old && m.getClass().getName().equals("Main")) {
                midlet = m;
                return;
            }
            Thread.sleep(10);
        }
        throw new IllegalStateException("the MIDlet did not start");
    }

    private static void stop() {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Throwable e) {
            // the game may have closed itself already
        }
    }

    /** Pauses and resumes the MIDlet, as the host does when its window is minimised and restored. */
    public static void pauseAndResume() throws Exception {
        // A scenario's copy of this class passes the call to the host's, which knows the MIDlet.
        Class host = ClassLoader.getSystemClassLoader().loadClass("Emu");
        // Only the system loader's Emu has midlet set by start().
        if (host != Emu.class) {
            host.getMethod("pauseAndResume").invoke(null);
            return;
        }
        MIDletAccess app = MIDletBridge.getMIDletAccess(midlet);
        app.pauseApp();
        sleep(300);
        app.startApp();
        sleep(300);
    }

    /** Presses and releases a device key (MicroEmulator's codes: arrows -1..-4, fire -5, soft keys -6/-7). */
    public static void key(int code) {
        press(code);
        release(code);
    }

    public static void press(int code) {
        send("keyPressed", code);
    }

    public static void release(int code) {
        send("keyReleased", code);
    }

    /** Calls the current screen's key handler, as the host's event thread does. */
    private static void send(String handler, int code) {
        try {
            // Called from a scenario, this class lives in the MIDlet's class loader beside the running game.
            MIDlet game = (MIDlet) Emu.class.getClassLoader().loadClass("Main").getField("instance").get(null);
            Object screen = Display.getDisplay(game).getCurrent();
            // getDeclaredMethod sees only one class, so the handler is looked for up the
            // superclasses.
            for (Class c = screen.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod(handler, new Class[] { int.class });
                    m.setAccessible(true);
                    m.invoke(screen, new Object[] { new Integer(code) });
                    // The first match is the most derived one, which is the method the host would
                    // call.
                    break;
                } catch (NoSuchMethodException e) {
                    // look in the superclass
                }
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Gives the game loop time to react before the next key.
        sleep(60);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
