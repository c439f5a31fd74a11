/*
 * Runs a Centipede-style game on a MIDP canvas: a grid of mushroom cells, up to 16 centipede
 * chains, 6 sprite actors and 4 shots, all held in static fields that every method reads and
 * writes. The host calls update() once per frame and paint() to draw; both switch on gameState (0
 * play, 1 end text, 2 mushroom sweep after a death, 3 death pause). In play, each frame spawns
 * wave chains, moves chains, spawns and moves enemies, advances shots, splits shot chains, then
 * handles a player hit or reads input. The constructor builds the pools and grid size, loadSprites
 * loads the sheet, and startGame must run before the first update to fill the grid and set score
 * and lives.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen size, key flags, sound and menu come from the MainCanvas held in game; every timer here
 * is decremented by FRAME_STEP (67 ms) per update, so the frame period is assumed rather than
 * measured, except for shots and the speed ramp.
 */
public class CentipedeCanvas {
    public static final byte DIR_LEFT = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_DOWN = 2;
    public static final byte DIR_UP = 3;
    /**
     * 0 playing, 1 end-of-game text after level 15, 2 sweeping mushrooms after a lost life, 3
     * death pause; update and paint both dispatch on it.
     */
    public static byte gameState;
    /**
     * Set by moveSegments or moveActors when a chain part or an enemy overlaps the player;
     * updateGame turns it into a lost life and resetLevel clears it.
     */
    private static boolean collided = false;
    /**
     * Milliseconds left in the death pause; updateDeath leaves state 3 when it drops to zero or
     * below.
     */
    public static int pauseTimer;
    /**
     * Throttle for updateBonus; it is reset to 20, which is below one 67 ms step, so the sweep
     * advances on every update.
     */
    public static int stepTimer;
    /**
     * Marks a chain part destroyed by a shot; splitSegments cuts chains at it and drawSegments
     * skips a head holding it.
     */
    private static final short NO_SEGMENT = -32768;
    /**
     * Colours are 0xRRGGBB ints for Graphics.setColor; red fills shots, green is set for the life
     * icons, yellow draws score popups and white draws the end text.
     */
    private static final int COLOR_DARK_RED = 12398641;
    private static final int COLOR_RED = 12398641;
    private static final int COLOR_WHITE = 16777215;
    private static final int COLOR_GREEN = 3194161;
    private static final int COLOR_YELLOW = 16754225;
    /**
     * Drawing uses TILE_SIZE / 2, that is 8 pixels, as the cell size both on screen and on the
     * sprite sheet.
     */
    public static final byte TILE_SIZE = 16;
    /**
     * Doubles as the start life count (9 / 3 = 3 lives) and the player height (9 + 1 = 10 pixels)
     * in movement, hit tests and drawing.
     */
    private static final byte LIFE_COUNT = 9;
    public static final byte MOVE_UP_FLAG = 4;
    /**
     * Caps speedBoost, the pixels the player moves per update; the ramp goes 1, 3, 5, 6.
     */
    public static final byte MAX_SPEED_BOOST = 6;
    private static final byte ACTOR_FLAG_ONE = 1;
    private static final byte ACTOR_FLAG_TWO = 1;
    private static final byte ACTOR_FLAG_THREE = 1;
    /**
     * 134 ms is two 67 ms steps, so an actor with this animDelay changes frame every second
     * update.
     */
    private static final int ANIM_DELAY = 134;
    private static final int COLOR_BLUE = 134;
    private static final int SPAWN_DELAY_B = 134;
    private static final int SPAWN_DELAY_C = 134;
    /**
     * Milliseconds subtracted from every countdown on each update.
     */
    private static final int FRAME_STEP = 67;
    private static final int SPAWN_DELAY_D = 134;
    /**
     * An actor moveTimer starting at 134 reaches 0 after two steps (134 - 67 = 67, 67 - 67 = 0),
     * so enemies move every second update.
     */
    private static final int MOVE_DELAY = 134;
    private static final int SPAWN_DELAY_F = 134;
    private static final int SPAWN_DELAY_G = 134;
    public static byte spiderCount;
    public static int spiderTimer;
    public static byte fleaCount;
    public static int fleaTimer;
    public static short mushroomsInPlayerZone;
    public static byte scorpionCount;
    public static int scorpionTimer;
    /**
     * Flea threshold: a flea may only spawn while fewer mushrooms than this sit in the player
     * zone.
     */
    public static int mushroomLimit;
    /**
     * Bit set in SpriteSlot.flags while the slot is unused; spawnActor clears it and removal paths
     * set it again together with activeActorCount--.
     */
    private static final byte ACTOR_FREE = 1;
    private static final byte newFlag = 6;
    private static final byte ACTOR_FLAG_FIVE = 2;
    private static final int BOOST_DELAY = 134;
    /**
     * Wall-clock time after which updateGame raises speedBoost again; resetTimers and resetLevel
     * zero it.
     */
    private static long nextBoostTime = 0;
    /**
     * Player movement per update in pixels; the first move sets it to 1, updateGame adds 2 every
     * BOOST_DELAY ms while it is above 0, and resetTimers drops it back to 0.
     */
    private static byte speedBoost = 0;
    private static final byte BIG_SPRITE_SIZE = 12;
    private static final int FRAME_STEP_ALT = 67;
    /**
     * Wall-clock gate for shot movement: updateActors moves shots at most once per 67 ms of real
     * time, independent of the update rate.
     */
    private static long nextTickTime = 0;
    /**
     * Converts the whole seconds chosen by the reset*Timer methods into milliseconds.
     */
    private static final int TICK_MS = 1000;
    private static final byte FLAG_TWO_A = 2;
    private static final byte FLAG_FOUR_A = 4;
    private static final byte FLAG_FOUR_B = 4;
    private static final byte POISON_OFFSET = 4;
    private static final byte FLAG_EIGHT_A = 8;
    private static final byte FLAG_EIGHT_B = 8;
    private static final byte FLAG_ONE_B = 1;
    /**
     * Chain flags: LEFTWARD the head steps toward column 0, FREE the slot is unused, HIT a part
     * was shot this frame, UPWARD vertical travel is reversed after reaching the bottom, PLUNGING
     * the head drops straight down after touching a poisoned mushroom.
     */
    private static final byte SEGMENT_LEFTWARD = 2;
    private static final byte FLAG_FOUR_D = 4;
    private static final byte FLAG_EIGHT_C = 8;
    private static final byte SEGMENT_FREE = 16;
    private static final byte SEGMENT_HIT = 32;
    private static final byte SEGMENT_UPWARD = 1;
    private static final byte SEGMENT_PLUNGING = 4;
    private static final byte FLAG_EIGHT_D = 8;
    private static final byte FLAG_SIXTEEN_B = 16;
    private static final byte FLAG_THIRTYTWO_B = 32;
    private static final byte FLAG_MASK_SIXTY = 60;
    /**
     * Chain move periods: a one-part chain starts at 83 and steps when the timer falls to 0 or
     * below (83 - 67 = 16, then -51), so every second update; longer chains start at 166 (99, 32,
     * -35) and step every third update.
     */
    private final int segmentStep;
    private final int segmentStepSlow;
    /**
     * Fixed pools; a slot is in use while its free flag is clear, and each active*Count must
     * change exactly when a slot's free flag flips, since spawn code refuses new entries once the
     * count hits the pool size.
     */
    public static final SpriteSlot[] actors = new SpriteSlot[6];
    public static byte activeActorCount = 0;
    public static final Slot[] shots = new Slot[4];
    public static byte activeShotCount = 0;
    public static final Snapshot[] segments = new Snapshot[ 16];
    public static byte activeSegmentCount = 0;
    public final MainCanvas game;
    /**
     * Threshold moveActors compares moveTimer against; only ever set to 0 here.
     */
    public static int lastWaveLevel = 0;
    /**
     * waveCountdown is chains still to spawn this level, waveTotal its starting value so spawnWave
     * can tell the first spawn, waveDelayTimer the milliseconds until the next spawn.
     */
    public static byte waveCountdown;
    public static byte waveTotal;
    public static int waveDelayTimer;
    private static final int WAVE_DELAY = 500;
    /**
     * Score, lives and level survive resetLevel; only startGame sets score and lives.
     */
    public static int score;
    public static int lives;
    public static int level;
    private static final byte SIZE_E = 8;
    private static final byte CELL_BITS_J = 8;
    private static final byte CELL_BITS_C = 4;
    private static final byte DIR_STEP_J = 2;
    private static final byte DIR_STEP_B = 2;
    private static final byte DIR_STEP_C = 1;
    private static final byte DIR_STEP_D = 2;
    private static final byte DIR_STEP_E = 2;
    private static final byte DIR_STEP_F = 2;
    private static final byte DIR_STEP_G = 2;
    private static final byte DIR_STEP_H = 2;
    private static final byte SPEED_A = 3;
    private static final byte SPEED_B = 3;
    private static final byte SPEED_C = 4;
    private static final byte NO_TARGET = -1;
    private static final byte NONE_VALUE = 0;
    private static final byte SPEED_D = 4;
    private static final byte SPIDER_LEFTWARD = 5;
    private static final byte FLEA = 9;
    private static final byte SCORPION = 11;
    private static final byte MUSHROOM = 15;
    private static final byte MUSHROOM_HIT_ONCE = 16;
    private static final byte MUSHROOM_HIT_TWICE = 17;
    private static final byte MUSHROOM_HIT_THRICE = 18;
    private static final byte POISONED_MUSHROOM = 19;
    private static final byte POISONED_HIT_ONCE = 20;
    private static final byte POISONED_HIT_TWICE = 21;
    private static final byte POISONED_HIT_THRICE = 22;
    private static final byte SWEEPER = 23;
    private static final byte ACTOR_KIND_D = 29;
    private static final byte EXPLOSION = 30;
    private static final byte SPIDER_RIGHTWARD = 36;
    private static final byte SCORE_POPUP = 37;
    private static final byte CELL_BITS_D = 8;
    private static final byte LIMIT_TEN = 10;
    private static final byte SPEED_E = 4;
    private static final byte SPEED_F = 6;
    private static final byte DIR_STEP_I = 2;
    private static final byte CELL_BITS_E = 8;
    private static final byte CELL_BITS_F = 8;
    private static final byte CELL_BITS_G = 16;
    private static final byte CELL_BITS_H = 8;
    private static final byte CELL_BITS_I = 16;
    private static final byte CELL_BITS_K = 8;
    private static final byte CELL_BITS_L = 8;
    private static final byte CELL_BITS_M = 8;
    private static final byte SIZE_A = 12;
    private static final byte SIZE_B = 12;
    private static final byte SIZE_C = 12;
    private static final byte SIZE_D = 16;
    private static final byte MASK_FIFTEEN = 15;
    private static final byte DIR_STEP_A = 2;
    /**
     * Two bytes per level 0 to 14: [level*2] is passed to spawnSegment as the main chain length
     * minus one, and [level*2+1] is the number of extra one-part heads. Each pair sums to 8, so
     * every level has 9 parts: level 0 gives one 9-part chain, level 7 gives a 1-part chain and 8
     * single heads.
     */
    private static final byte[] waveTable = {8, 0, 7, 1, 6, 2, 5, 3, 4, 4, 3, 5, 2, 6, 0, 8, 7, 1, 6, 2, 5, 3, 4, 4, 3, 5, 2, 6, 0, 8};
    /**
     * Indexed [col][row]; -1 is empty, 15 to 18 a mushroom hit 0 to 3 times, 19 to 22 the poisoned
     * forms; poisoned states are the plain ones plus POISON_OFFSET (4).
     */
    public static short[][] grid;
    public static int cols;
    public static int rows;
    /**
     * Horizontal pixel offset that centres the cell grid; vertical has none, so row r starts at
     * pixel r * 8.
     */
    private static int offsetX;
    /**
     * playerMidRow is the first row of the player zone, the bottom quarter of the grid; playerMinY
     * is its top pixel and the highest the player may move.
     */
    private static int playerMinY;
    private static int playerMidRow;
    private static final byte CELL_SIZE = 8;
    public static Image spriteSheet;
    public static int playerX;
    public static int playerY;
    /**
     * Column-major cursor for the post-death sweep; -1 in either means the sweep has not started,
     * and bonusHits counts mushrooms restored so far.
     */
    public static int bonusCol = -1;
    public static int bonusRow = -1;
    public static int bonusHits = 0;
    /**
     * Actor slot of the sweeper spawned in updateDeath, or -1 if no slot was free.
     */
    public static int sweeperIndex = 0;
    int frameCounter = 0;

