/*
 * Holds the static state of a game canvas and draws text from a bitmap font. The static
 * initializer fills key-to-action tables, bounds, colour, timing and animation tables, and resets
 * game, sound, input and menu fields. readFontMetrics reads glyph metrics from a stream into
 * parallel arrays indexed by glyph slot. Composite glyphs point to a pair of part entries.
 * loadFontImage picks a cached font sheet or loads it into fontImage, and drawGlyph clips to one
 * glyph's rectangle and draws that sheet so only the glyph shows, recursing for composites.
 * Because readFontMetrics clears the image cache, the sheet is looked up again after the metrics
 * are replaced.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so all instances of this canvas share one set of tables,
 * counters and font data.
 */
public final class EventManager extends Canvas implements Runnable {
    /**
     * The glyph metric arrays run in parallel and are indexed by the slot that glyphIndex returns
     * for a character. Widths, heights and baselines are signed bytes, so a glyph can be at most
     * 127 pixels in either dimension. Source X and Y are read unsigned in drawGlyph, giving sheet
     * positions from 0 to 255.
     */
    private static byte[] glyphWidths;
    private static byte[] glyphHeights;
    private static byte[] glyphBaselines;
    private static byte[] glyphSourceX;
    private static byte[] glyphSourceY;
    /**
     * A value of -1 marks a plain glyph drawn straight from the sheet. Any other value is the
     * index of the first of two consecutive entries in partGlyphs, partOffsetsX and partOffsetsY.
     */
    private static short[] glyphParts;
    private static byte[] partGlyphs;
    private static byte[] partOffsetsX;
    private static byte[] partOffsetsY;
    /**
     * drawGlyph reads every glyph from this sheet, so the right image must be selected through
     * loadFontImage before any drawing.
     */
    private static Image fontImage;
    /**
     * This per-slot cache of loaded sheets is created lazily in loadFontImage and set back to null
     * at the end of readFontMetrics.
     */
    private static Image[] fontImages;
    private static byte[][] resourceData;
    private static int[] resourceSizes;
    private static String[] resourceNames;
    private static int currentResource;
    /**
     * The count includes two leading slots that readFontMetrics never fills. Its loop of plain
     * glyphs starts at index 2.
     */
    private static int glyphCount;
    /**
     * When false, the metrics stream carries no composite count and no composite records, and
     * compositeGlyphCount is set to 0.
     */
    private static boolean hasCompositeGlyphs;
    private static int compositeGlyphCount;
    private static int tickCount;
    private static int frameCount;
    private static short[] slotValues;
    private static short[][] shortTables;
    private static byte mode;
    private static boolean paused;
    private static byte state;
    private static int[] palette;
    private static byte musicVolume;
    private static byte soundVolume;
    private static boolean musicEnabled;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean soundPlaying;
    private static boolean soundLooping;
    private static int currentSound;
    private static boolean soundLoaded;
    private static String[] soundMimeTypes;
    private static int queuedSound;
    private static boolean soundPending;
    private static boolean soundStopRequested;
    private static int lastKey;
    private static int keyState;
    private static int pointerX;
    private static int pointerY;
    private static byte[] pngHeader;
    private static byte[] pngTrailer;
    private static short[][] layerData;
    public static int offsetX;
    public static int offsetY;
    private static int viewWidth;
    private static int viewHeight;
    private static long lastFrameTime;
    private static int[] rgbBuffer;
    private static boolean firstFrame;
    private static int keysPressed;
    private static final short[][] keyCodeMap;
    private static int keysHeld;
    private static long keyRepeatTime;
    private static int speedFactor;
    public static int screenWidth;
    public static int screenHeight;
    public static short currentScreen;
    private static byte fadeStep;
    private static long fadeStartTime;
    private static Image backBuffer;
    private static short pendingScreen;
    private static final short[] cosineTable;
    private static int[][][] animationData;
    private static boolean loading;
    private static long loadStartTime;
    public static int frameDelay;
    private static boolean running;
    private static long pauseTime;
    private static boolean interrupted;
    private static boolean shown;
    private static byte selectedLanguage;
    private static boolean firstRun;
    private static boolean needsRepaint;
    private static String titleText;
    private static String messageText;
    private static String leftSoftKeyText;
    private static String rightSoftKeyText;
    private static String statusText;
    private static String infoText;
    private static boolean scrolling;
    private static int scrollPosition;
    private static int[] scrollSteps;
    private static int[][] textLines;
    private static int menuIndex;
    private static int menuTop;
    public static int selectedItem;
    private static boolean menuActive;
    private static short[] itemFrames;
    private static short[] itemTypes;
    private static short[] itemLinks;
    private static int pageCount;
    private static boolean demoMode;
    private static boolean demoFinished;
    private static boolean demoStarted;
    private static long demoTime;
    private static Actor[] actors;
    private static byte[] animFrameIds;
    private static byte[] animFlags;
    private static byte[] animAnchors;
    private static short animTimer;
    private static byte animIndex;
    private static boolean animPlaying;
    private static short[] effectX;
    private static short[] effectY;
    private static byte effectCount;
    private static int effectLeft;
    private static int effectTop;
    private static int effectSize;
    private static int effectTarget;
    private static short indicatorX;
    private static short indicatorY;
    private static short counterX;
    private static short counterY;
    public static short[] playerBounds;
    public static short[] colorData;
    public static short[] emptyBounds;
    public static short[] frameDurations;
    public static int[] primaryColors;
    public static int[] highlightColors;
    public static int[] shadowColors;
    public static short[] smallBounds;
    public static short[] mediumBounds;
    public static short[] largeBounds;
    public static byte[] directionMap;
    private static short[] scoreTable;
    private static int scoreIndex;
    public static byte level;
    private static byte stage;
    private static short score;
    private static byte lives;
    private static byte bombs;
    private static byte continues;
    public static boolean bossActive;
    private static short timeLimit;
    private static boolean timeUp;
    private static byte difficulty;
    private static short bonus;
    public static boolean showHud;
    private static AnimatedSprite[] sprites;
    private static boolean spritesDirty;
    private static byte[] powerLevels;
    private static byte[] weaponLevels;
    private static byte[] shieldLevels;
    private static byte weaponIndex;
    private static byte lastWeapon;
    private static boolean soundSystemReady;
    private static SoundSystem soundSystem;
    private static int[] cursor;
    private static short[] pathData;
    private static boolean pathActive;
    public static boolean cheatsEnabled;
    public static long startTime;
    public static int[] drawOrder;
    public static int clipWidth;
    public static int clipHeight;
    private static boolean menuWraps;
    private static boolean keyLocked;
    /**
     * Each pair of key arrays maps bitmasks to action codes by position. Entry i of a mask array
     * goes with entry i of its action array, and every pair assigned to a field here has equal
     * lengths.
     */
    private static int[] standingKeyMasks;
    private static short[] standingKeyActions;
    private static int[] crouchingKeyMasks;
    private static short[] crouchingKeyActions;
    private static int[] jumpingKeyMasks;
    private static short[] jumpingKeyActions;
    private static int[] hurtKeyMasks;
    private static short[] hurtKeyActions;
    private static int[] shootingKeyMasks;
    private static short[] shootingKeyActions;
    private static int[] throwingKeyMasks;
    private static short[] throwingKeyActions;
    private static int[] ladderKeyMasks;
    private static short[] ladderKeyActions;
    private static int highlightColor;
    private static short[] activeKeyActions;
    private static byte activeKeyMode;
    private static int[] menuKeyMasks;
    private static short[] menuKeyActions;
    private static int[] mapKeyMasks;
    private static short[] mapKeyActions;
    private static int[] dialogKeyMasks;
    private static short[] dialogKeyActions;
    /**
     * These three event arrays share 20 slots addressed by eventHead and eventTail.
     */
    private static short[] eventIds;
    private static long[] eventTimes;
    private static AnimatedSprite[] eventSprites;
    private static int eventHead;
    private static int eventTail;
    private static String nnTag;
    public static short[] waveData;
    public static short[] hitBox;

