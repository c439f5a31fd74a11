/**
 * Holds the game's display text in one static array and hands it out by integer index. A static
 * initializer numbers the 59 public short constants 0 to 58 in declaration order and records the
 * total. The constructor fills the array with one English string per constant, and getString looks
 * entries up by those constants. Because the array is static but filled only by the constructor,
 * an instance has to be created before getString is first called.
 */
public class GameStrings
{

    /**
     * The locale and encoding arguments are not read here; the text built is the same for any
     * values.
     */
    GameStrings(String locale, String encoding)
    {
        // The instance constructor writes the shared static table, so each new GameStrings
        // rebuilds it and replaces the one before.
        strings = buildStrings();
    }

    /**
     * Builds the whole table in one pass, storing each text at the slot given by its index
     * constant. A new entry needs both a constant in the static block and an assignment here, or
     * its slot stays null.
     */
    private String[] buildStrings()
    {
        // Sized by STRING_COUNT (59), so the valid slots are 0 to 58; every one of them is
        // assigned below.
        String as[] = new String[STRING_COUNT];
        // A single space, kept as its own entry so it can be fetched by index like the rest.
        as[SPACE] = " ";
        as[OK] = "OK";
        as[NEXT] = "Next";
        as[PAUSE] = "Pause";
        as[BACK] = "Back";
        as[QUIT] = "Quit";
        as[EXIT] = "Exit";
        as[CLEAR] = "Clear";
        as[CONTINUE] = "Continue";
        as[NEW_GAME] = "New Game";
        as[GAME_OPTIONS] = "Game Options";
        as[INSTRUCTIONS] = "Instructions";
        as[SETTINGS] = "Settings";
        as[HIGH_SCORES] = "High Scores";
        as[ABOUT] = "About";
        // Each On entry sits one index above its Off entry, for example ROTATING_OFF 15 and
        // ROTATING_ON 16, because the static block numbers them in that order.
        as[ROTATING_OFF] = "Rotating Asteroids: Off";
        as[ROTATING_ON] = "Rotating Asteroids: On";
        as[CLASSIC_VECTORS_OFF] = "Classic Vectors: Off";
        as[CLASSIC_VECTORS_ON] = "Classic Vectors: On";
        as[DOUBLE_VECTORS_OFF] = "Double Vectors: Off";
        as[DOUBLE_VECTORS_ON] = "Double Vectors: On";
        // Ends with a space so a level number can be appended directly after the colon.
        as[LEVEL_PREFIX] = "Level: ";
        as[TANKS] = "Tanks";
        as[BIPLANES] = "Biplanes";
        as[JETS] = "Jets";
        as[STRAIGHT_MISSILES] = "Straight Missiles";
        as[GUIDED_MISSILES] = "Guided Missiles";
        as[TANK_PONG] = "Tank-Pong";
        as[DIRECT_HITS] = "Direct Hits";
        as[BILLIARD_HITS] = "Billiard Hits";
        as[OPEN_ARENA] = "Open Arena";
        as[SIMPLE_MAZE] = "Simple Maze";
        as[COMPLEX_MAZE] = "Complex Maze";
        as[CLOUDS] = "Clouds";
        as[VIEW_HIGH_SCORES] = "View High Scores";
        as[CLEAR_HIGH_SCORES] = "Clear High Scores";
        as[ARE_YOU_SURE] = "Are you sure?";
        as[NO] = "No";
        as[YES] = "Yes";
        as[SOUND] = "Sound";
        as[VIBRATION] = "Vibration";
        as[OFF] = "Off";
        as[ON] = "On";
        as[HOW_TO_PLAY] = "How To Play";
        as[CONTROLS] = "Controls";
        // The long help texts carry all their layout in embedded newline characters; a double
        // newline starts a new paragraph.
        as[HOW_TO_PLAY_ASTEROIDS] = "The object of the game is to avoid and destroy as many asteroids as possible.\n\nColliding with asteroids will destroy the ship, so use the onboard thrusters to move out of the way - or as a last resort use the Hyperspace to warp to a different part of space.\n\nTip: Watch out for the UFOs!";
        as[HOW_TO_PLAY_CENTIPEDE] = "The object of the game is to shoot the Centipede as it works its way down towards the player area through a field of mushrooms. Other attacking enemies also appear and hinder the player's progress - such as Fleas, Spiders and Scorpions.\n\nPlayers can fend off these invading enemies from their field by firing their magic wand. However, players can only move in the bottom quarter of the screen.\n\nENEMIES:\n\nSpider\nThe Spider moves all over the field occasionally eliminating some of the mushrooms it touches. The closer the Spider is to your magic wand, the greater the score achieved if successfully hit.\n\nFlea\nThe Flea drops straight down into the field, creating mushrooms as it falls. Players must hit the Flea twice in order to make it disappear.\nWarning: After the first shot, the Flea will drop twice as fast!\n\nScorpion\nThe Scorpion moves across the field poisoning every mushroom that it touches. However, if a player successfully shoots the Scorpion before it runs across an entire row of mushrooms, they will remain normal.\n\nPoisoned Mushrooms\nWhen the Centipede bumps into a poisoned mushroom, it will go wild and plunge straight through the field of mushrooms towards the player.";
        as[HOW_TO_PLAY_COMBAT] = "Shoot the opponent as many times as possible within the time allowed.\nDepending on the level, players control a Tank, Biplane or Jet.\n\nThere are 2 different game modes - Direct Hit and Billiard Hit.\n\nIn Direct Hit mode the player scores by hitting the opponent either head on, or by bouncing the missile.\n\nTo score in Billiard Hit mode the player's missile must bounce at least once before hitting the opponent. If after firing, the player's missile bounces and hits his own tank, it will not score against him.\n\nPlayers score one point for each hit.\n\n\nFIRING:\n\nStraight Missiles\nThese missiles only travel in a straight line.\n\nGuided Missiles\nThese missiles can be turned to follow the opponent by using the right or left directional keys after firing.\n\nBilliard Hit\nFor the TANK-PONG levels only, the missiles will bounce off the walls and barriers.";

        // Shared tails for all three controls texts. The D-pad note ends with a blank line, so the
        // pause note always stands as its own last paragraph.
        String dpadNote = "(The D-Pad can also be used if available)\n\n";
        String pauseNote = "Right Softkey = Pause";
        // Each key list ends with two newlines before the notes are appended, so the D-pad note
        // starts a new paragraph, giving for Asteroids the five key lines, a blank line, the D-pad
        // note, a blank line, then the pause line.
        as[KEYS_ASTEROIDS] = new StringBuffer().append("2 = Thrust\n4 = Rotate Left\n6 = Rotate Right\n8 = Hyperspace\n5 = Fire\n\n").append(dpadNote).append(pauseNote).toString();
        as[KEYS_CENTIPEDE] = new StringBuffer().append("2 = Up\n4 = Left\n6 = Right\n8 = Down\n5 = Fire\n\n").append(dpadNote).append(pauseNote).toString();
        // One text covers the three vehicle types; the number keys mean different things for each,
        // so each section is headed by its vehicle name.
        as[KEYS_COMBAT] = new StringBuffer().append("TANK BATTLES\n2 = Forward\n4 = Rotate Left\n6 = Rotate Right\n5 = Fire\n\nBIPLANE BATTLES\n2 = Rotate Right\n4 = Slow down\n6 = Speed up\n8 = Rotate Left\n5 = Fire\n\nJET FIGHTER BATTLES\n2 = Speed up\n4 = Turn Left\n6 = Turn Right\n8 = Slow down\n5 = Fire\n\n").append(dpadNote).append(pauseNote).toString();
        as[HIGH_SCORE_TITLE] = "HIGH SCORE";
        as[ENTER_NAME] = "Enter your name";
        as[CURSOR_KEYS_HINT] = "Use cursor keys";
        // Multi-paragraph credits text, laid out only by embedded newlines like the other long
        // entries.
        as[CREDITS] = "Published by Sample Publishing.\nFor further information please go to:\nwww.publisher.example/legends Version:\n1.3.7\n\nDeveloped by Demo Studio\n\nProduced by Sam Producer and Kim Producer\n\nAsteroids & Combat programmed by Lee Coder\n\nCentipede programmed by Pat Coder\n\nFront end effects programmed by Robin Effects\n\nMusic by Chris Composer\n\nSample Publishing Producers:\nDana Manager\nJordan Manager\n\nExample Games Legends: Vol 1 - comprising Asteroids(R), Centipede(R) and Combat(R)\n(C) 2003 Example Games, Inc. Example Games and the Example Games logo are the trademarks of Example Games, Inc.  All Rights Reserved. Produced and published by Sample Publishing under licence from Example Games.";
        as[GAME_OVER] = "GAME OVER";
        as[CONGRATULATIONS] = "Congratulations";
        as[PLEASE_WAIT] = "Please wait";
        as[SAVING_DATA] = "Saving data...";
        return as;
    }

