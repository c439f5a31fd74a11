/*
 * Drives Centipede through the Emu harness, stepping CentipedeCanvas.update itself with a 70 ms
 * sleep per frame, because shots move on the clock. Most game state is static on CentipedeCanvas,
 * so the helpers write directly into segments, grid and the counters to build an exact scene, and
 * push the spider and flea timers far ahead. offsetX is the screen x of column 0, used to turn a
 * column into a wand position and back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Centipede (CentipedeCanvas): the wand, hits, the flea, waves, the last life, pause and the high-score entry. */
public class CentipedeTest {
    private MainCanvas game;
    private CentipedeCanvas centipede;
    private int offsetX;

    @After
    public void tearDown() {
        Emu.stop();
    }

    /** New Game from the Centipede menu; the test then steps the game frame by frame. */
    private void newGame() throws Exception {
        game = Emu.toMenu();
        centipede = game.centipede;
        // Key 54 moves the menu to Centipede; the 15 frames let that move finish before OK.
        Emu.press(54);
        Emu.frames(15);
        Emu.soft(MainCanvas.CMD_OK);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(2, game.gameState);
        Emu.pauseLoop(this::frame);
        // Centres cols columns of 8 pixels; with a 176-pixel screen and 20 columns, offsetX is
        // (176 - 160) >> 1 = 8.
        offsetX = (game.screenWidth - CentipedeCanvas.cols * 8) >> 1;
        // Timers this large are not reached in any test here; the flea test sets fleaTimer to 0 to
        // bring the flea in.
        CentipedeCanvas.spiderTimer = 1000000;
        CentipedeCanvas.fleaTimer = 1000000;
    }

    /** One frame at the game's own pace: shots move on the clock. */
    private void frame() throws InterruptedException {
        centipede.update();
        // Without the sleep little time would pass between frames and a shot would barely move.
        Thread.sleep(70);
    }

    /** Removes every centipede and the rest of the wave. */
    private void clearCentipedes() {
        for (int i = 0; i < 16; i++) {
            // Flags 16 mark a slot unused; live slots are the ones with that bit clear.
            CentipedeCanvas.segments[i].flags = 16;
        }
        CentipedeCanvas.activeSegmentCount = 0;
        CentipedeCanvas.waveCountdown = 0;
    }

    /** Removes every mushroom. */
    private void clearMushrooms() {
        for (int c = 0; c < CentipedeCanvas.cols; c++) {
            for (int r = 0; r < CentipedeCanvas.rows; r++) {
                // -1 marks an empty cell.
                CentipedeCanvas.grid[c][r] = -1;
            }
        }
    }

    /** Lays a still centipede of some parts on a row, its head at headCol, moving right. */
    private void centipedeAt(int slot, int parts, int headCol, int row) {
        // Each part packs column << 8 | row, the head at headCol and the rest trailing leftward:
        // head 7 on row 20 is 7 << 8 | 20 = 1812, the next part column 6. The huge moveTimer keeps
        // it still, and the count goes up by one a call, so clear first.
        Snapshot s = CentipedeCanvas.segments[slot];
        s.flags = 0;
        s.partCount = (byte) parts;
        s.moveTimer = 1000000;
        for (int p = 0; p < parts; p++) {
            s.parts[p] = (short) (((headCol - p) << 8) | row);
        }
        CentipedeCanvas.activeSegmentCount++;
    }

    /** Puts the wand under a column and fires until the shot is gone. */
    private void shootColumn(int col) throws Exception {
        // Puts the wand one pixel into the column, fires for one frame, then steps up to 40 frames
        // until no shot is left.
        CentipedeCanvas.playerX = offsetX + col * 8 + 1;
        Emu.hold(53, 1);
        for (int i = 0; i < 40 && CentipedeCanvas.activeShotCount > 0; i++) {
            Emu.frames(1);
        }
    }

    @Test
    public void wandMovesInTheBottomQuarterOnlyAndFires() throws Exception {
        newGame();
        // The top of the bottom quarter in pixels; holding key 50 stops there and key 56 stops at
        // screenHeight - 11.
        int bottomQuarter = (CentipedeCanvas.rows - CentipedeCanvas.rows / 4) * 8;

        Emu.hold(50, 30);
        assertEquals(bottomQuarter, CentipedeCanvas.playerY);
        Emu.hold(56, 30);
        assertEquals(game.screenHeight - 11, CentipedeCanvas.playerY);

        int x = CentipedeCanvas.playerX;
        Emu.hold(52, 3);
        assertTrue(CentipedeCanvas.playerX < x);
        x = CentipedeCanvas.playerX;
        Emu.hold(54, 3);
        assertTrue(CentipedeCanvas.playerX > x);

        Emu.hold(53, 1);
        assertEquals(1, CentipedeCanvas.activeShotCount);
    }

