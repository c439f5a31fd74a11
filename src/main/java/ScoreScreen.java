import javax.microedition.lcdui.Graphics;

/**
 * Combat: the player against a computer-driven opponent, in tanks, biplanes or jets.
 * Shoot the opponent as many times as possible within the time allowed; one point a hit.
 * Side 0 is the player, side 1 the opponent; each side has one missile slot.
 */
public class ScoreScreen {
    /** Back-reference to the game model for shared services and state. */
    public final MainCanvas game;

    /**
     * The 15 levels: vehicle (0 tanks, 1 biplanes, 2 jets), arena (tanks: 0 open arena,
     * 1 simple maze, 2 complex maze; planes: 0 open sky, 4 clouds), missiles (0 straight,
     * 1 guided, 2 billiard hits) and 1 for Tank-Pong (missiles bounce off walls and barriers).
     */
    public static final int[][] LEVEL_TABLE = {
            { 0, 0, 0, 0 },
            { 0, 0, 1, 0 },
            { 0, 1, 0, 0 },
            { 0, 1, 1, 0 },
            { 0, 2, 0, 0 },
            { 0, 2, 1, 0 },
            { 0, 1, 0, 1 },
            { 0, 2, 0, 1 },
            { 0, 0, 2, 1 },
            { 0, 1, 2, 1 },
            { 1, 0, 0, 0 },
            { 1, 4, 1, 0 },
            { 2, 0, 0, 0 },
            { 2, 4, 1, 0 },
            { 2, 0, 1, 0 },
    };

    /** The level chosen in Game Options, 0..14. */
    public int levelIndex = 0;

    // Match state
    /** Time left in the match, in ms. */
    public int playerScore;
    /** Time left to show the result once the time is up, in ms. */
    public int playerBonus;
    /** Time until the opponent aims again, in ms. */
    public int playerEnergy;
    /** Time left of the opponent's turn away from a wall, in ms. */
    public int enemyCount;
    /** The level being played. */
    public int waveCount;
    /** The heading the opponent turns toward. */
    public int coinCount;
    /** Time until the opponent may fire again, in ms. */
    public int shieldTime;
    /** Vehicle of the level being played: 0 tanks, 1 biplanes, 2 jets. */
    public byte difficulty;
    /** Missiles of the level being played: 0 straight, 1 guided, 2 billiard hits. */
    public byte fireMode;
    /** Arena of the level being played: 0 open, 1 simple maze, 2 complex maze, 4 clouds. */
    public byte musicMode;
    /** 1 when missiles bounce off walls and barriers (Tank-Pong). */
    public byte controlMode;
    /** 0 while the match is played, 1 while the result is shown. */
    public byte stageCode;

    // Per side: 0 the player, 1 the opponent
    /** X position, in 1/256 pixel. */
    public int[] boardA = new int[2];
    /** Hits scored. */
    public int[] boardB = new int[2];
    /** Y position, in 1/256 pixel. */
    public int[] boardC = new int[2];
    /** Heading, 0..31 (0 up, 8 right). */
    public int[] boardD = new int[2];
    /** Speed, in 1/256 pixel a frame. */
    public int[] boardE = new int[2];
    /** Time left spinning after a hit, in ms. */
    public int[] boardF = new int[2];
    /** Spinning after a hit. */
    public boolean[] boardFlagA = new boolean[2];
    /** A plane hidden inside a cloud. */
    public boolean[] boardFlagB = new boolean[2];
    /** Turning right. */
    public boolean[] boardFlagC = new boolean[2];
    /** Stopped by a wall on the last move. */
    public boolean[] boardFlagD = new boolean[2];
    /** Turning left. */
    public boolean[] boardFlagE = new boolean[2];
    /** Driven by the computer. */
    public boolean[] boardFlagF = new boolean[2];

    // Per missile slot, one a side
    /** The missile is in flight. */
    public boolean[] enabledFlags = new boolean[2];
    /** X position, in 1/256 pixel. */
    public int[] slotScores = new int[2];
    /** Y position, in 1/256 pixel. */
    public int[] slotTimes = new int[2];
    /** Heading, 0..31. */
    public int[] slotHits = new int[2];
    /** Bounces so far. */
    public int[] slotMisses = new int[2];
    /** Life left, in ms. */
    public int[] slotBonus = new int[2];
    /** Speed, in 1/256 pixel a frame. */
    public int[] slotSpecial = new int[2];

