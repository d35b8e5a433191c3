import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so the canvas acts as a single shared game instance.
 */
public final class Game extends Canvas
        implements Runnable {

    private static boolean running2;
    private static long startTime;
    private static long frameTime;
    private static long elapsedTime;
    private static byte advanceFrame;
    private static boolean finished;
    private static int counter;
    private static byte mode;
    private static byte activeSoftKey;
    private static String[] labels;
    private static byte[] stateBytes;
    private static boolean keyPressed;
    private static String[] labels2;
    private static byte[] buffer;
    private static byte[] dataBlock;
    private static byte[] absInt;
    private static boolean identityInt;
    private static byte[] glyphWidth;
    private static short[] glyphIndex;
    private static String[] labels3;
    private static int counter4;
    private static int alphabetSize;
    private static int columnCount;
    private static int offset;
    private static int baseIndex;
    private static byte selectionCode;
    private static short[] cacheKeys;
    private static byte currentPack;
    private static short[] commandCodes;
    private static boolean packReady;
    private static boolean paused;
    private static long frameTime2;
    private static boolean gameOver;
    private static int[] channelIds;
    private static int delayCounter;
    private static int eventMask;
    private static int pendingPos;
    private static boolean cursorVisible;
    private static int pendingAction;
    private static int fadeStep;
    private static int fadeTarget;
    private static int fadeLevel;
    private static int extraLength;
    private static int writePos;
    private static int chunkStart;
    private static int dataOffset;
    private static int offsetX;
    private static int cursorRow;
    private static int cursorCol;
    private static int frameCounter;
    private static int velocityX;
    private static int tickCounter;
    private static int colCount;
    private static int fracY;
    private static int tileCount;
    private static short[][] collisionGrid2;
    private static short[][] bgLayer;
    private static short[] frameIndex;
    public static short cameraScale;
    public static int offsetX2;
    public static int offsetY;
    private static int clipW;
    private static int clipH;
    private static int keyBuffer;
    private static int keyCount;
    private static int activeGroups;
    private static final short[][] lookupTables;
    private static int flagBits2;
    private static long now;
    private static int stateFlags;
    private static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean backPressed;
    private static boolean canOpenLink;
    private static long demoTimeLimit;
    private static long demoElapsed;
    private static int demoGameLimit;
    private static int camX;
    private static String getMapHeight;
    private static boolean demoTimeSet;
    private static boolean demoGameSet;
    private static boolean demoFlagUnused;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int localeIndex;
    private static int camY;
    private static Image backgroundImage;
    private static int splashColor;
    private static int animationFrame;
    private static boolean loading;
    public static int gameState;
    private static int cameraX2;
    private static Sprite2 arrowSprite;
    private static int hoverIndex2;
    private static int[][] collisionBoxes;
    private static int savedWidth;
    private static int cacheInitialized;
    private static int currentPage;
    private static Image[] iconImages;
    private static int visibleCount;
    private static Sprite2[] sprites;
    private static short[] attrTable;
    private static Sprite2[] enemies;
    private static int counterX;
    private static Sprite2 boss;
    private static short scrollStepX;
    private static short scrollStepY;
    private static byte activeSlot;
    private static short[] trailX;
    private static short[] trailY;
    private static short[] drawCoords;
    public static byte[] archiveBytes;
    private static boolean transitioning;
    private static int clearScreen;
    private static int levelIndex;
    private static GameScreen currentScene;
    private static int bonusScore;
    public static boolean quitRequested;
    private static boolean introFlag;
    public static byte currentStage;
    public static byte difficulty;
    private static boolean soundEnabled;
    public static boolean useAltIcons;
    private static byte nextAction;
    private static boolean dirty3;
    private static int halfWidthA;
    private static int halfHeightA;
    private static int halfWidthB;
    private static short[] frameTable;
    private static short currentOffset;
    private static short nextOffset;
    private static short savedOffset;
    private static short lastOffset;
    public static boolean playbackActive;
    private static boolean soundOn;
    private static Sprite onFinished;
    public static int viewHeight;
    private static int designWidth;
    private static int[] lineBuffer;
    private static short[] sineTable;
    private static boolean updating;
    private static boolean canDraw;
    private static int eventCount;
    private static short[] eventQueue;
    private static int lineCount;
    private static short[] effectIds;
    private static int effectCount;
    private static Image[] iconImages2;
    private static int[] imagePos;
    private static long baseTime;
    private static String resourceName;
    private static Sprite2[] effects;
    private static int[] flagIndices;
    private static short spriteIndex;

    /**
     * Records in frameTable begin with their own length. Steps records are skipped, starting two
     * past currentOffset.
     */
    public static void seekSequence(int steps, Sprite listener) {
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

    public static short getFrameValue(int index) {
        // Frame values start four entries past lastOffset.
        return frameTable[lastOffset + 4 + index];
    }

    private static void resetState2() {
        soundOn = false;
        // Event 1000 drives playback; cancelSequence removes it by that id.
        long time = frameTable[savedOffset + 2];
        int delay = 1000;
        scheduleEvent((short) 1000, time, null);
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
            scheduleEvent((short) 1001, 500L, onFinished);
        }
    }

    public static void cancelSequence() {
        // Does nothing unless playback is active, so the listener is never scheduled twice.
        if (playbackActive) {
            removeEventById((short) 1000);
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
                shift = toUnits(((cCoef * 100) / bCoef));
            }
        } else {
            // Coefficients are divided by 1000 before squaring so that the products stay within
            // int range.
            int discHigh = disc / 1000;
            int bScaled = bCoef / 1000;
            int cScaled = cCoef / 1000;
            double root = (int) Math.sqrt((double) ((bScaled * bScaled) - ((discHigh * 4) * cScaled)));
            int t = 100 * (int) (bScaled + (root / (discHigh * 2)));
            shift = toUnits(t);
        }
        result[0] = tx + ((shift * vx) / 1000);
        result[1] = ty + ((shift * vy) / 1000);
        return result;
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static int toUnits(int value) {
        // Integer.MIN_VALUE stays negative, because its negation overflows.
        return value > 0 ? value : -value;
    }

    public static double sqrtInt(double value) {
        // Truncates the root to a whole number but returns it as a double.
        return (int) Math.sqrt(value);
    }

    public static int randomRange(int min, int max) {
        // The mask clears the sign bit so the remainder is never negative. Both ends are included;
        // for example, (3, 5) yields 3, 4 or 5. When max is min minus 1, the divisor is zero and
        // an ArithmeticException is thrown.
        return min + (random.nextInt() & 0x7fffffff) % ((max - min) + 1);
    }

    public static void fillBox(Graphics g, int x, int y, int w, int h) {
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

    public static int cosDegrees(int angle) {
        // 360 is a quarter turn here, so the cosine of a is read as the sine of 360 minus a.
        return sineLookup(360 - angle);
    }

    public static int sinDegrees(int angle) {
        return sineLookup(angle);
    }

    public static int atan2Degrees(int x, int y) {
        return atan2Lookup(x, y);
    }

    public static int times4(int value) {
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

    public static short getTileValue(int col, int row) {
        // frameIndex holds two shorts per cell, with a row stride of cameraScale times 2. For
        // example, scale 10, col 3, row 2 reads index 46.
        return collisionGrid2[
                frameIndex[((cameraScale << 1) * row) + (col * 2)]][0];
    }

    public static short[] getChunkData(int chunk, int offset) {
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
        queueKey(keyCode, -1);
    }

    public static void keyY() {
        queueKey(32771, 1);
    }

    public static void keyZ() {
        queueKey(32770, 1);
    }

    public static void keyA() {
        queueKey(16398, 1);
    }

    public static void keyB() {
        queueKey(16399, 1);
    }

    public static void keyC() {
        queueKey(16414, 1);
    }

    public static void keyD() {
        queueKey(16412, 1);
    }

    public static void keyE() {
        // Skips queueing while the channel is already active, so a running channel is not
        // restarted.
        if (isChannelActive(16413)) {
            return;
        }
        queueKey(16413, -1);
    }

    public static void keyF() {
        requestKey(16413);
    }

    public static void keyG() {
        queueKey(16411, 1);
    }

    public static void keyH() {
        requestKey(16411);
    }

    public static void keyI() {
        queueKey(16402, 1);
    }

    public static void keyJ() {
        if (isChannelActive(16406)) {
            return;
        }
        queueKey(16406, 1);
    }

    public static void keyK() {
        queueKey(16404, 1);
    }

    public static void keyL() {
        queueKey(16405, 1);
    }

    public static void keyM() {
        queueKey(16407, 1);
    }

    public static void keyN() {
        if (isChannelActive(16400)) {
            return;
        }
        queueKey(16400, 1);
    }

    public static void keyO() {
        queueKey(16401, 1);
    }

    public static void keyP() {
        queueKey(16415, 1);
    }

    public static void keyQ() {
        if (isChannelActive(16427)) {
            return;
        }
        queueKey(16427, -1);
    }

    public static void keyR() {
        requestKey(16427);
    }

    public static void keyS() {
        queueKey(16428, 1);
    }

    public static void keyT() {
        queueKey(16408, 1);
    }

    public static void keyU() {
        queueKey(16405, 1);
    }

    public static void keyV() {
        queueKey(16418, 1);
    }

    public static void keyW() {
        queueKey(16416, 1);
    }

    public static void keyX() {
        queueKey(16418, 1);
    }

    public static void keyY2() {
        queueKey(16408, 1);
    }

    public static void keyZ2() {
        queueKey(16429, 1);
    }

    public static void keyAa() {
        if (isChannelActive(16423)) {
            return;
        }
        queueKey(16423, 1);
    }

    public static void keyAb() {
        queueKey(16424, 1);
    }

    public static void keyAc() {
        queueKey(16419, -1);
    }

    public static void keyAd() {
        requestKey(16419);
    }

    public static void keyAe() {
        queueKey(16422, 1);
    }

    public static void keyAf() {
        queueKey(16403, 1);
    }

    public static void keyAg() {
        queueKey(16403, 1);
    }

    public static void keyAh() {
        queueKey(16420, 1);
    }

    public static void keyAi() {
        // Stages 3 and 7 never queue this key.
        if (currentStage == 3 || currentStage == 7) {
            return;
        }
        queueKey(16425, 1);
    }

    public static void keyAj() {
        queueKey(16408, 1);
    }

    public static void keyAk() {
        queueKey(16426, 1);
    }

    private static void keyBv() {
        // Pages 0 and 1 never queue this key.
        if (currentPage == 1 || currentPage == 0) {
            return;
        }
        queueKey(16409, 1);
    }

    public static void keyAl() {
        queueKey(16402, 1);
    }

    public static void keyAm() {
        queueKey(16430, 1);
    }

    public static void keyAn() {
        queueKey(16414, 1);
    }

    public static void keyAo() {
        queueKey(16417, 1);
    }

    public static int scaleToView(int value) {
        // Multiplying before dividing keeps precision. A designWidth of zero throws.
        return value * viewHeight / designWidth;
    }

    public static short identityShort(short value) {
        return value;
    }

    public static int identityIntValue(int value) {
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
            currentScene.restoreSavedState();
        } else {
            if (!transitioning) {
                // Each triple's third slot accumulates elapsed time. An expired entry is removed
                // by shifting later triples down, and i is stepped back so the shifted entry is
                // not skipped.
                for (int i = 0; i < eventCount; i++) {
                    eventQueue[i * 3 + 2] += delta;
                    if (eventQueue[i * 3 + 2] > getSpriteValue(2)) {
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
                            if (toUnits(trailX[slot] - scrollStepX) < 24
                                    && toUnits(trailY[slot] - scrollStepY)
                                    < 24) {
                                // All slots from this one upward count as collected, capped at
                                // 999. activeSlot is then cut to this slot, which also ends the
                                // loop.
                                if ((GameScreen.collectedCount += activeSlot - slot) > 999) {
                                    GameScreen.collectedCount = 999;
                                }
                                int pad1 = 114;
                                long zero = 0L;
                                int pad2 = 114;
                                scheduleEvent((short) 114, zero, null);
                                activeSlot = slot;
                            }
                            slot = (byte) (slot + 1);
                        }
                    }
                }
                GameScreen.frameFlag = false;
                Sprite.updateAllFlagged(Sprite.getHead(true), delta, drawCoords);
                Sprite.updateAllMoving(Sprite.getHead(true), delta, drawCoords);
                long delta2 = delta;
                for (int k = 0; k < spriteIndex; k++) {
                    effects[flagIndices[k]].advance(delta2, true);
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
                resetLevel();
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
                                queueKey(32768, 1);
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
            scheduleEvent((short) 33, zero2, null);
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
}
