/*
 * Runs one of two line-drawn 3D effects on a MIDP Graphics: a star field that the camera flies
 * through while rolling, and a label built from vector glyph strokes that spins on three axes and
 * zooms in, holds, then zooms out before switching text. setMode releases the old mode's arrays
 * and allocates the new one's. Each step advances the animation and projects points into the next
 * of three screen-space buffers. render draws the buffer that frameIndex names. All state is
 * static and shared by both modes and by every instance, with 10 fractional bits of fixed point
 * and 256 angle units per turn.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class VectorScene {
    /**
     * Supplies the screen size and, in text mode, the high-score names, current player and
     * highlighted row that choose the label.
     */
    private final MainCanvas host;

    public static final short MODE_NONE = 0;
    public static final short MODE_STARS = 1;
    public static final short MODE_TEXT = 2;
    /**
     * Static, so every instance sees one active mode; setMode compares against it to avoid
     * re-initialising a mode that is already running.
     */
    public static short currentMode = 0;

    private static final boolean DEBUG_ENABLED = false;

    // star field
    private static final int STAR_COUNT = 300;

    /**
     * Projected offsets are scaled by 2^6 = 64 before dividing by depth in star mode, and by
     * 2^(6+1) = 128 in text mode.
     */
    private static final int SHIFT_BITS = 6;
    /**
     * cameraZ wraps at toFixed(512) in star mode.
     */
    private static final int TABLE_SIZE = 512;
    private static final int TABLE_MASK = 511;

    // star field params
    private static final int DEPTH_MASK = 511;
    /**
     * Acts as the near clip: stars closer than 24 depth units are not drawn, which keeps the
     * divisor away from zero.
     */
    private static final int FOCAL_LENGTH = 24;
    /**
     * toFixed(128) * 67 / 1000 = 8781, about 8.6 depth units per step, so 128 units per second at
     * the 67 ms step that scrollTimer also assumes.
     */
    private static final int depthSpeed = (toFixed(128) * 67) / 1000; // per-frame depth step
    /**
     * toFixed(16) * 67 / 1000 = 1097, about 1.07 angle units per step, one full 256-unit turn in
     * roughly 16 seconds.
     */
    private static final int starRollSpeed = (toFixed(16) * 67) / 1000;  // per-frame rotation step

    // scroll text
    private static int scrollOffset = 0;
    /**
     * Milliseconds the label holds at rest before zooming out, lowered by 67 on each resting step.
     */
    private static int scrollTimer = 0;
    /**
     * Picks defaultLabel when true and a high-score name when false; flipped each time the label
     * has fully zoomed out.
     */
    private static boolean textToggle = false;
    /**
     * The '*' maps to glyphTable entry 42 - 32 = 10, which is glyphLogo.
     */
    private static final String defaultLabel = "N*VA";

    // rotating text
    private static final int TRACK_COUNT = 5;
    /**
     * Resting camera depth: the zoom stops when cameraZ equals -HALF_SPAN, leaving the text 128
     * units away.
     */
    private static final int HALF_SPAN = toFixed(128);

    // per-frame zoom step
    private static final int SCROLL_STEP = (toFixed(2000) * 67) / 1000;
    /**
     * 131072 + 137216 * 11 = 1640448, so the far point is exactly 11 steps beyond the rest point;
     * updateText detects both ends with ==, so the gap must stay an exact multiple of SCROLL_STEP.
     */
    private static final int SCROLL_LIMIT = HALF_SPAN + SCROLL_STEP * (TRACK_COUNT + 6);
    /**
     * 5000 ms: 5000 - 67 * 75 = -25, so the label rests for 75 steps before zooming out.
     */
    private static final int SCROLL_DELAY = 5000;
    private static final boolean DRAW_OUTLINE = false;
    private static final int LINE_WIDTH = 7;
    /**
     * Single grey used for every text stroke.
     */
    private static final int LINE_COLOR = 0x00CCCCCC;

    // rotation steps per frame
    private static final int textPitchSpeed = (toFixed(67) * 67) / 1000;
    private static final int textYawSpeed = (toFixed(86) * 67) / 1000;
    private static final int textRollSpeed = (toFixed(45) * 67) / 1000;

    // active vertex buffers
    private static int[] starX = null;
    private static int[] starY = null;
    private static int[] starZ = null;

    private static int[] projectedSeeds = null;
    private static int[] bufferA = null;
    private static int[] bufferB = null;
    private static int[] bufferC = null;

    /**
     * Number of used starX/starY entries, break markers included; written by buildTextVectors only
     * after the arrays are filled.
     */
    private static volatile int pointCount;

    // animation state
    private static int lineColorBase = 0x00111111;
    /**
     * Star mode keeps cameraX/cameraY at the centre of the star area and advances cameraZ; text
     * mode uses cameraZ as the negative zoom distance.
     */
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    private static int phaseW;
    private static int phaseV;
    private static int phaseU;
    /**
     * Angles in fixed point, each kept in 0..toFixed(256) - 1 by masking.
     */
    private static int pitchAngle;
    private static int yawAngle;
    private static int rollAngle;

    // frame state
    private static int frameTickA;
    private static int frameTickB;
    private static int frameTickC;
    /**
     * Number of valid projected entries in each of the three buffers.
     */
    private static int[] frameCounts = new int[]{0, 0, 0};
    /**
     * Buffer most recently filled by step, which render draws; it cycles 0, 1, 2.
     */
    private static int frameIndex;

    // projected geometry
    private static int[][] projX = null;
    private static int[][] projY = null;
    private static int[][] projDepth = null;

    private static final int HORIZON = 300;
    private static final int NEAR_PLANE = 10;
    private static final int SCREEN_SIZE = 1024;
    private static final int SCREEN_MASK = 1023;
    private static final int HALF_SIZE = 512;
    private static final int QUARTER_SIZE = 256;
    private static final int EIGHTH_SIZE = 128;

    private static Random rng = new Random();

    // trig tables
    private static final short ANGLE_FULL = 256;
    private static final short ANGLE_MASK = ANGLE_FULL - 1;
    private static final short ANGLE_QUARTER = ANGLE_FULL >> 2;
    private static final short ANGLE_HALF = ANGLE_FULL >> 1;
    private static final short ANGLE_THREE_QUARTER = ANGLE_QUARTER + ANGLE_HALF;

    /**
     * Indexed by angle & 255, with cosValue reading a quarter turn ahead. Entries span
     * -1024..1024, matching the 10-bit fixed-point scale, so each product is brought back with
     * toInt.
     */
    private static final short[] sineTable = new short[]{
            0, 25, 50, 75, 100, 125, 150, 175, 199, 224, 248, 273, 297, 321, 344, 368,
            391, 414, 437, 460, 482, 504, 526, 547, 568, 589, 609, 629, 649, 668, 687, 706,
            724, 741, 758, 775, 791, 807, 822, 837, 851, 865, 878, 890, 903, 914, 925, 936,
            946, 955, 964, 972, 979, 986, 993, 999, 1004, 1008, 1012, 1016, 1019, 1021, 1022, 1023,
            1024, 1023, 1022, 1021, 1019, 1016, 1012, 1008, 1004, 999, 993, 986, 979, 972, 964, 955,
            946, 936, 925, 914, 903, 890, 878, 865, 851, 837, 822, 807, 791, 775, 758, 741,
            724, 706, 687, 668, 649, 629, 609, 589, 568, 547, 526, 504, 482, 460, 437, 414,
            391, 368, 344, 321, 297, 273, 248, 224, 199, 175, 150, 125, 100, 75, 50, 25, 0,
            -25, -50, -75, -100, -125, -150, -175, -199, -224, -248, -273, -297, -321, -344, -368, -391,
            -414, -437, -460, -482, -504, -526, -547, -568, -589, -609, -629, -649, -668, -687, -706, -724,
            -741, -758, -775, -791, -807, -822, -837, -851, -865, -878, -890, -903, -914, -925, -936, -946,
            -955, -964, -972, -979, -986, -993, -999, -1004, -1008, -1012, -1016, -1019, -1021, -1022, -1023,
            -1024, -1023, -1022, -1021, -1019, -1016, -1012, -1008, -1004, -999, -993, -986, -979, -972, -964,
            -955, -946, -936, -925, -914, -903, -890, -878, -865, -851, -837, -822, -807, -791, -775, -758,
            -741, -724, -706, -687, -668, -649, -629, -609, -589, -568, -547, -526, -504, -482, -460, -437,
            -414, -391, -368, -344, -321, -297, -273, -248, -224, -199, -175, -150, -125, -100, -75, -50, -25
    };

    // glyph stroke data (per-character vector strokes)
    private static final int GLYPH_SCALE = 58;

    /**
     * Glyph layout: byte 0 is the number of x,y pairs that follow byte 1, lift pairs included;
     * byte 1 is the advance width; then x,y pairs with y pointing up. A pair whose x is -1 lifts
     * the pen and must be followed by another pair.
     */
    private static final byte[] glyphLetterA = new byte[]{8, 18, 9, 21, 1, 0, -1, -1, 9, 21, 17, 0, -1, -1, 4, 7, 14, 7};
    private static final byte[] glyphLetterB = new byte[]{23, 21, 4, 21, 4, 0, -1, -1, 4, 21, 13, 21, 16, 20, 17, 19, 18, 17, 18, 15, 17, 13, 16, 12, 13, 11, -1, -1, 4, 11, 13, 11, 16, 10, 17, 9, 18, 7, 18, 4, 17, 2, 16, 1, 13, 0, 4, 0};
    private static final byte[] glyphLetterC = new byte[]{18, 21, 18, 16, 17, 18, 15, 20, 13, 21, 9, 21, 7, 20, 5, 18, 4, 16, 3, 13, 3, 8, 4, 5, 5, 3, 7, 1, 9, 0, 13, 0, 15, 1, 17, 3, 18, 5};
    private static final byte[] glyphLetterD = new byte[]{15, 21, 4, 21, 4, 0, -1, -1, 4, 21, 11, 21, 14, 20, 16, 18, 17, 16, 18, 13, 18, 8, 17, 5, 16, 3, 14, 1, 11, 0, 4, 0};
    private static final byte[] glyphLetterE = new byte[]{11, 19, 4, 21, 4, 0, -1, -1, 4, 21, 17, 21, -1, -1, 4, 11, 12, 11, -1, -1, 4, 0, 17, 0};
    private static final byte[] glyphLetterF = new byte[]{8, 18, 4, 21, 4, 0, -1, -1, 4, 21, 17, 21, -1, -1, 4, 11, 12, 11};
    private static final byte[] glyphLetterG = new byte[]{22, 21, 18, 16, 17, 18, 15, 20, 13, 21, 9, 21, 7, 20, 5, 18, 4, 16, 3, 13, 3, 8, 4, 5, 5, 3, 7, 1, 9, 0, 13, 0, 15, 1, 17, 3, 18, 5, 18, 8, -1, -1, 13, 8, 18, 8};
    private static final byte[] glyphLetterH = new byte[]{8, 22, 4, 21, 4, 0, -1, -1, 18, 21, 18, 0, -1, -1, 4, 11, 18, 11};
    private static final byte[] glyphLetterI = new byte[]{2, 8, 4, 21, 4, 0};
    private static final byte[] glyphLetterJ = new byte[]{10, 16, 12, 21, 12, 5, 11, 2, 10, 1, 8, 0, 6, 0, 4, 1, 3, 2, 2, 5, 2, 7};
    private static final byte[] glyphLetterK = new byte[]{8, 21, 4, 21, 4, 0, -1, -1, 18, 21, 4, 7, -1, -1, 9, 12, 18, 0};
    private static final byte[] glyphLetterL = new byte[]{5, 17, 4, 21, 4, 0, -1, -1, 4, 0, 16, 0};
    private static final byte[] glyphLetterM = new byte[]{11, 24, 4, 21, 4, 0, -1, -1, 4, 21, 12, 0, -1, -1, 20, 21, 12, 0, -1, -1, 20, 21, 20, 0};
    private static final byte[] glyphLetterN = new byte[]{8, 22, 4, 21, 4, 0, -1, -1, 4, 21, 18, 0, -1, -1, 18, 21, 18, 0};
    private static final byte[] glyphLetterO = new byte[]{21, 22, 9, 21, 7, 20, 5, 18, 4, 16, 3, 13, 3, 8, 4, 5, 5, 3, 7, 1, 9, 0, 13, 0, 15, 1, 17, 3, 18, 5, 19, 8, 19, 13, 18, 16, 17, 18, 15, 20, 13, 21, 9, 21};
    private static final byte[] glyphLetterP = new byte[]{13, 21, 4, 21, 4, 0, -1, -1, 4, 21, 13, 21, 16, 20, 17, 19, 18, 17, 18, 14, 17, 12, 16, 11, 13, 10, 4, 10};
    private static final byte[] glyphLetterQ = new byte[]{23, 22, 9, 21, 7, 20, 5, 18, 4, 16, 3, 13, 3, 8, 5, 3, 7, 1, 9, 0, 13, 0, 15, 1, 17, 3, 18, 5, 19, 8, 19, 13, 18, 16, 17, 18, 15, 20, 13, 21, 9, 21, -1, -1, 12, 4, 18, -2};
    private static final byte[] glyphLetterR = new byte[]{16, 21, 4, 21, 4, 0, -1, -1, 4, 21, 13, 21, 16, 20, 17, 19, 18, 17, 18, 15, 17, 13, 16, 12, 13, 11, 4, 11, -1, -1, 11, 11, 18, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private static final byte[] glyphLetterS = new byte[]{20, 20, 17, 18, 15, 20, 12, 21, 8, 21, 5, 20, 3, 18, 3, 16, 4, 14, 5, 13, 7, 12, 13, 10, 15, 9, 16, 8, 17, 6, 17, 3, 15, 1, 12, 0, 8, 0, 5, 1, 3, 3};
    private static final byte[] glyphLetterT = new byte[]{5, 16, 8, 21, 8, 0, -1, -1, 1, 21, 15, 21};

    private static final byte[] glyphLetterU = new byte[]{10, 22, 4, 21, 4, 6, 5, 3, 7, 1, 10, 0, 12, 0, 15, 1, 17, 3, 18, 6, 18, 21};
    private static final byte[] glyphLetterV = new byte[]{5, 18, 1, 21, 9, 0, -1, -1, 17, 21, 9, 0};
    private static final byte[] glyphLetterW = new byte[]{11, 24, 2, 21, 7, 0, -1, -1, 12, 21, 7, 0, -1, -1, 12, 21, 17, 0, -1, -1, 22, 21, 17, 0};
    private static final byte[] glyphLetterX = new byte[]{5, 20, 3, 21, 17, 0, -1, -1, 17, 21, 3, 0};
    private static final byte[] glyphLetterY = new byte[]{6, 18, 1, 21, 9, 11, 9, 0, -1, -1, 17, 21, 9, 11};
    private static final byte[] glyphLetterZ = new byte[]{8, 20, 17, 21, 3, 0, -1, -1, 3, 21, 17, 21, -1, -1, 3, 0, 17, 0};

    private static final byte[] glyphComma = new byte[]{8, 10, 6, 1, 5, 0, 4, 1, 5, 2, 6, 1, 6, -1, 5, -3, 4, -4};
    private static final byte[] glyphPeriod = new byte[]{5, 10, 5, 2, 4, 1, 5, 0, 6, 1, 5, 2};
    /**
     * Drawn for '*', as in defaultLabel.
     */
    private static final byte[] glyphLogo = new byte[]{14, 20, 16, 0, 13, 1, 12, 4, 11, 10, 10, 21, -1, -1, 8, 0, 8, 21, -1, -1, 0, 0, 3, 1, 4, 4, 5, 10, 6, 21};
    private static final byte[] glyphDigit0 = new byte[]{17, 20, 9, 21, 6, 20, 4, 17, 3, 12, 3, 9, 4, 4, 6, 1, 9, 0, 11, 0, 14, 1, 16, 4, 17, 9, 17, 12, 16, 17, 14, 20, 11, 21, 9, 21};
    private static final byte[] glyphDigit1 = new byte[]{4, 20, 6, 17, 8, 18, 11, 21, 11, 0};
    private static final byte[] glyphDigit2 = new byte[]{14, 20, 4, 16, 4, 17, 5, 19, 6, 20, 8, 21, 12, 21, 14, 20, 15, 19, 16, 17, 16, 15, 15, 13, 13, 10, 3, 0, 17, 0};
    private static final byte[] glyphDigit3 = new byte[]{15, 20, 5, 21, 16, 21, 10, 13, 13, 13, 15, 12, 16, 11, 17, 8, 17, 6, 16, 3, 14, 1, 11, 0, 8, 0, 5, 1, 4, 2, 3, 4};
    private static final byte[] glyphDigit4 = new byte[]{6, 20, 13, 21, 3, 7, 18, 7, -1, -1, 13, 21, 13, 0};
    private static final byte[] glyphDigit5 = new byte[]{17, 20, 15, 21, 5, 21, 4, 12, 5, 13, 8, 14, 11, 14, 14, 13, 16, 11, 17, 8, 17, 6, 16, 3, 14, 1, 11, 0, 8, 0, 5, 1, 4, 2, 3, 4};
    private static final byte[] glyphDigit6 = new byte[]{23, 20, 16, 18, 15, 20, 12, 21, 10, 21, 7, 20, 5, 17, 4, 12, 4, 7, 5, 3, 7, 1, 10, 0, 11, 0, 14, 1, 16, 3, 17, 6, 17, 7, 16, 10, 14, 12, 11, 13, 10, 13, 7, 12, 5, 10, 4, 7};
    private static final byte[] glyphDigit7 = new byte[]{5, 20, 17, 21, 7, 0, -1, -1, 3, 21, 17, 21};
    private static final byte[] glyphDigit8 = new byte[]{29, 20, 8, 21, 5, 20, 4, 18, 4, 16, 5, 14, 7, 13, 11, 12, 14, 11, 16, 9, 17, 7, 17, 4, 16, 2, 15, 1, 12, 0, 8, 0, 5, 1, 4, 2, 3, 4, 3, 7, 4, 9, 6, 11, 9, 12, 13, 13, 15, 14, 16, 16, 16, 18, 15, 20, 12, 21, 8, 21};
    private static final byte[] glyphDigit9 = new byte[]{23, 20, 16, 14, 15, 11, 13, 9, 10, 8, 9, 8, 6, 9, 4, 11, 3, 14, 3, 15, 4, 18, 6, 20, 9, 21, 10, 21, 13, 20, 15, 18, 16, 14, 16, 9, 15, 4, 13, 1, 10, 0, 8, 0, 5, 1, 4, 3};
    /**
     * No pairs and an advance of 16, so unmapped characters in the table leave a gap.
     */
    private static final byte[] glyphBlank = new byte[]{0, 16};

    // glyph table, indexed by character code - 32
    private static final byte[][] glyphTable = new byte[][]{
            glyphBlank, glyphBlank, glyphBlank, glyphBlank, glyphBlank, glyphBlank, glyphBlank, glyphBlank,
            glyphBlank, glyphBlank, glyphLogo, glyphBlank, glyphComma, glyphBlank, glyphPeriod, glyphBlank,
            glyphDigit0, glyphDigit1, glyphDigit2, glyphDigit3, glyphDigit4, glyphDigit5, glyphDigit6, glyphDigit7,
            glyphDigit8, glyphDigit9, glyphBlank, glyphBlank, glyphBlank, glyphBlank, glyphBlank, glyphBlank,
            glyphBlank, glyphLetterA, glyphLetterB, glyphLetterC, glyphLetterD, glyphLetterE, glyphLetterF, glyphLetterG,
            glyphLetterH, glyphLetterI, glyphLetterJ, glyphLetterK, glyphLetterL, glyphLetterM, glyphLetterN, glyphLetterO,
            glyphLetterP, glyphLetterQ, glyphLetterR, glyphLetterS, glyphLetterT, glyphLetterU, glyphLetterV, glyphLetterW,
            glyphLetterX, glyphLetterY, glyphLetterZ, glyphBlank, glyphBlank, glyphBlank, glyphBlank, glyphBlank
    };


    /**
     * Only stores the host; no arrays exist until setMode starts a mode.
     */
    VectorScene(MainCanvas host) {
        this.host = host;
    }

    /**
     * Setting the current mode again is a no-op, so it never restarts an animation. A value other
     * than the three modes leaves nothing allocated, and step and render then do nothing.
     */
    public void setMode(short mode) {
        if (currentMode == mode) {
            return;
        }
        // release the current mode
        stopMode();

        // start mode
        currentMode = mode;
        // Runs after stopMode has nulled starX, so the null guard in each init passes and fresh
        // arrays are allocated.
        switch (currentMode) {
            case MODE_NONE:
                break;
            case MODE_STARS:
                initStars();
                break;
            case MODE_TEXT:
                initText();
                break;
        }
    }

    /**
     * Advances one tick; speeds and scrollTimer assume one call per 67 ms.
     */
    public void step() {
        switch (currentMode) {
            case MODE_NONE:
                break;
            case MODE_STARS:
                updateStars();
                break;
            case MODE_TEXT:
                updateText();
                break;
        }

    }

    /**
     * Draws whatever step last projected; repeated calls without step redraw the same buffer.
     */
    public void render(Graphics g) {
        switch (currentMode) {
            case MODE_NONE:
                break;
            case MODE_STARS:
                drawStars(g);
                break;
            case MODE_TEXT:
                drawText(g);
                break;
        }

    }

    /**
     * Leaves currentMode at MODE_NONE even if the release path does nothing.
     */
    public void stopMode() {
        switch (currentMode) {
            case MODE_NONE:
                break;
            case MODE_STARS:
                releaseStars();
                break;
            case MODE_TEXT:
                releaseText();
                break;
        }
        currentMode = MODE_NONE;
    }

    // ---- init / update / draw ----

    public void initStars() {
        // Both sides use the screen height, so stars fill a square twice the screen height on each
        // side.
        int areaWidth = host.screenHeight * 2;
        int areaHeight = host.screenHeight * 2;
        int areaDepth = DEPTH_MASK;

        // Does nothing if either mode's arrays are still allocated, so callers go through setMode,
        // which releases first.
        if (starX == null) {
            // Asks for collection of the previous mode's arrays before the new allocations.
            System.gc();

            frameCounts[0] = 0;
            frameCounts[1] = 0;
            frameCounts[2] = 0;
            frameIndex = 0;

            projX = new int[3][STAR_COUNT];
            projY = new int[3][STAR_COUNT];
            projDepth = new int[3][STAR_COUNT];

            // Centring the camera makes dx and dy range over about ±screenHeight, half of them
            // landing on screen.
            cameraX = toFixed(areaWidth / 2);
            cameraY = toFixed(areaHeight / 2);
            cameraZ = 0;

            rollAngle = 0;

            starX = new int[STAR_COUNT];
            starY = new int[STAR_COUNT];
            starZ = new int[STAR_COUNT];

            // randomInRange is half-open, so for example x ranges over 0..areaWidth - 1 and z over
            // 0..510.
            for (int i = 0; i < STAR_COUNT; i++) {
                starX[i] = randomInRange(0, areaWidth);
                starY[i] = randomInRange(0, areaHeight);
                starZ[i] = randomInRange(0, areaDepth);
            }
        }
    }

    public void updateStars() {
        int zClip;
        int camZ;
        int camX;
        int camY;
        int i;

        int dx;
        int dy;

        int screenX;
        int screenY;

        int outIndex;

        if (starX == null) {
            return;
        }

        outIndex = 0;

        // Each step writes the next buffer rather than the one just drawn.
        frameIndex++;
        if (frameIndex > 2) frameIndex = 0;

        frameCounts[frameIndex] = 0;

        // Wraps the camera depth into 0..toFixed(512) - 1, so stars are revisited endlessly.
        cameraZ += depthSpeed;
        cameraZ &= toFixed(TABLE_SIZE) - 1;

        rollAngle += starRollSpeed;
        rollAngle &= toFixed(ANGLE_FULL) - 1;

        // Whole-unit camera position used against the integer star coordinates.
        camZ = toInt(cameraZ);
        camX = toInt(cameraX);
        camY = toInt(cameraY);

        //rotation sin/cos
        int rotateCos = cosValue((short) toInt(rollAngle));
        int rotateSin = sinValue((short) toInt(rollAngle));

        //screen center
        int sw = host.screenWidth;
        int sh = host.screenHeight;
        int centerX = (sw) >> 1;
        int centerY = (sh) >> 1;

        for (i = STAR_COUNT - 1; i >= 0; i--) {
            //depth
            zClip = (starZ[i] - camZ) & DEPTH_MASK;
            if (zClip > TABLE_SIZE || zClip < FOCAL_LENGTH)
                continue;

            //offset from camera
            dx = starX[i] - camX;
            dy = starY[i] - camY;

            //project
            screenX = centerX + (toInt(dx * rotateCos - dy * rotateSin) << SHIFT_BITS) / zClip;
            // X is stored before Y is tested, but outIndex only advances once both pass, so a
            // rejected star's slot is reused.
            if (screenX >= sw || screenX < 0) continue;
            projX[frameIndex][outIndex] = screenX;

            screenY = centerY + (toInt(dx * rotateSin + dy * rotateCos) << SHIFT_BITS) / zClip;
            if (screenY >= sh || screenY < 0) continue;
            projY[frameIndex][outIndex] = screenY;

            projDepth[frameIndex][outIndex] = zClip;

            outIndex++;
        }

        // Publishes the count only after the buffer is filled.
        frameCounts[frameIndex] = outIndex;
    }

    public void drawStars(Graphics g) {
        int projIndex;
        int colorDepth;
        int color;
        // shade check
        int base = lineColorBase;
        int current = 0;


        int drawFrame = frameIndex;
        if (starX == null) {
            return;
        }

        // Walks the buffer backwards, so the last star projected is drawn first.
        for (projIndex = frameCounts[drawFrame] - 1; projIndex >= 0; projIndex--) {
            //depth
            colorDepth = (DEPTH_MASK + 1 - projDepth[drawFrame][projIndex]) >> 5;
            if (colorDepth > 12) {
                colorDepth = 12;
            }

            color = base * colorDepth;

            // shade check
            if (current != color) {
                current = color;
                g.setColor(color);
            }
            // A line with equal endpoints plots one pixel.
            g.drawLine(projX[drawFrame][projIndex], projY[drawFrame][projIndex], projX[drawFrame][projIndex], projY[drawFrame][projIndex]);
        }
    }

    /**
     * Dropping the references lets the arrays be collected; the null starX then makes update and
     * draw return early.
     */
    public void releaseStars() {
        starX = null;
        starY = null;
        starZ = null;

        projX = null;
        projY = null;
        projDepth = null;
        System.gc();
    }

    /**
     * Like initStars, it only runs when no arrays are allocated. Vertices and break markers share
     * 295 slots, so a label needing more throws ArrayIndexOutOfBoundsException in
     * buildTextVectors.
     */
    public void initText() {
        if (starX == null) {
            System.gc();

            frameCounts[0] = 0;
            frameCounts[1] = 0;
            frameCounts[2] = 0;
            frameIndex = 0;

            // No depth buffer in text mode; projDepth stays unallocated.
            projX = new int[3][295];
            projY = new int[3][295];

            pitchAngle = 0;
            yawAngle = 0;
            rollAngle = 0;

            starX = new int[295];
            starY = new int[295];

            textToggle = false;
            buildTextVectors();
        }
    }

    public void buildTextVectors() {
        int glyphIdx;
        int vertexIdx;
        int maxHeight;
        int totalWidth;
        int pointIdx;
        int charIdx;
        int shapeIdx;
        byte[] glyph;
        String label;

        // reset scroll state
        scrollTimer = SCROLL_DELAY;
        cameraZ = -SCROLL_LIMIT;
        scrollOffset = -SCROLL_STEP;

        // A highlightIndex of -1 falls back to row 0 of the current player's names.
        if (textToggle) {
            label = defaultLabel;
        } else if (host.menuScreen.highlightIndex == -1) {
            label = host.menuScreen.hiscoreNames[host.currentPlayer][0];
        } else {
            label = host.menuScreen.hiscoreNames[host.currentPlayer][host.menuScreen.highlightIndex];
        }

        pointCount = 0;
        pointIdx = 0;
        totalWidth = 0;
        maxHeight = 0;
        for (charIdx = 0; charIdx < label.length(); charIdx++) {
            // Code 209 (Ñ in ISO-8859-1) is drawn with glyphTable entry 46, the N glyph. All other
            // characters must be codes 32..95, since the table has 64 entries; lowercase letters
            // throw ArrayIndexOutOfBoundsException.
            if (label.charAt(charIdx) == (char) 209) {
                glyphIdx = 46;
            } else {
                glyphIdx = label.charAt(charIdx) - 32;
            }

            glyph = glyphTable[glyphIdx];

            // The bound counts pairs, so a lift pair uses up one of the glyph[0] pairs.
            for (shapeIdx = 2; shapeIdx < 2 + (glyph[0] << 1); ) {
                // -1,-1 marks a pen lift
                if (glyph[shapeIdx] == -1) {
                    shapeIdx += 2;

                    // Stores a break marker in starX; its starY slot is left as it was and never
                    // read.
                    starX[pointIdx++] = 0x07FF_FFFF;
                }

                // Offsets each glyph by the widths of the glyphs before it.
                starX[pointIdx] = glyph[shapeIdx++] + totalWidth;
                starY[pointIdx] = glyph[shapeIdx++];
                if (starY[pointIdx] > maxHeight) {
                    maxHeight = starY[pointIdx];
                }

                pointIdx++;
            }

            // Ends each non-empty glyph with a break so its last stroke does not join the next
            // glyph's first; blanks add none.
            if (glyph[0] != 0) {
                starX[pointIdx++] = 0x07FF_FFFF;
            }
            totalWidth += glyph[1];
        }

        // Final break, so a trailing stroke is never joined to stale points.
        starX[pointIdx++] = 0x07FF_FFFF;

        // Centres the text on the origin so rotation spins it in place.
        int yCenter = maxHeight >> 1;
        int xCenter = totalWidth >> 1;

        for (vertexIdx = 0; vertexIdx < pointIdx; vertexIdx++) {
            if (starX[vertexIdx] != 0x07FF_FFFF) {
                starX[vertexIdx] -= xCenter;
                // Flips y from up to screen-down. For a lone N (width 22, height 21) the point (4,
                // 21) becomes (-7, -11).
                starY[vertexIdx] = -(starY[vertexIdx] - yCenter);
            }
        }

        // Set last, so updateText reads only fully built vertices.
        pointCount = pointIdx;
    }

    public void updateText() {
        int 	scrollStep;
        int 	vertexIdx;
        int 	lineIdx;
        int 	pointX;
        int 	pointY;
        int 	rotY;
        int 	rotZ;
        int 	rotX;
        int 	depth;
        int 	finalX;
        int 	finalY;

        if (starX == null) {
            return;
        }

        // auto scroll
        if (scrollOffset != 0) {
            cameraZ -= scrollOffset;
            if (cameraZ == -HALF_SPAN) {
                scrollOffset = 0;
            } else if (cameraZ == -SCROLL_LIMIT) {
                textToggle = !textToggle;
                buildTextVectors();
            }
        } else {
            // Counts the rest time in milliseconds, assuming 67 ms per step.
            scrollTimer -= 67;
            if (scrollTimer < 0) {
                scrollOffset = SCROLL_STEP;
            }
        }

        lineIdx = 0;

        frameIndex++;
        if (frameIndex > 2) frameIndex = 0;

        frameCounts[frameIndex] = 0;

        pitchAngle += textPitchSpeed;
        pitchAngle &= toFixed(ANGLE_FULL) - 1;

        yawAngle += textYawSpeed;
        yawAngle &= toFixed(ANGLE_FULL) - 1;

        rollAngle += textRollSpeed;
        rollAngle &= toFixed(ANGLE_FULL) - 1;

        // Distance added to every vertex's depth: 128 at rest, up to 128 + 134 * 11 = 1602 at the
        // far point.
        scrollStep = -toInt(cameraZ);

        int pitchCos = cosValue((short) toInt(pitchAngle));
        int pitchSin = sinValue((short) toInt(pitchAngle));

        int yawCos = cosValue((short) toInt(yawAngle));
        int yawSin = sinValue((short) toInt(yawAngle));

        int rollCos = cosValue((short) toInt(rollAngle));
        int rollSin = sinValue((short) toInt(rollAngle));

        //screen center
        int centerX = host.screenWidth >> 1;
        int centerY = host.screenHeight >> 1;

        for (vertexIdx = 0; vertexIdx < pointCount; vertexIdx++) {
            pointX = starX[vertexIdx];
            // jump
            if (pointX == 0x07FF_FFFF) {
                // Carries the break through as Integer.MAX_VALUE in projX only; drawText tests
                // projX alone.
                projX[frameIndex][lineIdx++] = Integer.MAX_VALUE;
                continue;
            }

            pointY = starY[vertexIdx];
            // Glyphs are flat, so every vertex starts at z = 0.
            int pointZ = 0;

            // rotate about X
            rotY = toInt(pointY * pitchCos - pointZ * pitchSin);
            rotZ = toInt(pointY * pitchSin + pointZ * pitchCos);

            // rotate about Y
            rotX = toInt(pointX * yawCos - rotZ * yawSin);
            depth = toInt(pointX * yawSin + rotZ * yawCos);

            // rotate about Z
            finalX = toInt(rotX * rollCos - rotY * rollSin);
            finalY = toInt(rotX * rollSin + rotY * rollCos);

            depth += scrollStep;

            // Perspective with a factor of 128. A point 50 units from the axis lands 50 pixels
            // from centre at depth 128, and 6400 / 1602 = 3 pixels at the far point.
            projX[frameIndex][lineIdx] = centerX + (finalX << (SHIFT_BITS + 1)) / depth;
            projY[frameIndex][lineIdx++] = centerY + (finalY << (SHIFT_BITS + 1)) / depth;
        }

        // Published after the loop, like the star count.
        frameCounts[frameIndex] = lineIdx;
    }

    public void drawText(Graphics g) {
        int lineIdx;
        int drawFrame = frameIndex;
        if (starX == null) {
            return;
        }

        // One colour is set for all strokes, so no per-line setColor is needed.
        g.setColor(LINE_COLOR);

        // Joins each point to the one before it, walking backwards; the loop stops at 1 because
        // index 0 is only ever an endpoint.
        for (lineIdx = frameCounts[drawFrame] - 1; lineIdx >= 1; lineIdx--) {
            // When the earlier point is a break, the extra decrement lands on the break and the
            // loop's own decrement passes it. For [p0, p1, break, p2, p3] this draws p3-p2 and
            // then p1-p0.
            if (projX[drawFrame][(lineIdx) - 1] == Integer.MAX_VALUE) {
                // skip break
                lineIdx--;
                continue;
            }

            g.drawLine(projX[drawFrame][lineIdx], projY[drawFrame][lineIdx], projX[drawFrame][(lineIdx) - 1], projY[drawFrame][(lineIdx) - 1]);
        }
    }

    /**
     * Also the release path for text mode; starZ and projDepth were never allocated here.
     */
    public void releaseText() {
        projX = null;
        projY = null;

        starX = null;
        starY = null;
        System.gc();
    }


    // fixed-point helpers
    public static int toInt(int val) {
        return (val) >> 10;
    }

    private static int toFixed(int val) {
        return val << 10;
    }

    /**
     * Clears the 10 fractional bits, rounding down: 0x5FF becomes 0x400 (1.999 -> 1.0).
     */
    public static int floorFixed(int val) {
        return val & ~0x3ff;
    }

    /**
     * The long product avoids int overflow before the rescale.
     */
    public static int mulFixed(int a, int b) {
        return (int) (((long) a * b) >> 10);
    }

    /**
     * Pre-shifting by 20 keeps precision: divFixed(toFixed(3), toFixed(2)) = (3072 << 20) / 2048
     * >> 10 = 1536, which is 1.5. A zero den throws ArithmeticException.
     */
    public static int divFixed(int num, int den) {
        return (int) ((((long) num << 20)) / den >> 10);
    }

    // random in half-open interval
    private static int randomInRange(int min, int max) {
        return min + Math.abs(rng.nextInt() % (max - min));
    }

    // trig lookups
    public static int sinValue(short angle) {
        return sineTable[angle & ANGLE_MASK];
    }

    /**
     * Reads a quarter turn (64 entries) ahead: angle 0 reads entry 64, giving 1024.
     */
    public static int cosValue(short angle) {
        return sineTable[(angle + ANGLE_QUARTER) & ANGLE_MASK];
    }

}
