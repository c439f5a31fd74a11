import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CentipedeCanvas {
    public static final byte DIR_LEFT = 0;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_DOWN = 2;
    public static final byte DIR_UP = 3;
    public static byte gameState;
    private static boolean collided = false;
    public static int pauseTimer;
    public static int stepTimer;
    private static final short NO_SEGMENT = -32768;
    private static final int COLOR_DARK_RED = 12398641;
    private static final int COLOR_RED = 12398641;
    private static final int COLOR_WHITE = 16777215;
    private static final int COLOR_GREEN = 3194161;
    private static final int COLOR_YELLOW = 16754225;
    public static final byte TILE_SIZE = 16;
    private static final byte LIFE_COUNT = 9;
    public static final byte MOVE_UP_FLAG = 4;
    public static final byte MOVE_RIGHT_FLAG = 6;
    private static final byte ACTOR_FLAG_ONE = 1;
    private static final byte ACTOR_FLAG_TWO = 1;
    private static final byte ACTOR_FLAG_THREE = 1;
    private static final int SPAWN_DELAY_A = 134;
    private static final int COLOR_BLUE = 134;
    private static final int SPAWN_DELAY_B = 134;
    private static final int SPAWN_DELAY_C = 134;
    private static final int FRAME_STEP = 67;
    private static final int SPAWN_DELAY_D = 134;
    private static final int SPAWN_DELAY_E = 134;
    private static final int SPAWN_DELAY_F = 134;
    private static final int SPAWN_DELAY_G = 134;
    public static byte activeEnemies;
    public static int spiderTimer;
    public static byte fleaCount;
    public static int fleaTimer;
    public static short mushroomsInPlayerZone;
    public static byte scorpionCount;
    public static int mushroomTimer;
    public static int mushroomLimit;
    private static final byte ACTOR_FLAG_FOUR = 1;
    private static final byte newFlag = 6;
    private static final byte ACTOR_FLAG_FIVE = 2;
    private static final int SPAWN_DELAY_H = 134;
    private static long nextSpawnTime = 0;
    private static byte speedBoost = 0;
    private static final byte BIG_SPRITE_SIZE = 12;
    private static final int FRAME_STEP_ALT = 67;
    private static long nextTickTime = 0;
    private static final int TICK_MS = 1000;
    private static final byte FLAG_TWO_A = 2;
    private static final byte FLAG_FOUR_A = 4;
    private static final byte FLAG_FOUR_B = 4;
    private static final byte FLAG_FOUR_C = 4;
    private static final byte FLAG_EIGHT_A = 8;
    private static final byte FLAG_EIGHT_B = 8;
    private static final byte FLAG_ONE_B = 1;
    private static final byte FLAG_TWO_B = 2;
    private static final byte FLAG_FOUR_D = 4;
    private static final byte FLAG_EIGHT_C = 8;
    private static final byte FLAG_SIXTEEN_A = 16;
    private static final byte FLAG_THIRTYTWO_A = 32;
    private static final byte FLAG_ONE_C = 1;
    private static final byte FLAG_FOUR_E = 4;
    private static final byte FLAG_EIGHT_D = 8;
    private static final byte FLAG_SIXTEEN_B = 16;
    private static final byte FLAG_THIRTYTWO_B = 32;
    private static final byte FLAG_MASK_SIXTY = 60;
    private final int segmentStep;
    private final int segmentStepSlow;
    public static final SpriteSlot[] actors = new SpriteSlot[6];
    public static byte activeActorCount = 0;
    public static final Slot[] segmentsDeath = new Slot[4];
    public static byte activeSpiderCount = 0;
    public static final Snapshot[] segments = new Snapshot[ 16];
    public static byte activeSegmentCount = 0;
    public final MainCanvas game;
    public static int lastWaveLevel = 0;
    public static byte waveCountdown;
    public static byte waveTotal;
    public static int waveDelayTimer;
    private static final int SCORE_DELAY = 500;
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
    private static final byte ACTOR_KIND_A = 5;
    private static final byte ACTOR_KIND_B = 9;
    private static final byte ACTOR_KIND_C = 11;
    private static final byte CELL_KIND_A = 15;
    private static final byte CELL_KIND_B = 16;
    private static final byte CELL_KIND_C = 17;
    private static final byte CELL_KIND_D = 18;
    private static final byte CELL_KIND_E = 19;
    private static final byte CELL_KIND_F = 20;
    private static final byte CELL_KIND_G = 21;
    private static final byte CELL_KIND_H = 22;
    private static final byte CELL_KIND_I = 23;
    private static final byte ACTOR_KIND_D = 29;
    private static final byte ACTOR_KIND_E = 30;
    private static final byte ACTOR_KIND_F = 36;
    private static final byte ACTOR_KIND_G = 37;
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
    private static final byte[] waveTable = {8, 0, 7, 1, 6, 2, 5, 3, 4, 4, 3, 5, 2, 6, 0, 8, 7, 1, 6, 2, 5, 3, 4, 4, 3, 5, 2, 6, 0, 8};
    public static short[][] grid;
    public static int cols;
    public static int rows;
    private static int offsetX;
    private static int playerMinY;
    private static int playerMidRow;
    private static final byte CELL_SIZE = 8;
    public static Image spriteSheet;
    public static int playerX;
    public static int playerY;
    public static int bonusCol = -1;
    public static int bonusRow = -1;
    public static int bonusHits = 0;
    public static int playerActorIndex = 0;
    int frameCounter = 0;

    public CentipedeCanvas(MainCanvas game) {
        this.game = game;
        this.segmentStep = 83;
        this.segmentStepSlow = this.segmentStep << 1;
        cols = game.screenWidth / CELL_SIZE;
        rows = game.screenHeight / CELL_SIZE;
        offsetX = game.screenWidth - (cols * CELL_SIZE) >> 1;
        mushroomLimit = ((cols * rows) >> 2) * 4 / 100;
        playerMidRow = rows - (rows / 4);
        playerMinY = playerMidRow * CELL_SIZE;
        grid = new short[cols][rows];
        for (int i = 3; i >= 0; i--) {
            segmentsDeath[i] = new Slot();
            segmentsDeath[i].active = true;
        }
        activeSpiderCount = 0;
        for (int i = 5; i >= 0; i--) {
            actors[i] = new SpriteSlot();
            actors[i].slotKind = 1;
        }
        activeActorCount = 0;
        for (int i = 15; i >= 0; i--) {
            segments[i] = new Snapshot();
            segments[i].data = new short[9];
            segments[i].flags = 16;
        }
    }

    public void loadSprites() {
        try {
            spriteSheet = Image.createImage("/gfx/Centipede.png");
            if (spriteSheet == null) { }
        } catch (Exception e) { }
    }

    private final int spawnActor(byte type, int angle, int color, int x, int y, byte flags) {
        if (activeActorCount >= 6) return -1;
        int index = -1;
        for (int i = 5; i >= 0; i--) {
            if ((actors[i].slotKind & ACTOR_FLAG_FOUR) != 0) {
                index = i;
                break;
            }
        }
        if (index == -1) return -1;
        actors[index].slotKind = 0;
        actors[index].slotZ = x;
        actors[index].slotX = x;
        actors[index].slotW = y;
        actors[index].slotY = y;
        actors[index].slotFlagB = 0;
        actors[index].slotFlagA = flags;
        actors[index].slotFlagC = type;
        actors[index].slotAngle = angle;
        actors[index].slotColor = color;
        switch (type) {
            case ACTOR_KIND_A:
            case ACTOR_KIND_F:
                actors[index].slotKind |= FLAG_THIRTYTWO_A;
                break;
            default:
                break;
        }
        activeActorCount++;
        return index;
    }

    private final void spawnSegment(int length, int col, int row, byte flags) {
        if (++length < 1 || length > 9 || activeSegmentCount >= 16) return;
        int slot = -1;
        for (int i = 15; i >= 0; i--) {
            if ((segments[i].flags & FLAG_SIXTEEN_A) != 0) {
                slot = i;
                break;
            }
        }
        if (slot == -1) return;
        if (length > 9) length = 9;
        segments[slot].type = (byte)length;
        // column in the high byte, row in the low byte; negative until the part has entered the field
        for (int i = length - 1; i >= 0; i--) {
            segments[slot].data[i] = (short)(-(((col & 255) << 8) | (row & 255)));
        }
        segments[slot].flags = flags;
        if (length == ACTOR_FLAG_ONE) {
            segments[slot].count = segmentStep;
        } else {
            segments[slot].count = segmentStepSlow;
        }
        activeSegmentCount++;
    }

    private final void spawnSegmentRange(int source, int start, int end, byte flags) {
        if (source < 0 || source >= 16 || end - start <= 0) return;
        if (activeSegmentCount >= 16) return;
        if (end > segments[source].type) end = segments[source].type;
        if (start < 0) start = 0;
        int slot = -1;
        for (int i = 15; i >= 0; i--) {
            if ((segments[i].flags & FLAG_SIXTEEN_A) != 0) {
                slot = i;
                break;
            }
        }
        if (slot == -1) return;
        segments[slot].flags = flags;
        segments[slot].type = (byte)(end - start);
        if (segments[slot].type > 9) segments[slot].type = 9;
        for (int i = segments[slot].type - 1; i >= 0; i--) {
            segments[slot].data[i] = segments[source].data[start + i];
        }
        if (segments[slot].type == ACTOR_FLAG_ONE) {
            segments[slot].count = segmentStep;
        } else {
            segments[slot].count = segmentStepSlow;
        }
        activeSegmentCount++;
    }

    private final void moveSegments() {
        int minCol = (playerX - offsetX) / CELL_SIZE;
        int maxCol = (playerX + CELL_SIZE - offsetX) / CELL_SIZE;
        int minRow = playerY / CELL_SIZE;
        int maxRow = (playerY + 10) / CELL_SIZE;
        for (int i = 15; i >= 0; i--) {
            if ((segments[i].flags & FLAG_SIXTEEN_A) != 0) continue;
            segments[i].count -= FRAME_STEP;
            boolean moving;
            if (segments[i].count > 0) {
                moving = true;
            } else {
                moving = false;
                if (segments[i].type <= ACTOR_FLAG_ONE) {
                    segments[i].count = segmentStep;
                } else {
                    segments[i].count = segmentStepSlow;
                }
            }
            for (int part = segments[i].type - 1; part > 0; part--) {
                if (!moving) {
                    segments[i].data[part] = segments[i].data[part - 1];
                }
                int col = segments[i].data[part] >> 8 & 255;
                int row = segments[i].data[part] & 255;
                if (col >= minCol && col <= maxCol && row >= minRow && row <= maxRow) {
                    collided = true;
                    break;
                }
            }
            if (!moving) {
                int head = segments[i].data[0];
                if (head == -32768) continue;
                if (head < 0) head = -head;
                int col = head >> 8 & 255;
                int row = head & 255;
                if ((segments[i].flags & FLAG_FOUR_E) != 0) {
                    row++;
                    if (row >= rows || col < 0 && col >= cols && grid[col][row] != -1) {
                        if (row >= rows) {
                            segments[i].flags ^= FLAG_FOUR_E;
                            segments[i].flags |= FLAG_ONE_C;
                        }
                        if (MainCanvas.randomInt(2) == 0 && col > 0) {
                            segments[i].flags |= FLAG_TWO_B;
                            col--;
                        } else {
                            segments[i].flags &= -(FLAG_TWO_B+1);
                            col++;
                        }
                        row--;
                    }
                } else {
                    if ((segments[i].flags & FLAG_TWO_B) != 0) {
                        col--;
                    } else {
                        col++;
                    }
                    if (col < 0 || col >= cols || (row >= 0 && row < rows) && grid[col][row] != -1) {
                        if (col >= 0 && row >= 0 && col < cols && row < rows) {
                            switch (grid[col][row]) {
                                case CELL_KIND_E:
                                case CELL_KIND_F:
                                case CELL_KIND_G:
                                    segments[i].flags |= FLAG_FOUR_E;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ((segments[i].flags & FLAG_ONE_C) != 0) {
                            row--;
                            if (row < playerMidRow) {
                                row += 2;
                                segments[i].flags ^= FLAG_ONE_C;
                            }
                        } else {
                            row++;
                            if (row >= rows) {
                                row -= 2;
                                segments[i].flags ^= FLAG_ONE_C;
                                if (col < 0 || col >= cols) {
                                    if (MainCanvas.randomInt(2) == 0) {
                                        spawnSegment(0, 0, playerMidRow, (byte)0);
                                    } else {
                                        spawnSegment(0, cols - 1, playerMidRow, (byte)2);
                                    }
                                }
                            }
                        }
                        if ((segments[i].flags & FLAG_TWO_B) != 0) {
                            col++;
                        } else {
                            col--;
                        }
                        segments[i].flags ^= FLAG_TWO_B;
                    }
                }
                segments[i].data[0] = (short)(((col & 255) << 8) | (row & 255));
                if (col >= minCol && col <= maxCol && row >= minRow && row <= maxRow) {
                    collided = true;
                    return;
                }
            }
        }
    }

    private final void resetLevel(int startLevel) {
        level = startLevel;
        nextSpawnTime = 0;
        speedBoost = 0;
        waveCountdown = (byte)(waveTable[(level * 2) + 1] + 1);
        waveTotal = waveCountdown;
        waveDelayTimer = 0;
        for (int i = 15; i >= 0; i--) {
            segments[i].flags = FLAG_SIXTEEN_A;
        }
        activeSegmentCount = 0;
        for (int i = 3; i >= 0; i--) {
            segmentsDeath[i].active = true;
        }
        activeSpiderCount = 0;
        for (int i = 5; i >= 0; i--) {
            actors[i].slotKind = 1;
        }
        activeActorCount = 0;
        lastWaveLevel = 0;
        activeEnemies = 0;
        fleaCount = 0;
        scorpionCount = 0;
        resetSpiderTimer();
        resetFleaTimer();
        resetMushroomTimer();
        collided = false;
        gameState = 0;
    }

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
        int count = (((cols * rows) * 6) / 100);
        while (count >= 0) {
            int col = MainCanvas.randomInt(cols);
            int row = MainCanvas.randomInt(rows - 2);
            if (grid[col][row] != -1) continue;
            grid[col][row] = CELL_KIND_A;
            if (row >= playerMidRow) {
                mushroomsInPlayerZone++;
            }
            count--;
        }
        playerX = game.screenWidth >> 1;
        playerY = game.screenHeight - (game.screenHeight >> 3);
    }

    public void resetTimers() {
        nextSpawnTime = 0;
        speedBoost = 0;
    }

    private final void updateActors() {
        if (activeSpiderCount == 0) return;
        long now = System.currentTimeMillis();
        if (now > nextTickTime) {
            nextTickTime = now + FRAME_STEP;
            for (int s = 3; s >= 0; s--) {
                if (segmentsDeath[s].active) continue;
                int deathY = segmentsDeath[s].count - BIG_SPRITE_SIZE;
                if (segmentsDeath[s].count <= -8) {
                    segmentsDeath[s].active = true;
                    activeSpiderCount--;
                    continue;
                }
                int hitActor = -1;
                int hitKind = -1;
                int hitRow = -1;
                int hitCol = -1;
                int hitBottom = 0;
                int colLo = (segmentsDeath[s].index - offsetX) / CELL_SIZE;
                int colHi = ((segmentsDeath[s].index + 2) - offsetX) / CELL_SIZE;
                int rowLo = deathY / CELL_SIZE;
                int rowHi = (segmentsDeath[s].count + 8) / CELL_SIZE;
                boolean found = false;
                for (int row = rowLo; !found && row <= rowHi; row++) {
                    for (int col = colLo; !found && col <= colHi; col++) {
                        if (col >= 0 && row >= 0 && col < cols && row < rows && grid[col][row] != -1) {
                            hitCol = col;
                            hitRow = row;
                            hitBottom = (row + 1) * CELL_SIZE;
                            hitKind = grid[hitCol][hitRow];
                            continue;
                        }
                        for (int segIndex = 15; !found && segIndex >= 0; segIndex--) {
                            if ((segments[segIndex].flags & FLAG_SIXTEEN_A) != 0) continue;
                            for (int partIndex = segments[segIndex].type - 1; !found && partIndex >= 0; partIndex--) {
                                if (col != (segments[segIndex].data[partIndex] >> 8 & 0xFF) || row != (segments[segIndex].data[partIndex] & 0xFF)) continue;
                                hitCol = -1;
                                hitRow = -1;
                                hitBottom = (row + 1) * CELL_SIZE;
                                segments[segIndex].flags |= FLAG_THIRTYTWO_A;
                                segments[segIndex].data[partIndex] = NO_SEGMENT;
                                if (col >= 0 && row >= 0 && col < cols && row < rows) {
                                    grid[col][row] = CELL_KIND_A;
                                }
                                if (partIndex == 0) {
                                    score += 100;
                                } else {
                                    score += 10;
                                }
                                segmentsDeath[s].active = true;
                                activeSpiderCount--;
                                found = true;
                            }
                        }
                    }
                }
                if (found) continue;
                for (int actorIdx = 5; actorIdx >= 0; actorIdx--) {
                    if ((actors[actorIdx].slotKind & ACTOR_FLAG_FOUR) != 0) continue;
                    int rangeX;
                    int rangeY;
                    switch (actors[actorIdx].slotFlagC) {
                        case ACTOR_KIND_A:
                        case ACTOR_KIND_F:
                            rangeX = 16;
                            rangeY = 8;
                            break;
                        case ACTOR_KIND_B:
                            rangeX = 8;
                            rangeY = 8;
                            break;
                        case ACTOR_KIND_C:
                            rangeX = 16;
                            rangeY = 8;
                            break;
                        default:
                            rangeX = -1;
                            rangeY = -1;
                            break;
                    }
                    if (rangeX == -1) continue;
                    if (actors[actorIdx].slotAngle - segmentsDeath[s].index >= -rangeX && actors[actorIdx].slotAngle - segmentsDeath[s].index <= 2 && actors[actorIdx].slotColor - deathY >= -rangeY && actors[actorIdx].slotColor - deathY <= segmentsDeath[s].count - deathY + 8 && actors[actorIdx].slotColor + 8 > hitBottom) {
                        hitBottom = actors[actorIdx].slotColor + 8;
                        hitKind = actors[actorIdx].slotFlagC;
                        hitActor = actorIdx;
                    }
                }
                switch (hitKind) {
                    case ACTOR_KIND_A:
                    case ACTOR_KIND_F: {
                        if (hitActor == -1) break;
                        int rowsFromBottom = (playerY - actors[hitActor].slotColor) / CELL_SIZE;
                        int points;
                        if (rowsFromBottom <= 2) {
                            points = 900;
                        } else if (rowsFromBottom <= 4) {
                            points = 600;
                        } else {
                            points = 300;
                        }
                        score += points;
                        actors[hitActor].slotFlagC = ACTOR_KIND_G;
                        actors[hitActor].slotY = points;
                        actors[hitActor].slotX = 1000;
                        int textWidth = (MainCanvas.intToString(points).length() + ACTOR_FLAG_ONE) * game.digitWidth - 1;
                        int digitH = game.digitHeight;
                        actors[hitActor].slotAngle += (16 - textWidth) >> 1;
                        actors[hitActor].slotColor += (8 - digitH) >> 1;
                        if (actors[hitActor].slotAngle < 0) {
                            actors[hitActor].slotAngle = 0;
                        } else if (actors[hitActor].slotAngle > game.screenWidth - textWidth) {
                            actors[hitActor].slotAngle = game.screenWidth - textWidth;
                        }
                        if (actors[hitActor].slotColor < 0) {
                            actors[hitActor].slotColor = 0;
                        } else if (actors[hitActor].slotColor > game.screenHeight - digitH) {
                            actors[hitActor].slotColor = game.screenHeight - digitH;
                        }
                        segmentsDeath[s].active = true;
                        activeSpiderCount--;
                        activeEnemies--;
                        resetSpiderTimer();
                        break;
                    }
                    case (ACTOR_KIND_B):
                        if (hitActor == -1) break;
                        if (actors[hitActor].slotW == 134) {
                            actors[hitActor].slotW = FRAME_STEP;
                        } else {
                            score += 200;
                            actors[hitActor].slotKind |=  ACTOR_FLAG_FOUR;
                            activeActorCount--;
                            fleaCount--;
                            resetFleaTimer();
                        }
                        segmentsDeath[s].active = true;
                        activeSpiderCount--;
                        break;
                    case ACTOR_KIND_C: {
                        if (hitActor == -1) break;
                        score += 1000;
                        int col = (actors[hitActor].slotAngle + 8 - offsetX) / CELL_SIZE;
                        int row = (actors[hitActor].slotColor + 4) / CELL_SIZE;
                        if (row >= 0 && row < rows) {
                            for (int cellCol = Math.min(cols - 1, col); cellCol >= 0; cellCol--) {
                                switch (grid[cellCol][row]) {
                                    case CELL_KIND_E:
                                    case CELL_KIND_F:
                                    case CELL_KIND_G:
                                        grid[cellCol][row] -= FLAG_FOUR_C;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            actors[hitActor].slotKind |=  ACTOR_FLAG_FOUR;
                            activeActorCount--;
                            segmentsDeath[s].active = true;
                            activeSpiderCount--;
                            scorpionCount--;
                            resetMushroomTimer();
                        }
                        break;
                    }
                    case CELL_KIND_A:
                    case CELL_KIND_B:
                    case CELL_KIND_C:
                    case CELL_KIND_E:
                    case CELL_KIND_F:
                    case CELL_KIND_G:
                        if (hitCol >= 0 && hitRow >= 0 && hitCol < cols && hitRow < rows) {
                            grid[hitCol][hitRow]++;
                        }
                        segmentsDeath[s].active = true;
                        activeSpiderCount--;
                        break;
                    case (CELL_KIND_D):
                    case CELL_KIND_H:
                        if (hitCol >= 0 && hitRow >= 0 && hitCol < cols && hitRow < rows) {
                            grid[hitCol][hitRow] = -1;
                        }
                        score++;
                        segmentsDeath[s].active = true;
                        activeSpiderCount--;
                        if (hitRow >= playerMidRow) {
                            mushroomsInPlayerZone--;
                        }
                        break;
                    default:
                        break;
                }
                segmentsDeath[s].count = deathY;
            }
        }
    }

    private final void splitSegments() {
        for (int i = 15; i >= 0; i--) {
            if ((segments[i].flags & FLAG_SIXTEEN_A) != 0 || (segments[i].flags & FLAG_THIRTYTWO_A) == 0) continue;
            if (segments[i].type != ACTOR_FLAG_ONE) {
                int cursor = 0;
                boolean split = false;
                do {
                    int beginGood = -1;
                    for (; cursor < segments[i].type; cursor++) {
                        if (segments[i].data[cursor] != NO_SEGMENT) {
                            beginGood = cursor;
                            break;
                        }
                    }
                    if (beginGood == -1) {
                        split = true;
                        break;
                    }
                    int endGap;
                    while (true) {
                        if (cursor >= segments[i].type) {
                            endGap = segments[i].type;
                            break;
                        }
                        if (segments[i].data[cursor] == NO_SEGMENT) {
                            endGap = cursor;
                            break;
                        }
                        cursor++;
                    }
                    if (beginGood != -1) {
                        split = true;
                        spawnSegmentRange(i, beginGood, endGap, (byte)(segments[i].flags & ~(FLAG_SIXTEEN_A | FLAG_THIRTYTWO_A)));
                    }
                } while (cursor < segments[i].type);
                if (split) {
                    segments[i].flags |= FLAG_SIXTEEN_A;
                    activeSegmentCount--;
                }
                segments[i].flags &= -(FLAG_THIRTYTWO_A+1);
            } else {
                segments[i].flags |= FLAG_SIXTEEN_A;
                segments[i].type = 0;
                activeSegmentCount--;
            }
        }
    }

    private final void spawnEnemies() {
        spiderTimer -= FRAME_STEP;
        fleaTimer -= FRAME_STEP;
        mushroomTimer -= FRAME_STEP;
        if (activeActorCount < 6 && activeEnemies < 1 && spiderTimer <= 0) {
            int spawned;
            if (MainCanvas.randomInt(2) == 0) {
                spawned = spawnActor(ACTOR_KIND_F, -16, playerMinY - 8, SPAWN_DELAY_A, SPAWN_DELAY_E, (byte)2);
            } else {
                spawned = spawnActor(ACTOR_KIND_A, game.screenWidth, playerMinY - 8, SPAWN_DELAY_A, SPAWN_DELAY_E, (byte)2);
            }
            if (spawned == -1) return;
            activeEnemies++;
            resetSpiderTimer();
            game.soundPlayer.play(SoundPlayer.enemyAppears, 128, 1);
            return;
        }
        if (mushroomsInPlayerZone < mushroomLimit && activeActorCount < 6 && fleaCount < 1 && fleaTimer <= 0) {
            if (spawnActor(ACTOR_KIND_B, MainCanvas.randomInt(cols) * CELL_SIZE + offsetX, -8, SPAWN_DELAY_A, SPAWN_DELAY_E, (byte)2) == -1) return;
            fleaCount++;
            resetFleaTimer();
            game.soundPlayer.play(SoundPlayer.enemyAppears, 128, 1);
            return;
        }
        if (level >= 3) {
            if (MainCanvas.randomInt(LIMIT_TEN) == 0 && activeActorCount < 6 && scorpionCount < 1 && mushroomTimer <= 0) {
                if (spawnActor(ACTOR_KIND_C, -16, MainCanvas.randomInt(playerMidRow) * CELL_SIZE, SPAWN_DELAY_A, SPAWN_DELAY_E, (byte)2) == -1) return;
                scorpionCount++;
                resetMushroomTimer();
                game.soundPlayer.play(SoundPlayer.enemyAppears, 128, 1);
            }
        }
    }

    private final void resetMushroomTimer() {
        mushroomTimer = (8 + MainCanvas.randomInt(4)) * TICK_MS;
    }

    private final void resetSpiderTimer() {
        spiderTimer = (4 + MainCanvas.randomInt(4)) * TICK_MS;
    }

    private final void resetFleaTimer() {
        fleaTimer = (8 + MainCanvas.randomInt(4)) * TICK_MS;
    }

    private final void updateGame() {
        if (speedBoost > 0) {
            long now = System.currentTimeMillis();
            if (now > nextSpawnTime) {
                speedBoost += ACTOR_FLAG_FIVE;
                if (speedBoost > MOVE_RIGHT_FLAG) {
                    speedBoost = MOVE_RIGHT_FLAG;
                }
                nextSpawnTime = now + SPAWN_DELAY_H;
            }
        } else {
            nextSpawnTime = 0;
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
            if (spawnActor(ACTOR_KIND_E, playerX - 2, playerY - 3, SPAWN_DELAY_A, 0, (byte)(MOVE_RIGHT_FLAG >> ACTOR_FLAG_FOUR)) == -1) {
                pauseTimer = 0;
            } else {
                pauseTimer = 1400;
            }
            return;
        }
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
            game.fireKeyPressed = false;
            spawnSpider();
        }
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

    private final void restartGame() {
        if (game.softLeftPressed) {
            game.softLeftPressed = false;
            game.menuScreen.clearWrappedText();
            gameState = 0;
            resetLevel(0);
        }
    }

    private final void updateGameOver() {
        if ((pauseTimer -= FRAME_STEP) <= 0) {
            gameState = 2;
            stepTimer = 0;
            for (int i = 5; i >= 0; i--) {
                actors[i].slotKind = 1;
            }
            activeActorCount = 0;
            playerActorIndex = spawnActor(CELL_KIND_I, -BIG_SPRITE_SIZE, -BIG_SPRITE_SIZE, SPAWN_DELAY_A, 0, (byte)(MOVE_RIGHT_FLAG >> ACTOR_FLAG_FOUR));
        } else {
            moveActors();
        }
    }

    private final void updateBonus() {
        if ((stepTimer -= FRAME_STEP) > 0) return;
        stepTimer = 20;
        if (playerActorIndex < 0 || playerActorIndex >= 6 || actors[playerActorIndex].slotFlagC != CELL_KIND_I) return;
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
                    case CELL_KIND_A:
                    case CELL_KIND_B:
                    case CELL_KIND_C:
                    case CELL_KIND_D:
                    case CELL_KIND_E:
                    case CELL_KIND_F:
                    case CELL_KIND_G:
                    case CELL_KIND_H:
                        game.soundPlayer.play(SoundPlayer.mushroomRestored, 128, 1);
                        grid[bonusCol][bonusRow] = CELL_KIND_A;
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
        if (finished) {
            bonusRow = -1;
            bonusCol = -1;
            int idx = -1;
            for (int i = 5; i >= 0; i--) {
                if (actors[i].slotFlagC == CELL_KIND_I) {
                    idx = i;
                    break;
                }
            }
            if (idx != -1) {
                actors[idx].slotKind |=  ACTOR_FLAG_FOUR;
                activeActorCount--;
            }
            if (lives <= 0) {
                game.softLeftPressed = false;
                game.softRightPressed = false;
                game.gameInProgress[1] = false;
                game.menuScreen.enterOptions();
                if (score > game.menuScreen.hiscoreScores[1][9]) {
                    game.menuScreen.state = 12;
                }
            } else {
                resetLevel(level);
            }
            return;
        }
        if (playerActorIndex >= 0 && playerActorIndex < 6) {
            actors[playerActorIndex].slotAngle = offsetX + bonusCol * CELL_SIZE - 2;
            actors[playerActorIndex].slotColor = bonusRow * CELL_SIZE + 2;
        }
        moveActors();
    }

    public void update() {
        if (gameState != 1 && game.softLeftPressed) {
            game.softLeftPressed = false;
            game.softRightPressed = false;
            game.menuScreen.enterOptions();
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
                updateGameOver();
        }
    }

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
        if (playerX >= game.screenWidth - TILE_SIZE / 2) {
            playerX = game.screenWidth - TILE_SIZE / 2 - ACTOR_FLAG_ONE;
            game.rightPressed = false;
        }
    }

    public void drawHud(Graphics graphics) {
        game.drawNumber(graphics, score, ACTOR_FLAG_ONE, ACTOR_FLAG_ONE, 4);
        graphics.setColor(3194161);
        int remaining = lives;
        int x = game.screenWidth - ACTOR_FLAG_ONE - TILE_SIZE / 2;
        while (remaining > 0) {
            graphics.setClip(x, ACTOR_FLAG_ONE, TILE_SIZE / 2, LIFE_COUNT + ACTOR_FLAG_ONE);
            graphics.drawImage(spriteSheet, x - 104, -7, 20);
            remaining--;
            x -= 7;
        }
    }

    private final void drawMushrooms(Graphics graphics) {
        int y = 0;
        for (int row = 0; row < rows; row++) {
            int x = offsetX;
            for (int col = 0; col < cols; col++) {
                short cell = grid[col][row];
                switch (cell) {
                    case CELL_KIND_A:
                    case CELL_KIND_B:
                    case CELL_KIND_C:
                    case CELL_KIND_D:
                    case CELL_KIND_E:
                    case CELL_KIND_F:
                    case CELL_KIND_G:
                    case CELL_KIND_H:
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
            if ((segments[i].flags & FLAG_SIXTEEN_A) != 0) continue;
            for (int j = segments[i].type - 1; j > 0; j--) {
                short part = segments[i].data[j];
                if (part >= 0) {
                    int col = part >> 8 & 255;
                    int row = part & 255;
                    int x = offsetX + col * TILE_SIZE / 2;
                    int y = row * TILE_SIZE / 2;
                    graphics.setClip(x, y, TILE_SIZE / 2, TILE_SIZE / 2);
                    graphics.drawImage(spriteSheet, (x - DIR_STEP_F * TILE_SIZE) - 0, y - 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            short head = segments[i].data[0];
            if (head == -32768) continue;
            int col = head >> 8 & 255;
            int row = head & 255;
            int x = offsetX + col * TILE_SIZE / 2;
            int y = row * TILE_SIZE / 2;
            graphics.setClip(x, y, TILE_SIZE / 2, TILE_SIZE / 2);
            int frame = 0;
            if ((segments[i].flags & FLAG_FOUR_E) == 0) {
                if ((segments[i].flags & FLAG_TWO_B) != 0) {
                    frame++;
                } else {
                    frame += 3;
                }
            }
            graphics.drawImage(spriteSheet, (x - ((frame) & MASK_FIFTEEN) * (TILE_SIZE / 2)) - 0, (y - ((frame) >> 4) * (TILE_SIZE / 2)) - 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private final void drawActors(Graphics graphics) {
        for (int i = 5; i >= 0; i--) {
            if ((actors[i].slotKind & ACTOR_FLAG_FOUR) != 0) continue;
            int frame;
            switch (actors[i].slotFlagC) {
                case ACTOR_KIND_A:
                case ACTOR_KIND_F:
                    graphics.setClip(actors[i].slotAngle, actors[i].slotColor, TILE_SIZE, TILE_SIZE / 2);
                    frame = ACTOR_KIND_A + actors[i].slotFlagB * DIR_STEP_A;
                    graphics.drawImage(spriteSheet, (actors[i].slotAngle - ((frame) & MASK_FIFTEEN) * (TILE_SIZE / 2)) - 0, (actors[i].slotColor - ((frame) >> 4) * (TILE_SIZE / 2)) - 0, Graphics.TOP | Graphics.LEFT);
                    continue;
                case (ACTOR_KIND_B):
                    graphics.setClip(actors[i].slotAngle, actors[i].slotColor, TILE_SIZE / 2, TILE_SIZE / 2);
                    frame = ACTOR_KIND_B + actors[i].slotFlagB * ACTOR_FLAG_ONE;
                    graphics.drawImage(spriteSheet, (actors[i].slotAngle - ((frame) & MASK_FIFTEEN) * (TILE_SIZE / 2)) - 0, (actors[i].slotColor - ((frame) >> 4) * (TILE_SIZE / 2)) - 0, Graphics.TOP | Graphics.LEFT);
                    continue;
                case ACTOR_KIND_C:
                    graphics.setClip(actors[i].slotAngle, actors[i].slotColor, TILE_SIZE, TILE_SIZE / 2);
                    frame = ACTOR_KIND_C + actors[i].slotFlagB * DIR_STEP_A;
                    graphics.drawImage(spriteSheet, (actors[i].slotAngle - ((frame) & MASK_FIFTEEN) * (TILE_SIZE / 2)) - 0, (actors[i].slotColor - ((frame) >> 4) * (TILE_SIZE / 2)) - 0, Graphics.TOP | Graphics.LEFT);
                    continue;
                case CELL_KIND_I:
                    graphics.setClip(actors[i].slotAngle, actors[i].slotColor, SIZE_A, SIZE_B);
                    frame = CELL_KIND_I + actors[i].slotFlagB * DIR_STEP_A;
                    graphics.drawImage(spriteSheet, (actors[i].slotAngle - ((frame) & MASK_FIFTEEN) * (TILE_SIZE / 2)) - 0, (actors[i].slotColor - ((frame) >> 4) * (TILE_SIZE / 2)) - 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case ACTOR_KIND_E:
                    break;
                case ACTOR_KIND_G:
                    graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                    graphics.setColor(COLOR_YELLOW);
                    game.drawNumber(graphics, actors[i].slotY, actors[i].slotAngle, actors[i].slotColor, 4);
                    continue;
                default:
                    continue;
            }
            // the sweeper and the explosion are also drawn from a 12x16 cell
            graphics.setClip(actors[i].slotAngle, actors[i].slotColor, BIG_SPRITE_SIZE, SIZE_D);
            frame = actors[i].slotFlagC + actors[i].slotFlagB * DIR_STEP_A;
            graphics.drawImage(spriteSheet, (actors[i].slotAngle - ((frame) & MASK_FIFTEEN) * (TILE_SIZE / 2)) - 0, (actors[i].slotColor - ((frame) >> 4) * (TILE_SIZE / 2)) - 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private final void drawPlayer(Graphics graphics) {
        graphics.setClip(playerX, playerY, TILE_SIZE / 2, LIFE_COUNT + ACTOR_FLAG_ONE);
        graphics.drawImage(spriteSheet, playerX - 104, playerY - (TILE_SIZE / 2), Graphics.TOP | Graphics.LEFT);
    }

    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
        graphics.setColor(Graphics.TOP ^ Graphics.TOP);
        graphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
        switch (gameState) {
            case 0:
                drawMushrooms(graphics);
                drawSegments(graphics);
                drawActors(graphics);
                graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                for (int i = 3; i >= 0; i--) {
                    if (!segmentsDeath[i].active) {
                        graphics.setColor(COLOR_RED);
                        graphics.fillRect(segmentsDeath[i].index, segmentsDeath[i].count, 2, TILE_SIZE / 2);
                    }
                }
                drawPlayer(graphics);
                drawHud(graphics);
                break;
            case 1: {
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
            waveDelayTimer = SCORE_DELAY;
        }
    }

    private final void spawnSpider() {
        if (activeSpiderCount >= 4) return;
        int index = -1;
        for (int i = 3; i >= 0; i--) {
            if (segmentsDeath[i].active) {
                index = i;
                break;
            }
        }
        if (index == -1) return;
        segmentsDeath[index].index = playerX + 3;
        segmentsDeath[index].count = playerY - 8;
        segmentsDeath[index].active = false;
        activeSpiderCount++;
        game.soundPlayer.play(SoundPlayer.centipedeFire, 128, 1);
    }

    private final void moveActors() {
        for (int i = 5; i >= 0; i--) {
            if ((actors[i].slotKind & ACTOR_FLAG_FOUR) != 0) continue;
            if (actors[i].slotZ >= 0) {
                actors[i].slotX -= FRAME_STEP;
                if (actors[i].slotX <= 0) {
                    if (actors[i].slotFlagC == ACTOR_KIND_G) {
                        actors[i].slotKind |=  ACTOR_FLAG_FOUR;
                        activeActorCount--;
                        continue;
                    }
                    if (++actors[i].slotFlagB >= actors[i].slotFlagA) {
                        actors[i].slotFlagB = 0;
                    }
                    actors[i].slotX = actors[i].slotZ;
                }
            }
            if (actors[i].slotFlagC == ACTOR_KIND_G) continue;
            if (gameState == 0 && actors[i].slotW >= 0) {
                if ((actors[i].slotY -= FRAME_STEP) > lastWaveLevel) continue;
                actors[i].slotY = actors[i].slotW;
                int hitWidth;
                int hitHeight;
                switch (actors[i].slotFlagC) {
                    case ACTOR_KIND_A:
                    case ACTOR_KIND_F: {
                        hitWidth = 16;
                        hitHeight = 8;
                        // 4: up, 8: down, 16: sideways and up, 32: sideways and down
                        int direction = actors[i].slotKind & FLAG_MASK_SIXTY;
                        if (direction == 16 || direction == 32) {
                            if (actors[i].slotFlagC == ACTOR_KIND_A) {
                                actors[i].slotAngle -= level > 7 ? 4 : 2;
                            } else {
                                actors[i].slotAngle += level > 7 ? 4 : 2;
                            }
                        }
                        if (direction == 8 || direction == 32) {
                            actors[i].slotColor += level > 7 ? 4 : 2;
                            if (actors[i].slotColor >= game.screenHeight - 8 || MainCanvas.randomInt(LIMIT_TEN) == 0) {
                                actors[i].slotKind &= ~FLAG_MASK_SIXTY;
                                switch (MainCanvas.randomInt(3)) {
                                    case 0:
                                        actors[i].slotKind |= 4;
                                        break;
                                    case 1:
                                        actors[i].slotKind |= 0x10;
                                        break;
                                    case 2:
                                        if (actors[i].slotColor > game.screenHeight >> 1) {
                                            actors[i].slotKind |= 0x10;
                                        } else {
                                            actors[i].slotKind |= 0x20;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (direction == 4 || direction == 16) {
                            actors[i].slotColor -= level > 7 ? 4 : 2;
                            if (actors[i].slotColor <= game.screenHeight >> 1 || MainCanvas.randomInt(LIMIT_TEN) == 0) {
                                actors[i].slotKind &= ~FLAG_MASK_SIXTY;
                                switch (MainCanvas.randomInt(3)) {
                                    case 0:
                                        actors[i].slotKind |= 8;
                                        break;
                                    case 1:
                                        actors[i].slotKind |= 0x20;
                                        break;
                                    case 2:
                                        if (actors[i].slotColor > game.screenHeight >> 1) {
                                            actors[i].slotKind |= 0x20;
                                        } else {
                                            actors[i].slotKind |= 0x10;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if (actors[i].slotAngle < -16 || actors[i].slotAngle > game.screenWidth) {
                            actors[i].slotKind |=  ACTOR_FLAG_FOUR;
                            activeActorCount--;
                            activeEnemies--;
                            resetSpiderTimer();
                            break;
                        }
                        int col = (actors[i].slotAngle + 8 - offsetX) / CELL_SIZE;
                        int row = (actors[i].slotColor + 4) / CELL_SIZE;
                        if (col >= 0 && row >= 0 && col < cols && row < rows && grid[col][row] != -1) {
                            grid[col][row] = -1;
                            if (row >= playerMidRow) {
                                mushroomsInPlayerZone--;
                            }
                        }
                        break;
                    }
                    case (ACTOR_KIND_B): {
                        hitWidth = 8;
                        hitHeight = 8;
                        actors[i].slotColor += level > 7 ? 8 : 4;
                        if (actors[i].slotColor % CELL_SIZE <= 4) {
                            int col = (actors[i].slotAngle - offsetX) / CELL_SIZE;
                            int row = actors[i].slotColor / CELL_SIZE;
                            if (col >= 0 && row >= 0 && col < cols && row < rows - 1 && grid[col][row] == -1 && MainCanvas.randomInt(6) == 0) {
                                grid[col][row] = CELL_KIND_A;
                                if (row >= playerMidRow) {
                                    mushroomsInPlayerZone++;
                                }
                            }
                        }
                        if (actors[i].slotColor > game.screenHeight) {
                            actors[i].slotKind |=  ACTOR_FLAG_FOUR;
                            activeActorCount--;
                            fleaCount--;
                            resetFleaTimer();
                        }
                        break;
                    }
                    case (ACTOR_KIND_C): {
                        hitWidth = 16;
                        hitHeight = 8;
                        actors[i].slotAngle += level > 7 ? 8 : 4;
                        if (actors[i].slotAngle > game.screenWidth) {
                            actors[i].slotKind |=  ACTOR_FLAG_FOUR;
                            activeActorCount--;
                            scorpionCount--;
                            resetMushroomTimer();
                            break;
                        }
                        int col = (actors[i].slotAngle + 8 - offsetX) / CELL_SIZE;
                        int row = (actors[i].slotColor + 4) / CELL_SIZE;
                        if (col < 0 || row < 0 || col >= cols || row >= rows) break;
                        switch (grid[col][row]) {
                            case CELL_KIND_A:
                            case CELL_KIND_B:
                            case CELL_KIND_C:
                            case CELL_KIND_D:
                                grid[col][row] += FLAG_FOUR_C;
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
                if (actors[i].slotAngle - playerX >= -hitWidth && actors[i].slotAngle - playerX <= 8 && actors[i].slotColor - playerY >= -hitHeight && actors[i].slotColor - playerY <= LIFE_COUNT + ACTOR_FLAG_ONE) {
                    collided = true;
                    return;
                }
            }
        }
    }
}
