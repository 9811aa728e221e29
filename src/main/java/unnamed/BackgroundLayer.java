package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The sea of missions 5 and 8: one tile repeated under the world, scrolled by the camera. */
public final class BackgroundLayer {

    private Image tile;

    public BackgroundLayer(Image tile) {
        this.tile = tile;
    }

    public final void draw(Graphics g, int viewX, int viewY) {
        int w = tile.getWidth();
        int h = tile.getHeight();
        // The view is in fixed point, so /10000 gives pixels. Drawing one tile past 132x176 covers
        // a shift of up to one tile.
        ScreenRenderer.tileImage(g, -(viewX / 10000 % w), -(viewY / 10000 % h), 132 + w, 176 + h, tile, w);
    }

    public final void release() {
        tile = null;
    }
}
