/*
 * Runs a falling-block puzzle on a 176×208 screen. A 17-row, 12-column byte grid with wall cells
 * holds the locked blocks, the current piece moves through it via tryMove, and lockPiece and
 * clearFullRows score and remove full rows. handleKey and releaseKey move the piece or change the
 * int state, while paint both draws and advances the game on each call, so dropping, row flashing,
 * level changes and game over all happen inside paint. drawBoard renders the locked blocks once
 * into the shared static screenImage, and paint copies that image, then draws the falling piece
 * and the next-piece preview over it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BlockGameCanvas {
   public static final int SCREEN_WIDTH = 176;
   public static final int SCREEN_HEIGHT = 208;
   /**
    * Drop interval in milliseconds, indexed by level and capped at the last entry; level 1 waits
    * 1000 ms and level 24 or higher waits 10 ms.
    */
   public static final int[] SPEEDS = new int[]{1000, 1000, 900, 800, 700, 600, 500, 400, 300, 250, 200, 180, 160, 140, 120, 100, 90, 80, 70, 60, 50, 40, 30, 20, 10};
   /**
    * Each shape is a row-major matrix where 1 marks a filled cell; the matrix size is the bounding
    * box that tryMove, lockPiece and paint walk over.
    */
   public static final byte[][] PIECE_SHAPE_1 = new byte[][]{{1, 1, 0}, {0, 1, 1}};
   public static final byte[][] PIECE_SHAPE_2 = new byte[][]{{0, 1}, {1, 1}, {1, 0}};
   public static final byte[][] PIECE_SHAPE_3 = new byte[][]{{1, 1, 1}, {0, 0, 1}};
   public static final byte[][] PIECE_SHAPE_4 = new byte[][]{{0, 1}, {0, 1}, {1, 1}};
   public static final byte[][] PIECE_SHAPE_5 = new byte[][]{{1, 0, 0}, {1, 1, 1}};
   public static final byte[][] PIECE_SHAPE_6 = new byte[][]{{1, 1}, {1, 0}, {1, 0}};
   public static final byte[][] PIECE_SHAPE_7 = new byte[][]{{0, 0, 1}, {1, 1, 1}};
   public static final byte[][] PIECE_SHAPE_8 = new byte[][]{{1, 0}, {1, 0}, {1, 1}};
   public static final byte[][] PIECE_SHAPE_9 = new byte[][]{{1, 1, 1}, {1, 0, 0}};
   public static final byte[][] PIECE_SHAPE_10 = new byte[][]{{1, 1}, {0, 1}, {0, 1}};
   public static final byte[][] PIECE_SHAPE_11 = new byte[][]{{1, 1}, {1, 1}};
   public static final byte[][] PIECE_SHAPE_12 = new byte[][]{{0, 1}, {0, 1}, {0, 1}, {0, 1}};
   public static final byte[][] PIECE_SHAPE_13 = new byte[][]{{0, 0, 0, 0}, {1, 1, 1, 1}};
   public static final byte[][] PIECE_SHAPE_14 = new byte[][]{{0, 1, 1}, {1, 1, 0}};
   public static final byte[][] PIECE_SHAPE_15 = new byte[][]{{1, 0}, {1, 1}, {0, 1}};
   public static final byte[][] PIECE_SHAPE_16 = new byte[][]{{0, 1, 0}, {1, 1, 1}};
   public static final byte[][] PIECE_SHAPE_17 = new byte[][]{{0, 1, 0}, {0, 1, 1}, {0, 1, 0}};
   public static final byte[][] PIECE_SHAPE_18 = new byte[][]{{0, 0, 0}, {1, 1, 1}, {0, 1, 0}};
   public static final byte[][] PIECE_SHAPE_19 = new byte[][]{{0, 1, 0}, {1, 1, 0}, {0, 1, 0}};
   /**
    * Seven piece kinds, each with four rotation entries chosen by rotation & 3; kinds with fewer
    * distinct orientations repeat shapes, so the square lists one shape four times and the bar
    * alternates two.
    */
   public static final byte[][][][] PIECES = new byte[][][][]{{PIECE_SHAPE_1, PIECE_SHAPE_2, PIECE_SHAPE_1, PIECE_SHAPE_2}, {PIECE_SHAPE_3, PIECE_SHAPE_4, PIECE_SHAPE_5, PIECE_SHAPE_6}, {PIECE_SHAPE_7, PIECE_SHAPE_8, PIECE_SHAPE_9, PIECE_SHAPE_10}, {PIECE_SHAPE_11, PIECE_SHAPE_11, PIECE_SHAPE_11, PIECE_SHAPE_11}, {PIECE_SHAPE_12, PIECE_SHAPE_13, PIECE_SHAPE_12, PIECE_SHAPE_13}, {PIECE_SHAPE_14, PIECE_SHAPE_15, PIECE_SHAPE_14, PIECE_SHAPE_15}, {PIECE_SHAPE_16, PIECE_SHAPE_17, PIECE_SHAPE_18, PIECE_SHAPE_19}};
   /**
    * Per-kind value added to a locked cell, so the cell value >> 4 gives the kind's sprite frame;
    * kind 3 stores 1 + 48 = 49, which shifts to frame 3.
    */
   public static final byte[] COLOR_OFFSETS = new byte[]{0, 16, 32, 48, 64, 80, 96};
   /**
    * Centres the 131-pixel playfield: (176 - 131) >> 1 = 22, because subtraction binds tighter
    * than the shift.
    */
   public int BOARD_X = SCREEN_WIDTH - 131 >> 1;
   public int BOARD_Y = 0;
   public int BOARD_OFFSET_X = BOARD_X;
   // vertical shift so that whole 13-pixel rows fit the screen height
   public int BOARD_OFFSET_Y = -(13 - (SCREEN_HEIGHT % 13 == 0 ? 13 : SCREEN_HEIGHT % 13)) - 1;
   public int PLAYFIELD_WIDTH = 131;
   /**
    * Indexed [row][column]; setupGame puts 1 in columns 0 and 11 and in row 16, so these walls and
    * the floor stop pieces without separate bounds checks, and only rows 0-15, columns 1-10 are
    * drawn.
    */
   public byte[][] grid;
   /**
    * Holds a level's first image only until drawBoard paints it into screenImage and drops it.
    */
   public Sprite offscreen;
   public Sprite levelBackground;
   public Sprite wallTile;
   public Sprite blockSprite;
   public Sprite previewSprite;
   public boolean blink;
   public int savedTick;
   public int savedState;
   /**
    * Game phase read by handleKey and paint: 0 level intro, 1 starting, 2 falling piece, 3 paused,
    * 4 level-complete message, 5 and 7 show the level picture between levels, 6 loads the next
    * level, 8 game over, 9 restart, 10 full rows flashing.
    */
   public int state;
   public boolean dirty;
   /**
    * Set to 3 by requestExit and exposed only through getPendingState.
    */
   public int pendingState;
   public int score;
   public int level;
   public long dropInterval;
   /**
    * Rows still to clear before the level ends; it starts at 16 and also sets how far down
    * drawBoard tiles the wall graphic.
    */
   public int rowsLeft;
   public int clipHeight;
   public byte[][] currentPiece;
   public int currentColor;
   public int rotation;
   public byte[][] nextPiece;
   public int nextColor;
   public int nextRotation;
   /**
    * One flag per grid row, set by lockPiece for full rows and cleared by clearFullRows; drawBoard
    * flashes the flagged rows.
    */
   public boolean[] rowFull;
   public int pieceX;
   public int pieceY;
   public boolean downHeld;
   /**
    * Paint calls left in the row flash; lockPiece sets 8 and state 10 counts down.
    */
   public int flashCount;
   public long lastDrop;
   public long lastSoftDrop;
   /**
    * Minimum gap between drops while down is held: half the drop interval, capped at 100 ms.
    */
   public long softDropStep;
   public String titleText;
   public String leftLabel;
   public String rightLabel;
   public String pressText;
   public String levelLabel;
   public String messageText;
   public String gameOverText;
   public String scoreLabel;
   public String highScoreLabel;
   /**
    * Static, so the first setupGame creates the image and every later level and instance reuses
    * it.
    */
   public static Graphics screenGraphics;
   public static Image screenImage;

   public BlockGameCanvas() {
      this.clipHeight = SCREEN_HEIGHT;
      this.level = GameState.currentLevel;
      this.dirty = true;
      this.pendingState = 0;
      this.currentColor = 0;
      this.rotation = 0;
      // Both slots start as kind 0; setupGame(true) spawns twice, so random picks replace these
      // placeholders before play.
      this.currentPiece = PIECES[this.currentColor][this.rotation];
      this.nextColor = 0;
      this.nextRotation = 0;
      this.nextPiece = PIECES[this.currentColor][this.rotation];
      // Sized to the 17 grid rows, so any grid row, the floor included, can be flagged.
      this.rowFull = new boolean[17];
      this.pieceX = 1;
      this.pieceY = 1;
      this.downHeld = false;
      this.setupGame(true);
   }

   /**
    * Soft keys pause, resume or exit except in states 4 and 5, where they do nothing. Other keys
    * act by game action: moves apply only in state 2, and FIRE steps the menu states 0→1, 4→5, 5→7
    * and 8→9.
    */
   public final void handleKey(int key, int action) {
      if (this.isLeftSoftKey(key)) {
         if (this.state != 4 && this.state != 5) {
            if (this.state == 3) {
               this.restoreSavedState();
            } else {
               this.pauseGame(true);
            }
         }

      } else if (this.isRightSoftKey(key)) {
         if (this.state != 4 && this.state != 5) {
            if (this.state == 3) {
               this.requestExit();
            } else {
               this.pauseGame(false);
            }
         }

      } else {
         switch(key) {
         case Canvas.KEY_STAR:
            if (GameConfig.cheatsEnabled) {
               this.advanceLevel();
            }
            break;
         default:
            switch(action) {
            case Canvas.UP:
               if (this.state == 2) {
                  // Tries the next rotation in place and, if it collides, steps back by three mod
                  // 4; from rotation 3 it tries 0 and falls back to 3.
                  this.rotation = this.rotation + 1 & 3;
                  this.currentPiece = PIECES[this.currentColor][this.rotation];
                  if (!this.tryMove(0, 0)) {
                     this.rotation = this.rotation + 3 & 3;
                     this.currentPiece = PIECES[this.currentColor][this.rotation];
                  }
               }
               break;
            case Canvas.LEFT:
               if (this.state == 2) {
                  this.tryMove(-1, 0);
               }
               break;
            case Canvas.RIGHT:
               if (this.state == 2) {
                  this.tryMove(1, 0);
               }
               break;
            case Canvas.DOWN:
               if (this.state == 2) {
                  // A blocked soft drop locks the piece for 5 points. A new piece spawns only when
                  // no rows are flashing, because state 10 spawns after the flash, and a spawn
                  // that collides ends the game.
                  if (!this.tryMove(0, 1)) {
                     this.score += 5;
                     if (!this.lockPiece() && !this.spawnPiece()) {
                        this.endGame();
                     }
                  } else {
                     this.downHeld = true;
                     // This restarts the held-drop timer, so the next step waits a full
                     // softDropStep.
                     this.lastSoftDrop = System.currentTimeMillis();
                  }
               }
               break;
            case Canvas.FIRE:
               switch(this.state) {
               case 0:
                  this.state = 1;
                  break;
               case 4:
                  this.state = 5;
                  break;
               case 5:
                  this.state = 7;
                  break;
               case 8:
                  this.state = 9;
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
            break;
         }

      }
   }

   /**
    * Only the down action matters here: releasing it stops the held soft drop in paint.
    */
   public final void releaseKey(int key, int action) {
      if (!this.isLeftSoftKey(key) && !this.isRightSoftKey(key)) {
         if (action == Canvas.DOWN) {
            this.downHeld = false;
         }

      }
   }

   public final int getPendingState() {
      return this.pendingState;
   }

   /**
    * newGame starts from a fresh grid, score 0 and state 0; otherwise the grid and score carry
    * over into the next level and play resumes in state 2.
    */
   public final void setupGame(boolean newGame) {
      if (newGame) {
         this.state = 0;
         this.grid = new byte[17][12];
         this.score = 0;
      } else {
         GameState.pauseRequested = false;
         this.state = 2;
      }

      this.blink = true;
      this.markDirty();

      // Re-marks the side walls and floor every time; a freshly allocated grid holds only zeros.
      for(int row = 0; row < 17; ++row) {
         this.grid[row][0] = 1;
         this.grid[row][11] = 1;
      }

      for(int col = 0; col < 12; ++col) {
         this.grid[16][col] = 1;
      }

      // Level pictures cycle through ten files, so level 11 uses 1 + 10 % 10 = 1 again.
      int bgFile = 1 + (this.level - 1) % 10;
      // Drops the old background and requests collection before the new level's images are
      // created, so the old picture is no longer referenced while they load.
      this.levelBackground = null;
      System.gc();
      GameState.releaseImages();
      this.offscreen = new Sprite(2112, bgFile);
      this.wallTile = Sprite.load("/k20.hex", 64);
      this.blockSprite = Sprite.load("/k21.hex", 64);
      this.previewSprite = Sprite.load("/k22.hex", 64);
      // The screen image takes the size of the first offscreen sprite and is never resized.
      if (screenImage == null) {
         screenImage = Image.createImage(this.offscreen.width, this.offscreen.height);
         screenGraphics = screenImage.getGraphics();
      }

      this.rowsLeft = 16;
      // Must follow the sprite loads above: drawBoard first copies offscreen into screenImage,
      // then loads levelBackground.
      this.drawBoard();
      this.titleText = GameState.getText(9);
      this.leftLabel = GameState.getText(0);
      this.rightLabel = GameState.getText(14);
      this.pressText = GameState.getText(6);
      this.levelLabel = GameState.getText(5);
      this.messageText = GameState.getText(7);
      this.gameOverText = GameState.getText(8);
      this.scoreLabel = GameState.getText(11);
      this.highScoreLabel = GameState.getText(10);
      // Level 1 gives 1000 ms and softDropStep min(100, 500) = 100; level 20 gives 50 ms and a 25
      // ms step.
      this.dropInterval = SPEEDS[Math.min(this.level, SPEEDS.length - 1)];
      this.softDropStep = Math.min(100L, this.dropInterval >> 1);
      this.lastDrop = System.currentTimeMillis();
      Clock.setDelay(5);
      // The first spawn moves the placeholder next piece in and picks a random one; the second
      // makes that random piece current. On a fresh grid the result is not checked.
      if (newGame) {
         this.spawnPiece();
         this.spawnPiece();
      } else if (!this.spawnPiece()) {
         this.endGame();
      }

   }

   /**
    * Promotes the preview piece to current at column 5, row 0, picks a new random kind and
    * rotation for the preview, and reports whether the new piece fits; false means the stack has
    * reached the top.
    */
   public final boolean spawnPiece() {
      this.pieceX = 5;
      this.pieceY = 0;
      this.currentColor = this.nextColor;
      this.rotation = this.nextRotation;
      this.currentPiece = this.nextPiece;
      this.nextColor = GameState.random(PIECES.length);
      this.nextRotation = GameState.random(4);
      this.nextPiece = PIECES[this.nextColor][this.nextRotation];
      return this.tryMove(0, 0);
   }

   /**
    * Checks only the filled cells of the piece's box against the grid at the offset position, and
    * moves only if none overlap. Empty cells are skipped before the grid lookup, so a box hanging
    * left of column 0 is fine as long as its filled cells are not. tryMove(0, 0) is a plain fit
    * test.
    */
   public final boolean tryMove(int dx, int dy) {
      int nextX = this.pieceX + dx;
      int nextY = this.pieceY + dy;

      for(int row = 0; row < this.currentPiece.length; ++row) {
         for(int col = 0; col < this.currentPiece[0].length; ++col) {
            if (this.currentPiece[row][col] > 0 && this.grid[row + nextY][col + nextX] > 0) {
               return false;
            }
         }
      }

      this.pieceX = nextX;
      this.pieceY = nextY;
      return true;
   }

   /**
    * Redraws the static part of the screen into screenImage: the level picture, wall tiles over
    * the uncleared rows and every locked cell, with full rows flashing in state 10.
    */
   public final void drawBoard() {
      if (this.offscreen != null) {
         this.offscreen.draw(screenGraphics, 0, 0, 0);
         this.offscreen = null;
         this.levelBackground = Sprite.loadResource(1 + (this.level - 1) % 10, 64);
      }

      this.applyClip(screenGraphics, this.BOARD_X, this.BOARD_Y, this.PLAYFIELD_WIDTH, this.clipHeight);
      this.levelBackground.draw(screenGraphics, 0, 0, 0);
      // Wall tiles cover only the top rowsLeft rows, so the level picture shows through from
      // the bottom as rows are cleared. With 12 rows left, the tiles stop at y = 156.
      screenGraphics.clipRect(0, 0, SCREEN_WIDTH, this.rowsLeft * 13);

      for(int y = 0; y < SCREEN_HEIGHT; y += this.wallTile.height) {
         for(int x = 0; x < SCREEN_WIDTH; x += this.wallTile.width) {
            this.wallTile.draw(screenGraphics, 0, x, y);
         }
      }

      // Once a row has been cleared, a 3-pixel bar marks the lower edge of the tiled area.
      if (this.rowsLeft < 16) {
         screenGraphics.setColor(6723993);
         screenGraphics.fillRect(this.BOARD_X, this.rowsLeft * 13 - 3, this.PLAYFIELD_WIDTH, 3);
      }

      this.applyClip(screenGraphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      // Shifts drawing by the board offset so that grid positions col * 13 and row * 13 land in
      // place.
      screenGraphics.translate(this.BOARD_OFFSET_X, this.BOARD_OFFSET_Y);
      // This is true on even flashCount during the flash, so full rows alternate
      // between their colours and the flash frame.
      boolean flash = this.state == 10 && (this.flashCount & 1) == 0;

      // Rows stop at 15 and columns run from 1 to 10, so the walls and floor are never drawn.
      for(int row = 0; row < 16; ++row) {
         for(int col = 1; col < 11; ++col) {
            int value = this.grid[row][col];
            // full rows blink with the frame after the last colour
            if (flash && this.rowFull[row]) {
               value = COLOR_OFFSETS.length << 4;
            }

            if (value > 0) {
               this.drawBlock(screenGraphics, col * 13, row * 13, value);
            }
         }
      }

      screenGraphics.translate(-this.BOARD_OFFSET_X, -this.BOARD_OFFSET_Y);
      this.applyClip(screenGraphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
   }

   public final void applyClip(Graphics g, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
   }

   /**
    * Writes the piece into the grid, checks only the rows it covers, and scores 100, 300, 500 or
    * 800 for one to four full rows. Any full row switches to state 10 with an 8-frame flash and a
    * delay of 200. The redraw puts the locked piece into screenImage, and the return value tells
    * callers to wait for the flash before spawning.
    */
   public final boolean lockPiece() {
      byte colorOffset = COLOR_OFFSETS[this.currentColor];

      int row;
      int col;
      for(row = 0; row < this.currentPiece.length; ++row) {
         for(col = 0; col < this.currentPiece[0].length; ++col) {
            if (this.currentPiece[row][col] > 0) {
               // The stored value is 1 plus the kind's offset, so drawBlock can recover the colour
               // frame.
               this.grid[row + this.pieceY][col + this.pieceX] = (byte)(this.currentPiece[row][col] + colorOffset);
            }
         }
      }

      int lines = 0;

      for(row = this.pieceY; row < this.pieceY + this.currentPiece.length; ++row) {
         this.rowFull[row] = true;

         // The scan includes the wall columns, which are always nonzero, so only columns 1-10
         // decide.
         for(col = 0; col < 12; ++col) {
            if (this.grid[row][col] == 0) {
               this.rowFull[row] = false;
            }
         }

         if (this.rowFull[row]) {
            ++lines;
            this.state = 10;
            this.flashCount = 8;
            Clock.setDelay(200);
         }
      }

      switch(lines) {
      case 1:
         this.score += 100;
         break;
      case 2:
         this.score += 300;
         break;
      case 3:
         this.score += 500;
         break;
      case 4:
         this.score += 800;
         break;
      default:
         break;
      }

      this.drawBoard();
      return this.state == 10;
   }

   /**
    * Deletes each flagged row by shifting everything above it down one, and counts it against
    * rowsLeft; false means the level's 16 rows are done.
    */
   public final boolean clearFullRows() {
      for(int row = 0; row < this.rowFull.length; ++row) {
         if (this.rowFull[row]) {
            // Every row above moves down one, and row 0 is emptied. Scanning top to bottom
            // keeps the flags correct: rows above were already handled, and rows below are not
            // moved.
            for(int above = row; above > 0; --above) {
               System.arraycopy(this.grid[above - 1], 0, this.grid[above], 0, 12);
            }

            // Only columns 1-10 are cleared, so row 0 keeps its wall cells.
            for(int col = 1; col < 11; ++col) {
               this.grid[0][col] = 0;
            }

            this.rowFull[row] = false;
            --this.rowsLeft;
         }
      }

      return this.rowsLeft > 0;
   }

   /**
    * Moves both the shared and the local level forward, saves, and shows the level-complete
    * message in state 4.
    */
   public final void advanceLevel() {
      ++GameState.currentLevel;
      ++this.level;
      GameState.save();
      this.state = 4;
   }

   /**
    * Stacks up to three lines around the vertical centre: mainText sits offsetY above it, subText
    * on it, and the blinking prompt offsetY below or on the bottom line. Without subText offsetY
    * is halved, so two lines stay centred.
    */
   public final void drawMessage(Graphics g, String mainText, String subText, boolean closeToBottom) {
      int offsetY = (GameConfig.fontHeight + GameConfig.lineGap) / (subText == null ? 2 : 1);
      int centerY = SCREEN_HEIGHT - GameConfig.fontHeight >> 1;
      GameState.drawText(g, mainText, 10000, centerY - offsetY);
      if (subText != null) {
         GameState.drawText(g, subText, 10000, centerY);
      }

      if (this.blink) {
         int promptY = centerY + offsetY;
         if (closeToBottom) {
            promptY = SCREEN_HEIGHT - GameConfig.fontHeight - 1;
         }

         GameState.drawText(g, this.pressText, 10000, promptY);
      }

   }

   /**
    * value >> 4 picks the sprite frame, and shifting x back by 13 makes grid column 1 start at the
    * board's left edge. The flash value 7 << 4 = 112 selects frame 7.
    */
   public final void drawBlock(Graphics g, int x, int y, int value) {
      int frame = value >> 4;
      this.blockSprite.draw(g, frame, x - 13, y);
   }

   public final boolean isLeftSoftKey(int key) {
      return key == Clock.pauseKey;
   }

   public final boolean isRightSoftKey(int key) {
      return key == Clock.exitKey;
   }

   public final void markDirty() {
      this.dirty = true;
   }

   /**
    * Saves the running state and clock delay, so restoreSavedState or requestExit can put the
    * delay back.
    */
   public final void pauseGame(boolean enterPause) {
      this.savedState = this.state;
      this.savedTick = Clock.getDelay();
      this.state = 3;
   }

   public final void requestExit() {
      Clock.setDelay(this.savedTick);
      this.pendingState = 3;
   }

   public final void restoreSavedState() {
      Clock.setDelay(this.savedTick);
      this.state = this.savedState;
      this.markDirty();
   }

   /**
    * Saves a new high score only when it is beaten, then shows the game-over screen in state 8.
    */
   public final void endGame() {
      if (this.score > GameState.highScore) {
         GameState.highScore = this.score;
         GameState.save();
      }

      this.state = 8;
   }

   /**
    * Drives the game as well as drawing it: each call draws the current view, then runs the step
    * for the current state, so drop timing, flash counting and level loading depend on how often
    * paint is called.
    */
   public final void paint(Graphics g) {
      // State 7 shows the title over the level picture for one call and hands over to state 6,
      // which loads the next level on the following call without drawing.
      if (this.state == 7) {
         this.levelBackground.draw(g, 0, 0, 0);
         GameState.drawText(g, this.titleText, 10000, (SCREEN_HEIGHT - GameState.logo.height >> 1) - (GameConfig.fontHeight >> 1));
         this.state = 6;
         return;
      }

      if (this.state != 6) {
         if (this.state == 5) {
            this.levelBackground.draw(g, 0, 0, 0);
         } else {
            if (this.state == 10) {
               this.drawBoard();
            }

            // screenImage already holds the locked blocks, so only the falling piece and the
            // preview are drawn on top.
            g.drawImage(screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            if (this.state != 0) {
               g.translate(this.BOARD_OFFSET_X, this.BOARD_OFFSET_Y);
               byte colorOffset = COLOR_OFFSETS[this.currentColor];
               // The falling piece is hidden while rows flash and on the level-complete message,
               // since it is already locked into the grid.
               if (this.state != 10 && this.state != 4) {
                  for(int row = 0; row < this.currentPiece.length; ++row) {
                     for(int col = 0; col < this.currentPiece[0].length; ++col) {
                        byte value = this.currentPiece[row][col];
                        if (value > 0) {
                           this.drawBlock(g, (this.pieceX + col) * 13, (this.pieceY + row) * 13, value + colorOffset);
                        }
                     }
                  }
               }

               g.translate(-this.BOARD_OFFSET_X, -this.BOARD_OFFSET_Y);
               byte nextOffset = COLOR_OFFSETS[this.nextColor];
               for(int row = 0; row < this.nextPiece.length; ++row) {
                  for(int col = 0; col < this.nextPiece[0].length; ++col) {
                     byte value = this.nextPiece[row][col];
                     if (value > 0) {
                        // Each preview cell takes 3 pixels; with the default offsets the preview
                        // starts at x = 22 + 131 - 16 = 137 and y = 4.
                        this.previewSprite.draw(g, value + nextOffset >> 4, this.BOARD_OFFSET_X + this.PLAYFIELD_WIDTH + col * 3 - 16, row * 3 + 4);
                     }
                  }
               }
            }
         }
      }

      switch(this.state) {
      case 0:
         Clock.setDelay(200);
         this.drawMessage(g, this.levelLabel + " " + this.level, this.highScoreLabel + " " + GameState.highScore, false);
         // Toggling blink on each call makes the prompt in drawMessage appear on every other
         // frame.
         this.blink = !this.blink;
         this.markDirty();
         break;
      case 1:
         Clock.setDelay(5);
         GameState.pauseRequested = false;
         this.state = 2;
         break;
      case 2:
         long now = System.currentTimeMillis();
         // The piece drops when the normal interval elapses, or every softDropStep while down is
         // held. Both timers restart together.
         if (this.downHeld && now - this.lastSoftDrop >= this.softDropStep || now - this.lastDrop >= this.dropInterval) {
            this.lastDrop = now;
            this.lastSoftDrop = now;
            // Same outcome as a blocked soft drop: 5 points, a lock, and a spawn unless rows are
            // flashing.
            if (!this.tryMove(0, 1)) {
               this.score += 5;
               if (!this.lockPiece() && !this.spawnPiece()) {
                  this.endGame();
               }
            }
         }

         // A pause request from outside is honoured only here, and it saves state the same way
         // pauseGame does.
         if (GameState.pauseRequested) {
            GameState.pauseRequested = false;
            this.savedState = this.state;
            this.savedTick = Clock.getDelay();
            this.state = 3;
         }
         break;
      case 3:
         Clock.setDelay(200);
         if (this.blink) {
            GameState.drawText(g, this.leftLabel, 1, SCREEN_HEIGHT - GameConfig.fontHeight - 1);
            // The value that drawText returns for a null Graphics is subtracted from the screen
            // width to right-align the label.
            GameState.drawText(g, this.rightLabel, SCREEN_WIDTH - GameState.drawText(null, this.rightLabel, 0, 0) - 1, SCREEN_HEIGHT - GameConfig.fontHeight - 1);
         }

         this.blink = !this.blink;
         this.markDirty();
         break;
      case 4:
         Clock.setDelay(200);
         this.drawMessage(g, this.messageText, null, false);
         this.blink = !this.blink;
         this.markDirty();
         break;
      case 5:
         this.drawMessage(g, "", null, true);
         this.blink = !this.blink;
         break;
      case 6:
         this.setupGame(false);
         break;
      case 8:
         Clock.setDelay(200);
         this.drawMessage(g, this.gameOverText, this.scoreLabel + " " + this.score, false);
         this.blink = !this.blink;
         this.markDirty();
         break;
      case 9:
         this.setupGame(true);
         break;
      case 10:
         // After the eighth flash frame the rows are removed. If that used up the level's rows,
         // the board is redrawn and the level advances; otherwise the next piece spawns and play
         // resumes with a fresh drop timer.
         if (--this.flashCount == 0) {
            if (!this.clearFullRows()) {
               this.drawBoard();
               this.advanceLevel();
               break;
            }

            this.drawBoard();
            if (!this.spawnPiece()) {
               this.endGame();
               break;
            }

            Clock.setDelay(5);
            GameState.pauseRequested = false;
            this.state = 2;
            this.lastDrop = System.currentTimeMillis();
         }
         break;
      default:
         break;
      }

   }
}
