import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots GameMIDlet inside MicroEmulator's headless emulator, in this JVM, and drives it as a player does. */
class Emu {
    static GameMIDlet midlet;
    static MainCanvas game;
    /** While the loop is paused: the screen's own frame, which the test steps instead. */
    private static Frame stepped;

    /** One frame of a screen, stepped by a test. */
    interface Frame {
        void run() throws Exception;
    }

    /** Starts the suite; the arguments go to MicroEmulator before the MIDlet's class name. */
    static MainCanvas start(String... args) throws Exception {
        String[] all = new String[args.length + 2];
        // With the system class loader the tests read the same classes and static fields as the
        // game.
        all[0] = "--usesystemclassloader";
        System.arraycopy(args, 0, all, 1, args.length);
        // For example, ("--rms", "file") gives four arguments, with the class name last.
        all[all.length - 1] = "GameMIDlet";
        // Cleared first so that a MIDlet left from an earlier test is not taken for the new one.
        // The wait ends only when the new canvas reports isRunning, or fails after 20 s.
        MIDletBridge.setCurrentMIDlet(null);
        stepped = null;
        Headless.main(all);
        long end = System.currentTimeMillis() + 20000;
        while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)
                || !((GameMIDlet) MIDletBridge.getCurrentMIDlet()).gameCanvas.isRunning) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("GameMIDlet did not start");
            }
            Thread.sleep(10);
        }
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.gameCanvas;
        return game;
    }

    /** Starts the suite and skips the splash screens with the OK soft key, up to the main menu. */
    static MainCanvas toMenu(String... args) throws Exception {
        start(args);
        // The splash screens keep gameState at 0 and each OK moves past one; the two extra frames
        // let the menu draw.
        while (game.gameState == 0) {
            soft(MainCanvas.CMD_OK);
        }
        frames(2);
        return game;
    }

    /** Waits for n frames of the game loop, or steps n frames while the loop is paused. */
    static void frames(int n) throws Exception {
        if (stepped != null) {
            for (int i = 0; i < n; i++) {
                stepped.run();
            }
            return;
        }
        // The timeout grows by 200 ms a frame, and a loop that stops running ends the wait early
        // instead of failing it.
        int target = MainCanvas.tickCount + n;
        long end = System.currentTimeMillis() + 10000 + 200L * n;
        while (MainCanvas.tickCount < target && game.isRunning) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game loop stopped");
            }
            Thread.sleep(2);
        }
    }

    /** Waits until the loop is between two frames, so that an input is not cleared before it is read. */
    private static void betweenFrames() throws Exception {
        if (stepped != null) {
            return;
        }
        // A fresh tick plus 15 ms puts the input in the gap after a frame. While stepping there is
        // no loop to race.
        frames(1);
        Thread.sleep(15);
    }

    /** Presses a key for two frames. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 2);
    }

    /** Holds a key down for n frames. */
    static void hold(int keyCode, int n) throws Exception {
        betweenFrames();
        game.keyPressed(keyCode);
        frames(n);
        game.keyReleased(keyCode);
    }

    /** Presses the soft key that carries the command with this MainCanvas index (CMD_OK is "OK"). */
    static void soft(int command) throws Exception {
        // commands is private in MainCanvas, so it is read by reflection.
        Field field = MainCanvas.class.getDeclaredField("commands");
        field.setAccessible(true);
        betweenFrames();
        // The two frames after the command let the screen act on it before the caller asserts.
        game.commandAction(((Command[]) field.get(game))[command], game);
        frames(2);
    }

    /** Stops the game loop; frames() and hold() then step the screen's own frame, 62 ms a frame. */
    static void pauseLoop(Frame frame) throws InterruptedException {
        game.pauseGame();
        // 150 ms lets the loop thread stop before the test runs frames itself. A fixed frameDelta
        // makes every stepped frame the same length.
        Thread.sleep(150);
        game.frameDelta = 62;
        stepped = frame;
    }

    /** Hands the frames back to the game loop. */
    static void resumeLoop() {
        // Cleared before resuming, so frames() waits on the loop's ticks again.
        stepped = null;
        game.resumeGame();
    }

    /** Leaves the app as the phone does (destroyApp), which saves to the RecordStores. */
    static void stop() {
        if (midlet != null) {
            // Clearing midlet makes a second stop() do nothing. Tests whose MIDlet has already
            // ended set it to null themselves.
            midlet.destroyApp(true);
            midlet = null;
        }
    }

    /** Paints the current screen into a Graphics that keeps what is drawn. */
    static Screen screen() {
        Screen screen = new Screen();
        game.paint(screen);
        return screen;
    }

    /** A Graphics that records the text, the lines and the clips drawn on it. */
    static class Screen extends Graphics {
        final List<String> texts = new ArrayList<String>();
        final List<int[]> lines = new ArrayList<int[]>();
        final List<int[]> clips = new ArrayList<int[]>();
        private int color;

        public void setColor(int rgb) {
            color = rgb;
        }

        public int getColor() {
            return color;
        }

        public void setClip(int x, int y, int width, int height) {
            clips.add(new int[] { x, y, width, height });
        }

        public void setFont(javax.microedition.lcdui.Font font) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor) {
        }

        public void drawString(String text, int x, int y, int anchor) {
            // Only text, lines and clips are kept; fills, rectangles and images are dropped, and
            // the colour is only stored.
            texts.add(text);
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            lines.add(new int[] { x1, y1, x2, y2 });
        }

        String text() {
            StringBuilder all = new StringBuilder();
            for (String t : texts) {
                // Each string is trimmed and followed by one space, so "Level:" and "1" read
                // "Level: 1 ".
                all.append(t.trim()).append(' ');
            }
            return all.toString();
        }
    }
}
