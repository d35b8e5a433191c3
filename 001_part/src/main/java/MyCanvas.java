/*
 * MyCanvas drives a J2ME game screen and keeps all of its state in static fields, so every method
 * reads and writes the same shared globals. Entering a screen through enterState works out the
 * list layout and then the soft-key codes in updateMenuState. On each tick, addTime drains queued
 * input events to move the cursor, select entries or fire the soft keys through handleAction.
 * loadLevel empties the block cache, loads text blocks and saves state. allocBuffers sizes the
 * per-layer arrays that drawBackground walks, calling drawLayer once per layer to tile, scroll or
 * scatter background images.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the canvas instance adds no state of its own and the fields below act
 * as one global model.
 */
public final class MyCanvas extends Canvas implements Runnable {
    private static byte[] packData;
    private static short[] packOffsets;
    private static Image offscreen;
    private static int loadStep;
    private static int loadTotal;
    private static byte loadStage;
    /**
     * Reallocated as five empty slots at the start of every loadLevel call.
     */
    private static byte[][] blockData;
    /**
     * Holds five entries, each reset to -1 by loadLevel before the text blocks are loaded.
     */
    private static short[] levelOffsets;
    private static byte[][] cachedBlocks;
    /**
     * Read by loadLevel as three runs of six: entries 0 to 5 hold a key or -1 for an empty slot,
     * entries 6 to 11 the first cachedBlocks index of each slot, and entries 12 to 17 its block
     * count.
     */
    private static short[] cacheKeys;
    private static byte[][] levelEntries;
    private static byte screenMode;
    private static byte screenSubMode;
    private static boolean isRunning;
    private static boolean soundOn;
    private static boolean paused;
    private static byte[] saveData;
    private static long startTime;
    private static int loadedCount;
    private static Image[] icons;
    public static short bonusScore;
    public static int levelCount;
    private static int scrollStart;
    private static int scrollRange;
    private static int itemHeight;
    private static int scrollOffset;
    private static int frameIndex;
    private static int flags;
    private static int elapsedTime;
    public static int screenWidth;
    public static int screenHeight;
    private static int frameCounter;
    public static int currentLevelId;
    private static boolean hasSave;
    private static int lastLevel;
    private static boolean isReady;
    private static boolean drawReady;
    private static byte lastCommand;
    public static byte animState;
    private static boolean inputEnabled;
    private static boolean cheatEnabled;
    private static Item currentItem;
    private static int itemTop;
    private static int itemBottom;
    private static int textX;
    private static int textY;
    private static int textWidth;
    /**
     * Indexed by comboCount. An entry of -1 is skipped when the cursor moves, and 23 makes a
     * select jump to the target screen.
     */
    private static short[] commandCodes;
    /**
     * Indexed by the screen id in currentIndex. Kind 0 takes events from the queue in addTime,
     * kind 1 handles key events, and kind 2 also refreshes the right soft key.
     */
    private static short[] itemKinds;
    /**
     * A value of -1 means the screen has no header text; any other value is measured with
     * countLines to size the header.
     */
    private static short[] itemActions;
    /**
     * Screen id, used as the index into itemKinds and itemActions and tested against fixed screen
     * numbers throughout.
     */
    private static int currentIndex;
    private static int firstIndex;
    /**
     * Entry index into commandCodes for the highlight. On screens 0 and 6 it equals cursorPos, the
     * level row.
     */
    private static int comboCount;
    /**
     * A negative value means there is nowhere to go back to, so updateMenuState sets the right
     * soft key to 0.
     */
    private static int historyTop;
    private static int[] history;
    private static Image backImage;
    /**
     * Soft-key codes from 0 to 5, passed to handleAction when the right key event arrives.
     */
    private static byte leftSoftKey;
    private static byte rightSoftKey;
    private static short listHeight;
    private static short listRows;
    private static short lineHeight;
    private static short listWidth;
    private static short colHeight;
    private static byte[] itemBuffer;
    private static Image cachedNull;
    private static int animTimer;
    private static int healthBar;
    private static int menuTimer;
    private static int frameCount;
    private static boolean listScrolls;
    /**
     * Row of the highlight within the visible window, running from 0 to visibleCount - 1.
     */
    private static int cursorPos;
    private static int visibleCount;
    private static int headerLength;
    private static int chosenLevel;
    private static boolean flagUp;
    private static boolean flagDown;
    /**
     * Picks backAction over menuAction as the select target, and screen 12 over screen 2 after a
     * matching select.
     */
    private static boolean flagToggle;
    private static boolean fastFlag;
    private static boolean hardFlag;
    private static int menuAction;
    private static int backAction;
    private static long animTime;
    private static Item[] items;
    /**
     * Two image slots per layer. Layer n uses slots 2n and 2n+1.
     */
    private static Image[] frames;
    /**
     * Four ints per layer starting at 4n, read as widths, heights, offsets or colours depending on
     * the layer type.
     */
    private static int[] layerParams;
    private static byte currentLayer;
    private static byte[] layerTypes;
    private static short[] layerY;
    /**
     * Right-shift applied to the scroll offset, which gives each layer its own scroll speed.
     */
    private static byte[] layerShifts;
    private static byte drawOffsetX;
    private static byte drawOffsetY;
    private static short drawX;
    private static short drawY;
    private static byte layerIndex;
    private static int tileX;
    private static int tileY;
    private static short particleCount;
    private static short[] particlePosX;
    private static short[] particlePosY;
    /**
     * Added to particlePosX on every type-7 draw, so particles move once per frame drawn.
     */
    private static short[] particleVelocity;
    /**
     * Index into rowX and rowY. It is carried across drawLayer calls, so a type 9 or 10 layer
     * starts where the previous one stopped.
     */
    private static byte clipStateX;
    private static byte clipStateY;
    /**
     * Indexed by clipStateY, each entry giving the exclusive end index in rowX and rowY for one
     * row-type layer.
     */
    private static short[] rowCounts;
    private static short[] rowX;
    private static short[] rowY;
    private static boolean hasLayers;
    /**
     * True for the length of drawBackground. Type 7 uses it to drop the scroll offset.
     */
    private static boolean drawingLayers;
    public static short[] colorTable;
    private static boolean dirty;
    private static byte savedAnimState;
    /**
     * Element 2 is the transform that type-1 layers pass to drawRegion.
     */
    public static int[] regionTransforms;
    public static int viewW;
    public static int viewH;

