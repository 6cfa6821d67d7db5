import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image of one or more frames of the same size. A .hex resource holds a plain image: a
 * picture is one frame, and the tiles and cells are square frames side by side.
 */
public class Sprite {
    public Image image;
    // Size of one frame
    public int width;
    public int height;

    /**
     * Picture i: 1 to 10 are the level pictures, 0 the logo. The flags are the callers' load
     * options; the plain images need none.
     */
    public Sprite(int flags, int i) {
        image = loadImage("/k" + i + ".hex");
        width = image.getWidth();
        height = image.getHeight();
    }

    private Sprite(Image image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
    }

    // Square frames side by side, each as wide as the image is tall
    public static Sprite load(String name, int flags) {
        Image image = loadImage(name);
        return new Sprite(image, image.getHeight(), image.getHeight());
    }

    public static Sprite loadResource(int i, int flags) {
        return new Sprite(flags, i);
    }

    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            throw new RuntimeException("Cannot load " + name);
        }
    }

    // Draws the frame with its top left at x, y, inside the clip already set on g
    public final void draw(Graphics g, int frame, int x, int y) {
        g.drawRegion(image, frame * width, 0, width, height, 0, x, y, Graphics.LEFT | Graphics.TOP);
    }
}
