/*
 * Gives the game's objects a shared base on SpriteObject's position and speed fields. Each frame,
 * update adds downward speed, then moves the sprite in a straight line or along a timed path. It
 * then sweeps the collision box over level tiles through resolveCollisions, and over nearby
 * sprites through two static linked lists kept sorted by edge. Finally it steers toward a target
 * or patrol point. Moves reported through onXChanged and onYChanged keep those lists ordered, bits
 * in flags and flags2 gate most stages, and clearSpriteList resets flags2 between frames. Images
 * are shared between sprites by index and counted, so loadImage and release go in pairs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite extends SpriteObject {
    /**
     * Links for the two sorted lists. The list headed by headX (collisionPass true) runs forward
     * through sortNextX and backward through sortNextY. The list headed by headY (collisionPass
     * false) runs forward through sortPrevX and backward through sortPrevY. The private accessors
     * below are where a pass is mapped to a field.
     */
    private Sprite sortNextX;
    private Sprite sortNextY;
    private Sprite sortPrevX;
    private Sprite sortPrevY;
    /**
     * Links of a separate plain list kept by linkAfter and unlinkSprite2; the sorted lists never
     * read them.
     */
    public Sprite linkPrev;
    public Sprite linkNext;
    /**
     * Position at the start of this frame's movement. Together with box it gives last frame's
     * collision box, which the sweeps join with the current one so a fast move is not stepped
     * over.
     */
    public short prevX;
    public short prevY;
    protected short frame = -1;
    /**
     * Speeds in the units moveLinear reads, pixels per 1000 ms; moveLeft, moveRight, moveUp and
     * moveDown copy them into velocity or energy.
     */
    protected short maxSpeedX = 30;
    protected short maxSpeedY = 30;
    /**
     * Point stepTowardTarget steers to while flag 1024 is set; update snaps to it once it has been
     * passed.
     */
    protected short targetX;
    protected short targetY;
    /**
     * Event id fired by updateFrame on arrival, -1 for none.
     */
    private short pathIndex = -1;
    /**
     * Bounce factor in thousandths, read by moveBy when flag 2048 is set.
     */
    protected short scale;
    protected byte animation = -1;
    /**
     * Per-animation state bit sets indexed by animation; setState copies the entry into stateBits.
     */
    protected long[] animFrames;
    protected byte facing = 0;
    /**
     * Two points, x0 y0 x1 y1, that updateFrame alternates between; patrolToggle 0 means the
     * current target is the first point.
     */
    protected short[] patrol;
    private byte patrolToggle;
    /**
     * Patrol stage read by updateFrame, which moves it between 1, 2, 3 and 4; at 4
     * stepTowardTarget stops steering.
     */
    public byte state;
    private byte kind;
    /**
     * Second box, filled from the animation for kind 3 sprites; the getAlt helpers and the second
     * sprite sweep read it.
     */
    protected short[] renderBounds;
    /**
     * Five shorts per area: x and y offsets from the position, width, height and a state code.
     * With flag 512 the first area is the hit box, and areas appended by addBoundsShape or
     * addRawBounds are trigger zones.
     */
    public short[] bounds;
    /**
     * First four values of the hit box as they stood at the end of the last update, paired with
     * prevX and prevY.
     */
    protected short[] box;
    /**
     * Selects the overlapsBounds test: 0 uses the hit box, 1 the shape rectangle, any other value
     * the position point. shape holds absolute left, top, right and bottom.
     */
    private byte shapeType = -1;
    private short[] shape;
    /**
     * Heads of the two sorted lists: headX for collisionPass true, headY for false.
     */
    protected static Sprite headX;
    private static Sprite headY;
    /**
     * A single bit; another sprite interacts with this one when that bit is set in its stateMask,
     * as canInteract tests.
     */
    private int layer = 4;
    /**
     * Path state shared by setOrbitFull and setVelocity. For an orbit, orbitRadius, orbitAngle and
     * orbitStep are radius, start angle and angle per ms with 8 fraction bits. For a straight run,
     * orbitStep and orbitAngle are instead x and y pixels per ms with 8 fraction bits. orbitTime
     * counts ms in the current mode.
     */
    protected short startX;
    protected short startY;
    private short orbitRadius;
    private int orbitStep;
    private int orbitAngle;
    private short travelTime;
    private short orbitTime;
    private byte orbitMode;
    private short holdTime;
    /**
     * Leftover ms of the downward acceleration in update, carried between frames.
     */
    private int orbitOffset;
    protected short defaultSpeed = 30;
    protected boolean active = true;
    /**
     * Set by a bounce in moveBy so the next update skips one step of downward acceleration.
     */
    private boolean skipMove = false;
    /**
     * Visible area in world pixels, compared with sprite edges by isOnScreen, isCenterOnScreen and
     * isOffScreen.
     */
    public static short viewLeft;
    public static short viewRight;
    public static short viewTop;
    public static short viewBottom;
    public static short originX;
    public static short originY;
    /**
     * Index into the shared image tables, -1 while no image is held.
     */
    protected byte imageIndex = -1;
    private static short[] imageKeys = {31233, 31234, 31234, 31232, 30976};
    static final int[] imageCodes = {Game.drawRegionOffsets[0], Game.drawRegionOffsets[0], Game.drawRegionOffsets[1], Game.drawRegionOffsets[0], Game.drawRegionOffsets[0]};
    /**
     * Shared images and their reference counts, one slot per image index.
     */
    protected static Image[] images = new Image[5];
    private static short[] imageRefs = new short[5];
    /**
     * Scratch values of the static tile helpers; each call overwrites them, so nothing carries
     * over between calls.
     */
    private static int tileLeft;
    private static int tileRight;
    private static int tileTop;
    private static int tileBottom;
    private static int tileType;
    private static int tileCol;
    private static int tileRow;
    /**
     * Bit flags tested throughout. For example, 512 switches the edge getters from the point to
     * the hit box, and 65536 freezes movement in update.
     */
    private int flags = 0;
    /**
     * State bits tested by hasState, replaced whenever setState changes the animation.
     */
    private long stateBits = 0L;
    /**
     * Layer bits this sprite collides with; bit 2 also turns on the tile sweep in update, and zero
     * skips all collision work.
     */
    protected int stateMask;
    /**
     * Per-frame flags. 1 marks the sprite as updated this frame, and 128 drops it from updates and
     * sweeps. updateFlags zeroes the set between frames unless 128 is set.
     */
    private short flags2;
    /**
     * Sprites already met during one sweep, shared with updateVisibleSprites; it holds at most 50
     * entries.
     */
    private static Sprite[] collided = new Sprite[50];
    /**
     * Animation change waiting for applyPending, -1 for none, with the options it applies.
     */
    protected static int pendingAnim = -1;
    protected static boolean pendingFlag1 = true;
    protected static boolean pendingFlag2 = false;
    protected static boolean pendingFlag3 = true;
    protected static boolean pendingFlag4 = false;
    /**
     * Axis the sorted lists are ordered on: 0 by x edges, 1 by y edges.
     */
    private static byte sortMode = 0;

    /**
     * Records the index, then loads or shares the image. With animated set, it switches to mode 2
     * and centres the hit box on the image. Example: a 32 by 48 image gives bounds -16, -24, 32,
     * 48 with state code -1, which no state matches.
     */
    protected final void loadImage(byte imageIndex, boolean animated) {
        this.imageIndex = imageIndex;
        // The first load picks the style of the level's theme and variant and sets the count to
        // 1. Later loads only add a reference, so every loadImage call needs a matching release.
        if (Sprite.images[imageIndex] == null) {
            byte r = (byte)Game.getConfigValue(1);
            byte compositionIndex = (byte)Game.getConfigValue(2);
            byte animFlag = Game.tilesetIndex[compositionIndex + (r * 2)];
            if (Sprite.imageKeys[imageIndex] == 31233) {
                animFlag = -1;
            }
            if (Sprite.imageKeys[imageIndex] == 31234 && r == 2) {
                animFlag = -1;
            }
            images[imageIndex] = Game.loadSpriteAtPhase(imageKeys[imageIndex], animFlag, (byte)imageCodes[imageIndex]);
            imageRefs[imageIndex] = 1;
        }
        else {
            imageRefs[imageIndex]++;
        }
        if (animated) {
            setMode((byte)2);
            if (bounds == null) {
                bounds = new short[5];
            }
            bounds[2] = (short)images[this.imageIndex].getWidth();
            bounds[3] = (short)images[this.imageIndex].getHeight();
            bounds[0] = (short)(-bounds[2] / 2);
            bounds[1] = (short)(-bounds[3] / 2);
            bounds[4] = -1;
            // For kind 2, updateBounds keeps these image bounds, since it fills bounds only when
            // they are missing, and creates box as their copy.
            updateBounds();
        }
    }

    public final void setScale(final short scale) {
        this.scale = scale;
    }

    public final void setFrames(long[] floatKeyframes) {
        animFrames = floatKeyframes;
    }

    public final void setFrame(int value) {
        frame = (short)value;
    }

    /**
     * Forward link in the list chosen by collisionPass; sortLinkY gives the backward one.
     */
    private Sprite sortLinkX(boolean collisionPass) {
        if (collisionPass) {
            return sortNextX;
        }
        return sortPrevX;
    }

    private void setSortLinkX(Sprite link, boolean collisionPass) {
        if (collisionPass) {
            sortNextX = link;
            return;
        }
        sortPrevX = link;
    }

    private void setSortLinkY(Sprite sprite, boolean collisionPass) {
        if (collisionPass) {
            sortNextY = sprite;
            return;
        }
        sortPrevY = sprite;
    }

    private Sprite sortLinkY(boolean collisionPass) {
        if (collisionPass) {
            return sortNextY;
        }
        return sortPrevY;
    }

    /**
     * Forward neighbour in the headX list; clearSpriteList and the update passes walk with it.
     */
    public final Sprite getNext() {
        return sortNextX;
    }

    /**
     * Backward neighbour in the headX list, because sortNextY is that list's back link.
     */
    public final Sprite getNextY() {
        return sortNextY;
    }

    /**
     * Sets shapeType, which picks the overlapsBounds test; kind is not changed.
     */
    public final void setKind(final byte pb) {
        shapeType = pb;
    }

    public final boolean hasPatrol() {
        return patrol != null;
    }

    /**
     * Flag 256 also makes updateMotion move this sprite.
     */
    public void setPatrol(short[] patrol) {
        this.patrol = patrol;
        addFlag(256);
    }

    /**
     * Returns the animation index last set by setState.
     */
    public final byte getState() {
        return animation;
    }

    /**
     * Edge getters: with flag 512 they give the current hit box, otherwise every edge is the
     * position point.
     */
    public final int getLeft() {
        if (hasFlag(512)) {
            return getHitLeft();
        }
        return posX;
    }

    public final int getRight() {
        if (hasFlag(512)) {
            return getHitRight();
        }
        return posX;
    }

    public final int getTop() {
        if (hasFlag(512)) {
            return getHitTop();
        }
        return posY;
    }

    public final int getBottom() {
        if (hasFlag(512)) {
            return getHitBottom();
        }
        return posY;
    }

    /**
     * Edges of last frame's box, prevX plus box, or prevX alone without flag 512.
     */
    public final int getLeftTile() {
        if (hasFlag(512)) {
            return getBoxLeft();
        }
        return prevX;
    }

    public final int getRightTile() {
        if (hasFlag(512)) {
            return getBoxRight();
        }
        return prevX;
    }

    public final int getBoxLeft() {
        return prevX + box[0];
    }

    public final int getBoxRight() {
        return prevX + box[0] + box[2];
    }

    public final int getBoxTop() {
        return prevY + box[1];
    }

    public final int getBoxBottom() {
        return prevY + box[1] + box[3];
    }

    public final int getHitLeft() {
        return posX + bounds[0];
    }

    /**
     * Hit-box centre. Example: posX 100 with bounds starting at -8 and 16 wide gives 92 + 8 = 100.
     */
    public final int getCenterX() {
        if (hasFlag(512)) {
            return getLeft() + (bounds[2] >> 1);
        }
        return posX;
    }

    public final int getCenterY() {
        if (hasFlag(512)) {
            return getTop() + (bounds[3] >> 1);
        }
        return posY;
    }

    public final int getHitRight() {
        return posX + bounds[0] + bounds[2];
    }

    public final int getHitTop() {
        return posY + bounds[1];
    }

    public final int getHitBottom() {
        return posY + bounds[1] + bounds[3];
    }

    public final int getBoundsWidth() {
        return bounds[2];
    }

    public final int getBoundsHeight() {
        return bounds[3];
    }

    /**
     * With flag 16384 (mode 3) these read renderBounds, otherwise the position. getAltLeft gives
     * its left edge, getAltTop its right edge, getAltWidth its top edge and getAltHeight its
     * bottom edge.
     */
    private int getAltLeft() {
        if (hasFlag(16384)) {
            return getAltLeftInner();
        }
        return posX;
    }

    private int getAltTop() {
        if (hasFlag(16384)) {
            return posX + renderBounds[0] + renderBounds[2];
        }
        return posX;
    }

    private int getAltWidth() {
        if (hasFlag(16384)) {
            return getAltTopInner();
        }
        return posY;
    }

    private int getAltHeight() {
        if (hasFlag(16384)) {
            return posY + renderBounds[1] + renderBounds[3];
        }
        return posY;
    }

    public final int getAltLeftInner() {
        return posX + renderBounds[0];
    }

    public final int getAltTopInner() {
        return posY + renderBounds[1];
    }

    public final int getAltWidthInner() {
        return renderBounds[2];
    }

    public final int getAltHeightInner() {
        return renderBounds[3];
    }

    /**
     * Copies all five values into the existing array or a new one; a null source leaves bounds as
     * they are.
     */
    public final void setBounds(final short[] source) {
        if (source != null) {
            if (bounds == null) {
                bounds = new short[5];
            }
            bounds[0] = source[0];
            bounds[1] = source[1];
            bounds[2] = source[2];
            bounds[3] = source[3];
            bounds[4] = source[4];
        }
    }

    /**
     * A change of animation replaces stateBits wholesale from animFrames, so bits added earlier
     * are lost, and the index must fit animFrames when it is set. onStateChange(true) is skipped
     * while flag 65536 is set.
     */
    public void setState(byte animation) {
        if (animation != this.animation) {
            this.animation = animation;
            if (animFrames != null) {
                stateBits = animFrames[this.animation];
            }
            if (lacksFlag(65536)) {
                onStateChange(true);
            }
        }
    }

    /**
     * Moves the sprite down by the third value of a shape under its hit box's bottom centre. The
     * tile from Game.getTileAt is used if its type is 4; otherwise the cell's tile is used if its
     * type is 6 or 7. Nothing changes when neither matches.
     */
    protected final void snapToGround() {
        final short tileId = Game.getTileAt(posX, getHitBottom());
        short[] s;
        if (tileId != -1 && (s = Game.levelData[tileId])[0] == 4) {
            posY += s[2];
            return;
        }
        final int tileId2 = Game.tileIndexAt(posX / 24, getHitBottom() / 24);
        if (tileId2 != -1) {
            final int kindOfTile = Game.levelData[tileId2][0];
            if (kindOfTile == 6 || kindOfTile == 7) {
                posY += Game.tileShape(tileId2)[2];
            }
        }
    }

    /**
     * -1 or the current facing is ignored; a real change calls onStateChange(false).
     */
    public final void setFacing(byte pb) {
        if (facing != pb && pb != -1) {
            facing = pb;
            onStateChange(false);
        }
    }

    public final void setLayer(final int layer) {
        this.layer = layer;
    }

    public final int getLayer() {
        return layer;
    }

    /**
     * Checks only the cell row holding the hit box's top edge, across the columns from its left to
     * its right edge, and returns true on tile types 1, 5, 8 or 9. Example: left 20, width 40 and
     * top 30 check columns 0 to 2 in row 1.
     */
    public final boolean overlapsSolid() {
        tileLeft = posX + bounds[0];
        tileTop = posY + bounds[1];
        tileRight = tileLeft + bounds[2];
        tileLeft /= 24;
        tileTop /= 24;
        tileRight /= 24;
        tileType = -1;
        for (tileCol = tileLeft; tileCol <= tileRight; tileCol++) {
            final int tileId = Game.tileIndexAt(tileCol, tileTop);
            if (tileId != -1) {
                tileType = Game.levelData[tileId][0];
            }
            if (tileType == 1) {
                return true;
            }
            if (tileType == 5) {
                return true;
            }
            if (tileType == 9) {
                return true;
            }
            if (tileType == 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * Solid-only tile test for box s placed at x, y.
     */
    public static boolean collidesAt(final short x, final short y, final short[] s) {
        return hitsTileShape(x, y, s, true);
    }

    /**
     * Columns run up to and including the one holding the right edge, but rows stop before the one
     * holding the bottom edge. So a box whose bottom lies exactly on a cell border does not reach
     * the cell below. Example: top 24 and height 24 check row 1 only. solidOnly accepts types 2, 3
     * and 1 with a zero tile flag; otherwise types 4 and 5 also count.
     */
    public static boolean hitsTileShape(final short x, final short y, final short[] s, boolean solidOnly) {
        tileLeft = x + s[0];
        tileTop = y + s[1];
        tileRight = tileLeft + s[2];
        tileBottom = tileTop + s[3];
        tileLeft /= 24;
        tileTop /= 24;
        tileRight /= 24;
        tileBottom /= 24;
        for (tileCol = tileLeft; tileCol <= tileRight; tileCol++) {
            for (tileRow = tileTop; tileRow < tileBottom; tileRow++) {
                tileType = Game.tileType(tileCol, tileRow);
                if (solidOnly) {
                    if ((tileType == 1 && Game.tileFlag(tileCol, tileRow) == 0) || tileType == 2 || tileType == 3) {
                        return true;
                    }
                }
                else if ((tileType == 1 && Game.tileFlag(tileCol, tileRow) == 0) || tileType == 2 || tileType == 3 || tileType == 5 || tileType == 4) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean overlapsTileShape() {
        return hitsTileShape(posX, posY, bounds, true);
    }

    /**
     * True only when every column under the box's bottom edge holds type 6, 7 or 4, either as the
     * tile's own type or as the first value of its tile shape. A column with neither and no shape
     * returns false at once. Example: left 10 and width 40 check columns 0 to 2.
     */
    public static boolean hasFloorAt(final short x, final short y, final short[] area) {
        tileRight = (tileLeft = x + area[0]) + area[2];
        tileBottom = y + area[1] + area[3];
        tileLeft /= 24;
        tileRight /= 24;
        tileBottom /= 24;
        for (tileCol = tileLeft; tileCol <= tileRight; tileCol++) {
            if ((tileType = Game.tileType(tileCol, tileBottom)) != 6 && tileType != 7 && tileType != 4) {
                final short[] s = Game.tileShape(Game.tileIndexAt(tileCol, tileBottom));
                if (s == null) {
                    return false;
                }
                if ((tileType = s[0]) != 6 && tileType != 7 && tileType != 4) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stores a tile position as pixels at 24 per tile; tile 3, 2 gives 72, 48.
     */
    public static void setOrigin(final int x_tile, final int y_tile) {
        originX = (short)(x_tile * 24);
        originY = (short)(y_tile * 24);
    }

    /**
     * Draws only while flag 4 is set.
     */
    public void paint(final Graphics graphics) {
        if (hasFlag(4)) {
            drawSelf(graphics);
        }
    }

    public final void addFlag(final int n) {
        flags |= n;
    }

    public final void clearFlag(final int n) {
        flags &= ~n;
    }

    public final boolean hasFlag(final int n) {
        return (flags & n) != 0x0;
    }

    public final boolean lacksFlag(final int n) {
        return !hasFlag(n);
    }

    public final void setFlags(final int flags) {
        this.flags = flags;
    }

    /**
     * velocity with elapsed drives x in moveLinear, and energy with lastTick drives y. Each pair
     * is cleared together, so no leftover ms carries into the next move.
     */
    public final void stop() {
        velocity = 0;
        energy = 0;
        elapsed = 0;
        lastTick = 0;
    }

    public final void stopHorizontal() {
        velocity = 0;
        elapsed = 0;
    }

    public final void stopVertical() {
        energy = 0;
        lastTick = 0;
    }

    /**
     * Mode 0 is a point sprite, 1 and 2 use a hit box (flag 512), and 3 adds renderBounds (flag
     * 16384); modes 0 to 2 clear 16384. Any other value leaves kind and flags unchanged.
     */
    public final void setMode(final byte pb) {
        switch (pb) {
            case 0: {
                kind = pb;
                clearFlag(512);
                break;
            }
            case 1:
            case 2: {
                kind = pb;
                addFlag(512);
                break;
            }
            case 3: {
                kind = pb;
                addFlag(512);
                addFlag(16384);
                return;
            }
            default:
                return;
        }
        clearFlag(16384);
    }

    public final byte getKind() {
        return kind;
    }

    public final void addStateBits(final long n) {
        stateBits |= n;
    }

    public final void clearStateBits(final long n) {
        stateBits &= ~n;
    }

    /**
     * A code of -1, which getStateCode returns unless overridden, never matches, even with every
     * bit set.
     */
    public final boolean hasStateBit(long n) {
        if (n == -1L) {
            return false;
        }
        n = (stateBits & n);
        return n != 0L;
    }

    public final boolean lacksStateBit(final long n) {
        return !hasStateBit(n);
    }

    public final void setStateBits(long stateBits) {
        this.stateBits = stateBits;
    }

    public final void clearStateBits() {
        stateBits = 0L;
    }

    /**
     * Short state ids go through getStateCode, which subclasses map to a bit.
     */
    public final void addStateBit(final short n) {
        addStateBits(getStateCode(n));
    }

    public final void removeStateBit(final short n) {
        clearStateBits(getStateCode(n));
    }

    public final boolean hasState(final short n) {
        return hasStateBit(getStateCode(n));
    }

    public final void addMask(final int n) {
        stateMask |= n;
    }

    public final void clearMask(final int n) {
        stateMask &= ~n;
    }

    public final boolean hasMask(final int n) {
        return (stateMask & n) != 0x0;
    }

    public final void setMask(final int stateMask) {
        this.stateMask = stateMask;
    }

    public final void resetMask() {
        stateMask = 0;
    }

    public final void addFlag2(final short n) {
        flags2 |= n;
    }

    public final void clearFlag2(final short n) {
        flags2 &= ~n;
    }

    public final boolean hasFlag2(final short n) {
        return (flags2 & n) != 0x0;
    }

    public final boolean lacksFlag2(final short n) {
        return !hasFlag2(n);
    }

    /**
     * Between-frame reset. Without flag2 128, every per-frame flag is zeroed, including the
     * updated mark 1. With 128 set, the flags stay, and onRemove runs once while 1024 is set.
     */
    public void updateFlags() {
        if (lacksFlag2((short)128)) {
            flags2 = 0;
            return;
        }
        if (hasFlag2((short)1024)) {
            onRemove();
            clearFlag2((short)1024);
        }
    }

    /**
     * The next link is saved first because updateFlags can call onRemove, which may release the
     * sprite and clear its links.
     */
    public static void clearSpriteList(final Sprite head) {
        Sprite sprite = head;
        while (sprite != null) {
            final Sprite next = sprite.sortNextX;
            sprite.updateFlags();
            sprite = next;
        }
    }

    /**
     * These compare last frame's box, prevX or prevY plus box, with a limit; without flag 512 the
     * previous point is used.
     */
    public final boolean checkYLimit(final int n) {
        return (hasFlag(512) ? prevY + box[1] + box[3] : prevY) <= n;
    }

    public final boolean compareYLimit(final int n) {
        return (hasFlag(512) ? prevY + box[1] : prevY) >= n;
    }

    public final boolean compareX(final int n) {
        return (hasFlag(512) ? prevX + box[0] : prevX) >= n;
    }

    public final boolean compareXLow(final int n) {
        return (hasFlag(512) ? prevX + box[0] + box[2] : prevX) <= n;
    }

    /**
     * Direction tests read the sign of velocity for x and of energy for y; energy above 0 moves
     * down.
     */
    public final boolean isMovingLeft() {
        return velocity < 0;
    }

    public final boolean isMovingRight() {
        return velocity > 0;
    }

    public final boolean isMovingDown() {
        return energy > 0;
    }

    private boolean isMovingUp() {
        return energy < 0;
    }

    public final boolean facingRight() {
        return facing == 1;
    }

    public final boolean facingLeft() {
        return facing == 0;
    }

    /**
     * With facing 0 this is true when this posX is less than the other's, otherwise when it is
     * greater.
     */
    public final boolean isFartherLeft(final Sprite sprite) {
        if (facing == 0) {
            return posX < sprite.posX;
        }
        return posX > sprite.posX;
    }

    /**
     * Turns around unless isFartherLeft holds. Example: facing 0 at posX 50 stays at 0 for a
     * sprite at 80 but flips to 1 for one at 20.
     */
    public final void flipFacing(final Sprite sprite) {
        if (sprite == null) {
            return;
        }
        if (isFartherLeft(sprite)) {
            return;
        }
        setFacing((byte)(1 - facing));
    }

    /**
     * False as soon as the box lies wholly past one side of the view; a box touching an edge still
     * counts as on screen. Kind 3 uses renderBounds through the getAlt helpers.
     */
    public final boolean isOnScreen() {
        if (kind != 3) {
            if (getLeft() > viewRight) {
                return false;
            }
            if (getRight() < viewLeft) {
                return false;
            }
            if (getTop() > viewBottom) {
                return false;
            }
            if (getBottom() < viewTop) {
                return false;
            }
        }
        else {
            if (getAltLeft() > viewRight) {
                return false;
            }
            if (getAltTop() < viewLeft) {
                return false;
            }
            if (getAltWidth() > viewBottom) {
                return false;
            }
            if (getAltHeight() < viewTop) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests only the box centre; left 90 with width 20 gives 100, which must lie from viewLeft to
     * viewRight and likewise on y.
     */
    public final boolean isCenterOnScreen() {
        if (kind != 3) {
            if (getLeft() + (bounds[2] >> 1) > viewRight) {
                return false;
            }
            if (getLeft() + (bounds[2] >> 1) < viewLeft) {
                return false;
            }
            if (getTop() + (bounds[3] >> 1) > viewBottom) {
                return false;
            }
            if (getTop() + (bounds[3] >> 1) < viewTop) {
                return false;
            }
        }
        else {
            if (getAltLeft() + (renderBounds[2] >> 1) > viewRight) {
                return false;
            }
            if (getAltLeft() + (renderBounds[2] >> 1) < viewLeft) {
                return false;
            }
            if (getAltWidth() + (renderBounds[3] >> 1) > viewBottom) {
                return false;
            }
            if (getAltWidth() + (renderBounds[3] >> 1) < viewTop) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the whole box lies inside the view, edges included; any side sticking out
     * returns false.
     */
    public final boolean isOffScreen() {
        if (kind != 3) {
            if (getRight() > viewRight) {
                return false;
            }
            if (getLeft() < viewLeft) {
                return false;
            }
            if (getBottom() > viewBottom) {
                return false;
            }
            if (getTop() < viewTop) {
                return false;
            }
        }
        else {
            if (getAltTop() > viewRight) {
                return false;
            }
            if (getAltLeft() < viewLeft) {
                return false;
            }
            if (getAltHeight() > viewBottom) {
                return false;
            }
            if (getAltWidth() < viewTop) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only layers 16 and 1 count, plus layer 128 when its state is 1, 2, 4 or 9; flag 65536
     * excludes any sprite. A layer-128 sprite must be a Bonus or the cast fails.
     */
    protected static boolean isVisibleType(final Sprite sprite) {
        if (sprite.hasFlag(65536)) {
            return false;
        }
        final int layer = sprite.layer;
        if (layer == 16) {
            return true;
        }
        if (layer == 1) {
            return true;
        }
        if (layer == 128) {
            final Bonus bonus = (Bonus)sprite;
            if (bonus.state == 2 || bonus.state == 4 || bonus.state == 1 || bonus.state == 9) {
                return true;
            }
        }
        return false;
    }

    /**
     * Publishes the hit kind and target through GameScreen statics, then fires event n unless it
     * is -1.
     */
    protected static void queueHit(final byte hitKind, final short n, final Sprite hitTarget) {
        GameScreen.multiplier = hitKind;
        GameScreen.targetSprite = hitTarget;
        if (n != -1) {
            Game.fireEvent(n);
        }
    }

    /**
     * Stores the group, sub and animation ids in the inherited fields. With attach set, it starts
     * that animation and registers this sprite as its listener. The duration is passed on whenever
     * an animation object exists.
     */
    public void loadGraphics(int groupId, int subId, int animId, final boolean attach) {
        subIndex = (byte)subId;
        group = (byte)groupId;
        animIndex = (byte)animId;
        if (attach) {
            startAnim(animId);
            sprite.setListener(this);
        }
        if (sprite != null) {
            sprite.setAnimation(getDuration());
        }
    }

    /**
     * Appends one empty five-short area to bounds, keeping the old ones, and returns the new
     * length; the new area starts at length minus 5.
     */
    protected final int growBounds() {
        final short[] previous = bounds;
        final int n = ((previous != null) ? previous.length : 0) + 5;
        bounds = new short[n];
        for (int i = 0; i < n - 5; ++i) {
            bounds[i] = previous[i];
        }
        return n;
    }

    /**
     * Turns two absolute corners into an area relative to the current position and appends it as a
     * trigger zone. Flag 524288 makes update run checkTriggers. Example: corners 100, 40 and 60,
     * 80 with the sprite at 50, 50 give offsets 10, -10 and size 40 by 40.
     */
    public final void addBoundsShape(final short[] array, final short animAngleZs) {
        final int growBounds = growBounds();
        addFlag(524288);
        bounds[growBounds - 5] = (short)(((array[0] < array[2]) ? array[0] : array[2]) - posX);
        bounds[growBounds - 4] = (short)(((array[1] < array[3]) ? array[1] : array[3]) - posY);
        bounds[growBounds - 3] = (short)Game.abs(array[2] - array[0]);
        bounds[growBounds - 2] = (short)Game.abs(array[3] - array[1]);
        bounds[growBounds - 1] = animAngleZs;
    }

    /**
     * Appends an area already given as offsets and size, with its state code.
     */
    public final void addRawBounds(final short[] array, final short edgeBit) {
        final int growBounds = growBounds();
        addFlag(524288);
        bounds[growBounds - 5] = array[0];
        bounds[growBounds - 4] = array[1];
        bounds[growBounds - 3] = array[2];
        bounds[growBounds - 2] = array[3];
        bounds[growBounds - 1] = edgeBit;
    }

    /**
     * Absolute rectangle that overlapsBounds tests once shapeType is 1; updateVisibleSprites fills
     * it with a sprite's whole reach.
     */
    public final void setShape(final short left, final short top, final short right, final short bottom) {
        if (shape == null) {
            shape = new short[4];
        }
        shape[0] = left;
        shape[1] = top;
        shape[2] = right;
        shape[3] = bottom;
        shapeType = 1;
    }

    /**
     * Steps one frame: accelerate down, move, sweep tiles and sprites, steer toward a target and
     * fire trigger zones. It then marks the sprite with flag2 1, so a second call in the same
     * frame returns at once. With flag 65536 the sprite only reports its moves and resyncs prevX
     * and prevY.
     */
    public void update(final long deltaMs) {
        if (hasFlag2((short)1)) {
            return;
        }
        if (hasFlag(65536)) {
            onXChanged(posX - prevX);
            onYChanged(posY - prevY);
            prevX = posX;
            prevY = posY;
        }
        else {
            // gravity, accumulated in 1/1024 steps
            if (!hasFlag(128) && !skipMove) {
                // Example: with no leftover and deltaMs 50, 300 * 50 >> 10 adds 14 to energy. That
                // uses 14 * 1024 / 300 = 47 ms, so 3 ms carry into the next frame.
                orbitOffset = (int)(orbitOffset + deltaMs);
                final int bgDelta = 300 * orbitOffset >> 10;
                orbitOffset -= (bgDelta << 10) / 300;
                energy += bgDelta;
                // Falling speed is capped at twice GameScreen.baseState. Only downward energy is
                // clamped; upward energy is not touched.
                final short cap = (short)(GameScreen.baseState << 1);
                if (energy >= cap) {
                    energy = cap;
                }
            }
            skipMove = false;
            // flags2 4, 8, 16 and 32 block up, down, left and right, zeroing any speed that points
            // the blocked way.
            if ((hasFlag2((short)8) && energy > 0) || (hasFlag2((short)4) && energy < 0)) {
                energy = 0;
            }
            if ((hasFlag2((short)32) && velocity > 0) || (hasFlag2((short)16) && velocity < 0)) {
                velocity = 0;
            }
            // Taken before any move this frame, so the sweeps below span the whole frame's
            // movement.
            prevX = posX;
            prevY = posY;
            updateMotion(deltaMs);
            updateChildren(deltaMs);
            collisions:
            if (stateMask != 0 && hasFlag(512)) {
                if (hasMask(2)) {
                    resolveCollisions();
                    if (hasFlag2((short)128)) {
                        break collisions;
                    }
                }
                // The four passes cover both lists in both directions: n 0 and 1 walk the headY
                // list forward and back, and n 2 and 3 the headX list. counter carries through, so
                // a sprite met in an earlier pass is not handled twice.
                int counter = 0;
                for (int n = 0; n < 4; ++n) {
                    counter = collectTiles((n & 2) == 2, (n & 1) == 1, counter, false);
                    if (hasFlag2((short)128)) {
                        break collisions;
                    }
                }
                // Kind 3 sprites run a second sweep with their render bounds and report through
                // Game.collideAndSlide.
                if (kind == 3) {
                    int counter2 = 0;
                    for (int n2 = 0; n2 < 4; ++n2) {
                        counter2 = collectTiles((n2 & 2) == 2, (n2 & 1) == 1, counter2, true);
                        if (hasFlag2((short)128)) {
                            break;
                        }
                    }
                }
            }
            if (!hasFlag2((short)128)) {
                // Flag 131072 calls onCollide on every frame the sprite is off the view.
                if (hasFlag(131072) && !isOnScreen()) {
                    onCollide();
                }
                // An axis counts as reached when it is not moving, or when it has passed or met
                // the target. Example: posX 100, velocity 30 and targetX 104 is not reached; after
                // moving to 106 it is, and posX snaps back to 104. y snaps only with flag 128, the
                // flag that also lets stepTowardTarget steer y.
                if (hasFlag(1024)) {
                    boolean reachedX = true;
                    if (isMovingLeft()) {
                        reachedX = targetX >= posX;
                    } else if (isMovingRight() && targetX > posX) {
                        reachedX = false;
                    }
                    boolean reachedY = true;
                    if (isMovingUp()) {
                        reachedY = targetY >= posY;
                    } else if (isMovingDown() && targetY > posY) {
                        reachedY = false;
                    }
                    int newX = posX;
                    int newY = posY;
                    if (reachedX && (isMovingLeft() || isMovingRight())) {
                        newX = targetX;
                    }
                    if (reachedY && hasFlag(128) && (isMovingUp() || isMovingDown())) {
                        newY = targetY;
                    }
                    if (reachedX || reachedY) {
                        setPosition2(newX, newY);
                    }
                    // With both axes reached, updateFrame picks the next patrol leg or ends the
                    // walk; otherwise the speeds are reissued.
                    if (reachedX && reachedY) {
                        updateFrame();
                    } else {
                        stepTowardTarget();
                    }
                }
                if (hasFlag(524288)) {
                    checkTriggers(deltaMs);
                }
            }
        }
        // Copies the hit box as it stands now, so next frame prevX plus box gives this frame's end
        // box.
        if (box != null) {
            box[0] = bounds[0];
            box[1] = bounds[1];
            box[2] = bounds[2];
            box[3] = bounds[3];
        }
        addFlag2((short)1);
    }

    /**
     * Advances the inherited animation, passing flag 262144 on to it.
     */
    protected void updateChildren(final long n) {
        if (sprite != null) {
            sprite.advance(n, hasFlag(262144));
        }
    }

    /**
     * Moves by whole pixels and keeps the unused ms per axis. Example: velocity 30 over 50 ms
     * moves 1 pixel and keeps 50 - 1000 / 30 = 17 ms. The next 50 ms give 67 ms, 2 pixels and 1 ms
     * left, about 30 pixels per second.
     */
    protected void moveLinear(final long ticks) {
        final short velocity = this.velocity;
        final short energy = this.energy;
        elapsed = (int)(elapsed + ticks);
        lastTick = (int)(lastTick + ticks);
        final int dx = velocity * elapsed / 1000;
        final int dy = energy * lastTick / 1000;
        // A zero speed drops the leftover and keeps the division from dividing by zero.
        if (velocity != 0) {
            elapsed -= (short)(dx * 1000 / velocity);
        }
        else {
            elapsed = 0;
        }

        if (energy != 0) {
            lastTick -= (short)(dy * 1000 / energy);
        }
        else {
            lastTick = 0;
        }
        posX += dx;
        posY += dy;
    }

    /**
     * Runs only with flag 256; flag 4096 picks path motion, otherwise speeds are integrated. The
     * moves are then reported so the sorted lists stay in order.
     */
    protected void updateMotion(final long n) {
        if (!hasFlag(256)) {
            return;
        }
        if (lacksFlag(4096)) {
            moveLinear(n);
        }
        else {
            moveAlongPath(n);
        }
        onXChanged(posX - prevX);
        onYChanged(posY - prevY);
    }

    /**
     * Pushes the sprite by dx, dy out of a surface whose normal is given in thousandths. Speed
     * pointing into the surface (dot below 0) is removed, or with flag 2048 reflected and scaled
     * by scale. Example: normal 0, -1000, energy 200 and scale 500 give dot -200000 and a normal
     * part of 200, so energy becomes -100. Only the pushed axis is updated: x when dx is nonzero,
     * else y.
     */
    public final void moveBy(final int dx, final int dy, final int normalX, final int normalY) {
        if (hasFlag(65536)) {
            return;
        }
        final int dot = velocity * normalX + energy * normalY;
        final int alongX = dot * normalX / 1000000;
        final int alongY = dot * normalY / 1000000;
        int newVelocity = 0;
        int newEnergy = 0;
        if (dot < 0) {
            if (hasFlag(2048)) {
                final int bounceX = alongX * scale / 1000;
                newEnergy = -(alongY * scale / 1000);
                newVelocity = -bounceX;
                skipMove = true;
            }
        }
        else {
            newEnergy = energy;
            newVelocity = velocity;
        }
        // Only a sprite already updated this frame (flag2 1) has its previous position moved up
        // here. That keeps the next resolveCollisions sweep from spanning the push as well.
        if (hasFlag2((short)1)) {
            prevX = posX;
            prevY = posY;
        }
        shiftX(dx);
        posY += dy;
        onYChanged(dy);
        if (dx != 0) {
            elapsed = 0;
            velocity = (short)newVelocity;
        }
        else if (dy != 0) {
            lastTick = 0;
            energy = (short)newEnergy;
        }
        // Flag2 2048 stops reentry. resolveCollisions can call collision code that calls moveBy again,
        // and without this guard that would recurse.
        if (hasMask(2) && hasFlag2((short)1) && lacksFlag2((short)2048)) {
            addFlag2((short)2048);
            resolveCollisions();
            clearFlag2((short)2048);
        }
    }

    /**
     * Moves x and reports it, so the sprite is reordered in the sorted lists.
     */
    public final void shiftX(final int n) {
        posX += n;
        onXChanged(n);
    }

    /**
     * Reorders this sprite in both lists when x changes while the lists are ordered on x;
     * onYChanged does the same for y.
     */
    public void onXChanged(final int n) {
        if (n != 0 && sortMode == 0) {
            updateSortPosition(this, n > 0);
        }
    }

    /**
     * Sets both coordinates and reports each change. prevX and prevY stay, so the sweeps still
     * cover the jump.
     */
    public final void setPosition2(final int x, final int y) {
        int delta = x - posX;
        posX = (short)x;
        onXChanged(delta);
        delta = y - posY;
        posY = (short)y;
        onYChanged(delta);
    }

    public void onYChanged(final int n) {
        if (n != 0 && sortMode == 1) {
            updateSortPosition(this, n > 0);
        }
    }

    public final void setPosition(final int x, final int y) {
        super.setPosition(x, y);
        prevX = posX;
        // prevX/prevY are also set, so a teleport is not swept by resolveCollisions as movement.
        prevY = posY;
    }

    /**
     * Runs on reaching the target. With a patrol, it swaps to the other point and steers again. At
     * the second point state 1 becomes 3 and 2 becomes 4; at the first point 3 becomes 4. State 4
     * clears flag 1024 and stops, so state 1 makes one round trip and halts at the first point.
     */
    public void updateFrame() {
        if (patrol != null) {
            if (patrolToggle == 0) {
                if (state == 3) {
                    state = 4;
                    clearFlag(1024);
                    stop();
                }
                patrolToggle = 1;
                targetX = patrol[2];
                targetY = patrol[3];
            }
            else {
                if (state == 1) {
                    state = 3;
                }
                if (state == 2) {
                    state = 4;
                    clearFlag(1024);
                    stop();
                }
                patrolToggle = 0;
                targetX = patrol[0];
                targetY = patrol[1];
            }
            stepTowardTarget();
            return;
        }
        // An event tied to the target is fired once on arrival, then the target is cleared.
        if (pathIndex != -1) {
            Game.fireEvent(pathIndex);
        }
        pathIndex = -1;
        resetState();
    }

    public void onPathEnd() {
    }

    /**
     * Skipped while the player's animation is 36 or its layer is 0. Each trigger zone whose state
     * code is set and which overlaps the player's hit box calls triggerState. With flag 512 the
     * first area is the hit box itself and is skipped.
     */
    public void checkTriggers(final long n) {
        if (Game.getPlayer().animation != 36 && ((Sprite)Game.getPlayer()).layer != 0) {
            if (bounds != null) {
                for (int length = bounds.length, i = hasFlag(512) ? 5 : 0; i < length; i += 5) {
                    if (hasState(bounds[i + 4]) && hitsArea(posX + bounds[i], posY + bounds[i + 1], bounds[i + 2], bounds[i + 3])) {
                        triggerState(bounds[i + 4]);
                    }
                }
            }
        }
    }

    /**
     * Rectangles are x, y, width and height, the form Game.clashBetweenRects takes.
     */
    protected boolean hitsArea(final int x, final int y, final int width, final int height) {
        final Sprite hero = Game.getPlayer();
        final int left = hero.getHitLeft();
        final int top = hero.getHitTop();
        final int heroWidth = hero.bounds[2];
        final int heroHeight = hero.bounds[3];
        return Game.clashBetweenRects(left, top, heroWidth, heroHeight, x, y, width, height);
    }

    /**
     * Clears speeds, leftovers, target and path event, and leaves target following by clearing
     * flag 1024.
     */
    public void resetState() {
        energy = 0;
        velocity = 0;
        elapsed = 0;
        lastTick = 0;
        targetY = 0;
        targetX = 0;
        pathIndex = -1;
        clearFlag(1024);
    }

    /**
     * State 4 freezes steering. x always steers at maxSpeedX, but y steers only with flag 128, so
     * other sprites keep their vertical speed.
     */
    public final void stepTowardTarget() {
        if (state == 4) {
            return;
        }

        if (targetX < posX) {
            moveLeft();
        }
        else if (targetX > posX) {
            moveRight();
        }
        else {
            stopHorizontal();
        }

        if (hasFlag(128)) {
            if (targetY < posY) {
                moveUp();
            }
            else if (targetY > posY) {
                moveDown();
            }
            else {
                stopVertical();
            }
        }
    }

    /**
     * Re-aims at the patrol point that patrolToggle selects without switching points.
     */
    public final void snapToPath() {
        if (patrol != null) {
            if (patrolToggle == 0) {
                setTarget(patrol[0], patrol[1]);
            }
            else {
                setTarget(patrol[2], patrol[3]);
            }
        }
    }

    public void setTarget(final int x, final int y) {
        walkTo(x, y, -1);
    }

    /**
     * pathIndex is the event updateFrame fires on arrival; -1 fires none.
     */
    public void walkTo(final int targetX, final int targetY, final int pathIndex) {
        this.pathIndex = (short)pathIndex;
        this.targetX = (short)targetX;
        this.targetY = (short)targetY;
        addFlag(1024);
        stepTowardTarget();
    }

    /**
     * Direction 1 moves left, any other value right.
     */
    public final void stepDirection(final byte direction) {
        if (direction == 1) {
            moveLeft();
        }
        else {
            moveRight();
        }
    }

    /**
     * Flags 32, 64, 8 and 16 block left, right, up and down; a blocked call leaves the speed
     * unchanged.
     */
    public final void moveLeft() {
        if (lacksFlag(32)) {
            velocity = (short)(-maxSpeedX);
        }
    }

    public final void moveRight() {
        if (lacksFlag(64)) {
            velocity = maxSpeedX;
        }
    }

    public final void moveUp() {
        if (lacksFlag(8)) {
            energy = (short)(-maxSpeedY);
        }
    }

    public final void moveDown() {
        if (lacksFlag(16)) {
            energy = maxSpeedY;
        }
    }

    public final void setOrbit(final int startX, final int startY, final int endX, final int endY, final int angularSpeed, final int travelTime, final int holdTime) {
        setOrbitFull(startX, startY, endX, endY, angularSpeed, travelTime, holdTime, false);
    }

    /**
     * Sets up circular motion around startX, startY. The radius and start angle come from the
     * vector to endX, endY, and the angle advances by angularSpeed over travelTime ms, with
     * holdTime pauses between runs. travelTime must not be zero. oneWay uses mode -1, which
     * repeats the forward run with no pauses.
     */
    public final void setOrbitFull(final int startX, final int startY, final int endX, final int endY, final int angularSpeed, final int travelTime, final int holdTime, final boolean oneWay) {
        this.holdTime = (short)holdTime;
        this.startX = (short)startX;
        this.startY = (short)startY;
        this.travelTime = (short)travelTime;
        final int dx = endX - startX;
        final int dy = endY - startY;
        orbitRadius = (short)Game.scaleValue(dx * dx + dy * dy);
        orbitAngle = Game.atan2Degrees(dx, dy);
        orbitStep = (Game.toFixedAngle(angularSpeed) << 8) / this.travelTime;
        orbitTime = 0;
        orbitMode = (byte)(oneWay ? -1 : 0);
        addFlag(4096);
        addFlag(256);
    }

    /**
     * Sets up a straight back-and-forth run over travelTime ms with holdTime pauses; steps are
     * pixels per ms with 8 fraction bits. Example: 120 pixels over 1000 ms give a step of 30720 /
     * 1000 = 30, so the far end lands at 30 * 1000 >> 8 = 117. The straight formula runs only
     * while orbitRadius is zero.
     */
    public final void setVelocity(final int startX, final int startY, final int endX, final int endY, final int travelTime, final int holdTime) {
        this.holdTime = (short)holdTime;
        this.startX = (short)startX;
        this.startY = (short)startY;
        this.travelTime = (short)travelTime;
        orbitStep = ((endX - startX) << 8) / this.travelTime;
        orbitAngle = ((endY - startY) << 8) / this.travelTime;
        orbitTime = 0;
        orbitMode = 0;
        addFlag(4096);
        addFlag(256);
    }

    /**
     * Positions are set absolutely from the start point and the progress, so speed added to energy
     * earlier in update does not move a path sprite. Velocity and energy are then rebuilt from the
     * pixel change in pixels per 1000 ms, the units moveLinear uses.
     */
    public void moveAlongPath(final long n) {
        if (n == 0L) {
            return;
        }
        orbitTime = (short)(orbitTime + n);
        // modes 0 and 2 hold in place, 1 runs forward, 3 runs back
        final short period;
        if (orbitMode != 0 && orbitMode != 2) {
            period = travelTime;
        }
        else {
            period = holdTime;
        }
        boolean wrapped = false;
        // Mode -1 never changes, so each wrap restarts its forward run from a progress near 0.
        if (orbitTime > period) {
            orbitTime -= period;
            // Mode -1 (one-way) never advances, and 0..3 cycle back to 0 after 3.
            if (orbitMode >= 0) {
                orbitMode = (byte)(orbitMode > 2 ? 0 : orbitMode + 1);
            }
            wrapped = true;
        }
        // Progress runs 0..travelTime forward in mode 1, is held at travelTime in mode 2 and runs
        // back in mode 3. Mode 0 sits at the start, and the one-way mode -1 runs forward as mode 1.
        final int progress = (orbitMode == 0) ? 0 : ((Game.abs(orbitMode) == 1) ? orbitTime : ((orbitMode == 2) ? travelTime : (travelTime - orbitTime)));
        if (orbitRadius == 0) {
            posX = (short)(startX + (orbitStep * progress >> 8));
            posY = (short)(startY + (orbitAngle * progress >> 8));
        }
        else {
            // The angle advances from orbitAngle by the step times progress. The offsets are the
            // radius times sine and cosine, converted back through Game.fromFixed and added to the
            // centre.
            final int angle = orbitAngle + (orbitStep * progress >> 8);
            posX = (short)(Game.fromFixed(orbitRadius * Game.sinOf(angle)) + startX);
            posY = (short)(Game.fromFixed(orbitRadius * Game.cosOf(angle)) + startY);
        }
        energy = 0;
        velocity = 0;
        // Fires once per cycle, as an orbit enters its far pause (mode 2).
        if (wrapped && orbitRadius != 0 && orbitMode == 2) {
            onPathEnd();
        }
        if (hasFlag(4096)) {
            // n is never 0 here because of the early return at the top.
            velocity = (short)((posX - prevX) * 1000 / n);
            energy = (short)((posY - prevY) * 1000 / n);
        }
    }

    /**
     * Packs the rectangle the hit box can reach into four 16-bit fields. Path motion gives the
     * straight run or the orbit's square, target following gives the rectangle between the patrol
     * points, and otherwise 0 is returned. Example: radius 48 around 100, 200 with bounds -8, -16,
     * 16, 32 gives left 44, top 136, width 112, height 128.
     */
    public final long packBounds() {
        short left;
        short top;
        short width;
        short height;
        if (hasFlag(4096)) {
            if (orbitRadius == 0) {
                left = startX;
                top = startY;
                width = (short)(orbitStep * travelTime >> 8);
                height = (short)(orbitAngle * travelTime >> 8);
            }
            else {
                left = (short)(startX - Game.abs(orbitRadius));
                top = (short)(startY - Game.abs(orbitRadius));
                width = height = (short)(Game.abs(orbitRadius) << 1);
            }
        }
        else {
            if (!hasFlag(1024)) {
                return 0x0L;
            }
            left = patrol[0];
            top = patrol[1];
            width = (short)(patrol[2] - patrol[0]);
            height = (short)(patrol[3] - patrol[1]);
        }
        // A run toward smaller x or y gives a negative size, so the rectangle is flipped to make
        // width and height positive.
        if (width < 0) {
            left += width;
            width = (short)(-width);
        }
        if (height < 0) {
            top += height;
            height = (short)(-height);
        }
        // four 16-bit fields: left, top, width, height
        return (long)(short)(left + bounds[0]) << 48 & ~0xFFFFFFFFFFFFL
                | (long)(short)(top + bounds[1]) << 32 & 0xFFFF00000000L
                | (long)(short)(width + bounds[2]) << 16 & 0xFFFF0000L
                | (short)(height + bounds[3]) & 0xFFFFL;
    }

    public void resolveCollisions() {
        /* Scan the tile columns and rows covered by this sprite's collision box and run tile reactions. */
        /* 扫描当前精灵碰撞盒覆盖的瓦片列行，并触发对应瓦片反应。 */
        final short x = posX;
        final short y = posY;
        // The scanned cells are the union of the current and previous boxes, with end indexes
        // exclusive and clamped to the map. Example: bounds -8, -16, 16, 32 moving from x 30 to 40
        // at y 50 scans columns 0 to 2 and rows 1 to 2.
        final int left = x + bounds[0];
        final int top = y + bounds[1];
        final int right = x + bounds[0] + bounds[2];
        final int bottom = y + bounds[1] + bounds[3];
        final int prevLeft = prevX + bounds[0];
        final int prevTop = prevY + bounds[1];
        final int prevRight = prevX + bounds[0] + bounds[2];
        final int prevBottom = prevY + bounds[1] + bounds[3];
        int startCol = left / 24;
        int startRow = top / 24;
        int endCol = right / 24 + 1;
        int endRow = bottom / 24 + 1;
        final int prevStartCol = prevLeft / 24;
        final int prevStartRow = prevTop / 24;
        final int prevEndCol = prevRight / 24 + 1;
        final int prevEndRow = prevBottom / 24 + 1;
        if (prevStartCol < startCol) {
            startCol = prevStartCol;
        }
        if (endCol < prevEndCol) {
            endCol = prevEndCol;
        }
        if (prevStartRow < startRow) {
            startRow = prevStartRow;
        }
        if (endRow < prevEndRow) {
            endRow = prevEndRow;
        }
        if (startCol < 0) {
            startCol = 0;
        }
        if (endCol >= Game.mapWidth) {
            endCol = Game.mapWidth;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endRow >= Game.mapHeight) {
            endRow = Game.mapHeight;
        }
        // scan in the direction of movement
        final boolean forwardX = velocity > 0 || (velocity == 0 && posX >= prevX);
        final boolean forwardY = energy > 0 || (energy == 0 && posY >= prevY);
        for (int i = startCol; i < endCol; ++i) {
            final int x_tile = forwardX ? i : (endCol - i + startCol - 1);
            for (int j = startRow; j < endRow; ++j) {
                final int y_tile = forwardY ? j : (endRow - j + startRow - 1);
                // Each cell is checked twice, against its level data entry and against its tile
                // shape; a handler setting flag2 128 stops the scan.
                final short tileDef = Game.tileIndexAt(x_tile, y_tile);
                if (tileDef != -1) {
                    checkShape(Game.levelData[tileDef], x_tile, y_tile);
                }
                if (hasFlag2((short)128)) {
                    return;
                }
                final short[] tileShape = Game.tileShape(Game.tileIndexAt(x_tile, y_tile));
                if (tileShape != null) {
                    checkShape(tileShape, x_tile, y_tile);
                }
                if (hasFlag2((short)128)) {
                    return;
                }
            }
        }
    }

    /**
     * Walks the sorted list from this sprite in one direction and hands each overlapping sprite to
     * Game.collideActors, or to Game.collideAndSlide in the render-bounds pass. The walk ends at
     * the first sprite whose facing edge is out of reach. Sprites already in collided below count
     * are skipped, and the new count is returned for the next pass.
     */
    private int collectTiles(final boolean collisionPass, final boolean backward, final int count, final boolean useRenderBounds) {
        int n = count;
        Sprite other = getSortNeighbor(this, backward, collisionPass);
        while (other != null) {
            // forward true compares this sprite's far edge with the other's near edge; false
            // compares the reverse pair.
            final boolean forward = backward ? !collisionPass : collisionPass;
            int mine;
            // The render-bounds pass uses renderBounds edges and is not widened by last frame's
            // box.
            if (useRenderBounds) {
                mine = -1;
                if (sortMode == 0) {
                    mine = !forward ? getAltLeft() : getAltTop();
                } else if (sortMode == 1) {
                    mine = forward ? getAltWidth() : getAltHeight();
                }
            } else {
                mine = getSortValue(this, forward);
            }
            int theirs = getSortValue(other, !forward);
            if (!useRenderBounds) {
                final int mineBound = getSortBound(this, forward);
                final int theirBound = getSortBound(other, !forward);
                // Both edges are widened by last frame's box. Example for a forward walk on x:
                // this right edge 40, last frame 50, becomes 50; the other's left 45, last frame
                // 60, stays 45. Since 50 >= 45, the pair is handled.
                if ((forward && mineBound > mine) || (!forward && mineBound < mine)) {
                    mine = mineBound;
                }
                if ((forward && theirBound < theirs) || (!forward && theirBound > theirs)) {
                    theirs = theirBound;
                }
            }
            if (!(forward ? mine >= theirs : mine <= theirs)) {
                break;
            }
            Sprite next = getSortNeighbor(other, backward, collisionPass);
            // Stepped over so this sprite is never handled as its own neighbour.
            if (next == this) {
                next = getSortNeighbor(next, backward, collisionPass);
            }
            // The other must not carry flag2 128, must have a hit box and must be on a layer in
            // this sprite's mask.
            if (other.lacksFlag2((short)128) && other.hasFlag(512) && canInteract(other)) {
                boolean seen = false;
                for (int i = 0; i < n; ++i) {
                    if (collided[i] == other) {
                        seen = true;
                        break;
                    }
                }
                if (!seen) {
                    if (!useRenderBounds) {
                        if (canInteract(other)) {
                            Game.collideActors(this, other);
                        }
                    }
                    else if (canInteract(other)) {
                        Game.collideAndSlide(this, other);
                    }
                    if (hasFlag2((short)128)) {
                        return n;
                    }
                    collided[n++] = other;
                }
            }
            other = next;
        }
        return n;
    }

    /**
     * True when the other sprite's layer bit is in this sprite's stateMask.
     */
    protected final boolean canInteract(final Sprite sprite) {
        return hasMask(sprite.layer);
    }

    /**
     * Restarts through startLoop; sweepUp instead starts the animation looped with
     * setReversed(true).
     */
    public final void resetFrame() {
        applyFlags(true, false, true);
    }

    public final void sweepUp() {
        applyFlags(false, true, true);
    }

    public static void resetGameFlags(final int id, final boolean flag1, final boolean flag2, final boolean flag3, final boolean flag4) {
        pendingAnim = -1;
        pendingFlag1 = flag1;
        pendingFlag2 = flag2;
        pendingFlag3 = true;
        pendingFlag4 = false;
    }

    public static void setPending(final int pendingId, final boolean pendingFlag1, final boolean pendingFlag2) {
        Sprite.pendingAnim = pendingId;
        Sprite.pendingFlag1 = pendingFlag1;
        Sprite.pendingFlag2 = pendingFlag2;
    }

    public static void setPendingId(final int pendingId) {
        Sprite.pendingAnim = pendingId;
    }

    /**
     * Picks rightId when facing is 1, else leftId.
     */
    public final void setAnimPair(final int rightId, final int leftId) {
        pendingAnim = facingRight() ? rightId : leftId;
    }

    public final void setPendingTargetFlag(final int rightId, final int leftId, final boolean flag1, final boolean unused) {
        pendingAnim = facingRight() ? rightId : leftId;
        pendingFlag2 = true;
        pendingFlag1 = flag1;
    }

    public void resumeAnimation() {
        sprite.resume();
    }

    public void pauseAnimation() {
        sprite.pause();
    }

    /**
     * Applies the recorded change when there is one and an animation object exists; the pending
     * statics are left as they are.
     */
    public void applyPending() {
        if (pendingAnim != -1 && sprite != null) {
            setAnimation(pendingAnim);
            applyFlags(pendingFlag1, pendingFlag2, pendingFlag3);
            if (pendingFlag4) {
                resumeAnimation();
            }
        }
    }

    /**
     * rewind restarts through startLoop; otherwise it calls start(loop) and setReversed(playing).
     * frameChanged is cleared and bounds refreshed for the new frame.
     */
    public void applyFlags(final boolean rewind, final boolean loop, final boolean playing) {
        if (rewind) {
            sprite.startLoop();
        } else {
            sprite.start(loop);
            sprite.setReversed(playing);
        }
        sprite.frameChanged = false;
        updateBounds();
    }

    /**
     * Kind 1 refills bounds from the animation on every call. Kinds 2 and 3 fill them only when
     * first created, so a box set by loadImage or setBounds survives. box is created once as a
     * copy, and kind 3 also refills renderBounds on each call.
     */
    public void updateBounds() {
        if (kind == 1) {
            if (bounds == null) {
                bounds = new short[5];
                bounds[4] = -1;
            }
            sprite.fillBounds(bounds);
            if (box == null) {
                box = new short[4];
                box[0] = bounds[0];
                box[1] = bounds[1];
                box[2] = bounds[2];
                box[3] = bounds[3];
            }
        }
        else if (kind == 2 || kind == 3) {
            if (bounds == null) {
                bounds = new short[5];
                bounds[4] = -1;
                sprite.fillBounds(bounds);
            }
            if (box == null) {
                box = new short[4];
                box[0] = bounds[0];
                box[1] = bounds[1];
                box[2] = bounds[2];
                box[3] = bounds[3];
            }
        }
        if (kind == 3) {
            if (renderBounds == null) {
                renderBounds = new short[5];
                renderBounds[4] = -1;
            }
            sprite.fillBounds(renderBounds);
        }
    }

    public void applyDamage(final int n) {
    }

    /**
     * Sets flags2 128 and 1024: the sprite is dropped from this frame's work, and the next
     * updateFlags calls onRemove.
     */
    public final void clearAllFlags() {
        addFlag2((short)128);
        addFlag2((short)1024);
    }

    /**
     * With flag 2097152 the sprite is also released after Game.removeSprite.
     */
    public void onRemove() {
        Game.removeSprite(this);
        if (hasFlag(2097152)) {
            release();
        }
    }

    /**
     * Images are shared per index and reference-counted. The last user frees the image and calls
     * Game.collectGarbage, and the others only decrement the count.
     */
    public void release() {
        // Clears only this sprite's own link fields; neighbours still pointing at it are not
        // updated here.
        resetSprite();
        flags2 = 0;
        super.release();
        if (imageIndex != -1) {
            if (imageRefs[imageIndex] <= 1) {
                imageRefs[imageIndex] = 0;
                images[imageIndex] = null;
                Game.collectGarbage();
            }
            else {
                --imageRefs[imageIndex];
            }
            imageIndex = -1;
        }
        // The bounds arrays are dropped, so loadImage, setBounds or updateBounds must run again
        // before the edge getters are used.
        animFrames = null;
        renderBounds = null;
        bounds = null;
        box = null;
        shape = null;
    }

    public final void triggerState(final short n) {
        if (hasState(n)) {
            onStateAdded(n);
        }
    }

    public void onStateAdded(final short n) {
    }

    public void onTick() {
    }

    public void onReset() {
    }

    public void onCollide() {
    }

    public int queryTile(final int x, final int y, final int width, final int height, final short[] array) {
        return -1;
    }

    public void onOverlapBegin(final Sprite sprite, final int x, final int y) {
    }

    public void onOverlapEnd(final Sprite sprite, final int x, final int y) {
    }

    public void onHitShape(final short[] array, final int x, final int y, final int width, final int height) {
    }

    /**
     * Entries whose first value is 0 or whose fourth value is 1 are ignored; others go to
     * Game.updateActor with their cell.
     */
    public void checkShape(final short[] array, final int x_tile, final int y_tile) {
        if (array[0] == 0) {
            return;
        }
        if (array[3] == 1) {
            return;
        }
        Game.updateActor(this, x_tile, y_tile, array);
    }

    /**
     * Base sprites map every id to -1, which hasStateBit never matches, so state checks and
     * triggers do nothing unless a subclass overrides this.
     */
    public long getStateCode(final short n) {
        return -1L;
    }

    public void onStateChange(boolean full) {
    }

    public static void resetMode(final byte mode) {
        sortMode = 0;
    }

    /**
     * Edge used as the sort key. In mode 0, far gives the right edge and near the left; in mode 1,
     * far gives the top and near the bottom. Other modes give -1.
     */
    private static int getSortValue(final Sprite sprite, final boolean far) {
        int n = -1;
        if (sortMode == 0) {
            if (!far) {
                n = sprite.getLeft();
            } else {
                n = sprite.getRight();
            }
        } else if (sortMode == 1) {
            if (far) {
                n = sprite.getTop();
            } else {
                n = sprite.getBottom();
            }
        }
        return n;
    }

    /**
     * Same edges taken from last frame's box, prevX or prevY plus box, or the previous point
     * without flag 512.
     */
    private static int getSortBound(final Sprite sprite, final boolean far) {
        int n = -1;
        if (sortMode == 0) {
            if (!far) {
                n = sprite.getLeftTile();
            } else {
                n = sprite.getRightTile();
            }
        } else if (sortMode == 1) {
            if (far) {
                n = ((sprite.hasFlag(512)) ? sprite.getBoxTop() : sprite.prevY);
            } else {
                n = ((sprite.hasFlag(512)) ? sprite.getBoxBottom() : sprite.prevY);
            }
        }
        return n;
    }

    /**
     * The headX list (true) compares far edges and counts greater-or-equal as before, so it
     * ascends. The headY list compares near edges with less-than, so it descends.
     */
    private static boolean isBefore(final Sprite sprite, final Sprite sprite2, final boolean collisionPass) {
        if (collisionPass) {
            return getSortValue(sprite, collisionPass) >= getSortValue(sprite2, collisionPass);
        }
        return getSortValue(sprite, collisionPass) < getSortValue(sprite2, collisionPass);
    }

    public static final Sprite getHead(final boolean collisionPass) {
        if (collisionPass) {
            return headX;
        }
        return headY;
    }

    private static void setHead(final boolean collisionPass, final Sprite head) {
        if (collisionPass) {
            headX = head;
        }
        else {
            headY = head;
        }
    }

    /**
     * Walks from the head past every sprite that does not come before the new one, then splices it
     * in. Example in mode 0 with right edges 10 and 30 in the headX list: a right edge of 20 goes
     * between them, and one of 30 goes in front of the existing 30.
     */
    public static void insertSorted(final Sprite sprite, final boolean collisionPass) {
        Sprite next = getHead(collisionPass);
        if (next == null) {
            setHead(collisionPass, sprite);
            return;
        }
        Sprite previous = null;
        while (next != null && !isBefore(next, sprite, collisionPass)) {
            previous = next;
            next = next.sortLinkX(collisionPass);
        }
        sprite.setSortLinkX(next, collisionPass);
        sprite.setSortLinkY(previous, collisionPass);
        if (next != null) {
            next.setSortLinkY(sprite, collisionPass);
        }
        if (previous == null) {
            setHead(collisionPass, sprite);
        }
        else {
            previous.setSortLinkX(sprite, collisionPass);
        }
    }

    /**
     * Sprites on layer 262144 keep their place. When the key grew, the sprite moves forward in the
     * ascending headX list and backward in the descending headY list; when it shrank, the other
     * way.
     */
    private static void updateSortPosition(final Sprite sprite, final boolean increased) {
        if (sprite.layer == 262144) {
            return;
        }
        removeFromSortList(sprite, !increased, true);
        removeFromSortList(sprite, increased, false);
    }

    private static Sprite getSortNeighbor(final Sprite sprite, final boolean backward, final boolean collisionPass) {
        if (backward) {
            return sprite.sortLinkY(collisionPass);
        }
        return sprite.sortLinkX(collisionPass);
    }

    private static void setSortNeighbor(final Sprite sprite, final boolean backward, final boolean collisionPass, final Sprite sprite2) {
        if (backward) {
            sprite.setSortLinkY(sprite2, collisionPass);
        }
        else {
            sprite.setSortLinkX(sprite2, collisionPass);
        }
    }

    private static void setSortNeighborBack(final Sprite sprite, final boolean backward, final boolean collisionPass, final Sprite sprite2) {
        setSortNeighbor(sprite, !backward, collisionPass, sprite2);
    }

    /**
     * Removes the sprite from both sorted lists, joining its neighbours and moving either head.
     */
    public static void unlinkSprite(final Sprite sprite) {
        unlinkSortList(sprite, true);
        unlinkSortList(sprite, false);
    }

    private static void unlinkSortList(final Sprite sprite, final boolean collisionPass) {
        final Sprite sortLinkY = sprite.sortLinkY(collisionPass);
        final Sprite sortLinkX = sprite.sortLinkX(collisionPass);
        if (sortLinkY != null) {
            sortLinkY.setSortLinkX(sortLinkX, collisionPass);
        }
        if (sortLinkX != null) {
            sortLinkX.setSortLinkY(sortLinkY, collisionPass);
        }
        sprite.setSortLinkX(null, collisionPass);
        sprite.setSortLinkY(null, collisionPass);
        if (sprite == getHead(collisionPass)) {
            setHead(collisionPass, sortLinkX);
        }
    }

    /**
     * Takes the sprite out and walks on from its old neighbour until isBefore shows the order
     * holds, then splices it back there. The head is moved when the sprite leaves or reaches the
     * front.
     */
    private static void removeFromSortList(final Sprite sprite, final boolean backward, final boolean collisionPass) {
        Sprite after = getSortNeighbor(sprite, backward, collisionPass);
        Sprite before = getSortNeighbor(sprite, !backward, collisionPass);
        if (after == null && before == null) {
            return;
        }
        // take the sprite out of the list
        if (before != null) {
            setSortNeighbor(before, backward, collisionPass, after);
        }
        if (after != null) {
            setSortNeighborBack(after, backward, collisionPass, before);
        }
        if (getHead(collisionPass) == sprite) {
            setHead(collisionPass, sprite.sortLinkX(collisionPass));
        }
        // walk on until the order holds again
        for (; after != null; after = getSortNeighbor(after, backward, collisionPass)) {
            final boolean ordered = isBefore(after, sprite, collisionPass);
            if (backward ? !ordered : ordered) {
                break;
            }
            before = after;
        }
        // put it back between before and after
        setSortNeighbor(sprite, backward, collisionPass, after);
        setSortNeighborBack(sprite, backward, collisionPass, before);
        if (after != null) {
            setSortNeighborBack(after, backward, collisionPass, sprite);
        }
        else if (backward) {
            setHead(collisionPass, sprite);
        }
        if (before != null) {
            setSortNeighbor(before, backward, collisionPass, sprite);
            return;
        }
        if (!backward) {
            setHead(collisionPass, sprite);
        }
    }

    /**
     * Clears only this sprite's own links; neighbours and heads are not touched.
     */
    public void clearLinks() {
        sortNextX = null;
        sortNextY = null;
        sortPrevX = null;
        sortPrevY = null;
        linkPrev = null;
        linkNext = null;
    }

    /**
     * Forgets both lists without clearing any sprite's links.
     */
    public static void clearHeads() {
        headX = (headY = null);
    }

    /**
     * Inserts sprite right after anchor in the plain linkPrev and linkNext list.
     */
    public static void linkAfter(final Sprite anchor, final Sprite sprite) {
        if (anchor.linkNext != null) {
            anchor.linkNext.linkPrev = sprite;
        }
        sprite.linkNext = anchor.linkNext;
        anchor.linkNext = sprite;
        sprite.linkPrev = anchor;
    }

    public static void unlinkSprite2(final Sprite sprite) {
        if (sprite.linkNext != null) {
            sprite.linkNext.linkPrev = sprite.linkPrev;
        }
        if (sprite.linkPrev != null) {
            sprite.linkPrev.linkNext = sprite.linkNext;
        }
        sprite.linkNext = null;
        sprite.linkPrev = null;
    }

    public final void clearSortLinks() {
        linkPrev = null;
        linkNext = null;
    }

    /**
     * Edge of an x, y, width, height area on the sort axis: near gives the start, otherwise the
     * end.
     */
    private static int getSortKey(final short[] array, final boolean near) {
        int n = -1;
        if (sortMode == 0) {
            if (near) {
                n = array[0];
            } else {
                n = array[0] + array[2];
            }
        } else if (sortMode == 1) {
            if (near) {
                n = array[1];
            } else {
                n = array[1] + array[3];
            }
        }
        return n;
    }

    /**
     * In mode 0 this is true when the sprite's left edge is at or after the area's start and its
     * right edge at or before its end. In mode 1 it compares the bottom with the start and the top
     * with the end.
     */
    public static boolean overlapsShape(final Sprite sprite, final short[] array) {
        return getSortValue(sprite, false) >= getSortKey(array, true) && getSortValue(sprite, true) <= getSortKey(array, false);
    }

    /**
     * Needs flag 1; areas are x, y, width and height, and box tests include edges. shapeType 0
     * tests the hit box; 1 tests the shape rectangle, or also the hit box with flag 256. Any other
     * value tests whether the position lies strictly inside.
     */
    public static boolean overlapsBounds(final Sprite sprite, final short[] area) {
        if (sprite == null) {
            return false;
        }
        if (!sprite.hasFlag(1)) {
            return false;
        }
        if (sprite.shapeType == 0) {
            return sprite.posX + sprite.bounds[0] + sprite.bounds[2] >= area[0] && sprite.posX + sprite.bounds[0] <= area[0] + area[2] && sprite.posY + sprite.bounds[1] + sprite.bounds[3] >= area[1] && sprite.posY + sprite.bounds[1] <= area[1] + area[3];
        }
        if (sprite.shapeType == 1) {
            return (sprite.shape[2] >= area[0] && sprite.shape[0] <= area[0] + area[2] && sprite.shape[3] >= area[1] && sprite.shape[1] <= area[1] + area[3]) || (sprite.hasFlag(256) && sprite.posX + sprite.bounds[0] + sprite.bounds[2] >= area[0] && sprite.posX + sprite.bounds[0] <= area[0] + area[2] && sprite.posY + sprite.bounds[1] + sprite.bounds[3] >= area[1] && sprite.posY + sprite.bounds[1] <= area[1] + area[3]);
        }
        return sprite.posX > area[0] && sprite.posX < area[0] + area[2] && sprite.posY > area[1] && sprite.posY < area[1] + area[3];
    }

    /**
     * Updates sprites with flag 2 inside the area; the next link is read first because update can
     * reorder the list through onXChanged.
     */
    public static void updateAllFlagged(final Sprite head, final long deltaMs, final short[] area) {
        Sprite sprite = head;
        while (sprite != null) {
            final Sprite next = sprite.sortNextX;
            if (sprite.lacksFlag2((short)128) && sprite.hasFlag(2) && overlapsBounds(sprite, area)) {
                sprite.update(deltaMs);
            }
            sprite = next;
        }
    }

    /**
     * Updates sprites with flag 1 not yet updated this frame, either inside the area or always
     * with flag 8192. A sprite with flag 2 but not 8192 is left to updateAllFlagged.
     */
    public static void updateAllMoving(final Sprite head, final long deltaMs, final short[] area) {
        Sprite sprite = head;
        while (sprite != null) {
            final Sprite next = sprite.sortNextX;
            if (sprite.lacksFlag2((short)128) && sprite.hasFlag(1) && sprite.lacksFlag2((short)1) && (overlapsBounds(sprite, area) || sprite.hasFlag(8192)) && (!sprite.hasFlag(2) || sprite.hasFlag(8192))) {
                sprite.update(deltaMs);
            }
            sprite = next;
        }
    }

    /**
     * Calls onReset on every sprite in the headX list.
     */
    public static void runAll() {
        for (Sprite sprite = Sprite.headX; sprite != null; sprite = sprite.sortNextX) {
            sprite.onReset();
        }
    }

    /**
     * Builds a sprite for a model type; the id matters only for type 11, where entryKey 2816 (11
     * << 8 with id 0) makes a Checkpoint. Type 0 returns the existing player when there is one,
     * without restarting its animation, and unlisted types return null. b says whether
     * loadGraphics starts animation 0 and attaches the sprite as listener.
     */
    public static Sprite createSprite(final int modelType, final int entityId, final int event) {
        Sprite sprite = null;
        final int topByte = modelType;
        final int n = entityId;
        int entryKey = (topByte << 8) + n;
        boolean b = true;
        switch (topByte) {
            case 0: {
                if (Game.getPlayer() == null) {
                    sprite = new GameScreen();
                    break;
                }
                sprite = Game.getPlayer();
                b = false;
                break;
            }
            case 1: {
                sprite = new Mover();
                break;
            }
            case 2: {
                sprite = new Enemy();
                b = false;
                break;
            }
            case 3: {
                sprite = new Turret();
                b = false;
                break;
            }
            case 7: {
                sprite = new BattleScreen();
                break;
            }
            case 8: {
                sprite = new Cannon(1);
                b = false;
                break;
            }
            case 9: {
                sprite = new Cannon(0);
                b = false;
                break;
            }
            case 11: {
                if (entryKey == 2816) {
                    sprite = new Checkpoint();
                    break;
                }
                break;
            }
            case 12: {
                sprite = new Pipe();
                b = false;
                break;
            }
            case 13: {
                if (n != 3 && n != 9) {
                    sprite = new Bonus();
                    break;
                }
                sprite = new Bonus();
                break;
            }
            case 15: {
                sprite = new Ladder();
                break;
            }
            case 16: {
                sprite = new Spike();
                break;
            }
            case 17: {
                sprite = new StageScreen();
                b = false;
                break;
            }
            case 18: {
                sprite = new Door();
                b = false;
                break;
            }
            case 19: {
                sprite = new Lever();
                b = false;
                break;
            }
            case 20: {
                sprite = new Coin();
                break;
            }
            case 21: {
                sprite = new Platform();
                break;
            }
            case 22: {
                sprite = new IconRow();
                b = false;
                break;
            }
            case 23: {
                sprite = new Crate();
                break;
            }
            case 24: {
                sprite = new Walker();
                break;
            }
            case 25: {
                sprite = new Portal();
                break;
            }
            case 26: {
                sprite = new Mine();
                ++Mine.spawnCount;
                break;
            }
            case 27: {
                sprite = new Fan();
                break;
            }
            case 28: {
                sprite = new Beacon();
                break;
            }
            case 29: {
                sprite = new Launcher();
                b = false;
                break;
            }
            default:
                break;
        }
        if (sprite != null) {
            sprite.loadGraphics(topByte, n, 0, b);
        }
        return sprite;
    }

    /**
     * next is saved before release because release clears sortNextX.
     */
    public static void releaseAll() {
        Sprite sprite = getHead(true);
        while (sprite != null) {
            final Sprite next = sprite.sortNextX;
            if (sprite.hasFlag(2097152)) {
                sprite.release();
            }
            sprite = next;
        }
    }

    /**
     * Releases every sprite without flag2 128, reading the next link first for the same reason.
     */
    public static void releaseInactive() {
        Sprite sprite = getHead(true);
        while (sprite != null) {
            final Sprite next = sprite.sortNextX;
            if (sprite.lacksFlag2((short) 128)) {
                sprite.release();
            }
            sprite = next;
        }
    }

    /**
     * For each sprite with flag 1048576 and a patrol or trigger zones, handled once until flags2
     * is cleared. The rectangle starts at its position and widens to its path rectangle or hit box
     * when it moves with a box. It then merges overlapping layer-8 Movers with group2 -1 and grows
     * by the extreme trigger offsets. setShape stores the result on the sprite and on every merged
     * Mover.
     */
    public static void updateVisibleSprites() {
        for (Sprite sprite = headX; sprite != null; sprite = sprite.sortNextX) {
            if (sprite.hasFlag(1048576) && (sprite.hasPatrol() || sprite.hasFlag(524288)) && sprite.lacksFlag2((short) 256)) {
                final Sprite sprite2 = sprite;
                long packed = 0L;
                int collected = 0;
                short left = sprite2.posX;
                short top = sprite2.posY;
                short right = sprite2.posX;
                short bottom = sprite2.posY;
                sprite2.addFlag2((short) 256);
                if (sprite2 instanceof Crate) {
                    bottom = sprite2.posY;
                }
                if (sprite2.hasFlag(256) && sprite2.hasFlag(512)) {
                    packed = sprite2.packBounds();
                    left = (short) sprite2.getHitLeft();
                    top = (short) sprite2.getHitTop();
                    right = (short) sprite2.getHitRight();
                    bottom = (short) sprite2.getHitBottom();
                    // The casts to short restore the sign of left and top; right and bottom add
                    // the unsigned sizes back.
                    if (packed != 0L) {
                        left = (short) ((packed & ~0xFFFFFFFFFFFFL) >> 48);
                        top = (short) ((packed & 0xFFFF00000000L) >> 32);
                        right = (short) (((packed & 0xFFFF0000L) >> 16) + left);
                        bottom = (short) ((packed & 0xFFFFL) + top);
                    }
                    // Layer-8 sprites are cast to Mover. The scan stops at the first one that
                    // neither side can interact with, so later ones are not merged. Each merge
                    // enlarges the rectangle that later overlaps are tested against.
                    for (Sprite node = getHead(true); node != null; node = node.sortNextX) {
                        if (node.layer == 8) {
                            if (!node.canInteract(sprite2) && !sprite2.canInteract(node)) {
                                break;
                            }
                            if (((Mover) node).group2 != -1) {
                                continue;
                            }
                            short nodeLeft = (short) node.getHitLeft();
                            short nodeTop = (short) node.getHitTop();
                            short nodeRight = (short) node.getHitRight();
                            short nodeBottom = (short) node.getHitBottom();
                            if (node.shape != null) {
                                nodeLeft = node.shape[0];
                                nodeTop = node.shape[1];
                                nodeRight = node.shape[2];
                                nodeBottom = node.shape[3];
                            }
                            if (Game.clashBetweenRects(left, top, right - left, bottom - top, nodeLeft, nodeTop, nodeRight - nodeLeft, nodeBottom - nodeTop)) {
                                // collided is reused here as the list of merged sprites, up to 50.
                                collided[collected++] = node;
                                if (left > nodeLeft) {
                                    left = nodeLeft;
                                }
                                if (top > nodeTop) {
                                    top = nodeTop;
                                }
                                if (right < nodeRight) {
                                    right = nodeRight;
                                }
                                if (bottom < nodeBottom) {
                                    bottom = nodeBottom;
                                }
                            }
                        }
                    }
                }
                short minOffX = 0;
                short minOffY = 0;
                short maxOffX = 0;
                short maxOffY = 0;
                // Takes the smallest and largest offsets over every area in bounds, the hit box
                // included. Example: areas at x offset -8 with width 16 and at 20 with width 10
                // give minOffX -8 and maxOffX 30, so the rectangle grows 8 left and 30 right.
                if (sprite2.hasFlag(524288)) {
                    for (int i1 = 0; i1 < sprite2.bounds.length; i1 += 5) {
                        if (i1 == 0) {
                            minOffX = sprite2.bounds[i1];
                            minOffY = sprite2.bounds[i1 + 1];
                            maxOffX = (short) (sprite2.bounds[i1] + sprite2.bounds[i1 + 2]);
                            maxOffY = (short) (sprite2.bounds[i1 + 1] + sprite2.bounds[i1 + 3]);
                        }
                        if (minOffX > sprite2.bounds[i1]) {
                            minOffX = sprite2.bounds[i1];
                        }
                        if (minOffY > sprite2.bounds[i1 + 1]) {
                            minOffY = sprite2.bounds[i1 + 1];
                        }
                        if (maxOffX < sprite2.bounds[i1] + sprite2.bounds[i1 + 2]) {
                            maxOffX = (short) (sprite2.bounds[i1] + sprite2.bounds[i1 + 2]);
                        }
                        if (maxOffY < sprite2.bounds[i1 + 1] + sprite2.bounds[i1 + 3]) {
                            maxOffY = (short) (sprite2.bounds[i1 + 1] + sprite2.bounds[i1 + 3]);
                        }
                    }
                }
                final short areaLeft = (short) (left + ((minOffX < maxOffX) ? minOffX : maxOffX));
                final short areaTop = (short) (top + ((minOffY < maxOffY) ? minOffY : maxOffY));
                final short areaRight = (short) (right + ((minOffX > maxOffX) ? minOffX : maxOffX));
                final short areaBottom = (short) (bottom + ((minOffY > maxOffY) ? minOffY : maxOffY));
                sprite2.setShape(areaLeft, areaTop, areaRight, areaBottom);
                for (int i2 = 0; i2 < collected; ++i2) {
                    collided[i2].setShape(areaLeft, areaTop, areaRight, areaBottom);
                }
            }
        }
    }

    /**
     * Returns the sprite to a blank state: no collisions, links, motion, position, frame or shape,
     * and the animation's effect reset when an animation object exists.
     */
    public void resetSprite() {
        stateMask = 0;
        clearLinks();
        clearSortLinks();
        stop();
        prevX = 0;
        prevY = 0;
        posX = 0;
        posY = 0;
        frame = -1;
        pathIndex = -1;
        state = 0;
        shape = null;
        if (sprite != null) {
            sprite.setEffect(0, 0);
        }
    }

    public void onDraw() {
    }

    /**
     * Clears flag 65536, so update moves the sprite again, and notifies with onStateChange(true).
     */
    public void hide() {
        clearFlag(65536);
        onStateChange(true);
    }

    /**
     * Sets flag 65536: update then only reports moves, setState stops notifying and isVisibleType
     * returns false.
     */
    public void show() {
        addFlag(65536);
    }
}
