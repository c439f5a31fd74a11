import javax.microedition.lcdui.Graphics;

/**
 * Owns one run's simulation and drawing. All positions are world units in a 16000 x 16000 wrapped
 * field, divided by scaleX/scaleY only when drawn. update() is meant to run once per frame. Timers
 * fed by frameDelta are in milliseconds (10000 is commented as 10 s). fireDelay and shot lifetimes
 * count frames.
 */
public class Arena {
    /** Back-reference to the game model for shared services and state. */
    public final MainCanvas game;

    /** World coordinate range used for wrapped positions. */
    private static final int worldSize = 16000;
    /**
     * Wrapped coordinates are kept in 0..worldLimit. Crossing an edge adds or subtracts worldSize,
     * so both constants must stay equal.
     */
    private static final int worldLimit = 16000;

    /** Scale factors from world units to screen pixels. */
    private final int scaleX;
    /**
     * Integer world units per pixel. The division truncates: a 176 px wide screen gives 16000 /
     * 176 = 90, not 90.9.
     */
    private final int scaleY;

    /** Base size unit for the collision radii below. */
    public static final int UNIT = 32;

    /** Rendering options. */
    public boolean rotating = false;
    public boolean classicVectors = false;
    public boolean thickLines = false;

    // Game modes
    private static final int MODE_PLAY = 0;
    private static final int MODE_WAVE_CLEARED = 1;
    private static final int MODE_END = 2;

    // Game state
    public int mode;
    public int modeTimer;
    public int score;
    public int ships;
    public int wave;

    private static final int PHASE_INIT = 0;
    private static final int PHASE_ALIVE = 1;
    private static final int PHASE_HYPERSPACE = 2;
    private static final int PHASE_RESPAWN = 3;
    /**
     * PHASE_INIT waits at the centre for canSpawnShip(). PHASE_RESPAWN runs respawnDelay down.
     * PHASE_HYPERSPACE hides the ship for hyperspaceTimer.
     */
    public int phase;

    public int px0;
    public int py0;
    public int px;
    public int py;
    public int pvx;
    public int pvy;
    /** Ship's heading stored as an angle index in the 0..31 range. */
    public int pa;
    /**
     * Counted in frames, not milliseconds: it drops by one per updateShip() call while alive.
     */
    public int fireDelay;
    public int respawnDelay;
    public int hyperspaceTimer;
    public boolean thrust;

    /** Ship collision radius. */
    private static final int HIT_MARGIN = UNIT * 7;

    /** UFO state: spawn timer, kind (-1 when absent), position, heading and timers. */
    public int ufoSpawnTimer;
    public int targetKind;
    public int targetX;
    public int targetY;
    public int targetHeading;
    public int retargetTimer;
    public int targetFireTimer;

    /** Hit radius and value for each UFO flavor. */
    private static final int[] ufoRad = { UNIT * 14, UNIT * 7 };
    private static final int[] ufoPts = { 200, 1000 };

    /**
     * Asteroid pool kept as parallel arrays: size class, position, velocity,
     * spin angle and spin speed.
     */
    public static final int MAX_ASTEROIDS = 40;
    /**
     * sType is -1 for a free slot. Otherwise it is 0-1 large, 2-3 medium or 4-5 small; the low bit
     * picks the outline variant. SHAPES index is 2 + sType.
     */
    public byte[] sType = new byte[MAX_ASTEROIDS];
    public int[] sx = new int[MAX_ASTEROIDS];
    public int[] sy = new int[MAX_ASTEROIDS];
    public int[] ssx = new int[MAX_ASTEROIDS];
    public int[] ssy = new int[MAX_ASTEROIDS];
    public int[] sa = new int[MAX_ASTEROIDS];
    public int[] sav = new int[MAX_ASTEROIDS];
    /** Number of live asteroids. */
    public int sc;

    /** Hit radius for each asteroid size class. */
    private static final int[] asteroidRad = { UNIT * 24, UNIT * 24, UNIT * 16, UNIT * 16, UNIT * 12, UNIT * 12 };

    /** Points awarded for each asteroid size class. */
    private static final int[] asteroidPts = { 20, 20, 50, 50, 100, 100 };

    /**
     * Shots fired by the ship (type 0) and by the UFO (type 1), kept as parallel
     * arrays for motion and collision updates.
     */
    public static final int MAX_SHOTS = 8;
    /**
     * 6 * 32 = 192 world units. Hits are tested as a square of half-size SHOT_RADIUS + target
     * radius, not a circle.
     */
    private static final int SHOT_RADIUS = 6 * UNIT;

    /**
     * Count of shots with tl != -1. Every place that frees a slot decrements it and every shot
     * fired increments it. The early exits on lc == 0 rely on this.
     */
    public int lc;
    /**
     * tl is -1 for a free slot, 0 for a ship shot and 1 for a UFO shot. ltdel is the remaining
     * lifetime in frames.
     */
    public byte tl[] = new byte[MAX_SHOTS];
    public int ltx[] = new int[MAX_SHOTS];
    public int lty[] = new int[MAX_SHOTS];
    public int ltvx[] = new int[MAX_SHOTS];
    public int ltvy[] = new int[MAX_SHOTS];
    public int ltdel[] = new int[MAX_SHOTS];

