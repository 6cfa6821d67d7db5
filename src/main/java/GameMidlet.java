import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it makes the canvas and runs the game screen in its frame loop.
public class GameMidlet extends MIDlet {
    public Clock clock;

    protected void startApp() {
        // The phone calls startApp again when it gives the game back after pauseApp, and then the
        // game goes on as it was.
        if (clock == null) {
            GameConfig.cheatsEnabled = "true".equals(getAppProperty("Cheats"));
            GameState.load();
            // TetrisCanvas reads the canvas size when it loads, so the canvas comes first.
            clock = new Clock(this);
            GameState.canvas = clock;
            GameState.logo = new Sprite(64, 0);
            // The loop has its screen before the canvas is shown, since showing it paints it.
            clock.start(new TetrisCanvas());
            Display.getDisplay(this).setCurrent(clock);
        }
    }

    protected void pauseApp() {
        GameState.pauseRequested = true;
    }

    protected void destroyApp(boolean unconditional) {
        clock.stop();
    }

    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
