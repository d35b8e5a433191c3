import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {
    private static boolean running2;
    private static long startTime;
    private static long frameTime;
    private static long lastTickTime;
    private static byte pendingState;
    private static byte[] stateData;
    private static String[] textLines;
    private static byte[] levelFlags;
    private static int tickCount;
    private static int[] scores;
    private static int loadedCount;
    private static int totalCount;
    private static byte optionFlags;
    private static int lineHeight;
    private static byte[][] menuTexts;
    private static int[] itemOffsets;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean dataLoaded;
    private static boolean needsRedraw;
    private static int flagBits2;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean backPressed;
    private static boolean canOpenLink;
    private static String demoUrl;
    private static Crashmi midlet;
    public static int gameState;
    private static int cameraX2;
    private static boolean canContinue;
    private static Sprite2 activeSprite;
    private static Sprite2 arrowSprite;
    private static short[] itemIds;
    private static short[] frameLengthTable;
    private static short[] defaultItem;
    private static int currentPage;
    private static int firstIndex;
    private static int animationStep;
    private static int historyTop;
    private static Image[] images;
    private static Image bufferGraphics;
    private static Image backBuffer;
    private static byte leftSoftKeyId;
    private static byte rightSoftKeyId;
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
    private static Image backgroundImage3;
    private static byte cinemaIndex;
    private static int mapIndex;
    private static int cursorX;
    private static int contentHeight;
    private static int fontSize;
    private static int[] currentSequence;
    private static short hintX;
    private static short hintY;
    private static short arrowLeftX;
    private static short arrowRightX;
    private static short insetTop;
    private static short insetHeight;
    private static int paragraphSpacing;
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
    private static short defaultSoftKeyA;
    private static int backupIndex;
    private static short altLabelId;
    private static int lastIndex2;
    private static long elapsedTicks;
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
                    drawHeading(graphics2, screenWidth / 2, i - itemHeight2 + itemHeight2 / 2 - i2);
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
                            paintTextCell(graphics4, listX, i3 + textOffsetX, contentWidth, itemSpacing, i5, menuTexts[i5]);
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
                        for (int i6 = 0; i6 < menuTexts.length; ++i6) {
                            itemSpacing = itemHeight2;
                            graphics4.setClip(0, 0, screenWidth, screenHeight);
                            paintTextCell(graphics4, listX, i3 + textOffsetX, contentWidth, itemSpacing, i6, menuTexts[i6]);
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
                    drawSubheading(graphics2, screenWidth / 2, bottomReserve + textOffsetX + listBottomY - itemHeight2 / 2 + i2);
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
                    for (int i8 = bottomReserve, i9 = i8; i9 >= i6; i9 -= bufferGraphics.getHeight()) {
                        graphics5.drawImage(bufferGraphics, i2, i9, 40);
                        graphics5.drawImage(bufferGraphics, i7, i9, 36);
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
                    drawWrappedText(graphics2, currentSequence[0], i4, centeredY, fontSize, spaceLeft, mapIndex, 3);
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
                            drawWrappedText(graphics2, currentSequence[k], i4, textY, fontSize, spaceLeft, skipLines, 6);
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
                    drawHeading(graphics2, i4 + hintX, i3 + hintY - i2);
                }
                if (mapIndex < cursorX) {
                    i2 = 0;
                    if (downHeld2) {
                        i2 = 2;
                    }
                    drawSubheading(graphics2, i4 + arrowLeftX, i3 + arrowRightX + i2);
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
                    if (visibleCount < menuTexts.length) {
                        isPaused = true;
                        initItemExtents();
                    } else {
                        isPaused = false;
                        computeVisibleCount();
                    }
                    // The restored cursor falls back to 0 when it is outside the menu.
                    if ((comboCount = cameraX2) < 0 || comboCount >= menuTexts.length) {
                        comboCount = 0;
                    }
                    animationStep = comboCount;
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
                                    if ((i2 = previousItem(animationStep)) < 0 || itemIds[i2] == -1) {
                                        do {
                                            i2 = nextItem(i2);
                                        } while (itemIds[i2] != -1);
                                        i2 = previousItem(i2);
                                    }
                                    int ix;
                                    animationStep = i2;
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
                                        i2 = menuTexts.length;
                                    }
                                    animationStep = i2 - 1;
                                    comboCount = animationStep;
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
                                    if (itemIds[i2 = nextItem(animationStep)] == -1) {
                                        for (; (i2 = previousItem(i2)) > 0 && itemIds[i2] != -1; ) {
                                        }
                                        if (i2 != 0) {
                                            i2 = nextItem(i2);
                                        }
                                    }
                                    animationStep = i2;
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
                                    comboCount = i2 >= menuTexts.length - 1 ? 0 : i2 + 1;
                                    animationStep = comboCount;
                                }
                                adjustScrollWindow();
                                break;
                            case 404:
                                if (isCursorBlocked()) {
                                    if (!bonusEnabled && currentPage != 1 && currentPage != 0) {
                                        queueKey(16410, 1);
                                    }
                                    // On menu text pages the chosen row is kept in lastIndex and
                                    // animationStep is reset to 0, so the id-25 test below reads
                                    // entry 0.
                                    if (currentPage == 6 || currentPage == 0) {
                                        lastIndex = comboCount;
                                        animationStep = 0;
                                    }
                                    // Item id 25 jumps to the stored page unless it is -1. The
                                    // return ends this tick, leaving any further queued commands
                                    // and the pendulum update for the next tick.
                                    i2 = !bonusEnabled ? backupIndex : lastIndex2;
                                    if (itemIds[animationStep] == 25) {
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
                                            startLevel(lastIndex, false);
                                        } else if (currentPage == 4) {
                                            setSound(itemIds[animationStep] == 11, false);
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
                        while (isTrackFinished(cmd)) {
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
                    while (isTrackFinished(cmd)) {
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
                    while (isTrackFinished(cmd)) {
                    }
                }
                break;
            default:
                break;
        }
    }
}
