package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawing from one .ssf file: MIDP font size, style, spacing in pixels, default colour R, G,
 * B. Anchors are MIDP's; a missing horizontal part means LEFT, a missing vertical part TOP, and
 * BASELINE is drawn like BOTTOM.
 */
public final class TextFont {

    private static final int HORIZONTAL = Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT;

    public int height;
    public int spacing;
    public int charWidth;

    private Font font;
    private int[][] palette;
    private int fileColor;
    private int color;
    private int boxY = 0;
    private int boxH = 176;

    public TextFont(byte[] data, int[][] palette) {
        // File bytes: 0 size, 1 style, 2 spacing, 3 to 5 colour; data must hold at least 6 bytes.
        font = Font.getFont(Font.FACE_SYSTEM, data[1], data[0]);
        // A signed byte, so spacing may be negative, down to -128.
        spacing = data[2];
        // The & 0xFF stops sign extension; without it a byte of 0xC8 would set all the high bits.
        fileColor = ((data[3] & 0xFF) << 16) | ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
        color = fileColor;
        this.palette = palette;
        // The baseline position, not the full font height, is the line step; the descent falls
        // into the spacing.
        height = font.getBaselinePosition();
        charWidth = font.charWidth('W');
    }

    /** 0 selects the file's colour, n > 0 selects palette[n - 1][0]. */
    public void setPalette(int n) {
        // Palette rows count from 1. With no palette, every n gives the file's colour.
        color = n == 0 || palette == null ? fileColor : palette[n - 1][0];
    }

    public int stringWidth(char[] text) {
        return font.charsWidth(text, 0, text.length);
    }

    /** Draws text with its box (stringWidth x height) placed at (x, y) by the anchor. */
    public void drawString(Graphics g, char[] text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        // A width of 0 makes the anchor place the text about the point (x, y).
        drawLine(g, text, 0, text.length, alignX(anchor, x, 0, stringWidth(text)), alignY(anchor, y, 0, height));
    }

    /**
     * Like a bitmap font that clips each glyph to itself, a line is drawn whole (its descent falls
     * into the spacing below) whatever the caller's clip was, and gives the caller's clip back;
     * only drawScrolled's box (boxY, boxH) cuts it.
     */
    private void drawLine(Graphics g, char[] text, int start, int len, int x, int y) {
        // The line's full font height is cut to the scroll box; a line wholly outside it draws
        // nothing.
        int top = Math.max(y, boxY);
        int bottom = Math.min(y + font.getHeight(), boxY + boxH);
        if (bottom > top) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // One pixel more on each side keeps glyph overhang.
            g.setClip(x - 1, top, font.charsWidth(text, start, len) + 2, bottom - top);
            g.drawChars(text, start, len, x, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Breaks text into lines no wider than width, {start, end} (end exclusive) each: at spaces
     * (a word wider than width stands alone) and always at '\n'. The '\n' and the breaking spaces
     * belong to no line.
     */
    public short[][] wrap(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int end = 0;
        boolean hasWord = false;
        int i = 0;
        while (i <= text.length) {
            if (i == text.length || text[i] == '\n') {
                // Empty text gives one line {0, 0}, and text ending in '\n' gives a last empty
                // line. Offsets are shorts, so text must stay under 32768 chars.
                lines.addElement(new short[] { (short) start, (short) end });
                start = end = ++i;
                hasWord = false;
            } else if (text[i] == ' ') {
                i++;
            } else {
                int wordStart = i;
                while (i < text.length && text[i] != ' ' && text[i] != '\n') {
                    i++;
                }
                // The width runs from the line's start through this word, spaces included. The
                // first word of a line never breaks it, so a too-wide word stands alone.
                if (hasWord && font.charsWidth(text, start, i - start) > width) {
                    lines.addElement(new short[] { (short) start, (short) end });
                    // The line ends at the previous word. The spaces between belong to no line,
                    // but spaces after a '\n' stay at the start of the next line.
                    start = wordStart;
                }
                end = i;
                hasWord = true;
            }
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /** Draws all lines of text wrapped to w, aligned inside the box by the anchor. */
    public void drawBox(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        drawLines(g, text, x, y, w, h, anchor, 0, wrap(text, w).length);
    }

    /** Draws the existing wrapped lines first..first + count - 1 as one block aligned in the box. */
    public void drawLines(Graphics g, char[] text, int x, int y, int w, int h, int anchor, int first, int count) {
        // The text is wrapped again on every call; nothing is kept.
        short[][] lines = wrap(text, w);
        // A count running past the last line is cut at it.
        int last = Math.min(first + count, lines.length);
        int n = last - first;
        // n lines and n - 1 gaps: 3 lines, height 12, spacing 2 gives 40.
        y = alignY(anchor, y, h, n * height + (n - 1) * spacing);
        g.setFont(font);
        g.setColor(color);
        for (int i = first; i < last; i++) {
            int len = lines[i][1] - lines[i][0];
            drawLine(g, text, lines[i][0], len, alignX(anchor, x, w, font.charsWidth(text, lines[i][0], len)), y);
            y += height + spacing;
        }
    }

    /**
     * Draws the whole block top-aligned in the box, cut to its height and moved up by scroll / step
     * pixels. Returns scroll + 1 while the block's bottom is still
     * below the box's bottom, else restart.
     */
    public int drawScrolled(Graphics g, char[] text, int x, int y, int w, int h, int anchor, int scroll, int step,
            int restart) {
        int n = wrap(text, w).length;
        int blockH = n * height + (n - 1) * spacing;
        // scroll counts in steps of 1 / step pixel: step 3 and scroll 30 move the block up 10
        // pixels.
        int top = y - scroll / step;
        boxY = y;
        boxH = h;
        // Only the horizontal anchor is passed and the box is exactly blockH tall, so the block
        // starts at top.
        drawBox(g, text, x, top, w, blockH, anchor & HORIZONTAL);
        // The box is set only for this draw; other text is cut only by the 176-pixel screen.
        boxY = 0;
        boxH = 176;
        // A block that already fits returns restart at once.
        return top + blockH > y + h ? scroll + 1 : restart;
    }

    /** Left edge of a line textW wide aligned inside [x, x + w) by the anchor's horizontal part. */
    private static int alignX(int anchor, int x, int w, int textW) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Integer division puts an odd leftover pixel on the right: w 100, textW 31 gives x +
            // 34.
            return x + (w - textW) / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x + w - textW;
        }
        return x;
    }

    /** Top of a block blockH tall placed inside [y, y + h) by the anchor's vertical part. */
    private static int alignY(int anchor, int y, int h, int blockH) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y + (h - blockH) / 2;
        }
        // BASELINE is placed like BOTTOM.
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y + h - blockH;
        }
        return y;
    }
}