    /** Vector models expressed as polyline coordinate pairs. */
    private static final int[][] SHAPES = {
            // ship
            { 150, 300, -150, 300, -300, 400, 0, -400, 300, 400, 150, 300 },
            // ship with thrust
            { 150, 300, -150, 300, -300, 400, 0, -400, 300, 400, 150, 300, 0, 600, -150, 300 },
            // large asteroid
            { -500, -950, 300, -950, 1050, -500, 1050, -300, 300, 0, 1050, 400, 550, 900, 300, 700, -500, 900, -1000, 250, -1000, -450, -250, -450, -500, -950 },
            // large asteroid, variant
            { -500, -950, -50, -750, 400, -950, 1050, -400, 500, -100, 1050, 300, 400, 900, -200, 700, -500, 900, -1000, 400, -700, 0, -1000, -400, -500, -950 },
            // medium asteroid
            { -250, -475, 150, -475, 525, -250, 525, -150, 150, 0, 525, 200, 275, 450, 150, 350, -250, 450, -500, 125, -500, -225, -125, -225, -250, -475 },
            // medium asteroid, variant
            { -250, -475, -25, -375, 200, -475, 525, -200, 250, -50, 525, 150, 200, 450, -100, 350, -250, 450, -500, 200, -350, 0, -500, -200, -250, -475 },
            // small asteroid
            { -125, -238, 75, -238, 263, -125, 263, -75, 75, 0, 263, 100, 138, 225, 75, 175, -125, 225, -250, 63, -250, -113, -63, -113, -125, -238 },
            // small asteroid, variant
            { -125, -238, -13, -188, 100, -238, 263, -100, 125, -25, 263, 75, 100, 225, -50, 175, -125, 125, -250, 100, -175, 0, -250, -100, -125, -238 },
            // large flying saucer
            { -800, 100, 800, 100, 300, 350, -300, 350, -800, 100, -300, -200, 300, -200, -300, -200, -200, -400, 200, -400, 300, -200, 800, 100 },
            // small flying saucer
            { -400, 50, 400, 50, 150, 175, -150, 175, -400, 50, -150, -100, 150, -100, -150, -100, -100, -200, 100, -200, 150, -100, 400, 50 },
    };

    public Arena(MainCanvas game) {
        this.game = game;
        // Assumes both screen dimensions are nonzero and at most 16000; otherwise the scale is 0
        // or the division throws.
        this.scaleX = worldSize / this.game.screenWidth;
        this.scaleY = worldSize / this.game.screenHeight;
    }

    /** Resets a fresh run, seeds the starting asteroids and prepares fixed sprite usage. */
    public void start() {
        game.gameInProgress[0] = true;
        ships = 3;
        score = 0;
        pa = 0;
        fireDelay = 14;
        // clearShip() parks the ship at (8000, 8000) before spawnAsteroids(), so the spawn margin
        // below is measured from the centre.
        clearShip();

        // Overrides clearShip()'s PHASE_INIT, so the first ship appears at once instead of waiting
        // for canSpawnShip().
        phase = PHASE_ALIVE; // Initialize at PHASE_ALIVE
        wave = 0;

        // wave is 0 here, so the first wave has 2 asteroids.
        spawnAsteroids();

        lc = 0;
        for (int i = 0; i < MAX_SHOTS; i++) {
            tl[i] = -1;
        }

        game.resetSprites();
    }

    /** World simulation currently runs directly from {@link #update()}. */
    public void tick() {
    }

    /** Spawns a wave-sized cluster of asteroids away from the ship. */
    public void spawnAsteroids() {
        // (224 + 768) << 2 = 3968 world units, a quarter of the field.
        final int margin = (HIT_MARGIN + asteroidRad[0]) << 2;
        sc = 0;
        // Reset asteroid slots
        for (int i = 0; i < MAX_ASTEROIDS; i++) {
            sType[i] = -1;
        }

        // Wave size grows with the level.
        int numAsteroids = 2 + wave;
        // Caps a wave at 10 large asteroids, leaving pool room for their splits.
        if (numAsteroids > 10) {
            numAsteroids = 10;
        }

        for (int i = 0; i < numAsteroids; i++) {
            // Find first free slot.
            int freeSlot = -1;

            for (int j = 0; j < MAX_ASTEROIDS; j++) {
                if (sType[j] == -1) {
                    freeSlot = j;

                    break;
                }
            }

            if (freeSlot != -1) {
                // Pick a random spot away from the ship.
                int x, y;

                // Rejects a point if either axis is within margin of the ship, so asteroids land
                // outside a cross-shaped band around it. The distance is not wrapped.
                do {
                    x = MainCanvas.randomInt(worldSize);
                    y = MainCanvas.randomInt(worldSize);
                } while ((Math.abs(x - px) < margin)
                        || (Math.abs(y - py) < margin));

                // Large asteroid; spawnAsteroid picks variant 0 or 1.
                spawnAsteroid(freeSlot, 0, x, y);
            }
        }

        // Clear the UFO and restart its spawn timer.
        resetTarget();

        mode = MODE_PLAY;
    }

