import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
    private static boolean running2;
    private static boolean ready;
    private static long startTime;
    private static long frameTime;
    private static long elapsedTime;
    private static byte pendingStep;
    private static boolean dirty5;
    private static byte[] stateBytes;
    private static boolean[] flags2;
    private static byte[][] spriteData2;
    private static String[] labels3;
    private static int counter4;
    private static int lineHeight;
    private static boolean packReady;
    private static byte dialogType;
    private static boolean gameOver;
    private static boolean busy;
    private static int[] channelIds;
    private static int[] channelStart;
    private static byte currentPlayerSlot;
    private static int currentFrame;
    private static int delayCounter;
    private static int pendingAction;
    public static short cameraX;
    public static int offsetX2;
    private static int[] flagTable;
    private static long[] keyTimes;
    private static int[] activeIds;
    private static int activeCount;
    private static Game instance;
    private static int stateFlags;
    public static int screenWidth;
    public static int screenHeight;
    public static short flags4;
    private static boolean drawing;
    private static byte lastKey;
    private static HudPanel hud;
    private static long playTime;
    private static Image backgroundImage;
    private static short lastKeyCode;
    private static int splashColor;
    private static final short[] cosTable;
    private static int[] crcTable;
    private static Image landscapeImage;
    private static boolean drawing2;
    private static int animationFrame;
    private static boolean loading;
    private static long elapsedMs;
    public static int gameState;
    private static boolean animated;
    public static byte backgroundStyle;

    private static String loadingText;
    private static String highScoreText;
    private static String label2;
    private static String appVersion;
    private static String headerText;
    private static String label6;
    private static String bonusText;
    private static Sprite2 activeSprite;
    private static Sprite2 arrowSprite;
    private static int minX2;
    private static int minY;
    private static int pollCount;
    private static long lastUpdateTime;
    private static int[] hudPositions;
    private static byte circleMode;
    private static byte drawStyle;
    private static boolean effectActive;
    private static int currentPage;
    private static int firstIndex;
    private static Image bannerImage3;
    private static Image altOverlay;
    private static Image backgroundImage2;
    private static int cursorX;
    private static int cursorY;
    private static int fontSize;
    private static int hoverIndex;
    private static Sprite2[] enemies;
    private static short[] layerX;
    private static short[] layerY;
    private static short layerCount;
    private static short cameraTileX;
    private static short cameraTileY;
    private static int cameraPixelX;
    private static int cameraPixelY;
    private static int cursorMode;
    private static byte animState;
    private static Image arrowImage;
    private static Image arrowRight;
    private static Image arrowDown;
    private static boolean facingLeft;
    private static Image arrowAltImage;
    private static Image hero;
    private static Image groundTile;
    private static Image iconB;
    private static Image bushImage;
    private static Image iconD;
    private static short heroX;
    private static short heroY;
    private static byte[] keyStates;
    private static byte[] keyLatches;
    private static short bobOffset;
    private static byte activeMask;
    private static short starCount;
    private static int[] starX;
    private static int[] starY;
    private static Sprite2 menuPanelA;
    private static Sprite2 menuPanelB;
    private static Sprite2[] sidePanels;
    private static short[] enemySpawnTable;
    private static short floorY;
    private static short gravityOffset;
    private static short[] attackOffsets;
    private static boolean altHidden;
    private static boolean altMode;
    private static GameScreen currentScene;

    public static int[] drawRegionOffsets;
    public static int viewWidth;
    public static int viewHeight;
    public final void paint(Graphics graphics) {
        if (drawing2) {
            graphics.setClip(0, 0, 320, 240);
            graphics.clipRect(0, 0, 320, 240);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 320, 240);
            // The first paint only loads the image and shows white; the next paint draws it. If
            // loading fails, landscapeImage stays null and the load is retried on every paint.
            if (landscapeImage == null) {
                try {
                    landscapeImage = Image.createImage("/landscape.png");
                    return;
                } catch (Exception ex) {
                    return;
                }
            }

            // Anchor 3 is HCENTER|VCENTER, so the image is centred on (160,120) in the fixed
            // 320x240 area.
            graphics.drawImage(landscapeImage, 160, 120, 3);
            return;
        } else if (running2) {
            return;
        } else {
            Graphics canvasGraphics = graphics;
            if (lastKey == 1) {
                Graphics gfx = canvasGraphics;
                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(10000632);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                circleMode = 0;
                drawStyle = 1;
                paintEffects(gfx);
                if (animated) {
                    // * binds before >>, so this is three quarters down: a height of 240 gives
                    // 180.
                    drawPage(gfx, 6, screenWidth >> 1, 3 * screenHeight >> 2, 3);
                } else {
                    drawString(gfx, loadingText, screenWidth >> 1, 3 * screenHeight >> 2, 3);
                }

                gfx.setClip(0, 0, screenWidth, screenHeight);
                if (animated) {
                    // minX2 is fixed point with 10 fractional bits; >> 10 gives whole pixels.
                    activeSprite.draw(gfx, minX2 >> 10, minY);
                    arrowSprite.draw(gfx, minX2 >> 10, minY);
                }
                // The paused dialog is drawn over the loading screen when both low state bits are
                // set.
                if ((stateFlags & 3) == 3) {
                    drawDialogFrame(gfx);
                }
                return;
            } else if (dialogType != 0) {
                Graphics gfx = canvasGraphics;
                canvasGraphics.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                gfx.setColor(0xFFFFFF);
                int halfWidth = screenWidth / 2;
                int boxHeight = countLines(19, halfWidth) * lineHeight;
                // - binds before >>, so the box is centred. A width of 240 gives a box 120 wide at
                // x 60.
                drawWrappedPage(gfx, 19, screenWidth - halfWidth >> 1, screenHeight - boxHeight >> 1, halfWidth, boxHeight, 0, 3);
                return;
            } else if (!drawing) {
                Graphics gfx = canvasGraphics;
                switch (gameState) {
                    case 1:
                    case 13:
                    case 17:
                        paintState(gfx);
                        drawScene(gfx);
                        if (currentScene.getPhase() == 36) {
                            if (backgroundStyle == 1) {
                                paintEffects(gfx);
                            } else if (backgroundStyle == 2) {
                                gfx.setColor(2512550);
                                gfx.fillRect(0, 0, screenWidth, screenHeight);
                            }
                        }
                        break;
                    case 3:
                    case 4:
                    case 7:
                        if (gameState == 3) {
                            paintState(gfx);
                        } else if (gameState == 7) {
                            paintState2(gfx);
                            paintState(gfx);
                        } else {
                            paintState(gfx);
                        }
                        break;
                    case 6:
                    case 11:
                    case 20:
                    case 24:
                        paintState2(gfx);
                        break;
                    case 10:
                    case 12:
                        gfx.setColor(2512550);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        break;
                    case 8:
                        drawScene(gfx);
                        GameScreen.paintSpinner(gfx);
                        break;
                    case 21:
                        drawSplash(gfx);
                        break;
                    case 16:
                        gfx.setColor(10000632);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        circleMode = 0;
                        drawStyle = 1;
                        paintEffects(gfx);
                        break;
                    case 15:
                        gfx.setColor(10000632);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        break;
                    case 18:
                        drawScene(gfx);
                        paintEffects(gfx);
                        break;
                    case 9:
                        // Scrolling level map rendering
                        Graphics mapGfx = gfx;
                        gfx.setColor(5005738);
                        mapGfx.setClip(0, 0, screenWidth, screenHeight);
                        drawPanel(mapGfx, 0, 0, screenWidth, screenHeight);
                        int tileWidth = groundTile.getWidth();
                        int tileHeight = groundTile.getHeight();
                        int baseY = floorY - cameraTileY;
                        // Starts one tile left of the wrapped offset so a partial tile always
                        // covers the left edge. Tile width 32 and cameraTileX 70 give -38, then
                        // -6, 26, and so on.
                        int scrollX = -tileWidth - cameraTileX % tileWidth;
                        while (scrollX < screenWidth) {
                            // 0x14 is TOP|LEFT and 0x24 is BOTTOM|LEFT. The flipped copy sits
                            // above the floor row, overlapping it by a quarter tile.
                            mapGfx.drawRegion(groundTile, 0, 0, tileWidth, tileHeight, drawRegionOffsets[1], scrollX, baseY - tileHeight / 4, 0x14);
                            mapGfx.drawImage(groundTile, scrollX, baseY, 0x24);
                            scrollX += tileWidth;
                        }

                        int iconWidth = iconD.getWidth();
                        int iconHeight = iconD.getHeight();
                        for (int tileX = -iconWidth - cameraTileX % iconWidth; tileX < screenWidth; tileX += iconWidth) {
                            int rowY = gravityOffset;
                            // The first pass subtracts cameraTileY and later passes subtract
                            // iconHeight. This stacks icons upward from gravityOffset while the
                            // top stays below y 0.
                            for (int step = cameraTileY; rowY - step > 0; step = iconHeight) {
                                rowY -= step;
                                mapGfx.drawImage(iconD, tileX, rowY, 0x24);
                            }
                        }

                        // The first half of the star arrays draws behind the hero; the second half
                        // draws later, in front. X is fixed point (>> 10) and Y is plain pixels.
                        for (int star = 0; star < starCount >> 1; ++star) {
                            mapGfx.drawImage(iconB, (starX[star] >> 10) - cameraTileX, starY[star] - cameraTileY, 3);
                        }

                        for (int layer = 0; layer < layerCount; ++layer) {
                            enemies[layer].draw(mapGfx, layerX[layer] - cameraTileX, layerY[layer] - cameraTileY);
                        }

                        // enemySpawnTable holds x,y pairs, one per keyStates entry. Three dots
                        // mark each segment between two neighbouring points that both have
                        // non-zero states, at 0, 1/3 and 2/3 of the way. A delta of 30 gives
                        // offsets 0, 10 and 20.
                        for (int point = 2; point < enemySpawnTable.length - 8; point += 2) {
                            if (keyStates[(point - 1) / 2] != 0 && keyStates[point / 2] != 0) {
                                short fromX = enemySpawnTable[point - 2];
                                short fromY = enemySpawnTable[point - 1];
                                int deltaX = enemySpawnTable[point] - fromX;
                                int deltaY = enemySpawnTable[point + 1] - fromY;

                                for (int dot = 0; dot < 3; ++dot) {
                                    mapGfx.drawImage(arrowRight, fromX + deltaX * dot / 3 - cameraTileX, fromY + deltaY * dot / 3 - cameraTileY, 3);
                                }
                            }
                        }

                        for (int point = 0; point < enemySpawnTable.length; point += 2) {
                            switch (keyStates[point / 2]) {
                                case 1:
                                    mapGfx.drawImage(arrowImage, enemySpawnTable[point] - cameraTileX, enemySpawnTable[point + 1] - cameraTileY, 3);
                                    break;
                                case 2:
                                    // Anchor 33 is BOTTOM|HCENTER. The marker is pushed down half
                                    // an arrow height so its base sits at the point.
                                    mapGfx.drawImage(arrowAltImage, enemySpawnTable[point] - cameraTileX, enemySpawnTable[point + 1] - cameraTileY + arrowImage.getHeight() / 2, 33);
                            }
                        }

                        // When animState is one of the last three points, arrowImage is drawn
                        // there again, above the state markers.
                        if (animState >= enemySpawnTable.length / 2 - 3) {
                            mapGfx.drawImage(arrowImage, enemySpawnTable[animState << 1] - cameraTileX, enemySpawnTable[(animState << 1) + 1] - cameraTileY, 3);
                        }

                        mapGfx.drawImage(hero, heroX - cameraTileX, heroY - cameraTileY, 3);
                        // The facing picks between transforms [0] and [2] for the same image.
                        // bobOffset lifts the marker off its fixed-point position.
                        if (facingLeft) {
                            mapGfx.drawRegion(arrowDown, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), drawRegionOffsets[0], (cameraPixelX >> 10) - cameraTileX, (cameraPixelY >> 10) - cameraTileY - bobOffset, 3);
                        } else {
                            mapGfx.drawRegion(arrowDown, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), drawRegionOffsets[2], (cameraPixelX >> 10) - cameraTileX, (cameraPixelY >> 10) - cameraTileY - bobOffset, 3);
                        }
                        // Bit 4 of activeMask shows sidePanels[4] two marker-heights above the
                        // marker. Bits 0-3 control the bottom-anchored panels below.
                        if ((activeMask & 16) != 0) {
                            sidePanels[4].draw(mapGfx, (cameraPixelX >> 10) - cameraTileX, (cameraPixelY >> 10) - cameraTileY - bobOffset - 2 * arrowDown.getHeight());
                        }
                        for (int star = starCount >> 1; star < starCount; ++star) {
                            mapGfx.drawImage(bushImage, (starX[star] >> 10) - cameraTileX, starY[star] - cameraTileY, 3);
                        }
                        for (int panel = 0; panel < 4; ++panel) {
                            if ((activeMask & 1 << panel) != 0) {
                                // attackOffsets holds x,y pairs relative to the bottom centre of
                                // the screen.
                                sidePanels[panel].draw(mapGfx, (screenWidth >> 1) + attackOffsets[panel * 2], screenHeight + attackOffsets[panel * 2 + 1]);
                            }
                        }
                        paintIndicator(mapGfx);
                        mapGfx.setClip(0, 0, screenWidth, screenHeight);
                        if (cursorMode == 0) {
                            int iconX = 15;
                            // menuPanelA is drawn twice with different keys, so each
                            // addKey/removeKey pair must come right before its own draw. iconX
                            // moves 35 pixels right for each icon shown.
                            if ((keyLatches[animState] & 1) != 0) {
                                menuPanelA.addKey(3080);
                                menuPanelA.removeKey(3083);
                                menuPanelA.draw(mapGfx, 15, 50);
                                iconX += 35;
                            }
                            if ((keyLatches[animState] & 2) != 0) {
                                menuPanelB.draw(mapGfx, iconX, 50);
                                iconX += 35;
                            }
                            if ((keyLatches[animState] & 4) != 0) {
                                menuPanelA.removeKey(3080);
                                menuPanelA.addKey(3083);
                                menuPanelA.draw(mapGfx, iconX, 50);
                            }
                        }
                        if (!isOverlayHidden()) {
                            if (altMode) {
                                mapGfx.drawImage(bannerImage3, 0, viewHeight, 36);
                                if (altHidden) {
                                    // break only leaves the switch, so the effects and the dialog
                                    // frame below still draw.
                                    break;
                                }
                                mapGfx.drawImage(altOverlay, viewWidth, viewHeight, 40);
                            } else {
                                mapGfx.drawImage(backgroundImage2, 0, viewHeight, 36);
                            }
                        }
                        break;
                }
                if (effectActive) {
                    paintEffects(gfx);
                }
            }
            if ((stateFlags & 3) == 3) {
                drawDialogFrame(canvasGraphics);
            }
        }
    }

    public final void hideNotify() {
        if (flags4 <= 0) {
            resume();
        }
    }

    public static void resume() {
        // Acts only when bit 4 is set and the pack is ready, bit 1 is set, the dialog (bits 1|2)
        // is not up, and bit 8 is not already set. Setting bit 8 first stops a second call from
        // repeating the work.
        if ((stateFlags & 4) == 4 && packReady) {
            if ((stateFlags & 1) == 1 && (stateFlags & 3) != 3 && (stateFlags & 8) != 8) {
                stateFlags |= 8;

                while (busy) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {
                    }
                }

                waitWhileBusy();
                // gameOver makes this stop sequence run once. The current channel's start, less
                // one unless it is 0, is kept in delayCounter, and its id is kept in currentFrame.
                if (!gameOver) {
                    gameOver = true;
                    requestStopAndWait();
                    pendingAction = -1;
                    if (currentPlayerSlot >= 0) {
                        if ((delayCounter = channelStart[currentPlayerSlot]) != 0) {
                            --delayCounter;
                        }

                        currentFrame = channelIds[currentPlayerSlot];
                    }

                    for (int player = 0; player < 2; ++player) {
                        releasePlayer(player);
                    }
                }

                // Setting both low bits makes paint() draw the dialog frame and makes update()
                // skip its timing work.
                stateFlags |= 3;
            }
        }
    }

    public static void stop2() {
        if ((stateFlags & 1) == 1) {
            resetSound(true);
            // Clears every state bit, including the pack-ready bit 4 and the guard bit 8.
            stateFlags = 0;
        }
    }
    private static void startLoading(boolean reset) {
        System.gc();
        lastKey = 1;
        minX2 = 0;
        minY = screenHeight / 2;
        pollCount = 0;
        lastUpdateTime = System.currentTimeMillis();
        if (animated) {
            activeSprite.setAnimation(hudPositions[pollCount]);
            activeSprite.startLoop();
            arrowSprite.setAnimation(hudPositions[pollCount]);
            arrowSprite.startLoop();
        }

        loadingText = ".";
        // Blocks until the HUD thread reports done. Clearing bit 4 stops resume() from acting
        // while loading runs.
        new Thread(hud).start();

        while (!hud.done) {
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
            }
        }

        if (flags4 > 0) {
            stateFlags &= ~4;
        }
    }

    private static void stopLoading() {
        System.gc();
        HudPanel panel;
        if ((panel = hud).done) {
            // Asks the HUD thread to stop and waits for it to clear stopRequest. Only after that
            // is bit 4 restored.
            panel.stopRequest = true;
            panel.done = false;

            while (panel.stopRequest) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
        }
        loadingText = "";
        tick();
        lastKey = 0;
        if (flags4 > 0) {
            stateFlags |= 4;
        }
    }

    public static void update() {
        String text;
        if ((stateFlags & 3) != 3) {
            long currentTimeMillis = System.currentTimeMillis();
            elapsedMs += currentTimeMillis - lastUpdateTime;
            updateKeyGroups();
            int[] flags = flagTable;
            // Any active id flagged with 0x80000 sets loading. In state 0 it also quits.
            // activeCount is reset afterward so each input is handled once.
            for (int idx = 0; idx < activeCount; idx++) {
                if ((flags[activeIds[idx]] & 0x80000) > 0) {
                    if (gameState == 0) {
                        quitGame();
                    }

                    loading = true;
                }

            }

            activeCount = 0;
            if (animated) {
                // + binds before <<, so the bound is (screenWidth + 24) << 10. The sprite moves
                // between -24 and width+24 pixels at hudPositions[pollCount + 1] in 1/1024 pixel
                // per ms.
                if ((minX2 = (int) (minX2 + (currentTimeMillis - lastUpdateTime) * hudPositions[pollCount + 1])) >= -24576 && minX2 <= screenWidth + 24 << 10) {
                    activeSprite.update(currentTimeMillis - lastUpdateTime);
                    arrowSprite.update(currentTimeMillis - lastUpdateTime);
                } else {
                    // At either bound it clamps and moves to the next (animation, speed) pair in
                    // hudPositions, wrapping to the start.
                    minX2 = minX2 < -24576 ? -24576 : screenWidth + 24 << 10;
                    if ((pollCount += 2) >= hudPositions.length) {
                        pollCount = 0;
                    }

                    activeSprite.setAnimation(hudPositions[pollCount]);
                    activeSprite.startLoop();
                    arrowSprite.setAnimation(hudPositions[pollCount]);
                    arrowSprite.startLoop();
                }
            }

            lastUpdateTime = currentTimeMillis;
            // Cycles ".", "..", "...", "....", adding a dot every 250 ms and wrapping after four.
            if (loadingText.length() > 3) {
                text = ".";
                loadingText = text;
            } else
            if (elapsedMs > 250L) {
                elapsedMs = 0L;
                text = new StringBuffer().append(loadingText).append(".").toString();
                loadingText = text;
            }
        }
        // Repaints even while the dialog is up, so it stays on screen.
        instance.repaint();
        instance.serviceRepaints();
    }
    private static boolean updateSplash(long elapsed) {
        playTime += elapsed;
        // activeCount is not cleared here, unlike in update().
        for (int idx = 0; idx < activeCount; idx++) {
            if ((flagTable[activeIds[idx]] & 0x80000) > 0) {
                quitGame();
            }
        }
        // lastKeyCode == -1 forces the first image to load at once. Each advance bumps the index,
        // so -1 loads spl0.png, then spl1.png every 2000 ms.
        if (playTime >= 2000L || lastKeyCode == -1) {
            playTime = 0L;
            lastKeyCode++;
            backgroundImage = null;
            int color = 0;
            // The background colour is the first entry of the PNG's PLTE chunk
            try {
                int chunkSize = 0;
                DataInputStream stream;
                (stream = openResource(new StringBuffer().append("spl").append(lastKeyCode).append(".png").toString())).skip(8L);
                // Walks the PNG chunk list after the 8-byte signature. chunkSize holds the
                // previous chunk's data length plus 4 for its CRC, so each skip lands on the next
                // length/type header. The loop stops once the type just read equals the constant,
                // leaving the stream at the start of that chunk's data.
                for (int chunkType = 0; chunkType != 1347179589; chunkType = stream.readInt()) {
                    stream.skip(chunkSize);
                    chunkSize = stream.readInt() + 4;
                }
                // Packs the first three data bytes into 0xRRGGBB. For example, bytes 0x12, 0x34,
                // 0x56 give 0x123456.
                for (int chunkType = 0; chunkType < 3; chunkType++) {
                    color = (color << 8) + stream.readUnsignedByte();
                }
                stream.close();
            } catch (Exception e) {
            }

            splashColor = color;
            try {
                backgroundImage = Image.createImage(new StringBuffer().append("/spl").append(lastKeyCode).append(".png").toString());
            } catch (Exception e) {
            }
            tick();
            // A splash image that fails to load reports true, which ends the sequence.
            if (backgroundImage == null) {
                return true;
            }
        }
        return false;
    }
    private static void drawSplash(Graphics graphics) {
        // The splash is shown for 100 paints. After that the screen is black and /spl1.png is
        // reloaded on every paint.
        if (++animationFrame <= 100) {
            if (lastKeyCode >= 0 && backgroundImage != null) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(splashColor);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
                return;
            }
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            try {
                backgroundImage = Image.createImage("/spl1.png");
            } catch (Exception ex) {
            }
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
            }
        }
    }
    // Math helpers
    public static final int cos(int angle) {
        // Uses the identity cos(a) = sin(90 - a), so it shares sin's 2-degree resolution.
        return sin(90 - angle);
    }

    public static int sin(int angle) {
        int deg;
        // Java's % keeps the sign, so -30 % 360 is -30; adding 360 maps it to 330.
        if ((deg = angle % 360) < 0) {
            deg += 360;
        }

        // The table has 2-degree steps, so odd angles round down (e.g. 37 uses index 18). Index 45
        // is reached when deg is 90 or 270, so the table needs at least 46 entries.
        if (deg < 90) {
            return cosTable[deg / 2];
        } else if (deg < 180) {
            deg -= 90;
            return -cosTable[(90 - deg) / 2];
        } else if (deg < 270) {
            return -cosTable[(deg - 180) / 2];
        } else {
            return cosTable[(90 - (deg - 270)) / 2];
        }
    }

    /**
     * Builds the standard reflected CRC-32 table (polynomial 0xEDB88320) only once; later calls
     * return early.
     */
    private static void initCrcTable() {
        if (crcTable != null) {
            return;
        }

        crcTable = new int[256];

        for (int n = 0; n < 256; n++) {
            int value = n;
            int bit = 8;
            while (--bit >= 0) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[n] = value;
        }
    }

    /**
     * initCrcTable() must have run first, or crcTable is null. The result is the usual CRC-32:
     * "123456789" gives 0xCBF43926. The final mask returns it as an unsigned value in a long.
     */
    private static long crc32(byte[] data, int offset, int length) {
        int crc = -1;
        while (--length >= 0) {
            // The byte is sign-extended, but & 0xFF after the XOR keeps only the low 8 bits, so
            // the index stays in 0..255.
            crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8;
        }
        return ~crc & 0xFFFFFFFFL;
    }
    private static void drawDialogFrame(Graphics graphics) {
        int right = screenWidth - 1;
        int bottom = screenHeight - 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(2512550);
        // fillRect and drawRect both use width-1 and height-1. drawRect covers one extra pixel, so
        // the border reaches the last row and column.
        graphics.fillRect(0, 0, right, bottom);
        graphics.setColor(2568795);
        graphics.drawRect(0, 0, right, bottom);
        int halfW = screenWidth / 2;
        int boxH = countLines(15, halfW) * lineHeight;
        drawWrappedPage(graphics, 15, screenWidth - halfW >> 1, screenHeight - boxH >> 1, halfW, boxH, 0, 3);
    }
    private static String getLabel(int index) {
        switch (index) {
            case 0:
                // Returns the current loading dots, so the text changes as update() runs.
                return loadingText;
            case 1:
                return highScoreText;
            case 2:
                return label2;
            case 3:
                return appVersion;
            case 4:
                return headerText;
            case 5:
                return "5";
            case 6:
                return label6;
            case 7:
                return "30";
            case 8:
                return bonusText;
            default:
                return "";
        }
    }

    private static void drawHeading(Graphics graphics, int x, int y, int width) {
        drawPage(graphics, 2, x, y, width);
    }

    private static void drawSubheading(Graphics graphics, int x, int y, int width) {
        drawPage(graphics, 1, x, y, width);
    }
}