    private static final int MATCH_TIME = 136000;
    private static final int RESULT_TIME = 3000;
    private static final int SPIN_TIME = 1000;
    private static final int RADIUS = 4;
    private static final int TANK_SPEED = 384;
    private static final int MISSILE_SPEED = 1024;
    private static final int MISSILE_LIFE = 3000;
    private static final int PONG_LIFE = 5000;
    private static final int[] MIN_SPEED = { 0, 256, 384 };
    private static final int[] MAX_SPEED = { 0, 640, 1024 };
    private static final int SPEED_STEP = 16;
    private static final int[] SIDE_COLORS = { 0xe0e040, 0x60a0ff };

    /** Walls and clouds as rectangles on a 16 by 12 grid: open, simple maze, complex maze, clouds. */
    private static final byte[][] LAYOUTS = {
            {},
            { 4, 2, 1, 3, 4, 7, 1, 3, 11, 2, 1, 3, 11, 7, 1, 3, 7, 5, 2, 2 },
            { 2, 0, 1, 3, 13, 9, 1, 3, 4, 4, 1, 4, 11, 4, 1, 4, 6, 2, 4, 1, 6, 9, 4, 1, 7, 5, 2, 2, 2, 9, 2, 1, 12, 2, 2, 1 },
            { 2, 2, 3, 2, 10, 3, 4, 2, 5, 8, 4, 2, 12, 9, 2, 2 },
    };

    /** The layouts above in pixels for this screen, set up by {@link #reset()}. */
    private int[][] rects;
    private int areaTop;
    private int areaWidth;
    private int areaHeight;

    public ScoreScreen(MainCanvas game) {
        this.game = game;
    }

    /** Scales the arenas to this screen, once after the splash screens. */
    public void reset() {
        areaTop = game.fontHeight + 2;
        areaWidth = game.screenWidth;
        areaHeight = game.screenHeight - areaTop;
        rects = new int[LAYOUTS.length][];

        for (int k = 0; k < LAYOUTS.length; k++) {
            rects[k] = new int[LAYOUTS[k].length];

            for (int i = 0; i < LAYOUTS[k].length; i += 4) {
                rects[k][i] = LAYOUTS[k][i] * areaWidth / 16;
                rects[k][i + 1] = areaTop + LAYOUTS[k][i + 1] * areaHeight / 12;
                rects[k][i + 2] = LAYOUTS[k][i + 2] * areaWidth / 16;
                rects[k][i + 3] = LAYOUTS[k][i + 3] * areaHeight / 12;
            }
        }
    }

    /** Starts a new match on level {@link #levelIndex}. */
    public void startGame() {
        game.gameInProgress[2] = true;
        waveCount = levelIndex;
        difficulty = (byte) LEVEL_TABLE[waveCount][0];
        musicMode = (byte) LEVEL_TABLE[waveCount][1];
        fireMode = (byte) LEVEL_TABLE[waveCount][2];
        controlMode = (byte) LEVEL_TABLE[waveCount][3];
        stageCode = 0;
        playerScore = MATCH_TIME;
        playerBonus = 0;
        playerEnergy = 0;
        enemyCount = 0;
        shieldTime = 1500;

        for (int s = 0; s < 2; s++) {
            boardA[s] = (s == 0 ? areaWidth * 3 / 32 : areaWidth * 29 / 32) << 8;
            boardC[s] = (areaTop + areaHeight / 2) << 8;
            boardD[s] = s == 0 ? 8 : 24;
            boardE[s] = difficulty == 0 ? 0 : (MIN_SPEED[difficulty] + MAX_SPEED[difficulty]) >> 1;
            boardB[s] = 0;
            boardF[s] = 0;
            boardFlagA[s] = false;
            boardFlagB[s] = false;
            boardFlagC[s] = false;
            boardFlagD[s] = false;
            boardFlagE[s] = false;
            boardFlagF[s] = s == 1;
            enabledFlags[s] = false;
        }

        coinCount = boardD[1];
    }

    /** Frame update: controls, movement, missiles and the clock. */
    public void update() {
        if (game.softLeftPressed) {
            game.softLeftPressed = false;
            game.softRightPressed = false;

            game.menuScreen.enterOptions();

            return;
        }

        game.repaintPending = true;

        if (stageCode == 1) {
            // Show the result, then back to the menu.
            playerBonus -= game.frameDelta;

            if (playerBonus <= 0) {
                game.gameInProgress[2] = false;

                game.menuScreen.enterOptions();

                if (boardB[0] > game.menuScreen.hiscoreScores[2][9]) {
                    game.menuScreen.state = 12;
                }
            }

            return;
        }

        readPlayer();

        if (boardFlagF[1]) {
            driveOpponent();
        }

        for (int s = 0; s < 2; s++) {
            moveSide(s);
        }

        for (int s = 0; s < 2; s++) {
            moveMissile(s);
        }

        playerScore -= game.frameDelta;

        if (playerScore <= 0) {
            playerScore = 0;
            stageCode = 1;
            playerBonus = RESULT_TIME;
        }
    }

