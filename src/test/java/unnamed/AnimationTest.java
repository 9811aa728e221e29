/*
 * Builds a two-frame Animation from a byte header followed by a PNG strip, then checks the parsed
 * frame sizes and which frame drawTimed shows at given times. frameAt tells the frames apart by
 * colour, sampling one spot inside each frame's drawn place on a black screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationTest {
    private static Animation anim;

    /** Frame 0: 130 x 4 red, dx 1, dy -2, 100 ms; frame 1: 3 x 2 green, dx 0, dy 3, 300 ms. */
    @BeforeClass
    public static void setUp() throws Exception {
        TestDevice.init();
        BufferedImage png = new BufferedImage(133, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 133 * 4; i++) {
            // The first 130 columns are red and the last three green, so both frames lie side by
            // side in one image.
            png.setRGB(i % 133, i / 133, i % 133 < 130 ? 0xFF0000 : 0x00FF00);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 2, (byte) 130, 4, 1, -2, 0, 100, 3, 2, 0, 3, 1, 44 });
        ImageIO.write(png, "png", out);
        anim = new Animation(out.toByteArray());
    }

    /** "0" when frame 0 shows, "1" when frame 1 shows, drawn at (0, 10). */
    private static String frameAt(long time, boolean loop) {
        Image img = Image.createImage(132, 176);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        anim.drawTimed(g, 0, time, 0, 10, loop, 0);
        int[] px = new int[2];
        // (2, 9) falls inside frame 0 drawn at (0 + 1, 10 - 2), and (1, 13) inside frame 1 drawn
        // at (0, 10 + 3).
        img.getRGB(px, 0, 1, 2, 9, 1, 1);
        img.getRGB(px, 1, 1, 1, 13, 1, 1);
        return ((px[0] & 0xFFFFFF) == 0xFF0000 ? "0" : "") + ((px[1] & 0xFFFFFF) == 0x00FF00 ? "1" : "");
    }

    @Test
    public void parsesFrames() {
        // The expected totals equal height plus dy: 4 - 2 = 2 and 2 + 3 = 5.
        assertEquals("130 4 2 3 2 5", anim.frameWidth(0) + " " + anim.frameHeight(0) + " " + anim.totalHeight(0) + " "
                + anim.frameWidth(1) + " " + anim.frameHeight(1) + " " + anim.totalHeight(1));
    }

    @Test
    public void drawTimedPicksFrame() {
        assertEquals("0", frameAt(99, false));
        assertEquals("1", frameAt(399, false));
    }

    @Test
    public void drawTimedWrapsWithLoop() {
        // Frames last 100 and 300 ms, 400 in all, so 450 wraps to 50, inside frame 0; without
        // loop, 400 is past the end and nothing is drawn.
        assertEquals("0", frameAt(450, true));
    }

    @Test
    public void drawTimedStopsWithoutLoop() {
        assertEquals("", frameAt(400, false));
    }
}
