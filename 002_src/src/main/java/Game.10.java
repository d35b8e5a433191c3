import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    private static long startTime;
    private static long frameTime;
    private static long elapsedTime;
    private static byte phase;
    private static byte activeSoftKey;
    private static byte[] stateBytes;
    private static byte[] buffer;
    private static int charSpacing;
    private static Image[] fontImages;
    private static String[] labels3;
    private static int counter4;
    private static int alphabetSize;
    private static int columnCount;
    private static int lineHeight;
    private static byte[][] itemRows;
    private static boolean hasFocus;
    private static boolean fadeActive;
    private static int[] channelIds;
    private static byte[][] flagBytes;
    public static int screenWidth;
    public static int screenHeight;
    private static boolean fireHeld;
    public static int gameState;
    private static int cameraX2;
    private static Sprite2 activeSprite;
    private static Sprite2 arrowSprite;
    private static short[] itemIds;
    private static short[] frameLengthTable;
    private static short[] defaultItem;
    private static int currentPage;
    private static int firstIndex;
    private static int animationStep;
    private static int historyTop;
    private static int[] cache;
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
    private static byte cinemaIndex;
    private static int mapIndex;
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
    private static boolean isPaused;
    private static int comboCount;
    private static int visibleCount;
    private static int hintIndex;
    private static int footerHeight;
    private static int headerHeight;
    private static int lastIndex;
    private static boolean keyDownPending;
    private static boolean downHeld2;
    private static boolean bonusEnabled;
    private static short defaultSoftKeyA;
    private static int backupIndex;
    private static short altLabelId;
    private static int lastIndex2;
    private static boolean autoPlay;
    private static long elapsedTicks;
    private static short angle;
    private static byte isHalfPeriod;
    private static short armOffset;
    private static short[] armLengths;
    private static int cameraPixelX;
    public static int[] drawRegionOffsets;

    private static void restoreItemState() {
        --historyTop;
        // After the decrement, historyTop + 1 is the entry that was on top, so this pops the saved
        // cursor index.
        int i = cache[historyTop + 1];
        currentPage = countSeparatorsUpTo(i);
        animationStep = i;
        int j = i;
        // walk back to the separator that opens this group
        while (j >= 0 && itemIds[j] != -1) {
            j = previousItem(j);
        }
        firstIndex = j == 0 ? j : nextItem(j);
        // Page 12 returns to the group's first item rather than the saved one.
        if (currentPage == 12) animationStep = firstIndex;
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
        if (index == animationStep) {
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
        if (index == animationStep) {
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
        if (isChannelsBusy()) return;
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
            int searchItem = animationStep;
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
            int item = animationStep;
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
                    if (item == animationStep) {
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
        if (index == animationStep) {
            g.setColor(0x531C04);
            fillRect(g, x - arrowHalfWidth, y, w + 2 * arrowHalfWidth, h);
            g.setColor(0xC29304);
            g.drawLine(x - arrowHalfWidth, y + h, x + w + arrowHalfWidth, y + h);
            g.drawLine(x + w + arrowHalfWidth, y, x + w + arrowHalfWidth, y + h);
        }
        drawTextBytes(g, bytes, x + w / 2, y + h / 2, 3);
        if (index == animationStep) {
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
}