    /** Turns the keys into the player's turn, speed and fire, as the vehicle's controls say. */
    private void readPlayer() {
        boolean faster;
        boolean slower;

        if (difficulty == 1) {
            // Biplanes: 2 rotate right, 8 rotate left, 4 slow down, 6 speed up.
            boardFlagC[0] = game.upPressed;
            boardFlagE[0] = game.downPressed;
            faster = game.rightPressed;
            slower = game.leftPressed;
        } else {
            // Tanks: 2 forward; jets: 2 speed up, 8 slow down; both turn with 4 and 6.
            boardFlagC[0] = game.rightPressed;
            boardFlagE[0] = game.leftPressed;
            faster = game.upPressed;
            slower = game.downPressed;
        }

        if (difficulty == 0) {
            boardE[0] = faster ? TANK_SPEED : 0;
        } else {
            changeSpeed(0, faster, slower);
        }

        if (game.fireKeyPressed) {
            game.fireKeyPressed = false;

            fire(0);
        }
    }

    /** Speeds a plane up or slows it down within its range. */
    private void changeSpeed(int s, boolean faster, boolean slower) {
        if (faster) {
            boardE[s] += SPEED_STEP;
        } else if (slower) {
            boardE[s] -= SPEED_STEP;
        }

        if (boardE[s] > MAX_SPEED[difficulty]) {
            boardE[s] = MAX_SPEED[difficulty];
        } else if (boardE[s] < MIN_SPEED[difficulty]) {
            boardE[s] = MIN_SPEED[difficulty];
        }
    }

    /** The computer's side: aims at the player, turns away from walls and fires when in line. */
    private void driveOpponent() {
        int ox = boardA[1] >> 8;
        int oy = boardC[1] >> 8;
        int px = boardA[0] >> 8;
        int py = boardC[0] >> 8;
        int aim = (MainCanvas.angleIndex(ox, oy, px, py) << 1) & 31;

        playerEnergy -= game.frameDelta;
        shieldTime -= game.frameDelta;

        if (enemyCount > 0) {
            enemyCount -= game.frameDelta;
        } else if (boardFlagD[1]) {
            // Blocked: turn a quarter away for a while.
            enemyCount = 800;
            coinCount = (boardD[1] + (MainCanvas.randomInt(2) == 0 ? 8 : 24)) & 31;
        } else if (playerEnergy <= 0 && !boardFlagB[0]) {
            playerEnergy = 250;
            coinCount = aim;
        }

        int diff = (coinCount - boardD[1]) & 31;
        boardFlagC[1] = diff != 0 && diff < 16;
        boardFlagE[1] = diff >= 16;

        if (difficulty == 0) {
            int far = Math.abs(px - ox) + Math.abs(py - oy);
            boardE[1] = enemyCount > 0 || far > 12 * RADIUS ? TANK_SPEED : 0;
        } else {
            changeSpeed(1, boardE[1] < (MIN_SPEED[difficulty] + MAX_SPEED[difficulty]) >> 1, false);
        }

        int off = (aim - boardD[1]) & 31;

        if (shieldTime <= 0 && (off <= 1 || off >= 31 || fireMode == 2) && !boardFlagB[0]) {
            if (fire(1)) {
                shieldTime = 1500 + MainCanvas.randomInt(1500);
            }
        }
    }