    /**
     * Worked example with a 180x208 screen: cols 22, rows 26, offsetX (180 - 176) >> 1 = 2,
     * mushroomLimit (572 >> 2) * 4 / 100 = 5, playerMidRow 26 - 6 = 20, playerMinY 160.
     */
    public CentipedeCanvas(MainCanvas game) {
        this.game = game;
        this.segmentStep = 83;
        this.segmentStepSlow = this.segmentStep << 1;
        cols = game.screenWidth / CELL_SIZE;
        rows = game.screenHeight / CELL_SIZE;
        // Subtraction binds tighter than the shift, so this is half the leftover width.
        offsetX = game.screenWidth - (cols * CELL_SIZE) >> 1;
        // Roughly 4 percent of all cells; the shift and multiply cancel apart from rounding.
        mushroomLimit = ((cols * rows) >> 2) * 4 / 100;
        playerMidRow = rows - (rows / 4);
        playerMinY = playerMidRow * CELL_SIZE;
        grid = new short[cols][rows];
        // Every pool slot starts free, so later spawns only flip flags and never allocate.
        for (int i = 3; i >= 0; i--) {
            shots[i] = new Slot();
            shots[i].free = true;
        }
        activeShotCount = 0;
        for (int i = 5; i >= 0; i--) {
            actors[i] = new SpriteSlot();
            actors[i].flags = 1;
        }
        activeActorCount = 0;
        for (int i = 15; i >= 0; i--) {
            segments[i] = new Snapshot();
            // Nine is the most parts a chain can hold; spawnSegment and spawnSegmentRange clamp to
            // it.
            segments[i].parts = new short[9];
            segments[i].flags = 16;
        }
    }

    /**
     * Must run before paint, since every sprite is cut from this one sheet by clipping and
     * offsetting.
     */
    public void loadSprites() {
        try {
            spriteSheet = Image.createImage("/gfx/Centipede.png");
            if (spriteSheet == null) { }
        } catch (Exception e) { }
    }

    /**
     * Claims the highest-indexed free actor slot and returns its index, or -1 when the pool is
     * full; flags becomes 0, which clears ACTOR_FREE and any old direction bits. Both timers start
     * at their full delay, so the first move and frame change come one full period later.
     */
    private final int spawnActor(byte kind, int x, int y, int animDelay, int moveDelay, byte frameCount) {
        if (activeActorCount >= 6) return -1;
        int index = -1;
        for (int i = 5; i >= 0; i--) {
            if ((actors[i].flags & ACTOR_FREE) != 0) {
                index = i;
                break;
            }
        }
        if (index == -1) return -1;
        actors[index].flags = 0;
        actors[index].animDelay = animDelay;
        actors[index].animTimer = animDelay;
        actors[index].moveDelay = moveDelay;
        actors[index].moveTimer = moveDelay;
        actors[index].frame = 0;
        actors[index].frameCount = frameCount;
        actors[index].kind = kind;
        actors[index].x = x;
        actors[index].y = y;
        switch (kind) {
            case SPIDER_LEFTWARD:
            case SPIDER_RIGHTWARD:
                // 0x20 is the sideways-and-down direction moveActors reads, so every spider starts
                // by walking in from its edge while descending.
                actors[index].flags |= 0x20;
                break;
            default:
                break;
        }
        activeActorCount++;
        return index;
    }

    /**
     * length is incremented before use, so callers pass one less than the part count: 0 gives a
     * single head and 8 a full 9-part chain. All parts start stacked on the spawn cell, stored
     * negated to mark them as not yet entered; as the head steps, moveSegments copies positions
     * back along the chain, so the body unrolls behind it.
     */
    private final void spawnSegment(int length, int col, int row, byte flags) {
        if (++length < 1 || length > 9 || activeSegmentCount >= 16) return;
        int slot = -1;
        for (int i = 15; i >= 0; i--) {
            if ((segments[i].flags & SEGMENT_FREE) != 0) {
                slot = i;
                break;
            }
        }
        if (slot == -1) return;
        if (length > 9) length = 9;
        segments[slot].partCount = (byte)length;
        // column in the high byte, row in the low byte; negative until the part has entered the field
        for (int i = length - 1; i >= 0; i--) {
            segments[slot].parts[i] = (short)(-(((col & 255) << 8) | (row & 255)));
        }
        segments[slot].flags = flags;
        if (length == ACTOR_FLAG_ONE) {
            segments[slot].moveTimer = segmentStep;
        } else {
            segments[slot].moveTimer = segmentStepSlow;
        }
        activeSegmentCount++;
    }