    /**
     * Returns the text for an index constant, or null for any index outside the table, for example
     * -1 or 59; callers have to handle null.
     */
    public static String getString(int i)
    {
        // Comparing against the array length rather than STRING_COUNT keeps the check tied to the
        // table that was actually built.
        if(i >= 0 && i < strings.length)
            return strings[i];
        else
            return null;
    }

    /**
     * Declared and set to 0 before the static block; Java runs static initializers in textual
     * order, so the first assignment there reads 0. A short is ample for 59 entries.
     */
    private static short nextIndex = 0;
    public static final short SPACE;
    public static final short OK;
    public static final short NEXT;
    public static final short PAUSE;
    public static final short BACK;
    public static final short QUIT;
    public static final short EXIT;
    public static final short CLEAR;
    public static final short CONTINUE;
    public static final short NEW_GAME;
    public static final short GAME_OPTIONS;
    public static final short INSTRUCTIONS;
    public static final short SETTINGS;
    public static final short HIGH_SCORES;
    public static final short ABOUT;
    public static final short ROTATING_OFF;
    public static final short ROTATING_ON;
    public static final short CLASSIC_VECTORS_OFF;
    public static final short CLASSIC_VECTORS_ON;
    public static final short DOUBLE_VECTORS_OFF;
    public static final short DOUBLE_VECTORS_ON;
    public static final short LEVEL_PREFIX;
    public static final short TANKS;
    public static final short BIPLANES;
    public static final short JETS;
    public static final short STRAIGHT_MISSILES;
    public static final short GUIDED_MISSILES;
    public static final short TANK_PONG;
    public static final short DIRECT_HITS;
    public static final short BILLIARD_HITS;
    public static final short OPEN_ARENA;
    public static final short SIMPLE_MAZE;
    public static final short COMPLEX_MAZE;
    public static final short CLOUDS;
    public static final short VIEW_HIGH_SCORES;
    public static final short CLEAR_HIGH_SCORES;
    public static final short ARE_YOU_SURE;
    public static final short NO;
    public static final short YES;
    public static final short SOUND;
    public static final short VIBRATION;
    public static final short OFF;
    public static final short ON;
    public static final short HOW_TO_PLAY;
    public static final short CONTROLS;
    public static final short HOW_TO_PLAY_ASTEROIDS;
    public static final short HOW_TO_PLAY_CENTIPEDE;
    public static final short HOW_TO_PLAY_COMBAT;
    public static final short KEYS_ASTEROIDS;
    public static final short KEYS_CENTIPEDE;
    public static final short KEYS_COMBAT;
    public static final short HIGH_SCORE_TITLE;
    public static final short ENTER_NAME;
    public static final short CURSOR_KEYS_HINT;
    public static final short CREDITS;
    public static final short GAME_OVER;
    public static final short CONGRATULATIONS;
    public static final short PLEASE_WAIT;
    public static final short SAVING_DATA;
    /**
     * Total number of entries, one past the highest index; used only to size the array.
     */
    private static final short STRING_COUNT;
    /**
     * Shared by all instances and by the static getString; stays null until the first constructor
     * call.
     */
    private static String strings[];