    /** Turns and moves one side: tanks stop at walls and at the other tank, planes wrap. */
    private void moveSide(int s) {
        if (boardFlagA[s]) {
            // Spinning after a hit.
            boardD[s] = (boardD[s] + 1) & 31;
            boardF[s] -= game.frameDelta;

            if (boardF[s] <= 0) {
                boardFlagA[s] = false;
            }

            if (difficulty == 0) {
                return;
            }
        } else if (boardFlagE[s]) {
            boardD[s] = (boardD[s] - 1) & 31;
        } else if (boardFlagC[s]) {
            boardD[s] = (boardD[s] + 1) & 31;
        }

        int nx = boardA[s] + ((MainCanvas.SIN_TABLE[boardD[s]] * boardE[s]) >> 8);
        int ny = boardC[s] + ((MainCanvas.COS_TABLE[boardD[s]] * boardE[s]) >> 8);

        if (difficulty == 0) {
            int o = 1 - s;
            boolean touching = Math.abs((nx >> 8) - (boardA[o] >> 8)) < 2 * RADIUS
                    && Math.abs((ny >> 8) - (boardC[o] >> 8)) < 2 * RADIUS;

            boardFlagD[s] = boardE[s] != 0 && (touching || blocked(nx >> 8, ny >> 8, RADIUS));

            if (!boardFlagD[s]) {
                boardA[s] = nx;
                boardC[s] = ny;
            }
        } else {
            boardA[s] = wrap(nx, 0, areaWidth);
            boardC[s] = wrap(ny, areaTop, areaHeight);
            boardFlagB[s] = musicMode == 4 && inRects(3, boardA[s] >> 8, boardC[s] >> 8, 0);
        }
    }

    /** Fires a side's missile if it has none in flight; returns whether it did. */
    private boolean fire(int s) {
        if (enabledFlags[s] || boardFlagA[s]) {
            return false;
        }

        int h = boardD[s];
        enabledFlags[s] = true;
        slotScores[s] = boardA[s] + MainCanvas.SIN_TABLE[h] * (RADIUS + 2);
        slotTimes[s] = boardC[s] + MainCanvas.COS_TABLE[h] * (RADIUS + 2);
        slotHits[s] = h;
        slotMisses[s] = 0;
        slotBonus[s] = controlMode == 1 ? PONG_LIFE : MISSILE_LIFE;
        slotSpecial[s] = difficulty == 0 ? MISSILE_SPEED : MISSILE_SPEED + boardE[s];

        game.soundPlayer.play(SoundPlayer.combatFire, 128, 1);

        return true;
    }

    /** Steers, moves and bounces a missile, and scores its hits. */
    private void moveMissile(int s) {
        if (!enabledFlags[s]) {
            return;
        }

        slotBonus[s] -= game.frameDelta;

        if (slotBonus[s] <= 0) {
            enabledFlags[s] = false;

            return;
        }

        // Guided missiles turn with the player's left and right keys, or with the opponent's turn.
        if (fireMode == 1) {
            if (s == 0 ? game.leftPressed : boardFlagE[s]) {
                slotHits[s] = (slotHits[s] - 1) & 31;
            } else if (s == 0 ? game.rightPressed : boardFlagC[s]) {
                slotHits[s] = (slotHits[s] + 1) & 31;
            }
        }

        int x = slotScores[s];
        int y = slotTimes[s];
        int nx = x + ((MainCanvas.SIN_TABLE[slotHits[s]] * slotSpecial[s]) >> 8);
        int ny = y + ((MainCanvas.COS_TABLE[slotHits[s]] * slotSpecial[s]) >> 8);

        if (difficulty != 0) {
            nx = wrap(nx, 0, areaWidth);
            ny = wrap(ny, areaTop, areaHeight);
        } else if (blocked(nx >> 8, ny >> 8, 1)) {
            if (controlMode != 1) {
                enabledFlags[s] = false;

                return;
            }

            // Tank-Pong: bounce off the side that was hit.
            boolean hitX = blocked(nx >> 8, y >> 8, 1);
            boolean hitY = blocked(x >> 8, ny >> 8, 1);

            if (hitX || !hitY) {
                slotHits[s] = (32 - slotHits[s]) & 31;
            }

            if (hitY || !hitX) {
                slotHits[s] = (16 - slotHits[s]) & 31;
            }

            slotMisses[s]++;
            nx = x;
            ny = y;
        }

        slotScores[s] = nx;
        slotTimes[s] = ny;

        for (int t = 0; t < 2; t++) {
            if (boardFlagA[t]
                    || Math.abs((nx >> 8) - (boardA[t] >> 8)) > RADIUS + 1
                    || Math.abs((ny >> 8) - (boardC[t] >> 8)) > RADIUS + 1) {
                continue;
            }

            if (t == s) {
                // Its own side: only a missile that came back after a bounce ends there, and scores nothing.
                if (slotMisses[s] > 0) {
                    enabledFlags[s] = false;
                }

                continue;
            }

            enabledFlags[s] = false;

            // Billiard hits score only after a bounce.
            if (fireMode != 2 || slotMisses[s] > 0) {
                boardB[s]++;
                boardFlagA[t] = true;
                boardF[t] = SPIN_TIME;
            }
        }
    }

