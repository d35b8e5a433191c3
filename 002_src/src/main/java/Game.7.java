import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A Canvas that also drives its own game loop through run(). All state is static and shared
 * between the loop thread and the Canvas callbacks.
 */
public final class Game extends Canvas implements Runnable {

    private static boolean    running2;
    private static boolean    ready;
    private static long       startTime;
    private static long       frameTime;
    private static long       elapsedTime;
    private static byte       advanceFrame;
    private static Image      backImage;
    private static int        counter;
    private static int        extraLives;
    private static byte       mode;
    private static int        cursor2;
    private static byte[]     stateBytes;
    private static String[]   labels2;
    private static byte[]     buffer;
    private static byte[]     tileData;
    private static int        charSpacing;
    private static String[]   labels3;
    private static int        counter4;
    private static int        baseIndex;
    private static byte[][]   itemRows;
    private static boolean    screenLocked;
    private static byte       dialogType;
    private static int[]      pendingOps;
    private static boolean    resetPending;
    private static int[]      channelIds;
    private static long       deadline;
    private static int        delay;
    private static Thread     gameThread;
    private static DataReader dataReader;
    private static int[]      flagTable;
    private static boolean    cheatEnabled;
    private static int        activeCount;
    private static long       now;
    private static long       elapsedTime2;
    private static int        stateFlags;
    public static int         screenWidth;
    public static int         screenHeight;
    public static short       flags4;
    private static boolean    drawing;
    public static boolean     backPressed;
    private static boolean    canOpenLink;
    private static long       demoTimeLimit;
    private static long       demoElapsed;
    private static int        demoGameLimit;
    private static String     demoUrl;
    private static String     aboutText;
    private static boolean    demoTimeLimitSet;
    private static boolean    demoGameLimitSet;
    private static boolean    demoTimerStopped;
    private static boolean    downHeld;
    private static boolean    fireHeld;
    private static int        lastPointerX;
    private static int        lastPointerY;
    private static String     languageCode;
    private static int        localeIndex;
    private static int        camY;
    private static Crashmi    midlet;
    private static boolean    drawing2;
    private static boolean    loading;
    public static int         gameState;
    private static boolean    pendingLoad;
    private static long       delayMs;
    private static boolean    dirty;
    private static int        cameraX2;
    private static boolean    loadFailed;
    private static boolean    animated;
    private static byte       currentLevel;
    public static byte        backgroundStyle;
    private static int        resourceCount;
    public static int         prevState;
    private static boolean    hasSave;
    private static byte       keyAction;
    private static boolean    effectActive;
    private static boolean    effectDone;
    private static int        cursor;
    private static int[]      cache;
    private static Image      backBuffer2;
    private static Image      logoImage;
    private static Image      backgroundImage3;
    private static int        cursorX;
    private static int        cursorY;
    private static int        contentHeight;
    private static int        fontSize;
    private static int        lastLevel;
    private static int        itemSpacing;
    private static int        listOffset;
    private static boolean    bonusEnabled;
    private static boolean    ended;
    private static short      defaultSoftKeyA;
    private static int        backupIndex;
    private static short      altLabelId;
    private static int        lastIndex2;
    private static boolean    autoPlay;
    private static int        counterV;
    private static int        counterX;
    private static int        counterY;
    private static int        centerX2;
    private static int        bottomY;
    private static int        layout;
    private static GameScreen currentScene;
    private static boolean    endFlag;
    public static Image       backBuffer;
    public static int         viewWidth;
    public static int         viewHeight;
    private static int        halfWidth;
    private static int        halfHeight;
    private static long       baseTime;
    private static long       timerBackup;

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
                    // on a parse error, the 60000 ms default stays and demoTimeLimitSet stays
                    // false.
                    demoTimeLimit = Integer.parseInt(timeLimit) * 1000;
                    demoTimeLimitSet = true;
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
                    demoGameLimitSet = true;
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
                    Game.pendingOps = Game.flagTable;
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
                            Game.allocateTables(true);
                            int selection = 0;
                            if (0 != Game.counter4 || -1 != Game.baseIndex) {
                                Game.setSelection(selection, -1);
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
                                Game.startLevel(Game.localeIndex, false);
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
                                Game.cache = null;
                                Game.bonusEnabled = false;
                                Game.queueKey(32772, -1);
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
                            if (Game.pumpFrameAgain(tickDelta)) {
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
                            Game.setDelay(Game.lastLevel);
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
                            Game.tickGame(tickDelta);
                            // In scene 36 with background style 1, the effect advances at half
                            // speed until it finishes. Then the style switches to 2 and event 22
                            // is scheduled. The style change means this happens only once.
                            if (Game.currentScene.getSceneCode() == 36 && Game.backgroundStyle == 1) {
                                if (Game.effectDone) {
                                    Game.backgroundStyle = 2;
                                    Game.scheduleEvent((short) 22, 0L, null);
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



}
