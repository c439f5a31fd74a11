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
    public int timeLeft;
    /** Time left to show the result once the time is up, in ms. */
    public int resultTime;
    /** Time until the opponent aims again, in ms. */
    public int aimTimer;
    /** Time left of the opponent's turn away from a wall, in ms. */
    public int wallTurnTimer;
    /** The level being played. */
    public int playedLevel;
    /** The heading the opponent turns toward. */
    public int aimHeading;
    /** Time until the opponent may fire again, in ms. */
    public int fireTimer;
    /** Vehicle of the level being played: 0 tanks, 1 biplanes, 2 jets. */
    public byte vehicleKind;
    /** Missiles of the level being played: 0 straight, 1 guided, 2 billiard hits. */
    public byte missileKind;
    /** Arena of the level being played: 0 open, 1 simple maze, 2 complex maze, 4 clouds. */
    public byte arenaKind;
    /** 1 when missiles bounce off walls and barriers (Tank-Pong). */
    public byte tankPong;
    /** 0 while the match is played, 1 while the result is shown. */
    public byte resultShown;

    // Per side: 0 the player, 1 the opponent
    /** X position, in 1/256 pixel. */
    public int[] sideX = new int[2];
    /** Hits scored. */
    public int[] sideHits = new int[2];
    /** Y position, in 1/256 pixel. */
    public int[] sideY = new int[2];
    /** Heading, 0..31 (0 up, 8 right). */
    public int[] sideHeading = new int[2];
    /** Speed, in 1/256 pixel a frame. */
    public int[] sideSpeed = new int[2];
    /** Time left spinning after a hit, in ms. */
    public int[] spinTime = new int[2];
    /** Spinning after a hit. */
    public boolean[] isSpinning = new boolean[2];
    /** A plane hidden inside a cloud. */
    public boolean[] inCloud = new boolean[2];
    /** Turning right. */
    public boolean[] turningRight = new boolean[2];
    /** Stopped by a wall on the last move. */
    public boolean[] stopped = new boolean[2];
    /** Turning left. */
    public boolean[] turningLeft = new boolean[2];
    /** Driven by the computer. */
    public boolean[] computerDriven = new boolean[2];

    // Per missile slot, one a side
    /** The missile is in flight. */
    public boolean[] missileFlying = new boolean[2];
    /** X position, in 1/256 pixel. */
    public int[] missileX = new int[2];
    /** Y position, in 1/256 pixel. */
    public int[] missileY = new int[2];
    /** Heading, 0..31. */
    public int[] missileHeading = new int[2];
    /** Bounces so far. */
    public int[] missileBounces = new int[2];
    /** Life left, in ms. */
    public int[] missileLife = new int[2];
    /** Speed, in 1/256 pixel a frame. */
    public int[] missileSpeed = new int[2];

    /**
     * 136000 ms shows as 2:16 on the clock when the match starts.
     */
    private static final int MATCH_TIME = 136000;
    private static final int RESULT_TIME = 3000;
    private static final int SPIN_TIME = 1000;
    /**
     * Half size of a vehicle's square box in pixels. Two tanks touch when their centres are under
     * 8 pixels apart on both axes.
     */
    private static final int RADIUS = 4;
    /**
     * Tanks move 1.5 pixels a frame while driven and have no momentum.
     */
    private static final int TANK_SPEED = 384;
    private static final int MISSILE_SPEED = 1024;
    private static final int MISSILE_LIFE = 3000;
    private static final int PONG_LIFE = 5000;
    /**
     * Indexed by vehicleKind. Entry 0 is unused because tanks use TANK_SPEED. Biplanes fly at 1 to
     * 2.5 pixels a frame, jets at 1.5 to 4.
     */
    private static final int[] MIN_SPEED = { 0, 256, 384 };
    private static final int[] MAX_SPEED = { 0, 640, 1024 };
    /**
     * Change per frame while a speed key is held. A biplane takes (640 - 256) / 16 = 24 frames to
     * go from slowest to fastest.
     */
    private static final int SPEED_STEP = 16;
    /**
     * Indexed by side. Each side's vehicle, missile and score use its colour.
     */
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
    /**
     * The arena lies below the score line and spans the full screen width.
     */
    private int areaTop;
    private int areaWidth;
    private int areaHeight;

    public ScoreScreen(MainCanvas game) {
        this.game = game;
    }

    /** Scales the arenas to this screen, once after the splash screens. */
    public void reset() {
        // Leaves room above the arena for one line of text plus 2 pixels.
        areaTop = game.fontHeight + 2;
        areaWidth = game.screenWidth;
        areaHeight = game.screenHeight - areaTop;
        rects = new int[LAYOUTS.length][];

        for (int k = 0; k < LAYOUTS.length; k++) {
            rects[k] = new int[LAYOUTS[k].length];

            // Four values per rectangle: x, y, width, height, in grid cells.
            for (int i = 0; i < LAYOUTS[k].length; i += 4) {
                // Multiplies before dividing so cells do not all round to 0. On a 176 pixel wide
                // screen, column 4 starts at 4 * 176 / 16 = 44.
                rects[k][i] = LAYOUTS[k][i] * areaWidth / 16;
                rects[k][i + 1] = areaTop + LAYOUTS[k][i + 1] * areaHeight / 12;
                rects[k][i + 2] = LAYOUTS[k][i + 2] * areaWidth / 16;
                rects[k][i + 3] = LAYOUTS[k][i + 3] * areaHeight / 12;
            }
        }
    }

    /** Starts a new match on level {@link #levelIndex}. */
    public void startGame() {
        // The same index 2 is used for this game's high-score table in update().
        game.gameInProgress[2] = true;
        playedLevel = levelIndex;
        vehicleKind = (byte) LEVEL_TABLE[playedLevel][0];
        arenaKind = (byte) LEVEL_TABLE[playedLevel][1];
        missileKind = (byte) LEVEL_TABLE[playedLevel][2];
        tankPong = (byte) LEVEL_TABLE[playedLevel][3];
        resultShown = 0;
        timeLeft = MATCH_TIME;
        resultTime = 0;
        aimTimer = 0;
        wallTurnTimer = 0;
        // The opponent holds its fire for the first 1.5 s of a match.
        fireTimer = 1500;

        for (int s = 0; s < 2; s++) {
            // The sides start mirrored at 3/32 and 29/32 of the width. On a 176 pixel screen that
            // is x 16 and 159. The shift puts the value in 1/256 pixel.
            sideX[s] = (s == 0 ? areaWidth * 3 / 32 : areaWidth * 29 / 32) << 8;
            sideY[s] = (areaTop + areaHeight / 2) << 8;
            // Heading 8 faces right and 24 faces left, so the sides start facing each other.
            sideHeading[s] = s == 0 ? 8 : 24;
            // Tanks start still. Planes start halfway through their range, 448 for biplanes.
            sideSpeed[s] = vehicleKind == 0 ? 0 : (MIN_SPEED[vehicleKind] + MAX_SPEED[vehicleKind]) >> 1;
            sideHits[s] = 0;
            spinTime[s] = 0;
            isSpinning[s] = false;
            inCloud[s] = false;
            turningRight[s] = false;
            stopped[s] = false;
            turningLeft[s] = false;
            computerDriven[s] = s == 1;
            missileFlying[s] = false;
        }

        // The opponent has no turn to make on the first frame.
        aimHeading = sideHeading[1];
    }

    /** Frame update: controls, movement, missiles and the clock. */
    public void update() {
        // Both soft keys are cleared so this press does not carry into the menu. The match state
        // is left as it is.
        if (game.softLeftPressed) {
            game.softLeftPressed = false;
            game.softRightPressed = false;

            game.menuScreen.enterGameMenu();

            return;
        }

        // Repaints every frame, including while the result is shown.
        game.repaintPending = true;

        if (resultShown == 1) {
            // Show the result, then back to the menu.
            resultTime -= game.frameDelta;

            if (resultTime <= 0) {
                // Cleared before the menu opens, so the menu no longer offers this match.
                game.gameInProgress[2] = false;

                game.menuScreen.enterGameMenu();

                // Compared with the entry at index 9, and strictly greater, so a tie does not
                // qualify. The state is set after enterGameMenu() so that name entry wins over the
                // state the menu set.
                if (sideHits[0] > game.menuScreen.hiscoreScores[2][9]) {
                    game.menuScreen.state = MenuScreen.STATE_NAME_ENTRY;
                }
            }

            return;
        }

        // Order matters. Both sides steer from this frame's keys and positions, then both move,
        // then the missiles move and test hits against the new positions.
        readPlayer();

        if (computerDriven[1]) {
            driveOpponent();
        }

        for (int s = 0; s < 2; s++) {
            moveSide(s);
        }

        for (int s = 0; s < 2; s++) {
            moveMissile(s);
        }

        // The clock runs only during play. Missiles move before the time check, so a hit on the
        // last frame still counts.
        timeLeft -= game.frameDelta;

        if (timeLeft <= 0) {
            // Clamped so the clock never shows below 0:00.
            timeLeft = 0;
            resultShown = 1;
            resultTime = RESULT_TIME;
        }
    }

    /** Turns the keys into the player's turn, speed and fire, as the vehicle's controls say. */
    private void readPlayer() {
        boolean faster;
        boolean slower;

        if (vehicleKind == 1) {
            // Biplanes: 2 rotate right, 8 rotate left, 4 slow down, 6 speed up.
            turningRight[0] = game.upPressed;
            turningLeft[0] = game.downPressed;
            faster = game.rightPressed;
            slower = game.leftPressed;
        } else {
            // Tanks: 2 forward; jets: 2 speed up, 8 slow down; both turn with 4 and 6.
            turningRight[0] = game.rightPressed;
            turningLeft[0] = game.leftPressed;
            faster = game.upPressed;
            slower = game.downPressed;
        }

        if (vehicleKind == 0) {
            // Full speed only while the key is held, and an immediate stop on release.
            sideSpeed[0] = faster ? TANK_SPEED : 0;
        } else {
            changeSpeed(0, faster, slower);
        }

        if (game.fireKeyPressed) {
            // Consumed even if no missile leaves, so holding fire gives at most one shot a press.
            game.fireKeyPressed = false;

            fire(0);
        }
    }

    /** Speeds a plane up or slows it down within its range. */
    private void changeSpeed(int s, boolean faster, boolean slower) {
        if (faster) {
            sideSpeed[s] += SPEED_STEP;
        } else if (slower) {
            sideSpeed[s] -= SPEED_STEP;
        }

        // The clamp runs on every call, whether or not a key is held.
        if (sideSpeed[s] > MAX_SPEED[vehicleKind]) {
            sideSpeed[s] = MAX_SPEED[vehicleKind];
        } else if (sideSpeed[s] < MIN_SPEED[vehicleKind]) {
            sideSpeed[s] = MIN_SPEED[vehicleKind];
        }
    }

    /** The computer's side: aims at the player, turns away from walls and fires when in line. */
    private void driveOpponent() {
        int ox = sideX[1] >> 8;
        int oy = sideY[1] >> 8;
        int px = sideX[0] >> 8;
        int py = sideY[0] >> 8;
        // The doubling and mask make aim an even heading in 0..31.
        int aim = (MainCanvas.angleIndex(ox, oy, px, py) << 1) & 31;

        aimTimer -= game.frameDelta;
        fireTimer -= game.frameDelta;

        // A turn away from a wall wins over re-aiming until it runs out. Re-aiming happens every
        // 250 ms and never while the player is in a cloud, so a hidden player keeps the old aim.
        if (wallTurnTimer > 0) {
            wallTurnTimer -= game.frameDelta;
        } else if (stopped[1]) {
            // Blocked: turn a quarter away for a while.
            wallTurnTimer = 800;
            // Adding 8 or 24 turns a quarter right or a quarter left, modulo 32.
            aimHeading = (sideHeading[1] + (MainCanvas.randomInt(2) == 0 ? 8 : 24)) & 31;
        } else if (aimTimer <= 0 && !inCloud[0]) {
            aimTimer = 250;
            aimHeading = aim;
        }

        // diff 1..15 turns right and 16..31 turns left, so a target exactly behind turns left. At
        // 0 neither turn is set.
        int diff = (aimHeading - sideHeading[1]) & 31;
        turningRight[1] = diff != 0 && diff < 16;
        turningLeft[1] = diff >= 16;

        if (vehicleKind == 0) {
            // Manhattan distance. The tank halts within 48 pixels of the player unless it is still
            // turning away from a wall.
            int far = Math.abs(px - ox) + Math.abs(py - oy);
            sideSpeed[1] = wallTurnTimer > 0 || far > 12 * RADIUS ? TANK_SPEED : 0;
        } else {
            // Speeds up only while below mid-range and never slows, so the plane holds the middle
            // speed, 448 for biplanes.
            changeSpeed(1, sideSpeed[1] < (MIN_SPEED[vehicleKind] + MAX_SPEED[vehicleKind]) >> 1, false);
        }

        // Uses the live aim, not aimHeading. The opponent fires only when it is actually within
        // one heading step of the player.
        int off = (aim - sideHeading[1]) & 31;

        // Billiard missiles need a bounce to score, so they are fired without lining up.
        if (fireTimer <= 0 && (off <= 1 || off >= 31 || missileKind == 2) && !inCloud[0]) {
            if (fire(1)) {
                // The delay restarts only when a missile really left.
                fireTimer = 1500 + MainCanvas.randomInt(1500);
            }
        }
    }

    /** Turns and moves one side: tanks stop at walls and at the other tank, planes wrap. */
    private void moveSide(int s) {
        // Spinning overrides steering. The heading turns one step a frame, a full circle in 32
        // frames. Planes keep flying while they spin, but tanks do not move.
        if (isSpinning[s]) {
            // Spinning after a hit.
            sideHeading[s] = (sideHeading[s] + 1) & 31;
            spinTime[s] -= game.frameDelta;

            if (spinTime[s] <= 0) {
                isSpinning[s] = false;
            }

            if (vehicleKind == 0) {
                return;
            }
        } else if (turningLeft[s]) {
            sideHeading[s] = (sideHeading[s] - 1) & 31;
        } else if (turningRight[s]) {
            sideHeading[s] = (sideHeading[s] + 1) & 31;
        }

        // The tables are used throughout as 256 times sine and cosine. The >> 8 keeps the step in
        // 1/256 pixel.
        int nx = sideX[s] + ((MainCanvas.SIN_TABLE[sideHeading[s]] * sideSpeed[s]) >> 8);
        int ny = sideY[s] + ((MainCanvas.COS_TABLE[sideHeading[s]] * sideSpeed[s]) >> 8);

        if (vehicleKind == 0) {
            int o = 1 - s;
            // Tested against the other tank's current position, so side 1 is checked against side
            // 0's already moved position.
            boolean touching = Math.abs((nx >> 8) - (sideX[o] >> 8)) < 2 * RADIUS
                    && Math.abs((ny >> 8) - (sideY[o] >> 8)) < 2 * RADIUS;

            // A still tank is never stopped. A blocked move is dropped whole, with no sliding
            // along the wall, and the opponent reacts to stopped in driveOpponent().
            stopped[s] = sideSpeed[s] != 0 && (touching || blocked(nx >> 8, ny >> 8, RADIUS));

            if (!stopped[s]) {
                sideX[s] = nx;
                sideY[s] = ny;
            }
        } else {
            // Planes ignore walls and wrap. wrap() corrects by only one area size, so a frame's
            // step must stay smaller than the area.
            sideX[s] = wrap(nx, 0, areaWidth);
            sideY[s] = wrap(ny, areaTop, areaHeight);
            // Tested with size 0, so only the centre point counts. A hidden side is not drawn and
            // is not aimed or fired at.
            inCloud[s] = arenaKind == 4 && inRects(3, sideX[s] >> 8, sideY[s] >> 8, 0);
        }
    }

    /** Fires a side's missile if it has none in flight; returns whether it did. */
    private boolean fire(int s) {
        // One missile a side. A spinning side cannot fire.
        if (missileFlying[s] || isSpinning[s]) {
            return false;
        }

        int h = sideHeading[s];
        missileFlying[s] = true;
        // The missile starts RADIUS + 2 = 6 pixels ahead of centre. That is outside the 5 pixel
        // hit box used in moveMissile(), so it does not meet its own side at once.
        missileX[s] = sideX[s] + MainCanvas.SIN_TABLE[h] * (RADIUS + 2);
        missileY[s] = sideY[s] + MainCanvas.COS_TABLE[h] * (RADIUS + 2);
        missileHeading[s] = h;
        missileBounces[s] = 0;
        missileLife[s] = tankPong == 1 ? PONG_LIFE : MISSILE_LIFE;
        // Plane missiles add the shooter's speed to stay ahead of it. A jet at full speed fires at
        // 1024 + 1024, or 8 pixels a frame.
        missileSpeed[s] = vehicleKind == 0 ? MISSILE_SPEED : MISSILE_SPEED + sideSpeed[s];

        game.soundPlayer.play(SoundPlayer.combatFire, 128, 1);

        return true;
    }

    /** Steers, moves and bounces a missile, and scores its hits. */
    private void moveMissile(int s) {
        if (!missileFlying[s]) {
            return;
        }

        missileLife[s] -= game.frameDelta;

        // A missile whose life is spent is removed before it moves or tests hits.
        if (missileLife[s] <= 0) {
            missileFlying[s] = false;

            return;
        }

        // Guided missiles turn with the player's left and right keys, or with the opponent's turn.
        if (missileKind == 1) {
            // The player's missile follows the raw left and right keys whatever the vehicle. On
            // biplanes those same keys also change the plane's speed.
            if (s == 0 ? game.leftPressed : turningLeft[s]) {
                missileHeading[s] = (missileHeading[s] - 1) & 31;
            } else if (s == 0 ? game.rightPressed : turningRight[s]) {
                missileHeading[s] = (missileHeading[s] + 1) & 31;
            }
        }

        int x = missileX[s];
        int y = missileY[s];
        int nx = x + ((MainCanvas.SIN_TABLE[missileHeading[s]] * missileSpeed[s]) >> 8);
        int ny = y + ((MainCanvas.COS_TABLE[missileHeading[s]] * missileSpeed[s]) >> 8);

        // Plane missiles wrap and never meet walls or clouds. Tank missiles test walls with a half
        // size of 1.
        if (vehicleKind != 0) {
            nx = wrap(nx, 0, areaWidth);
            ny = wrap(ny, areaTop, areaHeight);
        } else if (blocked(nx >> 8, ny >> 8, 1)) {
            if (tankPong != 1) {
                missileFlying[s] = false;

                return;
            }

            // Tank-Pong: bounce off the side that was hit.
            boolean hitX = blocked(nx >> 8, y >> 8, 1);
            boolean hitY = blocked(x >> 8, ny >> 8, 1);

            if (hitX || !hitY) {
                missileHeading[s] = (32 - missileHeading[s]) & 31;
            }

            if (hitY || !hitX) {
                missileHeading[s] = (16 - missileHeading[s]) & 31;
            }

            missileBounces[s]++;
            // On the bounce frame the missile stays where it was, so it never enters a wall.
            nx = x;
            ny = y;
        }

        missileX[s] = nx;
        missileY[s] = ny;

        // A hit means the centres are within RADIUS + 1 = 5 pixels on both axes. A spinning side
        // cannot be hit.
        for (int t = 0; t < 2; t++) {
            if (isSpinning[t]
                    || Math.abs((nx >> 8) - (sideX[t] >> 8)) > RADIUS + 1
                    || Math.abs((ny >> 8) - (sideY[t] >> 8)) > RADIUS + 1) {
                continue;
            }

            if (t == s) {
                // Its own side: only a missile that came back after a bounce ends there, and scores nothing.
                if (missileBounces[s] > 0) {
                    missileFlying[s] = false;
                }

                continue;
            }

            // Meeting the other side always ends the missile, even when a billiard hit scores
            // nothing.
            missileFlying[s] = false;

            // Billiard hits score only after a bounce.
            if (missileKind != 2 || missileBounces[s] > 0) {
                // The point goes to the shooter s, and the side that was hit spins for 1 s.
                sideHits[s]++;
                isSpinning[t] = true;
                spinTime[t] = SPIN_TIME;
            }
        }
    }

    /** Whether a box of the given half size leaves the arena or touches a wall. */
    private boolean blocked(int x, int y, int r) {
        // The arena's edges count as walls. With >= on the far edges, a tank's centre stays at
        // most areaWidth - 5.
        if (x - r < 0 || y - r < areaTop || x + r >= areaWidth || y + r >= areaTop + areaHeight) {
            return true;
        }

        return inRects(arenaKind, x, y, r);
    }

    /** Whether a box of the given half size touches a rectangle of layout k. */
    private boolean inRects(int k, int x, int y, int r) {
        // The clouds (kind 4) are stored at index 3 of the layouts.
        if (k == 4) {
            k = 3;
        }

        for (int i = 0; i < rects[k].length; i += 4) {
            // Box overlap with the near edges inclusive and the far edges exclusive, as in
            // fillRect().
            if (x + r >= rects[k][i] && x - r < rects[k][i] + rects[k][i + 2]
                    && y + r >= rects[k][i + 1] && y - r < rects[k][i + 1] + rects[k][i + 3]) {
                return true;
            }
        }

        return false;
    }

    /** Wraps a 1/256 pixel coordinate into [start, start + size). */
    private static int wrap(int v, int start, int size) {
        // Only one size is added or taken away, so v must lie within one size of the range.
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
        g.setColor(vehicleKind == 0 ? 0x6e8c2d : 0x3070c0);
        g.fillRect(0, areaTop, areaWidth, areaHeight);

        // Only tank arenas have walls to draw. Planes use arenas 0 and 4.
        if (vehicleKind == 0) {
            g.setColor(0xd2a050);
            fillRects(g, arenaKind);
        }

        for (int s = 0; s < 2; s++) {
            if (!inCloud[s]) {
                drawSide(g, s);
            }

            if (missileFlying[s]) {
                g.setColor(SIDE_COLORS[s]);
                g.fillRect((missileX[s] >> 8) - 1, (missileY[s] >> 8) - 1, 2, 2);
            }
        }

        // Clouds are drawn after the sides and missiles, so they cover any missile inside them.
        if (arenaKind == 4) {
            g.setColor(0xe0e0e0);
            fillRects(g, 3);
        }

        game.drawShadowedText(g, MainCanvas.intToString(sideHits[0]), 4, 1, Graphics.TOP | Graphics.LEFT, SIDE_COLORS[0], false);
        game.drawShadowedText(g, MainCanvas.intToString(sideHits[1]), game.screenWidth - 4, 1, Graphics.TOP | Graphics.RIGHT, SIDE_COLORS[1], false);

        // Rounds up. 1 ms left still shows 0:01, and 0:00 appears only once the time is up.
        int seconds = (timeLeft + 999) / 1000;
        String time = (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
        game.drawShadowedText(g, time, game.centerX, 1, Graphics.TOP | Graphics.HCENTER, 0xffffff, false);

        if (resultShown == 1) {
            game.drawShadowedText(g, GameStrings.getString(GameStrings.GAME_OVER), game.centerX, game.centerY, Graphics.TOP | Graphics.HCENTER, 0xffffff, true);
        }

        // Set again on every frame the match is drawn.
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
        int[] model = MODELS[vehicleKind];
        int sin = MainCanvas.SIN_TABLE[sideHeading[s]];
        int cos = MainCanvas.COS_TABLE[sideHeading[s]];
        int cx = sideX[s] >> 8;
        int cy = sideY[s] >> 8;

        g.setColor(SIDE_COLORS[s]);

        // Forward follows the same (sin, cos) direction used for movement. The >> 8 removes the
        // tables' scale of 256.
        for (int i = 0; i < model.length; i += 4) {
            g.drawLine(cx + ((model[i] * sin - model[i + 1] * cos) >> 8), cy + ((model[i] * cos + model[i + 1] * sin) >> 8),
                    cx + ((model[i + 2] * sin - model[i + 3] * cos) >> 8), cy + ((model[i + 2] * cos + model[i + 3] * sin) >> 8));
        }
    }
}
