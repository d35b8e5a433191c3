import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * All level state lives in static fields, so only one level is loaded at a time and unloadLevel
 * must run before another load.
 */
public final class Game extends Canvas implements Runnable {
    private static long startTime;
    private static long lastFrameTime;
    private static boolean paused;
    private static int gameState;
    private static String[] textLines;
    private static boolean[] optionFlags;
    private static int frameCounter;
    private static Image splashImage;
    private static String[] menuItems;
    private static int menuIndex;
    private static int mapHeaderValue;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static short[][] tileFrames;
    private static Image[] tileImages;
    private static short[][] tileAnimations;
    private static short[][] tileFlags;
    private static short[] tileLayer;
    public static short mapHeight;
    public static short mapWidth;
    public static int cameraX;
    public static int cameraY;
    private static int offsetX;
    private static int offsetY;
    public static short[][] objectTable;
    private static int targetX;
    private static int targetY;
    private static int shakeTimer;
    private static Sprite[] effectSprites;
    private static short[] effectData;
    private static byte[] zoneFlags;
    private static Image backgroundImage;
    private static Image foregroundImage;
    private static int backgroundWidth;
    private static int backgroundHeight;
    private static Image parallaxImage;
    private static Image overlayImage;
    private static Image skyImage;
    private static Image cloudImage;
    private static Image hudImage;
    private static Image iconImage;
    private static Image frameImage;
    private static short parallaxOffset;
    private static Sprite ambientSprite;
    private static short cloudX;
    private static short cloudY;
    public static short[] savedValues;
    public static byte[] tilesetIndex;
    private static int loadProgress;
    private static int score;
    private static int currentLevel;
    private static short mapColumns;
    private static short mapRows;
    private static short areasAcross;
    private static short areasDown;
    private static short areaWidth;
    private static short areaHeight;
    private static int areaOriginX;
    private static int areaOriginY;
    private static Hero hero;
    public static byte weapon;
    private static byte checkpoint;
    private static short collectedCount;
    private static byte savedLives;
    private static byte savedWeapon;
    private static byte savedItem;
    private static int bonusPoints;
    private static Overlay overlay;
    private static short skippedObjectCount;
    public static boolean decorationsEnabled;
    private static short[] levelHeader;
    public static byte currentZone;
    private static boolean storeZoneFlags;
    private static byte[] inventoryItems;
    private static byte[] inventoryCounts;
    private static byte[] inventoryTypes;
    private static byte progressStage;
    private static MapZone zoneList;
    private static int bulletCount;
    private static short[] bulletData;
    private static int particleCount;
    private static short[] particleData;
    private static int iconCount;
    private static Image[] icons;
    private static int[] iconPositions;
    public static boolean[] markedCells;
    private static Sprite targetSprite;
    private static Sprite pointerSprite;
    private static Sprite cursorSprite;
    private static Sprite[] decorationSprites;
    private static int[] decorationPositions;
    private static byte[] decorationParams;
    private static short decorationCount;
    private static int[] decorationExtra;
    private static short decorationExtraCount;