    /** Whether a box of the given half size leaves the arena or touches a wall. */
    private boolean blocked(int x, int y, int r) {
        if (x - r < 0 || y - r < areaTop || x + r >= areaWidth || y + r >= areaTop + areaHeight) {
            return true;
        }

        return inRects(musicMode, x, y, r);
    }

    /** Whether a box of the given half size touches a rectangle of layout k. */
    private boolean inRects(int k, int x, int y, int r) {
        if (k == 4) {
            k = 3;
        }

        for (int i = 0; i < rects[k].length; i += 4) {
            if (x + r >= rects[k][i] && x - r < rects[k][i] + rects[k][i + 2]
                    && y + r >= rects[k][i + 1] && y - r < rects[k][i + 1] + rects[k][i + 3]) {
                return true;
            }
        }

        return false;
    }

    /** Wraps a 1/256 pixel coordinate into [start, start + size). */
    private static int wrap(int v, int start, int size) {
        if (v < start << 8) {
            return v + (size << 8);
        }

        if (v >= (start + size) << 8) {
            return v - (size << 8);
        }

        return v;
    }

    /** Draws the arena, both sides, the missiles, the scores and the time left. */
    public void draw(Graphics g) {
        g.setFont(game.smallFont);
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, game.screenWidth, areaTop);
        g.setColor(difficulty == 0 ? 0x6e8c2d : 0x3070c0);
        g.fillRect(0, areaTop, areaWidth, areaHeight);

        if (difficulty == 0) {
            g.setColor(0xd2a050);
            fillRects(g, musicMode);
        }

        for (int s = 0; s < 2; s++) {
            if (!boardFlagB[s]) {
                drawSide(g, s);
            }

            if (enabledFlags[s]) {
                g.setColor(SIDE_COLORS[s]);
                g.fillRect((slotScores[s] >> 8) - 1, (slotTimes[s] >> 8) - 1, 2, 2);
            }
        }

        if (musicMode == 4) {
            g.setColor(0xe0e0e0);
            fillRects(g, 3);
        }

        game.drawShadowedText(g, MainCanvas.intToString(boardB[0]), 4, 1, Graphics.TOP | Graphics.LEFT, SIDE_COLORS[0], false);
        game.drawShadowedText(g, MainCanvas.intToString(boardB[1]), game.screenWidth - 4, 1, Graphics.TOP | Graphics.RIGHT, SIDE_COLORS[1], false);

        int seconds = (playerScore + 999) / 1000;
        String time = (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
        game.drawShadowedText(g, time, game.centerX, 1, Graphics.TOP | Graphics.HCENTER, 0xffffff, false);

        if (stageCode == 1) {
            game.drawShadowedText(g, GameStrings.getString(GameStrings.GAME_OVER), game.centerX, game.centerY, Graphics.TOP | Graphics.HCENTER, 0xffffff, true);
        }

        game.setCommandSlots(null, MainCanvas.CMD_PAUSE, -1);
    }

    private void fillRects(Graphics g, int k) {
        if (k == 4) {
            k = 3;
        }

        for (int i = 0; i < rects[k].length; i += 4) {
            g.fillRect(rects[k][i], rects[k][i + 1], rects[k][i + 2], rects[k][i + 3]);
        }
    }

    /** Vector models as lines from (forward, right) to (forward, right): tank, biplane, jet. */
    private static final int[][] MODELS = {
            { -4, -4, 4, -4, 4, -4, 4, 4, 4, 4, -4, 4, -4, 4, -4, -4, 0, 0, 7, 0 },
            { -4, 0, 5, 0, 1, -5, 1, 5, -4, -2, -4, 2 },
            { 5, 0, -4, -4, -4, -4, -2, 0, -2, 0, -4, 4, -4, 4, 5, 0 },
    };

    /** Draws a side's vehicle turned to its heading. */
    private void drawSide(Graphics g, int s) {
        int[] model = MODELS[difficulty];
        int sin = MainCanvas.SIN_TABLE[boardD[s]];
        int cos = MainCanvas.COS_TABLE[boardD[s]];
        int cx = boardA[s] >> 8;
        int cy = boardC[s] >> 8;

        g.setColor(SIDE_COLORS[s]);

        for (int i = 0; i < model.length; i += 4) {
            g.drawLine(cx + ((model[i] * sin - model[i + 1] * cos) >> 8), cy + ((model[i] * cos + model[i + 1] * sin) >> 8),
                    cx + ((model[i + 2] * sin - model[i + 3] * cos) >> 8), cy + ((model[i + 2] * cos + model[i + 3] * sin) >> 8));
        }
    }
}
