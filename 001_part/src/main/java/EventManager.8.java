/*
 * Holds the game's scene layers, camera and screen-bar animation in static fields and runs them
 * from a Canvas. setDifficulty clears the layer arrays and rebuilds them for a scene by calling
 * allocBuffers and then appending layers through addSprite, addBannerSprite, addParticleEmitter
 * and addSpriteRect; each writes slot layerIndex of the parallel layer arrays and then advances
 * it. The camera keeps its top-left position in bossX and bossY, and the bits of cameraFlags
 * choose what delay does on each call: follow the sprite in camera, run a pan set up by
 * setTargetPosition, clamp, or scroll. startLevel and setupBackground animate two bars whose state
 * sits in buttonBounds, eleven shorts per bar.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EventManager extends Canvas implements Runnable
{
    private static byte[] dataBytes;
    private static byte[] bufferF;
    private static short[] shortTable;
    private static byte[] bufferG;
    private static byte[] attrBytes;
    public static short bonusScore;
    private static Image logoImage;
    private static int frameCount;
    public static int cameraX;
    private static int cameraX2;
    private static int rowHeight;
    private static short[] levelOffsets;
    private static byte currentLanguage;
    private static short[] cacheKeys;
    private static byte[][] byteTables;
    private static boolean loaded;
    private static int gameFrame;
    private static short[][] animFrames2;
    public static int screenWidth;
    public static int screenHeight;
    private static EventManager instance;
    /**
     * Two image slots per layer, at index<<1 and (index<<1)+1; only particle layers fill the
     * second one.
     */
    private static Image[] frames;
    private static int currentIndex;
    private static int firstIndex;
    private static int comboCount;
    private static int historyTop;
    private static int animTimer;
    private static int healthBar;
    private static long[] cacheStamps;
    private static int auxIndex;
    /**
     * Four ints per layer at index<<2: width and height for image layers, two colour and y pairs
     * for rect layers, and two spans for particle layers.
     */
    private static int[] layerMetrics;
    private static byte currentLayer;
    /**
     * Layer kind codes set here: 0 banner, 1 full image, 4 sprite, 7 particles, 12 two-colour
     * rect.
     */
    private static byte[] layerTypes;
    private static short[] layerY;
    private static byte[] layerModes;
    private static short drawX;
    /**
     * Next free layer slot; setDifficulty sets it to 0 before rebuilding, and each add method
     * raises it by one.
     */
    private static byte layerIndex;
    private static short particleCount;
    private static short[] particlePosX;
    private static short[] particlePosY;
    private static short[] particleVelocity;
    private static short[] shadowX;
    private static short[] shadowY;
    private static short[] shadowBase;
    private static byte clipStateX;
    private static boolean hasLayers;
    private static byte currentScene;
    private static short[] hitBox;
    private static short[] cosTable;
    /**
     * Sprite that the follow modes of delay track; when it is null the follow modes leave the
     * camera where it is.
     */
    private static AnimatedSprite camera;
    /**
     * Camera mode: 0 runs scripted pans, 1 follows the sprite with an anchor chosen by its state,
     * 2 centres on the sprite.
     */
    private static byte cameraMode;
    /**
     * Bits used here: 1 clamps and scrolls, 64 lets delay move the camera, 128 marks a pan in
     * progress, 256 sends an event when that pan ends.
     */
    private static int cameraFlags;
    private static short targetX;
    private static short targetY;
    /**
     * Pan speed in position units per second, worked out as distance*1000/duration.
     */
    private static short velocityX;
    private static short velocityY;
    /**
     * Milliseconds of the pan not yet turned into whole position steps.
     */
    private static short accumX;
    private static short accumY;
    private static short minX;
    public static short minY;
    /**
     * View width and height used by the camera; resetCamera sets them from viewWidth and
     * viewHeight.
     */
    private static short shakeTargetX;
    private static short shakeTargetY;
    private static int centerX;
    private static int bottomLimit;
    private static int cameraMarginY;
    public static short groundY;
    /**
     * Camera top-left position in map coordinates.
     */
    public static short bossX;
    public static short bossY;
    private static short lastCameraX;
    private static short lastCameraY;
    private static int anchorX;
    private static int anchorY;
    /**
     * Sprite state seen on the previous follow update; -1 means none, so the next update takes a
     * fresh anchor.
     */
    private static int lastStateIndex;
    public static int[] colorTable2;
    /**
     * Eleven shorts per bar: x, y, width, height, width speed, height speed, end width, end
     * height, two counters, and flag bits at +10.
     */
    private static short[] buttonBounds;
    private static int transitionId;
    private static boolean active;
    private static boolean completed;
    private static byte elapsedStep;
    private static boolean enemyAlive;
    private static boolean ready;
    private static boolean started;
    private static boolean finished;
    private static int elapsed;
    public static int viewWidth;
    public static int viewHeight;

    /**
     * Loads the image into the layer's first slot and caches its width and height in layerMetrics.
     * The short cast cuts off any size above 32767.
     */
    private static void storeSpriteImage( final int index, final short imageCode, final byte flag )
    {
        frames[index << 1] = loadImageByCode( imageCode, flag, (byte) 0);
        layerMetrics[index << 2] = (short) frames[index << 1].getWidth();
        layerMetrics[( index << 2 ) + 1] = (short) frames[index << 1].getHeight();
    }

    /**
     * The x argument goes to layerY and the y argument to layerModes, so only the low eight bits
     * of y are kept.
     */
    private static void addSprite( final short imageCode, final byte flag, final int x, final int y )
    {
        storeSpriteImage( layerIndex, imageCode, flag );
        layerY[layerIndex] = (short) x;
        layerModes[layerIndex] = (byte) y;
        layerTypes[layerIndex] = 4;
        ++layerIndex;
    }

    // The banner is always tiled from image 26880 across the view width.
    private static void addBannerSprite( final short imageCode, final byte flag, final int y )
    {
        final Image loadImageByCode = loadImageByCode((short) 26880, (byte) 98, (byte) 0);
        // Tiles into a mutable image as wide as the view and as tall as one tile, then makes an
        // immutable copy at 125.
        final Image current = Image.createImage(viewWidth, loadImageByCode.getHeight());
        final Graphics graphics = current.getGraphics();
        drawX = 0;
        // Draws tiles left to right. With a view of 240 and a tile of 100, tiles go at 0, 100 and
        // 200, and the last one is clipped at the right edge.
        while (drawX < viewWidth) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawX is the tile's left edge.
            graphics.drawImage(loadImageByCode, drawX, 0, 20);
            drawX = (short) (drawX + loadImageByCode.getWidth());
        }
        final Image image = Image.createImage(current);
        // Asks for a collection once the mutable buffer is no longer needed.
        System.gc();
        frames[layerIndex << 1] = image;
        layerMetrics[layerIndex << 2] = viewWidth;
        layerMetrics[(layerIndex << 2) + 1] = image.getHeight();
        layerY[layerIndex] = (short) y;
        layerTypes[layerIndex] = 0;
        layerTypes[layerIndex] = 0;
        ++layerIndex;
    }

    // Always uses images 27906 and 27905 for the two particle kinds.
    private static void addParticleEmitter(final short imageCode, final short imageCode2, final byte flag, final int mode, final int minY1, final int maxY1, final int minY2, final int maxY2) {
        frames[layerIndex << 1] = loadImageByCode((short) 27906, flag, (byte) 0);
        frames[(layerIndex << 1) + 1] = loadImageByCode((short) 27905, flag, (byte) 0);
        // Each span is the screen width plus that image's width.
        layerMetrics[layerIndex << 2] = (short)(screenWidth + frames[layerIndex << 1].getWidth());
        layerMetrics[(layerIndex << 2) + 1] = (short)(screenWidth + frames[(layerIndex << 1) + 1].getWidth());
        // Four particles: the first half use the first y range and speeds 4 to 8, the second half
        // use the second y range and speeds 4 to 16.
        particleCount = 4;
        particlePosX = new short[particleCount];
        particlePosY = new short[particleCount];
        particleVelocity = new short[particleCount];
        for (int i = 0; i < particleCount >> 1; ++i) {
            // The start x is picked up to screenWidth<<4, which is sixteen times the screen width.
            particlePosX[i] = (short)randomInRange(0, screenWidth << 4);
            particlePosY[i] = (short)randomInRange(minY1, maxY1);
            particleVelocity[i] = (short)randomInRange(4, 8);
        }
        for (int j = particleCount >> 1; j < particleCount; ++j) {
            particlePosX[j] = (short)randomInRange(0, screenWidth << 4);
            particlePosY[j] = (short)randomInRange(minY2, maxY2);
            particleVelocity[j] = (short)randomInRange(4, 16);
        }
        layerModes[layerIndex] = (byte)mode;
        layerTypes[layerIndex] = 7;
        ++layerIndex;
    }

    /**
     * Stores no image, only two colour and y pairs in the layer's four metric slots.
     */
    private static void addSpriteRect(final int firstColor, final int firstY, final int secondColor, final int secondY) {
        layerMetrics[layerIndex << 2] = firstColor;
        layerMetrics[(layerIndex << 2) + 1] = firstY;
        layerMetrics[(layerIndex << 2) + 2] = secondColor;
        layerMetrics[(layerIndex << 2) + 3] = secondY;
        layerTypes[layerIndex] = 12;
        ++layerIndex;
    }

    /**
     * Rebuilds only when the scene changes or no layers exist, so calling it again with the same
     * scene does nothing.
     */
    private static void setDifficulty( final byte scene )
    {
        if ( currentScene != scene || !hasLayers )
        {
            // Drops the old arrays so their images can be collected before allocBuffers makes new
            // ones.
            frames = null;
            currentLayer = 0;
            layerIndex = 0;
            frames = null;
            layerMetrics = null;
            particlePosX = null;
            particlePosY = null;
            particleVelocity = null;
            shadowX = null;
            shadowY = null;
            shadowBase = null;
            clipStateX = 0;
            hasLayers = false;
            switch ( scene )
            {
                case 0:
                case 6:
                case 7:
                {
                    buildDefaultScene();

                    break;
                }
                case 1:
                {
                    // Vertical margin: half of the height left over beyond 213 (320*2/3 in integer
                    // math). A 320-high screen gives (320-213)>>1 = 53; a screen shorter than 213
                    // gives a negative value.
                    final int offset = ( screenHeight - 320 * 2 / 3 ) >> 1;
                    if ( offset != 0 )
                    {
                        // The layer count matches what follows: with a margin there are rect,
                        // image, particles and two sprites (5); without one, image, particles and
                        // one sprite (3).
                        allocBuffers( 5 );
                        addSpriteRect( -15972700, offset, -14599104, offset + 320 * 2 / 3 );
                    }
                    else
                    {
                        allocBuffers( 3 );
                    }
                    storeSpriteImage( layerIndex, (short) 26624, (byte) -1 );
                    // The full image layer stores no y; only its size is cached.
                    layerTypes[layerIndex] = 1;
                    ++layerIndex;

                    addParticleEmitter( (short) 27906 , (short) 27905, (byte) 97,  4, offset + 60 * 2 / 3, offset + 120 * 2 / 3, offset + 60 * 2 / 3, offset + 115 * 2 / 3 );
                    addSprite( (short) 28673, (byte) 16, 190 * 2 / 3, 1 );
                    if ( offset != 0 )
                    {
                        // Puts the second copy 110 (165*2/3) plus the height of the copy just
                        // added.
                        addSprite( (short) 28673, (byte) 16, 165 * 2 / 3 + frames[( layerIndex - 1 ) << 1].getHeight(), 1 );
                    }

                    break;
                }
                case 8:
                {
                    final int offset = ( screenHeight - 320 * 2 / 3 ) >> 1;
                    if ( offset != 0 )
                    {
                        // Seven layers with a margin (rect, banner, particles, four sprites) and
                        // five without.
                        allocBuffers(7);
                        addSpriteRect( -12755395, offset, -11952834, offset + 320 * 2 / 3 );
                    }
                    else
                    {
                        allocBuffers( 5 );
                    }

                    addBannerSprite( (short) 26880, (byte) 98, 45 * 2 / 3);
                    addParticleEmitter( (short) 27906, (short) 27905, (byte) 98, 3, 60 * 2 / 3, 120 * 2 / 3, 60 * 2 / 3, 115  * 2 / 3);
                    addSprite( (short) 28674, (byte) - 1, 115 * 2 / 3, 2 );
                    addSprite( (short) 28673, (byte) - 1, 190 * 2 / 3, 1 );
                    if ( offset != 0 )
                    {
                        addSprite( (short) 28673, (byte) - 1, 165 * 2 / 3 + frames[( layerIndex - 1 ) << 1].getHeight(), 1);
                    }

                    addSprite( (short) 28672, (byte) - 1, 0, 1);
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 5:
                {
                    buildDefaultScene();
                    break;
                }
            }
            // Runs after any scene. A scene number outside 0 to 8 builds no layers but is still
            // recorded as built.
            queueSound( 1 );
            hasLayers = true;
            currentScene = scene;
        }
    }

    /**
     * Builds the same layers as scene 8, with every y moved down by the margin. With a margin it
     * adds a rect and two more sprites, eight layers against five.
     */
    private static void buildDefaultScene()
    {
        final int offset = ( screenHeight - 320 * 2 / 3 ) >> 1;
        if ( offset != 0 )
        {
            allocBuffers( 8 );
            addSpriteRect( -12755395, offset, -11952834, offset + 320 * 2 / 3 );
        }
        else
        {
            allocBuffers( 5 );
        }
        addBannerSprite( (short) 26880, (byte) 98, offset + 45 * 2 / 3);
        addParticleEmitter( (short) 27906, (short) 27905, (byte) 98, 3, offset + 60 * 2 / 3, offset + 120 * 2 / 3, offset + 60 * 2 / 3, offset + 115 * 2 / 3 );
        addSprite( (short) 28674, (byte) - 1, offset + 115 * 2 / 3, 2 );
        addSprite( (short) 28673, (byte) - 1, offset + 190 * 2 / 3, 1 );
        if ( offset != 0 )
        {
            addSprite( (short) 28673, (byte) - 1, offset + 165 * 2 / 3 + frames[( layerIndex - 1 ) << 1].getHeight(), 1 );
        }
        addSprite( (short) 28672, (byte) - 1, offset, 1);
        if ( offset != 0 )
        {
            // Puts the extra 28672 sprite so that it ends at offset + 16 (25*2/3), above the top
            // margin line.
            addSprite( (short) 28672, (byte) - 1, offset + 25 * 2 / 3 - frames[( layerIndex - 1 ) << 1].getHeight(), 1 );
        }
    }

    private static void setFlag( final int flag )
    {
        cameraFlags |= flag;
    }

    private static void clearFlag( final int flag )
    {
        cameraFlags &= ~flag;
    }

    /**
     * Tests with > 0, so a flag in the sign bit would read as clear; the flags used in this class
     * are all low bits.
     */
    private static boolean hasFlag( final int flag )
    {
        return ( cameraFlags & flag ) > 0;
    }

    private static void resetCamera()
    {
        minX = (short) (minY = 0 );
        shakeTargetX = (short) viewWidth;
        shakeTargetY = (short) viewHeight;
        updateCameraMetrics();
    }

    /**
     * For a 240x320 view, centerX is 80 and bottomLimit is 320 - 80 = 240.
     */
    private static void updateCameraMetrics()
    {
        centerX = shakeTargetX / 3;
        bottomLimit = shakeTargetY - ( shakeTargetY >> 2 );
    }

    private static boolean isScene( final byte mode )
    {
        return cameraMode == mode;
    }

    public static void useFreeCamera()
    {
        cameraMode = 0;
    }

    public static void endWave()
    {
        cameraMode = 1;
    }

    /**
     * Turns on clamping and hands the negated camera position to setScrollTarget with zero time
     * before advancing.
     */
    public static void initPlayer()
    {
        setFlag( 1 );
        setScrollTarget( -bossX, -bossY, 0L);
        advanceTime(0L);
    }

    /**
     * Turns on camera movement only in mode 0; in other modes the flag is left as it is.
     */
    private static void applyIdleFlag()
    {
        if ( isScene( (byte) 0 ) )
            setFlag( 64 );
    }

    private static void applyIdleFlagAgain()
    {
        if ( isScene( (byte) 0 ) )
            setFlag( 64 );
    }

    public static void setOverlayFlag()
    {
        setFlag( 64 );
    }

    /**
     * Clearing every flag stops delay from moving the camera until a flag is set again.
     */
    public static void reset()
    {
        cameraFlags = 0;
        resetCamera();
        lastStateIndex = -1;
    }

    /**
     * Moves the hitBox origin by the camera position into cosTable; the size is copied as is.
     */
    private static void copyViewRect()
    {
        cosTable[0] = (short) (hitBox[0] + bossX );
        cosTable[1] = (short) (hitBox[1] + bossY );
        cosTable[2] = hitBox[2];
        cosTable[3] = hitBox[3];
    }

    /**
     * Aims the view centre at (x, y). For a 240-wide view and x = 500, targetX is 380; from bossX
     * 100 over 1000 ms, velocityX is 280. duration must not be zero or the integer division throws
     * ArithmeticException.
     */
    public static void setTargetPosition( final int x, final int y, final int duration, final boolean flag )
    {
        cameraMode = 0;
        targetX = (short) ( x - ( shakeTargetX >> 1 ) );
        targetY = (short) ( y - ( shakeTargetY >> 1 ) );

        // The right limit is AnimatedSprite.cellOriginX minus the view width; the target is kept
        // between minX and this value.
        final int maxX = AnimatedSprite.cellOriginX - shakeTargetX;
        if ( targetX < minX )
            targetX = minX;
        else if ( targetX > maxX )
            targetX = (short) maxX;

        final int maxY = AnimatedSprite.cellOriginY - shakeTargetY;
        if ( targetY < minY )
            targetY = minY;
        else if ( targetY > maxY )
            targetY = (short) maxY;

        int distanceX = targetX - bossX;
        int distanceY = targetY - bossY;
        accumX = 0;
        accumY = 0;
        // The short cast wraps speeds above 32767.
        velocityX = (short) ( distanceX * 1000 / duration );
        velocityY = (short) ( distanceY * 1000 / duration );
        setFlag( 128 );
        setFlag( 256 );
    }

    // Moves the camera either after the followed sprite or along a scripted pan, then clamps it to the map.
    private static void delay( final long elapsedMs )
    {
        // Without flag 64 the camera stays still, but the clip rectangle below is still published.
        if ( hasFlag( 64 ) )
        {

            if ( !isScene( (byte) 0 ) )
            {
                // Elapsed time is a weight out of 300 ms. Below 300 the camera moves part of the
                // way, so blend 100 gives (200*last + 100*goal)/300, a third of the way; 300 or
                // more snaps to the goal.
                long blend = elapsedMs;
                if ( camera != null )
                {
                    if ( isScene( (byte) 1 ) )
                    {
                        final byte stateIndex = camera.getStateIndex();
                        int offsetX;
                        int offsetY;
                        // State 24 always snaps, whatever time passed.
                        if ( stateIndex == 24 )
                        {
                            offsetX = shakeTargetX / 2;
                            offsetY = shakeTargetY / 2;
                            blend = 300L;
                        }
                        else if ( stateIndex == 22 )
                        {
                            offsetX = shakeTargetX / 2;
                            offsetY = shakeTargetY / 2;
                        }
                        else if ( stateIndex == 25 || stateIndex == 21 )
                        {
                            offsetX = shakeTargetX / 2;
                            offsetY = bottomLimit;
                        }
                        else
                        {
                            // Facing left keeps the sprite centerX from the left edge; otherwise
                            // it stays centerX from the right edge.
                            offsetX = ( camera.isFacingLeft() ? centerX : ( shakeTargetX - centerX ) );
                            offsetY = bottomLimit;
                        }
                        // The anchor is only taken on the first update or when the state is
                        // unchanged, so on the frame the state changes, the old anchor is still
                        // used.
                        if ( lastStateIndex == -1 || stateIndex == lastStateIndex )
                        {
                            anchorX = offsetX;
                            anchorY = offsetY;
                        }
                        lastStateIndex = stateIndex;
                        lastCameraX = bossX;
                        lastCameraY = bossY;
                        final short goalX = (short) ( camera.screenX - anchorX );
                        short goalY = (short) ( camera.screenY - anchorY );
                        // In states 3 and 4, while the sprite is above groundY, the vertical goal
                        // is based on groundY instead.
                        if ( ( stateIndex == 3 || stateIndex == 4 ) && camera.screenY < groundY )
                        {
                            goalY = (short) ( groundY - anchorY );
                        }
                        if ( blend >= 300L )
                        {
                            bossX = goalX;
                            bossY = goalY;
                        }
                        else
                        {
                            bossX = (short) ( ( ( 300L - blend ) * lastCameraX + blend * goalX ) / 300L );
                            bossY = (short) ( ( ( 300L - blend ) * lastCameraY + blend * goalY ) / 300L );
                        }
                        // Keeps the sprite's bottom and top at least cameraMarginY inside the
                        // view. The upper limit is applied last, so it wins when the two conflict.
                        final short lowerLimit = (short) ( camera.getBottom() - shakeTargetY + cameraMarginY );
                        if ( lowerLimit > bossY )
                        {
                            bossY = lowerLimit;
                        }

                        final short upperLimit = (short) ( camera.getTop() - cameraMarginY );
                        if ( upperLimit < bossY )
                        {
                            bossY = upperLimit;
                        }
                    }
                    else if ( isScene( (byte) 2 ) )
                    {
                        lastCameraX = bossX;
                        lastCameraY = bossY;
                        // Centres the view on the sprite, with the same 300 ms blend as mode 1.
                        final short goalX = (short) ( camera.getCenterX() - ( shakeTargetX >> 1));
                        final short goalY = (short) ( camera.getCenterY() - ( shakeTargetY >> 1));
                        bossX = ( ( blend >= 300L )
                                ? goalX
                                : (short) ( ( ( 300L - blend ) * lastCameraX + blend * goalX ) / 300L ));

                        bossY = ( ( blend >= 300L )
                                ? goalY
                                : (short) ( ( ( 300L - blend ) * lastCameraY + blend * goalY ) / 300L ));
                    }
                }
            }
            else
            {
                if ( hasFlag( 128 ) )
                {
                    final short speedX = velocityX;
                    final short speedY = velocityY;
                    // Each axis keeps the milliseconds not yet turned into steps. With speed 280
                    // and 30 ms the move is 8, and 8*1000/280 = 28 ms are used up, leaving 2.
                    accumY = (short) (accumY + elapsedMs);
                    accumX = (short) (accumX + elapsedMs);
                    final int moveX = speedX * accumY / 1000;
                    final int moveY = speedY * accumX / 1000;
                    // A zero speed clears the leftover, which also avoids dividing by zero.
                    if (speedX == 0) {
                        accumY = 0;
                    }
                    else {
                        accumY = (short)(accumY - (short)(moveX * 1000 / speedX));
                    }
                    if (speedY == 0) {
                        accumX = 0;
                    }
                    else {
                        accumX = (short)(accumX - (short)(moveY * 1000 / speedY));
                    }
                    bossX += moveX;
                    bossY += moveY;
                    // An axis counts as reached once the camera is at or past the target in its
                    // direction of travel, or when its speed is zero.
                    final boolean reachedX;
                    if (velocityX < 0) {
                        reachedX = !(targetX < bossX);
                    }
                    else {
                        reachedX = !(velocityX > 0 && targetX > bossX);
                    }
                    final boolean reachedY;
                    if (velocityY < 0) {
                        reachedY = !(targetY < bossY);
                    }
                    else {
                        reachedY = !(velocityY > 0 && targetY > bossY);
                    }
                    // Snaps to the exact target, sends event 2408 only if flag 256 is still set,
                    // and ends the pan.
                    if (reachedX && reachedY) {
                        bossX = targetX;
                        bossY = targetY;
                        if (hasFlag(256)) {
                            insertEvent((short)2408, 0L, null);
                            clearFlag(256);
                        }
                        clearFlag(128);
                    }
                }
            }
            // Clamps to the map and passes the camera offset, relative to the minimum, to
            // setScrollTarget.
            if ( hasFlag( 1 ) )
            {
                final int maxX = AnimatedSprite.cellOriginX - shakeTargetX;
                if ( bossX < minX )
                    bossX = minX;
                else if ( bossX > maxX )
                    bossX = (short) maxX;
                final int maxY = AnimatedSprite.cellOriginY - shakeTargetY;
                if ( bossY < minY )
                    bossY = minY;
                else if ( bossY > maxY )
                    bossY = (short) maxY;

                setScrollTarget( -bossX + minX, -bossY + minY, 0L );
                advanceTime( elapsedMs );
            }
            copyViewRect();
            applyScrollDelta();
        }
        // Publishes the visible area to AnimatedSprite, whether or not the camera moved.
        AnimatedSprite.clipMinX = bossX;
        AnimatedSprite.clipMinY = bossY;
        AnimatedSprite.clipMaxX = (short)(bossX + shakeTargetX);
        AnimatedSprite.clipMaxY = (short)(bossY + shakeTargetY);
    }

    /**
     * Passing 300 ms makes the follow modes snap straight to their goal and moves a pan forward by
     * 300 ms.
     */
    public static void updateCameraSmooth()
    {
        delay( 300L );
    }

    /**
     * Zeroes every bar slot, flags included; buttonBounds must already be allocated.
     */
    public static void clearLayers()
    {
        elapsed = 0;
        enemyAlive = false;
        completed = ( active = ( finished = false ) );
        transitionId = -1;
        ready = ( started = false );
        for ( int i = 0; i < buttonBounds.length; ++i )
        {
            buttonBounds[i] = 0;
        }
    }

    /**
     * Flag bits live in slot +10 of each bar; bit 1 is set by startLevel and cleared by
     * deactivateSprite, and bits 2 and 4 are set by initSprite.
     */
    private static void setSpriteFlag( final int index, final int flag )
    {
        buttonBounds[index * 11 + 10] |= flag;
    }

    private static void clearSpriteFlag( final int index, final int flag )
    {
        buttonBounds[index * 11 + 10] &= ~flag;
    }

    private static boolean hasSpriteFlag( final int index, final int flag )
    {
        return ( buttonBounds[index * 11 + 10] & flag ) > 0;
    }

    private static void deactivateSprite( final int index )
    {
        clearSpriteFlag( index, 1 );
    }

    /**
     * Stores the start rectangle and the speed at which it reaches its end size. For bar 0 in
     * startLevel, the height goes from 0 to 53 over 500 ms, giving 53*1000/500 = 106 per second.
     */
    private static void initSprite( final int index, int x, int y, final int width, final int height, final int endWidth, final int endY, final long duration )
    {
        final short finalWidth = (short) endWidth;
        final short finalHeight = (short) ( endY - y );
        if ( width < 0 )
        {
            x = width;
        }
        if ( height < 0 )
        {
            // A negative height moves y up by that amount and keeps the size positive. In
            // setupBackground, bar 1 starts at viewHeight - 53 with height 53.
            y += height;
        }
        final int absWidth = abs( width );
        final int absHeight = abs( height );
        buttonBounds[index * 11] = (short) x;
        buttonBounds[index * 11 + 1] = (short) y;
        buttonBounds[index * 11 + 3] = (short) absHeight;
        buttonBounds[index * 11 + 2] = (short) absWidth;
        buttonBounds[index * 11 + 6] = (short) abs( finalWidth );
        // End sizes are kept as absolute values, but the speeds below use the signed change. For
        // bar 1 in startLevel, the end height is -53, so its speed is -106.
        buttonBounds[index * 11 + 7] = (short) abs( finalHeight );
        buttonBounds[9] = 0;
        buttonBounds[index * 11 + 8] = 0;
        final short widthChange = (short) ( finalWidth - width );
        final short heightChange = (short) ( finalHeight - height );
        buttonBounds[index * 11 + 4] = (short) ( widthChange * 1000 / duration );
        buttonBounds[index * 11 + 5] = (short) ( heightChange * 1000 / duration );
        setSpriteFlag( index, 2 );
        setSpriteFlag( index, 4 );
    }

    public static void startLevel( final int transitionId )
    {
        clearLayers();
        // Both bars start with height 0; the top one grows to 53 and the bottom one ends 53 above
        // viewHeight, each over 500 ms.
        initSprite( 0, 0, 0, viewWidth, 0, viewWidth, 53, 500L );
        setSpriteFlag( 0, 1 );
        initSprite( 1, 0, viewHeight, viewWidth, 0, viewWidth, viewHeight - 53, 500L );
        setSpriteFlag( 1, 1 );
        started = true;
        EventManager.transitionId = transitionId;
        active = true;
        elapsed = 0;
        // rowHeight must not be zero, or the division throws.
        elapsedStep = (byte) ( 47 / rowHeight );
        loadTable( (byte) 4 );
        // ready is set only after loadTable returns.
        ready = true;
    }

    /**
     * Does nothing unless enemyAlive. Before completion it adds elapsedStep; once completed, it
     * sends event 112 on every call.
     */
    private static void tickElapsed()
    {
        if ( enemyAlive )
        {
            if ( !completed )
            {
                elapsed += elapsedStep;
            }
            else
            {
                insertEvent( (short) 112, 0L, null );
            }
        }
    }

    /**
     * Runs the bars the other way: each starts 53 high and shrinks to 0 over 500 ms.
     */
    public static void setupBackground()
    {
        initSprite( 0, 0, 0, viewWidth, 53, viewWidth, 0, 500L );
        initSprite( 1, 0, viewHeight, viewWidth, -53, viewWidth, viewHeight, 500L );
        finished = true;
    }

    public static boolean isReady()
    {
        return ready;
    }

    /**
     * Reads an unsigned count, then skips each entry's four fixed bytes plus twice its signed
     * length byte. A length of 127 skips 254 bytes, and a negative one skips nothing. Errors are
     * swallowed, so the stream may stop partway through.
     */
    private static void skipEntries( final DataInputStream dataInputStream )
    {
        try
        {
            for ( int unsignedShort = dataInputStream.readUnsignedShort(), i = 0; i < unsignedShort; ++i )
            {
                dataInputStream.skipBytes( 4 );
                dataInputStream.skipBytes( (short) dataInputStream.readByte() << 1 );
            }
        }
        catch ( IOException ex ){}
        catch ( Exception ex2 ){}
    }
}
