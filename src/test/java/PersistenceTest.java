/*
 * Checks that what the suite keeps across a restart comes back: the sound and vector options, a
 * new high score, and an Asteroids, Centipede or Combat game left in progress. Each test empties
 * the emulator's store folder, starts with file-backed RecordStores, plays, then quits through the
 * Quit menu. It then starts again in the same JVM and compares fields with the values noted before
 * quitting. continueGame also checks that saving right after loading writes the same SaveGame
 * bytes, so the load and save paths agree.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Settings, high scores and games in progress kept in the RecordStores across two starts. */
public class PersistenceTest {
    private MainCanvas game;

    @Before
    public void emptyRecordStores() {
        // Deleting this folder before each test keeps one test's saves from reaching the next.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    @After
    public void tearDown() {
        Emu.stop();
    }

    private static void delete(File file) {
        // Goes depth first, so a folder is emptied before its own delete; listFiles gives null for
        // a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private MainCanvas start() throws Exception {
        // --rms file makes the emulator keep RecordStores in files, so they outlive the MIDlet
        // between the two starts.
        game = Emu.toMenu("--rms", "file");
        return game;
    }

    /** From a game's menu back to the main menu, then Quit > Yes. */
    private void quit() throws Exception {
        // Goes back until the main menu, where the Quit command opens its confirm screen.
        while (game.menuScreen.state != 0) {
            Emu.soft(MainCanvas.CMD_BACK);
        }
        Emu.soft(MainCanvas.CMD_QUIT);
        Emu.press(56);
        Emu.soft(MainCanvas.CMD_OK);
        // Waits up to 5 seconds, 500 times 10 ms, for the loop to end.
        for (int i = 0; i < 500 && game.isRunning; i++) {
            Thread.sleep(10);
        }
        assertFalse(game.isRunning);
        // Cleared so that tearDown does not call destroyApp on the ended MIDlet.
        Emu.midlet = null;
    }

    private static byte[] savedGame() throws Exception {
        // The saved game is record 1; with false, openRecordStore throws instead of creating the
        // store when it is missing.
        RecordStore store = RecordStore.openRecordStore("SaveGame", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** Chooses a game in the carousel and starts a new one; the test then steps it itself. */
    private void newGame(int player) throws Exception {
        // Key 54 turns the carousel one game per press; no key is pressed when the game is already
        // chosen.
        while (game.currentPlayer != player) {
            Emu.press(54);
            Emu.frames(15);
        }
        // The first OK opens the game's menu, and the second picks New Game.
        Emu.soft(MainCanvas.CMD_OK);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(2, game.gameState);
    }

    /** After the second start: the game's menu offers Continue, and Continue goes back into the game. */
    private void continueGame(int player) throws Exception {
        byte[] saved = savedGame();
        while (game.currentPlayer != player) {
            Emu.press(54);
            Emu.frames(15);
        }
        Emu.soft(MainCanvas.CMD_OK);
        // With a game in progress the menu opens on Continue, at cursor 0.
        assertEquals(3, game.menuScreen.state);
        assertEquals(0, game.menuScreen.cursor);
        assertTrue(Emu.screen().text().startsWith("Continue New Game"));
        // Saving the loaded game at once must reproduce the stored bytes exactly.
        game.menuScreen.saveGame();
        assertArrayEquals(saved, savedGame());

        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(2, game.gameState);
        // Stops the loop without a screen to step, so the fields checked afterwards stay still.
        Emu.pauseLoop(null);
    }

    @Test
    public void soundAndVectorOptionsAreAsLeft() throws Exception {
        start();
        // Key 56 and OK open Settings, and the next OK switches the sound off.
        Emu.press(56);
        Emu.soft(MainCanvas.CMD_OK);
        Emu.soft(MainCanvas.CMD_OK);
        assertFalse(game.soundOn);
        Emu.soft(MainCanvas.CMD_BACK);
        // From cursor 1, key 50 moves up to cursor 0, and OK opens game 0's menu, where 56 and OK
        // reach the screen with the three switches.
        Emu.press(50);
        Emu.soft(MainCanvas.CMD_OK);
        Emu.press(56);
        Emu.soft(MainCanvas.CMD_OK);
        // Each OK switches the option under the cursor and 56 moves on; the assert below shows all
        // three end up on.
        for (int i = 0; i < 3; i++) {
            Emu.soft(MainCanvas.CMD_OK);
            Emu.press(56);
        }
        assertTrue(game.asteroids.rotating && game.asteroids.classicVectors && game.asteroids.thickLines);
        quit();

        start();
        assertFalse(game.soundOn);
        assertTrue(game.asteroids.rotating);
        assertTrue(game.asteroids.classicVectors);
        assertTrue(game.asteroids.thickLines);
    }

    @Test
    public void newHighScoreIsInTheTableAfterTheNextStart() throws Exception {
        start();
        // Setting the score and state 12 directly enters the high-score path that a finished game
        // reaches.
        game.asteroids.score = 5500;
        game.menuScreen.state = 12;
        Emu.press(50);
        for (int i = 0; i < 3; i++) {
            Emu.soft(MainCanvas.CMD_OK);
        }
        assertEquals(7, game.menuScreen.state);
        // 5500 lands at row 5, above the 5000 entry, which moves down to row 6.
        assertEquals(5, game.menuScreen.highlightIndex);
        Emu.soft(MainCanvas.CMD_NEXT);
        quit();

        start();
        assertEquals(5500, game.menuScreen.hiscoreScores[0][5]);
        assertEquals("A__", game.menuScreen.hiscoreNames[0][5]);
        assertEquals(5000, game.menuScreen.hiscoreScores[0][6]);
    }

    @Test
    public void asteroidsInProgressContinuesAsLeft() throws Exception {
        start();
        newGame(0);
        Emu.hold(50, 6);
        Emu.hold(53, 2);
        Emu.soft(MainCanvas.CMD_PAUSE);
        Arena arena = game.asteroids;
        // Score and ships are set after the pause, so the values to restore are known.
        arena.score = 120;
        arena.ships = 2;
        int px = arena.px;
        int py = arena.py;
        int rock = arena.sx[0];
        assertTrue(py != 8000);
        quit();

        start();
        arena = game.asteroids;
        assertTrue(game.gameInProgress[0]);
        assertEquals(120, arena.score);
        assertEquals(2, arena.ships);
        assertEquals(px, arena.px);
        assertEquals(py, arena.py);
        assertEquals(rock, arena.sx[0]);
        continueGame(0);
        assertEquals(120, arena.score);
    }

    @Test
    public void centipedeInProgressContinuesAsLeft() throws Exception {
        start();
        newGame(1);
        Emu.hold(52, 5);
        Emu.hold(50, 5);
        Emu.frames(20);
        Emu.soft(MainCanvas.CMD_PAUSE);
        CentipedeCanvas.score = 330;
        CentipedeCanvas.lives = 2;
        int x = CentipedeCanvas.playerX;
        int y = CentipedeCanvas.playerY;
        // Cloned, because later play and the load change the live row.
        short[] column = CentipedeCanvas.grid[5].clone();
        short head = CentipedeCanvas.segments[15].parts[0];
        quit();

        // CentipedeCanvas fields are static and would survive in this JVM; zeroing two of them
        // means only the load can bring back 330 and x.
        CentipedeCanvas.score = 0;
        CentipedeCanvas.playerX = 0;
        start();
        assertTrue(game.gameInProgress[1]);
        assertEquals(330, CentipedeCanvas.score);
        assertEquals(2, CentipedeCanvas.lives);
        assertEquals(x, CentipedeCanvas.playerX);
        assertEquals(y, CentipedeCanvas.playerY);
        assertArrayEquals(column, CentipedeCanvas.grid[5]);
        assertEquals(head, CentipedeCanvas.segments[15].parts[0]);
        continueGame(1);
        // One update after Continue must not cost a life.
        game.centipede.update();
        assertEquals(2, CentipedeCanvas.lives);
    }

    @Test
    public void combatInProgressContinuesAsLeft() throws Exception {
        start();
        // Key 52 turns to Combat first so that levelIndex is set before newGame, whose loop then
        // finds game 2 already chosen.
        Emu.press(52);
        Emu.frames(15);
        game.combat.levelIndex = 8;
        newGame(2);
        Emu.hold(50, 6);
        Emu.hold(53, 2);
        Emu.soft(MainCanvas.CMD_PAUSE);
        ScoreScreen combat = game.combat;
        combat.sideHits[0] = 4;
        int x = combat.sideX[0];
        int time = combat.timeLeft;
        boolean flying = combat.missileFlying[0];
        int missileX = combat.missileX[0];
        quit();

        start();
        combat = game.combat;
        assertTrue(game.gameInProgress[2]);
        assertEquals(4, combat.sideHits[0]);
        assertEquals(x, combat.sideX[0]);
        assertEquals(time, combat.timeLeft);
        // The level played, 8, and its missile kind come back with the game.
        assertEquals(8, combat.playedLevel);
        assertEquals(2, combat.missileKind);
        assertEquals(flying, combat.missileFlying[0]);
        assertEquals(missileX, combat.missileX[0]);
        continueGame(2);
        // The loop ran between Continue and the pause, so the clock has moved on from the saved
        // value.
        assertTrue(combat.timeLeft < time);
    }

    @Test
    public void cutShortSaveGameLeavesOnlyNewGame() throws Exception {
        start();
        newGame(0);
        Emu.soft(MainCanvas.CMD_PAUSE);
        quit();
        byte[] saved = savedGame();
        RecordStore store = RecordStore.openRecordStore("SaveGame", false);
        // Keeps only the first 20 bytes of the record.
        store.setRecord(1, saved, 0, 20);
        store.closeRecordStore();

        start();
        // A cut-short record restores no game, so the menu opens at cursor 1 on New Game, with no
        // Continue.
        assertFalse(game.gameInProgress[0] || game.gameInProgress[1] || game.gameInProgress[2]);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(3, game.menuScreen.state);
        assertEquals(1, game.menuScreen.cursor);
        assertTrue(Emu.screen().text().startsWith("New Game Game Options"));
    }
}