    /**
     * Screen 0 rebuilds the list geometry for the current menu, while screens 1 and 2 only call
     * setupLayout. Every path ends in updateMenuState, so the soft keys always match the screen
     * just entered.
     */
    private static void enterState(int screen) {
        switch (screen) {
            case 0:
                MyCanvas.initImages();
                MyCanvas.cachedNull = null;
                // Header height is 5 for level ids 6 and 11. On screen 2 with a backImage it is
                // the image height plus a 7-pixel margin above and below; otherwise it is 7 + 30 +
                // 7 = 44.
                MyCanvas.lineHeight = (short) (MyCanvas.currentLevelId == 6 || MyCanvas.currentLevelId == 11 ? 5 : MyCanvas.currentIndex == 2 && MyCanvas.backImage != null ? 7 + MyCanvas.backImage.getHeight() + 7 : 7 + 30 + 7);
                // Rounds the list area down to whole rows. For example, screenHeight 208,
                // lineHeight 44 and colHeight 15 give 164, then 10 rows, then a listHeight of 150.
                MyCanvas.listHeight = (short) (MyCanvas.screenHeight - MyCanvas.lineHeight);
                MyCanvas.listRows = (short) (MyCanvas.listHeight / MyCanvas.colHeight);
                MyCanvas.listHeight = (short) (MyCanvas.listRows * MyCanvas.colHeight);
                // Header text takes its line count plus one spare row. Three lines at colHeight 15
                // give 60 pixels.
                MyCanvas.headerLength = MyCanvas.itemActions[MyCanvas.currentIndex] != -1 ? (MyCanvas.countLines(MyCanvas.itemActions[MyCanvas.currentIndex], MyCanvas.listWidth) + 1) * MyCanvas.colHeight : 0;
                MyCanvas.listScrolls = false;
                // The buffer only grows when too small and is never shrunk.
                if (MyCanvas.itemBuffer == null || MyCanvas.itemBuffer.length < MyCanvas.countItemsFromCursor()) {
                    MyCanvas.itemBuffer = new byte[MyCanvas.countItemsFromCursor()];
                }
                // Screens 6 and 0 list levelEntries. Layout runs once without scrolling and again
                // with listScrolls set only if not every entry fits.
                if (MyCanvas.currentIndex == 6 || MyCanvas.currentIndex == 0) {
                    MyCanvas.firstIndex = 0;
                    MyCanvas.layoutAll();
                    if (MyCanvas.visibleCount < MyCanvas.levelEntries.length) {
                        MyCanvas.listScrolls = true;
                        MyCanvas.layoutAll();
                    } else {
                        MyCanvas.listScrolls = false;
                        MyCanvas.findFirstVisible();
                    }
                    // The cursor is restored from the last level loaded and falls back to 0 when
                    // out of range. Here one row is one entry, so comboCount takes the same value.
                    MyCanvas.cursorPos = MyCanvas.lastLevel;
                    if (MyCanvas.cursorPos < 0 || MyCanvas.cursorPos >= MyCanvas.levelEntries.length) {
                        MyCanvas.cursorPos = 0;
                    }
                    MyCanvas.comboCount = MyCanvas.cursorPos;
                } else {
                    // On other screens the visible range is sized from listWidth. If it overflows,
                    // the cursor is reset to 0 before the second pass with scrolling on.
                    MyCanvas.computeVisibleRange(MyCanvas.listWidth);
                    if (MyCanvas.visibleCount < MyCanvas.countItems()) {
                        MyCanvas.listScrolls = true;
                        MyCanvas.cursorPos = 0;
                        MyCanvas.computeVisibleRange(MyCanvas.listWidth);
                    } else {
                        MyCanvas.listScrolls = false;
                        MyCanvas.findFirstVisible();
                    }
                }
                MyCanvas.computeScrollStart();
                // Created once and then reused on later visits to screen 0.
                if (MyCanvas.currentItem == null) {
                    MyCanvas.currentItem = Item.create(3);
                }
                break;
            case 1:
                MyCanvas.setupLayout();
                break;
            case 2:
                MyCanvas.setupLayout();
                break;
            default:
                break;
        }
        MyCanvas.updateMenuState();
    }