    // Skips a block of entries: each is 4 bytes plus a byte count of shorts.
    private static void skipEntries(DataInputStream stream) {
        try {
            // Any read error ends the skip silently and leaves the stream wherever it stopped.
            int count = stream.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                stream.skipBytes(4);
                // Each entry's byte holds a count of shorts, so a count of 3 skips 6 more bytes
                // after the fixed 4.
                stream.skipBytes((short) stream.readByte() << 1);
            }
            return;
        } catch (IOException e) {
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Reads the part of the tile layer that lies inside the given area; format 0 stores bytes, else shorts.
    private static void readTileLayer(DataInputStream stream, int format, short startColumn, short startRow,
            short width, short height) {
        try {
            short columns = (short) stream.readUnsignedByte();
            short rows = (short) stream.readUnsignedByte();
            mapWidth = width;
            mapHeight = height;
            mapHeaderValue = 0;
            for (int i = 0; i < 3; i++) {
                // This is a 3-byte little-endian value, so the bytes 0x01, 0x02, 0x03 give
                // 0x030201.
                mapHeaderValue += (stream.readByte() & 0xff) << i * 8;
            }
            // Multiplication binds before the shift, so this is (mapHeight * mapWidth) * 2, or two
            // shorts per cell.
            tileLayer = new short[mapHeight * mapWidth << 1];
            // Tiles are stored column by column, each column holding all `rows` entries, so whole
            // columns left of the area are skipped first. Entries are 1 byte in format 0 and 2
            // bytes otherwise.
            stream.skipBytes(rows * startColumn * (format == 0 ? 1 : 2));
            for (int column = 0; column < mapWidth; column++) {
                stream.skipBytes(startRow * (format == 0 ? 1 : 2));
                for (int row = 0; row < mapHeight; row++) {
                    // The file lists each column from its first row, but the layer is filled
                    // bottom-up, so file row 0 lands in the last layer row. Each cell takes two
                    // shorts and only the even one is written. With mapWidth 10 and mapHeight 8,
                    // row 0 of column 3 goes to 20*7 + 6 = 146.
                    int index = (mapWidth << 1) * (mapHeight - row - 1) + column * 2;
                    int value;
                    if (format == 0) {
                        value = stream.readUnsignedByte();
                    } else {
                        value = stream.readUnsignedShort();
                    }
                    tileLayer[index] = (short) value;
                }
                // This skips the rest of the column below the area so the next column starts
                // aligned.
                stream.skipBytes((rows - startRow - height) * (format == 0 ? 1 : 2));
            }
            // The columns right of the area are skipped so the stream ends at the object block
            // that readObjects reads next.
            stream.skipBytes(rows * (columns - startColumn - width) * (format == 0 ? 1 : 2));
            return;
        } catch (IOException e) {
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Reads the map objects and creates those that lie inside the given area.
    private static void readObjects(DataInputStream stream, short startX, short startY, short width, short height) {
        try {
            int count = stream.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                short key = stream.readShort();
                short x = (short) stream.readUnsignedByte();
                short y = (short) stream.readUnsignedByte();
                short paramCount = (short) stream.readByte();
                // Both bounds are inclusive, so objects on the column startX + width and the row
                // startY + height are also taken.
                if (x >= startX && x <= startX + width && y >= startY && y <= startY + height) {
                    short[] params = new short[paramCount];
                    for (int j = 0; j < paramCount; j++) {
                        params[j] = stream.readShort();
                    }
                    // The high byte of the key is the object type and the low byte is the id
                    // within that type.
                    int type = key >> 8 & 0xff;
                    int id = key & 0xff;
                    switch (type) {
                        case 4:
                            {
                                short zoneId = params[5];
                                // Speeds are kept scaled by 1000, so a parameter of 2 becomes
                                // 2000.
                                int speedX = params[2] * 1000;
                                int speedY = params[3] * 1000;
                                short extra = params[4];
                                MapZone zone = new MapZone(zoneId, 3, (short) toPixelX(x), (short) toPixelY(y),
                                        (short) toPixelX(params[0]), (short) toPixelY(params[1]), speedX, speedY, extra);
                                // Zones are pushed onto the front of the list, so the list runs in
                                // reverse file order.
                                zone.next = zoneList;
                                zoneList = zone;
                                break;
                            }
                        case 5:
                            {
                                short zoneId = params[2];
                                MapZone zone = new MapZone(zoneId, 0, (short) toPixelX(x), (short) toPixelY(y),
                                        (short) toPixelX(params[0]), (short) toPixelY(params[1]), 0, 0, 0);
                                zone.next = zoneList;
                                zoneList = zone;
                                break;
                            }
                        case 6:
                            {
                                short zoneId = params[2];
                                // The kind comes from the type's definition, not from the placed
                                // object's own parameters.
                                short kind = getObjectParams(type, id)[0];
                                int zoneType = 1;
                                MapZone zone;
                                switch (kind) {
                                    // Kind 0 falls through into case 1 and builds the same zone
                                    // with type 2 instead of 1.
                                    case 0:
                                        zoneType = 2;
                                    case 1:
                                        {
                                            zone = new MapZone(zoneId, zoneType, (short) toPixelX(x), (short) toPixelY(y),
                                                    (short) toPixelX(params[0]), (short) toPixelY(params[1]), 0, 0, 0);
                                            zone.next = zoneList;
                                            break;
                                        }
                                    case 4:
                                        {
                                            zone = new MapZone(zoneId, 4, (short) toPixelX(x), (short) toPixelY(y),
                                                    (short) toPixelX(params[0]), (short) toPixelY(params[1]), 0, 0, 0);
                                            zone.next = zoneList;
                                            break;
                                        }
                                    case 5:
                                        {
                                            Entity entity;
                                            (entity = new Crawler()).init(type, id, 0, false);
                                            addEntity(entity, entity.place(type, id, x, y, params));
                                            // `continue` skips the `zoneList = zone` below, since
                                            // no zone was built for an entity.
                                            continue;
                                        }
                                    case 6:
                                        {
                                            Entity entity;
                                            (entity = new Flyer()).init(type, id, 0, false);
                                            addEntity(entity, entity.place(type, id, x, y, params));
                                            continue;
                                        }
                                    case 7:
                                        {
                                            Platform platform;
                                            (platform = new Platform()).init(type, id, 0, false);
                                            platform.mode = 1;
                                            addEntity(platform, platform.place(type, id, x, y, params));
                                            continue;
                                        }
                                    case 8:
                                        {
                                            Platform platform;
                                            (platform = new Platform()).init(type, id, 0, false);
                                            platform.mode = 2;
                                            addEntity(platform, platform.place(type, id, x, y, params));
                                            continue;
                                        }
                                    case 9:
                                        {
                                            zone = new MapZone(zoneId, 5, (short) toPixelX(x), (short) toPixelY(y),
                                                    (short) toPixelX(params[0]), (short) toPixelY(params[1]), 0, 0, 0);
                                            zone.next = zoneList;
                                            break;
                                        }
                                    case 10:
                                        {
                                            // Order the corners so the zone spans from left/top to right/bottom
                                            short left = x;
                                            short top = y;
                                            short right = params[0];
                                            short bottom = params[1];
                                            if (left > right) {
                                                right = x;
                                                left = params[0];
                                            }
                                            // After this, top holds the larger tile y and bottom
                                            // the smaller one, while left and right end up in
                                            // ascending order.
                                            if (top < bottom) {
                                                bottom = y;
                                                top = params[1];
                                            }
                                            zone = new MapZone(zoneId, 6, (short) toPixelX(left), (short) toPixelY(top),
                                                    (short) toPixelX(right), (short) toPixelY(bottom), 0, 0, 0);
                                            zone.next = zoneList;
                                            break;
                                        }
                                    default:
                                        // Unknown kinds create nothing and leave the zone list
                                        // unchanged.
                                        continue;
                                }
                                zoneList = zone;
                                break;
                            }
                        case 10:
                            break;
                        case 13:
                            {
                                if (markedCells == null) {
                                    // The grid is allocated lazily at the first object of this
                                    // type, using the area size then in effect.
                                    markedCells = new boolean[mapWidth * mapHeight];
                                }
                                short kind;
                                if ((kind = params[0]) == 7) {
                                    // The y is flipped with an extra offset of 2, so with
                                    // mapHeight 8 and y 0 the cell is in row 6.
                                    markedCells[x + mapWidth * (mapHeight - y - 2)] = true;
                                    break;
                                }
                                if (currentZone != -1 && (kind == 0 || kind == 8)) {
                                    // Kind 0 maps to flag 1 or 2 depending on params[1], and kind
                                    // 8 maps to flag 4.
                                    int flag = kind == 0 ? params[1] == 0 ? 1 : 2 : 4;
                                    // When flags are stored, the object is recorded and spawned.
                                    // Otherwise it spawns only if its flag was recorded earlier
                                    // for this zone, and is counted as skipped if not.
                                    if (storeZoneFlags) {
                                        zoneFlags[currentZone] |= flag;
                                    } else if ((zoneFlags[currentZone] & flag) == 0) {
                                        skippedObjectCount++;
                                        break;
                                    }
                                }
                                spawnObject(type, id, x, y, params);
                                break;
                            }
                        case 14:
                            if (decorationsEnabled) {
                                if (decorationSprites == null) {
                                    decorationSprites = null;
                                    // There are room for 500 decorations, with two position ints
                                    // and three parameter bytes each.
                                    decorationSprites = new Sprite[500];
                                    decorationPositions = null;
                                    decorationPositions = new int[1000];
                                    decorationParams = null;
                                    decorationParams = new byte[1500];
                                    decorationExtra = null;
                                    decorationExtra = new int[500];
                                    decorationExtraCount = 0;
                                    decorationCount = 0;
                                }
                                int spriteIndex = SpriteBank.groupOffsets[type] + id;
                                byte groupId = SpriteBank.spriteInfo[spriteIndex][0];
                                short[] objectParams = getObjectParams(type, id);
                                int animationIndex = SpriteBank.groupOffsets[type] + id;
                                short animation = 0;
                                if (SpriteBank.animationLists[animationIndex] != null) {
                                    // The decoration uses the last entry of its animation list, or
                                    // animation 0 when the list is null.
                                    animation = SpriteBank.animationLists[animationIndex][SpriteBank.animationLists[animationIndex].length - 1];
                                }
                                boolean reused = false;
                                boolean randomPhase = objectParams[1] != 0;
                                // Share an existing sprite with the same animation unless it starts at a random phase
                                for (short j = 0; !randomPhase && j < decorationCount; j++) {
                                    if (decorationSprites[j].groupId == groupId && decorationSprites[j].getAnimation() == animation) {
                                        decorationSprites[decorationCount] = decorationSprites[j];
                                        reused = true;
                                        break;
                                    }
                                }
                                if (!reused) {
                                    Sprite sprite = SpriteBank.createSprite(type, id, 0, -1L, -1);
                                    if (SpriteBank.animationLists != null && SpriteBank.animationLists[animationIndex] != null) {
                                        sprite.setAnimation(SpriteBank.animationLists[animationIndex][SpriteBank.animationLists[animationIndex].length - 1]);
                                    }
                                    if (sprite.getFrameCount() > 1) {
                                        sprite.play();
                                        if (randomPhase) {
                                            // The start time is a random tenth of the animation
                                            // length, so k = 4 starts 40% of the way through.
                                            sprite.setTime(randomRange(0, 10) * sprite.getDuration() / 10L);
                                        }
                                    } else {
                                        sprite.stop();
                                    }
                                    decorationSprites[decorationCount] = sprite;
                                }
                                decorationPositions[2 * decorationCount] = toPixelX(x);
                                // Decorations are drawn 12 pixels below the tile's pixel y.
                                decorationPositions[2 * decorationCount + 1] = toPixelY(y) + 12;
                                decorationParams[3 * decorationCount] = (byte) params[1];
                                decorationParams[3 * decorationCount + 1] = (byte) params[0];
                                decorationParams[3 * decorationCount + 2] = (byte) objectParams[1];
                                // The count is never negative before the increment, so this state
                                // bit is set by every decoration added.
                                if (++decorationCount > 0) {
                                    setStateBits(4096);
                                }
                            }
                            break;
                        default:
                            spawnObject(type, id, x, y, params);
                            break;
                    }
                } else {
                    // Objects outside the area still have their parameters skipped so the next
                    // object header is read from the right offset.
                    stream.skipBytes(paramCount << 1);
                }
            }
            return;
        } catch (IOException e) {
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static void loadLevel(int level, int unused) {
        currentLevel = level;
        int levelNumber = level;
        // For level 3 this opens "Maps_LvlDatas_nb_3".
        String levelName = "Maps_LvlDatas_nb_" + levelNumber + "";
        try {
            DataInputStream stream = openResource(levelName);
            byte format = stream.readByte();
            try {
                mapColumns = (short) stream.readUnsignedByte();
                mapRows = (short) stream.readUnsignedByte();
                // The first pass only needs the size and the header, so it skips the tile data and
                // the 3 bytes that readTileLayer reads as the header value.
                stream.skipBytes(mapColumns * mapRows * (format == 0 ? 1 : 2) + 3);
            } catch (IOException e) {
            } catch (Exception e) {
            }
            skipEntries(stream);
            // A count byte comes first, then that many shorts. Entries 0 to 4 are used below, so
            // the header needs at least five.
            short[] header = new short[stream.readUnsignedByte()];
            for (int i = 0; i < header.length; i++) {
                header[i] = stream.readShort();
            }
            levelHeader = header;
            areasAcross = levelHeader[3];
            areasDown = levelHeader[4];
            // Both area counts are clamped to at least 1 so the divisions below cannot divide by
            // zero.
            areasAcross = areasAcross < 1 ? (short) 1 : areasAcross;
            areasDown = areasDown < 1 ? (short) 1 : areasDown;
            // Integer division drops leftover columns, so 100 columns over 3 areas gives areas 33
            // columns wide.
            areaWidth = (short) (mapColumns / areasAcross);
            areaHeight = (short) (mapRows / areasDown);
            stream.close();
            // The first stream is closed before the object table and tileset load, so its buffers
            // can be collected first.
            System.gc();
            loadObjectTable();
            // Entries are stored back unchanged
            for (int i = 0; i < objectTable.length; i++) {
                objectTable[i][1] = objectTable[i][1];
                objectTable[i][2] = objectTable[i][2];
            }
            DataInputStream tilesetStream = openResource("Maps_Tileset_nb_" + levelNumber + "");
            // This brush file name has no level number, so all levels share it.
            DataInputStream brushStream = openResource("Maps_Brushes_Tileset_nb_");
            byte theme = (byte) levelHeader[1];
            byte variant = (byte) levelHeader[2];
            // There are two variants per theme. An entry of -1 means no tileset and is passed on
            // as a null array.
            byte tileset = tilesetIndex[variant + theme * 2];
            byte[] tilesets = new byte[1];
            if (tileset == -1) {
                tilesets = null;
            } else {
                tilesets[0] = tileset;
            }
            loadTileset(tilesetStream, brushStream, tilesets);
            tilesetStream.close();
            brushStream.close();
            System.gc();
        } catch (IOException e) {
            e.getMessage();
        } catch (Exception e) {
            e.getMessage();
        }
        loadBrushes("Maps_Brushes_Datas_nb_");
        byte levelKind = (byte) levelHeader[0];
        byte theme = (byte) levelHeader[1];
        byte variant = (byte) levelHeader[2];
        int environment = 0;
        switch (theme) {
            case 0:
                // Theme 0 gives environment 5 or 1 when levelKind is 1, and 0 or 1 otherwise,
                // depending on whether variant is 0.
                environment = levelKind == 1 ? variant == 0 ? 5 : 1 : variant == 0 ? 0 : 1;
                break;
            case 1:
                environment = levelKind == 1 ? 7 : 2;
                break;
            case 2:
                environment = levelKind == 1 ? 6 : 3;
                break;
            case 3:
                environment = variant == 0 ? 4 : 1;
                break;
            default:
                break;
        }
        setEnvironment((byte) environment);
        // The level starts in area 0
        short areaRow = (short) (0 / areasAcross);
        areaOriginX = (short) (0 % areasAcross) * areaWidth;
        areaOriginY = areaRow * areaHeight;
        short originX = (short) areaOriginX;
        short originY = (short) areaOriginY;
        short width = areaWidth;
        short height = areaHeight;
        String areaName = "Maps_LvlDatas_nb_" + currentLevel + "";
        try {
            // The first stream was closed, so the file is opened again and read from its start.
            // The tile layer must be read before the objects because the stream is sequential.
            DataInputStream stream = openResource(areaName);
            byte format = stream.readByte();
            readTileLayer(stream, format, originX, originY, width, height);
            readObjects(stream, originX, originY, width, height);
            stream.close();
            System.gc();
            Entity.setAreaSize(width, height);
        } catch (IOException e) {
        } catch (Exception e) {
        }
        prepareLevel();
        (targetSprite = Sprite.create(4)).setAnimation(0);
        targetSprite.stop();
        (cursorSprite = Sprite.create(4)).setAnimation(0);
        cursorSprite.stop();
        (pointerSprite = Sprite.create(4)).setAnimation(0);
        pointerSprite.stop();
    }

    private static void unloadLevel() {
        bulletCount = 0;
        bulletData = null;
        particleCount = 0;
        particleData = null;
        iconCount = 0;
        icons = null;
        iconPositions = null;
        overlay = null;
        releaseEffects();
        Entity.removeAll();
        Entity.clearCache();
        releaseItems();
        // Hero state is unloaded before the collection pass so its resources can be reclaimed.
        if (hero != null) {
            hero.unload();
            hero.resetState();
        }
        System.gc();
        releaseProjectiles();
        if (decorationSprites != null) {
            for (int i = 0; i < decorationSprites.length; i++) {
                if (decorationSprites[i] != null) {
                    // Slots can hold the same Sprite object when decorations share one, so a
                    // sprite released through an earlier slot is not released a second time here.
                    if (!decorationSprites[i].isReleased()) {
                        decorationSprites[i].release();
                    }
                    decorationSprites[i] = null;
                }
            }
        }
        decorationSprites = null;
        decorationPositions = null;
        decorationParams = null;
        decorationCount = 0;
        mapHeight = 0;
        mapWidth = 0;
        mapHeaderValue = 0;
        tileImages = null;
        tileFlags = null;
        tileAnimations = null;
        tileFrames = null;
        tileLayer = null;
        releaseBackground();
        releaseHud();
        parallaxImage = null;
        if (ambientSprite != null) {
            ambientSprite.release();
        }
        ambientSprite = null;
        backgroundImage = null;
        backgroundWidth = 0;
        backgroundHeight = 0;
        foregroundImage = null;
        overlayImage = null;
        hudImage = null;
        iconImage = null;
        frameImage = null;
        skyImage = null;
        cloudImage = null;
        cloudX = 0;
        cloudY = 0;
        parallaxOffset = 0;
        releaseSounds();
        // effectSprites itself must already be allocated here, since it is not checked for null.
        for (int i = 0; i < effectSprites.length; i++) {
            if (effectSprites[i] != null) {
                effectSprites[i].release();
                effectSprites[i] = null;
            }
        }
        effectData = null;
        System.gc();
    }

    public static byte getProgressStage() {
        return progressStage;
    }

    private static void resetProgress() {
        for (int i = 0; i < 3; i++) {
            // -1 marks an empty slot in each of the three inventory arrays.
            inventoryItems[i] = -1;
            inventoryCounts[i] = -1;
            inventoryTypes[i] = -1;
        }
        score = 0;
        progressStage = 0;
        collectedCount = 0;
        savedLives = 1;
        savedWeapon = 0;
        savedItem = 0;
        bonusPoints = 0;
        // The working values are taken from the saved ones just set, so a new game starts with 1
        // life, weapon 0 and item 0.
        weapon = savedWeapon;
        Hero.lives = savedLives;
        Hero.item = savedItem;
        checkpoint = 1;
    }
}
