/*
 * Boots the MIDlet to its main menu for each test and works the shared menu screens as a player
 * would, through number keys and soft-key commands. After each step it checks menuScreen.state,
 * the cursor and the painted text. Two tests end the MIDlet themselves and clear Emu.midlet, so
 * that teardown does not destroy it a second time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** The shared menu: start, Settings, About, Quit, Instructions and High Scores. */
public class MenuTest {
    @After
    public void tearDown() {
        Emu.stop();
    }

    @Test
    public void splashScreensGiveWayToTheMainMenuWhoseCarouselTurns() throws Exception {
        MainCanvas game = Emu.start();
        assertEquals(0, game.gameState);

        Emu.soft(MainCanvas.CMD_OK);
        // -99 marks that no code from -1 to -20 has been found yet; the search stops at the first
        // code that getGameAction maps to FIRE.
        int fire = -99;
        for (int code = -1; code >= -20 && fire == -99; code--) {
            if (game.getGameAction(code) == Canvas.FIRE) {
                fire = code;
            }
        }
        // Each FIRE press moves past one more splash screen until gameState leaves 0.
        while (game.gameState == 0) {
            Emu.press(fire);
        }

        assertEquals(1, game.gameState);
        assertEquals(0, game.menuScreen.state);
        assertEquals(0, game.currentPlayer);
        assertTrue(Emu.screen().text().contains("Settings About"));

        // Key 54 turns the carousel one game forward; three turns go 0, 1, 2 and wrap back to 0.
        Emu.press(54);
        Emu.frames(15);
        assertEquals(1, game.currentPlayer);
        Emu.press(54);
        Emu.frames(15);
        assertEquals(2, game.currentPlayer);
        Emu.press(54);
        Emu.frames(15);
        assertEquals(0, game.currentPlayer);
    }

    @Test
    public void settingsTogglesTheSoundAndTheTitleTune() throws Exception {
        MainCanvas game = Emu.toMenu();
        // Key 56 then OK opens Settings from cursor 1, as state 1.
        Emu.press(56);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(1, game.menuScreen.state);
        assertTrue(game.soundOn);
        assertTrue(Emu.screen().text().contains("Sound: On"));
        // The title tune may take a while to start, so the test waits up to 80 frames for it.
        for (int i = 0; i < 80 && !game.soundPlayer.isPlaying(); i++) {
            Emu.frames(1);
        }
        assertTrue(game.soundPlayer.isPlaying());

        // OK toggles the sound; 20 frames later the player must have stopped.
        Emu.soft(MainCanvas.CMD_OK);
        assertFalse(game.soundOn);
        assertTrue(Emu.screen().text().contains("Sound: Off"));
        Emu.frames(20);
        assertFalse(game.soundPlayer.isPlaying());

        // Key 52 toggles the sound as well, and the tune starts again at once.
        Emu.press(52);
        assertTrue(game.soundOn);
        assertTrue(Emu.screen().text().contains("Sound: On"));
        assertTrue(game.soundPlayer.isPlaying());

        Emu.soft(MainCanvas.CMD_BACK);
        assertEquals(0, game.menuScreen.state);
        // Back keeps the cursor on the entry that opened the screen.
        assertEquals(1, game.menuScreen.cursor);
    }

    @Test
    public void aboutWrapsTheCreditsAndScrolls() throws Exception {
        MainCanvas game = Emu.toMenu();
        Emu.press(56);
        Emu.press(56);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(2, game.menuScreen.state);
        // More than ten lines means the credits were wrapped; the first line must also fit the
        // screen width in smallFont.
        assertTrue(game.menuScreen.lineCount > 10);
        String first = Emu.screen().texts.get(0);
        assertTrue(first, first.startsWith("Published by"));
        assertTrue(game.smallFont.stringWidth(first) < game.screenWidth);

        // Key 56 scrolls by one line, so the first painted line changes.
        Emu.press(56);
        assertEquals(1, game.menuScreen.scrollPos);
        assertFalse(Emu.screen().texts.get(0).equals(first));

        Emu.soft(MainCanvas.CMD_BACK);
        assertEquals(0, game.menuScreen.state);
        assertEquals(2, game.menuScreen.cursor);
    }