    private static void updateMenuState() {
        // Left key is 1 only when something can be selected. Right key is 0 on screen 15 or with
        // empty history; otherwise 2 for kind-0 screens or when nothing is selectable, and 3 in
        // the remaining cases.
        MyCanvas.leftSoftKey = (byte) (MyCanvas.canSelect() ? 1 : 0);
        if (MyCanvas.currentIndex != 15 && MyCanvas.historyTop >= 0) {
            MyCanvas.rightSoftKey = (byte) (MyCanvas.itemKinds[MyCanvas.currentIndex] == 0 || !MyCanvas.canSelect() ? 2 : 3);
        } else {
            MyCanvas.rightSoftKey = (byte) 0;
        }
        // Per-screen overrides replace the general rule. Screens 18 to 20 always allow the left
        // key and show right key 5 only while animTimer is below healthBar.
        switch (MyCanvas.currentIndex) {
            case 2:
            case 12:
                MyCanvas.rightSoftKey = (byte) 4;
                return;
            case 16:
                MyCanvas.rightSoftKey = (byte) 0;
                return;
            case 17:
                MyCanvas.rightSoftKey = (byte) 2;
                return;
            case 18:
            case 19:
            case 20:
                MyCanvas.leftSoftKey = (byte) 1;
                MyCanvas.rightSoftKey = (byte) (MyCanvas.animTimer >= MyCanvas.healthBar ? 0 : 5);
                return;
            case 21:
                MyCanvas.leftSoftKey = (byte) 0;
                MyCanvas.rightSoftKey = (byte) 2;
                return;
            default:
                return;
        }
    }

    private static void handleAction(byte action) {
        // Codes 1 and 5 dispatch the current command, and 4 jumps to screen 15. Codes 2 and 3 pop
        // the screen, except on screen 21 where they also dispatch. Code 0 and unknown codes do
        // nothing.
        switch (action) {
            case 1:
                MyCanvas.dispatchCommand();
                return;
            case 2:
            case 3:
                if (MyCanvas.currentIndex != 21) {
                    MyCanvas.popState();
                    return;
                }
                break;
            case 4:
                MyCanvas.navigateTo(15);
                return;
            case 5:
                break;
            default:
                return;
        }
        MyCanvas.dispatchCommand();
    }

