/*
 * Draws and drives a canvas-based menu and text-screen system. initImages loads the bar tiles,
 * selector, arrow and soft-key icons once, then derives the list geometry from the screen width.
 * setupLayout and the range functions (computeVisibleRange, findFirstVisible, computeScrollStart,
 * layoutAll) fill shared static state: row heights, the visible window and scroll limits.
 * paintMenu then reads that state to draw either a selectable list (itemKinds value 0) or scrolled
 * paragraphs (values 1 and 2). handleKeyEvents drains queued key codes, turning them into soft-key
 * actions or changes to scrollLine, which the next paint shows. Everything lives in static fields,
 * so images must be loaded before any geometry or drawing code reads their sizes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EventManager extends Canvas implements Runnable {
    private static byte[] dataBytes;
    private static short[] shortTable;
    private static Image logoImage;
    private static String[] commandDetails;
    private static boolean loaded;
    private static byte headerFlag;
    private static int fontHeight;
    /**
     * Graphics for screens 0 and 6, one per row; these screens index this array instead of
     * commandCodes.
     */
    private static byte[][] itemGraphics;
    private static int[] frameSizes;
    private static byte modeFlag;
    private static boolean running;
    public static int currentLevelId;
    private static int tickCount;
    private static int keyState;
    private static int keyRepeat;
    private static int lastKeyCode;
    public static int screenWidth;
    public static int screenHeight;
    private static int keyHoldTime;
    public static int levelCount;
    private static int pointerX;
    private static int pointerY;
    private static int frameTime;
    private static short[] commandCodes;
    /**
     * Per-screen layout kind, indexed by currentIndex: 0 is a selectable list, 1 and 2 are text
     * screens, and 2 also lets the left soft key scroll down.
     */
    private static short[] itemKinds;
    /**
     * Per-screen header text id, indexed by currentIndex; -1 means the screen has no header.
     */
    private static short[] itemActions;
    /**
     * Selects the current screen; values 0, 2 and 6 switch paths in layout and painting.
     */
    private static int currentIndex;
    /**
     * Position in commandCodes where the current group starts; itemHeights is indexed relative to
     * it.
     */
    private static int firstIndex;
    /**
     * Position of the highlighted entry; each drawn row compares its own position with it to
     * decide whether to draw the highlight.
     */
    private static int comboCount;
    private static Image[] barCaps;
    private static Image[] barMiddles;
    private static Image bgImage;
    private static Image backImage;
    private static Image iconNormal;
    private static Image iconFive;
    private static Image iconThree;
    private static Image hudFrameAlt;
    private static Image iconTwo;
    private static Image iconSix;
    private static Image hudFrame;
    private static byte leftSoftKey;
    private static byte rightSoftKey;
    private static Image arrowImage;
    private static short barLeftX;
    private static short barMiddleCount;
    private static short listHeight;
    private static short listRows;
    private static short listX;
    private static short listTop;
    private static short listWidth;
    private static short rowHeight;
    private static short rowTextOffset;
    /**
     * Pixel height of each entry, relative to firstIndex; zero for disabled entries.
     */
    private static byte[] itemHeights;
    private static short firstVisible;
    private static short lastVisible;
    private static Image selectorImage;
    private static byte selectorWidth;
    private static Image overlayImage;
    /**
     * First text line shown on a text screen, in lines; 0 is the top.
     */
    private static int scrollLine;
    private static int maxScroll;
    private static int scrollStep;
    private static int textAreaHeight;
    private static int textWidth;
    private static int[] currentItems;
    private static int totalTextLines;
    private static short upArrowX;
    private static short upArrowY;
    private static short downArrowX;
    private static short downArrowY;
    private static short headerOffset;
    private static short contentHeight;
    private static int paragraphGap;
    private static boolean listScrolls;
    private static int currentItemHeight;
    private static int scrollOffset;
    private static int visibleCount;
    private static int totalItemHeight;
    private static int itemLineCount;
    private static int headerLength;
    private static boolean flagUp;
    private static boolean flagDown;
    private static boolean useAltLabel;
    private static boolean fastFlag;
    private static short labelA;
    private static short labelB;
    private static long animTime;
    private static AnimatedSprite2[] effects;
    public static short[] eventCodes;
    public static int[] transforms;

    // one-time image/layout init; resources that fail to load inside the
    // try block leave the screen without them instead of crashing.
    private static void initImages() {
        // barCaps doubles as the marker for all seven bar tiles: three caps then four middles,
        // loaded from consecutive codes.
        if (barCaps == null) {
            barCaps = new Image[3];
            barMiddles = new Image[4];
            for (int i3 = 0; i3 < 3; i3++) {
                barCaps[i3] = loadImageByCode((short) (30720 + i3), (byte) -1, (byte) 0);
            }
            for (int i4 = 0; i4 < 4; i4++) {
                barMiddles[i4] = loadImageByCode((short) (30723 + i4), (byte) -1, (byte) 0);
            }
        }
        // Only screen 2 loads the sign images; a failure inside the try leaves them null, and
        // paintMenu checks backImage before drawing the sign.
        if (currentIndex == 2) {
            try {
                if (backImage == null) {
                    // The resource path is chosen by isYesFlag.
                    backImage = Image.createImage(isYesFlag() ? "/ls" : "/lg");
                }
                if (bgImage == null) {
                    bgImage = loadImageByCode((short) 30727, (byte) -1, (byte) 0);
                }
            } catch (Exception exception) {
            }
        }
        if (selectorImage == null) {
            selectorImage = loadImageByCode((short) 25089, (byte) -1, (byte) 0);
            // selector margin: width * 3/2
            selectorWidth = (byte) (selectorImage.getWidth() * 3 / 2);
        }
        // soft-key legend icons
        if (iconNormal == null) {
            // The null test on iconNormal guards the whole group of seven, so they are always
            // loaded together.
            iconNormal = loadImageByCode((short) 30464, (byte) -1, (byte) 0);
            iconTwo = loadImageByCode((short) 30465, (byte) -1, (byte) 0);
            iconFive = loadImageByCode((short) 30467, (byte) -1, (byte) 0);
            iconThree = loadImageByCode((short) 30468, (byte) -1, (byte) 0);
            iconSix = loadImageByCode((short) 30469, (byte) -1, (byte) 0);
            hudFrameAlt = loadImageByCode((short) 30470, (byte) -1, (byte) 0);
            hudFrame = loadImageByCode((short) 30471, (byte) -1, (byte) 0);
        }
        if (arrowImage == null) {
            arrowImage = loadImageByCode((short) 30466, (byte) -1, (byte) 0);
        }
        // compute tile counts / list geometry from the loaded images
        barMiddleCount = (short) ((screenWidth - barCaps[0].getWidth() * 2) / barMiddles[0].getWidth());
        // Java shift binds looser than minus, so the leftover width is halved first: continuing
        // the example, (176-140)>>1 = 18, minus the cap gives barLeftX 2, and listX becomes 2+16 =
        // 18.
        listX = (short) ((barLeftX = (short) ((screenWidth - barMiddleCount * barMiddles[0].getWidth() >> 1) - barCaps[0].getWidth())) + barCaps[0].getWidth());
        // Symmetric margins, so the example gives a list width of 176-36 = 140.
        listWidth = (short) (screenWidth - listX * 2);
        // rowHeight is set to fontHeight in the same expression, so rowTextOffset always comes out
        // 0 here.
        rowTextOffset = (short) (((rowHeight = (short) fontHeight) - fontHeight) / 2);

        // Screens 6 and 11 keep their current state; every other level calls setDifficulty(8) and
        // restarts the scenery animation clock.
        if ((levelCount == 6) || (levelCount == 11)) {
            // leave defaults
        } else {
            setDifficulty((byte) 8);
            animTime = 0L;
        }
    }

    /**
     * True only when text 38 is non-null, non-empty and starts with 'y' or 'Y'; null or empty
     * gives false.
     */
    private static boolean isYesFlag() {
        String value;
        if ((value = getPlainText(38)) != null && value.length() != 0) {
            if (value.charAt(0) == 'y' || value.charAt(0) == 'Y') {
                return true;
            }
        }
        return false;
    }

    /**
     * aRow cycles the tile variants, so neighbouring bars differ; e.g. aRow 4 uses left cap 1,
     * right cap 2, and starts the middles at variant 0. Anchor 6 is LEFT|VCENTER, so every piece
     * is centred on the row's midline.
     */
    private static void drawBar(Graphics g, int y, int aRow) {
        // tile indices
        int capIndex = aRow % barCaps.length;
        int capNext = (aRow + 1) % barCaps.length;
        int middleIndex = aRow % barMiddles.length;

        // left corner
        int startX = barLeftX;
        int midY = y + rowHeight / 2;
        g.drawImage(barCaps[capIndex], startX, midY, 6);

        // middle repeat
        int cursor = startX + barCaps[capIndex].getWidth();
        for (int i = 0; i < barMiddleCount; i++) {
            g.drawImage(barMiddles[middleIndex], cursor, midY, 6);
            cursor += barMiddles[middleIndex].getWidth();
            middleIndex++;
            // Wraps the middle variant, so the variants repeat along the bar.
            if (middleIndex >= barMiddles.length) {
                middleIndex = 0;
            }
        }

        // right corner (mirrored)
        g.drawRegion(barCaps[capNext], 0, 0,
                barCaps[capNext].getWidth(), barCaps[capNext].getHeight(),
                transforms[2], cursor, midY, 6);
    }

    /**
     * Screens 6 and 11 get a flat fill; all others draw the background scenery pass at animTime/8.
     */
    private static void drawBackground(Graphics g) {
        if ((levelCount == 6) || (levelCount == 11)) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x2656A6);
            fillRect(g, 0, 0, screenWidth, screenHeight);
        } else {
            int time = (int) (animTime >> 3);
            drawScenery(g, time, false);
        }
    }

    // header text of the current screen, if it has one
    private static void drawPanel(Graphics g2, int aX, int y, int w, int h) {
        g2.setClip(0, 0, screenWidth, screenHeight);
        if (itemActions[currentIndex] != -1) {
            drawWrapped(g2, itemActions[currentIndex], aX, y, w, h, 0, 3);
        }
    }

    private static void drawItem(Graphics g2, int aX, int y, int w, int h,
                                 int aIndex, short aTextId) {
        // Disabled entries get zero height and draw nothing.
        if (h == 0) return;
        g2.setClip(0, 0, screenWidth, screenHeight);
        // The highlight reaches selectorWidth past both text edges and adds an edge line along the
        // bottom and right.
        if (aIndex == comboCount) {
            // selection highlight
            g2.setColor(0x531C04);
            fillRect(g2, aX - selectorWidth, y, w + selectorWidth * 2, h);
            g2.setColor(0xC29304);
            g2.drawLine(aX - selectorWidth, y + h, aX + w + selectorWidth, y + h);
            g2.drawLine(aX + w + selectorWidth, y, aX + w + selectorWidth, y + h);
        }
        drawWrapped(g2, aTextId, aX, y, w, h, 0, 3);
        if (aIndex == comboCount) {
            // selector cursors both sides
            g2.setClip(0, 0, screenWidth, screenHeight);
            // Anchor 10 (RIGHT|VCENTER) puts one selector left of the text, and anchor 6
            // (LEFT|VCENTER) puts the other to its right.
            g2.drawImage(selectorImage, aX, y + h / 2, 10);
            g2.drawImage(selectorImage, aX + w, y + h / 2, 6);
        }
    }

    // scroll indicator arrow, drawn transformed
    private static void drawArrow(Graphics g2, int aX, int y) {
        g2.setClip(0, 0, screenWidth, screenHeight);
        g2.drawRegion(arrowImage, 0, 0,
                arrowImage.getWidth(), arrowImage.getHeight(),
                transforms[1], aX, y, 3);
    }

    private static void drawIcon(Graphics g2, int aX, int y) {
        g2.setClip(0, 0, screenWidth, screenHeight);
        g2.drawImage(arrowImage, aX, y, 3);
    }

    /**
     * Kinds outside 1 to 5 draw nothing; glyphs are drawn 2 pixels above the screen bottom.
     */
    private static void drawSymbol(Graphics g2, int x, int anchor, byte aKind) {
        // footer soft-key glyph
        Image image = null;
        switch (aKind) {
            case 1: image = iconNormal; break;
            case 2: image = iconSix; break;
            case 3: image = iconTwo; break;
            case 4: image = hudFrame; break;
            case 5: image = iconFive; break;
            default: break;
        }
        if (image != null) {
            g2.drawImage(image, x, screenHeight - 2, anchor);
        }
    }

    private static void drawSoftKeys(Graphics g2) {
        // When isReady2 is true, no soft-key glyphs are drawn.
        if (isReady2()) return;

        g2.setClip(0, 0, screenWidth, screenHeight);
        // Anchor 36 is LEFT|BOTTOM for the left key; 40 is RIGHT|BOTTOM for the right key.
        drawSymbol(g2, 4, 36, leftSoftKey);
        drawSymbol(g2, screenWidth - 4, 40, rightSoftKey);
    }

    /**
     * Walks the group from firstIndex up to its -1 terminator and records each entry's height. The
     * do-while reads the first entry unconditionally, so the group needs at least one entry.
     * visibleCount counts enabled entries whose running total fits the list minus the header and
     * two arrow rows: e.g. list 160, header 32 and row 16 leave 96 pixels, which is six one-line
     * entries.
     */
    private static void computeVisibleRange(int aWidth) {
        int aPos = firstIndex;
        int row = 0;
        totalItemHeight = 0;
        itemLineCount = 0;
        visibleCount = 0;
        do {
            int aLines = 0;
            short aId;
            if (isCommandEnabled(aId = commandCodes[aPos])) {
                // render height measured in text lines
                aLines = countLines(aId, aWidth);
            }
            itemHeights[row] = (byte) (aLines * rowHeight);
            totalItemHeight += itemHeights[row];
            itemLineCount += aLines;
            row++;
            if (totalItemHeight <= listHeight - headerLength - rowHeight * 2 && aLines != 0) {
                visibleCount++;
            }
            aPos++;
        } while (commandCodes[aPos] != -1);
    }

    /**
     * Finds the fewest rows above the selection that keep the window from running past the group's
     * end. With visibleCount 5 and two entries after the selection, offsets 0 and 1 need 4 and 3
     * forward steps and reach the terminator, so the result is 2. The loop stops at the latest
     * when the step count reaches zero.
     */
    private static void findFirstVisible() {
        scrollOffset = -1;
        boolean hitEnd;
        do {
            scrollOffset++;
            int aPos = comboCount;
            hitEnd = false;
            for (int i = 0; i < visibleCount - scrollOffset - 1; i++) {
                aPos = nextCommand(aPos);
                if (commandCodes[aPos] == -1) {
                    hitEnd = true;
                    break;
                }
            }
        } while (hitEnd);
    }

    /**
     * When scrolling, backs up scrollOffset enabled entries from the selection, then adds entries
     * forward, trimming the top until the selection is in view. The scroll branch leaves only
     * through its return, so the final assignment runs only for lists that fit.
     */
    private static void computeScrollStart() {
        if (listScrolls) {
            visibleCount = 0;
            int aPos = comboCount;
            // step back scrollOffset entries from the selection
            for (int i = 0; i < scrollOffset; i++) {
                int previous;
                if (currentIndex != 6 && currentIndex != 0) {
                    int p = aPos;
                    do {
                        // On running below 0 or onto the previous group's terminator, moves p
                        // forward to the last entry before the next -1, so backing up wraps within
                        // the group.
                        if (--p < 0 || commandCodes[p] == -1) {
                            // wrap to the last entry of the group
                            for (; commandCodes[p + 1] != -1; p++) {}
                        }
                    } while (!isCommandEnabled(commandCodes[p]));
                    previous = p;
                } else {
                    // Graphic screens wrap from index 0 to the last graphic.
                    previous = aPos == 0 ? itemGraphics.length - 1 : aPos - 1;
                }
                aPos = previous;
            }
            boolean reachedSelection = false;
            lastVisible = firstVisible = (short) aPos;
            // Starts with the header plus one row reserved for the up arrow.
            int used = headerLength + rowHeight;
            while (true) {
                short aId;
                // Code 23 is replaced by labelA or labelB, depending on useAltLabel; paintMenu
                // does the same substitution.
                if ((aId = commandCodes[aPos]) == 23) {
                    aId = !useAltLabel ? labelA : labelB;
                }
                if (aId != -1 || currentIndex == 6 || currentIndex == 0) {
                    used += itemHeights[aPos - firstIndex];
                    // Until the selection has been added, drops entries from the top so the
                    // selection can still fit.
                    while (used > listHeight - rowHeight && !reachedSelection) {
                        used -= itemHeights[firstVisible - firstIndex];
                        firstVisible = (short) nextSelectable(firstVisible);
                        visibleCount--;
                    }
                    // Once the selection is placed, the first entry that overflows ends the
                    // window, and lastVisible stays on the last entry that fit.
                    if (used > listHeight - rowHeight) {
                        return;
                    }
                    if (aPos == comboCount) {
                        reachedSelection = true;
                    }
                    lastVisible = (short) aPos;
                    visibleCount++;
                }
                aPos = nextSelectable(aPos);
            }
        }
        lastVisible = (short) ((firstVisible = (short) firstIndex) + visibleCount - 1);
    }

    /**
     * Every graphic takes one row. visibleCount is the whole list if it fits, otherwise the rows
     * that fit below the header: e.g. list 160, reserve 32 and row 16 with 12 items gives 192 >
     * 128, so 8.
     */
    private static void layoutAll() {
        totalItemHeight = 0;
        int reserved = 0;
        if (headerLength > 0) {
            reserved = headerLength + rowHeight;
        }
        itemLineCount = itemGraphics.length;
        for (int aPos = 0; aPos < itemLineCount; aPos++) {
            itemHeights[aPos] = (byte) rowHeight;
        }
        visibleCount = (totalItemHeight = rowHeight * itemLineCount) <= listHeight - reserved
                ? itemLineCount
                : (listHeight - reserved) / rowHeight;
    }

    private static void drawItemWithImage(Graphics g2, int aX, int y, int w, int h,
                                          int aIndex, byte[] aData) {
        g2.setClip(0, 0, screenWidth, screenHeight);
        if (aIndex == comboCount) {
            // selection highlight
            g2.setColor(0x531C04);
            fillRect(g2, aX - selectorWidth, y, w + selectorWidth * 2, h);
            g2.setColor(0xC29304);
            g2.drawLine(aX - selectorWidth, y + h, aX + w + selectorWidth, y + h);
            g2.drawLine(aX + w + selectorWidth, y, aX + w + selectorWidth, y + h);
        }
        // Anchor 3 (HCENTER|VCENTER) centres the graphic in the row.
        drawByteImage(g2, aData, aX + w / 2, y + h / 2, 3);
        if (aIndex == comboCount) {
            // selector cursors both sides
            g2.setClip(0, 0, screenWidth, screenHeight);
            g2.drawImage(selectorImage, aX, y + h / 2, 10);
            g2.drawImage(selectorImage, aX + w, y + h / 2, 6);
        }
    }

    // layout of the text screens: header, text area and scroll limits
    private static void setupLayout() {
        // Images must be loaded first, because rowHeight and listWidth come from initImages.
        initImages();
        overlayImage = null;
        // One row per header line, plus one spare row.
        headerLength = itemActions[currentIndex] != -1
                ? rowHeight * (countLines(itemActions[currentIndex], listWidth) + 1)
                : 0;
        // Levels 6 and 11 start the list near the top; other levels leave room above it.
        listTop = levelCount != 6 && levelCount != 11 ? (short) 44 : (short) 5;
        // Rounds the list down to whole rows: e.g. screen 208, top 44 and row 16 give 164, then 10
        // rows and 160 pixels.
        listHeight = (short) ((listRows = (short) ((listHeight = (short) (screenHeight - listTop)) / rowHeight)) * rowHeight);
        int[] ids = new int[countItems()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = commandCodes[firstIndex + i];
        }
        int areaHeight = (listHeight - headerLength) / rowHeight * rowHeight;
        scrollLine = 0;
        textAreaHeight = areaHeight;
        textWidth = listWidth;
        currentItems = ids;
        maxScroll = 0;
        scrollStep = 0;
        headerOffset = 0;
        paragraphGap = 1;
        totalTextLines = 0;
        // Adds paragraphGap lines between paragraphs, but not after the last one.
        for (int i = 0; i < currentItems.length; i++) {
            totalTextLines += countLines(currentItems[i], textWidth);
            if (currentItems.length != 1 && i != currentItems.length - 1) {
                totalTextLines += paragraphGap;
            }
        }
        // Lines beyond one screenful: e.g. 14 lines in 10 rows give 4. Since that overflows, two
        // rows go to the arrows and maxScroll becomes 6, so scrollStep is 14-6 = 8, one page of
        // the rows left between the arrows.
        maxScroll = totalTextLines - textAreaHeight / rowHeight;
        contentHeight = (short) textAreaHeight;
        if (textAreaHeight / rowHeight < totalTextLines) {
            // reserve a row above and below for the scroll arrows
            headerOffset = rowHeight;
            contentHeight = (short) (textAreaHeight - 2 * rowHeight);
            maxScroll += 2;
            upArrowX = (short) (textWidth / 2);
            upArrowY = (short) (rowHeight / 2);
            downArrowX = upArrowX;
            downArrowY = (short) (textAreaHeight - rowHeight / 2);
        }
        // Keeps the page step at least 1.
        if ((scrollStep = totalTextLines - maxScroll) <= 0) {
            scrollStep = 1;
        }
    }

    /**
     * Reads events until pollEvent returns -1. On a kind-2 screen with text still below, the left
     * soft key becomes a scroll down; otherwise the soft keys run their assigned actions. Code
     * 2048 does something only when fastFlag is set: it clears the flag and calls startGame.
     */
    private static void handleKeyEvents() {
        short s;
        while ((s = pollEvent()) != -1) {
            handled: {
                short action;
                switch (s) {
                    case 404:
                        if (itemKinds[currentIndex] == 2 && scrollLine < maxScroll) {
                            action = 403;
                            break;
                        }
                        handleSoftKey(leftSoftKey);
                        break handled;
                    case 405:
                        handleSoftKey(rightSoftKey);
                        break handled;
                    case 2048:
                        if (fastFlag) {
                            if (!fastFlag) {
                                fastFlag = true;
                                levelCount = 6;
                                resetNavigation();
                                loadTable((byte) 0);
                            } else {
                                fastFlag = false;
                                startGame();
                            }
                        }
                        break handled;
                    default:
                        action = s;
                        break;
                }
                // 400 scrolls up one page, clamped at 0; 403 scrolls down one page only while text
                // remains below. Both set a flag that nudges the matching arrow by 2 pixels.
                switch (action) {
                    // up
                    case 400:
                        if ((scrollLine -= scrollStep) < 0) {
                            scrollLine = 0;
                        }
                        flagUp = true;
                        break;
                    // down
                    case 403:
                        if (maxScroll > 0 && scrollLine < maxScroll) {
                            scrollLine += scrollStep;
                        }
                        flagDown = true;
                        break;
                    default:
                        break;
                }
            }
            // drain any duplicate codes of the handled key
            while (removeEvent(s)) {}
        }
    }

    /**
     * The switch on itemKinds[currentIndex] picks the layout: kind 0 is a list, kinds 1 and 2 are
     * paragraphs; other values draw nothing.
     */
    private static void paintMenu(Graphics g2) {
        switch (itemKinds[currentIndex]) {
            case 0: {
                drawBackground(g2);
                int aRow = 0;
                // One bar per row over the list area. An extra bar above the list is added except
                // on levels 6 and 11 and screen 2, where the sign hangs there.
                for (int aHeight = 0; aHeight < listHeight; aHeight += rowHeight) {
                    drawBar(g2, listTop + aHeight, aRow++);
                }
                if (levelCount != 6 && levelCount != 11 && currentIndex != 2) {
                    drawBar(g2, listTop - rowHeight, aRow);
                }
                // header text
                drawPanel(g2, listX, listTop + rowHeight, listWidth, headerLength);
                // Items start below the header and one spare row, which holds the up arrow when
                // the list scrolls.
                int top = listTop + headerLength + rowHeight;
                currentItemHeight = rowHeight;
                if (listScrolls) {
                    int shift = 0;
                    if (flagUp) shift = 2;
                    drawArrow(g2, screenWidth / 2, top - rowHeight + rowHeight / 2 - shift);
                }
                if (listScrolls) {
                    // draw selectable items in current visible window
                    int y = top;
                    // Text lists step with nextSelectable from firstVisible; a -1 code still uses
                    // one of the visibleCount steps but draws nothing.
                    if (currentIndex != 6 && currentIndex != 0) {
                        int aPos = firstVisible;
                        for (int i = 0; i < visibleCount; i++) {
                            short aId;
                            if ((aId = commandCodes[aPos]) == 23) {
                                aId = !useAltLabel ? labelA : labelB;
                            }
                            if (aId != -1) {
                                currentItemHeight = itemHeights[aPos - firstIndex];
                                drawItem(g2, listX, y + rowTextOffset, listWidth, currentItemHeight, aPos, aId);
                                y += currentItemHeight;
                            }
                            aPos = nextSelectable(aPos);
                        }
                    } else {
                        for (int aPos = firstVisible; aPos <= lastVisible; aPos++) {
                            currentItemHeight = rowHeight;
                            g2.setClip(0, 0, screenWidth, screenHeight);
                            drawItemWithImage(g2, listX, y + rowTextOffset, listWidth, currentItemHeight, aPos, itemGraphics[aPos]);
                            y += currentItemHeight;
                        }
                    }
                } else {
                    // whole list fits: centre it vertically
                    int y = top + ((listHeight + listTop - top) / rowHeight - itemLineCount - 1) / 2 * rowHeight;
                    if (currentIndex != 6 && currentIndex != 0) {
                        int aPos = firstIndex;
                        for (int i = 0; i < visibleCount; i++) {
                            short aId;
                            if ((aId = commandCodes[aPos]) == 23) {
                                aId = !useAltLabel ? labelA : labelB;
                            }
                            if (aId != -1) {
                                // Here the height comes straight from countLines, not from
                                // itemHeights.
                                currentItemHeight = countLines(aId, listWidth) * rowHeight;
                                g2.setClip(0, 0, screenWidth, screenHeight);
                                drawItem(g2, listX, y + rowTextOffset, listWidth, currentItemHeight, aPos, aId);
                                y += currentItemHeight;
                            }
                            aPos = nextCommand(aPos);
                        }
                    } else {
                        for (int i = 0; i < itemGraphics.length; i++) {
                            currentItemHeight = rowHeight;
                            g2.setClip(0, 0, screenWidth, screenHeight);
                            drawItemWithImage(g2, listX, y + rowTextOffset, listWidth, currentItemHeight, i, itemGraphics[i]);
                            y += currentItemHeight;
                        }
                    }
                }
                if (listScrolls) {
                    int shift = 0;
                    if (flagDown) shift = 2;
                    // Down arrow in the bottom row, nudged 2 pixels lower after a scroll down.
                    drawIcon(g2, screenWidth / 2, listTop + rowTextOffset + listHeight - rowHeight / 2 + shift);
                }
                if (levelCount != 6 && levelCount != 11) {
                    // Second scenery pass, with true, drawn over the bars and items.
                    drawScenery(g2, (int) (animTime >> 3), true);
                }
                // Screen 2 hangs its sign: bgImage strips are tiled upward from listTop until half
                // the sign's height above it. The strips sit a quarter of the sign's width either
                // side of centre (anchors 40 RIGHT|BOTTOM and 36 LEFT|BOTTOM), and the sign itself
                // is anchored HCENTER|BOTTOM 7 pixels above the list.
                if (currentIndex == 2 && backImage != null) {
                    g2.setClip(0, 0, screenWidth, screenHeight);
                    int limit = listTop - backImage.getHeight() / 2;
                    int aPos = listTop;
                    int leftX;
                    int rightX = (leftX = listX + listWidth / 2 - backImage.getWidth() / 4) + backImage.getWidth() / 2;
                    // tile the hanging strips above the sign
                    for (; aPos >= limit; aPos -= bgImage.getHeight()) {
                        g2.drawImage(bgImage, leftX, aPos, 40);
                        g2.drawImage(bgImage, rightX, aPos, 36);
                    }
                    g2.drawImage(backImage, listX + listWidth / 2, listTop - 7, 33);
                }
                // soft-key glyphs
                drawSoftKeys(g2);
                return;
            }
            case 1:
            case 2: {
                drawBackground(g2);
                int aRow = 0;
                for (int aHeight = 0; aHeight < headerLength + textAreaHeight; aHeight += rowHeight) {
                    drawBar(g2, listTop + aHeight, aRow++);
                }
                if (levelCount != 6 && levelCount != 11 && currentIndex != 2) {
                    drawBar(g2, listTop - rowHeight, aRow);
                }
                // header text
                drawPanel(g2, listX, listTop + rowHeight, listWidth, headerLength);
                currentItemHeight = rowHeight;
                int top = headerLength + listTop;
                // Here aPos is the left x of the centred text column, not an entry position.
                int aPos = (screenWidth - listWidth) / 2;
                g2.setClip(0, 0, screenWidth, screenHeight);
                int y = top + headerOffset;
                int remaining = contentHeight;
                // A single paragraph that fits is centred vertically in the text area.
                if (currentItems.length == 1 && maxScroll <= 0) {
                    int rows = textAreaHeight / rowHeight;
                    int centredY = y + (rows - countLines(currentItems[0], textWidth)) / 2 * rowHeight;
                    drawWrapped(g2, currentItems[0], aPos, centredY, textWidth, remaining, scrollLine, 3);
                } else {
                    // lineEnd is the line index where paragraph i ends, with the gap counted
                    // before each later paragraph. Paragraphs that end above scrollLine are
                    // skipped; one ending exactly at it only adds its gap. E.g. paragraphs of 3
                    // and 4 lines with gap 1 at scrollLine 2: the first draws its last line (skip
                    // 2), and the second's skip of -2 is clamped to 0.
                    int skip = 0;
                    int lineEnd = 0;
                    for (int i = 0; i < currentItems.length; i++) {
                        lineEnd += countLines(currentItems[i], textWidth);
                        if (i > 0) {
                            lineEnd += paragraphGap;
                        }
                        if (scrollLine >= lineEnd) {
                            if (lineEnd != scrollLine) {
                                continue;
                            }
                        } else {
                            // lines of this paragraph scrolled out above
                            if (scrollLine < lineEnd && (skip = scrollLine - (lineEnd - countLines(currentItems[i], textWidth))) < 0) {
                                skip = 0;
                            }
                            // Paragraphs starting below the content area are not drawn.
                            if (y >= top + headerOffset + contentHeight) {
                                continue;
                            }
                            drawWrapped(g2, currentItems[i], aPos, y, textWidth, remaining, skip, 6);
                            // y advances by fontHeight, which equals rowHeight after initImages.
                            y += fontHeight * (countLines(currentItems[i], textWidth) - skip);
                            remaining -= fontHeight * (countLines(currentItems[i], textWidth) - skip);
                        }
                        y += fontHeight * paragraphGap;
                        remaining -= fontHeight * paragraphGap;
                    }
                }
                g2.setClip(0, 0, screenWidth, screenHeight);
                // The up arrow appears only after scrolling down, and the down arrow only while
                // scrollLine is below maxScroll.
                if (scrollLine > 0) {
                    // can scroll up
                    int shift = 0;
                    if (flagUp) shift = 2;
                    drawArrow(g2, aPos + upArrowX, top + upArrowY - shift);
                }
                if (scrollLine < maxScroll) {
                    // can scroll down
                    int shift = 0;
                    if (flagDown) shift = 2;
                    drawIcon(g2, aPos + downArrowX, top + downArrowY + shift);
                }
                if (levelCount != 6 && levelCount != 11) {
                    drawScenery(g2, (int) (animTime >> 3), true);
                }
                // soft-key glyphs
                drawSoftKeys(g2);
                break;
            }
            default:
                break;
        }
    }
}
