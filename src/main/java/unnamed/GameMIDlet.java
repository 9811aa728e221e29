/*
 * Ties the game canvas to the MIDlet lifecycle: startApp creates it once, shows it and starts it
 * on every call, and destroyApp stops it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows the game canvas and runs its thread. */
public class GameMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // startApp can run again after a pause, so the existing canvas is reused rather than
        // rebuilt.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }
}