    private static void addTime(long delta) {
        // flagUp and flagDown are cleared on every call, so they only report presses handled
        // during this tick.
        animTime += delta;
        flagUp = false;
        flagDown = false;
        switch (itemKinds[currentIndex]) {
            case 0: {
                // On screen 2 with bit 0 of flags set, the bit is cleared, cheatEnabled is set and
                // the screen is re-entered. No events are read on this tick.
                if (currentIndex == 2 && (flags & 1) != 0) {
                    flags &= ~1;
                    cheatEnabled = true;
                    navigateTo(currentIndex);
                    return;
                }
                flags = 0;
                short eventCode;
                // pollEvent returns -1 once the queue is empty, which ends the loop.
                while ((eventCode = pollEvent()) != -1) {
                    switch (eventCode) {
                        // Event 400 moves the highlight up.
                        case 400:
                            flagUp = true;
                            if (currentIndex != 6 && currentIndex != 0) {
                                int item;
                                // When the offset of the current entry is negative or lands on a
                                // -1 entry, nextCommand is stepped until it reaches the next -1
                                // entry, and the offset of that entry is taken instead.
                                if ((item = getLevelOffset(comboCount)) < 0 || commandCodes[item] == -1) {
                                    do {
                                        item = nextCommand(item);
                                    } while (commandCodes[item] != -1);
                                    item = getLevelOffset(item);
                                }
                                comboCount = item;
                                // At the top row, a scrolling list recomputes its start with
                                // cursorPos at -1 and then pins the cursor to row 0. A list that
                                // does not scroll wraps to its last visible row.
                                if (cursorPos - 1 < 0) {
                                    if (listScrolls) {
                                        cursorPos--;
                                        computeScrollStart();
                                        cursorPos = 0;
                                    } else {
                                        cursorPos = visibleCount - 1;
                                    }
                                } else {
                                    cursorPos = cursorPos - 1;
                                }
                            } else {
                                // Level lists wrap from the first entry to the last. With 5
                                // entries, cursor 0 becomes 4 and comboCount follows.
                                comboCount = cursorPos = (cursorPos <= 0 ? levelEntries.length : cursorPos) - 1;
                            }
                            computeScrollStart();
                            break;
                        // Event 403 moves the highlight down and mirrors the up case.
                        case 403:
                            flagDown = true;
                            if (currentIndex != 6 && currentIndex != 0) {
                                int item = nextCommand(comboCount);
                                if (commandCodes[item] == -1) {
                                    // The empty body is intended: getLevelOffset is repeated while
                                    // it stays positive on entries other than -1. Unless the walk
                                    // ends at 0, one nextCommand step follows.
                                    while ((item = getLevelOffset(item)) > 0 && commandCodes[item] != -1) {
                                    }
                                    if (item != 0) {
                                        item = nextCommand(item);
                                    }
                                }
                                comboCount = item;
                                // At the last visible row, a scrolling list shifts its start with
                                // cursorPos one past the end and then pins it to the last row. A
                                // list that does not scroll wraps to row 0.
                                if (cursorPos + 1 >= visibleCount) {
                                    if (listScrolls) {
                                        cursorPos++;
                                        computeScrollStart();
                                        cursorPos = visibleCount - 1;
                                    } else {
                                        cursorPos = 0;
                                    }
                                } else {
                                    cursorPos = cursorPos + 1;
                                }
                            } else {
                                // Level lists wrap from the last entry to 0. With 5 entries,
                                // cursor 4 becomes 0.
                                comboCount = cursorPos = cursorPos >= levelEntries.length - 1 ? 0 : cursorPos + 1;
                            }
                            computeScrollStart();
                            break;
                        // Event 404 selects. On level screens the row becomes chosenLevel and
                        // comboCount is reset to 0, so the code lookup below reads entry 0.
                        case 404:
                            if (canSelect()) {
                                if (currentIndex == 6 || currentIndex == 0) {
                                    chosenLevel = cursorPos;
                                    comboCount = 0;
                                }
                                int target = !flagToggle ? menuAction : backAction;
                                // Code 23 navigates to the target when one is set (-1 means none).
                                // The method then returns, so this event's queued copies and later
                                // events stay queued until the next call.
                                if (commandCodes[comboCount] == 23) {
                                    if (target != -1) {
                                        navigateTo(target);
                                    }
                                    return;
                                }
                                // Selecting on the target screen itself, unless it is 3, applies
                                // the choice: screen 6 loads chosenLevel without the menu, and
                                // screen 4 sets mute from whether the entry code is 11. It then
                                // leaves for screen 2 or 12.
                                if (currentIndex == target && target != 3) {
                                    if (currentIndex == 6) {
                                        loadLevel(chosenLevel, false);
                                    } else if (currentIndex == 4) {
                                        setMuted(commandCodes[comboCount] == 11, false);
                                    }
                                    navigateTo(!flagToggle ? 2 : 12);
                                    return;
                                }
                                dispatchCommand();
                            }
                            break;
                        // Event 405 runs whatever action the right soft key currently holds.
                        case 405:
                            handleAction(rightSoftKey);
                            break;
                        default:
                            break;
                    }
                    // drop every queued copy of the handled event
                    while (removeEvent(eventCode)) {
                    }
                }
                return;
            }
            case 1:
                handleKeyEvents();
                return;
            // Kind 2 refreshes the right key before handling keys, as updateMenuState does for
            // screens 18 to 20.
            case 2:
                rightSoftKey = (byte) (animTimer >= healthBar ? 0 : 5);
                handleKeyEvents();
                break;
            default:
                break;
        }
    }