    /**
     * Copies parts [start, end) of chain source into a free slot as a new chain with the given
     * flags; the new part at start becomes its head. The source slot is left in use, so the caller
     * must free it.
     */
    private final void spawnSegmentRange(int source, int start, int end, byte flags) {
        if (source < 0 || source >= 16 || end - start <= 0) return;
        if (activeSegmentCount >= 16) return;
        // Clamping here keeps the copy inside the source's live parts even if the caller
        // overshoots.
        if (end > segments[source].partCount) end = segments[source].partCount;
        if (start < 0) start = 0;
        int slot = -1;
        for (int i = 15; i >= 0; i--) {
            if ((segments[i].flags & SEGMENT_FREE) != 0) {
                slot = i;
                break;
            }
        }
        if (slot == -1) return;
        segments[slot].flags = flags;
        segments[slot].partCount = (byte)(end - start);
        if (segments[slot].partCount > 9) segments[slot].partCount = 9;
        for (int i = segments[slot].partCount - 1; i >= 0; i--) {
            segments[slot].parts[i] = segments[source].parts[start + i];
        }
        if (segments[slot].partCount == ACTOR_FLAG_ONE) {
            segments[slot].moveTimer = segmentStep;
        } else {
            segments[slot].moveTimer = segmentStepSlow;
        }
        activeSegmentCount++;
    }

