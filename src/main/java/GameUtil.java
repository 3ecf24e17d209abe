/*
 * Holds the global game state: the progress and settings arrays every screen reads and saveGame
 * writes, a frame counter and a random source. Also holds helpers for images, outlined text and
 * line splitting, which assume a 128 by 128 screen. All texts come from one resource, which is
 * read and split into lines on first use.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
    /**
     * [0] car level 0 to 4 (-1: none), [1] money in thousands, [2] to [4] story stage of levels 0
     * to 2 (0 none, 1 to 3 boss portrait, 4 finished), [5] set when the last level is finished.
     */
    static byte[] saveData = {-1, 14, 0, 0, 0, 0};
    /**
     * [0] music (0 on, 1 off), [1] difficulty 0 to 2.
     */
    static byte[] settings = {0, 0};
    static int raceResult;
    static int frameCounter;
    /**
     * Per level, the story texts shown before a race; 9 ends them.
     */
    static byte[][] storyTable = {{0, 1, 9}, {0, 1, 9}, {0, 1, 9}};
    static Random rand = new Random();
    static String[] texts;

    // A number between a and b inclusive, in whichever order they come
    static int random(int a, int b) {
        // random(-20, -70) gives low -70 and nextInt(51), so -70 to -20.
        int low = Math.min(a, b);
        return low + rand.nextInt(Math.max(a, b) - low + 1);
    }

    static Image loadImage(String path) {
        try {
            // Returns null instead of throwing when the image can't be made, such as for a missing
            // resource.
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    static void drawText(Graphics g, String s, int x, int y, int colour, int outline, int anchor) {
        // A one-pixel outline: the text in the outline colour at four offsets, then in the main
        // colour on top.
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }

    static void clearScreen(Graphics g, int colour) {
        g.setColor(colour);
        g.fillRect(0, 0, 128, 128);
    }

    // s cut into lines of n characters, the last one shorter
    static String[] splitText(String s, int n) {
        // Ceiling division gives the count: 10 characters at 9 a line make (10 + 8) / 9 = 2 lines;
        // an empty string gives none.
        String[] lines = new String[(s.length() + n - 1) / n];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = s.substring(i * n, Math.min(s.length(), (i + 1) * n));
        }
        return lines;
    }

    // Line group * 6 + index of /text.txt, read once
    static String getText(int group, int index) {
        // Read once as UTF-8 and split on '\n'. trim also strips a '\r' before it, and every line,
        // empty ones too, keeps its place in the numbering.
        if (texts == null) {
            Vector lines = new Vector();
            try {
                InputStream in = GameUtil.class.getResourceAsStream("/text.txt");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int b; (b = in.read()) >= 0; ) {
                    out.write(b);
                }
                in.close();
                String all = new String(out.toByteArray(), "UTF-8");
                int start = 0;
                for (int end; (end = all.indexOf('\n', start)) >= 0; start = end + 1) {
                    lines.addElement(all.substring(start, end).trim());
                }
                lines.addElement(all.substring(start).trim());
            } catch (Exception e) {
            }
            texts = new String[lines.size()];
            lines.copyInto(texts);
        }
        return texts[group * 6 + index];
    }
}