    private static void loadLevel(int level, boolean showMenu) {
        // isYesFlag is read before loading and again after. backImage is dropped if either reading
        // is true.
        boolean isYesFlag = isYesFlag();
        drawReady = false;
        setMusicEnabled(true);
        lastLevel = level;
        // Empties the six cache slots. A slot with first 10 and count 3 nulls cachedBlocks 10, 11
        // and 12 and is then marked -1.
        for (int slot = 0; slot < 6; slot++) {
            if (cacheKeys[slot] != -1) {
                int first = cacheKeys[slot + 6];
                int count = cacheKeys[slot + 12];
                for (int n = 0; n < count; n++) {
                    cachedBlocks[first + n] = null;
                }
                cacheKeys[slot] = -1;
            }
        }
        blockData = new byte[5][];
        levelOffsets = new short[5];
        for (int n = 0; n < 5; n++) {
            levelOffsets[n] = (short) -1;
        }
        // Runs after the cached blocks and the old block arrays have been released, so their
        // memory can be reclaimed before the text blocks load.
        System.gc();
        playSound(level);
        loadTextBlock(0);
        loadTextBlock(1);
        loadTextBlock(4);
        loadTextBlock(2);
        loadTextBlock(5);
        loadTextBlock(4);
        loadTextBlock(5);
        stopLoader();
        // drawReady stays false from the start of the method until every block has loaded.
        drawReady = true;
        if (isYesFlag || isYesFlag()) {
            backImage = null;
        }
        // With showMenu, the game goes to screen 1 with history cleared, so the refreshed right
        // soft key is 0.
        if (showMenu) {
            isReady = false;
            navigateTo(1);
            historyTop = -1;
            updateMenuState();
        }
        // Every load ends by marking a save as present and writing the state out.
        hasSave = true;
        loadStrings(true);
        saveState();
    }

    private static void setMuted(boolean enabled, boolean force) {
        // force applies the value and goes to screen 2 with history cleared. Otherwise the value
        // is applied only when it differs from inputEnabled. changed is true only when the new
        // value is true.
        boolean changed = false;
        if (force) {
            inputEnabled = enabled;
            resetPlayer(true);
            isRunning = enabled;
            soundOn = enabled;
            changed = enabled;
        } else if (inputEnabled != enabled) {
            inputEnabled = enabled;
            resetPlayer(true);
            isRunning = enabled;
            soundOn = enabled;
            changed = enabled;
        }
        int screen;
        if (force) {
            screen = 2;
            navigateTo(screen);
            historyTop = -1;
            updateMenuState();
        } else if (!flagToggle && changed) {
            queueCommand(0x8000, 1);
        }
    }

    private static void setMode(int mode) {
        frameCount = mode;
        // The byte cast keeps only the low 8 bits. Mode 300 is stored as 44 in lastCommand, while
        // frameCount keeps 300.
        byte command = (byte) mode;
        lastCommand = command;
        saveState();
        // The state is saved before the transition to screen 15 starts.
        startTransition(15, true, (byte) 2, (byte) 0);
    }

    private static void startGame() {
        currentLevelId = 1;
        // Table 4 is loaded when sprite flag (0, 1) is set. Otherwise savedAnimState is restored
        // and dirty is set.
        if (hasSpriteFlag(0, 1)) {
            loadTable((byte) 4);
        } else {
            dirty = true;
            setAnimState(savedAnimState);
        }
        history = null;
        flagToggle = false;
        fastFlag = false;
        // Command 0x8001 is queued only when hardFlag is clear.
        if (!hardFlag) {
            queueCommand(0x8001, -1);
        }
    }

    private static void returnToMenu() {
        // Passes the two byte arguments in the reverse order from setMode's transition to screen
        // 15.
        startTransition(12, true, (byte) 0, (byte) 2);
    }