    @Test
    public void shotHeadScoresHundredBodyTenLeavingCountedMushroomsAndSplitting() throws Exception {
        newGame();
        clearCentipedes();
        clearMushrooms();
        int row = CentipedeCanvas.rows - CentipedeCanvas.rows / 4 - 3;
        centipedeAt(0, 5, 7, row);
        centipedeAt(1, 5, 16, row);
        CentipedeCanvas.score = 0;

        // Column 7 is the first centipede's head: 100 points, a mushroom of value 15 in its cell,
        // and still two centipedes.
        shootColumn(7);
        assertEquals(100, CentipedeCanvas.score);
        assertEquals(15, CentipedeCanvas.grid[7][row]);
        assertEquals(2, CentipedeCanvas.activeSegmentCount);

        // Column 14 is the middle part of the centipede at 16..12: 10 points, and it splits into
        // two, giving three.
        shootColumn(14);
        assertEquals(110, CentipedeCanvas.score);
        assertEquals(15, CentipedeCanvas.grid[14][row]);
        assertEquals(3, CentipedeCanvas.activeSegmentCount);

        int zoneRow = CentipedeCanvas.rows - CentipedeCanvas.rows / 4;
        centipedeAt(5, 2, 10, zoneRow);
        CentipedeCanvas.mushroomsInPlayerZone = 0;
        shootColumn(10);
        assertEquals(15, CentipedeCanvas.grid[10][zoneRow]);
        // The first row of the bottom quarter counts its new mushroom in mushroomsInPlayerZone.
        assertEquals("a mushroom in the player's zone counts there", 1, CentipedeCanvas.mushroomsInPlayerZone);

        int left = Integer.MAX_VALUE;
        // Score digits are the clips at y 1 with digit size; the leftmost must start at x 1.
        for (int[] clip : Emu.screen().clips) {
            if (clip[1] == 1 && clip[2] == game.digitWidth && clip[3] == game.digitHeight) {
                left = Math.min(left, clip[0]);
            }
        }
        assertEquals("the score starts at its left anchor", 1, left);
    }

    @Test
    public void poisonedSegmentDivingStepsAsideFromAMushroomBelow() throws Exception {
        newGame();
        clearCentipedes();
        clearMushrooms();
        centipedeAt(0, 1, 5, 2);
        Snapshot s = CentipedeCanvas.segments[0];
        // Flags 4 with moveTimer 0 make the single part move on the next frame, with a mushroom
        // right below it at (5, 3).
        s.flags = 4;
        s.moveTimer = 0;
        CentipedeCanvas.grid[5][3] = 15;

        Emu.frames(1);
        // After one frame it is still on row 2 but has left column 5.
        assertEquals(2, s.parts[0] & 255);
        assertTrue(s.parts[0] >> 8 != 5);
    }

    @Test
    public void fleaFallsEveryOtherFrameUntilItsFirstHitThenEveryFrame() throws Exception {
        newGame();
        clearCentipedes();
        clearMushrooms();
        // A one-part centipede in the corner keeps the wave from ending while the flea is tested.
        centipedeAt(0, 1, 0, 0);
        CentipedeCanvas.mushroomsInPlayerZone = 0;
        CentipedeCanvas.fleaTimer = 0;
        Emu.frames(1);
        SpriteSlot flea = null;
        for (SpriteSlot actor : CentipedeCanvas.actors) {
            // The flea is the live actor, bit 1 clear, of kind 9.
            if ((actor.flags & 1) == 0 && actor.kind == 9) {
                flea = actor;
            }
        }
        int y = flea.y;
        Emu.frames(4);
        // Before any hit, four frames drop it 8 pixels.
        assertEquals(y + 8, flea.y);

        // a mushroom the flea drops in its own row can take the shot: fire again
        for (int shots = 0; shots < 5 && flea.moveDelay != 67; shots++) {
            // Up to five shots until moveDelay reads 67, the value after its first hit.
            shootColumn((flea.x - offsetX) / 8);
        }
        assertEquals(0, flea.flags & 1);
        Emu.frames(2);
        y = flea.y;
        Emu.frames(4);
        // After that hit the same four frames drop it 16, twice as far.
        assertEquals(y + 16, flea.y);
    }

