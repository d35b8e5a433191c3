/*
 * Declares the shared static state of a final LCDUI Canvas that also implements Runnable. The
 * state covers level and tile bytes, images and text buffers, sound and input, map and camera
 * values, player, enemy, traffic and particle data, menus and race timing. Every field is static,
 * so all instances and callers share one copy. Each field starts at its Java default of null, zero
 * or false, except cornerOffsets, which gets five values when the class is initialized. Public
 * fields can be written from any class, and arrays left null must be assigned before any element
 * is read.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Being final, no class can extend it. As a Canvas it is an LCDUI screen drawn through the
 * platform's paint callbacks. As a Runnable an instance can be passed to a Thread, which matches
 * the type of the gameThread field.
 */
public final class EventManager extends Canvas implements Runnable {
	/**
	 * Raw byte buffers start null. A Java byte holds -128..127, so an entry meant as unsigned
	 * needs masking: (b & 0xFF) turns a stored -1 into 255.
	 */
	private static byte[] levelBytes;
	private static byte[] tileBytes;
	private static byte[] mapBytes;
	private static byte[] layerBytes;
	private static byte[] flagBytes;
	/**
	 * Short entries cap at 32767, so casting 40000 in stores 40000 - 65536 = -25536.
	 */
	private static short[] tileIndices;
	private static byte[] collisionBytes;
	private static byte[] propertyBytes;
	private static byte[] attributeBytes;
	/**
	 * bufferWidth and bufferHeight are separate ints. They do not change by themselves when
	 * bufferImage is reassigned, so all three must be set together.
	 */
	private static Image bufferImage;
	private static int bufferWidth;
	private static int bufferHeight;
	private static Image[] images;
	/**
	 * A jagged array whose rows can each have a different length. resourceOffsets is a separate
	 * int array that is sized and assigned on its own.
	 */
	private static byte[][] resourceData;
	private static int[] resourceOffsets;
	private static String[] texts;
	/**
	 * textLength is kept apart from textChars, so it can be smaller than textChars.length. The
	 * array length alone does not tell how many chars are in use.
	 */
	private static char[] textChars;
	private static int textLength;
	private static int textWidth;
	private static int textHeight;
	private static boolean textDirty;
	private static int lineCount;
	private static int lineOffset;
	private static byte fontStyle;
	private static int fontHeight;
	private static byte[][] spriteData;
	private static short[] spriteFrames;
	private static int spriteCount;
	private static byte[][] animationData;
	private static byte animationState;
	private static short[] animationFrames;
	private static short[][] frameRects;
	private static byte frameStep;
	private static byte[][] moduleData;
	private static int[] palette;
	private static boolean paused;
	private static boolean running;
	/**
	 * State codes are bytes, so a value such as 200 wraps to 200 - 256 = -56 when stored.
	 * Comparing it with the int 200 then widens the byte back to -56, and the test fails.
	 */
	private static byte gameState;
	private static int[] stateParams;
	private static byte nextState;
	private static byte previousState;
	/**
	 * stateChanged starts false, and it is only a flag beside nextState and previousState; setting
	 * either byte does not set it.
	 */
	private static boolean stateChanged;
	private static boolean initialized;
	private static boolean loading;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static int volume;
	/**
	 * Starts null. An MMAPI Player holds device audio resources until close() is called on it, and
	 * replacing this reference does not call close() on the old one.
	 */
	private static Player player;
	private static InputStream soundStream;
	private static int currentSound;
	private static boolean soundLooping;
	private static int soundDelay;
	private static long soundStartTime;
	private static String[] soundFiles;
	/**
	 * An int has 32 bits, so if used as a bit set it can track at most 32 keys at once.
	 */
	private static int keyStates;
	private static int keyPressed;
	/**
	 * Starts null. It only keeps a reference; the thread runs only after start() is called on it.
	 */
	private static Thread gameThread;
	private static Options options;
	private static boolean keyRepeat;
	private static boolean keyLocked;
	private static boolean touchEnabled;
	private static int pointerX;
	private static int pointerY;
	private static int pointerStartX;
	private static int pointerStartY;
	private static byte[][] mapLayers;
	private static byte[][][] levelLayers;
	/**
	 * Per-map sizes stored as bytes go negative past 127. For example, a width of 130 is read back
	 * as -126 unless masked with 0xFF.
	 */
	private static byte[] mapWidths;
	private static byte[] mapHeights;
	/**
	 * mapWidth, mapHeight and mapSize are independent ints, and setting one does not update the
	 * others.
	 */
	private static int mapWidth;
	private static int mapHeight;
	private static int mapSize;
	private static byte[] tileTypes;
	private static byte[] tileFlags;
	private static int cameraX;
	private static int cameraY;
	private static int cameraSpeed;
	private static long frameStartTime;
	private static int frameCount;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int scrollX;
	private static int scrollY;
	private static short[][] objectTable;
	private static Image[] tileImages;
	private static short[][] objectParams;
	private static short objectCount;
	private static short[] objectIds;
	/**
	 * Public shorts, so any class can write them. Their range is -32768..32767, and a position of
	 * 33000 cast in becomes -32536.
	 */
	public static short playerX;
	public static short playerY;
	/**
	 * Speeds and sizes are public ints, so any class can change them directly, unlike the private
	 * fields around them.
	 */
	public static int playerSpeedX;
	public static int playerSpeedY;
	public static int playerWidth;
	public static int playerHeight;
	private static int playerFrame;
	private static int playerDirection;
	private static long lastUpdateTime;
	private static int[] scores;
	private static int score;
	private static int highScore;
	private static boolean newHighScore;
	/**
	 * timers holds longs, which can store millisecond values of the size returned by
	 * System.currentTimeMillis without overflow.
	 */
	private static long[] timers;
	private static int[] counters;
	private static int lives;
	private static byte level;
	private static int levelTime;
	/**
	 * Not final, so it starts null and can be assigned, or later pointed at another array; its
	 * rows and entries can be changed too.
	 */
	private static short[][] levelTable;
	private static int[] levelGoals;
	private static int bonus;
	private static int combo;
	/**
	 * A static reference of the class's own type, null until assigned. Reading members through it
	 * earlier throws NullPointerException.
	 */
	private static EventManager instance;
	private static long pauseTime;
	private static long resumeTime;
	private static int sleepTime;
	/**
	 * Null until a Random is created. Calling nextInt on it before that throws
	 * NullPointerException.
	 */
	private static Random random;
	/**
	 * Public ints that start at 0 and can be set from any class. An int division by either before
	 * assignment throws ArithmeticException.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static short keyCode;
	private static boolean menuOpen;
	private static byte menuIndex;
	private static GameFont gameFont;
	private static long menuTime;
	private static Image menuImage;
	private static short menuScroll;
	private static int menuItemCount;
	/**
	 * Not final, like levelTable: both the reference and its entries can be changed.
	 */
	private static short[] menuItems;
	private static int[] menuOffsets;
	private static Crashmi midlet;
	private static boolean exitRequested;
	private static int[][][] animationTables;
	private static boolean animationPaused;
	private static long animationTime;
	/**
	 * collisionCount is a separate public int, not collisionBoxes.length. Both can be changed from
	 * any class, so indexing by the count relies on callers keeping it within the array.
	 */
	public static short[][] collisionBoxes;
	public static int collisionCount;
	private static boolean collided;
	private static long collisionTime;
	private static boolean invincible;
	private static int invincibleFrames;
	private static boolean blinking;
	private static boolean visible;
	private static byte blinkCounter;
	/**
	 * Public byte, writable from any class, with range -128..127.
	 */
	public static byte difficulty;
	private static boolean tutorialShown;
	private static boolean tutorialActive;
	private static String title;
	private static String subtitle;
	private static String message;
	private static String hint;
	private static String leftSoftKeyLabel;
	private static String rightSoftKeyLabel;
	private static GameSprite cursorSprite;
	private static long cursorTime;
	private static boolean cursorVisible;
	private static int cursorIndex;
	private static int[] cursorPositions;
	private static int[][] grid;
	private static int gridColumns;
	private static int gridRows;
	private static boolean gridDirty;
	public static int selectedItem;
	private static byte selectionState;
	private static int[] itemCounts;
	private static int[] itemPrices;
	private static byte shopPage;
	private static byte shopCursor;
	private static boolean shopOpen;
	private static boolean purchaseDone;
	private static boolean confirmOpen;
	private static int money;
	private static int displayedMoney;
	private static short[] itemIcons;
	private static short[] itemNames;
	private static short[] itemDescriptions;
	private static int popupX;
	private static int popupY;
	private static int popupWidth;
	private static int popupHeight;
	private static int[] popupColors;
	private static Image[] iconImages;
	private static Image[] digitImages;
	private static Image backgroundImage;
	private static Image logoImage;
	private static Image frameImage;
	private static Image arrowImage;
	private static Image buttonImage;
	private static Image barImage;
	private static Image panelImage;
	private static Image cursorImage;
	private static Image titleImage;
	private static byte arrowFrame;
	private static byte buttonFrame;
	private static Image splashImage;
	private static short panelX;
	private static short panelY;
	private static short panelWidth;
	private static short panelHeight;
	private static short barX;
	private static short barY;
	private static short barWidth;
	private static short barHeight;
	private static short barValue;
	private static byte[] barColors;
	private static short titleX;
	private static short titleY;
	private static Image loadingImage;
	private static byte loadingStep;
	private static Image effectImage;
	private static int effectX;
	private static int effectY;
	private static int effectFrame;
	private static int effectDuration;
	private static int effectType;
	private static int[] effectParams;
	private static int shakeAmount;
	private static short shakeX;
	private static short shakeY;
	private static short targetX;
	private static short targetY;
	private static short startX;
	private static short startY;
	private static int distance;
	private static int angle;
	private static boolean moving;
	private static int moveStep;
	private static int moveSteps;
	private static int moveDelay;
	private static int jumpHeight;
	private static int jumpSpeed;
	private static int gravity;
	private static int fallSpeed;
	private static boolean jumping;
	private static boolean falling;
	private static boolean landed;
	private static boolean crashed;
	private static boolean finished;
	private static short crashX;
	private static int crashTimer;
	private static short crashY;
	private static int crashFrame;
	private static boolean slowMotion;
	private static long slowMotionTime;
	private static GameSprite[] sprites;
	private static byte[] spriteTypes;
	private static byte[] spriteStates;
	private static byte[] spriteFrameIndices;
	private static Image shadowImage;
	private static Image highlightImage;
	private static short highlightAlpha;
	private static String playerName;
	private static int nameCursor;
	private static Image[] fontImages;
	private static int[] charWidths;
	private static byte charSpacing;
	private static byte[] charMap;
	private static short[] charOffsets;
	private static byte[] lineBreaks;
	private static byte lineSpacing;
	private static byte textAlign;
	private static short textX;
	private static short textY;
	private static byte textColor;
	private static int textScroll;
	private static int textScrollMax;
	private static short dialogId;
	private static short[] dialogTexts;
	private static short[] dialogSpeakers;
	private static short[] dialogPortraits;
	private static short[] dialogChoices;
	private static short[] dialogResults;
	private static short[] dialogFlags;
	private static byte dialogLine;
	private static byte dialogChoice;
	private static boolean dialogActive;
	private static byte dialogSpeed;
	private static boolean dialogSkip;
	private static short[] questIds;
	private static short[] questStates;
	private static Entity playerEntity;
	private static byte playerState;
	private static int playerTimer;
	private static short playerHealth;
	private static short playerMaxHealth;
	private static short playerEnergy;
	private static short playerMaxEnergy;
	private static short playerAttack;
	private static short playerDefense;
	private static short playerExperience;
	public static short playerLevel;
	private static short nextLevelExperience;
	private static short skillPoints;
	private static int statsX;
	private static int statsY;
	private static int statsPage;
	/**
	 * Car stats are public shorts, writable from any class and capped at 32767.
	 */
	public static short carSpeed;
	public static short carHandling;
	public static short carArmor;
	private static short upgradeLevel;
	private static short upgradeCost;
	private static int upgradeIndex;
	private static int upgradeCount;
	private static int upgradeTimer;
	private static short fuel;
	private static short maxFuel;
	private static short damage;
	private static short maxDamage;
	/**
	 * Each enemy array is its own public reference, and nothing in these declarations ties their
	 * lengths together. If one is shorter, an index the others accept throws
	 * ArrayIndexOutOfBoundsException on it.
	 */
	public static short[] enemyX;
	public static short[] enemyY;
	public static short[] enemySpeedX;
	public static short[] enemySpeedY;
	public static int[] enemyTypes;
	public static int[] enemyStates;
	public static int[] enemyTimers;
	public static short[] enemyHealth;
	public static short[] enemyWidths;
	public static short[] enemyHeights;
	public static byte[] enemyFlags;
	private static short[] enemySpawnTable;
	/**
	 * enemyCount is kept apart from the enemy arrays' lengths and is private, while the arrays are
	 * public.
	 */
	private static int enemyCount;
	private static boolean enemiesActive;
	private static boolean bossActive;
	private static byte bossPhase;
	private static boolean bossDefeated;
	private static boolean warningShown;
	private static boolean levelComplete;
	private static boolean gameOver;
	private static int resultTimer;
	private static int resultStep;
	private static short resultScore;
	private static short resultBonus;
	private static short resultTime;
	private static short resultKills;
	private static short resultDamage;
	private static short resultTotal;
	private static int resultX;
	private static int resultY;
	private static Effect currentEffect;
	/**
	 * gameMode, like the other public bytes below, is writable from any class, and values past 127
	 * wrap negative.
	 */
	public static byte gameMode;
	private static byte modeSelection;
	private static short modeTimer;
	private static byte weaponType;
	private static byte weaponLevel;
	private static byte weaponAmmo;
	/**
	 * Public boolean starting false, so demo mode is off until some class sets it.
	 */
	public static boolean demoMode;
	private static short demoTimer;
	private static boolean demoFinished;
	private static byte trackIndex;
	private static short trackLength;
	public static boolean trackUnlocked;
	private static Entity[] entities;
	private static boolean entitiesDirty;
	private static short[] entityOrder;
	private static byte entityLimit;
	/**
	 * language is a public byte; languageSelected is a separate private flag, and setting one does
	 * not change the other.
	 */
	public static byte language;
	private static boolean languageSelected;
	private static byte optionIndex;
	private static boolean optionsChanged;
	private static boolean saveRequested;
	private static byte[] saveData;
	private static byte[] settingsData;
	private static byte[] unlockData;
	private static byte unlockedLevels;
	private static byte unlockedCars;
	private static boolean saveLoaded;
	private static Hud hud;
	private static int hudX;
	private static int hudY;
	private static int hudWidth;
	private static int hudHeight;
	private static int speedometerX;
	private static int speedometerY;
	private static int needleAngle;
	private static int needleTarget;
	private static int gaugeX;
	private static int gaugeY;
	private static int gaugeValue;
	private static int lapCount;
	private static int lapTotal;
	private static int lapTime;
	private static int bestLapTime;
	private static int raceTime;
	private static int racePosition;
	private static int racerCount;
	private static int countdown;
	private static int countdownTimer;
	private static int[] lapTimes;
	private static int minimapX;
	private static int minimapY;
	private static int minimapWidth;
	private static int minimapHeight;
	private static int minimapScale;
	private static boolean minimapVisible;
	private static short[] minimapPoints;
	private static boolean replayActive;
	/**
	 * The replay fields are all public. replayLength and replayPosition are plain ints set
	 * independently of replayData's length, so each caller must keep them consistent.
	 */
	public static boolean replayRecording;
	/**
	 * Held as a long, so a millisecond timestamp fits without truncation; an int would overflow
	 * past 2147483647.
	 */
	public static long replayStartTime;
	public static int[] replayData;
	public static int replayLength;
	public static int replayPosition;
	private static boolean particlesEnabled;
	private static boolean particlesActive;
	/**
	 * Particle X and Y positions are ints, while lifetimes and colors are shorts. Each array is
	 * assigned on its own and starts null, so reading any entry before assignment throws
	 * NullPointerException.
	 */
	private static int[] particlePositionsX;
	private static short[] particleLifetimes;
	private static int[] particlePositionsY;
	private static short[] particleColors;
	/**
	 * Smoke arrays follow the particle layout, with int positions and short lifetimes and sizes,
	 * each a separate reference.
	 */
	private static int[] smokePositionsX;
	private static short[] smokeLifetimes;
	private static int[] smokePositionsY;
	private static short[] smokeSizes;
	/**
	 * Spark arrays follow the same layout, with int positions and short lifetimes and colors.
	 */
	private static int[] sparkPositionsX;
	private static short[] sparkLifetimes;
	private static int[] sparkPositionsY;
	private static short[] sparkColors;
	/**
	 * debrisPositions is one int array, unlike the X and Y pairs used for particles, smoke and
	 * sparks above.
	 */
	private static int[] debrisPositions;
	private static short[] debrisLifetimes;
	private static Entity targetEntity;
	private static Entity[] obstacles;
	private static Entity nearestObstacle;
	private static int obstacleCount;
	private static int obstacleTimer;
	private static Image[] obstacleImages;
	private static int[] pickupTypes;
	private static boolean[] pickupCollected;
	private static int pickupCount;
	private static short[] pickupPositions;
	private static int pickupTimer;
	private static int pickupValue;
	private static byte pickupFrame;
	/**
	 * Traffic uses int X and speeds but short Y, lanes and states. Each array is a separate
	 * reference, and trafficCount and trafficLimit are separate ints.
	 */
	private static int[] trafficX;
	private static short[] trafficY;
	private static int[] trafficSpeeds;
	private static short[] trafficLanes;
	private static int[] trafficTypes;
	private static short[] trafficStates;
	private static short[] laneOffsets;
	/**
	 * Event times are longs, matching lastSpawnTime and spawnInterval, so differences between
	 * millisecond timestamps do not overflow.
	 */
	private static long[] eventTimes;
	private static Entity[] trafficEntities;
	private static int trafficCount;
	private static int trafficLimit;
	private static long lastSpawnTime;
	private static long spawnInterval;
	private static String statusText;
	/**
	 * Public short arrays that start null until some class assigns them.
	 */
	public static short[] cornerOffsetsX;
	public static short[] cornerOffsetsY;
	/**
	 * The initializer runs once, when the class is initialized. The field is public and not final,
	 * so any class can swap the array or change its five entries, and every reader sees the
	 * change.
	 */
	public static short[] cornerOffsets = {-20, -8, 41, 32, -1};
}
