/*
 * Tests TextFont's wrapping, anchored drawing, boxed drawing, palette choice and scrolled drawing
 * on a 132 by 176 image. Each test takes a fresh font and a black screen from clear. It then
 * checks wrap's line ranges, or uses assertInk to check where the drawn ink lies and its colour.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Small plain font: height (baseline) 9, glyphs 12 tall, 'W' 7, 'a' 6, ' ' 3 wide; spacing 2. */
public class TextFontTest {
    private static final char[] LONG = "aa aa aa aa aa aa".toCharArray();
    private static Image img;
    private static Graphics g;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDevice.init();
        img = Image.createImage(132, 176);
        g = img.getGraphics();
    }

    /** Black screen, full clip, new font of colour rgb, palette { red, green }. */
    private static TextFont clear(int rgb) {
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        return new TextFont(new byte[] { 8, 0, 2, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, 0 },
                new int[][] { { 0xFF0000 }, { 0x00FF00 } });
    }

    private static String lines(String text, int width) {
        short[][] w = clear(0).wrap(text.toCharArray(), width);
        String s = "";
        for (int i = 0; i < w.length; i++) {
            // Each row holds a line's start and exclusive end index, so "aa aa aa" gives 0-5 and
            // 6-8.
            s += w[i][0] + "-" + w[i][1] + " ";
        }
        return s;
    }

    /** Ink (of colour rgb if >= 0) is found, all of it in [x0, x1] x [y0, y1] +- 1. */
    private static void assertInk(int rgb, int x0, int y0, int x1, int y1) {
        int[] px = new int[132 * 176];
        img.getRGB(px, 0, 132, 0, 0, 132, 176);
        boolean found = false;
        for (int i = 0; i < px.length; i++) {
            int x = i % 132, y = i / 132, c = px[i] & 0xFFFFFF;
            // Every non-black pixel must lie inside the box widened by one.
            assertTrue(x + "," + y, c == 0 || x >= x0 - 1 && x <= x1 + 1 && y >= y0 - 1 && y <= y1 + 1);
            found |= rgb < 0 ? c != 0 : c == rgb;
        }
        assertTrue(found);
    }

    @Test
    public void wrapBreaksAtSpacesWithinWidth() {
        // Index 5 is the space at the break, so it belongs to neither line.
        assertEquals("0-5 6-8 ", lines("aa aa aa", 30));
    }

    @Test
    public void wrapBreaksAtNewline() {
        assertEquals("0-2 3-5 ", lines("aa\naa", 100));
    }

    @Test
    public void wrapPutsTooLongWordAlone() {
        // Ten 7-wide W's exceed 30 pixels, so they take a line alone and are not split.
        assertEquals("0-10 11-12 ", lines("WWWWWWWWWW a", 30));
    }

    @Test
    public void drawStringRightBottomKeepsDescent() {
        clear(0xFFFFFF).drawString(g, "Wg".toCharArray(), 100, 150, Graphics.RIGHT | Graphics.BOTTOM);
        assertInk(-1, 86, 141, 99, 152);
        // With BOTTOM at y 150, ink still reaches rows 151 to 153, so the descent is drawn below
        // the anchor.
        assertTrue(TestDevice.has(img, 0xFFFFFF, 86, 151, 14, 3));
    }

    @Test
    public void drawStringCentred() {
        clear(0xFFFFFF).drawString(g, "WW".toCharArray(), 66, 88, Graphics.HCENTER | Graphics.VCENTER);
        // Centred on (66, 88), the 12 glyph rows put the top at 88 - 6 = 82 and the bottom at 93.
        assertInk(-1, 59, 82, 72, 93);
    }

    @Test
    public void drawBoxVcenter() {
        // 2 lines, 20 high: top at 20 + (100 - 20) / 2
        clear(0xFFFFFF).drawBox(g, "aa aa aa".toCharArray(), 10, 20, 30, 100, Graphics.VCENTER);
        assertInk(-1, 10, 60, 39, 82);
    }

    @Test
    public void setPalettePicksColour() {
        TextFont font = clear(0x0000FF);
        font.setPalette(2);
        // Palette 2 draws with the second palette entry, green; palette 0 goes back to the font's
        // own blue.
        font.drawString(g, "W".toCharArray(), 0, 0, 0);
        assertInk(0x00FF00, 0, 0, 6, 11);
        clear(0);
        font.setPalette(0);
        font.drawString(g, "W".toCharArray(), 0, 0, 0);
        assertInk(0x0000FF, 0, 0, 6, 11);
    }

    @Test
    public void drawScrolledMovesClippedAndRestoresClip() {
        // 3 lines, 31 high, in a 20 high box
        TextFont font = clear(0xFFFFFF);
        g.setClip(1, 2, 120, 150);
        // The prior clip (1, 2, 120, 150) must come back after the call, and the ink must stay
        // inside the 30 by 20 box at (10, 10).
        assertEquals(6, font.drawScrolled(g, LONG, 10, 10, 30, 20, 20, 5, 8, 0));
        assertEquals("1 2 120 150", g.getClipX() + " " + g.getClipY() + " " + g.getClipWidth() + " " + g.getClipHeight());
        assertInk(-1, 10, 10, 39, 29);
    }

    @Test
    public void drawScrolledRestartsAtEndOrIfFits() {
        TextFont font = clear(0);
        // Both calls return their last argument, 7: one passes 160, past the text's end, and the
        // other passes a 40-high box that holds all 31 rows.
        assertEquals(7, font.drawScrolled(g, LONG, 10, 10, 30, 20, 20, 160, 8, 7));
        assertEquals(7, font.drawScrolled(g, LONG, 10, 10, 30, 40, 20, 3, 8, 7));
    }
}
