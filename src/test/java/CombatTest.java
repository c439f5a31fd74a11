/*
 * Drives Combat matches through the emulator's menus, then steps ScoreScreen.update frame by frame
 * so each test can read and set the per-side arrays between frames, with index 0 moved by the keys
 * and index 1 the opponent. newMatch must run first: it turns the carousel to Combat, sets the
 * level and starts the match, and from then on Emu.frames and Emu.hold advance only the match.
 * stillOpponent and place then fix the opponent and the positions. The asserts read headings, 8.8
 * fixed-point coordinates, missile flags and hit counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Combat (ScoreScreen): the level screen, the vehicles, the missiles and the end of a match. */
public class CombatTest {
    private MainCanvas game;
    private ScoreScreen combat;

    @After
    public void tearDown() {
        // Destroys the MIDlet after every test, so the next test boots a fresh one through
        // Emu.start.
        Emu.stop();
    }

    /** Chooses Combat in the carousel and starts a new match on a level, then steps it frame by frame. */
    private void newMatch(int level) throws Exception {
        game = Emu.toMenu();
        combat = game.combat;
        // Key 52 ('4' in MIDP) turns the carousel back from the first game to Combat; MenuTest
        // waits the same 15 frames after each turn before the next input.
        Emu.press(52);
        Emu.frames(15);
        // Set before the two OKs, where the first opens Combat's menu and the second picks New
        // Game, so the match is built on this level.
        combat.levelIndex = level;
        Emu.soft(MainCanvas.CMD_OK);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(2, game.gameState);
        // From here each Emu.frames step runs only combat.update with a 62 ms frame delta, so the
        // game loop cannot race the asserts.
        Emu.pauseLoop(combat::update);
    }

    /** Takes the opponent out of the computer's hands and stops it, so that a test places it. */
    private void stillOpponent() {
        // Otherwise the computer steers side 1 between frames and moves it away from where a test
        // puts it.
        combat.computerDriven[1] = false;
        combat.sideSpeed[1] = 0;
        combat.turningRight[1] = false;
        combat.turningLeft[1] = false;
    }

    /** Puts a side at a pixel position and heading. */
    private void place(int side, int x, int y, int heading) {
        // Coordinates are 8.8 fixed point: pixel 30 becomes 30 << 8 = 7680.
        combat.sideX[side] = x << 8;
        combat.sideY[side] = y << 8;
        combat.sideHeading[side] = heading;
    }

    @Test
    public void levelScreenShowsTheLevelTableAndWraps() throws Exception {
        game = Emu.toMenu();
        Emu.press(52);
        Emu.frames(15);
        Emu.soft(MainCanvas.CMD_OK);
        // Key 56 moves Combat's menu cursor to the entry that opens the level screen, menu state
        // 5.
        Emu.press(56);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(5, game.menuScreen.state);
        assertEquals("Level: 1 Tanks Open Arena Straight Missiles ", Emu.screen().text());

        // Key 54 steps one level forward; six presses take level 1 (index 0) to level 7.
        for (int i = 0; i < 6; i++) {
            Emu.press(54);
        }
        assertEquals("Level: 7 Tanks Simple Maze Straight Missiles Tank-Pong ", Emu.screen().text());
        Emu.press(54);
        Emu.press(54);
        assertEquals("Level: 9 Billiard Hits Open Arena Tank-Pong ", Emu.screen().text());
        for (int i = 0; i < 4; i++) {
            Emu.press(54);
        }
        assertEquals("Level: 13 Jets Straight Missiles ", Emu.screen().text());
        Emu.press(54);
        assertEquals("Level: 14 Jets Guided Missiles Clouds ", Emu.screen().text());
        // Past level 15 (index 14) the next press wraps to index 0, and 52 from index 0 wraps back
        // to 14.
        Emu.press(54);
        Emu.press(54);
        assertEquals(0, game.combat.levelIndex);
        Emu.press(52);
        assertEquals(14, game.combat.levelIndex);
    }

    @Test
    public void tankDrivesTurnsAndStopsAtAMazeWall() throws Exception {
        newMatch(2);
        stillOpponent();
        assertTrue(game.gameInProgress[2]);
        // A new match starts side 0 at heading 8, which drives toward larger x.
        assertEquals(8, combat.sideHeading[0]);

        // Each held frame turns one heading step: three frames of 54 give 11, and three of 52
        // return to 8.
        Emu.hold(54, 3);
        assertEquals(11, combat.sideHeading[0]);
        Emu.hold(52, 3);
        assertEquals(8, combat.sideHeading[0]);

        int x = combat.sideX[0];
        Emu.hold(50, 10);
        assertTrue(combat.sideX[0] > x);
        // Driving at heading 8 must leave y on a whole pixel, with the low 8 bits zero.
        assertEquals(combat.sideY[0], (combat.sideY[0] >> 8) << 8);

        // Eighty more frames are enough to reach the wall; ten further frames then must not change
        // x.
        Emu.hold(50, 80);
        int stoppedX = combat.sideX[0];
        Emu.hold(50, 10);
        assertEquals(stoppedX, combat.sideX[0]);
        assertTrue(combat.stopped[0]);
        // With a 176-pixel screen, for example, the wall starts at 77, so the right edge x + 4
        // must stop at 75 or 76.
        int wallLeft = 7 * game.screenWidth / 16;
        assertTrue((stoppedX >> 8) + 4 < wallLeft);
        assertTrue((stoppedX >> 8) + 4 >= wallLeft - 2);
    }