    private static void showGameOver() {
        // The level is unloaded before level id 7 and table 0 are set up. flagToggle is cleared
        // only after screen 2 has been entered.
        unloadLevel();
        currentLevelId = 7;
        resetNavigation();
        loadTable((byte) 0);
        navigateTo(2);
        flagToggle = false;
    }

    private static void allocBuffers(int count) {
        // Two images and four params are allocated per layer: 3 layers give 6 images, 12 ints and
        // 3 entries in each per-layer array. layerIndex restarts at 0.
        currentLayer = (byte) count;
        layerIndex = (byte) 0;
        // Each old array is unreferenced before its replacement is allocated, so the old one can
        // be collected if memory runs short.
        frames = null;
        frames = new Image[(currentLayer << 1)];
        layerParams = null;
        layerParams = new int[((currentLayer << 1) << 1)];
        layerY = null;
        layerY = new short[currentLayer];
        layerShifts = null;
        layerShifts = new byte[currentLayer];
        layerTypes = null;
        layerTypes = new byte[currentLayer];
    }

    // Draws one background layer; its type selects how the images are tiled or scrolled.
    private static void drawLayer(int imageIndex, int paramIndex, Graphics graphics, int offsetX, int offsetY) {
        // imageIndex and paramIndex are 2n and 4n for layer n. The type read through layerIndex
        // decides how the images and params are used.
        switch (layerTypes[layerIndex]) {
            case 0:
                // Type 0 draws one image with its top-left at x 0 and the layer's y.
                graphics.drawImage(frames[imageIndex], 0, layerY[layerIndex], 0x14);
                return;
            case 1: {
                // Type 1 draws the image right-anchored at the centre line, then its transformed
                // region left-anchored there, mirroring across the middle. The band is filled
                // first when the two copies together are narrower than viewW.
                int tileWidth = layerParams[paramIndex];
                int tileHeight = layerParams[paramIndex + 1];
                int centerX = viewW >> 1;
                if (tileWidth << 1 < viewW) {
                    graphics.setColor(804516);
                    fillRect(graphics, 0, 0, viewW, tileHeight);
                }
                graphics.drawImage(frames[imageIndex], centerX, 0, 0x18);
                graphics.drawRegion(frames[imageIndex], 0, 0, tileWidth, tileHeight, regionTransforms[2], centerX, 0, 0x14);
                return;
            }
            case 2:
                // Type 2 repeats the image across the view. The step comes from layerParams and
                // must be positive for the loop to end.
                for (drawX = (short) 0; drawX < viewW; drawX += layerParams[paramIndex]) {
                    graphics.drawImage(frames[imageIndex], drawX, layerY[layerIndex], 20);
                }
                return;
            case 3: {
                Image layerImage = frames[imageIndex];
                int tileWidth = layerParams[paramIndex];
                int tileHeight = layerParams[paramIndex + 1];
                // Type 3 scrolls at one eighth of the offset. With width 32 and offsetX 400:
                // 400>>3 is 50, 50%32 is 18, and tileX is 14.
                tileX = tileWidth - ((offsetX >> 3) % tileWidth);
                tileY = tileHeight - ((offsetY >> 3) % tileHeight);
                // The corner tile ends at (tileX, tileY). The column to the left is
                // right-anchored, the row above is bottom-anchored, and the main grid fills to the
                // view edge.
                graphics.drawImage(layerImage, tileX, tileY, 40);
                for (drawY = (short) tileY; drawY < viewH; drawY += tileHeight) {
                    graphics.drawImage(layerImage, tileX, drawY, 24);
                }
                for (drawX = (short) tileX; drawX < viewW; drawX += tileWidth) {
                    graphics.drawImage(layerImage, drawX, tileY, 36);
                }
                for (drawY = (short) tileY; drawY < viewH; drawY += tileHeight) {
                    for (drawX = (short) tileX; drawX < viewW; drawX += tileWidth) {
                        graphics.drawImage(layerImage, drawX, drawY, 20);
                    }
                }
                return;
            }
            case 4: {
                Image layerImage = frames[imageIndex];
                short rowY = layerY[layerIndex];
                byte shift = layerShifts[layerIndex];
                int tileWidth = layerParams[paramIndex];
                // Type 4 is one scrolling row whose speed is set by the layer shift. The clip is
                // reset to the full screen before drawing.
                tileX = tileWidth - ((offsetX >> shift) % tileWidth);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(layerImage, tileX, rowY, 24);
                for (drawX = (short) tileX; drawX < viewW; drawX += tileWidth) {
                    graphics.drawImage(layerImage, drawX, rowY, 20);
                }
                return;
            }
            case 5: {
                Image topImage = frames[imageIndex];
                Image bottomImage = frames[imageIndex + 1];
                int tileWidth = layerParams[paramIndex];
                int bottomY = layerParams[paramIndex + 1];
                // Type 5 scrolls a top row at y 0 and a bottom row at bottomY together, both at
                // one eighth speed.
                tileX = tileWidth - ((offsetX >> 3) % tileWidth);
                graphics.drawImage(topImage, tileX, 0, 24);
                graphics.drawImage(bottomImage, tileX, bottomY, 24);
                for (drawX = (short) tileX; drawX < viewW; drawX += tileWidth) {
                    graphics.drawImage(topImage, drawX, 0, 20);
                    graphics.drawImage(bottomImage, drawX, bottomY, 20);
                }
                return;
            }
            case 6: {
                Image layerImage = frames[imageIndex];
                int tileWidth = layerParams[paramIndex];
                int tileHeight = layerParams[paramIndex + 1];
                // Type 6 is the grid of type 3 scrolled at full speed, with no shift.
                tileX = tileWidth - (offsetX % tileWidth);
                tileY = tileHeight - (offsetY % tileHeight);
                graphics.drawImage(layerImage, tileX, tileY, 40);
                for (drawY = (short) tileY; drawY < viewH; drawY += tileHeight) {
                    graphics.drawImage(layerImage, tileX, drawY, 24);
                }
                for (drawX = (short) tileX; drawX < viewW; drawX += tileWidth) {
                    graphics.drawImage(layerImage, drawX, tileY, 36);
                }
                for (drawY = (short) tileY; drawY < viewH; drawY += tileHeight) {
                    for (drawX = (short) tileX; drawX < viewW; drawX += tileWidth) {
                        graphics.drawImage(layerImage, drawX, drawY, 20);
                    }
                }
                return;
            }
            case 7: {
                Image firstImage = frames[imageIndex];
                Image secondImage = frames[imageIndex + 1];
                int firstWidth = layerParams[paramIndex];
                int secondWidth = layerParams[paramIndex + 1];
                byte shift = layerShifts[layerIndex];
                // particle positions are kept in 1/16 pixel units
                int firstRange = firstWidth << 4;
                // When drawingLayers is set, as it is throughout drawBackground, tileX is 0 and
                // particles ignore the scroll offset.
                tileX = drawingLayers ? 0 : firstRange - ((offsetX >> shift) % firstRange);
                int particle;
                // The first half of the particles uses the first image; with an odd count the
                // second group gets the extra one. A count of 5 splits 2 and 3.
                for (particle = 0; particle < particleCount >> 1; particle++) {
                    particlePosX[particle] = (short) (particlePosX[particle] + particleVelocity[particle]);
                    drawX = particlePosX[particle];
                    // A position past the range wraps back once. With firstWidth 20 the range is
                    // 320, so 330 becomes 10; exactly 320 is kept.
                    drawX = (short) (drawX - (drawX > firstRange ? firstRange : 0));
                    particlePosX[particle] = drawX;
                    drawX = (short) ((drawX >> 4) + tileX);
                    drawX = (short) (drawX - (drawX > firstWidth ? firstWidth : 0));
                    graphics.drawImage(firstImage, drawX, particlePosY[particle], 10);
                }
                int secondRange = secondWidth << 4;
                tileX = drawingLayers ? 0 : secondWidth - ((offsetX >> shift) % secondWidth);
                for (; particle < particleCount; particle++) {
                    particlePosX[particle] = (short) (particlePosX[particle] + particleVelocity[particle]);
                    drawX = particlePosX[particle];
                    drawX = (short) (drawX - (drawX > secondRange ? secondRange : 0));
                    particlePosX[particle] = drawX;
                    drawX = (short) ((drawX >> 4) + tileX);
                    drawX = (short) (drawX - (drawX > secondWidth ? secondWidth : 0));
                    graphics.drawImage(secondImage, drawX, particlePosY[particle], 10);
                }
                return;
            }
            case 8: {
                Image layerImage = frames[imageIndex];
                byte shift = layerShifts[layerIndex];
                int tileWidth = layerParams[paramIndex];
                tileX = tileWidth - ((offsetX >> shift) % tileWidth);
                // Type 8 draws rows centred vertically on the top edge and on viewH, so only half
                // of each row falls inside the view.
                graphics.drawImage(layerImage, tileX, 0, 10);
                graphics.drawImage(layerImage, tileX, viewH, 10);
                for (drawX = (short) tileX; drawX < viewW; drawX += tileWidth) {
                    graphics.drawImage(layerImage, drawX, 0, 6);
                    graphics.drawImage(layerImage, drawX, viewH, 6);
                }
                return;
            }
            case 9: {
                Image layerImage = frames[imageIndex];
                int tileWidth = layerParams[paramIndex];
                byte shift = layerShifts[layerIndex];
                tileX = tileWidth - ((offsetX >> shift) % tileWidth);
                // This type walks clipStateX up to the row end rowCounts[clipStateY], and
                // clipStateY advances once per call.
                while (clipStateX < rowCounts[clipStateY]) {
                    // Each stored x is shifted by tileX and wrapped back by one tile width. The
                    // point is the image's bottom-right corner.
                    drawX = (short) (rowX[clipStateX] + tileX);
                    drawX = (short) (drawX - (drawX > tileWidth ? tileWidth : 0));
                    graphics.drawImage(layerImage, drawX, rowY[clipStateX], 40);
                    clipStateX++;
                }
                clipStateY++;
                return;
            }
            case 10: {
                Image firstImage = frames[imageIndex];
                Image secondImage = frames[imageIndex + 1];
                int tileWidth = layerParams[paramIndex];
                int secondOffset = layerParams[paramIndex + 1];
                byte shift = layerShifts[layerIndex];
                tileX = tileWidth - ((offsetX >> shift) % tileWidth);
                // Type 10 walks the same rows as type 9. A second image is left-anchored at each
                // point and pulled back a tile width when x plus secondOffset passes the width.
                while (clipStateX < rowCounts[clipStateY]) {
                    drawX = (short) (rowX[clipStateX] + tileX);
                    drawX = (short) (drawX - (drawX > tileWidth ? tileWidth : 0));
                    drawY = rowY[clipStateX];
                    graphics.drawImage(firstImage, drawX, drawY, 40);
                    drawX -= drawX + secondOffset > tileWidth ? tileWidth : 0;
                    graphics.drawImage(secondImage, drawX, drawY, 36);
                    clipStateX++;
                }
                clipStateY++;
                return;
            }
            // Type 11 draws nothing.
            case 11:
                return;
            case 12: {
                // Type 12 fills two solid bands: the top from 0 to topHeight, and the bottom from
                // bottomY to the screen bottom, both across screenWidth.
                int topColor = layerParams[paramIndex];
                int topHeight = layerParams[paramIndex + 1];
                int bottomColor = layerParams[paramIndex + 2];
                int bottomY = layerParams[paramIndex + 3];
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

    private static void drawBackground(Graphics graphics, int offsetX, boolean topOnly) {
        // Does nothing unless hasLayers is set. offsetY is always passed as 0.
        if (hasLayers) {

            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawingLayers = true;
            // topOnly draws with the last layer's image and param slots, for example slots 6 and
            // 12 with 4 layers. layerIndex is not reset here, and after a full pass it equals
            // currentLayer - 1.
            if (topOnly) {
                drawOffsetX = (byte) ((currentLayer - 1) << 1);
                drawOffsetY = (byte) ((((currentLayer - 1) << 1) << 1));
                // Both row cursors restart at 0, so types 9 and 10 read from the first row.
                clipStateX = (byte) 0;
                clipStateY = (byte) 0;
                drawLayer(drawOffsetX, drawOffsetY, graphics, offsetX, 0);
            } else {
                drawOffsetX = (byte) 0;
                drawOffsetY = (byte) 0;
                clipStateX = (byte) 0;
                clipStateY = (byte) 0;
                layerIndex = (byte) 0;
                // Draws layers 0 through currentLayer - 2, skipping the last one, which the
                // topOnly call draws. With 4 layers that is 0, 1 and 2.
                while (layerIndex < currentLayer - 1) {
                    drawLayer(drawOffsetX, drawOffsetY, graphics, offsetX, 0);
                    drawOffsetX = (byte) (drawOffsetX + 2);
                    drawOffsetY = (byte) (drawOffsetY + 4);
                    layerIndex = (byte) (layerIndex + 1);
                }

            }
            // Cleared so that type-7 draws made outside this method use the scroll offset again.
            drawingLayers = false;
        }
    }
}
