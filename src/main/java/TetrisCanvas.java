/*
 * Runs a falling-block puzzle game on a MIDP Canvas: a walled grid of cell values, a falling piece
 * and a preview piece, a score and a per-level quota of rows to clear. Key events reach
 * handleInput and releaseKey, which move, rotate or drop the piece and switch states, while each
 * paint call both draws and advances the state machine (gravity, flashing, level and game-over
 * transitions). drawBoard renders the settled grid into a shared offscreen image, and paint copies
 * that image and then draws the moving piece and the preview on top. Frame pacing is set by
 * passing delays of 5 or 200 to Clock.setDelay, depending on the state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game board logic and drawing.
public class TetrisCanvas {
    /**
     * Read once when the class is initialised, so GameState.canvas must already be set by then.
     */
    public static final int screenWidth = GameState.canvas.getWidth();
    public static final int screenHeight = GameState.canvas.getHeight();

    // Game states
    private static final int STATE_SPLASH_LOAD = 0;       // level start screen
    private static final int STATE_LEVEL_INTRO = 1;       // about to start playing
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_LEVEL_COMPLETE = 4;    // level completed
    private static final int STATE_SPLASH = 5;            // level picture
    private static final int STATE_RESTART = 6;           // start the next level
    private static final int STATE_LOADING = 7;           // level picture with title
    private static final int STATE_GAMEOVER_WAIT = 8;     // game over screen
    /**
     * Entered from lockPiece when at least one row is full; paint then counts clearCountdown down
     * before the rows are removed.
     */
    private static final int STATE_REMOVING_LINES = 9;
    private static final int STATE_GAMEOVER_RESTART = 10; // start a new game

    // Size of the map, walls included.
    private static final int PIT_WIDTH = 12;
    /**
     * The board has PIT_HEIGHT + 1 rows: rows 0..15 are playable and row 16 is the floor. Columns
     * 0 and 11 are walls, leaving columns 1..10 playable.
     */
    private static final int PIT_HEIGHT = 16;

    // Size of one block on the map in pixels
    private static final int BLOCK_SIZE = 10;

    // Empty cell value
    private static final byte COLOR_0 = 0;

    // Frames to flash the full rows before removing them
    private static final int FLASH_FRAMES = 8;

    /**
     * Each piece is a row-major grid in which 1 marks a filled cell; empty rows and columns pad
     * the grid so that rotations stay roughly in place.
     */
    public static final byte[][] PIECE_1 = {{1, 1, 0}, {0, 1, 1}};
    public static final byte[][] PIECE_2 = {{0, 1}, {1, 1}, {1, 0}};
    public static final byte[][] PIECE_3 = {{1, 1, 1}, {0, 0, 1}};
    public static final byte[][] PIECE_4 = {{0, 1}, {0, 1}, {1, 1}};
    public static final byte[][] PIECE_5 = {{1, 0, 0}, {1, 1, 1}};
    public static final byte[][] PIECE_6 = {{1, 1},    {1, 0}, {1, 0}};
    public static final byte[][] PIECE_7 = {{0, 0, 1}, {1, 1, 1}};
    public static final byte[][] PIECE_8 = {{1, 0},    {1, 0}, {1, 1}};
    public static final byte[][] PIECE_9 = {{1, 1, 1}, {1, 0, 0}};
    public static final byte[][] PIECE_10 = {{1, 1},   {0, 1}, {0, 1}};
    public static final byte[][] PIECE_11 = {{1, 1},   {1, 1}};
    public static final byte[][] PIECE_12 = {{0, 1},   {0, 1}, {0, 1}, {0, 1}};
    public static final byte[][] PIECE_13 = {{0, 0, 0, 0}, {1, 1, 1, 1}};
    public static final byte[][] PIECE_14 = {{0, 1, 1}, {1, 1, 0}};
    public static final byte[][] PIECE_15 = {{1, 0},   {1, 1}, {0, 1}};
    public static final byte[][] PIECE_16 = {{0, 1, 0}, {1, 1, 1}};
    public static final byte[][] PIECE_17 = {{0, 1, 0}, {0, 1, 1}, {0, 1, 0}};
    public static final byte[][] PIECE_18 = {{0, 0, 0}, {1, 1, 1}, {0, 1, 0}};
    public static final byte[][] PIECE_19 = {{0, 1, 0}, {1, 1, 0}, {0, 1, 0}};
    /**
     * Indexed [type][rotation] with rotation 0..3. Shapes with two distinct orientations repeat
     * them, and the square repeats one grid four times, so every type accepts all four rotations.
     * The type index also selects the entry in colorOffsets.
     */
    public static final byte[][][][] pieceTable = new byte[][][][] {
            new byte[][][]{PIECE_1, PIECE_2, PIECE_1, PIECE_2},
            new byte[][][]{PIECE_3, PIECE_4, PIECE_5, PIECE_6},
            new byte[][][]{PIECE_7, PIECE_8, PIECE_9, PIECE_10},
            new byte[][][]{PIECE_11, PIECE_11, PIECE_11, PIECE_11},
            new byte[][][]{PIECE_12, PIECE_13, PIECE_12, PIECE_13},
            new byte[][][]{PIECE_14, PIECE_15, PIECE_14, PIECE_15},
            new byte[][][]{PIECE_16, PIECE_17, PIECE_18, PIECE_19}
    };

    /**
     * Centres the 10-column panel, which is 101 pixels wide. On a 176-pixel screen, for example,
     * (176 - 101) >> 1 = 37.
     */
    public int boardLeft = (screenWidth - (BLOCK_SIZE * (PIT_WIDTH - 2) + 1)) >> 1;
    public int boardTop = 0;
    public int boardBottom = screenHeight;
    public int offsetX = boardLeft;
    /**
     * For a 208-pixel screen, 208 % 10 = 8, so the offset is -(10 - 8) - 1 = -3; when the height
     * is a multiple of 10 it is -1.
     */
    public int offsetY = -(BLOCK_SIZE - (screenHeight % BLOCK_SIZE == 0 ? BLOCK_SIZE : screenHeight % BLOCK_SIZE)) - 1;
    public int panelWidth = BLOCK_SIZE * (PIT_WIDTH - 2) + 1;

    /**
     * Milliseconds between gravity steps, indexed by level and clamped to the last entry (10 ms)
     * for higher levels.
     */
    public static final int[] levelDelays = new int[] {
          1000,1000,900,800,700,600,500,400,300,250,
           200,180,160,140,120,100,90 ,80 ,70 ,60 ,
           50 ,40 ,30 ,20 ,10
    };

    /**
     * Added to a piece cell's value of 1, so stored cells become 1, 17, 33 … 97, and value >> 4
     * gives sprite frame 0..6. Walls and floor hold 1, which is frame 0, and flashing rows use 7
     * << 4 = 112, which is frame 7.
     */
    public static final byte[] colorOffsets = new byte[]{0, 16, 32, 48, 64, 80, 96};

    /**
     * Indexed [row][column]. Any nonzero value, walls and floor included, counts as occupied for
     * collisions and for full-row checks.
     */
    public byte[][] board; // The colors of the blocks in the map
    /**
     * Set by lockPiece for the rows the locked piece covers, and reset by clearFullRows as each
     * row is removed.
     */
    public boolean[] fullRows; // If a row at the given value is filled with blocks

    public int score; // Player's score

    /**
     * Non-null only between startGame and the next drawBoard, which paints it once into the
     * offscreen image and then drops it.
     */
    public Sprite overlay;
    public Sprite background;
    public Sprite wallTile;

    /**
     * blockSprite draws 10-pixel cells and previewSprite draws 3-pixel preview cells; both take
     * the frame index value >> 4.
     */
    public Sprite blockSprite;
    public Sprite previewSprite;

    public String titleText;
    public String leftLabel;
    public String rightLabel;

    public int level;

    public int pieceType;
    public int nextType;

    /**
     * Board coordinates (row, column) of the top-left corner of currentPiece's grid.
     */
    public int pieceY;
    public int pieceX;

    public int pieceRotation;
    public int nextRotation;

    public byte[][] nextPiece;
    public byte[][] currentPiece;

    /**
     * Frames left in the row-flash animation; it starts at FLASH_FRAMES and paint decrements it
     * once per frame.
     */
    public int clearCountdown;
    /**
     * Rows still to clear on this level. It starts at PIT_HEIGHT, and drawBoard covers the top
     * rowsLeft * 10 pixels with the wall tile.
     */
    public int rowsLeft;
    public int state;
    /**
     * savedState and savedTimer hold the state and Clock delay captured on pause, so that
     * unpausing can restore both.
     */
    public int savedState;
    public int savedTimer;
    /**
     * Only ever set to true here; whatever reads it lives outside this class.
     */
    public boolean repaintNeeded;
    /**
     * Set to 3 when the right soft key is pressed while paused; read through getPendingAction and
     * never reset here.
     */
    public int pendingAction;

    /**
     * Static, so one offscreen buffer is shared by all instances; startGame creates it only once,
     * sized to the first overlay.
     */
    public static Graphics offscreenGraphics;
    public static Image offscreenImage;
    public boolean blinkOn;
    /**
     * Interval between soft-drop steps while DOWN is held: half of dropDelay, capped at 100 ms.
     */
    public long minDropDelay;
    public long lastKeyTime;
    public boolean softDropping;
    public long lastDropTime;
    public long dropDelay;
    public String hintText;
    public String levelLabel;
    public String gameOverText;
    public String highScoreLabel;
    public String levelCompleteText;
    public String scoreLabel;

    /**
     * Type 0, rotation 0 fill both current and next only as placeholders. startGame(true) calls
     * spawnPiece twice, which pushes these out and leaves a random current piece and a random next
     * piece. fullRows is created here once and reused across games, whereas board is rebuilt on
     * each new game.
     */
    public TetrisCanvas() {
        level = GameState.currentLevel;
        repaintNeeded = true;
        pendingAction = 0;

        // Create initial pieces
        pieceType = 0;
        pieceRotation = 0;
        currentPiece = pieceTable[pieceType][pieceRotation];
        nextType = 0;
        nextRotation = 0;
        nextPiece = pieceTable[pieceType][pieceRotation];
        
        fullRows = new boolean[PIT_HEIGHT + 1];
        pieceX = 0 + 1;
        pieceY = 0 + 1;

        softDropping = false;
        startGame(true);
    }

    /**
     * Called on lock, on row clearing, on level start and on every flashing frame, rather than
     * once per frame, because the offscreen image keeps the settled board between calls.
     */
    public final void drawBoard() {
        // Draw the background and cover the rows still to clear with the tile pattern
        if (overlay != null) {
            // On the first call after startGame the overlay covers the whole buffer once. The
            // level background is then loaded, with images cycling every 10 levels: level 12 gives
            // 1 + 11 % 10 = 2.
            overlay.draw(offscreenGraphics, 0, 0, 0);
            overlay = null;
            background = Sprite.loadResource(1 + (level - 1) % 10, 64);
        }
        // Confines the background and tile drawing to the panel columns.
        setClipRect(offscreenGraphics, boardLeft, boardTop, panelWidth, boardBottom);
        background.draw(offscreenGraphics, 0, 0, 0);
        // Intersects with the panel clip, so the tile pattern covers only the rows not yet
        // cleared. That is rowsLeft * 10 pixels from the top.
        offscreenGraphics.clipRect(0, 0, screenWidth, rowsLeft * BLOCK_SIZE);
        // Tiles the whole screen, but the intersected clip leaves only the uncleared top band of
        // the panel visible.
        for (int y = 0; y < screenHeight; y += wallTile.height) {
            for (int x = 0; x < screenWidth; x += wallTile.width) {
                wallTile.draw(offscreenGraphics, 0, x, y);
            }
        }
        // Once any row has been cleared, draws a 3-pixel bar along the lower edge of the tiled
        // band.
        if (rowsLeft < PIT_HEIGHT) {
            offscreenGraphics.setColor(0x669999);
            offscreenGraphics.fillRect(boardLeft, rowsLeft * BLOCK_SIZE - 3, panelWidth, 3);
        }
        
        // Fill the blocks in the map with their specific colors
        setClipRect(offscreenGraphics, 0, 0, screenWidth, screenHeight);
        offscreenGraphics.translate(offsetX, offsetY);
        int counter = 0;
        
        // Full rows are replaced by the flash frame only on even countdown values, so they
        // alternate between the flash cell and their own cells from frame to frame.
        boolean drawCleared = state == STATE_REMOVING_LINES && (clearCountdown & 1) == 0;
        for (int y = 0; y < PIT_HEIGHT; y++) {
            // Only columns 1..10 are drawn; walls and the floor row are never painted as cells.
            for (int x = 1; x < PIT_WIDTH - 1; x++) {
                int map = board[y][x];
                if (drawCleared && fullRows[y]) {
                    map = colorOffsets.length << 4; // Flash the full rows
                }
                if (map > 0) {
                    drawCell(offscreenGraphics, x * BLOCK_SIZE, y * BLOCK_SIZE, map);
                }
            }
        }
        // Undoes the translate so later drawing into the shared buffer starts from screen
        // coordinates.
        offscreenGraphics.translate(-offsetX, -offsetY);
        setClipRect(offscreenGraphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * The high score is saved only when it is beaten; either way the game moves to the game-over
     * screen.
     */
    public final void endGame() {
        if (score > GameState.highScore) {
            GameState.highScore = score;
        
            // Save the new high score
            GameState.save();
        }
        state = STATE_GAMEOVER_WAIT;
    }

    /**
     * newGame true starts from an empty board with score 0 and the level splash. false continues
     * after a level is completed: it keeps the existing board and score and goes straight to play.
     */
    public final void startGame(boolean newGame) {
        if (newGame) {
            state = STATE_SPLASH_LOAD;
            
            // Create an empty map
            board = new byte[PIT_HEIGHT + 1][PIT_WIDTH];
            
            // Reset player's score
            score = 0;
        } else {
            // Clears any pause request raised during the level transition, so play does not pause
            // at once.
            GameState.pauseRequested = false;
            state = STATE_PLAYING;
        }
        blinkOn = true;
        requestRepaint();
        
        // Put the border walls left and right
        for (int y = 0; y < PIT_HEIGHT + 1; y++) {
           // Rewriting the walls is harmless when the board is kept, and it guarantees the walls
           // exist on a new board.
           board[y][0] = COLOR_0 + 1;
           board[y][PIT_WIDTH - 1] = COLOR_0 + 1;
        }
        
        // Put floor border
        for (int x = 0; x < PIT_WIDTH; x++) {
           board[PIT_HEIGHT][x] = COLOR_0 + 1;
        }
        
        // Load the game tile sprites
        int i = 1 + (level - 1) % 10;
        // Drops the old background reference and asks for a collection before the new level's
        // images are loaded.
        background = null;
        System.gc();
        GameState.releaseImages();
        overlay = new Sprite(2112, i);
        wallTile = Sprite.load("/k20.hex", 64);
        blockSprite = Sprite.load("/k21.hex", 64);
        previewSprite = Sprite.load("/k22.hex", 64);
        // Created only on the first call; later levels reuse the same buffer, whatever the size of
        // the new overlay.
        if (offscreenImage == null) {
            offscreenImage = Image.createImage(overlay.width, overlay.height);
            offscreenGraphics = offscreenImage.getGraphics();
        }
        // Each level demands a fresh quota of PIT_HEIGHT rows.
        rowsLeft = PIT_HEIGHT;
        // This draw consumes the overlay and loads the background.
        drawBoard();
        
        // Cache the texts
        titleText = GameState.getText(9);
        leftLabel = GameState.getText(0);
        rightLabel = GameState.getText(14);
        hintText = GameState.getText(6);
        levelLabel = GameState.getText(5);
        levelCompleteText = GameState.getText(7);
        gameOverText = GameState.getText(8);
        scoreLabel = GameState.getText(11);
        highScoreLabel = GameState.getText(10);
        
        // Level 3 gives 800 ms, and minDropDelay = min(100, 400) = 100. At level 24 and above the
        // delay is 10 ms, and minDropDelay = min(100, 5) = 5.
        dropDelay = levelDelays[Math.min(level, levelDelays.length - 1)];
        minDropDelay = Math.min(100L, dropDelay >> 1);
        lastDropTime = System.currentTimeMillis();
        Clock.setDelay(5);
        
        // A new game spawns twice so that both the current piece and the next piece are random. A
        // continued level spawns once, promoting the previous preview, and ends the game if that
        // piece does not fit.
        if (newGame) {
            spawnPiece();
            spawnPiece();
        } else {
            if (!spawnPiece()) {
                endGame();
            }
        }
    }

    /**
     * The global level is saved at once. paint's flow then runs LEVEL_COMPLETE, SPLASH and LOADING
     * on FIRE presses, and RESTART calls startGame(false).
     */
    public final void advanceLevel() {
        GameState.currentLevel++;
        level++;
        GameState.save();
        state = STATE_LEVEL_COMPLETE;
    }

    /**
     * Soft keys are checked before anything else and return early. Every other key is ignored
     * unless the current state uses it.
     */
    public final void handleInput(int keyCode, int gameAction) {

        // Soft keys pause and resume the game
        if (isLeftSoftKey(keyCode)) {
            // Both soft keys are ignored on the level-complete and splash screens. Elsewhere
            // either one pauses, whatever the state, including the game-over screen.
            if (state == STATE_LEVEL_COMPLETE || state == STATE_SPLASH) {
                // Ignore
            } else if (state == STATE_PAUSED) {
                // Restoring the saved delay matters because the paused state has switched Clock to
                // 200.
                Clock.setDelay(savedTimer);
                state = savedState;
                requestRepaint();
            } else {
                savedState = state;
                savedTimer = Clock.getDelay();
                state = STATE_PAUSED;
            }
            return;
        } else if (isRightSoftKey(keyCode)) {
            if (state == STATE_LEVEL_COMPLETE || state == STATE_SPLASH) {
                // Ignore
            } else if (state == STATE_PAUSED) {
                Clock.setDelay(savedTimer);
                // Unlike the left key, this leaves the state PAUSED and only records action 3 for
                // getPendingAction.
                pendingAction = 3;
            } else {
                savedState = state;
                savedTimer = Clock.getDelay();
                state = STATE_PAUSED;
            }
            return;
        }

        switch (keyCode) {
            // Skip to the next level
            case Canvas.KEY_STAR: {
                // The star key skips a level from any state, but only when cheats are enabled.
                if (GameConfig.cheatsEnabled) {
                    advanceLevel();
                }
                break;
            }
            default: {
                switch (gameAction) {

                    // Rotate
                    case Canvas.UP: {
                        if (state == STATE_PLAYING) {
                            // The & 0x3 wraps the rotation 3 to 0. If the rotated shape collides,
                            // adding 3 (that is, subtracting 1 mod 4) restores the previous
                            // rotation.
                            pieceRotation = (pieceRotation + 1) & 0x3;
                            currentPiece = pieceTable[pieceType][pieceRotation];
                            if (!tryMove(0, 0)) {
                                pieceRotation = (pieceRotation + 3) & 0x3;
                                currentPiece = pieceTable[pieceType][pieceRotation];
                            }
                        }
                        break;
                    }

                    // Left
                    case Canvas.LEFT: {
                        if (state == STATE_PLAYING) {
                            tryMove(-1, 0);
                        }
                        break;
                    }

                    // Right
                    case Canvas.RIGHT: {
                        if (state == STATE_PLAYING) {
                            tryMove(1, 0);
                        }
                        break;
                    }

                    // Hurry down
                    case Canvas.DOWN: {
                        if (state == STATE_PLAYING) {
                            // When the piece cannot move down it locks immediately, scoring 5.
                            // lockPiece returns true when rows are flashing; spawning then waits
                            // for paint's row-removal branch, so a new piece is spawned here only
                            // when nothing was cleared.
                            if (!tryMove(0, 1)) {
                                score += 5;
                                if (!lockPiece()) {
                                    if (!spawnPiece()) {
                                        endGame();
                                    }
                                }
                            } else {
                                // Starts soft-drop timing; paint keeps stepping the piece every
                                // minDropDelay until the DOWN release clears the flag.
                                softDropping = true;
                                lastKeyTime = System.currentTimeMillis();
                            }
                        }
                        break;
                    }

                    // Center (action) button
                    case Canvas.FIRE: {         
                        // FIRE only advances the message screens; it has no effect during play.
                        switch (state) {
                            case STATE_SPLASH_LOAD: {
                                // Start playing
                                state = STATE_LEVEL_INTRO;
                                break;
                            }
                            case STATE_LEVEL_COMPLETE: {
                                // Show the level picture
                                state = STATE_SPLASH;
                                break;
                            }
                            case STATE_SPLASH: {
                                // Show the level picture with the title
                                state = STATE_LOADING;
                                break;
                            }
                            case STATE_GAMEOVER_WAIT: {
                                // Restart game
                                state = STATE_GAMEOVER_RESTART;
                                break;
                            }
                        }//switch
                    }
                }//switch
            }
        }//switch
    }

    public final boolean isLeftSoftKey(int keyCode) {
        return keyCode == Clock.pauseKey;
    }

    public final boolean isRightSoftKey(int keyCode) {
        return keyCode == Clock.exitKey;
    }

    /**
     * Only releasing DOWN matters; it stops soft dropping.
     */
    public final void releaseKey(int keyCode, int gameAction) {

        // Soft keys don't affect dropping
        if (isLeftSoftKey(keyCode) || 
            isRightSoftKey(keyCode)) {
            return;
        }
        if (gameAction == Canvas.DOWN) {
            softDropping = false;
        }
    }

    /**
     * Tests only the filled cells of the piece, so the empty padding in its grid may overlap
     * walls. Walls and floor are nonzero, so they block like settled blocks. The position changes
     * only on success, so (0, 0) acts as a pure fit test after a rotation or spawn.
     */
    public final boolean tryMove(int dx, int dy) {
        int newX = pieceX + dx;
        int newY = pieceY + dy;
        for (int y = 0; y < currentPiece.length; y++) {
            for (int x = 0; x < currentPiece[0].length; x++) {
                if (currentPiece[y][x] > 0) {
                  if (board[y + newY][x + newX] > 0) {
                      return false;
                  }
                }
            }
        }
        pieceX = newX;
        pieceY = newY;
        return true;
    }

    /**
     * Places the piece at column 5, row 0, promotes the preview to the current piece and draws a
     * new random type and rotation for the preview. A false return means the promoted piece
     * already overlaps blocks, which callers treat as game over.
     */
    public final boolean spawnPiece() {
        pieceX = PIT_WIDTH / 2 - 1;
        pieceY = 0;
        pieceType = nextType;
        pieceRotation = nextRotation;
        currentPiece = nextPiece;
        nextType = GameState.random(pieceTable.length);
        nextRotation = GameState.random(4);
        nextPiece = pieceTable[nextType][nextRotation];
        return tryMove(0, 0);
    }

    /**
     * Paint both renders and advances the game, so the timing of each state depends on how often
     * paint is called. LOADING draws its picture and title, then the following call, in RESTART,
     * draws nothing and starts the level.
     */
    public final void paint(Graphics g) {
        if (state == STATE_LOADING) {
            // Show the level picture with the title
            background.draw(g, 0, 0, 0);
            GameState.drawText(g, titleText, 10000, ((screenHeight - GameState.logo.height) >> 1) - (GameConfig.fontHeight >> 1));
            
            // Go on to the next level
            state = STATE_RESTART;
        } else {
            if (state != STATE_RESTART) {
                if (state == STATE_SPLASH) {

                    // Display background
                    background.draw(g, 0, 0, 0);
                } else {
                    // During row removal the board is redrawn on each frame so that the flashing
                    // alternation appears.
                    if (state == STATE_REMOVING_LINES) {
                        drawBoard();
                    }
                    g.drawImage(offscreenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    
                    if (state != STATE_SPLASH_LOAD) {

                        // Draw the current piece being dropped
                        g.translate(offsetX, offsetY);
                        int colorOffset = colorOffsets[pieceType];
                        // The piece is hidden during removal and on the level-complete screen
                        // because it has already been written into the board.
                        if (state != STATE_REMOVING_LINES && state != STATE_LEVEL_COMPLETE) {
                            for (int y = 0; y < currentPiece.length; y++) {
                                for (int x = 0; x < currentPiece[0].length; x++) {
                                    byte currentByte = currentPiece[y][x];
                                    if (currentByte > 0) {
                                        drawCell(g, (pieceX + x) * BLOCK_SIZE, (pieceY + y) * BLOCK_SIZE, currentByte + colorOffset);
                                    }
                                }
                            }
                        }
                        g.translate(-offsetX, -offsetY);
                        colorOffset = colorOffsets[nextType];
                        
                        // Draw the next piece image
                        for (int y = 0; y < nextPiece.length; y++) {
                            for (int x = 0; x < nextPiece[0].length; x++) {
                                byte currentByte = nextPiece[y][x];
                                if (currentByte > 0) {
                                    // The preview is drawn 3 pixels per cell near the panel's
                                    // right edge. The frame (1 + colorOffset) >> 4 equals the
                                    // piece type, matching the board colours.
                                    previewSprite.draw(g, (currentByte + colorOffset) >> 4, offsetX + panelWidth + x * 3 - 16, y * 3 + 4);
                                }
                            }
                        }
                    }
                }
            }

            // Write text according to the current state of the game
            switch (state) {
                // Message states switch to a 200 ms tick and toggle blinkOn on every frame, which
                // blinks the hint. requestRepaint keeps the frames coming.
                case STATE_SPLASH_LOAD: {
                    // Display text
                    Clock.setDelay(200);
                    drawMessage(g, levelLabel + " " + level, highScoreLabel + " " + GameState.highScore, false);
                    blinkOn = !blinkOn;
                    requestRepaint();
                    break;
                }
                case STATE_LEVEL_INTRO: {
                    Clock.setDelay(5);
                    GameState.pauseRequested = false;
                    state = STATE_PLAYING;
                    break;
                }
                // A step happens when the soft-drop interval has passed while DOWN is held, or
                // when the level delay has passed. Both timestamps reset together after either
                // kind of step.
                case STATE_PLAYING: {
                    long time = System.currentTimeMillis();
                    if ((softDropping && time - lastKeyTime >= minDropDelay) || 
                        (time - lastDropTime >= dropDelay)) {
                        lastDropTime = time;
                        lastKeyTime = time;
                        if (!tryMove(0, 1)) {
                            score += 5;
                            if (!lockPiece()) {
                                if (!spawnPiece()) {
                                    endGame();
                                }
                            }
                        }
                    }
                    // Pause requests raised through GameState are honoured only here, at the end
                    // of a playing frame.
                    if (GameState.pauseRequested) {
                        GameState.pauseRequested = false;
                        savedState = state;
                        savedTimer = Clock.getDelay();
                        state = STATE_PAUSED;
                    }
                    break;
                }
                case STATE_PAUSED: {
                    // Display texts
                    Clock.setDelay(200);
                    if (blinkOn) {
                        GameState.drawText(g, leftLabel, 1, screenHeight - GameConfig.fontHeight - 1);
                        // The right label is right-aligned by calling drawText with a null
                        // Graphics and using its return value as the text width.
                        GameState.drawText(g, rightLabel, screenWidth - GameState.drawText(null, rightLabel, 0, 0) - 1, screenHeight - GameConfig.fontHeight - 1);
                    }
                    blinkOn = !blinkOn;
                    requestRepaint();
                    break;
                }
                case STATE_LEVEL_COMPLETE: {
                    // Display text
                    Clock.setDelay(200);
                    drawMessage(g, levelCompleteText, null, false);
                    blinkOn = !blinkOn;
                    requestRepaint();
                    break;
                }
                // Unlike the other message screens, this one does not call requestRepaint itself.
                case STATE_SPLASH: {
                    // Display text
                    drawMessage(g, "", null, true);
                    blinkOn = !blinkOn;
                    break;
                }
                case STATE_RESTART: {
                    startGame(false);
                    break;
                }
                case STATE_GAMEOVER_WAIT: {
                    // Display text
                    Clock.setDelay(200);
                    drawMessage(g, gameOverText, scoreLabel + " " + score, false);
                    blinkOn = !blinkOn;
                    requestRepaint();
                    break;
                }
                case STATE_REMOVING_LINES: {
                    // With FLASH_FRAMES = 8 and a 200 ms tick, the flash lasts about 1.6 s before
                    // the rows are removed.
                    if (--clearCountdown == 0) {
                        if (!clearFullRows()) {
                            drawBoard();
                            advanceLevel();
                            // advanceLevel has already switched to STATE_LEVEL_COMPLETE, so no
                            // piece is spawned.
                            return;
                        }
                        drawBoard();
                        if (!spawnPiece()) {
                            endGame();
                        } else {
                            // Restores the fast tick and resets lastDropTime, so that the new
                            // piece gets a full drop interval.
                            Clock.setDelay(5);
                            GameState.pauseRequested = false;
                            state = STATE_PLAYING;
                            lastDropTime = System.currentTimeMillis();
                        }
                    }
                    break;
                }
                case STATE_GAMEOVER_RESTART: {
                    startGame(true);
                    break;
                }
            }
        }
    }

    /**
     * Shifting x back by BLOCK_SIZE puts column 1 at the translated origin (offsetX = boardLeft).
     * A value of 33 in column 1, for example, draws frame 2 at x = 0.
     */
    public final void drawCell(Graphics g, int x, int y, int blockValue) {
        int cellIndex = blockValue >> 4;
        blockSprite.draw(g, cellIndex, x - BLOCK_SIZE, y);
    }

    /**
     * With a detail line, the message, the detail and the hint are spaced one line plus a gap
     * apart around topY. Without one, the spacing is halved: with a font height of 12 and a gap of
     * 2, the message sits at topY - 7 and the hint at topY + 7. showSplash moves the hint to the
     * bottom of the screen.
     */
    public final void drawMessage(Graphics g, String message, String detail, boolean showSplash) {

        // Draw texts
        int y = ((GameConfig.fontHeight + GameConfig.lineGap) / (detail == null ? 2 : 1));
        int topY = (screenHeight - GameConfig.fontHeight) >> 1; 
        GameState.drawText(g, message, 10000, topY - y);
        if (detail != null) {
            GameState.drawText(g, detail, 10000, topY);
        }
        if (blinkOn) {
            if (showSplash) {
                GameState.drawText(g, hintText, 10000, screenHeight - GameConfig.fontHeight - 1);
            } else {
                GameState.drawText(g, hintText, 10000, topY + y);
            }
        }
    }

    /**
     * The top-down scan matters: each shift moves only rows above y, whose flags are already
     * false, so the flags of the rows below stay aligned with their contents. The arraycopy
     * carries the wall cells down, and the cleared top row keeps its walls because only columns
     * 1..10 are zeroed.
     */
    public final boolean clearFullRows() {
        for (int y = 0; y < fullRows.length; y++) {
            if (fullRows[y]) {
                for (int yy = y; yy > 0; yy--) {
                    System.arraycopy(board[yy - 1], 0, board[yy], 0, PIT_WIDTH);
                }
                for (int x = 1; x < PIT_WIDTH - 1; x++) {
                    board[0][x] = COLOR_0;
                }
                fullRows[y] = false;
                rowsLeft--;
            }
        }
        // rowsLeft starts at PIT_HEIGHT as the number of rows this level still needs. False
        // means the quota is met and the level is complete.
        return rowsLeft > 0;
    }

    public final void requestRepaint() {
        repaintNeeded = true;
    }

    public final void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /**
     * Writes the piece into the board as 1 + colorOffset, so type 2 stores 33. Only the rows the
     * piece spans are checked; a row is full when none of its 12 cells is zero.
     */
    public final boolean lockPiece() {
        int colorOffset = colorOffsets[pieceType];
        for (int y = 0; y < currentPiece.length; y++) {
            for (int x = 0; x < currentPiece[0].length; x++) {
                if (currentPiece[y][x] > 0) {
                    board[y + pieceY][x + pieceX] = (byte) ((currentPiece[y][x] + colorOffset));
                }
            }
        }
        int clearedLines = 0;
        for (int y = pieceY; y < pieceY + currentPiece.length; y++) {
            fullRows[y] = true;
            for (int x = 0; x < PIT_WIDTH; x++) {
                if (board[y][x] == 0) {
                    fullRows[y] = false;
                }
            }
            // Any full row starts the flash: state REMOVING_LINES, a countdown of 8 and a 200 ms
            // tick.
            if (fullRows[y]) {
                ++clearedLines;
                state = STATE_REMOVING_LINES;
                clearCountdown = FLASH_FRAMES;
                Clock.setDelay(200);
            }
        }
        // Scoring follows the number of rows completed together: 1 → 100, 2 → 300, 3 → 500 and 4 →
        // 800. Zero rows adds nothing.
        switch (clearedLines) {
            case 1: {
                score += 100;
                break;
            }
            case 2: {
                score += 300;
                break;
            }
            case 3: {
                score += 500;
                break;
            }
            case 4: {
                score += 800;
                break;
            }
        }
        drawBoard();
        // True means rows are flashing and spawning is left to paint. False means the caller must
        // spawn the next piece.
        return state == STATE_REMOVING_LINES;
    }

    /**
     * Returns 0 until the right soft key is pressed while paused, then 3.
     */
    public final int getPendingAction() {
        return pendingAction;
    }
}
