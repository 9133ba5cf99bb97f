import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of frames cut from one image, each a rectangle drawn with one of eight transforms.
 * Images are shared between sprites that name the same file.
 */
public class Sprite {

    /** project transform code (mirror first, then rotate clockwise) to the MIDP drawRegion transform */
    private static final int[] TRANSFORM = {0, 5, 1, 4, 2, 7, 3, 6};
    private static final Hashtable<String, Image> images = new Hashtable<String, Image>();

    public int frameCount;
    private Image image;
    /** per frame: x, y, w, h in the image and the MIDP transform */
    private int[] x, y, w, h, t;

    /**
     * Frame i is rectangle rects[frames[i]] (x<<24|y<<16|w<<8|h, unsigned bytes) drawn with
     * transform code transforms[i]; image is a resource name at the JAR root.
     */
    public static Sprite create(String image, int[] rects, byte[] frames, byte[] transforms) throws IOException {
        Sprite s = new Sprite();
        Image img = images.get(image);
        if (img == null) {
            img = Image.createImage("/" + image);
            images.put(image, img);
        }
        s.image = img;
        int n = s.frameCount = frames.length;
        s.x = new int[n];
        s.y = new int[n];
        s.w = new int[n];
        s.h = new int[n];
        s.t = new int[n];
        for (int i = 0; i < n; i++) {
            int r = rects[frames[i] & 255];
            s.x[i] = r >>> 24;
            s.y[i] = r >> 16 & 255;
            s.w[i] = r >> 8 & 255;
            s.h[i] = r & 255;
            s.t[i] = TRANSFORM[transforms[i] & 7];
        }
        return s;
    }

    /** Draws frame with its top-left corner at (px, py). */
    public void paint(int frame, int px, int py) {
        GameCanvas.graphics.drawRegion(image, x[frame], y[frame], w[frame], h[frame], t[frame], px, py,
                Graphics.TOP | Graphics.LEFT);
    }

    private boolean turned(int frame) {
        return t[frame] >= 4; // the MIDP transforms 4-7 turn by 90 or 270 degrees
    }

    /** Drawn width of frame. */
    public int getWidth(int frame) {
        return turned(frame) ? h[frame] : w[frame];
    }

    /** Drawn height of frame. */
    public int getHeight(int frame) {
        return turned(frame) ? w[frame] : h[frame];
    }
}
