/*
 * Runs the game loop on its own thread and routes each frame to the active screen. Each frame
 * updates the splash, the menu or one of three games picked by currentPlayer, repaints only when
 * needed, then waits out the rest of a 62 ms frame. Key and command events are stored as boolean
 * flags that the screens read. startGame must run before anything is drawn. pauseGame, resumeGame
 * and the show and hide callbacks park and wake the loop through this object's monitor, and
 * stopGame saves data and ends the loop. The class also holds shared drawing helpers, a 32-slot
 * sprite pool and fixed-point direction tables.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas implements Runnable, CommandListener
{
    public static final boolean isDebugMode=false;
    public static final boolean soundEnabled=true;
    public static final boolean musicEnabled=true;
    public static final boolean showFps=false;
    public static final boolean hasSaveData=false;
    public static final boolean isPaused=false;
    public static final boolean isDemoMode=false;
    public static final boolean hasHighScores=false;
    public static final boolean fullscreen=false;
    public static final boolean vibrationEnabled=false;
    public static final boolean isGameOver=false;
    public static final boolean isLevelComplete=false;
    public static final boolean useSmoothScroll=true;
    public static final boolean isTitleScreen=false;
    public static final boolean isHelpShown=false;
    public static final boolean isTutorial=false;
    public static final boolean isCheatOn=false;
    public static final boolean isInvincible=false;
    public static final boolean noLimits=false;
    public static final boolean isFirstRun=false;
    public static final boolean isNightMode=false;
    public static final boolean isExtraLives=false;
    public static final boolean isBossFight=false;
    public static final boolean isBonusRound=false;
    public static final boolean isTimerOn=false;
    public static final boolean isPowerUpActive=false;
    public static final boolean isShieldOn=false;
    public static final boolean isMultiplayer=false;
    public static final boolean isRumbleOn=false;
    public static final boolean isLargeFont=false;
    public static final boolean isSplitScreen=false;
    public static final boolean isAutoFire=false;
    public static final boolean isMuted=false;
    public static final boolean isLeftHanded=false;
    public static final boolean isInverted=false;
    public static final boolean isAnimated=false;
    public static final boolean isColorMode=false;
    public static final boolean isReadOnly=false;
    public static final boolean isFirstLaunch=true;
    public static final int KEY_LEFT_SOFT_STATE=0;
    public static final int KEY_RIGHT_SOFT_STATE=0;
    public static final int KEY_FIRE_STATE=0;
    public static final int KEY_NONE_STATE=0;
    /**
     * KEY_CODE_* hold the character codes of keypad keys '2', '8', '4', '6' and '5', which
     * handleKey reads as up, down, left, right and fire.
     */
    public static final byte KEY_CODE_TWO=50;
    public static final byte KEY_CODE_EIGHT=56;
    public static final byte KEY_CODE_FOUR=52;
    public static final byte KEY_CODE_SIX=54;
    public static final byte KEY_CODE_FIVE=53;
    public static final boolean isDebugOverlay=false;
    public static final int SCREEN_TILE_SIZE=64;
    public static final int MAX_LEVEL_SIZE=90;
    public static final byte PLAYER_SPEED=(byte)2;
    public static final boolean isSaveEnabled=false;
    /**
     * Hands out consecutive ids, so CMD_NONE is 0 through CMD_EXIT 8 and COMMAND_COUNT is 9. The
     * two arrays below and commands are indexed by these ids, so they must list their entries in
     * the same order.
     */
    private static short enumCounter=0;
    public static final int CMD_NONE=enumCounter++;
    public static final int CMD_OK=enumCounter++;
    public static final int CMD_CLEAR=enumCounter++;
    public static final int CMD_NEXT=enumCounter++;
    public static final int CMD_PAUSE=enumCounter++;
    public static final int CMD_HELP=enumCounter++;
    public static final int CMD_BACK=enumCounter++;
    public static final int CMD_QUIT=enumCounter++;
    public static final int CMD_EXIT=enumCounter++;
    public static final int COMMAND_COUNT=enumCounter;
    /**
     * Label key for each command id, turned into text through GameStrings.getString when the
     * Command objects are built.
     */
    private static final int[]commandLabelKeys=
    {
        GameStrings.SPACE,GameStrings.OK,GameStrings.CLEAR,GameStrings.NEXT,GameStrings.PAUSE,GameStrings.SPACE,GameStrings.BACK,GameStrings.QUIT,GameStrings.EXIT
    };
    /**
     * True builds the command as Command.SCREEN with priority 1 and reports it through
     * softLeftPressed. False builds Command.BACK with priority 2 and reports it through
     * softRightPressed.
     */
    private static final boolean[]commandIsSoft=
    {
        true,true,true,true,true,false,false,false,false
    };
    /**
     * One prebuilt Command per id. commandAdded tracks which ones are attached, so setCommandSlots
     * adds or removes each only once.
     */
    private Command[]commands=new Command[COMMAND_COUNT];
    private boolean[]commandAdded=new boolean[COMMAND_COUNT];
    private boolean hasLeftCommand=false;
    private boolean hasRightCommand=false;
    public static final int TARGET_FPS_PLUS_ONE=67;
    /**
     * The loop in run continues only while its own thread is this one, so setting this to null
     * (stopGame) or to a new thread ends the old loop.
     */
    private volatile Thread gameThread=null;
    /**
     * Volatile because the UI thread writes it and the game thread reads it. While it is true, run
     * waits on this object's monitor.
     */
    public volatile boolean paused=false;
    /**
     * Set to request a repaint on the next frame; the loop clears it once that repaint has been
     * serviced.
     */
    public volatile boolean repaintPending=false;
    /**
     * Frames left that repaint without being asked. Starting at 3 makes the first two frames
     * repaint. After that it stays at zero or below, and only repaintPending, which resets it to
     * 2, triggers a repaint.
     */
    public int frameCounter=3;
    /**
     * True until the first showNotify and again after each hideNotify. showNotify uses it to run
     * its resume steps once per return to view.
     */
    public volatile boolean suspended=true;
    public boolean exitRequested=false;
    public long lastFrameTime=0L;
    /**
     * Milliseconds since the previous frame, capped at 1000 in run and zeroed in showNotify.
     * Sprite.update subtracts it from lifetimes.
     */
    public long frameDelta=0L;
    /**
     * Frames completed in the last full one-second window, refreshed by run.
     */
    public int fpsCount;
    /**
     * Counts every updated frame. It is static, so all instances share it.
     */
    public static int tickCount=0;
    public final GameMIDlet midlet;
    public final GameStrings localeText;
    public final SoundPlayer soundPlayer;
    public final MenuScreen menuScreen;
    public final Arena asteroids;
    public final CentipedeCanvas centipede;
    public final ScoreScreen combat;
    public final VectorScene vectorScene;
    public static final Random random=new Random();
    public final Font smallFont;
    public final Font largeFont;
    public int fontHeightSmall;
    public int fontHeight;
    private Image numbersImage=null;
    public int digitWidth;
    public int digitHeight;
    public static final String SAVE_GAME_KEY="SaveGame";
    public static final String SETTINGS_KEY="Settings";
    public static final String HISCORES_KEY="Hiscores";
    public boolean soundOn;
    public boolean vibrationOn;
    /**
     * One flag per game, indexed by currentPlayer. If any flag is true, the constructor loads a
     * game and stopGame saves one.
     */
    public boolean[]gameInProgress=
    {
        false,false,false
    };
    public boolean isRunning=false;
    public final int screenWidth;
    public final int screenHeight;
    public final int centerX;
    public final int centerY;
    public final int bottomY;
    public static final int SCREEN_MAIN=0;
    public static final int SCREEN_OPTIONS=1;
    public static final int SCREEN_HELP=2;
    /**
     * One of STATE_SPLASH, STATE_MENU or STATE_PLAYING; paint and run both branch on it.
     */
    public int gameState;
    public static final int STATE_SPLASH=0;
    public static final int STATE_MENU=1;
    public static final int STATE_PLAYING=2;
    /**
     * Selects the game that STATE_PLAYING updates and draws: 0 is asteroids, 1 is centipede, 2 is
     * combat. Any other value draws and updates nothing.
     */
    public int currentPlayer=0;
    /**
     * Cleared by showNotify and set again by the next keyPressed, so it tells whether a key has
     * been pressed since the canvas last came into view.
     */
    public boolean keyActive=true;
    public boolean softLeftPressed=false;
    public boolean softRightPressed=false;
    public boolean upPressed=false;
    public boolean downPressed=false;
    public boolean leftPressed=false;
    public boolean rightPressed=false;
    public boolean fireKeyPressed=false;
    public boolean starPressed=false;
    public boolean hashPressed=false;
    /**
     * Held state of keys 0 to 9, indexed by digit. Keys 2, 4, 5, 6 and 8 also drive the direction
     * and fire flags.
     */
    public boolean[]digitKeyPressed=
    {
        false,false,false,false,false,false,false,false,false,false
    };
    public static final int MAX_SPRITES=32;
    /**
     * Fixed pool in which a sprite with state -1 is free. All slots are created once in the
     * constructor and then reused.
     */
    public Sprite[]sprites=new Sprite[MAX_SPRITES];
    /**
     * One period in 32 steps, scaled so that 256 is the peak: index 8 gives 256 and index 24 gives
     * -256.
     */
    public static final int[]SIN_TABLE=
    {
        0,50,98,142,181,213,237,251,256,251,237,213,181,142,98,50,0,-50,-98,-142,-181,-213,-237,-251,-256,-251,-237,-213,-181,-142,-98,-50
    };
    /**
     * The SIN_TABLE values moved eight steps along: COS_TABLE[i] equals SIN_TABLE[(i+24)%32], so
     * the table starts at -256.
     */
    public static final int[]COS_TABLE=
    {
        -256,-251,-237,-213,-181,-142,-98,-50,0,50,98,142,181,213,237,251,256,251,237,213,181,142,98,50,0,-50,-98,-142,-181,-213,-237,-251
    };
    /**
     * One row of eight per quadrant code from angleIndex, of which only the first five entries are
     * read. The values are steps 0 to 15 of a full turn.
     */
    public static final int[]ANGLE_TABLE=
    {
        0,1,2,3,4,0,0,0,8,7,6,5,4,0,0,0,0,15,14,13,12,0,0,0,8,9,10,11,12,0,0,0
    };
    public MainCanvas(GameMIDlet midlet)
    {
        // The medium and large fonts are fetched here only to measure their heights for the font
        // choice below.
        Font mediumSizeFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
        Font largeSizeFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
        this.midlet=midlet;
        screenWidth=getWidth();
        screenHeight=getHeight();
        try
        {
            // The digit strip holds ten equal glyphs side by side, so one digit is a tenth of its
            // width. If loading fails, digitWidth and digitHeight stay 0 and numbersImage stays
            // null.
            numbersImage=Image.createImage("/gfx/Numbers.png");
            digitWidth=numbersImage.getWidth()/10;
            digitHeight=numbersImage.getHeight();
        }
        catch(IOException ioException)
        {
        }
        int mediumHeight=mediumSizeFont.getHeight();
        int largeHeight=largeSizeFont.getHeight();
        // smallFont is the largest size that fits more than 14 lines on screen, and largeFont the
        // largest that fits more than 7. Example: a 320-pixel screen with 22-pixel large and
        // 18-pixel medium fonts gives 320/22=14, which is not above 14, and 320/18=17. So
        // smallFont is medium, while largeFont is large because 14 is above 7.
        if (screenHeight/largeHeight>14)
        {
            smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
        }
        else if (screenHeight/mediumHeight>14)
        {
            smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
        }
        else
        {
            smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        }
        if (screenHeight/largeHeight>7)
        {
            largeFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
        }
        else if (screenHeight/mediumHeight>7)
        {
            largeFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
        }
        else
        {
            largeFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        }
        // fontHeight follows smallFont, not largeFont.
        fontHeight=smallFont.getHeight();
        bottomY=screenHeight;
        centerX=screenWidth>>1;
        centerY=bottomY>>1;
        localeText=new GameStrings(System.getProperty("microedition.locale"),System.getProperty("microedition.encoding"));
        soundPlayer=new SoundPlayer(this);
        menuScreen=new MenuScreen(this);
        asteroids=new Arena(this);
        centipede=new CentipedeCanvas(this);
        combat=new ScoreScreen(this);
        vectorScene=new VectorScene(this);
        // Sound and vibration start enabled only where soundPlayer reports support; loadSettings
        // runs after this.
        soundOn=soundPlayer.isSoundSupported();
        vibrationOn=soundPlayer.isVibrationSupported();
        menuScreen.loadSettings();
        menuScreen.loadHiscores();
        // loadGame runs only if some gameInProgress flag is true once settings and hiscores have
        // been loaded.
        if (gameInProgress[0]||gameInProgress[1]||gameInProgress[2])
        {
            menuScreen.loadGame();
        }
        // The Command objects are created but not attached; setCommandSlots attaches them later.
        for (int i=0; i<COMMAND_COUNT; ++i)
        {
            if (commandIsSoft[i])
            {
                commands[i]=new Command(GameStrings.getString(commandLabelKeys[i]),Command.SCREEN,1);
            }
            else
            {
                commands[i]=new Command(GameStrings.getString(commandLabelKeys[i]),Command.BACK,2);
            }
            commandAdded[i]=false;
        }
        setCommandListener(this);
        for (int i=0; i<MAX_SPRITES; ++i)
        {
            sprites[i]=new Sprite(this);
        }
        // Starts on the splash screen, with the menu state and cursor already set for when the
        // menu appears.
        gameState=STATE_SPLASH;
        menuScreen.state=MenuScreen.STATE_MAIN_MENU;
        menuScreen.cursor=0;
    }
    protected void showNotify()
    {
        // Runs each time the canvas comes into view. Every held-key flag is cleared so that a key
        // released while the canvas was hidden does not stay held.
        soundPlayer.cooldown=3000;
        frameDelta=0L;
        System.gc();
        repaintPending=true;
        keyActive=false;
        softLeftPressed=false;
        softRightPressed=false;
        upPressed=false;
        downPressed=false;
        leftPressed=false;
        rightPressed=false;
        fireKeyPressed=false;
        starPressed=false;
        hashPressed=false;
        for (int i=0; i<10; ++i)
        {
            digitKeyPressed[i]=false;
        }
        // resumeGame runs on every show; the steps after it run only when the canvas was
        // suspended.
        resumeGame();
        if (!suspended)
        {
            return;
        }
        suspended=false;
        // A game that was interrupted resumes through the game menu rather than going straight
        // back into play.
        if (gameState==STATE_PLAYING)
        {
            if (gameInProgress[0]||gameInProgress[1]||gameInProgress[2])
            {
                menuScreen.enterGameMenu();
            }
        }
        try
        {
            // Blocks the calling thread for three seconds. The game loop keeps running meanwhile,
            // because resumeGame has already cleared paused.
            Thread.sleep(3000L);
        }
        catch(Exception exception)
        {
        }
    }
    protected void hideNotify()
    {
        // suspended is set before pausing so that the next showNotify runs its resume steps;
        // pauseGame also halts sound.
        suspended=true;
        pauseGame();
        System.gc();
    }
    public void paint(Graphics g)
    {
        // Nothing is drawn until startGame sets isRunning.
        if (!isRunning)
        {
            return;
        }
        switch(gameState)
        {
            case STATE_SPLASH:
                menuScreen.drawSplash(g);
                break;
            case STATE_MENU:
                menuScreen.draw(g);
                break;
            case STATE_PLAYING:
                switch(currentPlayer)
                {
                    case 0:
                        asteroids.render(g);
                        break;
                    case 1:
                        centipede.paint(g);
                        break;
                    case 2:
                        combat.draw(g);
                        break;
                }
                break;
        }
    }
    protected void keyPressed(int keyCode)
    {
        keyActive=true;
        handleKey(keyCode,true);
    }
    protected void keyReleased(int keyCode)
    {
        handleKey(keyCode,false);
    }
    void handleKey(int keyCode,boolean pressed)
    {
        // -99999 matches no game action, so if getGameAction throws, no flag changes.
        int gameAction=-99999;
        // The keypad keys '2', '8', '4', '6' and '5' act as directions and fire. They also fall
        // into the digit cases below, so each of them sets two flags.
        if (keyCode==KEY_CODE_TWO)
        {
            upPressed=pressed;
        }
        else if (keyCode==KEY_CODE_EIGHT)
        {
            downPressed=pressed;
        }
        else if (keyCode==KEY_CODE_FOUR)
        {
            leftPressed=pressed;
        }
        else if (keyCode==KEY_CODE_SIX)
        {
            rightPressed=pressed;
        }
        else if (keyCode==KEY_CODE_FIVE)
        {
            fireKeyPressed=pressed;
        }
        switch(keyCode)
        {
            // Keys '*' (42), '#' (35) and '0' to '9' (48 to 57) are recorded by character code and
            // skip getGameAction.
            case 42:
                starPressed=pressed;
                break;
            case 35:
                hashPressed=pressed;
                break;
            case 48:
                digitKeyPressed[0]=pressed;
                break;
            case 49:
                digitKeyPressed[1]=pressed;
                break;
            case 50:
                digitKeyPressed[2]=pressed;
                break;
            case 51:
                digitKeyPressed[3]=pressed;
                break;
            case 52:
                digitKeyPressed[4]=pressed;
                break;
            case 53:
                digitKeyPressed[5]=pressed;
                break;
            case 54:
                digitKeyPressed[6]=pressed;
                break;
            case 55:
                digitKeyPressed[7]=pressed;
                break;
            case 56:
                digitKeyPressed[8]=pressed;
                break;
            case 57:
                digitKeyPressed[9]=pressed;
                break;
            default:
                try
                {
                    // Other keys are mapped by the platform; the values 1, 6, 2, 5 and 8 are
                    // Canvas.UP, DOWN, LEFT, RIGHT and FIRE.
                    gameAction=getGameAction(keyCode);
                }
                catch(Exception exception)
                {
                }
                switch(gameAction)
                {
                    case 1:
                        upPressed=pressed;
                        break;
                    case 6:
                        downPressed=pressed;
                        break;
                    case 2:
                        leftPressed=pressed;
                        break;
                    case 5:
                        rightPressed=pressed;
                        break;
                    case 8:
                        fireKeyPressed=pressed;
                        break;
                }
                // Outside play, FIRE also sets or clears softLeftPressed, so it confirms like the
                // left soft command.
                if (gameState!=STATE_PLAYING)
                {
                    if (gameAction==8)
                    {
                        softLeftPressed=pressed;
                    }
                }
                break;
        }
    }
    public void run()
    {
        // frames counts the frames in the current one-second window, which ends at nextFpsTime.
        int frames=0;
        long nextFpsTime=System.currentTimeMillis()+1000L;
        Thread thread=Thread.currentThread();
        try
        {
            // Exits when stopGame clears gameThread or when startGame replaces it.
            while (thread==gameThread)
            {
                // Waits on this object's monitor until resumeGame or stopGame calls notify. Any
                // early wakeup re-checks paused and waits again.
                while ((paused)&&(thread==gameThread))
                {
                    try
                    {
                        synchronized (this)
                        {
                            wait();
                        }
                    }
                    catch(Exception exception)
                    {
                    }
                }
                if ((isRunning)&&(!paused))
                {
                    long frameStart=System.currentTimeMillis();
                    frameDelta=frameStart-lastFrameTime;
                    // Caps the step so that a long stall counts as one second; for example, a 5000
                    // ms gap becomes a frameDelta of 1000.
                    if (frameDelta>1000L)
                    {
                        frameDelta=1000L;
                    }
                    lastFrameTime=frameStart;
                    // An exit request skips the update and repaint for this frame.
                    if (exitRequested)
                    {
                        midlet.exitGame();
                        exitRequested=false;
                        continue;
                    }
                    ++tickCount;
                    switch(gameState)
                    {
                        case STATE_SPLASH:
                            menuScreen.advanceSplash();
                            break;
                        case STATE_MENU:
                            menuScreen.update();
                            break;
                        case STATE_PLAYING:
                            switch(currentPlayer)
                            {
                                case 0:
                                    asteroids.update();
                                    break;
                                case 1:
                                    centipede.update();
                                    break;
                                case 2:
                                    combat.update();
                                    break;
                            }
                            break;
                    }
                    // The sound cooldown advances once per frame, after the game update.
                    soundPlayer.updateCooldown();
                    if (repaintPending)
                    {
                        frameCounter=2;
                    }
                    // serviceRepaints makes paint finish within this frame, before the timing
                    // below and before repaintPending is cleared.
                    if (--frameCounter>0)
                    {
                        repaint();
                        serviceRepaints();
                        repaintPending=false;
                    }
                    ++frames;
                    // Example: if 16 frames complete within one window, fpsCount becomes 16.
                    if (nextFpsTime<=System.currentTimeMillis())
                    {
                        nextFpsTime=System.currentTimeMillis()+1000L;
                        fpsCount=frames;
                        frames=0;
                    }
                    // Wait out the rest of the frame time
                    long elapsed=System.currentTimeMillis()-frameStart;
                    // 62 ms per frame gives about 16 frames a second. A frame that took 20 ms
                    // waits 42 ms; one that took 62 ms or more does not wait.
                    int frameMillis=62;
                    if (elapsed<frameMillis)
                    {
                        synchronized (this)
                        {
                            // Waits on the monitor instead of sleeping, so the notify from
                            // resumeGame or stopGame can end the wait early.
                            wait(frameMillis-elapsed);
                        }
                    }
                    Thread.yield();
                }
            }
        }
        catch(InterruptedException interruptedException)
        {
        }
    }
    public synchronized void startGame()
    {
        // Each call starts a new thread, which replaces gameThread and so ends any loop still
        // running under the old one. isRunning is set after the thread starts.
        gameThread=new Thread(this);
        gameThread.start();
        soundPlayer.resume();
        isRunning=true;
    }
    public synchronized void stopGame()
    {
        // Settings and hiscores are always saved, and the game only while one is in progress.
        // Clearing gameThread and calling notify then wakes a waiting loop, which sees that it is
        // no longer current and returns.
        menuScreen.saveSettings();
        menuScreen.saveHiscores();
        if (gameInProgress[0]||gameInProgress[1]||gameInProgress[2])
        {
            menuScreen.saveGame();
        }
        soundPlayer.halt();
        gameThread=null;
        isRunning=false;
        notify();
    }
    public void pauseGame()
    {
        synchronized (this)
        {
            // The loop notices the flag at the top of its next frame.
            paused=true;
        }
        soundPlayer.halt();
    }
    public void resumeGame()
    {
        synchronized (this)
        {
            // notify wakes the loop from either its paused wait or its frame wait.
            paused=false;
        }
        synchronized (this)
        {
            notify();
        }
        soundPlayer.resume();
    }
    public void startLevel()
    {
        // Soft-key flags are cleared so the menu choice that led here is not read as a press in
        // the game. The game's own start method then begins a fresh round.
        menuScreen.resetAnimation();
        softLeftPressed=false;
        softRightPressed=false;
        gameState=STATE_PLAYING;
        switch(currentPlayer)
        {
            case 0:
                asteroids.start();
                break;
            case 1:
                centipede.startGame();
                break;
            case 2:
                combat.startGame();
                break;
        }
    }
    public void continueGame()
    {
        menuScreen.resetAnimation();
        gameState=STATE_PLAYING;
        // Unlike startLevel, no start method is called, so the game resumes from its existing
        // state. Its flag is set so that stopGame saves it.
        gameInProgress[currentPlayer]=true;
        softLeftPressed=false;
        softRightPressed=false;
    }
    // Non-negative random number below bound
    public static int randomInt(int bound)
    {
        // Shifting left and then unsigned right clears the sign bit, giving 0 to 2^31-1 before the
        // modulo. bound must be positive, because zero throws ArithmeticException.
        return (random.nextInt()<<1>>>1)%bound;
    }
    void setCommandSlots(Graphics g,int leftCommand,int rightCommand)
    {
        int i;
        // The arguments are command ids; only ids above 0 count as present for hasLeftCommand and
        // hasRightCommand.
        if (leftCommand<=0)
        {
            hasLeftCommand=false;
        }
        else
        {
            hasLeftCommand=true;
        }
        if (rightCommand<=0)
        {
            hasRightCommand=false;
        }
        else
        {
            hasRightCommand=true;
        }
        // Every attached command not named in either slot is removed first, so at most these two
        // stay attached.
        for (i=0; i<COMMAND_COUNT; ++i)
        {
            if (((i!=leftCommand)&&(i!=rightCommand))&&(commandAdded[i]))
            {
                removeCommand(commands[i]);
                commandAdded[i]=false;
            }
        }
        // -1 leaves that slot empty. Otherwise the command is attached only if it is not attached
        // already, which avoids duplicates.
        if (leftCommand!=-1)
        {
            if (!commandAdded[leftCommand])
            {
                addCommand(commands[leftCommand]);
                commandAdded[leftCommand]=true;
            }
        }
        if (rightCommand!=-1)
        {
            if (!commandAdded[rightCommand])
            {
                addCommand(commands[rightCommand]);
                commandAdded[rightCommand]=true;
            }
        }
    }
    public void commandAction(Command command,Displayable displayable)
    {
        // Starts at 1, so CMD_NONE never reports a press. Nothing here clears the flags;
        // startLevel, continueGame and handleKey do.
        for (int i=1; i<COMMAND_COUNT; ++i)
        {
            if (command==commands[i])
            {
                if (commandIsSoft[i])
                {
                    synchronized (this)
                    {
                        softLeftPressed=true;
                    }
                }
                else
                {
                    synchronized (this)
                    {
                        softRightPressed=true;
                    }
                }
            }
        }
    }
    public static void setClipRect(Graphics g,int x,int y,int width,int height)
    {
        g.setClip(x,y,width,height);
    }
    public void drawRectOutline(Graphics g,int x,int y,int width,int height,int color)
    {
        g.setColor(color);
        // The second rectangle lies one pixel outside the first, giving a two-pixel border.
        g.drawRect(x,y,width,height);
        g.drawRect(x-1,y-1,width+2,height+2);
    }
    public void drawFilledBox(Graphics g,int x,int y,int width,int height,int fillColor,int topColor,int bottomColor)
    {
        g.setColor(fillColor);
        g.fillRect(x,y,width,height);
        drawBevel(g,x,y,width,height,topColor,bottomColor);
    }
    public void drawBevel(Graphics g,int x,int y,int width,int height,int topColor,int bottomColor)
    {
        // Draws a two-pixel frame just outside the rectangle: the top and left edges in topColor,
        // the bottom and right edges in bottomColor.
        g.setColor(topColor);
        g.drawLine(x-1,y-1,x+width-1,y-1);
        g.drawLine(x-2,y-2,x+width,y-2);
        g.drawLine(x-1,y-1,x-1,y+height-1);
        g.drawLine(x-2,y-2,x-2,y+height);
        g.setColor(bottomColor);
        g.drawLine(x-1,y+height,x+width,y+height);
        g.drawLine(x-2,y+height+1,x+width+1,y+height+1);
        g.drawLine(x+width,y+height,x+width,y-1);
        g.drawLine(x+width+1,y+height+1,x+width+1,y-2);
    }
    public void drawShadowedText(Graphics g,String text,int x,int y,int anchor,int shadowColor,boolean outlineMode)
    {
        // shadowColor is the color of the main text, and -1 keeps the current color. In
        // outlineMode the current color is read first, because the black copy drawn at (x+1, y+2)
        // replaces it.
        if ((outlineMode)&&(shadowColor==-1))
        {
            shadowColor=g.getColor();
        }
        if (outlineMode)
        {
            g.setColor(0);
            g.drawString(text,x+1,y+2,anchor);
        }
        if (shadowColor!=-1)
        {
            g.setColor(shadowColor);
        }
        g.drawString(text,x,y,anchor);
    }
    // Draws digits right to left from a strip of ten glyphs; align uses the LEFT (4) and HCENTER (1) anchor bits
    public void drawNumber(Graphics g,int number,int x,int y,int align)
    {
        int digitCount=0;
        int remaining=number;
        int x2;
        // With neither LEFT nor HCENTER set, x is the right edge, and the ones digit starts one
        // digit width to the left of it.
        if (((align&0x4)==0)&&((align&0x1)==0))
        {
            x2=x-digitWidth;
        }
        else
        {
            // Counts the digits; zero counts as one digit.
            do
            {
                ++digitCount;
                remaining/=10;
            }
            while (remaining!=0);
            remaining=number;
            if ((align&0x4)!=0)
            {
                // Digits are spaced digitWidth+1 apart. Drawing starts with the ones digit at the
                // far right, so with LEFT the leading digit lands on x.
                x2=x+(digitCount-1)*(digitWidth+1);
            }
            else
            {
                // Example: with digitWidth 8, the number 123 has 3 digits, so the ones digit
                // starts at x+((2*9-8)>>1)=x+5. The digits sit at x+5, x-4 and x-13, spanning x-13
                // to x+13.
                x2=x+((digitCount-1)*(digitWidth+1)-digitWidth>>1);
            }
        }
        do
        {
            // The clip shows a single cell, and the whole strip is shifted so that this digit's
            // glyph falls inside it. The clip is left set to the last cell when the method
            // returns.
            setClipRect(g,x2,y,digitWidth,digitHeight);
            g.drawImage(numbersImage,x2-remaining%10*digitWidth,y,Graphics.TOP|Graphics.LEFT);
            x2-=digitWidth+1;
            remaining/=10;
        }
        while (remaining!=0);
    }
    public static String intToString(int number)
    {
        StringBuffer buffer=new StringBuffer();
        buffer.append(""+number);
        return buffer.toString();
    }
    public void resetSprites()
    {
        for (int i=0; i<MAX_SPRITES; ++i)
        {
            // Marks every slot free.
            sprites[i].state=-1;
        }
    }
    int findFreeSprite()
    {
        // Returns the lowest free index, or -1 when all 32 slots are in use.
        for (int i=0; i<MAX_SPRITES; ++i)
        {
            if (sprites[i].state==-1)
            {
                return i;
            }
        }
        return -1;
    }
    void updateSprites()
    {
        for (int i=0; i<MAX_SPRITES; ++i)
        {
            // Only live sprites are updated; a sprite whose lifetime runs out frees its own slot
            // during update.
            if (sprites[i].state!=-1)
            {
                sprites[i].update();
            }
        }
    }
    void paintSprites(Graphics g)
    {
        for (int i=0; i<MAX_SPRITES; ++i)
        {
            if (sprites[i].state!=-1)
            {
                sprites[i].draw(g);
            }
        }
    }
    // Maps the direction from (x1,y1) to (x2,y2) onto one of 16 angle steps
    public static int angleIndex(int x1,int y1,int x2,int y2)
    {
        // dy is y1-y2, so it is positive when the target is higher on screen.
        int dx=x2-x1;
        int dy=-y2- -y1;
        // Quadrant bit 1 marks a target below, and bit 2 a target to the left. After these steps,
        // dx and dy hold magnitudes.
        int quadrant=0;
        if (dy<0)
        {
            quadrant|=0x1;
            dy=-dy;
        }
        if (dx<0)
        {
            quadrant|=0x2;
            dx=-dx;
        }
        // Zero components become 1 so the division cannot fail; the same point for both ends gives
        // slope 65536 and step 2.
        if (dx==0)
        {
            ++dx;
        }
        if (dy==0)
        {
            ++dy;
        }
        // slope is dy/dx in 16.16 fixed point, and the thresholds split each quadrant into five
        // bands from steep to flat. Example: (0,0) to (10,10) gives dy -10, quadrant 1 and slope
        // 65536, so it returns ANGLE_TABLE[10], which is step 6. Steps run 0 up, 4 right, 8 down
        // and 12 left.
        int slope=(dy<<16)/dx;
        if (slope>201699)
        {
            return ANGLE_TABLE[quadrant<<3];
        }
        if (slope>90202)
        {
            return ANGLE_TABLE[1+(quadrant<<3)];
        }
        if (slope>47615)
        {
            return ANGLE_TABLE[2+(quadrant<<3)];
        }
        if (slope>21293)
        {
            return ANGLE_TABLE[3+(quadrant<<3)];
        }
        return ANGLE_TABLE[4+(quadrant<<3)];
    }
}
