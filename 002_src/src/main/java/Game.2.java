import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Main game canvas; extends the MIDP Canvas and runs the game loop.
 */
public final class Game extends Canvas implements Runnable {
    private static long startTime;
    private static byte[][] spriteData2;
    private static int[] cosTable;
    private static String[] labels3;
    private static int counter4;
    private static int baseIndex;
    private static int cacheNextSlot;
    private static short[] commandCodes;
    private static short[][] layerOffsets;
    private static byte lastEvent;
    private static String helpText;
    private static boolean paused;
    private static byte dialogType;
    private static int[] pendingOps;
    private static byte musicVolume;
    private static byte moveDelay;
    private static byte jumpDelay;
    private static long frameTime2;
    private static boolean hasFocus;
    private static boolean fadeActive;
    private static boolean gameOver;
    private static boolean eventBusy;
    private static boolean busy;
    private static Player[] musicPlayers;
    private static InputStream[] musicStreams;
    private static int[] channelBoards;
    private static int[] channelIds;
    private static int[] channelStart;
    private static byte[] activePlayerCounts;
    private static byte currentPlayerSlot;
    private static int currentFrame;
    private static String[] mediaTypes;
    private static int eventMask;
    private static boolean cursorVisible;
    private static boolean stopRequested;
    private static int pendingAction;
    private static int fadeStep;
    private static int fadeTarget;
    private static int fadeLevel;
    private static byte[] headerTemplate;
    private static byte[] pngFooter;
    public static int clipX;
    public static int clipY;
    private static int clipW;
    private static int clipH;
    private static long checksum;
    private static int[] flagTable;
    private static boolean cheatEnabled;
    private static int keyCount;
    private static final short[][] atan2Degrees;
    private static int activeCount;
    private static long elapsedTime2;
    private static int stateFlags;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean canOpenLink;
    private static long demoTimeLimit;
    private static long demoElapsed;
    private static int demoGameLimit;
    private static int camX;
    private static String getMapHeight;
    private static String menuTitle;
    private static String demoUrl;
    private static String aboutText;
    private static boolean optionOn;
    private static boolean aborted;
    private static boolean finished;
    private static boolean wasDrawn;
    private static boolean needRedraw;
    private static int lastPointerX;
    private static int lastPointerY;
    private static String languageCode;
    private static int localeIndex;
    private static int camY;
    private static byte lastKey;
    private static long playTime;
    private static Image backgroundImage;
    private static short lastKeyCode;
    private static final short[] easeTable;
    private static Image landscapeImage;
    private static boolean drawing2;
    private static int animationFrame;
    private static int[][][] levelTiles;
    private static boolean loading;
    private static long elapsedMs;
    public static int gameState;
    private static boolean pendingLoad;
    private static long lastTickTime;
    private static boolean dirty;
    private static boolean canContinue;
    private static byte currentLevel;
    private static boolean animated;
    private static boolean autoRepeat;
    private static String loadingText;
    private static String highScoreText;
    private static String label2;
    private static String appVersion;
    private static String headerText;
    private static String label6;
    private static String bonusText;
    private static int[] hudPositions;
    private static int hoverIndex2;
    private static int[] jumpOffsets;
    private static int[][] collisionBoxes;
    private static int savedWidth;
    private static int cacheInitialized;
    public static int prevState;
    private static boolean hasSave;
    private static boolean effectActive;
    private static short[] itemIds;
    private static short[] frameLengthTable;
    private static short[] defaultItem;
    private static int bonusCounter;
    private static boolean bonusEnabled;
    private static boolean dirty2;
    private static boolean ended;
    private static long frameStart;
    private static short[] armLengths;
    private static Sprite2[] sprites;
    private static byte animState;
    public static byte[] exits;
    private static byte[] edgeFlags;
    private static byte[] keyLatches;
    private static short flagBits;
    private static String scoreDigits;
    private static short phase;
    private static byte activeSlot;
    private static byte currentMode;
    private static boolean menuOpen;
    private static short[] baseCoords;
    private static short[] drawCoords;
    private static byte musicTrack;
    private static int centerX1;
    private static int centerX2;
    private static int bottomY;
    private static int marginBottom;
    private static int hideFlags;
    public static short iconSize;
    public static short labelSize;
    public static short hintSize;
    public static short bannerWidth;
    public static short bannerHeight;
    public static short titleSize;
    private static short[] enemyX;
    private static short[] enemySpawnTable;
    private static short[] bonusTable;
    private static short floorY;
    private static short gravityOffset;
    private static short[] attackOffsets;
    public static short[] fillColorR;
    public static short[] entryTable;
    public static short[] fillColorB;
    public static short[] strokeColorR;
    public static short[] strokeColorG;
    public static short[] strokeColorB;
    public static short[] boundsBig;
    public static short[] boundsLarge;
    public static short[] boundsTall;
    public static short[] boundsWide;
    public static short[] boundsSmall;
    public static short[] boundsMedium;
    public static short[] boundsExtra;
    private static short[] shadowBase;
    public static short[] shadowOffsets;
    public static short[] shadowSteps;
    public static short[] spacingTable;
    public static int[] configValues;
    public static int[] entryOffsets;
    public static int[] paletteC;
    public static byte[] archiveBytes;
    public static byte[] tileRemap;
    public static short[] hitboxRect1;
    public static short[] hitboxRect2;
    public static short[] hitboxRect3;
    public static short[] hitboxRect4;
    public static short[] hitboxRect5;
    public static short[] hitboxRect6;
    public static short[] hitboxRect7;
    private static short[] biomeTable;
    private static short[] spriteFrameB;
    private static short[] spriteFrameC;
    private static short[] spriteFrameD;
    private static short[] buildingTable;
    private static short[] roadTable;
    private static short[] valuesC;
    private static short[] spriteFrameG;
    public static byte[] brushIndex;
    private static short[] itemSlots;
    private static int frameCount;
    public static byte pointerMode;
    public static byte currentTileValue;
    private static short bonusTimer;
    private static byte bgMode;
    private static byte bonusFlag;
    private static byte bonusPhase;
    private static int bonusScore;
    private static int designWidth;

