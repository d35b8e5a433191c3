import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    private static boolean running2;
    private static boolean ready;
    private static long startTime;
    private static long frameTime;
    private static long elapsedTime;
    private static boolean dirty5;
    private static byte[] dataBlock;
    private static int frame;
    private static byte[] tileData;
    private static String[] labels3;
    private static int counter4;
    private static byte[][] tileRows;
    private static byte currentPack;
    private static int[] channelIds;
    private static int eventMask;
    private static boolean stopRequested;
    private static short[][] collisionGrid;
    private static Image[] tileImages;
    private static short[][] collisionGrid2;
    private static short[][] bgLayer;
    private static short[] frameIndex;
    public static short cameraX;
    public static short cameraScale;
    public static int offsetX2;
    public static int offsetY;
    public static int cameraX3;
    public static int cameraY;
    private static int clipW;
    private static int clipH;
    private static int[] flagTable;
    private static int activeGroups;
    private static int[] activeIds;
    private static int activeCount;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean fireHeld;
    private static String languageCode;
    private static Sprite2 arrowSprite;
    private static int minX2;
    private static int minY;
    private static int[][] collisionBoxes;
    private static boolean flashing;
    private static Image[] iconImages;
    private static Image[] barImages;
    private static Image bannerImage3;
    private static Image altOverlay;
    private static Image backgroundImage2;
    private static Image cursorImage2;
    private static Sprite2[] sprites;
    private static byte animFrameCount;
    private static byte animStepX;
    private static byte animStepY;
    private static byte animIndex;
    private static byte animPhaseX;
    private static byte animPhaseY;
    private static boolean built;
    public static boolean hasSelection;
    private static boolean altHidden;
    private static boolean altMode;
    private static GameScreen currentScene;
    private static boolean dirty3;
    public static int viewWidth;
    public static int viewHeight;
    private static boolean canDraw;
    private static Sprite firstAdded;
    private static Sprite[] actorList;
    private static Sprite headActor;
    private static int flags;
    private static int eventCount;
    private static int lineCount;
    private static int effectCount;
    private static short[] eventQueue;
    private static short[] effectIds;
    private static Image[] iconImages2;
    private static int[] imagePos;
    public static boolean[] cellMarks;
    private static int fillColor;
    private static short[] eventTypes;
    private static int mask2;
    private static int lastGroup;
    private static byte eventState;
    private static byte eventFlags;
    private static byte eventSubState;
    private static long loopStart;
    private static short[] eventIds;
    private static long[] eventTimes;
    private static Sprite[] eventTargets;
    private static int headIndex;
    private static int queueTail;
    private static long baseTime;

    private static void prepareScene(Graphics graphics) {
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
                        animPhaseX = 0;
                        animPhaseY = 0;
                        for (animIndex = 0; animIndex < animFrameCount; animIndex++) {
                            drawBackdrop(animStepX, animStepY, graphics,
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
                for (int col = minCol; col < cameraScale; col++) {
                    drawX += 24;
                    int drawY = bgY3 + minRow * 24;
                    // cameraScale bounds the columns and cameraX the rows. frameIndex has two
                    // entries per cell, so a row spans 2 * cameraScale entries, and only the low
                    // byte picks the tile.
                    for (int row = minRow; row < cameraX; row++) {
                        drawY += 24;
                        // Past the right edge, setting both counters to their limits ends both
                        // loops. Past the bottom edge, only the row loop ends, and the next column
                        // starts again at minRow.
                        if (drawX > viewEndX) {
                            row = cameraX;
                            col = cameraScale;
                        } else if (drawY > viewEndY) {
                            row = cameraX;
                        } else if (drawX >= -24 && drawY >= -24) {
                            int tile = frameIndex[((row * 2) * cameraScale) + (col * 2)] & 0xff;
                            short[] baseTile = collisionGrid2[tile];
                            // The cell clip is intersected with the screen so that tiles and their
                            // offset overlays cannot draw outside the 24-pixel cell or the screen.
                            graphics.setClip(drawX, drawY, 24, 24);
                            graphics.clipRect(0, 0, viewEndX, viewEndY);
                            if (baseTile[0] != -1) {
                                Image ti = tileImages[baseTile[0]];
                                graphics.drawRegion(ti, 0, 0, ti.getWidth(), ti.getHeight(),
                                        mapDirection(collisionGrid[baseTile[0]][1]), drawX, drawY,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                            short[] bg = bgLayer[tile];
                            // bgLayer entries are triples of image index, x offset and y offset
                            // within the cell. An index of -1 draws nothing.
                            for (int b = 0; b < bg.length; b += 3) {
                                if (bg[b] != -1) {
                                    Image ti = tileImages[bg[b]];
                                    graphics.drawRegion(ti, 0, 0, ti.getWidth(), ti.getHeight(),
                                            mapDirection(collisionGrid[bg[b]][1]), drawX + bg[b + 1],
                                            drawY + bg[b + 2],
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                }
                // This restores the play-area clip that the layer, marker and actor drawing below
                // relies on.
                graphics.setClip(cameraX3, cameraY, clipW, clipH);
            }
            drawActors(graphics, (byte) 1);
            for (int j0 = 0; j0 < 8; j0++) {
                // Layers 0 to 7 are switched by flag bits 8 to 1024. Only layer 0 can be wrapped
                // by LayerEffect.
                if (hasFlags((short) (8 << j0))) {
                    if (j0 == 0 && hasOverlay()) {
                        LayerEffect.begin(graphics);
                        drawLayer(graphics, j0);
                        LayerEffect.end(graphics);
                    } else {
                        drawLayer(graphics, j0);
                    }
                }
            }
            if (cellMarks != null && hasFlags(16384)) {
                // Visible cells come from the Sprite view bounds. The +1 covers a partly visible
                // last cell, and the range is clamped to the grid size. Marks are stored
                // row-major, cameraScale per row. The sprite is drawn at the cell's horizontal
                // centre and bottom edge.
                int minCX11 = Sprite.viewLeft / 24,
                        minCY13 = Sprite.viewTop / 24;
                int maxCX15 = Sprite.viewRight / 24 + 1,
                        maxCY17 = Sprite.viewBottom / 24 + 1;
                if (maxCX15 > cameraScale)
                    maxCX15 = cameraScale;
                if (maxCY17 > cameraX)
                    maxCY17 = cameraX;
                int rowStart19 = cameraScale * minCY13;
                for (int row = minCY13; row < maxCY17; row++) {
                    for (int col = minCX11; col < maxCX15; col++)
                        if (cellMarks[rowStart19 + col])
                            sprites[11].draw(graphics, cameraX3 + col * 24
                                    + offsetX2 + 24 / 2, cameraY
                                    + (row + 1) * 24 + offsetY);
                    rowStart19 += cameraScale;
                }
            }
            if (hasFlags(32768)) {
                for (int i = 0; i < eventCount; i++) {
                    paintSprite(
                            2,
                            graphics,
                            cameraX3 + eventQueue[3 * i] + offsetX2,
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
                    x2d = width + offsetX2 + cameraX3;
                    y2d = height + offsetY + cameraY;
                    materialId = effectIds[4 * i + 3];
                    shapeId = effectIds[4 * i + 2];
                    paintSpriteAt(3, graphics, x2d, y2d, materialId, shapeId);
                }
            }
            if (hasFlags(65536)) {
                for (int i7 = 0; i7 < effectCount; i7++) {
                    int ix = cameraX3 + imagePos[3 * i7 + 0] + offsetX2;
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
                fillBox(graphics, 0, 0, viewWidth, viewHeight);
            }
            paintSprites(graphics);
            if (hasFlags(8192)) {
                drawHud(graphics);
            }
            // fireHeld swaps which corner each image is drawn in. The early returns leave the same
            // full-screen clip as the final line.
            if (!fireHeld) {
                if (!isHidden()) {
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
                if (!isHidden()) {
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

    private static void clearFlags(int bits) {
        flags &= ~bits;
    }

    private static boolean hasFlags(int bits) {
        // True when any of the given bits is set, not all of them.
        return (flags & bits) != 0;
    }

    public static void addSprite(int x, int y) {
        // At most 20 markers are kept, three shorts each, so eventQueue needs at least 60 entries.
        // Extra calls are dropped silently.
        if (eventCount <= 19) {
            eventQueue[3 * eventCount] = (short) x;
            eventQueue[(3 * eventCount) + 1] = (short) y;
            eventQueue[(3 * eventCount) + 2] = (short) 0;
            eventCount++;
        }
    }

    public static void addLine(int first, int second, int third) {
        // At most 30 lines, four shorts each. Later calls are dropped silently.
        if (lineCount <= 29) {
            effectIds[(4 * lineCount)] = (short) first;
            effectIds[(4 * lineCount) + 1] = (short) second;
            effectIds[(4 * lineCount) + 2] = (short) third;
            effectIds[(4 * lineCount) + 3] = (short) 0;
            lineCount++;
        }
    }

    public static void addImage(Image image, int kind, int x, int y) {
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

    public static void appendNode(Sprite sprite, int layer) {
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
                current.onEvent(event);
            }
        }
        for (Sprite current = sprite; (current = current.getNextY()) != null;) {
            if (current.getLeft() < x2 && current.getRight() > x1 && current.getTop() < y2
                    && current.getBottom() > y1) {
                current.onEvent(event);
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
            if (keyId >= 0 && keyId < flagTable.length) {
                group = flagTable[keyId];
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
                                    scheduleEvent((short) 2, 0L, null);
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
                                    scheduleEvent((short) 3, 0L, null);
                                } else {
                                    eventState = 4;
                                }
                                break;
                        }
                    }
                }
                if (!handled) {
                    scheduleEvent(eventTypes[keyId], 0L, null);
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
                target.tryAddState(event);
            }
        }
        return event;
    }

    public static void enqueue(short event) {
        scheduleEvent(event, 0L, null);
    }

    public static void scheduleDelayed(short event, long delay) {
        scheduleEvent(event, delay, null);
    }

    public static void scheduleEventFor(short event, Sprite target) {
        scheduleEvent(event, 0L, target);
    }
}
