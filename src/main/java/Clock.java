import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's full-screen canvas and its frame loop.
public class Clock extends Canvas implements Runnable {
    // Key codes of the left and right soft keys
    public static final int pauseKey = -6;
    public static final int exitKey = -7;

    /**
     * Milliseconds to wait between two frames. The screens set it: 5 while a piece falls, 200 on
     * the message screens.
     */
    private static int delay = 5;

    public GameMidlet midlet;
    public TetrisCanvas screen;
    /**
     * The frame loop runs while this is its own thread, so stop() ends it.
     */
    public Thread thread;

    public Clock(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public static void setDelay(int milliseconds) {
        delay = milliseconds;
    }

    public static int getDelay() {
        return delay;
    }

    public final void start(TetrisCanvas screen) {
        this.screen = screen;
        thread = new Thread(this);
        thread.start();
    }

    public final void stop() {
        thread = null;
    }

    public void run() {
        Thread current = Thread.currentThread();
        while (thread == current) {
            // Each frame paints, and paint moves the game on
            repaint();
            serviceRepaints();
            // Exit confirmed on the pause screen
            if (screen.getPendingAction() == 3) {
                midlet.exit();
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        screen.paint(g);
    }

    protected void keyPressed(int keyCode) {
        screen.handleInput(keyCode, getGameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        screen.releaseKey(keyCode, getGameAction(keyCode));
    }

    // The phone takes the screen away: pause the game
    protected void hideNotify() {
        GameState.pauseRequested = true;
    }
}