    static {
        // Five entries per box, with -1 last, matching the other hitbox and bounds arrays below.
        hitboxRect8 = new short[]{-14, -22, 26, 28, -1};
        // Groups of a count n followed by n pairs. The first value of each pair steps by 55. The
        // first group has 9 pairs from -220 to 220, the next 8 pairs from -193 to 192, then 7 and
        // 6 pairs. The last five groups hold the same 5 pairs.
        rowLayoutData = new short[]{9, -220, 4, -165, 4, -110, 3, -55, 2, 0, 1, 55, 2, 110, 0, 165, 0, 220, 0, 8, -193, 4, -138,
                4, -83, 3, -28, 2, 27, 2, 82, 0, 137, 0, 192, 0, 7, -165, 4, -110, 3, -55, 2, 0, 2, 55, 2, 110, 0, 165,
                0, 6, -138, 4, -83, 4, -28, 3, 27, 3, 82, 0, 137, 0, 5, -110, 4, -55, 4, 0, 3, 55, 0, 110, 0, 5, -110,
                4, -55, 4, 0, 3, 55, 0, 110, 0, 5, -110, 4, -55, 4, 0, 3, 55, 0, 110, 0, 5, -110, 4, -55, 4, 0, 3, 55,
                0, 110, 0, 5, -110, 4, -55, 4, 0, 3, 55, 0, 110, 0};
        short[] layoutTriples = {-130, 40, 0, -108, 38, 1, -60, 26, 0, -42, 42, 0, -5, 47, 1, 10, 34, 0, 45, 26, 1, -120, 30, 0,
                -80, 30, 0, -5, 40, 1, 20, 30, 0, 100, 38, 1, -20, 10, 0, 0, 8, 1, 38, 12, 0};
        short[] pathTriples = {0, 150, 1, 3, 230, 0, 3, 400, 0, -5, 420, 1, 1, 450, 0, 0, 150, 1, -5, 260, 0, -3, 380, 1, -5,
                413, 1, 1, 450, 1, -4, 480, 0};
        mapObjectsFile = "Maps_Objects_Datas.bin";
        slotIds = new short[20];
        slotTimes = new long[20];
        slotEntities = new Entity[20];
        // slotLimit is 10 and slotCapacity is one more, 11. Both stay below the 20 entries of
        // slotIds, slotTimes and slotEntities.
        slotLimit = 10;
        slotCapacity = 10 + 1;
        // Masks pair by index with menuKeyActions1, and each masks/actions pair in this block has
        // equal lengths. A mask can OR several key bits, e.g. 131076 = 131072 | 4, so either key
        // triggers the same action.
        menuKeyMasks1 = new int[]{131076, 262400, 20512, 8192, 2048, 1024, 0};
        menuKeyActions1 = new short[]{400, 403, 404, 405, 300, 301, 406};
        menuKeyMasks2 = new int[]{131076, 262400, 32784, 65600, 128, 2048, 4096};
        menuKeyActions2 = new short[]{108, 107, 105, 106, 110, 300, 113};
        menuKeyMasks3 = new int[]{131076, 262400, 32784, 65600, 16416, 1024, 4096, 8192};
        menuKeyActions3 = new short[]{1101, 1100, 1102, 1103, 1104, 1104, 113, 119};
        menuKeyMasks4 = new int[]{131076, 262400, 32784, 65600, 16416, 4096};
        menuKeyActions4 = new short[]{1302, 1303, 1300, 1301, 1304, 113};
        // The pair for this mask set has three entries. 4096 and 8192 match the trailing entries
        // of most play sets.
        menuKeyMasks5 = new int[]{16416, 4096, 8192};
        (new int[1])[0] = 20512;
        menuKeyActions5 = new short[]{111, 121, 123};
        currentKeyActions = null;
        pressedKeyMask = 0;
        heldKeyMask = 0;
        releasedKeyMask = 0;
        keyPressTime = 0L;
        // 16777215 is 0xFFFFFF.
        textColor = 16777215;
        // Twelve masks for twelve actions. Most play sets end with 8192 -> 119 and 4096 -> 113,
        // and many map 128 to 300.
        playKeyMasks1 = new int[]{131076, 2, 8, 32784, 65600, 128, 512, 16416, 1024, 2048, 8192, 4096};
        playKeyActions1 = new short[]{6, 4, 5, 1, 0, 300, 301, 21, 45, 47, 119, 113};
        playKeyMasks2 = new int[]{131076, 2, 8, 32784, 65600, 128, 16416, 8192, 4096};
        playKeyActions2 = new short[]{6, 4, 5, 11, 12, 300, 8, 119, 113};
        playKeyMasks3 = new int[]{131076, 2, 8, 32784, 65600, 262400, 128, 512, 8192, 4096};
        playKeyActions3 = new short[]{15, 17, 16, 14, 13, 18, 20, 19, 119, 113};
        playKeyMasks4 = new int[]{131076, 2, 8, 32784, 65600, 262400, 128, 8192, 4096};
        playKeyActions4 = new short[]{25, 30, 31, 24, 23, 28, 300, 119, 113};
        playKeyMasks5 = new int[]{128, 2, 32784, 8, 65600, 8192, 4096};
        playKeyActions5 = new short[]{300, 30, 30, 31, 31, 119, 113};
        playKeyMasks6 = new int[]{128, 8192, 4096};
        playKeyActions6 = new short[]{300, 119, 113};
        playKeyMasks7 = new int[]{128, 16416, 8192, 4096};
        playKeyActions7 = new short[]{300, 36, 119, 113};
        playKeyMasks8 = new int[]{128, 16416, 262400, 8192, 4096};
        playKeyActions8 = new short[]{300, 38, 41, 119, 113};
        playKeyMasks9 = new int[]{128, 16416, 8192, 4096};
        playKeyActions9 = new short[]{300, 39, 119, 113};
        playKeyMasks10 = new int[]{128, 16416, 8192, 4096};
        playKeyActions10 = new short[]{300, 42, 119, 113};
        playKeyMasks11 = new int[]{131076, 2, 8, 32784, 65600, 262400, 128, 512, 16416, 8192, 4096};
        playKeyActions11 = new short[]{15, 17, 16, 14, 13, 18, 20, 19, 44, 119, 113};
        playKeyMasks12 = new int[]{131076, 32784, 65600, 262400, 128, 8192, 4096};
        playKeyActions12 = new short[]{50, 52, 53, 51, 300, 119, 113};
        playKeyMasks13 = new int[]{16416, 128, 8192, 4096};
        playKeyActions13 = new short[]{21, 300, 119, 113};
        playKeyMasks14 = new int[]{16416, 128, 8192, 4096};
        playKeyActions14 = new short[]{21, 300, 119, 113};
        playKeyMasks15 = new int[]{32784, 65600, 16416, 128, 8192, 4096};
        playKeyActions15 = new short[]{61, 62, 60, 300, 119, 113};
        startupFlag = true;
        resumeFlag = false;
        // Quarter-wave cosine table scaled by 4096
        cosineTable = new short[]{4096, 4095, 4095, 4095, 4095, 4095, 4094, 4094, 4093, 4092, 4092, 4091, 4090, 4089, 4088,
                4087, 4086, 4084, 4083, 4081, 4080, 4078, 4077, 4075, 4073, 4071, 4069, 4067, 4065, 4063, 4060, 4058,
                4056, 4053, 4051, 4048, 4045, 4042, 4039, 4036, 4033, 4030, 4027, 4024, 4020, 4017, 4013, 4010, 4006,
                4002, 3998, 3995, 3991, 3986, 3982, 3978, 3974, 3969, 3965, 3961, 3956, 3951, 3947, 3942, 3937, 3932,
                3927, 3922, 3917, 3911, 3906, 3901, 3895, 3889, 3884, 3878, 3872, 3866, 3861, 3855, 3848, 3842, 3836,
                3830, 3823, 3817, 3810, 3804, 3797, 3791, 3784, 3777, 3770, 3763, 3756, 3749, 3741, 3734, 3727, 3719,
                3712, 3704, 3696, 3689, 3681, 3673, 3665, 3657, 3649, 3641, 3633, 3624, 3616, 3608, 3599, 3591, 3582,
                3573, 3564, 3556, 3547, 3538, 3529, 3520, 3510, 3501, 3492, 3483, 3473, 3464, 3454, 3444, 3435, 3425,
                3415, 3405, 3395, 3385, 3375, 3365, 3355, 3344, 3334, 3324, 3313, 3303, 3292, 3281, 3271, 3260, 3249,
                3238, 3227, 3216, 3205, 3194, 3183, 3171, 3160, 3149, 3137, 3126, 3114, 3102, 3091, 3079, 3067, 3055,
                3043, 3031, 3019, 3007, 2995, 2983, 2971, 2958, 2946, 2933, 2921, 2908, 2896, 2883, 2870, 2858, 2845,
                2832, 2819, 2806, 2793, 2780, 2767, 2754, 2740, 2727, 2714, 2700, 2687, 2673, 2660, 2646, 2632, 2619,
                2605, 2591, 2577, 2563, 2549, 2535, 2521, 2507, 2493, 2479, 2465, 2450, 2436, 2422, 2407, 2393, 2378,
                2363, 2349, 2334, 2319, 2305, 2290, 2275, 2260, 2245, 2230, 2215, 2200, 2185, 2170, 2155, 2140, 2124,
                2109, 2094, 2078, 2063, 2048, 2032, 2016, 2001, 1985, 1970, 1954, 1938, 1922, 1907, 1891, 1875, 1859,
                1843, 1827, 1811, 1795, 1779, 1763, 1747, 1731, 1714, 1698, 1682, 1665, 1649, 1633, 1616, 1600, 1583,
                1567, 1550, 1534, 1517, 1501, 1484, 1467, 1451, 1434, 1417, 1400, 1384, 1367, 1350, 1333, 1316, 1299,
                1282, 1265, 1248, 1231, 1214, 1197, 1180, 1163, 1146, 1129, 1111, 1094, 1077, 1060, 1042, 1025, 1008,
                990, 973, 956, 938, 921, 903, 886, 869, 851, 834, 816, 799, 781, 764, 746, 728, 711, 693, 676, 658, 640,
                623, 605, 587, 570, 552, 534, 516, 499, 481, 463, 445, 428, 410, 392, 374, 356, 339, 321, 303, 285, 267,
                250, 232, 214, 196, 178, 160, 142, 125, 107, 89, 71, 53, 35, 17, 0};
        // A permutation of 0 to 7: each value appears once.
        directionOrder = new int[]{0, 1, 2, 5, 3, 6, 4, 7};
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        designWidth = 320;
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        // Groups of four values: two signs, then a direction scaled by 1000. 707 and 707 give
        // length about 1000 (707² * 2 ≈ 1,000,000), and 447 and 894 likewise (200,000 + 800,000).
        directionVectors = new short[]{-1, -1, -707, -707, 1, -1, 707, -707, -1, -1, -447, -894, 1, -1, 447, -894};
        scratchPoint = new int[2];
        viewChanged = false;
        scrollLocked = false;
        routeData = null;
        // Groups of a count n followed by n triples. The counts are 8, 8, 6, 8, 11 and 10, so the
        // array holds 6 + 51 * 3 = 159 values. Changing a count without adding or removing its
        // triples shifts every later group.
        spawnLayouts = new short[]{8, -112, 176, 1800, -80, 240, 2000, 0, 304, 2000, -48, 352, 1750, 32, 384, 2000, -64, 432,
                1750, -96, 496, 1750, 0, 528, 1500, 8, -112, 192, 2000, -64, 256, 2000, -48, 352, 2000, -96, 432, 1750,
                -96, 496, 1750, -32, 496, 1500, 32, 496, 2000, 0, 448, 2000, 6, -64, 272, 1750, 0, 336, 1250, -48, 368,
                1250, 48, 384, 1500, -96, 432, 1750, 96, 448, 2000, 8, 0, 288, 1750, -48, 352, 1300, 0, 352, 1400, 48,
                352, 1800, -64, 400, 1400, 0, 400, 1400, 48, 400, 1400, 96, 448, 2000, 11, -64, 272, 1000, 48, 288,
                1000, 0, 320, 1000, -64, 352, 1000, 0, 352, 1000, 48, 368, 1000, 0, 384, 1000, -48, 400, 1000, -96, 432,
                1000, -96, 464, 1000, 96, 448, 1000, 10, -64, 272, 1000, 0, 288, 1000, 48, 352, 1000, -48, 352, 1000,
                48, 368, 1000, -48, 368, 1000, 48, 384, 1000, -48, 384, 1000, 48, 400, 1000, -48, 400, 1000};
        // Same layout as spawnLayouts: a group of 8 triples, then a group of 12.
        extraSpawnLayouts = new short[]{8, -160, 160, 1750, -128, 240, 1750, -64, 320, 2000, 48, 352, 1750, -48, 416, 1500, 32, 464,
                1500, 96, 528, 1700, 0, 640, 500, 12, -160, 192, 2000, 128, 224, 2500, -96, 304, 1500, 64, 336, 1500,
                -64, 368, 2000, 32, 400, 2000, -64, 464, 2500, 64, 496, 2000, -64, 560, 1000, -32, 608, 1000, 16, 608,
                2500, 0, 688, 2000};
        spawnActive = false;
        // Nine x, y pairs.
        spawnPoints = new int[]{-112, 464, -112, 400, -80, 320, -48, 512, 0, 448, 48, 512, 64, 320, 96, 464, 96, 400};
        // Seven x, y pairs.
        altSpawnPoints = new int[]{-64, 384, -48, 544, -32, 432, 0, 528, 32, 432, 48, 544, 64, 384};
        scratchPair = new int[2];
        pointerMode = 0;
        currentTileValue = 0;
        bonusTimer = 0;
        bgMode = 0;
        bonusFlag = 0;
        bonusPhase = 0;
        bonusScore = 0;
        countdownActive = false;
        countdownLength = 60;
        countdownShown = false;
        countdownTicks = 0;
        countdownStep = 0;
        entitiesEnabled = true;
        // Fixed pool of 500 entries; nothing grows it here.
        entityPool = new Entity[500];
        poolFull = false;
        selectedEntity = null;
        slotTypes = new byte[3];
        slotStates = new byte[3];
        slotCounts = new byte[3];
        choiceX = 0;
        choiceY = 0;
        choiceIndex = -1;
        choiceMade = false;
        choiceData = null;
        itemSlots = new short[22];
        frameCount = -1;
        brushIndex = new byte[]{-1, 16, 18, 0, 17, 0, -1, 0};
        biomeTable = new short[]{1, 0, 0, 0};
        spriteFrameB = new short[]{6, 5, 15, 0};
        spriteFrameC = new short[]{7, 5, 15, 0};
        spriteFrameD = new short[]{5, 0, 8, 0};
        buildingTable = new short[]{8, 5, 8, 0};
        roadTable = new short[]{9, 5, 8, 0};
        short[] spareFrame = {11, 12, 12, 0};
        valuesC = new short[]{10, 12, 12, 4};
        spriteFrameG = new short[]{12, 12, 0, 4};
        hitboxRect7 = new short[]{-25, -70, 50, 70, -1};
        hitboxRect6 = new short[]{-19, -62, 38, 62, -1};
        hitboxRect1 = new short[]{-16, -44, 32, 44, -1};
        hitboxRect2 = new short[]{-14, -56, 28, 48, -1};
        hitboxRect3 = new short[]{-15, -44, 30, 44, -1};
        hitboxRect4 = new short[]{-16, -56, 32, 52, -1};
        hitboxRect5 = new short[]{-1, -1, 2, 2, -1};
        tileRemap = new byte[]{-1, -1, 2, 16, 3, 19, 4, 14, 5, 17, 6, -1, 7, 18, -1, -1, 9, 20, -1, -1, 11, -1, 12, -1};
        // Six triples, each strictly decreasing, such as 32, 28, 20.
        spacingTable = new short[]{32, 28, 20, 24, 18, 10, 24, 20, 14, 50, 40, 30, 10, 4, 1, 70, 60, 50};
        configValues = new int[]{15596973, 10026237, 16250636, 10026237, 16777215, 15967035, 16711728, 16008191};
        entryOffsets = new int[]{7667456, 246271, 14915100, 16777215, 16777062, 15890711, 15794221, 13041875};
        paletteC = new int[]{620033, 199167, 16711680, 6684672, 16776960, 15225631, 13828096, 11534523};
        archiveBytes = new byte[]{1, -54, -10, -54, -10, 2, 40, -53, -40, -27};
        boundsExtra = new short[]{3, 193, 255, 8, 86, 115, 255, 0, 0};
        shadowBase = new short[]{237, 253, 173, 250, 240, 255, 247, 247, 12};
        // Each entry is shadowBase minus boundsExtra at the same index, narrowed to short. For
        // example 237 - 3 = 234, 253 - 193 = 60, and 173 - 255 = -82. Both source arrays must keep
        // at least nine entries.
        shadowOffsets = new short[]{(short) (shadowBase[0] - boundsExtra[0]), (short) (shadowBase[1] - boundsExtra[1]), (short) (shadowBase[2] - boundsExtra[2]),
                (short) (shadowBase[3] - boundsExtra[3]), (short) (shadowBase[4] - boundsExtra[4]), (short) (shadowBase[5] - boundsExtra[5]),
                (short) (shadowBase[6] - boundsExtra[6]), (short) (shadowBase[7] - boundsExtra[7]), (short) (shadowBase[8] - boundsExtra[8])};
        shadowSteps = new short[]{-72, -96, 144, 96};
        boundsSmall = new short[]{-9, -28, 24, 28, -1};
        boundsMedium = new short[]{-15, -28, 24, 28, -1};
        boundsLarge = new short[]{-32, -100, 64, 100, -1};
        boundsTall = new short[]{-40, -100, 80, 100, -1};
        boundsWide = new short[]{-12, -100, 24, 90, -1};
        boundsBig = new short[]{-22, -46, 44, 46, -1};
        // fillColorR, entryTable and fillColorB hold the same values as strokeColorR, strokeColorG
        // and strokeColorB. They are separate arrays, so editing one set leaves the other
        // unchanged.
        fillColorR = new short[]{205, 255, 255, 255};
        entryTable = new short[]{0, 74, 153, 205};
        fillColorB = new short[]{0, 0, 0, 0};
        strokeColorR = new short[]{205, 255, 255, 255};
        strokeColorG = new short[]{0, 74, 153, 205};
        strokeColorB = new short[]{0, 0, 0, 0};
        // Five triples whose first values are 0, 2, 1, 4 and 3.
        enemyX = new short[]{0, 30, 50, 2, 150, 100, 1, 270, 50, 4, 150, -40, 3, 150, -140};
        // Thirteen x, y pairs.
        enemySpawnTable = new short[]{-20, 50, 25, 30, 70, 50, 110, 90, 160, 70, 200, 100, 220, 65, 270, 55, 320, 50, 150, -150,
                150, -50, 130, -80, 180, -80};
        // Triples of an id and a point. The four points are the same as the last four pairs of
        // enemySpawnTable, in a different order.
        bonusTable = new short[]{27393, 130, -80, 27392, 150, -50, 27394, 180, -80, 27395, 150, -150};
        floorY = 30;
        gravityOffset = -130;
        attackOffsets = new short[]{-30, -30, 30, -30, 0, -50, 0, -30, 0, -30};
        iconSize = (short) (int) scaleValue(52.0);
        labelSize = (short) (int) scaleValue(44.0);
        hintSize = (short) (int) scaleValue(36.0);
        bannerWidth = (short) (int) scaleValue(180.0);
        bannerHeight = (short) (int) scaleValue(125.0);
        titleSize = (short) (int) scaleValue(80.0);
        baseCoords = new short[4];
        drawCoords = new short[4];
        musicTrack = 0;
        centerX1 = viewportWidth() / 3;
        centerX2 = 3 * viewportHeight() / 4;
        bottomY = 24;
        marginBottom = 0;
        hideFlags = -1;
        currentMode = -1;
        menuOpen = false;
        flagBits = 0;
        scoreDigits = "000";
        phase = 6;
        activeSlot = 0;
        animState = 3;
        // exits, edgeFlags and keyLatches each hold 14 entries. Keep them the same length.
        exits = new byte[]{14, 21, 22, 9, 2, 13, 11, 23, 24, 19, 0, 3, 7, 5};
        edgeFlags = new byte[]{0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1};
        keyLatches = new byte[]{16, 16, 16, 16, 16, 16, 16, 16, 16, 0, 0, 0, 0, 16};
        sprites = new Sprite2[12];
        spriteData2 = new byte[9][];
        cosTable = new int[9];
        labels3 = new String[9];
        counter4 = -1;
        baseIndex = 0;
        cacheNextSlot = 0;
        commandCodes = new short[18];
        layerOffsets = new short[5][];
        lastEvent = 0;
        helpText = "";
        paused = false;
        dialogType = 0;
        pendingOps = null;
        musicVolume = 40;
        moveDelay = 40;
        jumpDelay = 40;
        frameTime2 = System.currentTimeMillis();
        hasFocus = true;
        fadeActive = true;
        gameOver = false;
        eventBusy = false;
        busy = false;
        musicPlayers = new Player[2];
        musicStreams = new InputStream[2];
        channelBoards = new int[2];
        channelIds = new int[2];
        channelStart = new int[2];
        activePlayerCounts = new byte[3];
        currentPlayerSlot = -1;
        currentFrame = -1;
        // Index 0 is MIDI and indices 1 and 2 are WAV, while musicPlayers and musicStreams hold
        // only two slots.
        mediaTypes = new String[]{"audio/midi", "audio/x-wav", "audio/x-wav"};
        eventMask = -1;
        cursorVisible = false;
        stopRequested = false;
        pendingAction = -1;
        fadeStep = 0;
        fadeTarget = -1;
        fadeLevel = -1;
        // PNG signature and IHDR chunk start, width and height left zero
        headerTemplate = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0,
                0, 0};
        // PNG IEND chunk
        pngFooter = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        clipX = 0;
        clipY = 0;
        clipW = screenWidth;
        clipH = screenHeight;
        checksum = -1L;
        flagTable = null;
        cheatEnabled = true;
        keyCount = 0;
        // Key codes per key slot: digits, '#', '*', soft keys, fire and arrows
        atan2Degrees = new short[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5},
                {-3}, {-4}, {-1}, {-2}, new short[0]};
        activeCount = 0;
        elapsedTime2 = 0L;
        stateFlags = 1;
        // Assigned after the view, half and clip sizes above have already read screenWidth and
        // screenHeight, and before hudPositions reads screenWidth. Moving this line up or down
        // changes what those fields receive.
        screenWidth = 240;
        screenHeight = 320;
        canOpenLink = false;
        // 60000 ms is 60 seconds.
        demoTimeLimit = 60000L;
        demoElapsed = 0L;
        demoGameLimit = 1;
        camX = 0;
        getMapHeight = "";
        menuTitle = "";
        demoUrl = "";
        aboutText = "";
        optionOn = false;
        aborted = false;
        finished = false;
        wasDrawn = false;
        needRedraw = false;
        lastPointerX = -255;
        lastPointerY = -255;
        languageCode = "en";
        localeIndex = 0;
        camY = 0;
        lastKey = 0;
        playTime = 0L;
        backgroundImage = null;
        lastKeyCode = -1;
        // 46 entries falling from 1000 to 0, scaled by 1000. Index 30 holds 500.
        easeTable = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829,
                809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
                207, 173, 139, 104, 69, 34, 0};
        landscapeImage = null;
        drawing2 = false;
        animationFrame = 0;
        levelTiles = null;
        loading = false;
        elapsedMs = 0L;
        gameState = 25;
        pendingLoad = false;
        lastTickTime = 0L;
        dirty = false;
        new Random();
        canContinue = false;
        currentLevel = -1;
        animated = true;
        autoRepeat = false;
        loadingText = "";
        highScoreText = "";
        label2 = "";
        appVersion = "";
        headerText = "";
        label6 = "";
        bonusText = "";
        // Built after screenWidth is set to 240, so this array is {2, 120, 14, -240, 9, 120, 8,
        // -240}.
        hudPositions = new int[]{2, screenWidth / 2, 14, -screenWidth, 9, screenWidth / 2, 8, -screenWidth};
        hoverIndex2 = 0;
        jumpOffsets = new int[]{-2, 10};
        collisionBoxes = null;
        savedWidth = 0;
        cacheInitialized = 0;
        prevState = -1;
        hasSave = false;
        effectActive = false;
        itemIds = new short[]{16, -1, 11, 12, -1, 68, 67, 69, 23, 24, 59, 25, 26, -1, 13, -1, 11, 12, -1, 11, 12, -1, 16,
                -1, 16, -1, 73, 27, -1, 81, -1, 76, 77, -1, 28, -1, 33, 13, 73, 34, -1, 11, 12, -1, -1, 11, 12, -1, 12,
                11, -1, 32, -1, 95, 96, 97, -1, 99, 100, 101, -1, 102, 103, -1, 77, -1, 48, 43, 51, 36, 37, 38, 49, 46,
                53, 60, 47, 42, 61, 62, 50, 39, 40, 41, 52, -1, 66, -1};
        // frameLengthTable and defaultItem both hold 24 entries.
        frameLengthTable = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 2, 2, 2, 1, 0, 1};
        defaultItem = new short[]{-1, 13, -1, 25, 13, 13, 16, 16, 26, 80, 73, 27, 10, 13, 26, 30, 35, 24, -1, -1, -1, -1, 34,
                70};
        bonusCounter = 1;
        bonusEnabled = false;
        dirty2 = false;
        ended = false;
        frameStart = 0L;
        armLengths = new short[4];
    }
}
