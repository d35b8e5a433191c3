import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class Game extends Canvas implements Runnable {
    private static long startTime;
    private static long frameTime;
    private static int level;
    private static byte kind;
    private static Image backImage;
    private static boolean dirty5;
    private static boolean dirty6;
    private static byte mode;
    private static int frame;
    private static int counter4;
    private static boolean hasFocus;
    private static boolean fadeActive;
    private static boolean gameOver;
    private static boolean busy; // 忙碌状态(正在创建播放器)
    private static Player[] musicPlayers; // 播放器列表(2个并行)
    private static InputStream[] musicStreams;
    private static int[] channelBoards; // 各播放器的声音类别
    private static int[] channelIds; // 各播放器当前的声音ID(负数表示无)
    private static int[] channelStart; // 各播放器剩余的播放次数
    private static byte[] activePlayerCounts; // 各类别的播放器计数
    private static byte currentPlayerSlot; // 带0x8000标记的声音所在的播放器槽(-1=无)
    private static int currentFrame;
    private static int eventMask; // 待触发的声音ID
    private static int pendingPos; // 待触发声音的播放次数
    private static Thread gameThread;
    private static DataReader dataReader;
    private static boolean cursorVisible; // 播放线程正在等待
    private static boolean stopRequested; // 为真时播放线程保持等待
    private static boolean running; // 播放线程运行控制
    private static int pendingAction; // 待播放的声音ID(类别位于13-14位)
    private static int pendingLoops; // 待播放声音的播放次数
    private static int fadeTarget; // 待停止的声音ID(-1=无)
    private static int fadeLevel; // 待结束循环的声音ID(-1=无)
    private static byte[][] flagBytes; // 调色板数据
    private static byte[][][] mapLayers; // 调色板样式数据
    private static byte[] imageBuffer; // 图像缓冲区
    private static byte[] rawData; // 原始数据缓冲区
    private static int extraLength; // tRNS数据长度
    private static int writePos; // 写入位置成员变量
    private static int chunkStart; // CHUNK起始位置
    private static byte[] headerTemplate; // PNG头模板
    private static byte[] pngFooter; // PNG尾部数据
    private static int offsetX; // 横向偏移量
    private static int cursorRow; // 纵向偏移量
    private static long lastInput; // 剩余移动时间(毫秒)
    private static int cursorCol; // 目标横坐标
    private static int targetRow; // 目标纵坐标
    private static int velocityX; // 横向速度
    private static int tickCounter; // 纵向速度
    private static int colCount; // 横向累积时间
    private static int fracY; // 纵向累积时间
    private static short[][] bgLayer;
    private static short[] frameIndex;
    public static short cameraScale;
    public static int offsetX2; // 当前横坐标
    public static int offsetY; // 当前纵坐标
    private static Game instance;
    private static int effectElapsed;
    private static int currentPage;
    private static int firstIndex;
    private static int animationStep;
    private static int hoverIndex;

    /**
     * This queues a stop of sound key for the play thread. fadeTarget holds one request at a time,
     * so the method spins until the previous request is consumed. The same sound is also removed
     * from eventMask if it is parked there. During gameOver, only currentFrame's sound can be
     * stopped.
     */
    private static void requestKey(int key) {
        if (eventMask == key)
            eventMask = -1;
        if (gameOver && key != currentFrame)
            return;
        if (fadeTarget == key)
            return;
        while (fadeTarget >= 0)
            try { Thread.sleep(1L); } catch (Exception exception) {}
        fadeTarget = key;
    }

    /**
     * Stops every started player and zeroes the plays left on the rest, so nothing replays. Does
     * nothing during gameOver.
     */
    public static void updatePlayers() {
        if (gameOver)
            return;
        requestStopAndWait();
        for (int i = 0; i < 2; i++) {
            if (channelIds[i] >= 0)
                if (musicPlayers[i].getState() == 400) {
                    stopPlayer(i);
                } else {
                    channelStart[i] = 0;
                }
        }
        // The play thread stays in its 20 ms wait while stopRequested is true; clearing it lets
        // the thread resume.
        stopRequested = false;
    }

    /**
     * A key of 0 or more asks whether that sound is started. -3 asks whether a sound flagged
     * 0x8000 is started. Any other negative key asks whether any player is started. 400 is
     * Player.STARTED.
     */
    private static boolean isChannelActive(int key) {
        for (int i = 0; i < 2; i++) {
            if (musicPlayers[i] != null && musicPlayers[i].getState() == 400)
                if (key >= 0) {
                    if (key == channelIds[i])
                        return true;
                } else if (key == -1) {
                    return true;
                } else if (key != -3) {
                    return true;
                } else if ((channelIds[i] & 0x8000) != 0) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Each pass handles, in this order: a queued stop, a queued end-of-loop, a queued play, then
     * replays of finished players, then a wait in 20 ms steps. Stops run first so that a stop for
     * the sound queued to play cancels it.
     */
    public static void playLoop() {
        running = true;
        while (true) {
            int i;
            if (fadeTarget >= 0) {
                int value = fadeTarget;
                for (i = 0; i < 2; i++) {
                    if (channelIds[i] == value)
                        if (musicPlayers[i].getState() == 400) {
                            stopPlayer(i);
                        } else {
                            channelStart[i] = 0;
                        }
                }
                if (fadeTarget == pendingAction)
                    pendingAction = -1;
                fadeTarget = -1;
            }
            if (fadeLevel >= 0) {
                int value = fadeLevel;
                for (i = 0; i < 2; i++) {
                    if (channelIds[i] == value)
                        if (musicPlayers[i].getState() == 400) {
                            // Leaving one play left makes the current play the last one.
                            channelStart[i] = 1;
                        } else {
                            channelStart[i] = 0;
                        }
                }
                if (fadeLevel == pendingAction)
                    pendingAction = -1;
                fadeLevel = -1;
            }
            pending:
            if (pendingAction >= 0) {
                i = pendingAction;
                pendingAction = -1;
                int loops = pendingLoops;
                // During gameOver, a sound flagged 0x8000 is parked in eventMask together with its
                // loop count. Other sounds are dropped.
                if (gameOver) {
                    if ((i & 0x8000) != 0) {
                        eventMask = i;
                        pendingPos = loops;
                    }
                    break pending;
                }
                // The category is in bits 13 and 14; category 3 is never played.
                if ((i >> 13 & 0x3) >= 3)
                    break pending;
                countActivePlayers();
                boolean exclusive = ((i & 0x8000) != 0);
                // Sounds flagged 0x8000 need hasFocus; all others need fadeActive.
                if (exclusive && !hasFocus)
                    break pending;
                if (!exclusive && !fadeActive)
                    break pending;
                // Only one sound flagged 0x8000 holds a slot, so a new one releases the old one.
                if (exclusive && currentPlayerSlot >= 0) {
                    releasePlayer(currentPlayerSlot);
                    currentPlayerSlot = -1;
                    countActivePlayers();
                }
                int j;
                for (j = 0; j < 2 && channelIds[j] != i; j++);
                // A sound already loaded in a slot is rewound rather than created again.
                if (j != 2) {
                    try {
                        musicPlayers[j].setMediaTime(0L);
                    } catch (Throwable throwable) {}
                } else {
                    int k;
                    if (!canStartPlayer(k = i >> 13 & 0x3)) {
                        // When a 0x8000 sound holds a slot, isFlagSet decides whether one player
                        // of category k may run beside it. If not, the request is dropped.
                        if (currentPlayerSlot >= 0) {
                            int[] counts = new int[3];
                            counts[k] = counts[k] + 1;
                            counts[channelBoards[currentPlayerSlot]] = counts[channelBoards[currentPlayerSlot]] + 1;
                            if (!isFlagSet(counts[0], counts[1], counts[2])) {
                                break pending;
                            }
                        }
                        // The player to evict must be started and outside the 0x8000 slot. It is
                        // one of the same category if that category has players, otherwise any
                        // started one. A single eviction ends the loop.
                        while (!canStartPlayer(k)) {
                            int n;
                            // 找一个正在播放且可让出的播放器
                            for (n = 0; n < 2; n++) {
                                if (n != currentPlayerSlot) {
                                    if (activePlayerCounts[k] == 0) {
                                        if (channelBoards[n] >= 0 && musicPlayers[n].getState() == 400)
                                            break;
                                    } else if (channelBoards[n] == k && musicPlayers[n].getState() == 400) {
                                        break;
                                    }
                                }
                            }
                            if (n != 2) {
                                activePlayerCounts[channelBoards[n]] = (byte) (activePlayerCounts[channelBoards[n]] - 1);
                                releasePlayer(n);
                                break;
                            }
                            countActivePlayers();
                        }
                    }
                    int m = i;
                    busy = true;
                    waitWhileBusy();
                    int slot;
                    if (gameOver) {
                        busy = false;
                        slot = -1;
                    } else if ((m >> 13 & 0x3) < 3) {
                        int freeSlot = -1;
                        int idleSlot = -1;
                        int s;
                        // The first empty slot is preferred. Otherwise a stopped slot that does
                        // not hold the 0x8000 sound is reused, keeping its player if it already
                        // holds this sound.
                        for (s = 0; s < 2; s++) {
                            if (musicPlayers[s] == null) {
                                if (freeSlot < 0)
                                    freeSlot = s;
                            } else if (musicPlayers[s].getState() != 400 && s != currentPlayerSlot) {
                                idleSlot = s;
                                if (channelIds[s] == m)
                                    break;
                            }
                        }
                        if (s >= 2) {
                            if (freeSlot >= 0) {
                                s = freeSlot;
                            } else {
                                s = idleSlot;
                                releasePlayer(idleSlot);
                            }
                            channelIds[s] = m;
                            createPlayer(s);
                            // createPlayer reports failure by leaving a negative channel id, and
                            // the sound is then not played.
                            if (channelIds[s] < 0)
                                s = -1;
                        }
                        busy = false;
                        slot = s;
                    } else {
                        busy = false;
                        slot = 0;
                    }
                    if (slot >= 0) {
                        if (exclusive)
                            currentPlayerSlot = (byte) slot;
                        channelStart[slot] = loops;
                        startPlayer(slot);
                    }
                }
            }
            // channelStart is the number of plays left. Example: with 3, the sound plays, replays
            // at 2 and at 1, and stops at 0, giving three plays. A value of 0 never replays. A
            // negative value counts further down, so it keeps repeating.
            for (i = 0; i < 2; i++) {
                if (musicPlayers[i] != null && musicPlayers[i].getState() != 400)
                    if (channelStart[i] != 0 && --channelStart[i] != 0) {
                        try {
                            musicPlayers[i].setMediaTime(0L);
                        } catch (Throwable throwable) {}
                        startPlayer(i);
                    }
            }
            if (currentPlayerSlot >= 0 && musicPlayers[currentPlayerSlot] != null)
                musicPlayers[currentPlayerSlot].getState();
            // cursorVisible is true only while this thread is waiting.
            cursorVisible = true;
            do {
                try {
                    Thread.sleep(20L);
                } catch (Exception exception) {}
            } while (stopRequested);
            cursorVisible = false;
            if (!running)
                break;
        }
    }

    /**
     * Writes the low 32 bits of value big-endian at writePos and advances writePos by 4.
     */
    private static void writeBigEndianInt(long value) {
        imageBuffer[writePos++] = (byte)(int)(value >>> 24L);
        imageBuffer[writePos++] = (byte)(int)(value >>> 16L);
        imageBuffer[writePos++] = (byte)(int)(value >>> 8L);
        imageBuffer[writePos++] = (byte)(int)value;
    }

    private static Image buildImage(long level) {
        int width = rawData[0] & 0xFF;
        int height = rawData[1] & 0xFF;
        byte paletteId = rawData[2];
        if (paletteId == -1)
            paletteId = 0;
        System.arraycopy(headerTemplate, 0, imageBuffer, 0, headerTemplate.length);
        // Only the low byte of each 4-byte IHDR dimension is written, so the template must hold
        // zeros in the upper three bytes.
        imageBuffer[19] = (byte) width;
        imageBuffer[23] = (byte) height;
        // 29 is the 8-byte signature plus the IHDR length, type and 13 data bytes. The CRC covers
        // type and data: 17 bytes starting at offset 12.
        writePos = 29;
        writeBigEndianInt(crc32(imageBuffer, 12, 17));
        // 每个调色板的样式在 level 中占4位
        byte styleId = (byte) ((paletteId << 4 | (int) (level >> paletteId * 4 & 0xFL)) & 0xF);
        byte[] palette;
        // The paletteId << 4 part is masked away, so styleId is just the nibble of level at
        // position paletteId. A value of 15 keeps the stored palette; any other value picks a
        // style.
        if (styleId == 15) {
            extraLength = flagBytes[paletteId][0] & 0xFF;
            palette = flagBytes[paletteId];
        } else {
            byte[] styleData = mapLayers[paletteId][styleId];
            extraLength = flagBytes[paletteId][0] & 0xFF;
            int baseLength = flagBytes[paletteId].length - extraLength;
            int entryCount = styleData.length / 5;
            byte[] alphaEntries;
            if (extraLength == 0) {
                // With no stored pairs, two zero bytes are kept ahead of the style pairs, which
                // gives index 0 an alpha of 0.
                extraLength = 2;
                alphaEntries = new byte[2 + (entryCount << 1)];
            } else {
                alphaEntries = new byte[extraLength + (entryCount << 1)];
                System.arraycopy(flagBytes[paletteId], baseLength, alphaEntries, 0, extraLength);
            }
            // Style entries are 5 bytes: palette index, R, G, B, alpha. Each entry adds an (index,
            // alpha) pair and overwrites that index's RGB at index * 3 + 1, since byte 0 is the
            // count.
            for (int i = 0; i < entryCount; i++) {
                alphaEntries[extraLength++] = styleData[i * 5];
                alphaEntries[extraLength++] = styleData[i * 5 + 4];
            }
            byte[] merged = new byte[extraLength + baseLength];
            System.arraycopy(flagBytes[paletteId], 0, merged, 0, baseLength);
            System.arraycopy(alphaEntries, 0, merged, baseLength, extraLength);
            // Byte 0 must match the new pair byte count, because paletteSize below is derived from
            // it.
            merged[0] = (byte) extraLength;
            for (int i = 0; i < styleData.length; i += 5) {
                System.arraycopy(styleData, i + 1, merged, (styleData[i] & 0xFF) * 3 + 1, 3);
            }
            long crc = crc32(merged, 1, baseLength - 5);
            merged[baseLength - 4] = (byte)(int)(crc >>> 24L);
            merged[baseLength - 3] = (byte)(int)(crc >>> 16L);
            merged[baseLength - 2] = (byte)(int)(crc >>> 8L);
            merged[baseLength - 1] = (byte)(int)crc;
            palette = merged;
        }
        // PLTE 块
        int paletteSize = (palette.length - 5) - extraLength;
        // Palette layout: byte 0 counts the alpha-pair bytes kept at the end, then come the RGB
        // triples, then 4 CRC bytes, then the pairs. The 5 is the count byte plus the CRC.
        // Example: 48 RGB bytes and 4 pair bytes give length 57, paletteSize 57 - 5 - 4 = 48,
        // which is 16 colours.
        writeBigEndianInt(paletteSize);
        chunkStart = writePos;
        writeBigEndianInt(1347179589L);
        // This copies the RGB data and the 4 stored CRC bytes. writePos only moves past the RGB,
        // so the CRC computed next overwrites them.
        System.arraycopy(palette, 1, imageBuffer, writePos, paletteSize + 4);
        writePos += paletteSize;
        writeBigEndianInt(crc32(imageBuffer, chunkStart, writePos - chunkStart));
        byte[] alphaData = palette;
        int alphaStart = paletteSize + 5;
        // Only the stored palette can arrive here with no pairs. A single pair (index 0, alpha 0)
        // is used instead.
        if (extraLength == 0) {
            alphaData = new byte[2];
            alphaData[0] = 0;
            alphaData[1] = 0;
            alphaStart = 0;
            extraLength = 2;
        }
        // tRNS 块
        int colorCount = paletteSize / 3;
        writeBigEndianInt(colorCount);
        chunkStart = writePos;
        writeBigEndianInt(1951551059L);
        // Every palette entry defaults to opaque (255). Only the indices named in the alpha pairs
        // change.
        for (int i = 0; i < colorCount; i++) {
            imageBuffer[writePos + i] = -1;
        }
        for (int i = alphaStart; i < alphaStart + extraLength; i += 2) {
            int index = alphaData[i] & 0xFF;
            imageBuffer[writePos + index] = alphaData[i + 1];
        }
        // Palette index 0 is always fully transparent, even when an alpha pair gave it another
        // value.
        imageBuffer[writePos] = 0;
        writePos += colorCount;
        writeBigEndianInt(crc32(imageBuffer, chunkStart, writePos - chunkStart));
        // IDAT 块: 未压缩的 zlib 数据
        int dataLength = (width + 1) * height;
        // The 11 extra bytes are the 2-byte zlib header, the 5-byte block header and the 4-byte
        // Adler-32.
        writeBigEndianInt(dataLength + 11);
        chunkStart = writePos;
        writeBigEndianInt(1229209940L);
        imageBuffer[writePos++] = 120;
        imageBuffer[writePos++] = -38;
        imageBuffer[writePos++] = 1;
        imageBuffer[writePos++] = (byte) dataLength;
        imageBuffer[writePos++] = (byte) (dataLength >>> 8);
        imageBuffer[writePos] = (byte) ~imageBuffer[writePos - 2];
        writePos++;
        imageBuffer[writePos] = (byte) ~imageBuffer[writePos - 2];
        writePos++;
        int src = 4;
        for (int row = 0; row < height; row++) {
            imageBuffer[writePos++] = 0;
            System.arraycopy(rawData, src, imageBuffer, writePos, width);
            writePos += width;
            src += width;
        }
        // The 8 bytes after the pixel rows are copied from the resource unchanged. By the chunk
        // length above, they hold the Adler-32 of the rows and the chunk CRC, so the rows must be
        // copied exactly as stored.
        System.arraycopy(rawData, src, imageBuffer, writePos, 8);
        writePos += 8;
        System.arraycopy(pngFooter, 0, imageBuffer, writePos, pngFooter.length);
        writePos += pngFooter.length;
        return Image.createImage(imageBuffer, 0, writePos);
    }

    /**
     * The palette and style tables load once and are kept. Buffers are allocated only when null,
     * so callers set them to null to get a new size.
     */
    private static void loadPalettes(int size) {
        if (flagBytes == null)
            try {
                DataInputStream dataInputStream = openResource("Boards_Palettes.bin");
                int count = dataInputStream.read();
                flagBytes = new byte[count][];
                for (int j = 0; j < count; j++) {
                    short length = dataInputStream.readShort();
                    flagBytes[j] = new byte[length];
                    int k = 0;
                    int remaining = length;
                    while ((k = dataInputStream.read(flagBytes[j], k, remaining)) < remaining)
                        remaining -= k;
                }
                dataInputStream.close();
            } catch (Exception exception) {}
        if (mapLayers == null)
            try {
                DataInputStream dataInputStream2 = openResource("Boards_Styles_Datas.bin");
                int count = dataInputStream2.read();
                mapLayers = new byte[count][][];
                for (int j = 0; j < count; j++) {
                    int styleCount = dataInputStream2.read();
                    mapLayers[j] = new byte[styleCount][];
                    for (int k = 0; k < styleCount; k++) {
                        int entries = dataInputStream2.read();
                        int n = 0;
                        int remaining = entries * 5;
                        mapLayers[j][k] = new byte[remaining];
                        while ((n = dataInputStream2.read(mapLayers[j][k], n, remaining)) < remaining)
                            remaining -= n;
                    }
                }
                dataInputStream2.close();
            } catch (Exception exception) {}
        if (imageBuffer == null)
            imageBuffer = new byte[size + 861];
        if (rawData == null)
            rawData = new byte[size];
        initCrcTable();
    }

    /**
     * Each byte's high nibble picks a 4-bit slot and its low nibble is the style written there.
     * Untouched slots stay 15, meaning the stored palette. Example: {0x23} sets slot 2 to 3 and
     * leaves every other slot at 15. The high nibble is also ORed into the next slot, which
     * changes nothing while that slot is still 15. {-1} leaves the result at -1, because the shift
     * count -4 wraps to 60.
     */
    public static long packBytesToLong(byte[] data) {
        long result = -1L;
        for (int i = 0; i < data.length; i++) {
            int j = data[i] >> 4;
            result = result & ~(15L << j * 4) | (long) data[i] << j * 4;
        }
        return result;
    }

    /**
     * Index -1 produces level -1, so every palette keeps its stored colours.
     */
    public static Image loadSprite(short id) {
        return loadSpriteAtPhase(id, (byte)-1, (byte)0);
    }

    private static Image loadSpriteAt(short id, byte index) {
        return loadSpriteAtPhase(id, index, (byte)0);
    }

    public static Image loadSpriteAtPhase(short id, byte index, byte phase) {
        return loadSpriteFrame(id, packBytesToLong(new byte[] { index }));
    }

    /**
     * The high byte of id names the resource file, with 1 to 9 zero-padded to two digits. The low
     * byte picks an entry in an offset table of 4-byte positions that follows a 1-byte header.
     */
    public static Image loadSpriteFrame(short id, long level) {
        int i = id >>> 8 & 0xFF;
        int j = id & 0xFF;
        try {
            DataInputStream dataInputStream = openResource((i > 0 && i < 10) ? ("0" + i + "") : (i + ""));
            // k counts the bytes actually consumed, so skip(m - k) lands at the absolute offset m.
            int k = (int) dataInputStream.skip(1 + j * 4);
            int m = dataInputStream.readInt();
            k += 4;
            dataInputStream.skip(m - k);
            int length = dataInputStream.readShort();
            int n = 0;
            // The buffers are reallocated for every sprite, sized to this entry plus 1000. They
            // are cleared again after the build so they are not kept between loads.
            imageBuffer = null;
            rawData = null;
            loadPalettes(length + 1000);
            if (length > rawData.length) {
                imageBuffer = null;
                rawData = null;
                loadPalettes(length);
            }
            while ((n = dataInputStream.read(rawData, n, length)) < length)
                length -= n;
            dataInputStream.close();
        } catch (Exception exception) {}
        Image image = buildImage(level);
        imageBuffer = null;
        rawData = null;
        return image;
    }

    public static Image[] loadImages(byte style, Image[] source, short[] indices, short[][] data, long colorMask) {
        return loadImagesFiltered(style, source, indices, data, colorMask, false);
    }

    /**
     * Returns source unchanged when every index other than -1 already has an image. Entries are
     * read forward through one stream, so entry ids along indices must not decrease. Equal ids
     * next to each other share one Image; with dedupeByStyle, they share only when the style also
     * matches.
     */
    private static Image[] loadImagesFiltered(byte style, Image[] source, short[] indices, short[][] data, long colorMask, boolean dedupeByStyle) {
        if (source != null) {
            boolean complete = true;
            for (int i = 0; i < source.length; i++) {
                if (indices[i] != -1 && source[i] == null) {
                    complete = false;
                    break;
                }
            }
            if (complete)
                return source;
        }
        try {
            DataInputStream dataInputStream = openResource((style > 0 && style < 10) ? ("0" + style + "") :
                    (style + ""));
            dataInputStream.skip(1L);
            // The offset is absolute, and 5 bytes (the header byte and the int) have already been
            // read.
            dataInputStream.skip(dataInputStream.readInt() - 5);
            int entry = 0;
            short loadedEntry = -1;
            short loadedStyle = -1;
            if (source == null)
                source = new Image[data.length];
            Image image = null;
            for (int j = 0; j < indices.length; j++) {
                short index = indices[j];
                if (index == -1 || source[index] != null)
                    continue;
                short entryId = data[index][0];
                boolean same;
                if (dedupeByStyle) {
                    same = entryId == loadedEntry && data[index][2] == loadedStyle;
                } else {
                    same = entryId == loadedEntry;
                }
                if (same) {
                    source[index] = image;
                    continue;
                }
                if (entryId != loadedEntry) {
                    loadedEntry = entryId;
                    for (; entry != entryId; entry++)
                        dataInputStream.skip(dataInputStream.readUnsignedShort());
                    int length = dataInputStream.readUnsignedShort();
                    int n = 0;
                    imageBuffer = null;
                    rawData = null;
                    loadPalettes(length + 1000);
                    while ((n = dataInputStream.read(rawData, n, length)) < length)
                        length -= n;
                    entry++;
                }
                // With dedupeByStyle, colorMask is replaced for each image by the style in
                // data[index][2]. The raw data is reused when only the style changes.
                if (dedupeByStyle) {
                    byte[] styleBytes = new byte[1];
                    styleBytes[0] = (byte) data[index][2];
                    colorMask = packBytesToLong(styleBytes);
                    loadedStyle = data[index][2];
                }
                source[index] = buildImage(colorMask);
                image = source[index];
            }
            dataInputStream.close();
            imageBuffer = null;
            rawData = null;
        } catch (Exception exception) {}
        return source;
    }

    /**
     * Maps a direction bit mask to a code. 5 (1|4) and 6 (2|4) are combined directions; any other
     * mask gives 0.
     */
    private static int mapDirection(int flags) {
        switch (flags) {
            case 1: return 1;
            case 4: return 5;
            case 2: return 2;
            case 5: return 4;
            case 6: return 7;
            case 8: return 3;
            case 16: return 6;
            default:
                return 0;
        }
    }

    /**
     * frameIndex holds two shorts per cell, with cameraScale cells per row; the first short is the
     * bgLayer cell, or -1. The result is that cell's first entry, or -1 when the cell is absent or
     * empty.
     */
    public static int getEventAt(int col, int row) {
        int i = (cameraScale << 1) * row + col * 2;
        int cell = frameIndex[i];
        if (cell == -1)
            return -1;
        i = 0;
        short eventId = -1;
        if (i < bgLayer[cell].length)
            eventId = bgLayer[cell][i];
        return eventId;
    }

    /**
     * The shown position is offsetX2 - offsetX (and likewise for rows). This folds the accumulated
     * movement into offsetX2/offsetY and zeroes the deltas.
     */
    private static void applyOffset() {
        if (offsetX != 0 || cursorRow != 0) {
            offsetX2 -= offsetX;
            offsetY -= cursorRow;
            offsetX = 0;
            cursorRow = 0;
        }
    }

    /**
     * A new target zeroes the remaining time, so the next updateMove snaps straight to it. The
     * same target leaves the move untouched.
     */
    private static void setTarget(int col, int row, long now) {
        if (cursorCol != col || targetRow != row) {
            cursorCol = col;
            targetRow = row;
            lastInput = 0L;
            colCount = 0;
            fracY = 0;
        }
    }

    /**
     * lastInput is the ms left in the move when 0 or more. -1 means the move has snapped and waits
     * for applyOffset; -2 means idle at the target. now is the elapsed time in ms.
     */
    private static void updateMove(long now) {
        if (lastInput == -1L)
            if (cursorCol == offsetX2 && targetRow == offsetY) {
                lastInput = -2L;
                velocityX = 0;
                tickCounter = 0;
            } else {
                setTarget(cursorCol, targetRow, 0L);
            }
        if (lastInput >= 0L) {
            // When the time runs out, the offsets jump to the exact target.
            if ((lastInput -= now) <= 0L) {
                offsetX = offsetX2 - cursorCol;
                cursorRow = offsetY - targetRow;
                colCount = 0;
                fracY = 0;
                lastInput = -1L;
                return;
            }
            // Time accumulates until a whole step is due, and the time those steps used is then
            // subtracted. Example: velocityX 30 and 50 ms give 1 step; 1000 / 30 = 33 ms is used
            // and 17 ms carries over. At zero velocity no step is ever due, so the division is
            // never reached.
            colCount += (int) now;
            int i = velocityX * colCount / 1000;
            if (i != 0) {
                colCount -= i * 1000 / velocityX;
                offsetX += i;
                if (cursorCol == offsetX2) {
                    offsetX = 0;
                    velocityX = 0;
                }
                // A step that passes the target is clamped to it, and the velocity is zeroed.
                if (cursorCol < offsetX2 - offsetX && cursorCol > offsetX2) {
                    offsetX = offsetX2 - cursorCol;
                    velocityX = 0;
                }
                if (cursorCol > offsetX2 - offsetX && cursorCol < offsetX2) {
                    offsetX = offsetX2 - cursorCol;
                    velocityX = 0;
                }
            }
            fracY += (int) now;
            int k = tickCounter * fracY / 1000;
            if (k != 0) {
                fracY -= k * 1000 / tickCounter;
                cursorRow += k;
                if (targetRow == offsetY) {
                    cursorRow = 0;
                    tickCounter = 0;
                }
                if (targetRow < offsetY - cursorRow && targetRow > offsetY) {
                    cursorRow = offsetY - targetRow;
                    tickCounter = 0;
                }
                if (targetRow > offsetY - cursorRow && targetRow < offsetY) {
                    cursorRow = offsetY - targetRow;
                    tickCounter = 0;
                }
            }
        }
    }
}
