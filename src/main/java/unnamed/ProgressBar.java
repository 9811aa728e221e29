package unnamed;

import javax.microedition.lcdui.Graphics;

/** The loading bar: a white outline at (16, 100), 100 x 6, filled in proportion to the steps done. */
public final class ProgressBar {

    private int total;
    private int steps = 0;

    public ProgressBar(int total) {
        this.total = total;
    }

    /** Counts one step, never past total. */
    public void advance() {
        if (steps < total) {
            steps++;
        }
    }

    public void draw(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawRect(16, 100, 100, 6);
        g.setColor(0xFFB400);
        // Inner width 99 scaled by steps / total in integer division: 3 of 10 steps fills 29
        // pixels. total must be above 0.
        g.fillRect(17, 101, 99 * steps / total, 5);
    }
}