    @Test
    public void clearedWaveGoesToTheNextLevelsWave() throws Exception {
        newGame();
        assertEquals(0, CentipedeCanvas.level);
        clearCentipedes();
        Emu.frames(1);
        // Emptying the wave moves level 0 to 1 in one frame; three frames later the longest live
        // centipede has 8 parts.
        assertEquals(1, CentipedeCanvas.level);

        Emu.frames(3);
        int longest = 0;
        for (int i = 0; i < 16; i++) {
            if ((CentipedeCanvas.segments[i].flags & 16) == 0) {
                longest = Math.max(longest, CentipedeCanvas.segments[i].partCount);
            }
        }
        assertEquals(7 + 1, longest);
    }

    @Test
    public void losingTheLastLifeRunsTheMushroomBonusThenTheGameMenu() throws Exception {
        newGame();
        clearCentipedes();
        CentipedeCanvas.lives = 1;
        int col = (CentipedeCanvas.playerX - offsetX) / 8;
        int row = CentipedeCanvas.playerY / 8;
        CentipedeCanvas.grid[3][3] = 17;
        // A two-part centipede one column right of the wand, on its row, takes the last life in
        // one frame and sets the canvas state to 3.
        centipedeAt(0, 2, col + 1, row);

        Emu.frames(1);
        assertEquals(0, CentipedeCanvas.lives);
        assertEquals(3, CentipedeCanvas.gameState);
        for (int i = 0; i < 40 && CentipedeCanvas.gameState == 3; i++) {
            Emu.frames(1);
        }
        assertEquals(2, CentipedeCanvas.gameState);
        for (int i = 0; i < 400 && game.gameState == 2; i++) {
            Emu.frames(1);
        }
        // Cell (3, 3) set to 17 reads 15 once the bonus run is over, after which the menu returns
        // in state 3 with slot 1 of gameInProgress cleared.
        assertEquals(15, CentipedeCanvas.grid[3][3]);
        assertEquals(1, game.gameState);
        assertEquals(3, game.menuScreen.state);
        assertFalse(game.gameInProgress[1]);
    }

    @Test
    public void pauseLeadsToContinueWhichResumesTheSameGame() throws Exception {
        newGame();
        CentipedeCanvas.score = 321;
        int x = CentipedeCanvas.playerX;
        Emu.resumeLoop();

        Emu.soft(MainCanvas.CMD_PAUSE);
        assertEquals(3, game.menuScreen.state);
        assertEquals(0, game.menuScreen.cursor);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(2, game.gameState);
        assertEquals(321, CentipedeCanvas.score);
        assertEquals(x, CentipedeCanvas.playerX);
    }

    @Test
    public void highScoreIsEnteredLetterByLetterAndShownInTheTable() throws Exception {
        newGame();
        clearCentipedes();
        CentipedeCanvas.lives = 1;
        CentipedeCanvas.score = 2500;
        int col = (CentipedeCanvas.playerX - offsetX) / 8;
        centipedeAt(0, 2, col + 1, CentipedeCanvas.playerY / 8);
        // Losing the last life with 2500 points leads to name entry, state 12, with no Back
        // offered.
        for (int i = 0; i < 600 && game.gameState == 2; i++) {
            Emu.frames(1);
        }
        assertEquals(12, game.menuScreen.state);
        String entry = Emu.screen().text();
        assertTrue(entry, entry.contains("HIGH SCORE Enter your name"));
        assertFalse(entry, entry.contains("Back"));

        Emu.resumeLoop();
        // Key 50 once and OK enter A, twice and OK enter B, key 56 and OK end the name as AB.
        Emu.press(50);
        Emu.soft(MainCanvas.CMD_OK);
        Emu.press(50);
        Emu.press(50);
        Emu.soft(MainCanvas.CMD_OK);
        Emu.press(56);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(7, game.menuScreen.state);
        assertEquals("AB.", game.menuScreen.hiscoreNames[1][8]);
        // The stored score is above 2500, the bonus having been added, and it fills row 8 of table
        // 1, which is highlighted.
        assertTrue(CentipedeCanvas.score > 2500);
        assertEquals(CentipedeCanvas.score, game.menuScreen.hiscoreScores[1][8]);
        assertEquals(8, game.menuScreen.highlightIndex);
        Emu.frames(2);
        assertEquals(VectorScene.MODE_TEXT, VectorScene.currentMode);
        assertTrue(Emu.screen().lines.size() > 0);

        // NEXT leaves for the menu at cursor 4; two OKs reopen the table, now with no row
        // highlighted.
        Emu.soft(MainCanvas.CMD_NEXT);
        assertEquals(3, game.menuScreen.state);
        assertEquals(4, game.menuScreen.cursor);
        Emu.soft(MainCanvas.CMD_OK);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(7, game.menuScreen.state);
        assertEquals(-1, game.menuScreen.highlightIndex);
        String table = Emu.screen().text();
        assertTrue(table, table.contains("AB. " + CentipedeCanvas.score));
    }
}