    static {
        // Each bounds array here has the same shape: four values followed by a trailing -1.
        hitBox = new short[]{-10, -16, 19, 21, -1};
        waveData = new short[]{9, -146, 4, -110, 4, -73, 3, -36, 2, 0, 1, 36, 2, 73, 0, 110, 0, 146, 0, 8, -128, 4, -92, 4,
                -55, 3, -18, 2, 18, 2, 54, 0, 91, 0, 128, 0, 7, -110, 4, -73, 3, -36, 2, 0, 2, 36, 2, 73, 0, 110, 0, 6,
                -92, 4, -55, 4, -18, 3, 18, 3, 54, 0, 91, 0, 5, -73, 4, -36, 4, 0, 3, 36, 0, 73, 0, 5, -73, 4, -36, 4,
                0, 3, 36, 0, 73, 0, 5, -73, 4, -36, 4, 0, 3, 36, 0, 73, 0, 5, -73, 4, -36, 4, 0, 3, 36, 0, 73, 0, 5,
                -73, 4, -36, 4, 0, 3, 36, 0, 73, 0};
        short[] sceneryLayout = {-130, 40, 0, -108, 38, 1, -60, 26, 0, -42, 42, 0, -5, 47, 1, 10, 34, 0, 45, 26, 1, -120, 30, 0,
                -80, 30, 0, -5, 40, 1, 20, 30, 0, 100, 38, 1, -20, 10, 0, 0, 8, 1, 38, 12, 0};
        short[] sceneryTimeline = {0, 150, 1, 3, 230, 0, 3, 400, 0, -5, 420, 1, 1, 450, 0, 0, 150, 1, -5, 260, 0, -3, 380, 1, -5,
                413, 1, 1, 450, 1, -4, 480, 0};
        nnTag = "nn";
        eventIds = new short[20];
        eventTimes = new long[20];
        eventSprites = new AnimatedSprite[20];
        // The head and tail indices start one apart in the middle of the 20 event slots, not at
        // zero.
        eventHead = 10;
        eventTail = 10 + 1;
        // Menu masks and actions pair by index, seven entries each. The same pairing holds for the
        // map and dialog tables below.
        menuKeyMasks = new int[]{131076, 262400, 20512, 8192, 2048, 1024, 0};
        menuKeyActions = new short[]{400, 403, 404, 405, 300, 301, 406};
        mapKeyMasks = new int[]{131076, 262400, 32784, 65600, 128, 2048, 4096};
        mapKeyActions = new short[]{108, 107, 105, 106, 110, 300, 113};
        int[] vehicleKeyMasks = {131076, 262400, 32784, 65600, 16416, 1024, 4096, 8192};
        short[] vehicleKeyActions = {1101, 1100, 1102, 1103, 1104, 1104, 113, 119};
        int[] turretKeyMasks = {131076, 262400, 32784, 65600, 16416, 4096};
        short[] turretKeyActions = {1302, 1303, 1300, 1301, 1304, 113};
        dialogKeyMasks = new int[]{16416, 4096, 8192};
        (new int[1])[0] = 20512;
        dialogKeyActions = new short[]{111, 121, 123};
        activeKeyActions = null;
        activeKeyMode = 0;
        highlightColor = 16777215;
        // The standing tables have the most entries of the player key tables, twelve masks paired
        // with twelve actions.
        standingKeyMasks = new int[]{131076, 2, 8, 32784, 65600, 128, 512, 16416, 1024, 2048, 8192, 4096};
        standingKeyActions = new short[]{6, 4, 5, 1, 0, 300, 301, 21, 45, 47, 119, 113};
        crouchingKeyMasks = new int[]{131076, 2, 8, 32784, 65600, 128, 16416, 8192, 4096};
        crouchingKeyActions = new short[]{6, 4, 5, 11, 12, 300, 8, 119, 113};
        int[] ropeKeyMasks = {131076, 2, 8, 32784, 65600, 262400, 128, 512, 8192, 4096};
        short[] ropeKeyActions = {15, 17, 16, 14, 13, 18, 20, 19, 119, 113};
        int[] boatKeyMasks = {131076, 2, 8, 32784, 65600, 262400, 128, 8192, 4096};
        short[] boatKeyActions = {25, 30, 31, 24, 23, 28, 300, 119, 113};
        jumpingKeyMasks = new int[]{128, 2, 32784, 8, 65600, 8192, 4096};
        jumpingKeyActions = new short[]{300, 30, 30, 31, 31, 119, 113};
        hurtKeyMasks = new int[]{128, 8192, 4096};
        hurtKeyActions = new short[]{300, 119, 113};
        int[] grabKeyMasks = {128, 16416, 8192, 4096};
        short[] grabKeyActions = {300, 36, 119, 113};
        int[] carryKeyMasks = {128, 16416, 262400, 8192, 4096};
        short[] carryKeyActions = {300, 38, 41, 119, 113};
        shootingKeyMasks = new int[]{128, 16416, 8192, 4096};
        shootingKeyActions = new short[]{300, 39, 119, 113};
        throwingKeyMasks = new int[]{128, 16416, 8192, 4096};
        throwingKeyActions = new short[]{300, 42, 119, 113};
        ladderKeyMasks = new int[]{131076, 2, 8, 32784, 65600, 262400, 128, 512, 16416, 8192, 4096};
        ladderKeyActions = new short[]{15, 17, 16, 14, 13, 18, 20, 19, 44, 119, 113};
        int[] swimKeyMasks = {131076, 32784, 65600, 262400, 128, 8192, 4096};
        short[] swimKeyActions = {50, 52, 53, 51, 300, 119, 113};
        int[] dyingKeyMasks = {16416, 128, 8192, 4096};
        short[] dyingKeyActions = {21, 300, 119, 113};
        int[] deadKeyMasks = {16416, 128, 8192, 4096};
        short[] deadKeyActions = {21, 300, 119, 113};
        int[] cutsceneKeyMasks = {32784, 65600, 16416, 128, 8192, 4096};
        short[] cutsceneKeyActions = {61, 62, 60, 300, 119, 113};
        menuWraps = true;
        keyLocked = false;
        cheatsEnabled = false;
        startTime = 0L;
        drawOrder = new int[]{0, 1, 2, 5, 3, 6, 4, 7};
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        short[] diagonalVectors = {-1, -1, -707, -707, 1, -1, 707, -707, -1, -1, -447, -894, 1, -1, 447, -894};
        pathActive = false;
        pathData = null;
        short[] enemyWaves = {8, -84, 132, 1800, -60, 180, 2000, 0, 228, 2000, -36, 264, 1750, 24, 288, 2000, -48, 324, 1750,
                -72, 372, 1750, 0, 396, 1500, 8, -84, 144, 2000, -48, 192, 2000, -36, 264, 2000, -72, 324, 1750, -72,
                372, 1750, -24, 372, 1500, 24, 372, 2000, 0, 336, 2000, 6, -48, 204, 1750, 0, 252, 1250, -36, 276, 1250,
                36, 288, 1500, -72, 324, 1750, 72, 336, 2000, 8, 0, 216, 1750, -36, 264, 1300, 0, 264, 1400, 36, 264,
                1800, -48, 300, 1400, 0, 300, 1400, 36, 300, 1400, 72, 336, 2000, 11, -48, 204, 1000, 36, 216, 1000, 0,
                240, 1000, -48, 264, 1000, 0, 264, 1000, 36, 276, 1000, 0, 288, 1000, -36, 300, 1000, -72, 324, 1000,
                -72, 348, 1000, 72, 336, 1000, 10, -48, 204, 1000, 0, 216, 1000, 36, 264, 1000, -36, 264, 1000, 36, 276,
                1000, -36, 276, 1000, 36, 288, 1000, -36, 288, 1000, 36, 300, 1000, -36, 300, 1000};
        short[] bonusWaves = {8, -120, 120, 1750, -96, 180, 1750, -48, 240, 2000, 36, 264, 1750, -36, 312, 1500, 24, 348,
                1500, 72, 396, 1700, 0, 480, 500, 12, -120, 144, 2000, 96, 168, 2500, -72, 228, 1500, 48, 252, 1500,
                -48, 276, 2000, 24, 300, 2000, -48, 348, 2500, 48, 372, 2000, -48, 420, 1000, -24, 456, 1000, 12, 456,
                2500, 0, 516, 2000};
        int[] starPositions = {-84, 348, -84, 300, -60, 240, -36, 384, 0, 336, 36, 384, 48, 240, 72, 348, 72, 300};
        int[] coinPositions = {-48, 288, -36, 408, -24, 324, 0, 396, 24, 324, 36, 408, 48, 288};
        cursor = new int[2];
        level = 0;
        stage = 0;
        score = 0;
        lives = 0;
        bombs = 0;
        continues = 0;
        bossActive = false;
        timeLimit = 60;
        timeUp = false;
        difficulty = 0;
        bonus = 0;
        showHud = true;
        // Sprites live in a fixed array of 500 slots, so that is the most that can be held at
        // once.
        sprites = new AnimatedSprite[500];
        spritesDirty = false;
        powerLevels = new byte[3];
        weaponLevels = new byte[3];
        shieldLevels = new byte[3];
        weaponIndex = 0;
        lastWeapon = -1;
        soundSystemReady = false;
        soundSystem = null;
        scoreTable = new short[22];
        scoreIndex = -1;
        directionMap = new byte[]{-1, 16, 18, 0, 17, 0, -1, 0};
        largeBounds = new short[]{-18, -51, 36, 51, -1};
        smallBounds = new short[]{-12, -30, 24, 30, -1};
        mediumBounds = new short[]{-11, -41, 22, 35, -1};
        short[] crouchBounds = {-12, -32, 24, 32, -1};
        short[] jumpBounds = {-12, -41, 24, 38, -1};
        short[] pointBounds = {-1, -1, 2, 2, -1};
        frameDurations = new short[]{23, 21, 15, 18, 13, 7, 18, 15, 10, 37, 30, 22, 7, 3, 1, 47, 40, 33};
        primaryColors = new int[]{15596973, 10026237, 16250636, 10026237, 16777215, 15967035, 16711728, 16008191};
        highlightColors = new int[]{7667456, 246271, 14915100, 16777215, 16777062, 15890711, 15794221, 13041875};
        shadowColors = new int[]{620033, 199167, 16711680, 6684672, 16776960, 15225631, 13828096, 11534523};
        byte[] shakeOffsets = {1, -40, -7, -40, -7, 2, 29, -39, -36, -20};
        colorData = new short[]{3, 193, 255, 8, 86, 115, 255, 0, 0};
        short[] fadeColors = {237, 253, 173, 250, 240, 255, 247, 247, 12};
        emptyBounds = new short[0];
        short[] dialogBox = {-48, -64, 96, 64};
        playerBounds = new short[]{-16, -34, 32, 34, -1};
        short[] gradientRed = {205, 255, 255, 255};
        short[] gradientGreen = {0, 74, 153, 205};
        short[] gradientBlue = {0, 0, 0, 0};
        short[] fadeRed = {205, 255, 255, 255};
        short[] fadeGreen = {0, 74, 153, 205};
        short[] fadeBlue = {0, 0, 0, 0};
        indicatorX = (short) (screenWidth - 4);
        indicatorY = 4;
        counterX = (short) (screenWidth - 33);
        counterY = 4;
        effectX = new short[4];
        effectY = new short[4];
        effectCount = 0;
        effectLeft = getTickCounter() / 3;
        effectTop = 3 * getFrameCounter() / 4;
        effectSize = 16;
        effectTarget = -1;
        animIndex = -1;
        animPlaying = false;
        animTimer = 0;
        animFrameIds = new byte[]{14, 21, 22, 9, 2, 13, 11, 23, 24, 19, 0, 3, 7, 5};
        animFlags = new byte[]{0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1};
        animAnchors = new byte[]{16, 16, 16, 16, 16, 16, 16, 16, 16, 0, 0, 0, 0, 16};
        actors = new Actor[12];
        resourceData = new byte[7][];
        resourceSizes = new int[7];
        resourceNames = new String[7];
        currentResource = -1;
        tickCount = 0;
        frameCount = 0;
        slotValues = new short[18];
        shortTables = new short[5][];
        mode = 0;
        paused = false;
        state = 0;
        palette = null;
        musicVolume = 100;
        soundVolume = 100;
        musicEnabled = true;
        soundEnabled = true;
        vibrationEnabled = false;
        soundPlaying = false;
        soundLooping = false;
        currentSound = -1;
        soundLoaded = false;
        // These are the standard MIME types for MIDI and AAC audio, in that order.
        soundMimeTypes = new String[]{"audio/midi", "audio/aac"};
        queuedSound = -1;
        soundPending = false;
        soundStopRequested = false;
        lastKey = -1;
        keyState = 0;
        pointerX = -1;
        pointerY = -1;
        // PNG signature followed by the start of an IHDR chunk
        pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0,
                0, 0};
        // empty IEND chunk
        pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        offsetX = 0;
        offsetY = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        lastFrameTime = -1L;
        rgbBuffer = null;
        firstFrame = true;
        keysPressed = 0;
        // There is one row per logical key, and each row lists the device key codes that trigger
        // it. Rows 0 to 9 hold the Canvas numeric key codes 48 to 57, and rows 10 and 11 hold the
        // pound and star codes 35 and 42. One row groups three codes, and the last row is empty,
        // so it matches no key.
        keyCodeMap = new short[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7, -8, -11},
                {-5}, {-3}, {-4}, {-1}, {-2}, new short[0]};
        keysHeld = 0;
        keyRepeatTime = 0L;
        speedFactor = 1;
        screenWidth = 128;
        screenHeight = 160;
        fadeStep = 0;
        fadeStartTime = 0L;
        backBuffer = null;
        pendingScreen = -1;
        // cosine of 0..90 degrees in 2-degree steps, scaled by 1000
        cosineTable = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829,
                809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
                207, 173, 139, 104, 69, 34, 0};
        animationData = null;
        loading = false;
        loadStartTime = 0L;
        frameDelay = 25;
        running = false;
        pauseTime = 0L;
        interrupted = false;
        new Random();
        shown = false;
        selectedLanguage = -1;
        firstRun = true;
        needsRepaint = true;
        titleText = "";
        messageText = "";
        leftSoftKeyText = "";
        rightSoftKeyText = "";
        statusText = "";
        infoText = "";
        int[] scrollTracks = {2, screenWidth / 2, 14, -screenWidth, 9, screenWidth / 2, 8, -screenWidth};
        scrolling = false;
        scrollPosition = 0;
        scrollSteps = new int[]{-2, 10};
        textLines = null;
        menuIndex = 0;
        menuTop = 0;
        selectedItem = -1;
        menuActive = false;
        itemFrames = new short[]{16, -1, 11, 12, -1, 21, 22, 37, 23, 24, -1, 13, 16, -1, 11, 12, -1, 11, 12, -1, 16, -1, 16,
                -1, 39, 25, -1, 71, -1, 42, 43, -1, 26, -1, 30, 52, 54, 53, 83, 84, 77, 78, 20, 13, 39, 31, -1, 11, 12,
                -1, -1, 11, 12, -1, 11, 12, -1, 29, -1, 55, -1, 89, 90, 91, -1, 92, 93, -1, 43, -1, 33, 34, 35, 36, -1};
        itemTypes = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 2, 2, 2, 1, 0};
        itemLinks = new short[]{-1, 13, -1, 23, 13, 13, 16, 16, 24, 70, 39, 25, 10, 13, 24, 28, 32, 22, -1, -1, -1, -1, 31};
        pageCount = 1;
        demoMode = false;
        demoFinished = false;
        demoStarted = false;
        demoTime = 0L;
    }

    /**
     * Makes fontImage point at the sheet for a slot, loading the resource named after imageId only
     * when that slot holds no image yet. Later calls with the same slot reuse the cached image and
     * ignore imageId.
     */
    private static void loadFontImage(int imageId, int slot) {
        // The cache is created with a single entry, so only slot 0 is in range. Any other slot
        // throws ArrayIndexOutOfBoundsException at the check below.
        if (fontImages == null) {
            int cacheIndex = 0;
            fontImages = new Image[1];
        }
        // On a cache hit fontImage is switched to the stored sheet and nothing is read from
        // resources.
        if (fontImages[slot] != null) {
            fontImage = fontImages[slot];
            return;
        }
        // The resource name is built as "b" followed by the id and ".png", taken from the root of
        // the resource path. For example, imageId 3 loads "/b3.png".
        String fileName = new StringBuffer().append("b").append(imageId).append(".png").toString();
        try {
            fontImage = Image.createImage(new StringBuffer().append("/").append(fileName).toString());
        } catch (Exception e) {}
        // The slot is filled even after a failed load, so later calls for the same slot return
        // that value without trying the resource again.
        fontImages[slot] = fontImage;
    }

    /**
     * Reads the font metrics block: a glyph count, an optional composite count, one record per
     * plain glyph and then one record per composite glyph. A read error ends parsing quietly, and
     * the tables keep whatever was written up to that point.
     */
    private static void readFontMetrics(DataInputStream stream) {
        short partIndex = 0;
        try {
            // The stored count excludes the two reserved slots. A stored value of 60 gives
            // glyphCount 62, and the loop below reads 60 records into slots 2 to 61.
            glyphCount = stream.readShort() + 2;
            // The composite count is only present in the stream when hasCompositeGlyphs is set, so
            // the flag must match the data or every later field is misread.
            compositeGlyphCount = hasCompositeGlyphs ? (int) stream.readShort() : 0;
            // The table reset runs after both counts are known and before any entry is written.
            resetGlyphTables(false);
            // Slots 0 and 1 are skipped here. Their metrics are not read from this stream.
            for (int index = 2; index < glyphCount; index++) {
                // A plain glyph record is a character followed by width, height, source X, source
                // Y and baseline bytes, in that order. The character is turned into a table slot
                // first, so records may come in any order.
                int glyph = glyphIndex(stream.readChar());
                glyphWidths[glyph] = stream.readByte();
                glyphHeights[glyph] = stream.readByte();
                glyphSourceX[glyph] = stream.readByte();
                glyphSourceY[glyph] = stream.readByte();
                glyphBaselines[glyph] = stream.readByte();
                // Each plain glyph is marked with -1 so drawGlyph draws it straight from the sheet
                // and does not treat it as a composite.
                glyphParts[glyph] = -1;
            }
            // composite glyphs are built from two other glyphs
            for (int index = 0; index < compositeGlyphCount; index++) {
                // A composite record has no source position. It carries width, height and
                // baseline, then two part records.
                int glyph = glyphIndex(stream.readChar());
                glyphWidths[glyph] = stream.readByte();
                glyphHeights[glyph] = stream.readByte();
                glyphBaselines[glyph] = stream.readByte();
                glyphParts[glyph] = partIndex;
                // Each composite uses two consecutive part slots. partIndex grows by two per
                // composite, so composite k owns parts 2k and 2k+1.
                for (int part = 0; part < 2; part++) {
                    // The part character is wrapped in a one-character string and converted to its
                    // glyph slot, and only the first index of the result is used.
                    partGlyphs[partIndex] = toGlyphIndices(new StringBuffer().append("").append(stream.readChar()).toString())[0];
                    partOffsetsX[partIndex] = stream.readByte();
                    partOffsetsY[partIndex] = stream.readByte();
                    partIndex++;
                }
            }
        } catch (Exception e) {}
        // Clearing the cache makes the next loadFontImage allocate a fresh array and look the
        // sheet up again, so a sheet cached under old metrics is not reused.
        fontImages = null;
    }

    /**
     * Draws one glyph with its baseline at y and its left edge at x. A composite glyph draws its
     * two parts through recursive calls, so parts may themselves be composites.
     */
    private static void drawGlyph(Graphics graphics, int glyph, int x, int y) {
        if (glyphParts[glyph] != -1) {
            int part = glyphParts[glyph];
            int firstOffset;
            byte secondOffset;
            // When the second part's X offset is negative, the first part moves right by that
            // amount, the second sits at x, and the first part's own X offset is ignored. For
            // example, offsets 3 and -2 put the first part at x+2 and the second at x. Otherwise
            // each part uses its own offset. Y offsets are always taken as stored.
            if (partOffsetsX[part + 1] < 0) {
                firstOffset = -partOffsetsX[part + 1];
                secondOffset = 0;
            } else {
                firstOffset = partOffsetsX[part];
                secondOffset = partOffsetsX[part + 1];
            }
            byte secondX = secondOffset;
            // The first part is drawn before part is advanced, so the second call reads the second
            // entry's glyph and Y offset.
            drawGlyph(graphics, partGlyphs[part], x + firstOffset, y + partOffsetsY[part]);
            part++;
            drawGlyph(graphics, partGlyphs[part], x + secondX, y + partOffsetsY[part]);
            return;
        }
        int left = x;
        // The baseline byte is subtracted from y, so the glyph's top edge sits that many pixels
        // above the baseline position the caller passes.
        int top = y - glyphBaselines[glyph];
        byte width = glyphWidths[glyph];
        byte height = glyphHeights[glyph];
        // Masking with 0xff reads the signed source bytes as 0 to 255. A stored byte of -56
        // becomes sheet position 200.
        int sourceX = glyphSourceX[glyph] & 0xff;
        int sourceY = glyphSourceY[glyph] & 0xff;
        // Glyphs entirely off the screen area, or with zero width or height, draw nothing. The
        // test uses screenWidth and screenHeight, not the view size. A glyph that is only partly
        // visible is still drawn.
        if (left <= screenWidth && top <= screenHeight && left + width >= 0 && top + height >= 0 && width != 0 && height != 0) {
            // The clip is set to the glyph's rectangle, and the whole sheet is drawn shifted by
            // the glyph's source position so only that region appears. Anchor 20 is Graphics.TOP |
            // Graphics.LEFT. The clip stays set to this rectangle when the method returns.
            graphics.setClip(left, top, width, height);
            graphics.drawImage(fontImage, left - sourceX, top - sourceY, 20);
            return;
        }
    }
}
