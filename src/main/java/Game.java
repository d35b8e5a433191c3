import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All fields are static, so every Game object shares one copy of this state, and it lasts as long
 * as the class stays loaded. A second instance reads and overwrites the same values. The class is
 * final, so nothing can change this behaviour by subclassing. Extending Canvas makes it a MIDP
 * screen, and implementing Runnable lets it be passed to a Thread.
 *
 * Main game canvas; extends the MIDP Canvas and runs the game loop.
 *
 * A Canvas that also drives its own game loop through run(). All state is static and shared
 * between the loop thread and the Canvas callbacks.
 *
 * All level state lives in static fields, so only one level is loaded at a time and unloadLevel
 * must run before another load.
 *
 * Static state for a time-ordered event queue and for drawing sprites by layer.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Only stepOffsets has an initializer in this declaration list. Every other field starts at
     * the Java default: false for booleans, 0 for numbers, and null for object and array
     * references. Code that reads one of these references before assigning it gets a
     * NullPointerException.
     */
    private static boolean running2;
    private static boolean ready;
    /**
     * These are longs. A millisecond count kept in an int would wrap after 2,147,483,647 ms, about
     * 24.8 days. A long does not wrap in any practical span.
     */
    private static long startTime;
    private static long frameTime;
    private static long elapsedTime;
    private static int level;
    /**
     * Byte fields hold only -128 to 127. Arithmetic on a byte yields an int, so storing a result
     * back needs a cast, and the cast wraps: (byte)(127 + 1) is -128.
     */
    private static byte advanceFrame;
    /**
     * Image fields stay null until assigned. Passing a null Image to Graphics.drawImage throws
     * NullPointerException, so draw code must run only after loading.
     */
    private static Image backImage;
    private static boolean dirty5;
    private static boolean dirty6;
    private static boolean finished;
    private static boolean bottomBarVisible;
    private static int counter;
    static int extraLives;
    private static int packOffset;
    private static byte mode;
    private static byte activeSoftKey;
    private static int cursor2;
    private static String[] labels;
    private static String[] labelTexts;
    private static String statusText;
    /**
     * Each inner array of a two-dimensional array is a separate object. Inner arrays can differ in
     * length, and any of them can be null.
     */
    private static byte[][] fontGlyphs;
    /**
     * Java bytes are signed. A stored value of 200 reads back as -56, and masking with & 0xFF
     * gives 0 to 255 again. This applies to every byte[] field here, including the public ones.
     */
    private static byte[] stateBytes;
    private static boolean keyPressed;
    private static String[] labels2;
    private static byte[] buffer;
    private static byte[] colorData;
    private static boolean[] flags2;
    private static byte[] dataBlock;
    private static byte[] absInt;
    private static boolean[] selected;
    private static int cacheCursor;
    private static int frame;
    private static int bottomBarY;
    private static boolean identityInt;
    private static boolean inputBusy;
    private static byte[] charWidths;
    private static byte[] glyphWidth;
    private static byte[] glyphTop;
    private static byte[] glyphOffsetX;
    private static byte[] glyphOffsetY;
    private static short[] glyphIndex;
    private static byte[] pairFirst;
    private static byte[] pairX;
    private static byte[] tileData;
    private static Image fontImage;
    private static int ascent;
    private static int charSpacing;
    private static Image[] fontImages;
    private static byte[][] labelBytes;
    private static int[] labelWidths;
    private static String[] encodedLabels;
    private static char[] charTable;
    private static int counter4;
    private static int alphabetSize;
    private static int columnCount;
    private static boolean hasPairs;
    private static int offset;
    private static int baseIndex;
    private static byte spaceWidth;
    private static int lineHeight;
    private static byte[][] tileRows;
    private static short[] cacheKeys;
    private static int cacheNextSlot;
    private static byte[][] textPages;
    private static byte currentPack;
    private static short[] commandCodes;
    private static short[][] layerOffsets;
    private static byte cacheEvictIndex;
    private static byte[][] itemRows;
    private static int[] dataOffsets;
    private static boolean packReady;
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
    private static boolean busy; // 忙碌状态(正在创建播放器)
    /**
     * Every slot in these arrays is null until filled. A Player holds device media resources until
     * close() is called on it.
     */
    private static Player[] musicPlayers; // 播放器列表(2个并行)
    private static InputStream[] musicStreams;
    private static int[] channelBoards; // 各播放器的声音类别
    private static int[] channelIds; // 各播放器当前的声音ID(负数表示无)
    private static int[] channelStart; // 各播放器剩余的播放次数
    private static byte[] activePlayerCounts; // 各类别的播放器计数
    private static byte currentPlayerSlot; // 带0x8000标记的声音所在的播放器槽(-1=无)
    private static long deadline;
    private static int currentFrame;
    private static int delayCounter;
    private static String[] mediaTypes;
    private static int eventMask; // 待触发的声音ID
    private static int pendingPos; // 待触发声音的播放次数
    /**
     * A Thread can be started only once. Calling start() a second time on the same object throws
     * IllegalThreadStateException, so a restart needs a new Thread.
     */
    private static Thread gameThread;
    private static DataReader dataReader;
    private static boolean cursorVisible; // 播放线程正在等待
    private static boolean stopRequested; // 为真时播放线程保持等待
    private static boolean running; // 播放线程运行控制
    private static int pendingAction; // 待播放的声音ID(类别位于13-14位)
    private static int fadeStep;
    private static int fadeTarget; // 待停止的声音ID(-1=无)
    private static int fadeLevel; // 待结束循环的声音ID(-1=无)
    private static byte[][] flagBytes; // 调色板数据
    private static byte[][][] mapLayers; // 调色板样式数据
    private static byte[] imageBuffer; // 图像缓冲区
    private static byte[] rawData; // 原始数据缓冲区
    private static int extraLength; // tRNS数据长度
    private static int writePos; // 写入位置成员变量
    private static int chunkStart; // CHUNK起始位置
    private static byte[] headerTemplate; // PNG头模板
    private static byte[] pngFooter; // PNG尾部数据
    private static int dataOffset;
    private static int scrollDeltaX; // 横向偏移量
    private static int cursorRow; // 纵向偏移量
    private static long lastInput; // 剩余移动时间(毫秒)
    private static int cursorCol; // 目标横坐标
    private static int spanR;
    private static int velocityX; // 横向速度
    private static int tickCounter; // 纵向速度
    private static int colCount; // 横向累积时间
    private static int fracY; // 纵向累积时间
    private static int tileCount;
    private static Image[] tileImages;
    private static short[][] bgLayer;
    private static short tileBase;
    private static int[][] tileRuns;
    private static short[] unitTable;
    /**
     * Public static fields can be read and written from any class. Renaming one or changing its
     * type breaks those callers. Assigning an int to a short field needs a cast that truncates:
     * (short)40000 is -25536.
     */
    public static int offsetX2; // 当前横坐标
    public static int offsetY; // 当前纵坐标
    public static int cameraX;
    public static int cameraY;
    private static int clipW;
    private static int clipH;
    private static long checksum;
    private static int keyBuffer;
    private static int keyModulus;
    private static boolean cheatEnabled;
    /**
     * These are due times, in milliseconds, for the queued keyMap entries in keyCodes.
     */
    private static long[] keyTimes;
    private static int[] keyCodes;
    private static int keyCount;
    private static byte repeatMode;
    private static int activeGroups;
    /**
     * This field is static final with no initializer, so Java requires it to be assigned exactly
     * once, in a static initializer. The reference can never change afterwards, but the array
     * elements can still be written.
     */
    private static int[] activeIds;
    private static int activeCount;
    private static int flagBits2;
    private static Game instance;
    static long now;
    private static long elapsedTime2;
    private static int stateFlags;
    private static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static short flags4;
    private static boolean drawing;
    public static boolean backPressed;
    private static boolean canOpenLink;
    private static long demoTimeLimit;
    private static long demoElapsed;
    private static int demoGameLimit;
    private static int camX;
    private static String getMapHeight;
    private static String helpTitle;
    private static String demoUrl;
    private static String aboutText;
    private static boolean demoTimeSet;
    private static boolean demoGameSet;
    private static boolean demoFlagUnused;
    private static boolean downHeld;
    private static boolean fireHeld;
    private static int lastPointerX;
    private static int lastPointerY;
    private static String languageCode;
    private static int localeIndex;
    private static int camY;
    private static byte rowStep;
    private static HudPanel hud;
    private static long playTime;
    private static Image backgroundImage;
    private static short lastKeyCode;
    private static int splashColor;
    /**
     * The same rule applies here: this field must be assigned exactly once in a static
     * initializer. The array elements themselves stay writable.
     */
    private static final short[] cosTable;
    private static int[] crcTable;
    private static Crashmi host;
    private static Image landscapeImage;
    private static boolean drawing2;
    private static int animationFrame;
    private static boolean repaintPending;
    private static int[][][] levelTiles;
    private static boolean loading;
    private static long elapsedMs;
    /**
     * Any class can replace this public array reference. Code that caches the old reference keeps
     * seeing the old data after a replacement.
     */
    public static short[][] levelData;
    public static int gameState;
    private static boolean pendingLoad;
    private static long delayMs;
    private static boolean dirty;
    private static int cameraX2;
    private static boolean loadFailed;
    private static boolean animated;
    static byte currentLevel;
    public static byte backgroundStyle;
    private static boolean autoRepeat;
    private static boolean canContinue;
    private static String loadingText;
    private static String highScoreText;
    private static String label2;
    private static String appVersion;
    private static String headerText;
    private static String label6;
    private static String bonusText;
    private static Sprite2 activeSprite;
    private static Sprite2 arrowSprite;
    private static int minX2;
    private static int minY;
    private static int pollCount;
    private static long lastUpdateTime;
    private static int[] hudPositions;
    private static int hoverIndex2;
    private static int[] jumpOffsets;
    private static int[][] collisionBoxes;
    private static int savedWidth;
    private static int cacheInitialized;
    private static boolean flashing;
    public static int prevState;
    private static boolean hasSave;
    private static byte keyAction;
    private static int[] circleLayout;
    private static int[] ringLayout;
    private static byte circleMode;
    private static byte drawStyle;
    private static boolean effectActive;
    private static boolean effectDone;
    private static boolean effectReverse;
    private static int cursor;
    private static int effectElapsed;
    private static short[] itemIds;
    private static short[] frameLengthTable;
    private static short[] defaultItem;
    private static int currentPage;
    private static int firstIndex;
    private static int[] history;
    private static int historyTop;
    private static Image[] iconImages;
    private static Image[] barImages;
    private static Image backBuffer2;
    private static Image logoImage;
    private static Image bannerImage3;
    private static Image altOverlay;
    private static Image backgroundImage2;
    private static Image cursorImage2;
    private static Image warningImage;
    private static Image infoImage;
    private static Image errorImage;
    private static byte leftSoftKeyId;
    private static byte rightSoftKeyId;
    private static Image separatorImage;
    private static short leftMargin;
    private static short barCount;
    private static short listBottomY;
    private static short pageRows;
    private static short listX;
    private static short bottomReserve;
    private static short contentWidth;
    private static short itemHeight2;
    private static short textOffsetX;
    private static byte[] itemExtents;
    private static short firstItemIndex;
    private static short bottomIndex;
    private static Image scrollArrowImage;
    private static byte arrowHalfWidth;
    private static Image backgroundImage3;
    private static byte hoverState;
    public static int mapIndex;
    private static int cursorX;
    private static int cursorY;
    private static int contentHeight;
    private static int fontSize;
    private static int[] currentSequence;
    private static int hoverIndex;
    private static short hintX;
    private static short hintY;
    private static short arrowLeftX;
    private static short arrowRightX;
    private static short insetTop;
    private static short insetHeight;
    private static int bonusCounter;
    private static int lastLevel;
    private static boolean isPaused;
    private static int itemSpacing;
    private static int comboCount;
    private static int visibleCount;
    private static int hintIndex;
    private static int footerHeight;
    private static int headerHeight;
    private static int lastIndex;
    private static boolean keyDownPending;
    private static boolean downHeld2;
    private static boolean bonusEnabled;
    private static boolean dirty2;
    private static boolean ended;
    private static short defaultSoftKeyA;
    private static int backupIndex;
    private static short altLabelId;
    private static int lastIndex2;
    private static boolean autoPlay;
    private static long lastPlayTime;
    private static short originX;
    private static short originY;
    private static short angle;
    private static short speed;
    private static short angleTicks;
    private static short radius;
    private static byte isHalfPeriod;
    private static short pointX;
    private static short pointY;
    private static short armOffset;
    private static short[] armLengths;
    private static Sprite2[] sprites;
    private static short[] attrTable;
    public static int waitTicks;
    private static Sprite2[] enemies;
    private static short[] layerX;
    private static short[] layerY;
    private static short layerCount;
    private static short cameraTileX;
    private static short cameraTileY;
    private static int cameraPixelX;
    private static int cameraPixelY;
    private static int rewardCount;
    private static int counterV;
    private static int cursorMode;
    private static byte animState;
    private static Image arrowImage;
    private static Image arrowRight;
    private static Image arrowDown;
    private static boolean facingLeft;
    private static Image arrowAltImage;
    private static Image hero;
    private static Image groundTile;
    private static Image iconB;
    private static Image bushImage;
    private static Image iconD;
    private static short heroX;
    private static short heroY;
    public static byte[] exits;
    private static byte[] keyStates;
    private static byte[] keyLatches;
    private static short bobOffset;
    private static short bobSpeed;
    private static byte activeMask;
    private static short starCount;
    private static int[] starX;
    private static int[] starY;
    private static int[] starSpeed;
    private static Sprite2 menuPanelA;
    private static Sprite2 menuPanelB;
    private static Sprite2[] sidePanels;
    // icons of the two-row indicator strip (filled / empty)
    private static Image bgImage;
    private static Image cursorImage;
    // region size of the indicator icon
    private static int counterX;
    private static int counter1;
    private static Image iconImage;
    private static Image hudImage;
    private static Image bannerImage;
    private static Image helpImage;
    private static Image coinImage;
    private static short flagBits;
    private static String scoreDigits;
    private static short lastScore;
    private static short phase;
    private static Sprite2 boss;
    private static short scrollStepX;
    private static short scrollStepY;
    private static byte activeSlot;
    private static short[] trailX;
    private static short[] trailY;
    // layer images, two per layer
    private static Image[] images;
    // layer sizes and parameters, four per layer
    private static int[] imageSizes;
    private static byte animFrameCount;
    private static byte[] commandTypes;
    private static short[] layerPos;
    private static byte[] argValues;
    private static byte animStepX;
    private static byte animStepY;
    private static short scrollX;
    private static short tmpY;
    private static byte animIndex;
    private static int counter2;
    private static int counter3;
    private static short particleCount;
    private static short[] particleX;
    private static short[] endX;
    private static short[] particleVx;
    private static short[] rowCounts;
    private static short[] rowX;
    private static short[] rowY;
    private static Sprite2[] spriteList;
    private static short[] cloudX;
    private static short[] cloudY;
    private static boolean built;
    private static byte currentMode;
    private static boolean layoutDirty;
    private static short[] baseCoords;
    private static short[] drawCoords;
    private static Sprite activeSprite2;
    private static int startX;
    private static int startY;
    private static byte musicTrack;
    private static int flags3;
    private static short dragX;
    private static short dragY;
    private static short velocityX2;
    private static short velocityY;
    private static short offsetX3;
    private static short offsetX4;
    private static short minX;
    public static short minY2;
    private static short itemWidth;
    private static short itemHeight;
    private static int centerX2;
    private static int bottomY;
    private static int marginBottom;
    public static short groundY;
    public static short cameraX4;
    public static short cameraY2;
    private static short prevCameraX;
    private static short prevCameraY;
    private static int hideFlags;
    private static int anchorX;
    private static int anchorY;
    private static int blinkTicks;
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
    public static short[] jitterTable;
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
    private static short[] shadowBase;
    public static short[] fillX;
    public static short[] fillY;
    public static short[] colorDelta;
    public static int[] configValues;
    public static int[] entryOffsets;
    public static int[] paletteC;
    public static byte[] archiveBytes;
    public static byte[] tileRemap;
    public static short[] standBox;
    public static short[] jumpBox;
    public static short[] deadBox;
    public static short[] hangBox;
    public static short[] railBox;
    public static short[] altBox;
    public static short[] attackBox;
    private static short[] biomeTable;
    private static short[] spriteFrameB;
    private static short[] spriteFrameC;
    private static short[] spriteFrameD;
    private static short[] buildingTable;
    private static short[] roadTable;
    private static short[] spriteFrameG;
    private static short[] gateTable;
    private static short[] itemSlots;
    private static int frameCount;
    public static boolean hasSelection;
    private static boolean altHidden;
    private static byte itemSpeed;
    private static boolean altMode;
    private static boolean transitioning;
    private static boolean layoutDirty2;
    private static boolean borderVisible;
    private static byte pendingSound;
    private static int clearScreen;
    private static int bonusLimit;
    public static boolean dirty4;
    private static int levelIndex;
    private static short timeStepX;
    private static short levelHeight;
    private static short tilesPerRow;
    private static short tilesPerCol;
    private static short viewTileW;
    private static short viewTileH;
    private static GameScreen currentScene;
    public static byte pointerMode;
    private static byte bonusLives;
    public static byte currentTileValue;
    private static short bonusTimer;
    private static byte bgMode;
    private static byte bonusFlag;
    private static byte bonusPhase;
    private static int bonusScore;
    public static boolean quitRequested;
    private static BattleScreen controller;
    private static short borderWidth;
    private static boolean endFlag;
    private static byte deathCause;
    private static short retryCount;
    public static boolean gameStarted;
    private static Sprite[] actorSlots;
    private static boolean introFlag;
    private static short[] levelHeader;
    public static byte flagIndex;
    public static byte currentStage;
    private static boolean flagsEnabled;
    public static byte difficulty;
    private static boolean soundEnabled;
    public static boolean useAltIcons;
    public static Image backBuffer;
    private static byte[] firstSlots;
    private static byte[] enemyData;
    private static byte[] itemData;
    private static byte pendingAction2;
    private static byte cameraMode;
    private static byte nextAction;
    private static boolean dirty3;
    private static int halfWidthA;
    private static int halfHeightA;
    private static int halfWidthB;
    private static int halfHeightB;
    private static int halfWidthC;
    private static int halfHeightC;
    private static int remainderWidthC;
    private static int remainderHeightC;
    private static int dx;
    private static int dxResult;
    private static int dy;
    private static int dyResult;
    private static int overlapX;
    private static int overlapY;
    private static int rectX;
    private static int rectY;
    private static int rectW;
    private static int rectH;
    private static int stepX;
    private static int stepY;
    private static int[] slideResult;
    private static int centerX;
    private static int centerY;
    private static int bias;
    private static int velX;
    private static int velY;
    private static int animIndex15;
    private static boolean hasSlide;
    private static boolean slideHit;
    private static short[] frameTable;
    private static short currentOffset;
    private static short nextOffset;
    private static short savedOffset;
    private static short lastOffset;
    private static short[] tableA;
    private static short[] tableB;
    private static boolean useTableB;
    private static int[] positionsA;
    private static int[] positionsB;
    public static boolean playbackActive;
    private static boolean soundOn;
    private static Sprite onFinished;
    public static int[] drawRegionOffsets;
    public static int viewWidth;
    public static int viewHeight;
    private static int designWidth;
    private static int halfWidth;
    private static int halfHeight;
    private static short[] sineTable;
    private static int[] lineBuffer;
    private static short[] lineData;
    private static boolean wasHidden;
    private static boolean canDraw;
    private static int[] animIndex0;
    private static short[] animData0;
    private static int[] animIndex1;
    private static short[] animData1;
    private static int[] animIndex2;
    private static short[] animData2;
    private static int[] animIndex3;
    private static short[] animData3;
    private static int[] animIndex4;
    private static short[] animData4;
    private static int[] animIndex6;
    private static short[] animData6;
    private static int[] animIndex7;
    private static short[] animData7;
    private static int[] animIndex5;
    private static short[] animData5;
    private static int[] animIndex8;
    private static short[] animData8;
    private static int[] animIndex9;
    private static short[] animData9;
    private static int[] animIndex10;
    private static short[] animData10;
    private static int[] animIndex11;
    private static short[] animData11;
    private static int[] animIndex12;
    private static short[] animData12;
    private static int[] animIndex13;
    private static short[] animData13;
    private static int[] animIndex14;
    private static short[] animData14;
    private static Sprite currentActor;
    private static Sprite[] actorQueue;
    private static Sprite focusActor;
    private static int historyTop2;
    private static int bonusTimer2;
    private static short[] eventQueue;
    private static int borderWidth2;
    private static short[] effectIds;
    private static int flags;
    private static Image[] iconImages2;
    private static int[] imagePos;
    /**
     * A newly allocated boolean array has every element false until it is set.
     */
    public static boolean[] cellMarks;
    private static int fillColor;
    private static short[] eventTypes;
    private static int eventMask2;
    private static int lastMask;
    private static byte eventState;
    private static byte eventFlags;
    private static byte eventSubState;
    private static long loopStart;
    private static int[] stateIndex0;
    private static short[] stateData0;
    private static int[] stateIndex1;
    private static short[] stateData1;
    private static int[] stateIndex2;
    private static short[] stateData2;
    private static int[] stateIndex3;
    private static short[] stateData3;
    private static int[] stateIndex4;
    private static short[] stateData4;
    private static short[] eventIds;
    private static long[] eventTimes;
    private static Sprite[] eventTargets;
    /**
     * Live events sit in the slots strictly after headIndex and before queueTail, wrapping around
     * the arrays, and both of those slots stay free.
     */
    private static int headIndex;
    private static int queueTail;
    private static long baseTime;
    private static long timerBackup;
    private static String pageText;
    private static Sprite2 shadowSprite;
    private static Sprite2 helperSprite;
    private static Sprite2 extraSprite;
    private static Sprite2[] decorationSprites;
    private static int[] decorationPositions;
    private static byte[] decorationParams;
    private static short decorationCount;
    private static int[] decorationExtra;
    private static short spriteIndex;
    public static short[] stepTableX;
    public static short[] stepTableY;
    /**
     * This array has five entries, at indices 0 to 4, and index 5 throws
     * ArrayIndexOutOfBoundsException. The field is public and not final. Any class can change an
     * entry or swap in another array, and every later reader sees that change. The values here run
     * from -30 to 61.
     */
    public static short[] stepOffsets = {-30, -13, 61, 48, -1};

    private static byte lastEvent;
    public static int clipX;
    public static int clipY;
    private static String menuTitle;
    private static boolean optionOn;
    private static boolean aborted;
    private static boolean wasDrawn;
    private static boolean needRedraw;
    private static byte lastKey;
    private static long lastTickTime;
    private static long frameStart;
    private static boolean menuOpen;
    private static int centerX1;
    public static short[] boundsExtra;
    public static short[] shadowSteps;
    public static short[] sizeTable;
    public static short[] smallBox;
    public static short[] pieceLayout;
    private static short[] currentKeyActions;
    private static int pressedKeyMask;
    private static int heldKeyMask;
    private static int releasedKeyMask;
    private static long keyPressTime;
    private static int textColor;
    private static boolean startupFlag;
    private static boolean resumeFlag;
    private static boolean viewChanged;
    private static boolean scrollLocked;
    private static short[] routeData;
    private static boolean spawnActive;
    private static boolean countdownActive;
    private static int countdownLength;
    private static boolean countdownShown;
    private static int countdownTicks;
    private static int countdownStep;
    private static boolean poolFull;
    private static Sprite selectedEntity;
    private static int choiceX;
    private static int choiceY;

    static {
        // Five entries per box, with -1 last, matching the other hitbox and bounds arrays below.
        smallBox = new short[]{-14, -22, 26, 28, -1};
        // Groups of a count n followed by n pairs. The first value of each pair steps by 55. The
        // first group has 9 pairs from -220 to 220, the next 8 pairs from -193 to 192, then 7 and
        // 6 pairs. The last five groups hold the same 5 pairs.
        pieceLayout = new short[]{9, -220, 4, -165, 4, -110, 3, -55, 2, 0, 1, 55, 2, 110, 0, 165, 0, 220, 0, 8, -193, 4, -138,
                4, -83, 3, -28, 2, 27, 2, 82, 0, 137, 0, 192, 0, 7, -165, 4, -110, 3, -55, 2, 0, 2, 55, 2, 110, 0, 165,
                0, 6, -138, 4, -83, 4, -28, 3, 27, 3, 82, 0, 137, 0, 5, -110, 4, -55, 4, 0, 3, 55, 0, 110, 0, 5, -110,
                4, -55, 4, 0, 3, 55, 0, 110, 0, 5, -110, 4, -55, 4, 0, 3, 55, 0, 110, 0, 5, -110, 4, -55, 4, 0, 3, 55,
                0, 110, 0, 5, -110, 4, -55, 4, 0, 3, 55, 0, 110, 0};
        short[] layoutTriples = {-130, 40, 0, -108, 38, 1, -60, 26, 0, -42, 42, 0, -5, 47, 1, 10, 34, 0, 45, 26, 1, -120, 30, 0,
                -80, 30, 0, -5, 40, 1, 20, 30, 0, 100, 38, 1, -20, 10, 0, 0, 8, 1, 38, 12, 0};
        short[] pathTriples = {0, 150, 1, 3, 230, 0, 3, 400, 0, -5, 420, 1, 1, 450, 0, 0, 150, 1, -5, 260, 0, -3, 380, 1, -5,
                413, 1, 1, 450, 1, -4, 480, 0};
        resourceName = "Maps_Objects_Datas.bin";
        eventIds = new short[20];
        eventTimes = new long[20];
        eventTargets = new Sprite[20];
        // headIndex is 10 and queueTail is one more, 11. Both stay below the 20 entries of
        // eventIds, eventTimes and eventTargets.
        headIndex = 10;
        queueTail = 10 + 1;
        // Masks pair by index with stateData0, and each masks/actions pair in this block has
        // equal lengths. A mask can OR several key bits, e.g. 131076 = 131072 | 4, so either key
        // triggers the same action.
        stateIndex0 = new int[]{131076, 262400, 20512, 8192, 2048, 1024, 0};
        stateData0 = new short[]{400, 403, 404, 405, 300, 301, 406};
        stateIndex1 = new int[]{131076, 262400, 32784, 65600, 128, 2048, 4096};
        stateData1 = new short[]{108, 107, 105, 106, 110, 300, 113};
        stateIndex2 = new int[]{131076, 262400, 32784, 65600, 16416, 1024, 4096, 8192};
        stateData2 = new short[]{1101, 1100, 1102, 1103, 1104, 1104, 113, 119};
        stateIndex3 = new int[]{131076, 262400, 32784, 65600, 16416, 4096};
        stateData3 = new short[]{1302, 1303, 1300, 1301, 1304, 113};
        // The pair for this mask set has three entries. 4096 and 8192 match the trailing entries
        // of most play sets.
        stateIndex4 = new int[]{16416, 4096, 8192};
        (new int[1])[0] = 20512;
        stateData4 = new short[]{111, 121, 123};
        currentKeyActions = null;
        pressedKeyMask = 0;
        heldKeyMask = 0;
        releasedKeyMask = 0;
        keyPressTime = 0L;
        // 16777215 is 0xFFFFFF.
        textColor = 16777215;
        // Twelve masks for twelve actions. Most play sets end with 8192 -> 119 and 4096 -> 113,
        // and many map 128 to 300.
        animIndex0 = new int[]{131076, 2, 8, 32784, 65600, 128, 512, 16416, 1024, 2048, 8192, 4096};
        animData0 = new short[]{6, 4, 5, 1, 0, 300, 301, 21, 45, 47, 119, 113};
        animIndex1 = new int[]{131076, 2, 8, 32784, 65600, 128, 16416, 8192, 4096};
        animData1 = new short[]{6, 4, 5, 11, 12, 300, 8, 119, 113};
        animIndex2 = new int[]{131076, 2, 8, 32784, 65600, 262400, 128, 512, 8192, 4096};
        animData2 = new short[]{15, 17, 16, 14, 13, 18, 20, 19, 119, 113};
        animIndex3 = new int[]{131076, 2, 8, 32784, 65600, 262400, 128, 8192, 4096};
        animData3 = new short[]{25, 30, 31, 24, 23, 28, 300, 119, 113};
        animIndex4 = new int[]{128, 2, 32784, 8, 65600, 8192, 4096};
        animData4 = new short[]{300, 30, 30, 31, 31, 119, 113};
        animIndex5 = new int[]{128, 8192, 4096};
        animData5 = new short[]{300, 119, 113};
        animIndex6 = new int[]{128, 16416, 8192, 4096};
        animData6 = new short[]{300, 36, 119, 113};
        animIndex7 = new int[]{128, 16416, 262400, 8192, 4096};
        animData7 = new short[]{300, 38, 41, 119, 113};
        animIndex8 = new int[]{128, 16416, 8192, 4096};
        animData8 = new short[]{300, 39, 119, 113};
        animIndex9 = new int[]{128, 16416, 8192, 4096};
        animData9 = new short[]{300, 42, 119, 113};
        animIndex10 = new int[]{131076, 2, 8, 32784, 65600, 262400, 128, 512, 16416, 8192, 4096};
        animData10 = new short[]{15, 17, 16, 14, 13, 18, 20, 19, 44, 119, 113};
        animIndex11 = new int[]{131076, 32784, 65600, 262400, 128, 8192, 4096};
        animData11 = new short[]{50, 52, 53, 51, 300, 119, 113};
        animIndex12 = new int[]{16416, 128, 8192, 4096};
        animData12 = new short[]{21, 300, 119, 113};
        animIndex13 = new int[]{16416, 128, 8192, 4096};
        animData13 = new short[]{21, 300, 119, 113};
        animIndex14 = new int[]{32784, 65600, 16416, 128, 8192, 4096};
        animData14 = new short[]{61, 62, 60, 300, 119, 113};
        startupFlag = true;
        resumeFlag = false;
        // Quarter-wave cosine table scaled by 4096
        sineTable = new short[]{4096, 4095, 4095, 4095, 4095, 4095, 4094, 4094, 4093, 4092, 4092, 4091, 4090, 4089, 4088,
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
        drawRegionOffsets = new int[]{0, 1, 2, 5, 3, 6, 4, 7};
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        designWidth = 320;
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        // Groups of four values: two signs, then a direction scaled by 1000. 707 and 707 give
        // length about 1000 (707² * 2 ≈ 1,000,000), and 447 and 894 likewise (200,000 + 800,000).
        diagonalVectors = new short[]{-1, -1, -707, -707, 1, -1, 707, -707, -1, -1, -447, -894, 1, -1, 447, -894};
        sidePs = new int[2];
        viewChanged = false;
        scrollLocked = false;
        routeData = null;
        // Groups of a count n followed by n triples. The counts are 8, 8, 6, 8, 11 and 10, so the
        // array holds 6 + 51 * 3 = 159 values. Changing a count without adding or removing its
        // triples shifts every later group.
        tableA = new short[]{8, -112, 176, 1800, -80, 240, 2000, 0, 304, 2000, -48, 352, 1750, 32, 384, 2000, -64, 432,
                1750, -96, 496, 1750, 0, 528, 1500, 8, -112, 192, 2000, -64, 256, 2000, -48, 352, 2000, -96, 432, 1750,
                -96, 496, 1750, -32, 496, 1500, 32, 496, 2000, 0, 448, 2000, 6, -64, 272, 1750, 0, 336, 1250, -48, 368,
                1250, 48, 384, 1500, -96, 432, 1750, 96, 448, 2000, 8, 0, 288, 1750, -48, 352, 1300, 0, 352, 1400, 48,
                352, 1800, -64, 400, 1400, 0, 400, 1400, 48, 400, 1400, 96, 448, 2000, 11, -64, 272, 1000, 48, 288,
                1000, 0, 320, 1000, -64, 352, 1000, 0, 352, 1000, 48, 368, 1000, 0, 384, 1000, -48, 400, 1000, -96, 432,
                1000, -96, 464, 1000, 96, 448, 1000, 10, -64, 272, 1000, 0, 288, 1000, 48, 352, 1000, -48, 352, 1000,
                48, 368, 1000, -48, 368, 1000, 48, 384, 1000, -48, 384, 1000, 48, 400, 1000, -48, 400, 1000};
        // Same layout as tableA: a group of 8 triples, then a group of 12.
        tableB = new short[]{8, -160, 160, 1750, -128, 240, 1750, -64, 320, 2000, 48, 352, 1750, -48, 416, 1500, 32, 464,
                1500, 96, 528, 1700, 0, 640, 500, 12, -160, 192, 2000, 128, 224, 2500, -96, 304, 1500, 64, 336, 1500,
                -64, 368, 2000, 32, 400, 2000, -64, 464, 2500, 64, 496, 2000, -64, 560, 1000, -32, 608, 1000, 16, 608,
                2500, 0, 688, 2000};
        spawnActive = false;
        // Nine x, y pairs.
        positionsA = new int[]{-112, 464, -112, 400, -80, 320, -48, 512, 0, 448, 48, 512, 64, 320, 96, 464, 96, 400};
        // Seven x, y pairs.
        positionsB = new int[]{-64, 384, -48, 544, -32, 432, 0, 528, 32, 432, 48, 544, 64, 384};
        lineBuffer = new int[2];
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
        decorationsEnabled = true;
        // Fixed pool of 500 entries; nothing grows it here.
        actorSlots = new Sprite[500];
        poolFull = false;
        selectedEntity = null;
        firstSlots = new byte[3];
        enemyData = new byte[3];
        itemData = new byte[3];
        choiceX = 0;
        choiceY = 0;
        currentZone = -1;
        storeZoneFlags = false;
        zoneFlags = null;
        itemSlots = new short[22];
        frameCount = -1;
        tilesetIndex = new byte[]{-1, 16, 18, 0, 17, 0, -1, 0};
        biomeTable = new short[]{1, 0, 0, 0};
        spriteFrameB = new short[]{6, 5, 15, 0};
        spriteFrameC = new short[]{7, 5, 15, 0};
        spriteFrameD = new short[]{5, 0, 8, 0};
        buildingTable = new short[]{8, 5, 8, 0};
        roadTable = new short[]{9, 5, 8, 0};
        short[] spareFrame = {11, 12, 12, 0};
        gateTable = new short[]{10, 12, 12, 4};
        spriteFrameG = new short[]{12, 12, 0, 4};
        attackBox = new short[]{-25, -70, 50, 70, -1};
        altBox = new short[]{-19, -62, 38, 62, -1};
        standBox = new short[]{-16, -44, 32, 44, -1};
        jumpBox = new short[]{-14, -56, 28, 48, -1};
        deadBox = new short[]{-15, -44, 30, 44, -1};
        hangBox = new short[]{-16, -56, 32, 52, -1};
        railBox = new short[]{-1, -1, 2, 2, -1};
        tileRemap = new byte[]{-1, -1, 2, 16, 3, 19, 4, 14, 5, 17, 6, -1, 7, 18, -1, -1, 9, 20, -1, -1, 11, -1, 12, -1};
        // Six triples, each strictly decreasing, such as 32, 28, 20.
        sizeTable = new short[]{32, 28, 20, 24, 18, 10, 24, 20, 14, 50, 40, 30, 10, 4, 1, 70, 60, 50};
        configValues = new int[]{15596973, 10026237, 16250636, 10026237, 16777215, 15967035, 16711728, 16008191};
        entryOffsets = new int[]{7667456, 246271, 14915100, 16777215, 16777062, 15890711, 15794221, 13041875};
        paletteC = new int[]{620033, 199167, 16711680, 6684672, 16776960, 15225631, 13828096, 11534523};
        archiveBytes = new byte[]{1, -54, -10, -54, -10, 2, 40, -53, -40, -27};
        boundsExtra = new short[]{3, 193, 255, 8, 86, 115, 255, 0, 0};
        shadowBase = new short[]{237, 253, 173, 250, 240, 255, 247, 247, 12};
        // Each entry is shadowBase minus boundsExtra at the same index, narrowed to short. For
        // example 237 - 3 = 234, 253 - 193 = 60, and 173 - 255 = -82. Both source arrays must keep
        // at least nine entries.
        colorDelta = new short[]{(short) (shadowBase[0] - boundsExtra[0]), (short) (shadowBase[1] - boundsExtra[1]), (short) (shadowBase[2] - boundsExtra[2]),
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
        centerX1 = getScreenWidth() / 3;
        centerX2 = 3 * getScreenHeight() / 4;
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
        // exits, keyStates and keyLatches each hold 14 entries. Keep them the same length.
        exits = new byte[]{14, 21, 22, 9, 2, 13, 11, 23, 24, 19, 0, 3, 7, 5};
        keyStates = new byte[]{0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1};
        keyLatches = new byte[]{16, 16, 16, 16, 16, 16, 16, 16, 16, 0, 0, 0, 0, 16};
        sprites = new Sprite2[12];
        labelBytes = new byte[9][];
        labelWidths = new int[9];
        encodedLabels = new String[9];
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
        keyMap = null;
        cheatEnabled = true;
        keyCount = 0;
        // Key codes per key slot: digits, '#', '*', soft keys, fire and arrows
        keyGroups = new short[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5},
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
        cosTable = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829,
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
        animated = false;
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
                -1, 16, -1, 73, 27, -1, 81, -1, 76, 77, -1, 28, -1, 33, 52, 54, 53, 83, 84, 13, 73, 34, -1, 11, 12, -1, -1, 11, 12, -1, 12,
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

	private static int softBarHeight;
	private static int dialogHeight;
	private static boolean updating;
	private static boolean locked;

	private static Crashmi midlet;

	/**
	 * Returns the first palette entry of a PNG as a 0xRRGGBB int. It returns 0 if the resource
	 * cannot be read or has no PLTE chunk before the stream ends.
	 */
	private static int readFontSize(String name) {
		int size = 0;
		try {
			DataInputStream stream;
			(stream = openResource(name)).skipBytes(8);
			// skip PNG chunks up to the PLTE chunk, then read its first RGB entry
			for (int tag=0, len=0; tag != 1347179589; tag = stream.readInt()) {
				// len is the previous chunk's data length plus its 4-byte CRC, so skipping it
				// lands on the next chunk's length field.
				stream.skipBytes(len);
				len = stream.readInt() + 4;
			}
			for (int i=0; i < 3; i++) {
				// Packs R, G, B big-endian, e.g. bytes 0x12 0x34 0x56 give 0x123456.
				size = (size << 8) + stream.readUnsignedByte();
			}
			stream.close();
		} catch (Exception _ex) {}
		return size;
	}

	private static void drawBackground(Graphics graphics, byte slot, byte option) {
		if (backImage != null) {
			int y;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// level holds the first palette colour of the background PNG, read by loadBackground.
			graphics.setColor(level);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (slot < 0) {
				if (option == 0 && ((String) null).compareTo("") == 0) {
					y = screenHeight - dialogHeight;
				} else {
					y = screenHeight - (softBarHeight + dialogHeight);
				}
			} else if (option != 0) {
				y = screenHeight - softBarHeight;
			} else {
				y = screenHeight;
			}
			// Anchor 3 is HCENTER|VCENTER, so the image is centred in the area above the bars. For
			// example, screenHeight 320 with softBarHeight 32 gives y 288, centred at 144.
			graphics.drawImage(backImage, screenWidth / 2, y / 2, 3);
		}
	}

	/**
	 * Drops the old image and collects garbage before decoding the next one, so both are not held
	 * at once. A failed load leaves backImage null, which drawBackground skips.
	 */
	private static void loadBackground(byte slot) {
		try {
			if (backImage != null) {
				backImage = null;
				System.gc();
			}
			backImage = Image.createImage("/" + (String) null);
			level = readFontSize((String) null);
			if (slot < 0) {
				extraLives = measureText((byte[]) null);
			}
		} catch (Exception _ex) {}
	}

	/**
	 * Consumes the keyPressed flag set by handleKey; runs inside the update handshake.
	 */
	private static void processPending() {
		if (keyPressed) {
			activeSoftKey = mode;
			mode = 0;
			if (cursor2 + ((byte[]) null)[cursor2] >= 0) {
				finished = true;
			} else {
				cursor2 += ((byte[]) null)[cursor2];
				resetTimer();
			}
			keyPressed = false;
		}
	}

	/**
	 * Does nothing while the link dialog (mode 4) is open. startTime counts down the minimum time
	 * a page stays shown. Text wider than the screen scrolls one pixel per 30 ms.
	 */
	private static void updateState(byte slot, boolean advance, long delta) {
		if (mode != 4) {
			if (dirty5) {
				loadBackground(slot);
				if (slot < 0) {
					startTime = 3000L;
					frameTime = 1500L;
				} else {
					startTime = 2000L;
				}
				dirty5 = false;
				mode = activeSoftKey;
				dirty6 = false;
			}
			startTime -= delta;
			if (slot < 0 && extraLives >= screenWidth) {
				// The leftover milliseconds are carried over so scrolling does not drift. For
				// example, a difference of 65 gives 2 steps and keeps 5.
				int steps = (int) (frameTime - startTime) / 30;
				long remainder = (frameTime - startTime) % 30L;
				if (steps >= 1) {
					counter -= steps;
					if (extraLives + counter >= 0) {
						frameTime = startTime + remainder;
					} else {
						// After the text has scrolled fully off, it restarts at x 2. frameTime
						// -1500 keeps steps below 1 for another 1500 ms, the same pause as before
						// the first scroll.
						counter = 2;
						startTime = 0L;
						frameTime = -1500L;
						ready = true;
					}
				}
			} else {
				ready = true;
			}
			// A page only advances once its text has scrolled through at least once (ready) and
			// its dwell time has run out.
			if (advance && ready && startTime <= 0) {
				activeSoftKey = mode;
				mode = 0;
				cursor2++;
				switch (activeSoftKey) {
				case 1:
					if (cursor2 >= 0) {
						mode = 0;
						finished = true;
					}
					break;

				case 3:
					if (cursor2 >= 0) {
						mode = 0;
						finished = true;
					}
					break;

				default:
					break;
				}
				resetTimer();
			}
		}
	}

	/**
	 * dirty5 makes the next updateState reload the background and restart the timers.
	 */
	private static void resetTimer() {
		dirty5 = true;
		ready = false;
		counter = 2;
	}

	/**
	 * Sits directly above the secondary bar when that bar is visible. drawSecondaryBar must
	 * therefore run first in the same paint, since it sets bottomBarVisible.
	 */
	private static void drawSoftKeyBar(Graphics graphics, byte slot) {
		if (slot < 0) {
			int bottom;
			int barHeight;
			if (bottomBarVisible) {
				bottom = screenHeight;
				barHeight = dialogHeight + Math.min(2 * lineHeight, 32);
			} else {
				bottom = screenHeight;
				barHeight = dialogHeight;
			}
			int y = bottom - barHeight;
			// The clip keeps scrolled text inside the bar.
			graphics.setClip(0, y, screenWidth, dialogHeight);
			graphics.setColor(8231114);
			graphics.fillRect(0, y, screenWidth, dialogHeight);
			graphics.setColor(856089);
			graphics.drawLine(0, y, screenWidth, y);
			graphics.drawLine(0, y + dialogHeight - 1, screenWidth, y + dialogHeight - 1);
			// Text that fits is centred (17 is HCENTER|TOP); wider text is drawn at the scroll
			// offset counter.
			if (extraLives < screenWidth) {
				drawTextBytes(graphics, (byte[]) null, screenWidth / 2, y + Math.min(3 * lineHeight, 48) / 3 - 2, 17);
			} else {
				drawTextRun(graphics, null, counter, y + Math.min(3 * lineHeight, 48) / 3 - 2);
			}
		}
	}

	private static void drawSecondaryBar(Graphics graphics, byte slot, byte option) {
		int flag = (slot < 0 && ((String) null).compareTo("") != 0) ? 1 : 0;
		if (option != 0 || flag != 0) {
			bottomBarVisible = true;
			graphics.setClip(0, bottomBarY, screenWidth, softBarHeight);
			graphics.setColor(7804174);
			graphics.fillRect(0, bottomBarY, screenWidth, softBarHeight);
			if (option != 0) {
				// spaceWidth holds the space advance from the font header and serves as the edge
				// margin. Align 24 (RIGHT|TOP) right-aligns the text against it.
				int x = screenWidth - spaceWidth;
				int y = bottomBarY + (softBarHeight - lineHeight) / 2;
				int size = 24;
				drawTextBytes(graphics, encodeText(">>"), x, y, size);
			}
			if (flag != 0) {
				drawSubheading(graphics, spaceWidth, bottomBarY + (softBarHeight - lineHeight) / 2, 20);
			}
		} else {
			bottomBarVisible = false;
		}
	}

	/**
	 * Remembers the current mode so the dialog can return to it.
	 */
	private static void enterLinkState(String text) {
		activeSoftKey = mode;
		mode = 4;
		statusText = text;
	}

	/**
	 * Needs lineHeight and screenHeight already set. Bar heights are capped: lineHeight 12 gives
	 * 24 and 36, while lineHeight 20 gives 32 and 48.
	 */
	private static void initLayout() {
		(labels2 = new String[3])[0] = "http://www.gamestudio.example";
		labels2[1] = demoUrl;
		labels2[2] = aboutText;
		softBarHeight = Math.min(2 * lineHeight, 32);
		dialogHeight = Math.min(3 * lineHeight, 48);
		bottomBarY = screenHeight - softBarHeight;
	}

	/**
	 * Readies the page sequence that runs in gameState 4 before the exit, as setSound does for
	 * gameState 3: mode 0 with finished set, so no page is shown.
	 */
	private static void prepareGame() {
		initLayout();
		mode = 0;
		finished = true;
	}

	/**
	 * Sets updating before waiting on locked, the mirror of handleKey, so the update and key
	 * handling take turns on the shared state. Returns whether the sequence has finished.
	 */
	private static boolean pumpFrame(long elapsed) {
		updating = true;
		while (locked) {
			try {
				Thread.sleep(1L);
			} catch (Throwable throwable) {}
		}
		processPending();
		if (!finished) {
			updateState(((byte[]) null)[cursor2], ((byte[]) null)[cursor2] != 0, elapsed);
		}
		updating = false;
		return finished;
	}

	private static void paintState(Graphics graphics) {
		switch (mode) {
		case 1:
			drawBackground(graphics, ((byte[]) null)[cursor2], ((byte[]) null)[cursor2]);
			drawSecondaryBar(graphics, ((byte[]) null)[cursor2], ((byte[]) null)[cursor2]);
			drawSoftKeyBar(graphics, ((byte[]) null)[cursor2]);
			dirty6 = true;
			break;

		case 2:
			Graphics barGraphics;
			int y;
			int size;
			int x;
			barGraphics = graphics;
			drawBackground(barGraphics, advanceFrame, (byte) 1);
			drawSoftKeyBar(barGraphics, advanceFrame);
			bottomBarVisible = true;
			barGraphics.setClip(0, bottomBarY, screenWidth, softBarHeight);
			barGraphics.setColor(7804174);
			barGraphics.fillRect(0, bottomBarY, screenWidth, softBarHeight);

			if (!fireHeld) {
				x = screenWidth - spaceWidth;
				y = bottomBarY + (softBarHeight - lineHeight) / 2;
				size = 24;
			} else {
				x = 0;
				y = bottomBarY + (softBarHeight - lineHeight) / 2;
				size = 20;
			}
			drawHeading(barGraphics, x, y, size);
			break;

		case 3:
			drawBackground(graphics, ((byte[]) null)[cursor2], ((byte[]) null)[cursor2]);
			drawSecondaryBar(graphics, ((byte[]) null)[cursor2], ((byte[]) null)[cursor2]);
			drawSoftKeyBar(graphics, ((byte[]) null)[cursor2]);
			dirty6 = true;
			break;

		case 4:
			Graphics outer;

			outer = graphics;
			size = Math.min(2 * lineHeight, 32);
			outer.setClip(0, 0, screenWidth, screenHeight);
			outer.setColor(6250854);
			outer.fillRect(0, 0, screenWidth, screenHeight);
			outer.setColor(8231114);
			// The dialog box is inset by 1/8 of the screen and is 3/4 wide; for a width of 240 it
			// starts at x 30 and is 180 wide. The outline is one pixel smaller so it stays on the
			// filled area.
			outer.fillRect(screenWidth / 8, (screenHeight - size) / 8, 3 * screenWidth / 4, 3 * screenHeight / 4 - size / 2);
			outer.setColor(856089);
			outer.drawRect(screenWidth / 8, (screenHeight - size) / 8, 3 * screenWidth / 4 - 1, 3 * screenHeight / 4 - size / 2 - 1);
			drawWrappedPage(outer, 0, screenWidth / 8, (screenHeight - softBarHeight) / 8 + lineHeight, 3 * screenWidth / 4 - 1, 3 * screenHeight / 4 - softBarHeight / 2, 0, 1);
			outer.setClip(0, bottomBarY, screenWidth, softBarHeight);
			outer.setColor(7804174);
			outer.fillRect(0, bottomBarY, screenWidth, softBarHeight);

			if (!fireHeld) {
				drawHeading(outer, screenWidth - spaceWidth, bottomBarY + (softBarHeight - lineHeight) / 2, 24);
				drawSubheading(outer, spaceWidth, bottomBarY + (softBarHeight - lineHeight) / 2, 20);
			} else {
				drawHeading(outer, spaceWidth, bottomBarY + (softBarHeight - lineHeight) / 2, 20);
				drawSubheading(outer, screenWidth - spaceWidth, bottomBarY + (softBarHeight - lineHeight) / 2, 24);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Returns false in modes without key handling so the caller can act on the key. Key handling
	 * waits until any running update has ended.
	 */
	private static boolean handleKey(int key) {
		locked = true;
		while (updating) {
			try {
				Thread.sleep(1L);
			} catch (Throwable throwable) {}
		}
		boolean handled = true;
		switch (mode) {

		case 1:
			if (dirty6) {
				if (key == 8192) {
					if (((byte[]) null)[cursor2] != 0) {
						keyPressed = true;
					}
				} else if (key == 4096 && ((byte[]) null)[cursor2] < 0 && ((String) null).compareTo("") != 0) {
					enterLinkState(null);
				}
			}
			break;

		case 2:
			if (key == 8192) {
				mode = activeSoftKey;
			}
			break;

		case 3:
			if (dirty6) {
				if (key == 8192) {
					if (((byte[]) null)[cursor2] != 0) {
						keyPressed = true;
					}
				} else if (key == 4096 && ((byte[]) null)[cursor2] < 0 && ((String) null).compareTo("") != 0) {
					enterLinkState(null);
				}
			}
			break;

		case 4:
			if (key == 4096) {
				try {
					((MIDlet) midlet).platformRequest(statusText);
				} catch (Exception exception) {}
				// Set even if the platform request throws.
				running2 = true;
			} else if (key == 8192) {
				mode = activeSoftKey;
			}
			break;

		default:
			handled = false;
			break;
		}
		locked = false;
		return handled;
	}

	/**
	 * Caches one decoded atlas per slot. On failure fontImage keeps its previous value, and that
	 * value is what gets cached.
	 */
	private static void loadFontImage(int size, int index) {
		if (fontImages == null) {
			int zero = 0;
			fontImages = new Image[1];
		}
		if (fontImages[index] != null) {
			fontImage = fontImages[index];
			return;
		}
		String path = "Font_nb_" + size + ".png";
		try {
			fontImage = Image.createImage("/" + path);
		} catch (Exception _ex) {}
		fontImages[index] = fontImage;
	}

	/**
	 * Reads the glyph count, then the composite count if hasPairs. Each glyph is a char plus
	 * width, height, x and y atlas offsets, and top. Each composite is a char plus width, height
	 * and top, followed by two components of char, x and y. A read error keeps the tables filled
	 * so far.
	 */
	private static void readFontData(DataInputStream stream) {
		short pairIndex = 0;
		try {
			columnCount = stream.readShort() + 2;
			offset = hasPairs ? (int) stream.readShort() : 0;
			allocateTables(false);
			for (int i = 2; i < columnCount; i++) {
				int index = findCharIndex(stream.readChar());
				charWidths[index] = stream.readByte();
				glyphWidth[index] = stream.readByte();
				glyphOffsetX[index] = stream.readByte();
				glyphOffsetY[index] = stream.readByte();
				glyphTop[index] = stream.readByte();
				glyphIndex[index] = -1;
			}
			for (int i = 0; i < offset; i++) {
				int index = findCharIndex(stream.readChar());
				charWidths[index] = stream.readByte();
				glyphWidth[index] = stream.readByte();
				glyphTop[index] = stream.readByte();
				glyphIndex[index] = pairIndex;
				for (int j = 0; j < 2; j++) {
					pairFirst[pairIndex] = encodeText("" + stream.readChar())[0];
					pairX[pairIndex] = stream.readByte();
					tileData[pairIndex] = stream.readByte();
					pairIndex++;
				}
			}
		} catch (Exception _ex) {}
		// Forces the next loadFontImage to decode the atlas again.
		fontImages = null;
	}

	private static void drawGlyph(Graphics graphics, int glyph, int x, int y) {
		// composite glyphs are drawn as two component glyphs
		if (glyphIndex[glyph] != -1) {
			int pos = glyphIndex[glyph];
			int dx;
			byte adv;
			// A negative second x shifts the first component right by that amount and puts the
			// second at the pen.
			if (pairX[pos + 1] < 0) {
				dx = -pairX[pos + 1];
				adv = 0;
			} else {
				dx = pairX[pos];
				adv = pairX[pos + 1];
			}
			byte second = adv;
			drawGlyph(graphics, pairFirst[pos], x + dx, y + tileData[pos]);
			pos++;
			drawGlyph(graphics, pairFirst[pos], x + second, y + tileData[pos]);
			return;
		}
		int px = x;
		int top = y - glyphTop[glyph];
		byte width = charWidths[glyph];
		byte height = glyphWidth[glyph];
		// Offsets are unsigned, so atlas positions up to 255 fit in a byte.
		int ox = glyphOffsetX[glyph] & 0xff;
		int oy = glyphOffsetY[glyph] & 0xff;
		// Skips glyphs that are fully off screen or have zero size. The clip shows only this
		// glyph's cell of the atlas.
		if (px <= screenWidth && top <= screenHeight && px + width >= 0 && top + height >= 0 && width != 0 && height != 0) {
			graphics.setClip(px, top, width, height);
			graphics.drawImage(fontImage, px - ox, top - oy, 20);
		}
	}

	private static int getLabelWidth(int ch) {
		encodeLabel(ch);
		return labelWidths[ch];
	}

	private static byte[] getLabelBytes(int ch) {
		encodeLabel(ch);
		return labelBytes[ch];
	}

	/**
	 * Re-encodes and re-measures when the label text changed or no width is stored. A label that
	 * measures 0 is therefore redone on every call. Returns whether the label was unchanged.
	 */
	private static boolean encodeLabel(int ch) {
		String label;
		boolean same;
		if (!(same = (label = getLabel(ch)).equals(encodedLabels[ch])) || labelWidths[ch] == 0) {
			byte[] bytes = encodeText(label);
			encodedLabels[ch] = label;
			labelWidths[ch] = measureText(bytes);
			labelBytes[ch] = bytes;
		}
		return same;
	}

	/**
	 * An unseen char gets the next free index, so indices follow first appearance and repeats
	 * share one slot.
	 */
	private static int findCharIndex(char c) {
		for (int i = 0; i < alphabetSize; i++) {
			if (charTable[i] == c) {
				return i;
			}
		}
		charTable[alphabetSize] = c;
		return ++alphabetSize - 1;
	}

	/**
	 * charTable survives unless reset is true, keeping indices of already seen chars stable. When
	 * there is room, '0'..'9' take indices 0..9 and '-' takes 10. counter4 -1 marks that no font
	 * is loaded.
	 */
	private static void allocateTables(boolean reset) {
		if (columnCount == 0) {
			return;
		}
		charWidths = new byte[columnCount + offset];
		glyphWidth = new byte[columnCount + offset];
		glyphOffsetX = new byte[columnCount];
		glyphOffsetY = new byte[columnCount];
		glyphTop = new byte[columnCount + offset];
		fontImage = null;
		glyphIndex = new short[columnCount + offset];
		if (hasPairs) {
			pairFirst = new byte[offset << 1];
			pairX = new byte[offset << 1];
			tileData = new byte[offset << 1];
		}
		if (reset) {
			charTable = null;
		}
		if (charTable == null) {
			charTable = new char[columnCount + offset];
			if (columnCount + offset >= 10) {
				for (int i = 0; i < 10; i++) {
					charTable[i] = (char) (i + 48);
				}
				charTable[10] = '-';
				alphabetSize = 11;
			}
		}
		counter4 = -1;
		fontImage = null;
		fontImages = null;
		charWidths = new byte[columnCount + offset];
		glyphWidth = new byte[columnCount + offset];
		glyphOffsetX = new byte[columnCount + offset];
		glyphOffsetY = new byte[columnCount + offset];
		glyphTop = new byte[columnCount + offset];
		glyphIndex = new short[columnCount + offset];
		if (hasPairs) {
			pairFirst = new byte[offset << 1];
			pairX = new byte[offset << 1];
			tileData = new byte[offset << 1];
		}
	}

	/**
	 * counter4 holds the size whose tables are loaded; asking for the same size only fetches the
	 * atlas. The header gives lineHeight, ascent and the space advance.
	 */
	private static boolean loadFont(int size, int index) {
		index++;
		if (counter4 == size) {
			loadFontImage(size, index);
		} else {
			int slot = index;
			int fontNo = size;
			try {
				DataInputStream stream;

				byte magic1 =
				  (stream = openResource("Font_nb_" + fontNo + "")).readByte();
				byte magic2 = stream.readByte();
				spaceWidth = stream.readByte();
				// "FAC" header marks a font with composite glyphs
				if (magic1 == 70 && magic2 == 65 && spaceWidth == 67) {
					hasPairs = true;
					magic1 = stream.readByte();
					magic2 = stream.readByte();
					spaceWidth = stream.readByte();
				}
				ascent = magic2;
				lineHeight = magic1;
				readFontData(stream);
				int spaceIndex = findCharIndex(' ');
				// Space and no-break space take the header advance and are never drawn as
				// composites.
				charWidths[spaceIndex] = spaceWidth;
				glyphIndex[spaceIndex] = -1;
				int nbspIndex = findCharIndex('\u00a0');
				charWidths[nbspIndex] = spaceWidth;
				glyphIndex[nbspIndex] = -1;
				stream.close();
				loadFontImage(fontNo, slot);
				System.gc();
			} catch (Exception _ex) {}
		}
		// Only the first successful call records the size and base slot.
		if (counter4 == -1) {
			counter4 = size;
			baseIndex = index - 1;
		}
		return true;
	}

	/**
	 * Codes are glyph indices drawn on the baseline y + ascent. 254 advances by the space width
	 * without drawing anything. Each glyph advances by its width plus charSpacing.
	 */
	private static void drawGlyphRun(Graphics graphics, byte[] run, int x, int y, int from, int to) {
		int pen = x;
		int zero = 0;
		int baseY = y + ascent;
		for (int k = from; k <= to; k++) {
			int code;
			int next;
			if ((code = run[k] & 0xff) != 255) {
				if (code != 254) {
					drawGlyph(graphics, code, pen, baseY);
					next = pen + ((code & 0xff) == 254 ? (int) spaceWidth : charWidths[code & 0xff] + charSpacing);
				} else {
					next = pen + spaceWidth;
				}
			} else {
				// 255 is followed by the index of a label drawn inline
				byte label = run[++k];
				byte[] glyphs = getLabelBytes(label);
				if (glyphs != null)
					drawTextRun(graphics, glyphs, pen, y);
				next = pen + getLabelWidth(label);
			}
			pen = next;
		}
	}

	/**
	 * Align bits follow the Graphics anchors: 64 baseline, 32 bottom, 2 vertical centre, 1
	 * horizontal centre, 8 right. Top and left need no shift.
	 */
	private static void drawAlignedRun(Graphics graphics, byte[] run, int x, int y, int from, int to, int align) {
		if ((align & 0x40) != 0) {
			y -= ascent;
		} else if ((align & 0x20) != 0) {
			y -= lineHeight;
		} else if ((align & 2) != 0) {
			y -= lineHeight >> 1;
		}
		if ((align & 1) != 0) {
			x -= measureText(run, from, to) >> 1;
		} else if ((align & 8) != 0) {
			x -= measureText(run, from, to);
		}
		drawGlyphRun(graphics, run, x, y, from, to);
	}

	/**
	 * Draws nothing when the text does not encode.
	 */
	public static void drawString(Graphics graphics, String text, int x, int y, int align) {
		byte[] bytes;
		if ((bytes = encodeText(text)) == null) {
			return;
		}
		drawTextBytes(graphics, bytes, x, y, align);
	}

	private static void drawTextBytes(Graphics graphics, byte[] run, int x, int y, int align) {
		drawAlignedRun(graphics, run, x, y, 0, run.length - 1, align);
	}

	private static void drawTextRun(Graphics graphics, byte[] run, int x, int y) {
		drawGlyphRun(graphics, run, x, y, 0, run.length - 1);
	}

	/**
	 * A null run measures 0.
	 */
	private static int measureText(byte[] run) {
		if (run == null) {
			return 0;
		}
		return measureText(run, 0, run.length - 1);
	}

	private static boolean dirtyFlag;
	private static String counterUnit;

	// 0xff prefixes an escaped byte, 0xfe is a line break
	private static int measureText(byte[] bytes, int from, int to) {
		// A null page measures 0. The range from..to is inclusive, and an escape byte takes its
		// following byte with it, so `to` must not end on a 0xff.
		if (bytes == null) {
			return 0;
		}
		int width = 0;
		for (int index = from; index <= to; index++) {
			if ((bytes[index] & 0xff) == 0xff) {
				width += getLabelWidth(bytes[++index]);
			} else if ((bytes[index] & 0xff) == 0xfe) {
				// A line-break byte adds the fixed width spaceWidth instead of a glyph width.
				width += spaceWidth;
			} else {
				width += charWidths[bytes[index] & 0xff] + charSpacing;
			}
		}
		return width;
	}

	private static byte[] encodeText(String text) {
		char[] chars = text.toCharArray();
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < bytes.length; ++i) {
			char c = chars[i];
			if (c == 10) {
				bytes[i] = -2;
			} else if (c == '\uffff') {
				bytes[i] = -1;
				bytes[++i] = (byte) chars[i];
			} else {
				int j;
				for (j = 0; j < alphabetSize; ++j) {
					if (c != charTable[j]) {
						continue;
					}
					bytes[i] = (byte) j;
					break;
				}
				if (j == alphabetSize) {
					return null;
				}
			}
		}
		return bytes;
	}

	/**
	 * Expands each 0xff reference into its label's glyph bytes, so a page with no references is
	 * returned as stored. A label that does not encode adds nothing.
	 */
	private static byte[] loadPageData(int page) {
		byte[] pageBytes = textPages[page];
		if (hasPageReferences(page)) {
			int slot = findCacheSlot(page);
			int length = pageBytes.length;
			for (int index = 0; index < pageBytes.length; ++index) {
				if ((pageBytes[index] & 0xff) == 0xff) {
					// The two-byte escape is replaced by the label, e.g. one reference to a 5-char
					// label grows the page by 3.
					length -= 2;
					byte[] glyphs = getLabelBytes(pageBytes[++index]);
					length += glyphs == null ? 0 : glyphs.length;
				}
			}
			byte[] expanded = new byte[length];
			int pos = 0;
			for (int index = 0; index < pageBytes.length; ++index) {
				if ((pageBytes[index] & 0xff) == 0xff) {
					byte[] glyphs = getLabelBytes(pageBytes[++index]);
					for (int j = 0; glyphs != null && j < glyphs.length; ++j) {
						expanded[pos++] = (byte) glyphs[j];
					}
				} else {
					expanded[pos++] = (byte) pageBytes[index];
				}
			}
			pageBytes = expanded;
			// When the expansion equals the cached bytes, the existing wrapped layout stays valid
			// and is kept.
			if (tileRows[slot] != null) {
				if (layerOffsets[slot] == null) {
					return pageBytes;
				}
				byte[] previous = tileRows[slot];
				byte[] current = pageBytes;
				boolean same = false;
				if (current != null && previous != null) {
					int len;
					if ((len = current.length) == previous.length) {
						same = true;
						for (int k = len - 1; k >= 0; --k) {
							if (current[k] != previous[k]) {
								// Setting k to -1 ends the scan at the first differing byte.
								k = -1;
								same = false;
							}
						}
					}
				}
				if (same) {
					return pageBytes;
				}
			}
			// Changed text resets the layout to the placeholder [page, -1] so getWrappedLayout
			// rebuilds it.
			tileRows[slot] = pageBytes;
			layerOffsets[slot] = new short[2];
			layerOffsets[slot][0] = (short) page;
			layerOffsets[slot][1] = -1;
		}
		return pageBytes;
	}

	/**
	 * Remembers per page whether it contains 0xff references, in a ring of 5 keys. The low 15 bits
	 * hold the page and bit 15 holds the flag. An initial key of -1 has low bits 32767, which
	 * matches none of the 151 pages.
	 */
	private static boolean hasPageReferences(int page) {
		for (int index = 0; index < cacheKeys.length; ++index) {
			if ((cacheKeys[index] & 32767) != page) {
				continue;
			}
			if ((cacheKeys[index] & 32768) == 32768) {
				return true;
			}
			return false;
		}
		byte[] bytes = textPages[page];
		boolean hasRef = false;
		for (int i = 0; i < bytes.length; ++i) {
			if ((bytes[i] & 0xff) == 0xff) {
				hasRef = true;
				break;
			}
		}
		cacheKeys[cacheNextSlot] = (short) page;
		if (hasRef) {
			cacheKeys[cacheNextSlot] |= Short.MIN_VALUE;
		}
		cacheNextSlot = ++cacheNextSlot % 5;
		return hasRef;
	}

	/**
	 * Returns null on any read failure, including end of stream.
	 */
	private static String readUtfString(DataInputStream stream) {
		String text = null;
		try {
			text = stream.readUTF();
		} catch (Exception exception) {
		}
		return text;
	}

	// Layout: page, width, counter4, spacing, then (end index, line width) pairs
	private static short[] getWrappedLayout(int page, int width) {
		// Rebuilt when width, counter4 or spacing changed, and always for pages with references,
		// because their labels can change between calls.
		int slot = findCacheSlot(page);
		if (layerOffsets[slot] == null || layerOffsets[slot][1] != width
				|| layerOffsets[slot][2] != counter4
				|| layerOffsets[slot][3] != charSpacing
				|| hasPageReferences(page)) {
			byte space = encodeText(" ")[0];
			layerOffsets[slot] = new short[2];
			layerOffsets[slot][0] = (short) page;
			layerOffsets[slot][1] = -1;
			byte[] pageBytes = loadPageData(page);
			// Each byte ends at most one line, so 2 entries per byte plus the 4-entry header is an
			// upper bound.
			int[] layout = new int[(pageBytes.length << 1) + 4];
			layout[0] = page;
			layout[1] = width;
			layout[2] = counter4;
			layout[3] = charSpacing;
			int out = 4;
			int lineStart = 0;
			int lineWidth = 0;
			int breakPos = 0;
			int breakWidth = 0;
			for (short pos = 0; pos < pageBytes.length; ++pos) {
				short cur = pos;
				if ((pageBytes[cur] & 0xff) == 0xfe) {
					layout[out++] = cur;
					layout[out++] = lineWidth;
					lineStart = cur + 1;
					lineWidth = 0;
					breakPos = cur;
					breakWidth = 0;
					continue;
				}
				if (pageBytes[cur] == space) {
					breakPos = cur;
					breakWidth = lineWidth;
				}
				lineWidth += (pageBytes[cur] & 0xff) == 0xfe ? (int) spaceWidth
						: charWidths[pageBytes[cur] & 0xff] + charSpacing;
				// The last glyph's trailing spacing is not counted. With width 20 and spacing 1, a
				// line measuring 21 still fits.
				if (lineWidth <= width + charSpacing) {
					continue;
				}
				// With no space on this line, or only the space already used for the previous
				// break, the line is cut just before the current glyph.
				if (breakPos == 0 || (out > 4 && breakPos == layout[out - 2])) {
					breakPos = cur - 1;
					breakWidth = measureText(pageBytes, lineStart, breakPos);
				}
				layout[out++] = breakPos;
				layout[out++] = breakWidth;
				lineStart = breakPos + 1;
				lineWidth = measureText(pageBytes, lineStart, cur);
			}
			if (pageBytes.length > 0 && lineStart != pageBytes.length) {
				layout[out++] = pageBytes.length - 1;
				layout[out++] = lineWidth;
			}
			// Entries are stored as shorts, so pages are limited to 32767 bytes.
			layerOffsets[slot] = new short[out];
			for (int n = 0; n < out; ++n) {
				layerOffsets[slot][n] = (short) layout[n];
			}
		}
		return layerOffsets[slot];
	}

	/**
	 * Returns the slot holding page p's layout. Otherwise it evicts the next of 5 slots
	 * round-robin and clears its layout, but not its tileRows entry.
	 */
	private static final int findCacheSlot(int p) {
		for (int i = 0; i < 5; ++i) {
			if (layerOffsets[i] == null || layerOffsets[i][0] != p) {
				continue;
			}
			return i;
		}
		layerOffsets[cacheEvictIndex] = null;
		byte evict = cacheEvictIndex;
		cacheEvictIndex = (byte) (++cacheEvictIndex % 5);
		return evict;
	}

	private static void initCaches() {
		textPages = new byte[151][];
		// commandCodes[0..5] hold the pack loaded in each slot, with -1 meaning none. [6..11] hold
		// each slot's first page and [12..17] its page count.
		for (int i = 0; i < 6; ++i) {
			commandCodes[i] = -1;
		}
		tileRows = new byte[5][];
		cacheKeys = new short[5];
		for (int i = 0; i < 5; ++i) {
			cacheKeys[i] = -1;
		}
	}
	private static void loadPackIndexes(){
		try {
			DataInputStream stream = openResource("Txts_Packs_Indexes.txt");
			int count;
			itemRows = new byte[count = stream.readByte()][];
			dataOffsets = new int[count];
			for (int i = 0; i < count; ++i) {
				itemRows[i] = encodeText(readUtfString(stream));
				dataOffsets[i] = stream.readByte();
			}
			stream.close();
		} catch (Exception exception) {
		}
	}

	private static void loadPack(int slot) {
		if (commandCodes[slot] == currentPack) {
			return;
		}
		packReady = false;
		try {
			short first;
			DataInputStream stream = openResource("Txts_Pack_nb_"
					+ currentPack);
			// The header is a table of unsigned shorts. Entry `slot` gives the distance from just
			// past that entry to the slot's data.
			stream.skipBytes(slot * 2);
			stream.skipBytes(stream.readUnsignedShort());
			short count = first = 0;
			// If the stream ends before the header, first and count stay 0 and no pages are
			// loaded.
			try {
				first = stream.readShort();
				count = stream.readShort();
			} catch (Exception exception) {
			}
			commandCodes[slot + 6] = first;
			commandCodes[slot + 12] = count;
			for (int i = 0; i < count; ++i) {
				String text = readUtfString(stream);
				textPages[first] = encodeText(text);
				if (first == 64 && !"".equals(text)) {
					getMapHeight = text;
				} else if (first == 65 && !"".equals(text)) {
					counterUnit = text;
				}
				if (first == 72 && !"".equals(text)) {
					helpText = text;
				}
				++first;
			}
			// Page 24 is aliased to page 71, and page 32 is rebuilt from the demo limits using the
			// texts captured from pages 64, 65 and 72.
			if (canOpenLink) {
				textPages[24] = textPages[71];
				String text = "";
				if (demoTimeSet) {
					text = text + ""
							+ (demoTimeLimit / 1000L)
							+ getMapHeight + "\n";
				}
				if (demoGameSet) {
					text = text + "" + demoGameLimit
							+ counterUnit;
				}
				// With neither limit set, a one-game limit is imposed and recorded as set.
				if (!(demoTimeSet || demoGameSet)) {
					text = "" + (demoGameLimit = 1)
							+ counterUnit;
					demoGameSet = true;
				}
				if (backPressed) {
					text = helpText;
				}
				textPages[32] = encodeText(text);
			}
			stream.close();
			System.gc();
			// The slot is marked as holding this pack only after a full read, so a failed load is
			// retried on the next call.
			commandCodes[slot] = (short) currentPack;
			packReady = true;
		} catch (Exception exception) {
		}
	}

	private static void selectPack(int index) {
		currentPack = (byte) index;
		// Only slots that already hold a pack are reloaded. Afterwards every layout and expansion
		// cache is dropped, because page bytes may have changed.
		packOffset = dataOffsets[currentPack];
		for (int i = 0; i < 6; ++i) {
			if (commandCodes[i] == -1) {
				continue;
			}
			loadPack(i);
		}
		for (int i = 0; i < 5; ++i) {
			layerOffsets[i] = null;
		}
		tileRows = new byte[5][];
		cacheKeys = new short[5];
		for (int i = 0; i < 5; ++i) {
			cacheKeys[i] = -1;
		}
	}

	private static void drawPage(Graphics graphics, int page, int x, int y, int flags) {
		byte[] pageBytes = textPages[page];
		int last = pageBytes.length - 1;
		// horizontal alignment is resolved here and cleared from the flags
		if ((flags & 1) != 0) {
			x -= measureText(pageBytes, 0, last) >> 1;
			flags &= ~1;
		} else if ((flags & 8) != 0) {
			x -= measureText(pageBytes, 0, last);
			flags &= ~8;
		}
		drawAlignedRun(graphics, pageBytes, x, y, 0,
				last, flags | 0x10);
	}

	/**
	 * Returns true when every line from firstLine on has been drawn, and false when drawing
	 * stopped early with lines left. Drawing stops once y passes y + bottom - lineHeight. With
	 * y=10, bottom=50 and lineHeight 12, lines are drawn at 10, 22, 34 and 46.
	 */
	private static boolean drawWrappedPage(Graphics graphics, int page, int x, int y, int width, int bottom, int firstLine, int flags) {
		byte[] pageBytes = loadPageData(page);
		short[] layout;
		int lineCount = ((layout = getWrappedLayout(page, width)).length - 4) / 2;
		if (firstLine >= lineCount) {
			return true;
		}
		int drawX = x;
		int lh = lineHeight;
		int prevEnd = 0;
		int limit = bottom + (y - lh);
		boolean centerX = false;
		boolean rightX = false;
		if ((flags & 1) != 0) {
			drawX += width >> 1;
			centerX = true;
		} else if ((flags & 8) != 0) {
			drawX += width;
			rightX = true;
		}
		if (firstLine != 0) {
			// A line starts one byte after the previous line's end index.
			prevEnd = layout[2 * (firstLine - 1) + 4] + 1;
		}
		for (int line = firstLine; line < lineCount; ++line) {
			int offset = 0;
			int entry = line * 2 + 4;
			if (centerX) {
				offset = layout[entry + 1] / 2;
			}
			if (rightX) {
				offset = layout[entry + 1];
			}
			drawGlyphRun(graphics, pageBytes, drawX - offset, y, prevEnd,
					layout[entry]);
			y += lh;
			if (y > limit && line < lineCount - 1) {
				return false;
			}
			prevEnd = layout[entry] + 1;
		}
		return true;
	}

	private static int countLines(int page, int width) {
		short[] layout = getWrappedLayout(page, width);
		return (layout.length - 4) / 2;
	}

	private static String getPageString(int page) {
		byte[] bytes = textPages[page];
		StringBuffer buffer = new StringBuffer();
		if (bytes == null) {
			return "";
		}
		int length = bytes.length;
		for (int i = 0; i < length; ++i) {
			if ((bytes[i] & 0xff) == 0xfe) {
				buffer.append('\n');
				continue;
			}
			if ((bytes[i] & 0xff) == 0xff) {
				++i;
				continue;
			}
			buffer.append(charTable[bytes[i] & 0xff]);
		}
		return buffer.toString();
	}

	/**
	 * Opens the store, creating it if absent. A new store gets an empty record so that record 1
	 * always exists for getRecord and setRecord.
	 */
	private static RecordStore openStore(String name) {
		RecordStore store = null;
		String[] names = null;
		try {
			names = RecordStore.listRecordStores();
		} catch (Exception exception) {
		}
		if (names != null) {
			try {
				int i;
				for (i = 0; i < names.length; ++i) {
					if (names[i].compareTo(name) != 0) {
						continue;
					}
					store = RecordStore.openRecordStore(name, false);
					break;
				}
				if (i == names.length) {
					store = RecordStore.openRecordStore(name, true);
				}
			} catch (Exception exception) {
			}
		}
		if (store == null) {
			try {
				store = RecordStore.openRecordStore(name, true);
			} catch (Exception exception) {
			}
		}
		try {
			if (store.getNextRecordID() == 1) {
				RecordStore store1 = store;
				try {
					for (int i = 0; i < 1; ++i) {
						store1.addRecord(new byte[0], 0, 0);
					}
				} catch (Exception exception) {
				}
			}
		} catch (Exception exception) {
		}
		return store;
	}

	private static ByteArrayInputStream readCrashRecord(int unusedIndex) {
		ByteArrayInputStream stream = null;
		// Once a write has failed, dirtyFlag stays set and all later reads and writes are skipped.
		if (dirtyFlag) {
			return null;
		}
		RecordStore store = openStore("Crash08RMS");
		try {
			byte[] record;
			// An empty record reads as no saved data.
			if ((record = store.getRecord(1)) != null && record.length != 0) {
				stream = new ByteArrayInputStream(record);
			}
			store.closeRecordStore();
		} catch (Exception exception) {
		}
		return stream;
	}

	private static boolean writeCrashRecord(int unusedIndex, ByteArrayOutputStream stream) {
		boolean ok;
		if (dirtyFlag) {
			return false;
		}
		ok = false;
		Object unusedA = null;
		Object unusedB = null;
		try {
			byte[] data = stream.toByteArray();
			RecordStore store;
			(store = openStore("Crash08RMS")).setRecord(1, data, 0,
					data.length);
			store.closeRecordStore();
			ok = true;
		} catch (Exception exception) {
		}
		dirtyFlag |= !ok;
		// dialogType 1 signals a failed save.
		dialogType = (ok ? (byte) 0 : (byte) 1);
		return ok;
	}

	/**
	 * Allows at most one active player per board. The resulting counts must also map to a set bit
	 * in deadline.
	 */
	private static boolean canStartPlayer(int slot) {
		if (activePlayerCounts[slot] >= 1) {
			return false;
		}
		++activePlayerCounts[slot];
		boolean ok = isFlagSet(activePlayerCounts[0], activePlayerCounts[1],
				activePlayerCounts[2]);
		--activePlayerCounts[slot];
		return ok;
	}

	/**
	 * The bit index is first + 4*second + 16*third, e.g. counts (0,1,0) test bit 4 and (1,0,1)
	 * test bit 17.
	 */
	private static boolean isFlagSet(int first, int second, int third) {
		if ((deadline >> first + (second << 2) + (third << 4)
				& 1L) == 0L) {
			return false;
		}
		return true;
	}

	private static void releasePlayer(int slot) {
		channelIds[slot] = -1;
		channelBoards[slot] = -1;
		try {
			if (musicPlayers[slot] != null) {
				musicPlayers[slot].close();
				musicPlayers[slot] = null;
			}
		} catch (Throwable throwable) {
		}
		musicPlayers[slot] = null;
		System.gc();
		channelStart[slot] = 0;
		if (slot == currentPlayerSlot) {
			currentPlayerSlot = -1;
		}
	}

	private static void startPlayer(int slot) {
		try {
			musicPlayers[slot].start();
			VolumeControl control = (VolumeControl) ((Controllable) musicPlayers[slot])
					.getControl("VolumeControl");
			// Board 0 uses musicVolume, board 1 uses moveDelay, and any other board uses
			// jumpDelay.
			if (channelBoards[slot] == 0) {
				control.setLevel(musicVolume);
			} else if (channelBoards[slot] == 1) {
				control.setLevel(moveDelay);
			} else {
				control.setLevel(jumpDelay);
			}
		} catch (Throwable throwable) {
		}
	}

	private static void createPlayer(int slot) {
		try {
			// The low 9 bits of the channel id pick resource "a<n>", and bits 13-14 pick the board
			// and its media type. For example, id 0x2005 gives "a5" on board 1.
			musicStreams[slot] = openResource("a"
					+ (channelIds[slot] & 511));
			channelBoards[slot] = channelIds[slot] >> 13 & 3;
			System.gc();
			musicPlayers[slot] = Manager.createPlayer(musicStreams[slot],
					mediaTypes[channelBoards[slot]]);
			musicPlayers[slot].prefetch();
		} catch (Throwable throwable) {
			// A failed create marks the channel empty.
			channelIds[slot] = -1;
		}
	}

	private static void stopPlayer(int slot) {
		try {
			musicPlayers[slot].stop();
		} catch (Throwable throwable) {
		}
		channelStart[slot] = 0;
		if (eventMask == channelIds[slot]) {
			eventMask = -1;
		}
	}

	private static void countActivePlayers() {
		for (int i = 0; i < 3; ++i) {
			activePlayerCounts[i] = 0;
		}
		for (int i = 0; i < 2; ++i) {
			if (musicPlayers[i] != null) {
				// 400 is Player.STARTED. Players that are not started and not flagged in
				// channelStart are released.
				if (musicPlayers[i].getState() == 400) {
					++activePlayerCounts[channelBoards[i]];
					continue;
				}
				if (channelStart[i] != 0) {
					continue;
				}
				releasePlayer(i);
				continue;
			}
			channelIds[i] = -1;
		}
	}

	private static void requestStopAndWait() {
		stopRequested = true;
		// Blocks until cursorVisible becomes true, polling every 1 ms.
		while (!cursorVisible) {
			try {
				Thread.sleep(1L);
			} catch (Exception exception) {
			}
		}
	}

	private static void queueSound(int sound, int loops) {
		waitWhileBusy();
		if (gameOver) {
			// While sound is suspended, only sounds with bit 15 set are kept, as the latest value in
			// eventMask and pendingPos.
			if ((sound & 32768) != 0) {
				eventMask = sound;
				pendingPos = loops;
			}
			return;
		}
		long now;
		// Sounds below 32768 are dropped if they arrive within 200 ms of the last accepted sound.
		// Sounds with bit 15 set are never throttled.
		if ((now = System.currentTimeMillis()) - frameTime2 < 200L
				&& sound < 32768) {
			return;
		}
		frameTime2 = now;
		// An action still pending is overwritten after a single 1 ms pause.
		if (pendingAction >= 0) {
			try {
				Thread.sleep(1L);
			} catch (Exception exception) {
			}
		}
		pendingAction = sound;
		fadeStep = loops;
	}

	private static void waitWhileBusy() {
		while (eventBusy) {
			try {
				Thread.sleep(1L);
			} catch (Exception exception) {
			}
		}
	}

	private static void resetSound(boolean flag) {
		eventMask = -1;
		waitWhileBusy();
		if (gameOver) {
			return;
		}
		requestStopAndWait();
		for (int i = 0; i < 2; ++i) {
			if (musicPlayers[i] == null) {
				continue;
			}
			releasePlayer(i);
		}
		currentPlayerSlot = -1;
		currentFrame = -1;
		stopRequested = false;
		System.gc();
	}

    private static byte kind;
    private static int targetRow; // 目标纵坐标
    private static short[] frameIndex;

    /**
     * This queues a stop of the sound for the play thread. fadeTarget holds one request at a time,
     * so the method spins until the previous request is consumed. The same sound is also removed
     * from eventMask if it is parked there. During gameOver, only currentFrame's sound can be
     * stopped.
     */
    private static void stopSound(int sound) {
        if (eventMask == sound)
            eventMask = -1;
        if (gameOver && sound != currentFrame)
            return;
        if (fadeTarget == sound)
            return;
        while (fadeTarget >= 0)
            try { Thread.sleep(1L); } catch (Exception exception) {}
        fadeTarget = sound;
    }

    /**
     * Stops every started player and zeroes the plays left on the rest, so nothing replays. Does
     * nothing during gameOver.
     */
    public static void updatePlayers() {
        if (gameOver)
            return;
        requestStopAndWait();
        for (int i = 0; i < 2; i++) {
            if (channelIds[i] >= 0)
                if (musicPlayers[i].getState() == 400) {
                    stopPlayer(i);
                } else {
                    channelStart[i] = 0;
                }
        }
        // The play thread stays in its 20 ms wait while stopRequested is true; clearing it lets
        // the thread resume.
        stopRequested = false;
    }

    /**
     * A key of 0 or more asks whether that sound is started. -3 asks whether a sound flagged
     * 0x8000 is started. Any other negative key asks whether any player is started. 400 is
     * Player.STARTED.
     */
    private static boolean isChannelActive(int key) {
        for (int i = 0; i < 2; i++) {
            if (musicPlayers[i] != null && musicPlayers[i].getState() == 400)
                if (key >= 0) {
                    if (key == channelIds[i])
                        return true;
                } else if (key == -1) {
                    return true;
                } else if (key != -3) {
                    return true;
                } else if ((channelIds[i] & 0x8000) != 0) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Each pass handles, in this order: a queued stop, a queued end-of-loop, a queued play, then
     * replays of finished players, then a wait in 20 ms steps. Stops run first so that a stop for
     * the sound queued to play cancels it.
     */
    public static void playLoop() {
        running = true;
        while (true) {
            int i;
            if (fadeTarget >= 0) {
                int value = fadeTarget;
                for (i = 0; i < 2; i++) {
                    if (channelIds[i] == value)
                        if (musicPlayers[i].getState() == 400) {
                            stopPlayer(i);
                        } else {
                            channelStart[i] = 0;
                        }
                }
                if (fadeTarget == pendingAction)
                    pendingAction = -1;
                fadeTarget = -1;
            }
            if (fadeLevel >= 0) {
                int value = fadeLevel;
                for (i = 0; i < 2; i++) {
                    if (channelIds[i] == value)
                        if (musicPlayers[i].getState() == 400) {
                            // Leaving one play left makes the current play the last one.
                            channelStart[i] = 1;
                        } else {
                            channelStart[i] = 0;
                        }
                }
                if (fadeLevel == pendingAction)
                    pendingAction = -1;
                fadeLevel = -1;
            }
            pending:
            if (pendingAction >= 0) {
                i = pendingAction;
                pendingAction = -1;
                int loops = fadeStep;
                // During gameOver, a sound flagged 0x8000 is parked in eventMask together with its
                // loop count. Other sounds are dropped.
                if (gameOver) {
                    if ((i & 0x8000) != 0) {
                        eventMask = i;
                        pendingPos = loops;
                    }
                    break pending;
                }
                // The category is in bits 13 and 14; category 3 is never played.
                if ((i >> 13 & 0x3) >= 3)
                    break pending;
                countActivePlayers();
                boolean exclusive = ((i & 0x8000) != 0);
                // Sounds flagged 0x8000 need hasFocus; all others need fadeActive.
                if (exclusive && !hasFocus)
                    break pending;
                if (!exclusive && !fadeActive)
                    break pending;
                // Only one sound flagged 0x8000 holds a slot, so a new one releases the old one.
                if (exclusive && currentPlayerSlot >= 0) {
                    releasePlayer(currentPlayerSlot);
                    currentPlayerSlot = -1;
                    countActivePlayers();
                }
                int j;
                for (j = 0; j < 2 && channelIds[j] != i; j++);
                // A sound already loaded in a slot is rewound rather than created again.
                if (j != 2) {
                    try {
                        musicPlayers[j].setMediaTime(0L);
                    } catch (Throwable throwable) {}
                } else {
                    int k;
                    if (!canStartPlayer(k = i >> 13 & 0x3)) {
                        // When a 0x8000 sound holds a slot, isFlagSet decides whether one player
                        // of category k may run beside it. If not, the request is dropped.
                        if (currentPlayerSlot >= 0) {
                            int[] counts = new int[3];
                            counts[k] = counts[k] + 1;
                            counts[channelBoards[currentPlayerSlot]] = counts[channelBoards[currentPlayerSlot]] + 1;
                            if (!isFlagSet(counts[0], counts[1], counts[2])) {
                                break pending;
                            }
                        }
                        // The player to evict must be started and outside the 0x8000 slot. It is
                        // one of the same category if that category has players, otherwise any
                        // started one. A single eviction ends the loop.
                        while (!canStartPlayer(k)) {
                            int n;
                            // 找一个正在播放且可让出的播放器
                            for (n = 0; n < 2; n++) {
                                if (n != currentPlayerSlot) {
                                    if (activePlayerCounts[k] == 0) {
                                        if (channelBoards[n] >= 0 && musicPlayers[n].getState() == 400)
                                            break;
                                    } else if (channelBoards[n] == k && musicPlayers[n].getState() == 400) {
                                        break;
                                    }
                                }
                            }
                            if (n != 2) {
                                activePlayerCounts[channelBoards[n]] = (byte) (activePlayerCounts[channelBoards[n]] - 1);
                                releasePlayer(n);
                                break;
                            }
                            countActivePlayers();
                        }
                    }
                    int m = i;
                    busy = true;
                    waitWhileBusy();
                    int slot;
                    if (gameOver) {
                        busy = false;
                        slot = -1;
                    } else if ((m >> 13 & 0x3) < 3) {
                        int freeSlot = -1;
                        int idleSlot = -1;
                        int s;
                        // The first empty slot is preferred. Otherwise a stopped slot that does
                        // not hold the 0x8000 sound is reused, keeping its player if it already
                        // holds this sound.
                        for (s = 0; s < 2; s++) {
                            if (musicPlayers[s] == null) {
                                if (freeSlot < 0)
                                    freeSlot = s;
                            } else if (musicPlayers[s].getState() != 400 && s != currentPlayerSlot) {
                                idleSlot = s;
                                if (channelIds[s] == m)
                                    break;
                            }
                        }
                        if (s >= 2) {
                            if (freeSlot >= 0) {
                                s = freeSlot;
                            } else {
                                s = idleSlot;
                                releasePlayer(idleSlot);
                            }
                            channelIds[s] = m;
                            createPlayer(s);
                            // createPlayer reports failure by leaving a negative channel id, and
                            // the sound is then not played.
                            if (channelIds[s] < 0)
                                s = -1;
                        }
                        busy = false;
                        slot = s;
                    } else {
                        busy = false;
                        slot = 0;
                    }
                    if (slot >= 0) {
                        if (exclusive)
                            currentPlayerSlot = (byte) slot;
                        channelStart[slot] = loops;
                        startPlayer(slot);
                    }
                }
            }
            // channelStart is the number of plays left. Example: with 3, the sound plays, replays
            // at 2 and at 1, and stops at 0, giving three plays. A value of 0 never replays. A
            // negative value counts further down, so it keeps repeating.
            for (i = 0; i < 2; i++) {
                if (musicPlayers[i] != null && musicPlayers[i].getState() != 400)
                    if (channelStart[i] != 0 && --channelStart[i] != 0) {
                        try {
                            musicPlayers[i].setMediaTime(0L);
                        } catch (Throwable throwable) {}
                        startPlayer(i);
                    }
            }
            if (currentPlayerSlot >= 0 && musicPlayers[currentPlayerSlot] != null)
                musicPlayers[currentPlayerSlot].getState();
            // cursorVisible is true only while this thread is waiting.
            cursorVisible = true;
            do {
                try {
                    Thread.sleep(20L);
                } catch (Exception exception) {}
            } while (stopRequested);
            cursorVisible = false;
            if (!running)
                break;
        }
    }

    /**
     * Writes the low 32 bits of value big-endian at writePos and advances writePos by 4.
     */
    private static void writeBigEndianInt(long value) {
        imageBuffer[writePos++] = (byte)(int)(value >>> 24L);
        imageBuffer[writePos++] = (byte)(int)(value >>> 16L);
        imageBuffer[writePos++] = (byte)(int)(value >>> 8L);
        imageBuffer[writePos++] = (byte)(int)value;
    }

    private static Image buildImage(long level) {
        int width = rawData[0] & 0xFF;
        int height = rawData[1] & 0xFF;
        byte paletteId = rawData[2];
        if (paletteId == -1)
            paletteId = 0;
        System.arraycopy(headerTemplate, 0, imageBuffer, 0, headerTemplate.length);
        // Only the low byte of each 4-byte IHDR dimension is written, so the template must hold
        // zeros in the upper three bytes.
        imageBuffer[19] = (byte) width;
        imageBuffer[23] = (byte) height;
        // 29 is the 8-byte signature plus the IHDR length, type and 13 data bytes. The CRC covers
        // type and data: 17 bytes starting at offset 12.
        writePos = 29;
        writeBigEndianInt(crc32(imageBuffer, 12, 17));
        // 每个调色板的样式在 level 中占4位
        byte styleId = (byte) ((paletteId << 4 | (int) (level >> paletteId * 4 & 0xFL)) & 0xF);
        byte[] palette;
        // The paletteId << 4 part is masked away, so styleId is just the nibble of level at
        // position paletteId. A value of 15 keeps the stored palette; any other value picks a
        // style.
        if (styleId == 15) {
            extraLength = flagBytes[paletteId][0] & 0xFF;
            palette = flagBytes[paletteId];
        } else {
            byte[] styleData = mapLayers[paletteId][styleId];
            extraLength = flagBytes[paletteId][0] & 0xFF;
            int baseLength = flagBytes[paletteId].length - extraLength;
            int entryCount = styleData.length / 5;
            byte[] alphaEntries;
            if (extraLength == 0) {
                // With no stored pairs, two zero bytes are kept ahead of the style pairs, which
                // gives index 0 an alpha of 0.
                extraLength = 2;
                alphaEntries = new byte[2 + (entryCount << 1)];
            } else {
                alphaEntries = new byte[extraLength + (entryCount << 1)];
                System.arraycopy(flagBytes[paletteId], baseLength, alphaEntries, 0, extraLength);
            }
            // Style entries are 5 bytes: palette index, R, G, B, alpha. Each entry adds an (index,
            // alpha) pair and overwrites that index's RGB at index * 3 + 1, since byte 0 is the
            // count.
            for (int i = 0; i < entryCount; i++) {
                alphaEntries[extraLength++] = styleData[i * 5];
                alphaEntries[extraLength++] = styleData[i * 5 + 4];
            }
            byte[] merged = new byte[extraLength + baseLength];
            System.arraycopy(flagBytes[paletteId], 0, merged, 0, baseLength);
            System.arraycopy(alphaEntries, 0, merged, baseLength, extraLength);
            // Byte 0 must match the new pair byte count, because paletteSize below is derived from
            // it.
            merged[0] = (byte) extraLength;
            for (int i = 0; i < styleData.length; i += 5) {
                System.arraycopy(styleData, i + 1, merged, (styleData[i] & 0xFF) * 3 + 1, 3);
            }
            long crc = crc32(merged, 1, baseLength - 5);
            merged[baseLength - 4] = (byte)(int)(crc >>> 24L);
            merged[baseLength - 3] = (byte)(int)(crc >>> 16L);
            merged[baseLength - 2] = (byte)(int)(crc >>> 8L);
            merged[baseLength - 1] = (byte)(int)crc;
            palette = merged;
        }
        // PLTE 块
        int paletteSize = (palette.length - 5) - extraLength;
        // Palette layout: byte 0 counts the alpha-pair bytes kept at the end, then come the RGB
        // triples, then 4 CRC bytes, then the pairs. The 5 is the count byte plus the CRC.
        // Example: 48 RGB bytes and 4 pair bytes give length 57, paletteSize 57 - 5 - 4 = 48,
        // which is 16 colours.
        writeBigEndianInt(paletteSize);
        chunkStart = writePos;
        writeBigEndianInt(1347179589L);
        // This copies the RGB data and the 4 stored CRC bytes. writePos only moves past the RGB,
        // so the CRC computed next overwrites them.
        System.arraycopy(palette, 1, imageBuffer, writePos, paletteSize + 4);
        writePos += paletteSize;
        writeBigEndianInt(crc32(imageBuffer, chunkStart, writePos - chunkStart));
        byte[] alphaData = palette;
        int alphaStart = paletteSize + 5;
        // Only the stored palette can arrive here with no pairs. A single pair (index 0, alpha 0)
        // is used instead.
        if (extraLength == 0) {
            alphaData = new byte[2];
            alphaData[0] = 0;
            alphaData[1] = 0;
            alphaStart = 0;
            extraLength = 2;
        }
        // tRNS 块
        int colorCount = paletteSize / 3;
        writeBigEndianInt(colorCount);
        chunkStart = writePos;
        writeBigEndianInt(1951551059L);
        // Every palette entry defaults to opaque (255). Only the indices named in the alpha pairs
        // change.
        for (int i = 0; i < colorCount; i++) {
            imageBuffer[writePos + i] = -1;
        }
        for (int i = alphaStart; i < alphaStart + extraLength; i += 2) {
            int index = alphaData[i] & 0xFF;
            imageBuffer[writePos + index] = alphaData[i + 1];
        }
        // Palette index 0 is always fully transparent, even when an alpha pair gave it another
        // value.
        imageBuffer[writePos] = 0;
        writePos += colorCount;
        writeBigEndianInt(crc32(imageBuffer, chunkStart, writePos - chunkStart));
        // IDAT 块: 未压缩的 zlib 数据
        int dataLength = (width + 1) * height;
        // The 11 extra bytes are the 2-byte zlib header, the 5-byte block header and the 4-byte
        // Adler-32.
        writeBigEndianInt(dataLength + 11);
        chunkStart = writePos;
        writeBigEndianInt(1229209940L);
        imageBuffer[writePos++] = 120;
        imageBuffer[writePos++] = -38;
        imageBuffer[writePos++] = 1;
        imageBuffer[writePos++] = (byte) dataLength;
        imageBuffer[writePos++] = (byte) (dataLength >>> 8);
        imageBuffer[writePos] = (byte) ~imageBuffer[writePos - 2];
        writePos++;
        imageBuffer[writePos] = (byte) ~imageBuffer[writePos - 2];
        writePos++;
        int src = 4;
        for (int row = 0; row < height; row++) {
            imageBuffer[writePos++] = 0;
            System.arraycopy(rawData, src, imageBuffer, writePos, width);
            writePos += width;
            src += width;
        }
        // The 8 bytes after the pixel rows are copied from the resource unchanged. By the chunk
        // length above, they hold the Adler-32 of the rows and the chunk CRC, so the rows must be
        // copied exactly as stored.
        System.arraycopy(rawData, src, imageBuffer, writePos, 8);
        writePos += 8;
        System.arraycopy(pngFooter, 0, imageBuffer, writePos, pngFooter.length);
        writePos += pngFooter.length;
        return Image.createImage(imageBuffer, 0, writePos);
    }

    /**
     * The palette and style tables load once and are kept. Buffers are allocated only when null,
     * so callers set them to null to get a new size.
     */
    private static void loadPalettes(int size) {
        if (flagBytes == null)
            try {
                DataInputStream dataInputStream = openResource("Boards_Palettes.bin");
                int count = dataInputStream.read();
                flagBytes = new byte[count][];
                for (int j = 0; j < count; j++) {
                    short length = dataInputStream.readShort();
                    flagBytes[j] = new byte[length];
                    int k = 0;
                    int remaining = length;
                    for (int read; (read = dataInputStream.read(flagBytes[j], k, remaining)) < remaining; k += read)
                        remaining -= read;
                }
                dataInputStream.close();
            } catch (Exception exception) {}
        if (mapLayers == null)
            try {
                DataInputStream dataInputStream2 = openResource("Boards_Styles_Datas.bin");
                int count = dataInputStream2.read();
                mapLayers = new byte[count][][];
                for (int j = 0; j < count; j++) {
                    int styleCount = dataInputStream2.read();
                    mapLayers[j] = new byte[styleCount][];
                    for (int k = 0; k < styleCount; k++) {
                        int entries = dataInputStream2.read();
                        int n = 0;
                        int remaining = entries * 5;
                        mapLayers[j][k] = new byte[remaining];
                        while ((n = dataInputStream2.read(mapLayers[j][k], n, remaining)) < remaining)
                            remaining -= n;
                    }
                }
                dataInputStream2.close();
            } catch (Exception exception) {}
        if (imageBuffer == null)
            imageBuffer = new byte[size + 861];
        if (rawData == null)
            rawData = new byte[size];
        initCrcTable();
    }

    /**
     * Each byte's high nibble picks a 4-bit slot and its low nibble is the style written there.
     * Untouched slots stay 15, meaning the stored palette. Example: {0x23} sets slot 2 to 3 and
     * leaves every other slot at 15. The high nibble is also ORed into the next slot, which
     * changes nothing while that slot is still 15. {-1} leaves the result at -1, because the shift
     * count -4 wraps to 60.
     */
    public static long packBytesToLong(byte[] data) {
        long result = -1L;
        for (int i = 0; i < data.length; i++) {
            int j = data[i] >> 4;
            result = result & ~(15L << j * 4) | (long) data[i] << j * 4;
        }
        return result;
    }

    /**
     * Index -1 produces level -1, so every palette keeps its stored colours.
     */
    public static Image loadSprite(short id) {
        return loadSpriteAtPhase(id, (byte)-1, (byte)0);
    }

    private static Image loadSpriteAt(short id, byte index) {
        return loadSpriteAtPhase(id, index, (byte)0);
    }

    public static Image loadSpriteAtPhase(short id, byte index, byte phase) {
        return loadSpriteFrame(id, packBytesToLong(new byte[] { index }));
    }

    /**
     * The high byte of id names the resource file, with 1 to 9 zero-padded to two digits. The low
     * byte picks an entry in an offset table of 4-byte positions that follows a 1-byte header.
     */
    public static Image loadSpriteFrame(short id, long level) {
        int i = id >>> 8 & 0xFF;
        int j = id & 0xFF;
        try {
            DataInputStream dataInputStream = openResource((i > 0 && i < 10) ? ("0" + i + "") : (i + ""));
            // k counts the bytes actually consumed, so skip(m - k) lands at the absolute offset m.
            int k = dataInputStream.skipBytes(1 + j * 4);
            int m = dataInputStream.readInt();
            k += 4;
            dataInputStream.skipBytes(m - k);
            int length = dataInputStream.readShort();
            int n = 0;
            // The buffers are reallocated for every sprite, sized to this entry plus 1000. They
            // are cleared again after the build so they are not kept between loads.
            imageBuffer = null;
            rawData = null;
            loadPalettes(length + 1000);
            if (length > rawData.length) {
                imageBuffer = null;
                rawData = null;
                loadPalettes(length);
            }
            for (int read; (read = dataInputStream.read(rawData, n, length)) < length; n += read)
                length -= read;
            dataInputStream.close();
        } catch (Exception exception) {}
        Image image = buildImage(level);
        imageBuffer = null;
        rawData = null;
        return image;
    }

    public static Image[] loadImages(byte style, Image[] source, short[] indices, short[][] data, long colorMask) {
        return loadImagesFiltered(style, source, indices, data, colorMask, false);
    }

    /**
     * Returns source unchanged when every index other than -1 already has an image. Entries are
     * read forward through one stream, so entry ids along indices must not decrease. Equal ids
     * next to each other share one Image; with dedupeByStyle, they share only when the style also
     * matches.
     */
    private static Image[] loadImagesFiltered(byte style, Image[] source, short[] indices, short[][] data, long colorMask, boolean dedupeByStyle) {
        if (source != null) {
            boolean complete = true;
            for (int i = 0; i < source.length; i++) {
                if (indices[i] != -1 && source[i] == null) {
                    complete = false;
                    break;
                }
            }
            if (complete)
                return source;
        }
        try {
            DataInputStream dataInputStream = openResource((style > 0 && style < 10) ? ("0" + style + "") :
                    (style + ""));
            dataInputStream.skipBytes(1);
            // The offset is absolute, and 5 bytes (the header byte and the int) have already been
            // read.
            dataInputStream.skipBytes(dataInputStream.readInt() - 5);
            int entry = 0;
            short loadedEntry = -1;
            short loadedStyle = -1;
            if (source == null)
                source = new Image[data.length];
            Image image = null;
            for (int j = 0; j < indices.length; j++) {
                short index = indices[j];
                if (index == -1 || source[index] != null)
                    continue;
                short entryId = data[index][0];
                boolean same;
                if (dedupeByStyle) {
                    same = entryId == loadedEntry && data[index][2] == loadedStyle;
                } else {
                    same = entryId == loadedEntry;
                }
                if (same) {
                    source[index] = image;
                    continue;
                }
                if (entryId != loadedEntry) {
                    loadedEntry = entryId;
                    for (; entry != entryId; entry++)
                        dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
                    int length = dataInputStream.readUnsignedShort();
                    int n = 0;
                    imageBuffer = null;
                    rawData = null;
                    loadPalettes(length + 1000);
                    for (int read; (read = dataInputStream.read(rawData, n, length)) < length; n += read)
                        length -= read;
                    entry++;
                }
                // With dedupeByStyle, colorMask is replaced for each image by the style in
                // data[index][2]. The raw data is reused when only the style changes.
                if (dedupeByStyle) {
                    byte[] styleBytes = new byte[1];
                    styleBytes[0] = (byte) data[index][2];
                    colorMask = packBytesToLong(styleBytes);
                    loadedStyle = data[index][2];
                }
                source[index] = buildImage(colorMask);
                image = source[index];
            }
            dataInputStream.close();
            imageBuffer = null;
            rawData = null;
        } catch (Exception exception) {}
        return source;
    }

    /**
     * Maps a direction bit mask to a code. 5 (1|4) and 6 (2|4) are combined directions; any other
     * mask gives 0.
     */
    private static int mapDirection(int flags) {
        switch (flags) {
            case 1: return 1;
            case 4: return 5;
            case 2: return 2;
            case 5: return 4;
            case 6: return 7;
            case 8: return 3;
            case 16: return 6;
            default:
                return 0;
        }
    }

    /**
     * frameIndex holds two shorts per cell, with mapWidth cells per row; the first short is the
     * bgLayer cell, or -1. The result is that cell's first entry, or -1 when the cell is absent or
     * empty.
     */
    public static int firstFrameOf(int col, int row) {
        int i = (mapWidth << 1) * row + col * 2;
        int cell = frameIndex[i];
        if (cell == -1)
            return -1;
        i = 0;
        short eventId = -1;
        if (i < bgLayer[cell].length)
            eventId = bgLayer[cell][i];
        return eventId;
    }

    /**
     * The shown position is offsetX2 - scrollDeltaX (and likewise for rows). This folds the accumulated
     * movement into offsetX2/offsetY and zeroes the deltas.
     */
    private static void applyOffset() {
        if (scrollDeltaX != 0 || cursorRow != 0) {
            offsetX2 -= scrollDeltaX;
            offsetY -= cursorRow;
            scrollDeltaX = 0;
            cursorRow = 0;
        }
    }

    /**
     * A new target zeroes the remaining time, so the next updateMove snaps straight to it. The
     * same target leaves the move untouched.
     */
    private static void setTarget(int col, int row, long now) {
        if (cursorCol != col || targetRow != row) {
            cursorCol = col;
            targetRow = row;
            lastInput = 0L;
            colCount = 0;
            fracY = 0;
        }
    }

    /**
     * lastInput is the ms left in the move when 0 or more. -1 means the move has snapped and waits
     * for applyOffset; -2 means idle at the target. now is the elapsed time in ms.
     */
    private static void updateMove(long now) {
        if (lastInput == -1L)
            if (cursorCol == offsetX2 && targetRow == offsetY) {
                lastInput = -2L;
                velocityX = 0;
                tickCounter = 0;
            } else {
                setTarget(cursorCol, targetRow, 0L);
            }
        if (lastInput >= 0L) {
            // When the time runs out, the offsets jump to the exact target.
            if ((lastInput -= now) <= 0L) {
                scrollDeltaX = offsetX2 - cursorCol;
                cursorRow = offsetY - targetRow;
                colCount = 0;
                fracY = 0;
                lastInput = -1L;
                return;
            }
            // Time accumulates until a whole step is due, and the time those steps used is then
            // subtracted. Example: velocityX 30 and 50 ms give 1 step; 1000 / 30 = 33 ms is used
            // and 17 ms carries over. At zero velocity no step is ever due, so the division is
            // never reached.
            colCount += (int) now;
            int i = velocityX * colCount / 1000;
            if (i != 0) {
                colCount -= i * 1000 / velocityX;
                scrollDeltaX += i;
                if (cursorCol == offsetX2) {
                    scrollDeltaX = 0;
                    velocityX = 0;
                }
                // A step that passes the target is clamped to it, and the velocity is zeroed.
                if (cursorCol < offsetX2 - scrollDeltaX && cursorCol > offsetX2) {
                    scrollDeltaX = offsetX2 - cursorCol;
                    velocityX = 0;
                }
                if (cursorCol > offsetX2 - scrollDeltaX && cursorCol < offsetX2) {
                    scrollDeltaX = offsetX2 - cursorCol;
                    velocityX = 0;
                }
            }
            fracY += (int) now;
            int k = tickCounter * fracY / 1000;
            if (k != 0) {
                fracY -= k * 1000 / tickCounter;
                cursorRow += k;
                if (targetRow == offsetY) {
                    cursorRow = 0;
                    tickCounter = 0;
                }
                if (targetRow < offsetY - cursorRow && targetRow > offsetY) {
                    cursorRow = offsetY - targetRow;
                    tickCounter = 0;
                }
                if (targetRow > offsetY - cursorRow && targetRow < offsetY) {
                    cursorRow = offsetY - targetRow;
                    tickCounter = 0;
                }
            }
        }
    }

    private static long pauseTime;
    private static boolean initialized;
    private static String[] texts;
    private static boolean active;
    private static byte[] progressData;
    private static int selection;
    private static boolean resuming;
    private static boolean interrupted;
    private static short[][] textureInfo;
    private static short[][] tileImageRefs;
    private static int[][] patterns;
    public static short mapHeight;
    public static short mapWidth;
    private static long textureChecksum;
    static int[] keyMap;
    /**
     * This holds the digits typed so far, modulo keyModulus.
     */
    private static int cheatDigits;
    // Key codes grouped by action bit: group i stands for the mask 1 << i
    private static final short[][] keyGroups;
    private static int cheatFlags;
    private static long lastTime;
    private static boolean nonNativeSize;
    private static int scratch1;
    private static int scratch2;
    private static int scratch3;
    private static int scratch4;
    private static int scratch5;

    private static void loadTileset(DataInputStream first, DataInputStream second, byte[] checksumData) {
        boolean noChecksum = true;
        textureChecksum = -1L;
        if (checksumData != null) {
            noChecksum = false;
            textureChecksum = packBytesToLong(checksumData);
        }
        try {
            // format 0 stores counts and image indices as bytes, otherwise as shorts
            int format = first.readUnsignedByte();
            int firstCount = format == 0 ? first.readUnsignedByte() : first.readUnsignedShort();
            // Tiles from the first stream fill indices 0 to tileBase - 1. Tiles from the second
            // stream follow them.
            tileBase = (short) firstCount;
            // This skips the second stream's format byte, because the first stream's format is
            // used for both.
            second.readUnsignedByte();
            int total = firstCount + (format == 0 ? second.readUnsignedByte() : second.readUnsignedShort());
            tileImageRefs = new short[total][];
            bgLayer = new short[total][];
            // An image is marked used when a tile refers to it, either as its main image or as a
            // layer.
            boolean[] used = new boolean[tileCount];
            readTiles(first, 0, tileBase, used, format);
            readTiles(second, tileBase, total - tileBase, used, format);
            if (tileImages == null) {
                tileImages = new Image[tileCount];
            }
            // Images no tile refers to are dropped before loading. Their index becomes -1, so
            // loadImages can skip them.
            for (int i = 0; i < tileCount; i++) {
                if (!used[i]) {
                    tileImages[i] = null;
                }
            }
            short[] imageIndex = new short[tileCount];
            for (short i = 0; i < tileCount; i++) {
                imageIndex[i] = used[i] ? i : -1;
            }
            loadImagesFiltered((byte) 0, tileImages, imageIndex, textureInfo, textureChecksum, noChecksum);
        } catch (Exception e) {
            // missing or broken data leaves the tiles partly loaded
        }
    }

    private static void readTiles(DataInputStream in, int offset, int count, boolean[] used, int format) {
        try {
            for (int i = 0; i < count; i++) {
                short image;
                boolean present;
                if (format == 0) {
                    image = (short) in.readUnsignedByte();
                    // 255 in byte form and 0xFFFF in short form mean no image. Cast to short,
                    // 0xFFFF reads as -1.
                    present = image != 255;
                } else {
                    image = (short) in.readUnsignedShort();
                    present = image != -1;
                }
                if (present) {
                    used[image] = true;
                }
                tileImageRefs[offset + i] = new short[3];
                tileImageRefs[offset + i][0] = image;
                tileImageRefs[offset + i][1] = 0;
                tileImageRefs[offset + i][2] = 0;
                int layerCount = in.readUnsignedByte();
                // Layers are stored as triples: an image index and two bytes.
                bgLayer[offset + i] = new short[layerCount * 3];
                for (int j = 0; j < layerCount * 3; j += 3) {
                    short[] layers = bgLayer[offset + i];
                    if (format == 0) {
                        layers[j] = (short) in.readUnsignedByte();
                        if (layers[j] != 255) {
                            used[layers[j]] = true;
                        }
                    } else {
                        layers[j] = (short) in.readUnsignedShort();
                        if (layers[j] != -1) {
                            used[layers[j]] = true;
                        }
                    }
                    layers[j + 1] = (short) in.readUnsignedByte();
                    layers[j + 2] = (short) in.readUnsignedByte();
                }
            }
        } catch (Exception e) {
            // stop at the first unreadable entry
        }
    }

    private static void loadTextureData() {
        try {
            DataInputStream in = openResource("Maps_Textures_Datas_nb_");
            byte format = in.readByte();
            in.readByte();
            // tileCount is set from this header and sizes every per-image array in loadTiles.
            textureInfo = new short[tileCount = format == 0 ? in.readUnsignedByte() : in.readUnsignedShort()][3];
            short[][] data = new short[tileCount][];
            for (int i = 0; i < tileCount; i++) {
                textureInfo[i][0] = (short) in.readUnsignedByte();
                textureInfo[i][1] = (short) in.readUnsignedByte();
                byte extra = in.readByte();
                // The value stays -1 when the extra count is zero.
                textureInfo[i][2] = -1;
                for (int j = 0; j < extra; j += 2) {
                    textureInfo[i][2] = (short) in.readUnsignedByte();
                }
                data[i] = new short[in.readShort()];
                for (int j = 0; j < data[i].length; j++) {
                    data[i][j] = in.readShort();
                }
            }
            in.close();
            System.gc();
            // This is assigned only after a full read, so a failed load leaves the previous
            // levelData.
            levelData = data;
        } catch (IOException e) {
        } catch (Exception e) {
        }
    }

    private static void loadBrushes(String name) {
        // Patterns are loaded once. Later calls keep the first set, whatever name is passed.
        if (patterns != null) {
            return;
        }
        try {
            DataInputStream in = openResource(name);
            byte format = in.readByte();
            byte count = in.readByte();
            patterns = new int[count][];
            for (int i = 0; i < count; i++) {
                byte size = in.readByte();
                patterns[i] = new int[size];
                for (int j = 0; j < size; j++) {
                    // bits 0-7: x, bits 8-15: y, bits 16-31: tile
                    patterns[i][j] = (patterns[i][j] & ~0xff) + in.readByte();
                    // The y byte is stored negated, and position keeps only the low 16 bits.
                    // Example: x 3, stored y -2, tile 5 gives 0x00050203.
                    patterns[i][j] = (patterns[i][j] & ~0xff00) + ((byte) -in.readByte() << 8);
                    int position = patterns[i][j] & 0xffff;
                    short tile = format == 0 ? in.readByte() : in.readShort();
                    patterns[i][j] = position + (tile << 16);
                }
            }
            in.close();
            System.gc();
        } catch (IOException e) {
        } catch (Exception e) {
        }
    }

    public static void placePattern(int index, int x, int y) {
        for (int i = 0; i < patterns[index].length; i++) {
            int cellX = (patterns[index][i] & 0xff) + x;
            int cellY = (patterns[index][i] >>> 8 & 0xff) + y;
            int tile = patterns[index][i] >>> 16 & 0xffff;
            // Each map cell takes two shorts and the tile sits in the even one, so cell (x, y) is
            // at 2 * (mapWidth * y + x). With mapWidth 10, cell (3, 2) is index 46. Adding
            // tileBase points pattern tiles into the second tile set.
            frameIndex[(mapWidth << 1) * cellY + cellX * 2] = (short) (tile + tileBase);
        }
    }

    private static boolean isKeyInGroup(int keyCode, int groupMask) {
        for (int group = 0; group < keyGroups.length; group++) {
            if (1 << group == groupMask) {
                for (int i = 0; i < keyGroups[group].length; i++) {
                    if (keyGroups[group][i] == keyCode) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static int groupOf(int keyCode) {
        for (int group = 0; group < keyGroups.length; group++) {
            for (int i = 0; i < keyGroups[group].length; i++) {
                if (keyGroups[group][i] == keyCode) {
                    return group;
                }
            }
        }
        // Keys in no group map to group 19.
        return 19;
    }

    private static void releaseKey(int keyCode) {
        if (keyMap == null) {
            return;
        }
        // Every queued entry that holds this key's group bit is removed, not just the first one.
        int mask = 1 << groupOf(keyCode);
        for (int i = 0; i < keyCount; i++) {
            if ((keyCodes[i] & mask) != 0) {
                // The last of the six slots needs no shift. The i-- rechecks the entry just moved
                // into this slot.
                if (i < 5) {
                    System.arraycopy(keyCodes, i + 1, keyCodes, i, keyCount - i - 1);
                    System.arraycopy(keyTimes, i + 1, keyTimes, i, keyCount - i - 1);
                }
                keyCount--;
                i--;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        int mask = 1 << groupOf(keyCode);
        // Soft keys override their group and become bits 12 and 13. fireHeld swaps those two
        // bits for keys in either group.
        if (keyCode == lastPointerX) {
            mask = 4096;
        }
        if (keyCode == lastPointerY) {
            mask = 8192;
        }
        if (fireHeld) {
            if (isKeyInGroup(keyCode, 4096)) {
                mask = 8192;
            } else if (isKeyInGroup(keyCode, 8192)) {
                mask = 4096;
            }
        }
        // While both low state bits are set, only a key in group 5 (mask 32) resumes, and every
        // other key is dropped. The saved slot is restored before the deferred value is applied.
        if ((stateFlags & 3) == 3) {
            if (isKeyInGroup(keyCode, 32)) {
                keyCount = 0;
                if ((stateFlags & 3) == 3) {
                    System.gc();
                    if (gameOver) {
                        resuming = true;
                        gameOver = false;
                        if (currentFrame >= 0 && delayCounter != 0) {
                            currentPlayerSlot = 0;
                            channelIds[currentPlayerSlot] = currentFrame;
                            createPlayer(currentPlayerSlot);
                            startPlayer(currentPlayerSlot);
                            channelStart[currentPlayerSlot] = delayCounter;
                        }
                        interrupted = false;
                        resuming = false;
                        if (eventMask >= 0) {
                            queueSound(eventMask, pendingPos);
                            eventMask = -1;
                        }
                    }
                    System.gc();
                    menuOpen = false;
                    // When a loading screen is set, one frame is painted with state 1 before bit 4
                    // is added.
                    if (lastKey != 0) {
                        stateFlags = 1;
                        instance.repaint();
                        instance.serviceRepaints();
                    }
                    stateFlags = 1;
                    stateFlags = 1 | 4;
                    // Restarting the clock here keeps the paused time out of the next frame delta.
                    updateTime();
                }
                return;
            }
            return;
        }
        // digit keys build up a cheat code, kept to the last eight digits
        if (backPressed && mask >= 1 && mask <= 512) {
            // For masks 1 to 512 this digit is the bit index, 0 to 9. keyModulus is 10^8, so only
            // the last eight digits are kept. A match sets a cheat flag and starts the digits
            // again.
            cheatDigits = (cheatDigits * 10 + (bitIndex(mask) - bitIndex(1))) % keyModulus;
            switch (cheatDigits) {
                case 84832208:
                    cheatFlags |= 1;
                    cheatDigits = 0;
                    break;
                case 84838483:
                    cheatFlags |= 2;
                    cheatDigits = 0;
                    break;
                default:
                    break;
            }
        }
        if (handleKey(mask)) {
            return;
        }
        if (keyMap == null) {
            return;
        }
        // Each keyMap entry that shares a bit with the pressed mask is queued with time 0, so it
        // is due on the next processKeys. The queue has six slots.
        if (keyCount < 6) {
            for (int i = 0; i < keyMap.length; i++) {
                if ((keyMap[i] & mask) > 0) {
                    keyCodes[keyCount] = keyMap[i];
                    keyTimes[keyCount] = 0L;
                    keyCount++;
                }
            }
        }
    }

    public final void keyRepeated(int keyCode) {}

    public final void keyReleased(int keyCode) {
        if (repeatMode != 0) {
            releaseKey(keyCode);
        }
    }

    private static void initInput() {
        keyModulus = 1;
        cheatFlags = 0;
        cheatDigits = 0;
        for (int i = 0; i < 8; i++) {
            keyModulus *= 10;
        }
        keyTimes = new long[6];
        keyCodes = new int[6];
        activeIds = new int[6];
    }

    private static void updateKeyGroups() {
        if (keyMap == null) {
            return;
        }
        // A due entry becomes the index of the first keyMap entry that shares a bit with it. At
        // most six actions are collected per pass.
        for (int i = 0; i < keyCount && activeCount < 6; i++) {
            if (keyTimes[i] <= now) {
                int held = keyCodes[i];
                int action = -1;
                for (int j = 0; j < keyMap.length; j++) {
                    if ((keyMap[j] & held) != 0) {
                        action = j;
                        break;
                    }
                }
                if (action != -1) {
                    activeIds[activeCount++] = action;
                }
                if (repeatMode == 1 || keyTimes[i] == 0L) {
                    // This sets the entry's time to now.
                    keyTimes[i] += now - keyTimes[i];
                }
            }
        }
        // Mode 0 treats presses as one-shot and empties the queue each pass. Mode 1 keeps entries
        // until the key is released.
        if (repeatMode == 0) {
            keyCount = 0;
        }
        // Keys in every group flagged in activeGroups are released after each pass.
        int groups = activeGroups;
        int group = 0;
        while (groups != 0) {
            if ((groups & 1) != 0) {
                short[] codes = keyGroups[group];
                for (int i = 0; i < codes.length; i++) {
                    releaseKey(codes[i]);
                }
            }
            groups >>= 1;
            group++;
        }
    }

    private static void setKeyMap(int[] map) {
        // A new key map clears the flagged groups and any collected actions.
        keyMap = map;
        activeGroups = 0;
        activeCount = 0;
    }

    private static void setRepeatMode(int mode) {
        if ((repeatMode = (byte) mode) == 0) {
            keyCount = 0;
        }
    }

    private static int bitIndex(int mask) {
        for (int i = 0; i < keyGroups.length; i++) {
            if (1 << i == mask) {
                return i;
            }
        }
        // Masks that are not a single group bit give MIN_VALUE.
        return Integer.MIN_VALUE;
    }

    protected Game() {
        if (nonNativeSize = getWidth() != 240) {
            hideNotify();
        }
        resetState();
    }

    public Game(Crashmi owner) {
        midlet = owner;
        instance = this;
        resetState();
        flags4 = -1;
        try {
            DataInputStream in = openResource("c.p");
            byte value;
            // A zero byte in c.p keeps the default value, and flags4 stays -1 unless c.p sets
            // it. A missing file keeps every default.
            if ((value = in.readByte()) != 0) {
                musicVolume = value;
            }
            if ((value = in.readByte()) != 0) {
                moveDelay = value;
            }
            if ((value = in.readByte()) != 0) {
                jumpDelay = value;
            }
            short shortValue;
            if ((shortValue = in.readShort()) != 0) {
                flags4 = shortValue;
            }
            in.close();
        } catch (Throwable e) {}
        random = new Random();
        setFullScreenMode(true);
        // The logical screen is 240x320. nonNativeSize records a device width that differs from
        // it.
        screenWidth = 240;
        screenHeight = 320;
        if (nonNativeSize = getWidth() != 240) {
            hideNotify();
        }
        initInput();
        hud = new HudPanel(instance);
        // This primes lastTime so the first frame delta is small.
        updateTime();
        stateFlags |= 4;
    }

    private static long updateTime() {
        // This returns the milliseconds since the previous call and updates now for the key
        // timing.
        long delta = (now = System.currentTimeMillis()) - lastTime;
        lastTime = now;
        return delta;
    }

    /**
     * Saves and silences before the link exit, as gameState 4 does before the menu exit.
     */
    private static void prepareExit() {
        saveState();
        resetSound(true);
    }

    private static void quitGame() {
        try {
            // shutdown runs before notifyDestroyed. Errors from either are ignored.
            stop2();
            midlet.notifyDestroyed();
        } catch (Exception e) {
        }
    }

    public static DataInputStream openResource(String name) {
        try {
            String path = "/" + name;
            InputStream stream;
            // A missing resource becomes an IOException. Every failure then goes through rethrow,
            // so callers see an exception and never null.
            if ((stream = Class.forName("Crashmi").getResourceAsStream(path)) == null) {
                throw new IOException("File not found: " + path);
            }
            return new DataInputStream(stream);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Throws e itself, checked or not, so the caller of openResource sees the original exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    private static boolean    screenLocked;
    private static boolean    resetPending;
    private static int        delay;
    private static boolean    demoTimerStopped;
    private static int        resourceCount;
    private static int        listOffset;
    private static int        counterY;
    private static int        layout;

    /**
     * Loads application properties from the MIDlet descriptor (JAD).
     * Reads the descriptor properties that control game behavior.
     */
    private static void loadAppProperties() {
        // The value is read but not kept. Any exception from the lookup is ignored.
        if (null != midlet) {
            try {
                ((MIDlet) midlet).getAppProperty(new StringBuffer().append("Glu-Checkfont-").append("Enabled").toString());
            } catch (Exception ex) {
            }
        }

        // Upsell
        downHeld = false;
        if (null != midlet) {
            String upsellEnabled = ((MIDlet) midlet).getAppProperty(new StringBuffer().append("Glu-Upsell-").append("Enabled").toString());
            if (upsellEnabled != null && !"".equals(upsellEnabled)) {
                // Each boolean flag is reset first and becomes true only for a non-empty value
                // equal to "true", ignoring case.
                downHeld = "true".equals(upsellEnabled.toLowerCase());
            }
        }

        // Softkey reversal
        fireHeld = false;
        if (null != midlet) {
            String softkeyReverse = ((MIDlet) midlet).getAppProperty(new StringBuffer().append("Glu-Soft").append("key-Reverse").toString());
            if (softkeyReverse != null && !"".equals(softkeyReverse)) {
                fireHeld = "true".equals(softkeyReverse.toLowerCase());
            }
        }

        // Custom key code mapping (for devices with non-standard key layouts)
        if (null != midlet) {
            try {
                String leftKey = ((MIDlet) midlet).getAppProperty("Glu-Left-Key-Code");
                // A missing property makes getAppProperty return null, so toLowerCase throws and
                // the catch skips the rest of this block. A missing left code therefore also
                // leaves the right code unread. "-255" keeps the current value.
                if (!leftKey.toLowerCase().equals("-255")) {
                    lastPointerX = Integer.parseInt(leftKey);
                }
                String rightKey = ((MIDlet) midlet).getAppProperty("Glu-Right-Key-Code");
                if (!rightKey.toLowerCase().equals("-255")) {
                    lastPointerY = Integer.parseInt(rightKey);
                }
            } catch (Exception e) {
            }
        }

        // Locale
        if (null != midlet) {
            languageCode = ((MIDlet) midlet).getAppProperty("Glu-Locale");
            // An unrecognised code leaves localeIndex unchanged. "multi" is handled later when the
            // state machine starts.
            if (languageCode.equals("en")) {
                localeIndex = 0;
            } else if (languageCode.equals("fr")) {
                localeIndex = 1;
            } else if (languageCode.equals("it")) {
                localeIndex = 2;
            } else if (languageCode.equals("de")) {
                localeIndex = 3;
            } else if (languageCode.equals("es")) {
                localeIndex = 4;
            } else if (languageCode.equals("pt")) {
                localeIndex = 5;
            }
        }

        // Cheats
        backPressed = false;
        if (null != midlet) {
            String cheatsEnabled = ((MIDlet) midlet).getAppProperty(new StringBuffer().append("Glu-Cheats-").append("Enable").toString());
            if (cheatsEnabled != null && !"".equals(cheatsEnabled)) {
                backPressed = "true".equals(cheatsEnabled.toLowerCase());
            }
        }

        // Demo mode — canOpenLink is true only if both demo flag AND URL are set
        canOpenLink = false;
        if (null != midlet) {
            String demoEnabled = ((MIDlet) midlet).getAppProperty(new StringBuffer().append("Glu-Demo-").append("Enabled").toString());
            String demoURL = ((MIDlet) midlet).getAppProperty(new StringBuffer().append("Glu-Demo").append("-URL").toString());
            if (demoEnabled != null && !"".equals(demoEnabled) && demoURL != null && !"".equals(demoURL)) {
                // Both the demo flag and a non-empty URL are required. Otherwise canOpenLink stays
                // false.
                canOpenLink = "true".equals(demoEnabled.toLowerCase());
            }
        }

        // Demo time limit (milliseconds)
        demoTimeLimit = 60000L;
        if (null != midlet) {
            String timeLimit = ((MIDlet) midlet).getAppProperty(new StringBuffer().append("Glu-Demo-Time-").append("Limit").toString());
            if (timeLimit != null && !"".equals(timeLimit)) {
                try {
                    // The property is in seconds. For example, "90" gives 90000 ms. Without it or
                    // on a parse error, the 60000 ms default stays and demoTimeSet stays
                    // false.
                    demoTimeLimit = Integer.parseInt(timeLimit) * 1000;
                    demoTimeSet = true;
                } catch (NumberFormatException e) {
                }
            }
        }

        // Demo game limit (number of trials before purchase prompt)
        demoGameLimit = 1;
        if (null != midlet) {
            String gameLimit = ((MIDlet) midlet).getAppProperty(new StringBuffer().append("Glu-Demo-Game-").append("Limit").toString());
            if (gameLimit != null && !"".equals(gameLimit)) {
                try {
                    // A non-numeric value keeps the default of 1 trial.
                    demoGameLimit = Integer.parseInt(gameLimit);
                    demoGameSet = true;
                } catch (NumberFormatException e) {
                }
            }
        }

        // Demo purchase URL
        demoUrl = "http://www.publisher.example";
        if (null != midlet) {
            String purchaseURL = ((MIDlet) midlet).getAppProperty(new StringBuffer().append("Glu-Demo-").append("URL").toString());
            if (purchaseURL != null && !"".equals(purchaseURL)) {
                demoUrl = purchaseURL;
            }
        }

        // About/upsell URL
        aboutText = "http://www.publisher.example";
        if (null != midlet) {
            String aboutURL = ((MIDlet) midlet).getAppProperty(new StringBuffer().append("Glu-Upsell-").append("URL").toString());
            if (aboutURL != null && !"".equals(aboutURL)) {
                aboutText = aboutURL;
            }
        }

        // Idle threshold — controls auto-pause after inactivity
        if (null != midlet) {
            String idleThreshold = ((MIDlet) midlet).getAppProperty(new StringBuffer().append("Glu-Idle-").append("Threshold").toString());
            // "0" leaves camY unchanged, so the run loop falls back to its 1000 ms rule.
            if (!idleThreshold.equals("0")) {
                camY = Integer.parseInt(idleThreshold);
            }
        }

        // WAP type 0 disables link-based purchase
        if (null != midlet) {
            // This must run after the demo block at line 191. A WAP type of "0" overrides
            // canOpenLink to false even when both demo properties are set.
            String wapType = ((MIDlet) midlet).getAppProperty(new StringBuffer().append("Glu-Wap-").append("Type").toString());
            if (null != wapType && !"".equals(wapType)) {
                String lowerCase = wapType.toLowerCase();
                if ("0".equals(lowerCase)) {
                    canOpenLink = false;
                }
            }
        }

    }


    /**
     * The loop runs while bit 0 of stateFlags is set. Each pass paces the frame, updates keys,
     * then either handles a pending key-map change or advances the state machine.
     */
    public final void run() {
        long sleepTime;
        while ((Game.stateFlags & 1) == 1) {

            try {
                // Set by sizeChanged for any width other than 240. While set, the loop only
                // repaints every 100 ms and never advances the game.
                if (drawing2) {
                    this.repaint();
                    Thread.sleep(100);
                    continue;
                }
                if (Game.running2) {
                    Game.quitGame();
                    return;
                }

                // With bits 0 and 1 both set, the game is held. The loop only repaints and does
                // not touch the timing fields.
                if ((Game.stateFlags & 0x3) == 0x3) {
                    Thread.sleep(100);
                    this.repaint();
                    continue;
                }
            } catch (Exception e) {
            }
            Game.now = System.currentTimeMillis();
            // On the first pass the step is 0 rather than the full clock value.
            if (Game.elapsedTime2 == 0) {
                Game.elapsedTime2 = Game.now;
            }
            final long step = Game.now - Game.elapsedTime2;

            // Auto-pause after idle threshold
            if (Game.flags4 > 0) {
                if (camY == 0) {
                    if ((Game.stateFlags & 0x4) == 0x4 && step > 1000L) {
                        Game.resume();
                    }
                } else {
                    // Same as requiring camY to be nonzero. Resume fires when the gap since the
                    // previous loop pass exceeds camY ms while bit 0x4 is set. When camY is 0, the
                    // branch above uses 1000 ms instead.
                    if (camY != 0 ? ((Game.stateFlags & 0x4) == 0x4 && step > camY) : (camY != 0)) {
                        Game.resume();
                    }
                }
            }

            // Frames target 32 ms. For example, a 20 ms step sleeps 12 ms. The step is then
            // re-measured after the sleep.
            if (step < 32L) {
                try {
                    Thread.sleep(32L - step);
                } catch (Exception ex3) {
                }
                sleepTime = (Game.now = System.currentTimeMillis()) - Game.elapsedTime2;
            } else {
                sleepTime = step;
            }
            // A long stall, such as a suspended device, counts as at most 2 s.
            if (sleepTime > 2000L) {
                sleepTime = 2000L;
            }

            Game.updateKeyGroups();

            if (Game.dialogType != 0) {
                if (Game.dialogType == 1) {
                    Game.pendingOps = Game.keyMap;
                    Game.setKeyMap(new int[]{4128});
                    Game.dialogType = 2;
                }

                // The stored map is applied only on a pass where activeCount is nonzero.
                // activeCount is cleared at the end of every pass, so dialogType can stay at 2 for
                // several frames.
                if (Game.dialogType == 2) {
                    for (int i = 0; i < Game.activeCount; ++i) {
                        Game.setKeyMap(Game.pendingOps);
                        Game.dialogType = 0;
                        Game.pendingOps = null;
                    }
                }
            } else if ((Game.stateFlags & 0x3) != 3) {

                Game.drawing = true;

                long tickDelta = sleepTime;

                // Clamp the per-frame step
                if (sleepTime > 125L) {
                    tickDelta = 125L;
                }
                // Entering state 1 restores baseTime saved on the last exit and zeroes this
                // frame's tick, so time spent outside state 1 is not counted. Leaving state 1
                // stashes baseTime. This has to run before prevState is updated below.
                if (Game.gameState == 1 && Game.prevState != 1) {
                    Game.pendingLoad = false;
                    Game.backBuffer2 = null;
                    Game.logoImage = null;
                    Game.backgroundImage3 = null;
                    Game.baseTime = Game.timerBackup;
                    tickDelta = 0L;
                } else if (Game.gameState != 1 && Game.prevState == 1) {
                    Game.timerBackup = Game.baseTime;
                    Game.baseTime = 0L;
                }
                Game.prevState = Game.gameState;

                // Starts a 400 ms transition, counted down by the clamped tick. At 32 ms frames
                // that is about 13 frames. When it reaches zero it is pinned at 0 and the players
                // are updated once.
                if (Game.pendingLoad) {
                    Game.pendingLoad = false;
                    Game.delayMs = 400L;
                    Game.startTransition(true);
                }
                // Transition timer
                if (Game.delayMs > 0L && (Game.delayMs -= tickDelta) <= 0L) {
                    Game.delayMs = 0L;
                    Game.ended = (Game.isChannelActive(32771) || Game.isChannelActive(32770));
                    Game.updatePlayers();
                }

                // While an effect runs, the state switch below is skipped entirely.
                if (Game.effectActive) {
                    Game.effectActive = Game.advanceEffect(tickDelta);
                } else {
                    boolean ed = false;

                    switch (Game.gameState) {
                        // One-time start-up: after this block gameState is 7, so it never runs
                        // again.
                        case 0: {
                            // The descriptor's values (locale, idle threshold, demo and key settings) are read
                            // before anything below uses them.
                            Game.loadAppProperties();
                            Game.allocateTables(true);
                            int selection = 0;
                            if (0 != Game.counter4 || -1 != Game.baseIndex) {
                                Game.loadFont(selection, -1);
                                Game.counter4 = selection;
                                Game.baseIndex = -1;
                            }
                            Game.charSpacing = 1;
                            Game.startLoading(true);
                            Game.loadStateTable((byte) 0);
                            Game.viewWidth = Game.screenWidth;
                            Game.viewHeight = Game.screenHeight;
                            Game.halfWidth = Game.viewWidth / 2;
                            Game.halfHeight = Game.viewHeight / 2;
                            Game.centerX2 = Game.screenWidth / 3;
                            Game.bottomY = 3 * Game.screenHeight / 4;
                            Game.resetState();
                            Game.loadState();
                            Game.deadline = 0L;
                            final long deadline = Game.deadline;
                            // Shifting the zeroed value does nothing, so only the low constant
                            // ends up in deadline.
                            Game.deadline = (deadline << 32 | 196627L);
                            for (int k = 0; k < 2; ++k) {
                                Game.channelIds[k] = -1;
                            }
                            Game.dataReader = new DataReader();
                            (Game.gameThread = new Thread(Game.dataReader)).start();
                            Game.initCaches();
                            Game.loadPackIndexes();
                            Game.selectPack(Game.cameraX2);
                            // Packs are loaded when the pack selection did not fail, or when there
                            // is only one item row.
                            if (!Game.loadFailed || Game.itemRows.length == 1) {
                                Game.loadPack(0);
                                Game.loadPack(1);
                                Game.loadPack(3);
                                Game.loadPack(2);
                                Game.loadPack(5);
                                Game.loadPack(4);
                            }
                            Game.loadLabels(false);
                            int menuOptions = 0;
                            int tie = 25;
                            Game.altLabelId = (short) tie;
                            Game.defaultSoftKeyA = (short) tie;
                            Game.lastIndex2 = 3;
                            Game.backupIndex = 3;
                            // With one item row or fewer, the soft key becomes 13 and the backup
                            // index becomes 4. Otherwise they keep 25 and 3. altLabelId and
                            // lastIndex2 end up 13 and 4 either way.
                            if (Game.itemRows.length <= 1) {
                                ++menuOptions;
                            } else {
                                menuOptions += 2;
                            }
                            if (menuOptions == 1) {
                                Game.defaultSoftKeyA = 13;
                                Game.backupIndex = 4;
                            }
                            Game.altLabelId = 13;
                            Game.lastIndex2 = 4;
                            // Loaded only if not already present, so a later restart reuses the
                            // image.
                            if (Game.backBuffer == null) {
                                Game.backBuffer = Game.loadSpriteAtPhase((short) 27649, (byte) -1, (byte) 0);
                            }
                            Game.resetState3();
                            Game.stopLoading();
                            Game.resetCursor();
                            Game.loadStateTable((byte) 0);
                            Game.gameState = 7;
                            byte sType;
                            // "multi" opens screen state 0. Any other locale starts at once with
                            // localeIndex and screen state 1.
                            if (Game.languageCode.equals("multi")) {
                                sType = 0;
                            } else {
                                Game.selectLevel(Game.localeIndex, false);
                                sType = 1;
                            }
                            Game.setScreenState(sType);
                            Game.dirty = true;
                            Game.saveState();
                            Game.animated = true;
                            break;
                        }
                        case 21: {
                            final boolean b = Game.updateSplash(tickDelta);
                            if (b) {
                                Game.startEffect(0, true, (byte) 0, (byte) 0);
                                break;
                            }
                            break;
                        }
                        case 15: {
                            Game.startEffect(16, true, (byte) 1, (byte) 2);
                            break;
                        }
                        case 17: {
                            Game.stopLoading();
                            if (!Game.loading) {
                                Game.startEffect(18, false, (byte) 2, (byte) 1);
                            } else {
                                Game.loading = false;
                                Game.loadStateTable((byte) 0);
                                Game.exitLevel();
                            }
                            break;
                        }
                        case 18: {
                            Game.startEffect(1, false, (byte) 0, (byte) 2);
                            break;
                        }
                        case 10: {
                            Game.gameState = 11;
                            Game.startEffect(6, false, (byte) 0, (byte) 2);
                            Game.resetCursor();
                            Game.loadStateTable((byte) 0);
                            if (Game.bonusEnabled) {
                                Game.setScreenState(12);
                            } else {
                                Game.setScreenState(21);
                            }
                            break;
                        }
                        case 25: {
                            Game.loadStateTable((byte) 0);
                            Game.gameState = 21;
                            break;
                        }
                        case 8: {
                            Game.runTurn(tickDelta);
                            break;
                        }
                        case 12: {
                            if (Game.autoPlay) {
                                Game.nextTurn();
                                Game.gameState = 13;
                                Game.startEffect(1, false, (byte) 0, (byte) 2);
                            } else {
                                Game.endFlag = true;
                                Game.loadStateTable((byte) 3);
                                Game.history = null;
                                Game.bonusEnabled = false;
                                Game.queueSound(32772, -1);
                                Game.gameState = 19;
                                Game.startEffect(9, false, (byte) 0, (byte) 2);
                            }
                            break;
                        }
                        case 9: {
                            if ((Game.keyAction = Game.updateLevel(tickDelta)) != -1) {
                                Game.resetGame(Game.keyAction);
                                break;
                            }
                            break;
                        }
                        case 7: {
                            if (Game.mode == 2 && Game.advanceFrame < 0) {
                                Game.elapsedTime += tickDelta;
                                // The counter drops by one for every 30 ms of accumulated time,
                                // and the remainder carries over. For example, 75 ms drops it by 2
                                // and keeps 15. If extraLives + counter goes negative, counter
                                // resets to 2 and the -1500 start delays the next drop by about
                                // 1.5 s.
                                final int sticky = (int) Game.elapsedTime / 30;
                                final long elapsedTime = Game.elapsedTime % 30L;
                                if (sticky >= 1) {
                                    Game.counter -= sticky;
                                    Game.elapsedTime = elapsedTime;
                                    if (Game.extraLives + Game.counter < 0) {
                                        Game.counter = 2;
                                        Game.elapsedTime = -1500L;
                                    }
                                }
                            }
                            // Events and the state tick run only in mode 0.
                            if ((ed = (Game.mode == 0))) {
                                Game.updateEvents(tickDelta);
                                Game.tickState(tickDelta);
                                break;
                            }
                            break;
                        }
                        case 20:
                        case 6: {
                            Game.updateEvents(tickDelta);
                            Game.tickState(tickDelta);
                            break;
                        }
                        case 3: {
                            if (Game.pumpFrame(tickDelta)) {
                                Game.loadStateTable((byte) 0);
                                Game.gameState = 7;
                                Game.setScreenState(2);
                                break;
                            }
                            break;
                        }
                        case 4: {
                            // hasSave makes the save happen once per entry into this path, not on
                            // every frame.
                            if (!Game.hasSave) {
                                Game.saveState();
                                Game.hasSave = true;
                            }
                            Game.resetSound(true);
                            if (Game.pumpFrame(tickDelta)) {
                                Game.gameState = 2;
                                break;
                            }
                            break;
                        }
                        case 16: {
                            Game.startLoading(true);
                            Game.gameState = 17;
                            Game.loadStateTable((byte) 1);
                            Game.setRepeatMode(2);
                            Game.reloadResource(Game.lastLevel);
                            break;
                        }
                        case 2: {
                            Game.quitGame();
                            break;
                        }
                        case 19: {
                            Game.startLoading(true);
                            Game.loadLevel();
                            Game.currentLevel = -2;
                            Game.stopLoading();
                            Game.saveState();
                            Game.gameState = 9;
                            break;
                        }
                        case 1: {
                            // Demo time uses the clamped tick, so it gains at most 125 ms per
                            // frame and nothing on the frame that enters state 1.
                            if (Game.canOpenLink && !Game.demoTimerStopped) {
                                Game.demoElapsed += tickDelta;
                            }
                            Game.updateFrame(tickDelta);
                            // In scene 36 with background style 1, the effect advances at half
                            // speed until it finishes. Then the style switches to 2 and event 22
                            // is scheduled. The style change means this happens only once.
                            if (Game.currentScene.getState() == 36 && Game.backgroundStyle == 1) {
                                if (Game.effectDone) {
                                    Game.backgroundStyle = 2;
                                    Game.postEvent((short) 22, 0L, null);
                                } else {
                                    Game.advanceEffect(tickDelta >> 1);
                                }
                            }
                            break;
                        }
                    }
                    // Set after the switch, so cheatEnabled is true only on frames that ran state
                    // 7 with mode 0. It keeps its previous value on frames where an effect is
                    // active.
                    Game.cheatEnabled = ed;
                }

                Game.drawing = false;
            }
            // now was re-read after the sleep, so the next step excludes time already slept.
            Game.elapsedTime2 = Game.now;
            Game.activeCount = 0;
            if ((Game.stateFlags & 0x8) == 0x8) {

                // Blocks the loop in 1 ms sleeps until bits 0 and 1 are both set, then clears the
                // 0x8 request bit.
                while ((Game.stateFlags & 0x3) != 0x3) {
                    try {
                        Thread.sleep(1);
                    } catch (Exception ex2) {
                    }
                }
                Game.stateFlags &= 0xFFFFFFF7;
            }
            // When bit 0 has been cleared, the final repaint is skipped and the loop ends.
            if ((Game.stateFlags & 0x1) != 0x1) {
                continue;
            }

            this.repaint();
            this.serviceRepaints();
        }
    }


    public final void sizeChanged(int n, int n2) {

        // Only a width of exactly 240 shows the game. Any other width hides it and puts the run
        // loop into repaint-only mode.
        if (drawing2 = (n != 240)) {
            this.hideNotify();
        } else {
            this.showNotify();
        }

    }

    private static byte pendingStep;
    public final void paint(Graphics graphics) {
        if (drawing2) {
            graphics.setClip(0, 0, 320, 240);
            graphics.clipRect(0, 0, 320, 240);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 320, 240);
            // The first paint only loads the image and shows white; the next paint draws it. If
            // loading fails, landscapeImage stays null and the load is retried on every paint.
            if (landscapeImage == null) {
                try {
                    landscapeImage = Image.createImage("/landscape.png");
                    return;
                } catch (Exception ex) {
                    return;
                }
            }

            // Anchor 3 is HCENTER|VCENTER, so the image is centred on (160,120) in the fixed
            // 320x240 area.
            graphics.drawImage(landscapeImage, 160, 120, 3);
            return;
        } else if (running2) {
            return;
        } else {
            Graphics canvasGraphics = graphics;
            if (lastKey == 1) {
                Graphics gfx = canvasGraphics;
                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(10000632);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                circleMode = 0;
                drawStyle = 1;
                paintEffects(gfx);
                if (animated) {
                    // * binds before >>, so this is three quarters down: a height of 240 gives
                    // 180.
                    drawPage(gfx, 6, screenWidth >> 1, 3 * screenHeight >> 2, 3);
                } else {
                    drawString(gfx, loadingText, screenWidth >> 1, 3 * screenHeight >> 2, 3);
                }

                gfx.setClip(0, 0, screenWidth, screenHeight);
                if (animated) {
                    // minX2 is fixed point with 10 fractional bits; >> 10 gives whole pixels.
                    activeSprite.draw(gfx, minX2 >> 10, minY);
                    arrowSprite.draw(gfx, minX2 >> 10, minY);
                }
                // The paused dialog is drawn over the loading screen when both low state bits are
                // set.
                if ((stateFlags & 3) == 3) {
                    drawDialogFrame(gfx);
                }
                return;
            } else if (dialogType != 0) {
                Graphics gfx = canvasGraphics;
                canvasGraphics.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                gfx.setColor(0xFFFFFF);
                int halfWidth = screenWidth / 2;
                int boxHeight = countLines(19, halfWidth) * lineHeight;
                // - binds before >>, so the box is centred. A width of 240 gives a box 120 wide at
                // x 60.
                drawWrappedPage(gfx, 19, screenWidth - halfWidth >> 1, screenHeight - boxHeight >> 1, halfWidth, boxHeight, 0, 3);
                return;
            } else if (!drawing) {
                Graphics gfx = canvasGraphics;
                switch (gameState) {
                    case 1:
                    case 13:
                    case 17:
                        paintState(gfx);
                        drawScene(gfx);
                        if (currentScene.getState() == 36) {
                            if (backgroundStyle == 1) {
                                paintEffects(gfx);
                            } else if (backgroundStyle == 2) {
                                gfx.setColor(2512550);
                                gfx.fillRect(0, 0, screenWidth, screenHeight);
                            }
                        }
                        break;
                    case 3:
                    case 4:
                    case 7:
                        if (gameState == 3) {
                            paintState(gfx);
                        } else if (gameState == 7) {
                            paintState2(gfx);
                            paintState(gfx);
                        } else {
                            paintState(gfx);
                        }
                        break;
                    case 6:
                    case 11:
                    case 20:
                    case 24:
                        paintState2(gfx);
                        break;
                    case 10:
                    case 12:
                        gfx.setColor(2512550);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        break;
                    case 8:
                        drawScene(gfx);
                        GameScreen.paintSpinner(gfx);
                        break;
                    case 21:
                        drawSplash(gfx);
                        break;
                    case 16:
                        gfx.setColor(10000632);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        circleMode = 0;
                        drawStyle = 1;
                        paintEffects(gfx);
                        break;
                    case 15:
                        gfx.setColor(10000632);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        break;
                    case 18:
                        drawScene(gfx);
                        paintEffects(gfx);
                        break;
                    case 9:
                        // Scrolling level map rendering
                        Graphics mapGfx = gfx;
                        gfx.setColor(5005738);
                        mapGfx.setClip(0, 0, screenWidth, screenHeight);
                        fillRect(mapGfx, 0, 0, screenWidth, screenHeight);
                        int tileWidth = groundTile.getWidth();
                        int tileHeight = groundTile.getHeight();
                        int baseY = floorY - cameraTileY;
                        // Starts one tile left of the wrapped offset so a partial tile always
                        // covers the left edge. Tile width 32 and cameraTileX 70 give -38, then
                        // -6, 26, and so on.
                        int scrollX = -tileWidth - cameraTileX % tileWidth;
                        while (scrollX < screenWidth) {
                            // 0x14 is TOP|LEFT and 0x24 is BOTTOM|LEFT. The flipped copy sits
                            // above the floor row, overlapping it by a quarter tile.
                            mapGfx.drawRegion(groundTile, 0, 0, tileWidth, tileHeight, drawRegionOffsets[1], scrollX, baseY - tileHeight / 4, 0x14);
                            mapGfx.drawImage(groundTile, scrollX, baseY, 0x24);
                            scrollX += tileWidth;
                        }

                        int iconWidth = iconD.getWidth();
                        int iconHeight = iconD.getHeight();
                        for (int tileX = -iconWidth - cameraTileX % iconWidth; tileX < screenWidth; tileX += iconWidth) {
                            int rowY = gravityOffset;
                            // The first pass subtracts cameraTileY and later passes subtract
                            // iconHeight. This stacks icons upward from gravityOffset while the
                            // top stays below y 0.
                            for (int step = cameraTileY; rowY - step > 0; step = iconHeight) {
                                rowY -= step;
                                mapGfx.drawImage(iconD, tileX, rowY, 0x24);
                            }
                        }

                        // The first half of the star arrays draws behind the hero; the second half
                        // draws later, in front. X is fixed point (>> 10) and Y is plain pixels.
                        for (int star = 0; star < starCount >> 1; ++star) {
                            mapGfx.drawImage(iconB, (starX[star] >> 10) - cameraTileX, starY[star] - cameraTileY, 3);
                        }

                        for (int layer = 0; layer < layerCount; ++layer) {
                            enemies[layer].draw(mapGfx, layerX[layer] - cameraTileX, layerY[layer] - cameraTileY);
                        }

                        // enemySpawnTable holds x,y pairs, one per keyStates entry. Three dots
                        // mark each segment between two neighbouring points that both have
                        // non-zero states, at 0, 1/3 and 2/3 of the way. A delta of 30 gives
                        // offsets 0, 10 and 20.
                        for (int point = 2; point < enemySpawnTable.length - 8; point += 2) {
                            if (keyStates[(point - 1) / 2] != 0 && keyStates[point / 2] != 0) {
                                short fromX = enemySpawnTable[point - 2];
                                short fromY = enemySpawnTable[point - 1];
                                int deltaX = enemySpawnTable[point] - fromX;
                                int deltaY = enemySpawnTable[point + 1] - fromY;

                                for (int dot = 0; dot < 3; ++dot) {
                                    mapGfx.drawImage(arrowRight, fromX + deltaX * dot / 3 - cameraTileX, fromY + deltaY * dot / 3 - cameraTileY, 3);
                                }
                            }
                        }

                        for (int point = 0; point < enemySpawnTable.length; point += 2) {
                            switch (keyStates[point / 2]) {
                                case 1:
                                    mapGfx.drawImage(arrowImage, enemySpawnTable[point] - cameraTileX, enemySpawnTable[point + 1] - cameraTileY, 3);
                                    break;
                                case 2:
                                    // Anchor 33 is BOTTOM|HCENTER. The marker is pushed down half
                                    // an arrow height so its base sits at the point.
                                    mapGfx.drawImage(arrowAltImage, enemySpawnTable[point] - cameraTileX, enemySpawnTable[point + 1] - cameraTileY + arrowImage.getHeight() / 2, 33);
                            }
                        }

                        // When animState is one of the last three points, arrowImage is drawn
                        // there again, above the state markers.
                        if (animState >= enemySpawnTable.length / 2 - 3) {
                            mapGfx.drawImage(arrowImage, enemySpawnTable[animState << 1] - cameraTileX, enemySpawnTable[(animState << 1) + 1] - cameraTileY, 3);
                        }

                        mapGfx.drawImage(hero, heroX - cameraTileX, heroY - cameraTileY, 3);
                        // The facing picks between transforms [0] and [2] for the same image.
                        // bobOffset lifts the marker off its fixed-point position.
                        if (facingLeft) {
                            mapGfx.drawRegion(arrowDown, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), drawRegionOffsets[0], (cameraPixelX >> 10) - cameraTileX, (cameraPixelY >> 10) - cameraTileY - bobOffset, 3);
                        } else {
                            mapGfx.drawRegion(arrowDown, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), drawRegionOffsets[2], (cameraPixelX >> 10) - cameraTileX, (cameraPixelY >> 10) - cameraTileY - bobOffset, 3);
                        }
                        // Bit 4 of activeMask shows sidePanels[4] two marker-heights above the
                        // marker. Bits 0-3 control the bottom-anchored panels below.
                        if ((activeMask & 16) != 0) {
                            sidePanels[4].draw(mapGfx, (cameraPixelX >> 10) - cameraTileX, (cameraPixelY >> 10) - cameraTileY - bobOffset - 2 * arrowDown.getHeight());
                        }
                        for (int star = starCount >> 1; star < starCount; ++star) {
                            mapGfx.drawImage(bushImage, (starX[star] >> 10) - cameraTileX, starY[star] - cameraTileY, 3);
                        }
                        for (int panel = 0; panel < 4; ++panel) {
                            if ((activeMask & 1 << panel) != 0) {
                                // attackOffsets holds x,y pairs relative to the bottom centre of
                                // the screen.
                                sidePanels[panel].draw(mapGfx, (screenWidth >> 1) + attackOffsets[panel * 2], screenHeight + attackOffsets[panel * 2 + 1]);
                            }
                        }
                        paintSoftKeys(mapGfx);
                        mapGfx.setClip(0, 0, screenWidth, screenHeight);
                        if (cursorMode == 0) {
                            int iconX = 15;
                            // menuPanelA is drawn twice with different keys, so each
                            // addKey/removeKey pair must come right before its own draw. iconX
                            // moves 35 pixels right for each icon shown.
                            if ((keyLatches[animState] & 1) != 0) {
                                menuPanelA.addKey(3080);
                                menuPanelA.removeKey(3083);
                                menuPanelA.draw(mapGfx, 15, 50);
                                iconX += 35;
                            }
                            if ((keyLatches[animState] & 2) != 0) {
                                menuPanelB.draw(mapGfx, iconX, 50);
                                iconX += 35;
                            }
                            if ((keyLatches[animState] & 4) != 0) {
                                menuPanelA.removeKey(3080);
                                menuPanelA.addKey(3083);
                                menuPanelA.draw(mapGfx, iconX, 50);
                            }
                        }
                        if (!hasBothFlags()) {
                            if (altMode) {
                                mapGfx.drawImage(bannerImage3, 0, viewHeight, 36);
                                if (altHidden) {
                                    // break only leaves the switch, so the effects and the dialog
                                    // frame below still draw.
                                    break;
                                }
                                mapGfx.drawImage(altOverlay, viewWidth, viewHeight, 40);
                            } else {
                                mapGfx.drawImage(backgroundImage2, 0, viewHeight, 36);
                            }
                        }
                        break;
                }
                if (effectActive) {
                    paintEffects(gfx);
                }
            }
            if ((stateFlags & 3) == 3) {
                drawDialogFrame(canvasGraphics);
            }
        }
    }

    public final void hideNotify() {
        if (flags4 <= 0) {
            resume();
        }
    }

    public static void resume() {
        // Acts only when bit 4 is set and the pack is ready, bit 1 is set, the dialog (bits 1|2)
        // is not up, and bit 8 is not already set. Setting bit 8 first stops a second call from
        // repeating the work.
        if ((stateFlags & 4) == 4 && packReady) {
            if ((stateFlags & 1) == 1 && (stateFlags & 3) != 3 && (stateFlags & 8) != 8) {
                stateFlags |= 8;

                while (busy) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {
                    }
                }

                waitWhileBusy();
                // gameOver makes this stop sequence run once. The current channel's start, less
                // one unless it is 0, is kept in delayCounter, and its id is kept in currentFrame.
                if (!gameOver) {
                    gameOver = true;
                    requestStopAndWait();
                    pendingAction = -1;
                    if (currentPlayerSlot >= 0) {
                        if ((delayCounter = channelStart[currentPlayerSlot]) != 0) {
                            --delayCounter;
                        }

                        currentFrame = channelIds[currentPlayerSlot];
                    }

                    for (int player = 0; player < 2; ++player) {
                        releasePlayer(player);
                    }
                }

                // Setting both low bits makes paint() draw the dialog frame and makes update()
                // skip its timing work.
                stateFlags |= 3;
            }
        }
    }

    public static void stop2() {
        if ((stateFlags & 1) == 1) {
            resetSound(true);
            // Clears every state bit, including the pack-ready bit 4 and the guard bit 8.
            stateFlags = 0;
        }
    }
    private static void startLoading(boolean reset) {
        System.gc();
        lastKey = 1;
        minX2 = 0;
        minY = screenHeight / 2;
        pollCount = 0;
        lastUpdateTime = System.currentTimeMillis();
        if (animated) {
            activeSprite.setAnimation(hudPositions[pollCount]);
            activeSprite.startLoop();
            arrowSprite.setAnimation(hudPositions[pollCount]);
            arrowSprite.startLoop();
        }

        loadingText = ".";
        // Blocks until the HUD thread reports done. Clearing bit 4 stops resume() from acting
        // while loading runs.
        new Thread(hud).start();

        while (!hud.done) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
            }
        }

        if (flags4 > 0) {
            stateFlags &= ~4;
        }
    }

    private static void stopLoading() {
        System.gc();
        HudPanel panel;
        if ((panel = hud).done) {
            // Asks the HUD thread to stop and waits for it to clear stopRequest. Only after that
            // is bit 4 restored.
            panel.stopRequest = true;
            panel.done = false;

            while (panel.stopRequest) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
        }
        loadingText = "";
        updateTime();
        lastKey = 0;
        if (flags4 > 0) {
            stateFlags |= 4;
        }
    }

    public static void update() {
        String text;
        if ((stateFlags & 3) != 3) {
            long currentTimeMillis = System.currentTimeMillis();
            elapsedMs += currentTimeMillis - lastUpdateTime;
            updateKeyGroups();
            int[] flags = keyMap;
            // Any active id flagged with 0x80000 sets loading. In state 0 it also quits.
            // activeCount is reset afterward so each input is handled once.
            for (int idx = 0; idx < activeCount; idx++) {
                if ((flags[activeIds[idx]] & 0x80000) > 0) {
                    if (gameState == 0) {
                        quitGame();
                    }

                    loading = true;
                }

            }

            activeCount = 0;
            if (animated) {
                // + binds before <<, so the bound is (screenWidth + 24) << 10. The sprite moves
                // between -24 and width+24 pixels at hudPositions[pollCount + 1] in 1/1024 pixel
                // per ms.
                if ((minX2 = (int) (minX2 + (currentTimeMillis - lastUpdateTime) * hudPositions[pollCount + 1])) >= -24576 && minX2 <= screenWidth + 24 << 10) {
                    activeSprite.update(currentTimeMillis - lastUpdateTime);
                    arrowSprite.update(currentTimeMillis - lastUpdateTime);
                } else {
                    // At either bound it clamps and moves to the next (animation, speed) pair in
                    // hudPositions, wrapping to the start.
                    minX2 = minX2 < -24576 ? -24576 : screenWidth + 24 << 10;
                    if ((pollCount += 2) >= hudPositions.length) {
                        pollCount = 0;
                    }

                    activeSprite.setAnimation(hudPositions[pollCount]);
                    activeSprite.startLoop();
                    arrowSprite.setAnimation(hudPositions[pollCount]);
                    arrowSprite.startLoop();
                }
            }

            lastUpdateTime = currentTimeMillis;
            // Cycles ".", "..", "...", "....", adding a dot every 250 ms and wrapping after four.
            if (loadingText.length() > 3) {
                text = ".";
                loadingText = text;
            } else
            if (elapsedMs > 250L) {
                elapsedMs = 0L;
                text = new StringBuffer().append(loadingText).append(".").toString();
                loadingText = text;
            }
        }
        // Repaints even while the dialog is up, so it stays on screen.
        instance.repaint();
        instance.serviceRepaints();
    }
    private static boolean updateSplash(long elapsed) {
        playTime += elapsed;
        // activeCount is not cleared here, unlike in update().
        for (int idx = 0; idx < activeCount; idx++) {
            if ((keyMap[activeIds[idx]] & 0x80000) > 0) {
                quitGame();
            }
        }
        // lastKeyCode == -1 forces the first image to load at once. Each advance bumps the index,
        // so -1 loads spl0.png, then spl1.png every 2000 ms.
        if (playTime >= 2000L || lastKeyCode == -1) {
            playTime = 0L;
            lastKeyCode++;
            backgroundImage = null;
            int color = 0;
            // The background colour is the first entry of the PNG's PLTE chunk
            try {
                int chunkSize = 0;
                DataInputStream stream;
                (stream = openResource(new StringBuffer().append("spl").append(lastKeyCode).append(".png").toString())).skipBytes(8);
                // Walks the PNG chunk list after the 8-byte signature. chunkSize holds the
                // previous chunk's data length plus 4 for its CRC, so each skip lands on the next
                // length/type header. The loop stops once the type just read equals the constant,
                // leaving the stream at the start of that chunk's data.
                for (int chunkType = 0; chunkType != 1347179589; chunkType = stream.readInt()) {
                    stream.skipBytes(chunkSize);
                    chunkSize = stream.readInt() + 4;
                }
                // Packs the first three data bytes into 0xRRGGBB. For example, bytes 0x12, 0x34,
                // 0x56 give 0x123456.
                for (int chunkType = 0; chunkType < 3; chunkType++) {
                    color = (color << 8) + stream.readUnsignedByte();
                }
                stream.close();
            } catch (Exception e) {
            }

            splashColor = color;
            try {
                backgroundImage = Image.createImage(new StringBuffer().append("/spl").append(lastKeyCode).append(".png").toString());
            } catch (Exception e) {
            }
            updateTime();
            // A splash image that fails to load reports true, which ends the sequence.
            if (backgroundImage == null) {
                return true;
            }
        }
        return false;
    }
    private static void drawSplash(Graphics graphics) {
        // The splash is shown for 100 paints. After that the screen is black and /spl1.png is
        // reloaded on every paint.
        if (++animationFrame <= 100) {
            if (lastKeyCode >= 0 && backgroundImage != null) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(splashColor);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
                return;
            }
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            try {
                backgroundImage = Image.createImage("/spl1.png");
            } catch (Exception ex) {
            }
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
            }
        }
    }
    // Math helpers
    public static final int cos(int angle) {
        // Uses the identity cos(a) = sin(90 - a), so it shares sin's 2-degree resolution.
        return sin(90 - angle);
    }

    public static int sin(int angle) {
        int deg;
        // Java's % keeps the sign, so -30 % 360 is -30; adding 360 maps it to 330.
        if ((deg = angle % 360) < 0) {
            deg += 360;
        }

        // The table has 2-degree steps, so odd angles round down (e.g. 37 uses index 18). Index 45
        // is reached when deg is 90 or 270, so the table needs at least 46 entries.
        if (deg < 90) {
            return cosTable[deg / 2];
        } else if (deg < 180) {
            deg -= 90;
            return -cosTable[(90 - deg) / 2];
        } else if (deg < 270) {
            return -cosTable[(deg - 180) / 2];
        } else {
            return cosTable[(90 - (deg - 270)) / 2];
        }
    }

    /**
     * Builds the standard reflected CRC-32 table (polynomial 0xEDB88320) only once; later calls
     * return early.
     */
    private static void initCrcTable() {
        if (crcTable != null) {
            return;
        }

        crcTable = new int[256];

        for (int n = 0; n < 256; n++) {
            int value = n;
            int bit = 8;
            while (--bit >= 0) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[n] = value;
        }
    }

    /**
     * initCrcTable() must have run first, or crcTable is null. The result is the usual CRC-32:
     * "123456789" gives 0xCBF43926. The final mask returns it as an unsigned value in a long.
     */
    private static long crc32(byte[] data, int offset, int length) {
        int crc = -1;
        while (--length >= 0) {
            // The byte is sign-extended, but & 0xFF after the XOR keeps only the low 8 bits, so
            // the index stays in 0..255.
            crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8;
        }
        return ~crc & 0xFFFFFFFFL;
    }
    private static void drawDialogFrame(Graphics graphics) {
        int right = screenWidth - 1;
        int bottom = screenHeight - 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(2512550);
        // fillRect and drawRect both use width-1 and height-1. drawRect covers one extra pixel, so
        // the border reaches the last row and column.
        graphics.fillRect(0, 0, right, bottom);
        graphics.setColor(2568795);
        graphics.drawRect(0, 0, right, bottom);
        int halfW = screenWidth / 2;
        int boxH = countLines(15, halfW) * lineHeight;
        drawWrappedPage(graphics, 15, screenWidth - halfW >> 1, screenHeight - boxH >> 1, halfW, boxH, 0, 3);
    }
    private static String getLabel(int index) {
        switch (index) {
            case 0:
                // Returns the current loading dots, so the text changes as update() runs.
                return loadingText;
            case 1:
                return highScoreText;
            case 2:
                return label2;
            case 3:
                return appVersion;
            case 4:
                return headerText;
            case 5:
                return "5";
            case 6:
                return label6;
            case 7:
                return "30";
            case 8:
                return bonusText;
            default:
                return "";
        }
    }

    private static void drawHeading(Graphics graphics, int x, int y, int width) {
        drawPage(graphics, 2, x, y, width);
    }

    private static void drawSubheading(Graphics graphics, int x, int y, int width) {
        drawPage(graphics, 1, x, y, width);
    }

    private static long pausedTime;
    private static byte subState;
    private static byte startPhase;
    private static byte menuPhase;
    private static int[] frameOffsets;
    private static int scrollY;
    private static int scrollLimit;
    private static byte[][] frameData;
    private static short[] animTable;
    private static int[] soundIds;
    private static boolean soundReady;
    private static boolean repaintNeeded;
    private static Player[] players;
    private static long demoTimer;
    private static int demoStep;
    private static boolean awaitingConfirm;
    private static String secondText;
    private static String starText;
    private static int[] lightCircles;
    private static int[] darkCircles;
    private static byte lightCircleMode;
    private static byte darkCircleMode;
    private static boolean effectGrowing;
    private static int effectId;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutGap;
    private static int layoutScroll;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int tickCount;
    private static int blinkTimer;
    private static int shownScore;
    private static int loadProgress;

    /**
     * Does nothing unless a slot besides slot 0 is unlocked, so gameState stays as it was.
     */
    public static void openMenu() {
        if (GameScreen.slotMask > 1) {
            gameState = 8;
            currentScene.checkLadder();
            loadStateTable((byte) 2);
        }
    }

    /**
     * gameState and the animation tables are set before the difficulty check, so they change even
     * when no event is raised.
     */
    public static void startLevel() {
        gameState = 1;
        reloadAnim();
        setInputMode((byte) 0);
        int ei;
        // Difficulty 1, 2 and 3 raise event bits 0x800, 0x1000 and 0x2000; any other value raises
        // none.
        switch (GameScreen.weaponLevel) {
            case 1:
                ei = 0x800;
                break;
            case 2:
                ei = 0x1000;
                break;
            case 3:
                ei = 0x2000;
                break;
            default:
                return;
        }
        raiseEvent(ei);
    }

    /**
     * State 8 is the value openMenu sets.
     */
    private static boolean isGameOver() {
        return gameState == 8;
    }

    /**
     * Plays a growing effect with the light circles off and the dark circles animated; once it
     * runs past 500 ms, gameState becomes 19.
     */
    private static void showResultScreen(boolean i) {
        unloadLevel();
        startEffect(19, true, (byte) 0, (byte) 2);
    }

    /**
     * gameState is 24 while the shrinking effect runs; it becomes 20 once the effect finishes.
     */
    private static void beginSequence(int events) {
        gameState = 24;
        startEffect(20, false, (byte) 0, (byte) 2);
        // The cursor is reset first so setScreenState finds no history and does not push the old
        // cursor.
        resetCursor();
        loadStateTable((byte) 0);
        queueSound(32768, 1);
        setScreenState(events == 1 ? 19 : 20);
    }

    private static void resetPendingAction() {
        loadStateTable((byte) 0);
        // -1 means no level is active, so saveState writes no per-level block.
        currentLevel = -1;
        exitLevel();
    }

    /**
     * Starts an effect using the given parameters.
     */
    public static void startEffect(int fxType, boolean direction, byte lightMode, byte darkMode) {
        effectActive = true;
        effectDone = false;
        effectGrowing = direction;
        effectElapsed = 0;
        effectId = fxType;
        lightCircleMode = lightMode;
        darkCircleMode = darkMode;
        // circles stored as x, y, radius triples
        if (lightCircles == null) {
            // Filled only on the first call, so the positions use screenWidth and screenHeight as they
            // were then; seven circles, 21 ints.
            lightCircles = new int[21];
            lightCircles[0] = 0;
            lightCircles[1] = screenHeight / 4;
            lightCircles[2] = screenWidth / 3;
            lightCircles[3] = -screenWidth / 10;
            lightCircles[4] = screenHeight / 2;
            lightCircles[5] = screenWidth / 3;
            lightCircles[6] = screenWidth / 4;
            lightCircles[7] = screenHeight;
            lightCircles[8] = screenWidth / 2;
            lightCircles[9] = 7 * screenWidth / 8;
            lightCircles[10] = screenHeight;
            lightCircles[11] = screenWidth / 4;
            lightCircles[12] = screenWidth;
            lightCircles[13] = screenHeight / 2;
            lightCircles[14] = screenWidth / 2;
            lightCircles[15] = screenWidth;
            lightCircles[16] = 0;
            lightCircles[17] = screenWidth / 5;
            lightCircles[18] = 3 * screenWidth / 5;
            lightCircles[19] = 0;
            lightCircles[20] = screenWidth / 2;
        }
        if (darkCircles == null) {
            // Eight circles, 24 ints; some centres lie off screen, such as screenHeight * 6 / 5.
            darkCircles = new int[24];
            darkCircles[0] = -screenWidth / 8;
            darkCircles[1] = 0;
            darkCircles[2] = screenWidth / 4;
            darkCircles[3] = -screenWidth / 3;
            darkCircles[4] = screenHeight / 3;
            darkCircles[5] = screenWidth / 2;
            darkCircles[6] = -screenWidth / 3;
            darkCircles[7] = screenHeight * 9 / 10;
            darkCircles[8] = screenWidth / 2;
            darkCircles[9] = screenWidth * 4 / 9;
            darkCircles[10] = screenHeight * 6 / 5;
            darkCircles[11] = screenWidth / 2;
            darkCircles[12] = screenWidth;
            darkCircles[13] = screenHeight;
            darkCircles[14] = screenWidth / 3;
            darkCircles[15] = 4 * screenWidth / 3;
            darkCircles[16] = screenHeight / 2;
            darkCircles[17] = screenWidth / 2;
            darkCircles[18] = screenWidth;
            darkCircles[19] = 0;
            darkCircles[20] = screenWidth / 3;
            darkCircles[21] = screenWidth / 3;
            darkCircles[22] = -screenHeight / 5;
            darkCircles[23] = screenWidth / 3;
        }
    }

    /**
     * Returns true while the effect is still running. Once the elapsed time passes 500 ms,
     * gameState is set to effectId once; effectDone keeps later calls from setting it again.
     */
    private static boolean advanceEffect(long delta) {
        boolean returnV = true;
        if (effectDone) {
            returnV = false;
        } else if ((effectElapsed += (int) delta) > 500) {
            gameState = effectId;
            effectDone = true;
            returnV = false;
        }
        return returnV;
    }

    /**
     * Big-endian: 0x01020304 is written as the bytes 01 02 03 04. write keeps only the low 8 bits,
     * so the shift at 24 needs no mask.
     */
    private static void writeInt(ByteArrayOutputStream s, int x) {
        s.write(x >>> 24);
        s.write((x >> 16) & 0xff);
        s.write((x >> 8) & 0xff);
        s.write(x & 0xff);
    }

    /**
     * Writes nothing unless dirty is set. The byte order here must match the read order in
     * loadState.
     */
    static void saveState() {
        if (!dirty) {
            return;
        }
        ByteArrayOutputStream stateStream = new ByteArrayOutputStream(1000);
        // A single byte, so only the low 8 bits of cameraX2 survive; it reads back as 0 to 255.
        stateStream.write(cameraX2);
        // -1 is stored as 0xFF; loadState casts it back to byte to get -1 again.
        stateStream.write(currentLevel);
        // The level block is present only when a level is active; loadState checks the same -1
        // before reading it.
        if (currentLevel != -1) {
            writeLevelState(stateStream);
        }
        writeGlobalState(stateStream);
        stateStream.write(autoRepeat ? 1 : 0);
        writeCrashRecord(0, stateStream);
        try {
            stateStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Reverses writeInt: the bytes 01 02 03 04 give 0x01020304.
     */
    private static int readInt(ByteArrayInputStream s) {
        return (s.read() & 0xff) << 24 | (s.read() & 0xff) << 16 | (s.read() & 0xff) << 8 | s.read() & 0xff;
    }

    /**
     * Reads fields in the order saveState writes them. keyStates, keyLatches, firstSlots,
     * enemyData and itemData must already be allocated at their saved lengths, because each is
     * filled in place.
     */
    private static void loadState() {
        ByteArrayInputStream stateStream = readCrashRecord(0);
        if (stateStream == null) {
            // No record in slot 0 sets loadFailed and leaves every field unchanged.
            loadFailed = true;
            return;
        }

        cameraX2 = stateStream.read();
        currentLevel = (byte) stateStream.read();
        if (currentLevel != -1) {
            try {
                // Per-level block: key states, key latches, animState, then the camera position as
                // two ints.
                for (int i = 0; i < keyStates.length; i++) {
                    keyStates[i] = (byte) stateStream.read();
                }

                for (int i = 0; i < keyLatches.length; i++) {
                    keyLatches[i] = (byte) stateStream.read();
                }

                animState = (byte) stateStream.read();
                cameraPixelX = readInt(stateStream);
                cameraPixelY = readInt(stateStream);
            } catch (Exception e) {
            }
        }

        // An exception here stops the reads partway, so fields after the failing one keep their
        // old values.
        try {
            for (int i = 0; i < firstSlots.length; i++) {
                firstSlots[i] = (byte) stateStream.read();
            }

            for (int i = 0; i < enemyData.length; i++) {
                enemyData[i] = (byte) stateStream.read();
            }

            for (int i = 0; i < itemData.length; i++) {
                itemData[i] = (byte) stateStream.read();
            }

            cameraMode = (byte) stateStream.read();
            bonusFlag = (byte) stateStream.read();
            bgMode = (byte) stateStream.read();
            bonusPhase = (byte) stateStream.read();
            bonusLives = (byte) stateStream.read();
            // Two bytes, high byte first.
            bonusTimer = (short) (((stateStream.read() & 0xff) << 8) | (stateStream.read() & 0xff));
            bonusScore = readInt(stateStream);
        } catch (Exception e) {
        }

        // Only the value 1 gives true; 0 or a missing byte (-1) gives false.
        autoRepeat = stateStream.read() == 1;

        try {
            stateStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * The header is always refreshed; passing true skips resetting the other labels and reading
     * the version.
     */
    private static void loadLabels(boolean flag) {
        headerText = getPageString(!fireHeld ? 74 : 75);
        if (!flag) {
            highScoreText = "";
            secondText = "";
            bonusText = "#";
            starText = "*";
            try {
                // If the property cannot be read, the fixed version string is used instead.
                appVersion = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
            } catch (Exception e1) {
                appVersion = "1.0.1";
            }
        }
    }

    /**
     * Mode 0 skips a circle set, mode 1 draws full radii, and any other mode scales the radii by
     * effectElapsed / 500.
     */
    private static void paintEffects(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (lightCircleMode != 0) {
            graphics.setColor(0x9898F8);
            for (int i = 0; i < 7; i++) {
                int iX = lightCircles[i * 3];
                int iY = lightCircles[i * 3 + 1];
                int iRadius;
                if (lightCircleMode == 1) {
                    iRadius = lightCircles[i * 3 + 2];
                } else {
                    if (effectGrowing) {
                        // Radius 80 at 250 ms gives 40 while growing, and also 40 while shrinking.
                        iRadius = lightCircles[i * 3 + 2] * effectElapsed / 500;
                    } else {
                        iRadius = lightCircles[i * 3 + 2] * (500 - effectElapsed) / 500;
                    }
                }

                graphics.fillArc(iX - iRadius, iY - iRadius, 2 * iRadius, 2 * iRadius, 0, 360);
            }
        }

        if (darkCircleMode != 0) {
            graphics.setColor(0x2656A6);
            for (int i = 0; i < 8; i++) {
                int iX = darkCircles[i * 3];
                int iY = darkCircles[i * 3 + 1];
                int iRadius;
                if (darkCircleMode == 1) {
                    iRadius = darkCircles[i * 3 + 2];
                } else {
                    if (effectGrowing) {
                        iRadius = darkCircles[i * 3 + 2] * effectElapsed / 500;
                    } else {
                        iRadius = darkCircles[i * 3 + 2] * (500 - effectElapsed) / 500;
                    }
                }

                graphics.fillArc(iX - iRadius, iY - iRadius, 2 * iRadius, 2 * iRadius, 0, 360);
            }
        }

    }

    /**
     * Returns false for every item on screens 9, 10, 11 and 14, and for the listed items on
     * screens 18, 19 and 20; true for everything else.
     */
    private static boolean isCursorBlocked() {
        if (currentPage == 9) {
            return false;
        }
        if (currentPage == 10) {
            return false;
        }
        if (currentPage == 11) {
            return false;
        }
        if (currentPage == 14) {
            return false;
        }
        if (currentPage == 18 && itemIds[cursor] == 96) {
            return false;
        }
        if (currentPage == 18 && itemIds[cursor] == 97) {
            return false;
        }
        if (currentPage == 19) {
            if (itemIds[cursor] == 100) {
                return false;
            }
        }

        if (currentPage == 19) {
            if (itemIds[cursor] == 101) {
                return false;
            }
        }

        if (currentPage == 20) {
            if (itemIds[cursor] == 103) {
                return false;
            }
        }

        return true;
    }

    /**
     * Acts on the item under the cursor for the current screen; ids not handled on a screen do
     * nothing.
     */
    private static void handleKey() {
        int iGoTo;
        boolean state;
        switch (currentPage) {
            case 0:
                switch (itemIds[cursor]) {
                    case 16:
                        selectLevel(lastIndex, true);
                        break;
                }
                return;
            case 1:
                switch (itemIds[cursor]) {
                    // Item 11 means true and 12 means false here and on screens 4, 5 and 13,
                    // matching setScreenState, which puts the cursor on 11 when autoRepeat is set.
                    case 11:
                        state = true;
                        break;
                    case 12:
                        state = false;
                        break;
                    default:
                        return;
                }
                setSound(state, true);
                return;
            case 2:
                switch (itemIds[cursor]) {
                    case 23:
                        // currentLevel -2 shows the result screen instead of resetting a level.
                        if (currentLevel == -2) {
                            showResultScreen(false);
                            return;
                        }
                        resetGame(currentLevel);
                        return;
                    case 24:
                        newGame();
                        return;
                    case 25:
                        iGoTo = 3;
                        break;
                    case 26:
                        iGoTo = 8;
                        break;
                    case 59:
                        iGoTo = 22;
                        break;
                    case 67:
                        newGame();
                        return;
                    case 68:
                        selectLabel(1);
                        return;
                    case 69:
                        selectLabel(2);
                        return;
                    default:
                        return;
                }
                setScreenState(iGoTo);
                return;
            case 3:
                switch (itemIds[cursor]) {
                    case 13:
                        setScreenState(4);
                        break;
                }
                return;
            case 4:
                switch (itemIds[cursor]) {
                    case 11:
                        state = true;
                        break;
                    case 12:
                        state = false;
                        break;
                    default:
                        return;
                }
                setSound(state, false);
                setScreenState(3);
                return;
            case 5:
                switch (itemIds[cursor]) {
                    case 11:
                        state = true;
                        break;
                    case 12:
                        state = false;
                        break;
                    default:
                        return;
                }
                setSound(state, false);
                setScreenState(2);
                return;
            case 6:
                switch (itemIds[cursor]) {
                    case 16:
                        selectLevel(lastIndex, false);
                        setScreenState(3);
                        break;
                }
                return;
            case 7:
                switch (itemIds[cursor]) {
                    case 16:
                        selectLevel(lastIndex, false);
                        setScreenState(2);
                        break;
                }
                return;
            case 8:
                switch (itemIds[cursor]) {
                    case 27:
                        iGoTo = 11;
                        break;
                    case 73:
                        iGoTo = 10;
                        break;
                    default:
                        return;
                }
                setScreenState(iGoTo);
                return;
            case 12:
                switch (itemIds[cursor]) {
                    case 13:
                        iGoTo = 13;
                        break;
                    case 33:
                        restartLevel();
                        return;
                    case 54:
                        applyStage(2);
                        return;
                    case 53:
                        applyStage(1);
                        return;
                    case 52:
                        applyStage(0);
                        return;
                    case 83:
                        applyStage(3);
                        return;
                    case 84:
                        applyStage(4);
                        return;
                    case 34:
                        iGoTo = 16;
                        break;
                    case 73:
                        iGoTo = 10;
                        break;
                    default:
                        return;
                }
                setScreenState(iGoTo);
                return;
            case 13:
                switch (itemIds[cursor]) {
                    case 11:
                        state = true;
                        break;
                    case 12:
                        state = false;
                        break;
                    default:
                        return;
                }
                setSound(state, false);
                setScreenState(12);
                return;
            case 15:
                switch (itemIds[cursor]) {
                    case 11:
                        prepareGame();
                        startPhase = 0;
                        gameStarted = true;
                        gameState = 4;
                        return;
                    case 12:
                        restoreItemState();
                        break;
                }
                return;
            case 16:
                switch (itemIds[cursor]) {
                    case 11:
                        // When canOpenLink is set, this goes to confirmation screen 23 instead of
                        // leaving the level.
                        if (canOpenLink) {
                            awaitingConfirm = true;
                            setScreenState(23);
                            return;
                        }
                        exitLevel();
                        break;
                    case 12:
                        restoreItemState();
                        return;
                }
                return;
            case 17:
                switch (itemIds[cursor]) {
                    case 32:
                        setScreenState(18);
                        break;
                }
                return;
            case 18:
                switch (itemIds[cursor]) {
                    case 95:
                        if (canOpenLink) {
                            awaitingConfirm = false;
                            demoStep = 0;
                            demoTimer = 0L;
                        }

                        resetState();
                        // Key states are cleared after resetState, and the latches are overwritten
                        // after unlockLevels, so these are the values in place when resetGame
                        // runs.
                        for (int i = 0; i < keyStates.length; i++) {
                            keyStates[i] = 0;
                        }

                        unlockLevels();
                        for (int i = 0; i < keyLatches.length; i++) {
                            keyLatches[i] = 16;
                        }

                        // Every latch is 16 except the second-to-last, which is 0.
                        keyLatches[keyLatches.length - 2] = 0;
                        resetGame(5);
                        break;
                }
                return;
            case 19:
                switch (itemIds[cursor]) {
                    case 99:
                        showResultScreen(false);
                        break;
                }
                return;
            case 20:
                switch (itemIds[cursor]) {
                    case 102:
                        resetPendingAction();
                        break;
                }
                return;
            case 21:
                switch (itemIds[cursor]) {
                    case 77:
                        restartLevel();
                        break;
                }
                return;
            case 22:
                switch (itemIds[cursor]) {
                    case 36:
                        iGoTo = 9;
                        break;
                    case 37:
                        iGoTo = 2;
                        break;
                    case 38:
                        iGoTo = 13;
                        break;
                    case 39:
                        iGoTo = 0;
                        break;
                    case 40:
                        iGoTo = 3;
                        break;
                    case 41:
                        iGoTo = 7;
                        break;
                    case 42:
                        iGoTo = 11;
                        break;
                    case 43:
                        iGoTo = 5;
                        break;
                    case 46:
                        iGoTo = 14;
                        break;
                    case 47:
                        iGoTo = 17;
                        break;
                    case 48:
                        showResultScreen(false);
                        return;
                    case 49:
                        iGoTo = 8;
                        break;
                    case 50:
                        iGoTo = 18;
                        break;
                    case 51:
                        iGoTo = 20;
                        break;
                    case 52:
                        iGoTo = 19;
                        break;
                    case 53:
                        iGoTo = 21;
                        break;
                    case 60:
                        iGoTo = 22;
                        break;
                    case 61:
                        iGoTo = 23;
                        break;
                    case 62:
                        iGoTo = 24;
                        break;
                    default:
                        return;
                }

                resetGame(iGoTo);
                return;
            case 23:
                switch (itemIds[cursor]) {
                    case 66:
                        resetPendingAction();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }

    }

    /**
     * Only screens 2, 8 and 12 hide items. A hidden item is skipped by navigation and by countItems.
     * Separator ids (-1) always pass, which is what stops the walks at a screen's end.
     */
    private static boolean isKeyAllowed(int k) {
        if (currentPage == 2 && k == 68 && !canOpenLink) {
            return false;
        }
        if (currentPage == 2 && k == 67 && !canOpenLink) {
            return false;
        }
        if (currentPage == 2 && k == 69 && !downHeld) {
            return false;
        }
        if (currentPage == 2 && k == 23 && (paused || currentLevel == -1 || canOpenLink)) {
            return false;
        }
        if (currentPage == 2 && k == 24 && canOpenLink) {
            return false;
        }
        if (currentPage == 2 && k == 59 && (cheatFlags & 1) == 0) {
            return false;
        }
        if (currentPage == 8 && k == 27 && bonusEnabled) {
            return false;
        }
        // The debug stage items need the descriptor's cheats and the level-select code.
        if (currentPage == 12 && (k == 52 || k == 54 || k == 53 || k == 83 || k == 84) && (!backPressed || (cheatFlags & 1) == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Screens 0 and 6 list itemRows instead of menu items. Elsewhere, only allowed items are
     * counted, except the first, which is counted as it stands.
     */
    private static int countItems() {
        if (currentPage == 6 || currentPage == 0) {
            return itemRows.length;
        }
        int i = firstIndex;
        int total = 0;
        while (itemIds[i] != -1) {
            i = nextItem(i);
            total++;
        }

        return total;
    }

    /**
     * Counts every raw entry up to the next separator, hidden ones included. On screen 2 with
     * items 67 and 68 hidden, this can be two more than countItems.
     */
    private static int countItemsFromCursor() {
        if (currentPage == 6 || currentPage == 0) {
            return itemRows.length;
        }
        int i;
        for (i = firstIndex; itemIds[i] != -1; i++) {
        }

        return i - firstIndex;
    }

    /**
     * Moves to the next allowed entry or separator. From the last index it returns itemIds.length,
     * so the list must end with a separator for callers that index the result.
     */
    private static int nextItem(int i) {
        if (i == itemIds.length - 1) {
            return i + 1;
        }
        for (i++; !isKeyAllowed(itemIds[i]); i++) {
        }

        return i;
    }

    /**
     * On screens 0 and 6 this wraps from the last level entry back to 0.
     */
    private static int nextValidItem(int k) {
        if (currentPage == 6 || currentPage == 0) {
            if (k == itemRows.length - 1) {
                return 0;
            }
            return k + 1;
        }
        // wraps to the first item of the current screen
        do {
            // Every screen needs at least one allowed item; otherwise this loop cycles inside the
            // screen without end.
            k++;
            if (k == itemIds.length || itemIds[k] == -1) {
                k = firstIndex;
            }
        } while (!isKeyAllowed(itemIds[k]));
        return k;
    }

    /**
     * Returns -1 at index 0 or when no allowed entry lies before i; callers must check for -1
     * before indexing.
     */
    private static int previousItem(int i) {
        if (i == 0) {
            return i - 1;
        }
        for (i--; i >= 0 && !isKeyAllowed(itemIds[i]); i--) {
        }

        return i;
    }

    /**
     * The history can hold as many cursors as there are entries. currentPage and cursor at -1 mark
     * "no screen yet".
     */
    private static void resetCursor() {
        history = new int[itemIds.length];
        historyTop = -1;
        currentPage = -1;
        cursor = -1;
    }

    /**
     * Inclusive of k. For a cursor index this gives its screen number, because screen n begins
     * after the n-th separator.
     */
    private static int countSeparatorsUpTo(int k) {
        int total = 0;

        for (int i = 0; i <= k; i++) {
            if (itemIds[i] == -1) {
                total++;
            }
        }

        return total;
    }

    /**
     * Switches the menu to the given screen, going back in the history if that screen is already in it.
     */
    private static void setScreenState(int screenToGoTo) {

        if (screenToGoTo == 2) {
            queueSound(32768, 1);
        }

        // If the target screen is already in the history, the stack is cut back to that entry and
        // its cursor is restored, instead of pushing a new one.
        if (historyTop >= 0) {
            for (int i = 0; i <= historyTop; i++) {
                if (countSeparatorsUpTo(history[i]) == screenToGoTo) {
                    historyTop = i;
                    restoreItemState();
                    return;
                }
            }

        }

        // The current cursor is pushed only if a screen is open; after resetCursor nothing is
        // pushed.
        if (cursor != -1) {
            int j = cursor;
            history[++historyTop] = j;
        }
        currentPage = 0;
        cursor = 0;
        firstIndex = 0;
        // Screen 0 starts at index 0, so only the hidden items at its start are skipped.
        if (currentPage == screenToGoTo) {
            while (itemIds[cursor] != -1 && !isKeyAllowed(itemIds[cursor])) {
                cursor = nextItem(cursor);
            }
        } else {
            // Walks from index 0, counting separators until the target screen is reached;
            // firstIndex becomes the first entry after the last separator passed.
            while (currentPage != screenToGoTo) {
                if (itemIds[cursor] == -1) {
                    currentPage++;
                    firstIndex = nextItem(cursor);
                }
                cursor = nextItem(cursor);
            }
        }
        // Screens 1, 4 and 13 must contain item 11 or 12, since nextValidItem wraps inside the
        // screen and the search would not end otherwise.
        if (screenToGoTo == 1 || screenToGoTo == 4 || screenToGoTo == 13) {
            int i;
            if (autoRepeat) {
                i = 11;
            } else {
                i = 12;
            }

            for (; itemIds[cursor] != i; cursor = nextValidItem(cursor)) {
            }

        }
        enterState(frameLengthTable[screenToGoTo]);
    }

    private static byte cinemaIndex;
    private static long elapsedTicks;

    private static void restoreItemState() {
        --historyTop;
        // After the decrement, historyTop + 1 is the entry that was on top, so this pops the saved
        // cursor index.
        int i = history[historyTop + 1];
        currentPage = countSeparatorsUpTo(i);
        cursor = i;
        int j = i;
        // walk back to the separator that opens this group
        while (j >= 0 && itemIds[j] != -1) {
            j = previousItem(j);
        }
        firstIndex = j == 0 ? j : nextItem(j);
        // Page 12 returns to the group's first item rather than the saved one.
        if (currentPage == 12) cursor = firstIndex;
        enterState(frameLengthTable[currentPage]);
    }

    private static void loadImages() {
        // Icon and bar images are loaded only once, from consecutive ids.
        if (iconImages == null) {
            iconImages = new Image[3];
            barImages = new Image[4];
            for (int i = 0; i < 3; i++) {
                iconImages[i] = loadSpriteAtPhase((short) (i + 30720), (byte) -1, (byte) 0);
            }
            for (int i = 0; i < 4; i++) {
                barImages[i] = loadSpriteAtPhase((short) (i + 30723), (byte) -1, (byte) 0);
            }
        }
        if (currentPage == 2) {
            try {
                // Only page 2 shows the logo. cameraX2 selects one of six files; any other value
                // or a load failure leaves logoImage null, so it is tried again on the next call.
                if (logoImage == null) {
                    switch (cameraX2) {
                        case 0: logoImage = Image.createImage("/CB08_IMG_LOGO_UK.png"); break;
                        case 1: logoImage = Image.createImage("/CB08_IMG_LOGO_FR.png"); break;
                        case 2: logoImage = Image.createImage("/CB08_IMG_LOGO_IT.png"); break;
                        case 3: logoImage = Image.createImage("/CB08_IMG_LOGO_DE.png"); break;
                        case 4: logoImage = Image.createImage("/CB08_IMG_LOGO_ES.png"); break;
                        case 5: logoImage = Image.createImage("/CB08_IMG_LOGO_PT.png"); break;
                    }
                }
                if (backBuffer2 == null) backBuffer2 = loadSpriteAtPhase((short) 30727, (byte) -1, (byte) 0);
            } catch (Exception e) {
            }
        }
        if (scrollArrowImage == null) {
            scrollArrowImage = loadSpriteAtPhase((short) 25092, (byte) -1, (byte) 0);
            // One and a half arrow widths, so a width of 7 gives 10. Highlight boxes are widened
            // by this on each side so the arrows sit inside them.
            arrowHalfWidth = (byte) (scrollArrowImage.getWidth() * 3 / 2);
        }
        if (bannerImage3 == null) {
            bannerImage3 = loadSpriteAtPhase((short) 30464, (byte) -1, (byte) 0);
            warningImage = loadSpriteAtPhase((short) 30465, (byte) -1, (byte) 0);
            altOverlay = loadSpriteAtPhase((short) 30467, (byte) -1, (byte) 0);
            backgroundImage2 = loadSpriteAtPhase((short) 30468, (byte) -1, (byte) 0);
            infoImage = loadSpriteAtPhase((short) 30469, (byte) -1, (byte) 0);
            cursorImage2 = loadSpriteAtPhase((short) 30470, (byte) -1, (byte) 0);
            errorImage = loadSpriteAtPhase((short) 30471, (byte) -1, (byte) 0);
        }
        if (separatorImage == null) {
            separatorImage = loadSpriteAtPhase((short) 30466, (byte) -1, (byte) 0);
        }
        // barCount is how many whole bar tiles fit between the two end icons, and the strip is
        // centred. For width 176, icons of 12 and tiles of 10: 15 tiles, leftMargin (26 >> 1) - 12
        // = 1, listX 13, contentWidth 150.
        barCount = (short) ((screenWidth - (2 * iconImages[0].getWidth())) / barImages[0].getWidth());
        leftMargin = (short) ((screenWidth - ((barCount*barImages[0].getWidth())) >> 1) - (iconImages[0].getWidth()));
        listX = (short) (leftMargin + iconImages[0].getWidth());
        contentWidth = (short) (screenWidth - 2 * listX);
        itemHeight2 = (short) (lineHeight);
        // itemHeight2 equals lineHeight here, so this offset is 0.
        textOffsetX = (short) ((itemHeight2 - lineHeight) / 2);
        // Scene 8 and the tick reset are skipped in states 6 and 11, where paintBackground fills a
        // plain colour instead.
        if (gameState != 6 && gameState != 11) {
            setScene((byte) 8);
            elapsedTicks = 0;
        }
    }

    private static boolean isConfirmed() {
        String s = getPageString(63);
        // Null or empty text counts as not confirmed. Only a leading y or Y confirms.
        if (s == null || s.length() == 0) return false;
        return s.charAt(0) == 'y' || s.charAt(0) == 'Y';
    }

    private static void drawSegmentedBar(Graphics graphics, int y, int animFrame) {
        // animFrame must be non-negative, since a negative remainder would give a negative index.
        // Advancing it by one shifts the icon and tile patterns by one.
        int leftIconIndex = animFrame % iconImages.length;
        int rightIconIndex = (animFrame + 1) % iconImages.length;
        int barIndex = animFrame % barImages.length;
        int x = leftMargin;
        int centerY = y + itemHeight2 / 2;

        graphics.drawImage(iconImages[leftIconIndex], x, centerY, 6);
        x += iconImages[leftIconIndex].getWidth();

        for (int i = 0; i < barCount; i++) {
            graphics.drawImage(barImages[barIndex], x, centerY, 6);
            x += barImages[barIndex].getWidth();
            barIndex++;
            if (barIndex >= barImages.length) barIndex = 0;
        }

        // The right end icon uses the next icon index and transform drawRegionOffsets[2], anchored
        // left and vertically centred like the rest.
        graphics.drawRegion(iconImages[rightIconIndex], 0, 0,
                iconImages[rightIconIndex].getWidth(), iconImages[rightIconIndex].getHeight(),
                drawRegionOffsets[2], x, centerY, 6);
    }

    private static void startTransition(boolean autoPlayValue) {
        bonusEnabled = true;
        autoPlay = autoPlayValue;
        startEffect(10, true, (byte) 0, (byte) 2);
    }

    private static void paintBackground(Graphics g) {
        if (gameState == 6 || gameState == 11) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x2656A6);
            fillRect(g, 0, 0, screenWidth, screenHeight);
            return;
        }
        // The scene advances once every 8 ticks. The second pass runs only while a cinema image is
        // loaded.
        drawScene(g, (int) (elapsedTicks >> 3), false);
        if (backgroundImage3 != null) drawScene(g, (int) (elapsedTicks >> 3), true);
    }

    private static void paintHighlight(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (defaultItem[currentPage] != -1) {
            drawWrappedPage(g, defaultItem[currentPage], x, y, w, h, 0, 3);
        }
    }

    private static void paintItemCell(Graphics g, int x, int y, int w, int h, int index, short pageType) {
        // Items with zero extent are not drawn.
        if (h == 0) return;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (index == cursor) {
            g.setColor(0x531C04);
            fillRect(g, x - arrowHalfWidth, y, w + 2 * arrowHalfWidth, h);
            g.setColor(0xC29304);
            g.drawLine(x - arrowHalfWidth, y + h, x + w + arrowHalfWidth, y + h);
            g.drawLine(x + w + arrowHalfWidth, y, x + w + arrowHalfWidth, y + h);
        }
        // page 69 blinks
        if (pageType != 69 || (System.currentTimeMillis() % 1000L) < 500L) {
            drawWrappedPage(g, pageType, x, y, w, h, 0, 3);
        }
        if (index == cursor) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(scrollArrowImage, x, y + h / 2, 10);
            g.drawImage(scrollArrowImage, x + w, y + h / 2, 6);
        }
    }

    private static void paintSeparator(Graphics g, int y, int x) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // The parameter named y is the horizontal position and x is the vertical one. The image is
        // drawn centred (anchor 3) with transform drawRegionOffsets[1].
        g.drawRegion(separatorImage, 0, 0, separatorImage.getWidth(), separatorImage.getHeight(), drawRegionOffsets[1], y, x, 3);
    }

    private static void paintSeparatorAt(Graphics g, int y, int x) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(separatorImage, y, x, 3);
    }

    private static void paintIndicator(Graphics g, int x, int y, byte type) {
        Image img = null;
        switch (type) {
            case 1: img = bannerImage3; break;
            case 2: img = infoImage; break;
            case 3: img = warningImage; break;
            case 4: img = errorImage; break;
            case 5: img = altOverlay; break;
        }
        // The y parameter is passed as the anchor, not as a coordinate. Callers use 36
        // (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT), and every indicator sits 3 pixels above the screen
        // bottom. Type 0, or any value outside 1..5, draws nothing.
        if (img != null) g.drawImage(img, x, screenHeight - 3, y);
    }

    private static void paintSoftKeys(Graphics g) {
        if (hasBothFlags()) return;
        g.setClip(0, 0, screenWidth, screenHeight);
        // While fire is held, the two soft-key indicators swap sides.
        if (!fireHeld) {
            paintIndicator(g, 6, 36, leftSoftKeyId);
            paintIndicator(g, screenWidth - 6, 40, rightSoftKeyId);
        } else {
            paintIndicator(g, 6, 36, rightSoftKeyId);
            paintIndicator(g, screenWidth - 6, 40, leftSoftKeyId);
        }
    }

    private static void measureItems(int availWidth) {
        hintIndex = 0;
        footerHeight = 0;
        visibleCount = 0;
        int i = 0, j = firstIndex;
        while (true) {
            int size = 0, linesUsed = 0;
            short pageType = itemIds[j];
            if (isKeyAllowed(pageType)) {
                size = countLines(pageType, availWidth);
                linesUsed = size;
            }
            // Extents are stored in a byte, so lines times itemHeight2 must stay below 128. Items
            // that isKeyAllowed rejects get 0 height and are skipped when painted.
            itemExtents[i] = (byte) (size * itemHeight2);
            hintIndex += itemExtents[i];
            footerHeight += linesUsed;
            i++;
            // An item counts as visible only if its bottom lies above the list bottom, less the
            // header and two rows.
            if (hintIndex <= listBottomY - headerHeight - 2 * itemHeight2 && size != 0) {
                ++visibleCount;
            }
            j++;
            // The scan ends at the next -1 separator, which must follow firstIndex.
            if (itemIds[j] == -1) return;
        }
    }

    /**
     * Picks comboCount, the number of rows shown above the cursor. It is the smallest offset for
     * which stepping visibleCount - comboCount - 1 items forward from the cursor stays before the
     * group's -1 separator. With visibleCount 5 and the cursor on the last-but-one item, offsets 0
     * to 2 reach the separator and 3 is kept, so the cursor lands on row 4. The loop always ends,
     * because at comboCount >= visibleCount - 1 no step is taken.
     */
    private static void computeVisibleCount() {
        comboCount = -1;
        boolean found;
        // raise the offset until the look-ahead from the cursor stays inside the group
        do {
            ++comboCount;
            found = false;
            int searchItem = cursor;
            for (int i = 0; i < visibleCount - (comboCount) - 1; i++) {
                searchItem = nextItem(searchItem);
                if (itemIds[searchItem] == -1) {
                    found = true;
                    break;
                }
            }
        } while (found);
    }

    private static void adjustScrollWindow() {
        // In this mode the window is built around the cursor. Otherwise it is simply visibleCount
        // items from the group start.
        if (isPaused) {
            visibleCount = 0;
            int item = cursor;
            for (int i = 0; i < comboCount; i++) {
                if (currentPage != 6 && currentPage != 0) {
                    // step back to the previous allowed item, wrapping inside the group
                    int prev = item;
                    do {
                        // Stepping past index 0 or onto a separator wraps to the last item before
                        // the next separator. Backing up therefore stays inside the group and
                        // skips items that isKeyAllowed rejects.
                        if (--prev < 0 || itemIds[prev] == -1) {
                            while (itemIds[prev + 1] != -1) {
                                prev++;
                            }
                        }
                    } while (!isKeyAllowed(itemIds[prev]));
                    item = prev;
                } else {
                    // Pages 6 and 0 wrap over the whole itemRows range instead.
                    item = item == 0 ? itemRows.length - 1 : item - 1;
                }
            }
            boolean flag = false;
            firstItemIndex = (short)item;
            bottomIndex = firstItemIndex;
            int ext = headerHeight + itemHeight2;
            while (true) {
                short pageType = itemIds[item];
                if (pageType == 25) {
                    pageType = !bonusEnabled ? defaultSoftKeyA : altLabelId;
                }
                if (pageType != -1 || currentPage == 6 || currentPage == 0) {
                    // itemExtents is indexed relative to firstIndex, as filled by measureItems.
                    ext += itemExtents[item - firstIndex];
                    // Until the cursor row has been placed, rows are dropped from the top to make
                    // room. Once it is placed, the first row that does not fit ends the window.
                    while (ext > listBottomY - itemHeight2 && !flag) {
                        ext -= itemExtents[firstItemIndex - firstIndex];
                        firstItemIndex = (short)nextValidItem(firstItemIndex);
                        visibleCount--;
                    }
                    if (ext > listBottomY - itemHeight2) {
                        return;
                    }
                    if (item == cursor) {
                        flag = true;
                    }
                    bottomIndex = (short)item;
                    visibleCount++;
                }
                item = nextValidItem(item);
            }
        } else {
            firstItemIndex = (short)firstIndex;
            bottomIndex = (short)(firstItemIndex + visibleCount - 1);
        }
    }

    private static void updateFaceIcons() {
        int animIndex;
        short offset;
        // Angles beyond ±15 pick the tilted animations. isHalfPeriod selects the second set and
        // flips armOffset from -11 to 11.
        if (isHalfPeriod == 0) {
            if (angle < -15) animIndex = 47;
            else if (angle > 15) animIndex = 49;
            else animIndex = 48;
            offset = (short) -11;
        } else {
            if (angle < -15) animIndex = 52;
            else if (angle > 15) animIndex = 50;
            else animIndex = 51;
            offset = (short) 11;
        }
        armOffset = offset;

        activeSprite.setAnimation(animIndex);
        activeSprite.startLoop();
        arrowSprite.setAnimation(animIndex);
        arrowSprite.startLoop();
        activeSprite.fillBounds(armLengths);
    }

    private static void initItemExtents() {
        hintIndex = 0;
        int startY = 0;
        if (headerHeight > 0) startY = headerHeight + itemHeight2;
        int count = itemRows.length;
        footerHeight = count;
        for (int i = 0; i < count; i++) {
            itemExtents[i] = (byte) itemHeight2;
        }
        hintIndex = itemHeight2 * count;
        // Every row is one itemHeight2 high. If they do not all fit, only whole rows count: 12
        // rows of 16 in 160 pixels give 10.
        visibleCount = (hintIndex <= listBottomY - startY) ? count : (listBottomY - startY) / itemHeight2;
    }

    private static void paintTextCell(Graphics g, int x, int y, int w, int h, int index, byte[] bytes) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (index == cursor) {
            g.setColor(0x531C04);
            fillRect(g, x - arrowHalfWidth, y, w + 2 * arrowHalfWidth, h);
            g.setColor(0xC29304);
            g.drawLine(x - arrowHalfWidth, y + h, x + w + arrowHalfWidth, y + h);
            g.drawLine(x + w + arrowHalfWidth, y, x + w + arrowHalfWidth, y + h);
        }
        drawTextBytes(g, bytes, x + w / 2, y + h / 2, 3);
        if (index == cursor) {
            g.setClip(0, 0, screenWidth, screenHeight);
            // The left arrow offset depends on screen height: 10 pixels at 128 or less, 13 between
            // 177 and 210, and none otherwise.
            if (screenHeight <= 128) {
                g.drawImage(scrollArrowImage, x + 10, y + h / 2, 10);
            } else if (screenHeight > 176 && screenHeight <= 210) {
                g.drawImage(scrollArrowImage, x + 13, y + h / 2, 10);
            } else {
                g.drawImage(scrollArrowImage, x, y + h / 2, 10);
            }
            g.drawImage(scrollArrowImage, x + w, y + h / 2, 6);
        }
    }

    private static void loadCinemaAndLayout() {
        backgroundImage3 = null;
        headerHeight = 0;
        if (currentPage == 18 && cinemaIndex == 1) {
            try {
                backgroundImage3 = Image.createImage("/CB08_IMG_CINE01.png");
            } catch (Exception e) {
            }
        } else if (currentPage == 19 && cinemaIndex == 1) {
            try {
                backgroundImage3 = Image.createImage("/CB08_IMG_CINE02.png");
            } catch (Exception e) {
            }
        } else if (currentPage == 20 && cinemaIndex == 1) {
            try {
                backgroundImage3 = Image.createImage("/CB08_IMG_CINE03.png");
            } catch (Exception e) {
            }
        } else {
            headerHeight = (defaultItem[currentPage] != -1)
                    ? itemHeight2 * (countLines(defaultItem[currentPage], contentWidth) + 1)
                    : 0;
        }

        bottomReserve = 59;
        if (backgroundImage3 != null) {
            // The header grows by the cinema image height, rounded up to whole rows: height 50
            // with 16-pixel rows gives 64. A failed image load leaves the header at 0 and keeps
            // the 59-pixel reserve.
            headerHeight = headerHeight + (backgroundImage3.getHeight() + itemHeight2 - 1);
            headerHeight -= headerHeight % itemHeight2;
            bottomReserve = 8;
        }

        // The list bottom is snapped down to whole rows. Screen 208, reserve 59 and rows of 16
        // give 9 rows ending at 144.
        listBottomY = (short)(screenHeight - bottomReserve);
        pageRows = (short)(listBottomY / itemHeight2);
        listBottomY = (short)(pageRows * itemHeight2);

        int[] seq = new int[1];
        // Only the entry at firstIndex + cinemaIndex is scrolled.
        seq[0] = itemIds[firstIndex + cinemaIndex];
        int visibleHeight = (listBottomY - headerHeight) / itemHeight2 * itemHeight2;
        setupScrolling(seq, contentWidth, visibleHeight, 1);
    }

    private static void setupScrolling(int[] sequence, int width, int height, int mode) {
        mapIndex = 0;
        contentHeight = height;
        fontSize = width;
        currentSequence = sequence;
        cursorX = 0;
        cursorY = 0;
        insetTop = 0;
        bonusCounter = 1;
        hoverIndex = 0;
        // Counts total lines, with one blank line (bonusCounter) between consecutive entries.
        for (int i = 0; i < currentSequence.length; i++) {
            hoverIndex += countLines(currentSequence[i], fontSize);
            if (currentSequence.length != 1 && i != currentSequence.length - 1) {
                hoverIndex += bonusCounter;
            }
        }
        // cursorX is the number of lines that do not fit, which is the largest scroll offset.
        cursorX = hoverIndex - (contentHeight / itemHeight2);
        insetHeight = (short)contentHeight;
        // On overflow, rows are taken for the scroll arrows. Without a cinema image that is one
        // row above and one below. With an image it is one row below, beside the separator image.
        if ((contentHeight / itemHeight2) < hoverIndex) {
            if (backgroundImage3 == null) {
                insetTop = itemHeight2;
                insetHeight = (short)(contentHeight - 2 * itemHeight2);
                cursorX += 2;
                hintX = (short)(fontSize / 2);
                hintY = (short)(itemHeight2 / 2);
                arrowLeftX = hintX;
                arrowRightX = (short)(contentHeight - itemHeight2 / 2);
            } else {
                insetHeight = (short)(contentHeight - itemHeight2);
                cursorX += 1;
                hintX = (short)(fontSize / 2 - separatorImage.getWidth() / 2);
                arrowLeftX = (short)(hintX + separatorImage.getWidth());
                hintY = (short)(contentHeight - itemHeight2 / 2);
                arrowRightX = hintY;
            }
        }
        // cursorY is lines per page, at least 1. For 20 lines in 144 pixels of 16-pixel rows: 9
        // fit, cursorX becomes 11 + 2 = 13, and cursorY is 7.
        cursorY = hoverIndex - cursorX;
        if (cursorY <= 0) {
            cursorY = 1;
        }
    }

    private static void handleKeyPressed(short key) {
        switch (key) {
            case 400:
                // Key 400 pages back by one page, clamped at 0. Key 403 pages forward only while
                // mapIndex is below cursorX.
                mapIndex -= cursorY;
                if (mapIndex < 0) {
                    mapIndex = 0;
                }
                keyDownPending = true;
                return;
            case 403:
                if (cursorX > 0 && mapIndex < cursorX) {
                    mapIndex += cursorY;
                }
                downHeld2 = true;
                return;
            default:
                return;
        }
    }

    private static byte pendingState;
    private static byte[] stateData;
    private static String[] textLines;
    private static byte[] levelFlags;
    private static int[] scores;
    private static int loadedCount;
    private static int totalCount;
    private static byte optionFlags;
    private static int[] itemOffsets;
    private static boolean vibrationEnabled;
    private static boolean dataLoaded;
    private static boolean needsRedraw;
    private static int paragraphSpacing;
    private static int pageOffset;
    private static int pageLimit;
    private static int turnIndex;
    private static int soundId;

    private static void paintState2(Graphics graphics) {
        switch (frameLengthTable[currentPage]) {
            case 0: {
                Graphics graphics2 = graphics;
                Graphics graphics3 = graphics;
                paintBackground(graphics);
                int i = 0, i2 = 0;
                while (i < listBottomY) {
                    drawSegmentedBar(graphics3, bottomReserve + i, i2++);
                    i += itemHeight2;
                }
                // An extra bar above the list, except in states 6 and 11 and on page 2.
                if (gameState != 6 && gameState != 11 && currentPage != 2) {
                    drawSegmentedBar(graphics3, bottomReserve - itemHeight2, i2);
                }
                paintHighlight(graphics3, listX, bottomReserve + itemHeight2, contentWidth, headerHeight);
                i = bottomReserve + headerHeight + itemHeight2;
                itemSpacing = itemHeight2;
                if (isPaused) {
                    i2 = 0;
                    if (keyDownPending) {
                        i2 = 2;
                    }
                    // Arrow nudged 2 px toward its direction while that key was just pressed.
                    paintSeparator(graphics2, screenWidth / 2, i - itemHeight2 + itemHeight2 / 2 - i2);
                }
                if (isPaused) {
                    int i3 = i, index, i5;
                    short i6;
                    Graphics graphics4 = graphics2;
                    if (currentPage != 6 && currentPage != 0) {
                        index = firstItemIndex;
                        for (i5 = 0; i5 < visibleCount; ++i5) {
                            // Id 25 is shown with one of two labels chosen by bonusEnabled. A -1
                            // result takes no space.
                            if ((i6 = itemIds[index]) == 25) {
                                i6 = !bonusEnabled ? defaultSoftKeyA : altLabelId;
                            }
                            if (i6 != -1) {
                                // itemExtents is indexed relative to firstIndex.
                                itemSpacing = itemExtents[index - firstIndex];
                                paintItemCell(graphics4, listX, i3 + textOffsetX, contentWidth, itemSpacing, index, i6);
                                i3 += itemSpacing;
                            }
                            index = nextValidItem(index);
                        }
                    } else {
                        for (i5 = firstItemIndex; i5 <= bottomIndex; ++i5) {
                            itemSpacing = itemHeight2;
                            graphics4.setClip(0, 0, screenWidth, screenHeight);
                            paintTextCell(graphics4, listX, i3 + textOffsetX, contentWidth, itemSpacing, i5, itemRows[i5]);
                            i3 += itemSpacing;
                        }
                    }
                    i3 += (listBottomY - hintIndex) / 2;
                } else {
                    int i3 = i;
                    short index;
                    Graphics graphics4 = graphics2;
                    // Centres the list on whole rows below the header. Example: itemHeight2 10,
                    // bottomReserve 59, listBottomY 240, start 89: (299 - 89) / 10 = 21 rows; with
                    // footerHeight 5, (21 - 5 - 1) / 2 = 7 rows, or 70 px. Integer division rounds
                    // down.
                    i3 += ((listBottomY + bottomReserve - i3) / itemHeight2 - footerHeight - 1) / 2 * itemHeight2;
                    if (currentPage != 6 && currentPage != 0) {
                        for (int i6 = firstIndex, i5 = 0; i5 < visibleCount; ++i5) {
                            if ((index = itemIds[i6]) == 25) {
                                index = !bonusEnabled ? defaultSoftKeyA : altLabelId;
                            }
                            if (index != -1) {
                                itemSpacing = countLines(index, contentWidth) * itemHeight2;
                                graphics4.setClip(0, 0, screenWidth, screenHeight);
                                paintItemCell(graphics4, listX, i3 + textOffsetX, contentWidth, itemSpacing, i6, index);
                                i3 += itemSpacing;
                            }
                            i6 = nextItem(i6);
                        }
                    } else {
                        for (int i6 = 0; i6 < itemRows.length; ++i6) {
                            itemSpacing = itemHeight2;
                            graphics4.setClip(0, 0, screenWidth, screenHeight);
                            paintTextCell(graphics4, listX, i3 + textOffsetX, contentWidth, itemSpacing, i6, itemRows[i6]);
                            i3 += itemSpacing;
                        }
                    }
                    i3 += (listBottomY - hintIndex) / 2;
                }
                if (isPaused) {
                    i2 = 0;
                    if (downHeld2) {
                        i2 = 2;
                    }
                    paintSeparatorAt(graphics2, screenWidth / 2, bottomReserve + textOffsetX + listBottomY - itemHeight2 / 2 + i2);
                }
                if (gameState != 6 && gameState != 11) {
                    // Scene time runs at one eighth of elapsedTicks.
                    drawScene(graphics, (int)(elapsedTicks >> 3), true);
                }
                Graphics graphics4 = graphics2;
                Graphics graphics5 = graphics2;
                if (currentPage == 2 && backBuffer != null) {
                    graphics5.setClip(0, 0, screenWidth, screenHeight);
                    // Rope tiles are stacked upward from bottomReserve to half the image height,
                    // in two columns a quarter image width either side of centre. Anchors 40 and
                    // 36 put their bottom-right and bottom-left corners on those x positions.
                    int i6 = bottomReserve - backBuffer.getHeight() / 2;
                    i2 = listX + contentWidth / 2 - backBuffer.getWidth() / 4;
                    int i7 = i2 + backBuffer.getWidth() / 2;
                    for (int i8 = bottomReserve, i9 = i8; i9 >= i6; i9 -= backBuffer2.getHeight()) {
                        graphics5.drawImage(backBuffer2, i2, i9, 40);
                        graphics5.drawImage(backBuffer2, i7, i9, 36);
                    }
                    graphics5.drawImage(backBuffer, listX + contentWidth / 2, bottomReserve - 10, 33);
                }
                if (currentPage == 2) {
                    // A coloured line flanked by black lines one pixel either side gives a
                    // three-pixel outlined rope.
                    graphics4.setColor(2146336);
                    graphics4.drawLine(originX, originY, pointX, pointY);
                    graphics4.setColor(0);
                    graphics4.drawLine(originX + 1, originY, pointX + 1, pointY);
                    graphics4.drawLine(originX - 1, originY, pointX - 1, pointY);
                    activeSprite.draw(graphics4, pointX + armOffset, pointY - armLengths[1]);
                    arrowSprite.draw(graphics4, pointX + armOffset, pointY - armLengths[1]);
                }
                paintSoftKeys(graphics4);
                if (canOpenLink && currentPage == 2) {
                    drawPage(graphics, 71, screenWidth / 2, bottomReserve - 20, 17);
                }
                break;
            }
            case 1:
            case 2: {
                Graphics graphics2 = graphics;
                Graphics graphics3 = graphics;
                paintBackground(graphics);
                int i = 0, i2 = 0;
                while (i < headerHeight + contentHeight) {
                    drawSegmentedBar(graphics3, bottomReserve + i, i2++);
                    i += itemHeight2;
                }
                if (gameState != 6 && gameState != 11 && currentPage != 2) {
                    drawSegmentedBar(graphics3, bottomReserve - itemHeight2, i2);
                }
                // A background image replaces the header highlight and, below, the animated scene.
                if (backgroundImage3 != null) {
                    graphics3.drawImage(backgroundImage3, listX + contentWidth / 2, bottomReserve + headerHeight, 33);
                } else {
                    paintHighlight(graphics3, listX, bottomReserve + itemHeight2, contentWidth, headerHeight);
                }
                itemSpacing = itemHeight2;
                int i3 = headerHeight + bottomReserve;
                int i4 = (screenWidth - contentWidth) / 2;
                graphics2.setClip(0, 0, screenWidth, screenHeight);
                int textY = i3 + insetTop;
                int spaceLeft = insetHeight;
                // With a single text and cursorX <= 0 there is nothing to scroll, so it is centred
                // on whole rows. Example: contentHeight 100 and itemHeight2 10 give 10 rows; a
                // 4-line text starts (10 - 4) / 2 = 3 rows, or 30 px, down.
                if (currentSequence.length == 1 && cursorX <= 0) {
                    // A single short text is centred vertically
                    int rows = contentHeight / itemHeight2;
                    int centeredY = textY + (rows - countLines(currentSequence[0], fontSize)) / 2 * itemHeight2;
                    drawWrappedPage(graphics2, currentSequence[0], i4, centeredY, fontSize, spaceLeft, mapIndex, 3);
                } else {
                    // mapIndex is the scroll position in lines across all paragraphs
                    int skipLines = 0;
                    int totalLines = 0;
                    for (int k = 0; k < currentSequence.length; k++) {
                        totalLines += countLines(currentSequence[k], fontSize);
                        if (k > 0) {
                            totalLines += paragraphSpacing;
                        }
                        if (mapIndex >= totalLines) {
                            // When the scroll position lands exactly on a paragraph's end, the gap
                            // after it is still added, so the next paragraph starts one gap down.
                            if (totalLines != mapIndex) {
                                continue;
                            }
                        } else {
                            if (mapIndex < totalLines && (skipLines = mapIndex - (totalLines - countLines(currentSequence[k], fontSize))) < 0) {
                                skipLines = 0;
                            }
                            // Once textY passes the bottom of the inset, the remaining paragraphs
                            // are skipped but still counted.
                            if (textY >= i3 + insetTop + insetHeight) {
                                continue;
                            }
                            drawWrappedPage(graphics2, currentSequence[k], i4, textY, fontSize, spaceLeft, skipLines, 6);
                            textY += lineHeight * (countLines(currentSequence[k], fontSize) - skipLines);
                            spaceLeft -= lineHeight * (countLines(currentSequence[k], fontSize) - skipLines);
                        }
                        textY += lineHeight * paragraphSpacing;
                        spaceLeft -= lineHeight * paragraphSpacing;
                    }
                }
                graphics2.setClip(0, 0, screenWidth, screenHeight);
                // The up arrow shows only when scrolled. The down arrow shows while mapIndex is
                // below cursorX, the furthest scroll position.
                if (mapIndex > 0) {
                    i2 = 0;
                    if (keyDownPending) {
                        i2 = 2;
                    }
                    paintSeparator(graphics2, i4 + hintX, i3 + hintY - i2);
                }
                if (mapIndex < cursorX) {
                    i2 = 0;
                    if (downHeld2) {
                        i2 = 2;
                    }
                    paintSeparatorAt(graphics2, i4 + arrowLeftX, i3 + arrowRightX + i2);
                }
                if (gameState != 6 && gameState != 11 && backgroundImage3 == null) {
                    drawScene(graphics2, (int)(elapsedTicks >> 3), true);
                }
                paintSoftKeys(graphics2);
                break;
            }
            default:
                break;
        }
    }

    private static void enterState(int stateId) {
        switch (stateId) {
            case 0:
                loadImages();
                backgroundImage3 = null;
                // Space kept below the list: 8 in states 6 and 11. Otherwise it is 10 plus 49, or
                // plus 12 and the backBuffer height on page 2 when that image exists. Example: a
                // 40 px buffer gives 62.
                bottomReserve = gameState != 6 && gameState != 11 ? (short)((short)((currentPage == 2 && backBuffer != null ? 12 + backBuffer.getHeight() : 49)) + 10) : 8;
                listBottomY = (short)(screenHeight - bottomReserve);
                // Rounds the list height down to whole rows. Example: height 320 minus 59 is 261;
                // with 12 px rows that is 21 rows and 252 px.
                listBottomY = (short)((pageRows = (short)(listBottomY / itemHeight2)) * itemHeight2);
                // Title lines plus one spare row, or no header when the page's default item is -1.
                headerHeight = defaultItem[currentPage] != -1 ? itemHeight2 * (countLines(defaultItem[currentPage], contentWidth) + 1) : 0;
                isPaused = false;
                // The extents buffer only grows; a large enough one is reused.
                if (itemExtents == null || itemExtents.length < countItemsFromCursor()) {
                    itemExtents = new byte[countItemsFromCursor()];
                }
                // If the measured items do not all fit, scrolling mode is switched on and they are
                // measured again from row 0. Otherwise the visible count is recomputed for a
                // static list.
                if (currentPage != 6 && currentPage != 0) {
                    measureItems(contentWidth);
                    if (visibleCount < countItems()) {
                        isPaused = true;
                        comboCount = 0;
                        measureItems(contentWidth);
                    } else {
                        isPaused = false;
                        computeVisibleCount();
                    }
                } else {
                    firstIndex = 0;
                    initItemExtents();
                    if (visibleCount < itemRows.length) {
                        isPaused = true;
                        initItemExtents();
                    } else {
                        isPaused = false;
                        computeVisibleCount();
                    }
                    // The restored cursor falls back to 0 when it is outside the menu.
                    if ((comboCount = cameraX2) < 0 || comboCount >= itemRows.length) {
                        comboCount = 0;
                    }
                    cursor = comboCount;
                }
                adjustScrollWindow();
                // Both sprites are created once, on first entry.
                if (activeSprite == null) {
                    activeSprite = Sprite2.createSprite(5);
                    arrowSprite = Sprite2.createSprite(6);
                }
                if (currentPage == 2) {
                    // The pivot sits half a screen above the top and the rope is 3/4 of a screen,
                    // so at rest the bob is at 1/4 of the height. Example: height 320 gives pivot
                    // y -160, radius 240, bob y 80.
                    originX = (short)(6 * screenWidth / 10);
                    originY = (short)(-screenHeight / 2);
                    angle = 0;
                    speed = 60;
                    angleTicks = 0;
                    radius = (short)(3 * screenHeight / 4);
                    updateFaceIcons();
                }
                break;
            case 1:
                loadImages();
                backgroundImage3 = null;
                headerHeight = defaultItem[currentPage] != -1 ? itemHeight2 * (countLines(defaultItem[currentPage], contentWidth) + 1) : 0;
                bottomReserve = gameState != 6 && gameState != 11 ? (short)(49 + 10) : 8;
                listBottomY = (short)(screenHeight - bottomReserve);
                listBottomY = (short)((pageRows = (short)(listBottomY / itemHeight2)) * itemHeight2);
                int[] visibleItems = new int[countItems()];
                for (int i = 0; i < visibleItems.length; ++i) {
                    visibleItems[i] = itemIds[firstIndex + i];
                }
                // Text area height below the header, rounded down to whole rows.
                int height = (listBottomY - headerHeight) / itemHeight2 * itemHeight2;
                setupScrolling(visibleItems, contentWidth, height, 1);
                break;
            case 2:
                loadImages();
                cinemaIndex = 0;
                loadCinemaAndLayout();
                break;
            default:
                break;
        }
        // Soft keys are refreshed after every entry, whatever the state id.
        updateSoftKeys();
    }

    private static void updateSoftKeys() {
        leftSoftKeyId = isCursorBlocked() ? (byte)1 : (byte)0;
        // Right key is 0 on page 15, on page 23 when a link can be opened, or when historyTop is
        // negative. Otherwise it is 3 on non-list pages where the cursor is blocked, else 2.
        rightSoftKeyId = (!(canOpenLink && currentPage == 23) && currentPage != 15 && historyTop >= 0 ? 1 : 0) != 0 ? (frameLengthTable[currentPage] != 0 && isCursorBlocked() ? (byte)3 : (byte)2) : 0;
        byte b2;
        switch (currentPage) {
            case 2:
            case 12:
                b2 = 4;
                break;
            case 16:
                b2 = 0;
                break;
            case 17:
                b2 = 2;
                break;
            case 18:
            case 19:
            case 20:
                leftSoftKeyId = 1;
                b2 = 5;
                break;
            case 21:
                leftSoftKeyId = 0;
            // Page 21 falls through to share right key 2 after forcing the left key to 0. Unlisted
            // pages keep the values computed above.
            case 23:
                b2 = 2;
                break;
            default:
                return;
        }
        rightSoftKeyId = b2;
    }

    private static void handleSoftKey(byte softKeyId) {
        switch (softKeyId) {
            case 1:
                if (canOpenLink && currentPage == 23) {
                    try {
                        prepareExit();
                        // Failures of platformRequest are swallowed, so running2 is still set
                        // after prepareExit.
                        try {
                            ((MIDlet) midlet).platformRequest(demoUrl);
                        } catch (Exception ignored) {
                        }
                        running2 = true;
                    } catch (Exception ignored) {
                    }
                } else {
                    handleKey();
                }
                break;
            case 2:
            case 3:
                // On page 21 keys 2 and 3 fall through to the key 5 action.
                if (currentPage != 21) {
                    if (canOpenLink && currentPage == 23) {
                        resetPendingAction();
                    } else {
                        restoreItemState();
                    }
                    break;
                }
            case 5:
                handleKey();
                break;
            case 4:
                setScreenState(15);
                break;
            default:
                break;
        }
    }

    private static void tickState(long l) {
        elapsedTicks += l;
        // The press flags last one tick, so the arrow nudge in paintState2 shows only for the tick
        // a key was handled.
        keyDownPending = false;
        downHeld2 = false;
        switch (frameLengthTable[currentPage]) {
            case 0:
                short cmd;
                int i2;
                // On page 2, a back press with bit 0 of flagBits2 set clears only that bit and
                // re-enters the same page with canContinue set. Every other path clears all bits.
                if (currentPage == 2 && (flagBits2 & 1) != 0 && backPressed) {
                    flagBits2 &= ~1;
                    canContinue = true;
                    setScreenState(currentPage);
                } else {
                    flagBits2 = 0;
                    int i = 0;
                    while ((cmd = pollQueue()) != -1) {
                        switch (cmd) {
                            case 400:
                                if (!bonusEnabled) {
                                    onCursorMoved();
                                }
                                keyDownPending = true;
                                if (currentPage != 6 && currentPage != 0) {
                                    int i3 = 1;
                                    // Before the first item, or when the previous entry is a -1
                                    // separator, walks forward to the next -1 and steps back one.
                                    // The cursor wraps to the last item of the group.
                                    if ((i2 = previousItem(cursor)) < 0 || itemIds[i2] == -1) {
                                        do {
                                            i2 = nextItem(i2);
                                        } while (itemIds[i2] != -1);
                                        i2 = previousItem(i2);
                                    }
                                    int ix;
                                    cursor = i2;
                                    // comboCount is the row inside the visible window. In
                                    // scrolling mode, moving above row 0 first lets
                                    // adjustScrollWindow shift the window, then pins the row to 0.
                                    // Otherwise it wraps to the last visible row.
                                    if ((ix = comboCount - 1) < 0) {
                                        if (isPaused) {
                                            --comboCount;
                                            adjustScrollWindow();
                                            ix = 0;
                                        } else {
                                            ix = visibleCount - 1;
                                        }
                                    }
                                    comboCount = ix;
                                } else {
                                    // Menu text pages wrap: up from row 0 goes to the last entry,
                                    // and down from the last goes to 0.
                                    i2 = comboCount;
                                    if (i2 <= 0) {
                                        i2 = itemRows.length;
                                    }
                                    cursor = i2 - 1;
                                    comboCount = cursor;
                                }
                                adjustScrollWindow();
                                break;
                            case 403:
                                if (!bonusEnabled) {
                                    onCursorMoved();
                                }
                                downHeld2 = true;
                                if (currentPage != 6 && currentPage != 0) {
                                    int i3 = 1;
                                    // Moving past a -1 separator walks back to the first item
                                    // after the previous separator, or to index 0.
                                    if (itemIds[i2 = nextItem(cursor)] == -1) {
                                        for (; (i2 = previousItem(i2)) > 0 && itemIds[i2] != -1; ) {
                                        }
                                        if (i2 != 0) {
                                            i2 = nextItem(i2);
                                        }
                                    }
                                    cursor = i2;
                                    int ix;
                                    // Mirror of the upward case: scrolling mode shifts the window
                                    // and stays on the last row; otherwise it wraps to row 0.
                                    if (comboCount + 1 >= visibleCount) {
                                        if (isPaused) {
                                            ++comboCount;
                                            adjustScrollWindow();
                                            ix = visibleCount - 1;
                                        } else {
                                            ix = 0;
                                        }
                                    } else {
                                        ix = comboCount + 1;
                                    }
                                    comboCount = ix;
                                } else {
                                    i2 = comboCount;
                                    comboCount = i2 >= itemRows.length - 1 ? 0 : i2 + 1;
                                    cursor = comboCount;
                                }
                                adjustScrollWindow();
                                break;
                            case 404:
                                if (isCursorBlocked()) {
                                    if (!bonusEnabled && currentPage != 1 && currentPage != 0) {
                                        queueSound(16410, 1);
                                    }
                                    // On menu text pages the chosen row is kept in lastIndex and
                                    // cursor is reset to 0, so the id-25 test below reads
                                    // entry 0.
                                    if (currentPage == 6 || currentPage == 0) {
                                        lastIndex = comboCount;
                                        cursor = 0;
                                    }
                                    // Item id 25 jumps to the stored page unless it is -1. The
                                    // return ends this tick, leaving any further queued commands
                                    // and the pendulum update for the next tick.
                                    i2 = !bonusEnabled ? backupIndex : lastIndex2;
                                    if (itemIds[cursor] == 25) {
                                        if (i2 != -1) {
                                            setScreenState(i2);
                                        }
                                        return;
                                    }
                                    // Choosing the page that is already the target, except page 3,
                                    // applies its choice first. Page 6 starts level lastIndex, and
                                    // page 4 turns sound on only for item id 11.
                                    if (currentPage == i2 && i2 != 3) {
                                        if (currentPage == 6) {
                                            selectLevel(lastIndex, false);
                                        } else if (currentPage == 4) {
                                            setSound(itemIds[cursor] == 11, false);
                                        }
                                        setScreenState(!bonusEnabled ? 2 : 12);
                                        return;
                                    }
                                    handleKey();
                                }
                                break;
                            case 405:
                                handleSoftKey(rightSoftKeyId);
                                break;
                            default:
                                break;
                        }
                        while (cancelEvent(cmd)) {
                        }
                    }
                    if (currentPage == 2) {
                        // Swinging pendulum: the angle oscillates over a period of 7200 ticks
                        for (i2 = (int)(angleTicks + l); (angleTicks = (short)i2) >= 7200; i2 = angleTicks - 7200) {
                        }
                        // The sine argument is angleTicks / 5, so it runs 0..1439 over one period.
                        // Results are shifted right 12 bits as 12-bit fixed point, so the swing
                        // amplitude is at most speed.
                        angle = (short)(speed * sin((angleTicks << 2) / 20) >> 12);
                        // Set only for the middle half of the period, ticks 1800 to 5400.
                        isHalfPeriod = angleTicks >= 1800 && angleTicks <= 5400 ? (byte)1 : 0;
                        // Bob position hangs radius below the pivot, turned by angle with the same
                        // 12-bit fixed-point scaling.
                        pointX = (short)(originX + (radius * sin(angle << 2) >> 12));
                        pointY = (short)(originY + (radius * cos(angle << 2) >> 12));
                        updateFaceIcons();
                    }
                }
                break;
            case 1:
                while ((cmd = pollQueue()) != -1) {
                    switch (cmd) {
                        case 404:
                            if (frameLengthTable[currentPage] == 2 && mapIndex < cursorX) {
                                handleKeyPressed((short)403);
                            } else {
                                handleSoftKey(leftSoftKeyId);
                            }
                            break;
                        case 405:
                            handleSoftKey(rightSoftKeyId);
                            break;
                        case 2048:
                            if (dirty2) {
                                if (!dirty2) {
                                    dirty2 = true;
                                    gameState = 6;
                                    resetCursor();
                                    loadStateTable((byte)0);
                                } else {
                                    dirty2 = false;
                                    nextTurn();
                                }
                            }
                            break;
                        default:
                            handleKeyPressed(cmd);
                            break;
                    }
                    while (cancelEvent(cmd)) {
                    }
                }
                break;
            case 2:
                // The right key is hidden only on the last cinema page once it is scrolled to the
                // end.
                rightSoftKeyId = cinemaIndex == countItems() - 1 && mapIndex >= cursorX ? (byte)0 : (byte)5;
                while ((cmd = pollQueue()) != -1) {
                    switch (cmd) {
                        case 404:
                            // Select first scrolls the text. At the end it moves to the next
                            // cinema page, or runs handleKey after the last.
                            if (mapIndex >= cursorX) {
                                if (++cinemaIndex >= countItems()) {
                                    handleKey();
                                } else {
                                    loadCinemaAndLayout();
                                }
                            } else {
                                handleKeyPressed((short)403);
                            }
                            break;
                        case 405:
                            handleSoftKey(rightSoftKeyId);
                            break;
                        default:
                            handleKeyPressed(cmd);
                            break;
                    }
                    while (cancelEvent(cmd)) {
                    }
                }
                break;
            default:
                break;
        }
    }

	private static int slope;
	
	private static void selectLevel(int pack, boolean flag) {
		// Read before loading, so the logo is dropped if confirmation held either before or after
		// the load.
		boolean flag2 = isConfirmed();
		animated = false;
		startLoading(true);
		cameraX2 = pack;
		// release the data of every loaded pack
		for (int i = 0; i < 6; i++) {
			// commandCodes holds three rows of six: pack id or -1, first textPages slot, then
			// slot count.
			if (commandCodes[i] != -1) {
				int j = commandCodes[i + 6];
				int k = commandCodes[i + 12];
				for (int l = 0; l < k; l++) {
					textPages[j++] = null;
				}
				commandCodes[i] = -1;
			}
		}
		tileRows = new byte[5][];
		cacheKeys = new short[5];
		for (int j1 = 0; j1 < 5; j1++) {
			cacheKeys[j1] = -1;
		}
		// Collect after dropping the old pack data, so that memory can be reclaimed before the new
		// packs load.
		System.gc();
		selectPack(pack);
		loadPack(0);
		loadPack(1);
		loadPack(3);
		loadPack(2);
		loadPack(5);
		loadPack(4);
		stopLoading();
		animated = true;
		if (flag2 || isConfirmed()) {
			logoImage = null;
		}
		if (flag) {
			loadFailed = false;
			setScreenState(1);
			historyTop = -1;
			updateSoftKeys();
		}
		dirty = true;
		loadLabels(true);
		saveState();
	}
	
	private static void setSound(boolean flag, boolean fadeState) {
		boolean flag2 = false;
		// fadeState forces the refresh even when the setting is unchanged.
		if (fadeState || autoRepeat != flag) {
			autoRepeat = flag;
			resetSound(true);
			hasFocus = flag;
			fadeActive = flag;
			flag2 = flag;
		}
		// This path returns before the key is queued, so a forced reset never posts 32768.
		if (fadeState) {
			initLayout();
			mode = 0;
			finished = true;
			gameState = 3;
			historyTop = -1;
			updateSoftKeys();
			return;
		}
		if (!bonusEnabled && flag2) {
			queueSound(32768, 1);
		}
	}
	
	private static void newGame() {
		// Screen 18 only when no level is set and canOpenLink is false; otherwise 17.
		setScreenState(currentLevel == -1 && !canOpenLink ? 18 : 17);
	}
	
	private static void resetGame(int level) {
		
		// Entering from page 22 resets the bonus round: all four slots (mask 15), with timer,
		// phase and score at zero.
		if (currentPage == 22) {
			bonusLives = 15;
			bonusTimer = 0;
			bgMode = 1;
			bonusFlag = 0;
			bonusPhase = 0;
			bonusScore = 0;
			introFlag = true;
		} else {
			introFlag = false;		
		}
		
		lastLevel = level;
		currentLevel = (byte) level;
		selected = null;
		absInt = null;
		dataBlock = null;
		flags2 = null;
		colorData = null;
		buffer = null;
		labels2 = null;
		stateBytes = null;
		fontGlyphs = null;
		labelTexts = null;
		labels = null;
		backImage = null;
		statusText = null;
		System.gc();
		saveState();
		startEffect(15, true, (byte) 2, (byte) 0);
	}
	
	private static void nextTurn() {
		gameState = 1;
		
		if (hasFlag(0, 1)) {
			loadStateTable((byte) 4);
		} else {
			endFlag = true;
			
			setInputMode(deathCause);
		}
		
		history = null;
		bonusEnabled = false;
		dirty2 = false;
		if (!ended) {
			updateDifficultyKey();
		} 
	}
	
	private static void restartLevel() {
		startEffect(12, true, (byte) 0, (byte) 2);
	}

	private static void applyStage(int debugStage) {
		switch (debugStage) {		
		case 0:
			postEvent((short) 101, 10L, null);
			break;
		case 1:
			GameScreen.lives = GameScreen.maxLives;
			break;
		case 2:
			GameScreen.lives = 1;
			currentScene.setState((byte) 29);
			postEvent((short) 29, 10L, null);
			break;
		case 3:
			GameScreen.bonus = 500;
			break;

		case 4:
			GameScreen.fireMode = 3;
			GameScreen.weaponLevel = 4;
			pointerMode = 10;
			// maxLives is raised first so that the next line fills lives to 20.
			GameScreen.maxLives = 20;
			GameScreen.lives = GameScreen.maxLives;
			break;

		}
		// Every stage, including values that match no case, ends by leaving the pause menu.
		restartLevel();
	}

	private static void exitLevel() {
		releaseLevel();
		unloadLevel();
		gameState = 7;
		initLayout();
		resetCursor();
		loadStateTable((byte) 0);
		setScreenState(2);
		bonusEnabled = false;
	}

	public static void drawGradientBar(Graphics g, boolean paint, int progress, int maxValue, int startX, int startY, int barWidth, int barHeight, short corner, int startColor, int startG, int startB, int endColor, int endG, int endB) {
		// A maximum of zero or less draws nothing, which also avoids dividing by zero.
		if (maxValue > 0) {
			int i = 0;
			int j = barHeight;
			int k = startY;
			g.setStrokeStyle(0);
			// The last filled column is barWidth - 1, so colours run toward the end colour but
			// never reach it exactly. Example: progress 50 of 100 on a 101-pixel bar fills 50
			// columns. A one-pixel bar draws nothing.
			barWidth--;
			i = progress * barWidth / maxValue;
			if (i > barWidth) {
				i = barWidth;
			}
			for (int l = 0; l < i; l++) {
				g.setColor(startColor + (endColor - startColor) * l / barWidth, startG + (endG - startG) * l / barWidth, startB + (endB - startB) * l / barWidth);
				g.fillRect(startX + l, k, 1, j);
			}
		}
	}

	private static void setDirection(boolean b) {
		if (b) {
			jumpOffsets[0] = -2;
			jumpOffsets[1] = -10;
		} else {
			jumpOffsets[0] = -2;
			jumpOffsets[1] = 10;
		}
		flashing = b;
		int i = jumpOffsets[1];
		int j = jumpOffsets[0];
		int k = 0;
		int i1 = j;
		int j1 = i;
		int k1 = 0;
		int i2 = 0;
		if (0 != i1) {
			// Precedence makes this ((0 - j1) << 8) / i1, an 8.8 fixed-point ratio: with b true it
			// is (10 << 8) / -2 = -1280, so slope becomes 1280 (5.0); with b false slope becomes
			// -1280.
			i2 = (0 - j1 << 8) / i1;
		}
		slope = -i2;// slope
		collisionBoxes = new int[50][6];
		for (int l2 = 0; l2 < collisionBoxes.length; l2++) {
			// Masking the sign bit keeps nextInt non-negative before %, so the ranges hold: [2] 1
			// to 6, x and y 0 to the screen size in 8.8 fixed point, [3] -256 to 256, [4] 0 to 25,
			// [5] 1 to 3.
			collisionBoxes[l2][2] = 1 + (random.nextInt() & 0x7fffffff) % 6;
			collisionBoxes[l2][0] = 0 + (random.nextInt() & 0x7fffffff) % (screenWidth + 1) << 8;
			collisionBoxes[l2][1] = 0 + (random.nextInt() & 0x7fffffff) % (screenHeight + 1) << 8;
			collisionBoxes[l2][3] = -256 + (random.nextInt() & 0x7fffffff) % 513;
			collisionBoxes[l2][4] = (0 + (random.nextInt() & 0x7fffffff) % 11 << 8) / 100;
			collisionBoxes[l2][5] = 1 + (random.nextInt() & 0x7fffffff) % 3;
		}
		savedWidth = offsetX2;
		cacheInitialized = offsetY;
	}
	
	/**
	 * Java uses only the low five bits of an int shift count, so bit should lie in 0 to 31.
	 */
	private static int bitValue(byte bit) {
		return 1 << bit;
	}

	private static boolean hasBit(byte bit, int mask) {
		if ((mask & 1 << bit) != 0) {
			return true;
		}
		return false;
	}
	
	// Sprite paint
	public static void paintSprite(int index, Graphics g, int x, int y, int anchor) {
		Sprite2 sprite = sprites[index];
		sprite.drawAnimated(g, x, y, anchor);
	}
	
	public static void paintSpriteWith(int index, Graphics g, int x, int y, int anchor, Sprite listener) {
		Sprite2 sprite = sprites[index];
		sprite.setListener(listener);
		sprite.drawAnimated(g, x, y, anchor);
	}
	
	public static void paintSpriteAt(int index, Graphics g, int x, int y, int anchor, int frame) {
		Sprite2 sprite = sprites[index];
		sprite.setAnimation(frame);
		sprite.drawAnimated(g, x, y, anchor);
	}

	public static Sprite2 getSprite(int index) {
		return sprites[index];
	}

	public static void setSprite(int index, Sprite2 sprite) {
		sprites[0] = sprite;
	}

	public static long getSpriteDuration(int index) {
		return sprites[index].getDuration();
	}

	public static long getAnimationDuration(int index, int animation) {
		sprites[index].setAnimation(animation);
		return sprites[index].getDuration();
	}
	
	//加载关卡数据
	private static void loadLevel() {
		queueSound(32772, -1);
		bonusLimit = bonusScore;
		loadStateTable((byte) 3);
		if (animState <= 9) {
			// enemySpawnTable holds an (x, y) pixel pair per node; positions are kept shifted left
			// by 10, and the camera keeps the node at half width and two thirds height.
			cameraPixelX = enemySpawnTable[2 * animState] << 10;
			cameraPixelY = enemySpawnTable[2 * animState + 1] << 10;
			cameraTileX = (short) (enemySpawnTable[2 * animState] - (screenWidth / 2));
			cameraTileY = (short) (enemySpawnTable[2 * animState + 1] - ((2 * screenHeight) / 3));
			cursorMode = 0;
		} else {
			if (cameraMode == 2) {
				cameraPixelX = enemySpawnTable[6] << 10;
				cameraPixelY = enemySpawnTable[7] << 10;
				cameraTileX = (short) (enemySpawnTable[6] - (screenWidth / 2));
				cameraTileY = (short) (enemySpawnTable[7] - ((2 * screenHeight) / 3));
			}
			// Beyond node 9 the camera glides over 1000 ms from its current point, or from node 3
			// when cameraMode is 2; the step is distance per millisecond.
			int i = (enemySpawnTable[2 * animState] << 10) - cameraPixelX;
			int j = (enemySpawnTable[2 * animState + 1] << 10) - cameraPixelY;
			if (i != 0 || j != 0) {
				cursorMode = 1000;
				rewardCount = i / cursorMode;
				counterV = j / cursorMode;
			} else {
				// Already at the target, so no glide.
				counterV = rewardCount = cursorMode = 0;
			}
		}
		// enemyX is a flat list of triples: animation, x, y; a trailing partial triple is ignored.
		layerCount = (short) (enemyX.length / 3);
		enemies = new Sprite2[layerCount];
		layerX = new short[layerCount];
		layerY = new short[layerCount];
		for (int k = 0; k < layerCount; k++) {
			if (k < 3 && keyStates[k * 3] == 0) {
				enemies[k] = Sprite2.createSprite(14, null, packBytesToLong(new byte[] { 96 }));
			} else {
				enemies[k] = Sprite2.createSprite(14);
			}
			enemies[k].setAnimation(enemyX[k * 3]);
			enemies[k].startLoop();
			layerX[k] = enemyX[k * 3 + 1];
			layerY[k] = enemyX[k * 3 + 2];
		}
		/*
		 * 加载图片
		 */
		arrowImage = loadSpriteAtPhase((short) 27396, (byte) -1, (byte)0);
		arrowAltImage = loadSpriteAtPhase((short) 27398, (byte) -1, (byte)0);
		arrowRight = loadSpriteAtPhase((short) 27397, (byte) -1, (byte)0);
		arrowDown = loadSpriteAtPhase((short) 27399, (byte) -1, (byte)0);
		facingLeft = true;
		groundTile = loadSpriteAtPhase((short) 26880, (byte) -1, (byte)0);
		iconB = loadSpriteAtPhase((short) 27906, (byte) -1, (byte)0);
		bushImage = loadSpriteAtPhase((short) 27905, (byte) -1, (byte)0);
		iconD = loadSpriteAtPhase((short) 27904, (byte) -1, (byte)0);
		int m;
		// bonusTable holds triples of image, x, y; the hero comes from the first group with a
		// state of 1, in the order 6 to 8, 0 to 2, 3 to 5, else entry 9.
		if (keyStates[6] == 1 || keyStates[7] == 1 || keyStates[8] == 1) {
			m = 6;
		} else if (keyStates[0] == 1 || keyStates[1] == 1 || keyStates[2] == 1) {
			m = 0;
		} else if (keyStates[3] == 1 || keyStates[4] == 1 || keyStates[5] == 1) {
			m = 3;
		} else {
			m = 9;
		}

		hero = loadSpriteAtPhase(bonusTable[m], (byte) -1, (byte)0);
		heroX = bonusTable[m + 1];
		heroY = bonusTable[m + 2];
		menuPanelA = Sprite2.createSprite(12, new byte[] { 8, 11 }, -1);
		menuPanelB = Sprite2.createSprite(12, new byte[] { 8 }, packBytesToLong(new byte[] { 84 }));
		menuPanelA.setAnimation(6);
		menuPanelB.setAnimation(6);
		starCount = 10;
		starX = new int[10];
		starY = new int[starCount];
		starSpeed = new int[starCount];
		// The first half of the stars keep clear of iconB's height, the second half of
		// bushImage's. x and speed use the camera's shifted units, so 12 to 48 per ms is about
		// 0.01 to 0.05 pixels per ms.
		for (int n = 0; n < (starCount >> 1); n++) {
			starX[n] = randomRange(0, screenWidth << 10);
			starY[n] = randomRange(gravityOffset, floorY - iconB.getHeight());
			starSpeed[n] = randomRange(12, 48);
		}
		for (int n = (starCount >> 1); n < starCount; n++) {
			starX[n] = randomRange(0, screenWidth << 10);
			starY[n] = randomRange(gravityOffset, floorY - bushImage.getHeight());
			starSpeed[n] = randomRange(12, 48);
		}
		sidePanels = new Sprite2[5];
		sidePanels[0] = Sprite2.createSprite(36, new byte[] { 5, 17 }, -1);
		sidePanels[1] = Sprite2.createSprite(36, new byte[] { 7, 18 }, -1);
		sidePanels[2] = Sprite2.createSprite(36, new byte[] { 3, 19 }, -1);
		sidePanels[3] = Sprite2.createSprite(36, new byte[] { 9, 20 }, -1);
		sidePanels[4] = Sprite2.createSprite(36, new byte[] { 6 }, -1);
		// Arrows 0 to 3 stay paused until a move resumes one; panel 4 always runs.
		for (int n = 0; n < 4; n++) {
			sidePanels[n].setAnimation(0);
			sidePanels[n].startLoop();
			sidePanels[n].pause();
		}
		sidePanels[4].setAnimation(0);
		sidePanels[4].startLoop();
		activeMask = 0;
	}

	
	private static void unlockLevels() {
		keyStates[3] = 1;
		keyStates[4] = 1;
		keyStates[5] = 1;
	}

	/**
	 * Byte layout: every keyStates byte, every keyLatches byte, animState, then cameraPixelX and
	 * cameraPixelY; a reader must follow this order. A failure leaves a partial stream without
	 * notice.
	 */
	private static void writeLevelState(ByteArrayOutputStream stream) {
		try {
			for (int n = 0; n < keyStates.length; n++) {
				stream.write(keyStates[n]);
			}
			for (int n = 0; n < keyLatches.length; n++) {
				stream.write(keyLatches[n]);
			}
			stream.write(animState);
			writeInt(stream, cameraPixelX);
			writeInt(stream, cameraPixelY);
		} catch (Exception ex) {
		}
	}

	private static void releaseLevel() {
		if (enemies != null) {
			for (int n = 0; n < enemies.length; n++) {
				if (enemies[n] != null) {
					enemies[n].release();
					enemies[n] = null;
				}
			}
			enemies = null;
			layerX = null;
			layerY = null;
		}
		groundTile = null;
		iconB = null;
		bushImage = null;
		starX = null;
		starY = null;
		starSpeed = null;
		iconD = null;
		arrowImage = null;
		arrowDown = null;
		arrowAltImage = null;
		hero = null;
		if (menuPanelA != null) {
			menuPanelA.release();
			menuPanelA = null;
		}
		if (menuPanelB != null) {
			menuPanelB.release();
			menuPanelB = null;
		}
		if (sidePanels != null) {
			for (int n = 0; n < sidePanels.length; n++) {
				if (sidePanels[n] != null) {
					sidePanels[n].release();
					sidePanels[n] = null;
				}
			}
			sidePanels = null;
		}
		System.gc();
	}
	
	
	
	/**
	 * Advances the level map by delta milliseconds.
	 * 
	 * @param delta  elapsed time
	 * @return the chosen exit, or -1
	 */
	private static byte updateLevel(long delta) {
		// Needs loadLevel to have run; enemies, sidePanels and the star arrays are null otherwise.
		for (int i = 0; i < layerCount; i++) {
			enemies[i].update(delta);
		}
		
		if (cursorMode > 0) {
			// The bob moves 240 units per second between 0 and 16, reversing at either end.
			bobOffset += (bobSpeed * delta / 1000L);
			
			if (bobOffset <= 0 || bobOffset >= 16) {
				bobSpeed = (short) -bobSpeed; // reverse the bobbing direction
			}
			if (bobOffset <= 0) {
				bobOffset = 0;
			}
			if (bobOffset >= 16) {
				bobOffset = 16;
			}
			cameraPixelX += (rewardCount * delta);
			cameraPixelY += (counterV * delta);
			// cursorMode is the glide's remaining milliseconds; a long frame can take it below
			// zero, which the check below absorbs.
			cursorMode -= delta;
			
			if (cursorMode <= 0) {
				bobOffset = 0;
				cursorMode = 0;
				// Snap to the node on arrival, because the per-millisecond step is truncated: a
				// 100-pixel move (102400 units) over 500 ms steps 204 per ms and would stop 400
				// units short.
				cameraPixelX = enemySpawnTable[animState << 1] << 10;
				cameraPixelY = enemySpawnTable[(animState << 1) + 1] << 10;
				for (int i = 0; i < 4; i++) {
					sidePanels[i].setFrame(0);
					sidePanels[i].pause();
				}
			}
		}
		if (cursorMode == 0) {
			// Allowed moves as bits: 1 previous node and 2 next node (each only if unlocked), 4
			// jump to node 9, 8 from node 9 back to node 0. cameraMode 2 replaces all of them with
			// 16.
			activeMask = 0;
			if (animState == 9) {
				activeMask = 8;
			} else if (animState < 9) {
				if (animState > 0 && keyStates[animState - 1] != 0) {
					activeMask |= 1;
				}
				if (animState < 8 && keyStates[animState + 1] != 0) {
					activeMask |= 2;
				}
				if (animState != 9 && keyStates[9] != 0) {
					activeMask |= 4;
				}
			}
			if (cameraMode == 2) {
				activeMask = 16;
			}
		}
		
		updateEvents(delta);
		
		for (int i = 0; i < 5; i++) {
			sidePanels[i].update(delta);
		}
		
		for (short k = pollQueue(); k != -1; k = pollQueue()) {
			

			// Input is acted on only while the camera is at rest; keys polled during a glide are
			// discarded.
			if (cursorMode == 0) {
				switch (k) {
				case 111:
					updateMenuTimer();
					break;

				case 112:
					loadStateTable((byte) 3);
					finishHide();
					break;

				case 113:
					updatePlayers();
					startTransition(false);
					break;
					
				case 121:
					if (altMode) {
						updateMenuTimer();
					}
					break;

				case 123:
					if (!altHidden) {
						postEvent((short) 112, 0L, null);
					}
					break;

				case 1300: {
					if ((activeMask & 1) != 0) {
						animState--;
						cursorMode = 500;
						rewardCount = ((enemySpawnTable[animState << 1] << 10) - cameraPixelX) / cursorMode;
						counterV = ((enemySpawnTable[(animState << 1) + 1] << 10) - cameraPixelY) / cursorMode;
						sidePanels[0].resume();
					}
					break;
				}

				case 1301: {
					if ((activeMask & 2) != 0) {
						animState++;
						cursorMode = 500;
						rewardCount = ((enemySpawnTable[animState << 1] << 10) - cameraPixelX) / cursorMode;
						counterV = ((enemySpawnTable[(animState << 1) + 1] << 10) - cameraPixelY) / cursorMode;
						sidePanels[1].resume();
					}
					break;
				}

				case 1302: {
					if ((activeMask & 4) != 0) {
						animState = 9;
						cursorMode = 1000;
						rewardCount = ((enemySpawnTable[animState << 1] << 10) - cameraPixelX) / cursorMode;
						counterV = ((enemySpawnTable[(animState << 1) + 1] << 10) - cameraPixelY) / cursorMode;
						sidePanels[2].resume();
					}
					break;
				}

				case 1303: {
					if ((activeMask & 8) != 0) {
						animState = 0;
						cursorMode = 1000;
						rewardCount = ((enemySpawnTable[animState << 1] << 10) - cameraPixelX) / cursorMode;
						counterV = ((enemySpawnTable[(animState << 1) + 1] << 10) - cameraPixelY) / cursorMode;
						sidePanels[3].resume();
					}
					break;
				}

				case 1304: {
					if (exits[animState] != -1) {
						// Choosing an exit commits the score saved when the level loaded.
						bonusScore = bonusLimit;
						return exits[animState];
					}
					break;
				}
				}
				
				if (cursorMode > 0) {
					bobOffset = 0;
					bobSpeed = 240;
					if (rewardCount > 0) {
						facingLeft = true;
					} else {
						facingLeft = false;
					}
				}	
			}
		}
		for (int l = 0; l < starCount; l++) {
			starX[l] += starSpeed[l] * delta;
			// Stars wrap from twice the screen width back to minus one width, in shifted units.
			if (starX[l] > screenWidth << 11) {
				starX[l] = -screenWidth << 10;
			}
		}
		cameraTileX = (short) ((cameraPixelX >> 10) - (screenWidth / 2));
		cameraTileY = (short) ((cameraPixelY >> 10) - ((2 * screenHeight) / 3));
		if (keyStates[animState] == 2) {
			// Latch values 0 and 16 do not raise event 1024.
			if (keyLatches[animState] != 0 && keyLatches[animState] != 16) {			
				raiseEvent(1024);
			}
		}
		updateSprites(delta);
		return -1;
	}

	private static int counter0;

	private static byte[][] colorPositions;

	private static byte[][] colorSlots;

	private static short[][] colors;

	private static boolean eventRunning;

	private static boolean firing;

	private static int[][][] mapTiles;






	private static Image muted;

	private static Image pauseBorder;

	// score value that scoreDigits was built from
	private static short count1;

	private static int offsetX;
	private static int layerOffsetY;

	private static short iconX;

	private static short iconY;

	private static byte layerImageIndex;

	private static byte layerSizeIndex;

	private static short drawX;

	private static short drawY;

	private static byte decorIndex;

	private static byte decorRow;

	private static int parallaxFactor;


	private static boolean freezeScroll;

	private static void clearFlags()
	{

		flagBits = 0;

	}

	/**
	 * Returns true when any bit of flag is set.
	 */
	private static boolean hasFlag(final short flag)
	{

		if ((flagBits & flag) != 0)
		{

			return true;

		}

		return false;

	}

	// Draws the in-game HUD: indicator strip, portrait, bars, score and flag icons.
	private static void drawHud(Graphics graphics)
	{

		graphics.setClip(0, 0, screenWidth, screenHeight);

		int yOffset = 0;

		if (controller != null)
		{

			// Everything drawn with yOffset is pushed down by the value the gauge returns.
			yOffset = controller.paintHud(graphics);

		}

		final boolean moving = GameScreen.isMovingUp() || isGameOver();
		final int dx = moving ? 40 : 45;
		final int dy = (moving ? 52 : 14) + yOffset;

		// --- indicator icon rows ---
		int x = dx;
		int y = dy;

		for (int i = 0; i < GameScreen.maxLives; i++)
		{

			if ((i % 2) == 0)
			{

				// Each pair of slots shares one 15-pixel column: the even slot draws the
				// transformed region starting at x, and the odd slot draws the plain image ending
				// at x. The icon used depends on i+1 (even) or i-1 (odd) being below pageSplit, so
				// pageSplit 3 gives bgImage to slots 0, 1 and 3 and cursorImage to slot 2.
				graphics.drawRegion((i + 1) < GameScreen.lives ? bgImage : cursorImage, 0, 0, counterX,
						counter1, drawRegionOffsets[2], x, y, Graphics.TOP | Graphics.LEFT);

			}
			else
			{

				graphics.drawImage((i - 1) < GameScreen.lives ? bgImage : cursorImage, x, y,
						Graphics.TOP | Graphics.RIGHT);

				x += 15;

			}

			// After slot 9, which is five columns, drawing continues on a second row 11 pixels
			// lower. Counts above 20 keep widening that row.
			if (i == 9)
			{

				x = dx;
				y = dy + 11;

			}

		}

		// --- character portrait + bars ---
		if (GameScreen.isMovingUp() || isGameOver())
		{

			graphics.drawImage(hudImage, 8, 46, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(iconImage, 6, 6, Graphics.TOP | Graphics.LEFT);
			drawGradientBar(graphics, true, GameScreen.timeLeft, GameScreen.maxTime, 43, 18,
					70, 8, (short) 2, 0x85, 0xE3, 0xFC, 0xFF, 0xFF, 0xFF);

		}
		else
		{

			graphics.drawImage(bannerImage, 6, yOffset + 6, Graphics.TOP | Graphics.LEFT);

			if ((bonusLives > 1) && !hasBoss())
			{

				graphics.drawImage(helpImage, 7, 41, Graphics.TOP | Graphics.LEFT);
				drawGradientBar(graphics, true, GameScreen.timeLeft, GameScreen.maxTime, 30, 48,
						32, 3, (short) 2, 0x85, 0xE3, 0xFC, 0xFF, 0xFF, 0xFF);

			}

		}

		if ((GameScreen.multiplier > 0) && (GameScreen.bonus >= 30))
		{

			// The icon appears only when there is a multiplier and a score of at least 30.
			boss.draw(graphics, iconX, iconY + yOffset);

		}

		graphics.drawImage(coinImage, screenWidth - 22, yOffset + 9, Graphics.TOP | Graphics.LEFT);

		// --- score string (rebuild only when score changes) ---
		if (count1 != GameScreen.bonus)
		{

			// The score is padded to three digits: 5 becomes "005", 42 becomes "042" and 123 stays
			// "123".
			scoreDigits = ((GameScreen.bonus < 10) ? "00" : ((GameScreen.bonus < 100) ? "0" : "")) + GameScreen.bonus;
			count1 = GameScreen.bonus;

		}

		// --- trail of icons towards the icon position ---
		byte j = 0;

		if (activeSlot > 0)
		{

			while (j < activeSlot)
			{

				graphics.drawImage(coinImage, trailX[j], trailY[j] + yOffset, Graphics.HCENTER | Graphics.VCENTER);

				++j;

			}

		}

		// --- score text ---
		drawString(graphics, scoreDigits, screenWidth - 25, phase + yOffset, Graphics.TOP | Graphics.RIGHT);

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// slide the score text down into place
		if (phase < 6)
		{

			// The text moves 12 pixels a frame and stops at 6. For example, starting from -30 it
			// goes to -18, then -6, then 6.
			phase += 12;

			if (phase > 6)
			{

				phase = 6;

			}

		}

		// Flag 1 shows the icons at all and flag 2 adds the second one. When firing is set, the
		// two icons swap sides.
		if (!firing)
		{

			if (hasFlag((short) 1))

			{

				if (hasFlag((short) 2))
				{

					graphics.drawImage(muted, screenWidth - 25 + 4, 26, Graphics.TOP | Graphics.RIGHT);
					graphics.drawImage(pauseBorder, screenWidth - 25, 26, Graphics.TOP | Graphics.LEFT);

				}
				else
				{

					graphics.drawImage(muted, screenWidth - 25, 26, Graphics.TOP | Graphics.LEFT);

				}

			}

			return;

		}

		if (hasFlag((short) 1))
		{

			if (hasFlag((short) 2))
			{

				graphics.drawImage(pauseBorder, screenWidth - 25 + 4, 26, Graphics.TOP | Graphics.RIGHT);
				graphics.drawImage(muted, screenWidth - 25, 26, Graphics.TOP | Graphics.LEFT);

			}
			else
			{

				graphics.drawImage(muted, screenWidth - 25 + 4, 26, Graphics.TOP | Graphics.RIGHT);

			}

		}

	}

	public static Image getSlotImageA()
	{

		return muted;

	}

	public static Image getSlotImageB()
	{

		return pauseBorder;

	}

	public static void setTrail(byte v, short x, short y)
	{

		// Counts outside 1..5 are ignored and leave the previous trail in place.
		if (v > 0 && v <= 5)
		{

			activeSlot = v;

		}
		else
		{

			return;

		}

		// The arrays only grow, so a shorter trail reuses the longer arrays.
		if (trailX == null || trailX.length < v)
		{

			trailX = new short[v];
			trailY = new short[v];

		}

		trailX[0] = x;
		trailY[0] = y;

		// each point lies halfway between the previous one and the icon
		for (int i = 1; i < v; i++)
		{

			// For example, a start of 100 with iconX 20 gives 100, 60, 40, 30.
			trailX[i] = (short)((trailX[i - 1] + iconX) >> 1);
			trailY[i] = (short)((trailY[i - 1] + iconY) >> 1);

		}

	}

	private static void initLayers(final int n)
	{

		// Each layer gets two image slots and four size ints. animIndex restarts so that addLayer
		// fills from layer 0.
		animFrameCount = (byte)n;

		animIndex = 0;

		// Dropping the old array first lets it be reclaimed before the new one is allocated.
		images = null;
		images = new Image[animFrameCount << 1];
		imageSizes = null;
		imageSizes = new int[animFrameCount << 1 << 1];
		layerPos = null;
		layerPos = new short[animFrameCount];
		argValues = null;
		argValues = new byte[animFrameCount];
		commandTypes = null;
		commandTypes = new byte[animFrameCount];

	}

	// Draws the layer at animIndex according to its command type.
	private static void drawLayer(int imageIndex, int sizeIndex, Graphics graphics, int scrollX, int scrollY)
	{

		switch (commandTypes[animIndex])
		{

		case 0:
		{

			graphics.drawImage(images[imageIndex], 0, layerPos[animIndex], Graphics.TOP | Graphics.LEFT);

			return;

		}

		case 1:
		{

			// A colour fill goes behind the mirrored pair when the two halves together are
			// narrower than the view.
			if (imageSizes[sizeIndex] << 1 < viewWidth)
			{

				graphics.setColor(804516);
				fillRect(graphics, 0, 0, viewWidth, imageSizes[sizeIndex + 1]);

			}

			final Image image = images[imageIndex];
			final int width = imageSizes[sizeIndex];
			final int height = imageSizes[sizeIndex + 1];

			// left half as is, right half mirrored
			graphics.drawImage(image, viewWidth >> 1, 0, Graphics.TOP | Graphics.RIGHT);
			graphics.drawRegion(image, 0, 0, width, height, drawRegionOffsets[2], viewWidth >> 1, 0,
					Graphics.TOP | Graphics.LEFT);

			return;

		}

		case 2:
		{

			final Image image = images[imageIndex];
			final short y = layerPos[animIndex];
			final int width = imageSizes[sizeIndex];

			for (drawX = 0; drawX < viewWidth; drawX = (short) (drawX + width))
			{

				graphics.drawImage(image, drawX, y, Graphics.TOP | Graphics.LEFT);

			}

			return;

		}

		case 3:
		{

			final Image image = images[imageIndex];
			final int width = imageSizes[sizeIndex];
			final int height = imageSizes[sizeIndex + 1];

			// For non-negative scrollX the offset stays in 1..width. For example, width 64 and
			// scrollX 800 give 800>>3 = 100, 100 % 64 = 36, so the offset is 28. A zero width
			// divides by zero.
			offsetX = width - (scrollX >> 3) % width;
			layerOffsetY = height - (scrollY >> 3) % height;

			// This tile, anchored bottom-right at the offset, covers the top-left corner. The next
			// two loops fill the left column and the top row, and the last loop fills the rest of
			// the grid.
			graphics.drawImage(image, offsetX, layerOffsetY, Graphics.BOTTOM | Graphics.RIGHT);

			for (drawY = (short) layerOffsetY; drawY < viewHeight; drawY = (short) (drawY + height))
			{

				graphics.drawImage(image, offsetX, drawY, Graphics.TOP | Graphics.RIGHT);

			}

			for (drawX = (short) offsetX; drawX < viewWidth; drawX = (short) (drawX + width))
			{

				graphics.drawImage(image, drawX, layerOffsetY, Graphics.BOTTOM | Graphics.LEFT);

			}

			for (drawY = (short) layerOffsetY; drawY < viewHeight; drawY = (short) (drawY + height))
			{

				for (drawX = (short) offsetX; drawX < viewWidth; drawX = (short) (drawX + width))
				{

					graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);

				}

			}

			return;

		}

		case 4:
		{

			final Image image = images[imageIndex];
			final short y = layerPos[animIndex];
			final byte shift = argValues[animIndex];
			final int width = imageSizes[sizeIndex];

			// The shift from argValues sets the scroll speed: 0 follows scrollX and 2 moves at a
			// quarter of it.
			offsetX = width - (scrollX >> shift) % width;

			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(image, offsetX, y, Graphics.TOP | Graphics.RIGHT);

			for (drawX = (short) offsetX; drawX < viewWidth; drawX = (short) (drawX + width))
			{

				graphics.drawImage(image, drawX, y, Graphics.TOP | Graphics.LEFT);

			}

			return;

		}

		case 5:
		{

			final Image image = images[imageIndex];
			final Image image2 = images[imageIndex + 1];
			final int width = imageSizes[sizeIndex];
			final int height = imageSizes[sizeIndex + 1];

			offsetX = width - (scrollX >> 3) % width;

			graphics.drawImage(image, offsetX, 0, Graphics.TOP | Graphics.RIGHT);
			graphics.drawImage(image2, offsetX, height, Graphics.TOP | Graphics.RIGHT);

			for (drawX = (short) offsetX; drawX < viewWidth; drawX = (short) (drawX + width))
			{

				graphics.drawImage(image, drawX, 0, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(image2, drawX, height, Graphics.TOP | Graphics.LEFT);

			}

			return;

		}

		case 6:
		{

			final Image image = images[imageIndex];
			final int width = imageSizes[sizeIndex];
			final int height = imageSizes[sizeIndex + 1];

			offsetX = width - scrollX % width;
			layerOffsetY = height - scrollY % height;

			graphics.drawImage(image, offsetX, layerOffsetY, Graphics.BOTTOM | Graphics.RIGHT);

			for (drawY = (short) layerOffsetY; drawY < viewHeight; drawY = (short) (drawY + height))
			{

				graphics.drawImage(image, offsetX, drawY, Graphics.TOP | Graphics.RIGHT);

			}

			for (drawX = (short) offsetX; drawX < viewWidth; drawX = (short) (drawX + width))
			{

				graphics.drawImage(image, drawX, layerOffsetY, Graphics.BOTTOM | Graphics.LEFT);

			}

			for (drawY = (short) layerOffsetY; drawY < viewHeight; drawY = (short) (drawY + height))
			{

				for (drawX = (short) offsetX; drawX < viewWidth; drawX = (short) (drawX + width))
				{

					graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);

				}

			}

			return;

		}

		case 7:
		{

			final Image image = images[imageIndex];
			final Image image2 = images[imageIndex + 1];
			final int width = imageSizes[sizeIndex];
			final int height = imageSizes[sizeIndex + 1];
			final byte shift = argValues[animIndex];

			// particle positions are kept in 1/16 pixel units
			final int range = width << 4;

			// Positions are in 1/16 pixels and wrap by one subtraction per frame. Width 32 gives
			// range 512, so a position of 520 becomes 8, which is pixel 0 plus the offset. The
			// range has to fit in a short.
			offsetX = freezeScroll ? 0 : range - (scrollX >> shift) % range;

			int i;

			// The first half of the particles uses the first image and wraps on the width. The
			// rest use the second image and wrap on the stored height.
			for (i = 0; i < particleCount >> 1; i++)
			{

				particleX[i] = (short) (particleX[i] + particleVx[i]);
				drawX = particleX[i];
				drawX = (short) (drawX - (drawX > range ? range : 0));
				particleX[i] = drawX;
				drawX = (short) ((drawX >> 4) + offsetX);
				drawX = (short) (drawX - (drawX > width ? width : 0));

				graphics.drawImage(image, drawX, endX[i], Graphics.VCENTER | Graphics.RIGHT);

			}

			final int range2 = height << 4;

			offsetX = freezeScroll ? 0 : height - (scrollX >> shift) % height;

			for (; i < particleCount; i++)
			{

				particleX[i] = (short) (particleX[i] + particleVx[i]);
				drawX = particleX[i];
				drawX = (short) (drawX - (drawX > range2 ? range2 : 0));
				particleX[i] = drawX;
				drawX = (short) ((drawX >> 4) + offsetX);
				drawX = (short) (drawX - (drawX > height ? height : 0));

				graphics.drawImage(image2, drawX, endX[i], Graphics.VCENTER | Graphics.RIGHT);

			}

			return;

		}

		case 8:
		{

			final Image image = images[imageIndex];
			final byte shift = argValues[animIndex];
			final int width = imageSizes[sizeIndex];

			offsetX = width - (scrollX >> shift) % width;

			graphics.drawImage(image, offsetX, 0, Graphics.VCENTER | Graphics.RIGHT);
			graphics.drawImage(image, offsetX, viewHeight, Graphics.VCENTER | Graphics.RIGHT);

			for (drawX = (short) offsetX; drawX < viewWidth; drawX = (short) (drawX + width))
			{

				graphics.drawImage(image, drawX, 0, Graphics.VCENTER | Graphics.LEFT);
				graphics.drawImage(image, drawX, viewHeight, Graphics.VCENTER | Graphics.LEFT);

			}

			return;

		}

		case 9:
		{

			final Image image = images[imageIndex];
			final int width = imageSizes[sizeIndex];
			final byte shift = argValues[animIndex];

			offsetX = width - (scrollX >> shift) % width;

			// rowCounts holds end indices into rowX and rowY. decorIndex is not reset here, so
			// each type 9 or 10 layer continues after the previous layer's entries and then moves
			// on one row.
			while (decorIndex < rowCounts[decorRow])
			{

				drawX = (short) (rowX[decorIndex] + offsetX);
				drawX = (short) (drawX - (drawX > width ? width : 0));

				graphics.drawImage(image, drawX, rowY[decorIndex], Graphics.BOTTOM | Graphics.RIGHT);

				decorIndex++;

			}

			decorRow++;

			return;

		}

		case 10:
		{

			final Image image = images[imageIndex];
			final Image image2 = images[imageIndex + 1];
			final int width = imageSizes[sizeIndex];
			final int height = imageSizes[sizeIndex + 1];
			final byte shift = argValues[animIndex];

			offsetX = width - (scrollX >> shift) % width;

			while (decorIndex < rowCounts[decorRow])
			{

				drawX = (short) (rowX[decorIndex] + offsetX);
				drawX = (short) (drawX - (drawX > width ? width : 0));
				drawY = rowY[decorIndex];

				graphics.drawImage(image, drawX, drawY, Graphics.BOTTOM | Graphics.RIGHT);

				drawX -= drawX + height > width ? width : 0;

				graphics.drawImage(image2, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);

				decorIndex++;

			}

			decorRow++;

			return;

		}

		case 11:
		{

			// The multiply happens before the shift, so a factor of 512 scrolls at full speed and
			// 256 at half speed.
			drawX = (short) (parallaxFactor * scrollX >> 9);

			// spriteList, cloudX and cloudY each need at least three entries.
			for (int i = 0; i < 3; i++)
			{

				spriteList[i].draw(graphics, cloudX[i] - drawX, cloudY[i]);
				spriteList[i].update(60L);

			}

			return;

		}

		case 12:
		{

			// For this type the four size slots hold two colours and two y values instead of image
			// sizes. The fills span screenWidth, not viewWidth.
			final int topColor = imageSizes[sizeIndex];
			final int topHeight = imageSizes[sizeIndex + 1];
			final int bottomColor = imageSizes[sizeIndex + 2];
			final int bottomY = imageSizes[sizeIndex + 3];

			graphics.setColor(topColor);
			fillRect(graphics, 0, 0, screenWidth, topHeight);
			graphics.setColor(bottomColor);
			fillRect(graphics, 0, bottomY, screenWidth, screenHeight - bottomY);

			break;

		}

		default:
			break;

		}

	}

	// Draws all layers but the last one, or only the last one.
	private static void drawScene(Graphics graphics, int scrollX, boolean lastOnly)
	{

		if (!built)
		{

			return;

		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// While this is set, type 7 particles ignore scrollX. It is cleared again before
		// returning.
		freezeScroll = true;

		if (!lastOnly)
		{

			// The decor cursors restart on each call, and type 9 and 10 layers advance them in
			// layer order.
			layerImageIndex = 0;
			layerSizeIndex = 0;
			decorIndex = 0;
			decorRow = 0;

			for (animIndex = 0; animIndex < animFrameCount - 1; animIndex++)
			{

				drawLayer(layerImageIndex, layerSizeIndex, graphics, scrollX, 0);

				layerImageIndex += 2;
				layerSizeIndex += 4;

			}

		}
		else
		{

			// These indices are bytes, so (layer count - 1) * 4 must stay below 128, which allows
			// at most 32 layers. With no layers the index goes negative.
			layerImageIndex = (byte) (animFrameCount - 1 << 1);
			layerSizeIndex = (byte) (animFrameCount - 1 << 1 << 1);
			// The last layer reads decor from row 0, because no earlier layer ran in this call.
			decorIndex = 0;
			decorRow = 0;

			drawLayer(layerImageIndex, layerSizeIndex, graphics, scrollX, 0);

		}

		freezeScroll = false;

	}

	private static void loadLayerImage(final int n, final short imageId, final byte variant)
	{

		images[n << 1] = loadSpriteAtPhase(imageId, variant, (byte) 0);
		// The width goes to slot 4n and the height to 4n+1. The last two of the four slots are
		// left as they were.
		imageSizes[n << 1 << 1] = (short) images[n << 1].getWidth();
		imageSizes[(n << 1 << 1) + 1] = (short) images[n << 1].getHeight();

	}

	private static void addLayer(short imageId, byte variant, int y, int scrollShift)
	{

		// animIndex is the fill cursor, so each call after initLayers takes the next layer. More
		// calls than the layer count overrun the arrays. Only the first image slot of the layer is
		// set.
		loadLayerImage((int) animIndex, imageId, variant);
		layerPos[ (int) animIndex] = (short) y;
		argValues[animIndex] = (byte) scrollShift;
		commandTypes[ (int) animIndex] = 4;
		++animIndex;

	}

	private static String[] msgs;

	private static void addRect(int x1, int y1, int x2, int y2) {
		// Each layer owns four ints in imageSizes (index layer*4) and two Image slots (index
		// layer*2). This stores the four values in order and takes the next layer, so commandTypes
		// is written at animIndex - 1.
		int id4 = (animIndex++ << 1) << 1;
		imageSizes[id4] = x1;
		imageSizes[id4 + 1] = y1;
		imageSizes[id4 + 2] = x2;
		imageSizes[id4 + 3] = y2;
		commandTypes[animIndex - 1] = 12;
	}

	private static void setScene(byte scene) {
		// A rebuild of the scene already shown is skipped only once it has finished building;
		// built is set true only at the very end.
		if (currentMode == scene && built)
			return;

		if (spriteList != null) {
			for (int i3 = 0; i3 < spriteList.length; i3++) {
				if (spriteList[i3] != null) {
					spriteList[i3].release();
					spriteList[i3] = null;
				}
			}
		}

		images = null;
		animFrameCount = 0;
		animIndex = 0;
		images = null;
		imageSizes = null;
		particleX = null;
		endX = null;
		particleVx = null;
		rowCounts = null;
		rowX = null;
		rowY = null;
		decorIndex = 0;
		cloudX = null;
		cloudY = null;
		built = false;

		switch (scene) {
		case 8:
			// Centers a 320-pixel-tall scene vertically. Example: screenHeight 400 gives 40. A
			// nonzero offset needs room for the extra fill layer and any extra strips.
			int y613 = (screenHeight - 320) >> 1;
			if (y613 != 0) {
				initLayers(7);
				addRect(-12755395, y613, -11952834, y613 + 320);
			} else {
				initLayers(5);
			}
			addTiledImage((short) 26880, (byte) 98, 45);
			addPairedSprites((short) 27906, (short) 27905, (byte) 98, 3, 60, 120, 60, 115);
			addLayer((short) 28674, (byte) -1, 115, 2);
			addLayer((short) 28673, (byte) -1, 190, 1);
			if (y613 != 0) {
				// Reads the first image of the layer just added, so it must follow that addLayer
				// call.
				addLayer((short) 28673, (byte) -1, 165 + images[(animIndex - 1) << 1].getHeight(), 1);
			}
			addLayer((short) 28672, (byte) -1, 0, 1);
			break;
		case 4:
			int int_newSize = (screenHeight - 320) >> 1;
			if (int_newSize != 0) {
				initLayers(5);
				addRect(-11771478, int_newSize, -11771478, int_newSize + 320);
			} else {
				initLayers(4);
			}
			addTiledImage((short) 26880, (byte) -1, int_newSize);
			int int_bgY = int_newSize + 160;
			// Layer slot index is taken before animIndex advances. This layer is filled in by hand
			// instead of through addTiledImage.
			int id4 = (animIndex << 1) << 1;
			// Second background strip: the sprite drawn over a filled band, then tiled across the view
			Image image = loadSpriteAtPhase((short) 26880, (byte) -1, (byte) 0);
			Image image1 = Image.createImage(image.getWidth(), image.getHeight());
			Graphics graphics = image1.getGraphics();
			graphics.setColor(5005738);
			fillRect(graphics, 0, 0, image.getWidth(), image.getHeight());
			// The sprite is drawn vertically centered on floorY inside the filled band.
			graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), drawRegionOffsets[1], 0,
					floorY - image.getHeight() / 2, 20);
			Image image2 = Image.createImage(image1);
			Image image3 = Image.createImage(viewWidth, image2.getHeight());
			Graphics graphics1 = image3.getGraphics();
			for (scrollX = 0; scrollX < viewWidth; scrollX = (short) (scrollX + image2.getWidth())) {
				graphics1.drawImage(image2, scrollX, 0, 20);
			}
			Image image4 = Image.createImage(image3);
			System.gc();
			images[animIndex << 1] = image4;
			imageSizes[id4] = viewWidth;
			imageSizes[id4 + 1] = image4.getHeight();
			layerPos[animIndex] = (short) int_bgY;
			commandTypes[animIndex] = 0;
			commandTypes[animIndex] = 0;
			animIndex++;
			spriteList = new Sprite2[3];
			cloudX = new short[3];
			cloudY = new short[3];

			// enemyX holds one triple per sprite: animation at i*3, x at i*3+1 and y at i*3+2.
			for (byte b3 = 0; b3 < 3; b3 = (byte) (b3 + 1)) {
				spriteList[b3] = Sprite2.createSprite(14);
				spriteList[b3].setAnimation(enemyX[b3 * 3]);
				spriteList[b3].startLoop();
				spriteList[b3].update(1L);
				// Example: screenHeight 320 gives y + 160 - 22.
				cloudY[b3] = (short) (enemyX[b3 * 3 + 2] + (screenHeight >> 1) - (screenHeight / 14));
			}

			short[] short_bounds1 = spriteList[0].getBounds();
			short[] short_bounds2 = spriteList[2].getBounds();

			for (byte b1 = 0; b1 < 3; b1 = (byte) (b1 + 1)) {
				cloudX[b1] = (short) (enemyX[b1 * 3 + 1] + short_bounds1[0]);
			}

			int width = areaWidth * 24;
			// enemyX[7] is the third sprite's x. The span runs from sprite 0's bounds[0] to sprite
			// 2's bounds[2], less one screen. It is scaled by 256 over areaWidth*24, so
			// areaWidth must be nonzero.
			parallaxFactor = (abs(enemyX[7] + short_bounds2[2] - (enemyX[1] + short_bounds1[0]) - screenWidth) << 8) / width;
			// This layer has no image; animIndex still advances so later slots stay aligned.
			commandTypes[animIndex] = 11;
			animIndex++;
			addPairedSprites((short) 27906, (short) 27905, (byte) -1, 5, int_newSize + 60,
					int_newSize + 152, int_newSize + 60, int_newSize + 152);
			break;
		case 7:
			buildLevelScene();
			break;
		case 5:
			buildIntroScene();
			break;
		case 3:
			buildHelpScene();
			break;
		case 6:
			buildHelpScene();
			break;
		case 2:
			buildLevelScene();
			break;
		case 1:
			int int_f618 = (screenHeight - 320) >> 1;
			if (int_f618 != 0) {
				initLayers(5);
				addRect(-15972700, int_f618, -14599104, int_f618 + 320);
			} else {
				initLayers(3);
			}

			loadLayerImage(animIndex, (short) 26624, (byte) -1);
			commandTypes[animIndex] = 1;
			animIndex++;
			addPairedSprites((short) 27906, (short) 27905, (byte) 97, 4, int_f618 + 60,
					int_f618 + 120, int_f618 + 60, int_f618 + 115);
			addLayer((short) 28673, (byte) 16, 190, 1);
			if (int_f618 != 0) {
				addLayer((short) 28673, (byte) 16, 165 + images[(animIndex - 1) << 1].getHeight(), 1);
			}
			break;
		case 0:
			buildIntroScene();
		}

		// The flag is set before built and currentMode, so every scene path ends here except an
		// early return.
		setFlags(1);
		built = true;
		currentMode = scene;
	}

	private static void buildIntroScene() {
		int y1 = (screenHeight - 320) >> 1;
		if (y1 != 0) {
			initLayers(8);
			addRect(-12755395, y1, -11952834, y1 + 320);
		} else {
			initLayers(5);
		}
		addTiledImage((short) 26880, (byte) 98, y1 + 45);
		addPairedSprites((short) 27906, (short) 27905, (byte) 98, 3, y1 + 60, y1 + 120,
				y1 + 60, y1 + 115);
		addLayer((short) 28674, (byte) -1, y1 + 115, 2);
		addLayer((short) 28673, (byte) -1, y1 + 190, 1);
		if (y1 != 0) {
			addLayer((short) 28673, (byte) -1, y1 + 165 + images[(animIndex - 1) << 1].getHeight(), 1);
		}
		addLayer((short) 28672, (byte) -1, y1, 1);
		if (y1 != 0) {
			addLayer((short) 28672, (byte) -1, y1 + 25 - images[(animIndex - 1) << 1].getHeight(), 1);
		}
	}

	private static void buildHelpScene() {
		int int_f8 = (screenHeight - 320) >> 1;
		if (int_f8 != 0) {
			initLayers(5);
			addRect(-285368, int_f8, -289484, int_f8 + 320);
		} else {
			initLayers(4);
		}

		addLayer((short) 30208, (byte) -1, int_f8, 4);
		addLayer((short) 29952, (byte) -1, int_f8 + 46, 3);
		addLayer((short) 29696, (byte) -1, int_f8 + 195, 2);
		loadLayerImage(animIndex, (short) 29440, (byte) -1);
		argValues[animIndex] = 1;
		commandTypes[animIndex] = 8;
		animIndex++;
	}

	private static void buildLevelScene() {
		int y1 = (screenHeight - 320) >> 1;
		if (y1 != 0) {
			initLayers(10);
			addRect(-6894593, y1, -11303182, y1 + 320);
		} else {
			initLayers(9);
		}
		decorIndex = (byte) (decorRow = 0);
		rowCounts = null;
		// There are 7 segmented rows in this scene, with counts 2+1+7+4+8+3+10 = 35 entries.
		// Adding or resizing a row needs these arrays enlarged to match.
		rowCounts = new short[7];
		rowX = null;
		rowX = new short[35];
		rowY = null;
		rowY = new short[35];
		addTiledImage((short) 26880, (byte) 99, y1);

		addLoadedImage((short) 28418, (byte) 18, 5, y1 + 160, y1 + 185, 2, false);

		addTiledImage((short) 26880, (byte) 100, y1 + 160);

		Image image = loadSpriteAtPhase((short) 28160, (byte) 18, (byte) 0);
		Image image1 = loadSpriteAtPhase((short) 28161, (byte) 18, (byte) 0);
		// addSegmentedImage fills only the first image slot and never sets commandTypes. The
		// second image and the type must therefore be written before it advances animIndex.
		images[(animIndex << 1) + 1] = image1;
		commandTypes[animIndex] = 10;
		// Slot +1 keeps one tile width. addSegmentedImage then sets slot +0 to screenWidth +
		// 2*width.
		imageSizes[((animIndex << 1) << 1) + 1] = (short) image.getWidth();
		addSegmentedImage(image, image.getWidth() << 1, 5, y1 + 170, y1 + 170, 1, false);

		addLoadedImage((short) 28419, (byte) 18, 5, y1 + 180, y1 + 190, 7, true);

		addLoadedImage((short) 28416, (byte) 18, 4, y1 + 195, y1 + 215, 4, false);

		addLoadedImage((short) 28419, (byte) 18, 3, y1 + 215, y1 + 235, 8, true);

		addLoadedImage((short) 28417, (byte) 18, 2, y1 + 240, y1 + 275, 3, false);

		addLoadedImage((short) 28419, (byte) 18, 1, y1 + 280, y1 + 320, 10, true);
	}

	private static void addSegmentedImage(Image image, int width, int arg, int startPos, int endPos, int count, boolean wrap) {
		int id4 = (animIndex << 1) << 1;
		images[animIndex << 1] = image;
		int end = decorIndex + count;
		int prev = 0;
		int pos = wrap ? 0 : screenWidth + width;
		// This stores the cumulative end index into rowX/rowY, not the row's own count.
		rowCounts[decorRow] = (short) end;
		// Rows are spread evenly in y with integer division. Example: 180..190 over 7 rows gives
		// step 1. With a single row, only startPos is used.
		short step = (short) ((count == 1) ? (endPos - startPos) : ((endPos - startPos) / (count - 1)));
		int nextStart = startPos + step;

		while (decorIndex < end) {
			// When wrapping, the width screenWidth+width is split into count equal bands, with one
			// random x per band. Example: 240+40 over 4 gives bands of 70. Otherwise every x is
			// random across the whole width.
			pos += wrap ? ((screenWidth + width) / count) : 0;
			rowX[decorIndex] = (short) randomRange(prev, pos);
			rowY[decorIndex] = (short) startPos;
			prev = wrap ? pos : 0;
			startPos = nextStart;
			nextStart += step;
			decorIndex++;
		}
		decorRow++;
		argValues[animIndex] = (byte) arg;
		imageSizes[id4] = (short) (screenWidth + width);
		animIndex++;
	}

	private static void addLoadedImage(short spriteId, byte kind, int arg, int startPos, int endPos, int count, boolean wrap) {
		Image image = loadSpriteAtPhase(spriteId, (byte) 18, (byte) 0);
		// The type is set first because addSegmentedImage increments animIndex.
		commandTypes[animIndex] = 9;
		addSegmentedImage(image, image.getWidth(), arg, startPos, endPos, count, wrap);
	}

	private static void addPairedSprites(short firstSprite, short secondSprite, byte kind, int arg, int minEnd, int maxEnd, int minEnd2, int maxEnd2) {
		int id4 = (animIndex << 1) << 1;
		Image image = loadSpriteAtPhase((short) 27906, kind, (byte) 0);
		Image image1 = loadSpriteAtPhase((short) 27905, kind, (byte) 0);
		images[animIndex << 1] = image;
		images[(animIndex << 1) + 1] = image1;
		// The wrap distance is screen plus image width, so a sprite can leave the screen fully
		// before it reappears.
		imageSizes[id4] = (short) (screenWidth + image.getWidth());
		imageSizes[id4 + 1] = (short) (screenWidth + image1.getWidth());
		particleCount = 4;

		particleX = new short[particleCount];
		endX = new short[particleCount];
		particleVx = new short[particleCount];

		// The first half of the particles uses the first y range and speed 4..8. The second half
		// uses the second range and speed 4..16.
		for (int i = 0; i < particleCount >> 1; i++) {
			// x is scaled by 16, so screenWidth << 4 must fit in a short.
			particleX[i] = (short) randomRange(0, screenWidth << 4);
			endX[i] = (short) randomRange(minEnd, maxEnd);
			particleVx[i] = (short) randomRange(4, 8);
		}
		for (int i = particleCount >> 1; i < particleCount; i++) {
			particleX[i] = (short) randomRange(0, screenWidth << 4);
			endX[i] = (short) randomRange(minEnd2, maxEnd2);
			particleVx[i] = (short) randomRange(4, 16);
		}

		argValues[animIndex] = (byte) arg;
		commandTypes[animIndex] = 7;
		animIndex++;
	}

	private static void addTiledImage(short spriteId, byte kind, int x) {
		int id4 = (animIndex << 1) << 1;
		Image image = loadSpriteAtPhase((short) 26880, kind, (byte) 0);
		Image image1 = Image.createImage(viewWidth, image.getHeight());
		Graphics graphics = image1.getGraphics();
		// This loop uses the static scrollX as its counter and leaves it at or past viewWidth.
		// Anchor 20 is TOP|LEFT.
		for (scrollX = 0; scrollX < viewWidth; scrollX = (short) (scrollX + image.getWidth())) {
			graphics.drawImage(image, scrollX, 0, 20);
		}
		// An immutable copy replaces the mutable buffer. gc then lets the buffer be reclaimed.
		Image image2 = Image.createImage(image1);
		System.gc();
		images[animIndex << 1] = image2;
		imageSizes[id4] = viewWidth;
		imageSizes[id4 + 1] = image2.getHeight();
		layerPos[animIndex] = (short) x;
		commandTypes[animIndex] = 0;
		commandTypes[animIndex] = 0;
		animIndex++;
	}

	private static void setFlag(int flag) {
		flags3 |= flag;
	}

	private static void clearFlag(int flag) {
		flags3 &= ~flag;
	}

	private static boolean hasFlag(int flag) {
		return (flags3 & flag) > 0;
	}

	private static void initBounds() {
		minX = 0;
		minY2 = 0;
		itemWidth = (short) viewWidth;
		itemHeight = (short) viewHeight;
		updateCenter();
	}

	private static void updateCenter() {
		centerX2 = itemWidth / 3;
		// Example: itemHeight 320 gives bottomY 240.
		bottomY = itemHeight - (itemHeight >> 2);
	}

	private static boolean isState(byte state) {
		return musicTrack == state;
	}

	public static void setStateIdle() {
		musicTrack = 0;
	}

	private static boolean isIdle() {
		return isState((byte) 0);
	}

	public static void setStateMenu() {
		musicTrack = 2;
	}

	public static void setStateGame() {
		musicTrack = 3;
	}

	public static void setStateOver() {
		musicTrack = 1;
	}

	public static void resetCamera() {
		setFlag(1);
		// Targets the negated camera position with zero duration, then steps the move once.
		setTarget(-cameraX4, -cameraY2, 0L);
		updateMove(0L);
	}

	public static void setTouchPoint(int x, int y) {
		startX = x;
		startY = y;
	}

	private static void flagIdleRedraw() {
		if (isIdle())
			setFlag(64);
	}

	private static void flagIdleUpdate() {
		if (isIdle()) {
			setFlag(64);
		}
	}

	public static void setRedrawFlag() {
		setFlag(64);
	}

	public static void resetState3() {
		flags3 = 0;
		initBounds();
		blinkTicks = -1;
	}

	public static short[] getDrawCoords() {
		return drawCoords;
	}

	private static void updateDrawCoords() {
		drawCoords[0] = (short) (baseCoords[0] + cameraX4);
		drawCoords[1] = (short) (baseCoords[1] + cameraY2);
		drawCoords[2] = baseCoords[2];
		drawCoords[3] = baseCoords[3];
	}

	public static void beginDragAt(int x, int y, int speed, boolean fixFlag) {
		musicTrack = 0;

		// This centers the item on the point, then clamps it so the item stays within
		// minX..Sprite.originX - itemWidth. The same is done vertically.
		dragX = (short) (x - (itemWidth >> 1));
		dragY = (short) (y - (itemHeight >> 1));

		int maxX = Sprite.originX - itemWidth;
		if (dragX < minX) {
			dragX = minX;
		} else if (dragX > maxX) {
			dragX = (short) maxX;
		}

		int maxY = Sprite.originY - itemHeight;
		if (dragY < minY2) {
			dragY = minY2;
		} else if (dragY > maxY) {
			dragY = (short) maxY;
		}

		int dx = dragX - cameraX4;
		int dy = dragY - cameraY2;

		offsetX3 = 0;
		offsetX4 = 0;
		// Distance times 1000 over speed; speed must be nonzero. Example: dx 120 and speed 400
		// give 300.
		velocityX2 = (short) (dx * 1000 / speed);
		velocityY = (short) (dy * 1000 / speed);

		setFlag(128);
		setFlag(256);
	}

    private static byte modeCode;

    private static void updateCamera(long elapsed) {
        int focusX, focusY, targetX, targetY;

        // Camera Mode Logic
        if (hasFlag(64)) {
        	if(isState((byte) 0)) {
                if(hasFlag(128)) {
                	// Pan mode moves the camera toward dragX/dragY at velocityX2/velocityY units
                	// per second. offsetX4 and offsetX3 keep the milliseconds not yet turned into
                	// whole units, so slow pans still advance. For example, at velocity 50 and 30
                	// ms the camera moves 1 unit, and 10 ms carry over to the next call.
                	long addedTime = elapsed;
        			short dx = velocityX2;
        			short dy = velocityY;
        			offsetX4 = (short) (offsetX4 + addedTime);
        			offsetX3 = (short) (offsetX3 + addedTime);
        			int deltax = dx * offsetX4 / 1000;
        			int deltay = dy * offsetX3 / 1000;
        			offsetX4 = dx != 0 ? (short) (offsetX4 - (short) (deltax * 1000 / dx)) : 0;
        			offsetX3 = dy != 0 ? (short) (offsetX3 - (short) (deltay * 1000 / dy)) : 0;
        			cameraX4 += deltax;
        			cameraY2 += deltay;
        			int test1, test2;
        			// An axis counts as arrived once it reaches or passes its target, or when its
        			// velocity is zero. The camera snaps to the drag point only when both axes
        			// have arrived.
        			if (velocityX2 < 0) {
        				if (dragX < cameraX4) {
        					test1 = 0;
        				} else {
        					test1 = 1;
        				}
        			} else {
        				if (velocityX2 <= 0 || dragX <= cameraX4) {
        					test1 = 1;
        				} else {
        					test1 = 0;
        				}
        			}
        			if (velocityY < 0) {
        				if (dragY < cameraY2) {
        					test2 = 0;
        				} else {
        					test2 = 1;
        				}
        			} else {
        				if (velocityY <= 0 || dragY <= cameraY2) {
        					test2 = 1;
        				} else {
        					test2 = 0;
        				}
        			}
        			if (test1 == 1 && test2 == 1) {
        				cameraX4 = dragX;
        				cameraY2 = dragY;
        				if (hasFlag(256)) {
        					postEvent((short) 2408, 0, null);
        					clearFlag(256);
        				}
        				clearFlag(128);
        			}
        		}
            }
        	else {
        		if (!isState((byte) 0) && activeSprite2 != null) {
            		if (isState((byte) 1)) {
            			// local copy so the snap below does not affect the shake and scroll updates
            			long blend = elapsed;
            			int animNum = activeSprite2.getState();
            			if (!isGameOver() && animNum != 10 && animNum != 9 && animNum != 11) {
            				if (animNum == 24) {
                                focusX = itemWidth / 2;
                                focusY = itemHeight / 2;
                                blend = 300;
                            } else {
                                if (animNum == 22) {
                                    focusX = itemWidth / 2;
                                    focusY = itemHeight / 2;
                                } else {
                                    focusX = animNum != 25 && animNum != 21
                                            ? (activeSprite2.facingLeft() ? centerX2 : itemWidth - centerX2)
                                            : itemWidth / 2;
                                    focusY = bottomY;
                                }
                            }
            				
            			} else {
                            focusX = itemWidth / 2;
                            focusY = (itemHeight + activeSprite2.getBoundsHeight()) / 2;
                        } 
            			// blinkTicks holds last call's animation, with -1 meaning none. The anchor
            			// is taken from the new focus only when there is no previous animation, on
            			// animation 24, or once the animation has stayed the same for two calls.
            			// On the first call after a change the old anchor is still used.
            			if (blinkTicks == -1 || animNum == 24 || animNum == blinkTicks) {
            				anchorX = focusX;
            				anchorY = focusY;
            			}
            			blinkTicks = animNum;
            			prevCameraX = cameraX4;
            			prevCameraY = cameraY2;
            			targetX = (short) (activeSprite2.posX - anchorX);
            			targetY = (short) (activeSprite2.posY - anchorY);
            			// While animation 3 or 4 puts the sprite above groundY, the camera keeps
            			// the ground line fixed instead of following upward.
            			if ((animNum == 3 || animNum == 4) && activeSprite2.posY < groundY) {
            				targetY = (short) (groundY - anchorY);
            			}
            			if (blend >= 300) {
            				cameraX4 = (short) targetX;
            				cameraY2 = (short) targetY;
            			} else {
            				// Linear blend over 300 ms. For example, with blend 100, target 90 and
            				// previous 0, the result is (100*90 + 200*0)/300 = 30.
            				cameraX4 = (short) ((blend * targetX + (300 - blend) * prevCameraX) / 300);
            				cameraY2 = (short) ((blend * targetY + (300 - blend) * prevCameraY) / 300);
            			}
            		
            			// These clamps keep the sprite's bottom and top within marginBottom of the
            			// view edges. The top check runs last, so it wins when both cannot hold.
            			targetY = (short) (activeSprite2.getBottom() - itemHeight + marginBottom);
            			if (targetY > cameraY2) {
            				cameraY2 = (short) targetY;
            			}
            			targetY = (short) (activeSprite2.getTop() - marginBottom);
            			if (targetY < cameraY2) {
            				cameraY2 = (short) targetY;
            			} 
            			
            		} else {
            			if(isState((byte) 2)) {
            				prevCameraX = cameraX4;
                			prevCameraY = cameraY2;
                			targetX = (short) (activeSprite2.getCenterX() - (itemWidth >> 1));
                			targetY = (short) (activeSprite2.getCenterY() - (itemHeight >> 1));
                			if (elapsed >= 300) {
                				cameraX4 = (short) targetX;
                				cameraY2 = (short) targetY;
                			} else {
                				cameraX4 = (short) ((targetX * elapsed + (300 - elapsed) * prevCameraX) / 300);
                				cameraY2 = (short) ((targetY * elapsed + (300 - elapsed) * prevCameraY) / 300);
                			}
                		} else if(isState((byte) 3)) {
                			prevCameraX = cameraX4;
                			prevCameraY = cameraY2;
                			targetX = (short) (activeSprite2.getCenterX() - (itemWidth >> 1));
                			targetY = (short) (controller.posY - bottomY);
                			// This step ignores elapsed time and moves three quarters of the way
                			// each call. For example, from 0 toward 100 the camera goes to 75.
                			cameraX4  = (short) ((prevCameraX + (targetX * 3)) >> 2);
                			cameraY2 = (short) ((prevCameraY + (targetY * 3)) >> 2);
                		}
            		}
            	}
        	}

            if (hasFlag(32) && !transitioning) {
                // Shake amplitude is random up to startX/startY. hideFlags accumulates time and
                // acts as the phase, and the cosine product is divided by 4096.
                int scaleX = randomRange(0, startX);
                int scaleY = randomRange(0, startY);
                randomRange(0, startY);
                hideFlags += elapsed;
                int effectAnimation = randomRange(-8, 8);
                cameraX4 += (scaleX * cosOf((hideFlags * effectAnimation >> 3) << 2)) >> 12;
                cameraY2 += (scaleY * cosOf((hideFlags * effectAnimation >> 3) << 2)) >> 12;
            }

            if (hasFlag(1)) {
                int maxOffsetX, maxOffsetY;
                maxOffsetX = Sprite.originX - itemWidth;
                maxOffsetY = Sprite.originY - itemHeight;
                // The camera is clamped to [minX, Sprite.originX - itemWidth], and likewise
                // vertically. The low bound is checked first.
                if ((cameraX4 < minX) || (cameraX4 > maxOffsetX)) {
            		if (cameraX4 < minX) {
            			cameraX4 = minX;
            		} else if (cameraX4 > maxOffsetX) {
            			cameraX4 = (short) maxOffsetX;
            		}
                }
                if ((cameraY2 < minY2) || (cameraY2 > maxOffsetY)) {
                	if (cameraY2 < minY2) {
                		cameraY2 = minY2;
                	} else if (cameraY2 > maxOffsetY) {
                		cameraY2 = (short) maxOffsetY;
                	}
                }
                // The negated camera offset, relative to the play-area origin, becomes the scroll
                // target.
                setTarget(-cameraX4 + minX, -cameraY2 + minY2, 0);
                updateMove(elapsed);
            }

            applyOffset();
            updateDrawCoords();
        }

        // The view rectangle is published on every call, even when flag 64 leaves the camera
        // unchanged.
        Sprite.viewLeft = cameraX4;
        Sprite.viewTop = cameraY2;
        Sprite.viewRight = (short)(cameraX4 + itemWidth);
        Sprite.viewBottom = (short)(cameraY2 + itemHeight);

    }
    
    public static void followTarget() {
    	// Passing 300 ms makes both blends jump straight to their targets. State 3 still moves
    	// only three quarters of the way.
    	updateCamera(300);
    }
    
    public static void moveCamera(int x, int y) {
    	cameraX4 = (short) x;
    	cameraY2 = (short) y;
    }
    
    public static void resetState4() {
    	pendingSound = 0;
    	clearScreen = 0;
    	altMode = false;
    	altHidden = false;
    	hasSelection = false;
    	borderVisible = false;
    	frameCount = -1;
    	transitioning = false;
    	layoutDirty = false;
    	dirty4 = false;
    	for (int i = 0; i < itemSlots.length; i++) {
    		itemSlots[i] = 0;
    	}
    }
    
    /**
     * itemSlots holds records of 11 shorts per bar. They are 0 x, 1 y, 2 width, 3 height, 4-5
     * speed per second, 6-7 target size, 8-9 leftover milliseconds and 10 flags. The flags are 1
     * visible, 2 width animating and 4 height animating.
     */
    private static void setFlag(int index, int mask) {
    	itemSlots[index*11+10] |= mask;
    }
    
    private static void clearFlag(int index, int mask) {
    	itemSlots[index*11+10] &= ~mask;
    }
    
    private static boolean hasFlag(int index, int mask) {
    	if ((itemSlots[index*11+10] & mask) > 0) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isItemActive(int index) {
    	return hasFlag(index, 1);
    }
    
    private static void initSprite(int index, int x, int y, int width, int height, int endX, int endY, long speed) {
    	short targetW = (short) endX;
    	short targetH = (short) (endY - y);
    	if (width < 0) {
    		x = width;
    	}
    	if (height < 0) {
    		y += height;
    	}
    	int absWidth = abs(width);
    	int absHeight = abs(height);
    	itemSlots[index*11  ] = (short) x;
    	itemSlots[index*11+1] = (short) y;
    	itemSlots[index*11+2] = (short) absWidth;
    	itemSlots[index*11+3] = (short) absHeight;
    	itemSlots[index*11+6] = (short) abs(targetW);
    	itemSlots[index*11+7] = (short) abs(targetH);
    	itemSlots[index*11+8] = itemSlots[9] = 0;
    	short deltaW = (short) (targetW - width);
    	short deltaH = (short) (targetH - height);
    	// Speed is the size change spread over speed milliseconds. For example, 75 units over 500
    	// ms gives 150 per second.
    	itemSlots[index*11+4] = (short) (deltaW * 1000 / speed);
    	itemSlots[index*11+5] = (short) (deltaH * 1000 / speed);
    	setFlag(index, 2);
    	setFlag(index, 4);
    }
    
    private static void paintSprites(Graphics graphics) {
    	for (int i = 0; i < 2; i++) {
    		if (hasFlag(i, 1)) {
    			graphics.setColor(0, 0, 0);
        		fillRect(graphics, itemSlots[i*11], itemSlots[i*11+1], itemSlots[i*11+2], itemSlots[i*11+3]);
    		}
    	}
    	if(altMode) {
    		// The text box sits inside the 75-high bottom bar: 10 in, 65 high, with 10 margin on
    		// each side. A true return marks the page as finished, and updateMenuTimer then raises
    		// event 112.
    		altHidden = drawWrappedPage(graphics, frameCount, 10, viewHeight - 75, viewWidth - 20, 65, clearScreen, 3);
    	}	
    }
    
    public static void beginMode(int mode) {
    	resetState4();
    	showBorders();
    	setMode(mode);
    	transitioning = true;
    }
    
    private static void setMode(int mode) {
    	frameCount = mode;
    	hasSelection = true;
    	clearScreen = 0;
    	// Scroll step per tick is the number of text lines that fit in the 65-high box. For
    	// example, lineHeight 13 gives 5. lineHeight must be non-zero, and above 65 the step is 0.
    	itemSpeed = (byte) (65 / lineHeight);
    	loadStateTable((byte) 4);
    }
    
    private static void showBorders() {
    	// The top bar grows from 0 to 75 high. The bottom bar starts at viewHeight and grows to a
    	// height of -75, so it extends upward by 75.
    	initSprite(0, 0, 0, viewWidth, 0, viewWidth, 75, 500);
    	setFlag(0, 1);
    	initSprite(1, 0, viewHeight, viewWidth, 0, viewWidth, (viewHeight-75), 500);
    	setFlag(1, 1);
    	layoutDirty = true;
    }
    
    private static void updateMenuTimer() {
    	if (altMode) {
    		if (!altHidden) {
    			clearScreen += itemSpeed;
    		} else {
    			postEvent((short) 112, 0, null);
    		}
    	}
    }
    
    public static void hideBorders() {
    	// This reverses showBorders. Both bars shrink back to 0 over 500 ms.
    	initSprite(0, 0, 0, viewWidth, 75, viewWidth, 0, 500);
    	initSprite(1, 0, viewHeight, viewWidth, -75, viewWidth, viewHeight, 500);
    	borderVisible = true;
    }
    
    private static void finishHide() {
    	if (altMode) {
			altMode = false;
			dirty4 = false;
			// A message opened through beginMode slides its bars away. One opened without the
			// transition only drops the selection.
			if(transitioning) {
				hideBorders();
			} else {
				hasSelection = false;
			}
			transitioning = false;
		}
    }
    
    public static boolean isTransitioning() {
    	return transitioning;
    }
    
    private static void updateSprites(long elapsed) {
    	boolean idle = true;
    	// Only the two bar records, 0 and 1, are animated and drawn.
    	for (int i = 0; i < 2; i++) {
    		if (hasFlag(i, 2) || hasFlag(i, 4)) {
    			short vx = itemSlots[i*11+4];
    			short vy = itemSlots[i*11+5];
    			itemSlots[i*11+8] += elapsed;
    			itemSlots[i*11+9] += elapsed;
    			int deltax = vx * itemSlots[i*11+8] / 1000;
    			int deltay = vy * itemSlots[i*11+9] / 1000;
    			itemSlots[i*11+8] = vx != 0 ? (short) (itemSlots[i*11+8] - (short) (deltax * 1000 / vx)) : 0;
    			itemSlots[i*11+9] = vy != 0 ? (short) (itemSlots[i*11+9] - (short) (deltay * 1000 / vy)) : 0;
    			boolean xok = itemSlots[i*11+2] <= itemSlots[i*11+6];
    			boolean yok = itemSlots[i*11+3] <= itemSlots[i*11+7];
    			if (xok) {
    				if (hasFlag(i, 2)) {
    					itemSlots[i*11+2] += abs(deltax);
    					if (itemSlots[i*11+2] >= itemSlots[i*11+6]){
    						if (deltax < 0) {
        						itemSlots[i*11  ] += deltax + (itemSlots[i*11+2] - itemSlots[i*11+6]);
        					}
    						itemSlots[i*11+2] = itemSlots[i*11+6];
        					clearFlag(i, 2);
    					} else if (deltax < 0) {
    						itemSlots[i*11  ] += deltax;
    					}	
    				}
    			} else {
    				if (hasFlag(i, 2)) {
    					itemSlots[i*11+2] -= abs(deltax);
    					if (itemSlots[i*11+2] <= itemSlots[i*11+6]){
    						if (deltax < 0) {
    							itemSlots[i*11  ] += deltax - (itemSlots[i*11+2] - itemSlots[i*11+6]);
        					}
    						itemSlots[i*11+2] = itemSlots[i*11+6];
    						clearFlag(i, 2);
    					} else if (deltax > 0) {
    						itemSlots[i*11  ] += deltax;
    					}	
    				}
    			}
    			if (yok) {
    				if (hasFlag(i, 4)) {
    					itemSlots[i*11+3] += abs(deltay);
    					if (itemSlots[i*11+3] >= itemSlots[i*11+7]){
    						if (deltay < 0) {
        						itemSlots[i*11+1] += deltay + (itemSlots[i*11+3] - itemSlots[i*11+7]);
        					}
    						itemSlots[i*11+3] = itemSlots[i*11+7];
    						clearFlag(i, 4);
    					} else if (deltay < 0) {
    						itemSlots[i*11+1] += deltay;
    					}	
    				}
    			} else {
    				if (hasFlag(i, 4)) {
    					itemSlots[i*11+3] -= abs(deltay);
    					if (itemSlots[i*11+3] <= itemSlots[i*11+7]){
    						if (deltay < 0) {
        						itemSlots[i*11+1] += deltay - (itemSlots[i*11+3] - itemSlots[i*11+7]);
        					}
    						itemSlots[i*11+3] = itemSlots[i*11+7];
    						clearFlag(i, 4);
    					} else if (deltay > 0) {
    						itemSlots[i*11+1] += deltay;
    					}	
    				}
    			}
    			idle = false;
    		}
    	}
    	// While the bars move, the play area is recomputed between the top bar height (record 0)
    	// and the bottom bar height (record 1, slot 14).
    	if (layoutDirty && !idle) {
    		minX = 0;
    		minY2 = itemSlots[3];
    		itemWidth = (short) viewWidth;
    		itemHeight = (short) (viewHeight - itemSlots[3] - itemSlots[14]);
    		updateCenter();
    	}
    	// Text mode starts only after both bars have stopped and a selection is pending.
    	altMode = hasSelection && idle;
    	// Once the hide animation finishes, all bar state is cleared and normal play resumes. Flag
    	// 8192 is set again here after queueMessage cleared it.
    	if (borderVisible && idle) {
    		if (pendingSound != 0) {
    			// Prompt 45 is skipped only when GameScreen is moving up and its lastState equals
    			// the recorded pendingSound.
    			if ((!GameScreen.isMovingUp() || GameScreen.lastState != pendingSound)) {
    				GameScreen.showPrompt((short) 45, (short) 0, 10, null);
    			}
    			pendingSound = 0;
    		}
    		clearFlag(0, 1);
    		clearFlag(1, 1);
    		resetState4();
    		initBounds();
    		if(hasBoss()) {
    			if(controller.getState() == 0 || controller.getState() == 1 ) {
    				musicTrack = 3;
    			} else {
    				controller.restoreState();
    			}
    		} else {
    			musicTrack = 1;
    		}
    		layoutDirty = false;
    		if(gameState != 9) reloadAnim();
    		setFlags(8192);
    	}
    }
    
    public static boolean isState2(int i1) {
		// Returns true only when none of the given bits have been raised yet.
		return (bonusLimit & i1) == 0;
	}
    
    public static void applyEvent(int event) {
    	queueMessage(event);
    }
    
    public static void raiseEvent(int flag) { // raise an event flag once and queue its message
    	// Each flag queues its message once. Later raises are ignored until bonusLimit is cleared
    	// elsewhere. applyEvent queues without this check.
    	hintShown = isState2(flag);
    	if(isState2(flag)) {
    		bonusLimit |= flag;
    		queueMessage(flag);
    	}
    }
    
    private static void queueMessage(int flag) {
    	int messageId;
    	switch(flag) {
    		case 16777216:  
    			messageId = 143;
    			break;
    		case 67108864:
    			messageId = 130;
    			break;
    		case 1:  
    			messageId = 113;
    			break;
    		case 2048:  
    			messageId = 131;
    			break;
    		case 4096:  
    			messageId = 132;
    			break;
    		case 8192:  
    			messageId = 133;
    			break;
    		case 512:  
    			messageId = 116;
    			break;
    		case 64:  
    			messageId = 124;
    			break;
    		case 1024:  
    			messageId = 136;
    			break;
    		case 32768:  
    			messageId = 129;
    			break;
    		case 8:  
    			messageId = 107;
    			break;
    		case 131072:  
    			messageId = 127;
    			break;
    		case 65536:  
    			messageId = 108;
    			break;
    		case 2:  
    			messageId = 114;
    			break;
    		case 32:  
    			messageId = 123;
    			break;
    		case 16:  
    			messageId = 122;
    			break;
    		case 16384:  
    			messageId = 128;
    			break;
    		case 256:  
    			messageId = 120;
    			break;
    		case 128:  
    			messageId = 119;
    			break;
    		case 4:  
    			messageId = 115;
    			break;
    		case 1048576:
    		case 524288:  
    		case 262144:
    			messageId = 125;
    			break;
    		case 33554432:  
    			messageId = 137;
    			break;
    		case 2097152:
    		case 4194304:
    		case 8388608:
    			if (flag == 2097152) {
    				pendingSound = 1;
    			} else if (flag == 4194304) {
    				pendingSound = 2;
    			} else {
    				pendingSound = 3;
    			}
    			messageId = 126;
    			break;
    		// Unknown flags change nothing. No mode is started and no flags are touched.
    		default:
    			return;
    	}
    	// If a message is already showing and the bars are not hiding, the text is swapped in
    	// place. Otherwise everything is reset and the bars slide in again.
    	if(altMode && !borderVisible) {
    		setMode(messageId);
    	} else {
    		beginMode(messageId);
    	}
    	dirty4 = true;
    	clearFlags(8192);
    }

    private static long lastFrameTime;
    private static int frameCounter;
    private static Image splashImage;
    private static String[] menuItems;
    private static int menuIndex;
    private static int mapHeaderValue;
    private static int viewX;
    private static int viewY;
    private static short[][] tileFrames;
    private static short[][] tileAnimations;
    private static short[][] tileFlags;
    private static int targetX;
    private static int targetY;
    private static int shakeTimer;
    private static short[] effectData;
    private static byte[] zoneFlags;
    private static Image foregroundImage;
    private static int backgroundWidth;
    private static int backgroundHeight;
    private static Image parallaxImage;
    private static Image overlayImage;
    private static Image skyImage;
    private static Image cloudImage;
    private static Image frameImage;
    private static short parallaxOffset;
    private static Sprite ambientSprite;
    public static short[] savedValues;
    public static byte[] tilesetIndex;
    private static int score;
    private static short mapColumns;
    private static short mapRows;
    private static short areasAcross;
    private static short areasDown;
    private static short areaWidth;
    private static short areaHeight;
    private static int areaOriginX;
    private static int areaOriginY;
    public static byte weapon;
    private static byte checkpoint;
    private static short collectedCount;
    private static int bonusPoints;
    private static short skippedObjectCount;
    public static boolean decorationsEnabled;
    public static byte currentZone;
    private static boolean storeZoneFlags;
    private static byte progressStage;
    private static MapZone zoneList;
    private static int bulletCount;
    private static short[] bulletData;
    private static short[] particleData;
    private static int iconCount;
    private static Image[] icons;
    private static int[] iconPositions;
    private static Sprite2 targetSprite;
    private static Sprite2 pointerSprite;
    private static Sprite2 cursorSprite;
    private static short decorationExtraCount;

    // Skips a block of entries: each is 4 bytes plus a byte count of shorts.
    private static void skipEntries(DataInputStream stream) {
        try {
            // Any read error ends the skip silently and leaves the stream wherever it stopped.
            int count = stream.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                stream.skipBytes(4);
                // Each entry's byte holds a count of shorts, so a count of 3 skips 6 more bytes
                // after the fixed 4.
                stream.skipBytes((short) stream.readByte() << 1);
            }
            return;
        } catch (IOException e) {
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Reads the part of the tile layer that lies inside the given area; format 0 stores bytes, else shorts.
    private static void readTileLayer(DataInputStream stream, int format, short startColumn, short startRow,
            short width, short height) {
        try {
            short columns = (short) stream.readUnsignedByte();
            short rows = (short) stream.readUnsignedByte();
            mapWidth = width;
            mapHeight = height;
            mapHeaderValue = 0;
            for (int i = 0; i < 3; i++) {
                // This is a 3-byte little-endian value, so the bytes 0x01, 0x02, 0x03 give
                // 0x030201.
                mapHeaderValue += (stream.readByte() & 0xff) << i * 8;
            }
            // Multiplication binds before the shift, so this is (mapHeight * mapWidth) * 2, or two
            // shorts per cell.
            frameIndex = new short[mapHeight * mapWidth << 1];
            // Tiles are stored column by column, each column holding all `rows` entries, so whole
            // columns left of the area are skipped first. Entries are 1 byte in format 0 and 2
            // bytes otherwise.
            stream.skipBytes(rows * startColumn * (format == 0 ? 1 : 2));
            for (int column = 0; column < mapWidth; column++) {
                stream.skipBytes(startRow * (format == 0 ? 1 : 2));
                for (int row = 0; row < mapHeight; row++) {
                    // The file lists each column from its first row, but the layer is filled
                    // bottom-up, so file row 0 lands in the last layer row. Each cell takes two
                    // shorts and only the even one is written. With mapWidth 10 and mapHeight 8,
                    // row 0 of column 3 goes to 20*7 + 6 = 146.
                    int index = (mapWidth << 1) * (mapHeight - row - 1) + column * 2;
                    int value;
                    if (format == 0) {
                        value = stream.readUnsignedByte();
                    } else {
                        value = stream.readUnsignedShort();
                    }
                    frameIndex[index] = (short) value;
                }
                // This skips the rest of the column below the area so the next column starts
                // aligned.
                stream.skipBytes((rows - startRow - height) * (format == 0 ? 1 : 2));
            }
            // The columns right of the area are skipped so the stream ends at the object block
            // that readObjects reads next.
            stream.skipBytes(rows * (columns - startColumn - width) * (format == 0 ? 1 : 2));
            return;
        } catch (IOException e) {
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Reads the map objects and creates those that lie inside the given area.
    private static void readObjects(DataInputStream stream, short startX, short startY, short width, short height) {
        try {
            int count = stream.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                short key = stream.readShort();
                short x = (short) stream.readUnsignedByte();
                short y = (short) stream.readUnsignedByte();
                short paramCount = (short) stream.readByte();
                // Both bounds are inclusive, so objects on the column startX + width and the row
                // startY + height are also taken.
                if (x >= startX && x <= startX + width && y >= startY && y <= startY + height) {
                    short[] params = new short[paramCount];
                    for (int j = 0; j < paramCount; j++) {
                        params[j] = stream.readShort();
                    }
                    // The high byte of the key is the object type and the low byte is the id
                    // within that type.
                    int type = key >> 8 & 0xff;
                    int id = key & 0xff;
                    switch (type) {
                        case 4:
                            {
                                short zoneId = params[5];
                                // Speeds are kept scaled by 1000, so a parameter of 2 becomes
                                // 2000.
                                int speedX = params[2] * 1000;
                                int speedY = params[3] * 1000;
                                short extra = params[4];
                                MapZone zone = new MapZone(zoneId, 3, (short) gridToScreenX(x), (short) gridToScreenY(y),
                                        (short) gridToScreenX(params[0]), (short) gridToScreenY(params[1]), speedX, speedY, extra);
                                // Zones are pushed onto the front of the list, so the list runs in
                                // reverse file order.
                                zone.next = zoneList;
                                zoneList = zone;
                                break;
                            }
                        case 5:
                            {
                                short zoneId = params[2];
                                MapZone zone = new MapZone(zoneId, 0, (short) gridToScreenX(x), (short) gridToScreenY(y),
                                        (short) gridToScreenX(params[0]), (short) gridToScreenY(params[1]), 0, 0, 0);
                                zone.next = zoneList;
                                zoneList = zone;
                                break;
                            }
                        case 6:
                            {
                                short zoneId = params[2];
                                // The kind comes from the type's definition, not from the placed
                                // object's own parameters.
                                short kind = getObjectParams(type, id)[0];
                                int zoneType = 1;
                                MapZone zone;
                                switch (kind) {
                                    // Kind 0 falls through into case 1 and builds the same zone
                                    // with type 2 instead of 1.
                                    case 0:
                                        zoneType = 2;
                                    case 1:
                                        {
                                            zone = new MapZone(zoneId, zoneType, (short) gridToScreenX(x), (short) gridToScreenY(y),
                                                    (short) gridToScreenX(params[0]), (short) gridToScreenY(params[1]), 0, 0, 0);
                                            zone.next = zoneList;
                                            break;
                                        }
                                    case 4:
                                        {
                                            zone = new MapZone(zoneId, 4, (short) gridToScreenX(x), (short) gridToScreenY(y),
                                                    (short) gridToScreenX(params[0]), (short) gridToScreenY(params[1]), 0, 0, 0);
                                            zone.next = zoneList;
                                            break;
                                        }
                                    case 5:
                                        {
                                            Sprite entity;
                                            (entity = new Crawler()).loadGraphics(type, id, 0, false);
                                            addSprite(entity, entity.queryTile(type, id, x, y, params));
                                            // `continue` skips the `zoneList = zone` below, since
                                            // no zone was built for an entity.
                                            continue;
                                        }
                                    case 6:
                                        {
                                            Sprite entity;
                                            (entity = new Flyer()).loadGraphics(type, id, 0, false);
                                            addSprite(entity, entity.queryTile(type, id, x, y, params));
                                            continue;
                                        }
                                    case 7:
                                        {
                                            Platform platform;
                                            (platform = new Platform()).loadGraphics(type, id, 0, false);
                                            platform.mode = 1;
                                            addSprite(platform, platform.queryTile(type, id, x, y, params));
                                            continue;
                                        }
                                    case 8:
                                        {
                                            Platform platform;
                                            (platform = new Platform()).loadGraphics(type, id, 0, false);
                                            platform.mode = 2;
                                            addSprite(platform, platform.queryTile(type, id, x, y, params));
                                            continue;
                                        }
                                    case 9:
                                        {
                                            zone = new MapZone(zoneId, 5, (short) gridToScreenX(x), (short) gridToScreenY(y),
                                                    (short) gridToScreenX(params[0]), (short) gridToScreenY(params[1]), 0, 0, 0);
                                            zone.next = zoneList;
                                            break;
                                        }
                                    case 10:
                                        {
                                            // Order the corners so the zone spans from left/top to right/bottom
                                            short left = x;
                                            short top = y;
                                            short right = params[0];
                                            short bottom = params[1];
                                            if (left > right) {
                                                right = x;
                                                left = params[0];
                                            }
                                            // After this, top holds the larger tile y and bottom
                                            // the smaller one, while left and right end up in
                                            // ascending order.
                                            if (top < bottom) {
                                                bottom = y;
                                                top = params[1];
                                            }
                                            zone = new MapZone(zoneId, 6, (short) gridToScreenX(left), (short) gridToScreenY(top),
                                                    (short) gridToScreenX(right), (short) gridToScreenY(bottom), 0, 0, 0);
                                            zone.next = zoneList;
                                            break;
                                        }
                                    default:
                                        // Unknown kinds create nothing and leave the zone list
                                        // unchanged.
                                        continue;
                                }
                                zoneList = zone;
                                break;
                            }
                        case 10:
                            break;
                        case 13:
                            {
                                if (cellMarks == null) {
                                    // The grid is allocated lazily at the first object of this
                                    // type, using the area size then in effect.
                                    cellMarks = new boolean[mapWidth * mapHeight];
                                }
                                short kind;
                                if ((kind = params[0]) == 7) {
                                    // The y is flipped with an extra offset of 2, so with
                                    // mapHeight 8 and y 0 the cell is in row 6.
                                    cellMarks[x + mapWidth * (mapHeight - y - 2)] = true;
                                    break;
                                }
                                if (flagIndex != -1 && (kind == 0 || kind == 8)) {
                                    // Kind 0 maps to flag 1 or 2 depending on params[1], and kind
                                    // 8 maps to flag 4.
                                    int flag = kind == 0 ? params[1] == 0 ? 1 : 2 : 4;
                                    // When flags are stored, the object is recorded and spawned.
                                    // Otherwise it spawns only if its flag was recorded earlier
                                    // for this map node, and is counted as skipped if not.
                                    if (flagsEnabled) {
                                        keyLatches[flagIndex] |= flag;
                                    } else if ((keyLatches[flagIndex] & flag) == 0) {
                                        skippedObjectCount++;
                                        break;
                                    }
                                }
                                spawnObject(type, id, x, y, params);
                                break;
                            }
                        case 14:
                            if (decorationsEnabled) {
                                if (decorationSprites == null) {
                                    decorationSprites = null;
                                    // There are room for 500 decorations, with two position ints
                                    // and three parameter bytes each.
                                    decorationSprites = new Sprite2[500];
                                    decorationPositions = null;
                                    decorationPositions = new int[1000];
                                    decorationParams = null;
                                    decorationParams = new byte[1500];
                                    decorationExtra = null;
                                    decorationExtra = new int[500];
                                    decorationExtraCount = 0;
                                    decorationCount = 0;
                                }
                                int spriteIndex = SpriteObject.blockOffsets[type] + id;
                                byte groupId = SpriteObject.blockData[spriteIndex][0];
                                short[] objectParams = getObjectParams(type, id);
                                int animationIndex = SpriteObject.blockOffsets[type] + id;
                                short animation = 0;
                                if (SpriteObject.blockShorts[animationIndex] != null) {
                                    // The decoration uses the last entry of its animation list, or
                                    // animation 0 when the list is null.
                                    animation = SpriteObject.blockShorts[animationIndex][SpriteObject.blockShorts[animationIndex].length - 1];
                                }
                                boolean reused = false;
                                boolean randomPhase = objectParams[1] != 0;
                                // Share an existing sprite with the same animation unless it starts at a random phase
                                for (short j = 0; !randomPhase && j < decorationCount; j++) {
                                    if (decorationSprites[j].spriteIndex == groupId && decorationSprites[j].getAnimation() == animation) {
                                        decorationSprites[decorationCount] = decorationSprites[j];
                                        reused = true;
                                        break;
                                    }
                                }
                                if (!reused) {
                                    Sprite2 sprite = SpriteObject.buildSprite(type, id, 0, -1L, -1);
                                    if (SpriteObject.blockShorts != null && SpriteObject.blockShorts[animationIndex] != null) {
                                        sprite.setAnimation(SpriteObject.blockShorts[animationIndex][SpriteObject.blockShorts[animationIndex].length - 1]);
                                    }
                                    if (sprite.getFrameCount() > 1) {
                                        sprite.startLoop();
                                        if (randomPhase) {
                                            // The start time is a random tenth of the animation
                                            // length, so k = 4 starts 40% of the way through.
                                            sprite.advance(randomRange(0, 10) * sprite.getDuration() / 10L, false);
                                        }
                                    } else {
                                        sprite.pause();
                                    }
                                    decorationSprites[decorationCount] = sprite;
                                }
                                decorationPositions[2 * decorationCount] = gridToScreenX(x);
                                // Decorations are drawn 12 pixels below the tile's pixel y.
                                decorationPositions[2 * decorationCount + 1] = gridToScreenY(y) + 12;
                                decorationParams[3 * decorationCount] = (byte) params[1];
                                decorationParams[3 * decorationCount + 1] = (byte) params[0];
                                decorationParams[3 * decorationCount + 2] = (byte) objectParams[1];
                                // The count is never negative before the increment, so this state
                                // bit is set by every decoration added.
                                if (++decorationCount > 0) {
                                    setFlags(4096);
                                }
                            }
                            break;
                        default:
                            spawnObject(type, id, x, y, params);
                            break;
                    }
                } else {
                    // Objects outside the area still have their parameters skipped so the next
                    // object header is read from the right offset.
                    stream.skipBytes(paramCount << 1);
                }
            }
            // Reached only if every record was read. An exception leaves pendingCount unchanged.
            Mine.pendingCount = Mine.spawnCount;
            return;
        } catch (IOException e) {
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static void loadLevel(int level, int unused) {
        currentLevel = (byte) level;
        int levelNumber = level;
        // For level 3 this opens "Maps_LvlDatas_nb_3".
        String levelName = "Maps_LvlDatas_nb_" + levelNumber + "";
        try {
            DataInputStream stream = openResource(levelName);
            byte format = stream.readByte();
            try {
                mapColumns = (short) stream.readUnsignedByte();
                mapRows = (short) stream.readUnsignedByte();
                // The first pass only needs the size and the header, so it skips the tile data and
                // the 3 bytes that readTileLayer reads as the header value.
                stream.skipBytes(mapColumns * mapRows * (format == 0 ? 1 : 2) + 3);
            } catch (IOException e) {
            } catch (Exception e) {
            }
            skipEntries(stream);
            // A count byte comes first, then that many shorts. Entries 0 to 4 are used below, so
            // the header needs at least five.
            short[] header = new short[stream.readUnsignedByte()];
            for (int i = 0; i < header.length; i++) {
                header[i] = stream.readShort();
            }
            levelHeader = header;
            areasAcross = levelHeader[3];
            areasDown = levelHeader[4];
            // Both area counts are clamped to at least 1 so the divisions below cannot divide by
            // zero.
            areasAcross = areasAcross < 1 ? (short) 1 : areasAcross;
            areasDown = areasDown < 1 ? (short) 1 : areasDown;
            // Integer division drops leftover columns, so 100 columns over 3 areas gives areas 33
            // columns wide.
            areaWidth = (short) (mapColumns / areasAcross);
            areaHeight = (short) (mapRows / areasDown);
            stream.close();
            // The first stream is closed before the object table and tileset load, so its buffers
            // can be collected first.
            System.gc();
            loadTextureData();
            // Entries are stored back unchanged
            for (int i = 0; i < textureInfo.length; i++) {
                textureInfo[i][1] = textureInfo[i][1];
                textureInfo[i][2] = textureInfo[i][2];
            }
            DataInputStream tilesetStream = openResource("Maps_Tileset_nb_" + levelNumber + "");
            // This brush file name has no level number, so all levels share it.
            DataInputStream brushStream = openResource("Maps_Brushes_Tileset_nb_");
            byte theme = (byte) levelHeader[1];
            byte variant = (byte) levelHeader[2];
            // There are two variants per theme. An entry of -1 means no tileset and is passed on
            // as a null array.
            byte tileset = tilesetIndex[variant + theme * 2];
            byte[] tilesets = new byte[1];
            if (tileset == -1) {
                tilesets = null;
            } else {
                tilesets[0] = tileset;
            }
            loadTileset(tilesetStream, brushStream, tilesets);
            tilesetStream.close();
            brushStream.close();
            System.gc();
        } catch (IOException e) {
            e.getMessage();
        } catch (Exception e) {
            e.getMessage();
        }
        loadBrushes("Maps_Brushes_Datas_nb_");
        byte levelKind = (byte) levelHeader[0];
        byte theme = (byte) levelHeader[1];
        byte variant = (byte) levelHeader[2];
        int environment = 0;
        switch (theme) {
            case 0:
                // Theme 0 gives environment 5 or 1 when levelKind is 1, and 0 or 1 otherwise,
                // depending on whether variant is 0.
                environment = levelKind == 1 ? variant == 0 ? 5 : 1 : variant == 0 ? 0 : 1;
                break;
            case 1:
                environment = levelKind == 1 ? 7 : 2;
                break;
            case 2:
                environment = levelKind == 1 ? 6 : 3;
                break;
            case 3:
                environment = variant == 0 ? 4 : 1;
                break;
            default:
                break;
        }
        setScene((byte) environment);
        // The level starts in area 0
        short areaRow = (short) (0 / areasAcross);
        areaOriginX = (short) (0 % areasAcross) * areaWidth;
        areaOriginY = areaRow * areaHeight;
        short originX = (short) areaOriginX;
        short originY = (short) areaOriginY;
        short width = areaWidth;
        short height = areaHeight;
        String areaName = "Maps_LvlDatas_nb_" + currentLevel + "";
        try {
            // The first stream was closed, so the file is opened again and read from its start.
            // The tile layer must be read before the objects because the stream is sequential.
            DataInputStream stream = openResource(areaName);
            byte format = stream.readByte();
            readTileLayer(stream, format, originX, originY, width, height);
            readObjects(stream, originX, originY, width, height);
            stream.close();
            System.gc();
            Sprite.setOrigin(width, height);
        } catch (IOException e) {
        } catch (Exception e) {
        }
        clearPendingTasks();
        (targetSprite = Sprite2.createSprite(4)).setAnimation(0);
        targetSprite.pause();
        (cursorSprite = Sprite2.createSprite(4)).setAnimation(0);
        cursorSprite.pause();
        (pointerSprite = Sprite2.createSprite(4)).setAnimation(0);
        pointerSprite.pause();
    }

    /**
     * The shots went back to their pool with the sprite lists; this clears the shared shot state a
     * boss may leave set (the origin filter and the pause), so the next level starts without it.
     */
    public static void releaseProjectiles() {
        Projectile2.disableFilter();
        Projectile2.resume();
    }

    private static void unloadLevel() {
        bulletCount = 0;
        bulletData = null;
        particleCount = 0;
        particleData = null;
        iconCount = 0;
        icons = null;
        iconPositions = null;
        controller = null;
        updateSprites();
        Sprite.releaseInactive();
        Sprite.clearHeads();
        reset();
        // Hero state is unloaded before the collection pass so its resources can be reclaimed.
        if (currentScene != null) {
            currentScene.clearLinks();
            currentScene.clearSortLinks();
        }
        System.gc();
        releaseProjectiles();
        if (decorationSprites != null) {
            for (int i = 0; i < decorationSprites.length; i++) {
                if (decorationSprites[i] != null) {
                    // Slots can hold the same Sprite object when decorations share one, so a
                    // sprite released through an earlier slot is not released a second time here.
                    if (!decorationSprites[i].isReleased()) {
                        decorationSprites[i].release();
                    }
                    decorationSprites[i] = null;
                }
            }
        }
        decorationSprites = null;
        decorationPositions = null;
        decorationParams = null;
        decorationCount = 0;
        mapHeight = 0;
        mapWidth = 0;
        mapHeaderValue = 0;
        tileImages = null;
        tileFlags = null;
        tileAnimations = null;
        tileFrames = null;
        frameIndex = null;
        initQueue();
        resetState4();
        parallaxImage = null;
        if (ambientSprite != null) {
            ambientSprite.release();
        }
        ambientSprite = null;
        backgroundImage = null;
        backgroundWidth = 0;
        backgroundHeight = 0;
        foregroundImage = null;
        overlayImage = null;
        hudImage = null;
        iconImage = null;
        frameImage = null;
        skyImage = null;
        cloudImage = null;
        parallaxOffset = 0;
        resetState3();
        // sprites itself must already be allocated here, since it is not checked for null.
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].release();
                sprites[i] = null;
            }
        }
        effectData = null;
        System.gc();
    }

    public static byte getProgressStage() {
        return progressStage;
    }

    // Counts the coins the hero picks up; resetState clears the count.
    public static void onCoinCollected() {
        collectedCount++;
    }

    private static void resetState() {
        for (int i = 0; i < 3; i++) {
            // -1 marks an empty slot in each of the three inventory arrays.
            firstSlots[i] = -1;
            enemyData[i] = -1;
            itemData[i] = -1;
        }
        score = 0;
        cameraMode = 0;
        collectedCount = 0;
        bgMode = 1;
        bonusFlag = 0;
        bonusPhase = 0;
        bonusLives = 0;
        bonusTimer = 0;
        bonusScore = 0;
        bonusPoints = 0;
        // The working values are taken from the saved ones just set, so a new game starts with 1
        // life, weapon 0 and item 0.
        weapon = bonusFlag;
        GameScreen.lives = bgMode;
        GameScreen.fireMode = bonusPhase;
        checkpoint = 1;
    }

	private static byte stageCode;

	public static int totalWidth;

	private static Sprite[] actorList;
	private static Sprite headActor;

	private static int eventCount;

	private static int lineCount;

	private static int effectCount;

	/**
	 * The write order is the saved record layout: the three slot arrays, five single bytes,
	 * bonusTimer in two bytes, then bonusScore. Changing the order changes the format. Any
	 * exception is swallowed, so a partial record can result.
	 */
	private static void writeGlobalState(ByteArrayOutputStream buffer2) {
		short val;
		try {
			for (int i = 0; i < firstSlots.length; i++)
				buffer2.write(firstSlots[i]);

			for (int i = 0; i < enemyData.length; i++)
				buffer2.write(enemyData[i]);

			for (int i = 0; i < itemData.length; i++)
				buffer2.write(itemData[i]);

			buffer2.write(cameraMode);
			buffer2.write(bonusFlag);
			buffer2.write(bgMode);
			buffer2.write(bonusPhase);
			buffer2.write(bonusLives);

			val = bonusTimer;
			// High byte first, masked so a negative short still splits cleanly: 0x1234 is written
			// as 0x12 then 0x34.
			buffer2.write((val >> 8) & 0xff);
			buffer2.write(val & 0xff);

			writeInt(buffer2, bonusScore);
		} catch (Exception e) {
		}
	}

	public static byte getPendingAction() {
		return pendingAction2;
	}

	/**
	 * For the slot named by levelHeader[1], action 2 becomes 3 if the stage matches enemyData, and
	 * then falls into the case 1 test, which also turns it into 3 on a firstSlots match. Any other
	 * slot yields 4 or 3 by itemData. Action 0 on the unlocked slot is kept as 0.
	 */
	private static void chooseAction(int bit, int action) {
		byte unlockedSlot = (byte) levelHeader[1];
		nextAction = -1;

		if (bit == unlockedSlot) {
			switch (action) {
				case 2 :
					if (currentStage == enemyData[bit])
						action = 3;
					else if (currentStage != firstSlots[bit]) {
						switch (bit) {
							case 0 :
								nextAction = 8;
								break;
							case 1 :
								nextAction = 17;
								break;
							case 2 :
								nextAction = 18;
								break;
						}
					}
					// falls through

				case 1 :
					if (currentStage == firstSlots[bit])
						action = 3;
					break;
			}
		} else {
			action = currentStage == itemData[bit] ? (byte) 4 : (byte) 3;
		}

		pendingAction2 = (byte) action;
	}

	private static void startStage(int levelId) {
		int i;

		releaseLevel();

		initBounds();

		resetSprites();

		Sprite.clearHeads();

		reset();

		initQueue();
		resetState4();

		quitRequested = false;

		gameStarted = true;

		GameScreen.pendingTarget = null;
		// These restore the values saveStageState stores; the two blocks must stay mirrored.
		GameScreen.slotMask = bonusLives;
		GameScreen.bonus = bonusTimer;
		GameScreen.weaponLevel = bgMode;
		pointerMode = bonusFlag;
		GameScreen.fireMode = bonusPhase;
		bonusLimit = bonusScore;

		retryCount = 0;
		Mine.spawnCount = 0;

		flagIndex = -1;

		currentStage = (byte) levelId;

		flagsEnabled = false;

		// flagIndex ends at the last exit matching the stage, or stays -1. A latch of 16 is
		// consumed here, before loadLevel runs.
		for (i = 0; i < exits.length; i++) {
			if (exits[i] == levelId) {
				flagIndex = (byte) i;

				if (keyLatches[i] == 16)
					flagsEnabled = true;
			}
		}

		if (flagsEnabled) {
			keyLatches[flagIndex] = 0;
		}

		dirty3 = false;

		actorList = null;
		headActor = null;
		actorList = new Sprite[7];

		eventCount = 0;
		eventQueue = new short[60];

		lineCount = 0;
		effectIds = new short[120];

		effectCount = 0;

		iconImages2 = new Image[10];

		imagePos = new int[30];

		iconImage = loadSpriteAtPhase((short) 25090, (byte) 79, (byte) 0);

		boss = Sprite2.createSprite(10);

		boss.setAnimation(0);
		boss.startLoop();

		bgImage = loadSpriteAtPhase((short) 25088, (byte) 79, (byte) 0);

		counterX = bgImage.getWidth();
		counter1 = bgImage.getHeight();

		cursorImage = loadSpriteAtPhase((short) 25089, (byte) 79, (byte) 0);

		hudImage = loadSpriteAtPhase((short) 25091, (byte) 79, (byte) 0);

		coinImage = loadSpriteAtPhase((short) 25092, (byte) 79, (byte) 0);

		muted = loadSpriteAtPhase((short) 25093, (byte) 79, (byte) 0);

		pauseBorder = loadSpriteAt((short) 25094, (byte) 79);

		// The short-lived images spawnEffect shows where a shot bursts and where the hero is hit.
		explosionImage = loadSprite((short) 30976);
		sparkEffect = loadSprite((short) 31232);

		bannerImage = Sprite2.scaleImage(iconImage, iconImage.getWidth() / 2,
				iconImage.getHeight() / 2);

		helpImage = Sprite2.scaleImage(hudImage, hudImage.getWidth() / 2,
				hudImage.getHeight() / 2);

		// This is the centre of the coin image when its top-left is at (screenWidth - 22, 9). With
		// a 240-wide screen and a 16x16 coin, that gives (226, 17).
		scrollStepX = (short) (getScreenWidth() - 22
				+ (coinImage.getWidth() >> 1));
		scrollStepY = (short) (9 + (coinImage.getHeight() >> 1));

		int i0 = 0;
		clearFlags();

		setFlags(4);

		setFlags(8);

		setFlags(16);

		setFlags(32);

		setFlags(64);

		setFlags(128);

		setFlags(256);

		setFlags(512);

		setFlags(8192);

		setFlags(16384);

		setFlags(32768);

		setFlags(65536);

		lastInput = -2L;

		// loadLevel runs with the full-screen clip; the view size replaces it afterwards.
		clipW = screenWidth;
		clipH = screenHeight;

		loadLevel(levelId, i0);

		difficulty = (byte) getConfigValue(1);

		soundEnabled = getConfigValue(0) == 1;

		useAltIcons = getConfigValue(2) == 0;

		// Each bit selects the sprites slot with the same index. Slots 0-8 are always requested,
		// and slot 9 only with a ground-mode overlay.
		int mask = bitValue((byte) 4) | bitValue((byte) 3)
				| bitValue((byte) 5) | bitValue((byte) 6)
				| bitValue((byte) 7) | bitValue((byte) 8)
				| bitValue((byte) 2) | bitValue((byte) 0)
				| bitValue((byte) 1);

		// Slot 11 is always requested; slot 10 only when an overlay exists.
		int mask0 = bitValue((byte) 1);

		if (hasBoss()) {
			mask0 |= bitValue((byte) 0);

			if (getBoss().isGroundMode())
				mask |= bitValue((byte) 9);
		}

		if (hasBit((byte) 1, mask)) {
			sprites[1] = Sprite2.createSprite(11);

			sprites[1].setAnimation(0);

			sprites[1].start(false);
			sprites[1].pause();

			totalWidth = 0;
			// This sums the durations of the first seven frames of animation 0; the sprite must
			// have at least seven.
			for (int j = 0; j < 7; j++)
				totalWidth += sprites[1].getFrameDuration(j);
		}

		if (hasBit((byte) 2, mask)) {
			sprites[2] = Sprite2.createSprite(12);

			sprites[2].addKey(3077);
			sprites[2].addKey(3079);
			sprites[2].addKey(3078);
			sprites[2].setAnimation(7);
		}

		if (hasBit((byte) 3, mask)) {
			sprites[3] = Sprite2.createSprite(10);

			attrTable = new short[3];
			// This caches the duration of animations 0 to 2, one entry per animation.
			for (int j = 0; j < 3; j++) {
				sprites[3].setAnimation(j);
				attrTable[j] = (short) sprites[3].getDuration();
			}
		}

		if (hasBit((byte) 4, mask)) {
			int spriteId = 7425;
			switch (difficulty) {
				case 1 :
					spriteId = 7426;
					break;
				case 2 :
					spriteId = 7424;
					break;
			}

			// 29 << 8 is 7424, so the second argument is 1 by default, 2 for difficulty 1 and 0
			// for difficulty 2.
			sprites[4] = SpriteObject.buildSprite(29, spriteId - (29 << 8), 0,
					-1L, -1);
		}

		if (hasBit((byte) 5, mask))
			sprites[5] = Sprite2.createSprite(24);

		if (hasBit((byte) 6, mask))
			sprites[6] = Sprite2.createSprite(24, null,
					packBytesToLong(new byte[]{33}));

		if (hasBit((byte) 7, mask))
			sprites[7] = Sprite2.createSprite(24, null,
					packBytesToLong(new byte[]{32}));

		if (hasBit((byte) 8, mask))
			sprites[8] = Sprite2.createSprite(24, null,
					packBytesToLong(new byte[]{34}));

		if (hasBit((byte) 9, mask))
			sprites[9] = Sprite2.createSprite(16);

		if (hasBit((byte) 1, mask0)) {
			sprites[11] = Sprite2.createSprite(12,
					new byte[]{9},
					-1L);
			sprites[11].setAnimation(6);
			sprites[11].startLoop();
		}

		if (hasBit((byte) 0, mask0)) {
			int id = -1;
			int spriteId = 0;

			switch (difficulty) {
				case 0 :
					id = 27;
					spriteId = 6913;
					break;
				case 1 :
					id = 27;
					spriteId = 6912;
					break;
				case 3 :
					id = 16;
					spriteId = 4096;
					break;
			}

			if (id != -1)
				sprites[10] = SpriteObject.buildSprite(id, spriteId
						- (id << 8), 0, -1L, -1);

		}

		cameraX = 0;
		cameraY = 0;
		clipW = viewWidth;
		clipH = viewHeight;
		initBounds();
		resetCamera();
		setStateIdle();

		if (isIdle()) {
			cameraX4 = (short) 0;
			setRedrawFlag();
		}

		// The check is repeated after setRedrawFlag, so Y is set only if the camera is still free at
		// that point.
		if (isIdle()) {
			cameraY2 = (short) 200;
			setRedrawFlag();
		}

		// Visible area grown by the border on every side
		baseCoords[0] = (short) -borderWidth;
		baseCoords[1] = (short) -borderWidth;
		baseCoords[2] = (short) (viewWidth + (borderWidth << 1));
		baseCoords[3] = (short) (viewHeight + (borderWidth << 1));

		updateDrawCoords();
		resetCamera();
		handleCommand((short) 110);
		followTarget();

		Sprite.resetMode((byte) 0);

		if (introFlag) {
			pendingAction2 = 3;
			nextAction = -1;
		} else {
			nextAction = -1;

			switch (cameraMode) {
				case 0 :
					pendingAction2 = 7;
					nextAction = 20;
					break;
				case 1 :
					nextAction = -2;
					pendingAction2 = 7;
					break;
				case 2 :
				case 8 :
				case 14 :
					pendingAction2 = 5;
					break;
				case 3 :
					chooseAction(0, 0);
					break;
				case 4 :
					chooseAction(0, 1);
					break;
				case 5 :
					chooseAction(0, 2);
					break;
				case 7 :
				case 13 :
				case 19 :
					pendingAction2 = 6;
					break;
				case 9 :
					chooseAction(1, 0);
					break;
				case 10 :
					chooseAction(1, 1);
					break;
				case 11 :
					chooseAction(1, 2);
					break;
				case 15 :
					chooseAction(2, 0);
					break;
				case 16 :
					chooseAction(2, 1);
					break;
				case 17 :
					chooseAction(2, 2);
					break;
				case 20 :
					if (currentStage == 19)
						nextAction = -3;
					else {
						// Config value 1 indexes itemData here, so it must be a valid slot index.
						byte slot = (byte) getConfigValue(1);
						nextAction = -1;
						pendingAction2 = (currentStage == itemData[slot])
								? (byte) 4
								: (byte) 3;
					}
					break;
			}
		}

		// Modes 3-5, 9-11 and 15-17 are actions 0-2 on slots 0-2. Action 1 sets bit 0 and action 2
		// sets bits 0 and 1.
		switch (cameraMode) {
			case 4 :
			case 10 :
			case 16 :
				flagBits |= 1;
				break;
			case 5 :
			case 11 :
			case 17 :
				flagBits |= 3;
				break;
		}
		Mover.resolveGroups();

		Sprite.updateVisibleSprites();

		Sprite.runAll();
		if (isPrimaryMode()) {
			setDirection(false);
		} else if (isSecondaryMode()) {
			setDirection(true);
		}

		StageScreen.resetIntro();

		Projectile2.resume();

		// This only lives between its set at the top and here, so it never survives the stage
		// start.
		flagsEnabled = false;

		// With no matching exit the tile value is 0; saveStageState writes it back to the same
		// latch.
		currentTileValue = flagIndex >= 0 ? keyLatches[flagIndex] : 0;

		// Reverse the links of the chain in slot 3
		Sprite aSprite = actorList[3];
		while (aSprite != null) {
			Sprite next = aSprite.linkPrev;
			aSprite.linkPrev = aSprite.linkNext;
			aSprite.linkNext = next;

			if (next == null)
				actorList[3] = aSprite;

			aSprite = next;
		}

		if (!soundEnabled)
			postDelayed((short) 118, randomRange(3000, 10000));

		if (!hasBoss()) {
			loadSequence(3);
			selectSequence(0);
		}
	}

	/**
	 * There is no range check; the index must lie within levelHeader.
	 */
	public static short getConfigValue(int tile) {
		return levelHeader[tile];
	}

	public static boolean isSecondaryMode() {
		return (levelHeader[1] == 2);
	}

	private static boolean isPrimaryMode() {
		return (levelHeader[1] == 1);
	}

	private static void prepareSave() {
		// The mirror of the first restore in startStage: the hero's unlocked slots are kept in
		// bonusLives.
		bonusLives = GameScreen.slotMask;
	}

	private static void saveStageState() {
		prepareSave();

		if (flagIndex >= 0) {
			keyStates[flagIndex] = 2;
			keyLatches[flagIndex] = currentTileValue;
		}

		// This is the reverse of the copy in startStage.
		bonusTimer = GameScreen.bonus;
		bgMode = GameScreen.weaponLevel;
		bonusFlag = pointerMode;
		bonusPhase = GameScreen.fireMode;

		bonusScore = bonusLimit;

		// This must be a valid index into the three slot arrays.
		byte unlockedSlot = (byte) levelHeader[1];

		// Each mode advances cameraMode at most one step. Slot modes advance only if the chosen
		// action matches, and they record the level played, which chooseAction matches a replay by.
		switch (cameraMode) {
			case 6 :
				bonusLives |= 2;
				// falls through
			case 1 :
				animState = 10;
				cameraMode++;
				break;
			case 2 :
				unlockLevels();
				animState = 3;
				cameraMode++;
				break;
			case 3 :
			case 9 :
			case 15 :
				if (pendingAction2 == 0) {
					cameraMode++;
					firstSlots[unlockedSlot] = currentStage;
				}
				break;
			case 4 :
			case 10 :
			case 16 :
				if (pendingAction2 == 1) {
					cameraMode++;
					enemyData[unlockedSlot] = currentStage;
				}
				break;
			case 5 :
			case 11 :
			case 17 :
				if (pendingAction2 == 2) {
					cameraMode++;
					itemData[unlockedSlot] = currentStage;
				}
				break;
			case 12 :
				bonusLives |= 4;
				// falls through
			case 7 :
				animState = 11;
				cameraMode++;
				break;
			case 8 :
				keyStates[0] = 1;
				keyStates[1] = 1;
				keyStates[2] = 1;

				animState = 0;
				cameraMode++;
				break;
			case 18 :
				bonusLives |= 8;
				// falls through
			case 13 :
				animState = 12;
				cameraMode++;
				break;
			case 14 :
				keyStates[6] = 1;
				keyStates[7] = 1;
				keyStates[8] = 1;

				animState = 6;
				cameraMode++;
				break;
			case 19 :
				keyStates[9] = 1;

				animState = 9;
				cameraMode++;
				break;
			case 20 :
				if (currentStage == 19)
					cameraMode++;
				break;
			default :
				cameraMode++;
				break;
		}

		// camX counts saves only while links can be opened.
		if (canOpenLink)
			camX++;

		dirty3 = true;
	}

	private static long time_start;
	private static long time_frame;

	private static byte[] bytes_bitnery;
	private static int lineSpace;

	private static int charSpace;

	private static String[] end_music;
	private static int n_warnings;
	private static int[] n_warnings_int;
	private static String[] string_Tip;

	private static long timestamp;

	public static int mashaAnim_offsetX;
	public static int mashaAnim;

	public static int time;
	private static long time_last;
	public static short flag;

	private static String lbl_mainchap_a;
	public static short[] sprites_guage;
	private static BattleScreen battleScreen;

	// Half extents of the first rectangle (left/top half and the remaining right/bottom part)
	private static int h11;
	private static int h12;
	private static int h21;
	private static int h22;
	// Half extents of the second rectangle
	private static int h31;
	private static int h32;
	private static int h41;
	private static int h42;

	private static int centreDx;
	private static int penetrationX;
	private static int centreDy;
	private static int penetrationY;
	private static int distX;
	private static int distY;

	private static int boxX;
	private static int boxY;
	private static int boxW;
	private static int boxH;
	private static int insetX;
	private static int insetY;

	private static int[] sidePs;
	private static int edgeBias;
	private static int pushDx;
	private static int pushDy;
	private static int slopeIndex;

	private static boolean sidePush;
	private static boolean onSlope;
	private static boolean useAltTable;

	// Slope descriptors, four entries each: direction x, direction y, normal x, normal y
	private static short[] diagonalVectors;

	/**
	 * Uses and overwrites the shared statics h11..h42, centreDx, centreDy, distX, distY,
	 * penetrationX and penetrationY. Callers read penetrationX and penetrationY afterwards, so
	 * calls must not interleave.
	 */
	private static boolean resolveCollision(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh, int[] result, short speedX, short speedY, boolean wasLeft, boolean wasAbove, boolean wasRight, boolean wasBelow) {
		//Decompose width and height into half
		h11 = aw >> 1;
		h12 = ah >> 1;
		h21 = aw - h11;
		h22 = ah - h12;
		h31 = bw >> 1;
		h32 = bh >> 1;
		h41 = bw - h31;
		h42 = bh - h32;

		//Horizontal penetration
		distX = abs(centreDx = ax + h11 - bx - h31);
		int overlap;
		// When moving into a side whose flag is set and the centre has already reached or crossed
		// the other centre, penetration becomes distance plus the extents. The side sign is then
		// forced by the flag, so crossing the centre does not flip the push.
		if (speedX > 0 && wasLeft && centreDx >= 0 || speedX < 0 && wasRight && centreDx <= 0) {
			centreDx = wasLeft ? -1 : 1;
			if (wasRight) {
				centreDx = 12;
			}
			overlap = distX + (centreDx > 0 ? h11 + h41 : h21 + h31);
		} else {
			// A zero centre distance takes its side from the flag. Otherwise a tie would count as
			// positive.
			if (centreDx == 0) {
				centreDx = wasLeft ? -1 : 1;
			}
			overlap = (centreDx > 0 ? h11 + h41 : h21 + h31) - distX;
		}
		penetrationX = overlap;

		if (overlap > 0) {

			//Vertical penetration
			distY = abs(centreDy = ay + h12 - by - h32);
			if (speedY > 0 && wasAbove && centreDy >= 0 || speedY < 0 && wasBelow && centreDy <= 0) {
				centreDy = wasAbove ? -1 : 1;
				overlap = distY + (centreDy > 0 ? h12 + h42 : h22 + h32);
			} else {
				if (centreDy == 0) {
					centreDy = wasAbove ? -1 : 1;
				}
				overlap = (centreDy > 0 ? h12 + h42 : h22 + h32) - distY;
			}
			penetrationY = overlap;

			if (overlap > 0) {

				// penetrationX and penetrationY hold magnitudes until both axes overlap; only then are signs
				// applied. result is written only on a true result.
				if (centreDx < 0) penetrationX = -penetrationX;
				if (centreDy < 0) penetrationY = -penetrationY;

				result[0] = penetrationX;
				result[1] = penetrationY;

				return true;
			}
		}

		return false;
	}

	/**
	 * This is an overlap test only, with no push and no direction flags. Touching edges give an
	 * overlap of 0 and do not count. It overwrites the same shared statics as resolveCollision.
	 */
	public static boolean clashBetweenRects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		h11 = aw >> 1;
		h12 = ah >> 1;
		h21 = aw - h11;
		h22 = ah - h12;
		h31 = bw >> 1;
		h32 = bh >> 1;
		h41 = bw - h31;
		h42 = bh - h32;
		centreDx = ax + h11 - bx - h31;
		penetrationX = (centreDx > 0 ? h11 + h41 : h21 + h31) - abs(centreDx);
		if (penetrationX > 0) {
			centreDy = ay + h12 - by - h32;
			penetrationY = (centreDy > 0 ? h12 + h42 : h22 + h32) - abs(centreDy);
			//clash!
			if (penetrationY > 0) return true;
			return false;
		}
		return false;
	}

	public static void updateActor(Sprite self, int deltaRow, int deltaCol, short[] beltPtr) {

		// Only codes 1–13 and 18–23 are processed; all others return at once.
		switch (beltPtr[0]) {
		case 0:
			// No slope
			return;

		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			break;

		default:
			return;
		}

		//Bounds of the belt tile
		boxX = deltaRow * 24;
		boxY = deltaCol * 24;
		boxW = 24;
		boxH = 24;
		insetX = beltPtr[1];
		insetY = beltPtr[2];
		// Codes 2–9 trim the tile by the insets. For example, code 2 with insetX 8 gives x+8 and
		// width 16.
		switch (beltPtr[0]) {
		case 2:
			boxX += insetX;
			boxW -= insetX;
			break;

		case 3:
			boxW -= insetX;
			break;

		case 4:
			boxH -= insetY;
			boxY += insetY;
			break;

		case 5:
			boxH -= insetY;
			break;

		case 6:
			boxH -= insetY;
			boxW -= insetX;
			boxX += insetX;
			boxY += insetY;
			break;

		case 7:
			boxH -= insetY;
			boxW -= insetX;
			boxY += insetY;
			break;

		case 8:
			boxH -= insetY;
			boxW -= insetX;
			boxX += insetX;
			break;

		case 9:
			boxH -= insetY;
			boxW -= insetX;
			break;

		default:
			break;
		}

		if (resolveCollision(self.getHitLeft(), self.getHitTop(), self.getBoundsWidth(), self.getBoundsHeight(), boxX, boxY, boxW, boxH, sidePs,
				(short) (self.posX - self.prevX), (short) (self.posY - self.prevY),
				self.compareXLow(boxX), self.checkYLimit(boxY), self.compareX(boxX + boxW), self.compareYLimit(boxY + boxH))) {

			penetrationX = sidePs[0];
			penetrationY = sidePs[1];
			centerX = abs(penetrationX);
			centerY = abs(penetrationY);
			sidePush = true;
			onSlope = false;
			// When beltPtr[3] is 2, the edge tests in codes 2 and 3 move 4 pixels inward.
			edgeBias = beltPtr[3] == 2 ? 4 : 0;

			switch (beltPtr[0]) {
			case 1:
				if (!self.checkYLimit(boxY) && !self.compareYLimit(boxY + boxH)) {
					pushDy = 0;
					penetrationY = 0;
					// A value of ±1000 in pushDx or pushDy marks direction only. The magnitude
					// stays in penetrationX and penetrationY.
					pushDx = penetrationX > 0 ? 1000 : -1000;
					break;
				}
				pushDx = 0;
				penetrationX = 0;
				pushDy = penetrationY > 0 ? 1000 : -1000;
				break;

			case 2:
				pushDy = 0;
				penetrationY = 0;
				if (self.compareX(boxX + boxW - edgeBias)) {
					pushDx = 0;
					penetrationX = 0;
					break;
				}
				// Code 2 always pushes toward negative x and code 3 toward positive x, whatever
				// the overlap sign.
				if (penetrationX > 0) penetrationX = -penetrationX;
				pushDx = penetrationX > 0 ? 1000 : -1000;
				break;

			case 3:
				pushDy = 0;
				penetrationY = 0;
				if (self.compareXLow(boxX + edgeBias)) {
					pushDx = 0;
					penetrationX = 0;
					break;
				}
				if (penetrationX < 0) penetrationX = -penetrationX;
				pushDx = penetrationX > 0 ? 1000 : -1000;
				break;

			case 4:
				pushDx = 0;
				penetrationX = 0;
				pushDy = penetrationY > 0 ? 1000 : -1000;
				break;

			case 5:
				pushDx = 0;
				penetrationX = 0;
				if (self.compareYLimit(boxY + boxH)) {
					pushDy = penetrationY > 0 ? 1000 : -1000;
					break;
				}
				pushDy = 0;
				penetrationY = 0;
				break;

			case 6:
				// The player in anim 9 skips this vertical push and falls through to the checks
				// below.
				if (!self.checkYLimit(boxY) && !self.compareXLow(boxX) && (self != getPlayer() || self.getState() != 9)) {
					pushDx = 0;
					penetrationX = 0;
					pushDy = penetrationY > 0 ? 1000 : -1000;
					break;
				}
				if (self.checkYLimit(boxY)) {
					pushDx = 0;
					penetrationX = 0;
					pushDy = penetrationY > 0 ? 1000 : -1000;
					break;
				}
				pushDy = 0;
				penetrationY = 0;
				pushDx = penetrationX > 0 ? 1000 : -1000;
				break;

			case 7:
				if (!self.compareX(boxX + boxW) && !self.checkYLimit(boxY) && (self != getPlayer() || self.getState() != 9)) {
					pushDx = 0;
					penetrationX = 0;
					pushDy = penetrationY > 0 ? 1000 : -1000;
					break;
				}
				if (self.checkYLimit(boxY)) {
					pushDx = 0;
					penetrationX = 0;
					pushDy = penetrationY > 0 ? 1000 : -1000;
					break;
				}
				pushDy = 0;
				penetrationY = 0;
				pushDx = penetrationX > 0 ? 1000 : -1000;
				break;

			case 8:
				if (!self.compareYLimit(boxY + boxH) && !self.compareXLow(boxX)) {
					pushDx = 0;
					penetrationX = 0;
					pushDy = 0;
					penetrationY = 0;
					break;
				}
				if (self.compareYLimit(boxY + boxH)) {
					pushDx = 0;
					penetrationX = 0;
					pushDy = penetrationY > 0 ? 1000 : -1000;
					break;
				}
				pushDy = 0;
				penetrationY = 0;
				pushDx = penetrationX > 0 ? 1000 : -1000;
				break;

			case 9:
				if (!self.compareX(boxX + boxW) && !self.compareYLimit(boxY + boxH)) {
					pushDx = 0;
					penetrationX = 0;
					pushDy = 0;
					penetrationY = 0;
					break;
				}
				if (self.compareYLimit(boxY + boxH)) {
					pushDx = 0;
					penetrationX = 0;
					pushDy = penetrationY > 0 ? 1000 : -1000;
					break;
				}
				pushDy = 0;
				penetrationY = 0;
				pushDx = penetrationX > 0 ? 1000 : -1000;
				break;

			case 10:
			case 11:
			case 12:
			case 13: {
				boolean slopeHit = false;
				insetX = beltPtr[1];
				switch (beltPtr[0]) {
				case 10:
					slopeHit = hitsSlope(self, boxX, boxY + insetX, boxW - insetX, boxH - insetX, sidePs, 0);
					break;
				case 11:
					slopeHit = hitsSlope(self, boxX + insetX, boxY + insetX, boxW - insetX, boxH - insetX, sidePs, 4);
					break;
				case 12:
				case 13: {
					int slopeBase = beltPtr[0] == 12 ? 0 : 4;
					short dirX = diagonalVectors[slopeBase];
					int edge = dirX > 0 ? self.getHitLeft() : self.getHitRight();
					// Only push when the sprite's leading edge has passed the slope start
					if ((boxX + (dirX < 0 ? 24 - insetX : insetX) - edge) * dirX < 0) {
						int slopeX = boxX;
						if (dirX > 0) {
							slopeX += insetX;
						}
						slopeHit = hitsSlope(self, slopeX, boxY, boxW - insetX, boxH - insetX, sidePs, slopeBase);
					} else {
						// Zeroing sidePs leaves penetrationX and penetrationY at 0, so onHitShape is
						// skipped.
						sidePs[0] = 0;
						sidePs[1] = 0;
					}
					break;
				}
				default:
					break;
				}
				// A slope hit replaces the ±1000 direction markers with the table's normal pair.
				onSlope = slopeHit;
				penetrationX = sidePs[0];
				penetrationY = sidePs[1];
				break;
			}

			case 18:
			case 19:
				if (centerX > centerY) {
					pushDx = 0;
					penetrationX = 0;
					pushDy = penetrationY > 0 ? 1000 : -1000;
				} else {
					pushDy = 0;
					penetrationY = 0;
					pushDx = penetrationX > 0 ? 1000 : -1000;
				}

				// Cases 18 and 19 push along y when centerX exceeds centerY, otherwise along x.
				// The push is dropped entirely if the moved position would be blocked.
				if (Sprite.collidesAt((short) (self.posX + penetrationX), (short) (self.posY + penetrationY), self.bounds)) {
					pushDx = 0;
					penetrationX = 0;
					pushDy = 0;
					penetrationY = 0;
				}
				break;

			default:
				break;
			}

			if (onSlope) {

				// onSlope is set only in the 10–13 branch, so slopeIndex is always 0 or 4 here and
				// -1 is never used as an index.
				slopeIndex = -1;

				switch (beltPtr[0]) {
				case 10:
				case 12:
					slopeIndex = 0;
					break;
				case 11:
				case 13:
					slopeIndex = 4;
					break;
				default:
					break;
				}

				pushDx = diagonalVectors[slopeIndex + 2];
				pushDy = diagonalVectors[slopeIndex + 3];
			}

			if (sidePush && (penetrationX != 0 || penetrationY != 0))
				self.onHitShape(beltPtr, penetrationX, penetrationY, pushDx, pushDy);
		}
	}

	//Returns true if the sprite's leading corner lies behind the slope line; the push vector goes to aiPushDifVector
	private static boolean hitsSlope(Sprite self, int x, int y, int width, int height, int[] result, int slopeBase) {
		boolean hit = false;
		short dirX = diagonalVectors[slopeBase];
		short dirY = diagonalVectors[slopeBase + 1];
		short normalX = diagonalVectors[slopeBase + 2];
		short normalY = diagonalVectors[slopeBase + 3];
		int distance;
		// The distance is the dot product of the sprite's leading corner, taken relative to the
		// region's centre, with the normal. A negative value means the corner lies behind the
		// slope line. The direction signs decide which corner leads.
		if ((distance = ((dirX > 0 ? self.getHitLeft() : self.getHitRight()) - (x + (width >> 1))) * normalX
				+ ((dirY > 0 ? self.getHitTop() : self.getHitBottom()) - (y + (height >> 1))) * normalY) < 0) {
			int scaledX = normalX * -distance;
			int scaledY = normalY * -distance;
			// The product is divided by 1000000 and truncates toward zero. For example, normalX
			// 700 and distance -1000 give 700000, which becomes 0. A zero axis then falls back to
			// the direction sign, so a hit always yields a nonzero push on both axes.
			int pushX = scaledX / 1000000;
			int pushY = scaledY / 1000000;
			if (pushX == 0) {
				pushX = dirX;
			}
			if (pushY == 0) {
				pushY = dirY;
			}
			result[0] = pushX;
			result[1] = pushY;
			hit = true;
		} else {
			result[1] = 0;
			result[0] = 0;
		}
		return hit;
	}

	public static boolean isSlope(int ai) {
		return ai == 12 || ai == 13 || ai == 10 || ai == 11;
	}

	public static void moveBy(Sprite sprite, int x, int y, int width, int height) {
		sprite.moveBy(x, y, width, height);
	}

	public static void collideActors(Sprite sprite, Sprite other) {
		// The moving sprite is tested against the still one
		if (sprite.posX - sprite.prevX == 0 && sprite.posY - sprite.prevY == 0) {
			Sprite swap = sprite;
			sprite = other;
			other = swap;
		}

		if (resolveCollision(
				sprite.getHitLeft(),
				sprite.getHitTop(),
				sprite.getBoundsWidth(),
				sprite.getBoundsHeight(),

				other.getHitLeft(),
				other.getHitTop(),
				other.getBoundsWidth(),
				other.getBoundsHeight(),
				sidePs,
				(short) (sprite.posX - sprite.prevX),
				(short) (sprite.posY - sprite.prevY),
				sprite.compareXLow(other.getBoxLeft()),
				sprite.checkYLimit(other.getBoxTop()),
				sprite.compareX(other.getBoxRight()),
				sprite.compareYLimit(other.getBoxBottom()))) {
			sprite.onOverlapBegin(other, sidePs[0], sidePs[1]);

			// Flag 128 on either sprite suppresses the reciprocal callback. The other sprite
			// receives the negated push.
			if (sprite.lacksFlag((short) 128) &&
					other.lacksFlag((short) 128))
				other.onOverlapBegin(sprite, -sidePs[0], -sidePs[1]);
		}
	}

	public static void collideAndSlide(Sprite sprite, Sprite other) {
		// The attack box of sprite is tested against the hit box of other. attackDx and energy
		// fill the movement-delta parameters.
		if (resolveCollision(
				sprite.getAltLeftInner(),
				sprite.getAltTopInner(),
				sprite.getAltWidthInner(),
				sprite.getAltHeightInner(),

				other.getHitLeft(),
				other.getHitTop(),
				other.getBoundsWidth(),
				other.getBoundsHeight(),
				sidePs,
				sprite.velocity,
				sprite.energy,
				sprite.compareXLow(other.getHitLeft()),
				sprite.checkYLimit(other.getHitTop()),
				sprite.compareX(other.getHitRight()),
				sprite.compareYLimit(other.getHitBottom()))) {
			sprite.onOverlapEnd(other, sidePs[0], sidePs[1]);

			if (sprite.lacksFlag((short) 128) &&
					other.lacksFlag((short) 128))
				other.onOverlapEnd(sprite, -sidePs[0], -sidePs[1]);
		}
	}

	public static void loadSequence(int id) {
		String sprName = "";
		switch (id) {
		case 0:
			sprName = "rf";
			break;

		case 1:
			sprName = "ri";
			break;

		case 2:
			sprName = "re";
			break;

		case 3:
			sprName = "rc";
			break;

		case 4:
			sprName = "rm";
			break;

		case 5:
			sprName = "rs";
			break;

		default:
			break;
		}
		try {
			DataInputStream dinputstream = openResource(sprName);
			// The first short is the table length and is stored at index 0, so xsize-1 more shorts
			// are read.
			short xsize = dinputstream.readShort();
			frameTable = new short[xsize];

			frameTable[0] = xsize;
			for (int i = 1; i < xsize; i++) {
				short index = dinputstream.readShort();
				frameTable[i] = index;
			}

			dinputstream.close();
		} catch (Exception e1) {
		}
	}

	// Skips to the given sequence; each entry starts with its own length
	public static void selectSequence(int index) {
		// Sequences begin at index 2, and each one's first short is its length, so sequence n is
		// reached by n hops. The first frame sits two past the start.
		currentOffset = 2;
		for (int i = 0; i < index; i++) {
			currentOffset += frameTable[currentOffset];
		}
		nextOffset = (short) (currentOffset + 2);
	}

	public static short getFrameData() {
		return frameTable[currentOffset + 1];
	}

	private static short getSavedData() {
		return frameTable[savedOffset + 1];
	}

	public static void enableAltTable() {
		useAltTable = true;
	}

	public static void disableAltTable() {
		useAltTable = false;
	}

	private static short getField(int i, int j, int k) {
		int offset = 0;
		short[] table = tableA;
		if (useAltTable)
			table = tableB;
		// Each record holds a count followed by count triples
		for (int n = 0; n < i; n++)
			offset += 3 * table[offset] + 1;

		return table[offset + j * 3 + k + 1];
	}

	public static int getPatternLength(int i) {
		int offset = 0;
		short[] table = tableA;
		if (useAltTable)
			table = tableB;
		for (int n = 0; n < i; n++)
			offset += 3 * table[offset] + 1;

		// This returns the count stored at the record head, not the offset.
		return table[offset];
	}

	public static short getPatternX(int i, int j) {
		return getField(i, j, 0);
	}

	public static short getPatternY(int i, int j) {
		return getField(i, j, 1);
	}

	public static short getPatternDelay(int i, int j) {
		return getField(i, j, 2);
	}

	/**
	 * The values follow useAltTable and must match the table getField reads.
	 */
	public static int getStride() {
		if (useAltTable)
			return 464;
		return 352;
	}

	public static int getSpotCount() {
		if (useAltTable)
			return 7;
		return 9;
	}

	/**
	 * Positions are interleaved x,y pairs, so entry i is at 2i.
	 */
	public static int getSpotX(int i) {
		if (useAltTable)
			return positionsB[i << 1];
		return positionsA[i << 1];
	}

	public static int getSpotY(int i) {
		if (useAltTable)
			return positionsB[(i << 1) + 1];
		return positionsA[(i << 1) + 1];
	}

	private static void handleCommand2(short key) {
		// The stop-on-key reset runs before the key itself is handled.
		if (playbackActive && soundOn && key != -1 && getSavedData() == key)
			resetState2();

		switch (key) {
		case 1000:
			if (playbackActive) {
				short addr;

				// Frame slot +3 holds an event address; -1 means none.
				if ((addr = frameTable[savedOffset + 3]) != -1)
					postEvent(addr, 0L, onFinished);

				lastOffset = savedOffset;
				// Advance to the next frame and loop while still inside the sequence
				if ((savedOffset += frameTable[savedOffset]) < nextOffset + frameTable[nextOffset]) {
					onSequenceLoop();
					return;
				}
				onSequenceEnd();
			}
			break;

		default:
			break;
		}
	}

    private static byte selectionCode;
    private static short[][] lookupTables;
    private static String resourceName;

    /**
     * Records in frameTable begin with their own length. Steps records are skipped, starting two
     * past currentOffset.
     */
    public static void schedule(int steps, Sprite listener) {
        nextOffset = (short) (currentOffset + 2);
        int i = 0;
        while (i < steps) {
            nextOffset += frameTable[nextOffset];
            i++;
        }
        // resetState2 reads its delay two entries past savedOffset.
        savedOffset = (short) (nextOffset + 2);
        playbackActive = true;
        onFinished = listener;
        onSequenceLoop();
    }

    public static short getArg(int index) {
        // Frame values start four entries past lastOffset.
        return frameTable[lastOffset + 4 + index];
    }

    private static void resetState2() {
        soundOn = false;
        // Event 1000 drives playback; cancelSequence removes it by that id.
        long time = frameTable[savedOffset + 2];
        int delay = 1000;
        postEvent((short) 1000, time, null);
    }

    private static void onSequenceLoop() {
        soundOn = true;
        if (getSavedData() == -1) {
            resetState2();
        }
    }

    private static void onSequenceEnd() {
        playbackActive = false;
        // Event 1001 fires 500 ms later, and only when a listener was given.
        if (onFinished != null) {
            postEvent((short) 1001, 500L, onFinished);
        }
    }

    public static void cancelSequence() {
        // Does nothing unless playback is active, so the listener is never scheduled twice.
        if (playbackActive) {
            cancelEvent((short) 1000);
            onSequenceEnd();
        }
    }

    /**
     * Returns the shared lineBuffer. Each call overwrites the previous result, so callers must
     * copy it before calling again.
     */
    public static int[] computeImpact(int x0, int y0, int radius, int tx, int ty, int vx, int vy) {
        int dx = tx - x0;
        int dy = ty - y0;
        int disc = (radius * radius) - ((vx * vx) + (vy * vy));
        int bCoef = -2 * ((vx * dx) + (vy * dy));
        int cCoef = -((dx * dx) + (dy * dy));
        int[] result = lineBuffer;
        int shift = 0;
        // With a small discriminant, only the linear estimate from c over b is used. It is skipped
        // when b is zero, leaving shift at 0.
        if (disc < 1000) {
            if (bCoef != 0) {
                shift = abs(((cCoef * 100) / bCoef));
            }
        } else {
            // Coefficients are divided by 1000 before squaring so that the products stay within
            // int range.
            int discHigh = disc / 1000;
            int bScaled = bCoef / 1000;
            int cScaled = cCoef / 1000;
            double root = (int) Math.sqrt((double) ((bScaled * bScaled) - ((discHigh * 4) * cScaled)));
            int t = 100 * (int) (bScaled + (root / (discHigh * 2)));
            shift = abs(t);
        }
        result[0] = tx + ((shift * vx) / 1000);
        result[1] = ty + ((shift * vy) / 1000);
        return result;
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static int abs(int value) {
        // Integer.MIN_VALUE stays negative, because its negation overflows.
        return value > 0 ? value : -value;
    }

    public static double scaleValue(double value) {
        // Truncates the root to a whole number but returns it as a double.
        return (int) Math.sqrt(value);
    }

    public static int randomRange(int min, int max) {
        // The mask clears the sign bit so the remainder is never negative. Both ends are included;
        // for example, (3, 5) yields 3, 4 or 5. When max is min minus 1, the divisor is zero and
        // an ArithmeticException is thrown.
        return min + (random.nextInt() & 0x7fffffff) % ((max - min) + 1);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    // Angle in quarter degrees (1440 per full turn); the table holds one quadrant.
    private static int sineLookup(int angle) {
        // Negative angles wrap into 0..1439. For example, -90 becomes 1350, which reads
        // sineTable[90].
        int index = angle % 1440;
        if (index < 0) {
            index += 1440;
        }
        if (index < 360) {
            return sineTable[index];
        }
        // Reads indices down from 360, so the table must hold 361 entries. For example, index 400
        // reads sineTable[320] and negates it.
        if (index < 720) {
            return -sineTable[360 - (index - 360)];
        }
        if (index < 1080) {
            return -sineTable[index - 720];
        }
        return sineTable[360 - (index - 1080)];
    }

    private static int atan2Lookup(int x, int y) {
        // The zero vector has no direction and returns angle 0 rather than scanning the table.
        if (x == 0 && y == 0) {
            return 0;
        }
        // Folds the vector into the first quadrant by recursion. A negative y mirrors the result
        // as 1440 minus the angle, and a negative x as 720 minus it.
        if (y < 0) {
            return 1440 - atan2Lookup(x, -y);
        }
        if (x < 0) {
            return 720 - atan2Lookup(-x, y);
        }
        int result = 0;
        // ratio is x squared over x squared plus y squared, scaled by 4096. The result is the
        // first table index whose squared entry, shifted down 12 bits, does not exceed ratio; if
        // none qualifies, 0 is returned.
        long ratio = (x * x << 12) / (x * x + y * y);
        for (int i = 0; i < sineTable.length; i++) {
            if (ratio >= ((long) (sineTable[i] * sineTable[i])) >> 12) {
                result = i;
                break;
            }
        }
        return result;
    }

    public static int cosOf(int angle) {
        // 360 is a quarter turn here, so the cosine of a is read as the sine of 360 minus a.
        return sineLookup(360 - angle);
    }

    public static int sinOf(int angle) {
        return sineLookup(angle);
    }

    public static int atan2Degrees(int x, int y) {
        return atan2Lookup(x, y);
    }

    public static int toFixedAngle(int value) {
        return value << 2;
    }

    public static int fromFixed(int value) {
        return value >> 12;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static short tileIndexAt(int col, int row) {
        // frameIndex holds two shorts per cell, with a row stride of mapWidth times 2. For
        // example, scale 10, col 3, row 2 reads index 46.
        return tileImageRefs[
                frameIndex[((mapWidth << 1) * row) + (col * 2)]][0];
    }

    public static short[] getObjectParams(int chunk, int offset) {
        return SpriteObject.blockShorts[
                SpriteObject.blockOffsets[chunk] + offset];
    }

    private static void selectLabel(int index) {
        initLayout();
        // An empty label loads a local entry and enters mode 2. Any other text goes to
        // enterLinkState and mode 4. In both cases activeSoftKey first keeps the previous mode.
        if (labels2[index].compareTo("") == 0) {
            activeSoftKey = mode;
            advanceFrame = ((byte[]) null)[index];
            resetTimer();
            loadBackground(advanceFrame);
            elapsedTime = -1500L;
            mode = 2;
        } else {
            activeSoftKey = mode;
            enterLinkState(labels2[index]);
            mode = 4;
        }
    }

    public static void updateDifficultyKey() {
        boolean useAlt = useAltIcons;
        boolean sound = soundEnabled;
        int keyCode;
        switch (difficulty) {
            case 0:
                keyCode = sound ? 32776 : (useAlt ? 32769 : 32780);
                break;
            case 1:
                keyCode = sound ? 32777 : 32774;
                break;
            case 2:
                keyCode = sound ? 32779 : 32775;
                break;
            case 3:
                keyCode = sound ? 32778
                        : (useAlt ? 32773 : 32781);
                break;
            // An unknown difficulty queues nothing.
            default:
                return;
        }
        queueSound(keyCode, -1);
    }

    public static void playWin() {
        queueSound(32771, 1);
    }

    public static void playLose() {
        queueSound(32770, 1);
    }

    public static void playJump() {
        queueSound(16398, 1);
    }

    public static void playHurt() {
        queueSound(16399, 1);
    }

    public static void playHurtAlt() {
        queueSound(16414, 1);
    }

    public static void playSpin() {
        queueSound(16412, 1);
    }

    public static void startSpinSound() {
        // Skips queueing while the channel is already active, so a running channel is not
        // restarted.
        if (isChannelActive(16413)) {
            return;
        }
        queueSound(16413, -1);
    }

    public static void stopSpinSound() {
        stopSound(16413);
    }

    public static void startSlideSound() {
        queueSound(16411, 1);
    }

    public static void stopSlideSound() {
        stopSound(16411);
    }

    public static void playBonusSound() {
        queueSound(16402, 1);
    }

    public static void startRunSound() {
        if (isChannelActive(16406)) {
            return;
        }
        queueSound(16406, 1);
    }

    public static void playWhoosh() {
        queueSound(16404, 1);
    }

    public static void playThrowSound() {
        queueSound(16405, 1);
    }

    public static void playSwingSound() {
        queueSound(16407, 1);
    }

    public static void keyN() {
        if (isChannelActive(16400)) {
            return;
        }
        queueSound(16400, 1);
    }

    public static void playShotSound() {
        queueSound(16401, 1);
    }

    public static void playShootSound() {
        queueSound(16415, 1);
    }

    public static void startFlySound() {
        if (isChannelActive(16427)) {
            return;
        }
        queueSound(16427, -1);
    }

    public static void stopFlySound() {
        stopSound(16427);
    }

    public static void playLaunchSound() {
        queueSound(16428, 1);
    }

    public static void playRailSound() {
        queueSound(16408, 1);
    }

    public static void keyU() {
        queueSound(16405, 1);
    }

    public static void playHitSound() {
        queueSound(16418, 1);
    }

    public static void playTransformSound() {
        queueSound(16416, 1);
    }

    public static void keyX() {
        queueSound(16418, 1);
    }

    public static void keyY2() {
        queueSound(16408, 1);
    }

    public static void keyZ2() {
        queueSound(16429, 1);
    }

    public static void keyAa() {
        if (isChannelActive(16423)) {
            return;
        }
        queueSound(16423, 1);
    }

    public static void keyAb() {
        queueSound(16424, 1);
    }

    public static void startRadarSound() {
        queueSound(16419, -1);
    }

    public static void stopRadarSound() {
        stopSound(16419);
    }

    public static void keyAe() {
        queueSound(16422, 1);
    }

    public static void keyAf() {
        queueSound(16403, 1);
    }

    public static void keyAg() {
        queueSound(16403, 1);
    }

    public static void keyAh() {
        queueSound(16420, 1);
    }

    public static void keyAi() {
        // Stages 3 and 7 never queue this key.
        if (currentStage == 3 || currentStage == 7) {
            return;
        }
        queueSound(16425, 1);
    }

    public static void keyAj() {
        queueSound(16408, 1);
    }

    public static void keyAk() {
        queueSound(16426, 1);
    }

    private static void onCursorMoved() {
        // Pages 0 and 1 never queue this key.
        if (currentPage == 1 || currentPage == 0) {
            return;
        }
        queueSound(16409, 1);
    }

    public static void keyAl() {
        queueSound(16402, 1);
    }

    public static void keyAm() {
        queueSound(16430, 1);
    }

    public static void keyAn() {
        queueSound(16414, 1);
    }

    public static void keyAo() {
        queueSound(16417, 1);
    }

    public static int scaleToView(int value) {
        // Multiplying before dividing keeps precision. A designWidth of zero throws.
        return value * viewHeight / designWidth;
    }

    public static short scaleDistance(short value) {
        return value;
    }

    public static int scale(int value) {
        return value;
    }

    private static boolean hasBothFlags() {
        // True only when bits 0 and 1 are both set.
        return (stateFlags & 3) == 3;
    }

    private static void updateFrame(long elapsed) {
        // A set updating flag swallows exactly one whole frame, including event timing, and is
        // then cleared.
        if (updating) {
            updating = false;
            return;
        }
        // baseTime stands still while transitioning.
        if (!transitioning) {
            baseTime += elapsed;
        }
        updateEvents(elapsed);
        short command;
        // Drains the whole queue in one frame. Each command goes to both handlers, in this order.
        while ((command = pollQueue()) != -1) {
            handleCommand(command);
            handleCommand2(command);
        }
        long delta = elapsed;
        // Either demo limit, time or count, ends play the same way by setting action 4.
        if (canOpenLink && demoTimeSet
                && demoElapsed >= demoTimeLimit) {
            saveStageState();
            nextAction = 4;
            demoFlagUnused = true;
        }
        if (canOpenLink && demoGameSet
                && camX >= demoGameLimit) {
            saveStageState();
            nextAction = 4;
            demoFlagUnused = true;
        }
        flagBits2 = 0;
        if (quitRequested) {
            quitRequested = false;
            currentScene.restartFromCheckpoint();
        } else {
            if (!transitioning) {
                // Each triple's third slot accumulates elapsed time. An expired entry is removed
                // by shifting later triples down, and i is stepped back so the shifted entry is
                // not skipped.
                for (int i = 0; i < eventCount; i++) {
                    eventQueue[i * 3 + 2] += delta;
                    if (eventQueue[i * 3 + 2] > getSpriteDuration(2)) {
                        for (int k = i + 1; k < eventCount; k++) {
                            eventQueue[(k - 1) * 3] = eventQueue[k * 3];
                            eventQueue[(k - 1) * 3 + 1] = eventQueue[k * 3 + 1];
                            eventQueue[(k - 1) * 3 + 2] = eventQueue[k * 3 + 2];
                        }
                        eventCount--;
                        i--;
                    }
                }
                for (int i = 0; i < lineCount; i++) {
                    effectIds[(i << 2) + 3] += delta;
                    // Quads age in slot 3 against the lifetime that attrTable gives for the id in
                    // slot 2.
                    if (effectIds[(i << 2) + 3] > attrTable[effectIds[(i << 2) + 2]]) {
                        for (int k = i + 1; k < lineCount; k++) {
                            effectIds[k - 1 << 2] = effectIds[k << 2];
                            effectIds[(k - 1 << 2) + 1] = effectIds[(k << 2) + 1];
                            effectIds[(k - 1 << 2) + 2] = effectIds[(k << 2) + 2];
                            effectIds[(k - 1 << 2) + 3] = effectIds[(k << 2) + 3];
                        }
                        lineCount--;
                        i--;
                    }
                }
                long time = delta;
                for (int i = 0; i < effectCount; i++) {
                    // Slot 2 of each triple counts down. iconImages2 is shifted together with
                    // imagePos so that index k always pairs an image with its position.
                    if ((imagePos[i + i + i + 2] -= time) <= 0) {
                        for (int k = i + 1; k < effectCount; k++) {
                            int j = k + k + k;
                            iconImages2[k - 1] = iconImages2[k];
                            imagePos[j - 3] = imagePos[j];
                            imagePos[j - 2] = imagePos[j + 1];
                            imagePos[j - 1] = imagePos[j + 2];
                        }
                        effectCount--;
                        i--;
                    }
                }
                sprites[11].update(delta);
                if (hasFlags(8192)) {
                    boss.update(delta);
                    if (activeSlot > 0) {
                        byte slot = 0;
                        while (slot < activeSlot) {
                            // Each trail point moves a quarter of the way toward the scroll step
                            // per frame. For example, 0 toward 100 gives 25, then 43.
                            trailX[slot] = (short) (3 * trailX[slot] + scrollStepX >> 2);
                            trailY[slot] = (short) (3 * trailY[slot] + scrollStepY >> 2);
                            if (abs(trailX[slot] - scrollStepX) < 24
                                    && abs(trailY[slot] - scrollStepY)
                                    < 24) {
                                // All slots from this one upward count as collected, capped at
                                // 999. activeSlot is then cut to this slot, which also ends the
                                // loop.
                                if ((GameScreen.bonus += activeSlot - slot) > 999) {
                                    GameScreen.bonus = 999;
                                }
                                int pad1 = 114;
                                long zero = 0L;
                                int pad2 = 114;
                                postEvent((short) 114, zero, null);
                                activeSlot = slot;
                            }
                            slot = (byte) (slot + 1);
                        }
                    }
                }
                GameScreen.holdFlag = false;
                Sprite.updateAllFlagged(Sprite.getHead(true), delta, drawCoords);
                Sprite.updateAllMoving(Sprite.getHead(true), delta, drawCoords);
                long delta2 = delta;
                for (int k = 0; k < spriteIndex; k++) {
                    decorationSprites[decorationExtra[k]].advance(delta2, true);
                }
                if (isPrimaryMode() || isSecondaryMode()) {
                    int pad3 = 0;
                    int pad4 = 0;
                    int dy = cacheInitialized - offsetY;
                    int dx = savedWidth - offsetX2;
                    for (int box = 0; box < collisionBoxes.length; box++) {
                        int baseY = collisionBoxes[box][1]
                                - (hoverIndex2 * collisionBoxes[box][0] >> 8);
                        int step = 25;
                        // The step shrinks to 80 percent once for each level below 5 in slot 2.
                        // For example, slot 2 = 3 gives 25, then 20, then 16.
                        for (int k = 0; k < 5 - collisionBoxes[box][2]; k++) {
                            step = step * 80 / 100;
                        }
                        collisionBoxes[box][0] -= step * 5;
                        // baseY was taken before the x change, so y shifts by hoverIndex2 times
                        // the x change divided by 256. This keeps the box on its slope.
                        int newY = baseY
                                + (hoverIndex2 * collisionBoxes[box][0] >> 8);
                        // Positions are 8.8 fixed point, so the camera movement since last frame
                        // is shifted by 8 and subtracted. This makes boxes move against the
                        // camera.
                        collisionBoxes[box][0] -= dx << 8;
                        collisionBoxes[box][1] = newY - (dy << 8);
                        // A box that leaves the top or bottom wraps by one screen height and gets
                        // a new random x in 0..screenWidth.
                        if (collisionBoxes[box][1] >> 8 < 0) {
                            collisionBoxes[box][1] += screenHeight << 8;
                            collisionBoxes[box][0] = (0 + (random.nextInt() & 0x7fffffff) % (screenWidth + 1)) << 8;
                        }
                        if (collisionBoxes[box][1] >> 8 > screenHeight) {
                            collisionBoxes[box][1] -= screenHeight << 8;
                            collisionBoxes[box][0] = (0 + (random.nextInt() & 0x7fffffff) % (screenWidth + 1)) << 8;
                        }
                        if (collisionBoxes[box][0] >> 8 < -2) {
                            collisionBoxes[box][0] += screenWidth << 8;
                        } else if (collisionBoxes[box][0] >> 8 > screenWidth) {
                            collisionBoxes[box][0] -= (screenWidth + 2) << 8;
                        }
                        collisionBoxes[box][3] += collisionBoxes[box][4];
                        // Slot 3 swings between minus and plus slot 5 (shifted by 8), with
                        // velocity slot 4 reversing at each bound.
                        if (collisionBoxes[box][3] < -collisionBoxes[box][5] << 8) {
                            collisionBoxes[box][3] = -collisionBoxes[box][5] << 8;
                            collisionBoxes[box][4] = -collisionBoxes[box][4];
                        }
                        if (collisionBoxes[box][3] > collisionBoxes[box][5] << 8) {
                            collisionBoxes[box][3] = collisionBoxes[box][5] << 8;
                            collisionBoxes[box][4] = -collisionBoxes[box][4];
                        }
                    }
                    // Records this frame's camera position as the baseline for next frame's delta.
                    savedWidth = offsetX2;
                    cacheInitialized = offsetY;
                }
            }
            updateSprites(delta);
            Sprite.clearSpriteList(Sprite.getHead(true));
            updateCamera(elapsed);
            if (dirty3) {
                resetSound(true);
                unloadLevel();
                canDraw = false;
                if (introFlag) {
                    loading = false;
                    loadStateTable((byte) 0);
                    exitLevel();
                    introFlag = false;
                } else {
                    switch (nextAction) {
                        case -1:
                            showResultScreen(false);
                            break;
                        case -2:
                            beginSequence(1);
                            nextAction = -1;
                            break;
                        case -3:
                            beginSequence(2);
                            nextAction = -1;
                            break;
                        // When the demo condition fails, this case falls through to default and
                        // resets with action 4.
                        case 4:
                            if (canOpenLink
                                    && demoFlagUnused) {
                                gameState = 24;
                                startEffect(20, false, (byte) 0, (byte) 2);
                                resetCursor();
                                loadStateTable((byte) 0);
                                queueSound(32768, 1);
                                setScreenState(23);
                                nextAction = -1;
                                break;
                            }
                        default:
                            resetGame(nextAction);
                            nextAction = -1;
                    }
                }
            }
        }
        // Event 33 fires only on a frame with no activity, and activeThisFrame is cleared
        // afterwards for the next frame.
        if (!GameScreen.activeThisFrame
                && GameScreen.pendingRelease) {
            GameScreen.pendingRelease = false;
            int pad5 = 33;
            long zero2 = 0L;
            int pad6 = 33;
            postEvent((short) 33, zero2, null);
        }
        GameScreen.activeThisFrame = false;
    }

    private static void reloadResource(int index) {
        // Drawing stays off while data reloads. A failed load is swallowed, and the stage still
        // starts.
        canDraw = false;
        resetSound(true);
        try {
            DataInputStream stream;
            SpriteObject.loadData(stream = openResource(resourceName));
            stream.close();
        } catch (Exception ex) {
            ex.getMessage();
        }
        startStage(index);
        updateDifficultyKey();
        updating = false;
        canDraw = true;
    }

    private static Sprite firstAdded;
    private static int mask2;
    private static int lastGroup;

    private static void drawScene(Graphics graphics) {
        // Nothing is painted at all until canDraw is set.
        if (canDraw) {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            for (Sprite sprite = headActor; sprite != null; sprite = sprite.linkPrev) {
                sprite.updateFlags();
            }
            if (hasFlags(4)) {
                int viewEndX = screenWidth;
                int viewEndY = screenHeight;
                graphics.setClip(0, 0, viewEndX, viewEndY);
                int scrollOffsetX = -offsetX2;
                int scrollOffsetY = -offsetY;
                if (hasFlags(1)) {
                    if (built) {
                        animStepX = 0;
                        animStepY = 0;
                        decorIndex = 0;
                        decorRow = 0;
                        for (animIndex = 0; animIndex < animFrameCount; animIndex++) {
                            drawLayer(animStepX, animStepY, graphics,
                                    scrollOffsetX, scrollOffsetY);
                            animStepX = (byte) (animStepX + 2);
                            animStepY = (byte) (animStepY + 4);
                        }
                    }
                }
                int bgX3 = offsetX2 - 24, bgY3 = offsetY - 24;
                // The first visible column is ceil((-bgX3 - 48) / 24), clamped to 0. With offsetX2
                // = -100: bgX3 = -124, 76 / 24 = 3 remainder 4, so minCol = 4. drawX is advanced
                // before use, which puts column col at offsetX2 + col * 24. Here that is -4,
                // inside the -24 margin.
                int minCol = (-bgX3 - 48) / 24;
                if ((-bgX3 - 48) % 24 > 0)
                    minCol++;
                int minRow = (-bgY3 - 48) / 24;
                if ((-bgY3 - 48) % 24 > 0)
                    minRow++;
                if (minCol < 0)
                    minCol = 0;
                if (minRow < 0)
                    minRow = 0;
                int drawX = bgX3 + minCol * 24;
                for (int col = minCol; col < mapWidth; col++) {
                    drawX += 24;
                    int drawY = bgY3 + minRow * 24;
                    // mapWidth bounds the columns and mapHeight the rows. frameIndex has two
                    // entries per cell, so a row spans 2 * mapWidth entries, and only the low
                    // byte picks the tile.
                    for (int row = minRow; row < mapHeight; row++) {
                        drawY += 24;
                        // Past the right edge, setting both counters to their limits ends both
                        // loops. Past the bottom edge, only the row loop ends, and the next column
                        // starts again at minRow.
                        if (drawX > viewEndX) {
                            row = mapHeight;
                            col = mapWidth;
                        } else if (drawY > viewEndY) {
                            row = mapHeight;
                        } else if (drawX >= -24 && drawY >= -24) {
                            int tile = frameIndex[((row * 2) * mapWidth) + (col * 2)] & 0xff;
                            short[] baseTile = tileImageRefs[tile];
                            // The cell clip is intersected with the screen so that tiles and their
                            // offset overlays cannot draw outside the 24-pixel cell or the screen.
                            graphics.setClip(drawX, drawY, 24, 24);
                            graphics.clipRect(0, 0, viewEndX, viewEndY);
                            if (baseTile[0] != -1) {
                                Image ti = tileImages[baseTile[0]];
                                graphics.drawRegion(ti, 0, 0, ti.getWidth(), ti.getHeight(),
                                        mapDirection(textureInfo[baseTile[0]][1]), drawX, drawY,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                            short[] bg = bgLayer[tile];
                            // bgLayer entries are triples of image index, x offset and y offset
                            // within the cell. An index of -1 draws nothing.
                            for (int b = 0; b < bg.length; b += 3) {
                                if (bg[b] != -1) {
                                    Image ti = tileImages[bg[b]];
                                    graphics.drawRegion(ti, 0, 0, ti.getWidth(), ti.getHeight(),
                                            mapDirection(textureInfo[bg[b]][1]), drawX + bg[b + 1],
                                            drawY + bg[b + 2],
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                }
                // This restores the play-area clip that the layer, marker and actor drawing below
                // relies on.
                graphics.setClip(cameraX, cameraY, clipW, clipH);
            }
            drawActors(graphics, (byte) 1);
            for (int j0 = 0; j0 < 8; j0++) {
                // Layers 0 to 7 are switched by flag bits 8 to 1024. Only layer 0 can be wrapped
                // by LayerEffect.
                if (hasFlags((short) (8 << j0))) {
                    if (j0 == 0 && hasBoss()) {
                        BattleScreen.clipAboveGround(graphics);
                        drawLayer(graphics, j0);
                        BattleScreen.resetClip(graphics);
                    } else {
                        drawLayer(graphics, j0);
                    }
                }
            }
            if (cellMarks != null && hasFlags(16384)) {
                // Visible cells come from the Sprite view bounds. The +1 covers a partly visible
                // last cell, and the range is clamped to the grid size. Marks are stored
                // row-major, mapWidth per row. The sprite is drawn at the cell's horizontal
                // centre and bottom edge.
                int minCX11 = Sprite.viewLeft / 24,
                        minCY13 = Sprite.viewTop / 24;
                int maxCX15 = Sprite.viewRight / 24 + 1,
                        maxCY17 = Sprite.viewBottom / 24 + 1;
                if (maxCX15 > mapWidth)
                    maxCX15 = mapWidth;
                if (maxCY17 > mapHeight)
                    maxCY17 = mapHeight;
                int rowStart19 = mapWidth * minCY13;
                for (int row = minCY13; row < maxCY17; row++) {
                    for (int col = minCX11; col < maxCX15; col++)
                        if (cellMarks[rowStart19 + col])
                            sprites[11].draw(graphics, cameraX + col * 24
                                    + offsetX2 + 24 / 2, cameraY
                                    + (row + 1) * 24 + offsetY);
                    rowStart19 += mapWidth;
                }
            }
            if (hasFlags(32768)) {
                for (int i = 0; i < eventCount; i++) {
                    paintSprite(
                            2,
                            graphics,
                            cameraX + eventQueue[3 * i] + offsetX2,
                            cameraY + eventQueue[3 * i + 1] + offsetY,
                            eventQueue[3 * i + 2]);
                }
                for (int i = 0; i < lineCount; i++) {
                    int materialId, shapeId;
                    int x2d, y2d;
                    int width, height;
                    // Entries are x, y, the third argument of addLine, and a fourth value that
                    // addLine always writes as 0.
                    width = effectIds[4 * i + 0];
                    height = effectIds[4 * i + 1];
                    x2d = width + offsetX2 + cameraX;
                    y2d = height + offsetY + cameraY;
                    materialId = effectIds[4 * i + 3];
                    shapeId = effectIds[4 * i + 2];
                    paintSpriteAt(3, graphics, x2d, y2d, materialId, shapeId);
                }
            }
            if (hasFlags(65536)) {
                for (int i7 = 0; i7 < effectCount; i7++) {
                    int ix = cameraX + imagePos[3 * i7 + 0] + offsetX2;
                    int iy = cameraY + imagePos[3 * i7 + 1] + offsetY;
                    graphics.drawImage(iconImages2[i7], ix, iy,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            // Actors in group 1 draw under the layers and effects, and group 0 draws over them.
            drawActors(graphics, (byte) 0);
            if (isPrimaryMode() || isSecondaryMode()) {
                // 16777215 is white. The other colour is used only while flashing is set.
                graphics.setColor(flashing ? 16649472 : 16777215);
                for (int i = 0; i < collisionBoxes.length; i++) {
                    int dist = 256;
                    // Box coordinates are 8.8 fixed point, so >> 8 gives pixels. The size starts
                    // at 256 and shrinks by 85 % once for each step of 5 - box[2]. With box[2] = 5
                    // the box is 2 px. With box[2] = 3 the size goes 256 → 217 → 184, so 368 >> 8
                    // = 1 px. Integer division truncates at each step.
                    int zoomx256 = (int) (collisionBoxes[i][0] + collisionBoxes[i][3]
                            * collisionBoxes[i][2]) >> 8;
                    int zoomy256 = (int) (collisionBoxes[i][1]) >> 8;
                    for (int j = 0; j < 5 - collisionBoxes[i][2]; j++) {
                        dist = dist * 85 / 100;
                    }
                    graphics.fillRect(zoomx256, zoomy256, (dist * 2) >> 8, (dist * 2) >> 8);
                }
            }
            if (hasFlags(131072)) {
                graphics.setColor(fillColor);
                fillRect(graphics, 0, 0, viewWidth, viewHeight);
            }
            paintSprites(graphics);
            if (hasFlags(8192)) {
                drawHud(graphics);
            }
            // fireHeld swaps which corner each image is drawn in. The early returns leave the same
            // full-screen clip as the final line.
            if (!fireHeld) {
                if (!hasBothFlags()) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (!altMode) {
                        graphics.drawImage(backgroundImage2, 0, viewHeight,
                                Graphics.LEFT | Graphics.BOTTOM);
                        boolean flagSet = hasFlag(0, 1);
                        if (!flagSet) {
                            graphics.drawImage(cursorImage2, viewWidth, viewHeight,
                                    Graphics.RIGHT | Graphics.BOTTOM);
                        }
                    } else {
                        graphics.drawImage(bannerImage3, 0, viewHeight,
                                Graphics.LEFT | Graphics.BOTTOM);
                        if (!altHidden) {
                            graphics.drawImage(altOverlay, viewWidth, viewHeight,
                                    Graphics.RIGHT | Graphics.BOTTOM);
                        }
                    }
                }
            } else {
                if (!hasBothFlags()) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (!altMode) {
                        graphics.drawImage(backgroundImage2, viewWidth, viewHeight,
                                Graphics.RIGHT | Graphics.BOTTOM);
                        boolean flagSet = hasFlag(0, 1);
                        if (flagSet) {
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            return;
                        }
                        graphics.drawImage(cursorImage2, 0, viewHeight,
                                Graphics.LEFT | Graphics.BOTTOM);
                    } else {
                        graphics.drawImage(bannerImage3, viewWidth, viewHeight,
                                Graphics.RIGHT | Graphics.BOTTOM);
                        if (altHidden) {
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            return;
                        }
                        graphics.drawImage(altOverlay, 0, viewHeight, Graphics.LEFT
                                | Graphics.BOTTOM);
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    public static void setFlags(int bits) {
        flags |= bits;
    }

    public static void clearFlags(int bits) {
        flags &= ~bits;
    }

    private static boolean hasFlags(int bits) {
        // True when any of the given bits is set, not all of them.
        return (flags & bits) != 0;
    }

    public static void spawnPuff(int x, int y) {
        // At most 20 markers are kept, three shorts each, so eventQueue needs at least 60 entries.
        // Extra calls are dropped silently.
        if (eventCount <= 19) {
            eventQueue[3 * eventCount] = (short) x;
            eventQueue[(3 * eventCount) + 1] = (short) y;
            eventQueue[(3 * eventCount) + 2] = (short) 0;
            eventCount++;
        }
    }

    public static void spawnCoinEffect(int first, int second, int third) {
        // At most 30 coin effects, four shorts each. Later calls are dropped silently.
        if (lineCount <= 29) {
            effectIds[(4 * lineCount)] = (short) first;
            effectIds[(4 * lineCount) + 1] = (short) second;
            effectIds[(4 * lineCount) + 2] = (short) third;
            effectIds[(4 * lineCount) + 3] = (short) 0;
            lineCount++;
        }
    }

    public static void spawnEffect(Image image, int kind, int x, int y) {
        // At most 9 images. Later calls are dropped silently.
        if (effectCount >= 9) {
            return;
        }
        iconImages2[effectCount] = image;
        imagePos[3 * effectCount] = x;
        imagePos[3 * effectCount + 1] = y;
        imagePos[3 * effectCount + 2] = kind;
        effectCount++;
    }

    public static void setFillColor(int c) {
        fillColor = c;
    }

    private static void drawLayer(Graphics graphics, int layer) {
        Sprite sprite = actorList[layer];
        while (sprite != null) {
            // next is read before paint, so painting may unlink this sprite without breaking the
            // walk.
            Sprite next = sprite.linkPrev;
            if (sprite.hasFlag(32768) || sprite.isOnScreen()) {
                sprite.paint(graphics);
            }
            sprite = next;
        }
    }

    public static void insertNode(Sprite sprite, int layer) {
        // Unlinking first keeps the sprite from being in two lists at once. Layer -1 means the
        // head chain.
        unlinkNode(sprite);
        if (layer != -1) {
            linkToLayer(sprite, layer);
        } else {
            linkAtHead(sprite);
        }
    }

    private static void unlinkNode(Sprite sprite) {
        // A sprite is the head of at most one list. The head chain is checked before the layer
        // heads, and whichever head pointed at the sprite moves to its linkPrev.
        if (sprite == headActor) {
            headActor = sprite.linkPrev;
        } else {
            for (int i = 0; i < actorList.length; i++) {
                if (actorList[i] == sprite) {
                    actorList[i] = sprite.linkPrev;
                }
            }
        }
        Sprite.unlinkSprite2(sprite);
    }

    public static void removeNode(Sprite sprite) {
        unlinkNode(sprite);
        Sprite.unlinkSprite(sprite);
    }

    public static void addSprite(Sprite sprite, int layer) {
        // Unlike insertNode, nothing is unlinked here, so the sprite must not already be in a
        // list. firstAdded is set only once until reset.
        if (layer != -1) {
            linkToLayer(sprite, layer);
        } else {
            linkAtHead(sprite);
        }
        if (firstAdded == null) {
            firstAdded = sprite;
        }
        Sprite.insertSorted(sprite, true);
        Sprite.insertSorted(sprite, false);
    }

    /**
     * actorList[layer] holds the most recently linked sprite, and walks follow linkPrev from
     * newest to oldest.
     */
    private static void linkToLayer(Sprite sprite, int layer) {
        if (actorList[layer] != null) {
            Sprite.linkAfter(actorList[layer], sprite);
        }
        actorList[layer] = sprite;
    }

    private static void linkAtHead(Sprite sprite) {
        if (headActor != null) {
            Sprite.linkAfter(headActor, sprite);
        }
        headActor = sprite;
    }

    public static void reset() {
        // Clearing 131072 stops the full-view fill. The timed event queue is left untouched.
        clearFlags(131072);
        firstAdded = null;
        cellMarks = null;
        headActor = null;
        if (actorList != null) {
            for (int i = 0; i < actorList.length; i++) {
                actorList[i] = null;
            }
        }
        eventCount = 0;
        lineCount = 0;
        effectCount = 0;
    }

    public static void notifyOverlapping(int event, int x1, int x2, int y1,
                                         int y2, Sprite sprite) {
        if (null == sprite) {
            sprite = currentScene;
        }
        // The loop advances before it tests, so the starting sprite itself is never notified. The
        // comparisons are strict, so boxes that only touch edges do not count. A sprite reachable
        // through both chains gets the event once from each walk.
        for (Sprite current = sprite; (current = current.getNext()) != null;) {
            if (current.getLeft() < x2 && current.getRight() > x1 && current.getTop() < y2
                    && current.getBottom() > y1) {
                current.applyDamage(event);
            }
        }
        for (Sprite current = sprite; (current = current.getNextY()) != null;) {
            if (current.getLeft() < x2 && current.getRight() > x1 && current.getTop() < y2
                    && current.getBottom() > y1) {
                current.applyDamage(event);
            }
        }
    }

    private static void startEvents(int[] keyMap, short[] types, int mask,
                                    byte repeatMode) {
        eventTypes = types;
        setKeyMap(keyMap);
        setRepeatMode(repeatMode);
        // No group is active until keys arrive.
        activeGroups = 0;
        mask2 = mask;
    }

    // eventState tracks a quick second press of the same key within 200 ms
    private static void updateEvents(long delta) {
        if (eventState != 0 && eventState != 1) {
            loopStart += delta;
            eventFlags = 0;
        }
        for (int i = 0; i < activeCount; i++) {
            int keyId = activeIds[i];
            int group = 0;
            if (keyId >= 0 && keyId < keyMap.length) {
                group = keyMap[keyId];
            }
            boolean fire = true;
            // Keys whose group is in mask2 fire once per group until a different group is pressed.
            // lastGroup is cleared only when no key is active, so holding a key does not repeat
            // it. Out-of-range keys get group 0, which is never masked.
            if ((mask2 & group) != 0) {
                if (lastGroup != group) {
                    fire = true;
                    lastGroup = group;
                } else {
                    fire = false;
                }
            }
            if (fire && keyId < eventTypes.length) {
                short type = eventTypes[keyId];
                boolean handled = false;
                if (eventState != 0) {
                    if (type == 1) {
                        eventFlags = (byte) (eventFlags | 1);
                        switch (eventState) {
                            case 1:
                                eventState = 2;
                                eventSubState = 1;
                                loopStart = 0L;
                                break;
                            case 2:
                                if (loopStart > 200L
                                        || eventSubState != 1) {
                                    eventState = 4;
                                }
                                break;
                            case 3:
                                // A quick second press of the same key replaces its plain event
                                // with event 2, or event 3 for type 0. Pressing the other key, or
                                // holding longer than 200 ms, cancels the sequence.
                                if (eventSubState == 1) {
                                    handled = true;
                                    postEvent((short) 2, 0L, null);
                                } else {
                                    eventState = 4;
                                }
                                break;
                        }
                    } else if (type == 0) {
                        eventFlags = (byte) (eventFlags | 2);
                        switch (eventState) {
                            case 1:
                                eventState = 2;
                                eventSubState = 2;
                                loopStart = 0L;
                                break;
                            case 2:
                                if (loopStart > 200L
                                        || eventSubState != 2) {
                                    eventState = 4;
                                }
                                break;
                            case 3:
                                if (eventSubState == 2) {
                                    handled = true;
                                    postEvent((short) 3, 0L, null);
                                } else {
                                    eventState = 4;
                                }
                                break;
                        }
                    }
                }
                if (!handled) {
                    postEvent(eventTypes[keyId], 0L, null);
                }
            }
        }
        if (activeCount == 0) {
            lastGroup = 0;
        }
        switch (eventState) {
            case 2:
                // eventFlags stays 0 only if no type 0 or 1 key was seen this call, meaning the
                // first press has been released.
                if (eventFlags == 0) {
                    eventState = 3;
                    loopStart = 0L;
                }
                break;
            case 3:
                if (loopStart > 200L) {
                    eventState = 1;
                }
                break;
            case 4:
                eventState = 1;
                break;
        }
    }

    public static void initQueue() {
        // The queue starts in the middle of the ring. It is empty when the slot after headIndex
        // equals queueTail.
        headIndex = eventIds.length >> 1;
        queueTail = headIndex + 1;
        for (int i = 0; i < eventIds.length; i++) {
            eventTargets[i] = null;
            eventIds[i] = -1;
            eventTimes[i] = 0L;
        }
    }

    private static short pollQueue() {
        short event = -1;
        int slot = wrapIndex(headIndex + 1);
        // Only the oldest entry is examined. A later entry that is already due waits until this
        // one is due. -1 means nothing was taken.
        if (slot != queueTail && eventTimes[slot] <= baseTime) {
            event = eventIds[slot];
            eventTimes[slot] = 0L;
            headIndex = slot;
            // The target is cleared before tryAddState, so the slot holds no reference afterwards.
            // The event is also returned to the caller.
            if (eventTargets[slot] != null) {
                Sprite target = eventTargets[slot];
                eventTargets[slot] = null;
                target.triggerState(event);
            }
        }
        return event;
    }

    public static void fireEvent(short event) {
        postEvent(event, 0L, null);
    }

    public static void postDelayed(short event, long delay) {
        postEvent(event, delay, null);
    }

    public static void sendEvent(short event, Sprite target) {
        postEvent(event, 0L, target);
    }

    /**
     * Inserts an event into the circular queue, which is kept sorted by time.
     * The queue grows by 20 slots when it is full.
     */
    public static void postEvent(short eventId, long delay, Sprite target) {
        // Head and tail meet when the ring is full, so the arrays grow before anything is
        // inserted.
        if (queueTail == headIndex) {
            short[] extIds = new short[eventIds.length + 20];
            long[] extTimes = new long[eventIds.length + 20];
            Sprite[] extTargets = new Sprite[eventIds.length + 20];
            // Copying starts at slot 10 so both ends get spare room. With length 8, slots head+1
            // onward go to 10..17, head becomes 9 and tail 17, which leaves 0..9 and 17..27 free.
            int i = 10;
            int j = headIndex + 1;
            while (i < 10 + eventIds.length) {
                if (j >= eventIds.length) {
                    j -= eventIds.length;
                }
                extIds[i] = eventIds[j];
                extTimes[i] = eventTimes[j];
                extTargets[i] = eventTargets[j];
                i++;
                j++;
            }
            headIndex = 9;
            queueTail = 9 + eventIds.length;
            eventIds = extIds;
            eventTimes = extTimes;
            eventTargets = extTargets;
        }
        int insertPos = -1;
        long eventTime = baseTime + delay;
        int low = headIndex + 1;
        int high = queueTail - 1;
        // When the live range wraps, high is raised by the array length so low..high counts
        // upward, and wrapIndex maps each position back into the arrays.
        if (low - high > 1) {
            high += eventIds.length;
        }
        // atEnd makes the insert move the earlier entries toward the head instead of moving the
        // later ones toward the tail. That way only the half chosen by the first comparison moves.
        boolean atEnd = false;
        boolean onAfter = true;

        do {
            onAfter = true;
            // Binary search; only the first comparison decides which end the entry is shifted from
            while (insertPos == -1 && low <= high) {
                int mid = (high + low) >> 1;
                if (eventTime == eventTimes[wrapIndex(mid)]) {
                    insertPos = wrapIndex(mid);
                } else if (eventTime < eventTimes[wrapIndex(mid)]) {
                    high = mid - 1;
                    if (onAfter != false) {
                        atEnd = true;
                    }
                } else {
                    low = mid + 1;
                }
                if (onAfter == true) {
                    onAfter = false;
                }
            }
            if (insertPos != -1) {
                boolean moved = false;
                // On equal times the new event goes after every queued event with that time. The
                // scan stops at the tail.
                while (insertPos != queueTail && eventTimes[insertPos] == eventTime) {
                    insertPos = wrapIndex(insertPos + 1);
                    moved = true;
                }
                // A head-side insert puts the new entry after the one at insertPos, so step back
                // to the last entry with the same time.
                if (atEnd && moved) {
                    insertPos = wrapIndex(insertPos - 1);
                }
            } else {
                // low is the first entry later than eventTime.
                insertPos = wrapIndex(low);
                if (atEnd && eventTime < eventTimes[insertPos]) {
                    insertPos = wrapIndex(insertPos - 1);
                }
            }
            Sprite tmpEventTarget = target;
            boolean tmpFrontEnd = atEnd;
            long tmpEventTime = eventTime;
            short tmpEventId = eventId;
            int tmpInsertPos = insertPos;
            // Entries from insertPos to the last one move one slot toward the tail, and the new
            // entry lands in front of the one that was at insertPos.
            if (tmpFrontEnd == false) {
                int i = queueTail;
                while (i != tmpInsertPos) {
                    int source = wrapIndex(i - 1);
                    eventIds[i] = eventIds[source];
                    eventTimes[i] = eventTimes[source];
                    eventTargets[i] = eventTargets[source];
                    if (i == 0) {
                        i = eventIds.length;
                    }
                    --i;
                }
                queueTail = wrapIndex(++queueTail);
            } else {
                // Entries after the head up to insertPos move one slot toward the head, and the
                // new entry takes insertPos.
                int i = headIndex;
                while (i != tmpInsertPos) {
                    int source = wrapIndex(i + 1);
                    eventIds[i] = eventIds[source];
                    eventTimes[i] = eventTimes[source];
                    eventTargets[i] = eventTargets[source];
                    if (i == eventIds.length - 1) {
                        i = -1;
                    }
                    ++i;
                }
                headIndex = wrapIndex(--headIndex);
            }
            eventIds[tmpInsertPos] = tmpEventId;
            eventTimes[tmpInsertPos] = tmpEventTime;
            eventTargets[tmpInsertPos] = tmpEventTarget;
            return;
        } while (false);
    }

    /**
     * Reschedules a queued event with the given id and target, or schedules it if absent.
     */
    public static void postEventOnce(short eventId, long newTime, Sprite newTarget) {

        int eventIndex = -1;
        int begPos = headIndex + 1;
        int endPos = queueTail - 1;
        if (begPos - endPos > 1) {
            endPos += eventIds.length;
        }
        // An entry matches only if both the id and the same target reference match. The first
        // match wins.
        for (int i = begPos; eventIndex == -1 && i <= endPos; i++) {
            int j = (wrapIndex(i));
            if (eventIds[j] == eventId && eventTargets[j] == newTarget) {
                eventIndex = j;
            }
        }
        if (eventIndex == -1) {
            postEvent(eventId, newTime, newTarget);
            return;
        }
        // newTime is a delay added to baseTime, the same as in postEvent.
        long longTime = baseTime + newTime;
        eventTimes[eventIndex] = longTime;
        // Bubble the entry towards the head while it is earlier than its predecessor
        int first = wrapIndex(begPos);
        int prev;
        for (; eventIndex != first
                && eventTimes[eventIndex] < eventTimes[wrapIndex(eventIndex - 1)]; eventIndex = prev) {
            prev = wrapIndex(eventIndex - 1);
            eventTimes[eventIndex] = eventTimes[prev];
            eventIds[eventIndex] = eventIds[prev];
            eventTargets[eventIndex] = eventTargets[prev];
            eventTimes[prev] = longTime;
            eventIds[prev] = eventId;
            eventTargets[prev] = newTarget;
        }

        // Bubble the entry towards the tail while it is later than its successor
        int last = wrapIndex(endPos);
        int next;
        for (; eventIndex != last
                && eventTimes[eventIndex] > eventTimes[wrapIndex(eventIndex + 1)]; eventIndex = next) {
            next = wrapIndex(eventIndex + 1);
            eventTimes[eventIndex] = eventTimes[next];
            eventIds[eventIndex] = eventIds[next];
            eventTargets[eventIndex] = eventTargets[next];
            eventTimes[next] = longTime;
            eventIds[next] = eventId;
            eventTargets[next] = newTarget;
        }

    }

    /**
     * Removes the first queued event with the given id.
     *
     * @param id event id
     * @return true if an event was removed
     */
    public static boolean cancelEvent(short id) {
        int index = -1;
        int begPos = headIndex + 1;
        int endPos = queueTail - 1;
        if (begPos - endPos > 1) {
            endPos += eventIds.length;
        }
        for (int i = begPos; index == -1 && i <= endPos; i++) {
            int j = (wrapIndex(i));
            if (eventIds[j] == id) {
                // index keeps the unwrapped position so the shift loop below can compare it with
                // endPos.
                index = i;
            }
        }
        if (index != -1) {
            // Later entries move one slot toward the head and keep their order. The last step
            // copies the free tail slot.
            for (int i = index; i <= endPos; i++) {
                int j = (wrapIndex(i));
                int k = (wrapIndex(i + 1));
                eventIds[j] = eventIds[k];
                eventTimes[j] = eventTimes[k];
                eventTargets[j] = eventTargets[k];
            }
            queueTail = wrapIndex(--queueTail);
            return true;
        }
        return false;
    }

    /**
     * Removes the first queued event with the given id and target.
     *
     * @param id event id
     * @param target event target
     * @return true if an event was removed
     */
    public static boolean cancelEvent(short id, Sprite target) {
        int index = -1;
        int begPos = headIndex + 1;
        int endPos = queueTail - 1;
        if (begPos - endPos > 1) {
            endPos += eventIds.length;
        }
        for (int i = begPos; index == -1 && i <= endPos; i++) {
            int j = wrapIndex(i);
            if (eventIds[j] == id && eventTargets[j] == target) {
                index = i;
            }
        }
        if (index != -1) {
            for (int i = index; i <= endPos; i++) {
                int j = wrapIndex(i);
                int k = wrapIndex(i + 1);
                eventIds[j] = eventIds[k];
                eventTimes[j] = eventTimes[k];
                eventTargets[j] = eventTargets[k];
            }
            queueTail = wrapIndex(--queueTail);
            return true;
        }
        return false;
    }

    /**
     * Corrects only one wrap, so index must lie in [-length, 2*length).
     */
    private static int wrapIndex(int index) {
        if (index >= eventIds.length) {
            return index - eventIds.length;
        }
        if (index < 0) {
            return index + eventIds.length;
        }
        return index;
    }

    private static void drawActors(Graphics g, byte layer) {
        if (Game.hasFlags(4096)) {
            if (layer == 1) {
                // spriteIndex counts animated sprites drawn since it was last reset. It is reset
                // only when layer 1 is drawn.
                spriteIndex = 0;
            }
            int baseX = cameraX + offsetX2;
            int baseY = cameraY + offsetY;
            for (int index = 0; index < decorationCount; index++) {
                // Each sprite has three bytes: alignment, layer, then a byte that turns off the
                // duplicate check. It also has two position ints.
                int dataOffset = index * 3;
                if (layer == decorationParams[dataOffset + 1]) {
                    int posOffset = index << 1;
                    int px = decorationPositions[posOffset];
                    int py = decorationPositions[posOffset + 1];
                    short align;
                    // Parallax: positions are scaled by 1.5 relative to the camera
                    if ((align = (short) decorationParams[dataOffset]) != 1 && align != 0) {
                        int w;
                        px = (cameraX4 - (w = (cameraX4 - px + halfWidth)) - (w >> 1)) + halfWidth;
                    }
                    if (align != 2 && align != 0) {
                        int w;
                        py = (cameraY2 - (w = (cameraY2 - py + halfHeight)) - (w >> 1)) + halfHeight;
                    }
                    int x = baseX + px;
                    int y = baseY + py;
                    if (layer == 1) {
                        // Layer 1 is drawn 14 pixels higher.
                        y -= 14;
                    }
                    decorationSprites[index].draw(g, x, y);
                    if (decorationSprites[index].isActive() && decorationSprites[index].getFrameCount() > 1) {
                        boolean flag = false;
                        // The search runs only when the third byte is 0. It skips sprites whose
                        // image and animation match one already recorded.
                        for (int j = 0; decorationParams[dataOffset + 2] == 0 && j < spriteIndex; j++) {
                            if (decorationSprites[index].spriteIndex == decorationSprites[decorationExtra[j]].spriteIndex && decorationSprites[index].getAnimation() == decorationSprites[decorationExtra[j]].getAnimation()) {
                                flag = true;
                                break;
                            }
                        }
                        if (!flag) {
                            // decorationExtra needs a slot for every animated sprite counted since the
                            // reset.
                            decorationExtra[spriteIndex] = index;
                        }
                        spriteIndex++;
                    }
                }
            }
        }
    }

    private static boolean redrawPending;
    private static int scrollOffset;

    // Commands below 70 are also forwarded to the player and the overlay.
    public static void handleCommand(short command) {
        switch (command) {
            case 101:
                saveStageState();
                break;
            case 103:
                // The overlay is paused only when flag 32 was not already set, so a repeated 103
                // does not pause it twice.
                if (controller != null && !hasFlag(32)) {
                    controller.pauseAnimation();
                }
                setFlag(32);
                hideFlags = 0;
                break;
            case 104:
                clearFlag(32);
                hideFlags = 0;
                if (controller != null) {
                    controller.resumeAnimation();
                }
                break;
            case 105:
                flagIdleRedraw();
                break;
            case 106:
                flagIdleRedraw();
                break;
            case 107:
                flagIdleUpdate();
                break;
            case 108:
                flagIdleUpdate();
                break;
            case 110:
                if (isState((byte) 0)) {
                    activeSprite2 = currentScene;
                    musicTrack = 1;
                    endFlag = true;
                    setInputMode(deathCause);
                    break;
                } else {
                    activeSprite2 = null;
                    musicTrack = 0;
                    loadStateTable((byte) 1);
                    break;
                }
            case 111:
                updateMenuTimer();
                break;
            case 112:
                finishHide();
                break;
            case 113:
                pendingLoad = true;
                break;
            case 114:
                // The phase is reset only from 6. Any other phase ignores 114.
                if (phase == 6) {
                    phase = 0;
                    break;
                }
                break;
            case 115:
                setFlags(131072);
                break;
            case 116:
                clearFlags(131072);
                break;
            case 117:
                StageScreen.resetIntro();
                break;
            case 118:
                switch (difficulty) {
                    case 0:
                        if (useAltIcons) {
                            // Masking off the sign bit keeps the remainder non-negative. The
                            // result is 0 to 3 here, 0 to 2 below, and 0 or 1 for difficulty 3.
                            switch (0 + (random.nextInt() & 0x7fffffff) % 4) {
                                case 0:
                                    queueSound(16432, 1);
                                    break;
                                case 1:
                                    queueSound(16433, 1);
                                    break;
                                case 2:
                                    queueSound(16434, 1);
                                    break;
                                case 3:
                                    queueSound(16435, 1);
                                    break;
                            }
                        } else {
                            switch (0 + (random.nextInt() & 0x7fffffff) % 3) {
                                case 0:
                                    queueSound(16436, 1);
                                    break;
                                case 1:
                                    queueSound(16437, 1);
                                    break;
                                case 2:
                                    queueSound(16438, 1);
                                    break;
                            }
                        }
                        break;
                    case 3:
                        queueSound(0 + (random.nextInt() & 0x7fffffff) % 2 == 0 ? 16421 : 16431, 1);
                        break;
                    default:
                        break;
                }
                // Command 118 schedules itself again, so once started it repeats with a fresh
                // random delay between the bounds. A key is queued only for difficulty 0 or 3.
                long delay = randomRange(3000, 10000);
                postEvent((short) 118, delay, null);
                break;
            case 119:
                delayMs = 400L;
                bonusEnabled = false;
                autoPlay = true;
                startEffect(10, true, (byte) 0, (byte) 2);
                break;
            case 120:
                backgroundStyle = 1;
                startEffect(gameState, true, (byte) 0, (byte) 2);
                effectActive = false;
                break;
            case 121:
                if (altMode) {
                    updateMenuTimer();
                    break;
                } else {
                    // Outside alt mode, 121 acts exactly like 113 and only marks a load as
                    // pending.
                    handleCommand((short) 113);
                    break;
                }
            case 122:
                Projectile2.resume();
                break;
            case 123:
                if (!altHidden) {
                    // The hide is finished on the next event pass only when the alt view is not
                    // hidden.
                    postEvent((short) 112, 0L, null);
                    break;
                }
                break;
            case 1100:
            case 1101:
            case 1102:
            case 1103:
                // Commands 1100 to 1103 address slots 0 to 3 and select only unlocked ones.
                // Command 1104 selects -1 without any check.
                if (GameScreen.isSlotUnlocked(command - 1100)) {
                    GameScreen.startSlotSwitch(command - 1100);
                    break;
                } else {
                    break;
                }
            case 1104:
                GameScreen.startSlotSwitch(-1);
                break;
            case 2400: {
                short arg0 = getArg(0);
                currentScene.stopMoving();
                setMode(arg0);
                break;
            }
            case 2401: {
                GameScreen scene = currentScene;
                // onFinished must be set before 2401, 2406 or a 2407 or 2409 with base 1.
                Sprite target = onFinished;
                scene.walkTo(target.posX, target.posY, 2402);
                break;
            }
            case 2403: {
                short arg0 = getArg(0);
                short arg1 = getArg(1);
                byte arg2 = (byte) getArg(2);
                currentScene.setPosition(arg0, arg1);
                currentScene.setFacing(arg2);
                break;
            }
            case 2404: {
                byte arg0 = (byte) getArg(0);
                currentScene.setState(arg0);
                break;
            }
            case 2406: {
                Sprite target = onFinished;
                activeSprite2 = target;
                musicTrack = 2;
                break;
            }
            case 2407: {
                short arg0 = getArg(0);
                short baseX = cameraX4;
                short baseY = cameraY2;
                // Argument 0 picks the base point: 0 is the scene, 1 is onFinished, 2 is the
                // camera. Any other value keeps the camera, as case 2 does.
                switch (arg0) {
                    case 0:
                        baseX = currentScene.posX;
                        baseY = currentScene.posY;
                        break;
                    case 1:
                        baseX = onFinished.posX;
                        baseY = onFinished.posY;
                        break;
                    case 2:
                        baseX = cameraX4;
                        baseY = cameraY2;
                        break;
                }
                // The short sums widen to int, so base plus offset cannot wrap at 16 bits.
                beginDragAt(baseX + getArg(1), baseY + getArg(2), getArg(3), true);
                break;
            }
            case 2409: {
                short arg0 = getArg(0);
                short baseX = cameraX4;
                short baseY = cameraY2;
                switch (arg0) {
                    case 0:
                        baseX = currentScene.posX;
                        baseY = currentScene.posY;
                        break;
                    case 1:
                        baseX = onFinished.posX;
                        baseY = onFinished.posY;
                        break;
                    case 2:
                        baseX = cameraX4;
                        baseY = cameraY2;
                        break;
                }
                short arg1 = getArg(1);
                short arg2 = getArg(2);
                // Only an exact 1 chooses the alternate scheduling. Any other value uses the plain
                // one.
                boolean arg3 = getArg(3) == 1;
                if (!arg3) {
                    currentScene.walkTo(baseX + arg1, baseY + arg2, 2402);
                } else {
                    currentScene.runTo(baseX + arg1, baseY + arg2, 2402);
                }
                break;
            }
            case 2411:
                raiseEvent((int) getArg(0));
                // After the event is raised, finishHide is scheduled at once unless dirty4 is set.
                if (!dirty4) {
                    postEvent((short) 112, 0L, null);
                    break;
                }
                break;
        }
        // Only commands 0 to 69 reach the player and the overlay, and only after the switch above
        // has run, so a command handled above is seen there second. Negative values are never
        // forwarded; the overlay may be null here, but the current scene must not be.
        if (command < 70 && command >= 0) {
            currentScene.triggerState(command);
            if (controller != null) {
                controller.triggerState(command);
            }
        }
    }

    private static void runTurn(long now) {
        // The camera is updated every turn, even when the scene's transition check stops the turn
        // early.
        updateCamera(now);
        if (!currentScene.updateSpinner(now)) {
            return;
        }
        updateEvents(now);
        int index = 0;
        short command;
        // The queue is drained completely in one turn. Each command goes through both handlers,
        // and a command queued while handling is processed in the same turn.
        while ((command = pollQueue()) != -1) {
            handleCommand(command);
            handleCommand2(command);
        }
    }

    private static void spawnObject(int x, int y, int w, int h, short[] shape) {
        Sprite sprite;
        if (gameStarted) {
            sprite = Sprite.createSprite(x, y, 0);
            // A started game creates a fresh sprite per call, while a replay pass reuses whatever
            // the same slot held. The slot index is the call order, so calls must come in the same
            // order on both passes.
            actorSlots[retryCount] = sprite;
        } else {
            sprite = actorSlots[retryCount];
        }
        // The counter advances even when the slot holds null, so later calls keep their slot
        // positions.
        retryCount++;
        if (sprite != null) {
            // A sprite that had flag 128 before the reset has it cleared after the tile query,
            // whatever the query left behind.
            boolean hadFlag = sprite.hasFlag2((short) 128);
            sprite.resetSprite();
            int result = sprite.queryTile(x, y, w, h, shape);
            if (hadFlag) {
                sprite.clearFlag2((short) 128);
            }
            addSprite(sprite, result);
        }
    }

    public static int gridToScreenX(int col) {
        // The result is the pixel centre of a 24-pixel cell. Column areaOriginX + 2 gives 2 * 24 +
        // 12 = 60.
        return (col - areaOriginX) * 24 + 12;
    }

    public static int gridToScreenY(int row) {
        // Rows count upward from areaOriginY and are flipped against mapHeight as the row count. With
        // mapHeight 10 and row areaOriginY + 3, the result is (10 - 3 - 1) * 24 = 144.
        return (mapHeight - (row - areaOriginY) - 1) * 24;
    }

    public static void clearPendingTasks() {
        // next is read before the node's keys are cleared, so the walk does not depend on the
        // cleared node. The list always ends empty.
        while (zoneList != null) {
            MapZone node = zoneList;
            MapZone next = zoneList.next;
            zoneList.dispatch();
            zoneList = next;
        }
    }

    public static void setCurrentScene(GameScreen scene) {
        currentScene = scene;
    }

    public static GameScreen getPlayer() {
        return currentScene;
    }

    public static void registerBoss(BattleScreen overlay) {
        controller = overlay;
    }

    public static BattleScreen getBoss() {
        return controller;
    }

    public static boolean hasBoss() {
        return controller != null;
    }

    public static int tileFlag(int x, int y) {
        short index;
        // -1 means no tile at the cell. The delay is column 3 of the tile's row in levelData.
        if ((index = tileIndexAt(x, y)) == -1) {
            return -1;
        }
        return levelData[index][3];
    }

    // A tile id of -1 (no tile at the cell) has no shape.
    public static short[] tileShape(int id) {
        return id == -1 ? null : levelData[id];
    }

    public static int tileType(int x, int y) {
        short index;
        // -1 means no tile at the cell. The kind is column 0 of the tile's row.
        if ((index = tileIndexAt(x, y)) == -1) {
            return -1;
        }
        return levelData[index][0];
    }

    public static int getUnitSize(int type) {
        switch (type) {
            case 362:
            case 363:
            case 364:
            case 365:
            case 396:
            case 397:
            case 443:
                return 5;
            case 0:
            case 2:
            case 366:
            case 368:
                return 6;
            case 1:
            case 3:
            case 367:
            case 369:
                return 7;
            case 354:
            case 358:
            case 398:
            case 400:
            case 403:
            case 444:
            case 446:
                return 8;
            case 355:
            case 359:
            case 399:
            case 401:
            case 402:
            case 445:
            case 447:
                return 9;
            case 450:
            case 451:
            case 452:
            case 453:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Each group of type codes here matches a group in getUnitSize: size 6 maps to spriteFrameB, 7
     * to spriteFrameC, 5 to spriteFrameD, 8 to buildingTable, 9 to roadTable and 1 to biomeTable.
     * Types 342 and 343 have a table but size -1. Change both methods together.
     */
    public static short[] getTerrainTable(int type) {
        switch (type) {
            case 0:
            case 2:
            case 366:
            case 368:
                return spriteFrameB;
            case 1:
            case 3:
            case 367:
            case 369:
                return spriteFrameC;
            case 362:
            case 363:
            case 364:
            case 365:
            case 396:
            case 397:
            case 443:
                return spriteFrameD;
            case 354:
            case 358:
            case 398:
            case 400:
            case 403:
            case 444:
            case 446:
                return buildingTable;
            case 355:
            case 359:
            case 399:
            case 401:
            case 402:
            case 445:
            case 447:
                return roadTable;
            case 450:
            case 451:
            case 452:
            case 453:
                return biomeTable;
            case 342:
                return gateTable;
            case 343:
                return spriteFrameG;
            default:
                return null;
        }
    }

    public static int getTileCost(int x, int y) {
        short index = tileIndexAt(x, y);
        short[] table;
        // A terrain table for the first frame at this cell overrides the level data. The result is
        // 0 only when there is neither a table nor a tile.
        if ((table = getTerrainTable(firstFrameOf(x, y))) != null) {
            return table[2];
        }
        if (index == -1) {
            return 0;
        }
        return levelData[index][2];
    }

    private static void loadStateTable(byte kind) {
        int[] indices;
        short[] data;
        int offset;
        byte flags;
        // endFlag is cleared before the kind is checked, so even an unknown kind, which returns
        // without starting events, blocks later anim tables.
        endFlag = false;
        switch (kind) {
            case 0:
                indices = stateIndex0;
                data = stateData0;
                offset = 0;
                flags = 0;
                break;
            case 1:
                indices = stateIndex1;
                data = stateData1;
                offset = 2176;
                flags = 2;
                break;
            case 2:
                indices = stateIndex2;
                data = stateData2;
                offset = 0;
                flags = 0;
                break;
            case 3:
                indices = stateIndex3;
                data = stateData3;
                offset = 0;
                flags = 0;
                break;
            case 4:
                indices = stateIndex4;
                data = stateData4;
                offset = 32;
                flags = 0;
                break;
            // Kind 5 plays the same table as kind 0.
            case 5:
                indices = stateIndex0;
                data = stateData0;
                offset = 0;
                flags = 0;
                break;
            default:
                return;
        }
        startEvents(indices, data, offset, flags);
    }

    public static void setInputMode(byte kind) {
        // While endFlag is false, this only records the kind in deathCause, and reloadAnim later
        // replays it. loadStateTable clears endFlag, so a state table started afterwards blocks
        // anim tables until the next reload.
        if (endFlag) {
            int[] indices;
            short[] data;
            int offset;
            int flags;
            boolean loop;
            switch (kind) {
                case 0:
                    indices = animIndex0;
                    data = animData0;
                    offset = 150190;
                    flags = 2;
                    loop = true;
                    break;
                case 1:
                    indices = animIndex1;
                    data = animData1;
                    offset = 149678;
                    flags = 2;
                    loop = false;
                    break;
                case 2:
                    indices = animIndex2;
                    data = animData2;
                    offset = 2048;
                    flags = 2;
                    loop = false;
                    break;
                case 3:
                    indices = animIndex3;
                    data = animData3;
                    offset = 2048;
                    flags = 2;
                    loop = false;
                    break;
                case 4:
                    indices = animIndex4;
                    data = animData4;
                    offset = 0;
                    flags = 0;
                    loop = false;
                    break;
                case 5:
                    indices = animIndex5;
                    data = animData5;
                    offset = 18464;
                    flags = 2;
                    loop = false;
                    break;
                case 6:
                    indices = animIndex6;
                    data = animData6;
                    offset = 2048;
                    flags = 2;
                    loop = false;
                    break;
                case 7:
                    indices = animIndex7;
                    data = animData7;
                    offset = 18464;
                    flags = 2;
                    loop = false;
                    break;
                case 8:
                    indices = animIndex8;
                    data = animData8;
                    offset = 18464;
                    flags = 2;
                    loop = false;
                    break;
                case 9:
                    indices = animIndex9;
                    data = animData9;
                    offset = 0;
                    flags = 0;
                    loop = false;
                    break;
                case 10:
                    indices = animIndex10;
                    data = animData10;
                    offset = 18464;
                    flags = 2;
                    loop = false;
                    break;
                case 11:
                    indices = animIndex11;
                    data = animData11;
                    offset = 0;
                    flags = 0;
                    loop = false;
                    break;
                case 12:
                    indices = animIndex12;
                    data = animData12;
                    offset = 0;
                    flags = 0;
                    loop = false;
                    break;
                case 13:
                    indices = animIndex13;
                    data = animData13;
                    offset = 0;
                    flags = 0;
                    loop = false;
                    break;
                case 14:
                    indices = animIndex14;
                    data = animData14;
                    offset = 0;
                    flags = 0;
                    loop = false;
                    break;
                default:
                    // Unknown kinds start nothing but are still recorded, so a later reload
                    // replays the same unknown kind and again starts nothing.
                    deathCause = kind;
                    return;
            }
            boolean loopCopy = loop;
            int flagCount = flags;
            int offsetValue = offset;
            short[] dataCopy = data;
            int[] indexCopy = indices;
            startEvents(indices, dataCopy, offsetValue, (byte) flagCount);
            if (loopCopy) {
                // Only kind 0 loops. Its event state is initialised only when no loop is already
                // running, so requesting it again does not restart a loop in progress. Any other
                // kind stops the loop.
                if (eventState == 0) {
                    eventFlags = 0;
                    eventSubState = 0;
                    loopStart = 0L;
                    eventState = 1;
                }
            } else {
                eventState = 0;
            }
        }
        deathCause = kind;
    }

    private static void reloadAnim() {
        // The last recorded anim kind is replayed, with endFlag forced on so it actually starts.
        endFlag = true;
        setInputMode(deathCause);
    }

    public static void showSpriteMenu(int id, Sprite sprite) {
        schedule(id, sprite);
        showBorders();
        // State table 4 clears endFlag, so anim tables requested after this are only recorded.
        loadStateTable((byte) 4);
        // Layer 128 is the only layer that releases the held object. For other layers a hero in an
        // alt slot goes back to slot 0.
        if (GameScreen.isMovingUp() && sprite.getLayer() != 128) {
            currentScene.switchSlot(0);
        } else if (sprite.getLayer() == 128) {
            currentScene.releaseHeld();
        }
        if (GameScreen.pendingTarget != null) {
            currentScene.releaseHolds();
        }
        currentScene.stopMoving();
        clearFlags(8192);
    }

    public static void updateSprites() {
        for (int i = 0; i < retryCount; i++) {
            if (actorSlots[i] != null) {
                // Sprites carrying flag 128 are released and their slot emptied instead of drawn.
                // Only the counted slots are visited.
                if (actorSlots[i].hasFlag2((short) 128)) {
                    actorSlots[i].updateFlags();
                    actorSlots[i].release();
                    actorSlots[i] = null;
                } else {
                    actorSlots[i].onDraw();
                }
            }
        }
    }

    public static void removeSprite(Sprite sprite) {
        removeNode(sprite);
        for (int i = 0; i < retryCount; i++) {
            // The match is by identity, and every slot holding this sprite is flagged and emptied.
            // Release is left to the caller.
            if (actorSlots[i] == sprite) {
                actorSlots[i].addFlag(2097152);
                actorSlots[i] = null;
            }
        }
    }

    public static void resetSprites() {
        // Clearing gameStarted and the counter makes the next pass of queueSprite reuse the
        // existing slot objects rather than create new ones. Slots are not nulled, and links are
        // cleared across the whole array, not just the counted part.
        gameStarted = false;
        retryCount = 0;
        for (int i = 0; i < actorSlots.length; i++) {
            if (actorSlots[i] != null) {
                actorSlots[i].clearLinks();
            }
        }
    }

    public static short getTileAt(int x, int y) {
        // Integer division truncates toward zero, so pixels -23 to 23 all map to cell 0. Pixel 50
        // maps to cell 2.
        return tileIndexAt(x / 24, y / 24);
    }

    public static boolean isInRect(int x, int y, int rx, int ry, int rw, int rh) {
        // Both edges are inclusive, so a width of 10 at rx 0 accepts x from 0 to 10, which is 11
        // pixels.
        return x >= rx && x <= rx + rw && y >= ry && y <= ry + rh;
    }

    // ---- Members the hero, the boss and the level objects call, written from their calls ----

    // The images spawnEffect shows for a burst shot and for a hit on the hero (loaded by startStage).
    public static Image explosionImage;
    public static Image sparkEffect;
    // Whether the last raiseEvent call queued its message (false when it had been shown before).
    public static boolean hintShown;
    public static boolean hintsEnabled;
    public static boolean hudHidden;
    public static boolean invincible;
    public static boolean lowMemory;
    // The hero stores a checkpoint where each level starts, so a restart has a place to go back to.
    public static boolean autoCheckpoint = true;
    public static int sightRange;
    public static int scrollTarget = -1;
    // The facing a placed walker starts with, and the one a freeze block gives its rider.
    public static byte enemyFacing;
    // The state a placed Mine enters before state 0, so that state 0 is entered again once its mode is
    // set (its animation and draw bounds); state 5 shows state 0's animation.
    public static byte defaultState = 5;
    public static byte riderFacing;
    // The animation list a bonus starts in its kinds 1, 2, 6 and 9.
    public static int activeSequence;
    // Tops of the drone's three nested bars, outer to inner, for the small and the big bars.
    public static int barTop0 = 0;
    public static int barTop1 = 2;
    public static int barTop2 = 4;
    public static int bigBarTop0 = -10;
    public static int bigBarTop1 = -8;
    public static int bigBarTop2 = -6;
    private static int hudMode;
    private static int marker;
    private static boolean groundHud;
    private static boolean altForm;
    private static boolean battleStarted;
    private static boolean timeStopped;
    private static boolean controlsLocked;

    // The phone itself shakes; the view shake is setTouchPoint with events 103/104.
    public static void shakeScreen() {
        javax.microedition.lcdui.Display.getDisplay(midlet).vibrate(200);
    }

    // The full-view fill (flag 131072, as event 115 sets it) for 100 ms; event 116 clears it.
    public static void flashScreen() {
        setFlags(131072);
        postEvent((short) 116, 100L, null);
    }

    public static void setHudMode(int mode) {
        hudMode = mode;
    }

    public static void setMarker(int index) {
        marker = index;
    }

    public static void showGroundHud() {
        groundHud = true;
    }

    public static void showAirHud() {
        groundHud = false;
    }

    // The score text is rebuilt on the next HUD paint.
    public static void refreshHud() {
        count1 = -1;
    }

    // The score text back in place and rebuilt, as at a stage start.
    public static void resetHud() {
        phase = 6;
        count1 = -1;
    }

    // No key reaches the play tables until unlockControls or restoreControls.
    public static void lockControls() {
        controlsLocked = true;
        setKeyMap(null);
    }

    // Replays the last requested key table, and time runs again.
    public static void unlockControls() {
        controlsLocked = false;
        timeStopped = false;
        reloadAnim();
    }

    // Back to the plain play key table (kind 0), and time runs again.
    public static void restoreControls() {
        controlsLocked = false;
        timeStopped = false;
        endFlag = true;
        setInputMode((byte) 0);
    }

    public static boolean isLocked() {
        return controlsLocked;
    }

    // True while a key of the current table's entry index is still held (queued and not released).
    public static boolean isKeyDown(int index) {
        if (keyMap == null || index >= keyMap.length) {
            return false;
        }
        for (int i = 0; i < keyCount; i++) {
            if ((keyCodes[i] & keyMap[index]) != 0) {
                return true;
            }
        }
        return false;
    }

    public static void pauseTimers() {
        timeStopped = true;
    }

    public static boolean isTimeStopped() {
        return timeStopped;
    }

    public static void beginBattle() {
        battleStarted = true;
    }

    // Every shot in the scene is flagged for removal, as a shot does itself when it bursts.
    public static void clearBullets() {
        for (int i = 0; i < actorList.length; i++) {
            for (Sprite sprite = actorList[i]; sprite != null; sprite = sprite.linkPrev) {
                if (sprite instanceof Projectile2) {
                    sprite.clearAllFlags();
                }
            }
        }
    }

    // New shots start unpaused.
    public static void prepareSpawn() {
        Projectile2.resume();
    }

    // The boss's trigger box sits amid its hit spots' heights, so the arena its hit phase keeps the hero in (320 px
    // high around the trigger) holds every spot.
    public static int getTriggerOffset() {
        int low = getSpotY(0);
        int high = low;
        for (int i = 1; i < getSpotCount(); i++) {
            low = Math.min(low, getSpotY(i));
            high = Math.max(high, getSpotY(i));
        }
        return (low + high) >> 1;
    }

    // The surface height inside a cell: the y offset (entry 2) of its tile's shape, 0 with no tile.
    public static int tileHeight(int col, int row) {
        short index;
        if ((index = tileIndexAt(col, row)) == -1) {
            return 0;
        }
        return levelData[index][2];
    }

    // Plays the level again from its file, as startStage does for a fresh start but with the object
    // slots replayed rather than created anew (resetSprites), and opens the view with the circle
    // effect (direction false: the circles shrink).
    public static void loadLevel(int level, boolean growing, byte lightMode, byte darkMode) {
        resetSprites();
        Sprite.clearHeads();
        reset();
        initQueue();
        loadLevel(level, 0);
        startEffect(gameState, growing, lightMode, darkMode);
    }

    public static void resetBossCamera() {
        controller.restoreState();
    }

    // The pending level-trigger zones are dropped.
    public static void resetDoors() {
        zoneList = null;
    }

    // The puffs, coin effects and images still showing are dropped.
    public static void resetItems() {
        eventCount = 0;
        lineCount = 0;
        effectCount = 0;
    }

    // The mine count starts again from the level's total, as readObjects sets it.
    public static void resetEnemies() {
        Mine.pendingCount = Mine.spawnCount;
    }

    // Back to play from the slot spinner (gameState 8): the recorded key table is replayed.
    public static void resumeGame() {
        gameState = 1;
        reloadAnim();
    }

    // Cheat 0 is the second code (84838483, bit 2); bit 1 is the level select.
    public static boolean isCheatEnabled(int index) {
        return (cheatFlags & (2 << index)) != 0;
    }

    public static void showTuneHint() {
        raiseEvent(16);
    }

    public static void onNormalForm() {
        altForm = false;
    }

    public static void onAltForm() {
        altForm = true;
    }

    // The music stops when the hero dies; a restart starts it again.
    public static void onPlayerDeath() {
        updatePlayers();
    }
}
