/*
 * Draws one frame of a horizontal strip image by clipping, and can step through the frames on
 * successive calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image of frames side by side, each width x height
public final class Sprite {
    Image image;
    int frameCount;
    int width;
    int height;
    int frame;

    public Sprite(String path, int frameCount, int width, int height) {
        this.image = GameUtil.loadImage(path);
        this.frameCount = frameCount;
        this.width = width;
        this.height = height;
    }

    // The clip is left on the frame's rectangle; callers reset it.
    void drawFrame(int frame, Graphics g, int x, int y) {
        // The whole strip is drawn shifted left by frame * width, so with 16 px frames, frame 2 is
        // drawn from x - 32.
        g.setClip(x, y, width, height);
        g.drawImage(image, x - frame * width, y, 20);
    }

    // Draws the current frame, then steps on to the next, round
    void draw(Graphics g, int x, int y) {
        drawFrame(frame, g, x, y);
        // frameCount must be above 0; with 3 frames the sequence runs 0, 1, 2, 0.
        frame = (frame + 1) % frameCount;
    }
}
