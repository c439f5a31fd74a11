/*
 * Plays short MIDI sound effects and a title tune through a single MMAPI Player, choosing the file
 * by a sound id. play checks an id-to-file table, a cooldown that updateCooldown counts down each
 * frame, the game's sound switch and the stopped flag, then either rewinds the current player or
 * builds a new one. halt and resume toggle whether play may start anything. A priority kept from
 * the last started sound stops lower-priority sounds from cutting in while it is still playing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {

    private MainCanvas game;
    private volatile boolean stopped = true;
    /**
     * Static, so it is shared by every SoundPlayer; -1 means no file is loaded.
     */
    private static int currentSound = -1;
    private Player player = null;
    public int cooldown = 0;
    /**
     * Priority of the last sound that started, or 0 when starting failed.
     */
    private volatile int priority = 0;

    SoundPlayer(MainCanvas game) {
        this.game = game;
    }

    /**
     * Subtracts the game's frame time, so cooldown can drop below zero, which play treats as
     * ready.
     */
    public void updateCooldown() {
        if (cooldown > 0) {
            cooldown -= game.frameDelta;
        }
    }

    private static final String[] soundFiles = new String[] {
            "sfx/asteroids_fire.mid",
            "sfx/centipede_fire.mid",
            "sfx/combat_fire.mid",
            "sfx/title_tune.mid",
    };
    
    /**
     * Indexed by the sound constants below; -1 means the sound has no file and play returns at
     * once. For example, combatFire is 6, which maps to 2 and so to sfx/combat_fire.mid.
     */
    private static final byte[] soundIndex = new byte[] {
        -1, // silent
        0, // asteroidsFire
        -1, // enemyAppears
        -1, // explosion
        1, // centipedeFire
        -1, // mushroomRestored
        2, // combatFire
        -1, // slotSeven
        3, // titleTune
    };
    
    private static final byte[] priorities = new byte[] {
        10, // silent
        10, // asteroidsFire
        10, // enemyAppears
        10, // explosion
        10, // centipedeFire
        10, // mushroomRestored
        10, // combatFire
        10, // slotSeven
        50, // titleTune
    };

    /**
     * Must be declared before the constants so they take 0 to 8 in order, matching the two tables
     * above.
     */
    private static byte counter = 0;
    public static final byte silent = counter++;
    public static final byte asteroidsFire = counter++;
    public static final byte enemyAppears = counter++;
    public static final byte explosion = counter++;
    public static final byte centipedeFire = counter++;
    public static final byte mushroomRestored = counter++;
    public static final byte combatFire = counter++;
    public static final byte slotSeven = counter++;
    public static final byte titleTune = counter++;
    
    private synchronized void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * The flag is set first so no play call starts a new sound while the player is torn down.
     */
    void halt() {
        setStopped(true);
        stop();
        onStop();
    }

    void resume() {
        setStopped(false);
    }

    public boolean isSoundSupported() {
        return true;
    }

    public void onPause() {
    }

    public void releasePlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) { }
            try {
                player.deallocate();
            } catch (Exception e) { }
            try {
                player.close();
            } catch (Exception e) { }
            player = null;
        }
    }

    public void play(byte sound, int priority, int times) {

        if (soundIndex[sound] == -1) { return; }
        if (!(cooldown <= 0 && game.soundOn && !stopped)) {return;}
        // While titleTune (50) is playing, any sound with priority 10 is dropped.
        if (isPlaying() && priorities[sound] < this.priority) {return;}
        // The same file is already realized, so it is stopped and rewound instead of reloaded.
        if (soundIndex[sound] == currentSound) {
            try {
                player.stop();
            } catch (Exception e) { }
            try {
                player.setMediaTime(0L);
            } catch (Exception e) { }
        } else {
            // A different file means the old player is fully released before a new one is created
            // from the resource stream.
            if (player != null) {
                try {
                    player.stop();
                } catch (Exception e) { }
                try {
                    player.deallocate();
                } catch (Exception e) { }
                try {
                    player.close();
                } catch (Exception e) { }
                player = null;
            }
            InputStream is = getClass().getResourceAsStream(soundFiles[soundIndex[sound]]);
            try {
                player = Manager.createPlayer(is, "audio/midi");
            } catch (Exception e) { }
            try {
                player.realize();
            } catch (Exception e) { }
        }
        // a loop count of 0 means loop forever
        if (times == 0) {
            times = -1;
        }
        try {
            player.setLoopCount(times);
        } catch (Exception e) { }
        try {
            player.start();
            // After a start, play is refused until updateCooldown has brought 500 down to zero or
            // below, for example ten frames of 50.
            cooldown = 500;
            currentSound = soundIndex[sound];
            this.priority = priorities[sound];
        } catch (Exception e) {
            currentSound = -1;
            this.priority = 0;
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) { }
            try {
                player.deallocate();
            } catch (Exception e) { }
            try {
                player.close();
            } catch (Exception e) { }
            // The player is closed but left non-null; resetting currentSound makes isPlaying
            // report false.
            currentSound = -1;
        }
    }

    public boolean isPlaying() {
        if (currentSound != -1 && player != null &&
            player.getState() == Player.STARTED) return true;
        return false;
    }

    public boolean isVibrationSupported() {
        return false;
    }

    void vibrate(int eventType, int param) {
    }

    public void onStop() {
    }

}
