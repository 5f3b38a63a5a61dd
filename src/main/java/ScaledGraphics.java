/*
 * Wraps a Graphics and scales each coordinate and size by three quarters, truncated by the shift,
 * before passing it on; 10 becomes 7 because 30 >> 2 is 7. setColor passes through unscaled, and
 * the graphics field must be set before any call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScaledGraphics {
    Graphics graphics;

    public final void drawImage(Image img, int x, int y, int anchor) {
        int tx = 3 * x >> 2;
        int ty = 3 * y >> 2;
        graphics.drawImage(img, tx, ty, anchor);
    }

    public final void fillRect(int x, int y, int w, int h) {
        int tx = 3 * x >> 2;
        int ty = 3 * y >> 2;
        int tw = 3 * w >> 2;
        int th = 3 * h >> 2;
        graphics.fillRect(tx, ty, tw, th);
    }

    public final void setClip(int x, int y, int w, int h) {
        int tx = 3 * x >> 2;
        int ty = 3 * y >> 2;
        int tw = 3 * w >> 2;
        int th = 3 * h >> 2;
        graphics.setClip(tx, ty, tw, th);
    }

    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public final void translate(int tx, int ty) {
        int dx = 3 * tx >> 2;
        int dy = 3 * ty >> 2;
        graphics.translate(dx, dy);
    }
}