    /** Frame update: ship, projectiles, enemy shots and wave progression. */
    public void update() {
        game.repaintPending = true;

        if (game.softLeftPressed) {
            // Both soft flags are cleared so the same press is not seen again by the menu.
            // Returning here freezes the simulation for this frame.
            game.softLeftPressed = false;
            game.softRightPressed = false;

            game.menuScreen.enterGameMenu();

            return;
        }

        // PHASE_INIT: Wait for safe space to spawn the player ship.
        if (phase == PHASE_INIT && canSpawnShip()) {
            // Until this succeeds, updateShip() does nothing visible and the ship cannot be hit.
            // Every collision test also requires PHASE_ALIVE.
            phase = PHASE_ALIVE;
        }

        // After game over the ship is frozen; asteroids, UFO and shots keep moving.
        if (mode != MODE_END) {
            updateShip();
        }

        // Asteroids are tested against shot positions before updateShots() moves them this frame.
        // A shot fired in updateShip() is therefore first tested at the ship's position.
        updateTarget();
        updateAsteroids();
        updateShots();

        game.updateSprites();

        // The wave is cleared once no asteroids and no UFO remain.
        if (mode == MODE_PLAY && phase == PHASE_ALIVE && sc == 0 && targetKind == -1) {
            // Requiring PHASE_ALIVE keeps a wave from ending while the ship is respawning or in
            // hyperspace. The UFO must also be gone.
            mode = MODE_WAVE_CLEARED;
            modeTimer = 3000;
        }

        // Count down to the next wave or back to the menu.
        if (mode == MODE_WAVE_CLEARED) {
            // spawnAsteroids() sets mode back to MODE_PLAY, which stops this countdown after one
            // new wave.
            modeTimer -= game.frameDelta;
            if (modeTimer < 0) {
                wave++;

                spawnAsteroids();
            }
        } else if (mode == MODE_END) {
            // Game over: return to the menu once the timer runs out.
            modeTimer -= game.frameDelta;

            if (modeTimer < 0) {
                // Return to the title/options play screen.
                game.softLeftPressed = false;
                game.softRightPressed = false;
                // Marks the run as finished before the menu is shown.
                game.gameInProgress[0] = false;

                game.menuScreen.enterGameMenu();

                // Index 9 is the tenth entry of the first table, so the score must beat that
                // entry. The state is written after enterGameMenu(), so it is the last value set
                // here.
                if (score > game.menuScreen.hiscoreScores[0][9]) {
                    game.menuScreen.state = MenuScreen.STATE_NAME_ENTRY;
                }
            }
        }
    }

    /** Draws the asteroid field, shots, ship, sprites and HUD. */
    public void render(Graphics g) {
        g.setFont(game.smallFont);
        g.setClip(0, 0, game.screenWidth, game.screenHeight);

        // Clear background.
        g.setColor(0x000000); // Black.
        g.fillRect(0, 0, game.screenWidth, game.screenHeight);

        g.setColor(0xffffff); // White.

        drawAsteroids(g);
        drawTarget(g);
        drawShots(g);

        if ((mode == MODE_PLAY) || (mode == MODE_WAVE_CLEARED)) {
            drawShip(g);
        }

        // Draw Sprites.
        game.paintSprites(g);

        // Remaining lives.
        for (int i = 0; i < ships; i++) {
            // World units, since drawShape() divides by the scale. With 700 between icons, a
            // 100-unit-per-pixel scale gives 7 px spacing.
            int x = 800 + (i * 700);
            int y = 800;

            drawShape(g, x, y, 0, 0); // Draw ship icon.
        }

        // Game over.
        if (mode == MODE_END) {
            game.drawShadowedText(g, GameStrings.getString(GameStrings.GAME_OVER), game.centerX, game.centerY, Graphics.TOP | Graphics.HCENTER, -1, false);
        }

        game.drawNumber(g, score, game.screenWidth - 4, 4, Graphics.RIGHT | Graphics.TOP);

        game.setCommandSlots(null, MainCanvas.CMD_PAUSE, -1);
    }

    /** Clears the current ship to an inactive state so the spawn check can find a safe gap. */
    public void clearShip() {
        // Silently removes the UFO with no points. The ship waits in PHASE_INIT at the centre
        // until canSpawnShip() allows it.
        phase = PHASE_INIT;

        px = 8000;
        py = 8000;
        pvx = 0;
        pvy = 0;

        // Clear the UFO.
        targetKind = -1;
    }