    @Test
    public void quitAsksFirstAndYesEndsTheMidlet() throws Exception {
        MainCanvas game = Emu.toMenu();
        Emu.soft(MainCanvas.CMD_QUIT);
        assertEquals(13, game.menuScreen.state);
        assertTrue(Emu.screen().text().contains("Quit Are you sure? No Yes"));

        // The confirm screen, state 13, has No chosen first, so OK goes back to state 0 with the
        // loop still running.
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(0, game.menuScreen.state);
        assertTrue(game.isRunning);

        Emu.soft(MainCanvas.CMD_QUIT);
        // Key 56 moves the choice to Yes.
        Emu.press(56);
        Emu.soft(MainCanvas.CMD_OK);
        long end = System.currentTimeMillis() + 5000;
        while (game.isRunning && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(game.isRunning);
        // Once isRunning is false the tick count must stop rising; 300 ms without a new tick shows
        // no frame ran after the quit.
        int tick = MainCanvas.tickCount;
        Thread.sleep(300);
        assertEquals(tick, MainCanvas.tickCount);
        // The MIDlet has ended itself, so tearDown must not call destroyApp again.
        Emu.midlet = null;
    }

    @Test
    public void destroyAfterPauseEndsTheGameLoop() throws Exception {
        MainCanvas game = Emu.toMenu();
        // gameThread is private; reflection reads it so the test can join the loop thread.
        Field field = MainCanvas.class.getDeclaredField("gameThread");
        field.setAccessible(true);
        Thread loop = (Thread) field.get(game);
        Emu.midlet.pauseApp();
        Thread.sleep(200);
        // destroyApp after pauseApp must still let the paused loop thread finish within the 2
        // seconds of the join.
        Emu.stop();
        loop.join(2000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void instructionsShowTheChosenGamesText() throws Exception {
        MainCanvas game = Emu.toMenu();
        // Key 52 turns the carousel back from game 0 to game 2.
        Emu.press(52);
        Emu.frames(15);
        assertEquals(2, game.currentPlayer);
        Emu.soft(MainCanvas.CMD_OK);
        // With no game in progress the game menu opens at cursor 1; two presses of 56 reach cursor
        // 3, which opens state 9.
        Emu.press(56);
        Emu.press(56);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(9, game.menuScreen.state);

        // The first entry of state 9 shows the game's rules as state 10, and the next its key list
        // as state 11.
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(10, game.menuScreen.state);
        assertTrue(Emu.screen().text().startsWith("Shoot the opponent"));

        Emu.soft(MainCanvas.CMD_BACK);
        assertEquals(9, game.menuScreen.state);
        Emu.press(56);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(11, game.menuScreen.state);
        assertTrue(Emu.screen().text().startsWith("TANK BATTLES 2 = Forward 4 = Rotate Left"));

        Emu.soft(MainCanvas.CMD_BACK);
        Emu.soft(MainCanvas.CMD_BACK);
        assertEquals(3, game.menuScreen.state);
        assertEquals(3, game.menuScreen.cursor);
    }

    @Test
    public void clearHighScoresRestoresOnlyTheChosenGamesDefaults() throws Exception {
        MainCanvas game = Emu.toMenu();
        // Entries are changed in tables 0 and 1 so the test can see which table Clear restores.
        game.menuScreen.hiscoreScores[0][0] = 12345;
        game.menuScreen.hiscoreNames[0][0] = "ZED";
        game.menuScreen.hiscoreScores[1][0] = 777;
        // OK opens game 0's menu; three presses of 56 move from cursor 1 to the high-score screen,
        // state 6.
        Emu.soft(MainCanvas.CMD_OK);
        for (int i = 0; i < 3; i++) {
            Emu.press(56);
        }
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(6, game.menuScreen.state);
        Emu.press(56);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(8, game.menuScreen.state);
        assertTrue(Emu.screen().text().contains("Clear High Scores Are you sure? No Yes"));

        // OK on the default No leaves table 0 as it was.
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(6, game.menuScreen.state);
        assertEquals(12345, game.menuScreen.hiscoreScores[0][0]);

        Emu.soft(MainCanvas.CMD_OK);
        // On the confirm screen, 56 chooses Yes; only table 0 returns to its defaults, with 10000
        // by AAA at the top.
        Emu.press(56);
        Emu.soft(MainCanvas.CMD_OK);
        assertEquals(6, game.menuScreen.state);
        assertEquals(10000, game.menuScreen.hiscoreScores[0][0]);
        assertEquals("AAA", game.menuScreen.hiscoreNames[0][0]);
        assertEquals(777, game.menuScreen.hiscoreScores[1][0]);
    }
}
