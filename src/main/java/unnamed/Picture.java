package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image drawn by its top-left corner: the medal of the campaign summary. */
public final class Picture {

    public int width;

    private Image image;

    public Picture(Image image) {
        this.image = image;
        // The width is read once; image is set only here, so the two stay in step.
        width = image.getWidth();
    }

    public void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
