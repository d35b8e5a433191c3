/*
 * Loads a level from two resource streams into shared static state and then handles numbered
 * commands during play. loadLevel reads the "h" resource header for the grid size and config
 * values, reads the "d" resource frame table, and picks a difficulty. It then reopens the "h"
 * resource so that loadMapCells fills a window of the cell grid and loadSprites builds actors and
 * queues event senders, which flushSprites dispatches last. Actors live in a static array indexed
 * by actorCount: when buildingActors is set they are created, otherwise the instances from an
 * earlier pass are reused after resetActors rewinds the count. toScreenX and toScreenY map grid
 * cells to 16-pixel screen positions with the y axis flipped, the same flip mapCells uses.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class EventManager
    extends Canvas implements Runnable {
    private static byte[] dataBytes;
    private static short[] shortTable;
    private static byte[] byteTable;
    private static Image logoImage;
    private static int ammo;
    private static int historyTop;
    private static int stateTimer;
    private static boolean blockLoaded;
    private static boolean loaded;
    private static int scrollX;
    private static int scrollY;
    private static DataBlock dataBlock;
    /**
     * Holds a 24-bit value that loadMapCells assembles little-endian from three bytes; in
     * loadLevel's first pass the same three bytes are skipped.
     */
    private static int cursorFlag;
    private static int dataOffset;
    private static short[][] animFrames2;
    private static Image[] icons;
    private static short[][] collisionGrid;
    /**
     * Two shorts per cell, row-major with the top screen row first; loadMapCells writes only the
     * even slots.
     */
    private static short[] mapCells;
    /**
     * Number of rows in the loaded window (the rows argument of loadMapCells); toScreenY and the
     * vertical flip depend on it.
     */
    public static short keyCode;
    /**
     * Number of columns in the loaded window (the cols argument of loadMapCells); it is also the
     * row stride for mapCells and dirtyFlags.
     */
    public static short bonusScore;
    public static int offsetY;
    public static int cameraX;
    private static Random random;
    private static Panel panel;
    private static Image splashImage;
    private static Crashmi midlet;
    private static int[][][] intCube;
    public static short[][] entityTable;
    public static int currentLevelId;
    private static boolean exitRequested2;
    private static long delayMs;
    public static byte currentDifficulty;
    private static String textA;
    private static String textB;
    private static ExitTask loader;
    private static boolean bonusFlag;
    private static int indexH;
    private static int indexAl;
    private static int frameCount3;
    private static int cameraX2;
    private static int rowHeight;
    private static int frameCount4;
    private static int rowWidth;
    private static boolean flagToggle;
    private static boolean canRestart;
    private static ExitTask[] effects;
    private static byte[] bufferP;
    private static byte[] bufferQ;
    private static Image titleImage;
    private static Image iconRight;
    private static AnimatedSprite camera;
    private static byte cameraMode;
    public static short[] paletteB;
    public static int[] colorTable2; // 色板表2
    public static byte[] dirTable; // 方向表
    private static boolean active;
    private static boolean completed;
    private static boolean enemyAlive;
    private static boolean isFlagQ;
    private static int loadedLevel;
    /**
     * Full grid width and height, read from the "h" resource header; loadLevel divides them by
     * shortX2 and shortY2 to get the cell size.
     */
    private static short shortV2;
    private static short shortW2;
    /**
     * Divisors taken from configValues[3] and [4], clamped to at least 1 so that the cellW and
     * cellH divisions cannot divide by zero.
     */
    private static short shortX2;
    private static short shortY2;
    /**
     * Window size in grid cells; for example, a width of 60 with shortX2 of 3 gives cellW 20.
     */
    private static short cellW;
    private static short cellH;
    /**
     * Grid origin of the loaded window; toScreenX and toScreenY subtract it so that window-local
     * cells map to screen coordinates.
     */
    private static int indexAx;
    private static int indexAy;
    private static Player currentMenu;
    public static byte lastMove;
    private static byte byteB5;
    private static short bestScore;
    private static byte byteC;
    private static byte byteD;
    private static byte byteE;
    /**
     * When false, setAnimState only records the requested state and loads nothing; loadTable
     * clears it.
     */
    private static boolean dirty;
    /**
     * Last state passed to setAnimState, kept even when nothing was loaded, so that command 110
     * can replay it.
     */
    private static byte byteF;
    /**
     * Next slot in actors; it counts skipped and null actors too, so each slot keeps matching the
     * same object record on every pass.
     */
    private static short actorCount;
    /**
     * True: addActor creates new sprites. False (set by resetActors): addActor reuses the sprites
     * already stored in actors.
     */
    public static boolean buildingActors;
    private static AnimatedSprite[] actors;
    /**
     * Short values read after the header block: [0] is the group, [1] the level type, [2] the
     * variant, and [3] and [4] are the window divisors.
     */
    private static short[] configValues;
    /**
     * Index into bufferP and bufferQ for the current slot; -1 turns off the per-slot visibility
     * bits in loadSprites.
     */
    private static byte slotIndex;
    public static byte levelSelect;
    /**
     * On a first visit, loadSprites records the collectible bits in bufferQ; on later visits it
     * skips actors whose bit is clear.
     */
    private static boolean firstVisit;
    private static byte byteH;
    private static boolean allowContinue;
    private static byte[] bufferT;
    private static byte[] bufferU;
    private static byte[] bufferV;
    private static byte byteI;
    private static byte byteJ;
    private static boolean exitRequested;
    /**
     * Head of a singly linked list of pending senders; loadSprites pushes to the front, so
     * flushSprites runs them in reverse file order.
     */
    private static EventSender layerHandler;
    private static int[] flagsA;
    private static short[] frameTableAIdx;
    private static int[] flagsB;
    private static short[] frameTableBIdx;
    private static int[] flagsC;
    private static short[] frameTableCIdx;
    private static int[] flagsD;
    private static short[] frameTableDIdx;
    private static int[] flagsE;
    private static short[] frameTableEIdx;
    private static int[] flagsF;
    private static short[] frameTableFIdx;
    private static int[] flagsG;
    private static short[] frameTableGIdx;
    private static int imageCount;
    private static Image[] frameImages;
    private static int[] frameTableH;
    /**
     * One flag per window cell, allocated lazily by the first type-13 record with tag 7.
     */
    private static boolean[] dirtyFlags;
    /**
     * Set to 1 by animation state 0 only when it is 0, so any other nonzero value is kept; every
     * other loaded state resets it to 0.
     */
    private static byte byteK;
    private static int[] intTableA6;
    private static short[] offsetsM;
    private static int[] intTableB6;
    private static short[] offsetsN;
    private static int[] intTableC6;
    private static short[] offsetsO;

    private static void loadMapCells(DataInputStream stream, int mode,
        short skipX, short skipY,
        short cols, short rows) {
        // Expects the stream to sit just after the mode byte. Cells are stored column by column,
        // with headerH entries per column, each 1 byte in mode 0 and 2 bytes otherwise.
        try {
            short headerW = (short) stream.readUnsignedByte();


            short headerH = (short) stream.readUnsignedByte();

            bonusScore = cols;
            keyCode = rows;
            cursorFlag = 0;
            for (int i = 0; i < 3; i++) {
                // Shifts of 0, 8 and 16 make the first byte the least significant one.
                cursorFlag += (stream.readByte() & 255) << i * 8;
            }
            // The shift by 1 leaves room for two shorts per cell; the odd slots are not written
            // here.
            mapCells = new short[ (keyCode * bonusScore) << 1];
            // Skips the skipX whole columns to the left of the window.
            stream.skipBytes(headerH * skipX * (mode == 0 ? 1 : 2));
            for (int x = 0; x < bonusScore; x++) {
                // Skips the skipY entries at the start of this column before the window rows.
                stream.skipBytes(skipY * (mode == 0 ? 1 : 2));
                for (int y = 0; y < keyCode; y++) {
                    short[] arr;
                    int index;
                    int value;
                    if (mode == 0) {
                        arr = mapCells;
                        // Flips y so that file row 0 lands in the last mapCells row; for example,
                        // bonusScore 10, keyCode 5, x 3, y 0 gives 20*4+6 = 86.
                        index = (bonusScore << 1) * (keyCode - y - 1) + x * 2;
                        value = stream.readUnsignedByte();
                    }
                    else {
                        arr = mapCells;
                        index = (bonusScore << 1) * (keyCode - y - 1) + x * 2;
                        value = stream.readUnsignedShort();
                    }

                    arr[index] = (short) value;
                }
                //跳过底部
                stream.skipBytes( (headerH - skipY - rows) *
                                 (mode == 0 ? 1 : 2));
            }
            //跳过右侧
            stream.skipBytes(headerH * (headerW - skipX - cols) *
                             (mode == 0 ? 1 : 2));
        }
        catch (IOException e) {
        }
        catch (Exception e) { }
    }

    /**
     *读取对象数据
     *@param left short
     *@param top short
     *@param width short
     *@param height short
     */
    private static void loadSprites(DataInputStream stream,
                                    short left, short top,
                                    short width, short height) {
        // Each record holds a type short, x and y bytes, a signed length byte, and that many
        // shorts. Any exception ends parsing silently and also skips the pendingCount update.
        try {
            int count = stream.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                short info = stream.readShort();

                short x = (short) stream.readUnsignedByte();
                short y = (short) stream.readUnsignedByte();
                short len = (short) stream.readByte();
                // The window test is inclusive at both ends, so x equal to left+width is still
                // accepted.
                if (! (x >= left && x <= left + width &&
                       y >= top && y <= top + height)) {
                    // Still reads past the record's payload so that the next record starts in the
                    // right place.
                    stream.skipBytes(len << 1);
                }
                else {
                    short[] data = new short[len];

                    for (int j = 0; j < len; j++) {
                        data[j] = stream.readShort();
                    }
                    // 高字节为对象类型, 低字节为子类型
                    int kind = info >> 8 & 0xff;
                    int low = info & 0xff;
                    int kind2 = kind;
                    switch (kind) {
                        case 13:
                            // Sized to the window, and indexed like mapCells but one row further
                            // up (keyCode - y - 2).
                            if (dirtyFlags == null)
                                dirtyFlags = new boolean[ (bonusScore *
                                    keyCode)];
                            short tag = data[0];
                            if (tag == 7) {
                                dirtyFlags[x +
                                    bonusScore * (keyCode - y - 2)] = true;
                            }
                            else {
                                // Tag 0 uses bit 1 or 2 depending on data[1], and tag 8 uses bit
                                // 4. Example: tag 0 with data[1] == 3 selects bit 2.
                                if (slotIndex != -1 && (tag == 0 || tag == 8)) {
                                    int flagVal = (tag == 0) ?
                                        (
                                        data[1] == 0 ? 1 : 2) :
                                        4;
                                    if (firstVisit) {
                                        bufferQ[slotIndex] |= flagVal;
                                    }
                                    else {
                                        if ( (bufferQ[slotIndex] & flagVal) == 0) {
                                            // Counts the slot even when the actor is skipped, so
                                            // later records still match their stored sprite; the
                                            // continue moves on to the next record.
                                            actorCount++;
                                            continue;
                                        }
                                    }
                                }
                                addActor(kind2, low, x, y, data);
                            }
                            break;
                        case 4:
                            short sx = x;
                            short sy = y;

                            // Sender mode 3 runs from the record cell to the cell in data[0],
                            // data[1]; data[2] and data[3] are multiplied by 1000 and data[5] is
                            // the first argument.
                            EventSender c = new EventSender(data[5], 3,
                                (short) toScreenX(sx), (short) toScreenY(sy),
                                (short) toScreenX(data[0]),
                                (short) toScreenY( (short) data[1]), data[2] *
                                1000, data[3] * 1000, data[4]);
                            c.nextSender = layerHandler;
                            layerHandler = c;
                            break;
                        case 5:
                            short k = x;
                            short s = y;
                            EventSender d = new EventSender(data[2], 0,
                                (short) toScreenX(k), (short) toScreenY(s),
                                (short) toScreenX(data[0]),
                                (short) toScreenY(data[1]), 0, 0, 0);
                            d.nextSender = layerHandler;
                            layerHandler = d;
                            break;
                        case 6:
                            short dx = x;
                            short dy = y;
                            EventSender dMover;
                            // The first frame value of this actor type selects the sender mode:
                            // frame 0 gives 2, frame 1 gives 1, 9 gives 5 and 10 gives 6. Any
                            // other frame queues nothing.
                            short frame = getFrame(kind2, low)[0];

                            switch (frame) {
                                case 0:
                                case 1:
                                    dMover = new EventSender(data[2],
                                        (frame == 0) ? 2 : 1,
                                        (short) toScreenX(dx),
                                        (short) toScreenY(dy),
                                        (short) toScreenX(data[0]),
                                        (short) toScreenY(data[1]), 0, 0, 0);
                                    dMover.nextSender = layerHandler;
                                    layerHandler = dMover;
                                    break;
                                case 9:
                                    dMover = new EventSender(data[2], 5,
                                        (short) toScreenX(dx),
                                        (short) toScreenY(dy),
                                        (short) toScreenX(data[0]),
                                        (short) toScreenY(data[1]), 0, 0, 0);
                                    dMover.nextSender = layerHandler;
                                    layerHandler = dMover;
                                    break;
                                case 10:
                                    int pw, ph;
                                    pw = dx;
                                    ph = dy;
                                    int dx2 = data[0];
                                    int dy2 = data[1];
                                    // Orders the endpoints so that the start has the smaller x and
                                    // the larger y. For example, x 8 with data[0] 3 gives a start
                                    // x of 3 and an end x of 8.
                                    if (pw > dx2) {
                                        pw = data[0];
                                        dx2 = dx;
                                    }
                                    if (ph < dy2) {
                                        ph = data[1];
                                        dy2 = dy;
                                    }

                                    dMover = new EventSender(data[2], 6,
                                        (short) toScreenX(pw),
                                        (short) toScreenY(ph),
                                        (short) toScreenX( (short) dx2),
                                        (short) toScreenY( (short) dy2), 0, 0,
                                        0);
                                    dMover.nextSender = layerHandler;
                                    layerHandler = dMover;
                                    break;
                            }
                            break;
                        case 10:
                        case 14:
                            // Types 10 and 14 are read and dropped without creating anything.
                            break;
                        default:
                            addActor(kind2, low, x, y, data);
                    }
                }
            }
            // Runs only after every record has been read without an exception.
            BattleScreen.pendingCount = BattleScreen.spawnCount;
        }
        catch (IOException ex) {}
        catch (Exception ex2) {}
    }

    public static void loadLevel(int levelId, int authh) {
        loadedLevel = levelId;
        //游戏公用数据
        try {
            {
                int character = levelId;

                // The same "h" resource is opened again later for the map pass, because this
                // stream is closed once the header has been read.
                String s = "h" + character + "";
                DataInputStream h =
                    openResource(s);

                byte mode = h.readByte();
                {
                    try {

                        shortV2 = (short) h.readUnsignedByte();
                        shortW2 = (short) h.readUnsignedByte();

                        // Skips the 3-byte value and the whole cell grid (width*height cells, 1 or
                        // 2 bytes each) to reach the header block.
                        h.skipBytes(3 +
                                    (int) shortV2 * shortW2 *
                                    (mode == 0 ? 1 : 2));

                    }
                    catch (IOException ex) {}
                    catch (Exception ex1) {}
                }

                // Runs only after the skip, so that the header block and the config shorts are
                // read from the right position.
                readHeaderBlock(h);

                int s2 = h.readUnsignedByte();
                short[] data = new short[s2];
                for (int i = 0; i < data.length; i++) { //出生点数据、地图大小
                    data[i] = h.readShort();

                }
                configValues = data;

                shortX2 = configValues[3];
                shortY2 = configValues[4];

                shortX2 = shortX2 < 1 ? 1 : shortX2;
                shortY2 = shortY2 < 1 ? 1 : shortY2;

                cellW = (short) (shortV2 / shortX2);
                cellH = (short) (shortW2 / shortY2);

                h.close();
                h = null;
                System.gc();

                loadEntityTable();
                // 宽高缩放为原来的 2/3
                for (int i = 0; i < entityTable.length; i++) {
                    // Integer scaling to 2/3 that rounds down; for example, 24 becomes 48/3 = 16
                    // and 25 becomes 50/3 = 16.
                    entityTable[i][1] = (short) ((entityTable[i][1] << 1) / 3);
                    entityTable[i][2] = (short) ((entityTable[i][2] << 1) / 3);
                }
            }

            {

                String s = ("d" + levelId + "");
                DataInputStream h =
                    openResource(s);

                byte n2 = (byte) configValues[1];
                byte n3 = (byte) configValues[2];
                byte difficulty_;
                byte[] deFlag = new byte[1];
                // The level type and variant pick an entry from dirTable; an entry of -1 sends
                // null instead of a one-byte array.
                if ( (difficulty_ = dirTable[n2 * 2 + n3]) != -1) deFlag[0] =
                    difficulty_;
                else
                    deFlag = null;

                readFrameTable(h, deFlag);
                h.close();
                h = null;
                System.gc();
            }
        }
        catch (IOException ex) {
            // Failures in either resource pass are swallowed, and the message result is thrown
            // away.
            ex.getMessage();
        }
        catch (Exception ex) {
            ex.getMessage();
        }

        byte group = (byte) configValues[0];
        byte levelType = (byte) configValues[1];
        byte variant = (byte) configValues[2];
        int difficulty = 0;
        // Level type 0: group 1 gives 5 for variant 0, otherwise 1; other groups give 0 for
        // variant 0, otherwise 1. Type 1 gives 7 or 2, type 2 gives 6 or 3, type 3 gives 4 or 1 by
        // variant, and any other type gives 0.
        switch (levelType) {
            case 0:
                difficulty = group == 1 ? (variant == 0 ? 5 : 1)
                    : (variant == 0 ? 0 : 1);
                break;
            case 1:
                difficulty = group == 1 ? 7 : 2;
                break;
            case 2:
                difficulty = group == 1 ? 6 : 3;
                break;
            case 3:
                difficulty = variant == 0 ? 4 : 1;
                break;
        }
        // The difficulty is applied before the map and objects are read.
        setDifficulty((byte) difficulty);

        // Worked out for cell index 0, so indexAx and indexAy both come out 0 and the window
        // starts at the grid origin.
        short row = (short) (0 / shortX2);
        indexAx = (short) (0 % shortX2) * cellW;
        indexAy = row * cellH;


        //地图信息
        {
            int character = loadedLevel;
            short param4 = (short) indexAx;
            short param5 = (short) indexAy;
            short param6 = cellW;
            short param7 = cellH;

            try {
                String a = "h" + character + ""; // 地图引索
                DataInputStream h = openResource(a);
                // The mode byte must be read here, because loadMapCells expects the stream to sit
                // just after it.
                byte mode = h.readByte();

                loadMapCells(h, mode, param4, param5, param6, param7); //地图

                // Must follow loadMapCells, which leaves the stream at the start of the object
                // records and sets bonusScore and keyCode, the sizes that toScreenY and dirtyFlags
                // depend on.
                loadSprites(h, param4, param5, param6, param7); // 对象数据

                h.close();
                h = null;
                System.gc();

                AnimatedSprite.setMapData(param6, param7);
            }
            catch (IOException ex) {}
            catch (Exception ex) {}
        }

        // Dispatches the senders queued by loadSprites and leaves layerHandler null.
        flushSprites();
    } //loadLevel

    // 销毁资源
    private static void unloadLevel() { //销毁
        imageCount = 0;
        frameImages = null;
        frameTableH = null;
        // Runs before the sprite lists are cleared so that actors flagged 128 are released and
        // cleared from their slots, and the rest get onCreate.
        updateActors();
        AnimatedSprite.releaseMarked();
        AnimatedSprite.clearLists();
        resetNodes();
        Player d = currentMenu;
        if (d != null) {
            d.clearLinks();
            d.clearSiblings();
        }
        System.gc();
        // Zeroes the window size, so toScreenY and any new dirtyFlags allocation start from an
        // empty grid.
        bonusScore = keyCode = (short) (cursorFlag = 0);
        icons = null;
        collisionGrid = null;
        animFrames2 = null;
        mapCells = null;
        clearEvents();
        clearLayers();
        titleImage = null;
        iconRight = null;
        reset();
        // Releases each non-null effect and clears its slot, which leaves the array length the
        // same.
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].release();
                effects[i] = null;
            }
        }
        System.gc();
    }

    // 初始化玩家状态
    private static void resetPlayerState() {
        // Only the first three entries of each buffer are set to -1.
        for (int i = 0; i < 3; i++) {
            bufferT[i] = -1;
            bufferU[i] = -1;
            bufferV[i] = -1;
        }

        bestScore = 0;

        byteC = 1;
        byteD = 0;
        byteE = 0;
        // byteD is set first, so lastMove takes the value 0.
        lastMove = byteD;
        byteI = 0;
        // Pushes the reset values into Player so that play state matches the saved values.
        Player.attackPower = byteC;
        Player.bonusCount = byteE;
    }

    public static short getLevelHeader(int index) {
        // No bounds or null check: a bad index, or a call before loadLevel has set configValues,
        // throws.
        return configValues[index];
    }

    public static boolean isModeTwo() {
        // configValues[1] is the same level type that loadLevel's difficulty switch reads.
        return configValues[1] == 2;
    }

    private static boolean isCoopMode() {
        return configValues[1] == 1;
    }

    // 解析指令
    public static void handleCommand(short dir) {

        // Codes from 101 up are handled here; after the switch, any code from 0 to 69 is passed to
        // the current menu as an effect.
        switch (dir) {

            case 101:
                if (slotIndex >= 0) {
                    // Marks the slot with 2 and saves byteB5 as its bits, only when a slot is
                    // selected.
                    bufferP[slotIndex] = 2;
                    bufferQ[slotIndex] = byteB5;
                }
                bestScore = Player.score; // 保存一些数据
                byteC = Player.attackPower;
                byteD = lastMove;
                byteE = Player.bonusCount;

                // The byte cast wraps, so a levelSelect of 127 gives -128.
                byteJ = (byte) (levelSelect +
                                          1);
                exitRequested = true;
                break;
            case 105:
                applyIdleFlag();
                break;
            case 106:
                applyIdleFlag();
                break;
            case 107:
                applyIdleFlagAgain();
                break;
            case 108:
                applyIdleFlagAgain();
                break;
            case 110: {
                // Scene 0 attaches the camera to the current menu and replays the last animation
                // state; otherwise table 1 is loaded.
                boolean s = isScene((byte) 0);
                camera = s ? currentMenu : null;
                cameraMode = (byte) (s ? 1 : 0);
                if (s) {
                    dirty = true;
                    setAnimState(byteF);
                }
                else {
                    loadTable((byte) 1);
                }
            }
            break;
            case 111:
                tickElapsed();
                break;
            case 112:
                // Acts only once while enemyAlive is true, and both flags are cleared afterwards.
                if (enemyAlive) {
                    enemyAlive = false;
                    if (isFlagQ) {
                        setupBackground();
                    }
                    else {
                        active = false;
                    }
                    isFlagQ = false;
                }
                break;
            case 113:
                exitRequested2 = true;
                break;
            case 115:
                // 1 << 17 is bit 17, 131072; command 115 sets it through queueSound and 116 passes
                // it to clearFlags.
                queueSound(1 << 17);
                break;
            case 116:
                clearFlags(1 << 17);
                break;
            case 117:
                StageScreen.steer();
                break;
            case 118: {
                switch (byteH) {
                    case 0:
                        if (allowContinue) {
                            // The random value is drawn and thrown away in every branch, which
                            // only advances the generator.
                            random.nextInt();
                        }
                        else {
                            random.nextInt();
                        }
                        break;
                    case 3:
                        random.nextInt();
                        break;
                }
                long delay = randomInRange(3000, 10000);
                // Schedules command 118 again, with a delay built from the 3000 and 10000 bounds,
                // so the command keeps repeating once started.
                insertEvent((short) 118,
                            delay, null);
            }
            break;
            case 119:
                delayMs = 400;
                flagToggle = false;
                canRestart = true;
                // Clears flagToggle, sets canRestart and a delay of 400, then starts the
                // transition to level 10.
                startTransition(10, true,
                                (byte) 0, (byte) 2);
                break;
            case 120:
                currentDifficulty = 1;
                startTransition(currentLevelId, true,
                                (byte) 0, (byte) 2);
                bonusFlag = false;
                break;
            case 121:
                if (enemyAlive) {
                    tickElapsed();
                }
                else {
                    // With no enemy alive, this falls through to command 113 and sets
                    // exitRequested2.
                    handleCommand( (short) 113);
                }
                break;
            case 123:
                if (!completed) {
                    // Queues command 112 with no delay unless the level is completed.
                    insertEvent((short) 112,
                                0L, null);
                }
                break;
        }

        // Negative codes and codes from 70 up never reach setEffect.
        if (dir < 70 && dir >= 0) {
            currentMenu.setEffect(dir);
        }
    }

    private static void addActor(int kind, int low, int x, int y, short[] p) {
        AnimatedSprite core;
        // The first pass creates sprites in order; later passes reuse them by position, which
        // depends on loadSprites keeping the same record order and count.
        if (buildingActors) {
            core = AnimatedSprite.create(kind, low, 0);
            actors[actorCount] = core;
        }
        else {
            core = actors[actorCount];
        }
        // Counted before the null check, so a failed create still takes up its slot.
        actorCount++;
        if (core == null) {
            return;
        }
        // The 128 flag is read before reset; if it was set, it is cleared after probeHit, whatever
        // reset and probeHit did to it.
        boolean bee = core.hasCollisionFlag((short) 128);
        core.reset();
        // probeHit returns the mode that addNode uses to register the sprite.
        int mode = core.probeHit(kind, low, x, y, p);
        if (bee) {
            core.clearCollisionFlag((short) 128);
        }
        addNode(core, mode);
    }

    public static int toScreenX(int x) {
        // The shift comes after the subtraction, so this is (x - indexAx) * 16 + 8, the horizontal
        // centre of the cell; x 5 gives 88.
        return (x - indexAx << 4) + 8;
    }

    public static int toScreenY(int y) {
        // Flips y within the window with no half-cell offset; keyCode 15 and y 0 give 14 * 16 =
        // 224.
        return (keyCode - (y - indexAy) - 1 << 4);
    }

    private static void flushSprites() {
        while (layerHandler != null) {
            // Reads next before dispatch so that the walk does not depend on what dispatch does to
            // the node.
            EventSender next = layerHandler.nextSender;
            layerHandler.dispatch();
            layerHandler = next;
        }
    }

    public static void setCurrentMenu(Player menu) {
        currentMenu = menu;
    }

    public static Player getCurrentMenu() {
        return currentMenu;
    }

    public static int getEntityType(int x, int y) {
        short id = getTile(x, y);
        // getTile returns -1 for no tile, and -1 is passed on; otherwise column 3 of entityTable
        // is returned.
        return (id == -1) ? -1 : (entityTable[id][3]);
    }

    public static int getEntityId(int x, int y) {
        short id = getTile(x, y);
        // Same lookup as getEntityType, but returns column 0 of entityTable.
        return (id == -1) ? -1 : (entityTable[id][0]);
    }

    private static void markDirty() {
        dirty = true;
    }

    private static void loadTable(byte maxHorizontalV) {
        // Cleared before the switch, so even an unknown selector that returns early leaves dirty
        // false.
        dirty = false;
        int[] indices;
        short[] offsets;
        int indexLength;
        int mode;
        switch (maxHorizontalV) {
            // Selectors 0 and 5 load the same table with the same arguments.
            case 0:
                indices = intTableA6;
                offsets = offsetsM;
                indexLength = 0;
                mode = 0;
                break;
            case 1:
                indices = intTableB6;
                offsets = offsetsN;
                indexLength = 2176;
                mode = 2;
                break;
            case 4:
                indices = intTableC6;
                offsets = offsetsO;
                indexLength = 32;
                mode = 0;
                break;
            case 5:
                indices = intTableA6;
                offsets = offsetsM;
                indexLength = 0;
                mode = 0;
                break;
            default:
                return;
        }
        loadEvents(indices, offsets, indexLength, (byte) mode);
    }

    public static void setAnimState(byte state) {
        // Only a dirty state loads a table; in every case, including unknown states, byteF still
        // records the request.
        if (dirty) {
            int[] animSet;
            short[] jumpTable;
            int jumpTableOffset;
            int jumpTableShift;
            boolean raiseFlag;
            switch (state) {
                case 0:
                    animSet = flagsA;
                    jumpTable = frameTableAIdx;
                    jumpTableOffset = 150190;
                    jumpTableShift = 2;
                    raiseFlag = true;
                    break;
                case 1:
                    animSet = flagsB;
                    jumpTable = frameTableBIdx;
                    jumpTableOffset = 149678;
                    jumpTableShift = 2;
                    raiseFlag = false;
                    break;
                case 4:
                    animSet = flagsC;
                    jumpTable = frameTableCIdx;
                    jumpTableOffset = 0;
                    jumpTableShift = 0;
                    raiseFlag = false;
                    break;
                case 6:
                    animSet = flagsD;
                    jumpTable = frameTableDIdx;
                    jumpTableOffset = 2048;
                    jumpTableShift = 2;
                    raiseFlag = false;
                    break;
                case 8:
                    animSet = flagsE;
                    jumpTable = frameTableEIdx;
                    jumpTableOffset = 18464;
                    jumpTableShift = 2;
                    raiseFlag = false;
                    break;
                case 9:
                    animSet = flagsF;
                    jumpTable = frameTableFIdx;
                    jumpTableOffset = 0;
                    jumpTableShift = 0;
                    raiseFlag = false;
                    break;
                case 10:
                    animSet = flagsG;
                    jumpTable = frameTableGIdx;
                    jumpTableOffset = 0;
                    jumpTableShift = 0;
                    raiseFlag = false;
                    break;
                default:
                    {
                        byteF = state;
                        return;
                    }
            }
            loadEvents(animSet, jumpTable,
                       jumpTableOffset,
                       (byte) jumpTableShift);
            // State 0 is the only state with raiseFlag set.
            if (raiseFlag) {
                if (byteK == 0) {
                    byteK = 1;
                }
            }
            else {
                byteK = 0;
            }
        }
        byteF = state;
    }




    public static void updateActors() {
        // Only slots below actorCount are visited. Flagged actors are updated, released and
        // cleared from their slots; the rest get onCreate.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                if (actors[i].hasCollisionFlag((short) 128)) {
                    actors[i].updateCollision();
                    actors[i].releaseSprite();
                    actors[i] = null;
                }
                else {
                    actors[i].onCreate();
                }
            }
        }
    }

    public static void resetActors() { // 重置地图对象数据
        // The next loadSprites pass reuses the stored actors from slot 0 instead of creating new
        // ones.
        buildingActors = false;
        actorCount = 0;
        // The whole array is walked, not just actorCount, because the count has just been set to
        // 0.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].clearLinks();
            }
        }
    }


    public static short getTileAt(int i, int j) {
        // Converts pixels to 16-pixel tiles. Integer division truncates toward zero, so pixels -15
        // to -1 also map to tile 0.
        return getTile(i / 16, j / 16);
    }
}