    /** Handles input, thrust, wrapping, respawning and player-fired projectiles. */
    void updateShip() {
        px0 = px;
        py0 = py;
        thrust = false;

        switch (phase) {
            case PHASE_ALIVE: {
                // Rotation: index changes by 2 per frame.
                if (game.leftPressed) {
                    pa -= 2;
                } else if (game.rightPressed) {
                    pa += 2;
                }

                // Wraps into 0..31, e.g. 0 - 2 = -2 becomes 30. Starting from 0, pa only takes
                // even values.
                pa &= 31;

                // Thrust: accelerate in the ship's facing direction.
                if (game.upPressed) {
                    int dx = MainCanvas.SIN_TABLE[pa];
                    int dy = MainCanvas.COS_TABLE[pa];
                    // mx and my are 3 times the table value: the per-axis speed cap in the facing
                    // direction. Each frame adds one eighth of the table value until that cap is
                    // reached.
                    int mx = dx + (dx << 1);
                    int my = dy + (dy << 1);

                    if (((mx > 0) && (pvx < mx)) || ((mx < 0) && (pvx > mx))) {
                        pvx += dx >> 3;
                    }

                    if (((my > 0) && (pvy < my)) || ((my < 0) && (pvy > my))) {
                        pvy += dy >> 3;
                    }

                    // Only show flame every other tick.
                    if ((MainCanvas.tickCount & 1) == 0) {
                        thrust = true;
                    }
                }

                // Integrate position and wrap around the world.
                px += pvx;
                py += pvy;

                // One correction is enough only while a velocity stays below worldSize.
                if (px >= worldLimit) {
                    px -= worldSize;
                } else if (px < 0) {
                    px += worldSize;
                }

                if (py >= worldLimit) {
                    py -= worldSize;
                } else if (py < 0) {
                    py += worldSize;
                }

                // Drag.
                if (pvx > 0) {
                    // Removes 1/32 of the velocity per frame. The arithmetic shift rounds toward
                    // negative infinity, so small positive values such as 31 (31 >> 5 == 0) are
                    // not reduced.
                    pvx -= pvx >> 5;
                } else if (pvx < 0) {
                    pvx -= pvx >> 5;
                }

                if (pvy > 0) {
                    pvy -= pvy >> 5;
                } else if (pvy < 0) {
                    pvy -= pvy >> 5;
                }

                // Stop small drift when no thrust.
                if (!game.upPressed) {
                    // Zeroes a velocity that drag can no longer shrink, e.g. 20, where 20 >> 5 ==
                    // 0.
                    if ((pvx != 0) && ((pvx >> 5) == 0)) {
                        pvx = 0;
                    }

                    if ((pvy != 0) && ((pvy >> 5) == 0)) {
                        pvy = 0;
                    }
                }

                // Hyperspace.
                if (game.downPressed) {
                    // The ship leaves play for 750 ms and reappears at a random point with zero
                    // velocity.
                    hyperspaceTimer = 750;
                    phase = PHASE_HYPERSPACE;
                }

                // Fire.
                if (fireDelay > 0) {
                    fireDelay--;
                } else {
                    // The key latch is only consumed once the cooldown is over. A press during
                    // cooldown fires on the first frame it allows. A press with no free slot is
                    // dropped.
                    if (game.fireKeyPressed) {
                        game.fireKeyPressed = false;

                        int slot = findFreeShot();

                        if (slot != -1) {
                            // 9 frames between shots. start() uses 14 to delay the first one.
                            fireDelay = 9;

                            lc++;

                            int bsx = MainCanvas.SIN_TABLE[pa] << 1;
                            int bsy = MainCanvas.COS_TABLE[pa] << 1;

                            tl[slot] = 0;
                            ltx[slot] = px;
                            lty[slot] = py;
                            // Shot velocity is the ship's velocity plus twice the heading's table
                            // value.
                            ltvx[slot] = pvx + bsx;
                            ltvy[slot] = pvy + bsy;
                            ltdel[slot] = 20; // 20 ticks

                            game.soundPlayer.play(SoundPlayer.asteroidsFire, 128, 1);
                        }
                    }
                }

                break;
            }

            case PHASE_HYPERSPACE: {
                hyperspaceTimer -= game.frameDelta;

                if (hyperspaceTimer <= 0) {
                    phase = PHASE_ALIVE;

                    // Reappear at a random position.
                    px = MainCanvas.randomInt(worldSize);
                    py = MainCanvas.randomInt(worldSize);
                    pvx = 0;
                    pvy = 0;
                }

                break;
            }

            case PHASE_RESPAWN: {
                respawnDelay -= game.frameDelta;

                // With no ships left the phase stays PHASE_RESPAWN, so the ship never returns.
                if ((respawnDelay <= 0) && (ships > 0)) {
                    clearShip();
                }

                break;
            }
        }
    }

    /** Draws the player ship and optional exhaust. */
    void drawShip(Graphics g) {
        if (phase == PHASE_ALIVE) {
            if (thrust) {
                drawShape(g, px, py, pa, 1); // Draw ship with thruster.
            } else {
                drawShape(g, px, py, pa, 0); // Draw ship without thruster.
            }
        }
    }

    /** Applies ship loss effects and either respawns or enters the game-over sequence. */
    void loseLife(boolean playExplosion) {
        if (playExplosion) {
            game.soundPlayer.play(SoundPlayer.explosion, 128, 1);
        }

        // At 0 ships the game ends after 5000 ms, but the code below still runs, so debris and
        // vibration play for the last ship too.
        ships--;

        if (ships <= 0) {
            mode = MODE_END;
            modeTimer = 5000;
        }

        phase = PHASE_RESPAWN;

        respawnDelay = 3000;

        game.soundPlayer.vibrate(100, 300);

        // Spawn ship debris.
        for (int i = 0; i < 6; i++) {
            int slot = game.findFreeSprite();
            
            if (slot != -1) {
                // Debris starts at the ship's screen position. Its lifetimes step by 250 from 1200
                // to 2450.
                game.sprites[slot].init(Sprite.STATE_SEGMENT, px / scaleX, py / scaleY, -10 + MainCanvas.randomInt(20), -10 + MainCanvas.randomInt(20), 0, 1200 + (i * 250));
                game.sprites[slot].dx = MainCanvas.randomInt(6);
                game.sprites[slot].dy = MainCanvas.randomInt(6);
            }
        }
    }