    @Test
    public void missileFiredAtTheOpponentInLineScoresOnePoint() throws Exception {
        newMatch(0);
        // One frame of key 53 fires; on level 0 the opponent is in the missile's line, and 40
        // frames bring the hit, which ends the missile.
        Emu.hold(53, 1);
        assertTrue(combat.missileFlying[0]);
        Emu.frames(40);
        assertEquals(1, combat.sideHits[0]);
        assertFalse(combat.missileFlying[0]);
    }

    @Test
    public void billiardHitsScoreOnlyAfterABounceAndNeverAgainstTheFirer() throws Exception {
        newMatch(8);
        stillOpponent();
        // Both sides go on the row 60 pixels below fontHeight + 2.
        int y = (game.fontHeight + 2) + 60;

        // Direct hit: no point.
        Emu.hold(53, 1);
        // On a billiard level, a hit with no bounce before it scores nothing and sets no spin.
        Emu.frames(50);
        assertFalse(combat.missileFlying[0]);
        assertEquals(0, combat.sideHits[0]);
        assertFalse(combat.isSpinning[1]);

        // Off the top wall into the opponent: a point.
        place(0, 30, y, 4);
        place(1, 150, y, 24);
        Emu.hold(53, 1);
        // Steps until the missile ends, at most 80 frames; heading 4 sends it off the top wall
        // exactly once before it meets side 1 at x 150.
        for (int i = 0; i < 80 && combat.missileFlying[0]; i++) {
            Emu.frames(1);
        }
        assertEquals(1, combat.missileBounces[0]);
        assertEquals(1, combat.sideHits[0]);
        assertTrue(combat.isSpinning[1]);
        Emu.frames(20);

        // Back off the left wall into its own tank: no point for anyone.
        place(0, 20, y, 24);
        // Heading 24 at x 20 faces the left wall, so the rebound comes back into side 0 itself.
        Emu.hold(53, 1);
        Emu.frames(20);
        assertFalse(combat.missileFlying[0]);
        assertEquals(1, combat.sideHits[0]);
        assertEquals(0, combat.sideHits[1]);
        assertFalse(combat.isSpinning[0]);
    }

    @Test
    public void guidedMissileTurnsWithLeftAndRightAfterFiring() throws Exception {
        newMatch(1);
        stillOpponent();
        Emu.hold(53, 1);
        assertEquals(8, combat.missileHeading[0]);
        Emu.hold(52, 3);
        assertEquals(5, combat.missileHeading[0]);
        Emu.hold(54, 5);
        assertEquals(10, combat.missileHeading[0]);
    }

    @Test
    public void biplaneSteersChangesSpeedAndWrapsAtTheScreenEdge() throws Exception {
        newMatch(10);
        stillOpponent();
        int speed = combat.sideSpeed[0];
        assertTrue(speed > 0);

        Emu.hold(50, 2);
        assertEquals(10, combat.sideHeading[0]);
        Emu.hold(56, 2);
        assertEquals(8, combat.sideHeading[0]);
        Emu.hold(54, 3);
        assertTrue(combat.sideSpeed[0] > speed);
        Emu.hold(52, 6);
        assertTrue(combat.sideSpeed[0] < speed);

        int x = combat.sideX[0];
        boolean wrapped = false;
        for (int i = 0; i < 400 && !wrapped; i++) {
            Emu.frames(1);
            wrapped = combat.sideX[0] < x;
            x = combat.sideX[0];
        }
        assertTrue(wrapped);
        assertTrue((x >> 8) < 4);
    }

    @Test
    public void matchEndsWhenTheTimeIsUpAndAHighScoreGoesIntoTheTable() throws Exception {
        newMatch(0);
        stillOpponent();
        for (int hit = 1; hit <= 3; hit++) {
            Emu.hold(53, 1);
            Emu.frames(60);
            assertEquals(hit, combat.sideHits[0]);
        }

        // At 62 ms a frame, 2500 frames cover 155 seconds of match time; after three hits the
        // clock running out must set resultShown to 1.
        for (int i = 0; i < 2500 && combat.resultShown == 0; i++) {
            Emu.frames(1);
        }
        assertEquals(1, combat.resultShown);
        assertTrue(Emu.screen().text().contains("GAME OVER"));
        Emu.frames(60);
        // Sixty frames after GAME OVER the match is no longer in progress and the menu is in state
        // 12.
        assertFalse(game.gameInProgress[2]);
        assertEquals(12, game.menuScreen.state);

        // The stepped frame runs only combat.update, so the game loop takes the frames back for
        // the name entry.
        Emu.resumeLoop();
        for (int i = 0; i < 3; i++) {
            Emu.soft(MainCanvas.CMD_OK);
        }
        assertEquals(7, game.menuScreen.state);
        // The score of 3 goes into the last row, index 9, just below an entry of 4.
        assertEquals(4, game.menuScreen.hiscoreScores[2][8]);
        assertEquals(3, game.menuScreen.hiscoreScores[2][9]);
        assertEquals(9, game.menuScreen.highlightIndex);
    }
}
