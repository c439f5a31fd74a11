/*
 * Drives Asteroids through the Emu harness: each test reaches the menu, starts a game with two OK
 * presses, then takes over the frame loop with Emu.pauseLoop so that Emu.hold and Emu.frames run
 * Arena.update an exact number of times. Helpers write straight into Arena's rock arrays to build
 * collisions and wave ends without waiting for them. Emu.stop runs after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Asteroids (Arena): the ship's controls, rocks, waves, game over, pause and the vector options. */
public class AsteroidsTest {
    private MainCanvas game;
    private Arena arena;

    /**
     * JUnit runs this after each test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        Emu.stop();
    }

    /** New Game from the Asteroids menu; the test then steps the game frame by frame. */
    private void newGame() throws Exception {
        game = Emu.toMenu();
        arena = game.asteroids;
        Emu.soft(MainCanvas.CMD_OK);
        Emu.soft(MainCanvas.CMD_OK);
        // gameState 2 is the in-game state; the loop is taken over only after the game is running.
        assertEquals(2, game.gameState);
        // From here on the game advances only when the test steps it, so every frame count below
        // is exact.
        Emu.pauseLoop(arena::update);
    }

    /**
     * Marks each slot empty with type -1 and zeroes sc; rock always fills slot 0 and adds one to
     * sc, so calling rock twice without this leaves sc at 2 with one rock.
     */
    private void clearRocks() {
        for (int i = 0; i < Arena.MAX_ASTEROIDS; i++) {
            arena.sType[i] = -1;
        }
        arena.sc = 0;
    }

    /** Puts one still rock of a size class at a world position. */
    private void rock(int type, int x, int y) {
        arena.sType[0] = (byte) type;
        arena.sx[0] = x;
        arena.sy[0] = y;
        // Zero speeds and sav keep the rock where it is put.
        arena.ssx[0] = 0;
        arena.ssy[0] = 0;
        arena.sav[0] = 0;
        arena.sc++;
    }

    /**
     * A line whose two ends are the same point is a dot; the classic-vector check compares these
     * counts.
     */
    private static int dots(Emu.Screen screen) {
        int dots = 0;
        for (int[] l : screen.lines) {
            if (l[0] == l[2] && l[1] == l[3]) {
                dots++;
            }
        }
        return dots;
    }

    @Test
    public void shipRotatesThrustsJumpsAndFiresOneShotAPress() throws Exception {
        newGame();
        clearRocks();
        assertEquals(3, arena.ships);

        // Three frames of key 52 take the heading pa from 0 round to 26, and three frames of key
        // 54 bring it back to 0.
        Emu.hold(52, 3);
        assertEquals(26, arena.pa);
        Emu.hold(54, 3);
        assertEquals(0, arena.pa);

        int y = arena.py;
        // Thrust with key 50 makes the vertical speed negative, so y falls and the ship moves up.
        Emu.hold(50, 5);
        assertTrue(arena.pvy < 0);
        assertTrue(arena.py < y);

        Emu.frames(10);
        // Fire held for 12 frames still leaves one shot in lc, while a fresh one-frame press adds
        // a second: a shot comes from each press, not from each held frame.
        Emu.hold(53, 12);
        assertEquals(1, arena.lc);
        Emu.hold(53, 1);
        assertEquals(2, arena.lc);

        // Key 56 sets phase 2 for 13 frames, after which phase is 1 again with both speeds zeroed.
        Emu.hold(56, 1);
        assertEquals(2, arena.phase);
        Emu.frames(13);
        assertEquals(1, arena.phase);
        assertEquals(0, arena.pvx);
        assertEquals(0, arena.pvy);
    }

    @Test
    public void shotThatHitsALargeRockScoresTwentyAndSplitsIt() throws Exception {
        newGame();
        clearRocks();
        // A large rock, type 0, sits 4000 units straight ahead of the upward-facing ship; 15
        // frames pass before firing.
        rock(0, arena.px, arena.py - 4000);
        Emu.frames(15);

        Emu.hold(53, 1);
        Emu.frames(10);
        // The hit scores 20 and leaves exactly two rocks, both of type 2 or 3, with the shot used
        // up.
        assertEquals(20, arena.score);
        assertEquals(2, arena.sc);
        int smaller = 0;
        for (int i = 0; i < Arena.MAX_ASTEROIDS; i++) {
            if (arena.sType[i] == 2 || arena.sType[i] == 3) {
                smaller++;
            }
        }
        assertEquals(2, smaller);
        assertEquals(0, arena.lc);
    }