    /** Detonates the UFO and awards points when the kill needs to be counted. */
    private void destroyTarget(boolean givePoints, boolean isUfoBullet) {
        // Explosion sound.
        if (isUfoBullet) {
            // Callers that pass false either play the explosion themselves through loseLife(true)
            // or rely on updateAsteroids()' once-per-frame sound.
            game.soundPlayer.play(SoundPlayer.explosion, 128, 1);
        }

        // Award the UFO's points.
        if (givePoints) {
            // This must run before targetKind is set to -1, because the kind indexes ufoPts.
            score += ufoPts[targetKind];
        }

        // Debris.
        spawnExplosion(targetX / scaleX, targetY / scaleY);

        // Remove the UFO.
        targetKind = -1;
    }

    /** Spawns a compact debris burst at a screen-space location. */
    private void spawnExplosion(int x, int y) {
        for (int i = 0; i < 8; i++) {
            int slot = game.findFreeSprite();

            if (slot != -1) {
                game.sprites[slot].init(Sprite.STATE_LINE, x, y, -35 + MainCanvas.randomInt(70), -35 + MainCanvas.randomInt(70), 0, 850);
            }
        }
    }

    /** Checks an asteroid against the UFO. */
    private boolean checkTargetHit(int slot) {
        if (targetKind != -1) {
            int dx = Math.abs(sx[slot] - targetX);
            int dy = Math.abs(sy[slot] - targetY);
            int hitDist = ufoRad[targetKind] + asteroidRad[sType[slot]];

            // Square test on each axis, so diagonal contact registers at up to about 1.41 times
            // hitDist. Distances are not wrapped at the field edges.
            if ((dx < hitDist) && (dy < hitDist)) {
                destroyTarget(false, false);
                return true;
            }
        }
        return false;
    }

    /** Checks an asteroid against all live shots. */
    private boolean checkShotHit(int slot) {
        if (lc == 0) {
            return false;
        }

        for (int i = 0; i < MAX_SHOTS; i++) {
            if (tl[i] == -1) {
                continue;
            }

            int dx = Math.abs(sx[slot] - ltx[i]);
            int dy = Math.abs(sy[slot] - lty[i]);
            int hitDist = SHOT_RADIUS + asteroidRad[sType[slot]];

            if ((dx < hitDist) && (dy < hitDist)) {
                // UFO shots also break asteroids but score nothing.
                if (tl[i] == 0) { // Player bullet only
                    score += asteroidPts[sType[slot]];
                }

                // One shot removes at most one asteroid: the first overlapping asteroid in slot
                // order takes it.
                tl[i] = -1; // Remove the shot
                lc--;
        
                return true;
            }
        }

        return false;
    }

    /** Checks an asteroid against the player ship. */
    private boolean checkShipHit(int slot) {
        if (((mode != MODE_PLAY) && (mode != MODE_WAVE_CLEARED)) || (phase != PHASE_ALIVE)) {
            return false;
        }

        int dx = Math.abs(sx[slot] - px);
        int dy = Math.abs(sy[slot] - py);
        int hitDist = HIT_MARGIN + asteroidRad[sType[slot]];

        if ((dx < hitDist) && (dy < hitDist)) {
            // The ship scores the asteroid it dies on. loseLife(false) skips the sound because
            // updateAsteroids() plays one.
            score += asteroidPts[sType[slot]];
            loseLife(false);

            return true;
        }

        return false;
    }

    /** Moves asteroids, resolves hits, splits and cleanup. */
    private void updateAsteroids() {
        boolean hitAny = false;

        // sc must match the number of slots with sType != -1, or this exit skips live asteroids.
        if (sc == 0) {
            return;
        }

        for (int i = 0; i < MAX_ASTEROIDS; i++) {
            if (sType[i] == -1) {
                continue;
            }

            sx[i] += ssx[i];

            // Wrap around world boundaries
            if (sx[i] < 0) {
                sx[i] += worldSize;
            } else
            if (sx[i] > worldLimit) {
                sx[i] -= worldSize;
            }

            sy[i] += ssy[i];

            if (sy[i] < 0) {
                sy[i] += worldSize;
            } else
            if (sy[i] > worldLimit) {
                sy[i] -= worldSize;
            }

            sa[i] += sav[i];
            
            if (sa[i] >= 1 << 9) {
                sa[i] -= 1 << 9;
            } else if (sa[i] < 0) {
                sa[i] += 1 << 9;
            }

            // Short-circuit order matters: a shot hit consumes the collision, so the same asteroid
            // cannot also hit the ship or UFO in this frame.
            boolean hit = checkShotHit(i) || checkShipHit(i) || checkTargetHit(i);

            if (!hit) {
                continue;
            }

            // Split into two smaller asteroids.
            if (sType[i] < 4) {
                // Slot i is still occupied here, so children never reuse it. A child placed after
                // i is moved and tested later in this same pass. When the pool is full, fewer than
                // two children appear.
                for (int j = 0; j < 2; j++) {
                    int freeSlot = -1;

                    for (int f = 0; f < MAX_ASTEROIDS; f++) {
                        if (sType[f] == -1) {
                            freeSlot = f;

                            break;
                        }
                    }

                    if (freeSlot == -1) break;
                    // spawnAsteroid() clears the low bit, so types 0/1 give 2 or 3 and types 2/3
                    // give 4 or 5.
                    spawnAsteroid(freeSlot, sType[i] + 2, sx[i], sy[i]);
                }
            }

            hitAny = true;

            // Explosion particles
            spawnExplosion(sx[i] / scaleX, sy[i] / scaleY);

            // Children were counted by spawnAsteroid(), so sc stays equal to the live slots.
            sc--;
            sType[i] = -1;
        }

        // One explosion sound per frame.
        if (hitAny) {
            game.soundPlayer.play(SoundPlayer.explosion, 128, 1);
        }
    }

