/*
 * Runs the front end of a program hosting three games: a timed splash sequence, a menu state
 * machine, high-score tables and record-store persistence. Once advanceSplash has shown three
 * splash images it calls enterMainMenu; from then on update reads the one-shot key flags on
 * MainCanvas, changes state, cursor and game.currentPlayer, clears the flags and raises
 * repaintPending, and draw paints whatever those fields describe. The state number indexes both
 * menuItems and stateSceneModes, while game.currentPlayer picks the game whose logo, options,
 * texts and table are used. Each save method rewrites one store that its load method reads back in
 * the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MenuScreen {
   /**
    * Owning canvas. Key flags, screen metrics, fonts, the sound player, the vector scene and the
    * three game objects are all read and written through it, and update consumes and clears the
    * key flags set there.
    */
   private final MainCanvas game;
   /**
    * Set only when fewer than eight rows of fontHeight fit above game.bottomY.
    */
   public boolean smallScreen = false;
   /**
    * Vertical pitch of every menu row and wrapped text line, fixed in the constructor from how
    * many font rows fit on the screen.
    */
   public int rowHeight;
   /**
    * Decremented once per update while in STATE_EXIT; exit is requested once it reaches zero or
    * below.
    */
   private int timer;
   /**
    * -1 before the first splash image and 0 to 2 while one is shown; moving past 2 ends the splash
    * sequence. Also indexes backgroundColors.
    */
   private int logoIndex = -1;
   /**
    * Time left for the current splash image, reduced by game.frameDelta on each advanceSplash
    * call; it starts at 0, so the first call moves straight to image 0.
    */
   private int splashTimer = 0;
   /**
    * Only the current splash image is held; it is dropped before the next one is created.
    */
   private Image splashImage = null;
   /**
    * Screen fill drawn behind each splash image, one entry per logoIndex value 0 to 2.
    */
   private static final int[] backgroundColors = new int[]{16777215, 0, 0};
   /**
    * Selection logos, indexed by game number, the same value held in game.currentPlayer.
    */
   private Image[] logos = new Image[3];
   /**
    * Size of logos[0]; layout, outline and scroll targets use it for all three logos. If any logo
    * fails to load, both stay 0.
    */
   private int logoWidth;
   private int logoHeight;
   /**
    * True while the logo carousel is sliding; main-menu selection and up/down movement wait until
    * it ends.
    */
   private boolean isScrolling = false;
   /**
    * Entry 0 describes the outgoing logo and entry 1 the incoming one: scrollFrom holds the logo
    * index to draw, scrollOffsets its current centre x, and scrollTargets the centre x where it
    * stops.
    */
   private int[] scrollFrom = new int[]{0, 0};
   private int[] scrollOffsets = new int[]{0, 0};
   private int[] scrollTargets = new int[]{0, 0};
   /**
    * Output of wrapText, valid for the first lineCount entries; created on demand and released by
    * clearWrappedText.
    */
   private StringBuffer[] wrappedLines = null;
   /**
    * Index of the first wrapped line shown on a text page; update keeps it between 0 and lineCount
    * minus the visible rows.
    */
   public int scrollPos = 0;
   public int lineCount = 0;
   /**
    * String ids of the selectable rows, one row per state number. States with no list hold a
    * single -1, so lastItem in update becomes 0. In the main-menu row, entry 0 is drawn as the
    * game logo rather than as text, and the game menu's entry 2 is hidden for game 1.
    */
   private static final short[][] menuItems = new short[][]{
      new short[]{GameStrings.SETTINGS, GameStrings.SETTINGS, GameStrings.ABOUT}, 
      new short[]{GameStrings.SOUND, GameStrings.VIBRATION}, 
      new short[]{-1}, 
      new short[]{GameStrings.CONTINUE, GameStrings.NEW_GAME, GameStrings.GAME_OPTIONS, GameStrings.INSTRUCTIONS, GameStrings.HIGH_SCORES}, 
      new short[]{GameStrings.ROTATING_OFF, GameStrings.CLASSIC_VECTORS_OFF, GameStrings.DOUBLE_VECTORS_OFF}, 
      new short[]{-1}, 
      new short[]{GameStrings.VIEW_HIGH_SCORES, GameStrings.CLEAR_HIGH_SCORES}, 
      new short[]{-1}, 
      new short[]{GameStrings.NO, GameStrings.YES}, 
      new short[]{GameStrings.HOW_TO_PLAY, GameStrings.CONTROLS}, 
      new short[]{-1}, 
      new short[]{-1}, 
      new short[]{-1}, 
      new short[]{GameStrings.NO, GameStrings.YES}, 
      new short[]{-1}
   };
   /**
    * State numbers double as indexes into menuItems and stateSceneModes, so a new state needs an
    * entry in both tables at the same position.
    */
   public static final byte STATE_MAIN_MENU = 0;
   public static final byte STATE_SETTINGS = 1;
   public static final byte STATE_ABOUT = 2;
   public static final byte STATE_GAME_MENU = 3;
   public static final byte STATE_ASTEROIDS_OPTIONS = 4;
   public static final byte STATE_LEVEL_SELECT = 5;
   public static final byte STATE_HIGH_SCORES = 6;
   public static final byte STATE_HISCORE_TABLE = 7;
   public static final byte STATE_CLEAR_CONFIRM = 8;
   public static final byte STATE_INSTRUCTIONS = 9;
   public static final byte STATE_HOW_TO_PLAY = 10;
   public static final byte STATE_CONTROLS = 11;
   public static final byte STATE_NAME_ENTRY = 12;
   public static final byte STATE_QUIT_CONFIRM = 13;
   public static final byte STATE_EXIT = 14;
   /**
    * Current screen, one of the STATE_ values; update changes it and draw switches on it.
    */
   public int state;
   public static final byte CURSOR_TOP = 0;
   public static final byte CURSOR_MIDDLE = 1;
   public static final byte CURSOR_BOTTOM = 2;
   public static final byte OPTION_ZERO = 0;
   public static final byte OPTION_ONE = 1;
   public static final byte OPTION_TWO = 2;
   public static final byte OPTION_THREE = 3;
   public static final byte OPTION_FOUR = 4;
   public static final byte TOGGLE_OFF = 0;
   public static final byte TOGGLE_ON = 1;
   public static final byte MODE_FIRST = 0;
   public static final byte MODE_SECOND = 1;
   public static final byte ITEM_FIRST = 0;
   public static final byte ITEM_SECOND = 1;
   public static final byte ITEM_THIRD = 0;
   public static final byte ITEM_FOURTH = 1;
   public static final byte ROW_FIRST = 0;
   public static final byte ROW_SECOND = 1;
   public static final byte PLAYER_ONE = 0;
   public static final byte PLAYER_TWO = 1;
   public static final byte PLAYER_THREE = 2;
   public static final byte DIR_LEFT = 0;
   public static final byte DIR_NONE = 0;
   public static final byte DIR_RIGHT = 1;
   /**
    * Highlighted row within menuItems[state]; in the main menu, 0 means the logo itself.
    */
   public int cursor;
   /**
    * Position, 0 to 2, of the letter being edited during name entry.
    */
   private int nameCursor = 0;
   /**
    * Three-letter name being entered. It is not reset after insertion, so the next entry starts
    * from the last name entered.
    */
   private StringBuffer nameBuffer = new StringBuffer("___");
   /**
    * Letters offered during name entry, cycled by up and down; '_' at index 0 is the blank letter
    * and appears as a space in the table.
    */
   private static final String CHARSET = "_ABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZ0123456789,.";
   public static final int MAX_HISCORES = 10;
   /**
    * Names restored by resetHiscores; the same ten strings serve all three tables.
    */
   private String[] DEFAULT_NAMES = new String[]{"AAA", "BBB", "CCC", "DDD", "EEE", "FFF", "GGG", "HHH", "III", "JJJ"};
   /**
    * Scores restored by resetHiscores, one descending row per game.
    */
   private int[][] DEFAULT_SCORES = new int[][]{
      {10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000}, 
      {10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000}, 
      {20, 18, 16, 14, 12, 10, 8, 6, 4, 2}
   };
   /**
    * Current tables, indexed [game][rank] with rank 0 the best. insertHiscore keeps each score row
    * in descending order and moves names along with their scores. They equal the defaults until
    * loadHiscores replaces them.
    */
   public String[][] hiscoreNames = new String[][]{
      {"AAA", "BBB", "CCC", "DDD", "EEE", "FFF", "GGG", "HHH", "III", "JJJ"}, 
      {"AAA", "BBB", "CCC", "DDD", "EEE", "FFF", "GGG", "HHH", "III", "JJJ"}, 
      {"AAA", "BBB", "CCC", "DDD", "EEE", "FFF", "GGG", "HHH", "III", "JJJ"}
   };
   public int[][] hiscoreScores = new int[][]{
      {10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000}, 
      {10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000}, 
      {20, 18, 16, 14, 12, 10, 8, 6, 4, 2}
   };
   /**
    * First table rank shown; draw clamps it so the visible window never runs past rank 9.
    */
   public int listOffset;
   /**
    * Rank of the entry just inserted, drawn in a different colour, or -1 when the table is opened
    * from the menu.
    */
   public int highlightIndex;
   /**
    * Vector scene mode for each state number, passed to vectorScene.setMode on every update; any
    * nonzero value also makes update step the scene and draw render it behind the menu.
    */
   private static final short[] stateSceneModes = new short[]{0, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 0, 0};

   public MenuScreen(MainCanvas game) {
      this.game = game;
      // Rows that fit = bottomY / fontHeight. With fontHeight 16: bottomY 112 gives 7 rows, so
      // rowHeight is 16 and smallScreen is set; bottomY 144 gives 9, so 16 + 2 = 18; bottomY 200
      // gives 12, so 16 + 4 = 20.
      if (this.game.bottomY / this.game.fontHeight < 8) {
         this.smallScreen = true;
         this.rowHeight = this.game.fontHeight;
      } else if (this.game.bottomY / this.game.fontHeight < 10) {
         this.rowHeight = this.game.fontHeight + (this.game.fontHeight >> 3);
      } else {
         this.rowHeight = this.game.fontHeight + (this.game.fontHeight >> 2);
      }

      // Load failures are ignored. An exception leaves the failing slot and the ones after it
      // null, and logoWidth and logoHeight at 0, because they are read only after all three loads
      // succeed.
      try {
         this.logos[0] = Image.createImage("/gfx/AsteroidsLogo.png");
         this.logos[1] = Image.createImage("/gfx/CentipedeLogo.png");
         this.logos[2] = Image.createImage("/gfx/CombatLogo.png");
         this.logoWidth = this.logos[0].getWidth();
         this.logoHeight = this.logos[0].getHeight();
      } catch (IOException e) {
      }
   }

   /**
    * Steps the splash sequence. When the current image's time runs out or the left soft key is
    * pressed, it drops that image, loads the next and restarts the 4000 countdown. After the third
    * image it enters the main menu, loads game.centipede sprites and resets game.combat. A repaint
    * is requested only when the image changes.
    */
   void advanceSplash() {
      // frameDelta is cast to int before subtracting, so the countdown is kept in the units of
      // frameDelta.
      this.splashTimer = (int)(this.splashTimer - this.game.frameDelta);
      if (this.splashTimer <= 0 || this.game.softLeftPressed) {
         // The press is consumed here, so it cannot also act on the screen that follows.
         this.game.softLeftPressed = false;
         this.splashImage = null;
         // Requests garbage collection after the old image reference is dropped and before the
         // next image is created.
         System.gc();
         this.splashTimer = 4000;
         // logoIndex runs -1, 0, 1, 2; the fourth advance takes it to 3 and leaves the splash
         // sequence.
         if (++this.logoIndex > 2) {
            this.enterMainMenu();
            this.game.centipede.loadSprites();
            this.game.combat.reset();
         } else {
            try {
               if (this.logoIndex == 0) {
                  this.splashImage = Image.createImage("/gfx/iFone.png");
               } else if (this.logoIndex == 1) {
                  this.splashImage = Image.createImage("/gfx/Game.png");
               } else if (this.logoIndex == 2) {
                  this.splashImage = Image.createImage("/gfx/Atari.png");
               }
            } catch (IOException e) {
               this.splashImage = null;
               System.gc();
            }
         }

         this.game.repaintPending = true;
      }
   }

   /**
    * Fills the whole screen with the colour for the current logoIndex, then centres the splash
    * image on the screen if one loaded.
    */
   void drawSplash(Graphics graphics) {
      if (this.logoIndex >= 0) {
         graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
         graphics.setColor(backgroundColors[this.logoIndex]);
         graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
      }

      if (this.splashImage != null) {
         graphics.drawImage(this.splashImage, this.game.centerX, this.game.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
         // The OK command is offered only while an image is shown; the skip itself is read in
         // advanceSplash.
         this.game.setCommandSlots(null, MainCanvas.CMD_OK, -1);
      }
   }

   /**
    * Returns to the top menu from anywhere: it switches the canvas to menu mode, puts the cursor
    * on the logo, re-enables keys and stops any tune. update starts the title tune again on its
    * next call, since nothing is then playing.
    */
   public void enterMainMenu() {
      this.game.repaintPending = true;
      this.game.gameState = MainCanvas.STATE_MENU;
      this.state = STATE_MAIN_MENU;
      this.cursor = 0;
      this.game.keyActive = true;
      this.game.soundPlayer.stop();
   }

   /**
    * Stops the vector scene's mode; update sets a mode again from stateSceneModes on its next
    * call.
    */
   public void resetAnimation() {
      this.game.vectorScene.stopMode();
   }

   /**
    * Opens the game menu for game.currentPlayer, with the cursor on Continue when that game is in
    * progress and on New game otherwise.
    */
   public void enterGameMenu() {
      this.game.repaintPending = true;
      this.game.gameState = MainCanvas.STATE_MENU;
      this.state = STATE_GAME_MENU;
      if (this.game.gameInProgress[this.game.currentPlayer]) {
         this.cursor = 0;
      } else {
         this.cursor = 1;
      }

      this.game.soundPlayer.stop();
   }

   /**
    * Handles one frame of menu input. It first applies the behaviour shared by all states (scene
    * mode, title tune, logo scrolling, up/down cursor movement with skipped rows), then the
    * current state's own keys. Last, it clears every key flag and requests a repaint when anything
    * draw depends on has changed.
    */
   public void update() {
      int firstItem = 0;
      int lastItem = menuItems[this.state].length - 1;
      boolean playClick = true;
      // Snapshot compared at the end to decide whether a repaint is needed.
      int prevState = this.state;
      int prevCursor = this.cursor;
      int prevPlayer = this.game.currentPlayer;
      int prevScroll = this.scrollPos;
      int prevListOffset = this.listOffset;
      this.game.vectorScene.setMode(stateSceneModes[this.state]);
      // Restarts the title tune whenever it has stopped, except on the exit screen.
      if (playClick && !this.game.soundPlayer.isPlaying() && this.state != STATE_EXIT) {
         this.game.soundPlayer.play(SoundPlayer.titleTune, 64, 0);
      }

      // With no game in progress the Continue row (index 0) is hidden, so the cursor is pushed to
      // 1, and firstItem makes wrap-around stop at 1 instead of 0.
      if (this.state == STATE_GAME_MENU
         && !this.game.gameInProgress[this.game.currentPlayer]
         && this.cursor == 0) {
         this.cursor = 1;
      }

      if (this.state == STATE_GAME_MENU && !this.game.gameInProgress[this.game.currentPlayer]) {
         firstItem = 1;
      } else {
         firstItem = 0;
      }

      // Scene modes other than 0 animate on every frame, so they also force a repaint.
      if (stateSceneModes[this.state] != 0) {
         this.game.vectorScene.step();
         this.game.repaintPending = true;
      }

      if (this.isScrolling) {
         // ease both logos toward their targets, at least one pixel per frame
         for (int i = 0; i < 2; i++) {
            // Integer easing: each frame covers a third of the remaining gap, and once the gap is
            // under 3 the step is 0 and one pixel is moved instead. Example, gap 148: the offset
            // advances by 49, 33, 22, 14, 10, 6, 4, 3 and 2, then by five single pixels.
            int step = (this.scrollTargets[i] - this.scrollOffsets[i]) / 3;
            if (step == 0) {
               if (this.scrollTargets[i] > this.scrollOffsets[i]) {
                  this.scrollOffsets[i]++;
               } else {
                  this.scrollOffsets[i]--;
               }
            } else {
               this.scrollOffsets[i] += step;
            }
         }

         // Scrolling ends as soon as either logo reaches its target.
         if (this.scrollOffsets[0] == this.scrollTargets[0]
            || this.scrollOffsets[1] == this.scrollTargets[1]) {
            this.isScrolling = false;
         }

         this.game.repaintPending = true;
      }

      // While the main-menu logos are sliding, up and down are ignored, so the cursor stays on the
      // logo that started the scroll.
      if (this.state != STATE_MAIN_MENU || !this.isScrolling) {
         if (this.game.upPressed) {
            if (this.cursor > firstItem) {
               this.cursor--;
            } else {
               this.cursor = lastItem;
            }

            // If neither sound nor vibration is supported, the Settings row (index 1) is not
            // drawn, so the cursor steps over it: up from 2 lands on 0.
            if (this.state == STATE_MAIN_MENU
               && this.cursor == 1
               && !this.game.soundPlayer.isSoundSupported()
               && !this.game.soundPlayer.isVibrationSupported()) {
               this.cursor--;
            } else if (this.state == STATE_SETTINGS) {
               // Within Settings, moveCursor skips the row of any feature the device lacks.
               this.moveCursor(-1, lastItem);
            } else if (this.state == STATE_GAME_MENU
               && this.game.currentPlayer == 1
               && this.cursor == 2) {
               // For game 1 the options row is neither drawn nor acted on, so index 2 is stepped
               // over: up from 3 lands on 1, down from 1 lands on 3.
               this.cursor--;
            }
         } else if (this.game.downPressed) {
            if (this.cursor < lastItem) {
               this.cursor++;
            } else {
               this.cursor = firstItem;
            }

            if (this.state == STATE_MAIN_MENU
               && this.cursor == 1
               && !this.game.soundPlayer.isSoundSupported()
               && !this.game.soundPlayer.isVibrationSupported()) {
               this.cursor++;
            } else if (this.state == STATE_SETTINGS) {
               this.moveCursor(1, lastItem);
            } else if (this.state == STATE_GAME_MENU
               && this.game.currentPlayer == 1
               && this.cursor == 2) {
               this.cursor++;
            }
         }
      }

      int topY;
      int visibleRows;
      switch (this.state) {
         case STATE_MAIN_MENU:
            // Repaints on every fourth tick, so the blinking arrows beside the logo, timed by
            // tickCount & 4, update without input.
            if ((MainCanvas.tickCount & 3) == 0) {
               this.game.repaintPending = true;
            }

            if (!this.isScrolling) {
               if (this.game.softLeftPressed) {
                  // Row 0 (the logo) opens the game menu for the game shown, row 1 the settings
                  // and row 2 the About page.
                  switch (this.cursor) {
                     case 0:
                        this.state = STATE_GAME_MENU;
                        if (this.game.gameInProgress[this.game.currentPlayer]) {
                           this.cursor = 0;
                        } else {
                           this.cursor = 1;
                        }
                        break;
                     case 1:
                        this.state = STATE_SETTINGS;
                        this.cursor = 0;
                        this.moveCursor(1, lastItem);
                        break;
                     case 2:
                        this.state = STATE_ABOUT;
                        // The About page shows the credits text wrapped to the screen width;
                        // wrapText also resets scrollPos to 0.
                        this.wrapText(GameStrings.getString(GameStrings.CREDITS), this.game.screenWidth);
                  }
               } else if (this.game.leftPressed && this.cursor == 0) {
                  this.isScrolling = true;
                  this.scrollFrom[0] = this.game.currentPlayer;
                  this.scrollOffsets[0] = this.game.centerX;
                  this.scrollTargets[0] = this.game.screenWidth
                     + (this.logoWidth >> 1);
                  if (--this.game.currentPlayer < 0) {
                     this.game.currentPlayer = 2;
                  }

                  this.scrollFrom[1] = this.game.currentPlayer;
                  this.scrollOffsets[1] = -(this.logoWidth >> 1);
                  this.scrollTargets[1] = this.game.centerX;
               } else if (this.game.rightPressed && this.cursor == 0) {
                  this.isScrolling = true;
                  this.scrollFrom[0] = this.game.currentPlayer;
                  this.scrollOffsets[0] = this.game.centerX;
                  this.scrollTargets[0] = -(this.logoWidth >> 1);
                  if (++this.game.currentPlayer > 2) {
                     this.game.currentPlayer = 0;
                  }

                  this.scrollFrom[1] = this.game.currentPlayer;
                  this.scrollOffsets[1] = this.game.screenWidth
                     + (this.logoWidth >> 1);
                  this.scrollTargets[1] = this.game.centerX;
               }
            }

            // Opens the quit prompt with the cursor on its first row, NO.
            if (this.game.softRightPressed) {
               this.state = STATE_QUIT_CONFIRM;
               this.cursor = 0;
            }
            break;
         case STATE_SETTINGS:
            // The left soft key and left or right all toggle the highlighted setting.
            if (this.game.softLeftPressed
               || this.game.leftPressed
               || this.game.rightPressed) {
               this.game.repaintPending = true;

               switch (this.cursor) {
                  case 0:
                     // Turning sound off stops playback at once; turning it on starts the title
                     // tune immediately.
                     if (this.game.soundOn) {
                        this.game.soundPlayer.stop();
                        this.game.soundOn = false;
                     } else {
                        this.game.soundOn = true;
                        this.game.soundPlayer.play(SoundPlayer.titleTune, 64, 0);
                     }
                     break;
                  case 1:
                     if (this.game.vibrationOn) {
                        this.game.vibrationOn = false;
                     } else {
                        this.game.vibrationOn = true;
                        // Enabling vibration triggers one vibration straight away; disabling it
                        // does nothing else.
                        this.game.soundPlayer.vibrate(75, 200);
                     }
               }
            } else if (this.game.softRightPressed) {
               this.state = STATE_MAIN_MENU;
               // Back to the main menu with the cursor on Settings (index 1).
               this.cursor = 1;
            }
            break;
         case STATE_ABOUT:
         case STATE_HOW_TO_PLAY:
         case STATE_CONTROLS:
            if (this.game.softRightPressed) {
               // Each text page returns to the menu row that opened it and frees its wrapped
               // lines. The three tests run in sequence, but each assigns a state none of the
               // later tests match, so at most one applies.
               if (this.state == STATE_HOW_TO_PLAY) {
                  this.state = STATE_INSTRUCTIONS;
                  this.cursor = 0;
               }

               if (this.state == STATE_CONTROLS) {
                  this.state = STATE_INSTRUCTIONS;
                  this.cursor = 1;
               }

               if (this.state == STATE_ABOUT) {
                  this.state = STATE_MAIN_MENU;
                  this.cursor = 2;
               }

               this.clearWrappedText();
            } else if (this.game.upPressed) {
               if (this.scrollPos > 0) {
                  this.scrollPos--;
               }
            } else if (this.game.downPressed) {
               // Down is limited by the same layout draw uses: text centred on centerY, moved to y
               // 4 if it would start above the screen, and visibleRows the whole rows between
               // there and bottomY less 4. Example, centerY 100, bottomY 200, rowHeight 20, 15
               // lines: the top would be -50 so it becomes 4, visibleRows = 192 / 20 = 9, and
               // scrollPos stops at 6.
               topY = this.game.centerY
                  - (this.lineCount * this.rowHeight >> 1);
               if (topY < 0) {
                  topY = 4;
               }

               visibleRows = (this.game.bottomY - topY - 4) / this.rowHeight;
               if (this.scrollPos < this.lineCount - visibleRows) {
                  this.scrollPos++;
               }
            }
            break;
         case STATE_GAME_MENU:
            // The left soft key acts on the row: 0 resumes via game.continueGame, 1 starts via
            // game.startLevel, 2 opens game 0's options or game 2's level chooser, 3 the
            // instructions and 4 the high scores. Sound is stopped before play starts.
            if (this.game.softLeftPressed) {
               switch (this.cursor) {
                  case 0:
                     this.game.soundPlayer.stop();
                     this.game.continueGame();
                     break;
                  case 1:
                     this.game.soundPlayer.stop();
                     this.game.startLevel();
                     break;
                  case 2:
                     if (this.game.currentPlayer == 0) {
                        this.state = STATE_ASTEROIDS_OPTIONS;
                        this.cursor = 0;
                     } else if (this.game.currentPlayer == 2) {
                        this.state = STATE_LEVEL_SELECT;
                        this.cursor = 0;
                     }
                     break;
                  case 3:
                     this.state = STATE_INSTRUCTIONS;
                     this.cursor = 0;
                     break;
                  case 4:
                     this.state = STATE_HIGH_SCORES;
                     this.cursor = 0;
               }
            } else if (this.game.softRightPressed) {
               this.state = STATE_MAIN_MENU;
               this.cursor = 0;
            }
            break;
         case STATE_ASTEROIDS_OPTIONS:
            // Flips one of the three game.asteroids display flags for the highlighted row.
            if (this.game.softLeftPressed
               || this.game.leftPressed
               || this.game.rightPressed) {
               this.game.repaintPending = true;

               switch (this.cursor) {
                  case 0:
                     if (this.game.asteroids.rotating) {
                        this.game.asteroids.rotating = false;
                     } else {
                        this.game.asteroids.rotating = true;
                     }
                     break;
                  case 1:
                     if (this.game.asteroids.classicVectors) {
                        this.game.asteroids.classicVectors = false;
                     } else {
                        this.game.asteroids.classicVectors = true;
                     }
                     break;
                  case 2:
                     if (this.game.asteroids.thickLines) {
                        this.game.asteroids.thickLines = false;
                     } else {
                        this.game.asteroids.thickLines = true;
                     }
                  case 3:
                  case 4:
                  default:
                     break;
               }
            } else if (this.game.softRightPressed) {
               // Back to the game menu on the options row (index 2).
               this.state = STATE_GAME_MENU;
               this.cursor = 2;
            }
            break;
         case STATE_LEVEL_SELECT:
            // Left and right cycle game.combat.levelIndex through 0 to 14, wrapping at both ends.
            // The left soft key has no action here, so the chosen index simply stays set.
            if (this.game.rightPressed) {
               this.game.repaintPending = true;
               if (++this.game.combat.levelIndex > 14) {
                  this.game.combat.levelIndex = 0;
               }
            }

            if (this.game.leftPressed) {
               this.game.repaintPending = true;
               if (--this.game.combat.levelIndex < 0) {
                  this.game.combat.levelIndex = 14;
               }
            } else if (this.game.softRightPressed) {
               this.state = STATE_GAME_MENU;
               this.cursor = 2;
            }
            break;
         case STATE_HIGH_SCORES:
            // View opens the table from rank 0 with no highlighted entry (highlightIndex -1);
            // Clear asks for confirmation with the cursor on NO.
            if (this.game.softLeftPressed) {
               switch (this.cursor) {
                  case 0:
                     this.state = STATE_HISCORE_TABLE;
                     this.listOffset = 0;
                     this.highlightIndex = -1;
                     break;
                  case 1:
                     this.state = STATE_CLEAR_CONFIRM;
                     this.cursor = 0;
               }
            } else if (this.game.softRightPressed) {
               this.state = STATE_GAME_MENU;
               this.cursor = 4;
            }
            break;
         case STATE_HISCORE_TABLE:
            // The left soft key serves the Next command offered after a new entry and returns to
            // the game menu on High scores; the right soft key returns to the high-score menu.
            if (this.game.softLeftPressed) {
               this.state = STATE_GAME_MENU;
               this.cursor = 4;
            } else if (this.game.softRightPressed) {
               this.state = STATE_HIGH_SCORES;
               this.cursor = 0;
            } else if (this.game.upPressed) {
               if (this.listOffset > 0) {
                  this.listOffset--;
               }
            } else if (this.game.downPressed) {
               // Same geometry as draw uses for the ten ranks. Example, centerY 100, bottomY 200,
               // rowHeight 24: the top would be -20 so it becomes 4, visibleRows = 196 / 24 = 8,
               // and listOffset stops at 2. With ten or more visible rows the list cannot scroll.
               topY = this.game.centerY
                  - (10 * this.rowHeight >> 1);
               if (topY < 0) {
                  topY = 4;
               }

               visibleRows = (this.game.bottomY - topY) / this.rowHeight;
               if (this.listOffset < 10 - visibleRows) {
                  this.listOffset++;
               }
            }
            break;
         case STATE_CLEAR_CONFIRM:
            // Only YES (cursor 1) clears the current game's table; either key returns to the
            // high-score menu on the Clear row. The table changes only in memory here.
            if (this.game.softLeftPressed) {
               if (this.cursor == 1) {
                  this.resetHiscores();
               }

               this.state = STATE_HIGH_SCORES;
               this.cursor = 1;
            } else if (this.game.softRightPressed) {
               this.state = STATE_HIGH_SCORES;
               this.cursor = 1;
            }
            break;
         case STATE_INSTRUCTIONS:
            // The text id is the first game's id plus game.currentPlayer, so the three games'
            // texts need consecutive ids in game order.
            if (this.game.softLeftPressed) {
               if (this.cursor == 0) {
                  this.state = STATE_HOW_TO_PLAY;
                  this.wrapText(
                     GameStrings.getString(
                        GameStrings.HOW_TO_PLAY_ASTEROIDS + this.game.currentPlayer),
                     this.game.screenWidth);
               } else {
                  this.state = STATE_CONTROLS;
                  this.wrapText(
                     GameStrings.getString(
                        GameStrings.KEYS_ASTEROIDS + this.game.currentPlayer),
                     this.game.screenWidth);
               }
            } else if (this.game.softRightPressed) {
               this.state = STATE_GAME_MENU;
               this.cursor = 3;
            }
            break;
         case STATE_NAME_ENTRY:
            // The left soft key confirms the current letter and moves on; on the third letter the
            // current game's score is inserted and the table opens with that entry highlighted.
            if (this.game.softLeftPressed) {
               if (this.nameCursor < 2) {
                  this.nameCursor++;
                  this.game.repaintPending = true;
               } else {
                  if (this.game.currentPlayer == 0) {
                     this.insertHiscore(this.game.asteroids.score);
                  } else if (this.game.currentPlayer == 1) {
                     this.insertHiscore(CentipedeCanvas.score);
                  } else {
                     // For game 2 the recorded score is game.combat.sideHits[0].
                     this.insertHiscore(this.game.combat.sideHits[0]);
                  }

                  this.state = STATE_HISCORE_TABLE;
                  this.nameCursor = 0;
               }
            } else {
               // Index of the letter under the cursor, looked up before any cursor move below.
               int charIndex = CHARSET.indexOf(this.nameBuffer.charAt(this.nameCursor));
               if (this.game.leftPressed) {
                  if (this.nameCursor > 0) {
                     this.nameCursor--;
                     this.game.repaintPending = true;
                  }
               } else if (this.game.rightPressed) {
                  this.game.rightPressed = false;
                  if (this.nameCursor < 2) {
                     this.nameCursor++;
                     this.game.repaintPending = true;
                  }
               }

               // cycle through the charset, skipping the N-tilde
               if (this.game.upPressed) {
                  if (++charIndex > CHARSET.length() - 1) {
                     charIndex = 0;
                  }

                  // Ñ sits at index 15, away from both ends, so the extra step over it always
                  // stays inside CHARSET.
                  if (CHARSET.charAt(charIndex) == '\u00d1') {
                     charIndex++;
                  }

                  this.game.repaintPending = true;
               } else if (this.game.downPressed) {
                  if (--charIndex < 0) {
                     charIndex = CHARSET.length() - 1;
                  }

                  if (CHARSET.charAt(charIndex) == '\u00d1') {
                     charIndex--;
                  }

                  this.game.repaintPending = true;
               }

               // The chosen letter is written back on every frame, even when it has not changed.
               char picked = CHARSET.charAt(charIndex);
               this.nameBuffer.setCharAt(this.nameCursor, picked);
            }
            break;
         case STATE_QUIT_CONFIRM:
            // The right soft key, or NO, returns to the main menu; YES sets game.exitRequested.
            if (this.game.softRightPressed) {
               this.state = STATE_MAIN_MENU;
               this.cursor = 0;
            } else if (this.game.softLeftPressed) {
               if (this.cursor == 0) {
                  this.state = STATE_MAIN_MENU;
                  this.cursor = 0;
               } else {
                  this.game.exitRequested = true;
               }
            }
            break;
         case STATE_EXIT:
            // The exit screen keeps a repaint pending while timer counts down once per update,
            // then requests exit.
            this.game.repaintPending = true;
            if (--this.timer <= 0) {
               this.game.exitRequested = true;
            }
      }

      // Key flags are cleared only after the state's handling, so a single press acts once;
      // clearing them earlier would hide the press from the switch above.
      if (this.game.softLeftPressed) {
         this.game.softLeftPressed = false;
      }

      if (this.game.softRightPressed) {
         this.game.softRightPressed = false;
      }

      if (this.game.upPressed) {
         this.game.upPressed = false;
      }

      if (this.game.downPressed) {
         this.game.downPressed = false;
      }

      if (this.game.leftPressed) {
         this.game.leftPressed = false;
      }

      if (this.game.rightPressed) {
         this.game.rightPressed = false;
      }

      // Repaints whenever a value draw depends on has changed, or when the canvas has left menu
      // mode, as after Continue or New game.
      if (prevState != this.state
         || prevCursor != this.cursor
         || prevPlayer != this.game.currentPlayer
         || prevScroll != this.scrollPos
         || prevListOffset != this.listOffset
         || this.game.gameState != MainCanvas.STATE_MENU) {
         this.game.repaintPending = true;
      }
   }

   /**
    * Runs after update has already moved the cursor by delta: it steps over the Settings rows of
    * missing features, then wraps into 0..last. Example with only vibration supported: entering
    * Settings sets cursor 0, and moveCursor(1, 1) moves it to 1, the only row drawn.
    */
   private void moveCursor(int delta, int last) {
      if (this.cursor == 0 && !this.game.soundPlayer.isSoundSupported()) {
         this.cursor += delta;
      }

      if (this.cursor == 1 && !this.game.soundPlayer.isVibrationSupported()) {
         this.cursor += delta;
      }

      // Wrapping comes after skipping, because a skip can push the cursor past either end.
      if (this.cursor > last) {
         this.cursor = 0;
      }

      if (this.cursor < 0) {
         this.cursor = last;
      }
   }

   /**
    * Draws count rows of menuItems[state] starting at index first, step pixels apart, highlighting
    * the row whose index equals cursor.
    */
   private void drawMenuItems(Graphics g, int first, int count, int y, int step) {
      for (int i = first; i < first + count; i++) {
         this.drawMenuItem(g, GameStrings.getString(menuItems[this.state][i]), y,
            this.cursor == i);
         y += step;
      }
   }

   /**
    * The highlight is a full-width bar one pixel taller than the font, filled before the text so
    * the text stays on top; the text is centred on centerX with its top at y.
    */
   void drawMenuItem(Graphics g, String text, int y, boolean highlight) {
      if (highlight) {
         g.setColor(10485760);
         g.fillRect(0, y, this.game.screenWidth, this.game.fontHeight + 1);
      }

      this.game.drawShadowedText(g, text, this.game.centerX, y, Graphics.TOP | Graphics.HCENTER, 16777215, false);
   }

   /**
    * Vertical scroll bar 3 pixels wide at x - 4, drawn only when some rows are hidden: a
    * full-height track, then a thumb whose start and length are height scaled by offset/total and
    * visible/total.
    */
   void drawBar(Graphics g, int total, int visible, int offset, int x, int y, int height) {
      if (visible < total) {
         g.setColor(12632256);
         g.fillRect(x - 4, y, 3, height);
         // Fixed point with 4 fractional bits: height*16 / (total*16 / n) is about height*n/total.
         // Example, height 192, total 15, offset 6, visible 9: h1 = 3072 / 40 = 76 and h2 = 3072 /
         // 26 = 118. An offset of 0 is handled apart to avoid dividing by zero.
         int h1 = offset <= 0 ? 0 : (height << 4) / ((total << 4) / offset);
         int h2 = (height << 4) / ((total << 4) / visible);
         // Trims the thumb so it ends at the bottom of the track: above, 76 + 118 = 194 exceeds
         // 192, so h2 becomes 116.
         if (y + h1 + h2 > y + height) {
            h2 = y + height - (y + h1);
         }

         g.setColor(16711680);
         g.fillRect(x - 4, y + h1, 3, h2);
      }
   }

   /**
    * Breaks text into lines narrower than maxWidth - 6 in game.smallFont, storing them in
    * wrappedLines, setting lineCount and resetting scrollPos to 0. Lines break at spaces or
    * explicit newlines, and a word too long for an empty line is split. It stops after 90 lines or
    * at the end of the text; null or empty text leaves lineCount 0.
    */
   void wrapText(String text, int maxWidth) {
      this.lineCount = 0;
      this.scrollPos = 0;
      if (text != null && text.length() != 0) {
         final int MAX_LINES = 90;
         final int MARGIN = 6;
         // The array is created once and kept until clearWrappedText; each produced line replaces
         // its slot with a new buffer.
         if (this.wrappedLines == null) {
            this.wrappedLines = new StringBuffer[MAX_LINES];

            for (int i = 0; i < MAX_LINES; i++) {
               this.wrappedLines[i] = new StringBuffer();
            }
         }

         int pos = 0;

         while (true) {
            int charCount = 0;
            StringBuffer line = new StringBuffer();
            char ch = text.charAt(pos);
            // A single space or newline at the start of a line is skipped, so the separator that
            // ended the previous line is not carried over.
            if (ch == ' ' || ch == '\n') {
               pos++;
            }

            int wordsInLine = 0;
            int lineWidth;
            do {
               StringBuffer word = new StringBuffer();
               int wordStart = pos;
               ch = text.charAt(pos);

               // A word runs from its first character, which may be the space separating it from
               // the previous word, up to the next space, newline or end of text. Keeping that
               // leading space inside the word means appending it to the line restores the
               // spacing.
               do {
                  if (ch == '\n') {
                     break;
                  }

                  word.append(ch);
                  pos++;
                  charCount++;

                  // Reading past the end yields 0, which every loop here treats as the end of the
                  // text.
                  try {
                     ch = text.charAt(pos);
                  } catch (IndexOutOfBoundsException e) {
                     ch = 0;
                  }
               } while (ch != ' ' && ch != 0 && ch != '\n');

               // Width is measured for the line so far plus the whole word; the line continues
               // while this stays below maxWidth - 6.
               lineWidth = this.game.smallFont.stringWidth(line.toString())
                  + this.game.smallFont.stringWidth(word.toString());
               if (lineWidth < maxWidth - MARGIN) {
                  line.append(word.toString());
                  wordsInLine++;
               } else {
                  // The word does not fit, so pos returns to its start and it begins the next
                  // line, where its leading space is skipped by the check at the top.
                  pos = wordStart;
                  ch = text.charAt(pos);
                  if (wordsInLine == 0) {
                     // a single word wider than the line is cut to fit
                     StringBuffer partial = new StringBuffer();

                     do {
                        partial.append(ch);
                        pos++;
                        charCount++;
                        ch = text.charAt(pos);
                        lineWidth = this.game.smallFont.stringWidth(line.toString())
                           + this.game.smallFont.stringWidth(partial.toString());
                     } while (lineWidth < maxWidth - MARGIN);

                     // The loop exits after the character that made the piece too wide, so that
                     // character is removed and pos steps back onto it to start the next line.
                     // Example: if "ABCDE" is the first piece at or over the limit, "ABCD" is kept
                     // and the next line starts at E.
                     partial.deleteCharAt(partial.length() - 1);
                     line.append(partial.toString());
                     pos--;
                     charCount--;
                     ch = text.charAt(pos);
                  }
               }
            } while (lineWidth < maxWidth - MARGIN && ch != 0 && ch != '\n');

            // Each finished line takes the next slot, even when it is empty, as after two newlines
            // in a row.
            this.wrappedLines[this.lineCount++] = line;
            line = null;
            // ch is 0 only after the last character has been read.
            if (this.lineCount >= MAX_LINES || ch == 0) {
               return;
            }
         }
      }
   }

   /**
    * Draws up to maxLines wrapped lines starting at firstLine, lineHeight apart and centred 2
    * pixels left of centerX. A color of -1 keeps the current graphics colour.
    */
   void drawWrappedText(
      Graphics graphics,
      int color,
      int y,
      int firstLine,
      int lineHeight,
      int maxLines,
      boolean shadow) {
      if (color != -1) {
         graphics.setColor(color);
      }

      // A firstLine past the end is pulled back to the last line; with no lines at all nothing is
      // drawn.
      if (firstLine >= this.lineCount) {
         firstLine = this.lineCount - 1;
      }

      if (this.lineCount <= 0) {
         return;
      }

      // The count is min(maxLines, lineCount), not lineCount - firstLine; the scrollPos limit in
      // update is what keeps firstLine plus that count within lineCount.
      for (int i = 0; i < Math.min(maxLines, this.lineCount); i++) {
         this.game.drawShadowedText(
            graphics,
            this.wrappedLines[firstLine].toString(),
            this.game.centerX - 2,
            y,
            Graphics.TOP | Graphics.HCENTER,
            -1,
            shadow);
         y += lineHeight;
         firstLine++;
      }
   }

   /**
    * Releases the lines and the array itself, so the next wrapText creates a fresh 90-slot array.
    * Nothing happens when no lines were produced.
    */
   void clearWrappedText() {
      if (this.lineCount > 0) {
         for (int i = 0; i < 90; i++) {
            this.wrappedLines[i] = null;
         }

         this.wrappedLines = null;
         this.lineCount = 0;
      }
   }

   /**
    * Paints the current state over a cleared screen: the vector scene first when its mode is
    * nonzero, then that state's layout and its soft-key commands through game.setCommandSlots.
    * Positions derive from centerY, bottomY and rowHeight, so they match the scroll limits
    * computed in update.
    */
   void draw(Graphics graphics) {
      graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
      graphics.setColor(16777215);
      graphics.setFont(this.game.smallFont);
      if (stateSceneModes[this.state] != 0) {
         this.game.vectorScene.render(graphics);
      }

      switch (this.state) {
         case STATE_MAIN_MENU: {
            // Logo and two menu rows are centred as one block: logoY = centerY - (logoHeight + 2 *
            // rowHeight) / 2. Example, centerY 100, logoHeight 60, rowHeight 20: logoY = 100 - 50
            // = 50.
            int logoY = this.game.centerY
               - (this.logoHeight + (this.rowHeight << 1) >> 1);
            // During a scroll both logos are drawn at their eased x; the HCENTER anchor makes each
            // scrollOffsets value the logo's centre.
            if (this.isScrolling) {
               for (int i = 0; i < 2; i++) {
                  graphics.drawImage(
                     this.logos[this.scrollFrom[i]],
                     this.scrollOffsets[i], logoY, Graphics.TOP | Graphics.HCENTER);
               }
            } else {
               graphics.drawImage(
                  this.logos[this.game.currentPlayer], this.game.centerX,
                  logoY, Graphics.TOP | Graphics.HCENTER);
               // With the logo selected it gets an outline 3 pixels outside each edge and, in
               // alternate blocks of four ticks, a < and a > in the margins beside it.
               if (this.cursor == 0) {
                  this.game.drawRectOutline(
                     graphics,
                     this.game.centerX - (this.logoWidth >> 1) - 3,
                     logoY - 3, this.logoWidth + 5,
                     this.logoHeight + 5, 16711680);
                  if ((MainCanvas.tickCount & 4) == 0) {
                     graphics.setFont(this.game.largeFont);
                     int arrowY = logoY
                        + (this.logoHeight >> 1)
                        - (this.game.largeFont.getHeight() >> 1);
                     // Each arrow is centred ((logoWidth / 2) - 12) / 2 from its screen edge:
                     // logoWidth 120 gives 24. Anchor 17 is Graphics.TOP | Graphics.HCENTER.
                     this.game.drawShadowedText(
                        graphics, "<",
                        (this.logoWidth >> 1) - 12 >> 1, arrowY,
                        17, 16777215, false);
                     this.game.drawShadowedText(
                        graphics, ">",
                        this.game.screenWidth
                           - ((this.logoWidth >> 1) - 12 >> 1),
                        arrowY, Graphics.TOP | Graphics.HCENTER, 16777215, false);
                     graphics.setFont(this.game.smallFont);
                  }
               }
            }

            // Text rows begin 8 pixels below the logo; the Settings row is drawn only if sound or
            // vibration exists, matching the cursor skip in update.
            int itemY = logoY + (this.logoHeight + 8);
            if (this.game.soundPlayer.isSoundSupported()
               || this.game.soundPlayer.isVibrationSupported()) {
               this.drawMenuItem(
                  graphics,
                  GameStrings.getString(
                     menuItems[this.state][1]), itemY,
                  this.cursor == 1);
               itemY += this.rowHeight;
            }

            this.drawMenuItem(
               graphics,
               GameStrings.getString(
                  menuItems[this.state][2]), itemY,
               this.cursor == 2);
            this.game.setCommandSlots(
               graphics, MainCanvas.CMD_OK,
               MainCanvas.CMD_QUIT);
            break;
         }
         case STATE_SETTINGS: {
            // The first settings row sits half a row above centerY.
            int itemY = this.game.centerY - this.rowHeight
               + (this.rowHeight >> 1);
            if (this.game.soundPlayer.isSoundSupported()) {
               // The value string id is OFF plus 0 or 1, so the string for on must have the id
               // right after OFF.
               this.drawMenuItem(
                  graphics,
                  GameStrings.getString(
                        GameStrings.SOUND)
                     + ": "
                     + GameStrings.getString(
                        GameStrings.OFF
                           + (this.game.soundOn
                              ? 1
                              : 0)),
                  itemY, this.cursor == 0);
               itemY += this.rowHeight;
            }

            if (this.game.soundPlayer.isVibrationSupported()) {
               this.drawMenuItem(
                  graphics,
                  GameStrings.getString(
                        GameStrings.VIBRATION)
                     + ": "
                     + GameStrings.getString(
                        GameStrings.OFF
                           + (this.game.vibrationOn
                              ? 1
                              : 0)),
                  itemY, this.cursor == 1);
               itemY += this.rowHeight;
            }

            this.game.setCommandSlots(
               graphics, MainCanvas.CMD_OK,
               MainCanvas.CMD_BACK);
            break;
         }
         case STATE_ABOUT: {
            // The text block is centred vertically, or starts at y 4 when it is taller than the
            // screen; visibleRows uses the same formula as the down-key limit in update.
            int textY = this.game.centerY
               - (this.lineCount * this.rowHeight >> 1);
            if (textY < 0) {
               textY = 4;
            }

            int visibleRows = (this.game.bottomY - textY - 4) / this.rowHeight;
            this.drawBar(
               graphics, this.lineCount, visibleRows, this.scrollPos, this.game.screenWidth,
               textY, this.game.bottomY - textY - 4);
            this.drawWrappedText(graphics, 16777215, textY, this.scrollPos, this.rowHeight, visibleRows, false);
            this.game.setCommandSlots(
               graphics, -1, MainCanvas.CMD_BACK);
            break;
         }
         case STATE_GAME_MENU: {
            // shownCount counts the rows drawn, for centring: all five, less the options row for
            // game 1, less Continue when no game is in progress. itemCount only loses Continue,
            // because the options row is skipped inside the loop.
            int itemCount = menuItems[this.state].length;
            int shownCount = itemCount;
            if (this.game.currentPlayer == 1) {
               shownCount--;
            }

            int itemY;
            int firstItem;
            if (this.game.gameInProgress[this.game.currentPlayer]) {
               // Rows are centred in the space above bottomY at (bottomY - rowHeight * shownCount)
               // / 2. Example, bottomY 200, rowHeight 20, game 1 with no game in progress: 3 rows,
               // so the first is at 70.
               itemY = this.game.bottomY - this.rowHeight * shownCount >> 1;
               firstItem = 0;
            } else {
               itemCount--;
               shownCount--;
               itemY = this.game.bottomY - this.rowHeight * shownCount >> 1;
               firstItem = 1;
            }

            for (int i = firstItem; i < firstItem + itemCount; i++) {
               if (this.game.currentPlayer != 1 || i != 2) {
                  this.drawMenuItem(
                     graphics,
                     GameStrings.getString(
                           menuItems[this.state][i]), itemY,
                     this.cursor == i);
                  itemY += this.rowHeight;
               }
            }

            this.game.setCommandSlots(
               graphics, MainCanvas.CMD_OK,
               MainCanvas.CMD_BACK);
            break;
         }
         case STATE_ASTEROIDS_OPTIONS: {
            // Three rows centred on centerY, starting one and a half rows above it; each label id
            // is the matching OFF id plus 1 when its flag is set.
            int itemY = this.game.centerY - this.rowHeight
               - (this.rowHeight >> 1);
            this.drawMenuItem(
               graphics,
               GameStrings.getString(
                  GameStrings.ROTATING_OFF
                     + (this.game.asteroids.rotating
                        ? 1
                        : 0)),
               itemY, this.cursor == 0);
            itemY += this.rowHeight;
            this.drawMenuItem(
               graphics,
               GameStrings.getString(
                  GameStrings.CLASSIC_VECTORS_OFF
                     + (this.game.asteroids.classicVectors
                        ? 1
                        : 0)),
               itemY, this.cursor == 1);
            itemY += this.rowHeight;
            this.drawMenuItem(
               graphics,
               GameStrings.getString(
                  GameStrings.DOUBLE_VECTORS_OFF
                     + (this.game.asteroids.thickLines
                        ? 1
                        : 0)),
               itemY, this.cursor == 2);
            this.game.setCommandSlots(
               graphics, MainCanvas.CMD_OK,
               MainCanvas.CMD_BACK);
            break;
         }
         case STATE_LEVEL_SELECT: {
            // Shows the level number, counted from 1, followed by description lines chosen from
            // the four columns of ScoreScreen.LEVEL_TABLE for that level.
            int lineY = this.game.centerY - (this.rowHeight << 1);
            this.drawMenuItem(
               graphics,
               GameStrings.getString(GameStrings.LEVEL_PREFIX)
                  + (this.game.combat.levelIndex + 1),
               lineY, this.cursor == 0);
            lineY += this.rowHeight + (this.rowHeight >> 1);
            // A column 2 value of 2 replaces this line with BILLIARD_HITS; otherwise the string id
            // is TANKS plus column 0.
            if (ScoreScreen.LEVEL_TABLE[this.game.combat.levelIndex][2] == 2) {
               this.game.drawShadowedText(
                  graphics,
                  GameStrings.getString(GameStrings.BILLIARD_HITS),
                  this.game.centerX, lineY, Graphics.TOP | Graphics.HCENTER, 16777215, false);
            } else {
               this.game.drawShadowedText(
                  graphics,
                  GameStrings.getString(
                     GameStrings.TANKS
                        + ScoreScreen.LEVEL_TABLE[
                           this.game.combat.levelIndex][0]),
                  this.game.centerX, lineY, Graphics.TOP | Graphics.HCENTER, 16777215, false);
            }

            lineY += this.rowHeight;
            // When column 0 is 0, a line from OPEN_ARENA plus column 1 follows, then
            // STRAIGHT_MISSILES plus column 2 unless column 2 is 2, and TANK_PONG when column 3 is
            // 1. Otherwise only STRAIGHT_MISSILES plus column 2 follows, and CLOUDS when column 1
            // is 4.
            if (ScoreScreen.LEVEL_TABLE[this.game.combat.levelIndex][0] == 0) {
               this.game.drawShadowedText(
                  graphics,
                  GameStrings.getString(
                     GameStrings.OPEN_ARENA
                        + ScoreScreen.LEVEL_TABLE[
                           this.game.combat.levelIndex][1]),
                  this.game.centerX, lineY, Graphics.TOP | Graphics.HCENTER, 16777215, false);
               if (ScoreScreen.LEVEL_TABLE[this.game.combat.levelIndex][2] != 2) {
                  lineY += this.rowHeight;
                  this.game.drawShadowedText(
                     graphics,
                     GameStrings.getString(
                        GameStrings.STRAIGHT_MISSILES
                           + ScoreScreen.LEVEL_TABLE[
                              this.game.combat.levelIndex][2]),
                     this.game.centerX, lineY, Graphics.TOP | Graphics.HCENTER, 16777215, false);
               }

               if (ScoreScreen.LEVEL_TABLE[this.game.combat.levelIndex][3] == 1) {
                  lineY += this.rowHeight;
                  this.game.drawShadowedText(
                     graphics,
                     GameStrings.getString(GameStrings.TANK_PONG),
                     this.game.centerX, lineY, Graphics.TOP | Graphics.HCENTER, 16777215, false);
               }
            } else {
               this.game.drawShadowedText(
                  graphics,
                  GameStrings.getString(
                     GameStrings.STRAIGHT_MISSILES
                        + ScoreScreen.LEVEL_TABLE[
                           this.game.combat.levelIndex][2]),
                  this.game.centerX, lineY, Graphics.TOP | Graphics.HCENTER, 16777215, false);
               if (ScoreScreen.LEVEL_TABLE[this.game.combat.levelIndex][1] == 4) {
                  lineY += this.rowHeight;
                  this.game.drawShadowedText(
                     graphics,
                     GameStrings.getString(GameStrings.CLOUDS),
                     this.game.centerX, lineY, Graphics.TOP | Graphics.HCENTER, 16777215, false);
               }
            }

            this.game.setCommandSlots(
               graphics, -1, MainCanvas.CMD_BACK);
            break;
         }
         case STATE_HIGH_SCORES: {
            int itemY = this.game.centerY - this.rowHeight;
            this.drawMenuItems(
               graphics, 0, menuItems[this.state].length, itemY, this.rowHeight);
            this.game.setCommandSlots(
               graphics, MainCanvas.CMD_OK,
               MainCanvas.CMD_BACK);
            break;
         }
         case STATE_HISCORE_TABLE: {
            // Ten rows centred on centerY, or from y 4 if that would start above the screen; at
            // most ten rows are shown.
            int rowY = this.game.centerY - (10 * this.rowHeight >> 1);
            if (rowY < 0) {
               rowY = 4;
            }

            int visibleRows = (this.game.bottomY - rowY) / this.rowHeight;
            if (visibleRows > 10) {
               visibleRows = 10;
            }

            // Clamping keeps the window inside the ten ranks, which matters after insertHiscore
            // sets listOffset to the new rank. Example: with 8 visible rows and a new entry at
            // rank 9, listOffset becomes 2 and ranks 2 to 9 are shown.
            if (this.listOffset > 10 - visibleRows) {
               this.listOffset = 10 - visibleRows;
            }

            this.drawBar(
               graphics, 10, visibleRows, this.listOffset, this.game.screenWidth, rowY,
               this.game.bottomY - rowY - 4);

            for (int i = this.listOffset; i < this.listOffset + visibleRows; i++) {
               if (i == this.highlightIndex) {
                  graphics.setColor(16776960);
               } else {
                  graphics.setColor(16777215);
               }

               StringBuffer name = new StringBuffer();
               name.append(this.hiscoreNames[this.game.currentPlayer][i]);

               // Blank letters ('_') show as spaces; every stored name needs at least three
               // characters for this loop.
               for (int c = 0; c < 3; c++) {
                  if (name.charAt(c) == '_') {
                     name.setCharAt(c, ' ');
                  }
               }

               this.game.drawShadowedText(
                  graphics, name.toString(), 8, rowY, Graphics.TOP | Graphics.LEFT,
                  -1, false);
               this.game.drawShadowedText(
                  graphics,
                  MainCanvas.intToString(
                     this.hiscoreScores[this.game.currentPlayer][i]),
                  this.game.screenWidth - 8, rowY, Graphics.TOP | Graphics.RIGHT, -1,
                  false);
               name = null;
               rowY += this.rowHeight;
            }

            // After a new entry only Next is offered; otherwise only Back.
            if (this.highlightIndex == -1) {
               this.game.setCommandSlots(
                  graphics, -1, MainCanvas.CMD_BACK);
            } else {
               this.game.setCommandSlots(
                  graphics, MainCanvas.CMD_NEXT, -1);
            }
            break;
         }
         case STATE_CLEAR_CONFIRM: {
            // Title, question and the NO/YES rows stack downward from two rows above centerY; the
            // quit prompt below uses the same layout.
            int lineY = this.game.centerY - (this.rowHeight << 1);
            this.game.drawShadowedText(
               graphics,
               GameStrings.getString(GameStrings.CLEAR_HIGH_SCORES),
               this.game.centerX, lineY, Graphics.TOP | Graphics.HCENTER, 16776960, false);
            lineY += this.rowHeight;
            this.game.drawShadowedText(
               graphics,
               GameStrings.getString(GameStrings.ARE_YOU_SURE),
               this.game.centerX, lineY, Graphics.TOP | Graphics.HCENTER, 16777215, false);
            lineY += this.rowHeight;
            this.drawMenuItems(
               graphics, 0, menuItems[this.state].length, lineY, this.rowHeight);
            this.game.setCommandSlots(
               graphics, MainCanvas.CMD_OK,
               MainCanvas.CMD_BACK);
            break;
         }
         case STATE_INSTRUCTIONS: {
            int itemY = this.game.centerY - this.rowHeight;
            this.drawMenuItems(
               graphics, 0, menuItems[this.state].length, itemY, this.rowHeight);
            this.game.setCommandSlots(
               graphics, MainCanvas.CMD_OK,
               MainCanvas.CMD_BACK);
            break;
         }
         case STATE_HOW_TO_PLAY:
         case STATE_CONTROLS: {
            int textY = this.game.centerY
               - (this.lineCount * this.rowHeight >> 1);
            if (textY < 0) {
               textY = 4;
            }

            int visibleRows = (this.game.bottomY - textY - 4) / this.rowHeight;
            this.drawBar(
               graphics, this.lineCount, visibleRows, this.scrollPos, this.game.screenWidth,
               textY, this.game.bottomY - textY - 4);
            this.drawWrappedText(graphics, 16777215, textY, this.scrollPos, this.rowHeight, visibleRows, false);
            this.game.setCommandSlots(
               graphics, -1, MainCanvas.CMD_BACK);
            break;
         }
         case STATE_NAME_ENTRY: {
            // Title three rows above centerY, clamped to the top of the screen, with the prompt on
            // the row after it.
            int lineY = this.game.centerY - this.rowHeight * 3;
            if (lineY < 0) {
               lineY = 0;
            }

            graphics.setColor(16776960);
            this.game.drawShadowedText(
               graphics,
               GameStrings.getString(GameStrings.HIGH_SCORE_TITLE),
               this.game.centerX, lineY, Graphics.TOP | Graphics.HCENTER, -1, false);
            lineY += this.rowHeight;
            this.game.drawShadowedText(
               graphics,
               GameStrings.getString(GameStrings.ENTER_NAME),
               this.game.centerX, lineY, Graphics.TOP | Graphics.HCENTER, -1, false);
            // Each letter cell is as wide as 'W' and cells start 1.5 widths apart, so three cells
            // span 4 widths, and starting at centerX - 2 widths centres them. Example, width 10:
            // cells at centerX - 20, - 5 and + 10, ending at centerX + 20.
            int charWidth = this.game.smallFont.charWidth('W');
            int charX = this.game.centerX - (charWidth << 1);
            // Letters sit about one row below centerY plus 2 pixels; with an odd rowHeight the two
            // halves sum to one pixel less than a row.
            int charY = this.game.centerY
               + 2
               + (this.rowHeight >> 1)
               + (this.rowHeight >> 1);

            for (int i = 0; i < 3; i++) {
               // The selected cell gets a filled background before its letter is drawn.
               if (i == this.nameCursor) {
                  graphics.setColor(255);
                  graphics.fillRect(
                     charX, charY, charWidth, this.game.fontHeight + 1);
               }

               graphics.setColor(16777215);
               char letter = this.nameBuffer.charAt(i);
               if (letter == ' ') {
                  letter = '_';
               }

               String letterText = "" + letter;
               this.game.drawShadowedText(
                  graphics, letterText, charX + (charWidth >> 1), charY,
                  17, -1, false);
               charX += charWidth + (charWidth >> 1);
            }

            this.game.setCommandSlots(
               graphics, MainCanvas.CMD_OK, -1);
            break;
         }
         case STATE_QUIT_CONFIRM: {
            int lineY = this.game.centerY - (this.rowHeight << 1);
            this.game.drawShadowedText(
               graphics,
               GameStrings.getString(GameStrings.QUIT),
               this.game.centerX, lineY, Graphics.TOP | Graphics.HCENTER, 16776960, false);
            lineY += this.rowHeight;
            this.game.drawShadowedText(
               graphics,
               GameStrings.getString(GameStrings.ARE_YOU_SURE),
               this.game.centerX, lineY, Graphics.TOP | Graphics.HCENTER, 16777215, false);
            lineY += this.rowHeight;
            this.drawMenuItems(
               graphics, 0, menuItems[this.state].length, lineY, this.rowHeight);
            this.game.setCommandSlots(
               graphics, MainCanvas.CMD_OK,
               MainCanvas.CMD_BACK);
            break;
         }
         // Shown while exiting; no soft-key commands are offered.
         case STATE_EXIT:
            this.game.drawShadowedText(
               graphics,
               GameStrings.getString(GameStrings.PLEASE_WAIT),
               this.game.centerX, this.game.centerY - this.rowHeight, Graphics.TOP | Graphics.HCENTER,
               16777215, false);
            this.game.drawShadowedText(
               graphics,
               GameStrings.getString(GameStrings.SAVING_DATA),
               this.game.centerX,
               this.game.centerY + this.rowHeight, Graphics.TOP | Graphics.HCENTER, -1, false);
            this.game.setCommandSlots(graphics, -1, -1);
      }
   }

   /**
    * Restores only the table of game.currentPlayer, taking names from DEFAULT_NAMES and scores
    * from that game's row of DEFAULT_SCORES; the other two tables are untouched.
    */
   void resetHiscores() {
      for (int i = 0; i < 10; i++) {
         this.hiscoreNames[this.game.currentPlayer][i] = this.DEFAULT_NAMES[i];
         this.hiscoreScores[this.game.currentPlayer][i] = this.DEFAULT_SCORES[this.game.currentPlayer][i];
      }
   }

   /**
    * Places score, with the name in nameBuffer, into the current game's table and points
    * highlightIndex and listOffset at its new rank.
    */
   void insertHiscore(int score) {
      int type = this.game.currentPlayer;
      // The new entry overwrites rank 9, so the old lowest entry is dropped whatever its value.
      this.hiscoreScores[type][9] = score;
      this.hiscoreNames[type][9] = this.nameBuffer.toString();
      int moved;
      // Bubble sort into descending order, swapping names along with scores, repeated until a full
      // pass makes no swap. Example: with the defaults, 6500 placed at rank 9 moves up past 2000,
      // 3000, 4000, 5000 and 6000 and settles at rank 4, below 7000.
      do {
         moved = 0;

         for (int i = 0; i < 9; i++) {
            if (this.hiscoreScores[type][i] < this.hiscoreScores[type][i + 1]) {
               int temp = this.hiscoreScores[type][i];
               this.hiscoreScores[type][i] = this.hiscoreScores[type][i + 1];
               this.hiscoreScores[type][i + 1] = temp;
               String tempName = this.hiscoreNames[type][i];
               this.hiscoreNames[type][i] = this.hiscoreNames[type][i + 1];
               this.hiscoreNames[type][i + 1] = tempName;
               moved = 1;
            }
         }
      } while (moved == 1);

      // Scanning upward from rank 9 finds the lowest rank holding this score. The strict < never
      // lets the new entry pass an equal score, so with ties that lowest match is the new entry.
      this.highlightIndex = 9;

      while (this.hiscoreScores[type][this.highlightIndex] != score) {
         this.highlightIndex--;
      }

      this.listOffset = this.highlightIndex;
   }

   /**
    * Rewrites the Settings store with one 20-byte record: bytes 0 to 2 are the three games'
    * in-progress flags, 3 sound, 4 vibration and 5 to 9 game.asteroids flags; the remaining bytes
    * stay 0. All failures are ignored.
    */
   void saveSettings() {
      RecordStore store = null;

      try {
         // Deleting first leaves the reopened store empty, so the record is normally added as id
         // 1; if the delete fails, the existing record 1 is overwritten instead.
         RecordStore.deleteRecordStore("Settings");
      } catch (Exception e) {
      }

      try {
         store = RecordStore.openRecordStore("Settings", true);
         byte[] data = new byte[20];
         data[0] = (byte)(this.game.gameInProgress[0] ? 1 : 0);
         data[1] = (byte)(this.game.gameInProgress[1] ? 1 : 0);
         data[2] = (byte)(this.game.gameInProgress[2] ? 1 : 0);
         data[3] = (byte)(this.game.soundOn ? 1 : 0);
         data[4] = (byte)(this.game.vibrationOn ? 1 : 0);
         data[5] = (byte)(this.game.asteroids.classicVectors ? 1 : 0);
         data[6] = (byte)(this.game.asteroids.thickLines ? 1 : 0);
         data[7] = (byte)(this.game.asteroids.rotating ? 1 : 0);
         data[8] = (byte)(this.game.asteroids.classicVectors ? 1 : 0);
         data[9] = (byte)(this.game.asteroids.thickLines ? 1 : 0);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
      } finally {
         // Closed in finally, so the store is released whether or not the write succeeded.
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Reads record 1 of Settings using saveSettings' byte layout. If the store does not exist or
    * reading fails, the fields keep their earlier values; a failure partway leaves the fields
    * already read assigned.
    */
   void loadSettings() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("Settings", false);
         byte[] data = store.getRecord(1);
         this.game.gameInProgress[0] = data[0] != 0;
         this.game.gameInProgress[1] = data[1] != 0;
         this.game.gameInProgress[2] = data[2] != 0;
         this.game.soundOn = data[3] != 0;
         this.game.vibrationOn = data[4] != 0;
         this.game.asteroids.classicVectors = data[5] != 0;
         this.game.asteroids.thickLines = data[6] != 0;
         this.game.asteroids.rotating = data[7] != 0;
         this.game.asteroids.classicVectors = data[8] != 0;
         this.game.asteroids.thickLines = data[9] != 0;
      } catch (RecordStoreNotFoundException e) {
      } catch (Exception e) {
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Serialises all three tables, game by game and rank by rank, as a UTF name followed by an int
    * score, into record 1 of the Hiscores store, deleting the old store first as saveSettings
    * does.
    */
   void saveHiscores() {
      RecordStore store = null;

      try {
         RecordStore.deleteRecordStore("Hiscores");
      } catch (Exception e) {
      }

      try {
         store = RecordStore.openRecordStore("Hiscores", true);
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);

         // An IOException while writing is swallowed, and the bytes already written are still
         // stored.
         try {
            for (int type = 0; type < 3; type++) {
               for (int i = 0; i < 10; i++) {
                  dos.writeUTF(this.hiscoreNames[type][i]);
                  dos.writeInt(this.hiscoreScores[type][i]);
               }
            }
         } catch (IOException e) {
         }

         // Closing flushes the DataOutputStream into bos before its bytes are taken.
         dos.close();
         dos = null;
         byte[] arr = bos.toByteArray();
         if (store.getNumRecords() == 0) {
            store.addRecord(arr, 0, arr.length);
         } else {
            store.setRecord(1, arr, 0, arr.length);
         }
      } catch (Exception e) {
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Reads the tables back in the same order and types as saveHiscores. A missing store keeps the
    * in-memory tables; a failure partway keeps the entries already read and leaves the rest
    * unchanged.
    */
   void loadHiscores() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("Hiscores", false);
         byte[] record = store.getRecord(1);
         DataInputStream dis = new DataInputStream(
            new ByteArrayInputStream(record, 0, record.length));

         for (int type = 0; type < 3; type++) {
            for (int i = 0; i < 10; i++) {
               this.hiscoreNames[type][i] = dis.readUTF();
               this.hiscoreScores[type][i] = dis.readInt();
            }
         }

         dis.close();
         dis = null;
      } catch (RecordStoreNotFoundException e) {
      } catch (Exception e) {
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Writes the running state of all three games into one record of the SaveGame store, in a fixed
    * order and with fixed types that loadGame reads back one for one; any field added, removed or
    * retyped here must change there at the same position. Failures are ignored.
    */
   void saveGame() {
      RecordStore store = null;

      try {
         RecordStore.deleteRecordStore("SaveGame");
      } catch (Exception e) {
      }

      try {
         store = RecordStore.openRecordStore("SaveGame", true);
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);

         try {
            dos.writeInt(this.game.asteroids.mode);
            dos.writeInt(this.game.asteroids.modeTimer);
            dos.writeInt(this.game.asteroids.score);
            dos.writeInt(this.game.asteroids.ships);
            dos.writeInt(this.game.asteroids.wave);
            dos.writeInt(this.game.asteroids.phase);
            dos.writeInt(this.game.asteroids.px0);
            dos.writeInt(this.game.asteroids.py0);
            dos.writeInt(this.game.asteroids.px);
            dos.writeInt(this.game.asteroids.py);
            dos.writeInt(this.game.asteroids.pvx);
            dos.writeInt(this.game.asteroids.pvy);
            dos.writeInt(this.game.asteroids.pa);
            dos.writeInt(this.game.asteroids.fireDelay);
            dos.writeInt(this.game.asteroids.respawnDelay);
            dos.writeInt(this.game.asteroids.hyperspaceTimer);
            dos.writeInt(this.game.asteroids.ufoSpawnTimer);
            dos.writeInt(this.game.asteroids.targetKind);
            dos.writeInt(this.game.asteroids.targetX);
            dos.writeInt(this.game.asteroids.targetY);
            dos.writeInt(this.game.asteroids.targetHeading);
            dos.writeInt(this.game.asteroids.retargetTimer);
            dos.writeInt(this.game.asteroids.targetFireTimer);
            dos.writeInt(this.game.asteroids.sc);

            // Fixed slot counts: 40 entries across the game.asteroids s arrays and 8 across the l
            // arrays, each written in full.
            for (int i = 0; i < 40; i++) {
               dos.writeByte(this.game.asteroids.sType[i]);
               dos.writeInt(this.game.asteroids.sx[i]);
               dos.writeInt(this.game.asteroids.sy[i]);
               dos.writeInt(this.game.asteroids.ssx[i]);
               dos.writeInt(this.game.asteroids.ssy[i]);
               dos.writeInt(this.game.asteroids.sa[i]);
               dos.writeInt(this.game.asteroids.sav[i]);
            }

            dos.writeInt(this.game.asteroids.lc);

            for (int ix = 0; ix < 8; ix++) {
               dos.writeByte(this.game.asteroids.tl[ix]);
               dos.writeInt(this.game.asteroids.ltx[ix]);
               dos.writeInt(this.game.asteroids.lty[ix]);
               dos.writeInt(this.game.asteroids.ltvx[ix]);
               dos.writeInt(this.game.asteroids.ltvy[ix]);
               dos.writeInt(this.game.asteroids.ltdel[ix]);
            }

            // CentipedeCanvas state is static, so it is written through the class rather than an
            // instance.
            dos.writeByte(CentipedeCanvas.gameState);
            dos.writeInt(CentipedeCanvas.bonusCol);
            dos.writeInt(CentipedeCanvas.bonusRow);
            dos.writeInt(CentipedeCanvas.bonusHits);
            dos.writeByte(CentipedeCanvas.sweeperIndex);
            dos.writeInt(CentipedeCanvas.pauseTimer);
            dos.writeInt(CentipedeCanvas.stepTimer);
            dos.writeByte(CentipedeCanvas.spiderCount);
            dos.writeInt(CentipedeCanvas.spiderTimer);
            dos.writeByte(CentipedeCanvas.fleaCount);
            dos.writeInt(CentipedeCanvas.fleaTimer);
            dos.writeShort(CentipedeCanvas.mushroomsInPlayerZone);
            dos.writeByte(CentipedeCanvas.scorpionCount);
            dos.writeInt(CentipedeCanvas.scorpionTimer);
            dos.writeByte(CentipedeCanvas.activeActorCount);

            // Six actors, four shots and sixteen segments follow, each written field by field
            // after its count byte.
            for (int ia = 0; ia < 6; ia++) {
               dos.writeInt(CentipedeCanvas.actors[ia].animTimer);
               dos.writeInt(CentipedeCanvas.actors[ia].moveTimer);
               dos.writeInt(CentipedeCanvas.actors[ia].animDelay);
               dos.writeInt(CentipedeCanvas.actors[ia].moveDelay);
               dos.writeByte(CentipedeCanvas.actors[ia].frameCount);
               dos.writeByte(CentipedeCanvas.actors[ia].frame);
               dos.writeByte(CentipedeCanvas.actors[ia].kind);
               dos.writeInt(CentipedeCanvas.actors[ia].x);
               dos.writeInt(CentipedeCanvas.actors[ia].y);
               dos.writeByte(CentipedeCanvas.actors[ia].flags);
            }

            dos.writeByte(CentipedeCanvas.activeShotCount);

            for (int ib = 0; ib < 4; ib++) {
               dos.writeInt(CentipedeCanvas.shots[ib].x);
               dos.writeInt(CentipedeCanvas.shots[ib].y);
               dos.writeBoolean(CentipedeCanvas.shots[ib].free);
            }

            dos.writeByte(CentipedeCanvas.activeSegmentCount);

            // Segments vary in length: partCount is written before its parts, so loadGame knows
            // how many shorts to read.
            for (int ic = 0; ic < 16; ic++) {
               dos.writeByte(CentipedeCanvas.segments[ic].flags);
               dos.writeInt(CentipedeCanvas.segments[ic].moveTimer);
               dos.writeByte(CentipedeCanvas.segments[ic].partCount);

               // Parts go out from the highest index down; loadGame reads them in the same
               // descending order, so each returns to its original slot.
               for (int v = CentipedeCanvas.segments[ic].partCount - 1; v >= 0; v--) {
                  dos.writeShort(CentipedeCanvas.segments[ic].parts[v]);
               }
            }

            dos.writeInt(CentipedeCanvas.lastWaveLevel);
            dos.writeByte(CentipedeCanvas.waveCountdown);
            dos.writeByte(CentipedeCanvas.waveTotal);
            dos.writeInt(CentipedeCanvas.waveDelayTimer);
            dos.writeInt(CentipedeCanvas.score);
            dos.writeInt(CentipedeCanvas.lives);
            dos.writeInt(CentipedeCanvas.level);

            // The grid is written column by column using CentipedeCanvas.cols and rows at save
            // time, so loading needs the same dimensions.
            for (int col = 0; col < CentipedeCanvas.cols; col++) {
               for (int row = 0; row < CentipedeCanvas.rows; row++) {
                  dos.writeShort(CentipedeCanvas.grid[col][row]);
               }
            }

            dos.writeInt(CentipedeCanvas.playerX);
            dos.writeInt(CentipedeCanvas.playerY);
            // game.combat scalars come next, then its two sides and two missiles.
            dos.writeInt(this.game.combat.timeLeft);
            dos.writeInt(this.game.combat.resultTime);
            dos.writeInt(this.game.combat.aimTimer);
            dos.writeByte(this.game.combat.vehicleKind);
            dos.writeByte(this.game.combat.missileKind);
            dos.writeByte(this.game.combat.arenaKind);
            dos.writeByte(this.game.combat.tankPong);

            for (int p = 0; p < 2; p++) {
               dos.writeInt(this.game.combat.sideX[p]);
               dos.writeInt(this.game.combat.sideHits[p]);
               dos.writeInt(this.game.combat.sideY[p]);
               dos.writeInt(this.game.combat.sideHeading[p]);
               dos.writeInt(this.game.combat.sideSpeed[p]);
               dos.writeInt(this.game.combat.spinTime[p]);
               dos.writeBoolean(this.game.combat.isSpinning[p]);
               dos.writeBoolean(this.game.combat.inCloud[p]);
               dos.writeBoolean(this.game.combat.turningRight[p]);
               dos.writeBoolean(this.game.combat.stopped[p]);
               dos.writeBoolean(this.game.combat.turningLeft[p]);
               dos.writeBoolean(this.game.combat.computerDriven[p]);
            }

            dos.writeInt(this.game.combat.wallTurnTimer);
            dos.writeInt(this.game.combat.playedLevel);
            dos.writeInt(this.game.combat.aimHeading);
            dos.writeInt(this.game.combat.fireTimer);
            dos.writeByte(this.game.combat.resultShown);

            for (int s = 0; s < 2; s++) {
               dos.writeBoolean(this.game.combat.missileFlying[s]);
               dos.writeInt(this.game.combat.missileX[s]);
               dos.writeInt(this.game.combat.missileY[s]);
               dos.writeInt(this.game.combat.missileHeading[s]);
               dos.writeInt(this.game.combat.missileBounces[s]);
               dos.writeInt(this.game.combat.missileLife[s]);
               dos.writeInt(this.game.combat.missileSpeed[s]);
            }
         } catch (IOException e) {
         }

         dos.close();
         dos = null;
         byte[] arr = bos.toByteArray();
         // As in the other save methods, the store was just deleted, so the record is normally
         // added as id 1.
         if (store.getNumRecords() == 0) {
            store.addRecord(arr, 0, arr.length);
         } else {
            store.setRecord(1, arr, 0, arr.length);
         }
      } catch (Exception e) {
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Restores everything saveGame wrote, reading the same sequence of types. A missing store
    * leaves all state as it was.
    */
   void loadGame() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("SaveGame", false);
         byte[] record = store.getRecord(1);
         DataInputStream dis = new DataInputStream(
            new ByteArrayInputStream(record, 0, record.length));
         this.game.asteroids.mode = dis.readInt();
         this.game.asteroids.modeTimer = dis.readInt();
         this.game.asteroids.score = dis.readInt();
         this.game.asteroids.ships = dis.readInt();
         this.game.asteroids.wave = dis.readInt();
         this.game.asteroids.phase = dis.readInt();
         this.game.asteroids.px0 = dis.readInt();
         this.game.asteroids.py0 = dis.readInt();
         this.game.asteroids.px = dis.readInt();
         this.game.asteroids.py = dis.readInt();
         this.game.asteroids.pvx = dis.readInt();
         this.game.asteroids.pvy = dis.readInt();
         this.game.asteroids.pa = dis.readInt();
         this.game.asteroids.fireDelay = dis.readInt();
         this.game.asteroids.respawnDelay = dis.readInt();
         this.game.asteroids.hyperspaceTimer = dis.readInt();
         this.game.asteroids.ufoSpawnTimer = dis.readInt();
         this.game.asteroids.targetKind = dis.readInt();
         this.game.asteroids.targetX = dis.readInt();
         this.game.asteroids.targetY = dis.readInt();
         this.game.asteroids.targetHeading = dis.readInt();
         this.game.asteroids.retargetTimer = dis.readInt();
         this.game.asteroids.targetFireTimer = dis.readInt();
         this.game.asteroids.sc = dis.readInt();

         for (int i = 0; i < 40; i++) {
            this.game.asteroids.sType[i] = dis.readByte();
            this.game.asteroids.sx[i] = dis.readInt();
            this.game.asteroids.sy[i] = dis.readInt();
            this.game.asteroids.ssx[i] = dis.readInt();
            this.game.asteroids.ssy[i] = dis.readInt();
            this.game.asteroids.sa[i] = dis.readInt();
            this.game.asteroids.sav[i] = dis.readInt();
         }

         this.game.asteroids.lc = dis.readInt();

         for (int ix = 0; ix < 8; ix++) {
            this.game.asteroids.tl[ix] = dis.readByte();
            this.game.asteroids.ltx[ix] = dis.readInt();
            this.game.asteroids.lty[ix] = dis.readInt();
            this.game.asteroids.ltvx[ix] = dis.readInt();
            this.game.asteroids.ltvy[ix] = dis.readInt();
            this.game.asteroids.ltdel[ix] = dis.readInt();
         }

         CentipedeCanvas.gameState = dis.readByte();
         CentipedeCanvas.bonusCol = dis.readInt();
         CentipedeCanvas.bonusRow = dis.readInt();
         CentipedeCanvas.bonusHits = dis.readInt();
         CentipedeCanvas.sweeperIndex = dis.readByte();
         CentipedeCanvas.pauseTimer = dis.readInt();
         CentipedeCanvas.stepTimer = dis.readInt();
         CentipedeCanvas.spiderCount = dis.readByte();
         CentipedeCanvas.spiderTimer = dis.readInt();
         CentipedeCanvas.fleaCount = dis.readByte();
         CentipedeCanvas.fleaTimer = dis.readInt();
         CentipedeCanvas.mushroomsInPlayerZone = dis.readShort();
         CentipedeCanvas.scorpionCount = dis.readByte();
         CentipedeCanvas.scorpionTimer = dis.readInt();
         CentipedeCanvas.activeActorCount = dis.readByte();

         for (int ia = 0; ia < 6; ia++) {
            CentipedeCanvas.actors[ia].animTimer = dis.readInt();
            CentipedeCanvas.actors[ia].moveTimer = dis.readInt();
            CentipedeCanvas.actors[ia].animDelay = dis.readInt();
            CentipedeCanvas.actors[ia].moveDelay = dis.readInt();
            CentipedeCanvas.actors[ia].frameCount = dis.readByte();
            CentipedeCanvas.actors[ia].frame = dis.readByte();
            CentipedeCanvas.actors[ia].kind = dis.readByte();
            CentipedeCanvas.actors[ia].x = dis.readInt();
            CentipedeCanvas.actors[ia].y = dis.readInt();
            CentipedeCanvas.actors[ia].flags = dis.readByte();
         }

         CentipedeCanvas.activeShotCount = dis.readByte();

         for (int ib = 0; ib < 4; ib++) {
            CentipedeCanvas.shots[ib].x = dis.readInt();
            CentipedeCanvas.shots[ib].y = dis.readInt();
            CentipedeCanvas.shots[ib].free = dis.readBoolean();
         }

         CentipedeCanvas.activeSegmentCount = dis.readByte();

         for (int ic = 0; ic < 16; ic++) {
            CentipedeCanvas.segments[ic].flags = dis.readByte();
            CentipedeCanvas.segments[ic].moveTimer = dis.readInt();
            CentipedeCanvas.segments[ic].partCount = dis.readByte();

            for (int v = CentipedeCanvas.segments[ic].partCount - 1; v >= 0; v--) {
               CentipedeCanvas.segments[ic].parts[v] = dis.readShort();
            }
         }

         CentipedeCanvas.lastWaveLevel = dis.readInt();
         CentipedeCanvas.waveCountdown = dis.readByte();
         CentipedeCanvas.waveTotal = dis.readByte();
         CentipedeCanvas.waveDelayTimer = dis.readInt();
         CentipedeCanvas.score = dis.readInt();
         CentipedeCanvas.lives = dis.readInt();
         CentipedeCanvas.level = dis.readInt();

         for (int col = 0; col < CentipedeCanvas.cols; col++) {
            for (int row = 0; row < CentipedeCanvas.rows; row++) {
               CentipedeCanvas.grid[col][row] = dis.readShort();
            }
         }

         CentipedeCanvas.playerX = dis.readInt();
         CentipedeCanvas.playerY = dis.readInt();
         this.game.combat.timeLeft = dis.readInt();
         this.game.combat.resultTime = dis.readInt();
         this.game.combat.aimTimer = dis.readInt();
         this.game.combat.vehicleKind = dis.readByte();
         this.game.combat.missileKind = dis.readByte();
         this.game.combat.arenaKind = dis.readByte();
         this.game.combat.tankPong = dis.readByte();

         for (int p = 0; p < 2; p++) {
            this.game.combat.sideX[p] = dis.readInt();
            this.game.combat.sideHits[p] = dis.readInt();
            this.game.combat.sideY[p] = dis.readInt();
            this.game.combat.sideHeading[p] = dis.readInt();
            this.game.combat.sideSpeed[p] = dis.readInt();
            this.game.combat.spinTime[p] = dis.readInt();
            this.game.combat.isSpinning[p] = dis.readBoolean();
            this.game.combat.inCloud[p] = dis.readBoolean();
            this.game.combat.turningRight[p] = dis.readBoolean();
            this.game.combat.stopped[p] = dis.readBoolean();
            this.game.combat.turningLeft[p] = dis.readBoolean();
            this.game.combat.computerDriven[p] = dis.readBoolean();
         }

         this.game.combat.wallTurnTimer = dis.readInt();
         this.game.combat.playedLevel = dis.readInt();
         this.game.combat.aimHeading = dis.readInt();
         this.game.combat.fireTimer = dis.readInt();
         this.game.combat.resultShown = dis.readByte();

         for (int s = 0; s < 2; s++) {
            this.game.combat.missileFlying[s] = dis.readBoolean();
            this.game.combat.missileX[s] = dis.readInt();
            this.game.combat.missileY[s] = dis.readInt();
            this.game.combat.missileHeading[s] = dis.readInt();
            this.game.combat.missileBounces[s] = dis.readInt();
            this.game.combat.missileLife[s] = dis.readInt();
            this.game.combat.missileSpeed[s] = dis.readInt();
         }

         dis.close();
         dis = null;
      } catch (RecordStoreNotFoundException e) {
      } catch (Exception e) {
         // Any other failure may leave the games partly overwritten, so all three in-progress
         // flags are cleared; the game menu then hides Continue.
         this.game.gameInProgress[0] = false;
         this.game.gameInProgress[1] = false;
         this.game.gameInProgress[2] = false;
      } finally {
         // Closed in finally, so the store is released after a full or failed load.
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }
      }
   }
}
