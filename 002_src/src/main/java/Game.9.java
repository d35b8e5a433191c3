import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * All fields are static, so every instance of this canvas shares the same menu, effect and save
 * state.
 */
public final class Game extends Canvas implements Runnable {
    private static long startTime;
    private static long lastTime;
    private static long pausedTime;
    private static byte subState;
    private static boolean gameStarted;
    private static byte startPhase;
    private static byte menuPhase;
    private static byte[] levelData;
    private static byte[] tileData;
    private static int counter;
    private static Image[] images;
    private static int[] frameOffsets;
    private static String[] texts;
    private static int scrollX;
    private static int scrollY;
    private static int scrollLimit;
    private static byte[][] frameData;
    private static short[] animTable;
    private static byte[][] levelEntries;
    private static int[] soundIds;
    private static boolean soundReady;
    private static boolean paused;
    private static boolean repaintNeeded;
    private static boolean running;
    private static Player[] players;
    public static int GW;
    public static int GH;
    private static boolean canOpenLink;
    private static long demoTimer;
    private static int demoStep;
    private static boolean awaitingConfirm;
    private static boolean downHeld;
    private static boolean fireHeld;
    private static Crashmi midlet;
    public static int gameState;
    private static boolean dirty;
    private static int cameraX2;
    private static boolean loadFailed;
    private static byte currentLevel;
    private static boolean autoRepeat;
    private static boolean hasLevel;
    private static String highScoreText;
    private static String secondText;
    private static String appVersion;
    private static String headerText;
    private static String starText;
    private static String bonusText;
    private static int[] lightCircles;
    private static int[] darkCircles;
    private static byte lightCircleMode;
    private static byte darkCircleMode;
    private static boolean effectActive;
    private static boolean effectDone;
    private static boolean effectGrowing;
    private static int effectId;
    private static int effectElapsed;
    private static short[] itemIds;
    private static short[] frameLengthTable;
    private static int screenId;
    private static int screenStart;
    private static int cursor;
    private static int historyTop;
    private static int[] history;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutGap;
    private static int layoutScroll;
    private static int selectedLevel;
    private static boolean bonusEnabled;
    private static int cameraPixelX;
    private static int cameraPixelY;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static byte animState;
    private static byte[] keyStates;
    private static byte[] keyLatches;
    private static int tickCount;
    private static int frameCount;
    private static int blinkTimer;
    private static int shownScore;
    private static int loadProgress;
    private static GameScreen currentScene;
    private static byte bonusLives;
    private static short bonusTimer;
    private static byte bgMode;
    private static byte bonusFlag;
    private static byte bonusPhase;
    private static int bonusScore;
    private static byte[] firstSlots;
    private static byte[] enemyData;
    private static byte[] itemData;
    private static byte cameraMode;
    private static Keyboard entityList;

