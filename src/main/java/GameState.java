import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// What the screens share: the canvas, the saved progress, the texts and the random pieces.
public class GameState {
    // Record store that keeps the level and the high score between runs
    private static final String STORE_NAME = "progress";

    /**
     * The texts by index. The screens use 0 and 14 (the pause screen's soft-key labels) and 5 to
     * 11.
     */
    private static final String[] texts = new String[] {
            "Resume", "", "", "", "", "Level", "Press FIRE", "Level complete", "Game over",
            "Loading...", "High score", "Score", "", "", "Exit"
    };

    private static final Random generator = new Random();

    public static Canvas canvas;
    public static Sprite logo;

    public static int currentLevel = 1;
    public static int highScore;
    // Set when the phone takes the game away; the game then shows its pause screen.
    public static boolean pauseRequested;

    // Reads the saved level and high score. With nothing saved, level 1 and high score 0.
    public static void load() {
        currentLevel = 1;
        highScore = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                currentLevel = in.readInt();
                highScore = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Nothing readable is saved: start from level 1
        }
    }

    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(currentLevel);
            out.writeInt(highScore);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // The progress is then not kept, and the game goes on
        }
    }

    // Frees the memory of the images the screen has let go of, before it loads the next ones.
    public static void releaseImages() {
        System.gc();
    }

    // A whole number from 0 to n - 1
    public static int random(int n) {
        return generator.nextInt(n);
    }

    public static String getText(int index) {
        return texts[index];
    }

    /**
     * Draws the text with its top left at x, y and returns its width. An x of 10000 centres it
     * across the screen, and a null g only measures it.
     */
    public static int drawText(Graphics g, String text, int x, int y) {
        int width = GameConfig.font.stringWidth(text);
        if (g != null) {
            if (x == 10000) {
                x = (canvas.getWidth() - width) >> 1;
            }
            g.setFont(GameConfig.font);
            g.setColor(0xFFFFFF);
            g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        }
        return width;
    }
}
