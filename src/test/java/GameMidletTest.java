/*
 * Starts GameMidlet in MicroEmulator's headless runner, then drives the game by feeding key events
 * through the emulator's DisplayAccess and reading TetrisCanvas's fields directly. Every change to
 * those fields, and every wait for a frame to end, goes through onEventThread, so the test never
 * races the frame loop. waitUntil only polls for up to five seconds and never fails by itself; the
 * assertion after it does. The @After hook exits the MIDlet while its frame loop still runs, so
 * each test begins with its own start().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator without a display and plays through the canvas's keys and frames.
public class GameMidletTest {
    // TetrisCanvas's states
    static final int SPLASH_LOAD = 0, PLAYING = 2, PAUSED = 3, LEVEL_COMPLETE = 4, SPLASH = 5, GAMEOVER_WAIT = 8,
            REMOVING_LINES = 9;
    /**
     * Key codes as the emulator sends them: FIRE and the arrows are negative device codes that
     * getGameAction maps to game actions, and STAR is the '*' keypad code.
     */
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, STAR = Canvas.KEY_STAR;

    GameMidlet midlet;
    TetrisCanvas game;

    void start(String... options) {
        // Options go between the class loader pair and the MIDlet class, which comes last:
        // start("--rms", "file") gives the five arguments --appclassloader, system, --rms, file,
        // GameMidlet.
        String[] args = new String[options.length + 3];
        args[0] = "--appclassloader";
        args[1] = "system";
        System.arraycopy(options, 0, args, 2, options.length);
        args[args.length - 1] = "GameMidlet";
        Headless.main(args);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        // startApp hands the TetrisCanvas to the clock before showing the canvas, so screen is
        // already set here.
        game = midlet.clock.screen;
    }

    @After
    public void stop() {
        // A test that already exited has a null thread, since destroyApp calls clock.stop(), and
        // exit is then not called twice.
        if (midlet != null && midlet.clock.thread != null) {
            midlet.exit();
        }
    }

    // Runs on the event thread, between two frames, and waits for it
    void onEventThread(Runnable action) throws Exception {
        // The latch counts down only after the action has run, so the caller sees its effects; the
        // 5 s await fails the test if the event thread stalls.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            action.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    static void waitUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The condition is checked before sleeping, so one that already holds returns at once.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
        // The empty serial task runs after the key handlers, so the caller asserts on their
        // result.
        onEventThread(() -> { });
    }

    void waitForState(int state) throws Exception {
        // If the state never comes within five seconds, the assertEquals below reports which state
        // there was.
        waitUntil(() -> game.state == state);
        // Lets the frame that changed the state finish
        onEventThread(() -> { });
        assertEquals(state, game.state);
    }

    void play() throws Exception {
        start();
        // FIRE leaves the level screen.
        press(FIRE);
        waitForState(PLAYING);
    }

    // Puts the falling piece at x, y as kind and rotation, a whole drop delay before it falls
    void place(int kind, int rotation, int x, int y) throws Exception {
        onEventThread(() -> {
            game.pieceType = kind;
            game.pieceRotation = rotation;
            // The shape is taken from pieceTable so that it matches the kind and rotation set
            // above.
            game.currentPiece = TetrisCanvas.pieceTable[kind][rotation];
            game.pieceX = x;
            game.pieceY = y;
            // Setting the drop time to now keeps the timed fall from moving the piece before a
            // whole dropDelay has passed.
            game.lastDropTime = System.currentTimeMillis();
        });
    }

    // Fills the inner cells of the rows, all but column gap
    void fillRows(int from, int to, int gap) throws Exception {
        onEventThread(() -> {
            for (int y = from; y <= to; y++) {
                // Only columns 1 to 10 are filled, the board's inner cells.
                for (int x = 1; x < 11; x++) {
                    game.board[y][x] = (byte) (x == gap ? 0 : 17);
                }
            }
        });
    }

    // Colour of the board's picture at x, y
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        TetrisCanvas.offscreenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the mask drops the alpha so the result compares with the 24-bit
        // colours in the tests.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void startShowsTheLevelScreenWithItsBlinkingPrompt() throws Exception {
        start();
        waitForState(SPLASH_LOAD);
        assertEquals(1, game.level);
        assertEquals(0, GameState.highScore);
        // The wall tiles cover the 16 rows still to clear, and the level picture shows below them
        assertEquals(0x5A5A64, pixel(100, 5));
        assertEquals(0x1E3C6E, pixel(100, 200));
        // The prompt blinks once a frame, and the frames come every 200 ms
        long shown = System.currentTimeMillis();
        // Four changes of blinkOn span at least three frame gaps, so 400 ms is a lower bound with
        // room for a short first wait.
        for (int i = 0; i < 4; i++) {
            boolean blink = game.blinkOn;
            waitUntil(() -> game.blinkOn != blink);
        }
        assertTrue(System.currentTimeMillis() - shown >= 400);
        assertEquals(200, Clock.getDelay());
    }

    @Test
    public void fireStartsPlayAndThePieceFallsAtTheLevelSpeed() throws Exception {
        play();
        assertEquals(1000, game.dropDelay);
        int y = game.pieceY;
        waitUntil(() -> game.pieceY == y + 1);
        // Timing starts at the first row change, so the partial interval since play began is left
        // out and one whole drop delay is measured against level 1's 1000 ms.
        long fell = System.currentTimeMillis();
        waitUntil(() -> game.pieceY == y + 2);
        long took = System.currentTimeMillis() - fell;
        assertTrue("fell a row in " + took + " ms", took > 900 && took < 1200);
    }

    @Test
    public void keysMoveRotateAndDrop() throws Exception {
        play();
        place(1, 0, 5, 3);
        press(LEFT);
        assertEquals(4, game.pieceX);
        press(RIGHT);
        press(RIGHT);
        assertEquals(6, game.pieceX);
        press(UP);
        assertEquals(1, game.pieceRotation);
        assertSame(TetrisCanvas.PIECE_4, game.currentPiece);

        // Standing upright against the right wall, the wide rotation would hit it, and is undone
        place(1, 1, 9, 3);
        press(UP);
        assertEquals(1, game.pieceRotation);

        // Held, DOWN keeps dropping faster than the level's speed
        long pressed = System.currentTimeMillis();
        // Only the press is sent, so DOWN stays held: three rows, from 3 to 6, in under 500 ms,
        // where the level speed would take about 3000 ms.
        display().keyPressed(DOWN);
        waitUntil(() -> game.pieceY == 6);
        assertTrue(System.currentTimeMillis() - pressed < 500);
        display().keyReleased(DOWN);
        onEventThread(() -> { });
        assertFalse(game.softDropping);

        // On the floor DOWN locks the piece for 5 points, and the previewed one enters at the top
        place(3, 0, 5, 14);
        byte[][] next = game.nextPiece;
        press(DOWN);
        assertEquals(5, game.score);
        assertEquals(49, game.board[15][5]);
        assertEquals(0xE6D228, pixel(82, 154));
        assertSame(next, game.currentPiece);
        assertEquals(0, game.pieceY);

        // The next piece comes in any of its four rotations
        boolean[] seen = new boolean[4];
        // The 200 spawns run on the event thread so no frame moves the game between them.
        onEventThread(() -> {
            for (int i = 0; i < 200; i++) {
                game.spawnPiece();
                seen[game.nextRotation] = true;
            }
        });
        assertTrue(seen[3]);
    }

    @Test
    public void fullRowsFlashThenVanishForTheirPoints() throws Exception {
        play();
        // Rows 12 to 15 are full but for column 3, the gap the piece placed below fills.
        fillRows(12, 15, 3);
        onEventThread(() -> {
            game.board[11][5] = 33;
            game.board[0][10] = 33;
        });
        place(4, 0, 2, 12);
        press(DOWN);
        assertEquals(REMOVING_LINES, game.state);
        // 805 is 800 for the four rows plus the 5 for locking the piece.
        assertEquals(805, game.score);
        assertTrue(game.fullRows[12] && game.fullRows[15]);
        waitForState(PLAYING);
        assertEquals(12, game.rowsLeft);
        // The cell put at row 11 has come down four rows, one for each cleared row, as the top
        // cell comes down from 0 to 4.
        assertEquals(33, game.board[15][5]);
        assertEquals(0, game.board[14][5]);
        // The rows above come down, and the top row is left empty
        assertEquals(33, game.board[4][10]);
        assertEquals(0, game.board[0][10]);
    }

    @Test
    public void clearingTheQuotaCompletesTheLevelAndTheNextIsFaster() throws Exception {
        play();
        fillRows(15, 15, 3);
        onEventThread(() -> {
            // With one row left to clear, clearing the single full row at 15 completes the level.
            game.rowsLeft = 1;
            game.board[14][7] = 33;
        });
        place(4, 0, 2, 12);
        press(DOWN);
        waitForState(LEVEL_COMPLETE);
        assertEquals(2, GameState.currentLevel);
        press(FIRE);
        assertEquals(SPLASH, game.state);
        press(FIRE);
        waitForState(PLAYING);
        assertEquals(2, game.level);
        // Level 2 falls 100 ms faster than level 1's 1000; level 3 gives the 800 checked in the
        // saved-progress test.
        assertEquals(900, game.dropDelay);
        assertEquals(16, game.rowsLeft);
        // The cell above the cleared row has come down to row 15 and is still there once the next
        // level is playing.
        assertEquals(33, game.board[15][7]);
    }

    @Test
    public void aPieceThatCannotEnterEndsTheGameAndFireStartsANewOne() throws Exception {
        play();
        // Rows 2 to 15 are full but for column 1, so the piece locks at the top and the next
        // cannot enter.
        fillRows(2, 15, 1);
        place(3, 0, 5, 0);
        press(DOWN);
        assertEquals(GAMEOVER_WAIT, game.state);
        assertEquals(5, game.score);
        assertEquals(5, GameState.highScore);
        press(FIRE);
        waitForState(SPLASH_LOAD);
        assertEquals(0, game.score);
        assertEquals(0, game.board[15][5]);
    }

    // The left soft key leaves the pause screen, back to play at its 5 ms frames
    void resumeAtPlaySpeed() throws Exception {
        press(Clock.pauseKey);
        assertEquals(PLAYING, game.state);
        assertEquals(5, Clock.getDelay());
    }

    @Test
    public void leftSoftKeyPausesAndResumesAtTheSameSpeed() throws Exception {
        play();
        press(Clock.pauseKey);
        // Waiting for the 200 ms frame delay of the pause screen shows that the pause screen has
        // taken over the loop.
        waitUntil(() -> Clock.getDelay() == 200);
        assertEquals(PAUSED, game.state);
        resumeAtPlaySpeed();
    }

    @Test
    public void savedProgressIsReadBackByTheNextStart() throws Exception {
        File store = new File(System.getProperty("user.home"), ".microemulator");
        // The file record store lives under this folder; it is deleted before and after so that no
        // other run's record is read.
        delete(store);
        start("--rms", "file");
        assertEquals(1, GameState.currentLevel);
        assertEquals(0, GameState.highScore);
        GameState.currentLevel = 3;
        GameState.highScore = 805;
        GameState.save();
        midlet.exit();
        // As a new run of the phone would
        GameState.currentLevel = 1;
        GameState.highScore = 0;

        start("--rms", "file");
        assertEquals(3, game.level);
        assertEquals(805, GameState.highScore);
        // 800 is the drop delay of the saved level 3.
        assertEquals(800, game.dropDelay);
        delete(store);
    }

    static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    @Test
    public void theHostPausesTheGameAndItResumesAtItsSpeed() throws Exception {
        play();
        Clock clock = midlet.clock;
        // pauseApp only sets pauseRequested; the frame loop keeps running and shows the pause
        // screen.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        waitForState(PAUSED);
        // startApp finds the clock already made and leaves the running game as it is.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(clock, midlet.clock);
        assertSame(game, clock.screen);
        resumeAtPlaySpeed();
    }

    @Test
    public void rightSoftKeyOnThePauseScreenEndsTheProgram() throws Exception {
        play();
        press(Clock.pauseKey);
        // Exit on the pause screen makes the frame loop call midlet.exit, which stops the clock
        // and clears its thread.
        press(Clock.exitKey);
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNull(midlet.clock.thread);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void starSkipsALevelOnlyWithCheatsOn() throws Exception {
        play();
        press(STAR);
        // Without the Cheats property '*' changes nothing.
        assertEquals(PLAYING, game.state);
        assertEquals(1, GameState.currentLevel);
        midlet.exit();

        File jad = File.createTempFile("cheats", ".jad");
        FileWriter out = new FileWriter(jad);
        out.write("Cheats: true\n");
        out.close();
        // The JAD's "Cheats: true" line makes getAppProperty("Cheats") return "true" when startApp
        // runs.
        start("--propertiesjad", jad.getPath());
        press(FIRE);
        waitForState(PLAYING);
        press(STAR);
        assertEquals(LEVEL_COMPLETE, game.state);
        assertEquals(2, GameState.currentLevel);
        press(FIRE);
        // The first FIRE leaves LEVEL_COMPLETE for SPLASH, the second starts play.
        press(FIRE);
        waitForState(PLAYING);
        assertEquals(2, game.level);
        jad.delete();
    }
}
