package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's headless phone (memory RMS) once, so tests can use LCDUI, RMS and MMAPI,
 * and drives a game through its keys and paint.
 */
final class TestDevice {
    private static boolean ready;
    static boolean destroyed;

    static synchronized void init() throws Exception {
        if (ready) {
            return;
        }
        // Headless keeps its emulator in a private field; reflection gets it without running
        // Headless's main.
        java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        List<String> params = new ArrayList<String>();
        // Memory RMS keeps stores from outliving the JVM.
        params.add("--rms");
        params.add("memory");
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Set only after setup succeeds, so a failed init is tried again on the next call.
        ready = true;
    }

    /** A booted game (on its splash) with an empty record store, run by a MIDlet the host knows. */
    static GameCanvas game() throws Exception {
        init();
        try {
            // The store is deleted for every game so no test sees another's saves.
            RecordStore.deleteRecordStore("1942");
        } catch (Exception e) {
            // nothing saved yet
        }
        // The context and MIDlet are registered before the canvas is built, so its constructor
        // runs under them.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        GameMIDlet midlet = new GameMIDlet() {
            protected void destroyApp(boolean unconditional) {
                // Records the exit instead of ending the run, so a test can check it.
                destroyed = true;
            }
        };
        MIDletBridge.setCurrentMIDlet(midlet);
        // The flag is static and shared, so each game starts with it false.
        destroyed = false;
        GameCanvas game = new GameCanvas(midlet);
        // The first tick boots the game onto its splash.
        game.tick();
        return game;
    }

    /** Presses and releases a key around one tick. */
    static void press(GameCanvas game, int key) {
        game.keyPressed(key);
        game.tick();
        // Releasing after the tick lets the tick see the key held.
        game.keyReleased(key);
    }

    static Image paint(GameCanvas game) {
        // 132 by 176 is the screen size.
        Image image = Image.createImage(132, 176);
        game.paint(image.getGraphics());
        return image;
    }

    /** Whether a pixel of the colour lies in the rectangle. */
    static boolean has(Image image, int rgb, int x, int y, int w, int h) {
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, x, y, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is masked off before comparing.
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }
}
