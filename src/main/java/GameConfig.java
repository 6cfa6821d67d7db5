import javax.microedition.lcdui.Font;

// Settings the screens read.
public class GameConfig {
    /**
     * Set at start from the MIDlet's Cheats property. The '*' key then skips to the next level.
     */
    public static boolean cheatsEnabled;

    // The font GameState.drawText writes with, its height and the gap between two lines
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final int fontHeight = font.getHeight();
    public static final int lineGap = 2;
}
