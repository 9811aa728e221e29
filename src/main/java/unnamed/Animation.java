package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of one .lqa file: a frame count byte, then per frame width, height (unsigned bytes), dx,
 * dy (signed bytes) and duration in ms (2 bytes, big-endian); then one PNG holding all frames side
 * by side, left to right.
 */
public final class Animation {

    private Image image;
    private int[] srcX;
    private int[] width;
    private int[] height;
    private int[] dx;
    private int[] dy;
    private int[] durations;

    public Animation(byte[] data) {
        // The count is read unsigned, so a file holds 0 to 255 frames. Each frame header takes 6
        // bytes, so the PNG starts at byte 1 + 6 * count.
        int count = data[0] & 0xFF;
        srcX = new int[count];
        width = new int[count];
        height = new int[count];
        dx = new int[count];
        dy = new int[count];
        durations = new int[count];
        int p = 1;
        int x = 0;
        for (int f = 0; f < count; f++) {
            // A frame's source x is the sum of the widths before it in the strip. For example,
            // widths 10, 12 and 8 give srcX 0, 10 and 22.
            srcX[f] = x;
            width[f] = data[p] & 0xFF;
            height[f] = data[p + 1] & 0xFF;
            // The offsets keep their sign, so byte 0xFE gives -2.
            dx[f] = data[p + 2];
            dy[f] = data[p + 3];
            // Bytes 0x01 and 0xF4 give 1 * 256 + 244 = 500 ms.
            durations[f] = ((data[p + 4] & 0xFF) << 8) | (data[p + 5] & 0xFF);
            x += width[f];
            p += 6;
        }
        image = Image.createImage(data, p, data.length - p);
    }

    public int frameWidth(int f) {
        return width[f];
    }

    public int frameHeight(int f) {
        return height[f];
    }

    /** dy + height of frame f. */
    public int totalHeight(int f) {
        return dy[f] + height[f];
    }

    /** Total duration in ms of frames first..last. */
    public long duration(int first) {
        long total = 0;
        for (int f = first; f < durations.length; f++) {
            total += durations[f];
        }
        return total;
    }

    /** Draws frame f with its top-left at (x + dx, y + dy); the clip is left alone. */
    public void drawFrame(Graphics g, int f, int x, int y, int transform) {
        g.drawRegion(image, srcX[f], 0, width[f], height[f], transform, x + dx[f], y + dy[f],
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the frame of first..last that is showing time ms after the start. Past the end it
     * wraps when loop is true, else nothing is drawn; a negative time draws nothing. With a total
     * duration of 0, frame first is drawn.
     */
    public void drawTimed(Graphics g, int first, long time, int x, int y, boolean loop, int transform) {
        if (time < 0) {
            return;
        }
        long total = duration(first);
        if (total == 0) {
            drawFrame(g, first, x, y, transform);
            return;
        }
        if (time >= total) {
            if (!loop) {
                return;
            }
            // After the wrap, time is below the sum of the durations from first to the last frame,
            // so the walk below always stops inside the array.
            time %= total;
        }
        int f = first;
        // A frame with a duration of 0 is stepped over here and never shown.
        while (time >= durations[f]) {
            time -= durations[f];
            f++;
        }
        drawFrame(g, f, x, y, transform);
    }
}