    /** Checks whether the ship can spawn: no UFO and no asteroid in the center of the world. */
    private boolean canSpawnShip() {
        // Also returns false while a UFO flies, so the ship waits at the centre until it leaves or
        // is destroyed.
        if (targetKind != -1) {
            return false; // UFO already active
        }

        if (sc == 0) {
            return true;
        }

        // Check for any active asteroid in the center 4000x4000 square
        // Center is (8000, 8000)
        for (int i = 0; i < MAX_ASTEROIDS; i++) {
            // Strict bounds: a 4000 x 4000 box centred on clearShip()'s (8000, 8000).
            if ((sType[i] != -1)
                    && (sx[i] > 6000) && (sx[i] < 10000)
                    && (sy[i] > 6000) && (sy[i] < 10000)) {
                return false;
            }
        }

        return true;
    }

    /** Returns the first free asteroid slot. */
    private int findFreeAsteroid() {
        for (int i = 0; i < MAX_ASTEROIDS; i++) {
            if (sType[i] == -1) {
                return i;
            }
        }

        return -1;
    }

    /** Spawns one asteroid of the given size class at the requested position. */
    private void spawnAsteroid(int slot, int parentType, int x, int y) {
        sc++;

        // Clearing bit 0 maps 0/1 to 0, 2/3 to 2 and 4/5 to 4. The random increment then picks the
        // outline variant.
        sType[slot] = (byte) (parentType & 0xFFFFFFFE); // Types 0-1, 2-3, 4-5
        if (MainCanvas.randomInt(2) == 0) sType[slot]++;

        sx[slot] = x;
        sy[slot] = y;
        
        // Each axis speed is (r + 2) * 16 with a random sign, so it is never zero.
        ssx[slot] = (MainCanvas.randomInt(10) + 2) << 4;
        if (MainCanvas.randomInt(2) == 0) ssx[slot] = -ssx[slot];
        
        ssy[slot] = (MainCanvas.randomInt(10) + 2) << 4;
        if (MainCanvas.randomInt(2) == 0) ssy[slot] = -ssy[slot];
        
        // Spin angle uses 512 steps; drawAsteroids() shifts it right by 4 to get the 0..31 index.
        sa[slot] = MainCanvas.randomInt(1 << 9);

        // Shift binds looser than +, so this is (1 + r) << 2: a multiple of 4, never zero.
        sav[slot] = 1 + MainCanvas.randomInt(4) << 2;
        if (MainCanvas.randomInt(2) == 0) sav[slot] = -sav[slot];
    }

    /** Advances ship and UFO shots and resolves their hits. */
    private void updateShots() {
        if (lc == 0) {
            return;
        }

        for (int i = 0; i < MAX_SHOTS; i++) {
            if (tl[i] == -1) {
                continue; // Inactive
            }

            // Update pos
            ltx[i] += ltvx[i];
            if (ltx[i] >= worldLimit) {
                ltx[i] -= worldSize;
            } else if (ltx[i] < 0) {
                ltx[i] += worldSize;
            }

            lty[i] += ltvy[i];
            if (lty[i] >= worldLimit) {
                lty[i] -= worldSize;

            } else if (lty[i] < 0) {
                lty[i] += worldSize;
            }

            if (targetKind != -1) {
                if (tl[i] == 0) {
                    int dx = Math.abs(targetX - ltx[i]);
                    int dy = Math.abs(targetY - lty[i]);
                    int hitDist = SHOT_RADIUS + ufoRad[targetKind];

                    if ((dx < hitDist) && (dy < hitDist)) {
                        destroyTarget(true, true);
                        tl[i] = -1;
                        lc--;
                    }
                }
            }

            // Check collision with player ship.
            if (tl[i] == 1) {
                // Unlike asteroid hits, UFO shots only hit the ship in MODE_PLAY.
                if ((mode == MODE_PLAY) && (phase == PHASE_ALIVE)) {
                    int dx = Math.abs(px - ltx[i]);
                    int dy = Math.abs(py - lty[i]);
                    // 4 * 8 * 13 = 416, the same as SHOT_RADIUS + HIT_MARGIN (192 + 224).
                    int hitDist = 4 * 8 * 13;

                    if ((dx < hitDist) && (dy < hitDist)) {
                        loseLife(true);
                        tl[i] = -1;
                        lc--;
                    }
                }
            }

            // Update lifetime.
            if (tl[i] != -1) {
                // Guarded so a shot already freed by a hit above is not counted down twice in lc.
                ltdel[i]--;

                if (ltdel[i] <= 0) {
                    tl[i] = -1;
                    lc--;
                }
            }
        }
    }

    /** Draws all live shots as 1 px points. */
    private void drawShots(Graphics g) {
        if (lc == 0) {
            return;
        }

        for (int i = 0; i < MAX_SHOTS; i++) {
            if (tl[i] == -1) {
                continue; //inactive
            }

            int x = ltx[i] / scaleX;
            int y = lty[i] / scaleY;

            g.drawRect(x, y, 1, 1);
        } 
    }

