/*
 * Drives a game on the MIDP Canvas. loadLevel reads level data from a resource, resets the world
 * and seeds the per-level state, and update then advances that state by an elapsed time on each
 * call. All state lives in static fields shared by both methods. loadLevel clears confirmed at its
 * start and sets it only at its very end. Each update drains queued commands, ages timed images,
 * moves entities and screen particles, animates two actors stored as packed short records, and
 * reacts to level completion or an exit request.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] dataBytes;
    private static short[] shortTable;
    private static byte[] workBuffer;
    private static byte[] attrBytes;
    private static Image logoImage;
    private static int frameCount3;
    private static int cameraX2;
    private static int cursorY2;
    private static int rowHeight;
    private static short[] cacheKeys;
    private static boolean blockLoaded;
    private static int scrollX;
    private static int scrollY;
    private static ExitTask loader;
    private static int gameFrame;
    private static long elapsedMillis;
    private static short[][] animFrames2;
    public static short bonusScore;
    public static int levelCount;
    public static int offsetY;
    public static int cameraX;
    public static int cameraY;
    private static int clipW;
    private static int clipH;
    private static int flags;
    private static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static int currentLevelId;
    public static byte difficulty;
    private static boolean gameOver;
    /**
     * Slope of particle paths in 8.8 fixed point, the change in y per unit of x times 256.
     * loadLevel derives it from gravityVec, for example -1280 for the (-2, 10) case.
     */
    private static int particleSlope;
    /**
     * Two-entry vector that loadLevel sets to (-2, 10) or (-2, -10). The ratio of its entries
     * gives particleSlope.
     */
    private static int[] gravityVec;
    /**
     * Fifty records of six ints each: x and y in 8.8 fixed point, a depth from 1 to 6 that scales
     * speed, an oscillating value, its per-frame step, and the amplitude that bounds it.
     */
    private static int[][] particles;
    /**
     * Together with prevOffsetY, holds the levelCount and offsetY seen at the last particle step.
     * Their change since then is subtracted from particle positions.
     */
    private static int prevLevelCount;
    private static int prevOffsetY;
    private static boolean invertColors;
    private static int firstIndex;
    private static int comboCount;
    private static int healthBar;
    private static int ammo;
    private static int coinCount;
    private static Effect[] effects;
    /**
     * Parallel to levelStates: loadLevel searches this array for the scene id and reads the state
     * at the same index.
     */
    private static byte[] levelIds;
    private static byte[] levelStates;
    private static Image titleImage;
    private static Image iconRight;
    /**
     * Rectangle stored as x, y, width, height. loadLevel sets it to the view grown by margin on
     * every side.
     */
    private static short[] hitBox;
    private static short[] cosTable;
    private static byte cameraMode;
    private static short minX;
    public static short minY;
    private static short shakeTargetX;
    private static short shakeTargetY;
    public static short bossX;
    public static short bossY;
    public static int[] colorTable2;
    /**
     * Two records of 11 shorts, one per actor. Entries 0 and 1 are the position, 2 and 3 the
     * current extents, 4 and 5 the speeds per 1000 ms, 6 and 7 the target extents, and 8 and 9 the
     * leftover milliseconds.
     */
    private static short[] buttonBounds;
    private static boolean active;
    private static boolean enemyAlive;
    private static boolean paused;
    private static boolean trackingCamera;
    private static boolean finished;
    private static Menu currentMenu;
    public static byte lastMove;
    private static byte currentLevelState;
    private static short bestScore;
    private static byte initialSelection;
    private static byte initialMove;
    private static byte initialMode;
    public static boolean debugFlag;
    private static short margin;
    private static byte resultCode;
    private static short actorCount;
    public static boolean buildingActors;
    /**
     * loadLevel reads this after loadScene. Entry 0 equal to 1 disables the random event, entry 1
     * becomes configMode, and entry 2 equal to 0 sets allowContinue.
     */
    private static short[] configValues;
    private static byte levelSlot;
    public static byte levelSelect;
    private static boolean hasFlag;
    private static byte configMode;
    private static boolean skipRandomEvent;
    private static boolean allowContinue;
    private static byte introCounter;
    private static boolean exitRequested;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * When set, the next update call does nothing except clear it.
     */
    private static boolean skipNextUpdate;
    /**
     * False while loadLevel runs and true once it has finished.
     */
    private static boolean confirmed;
    /**
     * Seven heads of Entity lists linked by previous and next. loadLevel recreates this array on
     * each load.
     */
    private static Entity[] bucketHeads;
    private static Entity activeNode;
    private static int imageCount;
    /**
     * Up to ten images shown for a limited time. imageParams keeps three ints per image, the third
     * being the milliseconds left, and imageCount counts the live entries.
     */
    private static Image[] frameImages;
    private static int[] imageParams;
    /**
     * Sum of elapsed milliseconds over update calls made while not paused.
     */
    private static long eventClock;
    private static String levelResourceName;

    // Advances the game state by the given number of milliseconds.
    private static void update(long elapsed) {
        // A set skipNextUpdate consumes the whole call: the flag is cleared at the end, and no
        // time, input or command is processed.
        if (!skipNextUpdate) {
            if (!paused) {
                // Only unpaused time counts toward eventClock. Events and commands below are still
                // handled while paused.
                eventClock += elapsed;
            }
            pollEvents();
            int count = 0;
            short command;
            // nextCommand returns -1 when nothing is left, so every pending command runs before
            // any game time advances.
            while ((command = nextCommand()) != -1) {
                runCommand(command);
            }
            long step = elapsed;
            flags = 0;
            // A pending debugFlag opens currentMenu instead of stepping the game. That frame moves
            // no images, entities, particles or actors and advances no timers, but the key check
            // at the end still runs.
            if (debugFlag) {
                debugFlag = false;
                currentMenu.show();
            } else {
                long frameStep = step;
                if (!paused) {
                    long delta = frameStep;
                    // Each timed image uses three ints; the third is its remaining time.
                    for (int idx = 0; idx < imageCount; idx++) {
                        int[] table = imageParams;
                        int slot = idx + idx + idx + 2;
                        // Shifting later entries down one place and decrementing idx makes the
                        // loop recheck the entry that moved into this slot, so several images
                        // expiring in one frame are all removed. Example: with three images and
                        // the first expiring, entries 1 and 2 move to 0 and 1, and imageCount
                        // becomes 2.
                        if ((table[slot] = (int) (table[slot] - delta)) <= 0) {
                            for (int next = idx + 1; next < imageCount; next++) {
                                int slot2 = next + next + next;
                                frameImages[next - 1] = frameImages[next];
                                imageParams[slot2 - 3] = imageParams[slot2];
                                imageParams[slot2 - 2] = imageParams[slot2 + 1];
                                imageParams[slot2 - 1] = imageParams[slot2 + 2];
                            }
                            imageCount--;
                            idx--;
                        }
                    }
                    Menu.dirty = false;
                    // Entities advance only when unpaused, while finishAll further down runs on
                    // every non-debug frame.
                    Entity.updateAll(Entity.getList(true), frameStep, cosTable);
                    // Particles move only when one of the two particle tests holds; loadLevel
                    // creates the particles array under the same test.
                    if (hasDownwardParticles() || hasUpwardParticles()) {
                        int i2 = 0;
                        int i3 = 0;
                        // dx and dy are how far levelCount and offsetY moved since the last
                        // particle step. Subtracting them below shifts each particle against that
                        // scroll.
                        int dy = prevOffsetY - offsetY;
                        int dx = prevLevelCount - levelCount;
                        // Particles hold 8.8 fixed-point positions and wrap around the screen.
                        for (int p = 0; p < particles.length; p++) {
                            // base is the intercept of the line through the current point, so
                            // moving x and recomputing y keeps the particle on a line of slope
                            // particleSlope.
                            int base = particles[p][1] - (particleSlope * particles[p][0] >> 8);
                            int drop = 25;
                            // Each depth level below 5 cuts the speed to 80 percent with integer
                            // division. Depth 5 or 6 keeps 25, depth 4 gives 20, 3 gives 16, 2
                            // gives 12 and 1 gives 9.
                            for (int step2 = 0; step2 < 5 - particles[p][2]; step2++) {
                                drop = drop * 80 / 100;
                            }
                            // x falls by drop times 5 in 8.8 units per call, 125 or about half a
                            // pixel at drop 25. With particleSlope -1280, y then grows by 625, so
                            // the particle moves down and to the left.
                            particles[p][0] -= drop * 5;
                            int y = (particleSlope * particles[p][0] >> 8) + base;
                            particles[p][0] -= dx << 8;
                            particles[p][1] = y - (dy << 8);
                            // Leaving through the top or bottom wraps the particle by one screen
                            // height and picks a fresh random x from 0 to screenWidth, so it
                            // reappears in a new column.
                            if (particles[p][1] >> 8 < 0) {
                                particles[p][1] += screenHeight << 8;
                                particles[p][0] = 0 + (random.nextInt() & 0x7fffffff) % (screenWidth + 1) << 8;
                            }
                            if (particles[p][1] >> 8 > screenHeight) {
                                particles[p][1] -= screenHeight << 8;
                                particles[p][0] = 0 + (random.nextInt() & 0x7fffffff) % (screenWidth + 1) << 8;
                            }
                            int[] particle;
                            int idx2;
                            int value;
                            // Horizontal wrapping leaves y untouched. Below -2 pixels x moves
                            // right by screenWidth; past screenWidth it moves left by screenWidth
                            // plus 2.
                            if (particles[p][0] >> 8 < -2) {
                                particle = particles[p];
                                idx2 = 0;
                                value = particle[idx2] + (screenWidth << 8);
                                particle[idx2] = value;
                            } else if (particles[p][0] >> 8 > screenWidth) {
                                particle = particles[p];
                                idx2 = 0;
                                value = particle[idx2] - (screenWidth + 2 << 8);
                                particle[idx2] = value;
                            }
                            // Entry 3 steps by entry 4 each frame and bounces: when it passes plus
                            // or minus entry 5 times 256, it is clamped there and the step changes
                            // sign. Example: amplitude 2 bounds it to -512 to 512.
                            particles[p][3] += particles[p][4];
                            if (particles[p][3] < -particles[p][5] << 8) {
                                particles[p][3] = -particles[p][5] << 8;
                                int[] particle1 = particles[p];
                                particle1[4] = -particle1[4];
                            }
                            if (particles[p][3] > particles[p][5] << 8) {
                                particles[p][3] = particles[p][5] << 8;
                                int[] particle1 = particles[p];
                                particle1[4] = -particle1[4];
                            }
                        }
                        // Storing the values just used means the next frame applies only new
                        // scrolling.
                        prevLevelCount = levelCount;
                        prevOffsetY = offsetY;
                    }
                }
                long delta = frameStep;
                int anyActive = 1;
                // Each of the two actors uses 11 shorts of motion data.
                for (int b = 0; b < 2; b++) {
                    long moveDelta = delta;
                    int actorIdx = b;
                    int moved;
                    // An actor counts as moving while motion flag 2 (first axis) or flag 4 (second
                    // axis) is set. clearMotion drops a flag once that extent reaches its target.
                    if (!hasMotion(b, 2) && !hasMotion(actorIdx, 4)) {
                        moved = 0;
                    } else {
                        short s1 = buttonBounds[actorIdx * 11 + 4];
                        short s2 = buttonBounds[actorIdx * 11 + 5];
                        short[] bounds = buttonBounds;
                        int i6 = actorIdx * 11 + 8;
                        // Elapsed milliseconds accumulate in entries 8 and 9. The whole units
                        // earned are speed times time over 1000, and only the time those units
                        // used is subtracted, so the fraction carries to the next frame. Example:
                        // speed 3 and 500 ms give 1 unit and leave 500 - 333 = 167 ms. A zero
                        // speed discards the time.
                        bounds[i6] = (short) (int) (bounds[i6] + moveDelta);
                        short[] bounds1 = buttonBounds;
                        int i7 = actorIdx * 11 + 9;
                        bounds1[i7] = (short) (int) (bounds1[i7] + moveDelta);
                        short s3 = s1;
                        short s4 = s2;
                        int dx2 = s1 * buttonBounds[actorIdx * 11 + 8] / 1000;
                        int dy2 = s2 * buttonBounds[actorIdx * 11 + 9] / 1000;
                        short[] ss2;
                        int i10;
                        short s5;
                        if (s3 != 0) {
                            ss2 = buttonBounds;
                            i10 = actorIdx * 11 + 8;
                            s5 = (short) (ss2[i10] - (short) (dx2 * 1000 / s3));
                        } else {
                            ss2 = buttonBounds;
                            i10 = actorIdx * 11 + 8;
                            s5 = 0;
                        }
                        ss2[i10] = s5;
                        short[] ss3;
                        int i11;
                        short s6;
                        if (s4 != 0) {
                            ss3 = buttonBounds;
                            i11 = actorIdx * 11 + 9;
                            s6 = (short) (ss3[i11] - (short) (dy2 * 1000 / s4));
                        } else {
                            ss3 = buttonBounds;
                            i11 = actorIdx * 11 + 9;
                            s6 = 0;
                        }
                        ss3[i11] = s6;
                        // The comparison picks the direction: an extent at or below its target
                        // grows toward it, and one above shrinks.
                        int xBelow = buttonBounds[actorIdx * 11 + 2] <= buttonBounds[actorIdx * 11 + 6] ? 1 : 0;
                        int yBelow = buttonBounds[actorIdx * 11 + 3] <= buttonBounds[actorIdx * 11 + 7] ? 1 : 0;
                        // While growing, the position moves only for a negative speed, so position
                        // plus extent stays fixed. On reaching the target, the extent is clamped
                        // and the overshoot is taken back out of the position, so it moves exactly
                        // as far as the extent grew.
                        if (xBelow != 0) {
                            int moveX = dx2;
                            int actor = actorIdx;
                            if (hasMotion(actorIdx, 2)) {
                                buttonBounds[actor * 11 + 2] += absValue(moveX);
                                if (buttonBounds[actor * 11 + 2] >= buttonBounds[actor * 11 + 6]) {
                                    if (moveX < 0) {
                                        buttonBounds[actor * 11] += moveX + (buttonBounds[actor * 11 + 2] - buttonBounds[actor * 11 + 6]);
                                    }
                                    buttonBounds[actor * 11 + 2] = buttonBounds[actor * 11 + 6];
                                    clearMotion(actor, 2);
                                } else if (moveX < 0) {
                                    buttonBounds[actor * 11] += moveX;
                                }
                            }
                        } else {
                            // While shrinking, the position follows a positive speed each step. On
                            // reaching the target the extent is clamped, and only a negative speed
                            // adjusts the position, by its step minus the amount the extent passed
                            // the target.
                            int moveX = dx2;
                            int actor = actorIdx;
                            if (hasMotion(actorIdx, 2)) {
                                buttonBounds[actor * 11 + 2] -= absValue(moveX);
                                if (buttonBounds[actor * 11 + 2] <= buttonBounds[actor * 11 + 6]) {
                                    if (moveX < 0) {
                                        buttonBounds[actor * 11] += moveX - (buttonBounds[actor * 11 + 2] - buttonBounds[actor * 11 + 6]);
                                    }
                                    buttonBounds[actor * 11 + 2] = buttonBounds[actor * 11 + 6];
                                    clearMotion(actor, 2);
                                } else if (moveX > 0) {
                                    buttonBounds[actor * 11] += moveX;
                                }
                            }
                        }
                        // The second axis repeats the same rules with entries 1, 3, 5, 7 and 9 and
                        // motion flag 4.
                        if (yBelow != 0) {
                            int moveY = dy2;
                            int actor = actorIdx;
                            if (hasMotion(actorIdx, 4)) {
                                buttonBounds[actor * 11 + 3] += absValue(moveY);
                                if (buttonBounds[actor * 11 + 3] >= buttonBounds[actor * 11 + 7]) {
                                    if (moveY < 0) {
                                        buttonBounds[actor * 11 + 1] += moveY + (buttonBounds[actor * 11 + 3] - buttonBounds[actor * 11 + 7]);
                                    }
                                    buttonBounds[actor * 11 + 3] = buttonBounds[actor * 11 + 7];
                                    clearMotion(actor, 4);
                                } else if (moveY < 0) {
                                    buttonBounds[actor * 11 + 1] += moveY;
                                }
                            }
                        } else {
                            int moveY = dy2;
                            int actor = actorIdx;
                            if (hasMotion(actorIdx, 4)) {
                                buttonBounds[actor * 11 + 3] -= absValue(moveY);
                                if (buttonBounds[actor * 11 + 3] <= buttonBounds[actor * 11 + 7]) {
                                    if (moveY < 0) {
                                        buttonBounds[actor * 11 + 1] += moveY - (buttonBounds[actor * 11 + 3] - buttonBounds[actor * 11 + 7]);
                                    }
                                    buttonBounds[actor * 11 + 3] = buttonBounds[actor * 11 + 7];
                                    clearMotion(actor, 4);
                                } else if (moveY > 0) {
                                    buttonBounds[actor * 11 + 1] += moveY;
                                }
                            }
                        }
                        moved = 1;
                    }
                    // anyActive stays 1 only while no actor has moved, so after the loop it is 1
                    // exactly when both actors were idle this frame.
                    anyActive = moved == 0 && anyActive != 0 ? 1 : 0;
                }
                // While an actor is still moving and trackingCamera is set, minY takes actor 0's
                // entry 3. shakeTargetY takes viewHeight minus that and actor 1's entry 3 (index
                // 14) before applyViewBounds. Example: viewHeight 320 with both extents 40 gives
                // minY 40 and shakeTargetY 240.
                if (trackingCamera && anyActive == 0) {
                    short s1 = buttonBounds[3];
                    int zero = 0;
                    minX = 0;
                    minY = (short) s1;
                    int viewW = viewWidth;
                    int y = viewHeight - buttonBounds[3] - buttonBounds[14];
                    int x = viewW;
                    shakeTargetX = (short) viewW;
                    shakeTargetY = (short) y;
                    applyViewBounds();
                }
                // enemyAlive is true only when active is set and both actors are idle.
                enemyAlive = active && anyActive != 0;
                // Completion waits until both actors have stopped. Level 9 skips saving and the
                // result screen but still gets state bit 8192.
                if (finished && anyActive != 0) {
                    stopActor(0);
                    stopActor(1);
                    resetState();
                    resetTimers();
                    resetDisplay();
                    trackingCamera = false;
                    if (currentLevelId != 9) {
                        saveProgress();
                        showResult(resultCode);
                    }
                    setStateBit(8192);
                }
                Entity.finishAll(Entity.getList(true));
                // Timers advance by the full elapsed time on every non-debug frame, paused or not.
                advanceTimers(step);
                // An exit request switches to screen 5 with level id 22 after this frame's work.
                // exitRequested is left set here; loadLevel clears it.
                if (exitRequested) {
                    setBusy(true);
                    currentLevelId = 22;
                    switchScreen((byte) 5);
                    clearStateBit(8192);
                    gameOver = false;
                }
            }
            // A key queued but not consumed this frame fires action 33 once. keyConsumed is then
            // cleared on every path that reaches here, including the debug path.
            if (!Menu.keyConsumed && Menu.keyQueued) {
                Menu.keyQueued = false;
                fireAction((short) 33);
            }
            Menu.keyConsumed = false;
            return;
        }
        skipNextUpdate = false;
    }

    /**
     * Builds a fresh level for sceneId. It reads level data from levelResourceName, resets the
     * subsystems, restores the initial menu values and resolves the level's save slot. It then
     * loads the scene, sets the camera, view box and particles, and schedules the opening events.
     */
    private static void loadLevel(int sceneId) {
        confirmed = false;
        setBusy(true);
        // If opening or reading the resource throws, the exception is caught and setup continues
        // with the steps below.
        try {
            DataInputStream stream;
            LevelLoader.load(stream = openResource(levelResourceName));
            stream.close();
        } catch (Exception ex) {
            Exception ex2 = ex;
            ex.getMessage();
        }
        int levelId = sceneId;
        resetTimers();
        Stats.counter = 0;
        resetLevel();
        Entity.clearAll();
        resetActors();
        resetItems();
        resetState();
        debugFlag = false;
        buildingActors = true;
        // Menu and move values return to their initial copies on every load, so each level starts
        // from the same choices.
        Menu.bestScore = bestScore;
        Menu.selection = initialSelection;
        lastMove = initialMove;
        Menu.mode = initialMode;
        actorCount = 0;
        levelSlot = -1;
        levelSelect = (byte) levelId;
        hasFlag = false;
        // The scan does not stop at the first match: levelSlot ends as the last index whose id
        // equals sceneId, and hasFlag is set if any matching entry holds state 16. No match leaves
        // levelSlot at -1. Example: ids {3, 5, 5} with sceneId 5 give levelSlot 2.
        byte index = 0;
        while (true) {
            byte index2 = index;
            if (index >= levelIds.length) {
                break;
            }
            if (levelIds[index2] == levelId) {
                levelSlot = index2;
                if (levelStates[index2] == 16) {
                    hasFlag = true;
                }
            }
            index = (byte) (index2 + 1);
        }
        // A state of 16 is consumed by resetting the slot to 0, so currentLevelState, read later,
        // is 0 in that case.
        if (hasFlag) {
            levelStates[levelSlot] = 0;
        }
        int seed = levelId;
        exitRequested = false;
        int maxItems = 7;
        bucketHeads = null;
        activeNode = null;
        // Recreating the lists and image arrays drops all entities and timed images of the
        // previous level. imageParams holds 30 ints, three for each of the ten image slots.
        bucketHeads = new Entity[7];
        imageCount = 0;
        frameImages = new Image[10];
        imageParams = new int[30];
        int pal1 = 79;
        int code1 = 25088;
        titleImage = loadImage((short) 25088, (byte) pal1, (byte) 0);
        int pal2 = 79;
        int code2 = 25089;
        iconRight = loadImage((short) 25089, (byte) pal2, (byte) 0);
        setStateBit(4);
        setStateBit(8);
        setStateBit(16);
        setStateBit(32);
        setStateBit(64);
        setStateBit(128);
        setStateBit(256);
        setStateBit(512);
        setStateBit(8192);
        setStateBit(16384);
        setStateBit(32768);
        setStateBit(65536);
        elapsedMillis = -2L;
        // Clipping covers the full screen during loadScene and is set to the view size afterwards.
        clipW = screenWidth;
        clipH = screenHeight;
        loadScene(seed, 0);
        configMode = (byte) configValues[1];
        skipRandomEvent = configValues[0] == 1;
        allowContinue = configValues[2] == 0;
        int viewW = viewWidth;
        int viewH = viewHeight;
        int x0 = viewW;
        int zero1 = 0;
        int zero2 = 0;
        cameraX = 0;
        cameraY = 0;
        clipW = x0;
        clipH = viewH;
        resetView();
        int zero3 = 0;
        cameraMode = 0;
        int stub1 = 200;
        int zero4 = 0;
        int zero5 = 0;
        int zero6 = 0;
        // Each boss coordinate is set and invalidate(64) called only when checkMode(0) holds:
        // bossX gets 0 and bossY 200.
        if (checkMode((byte) 0)) {
            bossX = (short) zero6;
            invalidate(64);
        }
        int stub2 = 200;
        int stub3 = 200;
        if (checkMode((byte) 0)) {
            bossY = (short) stub3;
            invalidate(64);
        }
        // The box extends margin beyond the view on every side. With margin 16 and a 240 by 320
        // view it is -16, -16, 272, 352.
        int left = -margin;
        int top = -margin;
        int right = viewWidth + (margin << 1);
        int bottom = viewHeight + (margin << 1);
        int r1 = right;
        int b1 = top;
        hitBox[0] = (short) left;
        hitBox[1] = (short) b1;
        hitBox[2] = (short) r1;
        hitBox[3] = (short) bottom;
        initLayers();
        beginScene();
        runCommand((short) 110);
        advanceTimers(300L);
        Entity.selectGroup((byte) 0);
        introCounter = -1;
        introCounter = 20;
        Entity.prepareAll();
        Entity.activateAll();
        // The labelled block is left at once when neither particle test holds, so particleSlope,
        // gravityVec, invertColors and the particles stay as they were. The downward test wins
        // when both hold.
        setup: {
            boolean z1;
            if (hasDownwardParticles()) {
                z1 = false;
            } else {
                if (!hasUpwardParticles()) {
                    break setup;
                }
                z1 = true;
            }
            boolean z2 = z1;
            int[] gv;
            int gIdx;
            int gVal;
            // Upward mode uses a second component of -10 and downward +10, with -2 as the first
            // component in both. invertColors records the upward case.
            if (z1) {
                gravityVec[0] = -2;
                gv = gravityVec;
                gIdx = 1;
                gVal = -10;
            } else {
                gravityVec[0] = -2;
                gv = gravityVec;
                gIdx = 1;
                gVal = 10;
            }
            gv[gIdx] = gVal;
            invertColors = z2;
            int dx3 = gravityVec[1];
            int dy3 = gravityVec[0];
            int zero7 = 0;
            int divisor = dy3;
            int numerator = dx3;
            int zero8 = 0;
            int slope = 0;
            // slope is minus gravityVec[1] over gravityVec[0], scaled by 256, and particleSlope
            // negates it. Downward gives (-10 << 8) / -2 = 1280, so particleSlope is -1280; upward
            // gives -1280, so particleSlope is 1280.
            if (0 != divisor) {
                slope = (0 - numerator << 8) / divisor;
            }
            particleSlope = -slope;
            particles = new int[50][6];
            for (int p = 0; p < particles.length; p++) {
                // Masking with 0x7fffffff keeps each random value non-negative before the modulo.
                // This gives a depth of 1 to 6, x and y anywhere on screen in 8.8 form, a start
                // value of -256 to 256, a step of 0 to 25, and an amplitude of 1 to 3.
                particles[p][2] = 1 + (random.nextInt() & 0x7fffffff) % 6;
                particles[p][0] = 0 + (random.nextInt() & 0x7fffffff) % (screenWidth + 1) << 8;
                particles[p][1] = 0 + (random.nextInt() & 0x7fffffff) % (screenHeight + 1) << 8;
                particles[p][3] = -256 + (random.nextInt() & 0x7fffffff) % 513;
                particles[p][4] = (0 + (random.nextInt() & 0x7fffffff) % 11 << 8) / 100;
                particles[p][5] = 1 + (random.nextInt() & 0x7fffffff) % 3;
            }
            // Recording the current scroll here means the first update applies no earlier scroll
            // difference to the new particles.
            prevLevelCount = levelCount;
            prevOffsetY = offsetY;
        }
        Overlay.reset();
        hasFlag = false;
        currentLevelState = levelSlot >= 0 ? levelStates[levelSlot] : (byte) 0;
        // Reverse the linked list in bucket 3 by swapping each node's links.
        Entity lc = bucketHeads[3];
        // The walk follows each node's original previous link, and the node with no previous
        // becomes the stored head. An empty bucket skips the loop.
        while (true) {
            Entity lc1 = lc;
            if (lc == null) {
                break;
            }
            Entity prev = lc1.previous;
            lc1.previous = lc1.next;
            lc1.next = prev;
            if (prev == null) {
                bucketHeads[3] = lc1;
            }
            lc = prev;
        }
        // Unless configValues[0] was 1, event 118 is scheduled after a delay from
        // randomBetween(3000, 10000).
        if (!skipRandomEvent) {
            long randomDelay = randomBetween(3000, 10000);
            int eventId = 118;
            scheduleEvent((short) 118, randomDelay, null);
        }
        postEvent(32769, -1);
        // Clearing skipNextUpdate lets the next update run normally, and setting confirmed marks
        // the load as complete.
        skipNextUpdate = false;
        confirmed = true;
    }
}