    /**
     * Counts down each chain and, when it is due, shifts every body part into the place of the one
     * ahead and moves the head one cell. While not due, the loop still tests body parts against
     * the player. Player bounds are turned into cells: columns for the 8-pixel width, rows for the
     * 10-pixel height.
     */
    private final void moveSegments() {
        int minCol = (playerX - offsetX) / CELL_SIZE;
        int maxCol = (playerX + CELL_SIZE - offsetX) / CELL_SIZE;
        int minRow = playerY / CELL_SIZE;
        int maxRow = (playerY + 10) / CELL_SIZE;
        for (int i = 15; i >= 0; i--) {
            if ((segments[i].flags & SEGMENT_FREE) != 0) continue;
            segments[i].moveTimer -= FRAME_STEP;
            boolean moving;
            if (segments[i].moveTimer > 0) {
                moving = true;
            } else {
                moving = false;
                // The timer is reloaded here, so moving being false means this is the step frame.
                if (segments[i].partCount <= ACTOR_FLAG_ONE) {
                    segments[i].moveTimer = segmentStep;
                } else {
                    segments[i].moveTimer = segmentStepSlow;
                }
            }
            // Runs from the tail toward the head so each part takes its predecessor's old position
            // before that one is overwritten; part 0 is handled below.
            for (int part = segments[i].partCount - 1; part > 0; part--) {
                if (!moving) {
                    segments[i].parts[part] = segments[i].parts[part - 1];
                }
                int col = segments[i].parts[part] >> 8 & 255;
                int row = segments[i].parts[part] & 255;
                if (col >= minCol && col <= maxCol && row >= minRow && row <= maxRow) {
                    // Only this chain's body scan stops; other chains keep moving this frame.
                    collided = true;
                    break;
                }
            }
            if (!moving) {
                int head = segments[i].parts[0];
                if (head == NO_SEGMENT) continue;
                // A negative head has not yet entered; its absolute value holds the real column
                // and row.
                if (head < 0) head = -head;
                int col = head >> 8 & 255;
                int row = head & 255;
                if ((segments[i].flags & SEGMENT_PLUNGING) != 0) {
                    // A plunging head drops one row; at the bottom or on an occupied cell it steps
                    // one column sideways instead and keeps its row (row++ then row--).
                    row++;
                    if (row >= rows || col >= 0 && col < cols && grid[col][row] != -1) {
                        if (row >= rows) {
                            // XOR clears PLUNGING since it is known to be set here; UPWARD makes
                            // the chain climb back up.
                            segments[i].flags ^= SEGMENT_PLUNGING;
                            segments[i].flags |= SEGMENT_UPWARD;
                        }
                        // At column 0 the head always turns right, so it cannot leave the grid on
                        // the left this way.
                        if (MainCanvas.randomInt(2) == 0 && col > 0) {
                            segments[i].flags |= SEGMENT_LEFTWARD;
                            col--;
                        } else {
                            segments[i].flags &= ~SEGMENT_LEFTWARD;
                            col++;
                        }
                        row--;
                    }
                } else {
                    // A normal head tries one column in its direction; the edge or a mushroom
                    // turns it, moves it one row vertically and reverses its horizontal direction.
                    if ((segments[i].flags & SEGMENT_LEFTWARD) != 0) {
                        col--;
                    } else {
                        col++;
                    }
                    if (col < 0 || col >= cols || (row >= 0 && row < rows) && grid[col][row] != -1) {
                        if (col >= 0 && row >= 0 && col < cols && row < rows) {
                            switch (grid[col][row]) {
                                // Touching one of the first three poisoned states sends the chain
                                // plunging from its next step.
                                case POISONED_MUSHROOM:
                                case POISONED_HIT_ONCE:
                                case POISONED_HIT_TWICE:
                                    segments[i].flags |= SEGMENT_PLUNGING;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ((segments[i].flags & SEGMENT_UPWARD) != 0) {
                            row--;
                            // Climbing is bounded by the player zone: stepping above playerMidRow
                            // bounces it back one row below where it was (row - 1 + 2) and flips
                            // it to downward.
                            if (row < playerMidRow) {
                                row += 2;
                                segments[i].flags ^= SEGMENT_UPWARD;
                            }
                        } else {
                            row++;
                            if (row >= rows) {
                                // At the bottom it climbs back one row (row + 1 - 2) and turns
                                // upward.
                                row -= 2;
                                segments[i].flags ^= SEGMENT_UPWARD;
                                // Only when it also turned at the left or right edge does a new
                                // single head join, at the zone's top row on a random side, moving
                                // inward.
                                if (col < 0 || col >= cols) {
                                    if (MainCanvas.randomInt(2) == 0) {
                                        spawnSegment(0, 0, playerMidRow, (byte)0);
                                    } else {
                                        spawnSegment(0, cols - 1, playerMidRow, (byte)2);
                                    }
                                }
                            }
                        }
                        // Undoes the column step so the turn happens in the same column, then
                        // reverses direction.
                        if ((segments[i].flags & SEGMENT_LEFTWARD) != 0) {
                            col++;
                        } else {
                            col--;
                        }
                        segments[i].flags ^= SEGMENT_LEFTWARD;
                    }
                }
                // The stored head is always non-negative after a step, so a chain counts as
                // entered from its first head move.
                segments[i].parts[0] = (short)(((col & 255) << 8) | (row & 255));
                if (col >= minCol && col <= maxCol && row >= minRow && row <= maxRow) {
                    collided = true;
                    // Returning stops all remaining chains for this frame; updateGame then skips
                    // moving actors.
                    return;
                }
            }
        }
    }

    /**
     * Starts a level: clears every chain, shot and actor, zeroes enemy counts, draws fresh spawn
     * timers and returns to play. The grid, score and lives are untouched, so mushrooms carry
     * across levels and lost lives.
     */
    private final void resetLevel(int startLevel) {
        level = startLevel;
        nextBoostTime = 0;
        speedBoost = 0;
        // For level 1 the table gives 1, so waveCountdown is 2: the main chain plus one single
        // head.
        waveCountdown = (byte)(waveTable[(level * 2) + 1] + 1);
        waveTotal = waveCountdown;
        waveDelayTimer = 0;
        for (int i = 15; i >= 0; i--) {
            segments[i].flags = SEGMENT_FREE;
        }
        activeSegmentCount = 0;
        for (int i = 3; i >= 0; i--) {
            shots[i].free = true;
        }
        activeShotCount = 0;
        for (int i = 5; i >= 0; i--) {
            actors[i].flags = 1;
        }
        activeActorCount = 0;
        lastWaveLevel = 0;
        spiderCount = 0;
        fleaCount = 0;
        scorpionCount = 0;
        resetSpiderTimer();
        resetFleaTimer();
        resetScorpionTimer();
        collided = false;
        gameState = 0;
    }

    /**
     * New game: 3 lives, score 0, level 0, then a fresh random mushroom field and the player
     * centred near the bottom.
     */
    public void startGame() {
        game.gameInProgress[1] = true;
        score = 0;
        lives = LIFE_COUNT / 3;
        resetLevel(0);
        for (int col = cols - 1; col >= 0; col--) {
            for (int row = rows - 1; row >= 0; row--) {
                grid[col][row] = -1;
            }
        }
        mushroomsInPlayerZone = 0;
        // The loop runs while count >= 0, so count + 1 mushrooms are placed; for a 22x26 grid that
        // is 572 * 6 / 100 = 34, giving 35.
        int count = (((cols * rows) * 6) / 100);
        while (count >= 0) {
            int col = MainCanvas.randomInt(cols);
            // Rows are drawn from 0 to rows - 3, so the bottom two rows start empty; an occupied
            // cell is retried without using up the count.
            int row = MainCanvas.randomInt(rows - 2);
            if (grid[col][row] != -1) continue;
            grid[col][row] = MUSHROOM;
            if (row >= playerMidRow) {
                mushroomsInPlayerZone++;
            }
            count--;
        }
        playerX = game.screenWidth >> 1;
        // One eighth of the screen height above the bottom edge.
        playerY = game.screenHeight - (game.screenHeight >> 3);
    }

    public void resetTimers() {
        nextBoostTime = 0;
        speedBoost = 0;
    }

    /**
     * Advances shots 12 pixels up per 67 ms of wall-clock time and resolves at most one hit per
     * shot. Each shot covers x to x + 2 and from 12 pixels above its old y down to y + 8; cells,
     * chain parts and actors in that area are tested.
     */
    private final void updateActors() {
        if (activeShotCount == 0) return;
        long now = System.currentTimeMillis();
        if (now > nextTickTime) {
            nextTickTime = now + FRAME_STEP;
            for (int s = 3; s >= 0; s--) {
                if (shots[s].free) continue;
                int shotTop = shots[s].y - BIG_SPRITE_SIZE;
                // A shot whose top is 8 or more pixels above the screen is dropped.
                if (shots[s].y <= -8) {
                    shots[s].free = true;
                    activeShotCount--;
                    continue;
                }
                int hitActor = -1;
                int hitKind = -1;
                int hitRow = -1;
                int hitCol = -1;
                int hitBottom = 0;
                int colLo = (shots[s].x - offsetX) / CELL_SIZE;
                int colHi = ((shots[s].x + 2) - offsetX) / CELL_SIZE;
                int rowLo = shotTop / CELL_SIZE;
                int rowHi = (shots[s].y + 8) / CELL_SIZE;
                boolean found = false;
                // Rows run top to bottom and columns left to right; a mushroom cell does not stop
                // the scan, so the one kept is the last found in that order.
                for (int row = rowLo; !found && row <= rowHi; row++) {
                    for (int col = colLo; !found && col <= colHi; col++) {
                        if (col >= 0 && row >= 0 && col < cols && row < rows && grid[col][row] != -1) {
                            hitCol = col;
                            hitRow = row;
                            hitBottom = (row + 1) * CELL_SIZE;
                            hitKind = grid[hitCol][hitRow];
                            continue;
                        }
                        // Chain parts are only tested in cells with no mushroom; the first part
                        // found ends the whole scan for this shot.
                        for (int segIndex = 15; !found && segIndex >= 0; segIndex--) {
                            if ((segments[segIndex].flags & SEGMENT_FREE) != 0) continue;
                            for (int partIndex = segments[segIndex].partCount - 1; !found && partIndex >= 0; partIndex--) {
                                if (col != (segments[segIndex].parts[partIndex] >> 8 & 0xFF) || row != (segments[segIndex].parts[partIndex] & 0xFF)) continue;
                                hitCol = -1;
                                hitRow = -1;
                                hitBottom = (row + 1) * CELL_SIZE;
                                // The part becomes NO_SEGMENT and the chain is marked for
                                // splitSegments later this frame; a mushroom grows where it was
                                // hit.
                                segments[segIndex].flags |= SEGMENT_HIT;
                                segments[segIndex].parts[partIndex] = NO_SEGMENT;
                                if (col >= 0 && row >= 0 && col < cols && row < rows) {
                                    grid[col][row] = MUSHROOM;
                                    if (row >= playerMidRow) {
                                        mushroomsInPlayerZone++;
                                    }
                                }
                                // Part 0 is a head: 100 points against 10 for a body part.
                                if (partIndex == 0) {
                                    score += 100;
                                } else {
                                    score += 10;
                                }
                                shots[s].free = true;
                                activeShotCount--;
                                found = true;
                            }
                        }
                    }
                }
                if (found) continue;
                for (int actorIdx = 5; actorIdx >= 0; actorIdx--) {
                    if ((actors[actorIdx].flags & ACTOR_FREE) != 0) continue;
                    int rangeX;
                    int rangeY;
                    switch (actors[actorIdx].kind) {
                        case SPIDER_LEFTWARD:
                        case SPIDER_RIGHTWARD:
                            rangeX = 16;
                            rangeY = 8;
                            break;
                        case FLEA:
                            rangeX = 8;
                            rangeY = 8;
                            break;
                        case SCORPION:
                            rangeX = 16;
                            rangeY = 8;
                            break;
                        default:
                            rangeX = -1;
                            rangeY = -1;
                            break;
                    }
                    if (rangeX == -1) continue;
                    // An actor wins over the mushroom only if its bottom edge (y + 8) is lower
                    // than the mushroom cell's, so whichever is nearer the shot's start is hit.
                    // Example: a mushroom in row 10 gives hitBottom 88; a spider at y 85 has
                    // bottom 93 and is hit instead.
                    if (actors[actorIdx].x - shots[s].x >= -rangeX && actors[actorIdx].x - shots[s].x <= 2 && actors[actorIdx].y - shotTop >= -rangeY && actors[actorIdx].y - shotTop <= shots[s].y - shotTop + 8 && actors[actorIdx].y + 8 > hitBottom) {
                        hitBottom = actors[actorIdx].y + 8;
                        hitKind = actors[actorIdx].kind;
                        hitActor = actorIdx;
                    }
                }
                switch (hitKind) {
                    case SPIDER_LEFTWARD:
                    case SPIDER_RIGHTWARD: {
                        if (hitActor == -1) break;
                        // Points depend on rows between spider and player: with the player at y
                        // 182 and the spider at 170, (182 - 170) / 8 = 1, so 900; 3 or 4 rows give
                        // 600, more give 300.
                        int rowsFromBottom = (playerY - actors[hitActor].y) / CELL_SIZE;
                        int points;
                        if (rowsFromBottom <= 2) {
                            points = 900;
                        } else if (rowsFromBottom <= 4) {
                            points = 600;
                        } else {
                            points = 300;
                        }
                        score += points;
                        // The slot is reused as a score popup, so activeActorCount is unchanged;
                        // moveTimer now holds the points to draw and animTimer about one second of
                        // life.
                        actors[hitActor].kind = SCORE_POPUP;
                        actors[hitActor].moveTimer = points;
                        actors[hitActor].animTimer = 1000;
                        // Text width in pixels for the digits plus one extra digit width; the
                        // popup is centred on the spider's 16x8 box and then clamped to the
                        // screen.
                        int textWidth = (MainCanvas.intToString(points).length() + ACTOR_FLAG_ONE) * game.digitWidth - 1;
                        int digitH = game.digitHeight;
                        actors[hitActor].x += (16 - textWidth) >> 1;
                        actors[hitActor].y += (8 - digitH) >> 1;
                        if (actors[hitActor].x < 0) {
                            actors[hitActor].x = 0;
                        } else if (actors[hitActor].x > game.screenWidth - textWidth) {
                            actors[hitActor].x = game.screenWidth - textWidth;
                        }
                        if (actors[hitActor].y < 0) {
                            actors[hitActor].y = 0;
                        } else if (actors[hitActor].y > game.screenHeight - digitH) {
                            actors[hitActor].y = game.screenHeight - digitH;
                        }
                        shots[s].free = true;
                        activeShotCount--;
                        spiderCount--;
                        resetSpiderTimer();
                        break;
                    }
                    case FLEA:
                        if (hitActor == -1) break;
                        // A flea still at the normal 134 ms delay survives its first hit and then
                        // moves every update; only a second hit scores 200 and removes it.
                        if (actors[hitActor].moveDelay == MOVE_DELAY) {
                            actors[hitActor].moveDelay = FRAME_STEP;
                        } else {
                            score += 200;
                            actors[hitActor].flags |=  ACTOR_FREE;
                            activeActorCount--;
                            fleaCount--;
                            resetFleaTimer();
                        }
                        shots[s].free = true;
                        activeShotCount--;
                        break;
                    case SCORPION: {
                        if (hitActor == -1) break;
                        score += 1000;
                        // The scorpion's centre cell; every poisoned mushroom in that row from
                        // this column leftward has POISON_OFFSET taken off, turning 19 to 21 back
                        // into 15 to 17.
                        int col = (actors[hitActor].x + 8 - offsetX) / CELL_SIZE;
                        int row = (actors[hitActor].y + 4) / CELL_SIZE;
                        if (row >= 0 && row < rows) {
                            for (int cellCol = Math.min(cols - 1, col); cellCol >= 0; cellCol--) {
                                switch (grid[cellCol][row]) {
                                    case POISONED_MUSHROOM:
                                    case POISONED_HIT_ONCE:
                                    case POISONED_HIT_TWICE:
                                        grid[cellCol][row] -= POISON_OFFSET;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            actors[hitActor].flags |=  ACTOR_FREE;
                            activeActorCount--;
                            shots[s].free = true;
                            activeShotCount--;
                            scorpionCount--;
                            resetScorpionTimer();
                        }
                        break;
                    }
                    // A mushroom hit moves one state along, 15 to 18 or 19 to 22; a hit on a
                    // fourth state clears the cell for 1 point and updates the player-zone count.
                    case MUSHROOM:
                    case MUSHROOM_HIT_ONCE:
                    case MUSHROOM_HIT_TWICE:
                    case POISONED_MUSHROOM:
                    case POISONED_HIT_ONCE:
                    case POISONED_HIT_TWICE:
                        if (hitCol >= 0 && hitRow >= 0 && hitCol < cols && hitRow < rows) {
                            grid[hitCol][hitRow]++;
                        }
                        shots[s].free = true;
                        activeShotCount--;
                        break;
                    case MUSHROOM_HIT_THRICE:
                    case POISONED_HIT_THRICE:
                        if (hitCol >= 0 && hitRow >= 0 && hitCol < cols && hitRow < rows) {
                            grid[hitCol][hitRow] = -1;
                        }
                        score++;
                        shots[s].free = true;
                        activeShotCount--;
                        if (hitRow >= playerMidRow) {
                            mushroomsInPlayerZone--;
                        }
                        break;
                    default:
                        break;
                }
                // The shot advances 12 pixels whether or not it hit, so the next step tests the
                // next band up.
                shots[s].y = shotTop;
            }
        }
    }

    /**
     * Rebuilds every chain flagged SEGMENT_HIT: each run of intact parts between NO_SEGMENT
     * markers becomes its own chain through spawnSegmentRange, keeping the direction bits, and the
     * original slot is freed. Example: 5 parts with part 2 shot gives runs [0, 2) and [3, 5), two
     * 2-part chains whose first parts act as heads.
     */
    private final void splitSegments() {
        for (int i = 15; i >= 0; i--) {
            if ((segments[i].flags & SEGMENT_FREE) != 0 || (segments[i].flags & SEGMENT_HIT) == 0) continue;
            if (segments[i].partCount != ACTOR_FLAG_ONE) {
                int cursor = 0;
                boolean split = false;
                do {
                    int beginGood = -1;
                    for (; cursor < segments[i].partCount; cursor++) {
                        if (segments[i].parts[cursor] != NO_SEGMENT) {
                            beginGood = cursor;
                            break;
                        }
                    }
                    // No intact part left after cursor: the chain ends here, and it is still
                    // freed.
                    if (beginGood == -1) {
                        split = true;
                        break;
                    }
                    int endGap;
                    while (true) {
                        if (cursor >= segments[i].partCount) {
                            endGap = segments[i].partCount;
                            break;
                        }
                        if (segments[i].parts[cursor] == NO_SEGMENT) {
                            endGap = cursor;
                            break;
                        }
                        cursor++;
                    }
                    if (beginGood != -1) {
                        split = true;
                        // HIT and FREE are masked off, so the new chains are not split again if
                        // this loop reaches their slots later.
                        spawnSegmentRange(i, beginGood, endGap, (byte)(segments[i].flags & ~(SEGMENT_FREE | SEGMENT_HIT)));
                    }
                } while (cursor < segments[i].partCount);
                if (split) {
                    segments[i].flags |= SEGMENT_FREE;
                    activeSegmentCount--;
                }
                // Clears the mark on a chain that produced no split.
                segments[i].flags &= ~SEGMENT_HIT;
            } else {
                // A one-part chain that was hit simply disappears.
                segments[i].flags |= SEGMENT_FREE;
                segments[i].partCount = 0;
                activeSegmentCount--;
            }
        }
    }

    /**
     * Counts down the three spawn timers and starts at most one enemy per update, checked in the
     * order spider, flea, scorpion. Each enemy type is limited to one on screen.
     */
    private final void spawnEnemies() {
        spiderTimer -= FRAME_STEP;
        fleaTimer -= FRAME_STEP;
        scorpionTimer -= FRAME_STEP;
        if (activeActorCount < 6 && spiderCount < 1 && spiderTimer <= 0) {
            int spawned;
            if (MainCanvas.randomInt(2) == 0) {
                // Spiders enter from just off the left or right edge, 8 pixels above the player
                // zone.
                spawned = spawnActor(SPIDER_RIGHTWARD, -16, playerMinY - 8, ANIM_DELAY, MOVE_DELAY, (byte)2);
            } else {
                spawned = spawnActor(SPIDER_LEFTWARD, game.screenWidth, playerMinY - 8, ANIM_DELAY, MOVE_DELAY, (byte)2);
            }
            if (spawned == -1) return;
            spiderCount++;
            resetSpiderTimer();
            game.soundPlayer.play(SoundPlayer.enemyAppears, 128, 1);
            return;
        }
        // A flea only comes while the player zone holds fewer than mushroomLimit mushrooms; it
        // starts at a random column 8 pixels above the screen.
        if (mushroomsInPlayerZone < mushroomLimit && activeActorCount < 6 && fleaCount < 1 && fleaTimer <= 0) {
            if (spawnActor(FLEA, MainCanvas.randomInt(cols) * CELL_SIZE + offsetX, -8, ANIM_DELAY, MOVE_DELAY, (byte)2) == -1) return;
            fleaCount++;
            resetFleaTimer();
            game.soundPlayer.play(SoundPlayer.enemyAppears, 128, 1);
            return;
        }
        // Scorpions start at level 3 and, once their timer has run out, get a 1 in 10 chance each
        // update; they enter from the left on a random row above the player zone.
        if (level >= 3) {
            if (MainCanvas.randomInt(LIMIT_TEN) == 0 && activeActorCount < 6 && scorpionCount < 1 && scorpionTimer <= 0) {
                if (spawnActor(SCORPION, -16, MainCanvas.randomInt(playerMidRow) * CELL_SIZE, ANIM_DELAY, MOVE_DELAY, (byte)2) == -1) return;
                scorpionCount++;
                resetScorpionTimer();
                game.soundPlayer.play(SoundPlayer.enemyAppears, 128, 1);
            }
        }
    }

    private final void resetScorpionTimer() {
        // Eight seconds plus MainCanvas.randomInt(4) seconds; the spider uses four plus the same.
        scorpionTimer = (8 + MainCanvas.randomInt(4)) * TICK_MS;
    }

    private final void resetSpiderTimer() {
        spiderTimer = (4 + MainCanvas.randomInt(4)) * TICK_MS;
    }

    private final void resetFleaTimer() {
        fleaTimer = (8 + MainCanvas.randomInt(4)) * TICK_MS;
    }

    /**
     * One play frame. Movement is skipped once a hit is recorded, and splitSegments must follow
     * updateActors so that chains shot this frame are rebuilt before they are next moved or drawn.
     */
    private final void updateGame() {
        if (speedBoost > 0) {
            long now = System.currentTimeMillis();
            // While a direction is held, speedBoost rises by 2 every 134 ms of wall-clock time up
            // to 6.
            if (now > nextBoostTime) {
                speedBoost += ACTOR_FLAG_FIVE;
                if (speedBoost > MAX_SPEED_BOOST) {
                    speedBoost = MAX_SPEED_BOOST;
                }
                nextBoostTime = now + BOOST_DELAY;
            }
        } else {
            nextBoostTime = 0;
        }
        spawnWave();
        if (!collided) {
            moveSegments();
        }
        spawnEnemies();
        if (!collided) {
            moveActors();
        }
        updateActors();
        splitSegments();
        if (collided) {
            lives--;
            game.soundPlayer.play(SoundPlayer.explosion, 128, 1);
            gameState = 3;
            // An explosion on the player starts the 1.4 s death pause; with no free actor slot the
            // pause is 0 and the sweep starts on the next update.
            if (spawnActor(EXPLOSION, playerX - 2, playerY - 3, ANIM_DELAY, 0, (byte)3) == -1) {
                pauseTimer = 0;
            } else {
                pauseTimer = 1400;
            }
            return;
        }
        // Each pressed direction clears its opposite, so up beats down and left beats right when
        // both are set.
        if (game.upPressed) {
            game.downPressed = false;
            moveUp();
        }
        if (game.downPressed) {
            game.upPressed = false;
            moveDown();
        }
        if (game.leftPressed) {
            game.rightPressed = false;
            moveLeft();
        }
        if (game.rightPressed) {
            game.leftPressed = false;
            moveRight();
        }
        if (game.fireKeyPressed) {
            // Consuming the flag gives one shot per press.
            game.fireKeyPressed = false;
            fireShot();
        }
        // A level ends only when every wave chain has spawned and none is left; finishing level 14
        // shows the congratulations text instead of starting level 15.
        if (waveCountdown == 0 && activeSegmentCount == 0) {
            level++;
            if (level == 15) {
                gameState = 1;
                game.menuScreen.wrapText(GameStrings.getString(GameStrings.CONGRATULATIONS), game.screenWidth);
            } else {
                resetLevel(level);
            }
        }
    }

    /**
     * In state 1 only soft-left is read; it clears the text and restarts at level 0 with the
     * current grid, score and lives.
     */
    private final void restartGame() {
        if (game.softLeftPressed) {
            game.softLeftPressed = false;
            game.menuScreen.clearWrappedText();
            gameState = 0;
            resetLevel(0);
        }
    }

    /**
     * While the pause runs, moveActors only animates, since movement needs gameState 0. When it
     * ends, all actors are cleared and a sweeper is spawned off screen to start the mushroom
     * sweep.
     */
    private final void updateDeath() {
        if ((pauseTimer -= FRAME_STEP) <= 0) {
            gameState = 2;
            stepTimer = 0;
            for (int i = 5; i >= 0; i--) {
                actors[i].flags = 1;
            }
            activeActorCount = 0;
            sweeperIndex = spawnActor(SWEEPER, -BIG_SPRITE_SIZE, -BIG_SPRITE_SIZE, ANIM_DELAY, 0, (byte)3);
        } else {
            moveActors();
        }
    }

    /**
     * One sweep step per update: the cursor walks down each column and then to the next column
     * until it reaches a mushroom, restores it to the undamaged, unpoisoned state and moves the
     * sweeper onto it. Every second restored mushroom scores 5.
     */
    private final void updateBonus() {
        if ((stepTimer -= FRAME_STEP) > 0) return;
        stepTimer = 20;
        if (sweeperIndex < 0 || sweeperIndex >= 6 || actors[sweeperIndex].kind != SWEEPER) return;
        // Starting at row -1 makes the first cell tested (0, 0).
        if (bonusCol == -1 || bonusRow == -1) {
            bonusCol = 0;
            bonusRow = -1;
            bonusHits = 0;
        }
        boolean hit = false;
        boolean finished = false;
        do {
            bonusRow++;
            if (bonusRow == rows) {
                bonusCol++;
                bonusRow = 0;
            }
            if (bonusCol >= cols) {
                finished = true;
            }
            if (!finished) {
                switch (grid[bonusCol][bonusRow]) {
                    case MUSHROOM:
                    case MUSHROOM_HIT_ONCE:
                    case MUSHROOM_HIT_TWICE:
                    case MUSHROOM_HIT_THRICE:
                    case POISONED_MUSHROOM:
                    case POISONED_HIT_ONCE:
                    case POISONED_HIT_TWICE:
                    case POISONED_HIT_THRICE:
                        game.soundPlayer.play(SoundPlayer.mushroomRestored, 128, 1);
                        grid[bonusCol][bonusRow] = MUSHROOM;
                        bonusHits++;
                        if (bonusHits % ACTOR_FLAG_FIVE == 0) {
                            score += 5;
                        }
                        hit = true;
                        break;
                    default:
                        break;
                }
            }
        } while (!finished && !hit);
        // Past the last column the sweep ends: the sweeper is freed and either the game ends or
        // the same level restarts.
        if (finished) {
            bonusRow = -1;
            bonusCol = -1;
            int idx = -1;
            for (int i = 5; i >= 0; i--) {
                if (actors[i].kind == SWEEPER) {
                    idx = i;
                    break;
                }
            }
            if (idx != -1) {
                actors[idx].flags |=  ACTOR_FREE;
                activeActorCount--;
            }
            if (lives <= 0) {
                game.softLeftPressed = false;
                game.softRightPressed = false;
                game.gameInProgress[1] = false;
                game.menuScreen.enterGameMenu();
                // Name entry is only offered when the score beats the entry at
                // hiscoreScores[1][9].
                if (score > game.menuScreen.hiscoreScores[1][9]) {
                    game.menuScreen.state = MenuScreen.STATE_NAME_ENTRY;
                }
            } else {
                resetLevel(level);
            }
            return;
        }
        if (sweeperIndex >= 0 && sweeperIndex < 6) {
            actors[sweeperIndex].x = offsetX + bonusCol * CELL_SIZE - 2;
            actors[sweeperIndex].y = bonusRow * CELL_SIZE + 2;
        }
        moveActors();
    }

    /**
     * Soft-left opens the game menu in every state but 1, where restartGame consumes it instead.
     */
    public void update() {
        if (gameState != 1 && game.softLeftPressed) {
            game.softLeftPressed = false;
            game.softRightPressed = false;
            game.menuScreen.enterGameMenu();
            return;
        }
        game.repaintPending = true;
        switch (gameState) {
            case 0:
                updateGame();
                break;
            case 1:
                restartGame();
                break;
            case 2:
                updateBonus();
                break;
            case 3:
                updateDeath();
        }
    }

    /**
     * Each move uses speedBoost, which becomes 1 on the first moving frame; reaching a bound
     * clamps the position and clears that key flag. Up stops at the top of the player zone.
     */
    private final void moveUp() {
        if (speedBoost == 0) speedBoost = ACTOR_FLAG_ONE;
        playerY -= speedBoost;
        if (playerY < playerMinY) {
            playerY = playerMinY;
            game.upPressed = false;
        }
    }

    private final void moveDown() {
        if (speedBoost == 0) speedBoost = ACTOR_FLAG_ONE;
        playerY += speedBoost;
        // The player is 10 pixels tall, so its top may not go below screenHeight - 11.
        if (playerY >= game.screenHeight - (LIFE_COUNT + ACTOR_FLAG_ONE)) {
            playerY = game.screenHeight - (LIFE_COUNT + ACTOR_FLAG_ONE) - ACTOR_FLAG_ONE;
            game.downPressed = false;
        }
    }

    private final void moveLeft() {
        if (speedBoost == 0) speedBoost = ACTOR_FLAG_ONE;
        playerX -= speedBoost;
        if (playerX < 0) {
            playerX = 0;
            game.leftPressed = false;
        }
    }

    private final void moveRight() {
        if (speedBoost == 0) speedBoost = ACTOR_FLAG_ONE;
        playerX += speedBoost;
        // The player is 8 pixels wide, so its left edge may not go past screenWidth - 9.
        if (playerX >= game.screenWidth - TILE_SIZE / 2) {
            playerX = game.screenWidth - TILE_SIZE / 2 - ACTOR_FLAG_ONE;
            game.rightPressed = false;
        }
    }

    /**
     * Score at (1, 1) and one 8x10 player icon per life from the right edge leftward, 7 pixels
     * apart; the sheet offsets match those in drawPlayer.
     */
    public void drawHud(Graphics graphics) {
        game.drawNumber(graphics, score, ACTOR_FLAG_ONE, ACTOR_FLAG_ONE, Graphics.LEFT);
        graphics.setColor(COLOR_GREEN);
        int remaining = lives;
        int x = game.screenWidth - ACTOR_FLAG_ONE - TILE_SIZE / 2;
        while (remaining > 0) {
            graphics.setClip(x, ACTOR_FLAG_ONE, TILE_SIZE / 2, LIFE_COUNT + ACTOR_FLAG_ONE);
            graphics.drawImage(spriteSheet, x - 104, -7, Graphics.TOP | Graphics.LEFT);
            remaining--;
            x -= 7;
        }
    }

    /**
     * The sheet is a grid of 8x8 cells: a value's low four bits give the sheet column and the rest
     * the sheet row. Clipping to the target cell and offsetting the whole sheet shows just that
     * tile; state 18 is sheet column 2, row 1, drawn at x - 16, y - 8.
     */
    private final void drawMushrooms(Graphics graphics) {
        int y = 0;
        for (int row = 0; row < rows; row++) {
            int x = offsetX;
            for (int col = 0; col < cols; col++) {
                short cell = grid[col][row];
                switch (cell) {
                    case MUSHROOM:
                    case MUSHROOM_HIT_ONCE:
                    case MUSHROOM_HIT_TWICE:
                    case MUSHROOM_HIT_THRICE:
                    case POISONED_MUSHROOM:
                    case POISONED_HIT_ONCE:
                    case POISONED_HIT_TWICE:
                    case POISONED_HIT_THRICE:
                        graphics.setClip(x, y, TILE_SIZE / 2, TILE_SIZE / 2);
                        graphics.drawImage(spriteSheet, x - (((cell) & (MASK_FIFTEEN)) * (TILE_SIZE / 2)), y - (((cell) >> 4) * (TILE_SIZE / 2)), Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
                x += TILE_SIZE / 2;
            }
            y += TILE_SIZE / 2;
        }
    }

    private final void drawSegments(Graphics graphics) {
        for (int i = 15; i >= 0; i--) {
            if ((segments[i].flags & SEGMENT_FREE) != 0) continue;
            // Body parts are drawn only once entered, that is non-negative, all with the same tile
            // 32 pixels into the sheet.
            for (int j = segments[i].partCount - 1; j > 0; j--) {
                short part = segments[i].parts[j];
                if (part >= 0) {
                    int col = part >> 8 & 255;
                    int row = part & 255;
                    int x = offsetX + col * TILE_SIZE / 2;
                    int y = row * TILE_SIZE / 2;
                    graphics.setClip(x, y, TILE_SIZE / 2, TILE_SIZE / 2);
                    graphics.drawImage(spriteSheet, x - DIR_STEP_F * TILE_SIZE, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            short head = segments[i].parts[0];
            if (head == NO_SEGMENT) continue;
            int col = head >> 8 & 255;
            int row = head & 255;
            int x = offsetX + col * TILE_SIZE / 2;
            int y = row * TILE_SIZE / 2;
            graphics.setClip(x, y, TILE_SIZE / 2, TILE_SIZE / 2);
            // Head tile: 0 while plunging, 1 moving left, 3 moving right.
            int frame = 0;
            if ((segments[i].flags & SEGMENT_PLUNGING) == 0) {
                if ((segments[i].flags & SEGMENT_LEFTWARD) != 0) {
                    frame++;
                } else {
                    frame += 3;
                }
            }
            graphics.drawImage(spriteSheet, x - ((frame) & MASK_FIFTEEN) * (TILE_SIZE / 2), y - ((frame) >> 4) * (TILE_SIZE / 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    private final void drawActors(Graphics graphics) {
        for (int i = 5; i >= 0; i--) {
            if ((actors[i].flags & ACTOR_FREE) != 0) continue;
            int frame;
            switch (actors[i].kind) {
                case SPIDER_LEFTWARD:
                case SPIDER_RIGHTWARD:
                    graphics.setClip(actors[i].x, actors[i].y, TILE_SIZE, TILE_SIZE / 2);
                    // Frame index is kind plus frame times a step: 16-pixel-wide actors step by 2
                    // cells, so spider frames are 5 and 7, scorpion 11 and 13, while the 8-pixel
                    // flea uses 9 and 10.
                    frame = SPIDER_LEFTWARD + actors[i].frame * DIR_STEP_A;
                    graphics.drawImage(spriteSheet, actors[i].x - ((frame) & MASK_FIFTEEN) * (TILE_SIZE / 2), actors[i].y - ((frame) >> 4) * (TILE_SIZE / 2), Graphics.TOP | Graphics.LEFT);
                    continue;
                case FLEA:
                    graphics.setClip(actors[i].x, actors[i].y, TILE_SIZE / 2, TILE_SIZE / 2);
                    frame = FLEA + actors[i].frame * ACTOR_FLAG_ONE;
                    graphics.drawImage(spriteSheet, actors[i].x - ((frame) & MASK_FIFTEEN) * (TILE_SIZE / 2), actors[i].y - ((frame) >> 4) * (TILE_SIZE / 2), Graphics.TOP | Graphics.LEFT);
                    continue;
                case SCORPION:
                    graphics.setClip(actors[i].x, actors[i].y, TILE_SIZE, TILE_SIZE / 2);
                    frame = SCORPION + actors[i].frame * DIR_STEP_A;
                    graphics.drawImage(spriteSheet, actors[i].x - ((frame) & MASK_FIFTEEN) * (TILE_SIZE / 2), actors[i].y - ((frame) >> 4) * (TILE_SIZE / 2), Graphics.TOP | Graphics.LEFT);
                    continue;
                case SWEEPER:
                    graphics.setClip(actors[i].x, actors[i].y, SIZE_A, SIZE_B);
                    frame = SWEEPER + actors[i].frame * DIR_STEP_A;
                    graphics.drawImage(spriteSheet, actors[i].x - ((frame) & MASK_FIFTEEN) * (TILE_SIZE / 2), actors[i].y - ((frame) >> 4) * (TILE_SIZE / 2), Graphics.TOP | Graphics.LEFT);
                    break;
                case EXPLOSION:
                    break;
                case SCORE_POPUP:
                    graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                    graphics.setColor(COLOR_YELLOW);
                    // moveTimer holds the points awarded, as stored when the spider was hit.
                    game.drawNumber(graphics, actors[i].moveTimer, actors[i].x, actors[i].y, Graphics.LEFT);
                    continue;
                default:
                    continue;
            }
            // the sweeper and the explosion are also drawn from a 12x16 cell
            graphics.setClip(actors[i].x, actors[i].y, BIG_SPRITE_SIZE, SIZE_D);
            frame = actors[i].kind + actors[i].frame * DIR_STEP_A;
            graphics.drawImage(spriteSheet, actors[i].x - ((frame) & MASK_FIFTEEN) * (TILE_SIZE / 2), actors[i].y - ((frame) >> 4) * (TILE_SIZE / 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The player tile is 8x10 pixels, taken from sheet x 104 and y 8.
     */
    private final void drawPlayer(Graphics graphics) {
        graphics.setClip(playerX, playerY, TILE_SIZE / 2, LIFE_COUNT + ACTOR_FLAG_ONE);
        graphics.drawImage(spriteSheet, playerX - 104, playerY - (TILE_SIZE / 2), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Clears to black, then draws what the state needs: everything in play, chains and actors
     * without the player or shots during the sweep, and the player under the actors during the
     * death pause so the explosion covers it.
     */
    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
        switch (gameState) {
            case 0:
                drawMushrooms(graphics);
                drawSegments(graphics);
                drawActors(graphics);
                graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                for (int i = 3; i >= 0; i--) {
                    if (!shots[i].free) {
                        graphics.setColor(COLOR_RED);
                        graphics.fillRect(shots[i].x, shots[i].y, 2, TILE_SIZE / 2);
                    }
                }
                drawPlayer(graphics);
                drawHud(graphics);
                break;
            case 1: {
                // Centres the wrapped text vertically, falls back to 4 pixels from the top when it
                // is too tall, and fits as many rows as lie between there and bottomY less 4.
                int y = game.centerY - (game.menuScreen.lineCount * game.menuScreen.rowHeight >> 1);
                if (y < 0) {
                    y = 4;
                }
                int row = (game.bottomY - y - 4) / game.menuScreen.rowHeight;
                game.menuScreen.drawBar(graphics, game.menuScreen.lineCount, row, game.menuScreen.scrollPos, game.screenWidth, y, game.bottomY - y - 4);
                game.menuScreen.drawWrappedText(graphics, COLOR_WHITE, y, game.menuScreen.scrollPos, game.menuScreen.rowHeight, row, true);
                game.setCommandSlots(graphics, MainCanvas.CMD_OK, -1);
                break;
            }
            case 2:
                drawMushrooms(graphics);
                drawSegments(graphics);
                drawActors(graphics);
                graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                drawHud(graphics);
                break;
            case 3:
                drawMushrooms(graphics);
                drawSegments(graphics);
                drawPlayer(graphics);
                drawActors(graphics);
                drawHud(graphics);
                break;
            default:
                break;
        }
        if (gameState != 1) {
            game.setCommandSlots(null, MainCanvas.CMD_PAUSE, -1);
        }
    }

    /**
     * Releases one chain every 500 ms until waveCountdown reaches 0. The first spawn is the
     * level's long chain at the top centre with a random direction; after that, even counts send a
     * single head in from the right edge moving left and odd counts one from the left moving
     * right. waveDelayTimer starts at 0, so the first chain appears on the first update of a
     * level.
     */
    private final void spawnWave() {
        if (waveCountdown == 0) return;
        if ((waveDelayTimer -= FRAME_STEP) <= 0) {
            if (waveCountdown == waveTotal) {
                byte segmentLength = waveTable[level * 2];
                int startCol = cols >> ACTOR_FLAG_ONE;
                spawnSegment(segmentLength, startCol, 0, MainCanvas.randomInt(2) == 0 ? (byte)2 : (byte)0);
            } else if (waveCountdown % 2 == 0) {
                spawnSegment(0, cols - 1, 0, (byte)2);
            } else {
                spawnSegment(0, 0, 0, (byte)0);
            }
            waveCountdown--;
            waveDelayTimer = WAVE_DELAY;
        }
    }

    /**
     * At most 4 shots exist at once; a new one starts 3 pixels into the 8-pixel player, which
     * centres the 2-pixel shot, and 8 pixels above it.
     */
    private final void fireShot() {
        if (activeShotCount >= 4) return;
        int index = -1;
        for (int i = 3; i >= 0; i--) {
            if (shots[i].free) {
                index = i;
                break;
            }
        }
        if (index == -1) return;
        shots[index].x = playerX + 3;
        shots[index].y = playerY - 8;
        shots[index].free = false;
        activeShotCount++;
        game.soundPlayer.play(SoundPlayer.centipedeFire, 128, 1);
    }

    /**
     * For each live actor, first runs its animation timer, which also removes a score popup once
     * its time runs out, then, in play only, moves it when moveTimer runs out and tests it against
     * the player.
     */
    private final void moveActors() {
        for (int i = 5; i >= 0; i--) {
            if ((actors[i].flags & ACTOR_FREE) != 0) continue;
            if (actors[i].animDelay >= 0) {
                actors[i].animTimer -= FRAME_STEP;
                if (actors[i].animTimer <= 0) {
                    if (actors[i].kind == SCORE_POPUP) {
                        actors[i].flags |=  ACTOR_FREE;
                        activeActorCount--;
                        continue;
                    }
                    // Frames cycle 0 to frameCount - 1.
                    if (++actors[i].frame >= actors[i].frameCount) {
                        actors[i].frame = 0;
                    }
                    actors[i].animTimer = actors[i].animDelay;
                }
            }
            if (actors[i].kind == SCORE_POPUP) continue;
            if (gameState == 0 && actors[i].moveDelay >= 0) {
                // Not due yet; the timer is reloaded from moveDelay, so a flea sped up by a hit
                // moves every update from then on.
                if ((actors[i].moveTimer -= FRAME_STEP) > lastWaveLevel) continue;
                actors[i].moveTimer = actors[i].moveDelay;
                int hitWidth;
                int hitHeight;
                switch (actors[i].kind) {
                    case SPIDER_LEFTWARD:
                    case SPIDER_RIGHTWARD: {
                        hitWidth = 16;
                        hitHeight = 8;
                        // 4: up, 8: down, 16: sideways and up, 32: sideways and down
                        int direction = actors[i].flags & FLAG_MASK_SIXTY;
                        if (direction == 16 || direction == 32) {
                            if (actors[i].kind == SPIDER_LEFTWARD) {
                                // Spiders move 2 pixels per step, or 4 above level 7; the vertical
                                // band is the lower half of the screen.
                                actors[i].x -= level > 7 ? 4 : 2;
                            } else {
                                actors[i].x += level > 7 ? 4 : 2;
                            }
                        }
                        if (direction == 8 || direction == 32) {
                            actors[i].y += level > 7 ? 4 : 2;
                            // Going down turns at 8 pixels above the bottom or with a 1 in 10
                            // chance per step; the new direction is up, sideways-up, or a sideways
                            // choice based on which half the spider is in.
                            if (actors[i].y >= game.screenHeight - 8 || MainCanvas.randomInt(LIMIT_TEN) == 0) {
                                actors[i].flags &= ~FLAG_MASK_SIXTY;
                                switch (MainCanvas.randomInt(3)) {
                                    case 0:
                                        actors[i].flags |= 4;
                                        break;
                                    case 1:
                                        actors[i].flags |= 0x10;
                                        break;
                                    case 2:
                                        if (actors[i].y > game.screenHeight >> 1) {
                                            actors[i].flags |= 0x10;
                                        } else {
                                            actors[i].flags |= 0x20;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (direction == 4 || direction == 16) {
                            actors[i].y -= level > 7 ? 4 : 2;
                            // Going up turns at the screen's middle or with a 1 in 10 chance.
                            if (actors[i].y <= game.screenHeight >> 1 || MainCanvas.randomInt(LIMIT_TEN) == 0) {
                                actors[i].flags &= ~FLAG_MASK_SIXTY;
                                switch (MainCanvas.randomInt(3)) {
                                    case 0:
                                        actors[i].flags |= 8;
                                        break;
                                    case 1:
                                        actors[i].flags |= 0x20;
                                        break;
                                    case 2:
                                        if (actors[i].y > game.screenHeight >> 1) {
                                            actors[i].flags |= 0x20;
                                        } else {
                                            actors[i].flags |= 0x10;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // A spider is removed once fully past either edge; its counter and timer
                        // are reset so another can come.
                        if (actors[i].x < -16 || actors[i].x > game.screenWidth) {
                            actors[i].flags |=  ACTOR_FREE;
                            activeActorCount--;
                            spiderCount--;
                            resetSpiderTimer();
                            break;
                        }
                        // A spider clears whatever mushroom lies under its centre.
                        int col = (actors[i].x + 8 - offsetX) / CELL_SIZE;
                        int row = (actors[i].y + 4) / CELL_SIZE;
                        if (col >= 0 && row >= 0 && col < cols && row < rows && grid[col][row] != -1) {
                            grid[col][row] = -1;
                            if (row >= playerMidRow) {
                                mushroomsInPlayerZone--;
                            }
                        }
                        break;
                    }
                    case FLEA: {
                        hitWidth = 8;
                        hitHeight = 8;
                        actors[i].y += level > 7 ? 8 : 4;
                        // A falling flea may leave a mushroom, with a 1 in 6 chance, only while
                        // its top is within the first 5 pixels of a cell, and never in the last
                        // row.
                        if (actors[i].y % CELL_SIZE <= 4) {
                            int col = (actors[i].x - offsetX) / CELL_SIZE;
                            int row = actors[i].y / CELL_SIZE;
                            if (col >= 0 && row >= 0 && col < cols && row < rows - 1 && grid[col][row] == -1 && MainCanvas.randomInt(6) == 0) {
                                grid[col][row] = MUSHROOM;
                                if (row >= playerMidRow) {
                                    mushroomsInPlayerZone++;
                                }
                            }
                        }
                        if (actors[i].y > game.screenHeight) {
                            actors[i].flags |=  ACTOR_FREE;
                            activeActorCount--;
                            fleaCount--;
                            resetFleaTimer();
                        }
                        break;
                    }
                    case SCORPION: {
                        hitWidth = 16;
                        hitHeight = 8;
                        // Scorpions move right 4 pixels per step, or 8 above level 7, poisoning
                        // any plain mushroom under their centre by adding POISON_OFFSET (15 to 19
                        // and so on).
                        actors[i].x += level > 7 ? 8 : 4;
                        if (actors[i].x > game.screenWidth) {
                            actors[i].flags |=  ACTOR_FREE;
                            activeActorCount--;
                            scorpionCount--;
                            resetScorpionTimer();
                            break;
                        }
                        int col = (actors[i].x + 8 - offsetX) / CELL_SIZE;
                        int row = (actors[i].y + 4) / CELL_SIZE;
                        if (col < 0 || row < 0 || col >= cols || row >= rows) break;
                        switch (grid[col][row]) {
                            case MUSHROOM:
                            case MUSHROOM_HIT_ONCE:
                            case MUSHROOM_HIT_TWICE:
                            case MUSHROOM_HIT_THRICE:
                                grid[col][row] += POISON_OFFSET;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        hitWidth = -1;
                        hitHeight = -1;
                        break;
                }
                if (hitWidth == -1) continue;
                // Box test: the actor touches the player when they overlap horizontally within
                // hitWidth to the left and 8 to the right, and vertically within hitHeight above
                // and 10 below.
                if (actors[i].x - playerX >= -hitWidth && actors[i].x - playerX <= 8 && actors[i].y - playerY >= -hitHeight && actors[i].y - playerY <= LIFE_COUNT + ACTOR_FLAG_ONE) {
                    collided = true;
                    return;
                }
            }
        }
    }
}
