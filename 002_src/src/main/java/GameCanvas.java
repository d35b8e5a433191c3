import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every instance of this canvas shares one game.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static boolean running2;
    private static long startTime;
    private static long frameTime;
    private static long elapsedTime;
    private static boolean redrawPending;
    private static byte[] stateBytes;
    private static byte[] buffer;
    private static int frame;
    private static byte[] charWidths;
    private static Image fontImage;
    private static String[] labels3;
    private static int scrollOffset;
    private static int offset;
    private static int baseIndex;
    private static byte[][] tileRows;
    private static long frameTime2;
    private static boolean busy;
    private static long deadline;
    private static int eventMask;
    private static byte[][][] mapLayers;
    private static short[][] collisionGrid;
    private static short[][] collisionGrid2;
    private static short[][] bgLayer;
    public static short cameraX;
    private static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static short[][] levelData;
    public static int gameState;
    private static boolean pendingLoad;
    private static long delayMs;
    public static byte backgroundStyle;
    private static int[][] collisionBoxes;
    private static boolean effectActive;
    private static Image[] iconImages;
    private static boolean bonusEnabled;
    private static boolean autoPlay;
    private static short phase;
    private static Sprite activeSprite2;
    private static byte musicTrack;
    private static int marginBottom;
    public static short cameraX4;
    public static short cameraY2;
    private static int hideFlags;
    private static int anchorY;
    private static int blinkTicks;
    public static byte[] archiveBytes;
    private static short[] biomeTable;
    private static short[] spriteFrameB;
    private static short[] spriteFrameC;
    private static short[] spriteFrameD;
    private static short[] buildingTable;
    private static short[] roadTable;
    private static short[] spriteFrameG;
    private static short[] gateTable;
    private static int frameCount;
    private static boolean altHidden;
    private static boolean altMode;
    public static boolean dirty4;
    private static int levelIndex;
    private static int viewOriginX;
    private static int soundFlags;
    private static Player currentScene;
    private static Overlay controller;
    private static boolean endFlag;
    private static byte deathCause;
    private static short retryCount;
    public static boolean gameStarted;
    private static Sprite[] actorSlots;
    public static byte difficulty;
    public static boolean useAltIcons;
    public static Image backBuffer;
    private static TaskNode entityList;
    private static Sprite onFinished;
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
    public static boolean[] cellMarks;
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

    // Commands below 70 are also forwarded to the player and the overlay.
    public static void handleCommand(short command) {
        switch (command) {
            case 101:
                saveStageState();
                break;
            case 103:
                // The overlay is paused only when flag 32 was not already set, so a repeated 103
                // does not pause it twice.
                if (controller != null && !isFlag(32)) {
                    controller.pause();
                }
                setFlag(32);
                hideFlags = 0;
                break;
            case 104:
                clearFlag(32);
                hideFlags = 0;
                if (controller != null) {
                    controller.resume();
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
                    loadAnimTable(deathCause);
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
                SoundPlayer.resetSound();
                break;
            case 118:
                switch (difficulty) {
                    case 0:
                        if (useAltIcons) {
                            // Masking off the sign bit keeps the remainder non-negative. The
                            // result is 0 to 3 here, 0 to 2 below, and 0 or 1 for difficulty 3.
                            switch (0 + (random.nextInt() & 0x7fffffff) % 4) {
                                case 0:
                                    queueKey(16432, 1);
                                    break;
                                case 1:
                                    queueKey(16433, 1);
                                    break;
                                case 2:
                                    queueKey(16434, 1);
                                    break;
                                case 3:
                                    queueKey(16435, 1);
                                    break;
                            }
                        } else {
                            switch (0 + (random.nextInt() & 0x7fffffff) % 3) {
                                case 0:
                                    queueKey(16436, 1);
                                    break;
                                case 1:
                                    queueKey(16437, 1);
                                    break;
                                case 2:
                                    queueKey(16438, 1);
                                    break;
                            }
                        }
                        break;
                    case 3:
                        queueKey(0 + (random.nextInt() & 0x7fffffff) % 2 == 0 ? 16421 : 16431, 1);
                        break;
                    default:
                        break;
                }
                // Command 118 schedules itself again, so once started it repeats with a fresh
                // random delay between the bounds. A key is queued only for difficulty 0 or 3.
                long delay = randomInRange(3000, 10000);
                scheduleEvent((short) 118, delay, null);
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
                GameApp.resume();
                break;
            case 123:
                if (!altHidden) {
                    // The hide is finished on the next event pass only when the alt view is not
                    // hidden.
                    scheduleEvent((short) 112, 0L, null);
                    break;
                }
                break;
            case 1100:
            case 1101:
            case 1102:
            case 1103:
                // Commands 1100 to 1103 address slots 0 to 3 and select only unlocked ones.
                // Command 1104 selects -1 without any check.
                if (Player.isSlotUnlocked(command - 1100)) {
                    Player.selectSlot(command - 1100);
                    break;
                } else {
                    break;
                }
            case 1104:
                Player.selectSlot(-1);
                break;
            case 2400: {
                short arg0 = readArg(0);
                currentScene.clearTransient();
                setMode(arg0);
                break;
            }
            case 2401: {
                Player scene = currentScene;
                // onFinished must be set before 2401, 2406 or a 2407 or 2409 with base 1.
                Entity target = onFinished;
                scene.scheduleAt(target.posX, target.posY, 2402);
                break;
            }
            case 2403: {
                short arg0 = readArg(0);
                short arg1 = readArg(1);
                byte arg2 = (byte) readArg(2);
                currentScene.placeAt((int) arg0, (int) arg1, arg2);
                break;
            }
            case 2404: {
                byte arg0 = (byte) readArg(0);
                currentScene.setIndex(arg0);
                break;
            }
            case 2406: {
                Sprite target = onFinished;
                activeSprite2 = target;
                musicTrack = 2;
                break;
            }
            case 2407: {
                short arg0 = readArg(0);
                short baseX = cameraX4;
                short baseY = cameraY2;
                // Argument 0 picks the base point: 0 is the scene, 1 is onFinished, 2 is the
                // camera. Any other value keeps the camera, as case 2 does.
                switch (arg0) {
                    case 0:
                        baseX = ((Entity) currentScene).posX;
                        baseY = currentScene.posY;
                        break;
                    case 1:
                        baseX = ((Entity) onFinished).posX;
                        baseY = onFinished.posY;
                        break;
                    case 2:
                        baseX = cameraX4;
                        baseY = cameraY2;
                        break;
                }
                // The short sums widen to int, so base plus offset cannot wrap at 16 bits.
                beginDragAt(baseX + readArg(1), baseY + readArg(2), readArg(3), true);
                break;
            }
            case 2409: {
                short arg0 = readArg(0);
                short baseX = cameraX4;
                short baseY = cameraY2;
                switch (arg0) {
                    case 0:
                        baseX = ((Entity) currentScene).posX;
                        baseY = currentScene.posY;
                        break;
                    case 1:
                        baseX = ((Entity) onFinished).posX;
                        baseY = onFinished.posY;
                        break;
                    case 2:
                        baseX = cameraX4;
                        baseY = cameraY2;
                        break;
                }
                short arg1 = readArg(1);
                short arg2 = readArg(2);
                // Only an exact 1 chooses the alternate scheduling. Any other value uses the plain
                // one.
                boolean arg3 = readArg(3) == 1;
                if (!arg3) {
                    currentScene.scheduleAt(baseX + arg1, baseY + arg2, 2402);
                } else {
                    currentScene.scheduleAtAlt(baseX + arg1, baseY + arg2, 2402);
                }
                break;
            }
            case 2411:
                raiseEvent((int) readArg(0));
                // After the event is raised, finishHide is scheduled at once unless dirty4 is set.
                if (!dirty4) {
                    scheduleEvent((short) 112, 0L, null);
                    break;
                }
                break;
        }
        // Only commands 0 to 69 reach the player and the overlay, and only after the switch above
        // has run, so a command handled above is seen there second. Negative values are never
        // forwarded; the overlay may be null here, but the current scene must not be.
        if (command < 70 && command >= 0) {
            currentScene.onCommand(command);
            if (controller != null) {
                controller.onCommand(command);
            }
        }
    }

    private static void runTurn(long now) {
        // The camera is updated every turn, even when the scene's transition check stops the turn
        // early.
        updateCamera(now);
        if (!currentScene.updateTransition(now)) {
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

    private static void queueSprite(int x, int y, int w, int h, short[] shape) {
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
            appendNode(sprite, result);
        }
    }

    public static int gridToScreenX(int col) {
        // The result is the pixel centre of a 24-pixel cell. Column viewOriginX + 2 gives 2 * 24 +
        // 12 = 60.
        return (col - viewOriginX) * 24 + 12;
    }

    public static int gridToScreenY(int row) {
        // Rows count upward from soundFlags and are flipped against cameraX as the row count. With
        // cameraX 10 and row soundFlags + 3, the result is (10 - 3 - 1) * 24 = 144.
        return (cameraX - (row - soundFlags) - 1) * 24;
    }

    private static void clearPendingTasks() {
        // next is read before the node's keys are cleared, so the walk does not depend on the
        // cleared node. The list always ends empty.
        while (entityList != null) {
            TaskNode node = entityList;
            TaskNode next = entityList.next;
            entityList.clearKeys();
            entityList = next;
        }
    }

    public static void setCurrentScene(Player scene) {
        currentScene = scene;
    }

    public static Player getCurrentScene() {
        return currentScene;
    }

    public static void setOverlay(Overlay overlay) {
        controller = overlay;
    }

    public static Overlay getOverlay() {
        return controller;
    }

    public static boolean hasOverlay() {
        return controller != null;
    }

    public static int getTileDelay(int x, int y) {
        short index;
        // -1 means no tile at the cell. The delay is column 3 of the tile's row in levelData.
        if ((index = tileIndexAt(x, y)) == -1) {
            return -1;
        }
        return levelData[index][3];
    }

    public static int getTileKind(int x, int y) {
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

    public static void loadAnimTable(byte kind) {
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
        loadAnimTable(deathCause);
    }

    public static void showSpriteMenu(int id, Sprite sprite) {
        attachSprite(id, sprite);
        showBorders();
        // State table 4 clears endFlag, so anim tables requested after this are only recorded.
        loadStateTable((byte) 4);
        // Layer 128 is the only layer that releases the held object. The hero delay is zeroed only
        // for other layers while moving up.
        if (Player.isMovingUp() && sprite.getLayer() != 128) {
            currentScene.setHeroDelay(0);
        } else if (sprite.getLayer() == 128) {
            currentScene.releaseHeld();
        }
        if (Player.channelIds) {
            currentScene.clearPendingEntity();
        }
        currentScene.clearTransient();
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
}