    /** Finds a free shot slot. */
    private int findFreeShot() {
        for (int i = 0; i < MAX_SHOTS; i++) {
            if (tl[i] == -1) {
                return i;
            }
        }

        return -1;
    }

    /** Spawns a UFO at a random side edge. */
    private void spawnTarget() {
        // Kind 1 is the small, fast-scoring UFO (1000 points, smaller radius) and it aims its
        // shots.
        if (MainCanvas.randomInt(5) == 1) {
            targetKind = 1; // Random value 1 (20%)
        } else {
            targetKind = 0; // Default (80%)
        }

        // Enter from the left or right edge.
        if (MainCanvas.randomInt(2) == 0) {
            // Heading 8 from the left edge and 24 from the right, half a turn apart.
            targetX = 0;
            targetY = MainCanvas.randomInt(worldSize);
            targetHeading = 8;
        } else {
            // x == worldSize is outside 0..worldLimit. This relies on updateTarget() moving before
            // its bounds check.
            targetX = worldSize;
            targetY = MainCanvas.randomInt(worldSize);
            targetHeading = 24;
        }

        retargetTimer = 2000;
        targetFireTimer = 1000;
    }

    /** Advances the active UFO and its fire logic. */
    private void updateTarget() {
        if (targetKind == -1) {
            // Wait for the spawn timer.
            if (mode == MODE_PLAY) {
                ufoSpawnTimer -= game.frameDelta;

                if (ufoSpawnTimer <= 0) {
                    // The 8000 ms spawn timer only counts in MODE_PLAY and only while no UFO is
                    // present.
                    ufoSpawnTimer = 8000;
                    spawnTarget();
                }
            }

            return;
        }

        // Move with slower speed (SIN/COS >> 1)
        targetX += MainCanvas.SIN_TABLE[targetHeading] >> 1;
        // Half the table value per frame, so it moves slower than a ship shot.
        targetY += MainCanvas.COS_TABLE[targetHeading] >> 1;

        // Despawn if out of bounds X.
        if ((targetX < 0) || (targetX >= worldLimit)) {
            // Leaving either side edge removes the UFO with no points or debris. y wraps instead.
            targetKind = -1; // silent removal

            return;
        }

        // Wrap Y
        if (targetY < 0) {
            targetY += worldSize;
        } else if (targetY >= worldLimit) {
            targetY -= worldSize;
        }

        // Random course change.
        retargetTimer -= game.frameDelta;

        if (retargetTimer <= 0) {
            // The first course change comes after 2000 ms, then every 1000 ms.
            retargetTimer = 1000;

            int r = MainCanvas.randomInt(3); // 3 options.

            // Keep moving roughly horizontally.
            if (targetHeading > 16) {
                // Headings stay 4 steps either side of the entry heading (20..28 or 4..12), so the
                // UFO never turns back toward the edge it entered from.
                if (r == 0) {
                    targetHeading = 24; // Same.
                } else if (r == 1) {
                    targetHeading = 28;
                } else {
                    targetHeading = 20;
                }
            } else {
                if (r == 0) {
                    targetHeading = 8; // Same.
                } else if (r == 1) {
                    targetHeading = 4;
                } else {
                    targetHeading = 12;
                }
            }
        }

        // UFO firing logic.
        targetFireTimer -= game.frameDelta;

        if (targetFireTimer <= 0) {
            int ang;

            if (targetKind == 0) { // Large UFO.
                // Random shot.
                ang = MainCanvas.randomInt(32);
            } else { // Small UFO aims at the ship with a small spread.
                // Doubled to the 32-step heading index, then jittered by -1, 0 or +1 step.
                ang = MainCanvas.angleIndex(targetX, targetY, px, py) << 1;
                ang += -1 + MainCanvas.randomInt(3);
            }

            // Wraps jitter below 0, e.g. -1 becomes 31.
            ang &= 31;

            // The fire timer is reset only when a slot is found; otherwise it stays at or below 0
            // and retries every frame.
            int slot = findFreeShot();

            if (slot != -1) {
                lc++;

                int bsx = MainCanvas.SIN_TABLE[ang] << 1;
                int bsy = MainCanvas.COS_TABLE[ang] << 1;

                tl[slot] = 1; // Mark the enemy shot as "UFO shot"
                ltx[slot] = targetX;
                lty[slot] = targetY;
                ltvx[slot] = bsx;
                ltvy[slot] = bsy;
                ltdel[slot] = 15; // 15 ticks

                targetFireTimer = 1050;
            }
        }

        // Check collision with player ship.
        if (isTargetNear()) {
            // Ramming scores the UFO, and loseLife(true) supplies the explosion sound.
            destroyTarget(true, false);
            loseLife(true);
        }
    }

    private boolean isTargetNear() {
        // Check collision with player ship.
        if (((mode == MODE_PLAY) && (phase == PHASE_ALIVE))) {
            int dx = Math.abs(targetX - px);
            int dy = Math.abs(targetY - py);
            // targetKind is known to be valid here because updateTarget() returned earlier when it
            // was -1.
            int hitDist = HIT_MARGIN + ufoRad[targetKind];

            if ((dx < hitDist) && (dy < hitDist)) {
                return true;
            }

            return false;
        }

        return false;
    }