    @Test
    public void losingAllThreeShipsEndsInGameOverAndTheGameMenu() throws Exception {
        newGame();
        for (int ship = 3; ship > 0; ship--) {
            clearRocks();
            // Waits up to 80 frames for phase 1, then drops a large rock on the ship; one frame
            // later exactly one ship is gone.
            for (int i = 0; i < 80 && arena.phase != 1; i++) {
                Emu.frames(1);
            }
            rock(0, arena.px, arena.py);
            Emu.frames(1);
            assertEquals(ship - 1, arena.ships);
        }
        assertEquals(2, arena.mode);
        assertTrue(Emu.screen().text().contains("GAME OVER"));

        // After 90 frames the game gives way to the menu in state 3 with the cursor on entry 1,
        // and slot 0 of gameInProgress is cleared.
        Emu.frames(90);
        assertEquals(1, game.gameState);
        assertEquals(3, game.menuScreen.state);
        assertFalse(game.gameInProgress[0]);
        assertEquals(1, game.menuScreen.cursor);
    }

    @Test
    public void clearingEveryRockBringsTheNextLargerWave() throws Exception {
        newGame();
        assertEquals(2, arena.sc);
        clearRocks();
        // With no rocks left and targetKind at -1, one frame enters mode 1; 60 more give wave 1
        // with three rocks, one more than the starting two, and mode 0 again.
        arena.targetKind = -1;
        Emu.frames(1);
        assertEquals(1, arena.mode);

        Emu.frames(60);
        assertEquals(1, arena.wave);
        assertEquals(3, arena.sc);
        assertEquals(0, arena.mode);
    }

    @Test
    public void pauseLeadsToContinueWhichResumesAndNewGameStartsAfresh() throws Exception {
        newGame();
        clearRocks();
        arena.score = 500;
        int x = arena.px;
        // Hands the loop back to the harness so menu presses are handled as they come.
        Emu.resumeLoop();

        Emu.soft(MainCanvas.CMD_PAUSE);
        assertEquals(1, game.gameState);
        assertEquals(3, game.menuScreen.state);
        assertEquals(0, game.menuScreen.cursor);
        assertTrue(Emu.screen().text().startsWith("Continue New Game"));

        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(2, game.gameState);
        assertEquals(500, arena.score);
        // Continue keeps score, position and ships exactly as they were.
        assertEquals(x, arena.px);
        assertEquals(3, arena.ships);

        Emu.soft(MainCanvas.CMD_PAUSE);
        // Key 56 moves the cursor to New Game, which resets the score and ships and marks slot 0
        // of gameInProgress again.
        Emu.press(56);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(2, game.gameState);
        assertEquals(0, arena.score);
        assertEquals(3, arena.ships);
        assertTrue(game.gameInProgress[0]);
    }

    @Test
    public void vectorOptionsToggleAndChangeWhatIsDrawn() throws Exception {
        game = Emu.toMenu();
        arena = game.asteroids;
        Emu.soft(MainCanvas.CMD_OK);
        // OK, key 56, OK reaches menu state 4; the three following OKs, with key 56 between them,
        // switch each of the three options on.
        Emu.press(56);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(4, game.menuScreen.state);
        Emu.soft(MainCanvas.CMD_OK);
        Emu.press(56);
        Emu.soft(MainCanvas.CMD_OK);
        Emu.press(56);
        Emu.soft(MainCanvas.CMD_OK);
        assertTrue(arena.rotating && arena.classicVectors && arena.thickLines);
        assertEquals("Rotating Asteroids: On Classic Vectors: On Double Vectors: On ", Emu.screen().text());

        Emu.soft(MainCanvas.CMD_BACK);
        Emu.press(50);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(2, game.gameState);
        // The game is started from the menu here, so the loop is taken over again before rendering
        // by hand.
        Emu.pauseLoop(arena::update);
        for (int i = 0; i < Arena.MAX_ASTEROIDS; i++) {
            arena.sa[i] = 100;
        }

        arena.rotating = false;
        arena.classicVectors = false;
        arena.thickLines = false;
        Emu.Screen plain = new Emu.Screen();
        arena.render(plain);

        arena.thickLines = true;
        Emu.Screen doubled = new Emu.Screen();
        arena.render(doubled);
        assertEquals(2 * plain.lines.size(), doubled.lines.size());
        int[] line = plain.lines.get(0);
        int[] twin = doubled.lines.get(1);
        assertEquals(line[0] + 1, twin[0]);
        assertEquals(line[2] + 1, twin[2]);

        arena.thickLines = false;
        arena.classicVectors = true;
        Emu.Screen points = new Emu.Screen();
        arena.render(points);
        assertTrue(points.lines.size() > plain.lines.size());
        // Classic vectors add only dots: the extra lines equal the extra dots.
        assertEquals(points.lines.size() - plain.lines.size(), dots(points) - dots(plain));

        arena.classicVectors = false;
        arena.rotating = true;
        Emu.Screen rotated = new Emu.Screen();
        arena.render(rotated);
        // Rotating keeps the same lines but moves at least one of them.
        assertEquals(plain.lines.size(), rotated.lines.size());
        int moved = 0;
        for (int i = 0; i < plain.lines.size(); i++) {
            if (!java.util.Arrays.equals(plain.lines.get(i), rotated.lines.get(i))) {
                moved++;
            }
        }
        assertTrue(moved > 0);
    }
}