    /**
     * Hands out consecutive indices in the order written, starting at SPACE = 0, OK = 1, NEXT = 2,
     * up to SAVING_DATA = 58. Inserting a line shifts every later index, so buildStrings must
     * assign through the constants, never fixed numbers.
     */
    static 
    {
        // Post-increment stores the current value and then advances the counter, so each constant
        // receives the value before its own increment.
        SPACE = nextIndex++;
        OK = nextIndex++;
        NEXT = nextIndex++;
        PAUSE = nextIndex++;
        BACK = nextIndex++;
        QUIT = nextIndex++;
        EXIT = nextIndex++;
        CLEAR = nextIndex++;
        CONTINUE = nextIndex++;
        NEW_GAME = nextIndex++;
        GAME_OPTIONS = nextIndex++;
        INSTRUCTIONS = nextIndex++;
        SETTINGS = nextIndex++;
        HIGH_SCORES = nextIndex++;
        ABOUT = nextIndex++;
        ROTATING_OFF = nextIndex++;
        ROTATING_ON = nextIndex++;
        CLASSIC_VECTORS_OFF = nextIndex++;
        CLASSIC_VECTORS_ON = nextIndex++;
        DOUBLE_VECTORS_OFF = nextIndex++;
        DOUBLE_VECTORS_ON = nextIndex++;
        LEVEL_PREFIX = nextIndex++;
        TANKS = nextIndex++;
        BIPLANES = nextIndex++;
        JETS = nextIndex++;
        STRAIGHT_MISSILES = nextIndex++;
        GUIDED_MISSILES = nextIndex++;
        TANK_PONG = nextIndex++;
        DIRECT_HITS = nextIndex++;
        BILLIARD_HITS = nextIndex++;
        OPEN_ARENA = nextIndex++;
        SIMPLE_MAZE = nextIndex++;
        COMPLEX_MAZE = nextIndex++;
        CLOUDS = nextIndex++;
        VIEW_HIGH_SCORES = nextIndex++;
        CLEAR_HIGH_SCORES = nextIndex++;
        ARE_YOU_SURE = nextIndex++;
        NO = nextIndex++;
        YES = nextIndex++;
        SOUND = nextIndex++;
        VIBRATION = nextIndex++;
        OFF = nextIndex++;
        ON = nextIndex++;
        HOW_TO_PLAY = nextIndex++;
        CONTROLS = nextIndex++;
        // The three help texts and the three controls texts each follow the Asteroids, Centipede,
        // Combat order, at 45 to 47 and 48 to 50.
        HOW_TO_PLAY_ASTEROIDS = nextIndex++;
        HOW_TO_PLAY_CENTIPEDE = nextIndex++;
        HOW_TO_PLAY_COMBAT = nextIndex++;
        KEYS_ASTEROIDS = nextIndex++;
        KEYS_CENTIPEDE = nextIndex++;
        KEYS_COMBAT = nextIndex++;
        HIGH_SCORE_TITLE = nextIndex++;
        ENTER_NAME = nextIndex++;
        CURSOR_KEYS_HINT = nextIndex++;
        CREDITS = nextIndex++;
        GAME_OVER = nextIndex++;
        CONGRATULATIONS = nextIndex++;
        PLEASE_WAIT = nextIndex++;
        SAVING_DATA = nextIndex++;
        // No increment here: after SAVING_DATA takes 58 the counter already stands at 59, which is
        // exactly the number of entries. This line must stay last in the block.
        STRING_COUNT = nextIndex;
    }
}