    /** Clears the UFO and restarts its spawn timer. */
    private void resetTarget() {
        targetKind = -1; // No UFO.
        ufoSpawnTimer = 10000; // 10 secs.
    }

    /** Draws the active UFO when present. */
    private void drawTarget(Graphics g) {
        if (targetKind == -1) {
            return;
        }

        drawShape(g, targetX, targetY, 0, 8 + targetKind);
    }

    /** Draws all active asteroids, rotated when the flag is set. */
    private void drawAsteroids(Graphics g) {
        if (rotating) {
            for (int i = 0; i < MAX_ASTEROIDS; i++) {
                if (sType[i] == -1) {
                    continue;
                }

                drawShape(g, sx[i], sy[i], sa[i] >> 4, 2 + sType[i]);
            }
        } else {
            for (int i = 0; i < MAX_ASTEROIDS; i++) {
                if (sType[i] == -1) {
                    continue;
                }

                drawShape(g, sx[i], sy[i], 0, 2 + sType[i]);
            }
        }
    }

    /**
     * Converts a packed polyline model to screen space and draws it.
     *
     * @param g graphics target
     * @param x center x in world coordinates
     * @param y center y in world coordinates
     * @param angle angle index in the 0..31 range (0 draws unrotated)
     * @param type model index
     */
    private void drawShape(Graphics g, int x, int y, int angle, int type) {
        int segment = 0;
        int j = 2;
        // Points minus one, e.g. the 12-value ship model has 6 points and draws 5 segments. The
        // arrays keep screen positions for the vertex dots.
        int segmentCount = (SHAPES[type].length >> 1) - 1;

        g.setColor(0xa0a0a0); // Gray.

        int[] tempX = new int[segmentCount + 2];
        int[] tempY = new int[segmentCount + 2];

        if (angle == 0) {
            int prevX = (x + SHAPES[type][0]) / scaleX;
            int prevY = (y + SHAPES[type][1]) / scaleY;

            tempX[segment] = prevX;
            tempY[segment] = prevY;
            segment++;

            for (int i = 0; i < segmentCount; i++) {
                int nextX = (x + SHAPES[type][j]) / scaleX;
                int nextY = (y + SHAPES[type][j + 1]) / scaleY;

                tempX[segment] = nextX;
                tempY[segment] = nextY;
                segment++;

                g.drawLine(prevX, prevY, nextX, nextY);

                if (thickLines) {
                    g.drawLine(prevX + 1, prevY, nextX + 1, nextY);
                }

                prevX = nextX;
                prevY = nextY;
                j += 2;
            }
        } else {
            // Offset the angle by a quarter turn.
            angle = (angle + 8) & 31;

            int rotX = SHAPES[type][0];
            int rotY = SHAPES[type][1];
            // Rotates the model point with the fixed-point tables, and >> 8 drops the table scale.
            // The result is added to the world centre before dividing by the scale.
            int prevX = (x + ((rotX * MainCanvas.SIN_TABLE[angle] - rotY * MainCanvas.COS_TABLE[angle]) >> 8)) / scaleX;
            int prevY = (y + ((rotY * MainCanvas.SIN_TABLE[angle] + rotX * MainCanvas.COS_TABLE[angle]) >> 8)) / scaleY;

            tempX[segment] = prevX;
            tempY[segment] = prevY;
            segment++;

            for (int i = 0; i < segmentCount; i++) {
                rotX = SHAPES[type][j];
                rotY = SHAPES[type][j + 1];

                int nextX = (x + ((rotX * MainCanvas.SIN_TABLE[angle] - rotY * MainCanvas.COS_TABLE[angle]) >> 8)) / scaleX;
                int nextY = (y + ((rotY * MainCanvas.SIN_TABLE[angle] + rotX * MainCanvas.COS_TABLE[angle]) >> 8)) / scaleY;

                tempX[segment] = nextX;
                tempY[segment] = nextY;
                segment++;

                g.drawLine(prevX, prevY, nextX, nextY);

                if (thickLines) {
                    g.drawLine(prevX + 1, prevY, nextX + 1, nextY);
                }

                prevX = nextX;
                prevY = nextY;
                j += 2;
            }
        }

        g.setColor(0xffffff); // White.

        // Dots mark vertices 0..segmentCount-1. The last vertex is skipped; in closed outlines it
        // repeats the first.
        if (classicVectors) {
            if (thickLines) {
                for (int i = 0; i < segmentCount; i++) {
                    g.drawLine(tempX[i], tempY[i], tempX[i] + 1, tempY[i]);
                }
            } else {
                for (int i = 0; i < segmentCount; i++) {
                    g.drawLine(tempX[i], tempY[i], tempX[i], tempY[i]);
                }
            }
        }
    }

    /** Returns the heading bucket used to classify a point relative to a center point. */
    public static int quadrantIndex(int x, int y, int cx, int cy) {
        // Returns 6 (top-left), 10 (top-right), 2 (bottom-left) or 14 (bottom-right). A point
        // level with the centre counts as bottom, and one in line with it counts as right.
        int quadrant;

        if (y < cy) {
            // Top half.

            if (x < cx) {
                // Left.
                quadrant = 6;
            } else {
                // Right.
                quadrant = 10;
            }
        } else {
            // Bottom half.

            if (x < cx) {
                // Left.
                quadrant = 2;
            } else {
                // Right.
                quadrant = 14;
            }
        }

        return quadrant;
    }
}
