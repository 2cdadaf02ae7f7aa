/*
 * Wraps an image so callers can draw it at an anchor point and read its size, each call passing
 * straight to the wrapped Image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image drawn at an anchor point. */
final class Sprite {

    private final Image image;

    Sprite(Image image) {
        this.image = image;
    }

    void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    int getWidth() {
        return image.getWidth();
    }

    int getHeight() {
        return image.getHeight();
    }
}