    /**
     * Does nothing unless GameScreen.channelCount is above 1, so gameState stays as it was.
     */
    public static void finishLevel() {
        if (GameScreen.channelCount > 1) {
            gameState = 8;
            currentScene.checkLadderOverlap();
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
        loadAnimTable((byte) 0);
        int ei;
        // Difficulty 1, 2 and 3 raise event bits 0x800, 0x1000 and 0x2000; any other value raises
        // none.
        switch (GameScreen.difficulty) {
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
     * State 8 is the value finishLevel sets.
     */
    private static boolean isGameOver() {
        return gameState == 8;
    }

    /**
     * Plays a growing effect with the light circles off and the dark circles animated; once it
     * runs past 500 ms, gameState becomes 19.
     */
    private static void showResultScreen(boolean i) {
        clearScreen();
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
        queueKey(32768, 1);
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
            // Filled only on the first call, so the positions use GW and GH as they were then;
            // seven circles, 21 ints.
            lightCircles = new int[21];
            lightCircles[0] = 0;
            lightCircles[1] = GH / 4;
            lightCircles[2] = GW / 3;
            lightCircles[3] = -GW / 10;
            lightCircles[4] = GH / 2;
            lightCircles[5] = GW / 3;
            lightCircles[6] = GW / 4;
            lightCircles[7] = GH;
            lightCircles[8] = GW / 2;
            lightCircles[9] = 7 * GW / 8;
            lightCircles[10] = GH;
            lightCircles[11] = GW / 4;
            lightCircles[12] = GW;
            lightCircles[13] = GH / 2;
            lightCircles[14] = GW / 2;
            lightCircles[15] = GW;
            lightCircles[16] = 0;
            lightCircles[17] = GW / 5;
            lightCircles[18] = 3 * GW / 5;
            lightCircles[19] = 0;
            lightCircles[20] = GW / 2;
        }
        if (darkCircles == null) {
            // Eight circles, 24 ints; some centres lie off screen, such as GH * 6 / 5.
            darkCircles = new int[24];
            darkCircles[0] = -GW / 8;
            darkCircles[1] = 0;
            darkCircles[2] = GW / 4;
            darkCircles[3] = -GW / 3;
            darkCircles[4] = GH / 3;
            darkCircles[5] = GW / 2;
            darkCircles[6] = -GW / 3;
            darkCircles[7] = GH * 9 / 10;
            darkCircles[8] = GW / 2;
            darkCircles[9] = GW * 4 / 9;
            darkCircles[10] = GH * 6 / 5;
            darkCircles[11] = GW / 2;
            darkCircles[12] = GW;
            darkCircles[13] = GH;
            darkCircles[14] = GW / 3;
            darkCircles[15] = 4 * GW / 3;
            darkCircles[16] = GH / 2;
            darkCircles[17] = GW / 2;
            darkCircles[18] = GW;
            darkCircles[19] = 0;
            darkCircles[20] = GW / 3;
            darkCircles[21] = GW / 3;
            darkCircles[22] = -GH / 5;
            darkCircles[23] = GW / 3;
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
    private static void saveState() {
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
        graphics.setClip(0, 0, GW, GH);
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
        if (screenId == 9) {
            return false;
        }
        if (screenId == 10) {
            return false;
        }
        if (screenId == 11) {
            return false;
        }
        if (screenId == 14) {
            return false;
        }
        if (screenId == 18 && itemIds[cursor] == 96) {
            return false;
        }
        if (screenId == 18 && itemIds[cursor] == 97) {
            return false;
        }
        if (screenId == 19) {
            if (itemIds[cursor] == 100) {
                return false;
            }
        }

        if (screenId == 19) {
            if (itemIds[cursor] == 101) {
                return false;
            }
        }

        if (screenId == 20) {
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
        switch (screenId) {
            case 0:
                switch (itemIds[cursor]) {
                    case 16:
                        selectLevel(selectedLevel, true);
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
                soundState(state, true);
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
                        command(1);
                        return;
                    case 69:
                        command(2);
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
                soundState(state, false);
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
                soundState(state, false);
                setScreenState(2);
                return;
            case 6:
                switch (itemIds[cursor]) {
                    case 16:
                        selectLevel(selectedLevel, false);
                        setScreenState(3);
                        break;
                }
                return;
            case 7:
                switch (itemIds[cursor]) {
                    case 16:
                        selectLevel(selectedLevel, false);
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
                soundState(state, false);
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
     * Only screens 2 and 8 hide items. A hidden item is skipped by navigation and by countItems.
     * Separator ids (-1) always pass, which is what stops the walks at a screen's end.
     */
    private static boolean isKeyAllowed(int k) {
        if (screenId == 2 && k == 68 && !canOpenLink) {
            return false;
        }
        if (screenId == 2 && k == 67 && !canOpenLink) {
            return false;
        }
        if (screenId == 2 && k == 69 && !downHeld) {
            return false;
        }
        if (screenId == 2 && k == 23 && (paused || currentLevel == -1 || canOpenLink)) {
            return false;
        }
        if (screenId == 2 && k == 24 && canOpenLink) {
            return false;
        }
        if (screenId == 2 && k == 59 && !hasLevel) {
            return false;
        }
        if (screenId == 8 && k == 27 && bonusEnabled) {
            return false;
        }
        return true;
    }

    /**
     * Screens 0 and 6 list levelEntries instead of menu items. Elsewhere, only allowed items are
     * counted, except the first, which is counted as it stands.
     */
    private static int countItems() {
        if (screenId == 6 || screenId == 0) {
            return levelEntries.length;
        }
        int i = screenStart;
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
        if (screenId == 6 || screenId == 0) {
            return levelEntries.length;
        }
        int i;
        for (i = screenStart; itemIds[i] != -1; i++) {
        }

        return i - screenStart;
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
        if (screenId == 6 || screenId == 0) {
            if (k == levelEntries.length - 1) {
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
                k = screenStart;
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
     * The history can hold as many cursors as there are entries. screenId and cursor at -1 mark
     * "no screen yet".
     */
    private static void resetCursor() {
        history = new int[itemIds.length];
        historyTop = -1;
        screenId = -1;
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
            queueKey(32768, 1);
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
        screenId = 0;
        cursor = 0;
        screenStart = 0;
        // Screen 0 starts at index 0, so only the hidden items at its start are skipped.
        if (screenId == screenToGoTo) {
            while (itemIds[cursor] != -1 && !isKeyAllowed(itemIds[cursor])) {
                cursor = nextItem(cursor);
            }
        } else {
            // Walks from index 0, counting separators until the target screen is reached;
            // screenStart becomes the first entry after the last separator passed.
            while (screenId != screenToGoTo) {
                if (itemIds[cursor] == -1) {
                    screenId++;
                    screenStart = nextItem(cursor);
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
}
