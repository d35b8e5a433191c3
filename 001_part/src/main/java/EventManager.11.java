/*
 * Draws the game scene on a Canvas and keeps a queue of timed events. drawScene paints a scrolled
 * map of 16-pixel tiles, eight depth lists of linked sprites, overlay images, particles and the
 * HUD, and each of these layers is switched on by a bit in the shared word flags4. addNode,
 * removeNode and resetNodes maintain the sprite lists that drawScene walks. Events live in three
 * parallel ring arrays sorted by due time: insertEvent places an entry by binary search and grows
 * the arrays when they are full, and pollEvent removes the earliest entry once eventClock has
 * reached it. readInput turns held keys into immediate events, and clearEvents sets the empty
 * head/tail pair that the queue methods expect.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class EventManager extends Canvas implements Runnable
{



    /**
     * keyCode is used as the number of map rows in drawScene's tile loop.
     */
    public static short keyCode;


    /**
     * levelCount is the horizontal scroll offset: column c is drawn at x = levelCount + c*16, and
     * overlay images are shifted by the same amount.
     */
    public static int levelCount;
    /**
     * offsetY is the vertical scroll offset and plays the same role as levelCount for rows and
     * overlay y.
     */
    public static int offsetY;
	/**
	 * cameraX and cameraY, with clipW and clipH, form the clip that is restored after the tile
	 * pass; the camera origin is also the base of the overlay image positions.
	 */
	public static int cameraX;
	public static int cameraY;
	private static int clipW;
	private static int clipH;

	private static int activeMask;





    private static final int MENU_COUNT = 2;




    static final int DEPTH_COUNT = 8;
	/**
	 * Bits of flags4 tested by drawScene. The depth lists use bits 8<<0 to 8<<7 (8 to 1024), and
	 * none of these constants falls in that range.
	 */
	private static final int RENDER_HUD =         131072;
	private static final int HUD_LAYERS =			 8192;
	private static final int RENDER_BG_TILES =	4;    // background tile layer

	static final int   RENDER_ENEMIES   =1;
	private static final int	RENDER_MENU = 65536;




	private static Image titleImage;


	private static short iconLeftX, iconLeftY;
    private static short leftX, bottomMargin;


	private static AnimatedSprite cellB, cellC;

	/**
	 * imageCount is the number of frameImages drawn under RENDER_MENU; resetNodes sets it back to
	 * 0.
	 */
	private static int imageCount;

	private static int fillColor;
	/**
	 * bucketHeads holds one list head per depth. Each list is followed from its head through the
	 * previous links.
	 */
	private static AnimatedSprite[] bucketHeads;


	/**
	 * eventData maps a key index to the event id that readInput queues for that key.
	 */
	private static short[] eventData;
	/**
	 * eventMask marks the key masks that fire only once while held; activeMask2 remembers the last
	 * such mask that fired.
	 */
	private static int eventMask, activeMask2;
	/**
	 * eventIds, eventTimes and cellArrayC are parallel ring arrays, and slot k of each describes
	 * the same event.
	 */
	private static short[] eventIds;
	private static long[] eventTimes;

	private static int colCount;
    private static int[] intTableJ;
	private static AnimatedSprite[]cellArrayC;
	/**
	 * Live events sit in slots eventHead+1 through eventTail-1, wrapped; the queue is empty when
	 * eventHead+1 equals eventTail.
	 */
	private static int eventHead, eventTail;
	/**
	 * bonusScore is used as the number of map columns, and also as the row stride of mapCells.
	 */
	public static short bonusScore;
	/**
	 * eventClock is the current time; an event becomes due when its stored time is at or below it.
	 */
	private static long eventClock;





	/**
	 * buttonBounds stores 11 shorts per button, of which drawScene reads the first four as x, y,
	 * width and height.
	 */
	private static short[] buttonBounds;
	private static Image hudFrame, hudFrameAlt, iconNormal, iconFive, iconRight;


	private static Player currentMenu;


	private static int elapsed;



	private static int rowHeight;


	private static boolean invertColors;

	public static int screenWidth, screenHeight;
	public static int viewWidth, viewHeight;
	private static boolean[] dirtyFlags;

	private static int coinCount;
	private static boolean blockLoaded;



	/**
	 * frameTableH stores three ints per overlay image; the first two are the x and y offsets from
	 * the camera.
	 */
	private static int[] frameTableH;

	private static Image[] frameImages;

	private static int cacheCount;
	public static int[] intTableN;

	/**
	 * Each particle row holds: [0] x in 8.8 fixed point, [1] y in 8.8, [2] a step from 0 to 5, and
	 * [3] an x offset that is multiplied by the step.
	 */
	private static int[][] particles;

	private static boolean enemyAlive;

	/**
	 * flags4 holds the render flags. queueSound, clearFlags and hasFlags all act on this one word.
	 */
	private static int flags4;

	private static boolean completed;

	private static int indexAK, indexAA;

	private static boolean hasLayers;
    /**
     * levelText caches the counter string, which is rebuilt only when BattleScreen.pendingCount
     * changes.
     */
    private static String levelText;

	private static byte currentLayer, drawOffsetX, drawOffsetY;


	private static byte layerIndex, clipStateX, clipStateY;


    private static Image logoImage;

	private static short[][] animFrames2;


	private static Image[] icons;
	public static short[] colorTable;

	private static boolean confirmed;

	private static boolean exitRequested;
	/**
	 * A collisionGrid row's first entry is an index into icons and animFrames2, or -1 when the
	 * cell has no image.
	 */
	private static short[][] collisionGrid;


	private static byte[] bufferF;


	private static int[] frameSizes;

	private static short[] shortTable;
	private static byte[] attrBytes;
	private static boolean hudVisible;
	private static AnimatedSprite camera;

	private static boolean closedFlag;

	private static byte levelByte;

	private static Entity[] effects;
	private static int scrollX;
	private static int scrollY;
	/**
	 * mapCells uses two shorts per cell; the low byte of the first short selects a collisionGrid
	 * row.
	 */
	private static short[] mapCells;




    /**
     * Paints one frame. Nothing is drawn unless confirmed is set, and each section below is gated
     * by its own flag or mode test.
     */
    private static void drawScene(Graphics g)
    {
        if(confirmed)
        {
            g.setClip(0, 0, viewWidth, viewHeight);

            AnimatedSprite s;

            // Every sprite in the unsorted cellC list gets a collision update before anything is
            // drawn.
            for (s = cellC; s != null; s = s.previous)
                s.updateCollision();

            if (hasFlags(RENDER_BG_TILES))
            {
                final int VIEW_WIDTH = screenWidth;
                final int X_OFFSET = 0;

                final int VIEW_HEIGHT = screenHeight;
                final int Y_OFFSET = 0;

                g.setClip(X_OFFSET, Y_OFFSET, VIEW_WIDTH, VIEW_HEIGHT);

                int x_detracked = -levelCount;
                int y_detracked = -offsetY;
                int x_d2tracked  = x_detracked;
                int y_d2tracked = y_detracked;
                

                if(hasFlags(RENDER_ENEMIES))
                {
                    if (hasLayers)
                    {
                        drawOffsetY = 0;
                        drawOffsetX = 0;
                        clipStateX = clipStateY = 0;
                        // drawOffsetX and drawOffsetY grow by 2 and 4 for each layer, so layer n
                        // is drawn with offsets 2n and 4n.
                        for (layerIndex = 0; layerIndex < currentLayer; ++layerIndex)
                        {
                            drawLayer(drawOffsetX, drawOffsetY, g, x_d2tracked, y_d2tracked);

                            drawOffsetX += 2;
                            drawOffsetY += 4;

                        }
                    }
                }

                int tileX = X_OFFSET - x_detracked - 16;

                int tileY = Y_OFFSET - y_detracked - 16;

                final int CELL_SIZE = 16;
                // firstCol is the first column whose tile is not entirely left of x = -16. For
                // example, with levelCount = -40, tileX = -56 and (0+56-32)/16 = 1 with remainder
                // 8, which rounds up to 2. Column 2 is then drawn at x = -8.
                int firstCol = (X_OFFSET-tileX-32)/CELL_SIZE;
             
                if(((X_OFFSET) - tileX-32)%CELL_SIZE >0)
                    firstCol++;

                int firstRow = (Y_OFFSET- tileY-32)/CELL_SIZE;
                if(((Y_OFFSET) - tileY-32)%CELL_SIZE >0)
                    firstRow++;

                // When the map is scrolled right or down, the first row or column is already on
                // screen, so a negative start is clamped to 0.
                if (firstCol<0) firstCol=0;
                if (firstRow<0) firstRow=0;

                tileX = tileX + firstCol*CELL_SIZE;

                

                for (int col = firstCol; col < bonusScore; col++)
                {
                    // tileX is advanced before the draw, which is why the start was biased by -16:
                    // the first column lands exactly at levelCount + firstCol*16.
                    tileX += CELL_SIZE;
                    tileY = Y_OFFSET - y_detracked - 16;
                    tileY+= firstRow*CELL_SIZE;

                    for (int row = firstRow; row < keyCode; row++)
                    {
                        tileY += CELL_SIZE;

                        // Past the right edge, both loop counters are forced to their limits,
                        // which ends the whole pass. Past the bottom edge, only the current column
                        // ends.
                        if (tileX > VIEW_WIDTH + X_OFFSET)
                        {
                            col = bonusScore;
                            row = keyCode;

                        }
                        else if (tileY > VIEW_HEIGHT + Y_OFFSET)
                        {
                            row = keyCode;
                        }
                        else if (tileX < -CELL_SIZE || tileY < -CELL_SIZE)
                        {

                        }
                        else
                        {
                            final int MAP_WIDTH_SHIFTED = (bonusScore<<1);
                            // Each cell takes two shorts, so cell (col,row) starts at
                            // row*bonusScore*2 + col*2.
                            final int MAP_OFFSET =	row*MAP_WIDTH_SHIFTED + (col<<1);
                            short[] iy =	collisionGrid[mapCells[MAP_OFFSET] & 0xff];
                            // The clip is the tile cell intersected with the screen, so an image
                            // larger than 16 pixels is cut to its cell.
                            g.setClip(tileX, tileY, CELL_SIZE, CELL_SIZE);
                            g.clipRect(X_OFFSET, Y_OFFSET, VIEW_WIDTH, VIEW_HEIGHT);

                            if(iy[0] != -1)
                            {
                                int trasform;
                                final Image smallImage = icons[iy[0]];
                                final int w=smallImage.getWidth();
                                final int h=smallImage.getHeight();

                                // The second entry of animFrames2 picks the Sprite transform; any
                                // code not listed is drawn untransformed.
                                switch(animFrames2[iy[0]][1])
                                {
                                    case 0:
                                        trasform = Sprite.TRANS_NONE;
                                        break;

                                    case 1:
                                        trasform = Sprite.TRANS_MIRROR_ROT180;
                                        break;

                                    case 2:
                                        trasform = Sprite.TRANS_MIRROR;
                                        break;

                                    case 8:
                                        trasform = Sprite.TRANS_ROT180;
                                        break;

                                    case 4:
                                        trasform = Sprite.TRANS_ROT90;
                                        break;

                                    case 16:
                                        trasform = Sprite.TRANS_ROT270;
                                        break;

                                    case 5:
                                        trasform = Sprite.TRANS_MIRROR_ROT270;
                                        break;

                                    case 6:
                                        trasform = Sprite.TRANS_MIRROR_ROT90;
                                        break;


                                    default:
                                        trasform = Sprite.TRANS_NONE;
                                        break;

                                }

                                g.drawRegion(smallImage, 0, 0, w, h, trasform, tileX, tileY, Graphics.TOP | Graphics.LEFT);


                            }
                        }
                    }
                }



                // Restores the camera clip for the sprite pass that follows.
                g.setClip(cameraX, cameraY, clipW, clipH);

            }


            for(byte i=0;i<DEPTH_COUNT; ++i)
            {
                // Depth i is drawn only when bit 8<<i is set: depth 0 is tested with bit 8 and
                // depth 7 with bit 1024.
                if (hasFlags((short) (8 << i)))
                {
                    AnimatedSprite sprite_B1 = bucketHeads[i];

                    while(sprite_B1 != null)
                    {
                        s = sprite_B1;
                        // The link is read before painting, so the walk continues even if paint2
                        // changes the list.
                        sprite_B1 = s.previous;

                        // sprites carrying flag 32768 are drawn even when out of view
                        if(s.hasFlag(32768) || s.isInView())
                        {
                            s.paint2(g);
                        }
                    }
                }
            }


            if(hasFlags(RENDER_MENU))
            {
                for (int imageindex=0;imageindex<imageCount;imageindex++)
                {
                    // frameTableH uses three ints per image, so image n starts at index 3n.
                    int rectIndex = imageindex+imageindex+imageindex;
                    g.drawImage(frameImages[imageindex], (cameraX + frameTableH[rectIndex]) + levelCount, (cameraY + frameTableH[rectIndex+1]) + offsetY, Graphics.HCENTER | Graphics.VCENTER);


                }
            }

            if (isCoopMode() || isModeTwo())
            {
                g.setColor(invertColors ? 0xFE0D00 : 0xFFFFFF);


                for (int i = 0; i < particles.length; i++)
                {

                    int w=((particles[i][0] + (particles[i][3]*particles[i][2]))>>8);
                    int h=particles[i][1] >> 8;
                    int size = 256;

                    // The size shrinks to 85% once for each step below 5. Step 5 keeps 256, giving
                    // a 2-pixel square; step 3 gives 256→217→184, and 184*2>>8 is a 1-pixel
                    // square.
                    for(int a=0;a<5-particles[i][2];a++)
                    {
                        size= size*85/100;
                    }

                    g.fillRect(w,h, size*2>>8, size*2>>8);
                }
            }

            if(hasFlags(RENDER_HUD))
            {
                g.setColor(fillColor);
                fillRect(g, 0, 0, viewWidth, viewHeight);
            }


            for(int tempIndex=0;tempIndex< MENU_COUNT;++tempIndex)
            {
                // Each of the MENU_COUNT buttons whose flag 1 is set is covered by a black
                // rectangle.
                if(hasSpriteFlag(tempIndex, 1))
                {
                    g.setColor(0, 0, 0);
                    final int	i	= tempIndex*11;
                    fillRect(g, buttonBounds[i], buttonBounds[i+1], buttonBounds[i+2],buttonBounds[i+3]);
                }
            }


            if(enemyAlive)
                completed = drawWrapped(g, indexAK, 10,  viewHeight-53, viewWidth- 20, 47, elapsed, Graphics.HCENTER | Graphics.VCENTER);


            if (hasFlags(HUD_LAYERS))
            {
                g.setClip(0, 0, screenWidth, screenHeight);



                final byte left		= Player.lives;
                final byte	size	= Player.maxLives;
                // The maxLives > 0 test avoids dividing by zero. The bar has lives*23/maxLives
                // one-pixel strips, capped at 23; for example, 2 of 4 lives gives 11 strips.
                if (size > 0)
                {
                    final int	STARTX	= 33;
                    final int	WIDTH	= 24;
                    int		y	= 5+5;

                    g.setStrokeStyle(Graphics.SOLID);
                    int i = ((left *(WIDTH-1))/size);
                    if (i > WIDTH-1) i = WIDTH-1;
                    for (int x = 0; x < i; x++)
                    {
                        // Red stays at 255 while green and blue climb from 127 to 255 across the
                        // bar.
                        g.setColor(255 + x*(0)/(WIDTH-1),	127 + x*128/(WIDTH-1),	127 + x*128/(WIDTH-1));
                        g.fillRect(STARTX+x, y, 1, 4);
                    }
                }

                g.drawImage(titleImage, 4, 4, Graphics.TOP | Graphics.LEFT);

                g.drawImage(iconRight, iconLeftX, iconLeftY, Graphics.TOP | Graphics.RIGHT);


                if (indexAA != BattleScreen.pendingCount)
                {
                    indexAA = BattleScreen.pendingCount;
                    // The counter shows spawnCount - pendingCount padded to two digits, then "/"
                    // and the total; spawnCount 12 with pendingCount 7 gives "05/12".
                    levelText = ((BattleScreen.spawnCount - BattleScreen.pendingCount) < 10 ? "0" : "") + (BattleScreen.spawnCount - BattleScreen.pendingCount);
                    levelText = levelText + "/" + BattleScreen.spawnCount;
                }

                drawString(g, levelText, leftX, bottomMargin, Graphics.TOP | Graphics.RIGHT);

                g.setClip(0, 0, screenWidth, screenHeight);
            }


            if (!isReady2())
            {
                g.setClip(0, 0, screenWidth, screenHeight);
                // When enemyAlive or exitRequested is set, iconNormal is drawn on the left and
                // iconFive on the right unless completed or exitRequested. Otherwise the hudFrame
                // pair is drawn, and the right-hand frame is hidden while button 0 has flag 1 set.
                if (enemyAlive || exitRequested)
                {
                    g.drawImage(iconNormal, 0, viewHeight, Graphics.BOTTOM | Graphics.LEFT);

                    if (completed || exitRequested)
                    {
                    }
                    else
                    {
                        g.drawImage(iconFive, viewWidth, viewHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    }

                }
                else
                {

                    g.drawImage(hudFrame, 0, viewHeight, Graphics.BOTTOM | Graphics.LEFT);

                    if (!hasSpriteFlag(0, 1))
                    {
                        g.drawImage(hudFrameAlt, viewWidth, viewHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    }

                }
            }

           g.setClip(0, 0, screenWidth, screenHeight);
        }
    }



    /**
     * queueSound sets bits in flags4, the same word that drawScene reads as render flags.
     */
    public static void queueSound(final int	flag)
    {
        flags4 |= (flag);
    }


    private static void clearFlags(final int	flag)
    {
        flags4		&= ~flag;

    }


    /**
     * Returns true when any bit of flag is set, not only when all of them are.
     */
    private static boolean hasFlags(final int flag)
    {
        if((flags4 & flag) != 0)
            return true;

        return false;
    }






    /**
     * If the sprite heads the unsorted list or any depth list, that head moves to the sprite's
     * previous link before the node is unlinked. Without this step, a head would keep pointing at
     * the removed sprite.
     */
    private static void unlinkNode(final AnimatedSprite sprite)
    {
        if(sprite == cellC)
            cellC = sprite.previous;

        else
        {
            for(int bucket = 0; bucket<bucketHeads.length; ++bucket)
            {
                if (bucketHeads[bucket] == sprite)
                    bucketHeads[bucket] = sprite.previous;
            }
        }

        AnimatedSprite.unlink(sprite);
    }


    /**
     * Detaches the sprite from its render list and removes it from the sprite lists.
     */
    public static void removeNode(final AnimatedSprite sprite)
    {
        unlinkNode(sprite);
        AnimatedSprite.removeFromLists(sprite);
    }


    /**
     * Adds the sprite to the given depth bucket, or to the unsorted list when depth is -1,
     * and inserts it into both sorted sprite lists.
     */
    public static void addNode(final AnimatedSprite sprite, final int depth)
    {
        // A depth of -1 puts the sprite on the unsorted cellC list, which drawScene updates but
        // never paints. Any other depth must be a valid index into bucketHeads.
        if(depth!= -1)
            insertNodeAt(sprite, depth);
        else
            pushNode(sprite);

        // cellB keeps the first sprite added since the last resetNodes.
        if (cellB == null)
            cellB = sprite;

        AnimatedSprite.insertSorted(sprite, true);
        AnimatedSprite.insertSorted(sprite, false);
    }


    private static void insertNodeAt(final AnimatedSprite sprite, final int depth)
    {
        if (bucketHeads[depth] != null)
            AnimatedSprite.linkAfter(bucketHeads[depth], sprite);

        // The new sprite becomes the head, and walks follow previous from it.
        bucketHeads[depth] = sprite;
    }


    private static void pushNode(final AnimatedSprite sprite)
    {
        if(cellC != null)
            AnimatedSprite.linkAfter(cellC, sprite);

        cellC = sprite;
    }


    /**
     * Clears all render lists.
     */
    public static void resetNodes()
    {
        // Turns off the full-view fill. The bucket array is kept and only its heads are cleared,
        // and with imageCount at 0 no overlay images are drawn.
        clearFlags(RENDER_HUD);


        cellB = null;
        dirtyFlags = null;


        cellC = null;

        if(bucketHeads != null)
        {
            for(int i = 0; i<bucketHeads.length; i++)
                bucketHeads[i] = null;
        }

        imageCount = 0;
    }

    /**
     * Notifies all sprites within the given area that they have been hit.
     * @param id     value passed to each hit sprite
     * @param left   left edge of the area
     * @param right  right edge of the area
     * @param top    top edge of the area
     * @param bottom bottom edge of the area
     * @param who    The object that is notifying the targets of the impact; the current player when null.
	 */
    public static void notifyNodesInArea(final	int	id,	final int left, final int right, final int top, final int bottom, AnimatedSprite who)
    {
        // A target is hit only if its box strictly overlaps the area, so boxes that merely touch
        // an edge are missed. The walks start after who, so who itself is never tested, and a
        // sprite reached by both chains gets onHit once per chain.
        if(who == null)
            who = currentMenu;

        for(AnimatedSprite target = who.getNextSprite(); target != null; target = target.getNextSprite())
        {
            if(target.getLeft() < right && target.getRight() > left)
                if(target.getTop() < bottom && target.getBottom() > top)
                    target.onHit(id);
        }

        for(AnimatedSprite target = who.getNextSpriteAlt(); target != null; target = target.getNextSpriteAlt())
            if(target.getLeft() < right && target.getRight() > left)
                if(target.getTop() < bottom && target.getBottom() > top)
                    target.onHit(id);
    }


    /**
     * Installs the key-to-event table and resets the mask state that readInput uses.
     */
    private static void loadEvents(final	int[] 		keys,
                                   final 	short[]	keyEvents,
                                   final	int		mask,
                                   final	byte		keyMode)
    {
        eventData	= keyEvents;

        setKeyTable(keys);
        setKeyMode(keyMode);

        activeMask = 0;

        eventMask = mask;
    }


    private static void readInput()
    {
        for(int i=0;i<colCount;++i)
        {
            final int	key = intTableJ[i];
            boolean	dispatch = false;

            int mask = getKeyMask(key);


            if ((eventMask & mask) != 0)
            {
                // A masked key fires only when its mask differs from the last one fired, so
                // holding it queues one event. Unmasked keys queue an event on every call.
                if (activeMask2 != mask)
                {
                    activeMask2 = mask;
                    dispatch = true;
                }
            }
            else
            {
                dispatch = true;
            }

            if(dispatch)
            {
                // A key outside eventData is ignored instead of indexing past the end.
                if (key < eventData.length)
                {
                    final short v = eventData[key];

                    insertEvent(v, 0, null);

                }
            }
        }


        // With no keys held, the remembered mask is cleared, so the same masked key can fire on
        // its next press.
        if (colCount == 0)
            activeMask2 = 0;


    }


    public static void clearEvents()
    {
        // The empty state has eventHead in the middle and eventTail one slot after it. Every slot
        // is also cleared, including its target reference.
        eventHead = eventIds.length>>1;
        eventTail = eventHead+1;

        for(int i=0;i<eventIds.length;++i)
        {
            cellArrayC[i]		= null;
            eventIds[i]	= -1;
            eventTimes[i]	= 0;
        }
    }

    /**
     * Removes at most one event per call, and only if the earliest one is due. It returns -1 when
     * the queue is empty or nothing is due yet. When the event has a target sprite, the id is also
     * passed to that sprite's dispatchFlag.
     */
    private static short pollEvent()
    {
        short eventID = -1;
        final int time = wrapIndex(eventHead+1);

        if(time!=eventTail && eventTimes[time] <= eventClock)
        {
            eventID = eventIds[time];
            eventTimes[time] = 0;
            eventHead = time;
            AnimatedSprite targ;


            if(cellArrayC[time] != null)
            {

                targ = cellArrayC[time];

                cellArrayC[time] = null;

                targ.dispatchFlag(eventID);
            }
        }

        return eventID;
    }

    public static void queueEvent(final short id)
    {
        insertEvent(id, 0, null);
    }

    public static void queueEventDelayed(final short id, final long delay)
    {
        insertEvent(id, delay, null);
    }

    public static void queueEventNode(final short id, AnimatedSprite dest)
    {
        insertEvent(id, 0, dest);
    }

    /**
     * Inserts an event into the time-ordered ring buffer, growing the buffer when it is full.
     */
    public static void insertEvent(final short id, final long delay, final AnimatedSprite dest)
    {
        // When eventTail reaches eventHead, the arrays hold length-1 events and must grow. The
        // copy moves them to a buffer 20 slots longer, starting at slot 10; for example, length 20
        // becomes 40 with eventHead 9, eventTail 29 and the events in slots 10 to 28.
        if(eventTail == eventHead)
        {
            int j = 10;
            final short	tmpIDs[]   	 = new short[eventIds.length + (10*2)];
            final long	tmpTimes[] 	 = new long[eventIds.length  + (10*2)];
            final AnimatedSprite	tmpTargs[] = new AnimatedSprite[eventIds.length+ (10*2)];

            for(int i = eventHead+1; j<eventIds.length+10; j++, i++)
            {
                if(i>=eventIds.length)i-=eventIds.length;

                tmpIDs[j]	= eventIds[i];
                tmpTimes[j]	= eventTimes[i];
                tmpTargs[j]	= cellArrayC[i];
            }

            eventHead	= 10-1;
            eventTail	= (10-1)+eventIds.length;
            eventIds	= tmpIDs;
            eventTimes	= tmpTimes;
            cellArrayC	= tmpTargs;
        }

        int i; boolean hadDupe = false;
        long value =eventClock+delay;
        int low = eventHead+1;
        // high is the unwrapped index of the last event, with the length added when the live range
        // wraps past the end. An empty queue gives high = low-1, and the search loop is skipped.
        int high = low - (eventTail-1) > 1 ? (eventTail-1)+eventIds.length : (eventTail-1);
        int index = -1;
        boolean direction = false;
        // only the first probe decides whether entries shift toward the head
        boolean firstStep = true;

        while (index == -1 && low <= high)
        {

            i = (low+high) >>1;
            if(value == eventTimes[wrapIndex(i)])
                index = wrapIndex(i);
            else if(value < eventTimes[wrapIndex(i)])
            {
                high = i-1;
                if (firstStep)
                {
                    // If the new time is earlier than the middle event, the front half is shifted
                    // toward eventHead; otherwise the back half is shifted toward eventTail. This
                    // moves at most about half of the events.
                    direction = true;
                }
            }

            else
            {
                low = i+1;
            }

            firstStep = false;
        }

        if(index != -1)
        {
            // After an exact match, the index moves past all events with the same time, so events
            // due together keep the order in which they were queued.
            while((index != eventTail) && (eventTimes[index] == value))
            {
                hadDupe = true;

                index = wrapIndex(index+1);
            }

            if(direction)
            {
                if(hadDupe)
                {
                    index = wrapIndex(index-1);
                }
            }

        }
        else
        {
            // Back shifting writes the event before the old occupant of spot, so spot must be the
            // first later event; front shifting writes after it, so spot steps back to the last
            // earlier event. For example, times 5,10,15,20 with 12 inserted give spot=15's slot,
            // shifted back, while 7 inserted gives spot=5's slot, shifted front.
            index = wrapIndex(low);

            if(direction)
            {
                if(value < eventTimes[index])
                    index = wrapIndex(index-1);
            }
        }

        final AnimatedSprite queueTarget = dest;
        final boolean front = direction;
        final long time = value;
        final short currentID = id;
        final int spot = index;

        if(!front)
        {
            i = eventTail;

            while(i!=spot)
            {
                int v = wrapIndex(i-1);
                eventIds[i] = eventIds[v];
                eventTimes[i] = eventTimes[v];
                cellArrayC[i] = cellArrayC[v];

                if(i == 0) i = eventIds.length;
                i--;
            }

            // Both branches open exactly one slot at spot, by moving eventTail forward or
            // eventHead back.
            i = ++( eventTail);
            eventTail = wrapIndex(i);
        }
        else
        {
            i = eventHead;

            while(i!= spot)
            {
                int v = wrapIndex(i+1);
                eventIds[i] = eventIds[v];
                eventTimes[i] = eventTimes[v];
                cellArrayC[i] = cellArrayC[v];

                if(i == eventIds.length-1) i=-1;
                i++;
            }

            i = --( eventHead);
            eventHead = wrapIndex(i);
        }

        eventIds[spot] = currentID;
        eventTimes[spot] = time;
        cellArrayC[spot] = queueTarget;
    }



    /**
     * The event is matched by both id and the same target reference; when no entry matches, a new
     * event is inserted instead. After its time changes, the entry is swapped toward the head
     * while it is earlier than its predecessor, and then toward the tail while it is later than
     * its successor.
     */
    public static void updateEventTime(final 	short id,  final long	delay, final	AnimatedSprite ent)
    {
        int poll_id = -1;
        int low = eventHead+1;
        int high = low - (eventTail-1) > 1 ? (eventTail-1)+eventIds.length : (eventTail-1);

        for(int i = low; poll_id==-1 && i <= high; i++)
            if(eventIds[wrapIndex(i)] == id && cellArrayC[wrapIndex(i)] == ent)
                poll_id = i;


        if(poll_id == -1)
        {
            insertEvent(id, delay, ent);
            return;
        }

        poll_id = wrapIndex(poll_id);
        long newTime = eventClock + delay;
        eventTimes[poll_id] = newTime;
        low = wrapIndex(low);

        while((poll_id != low) && eventTimes[poll_id] < eventTimes[wrapIndex(poll_id-1)])
        {
            final int	neighborID	= wrapIndex(poll_id-1);

            eventTimes[poll_id]	= eventTimes[neighborID];
            eventIds[poll_id] 	= eventIds[neighborID];
            cellArrayC[poll_id] 	= cellArrayC[neighborID];

            eventTimes[neighborID]	= newTime;
            eventIds[neighborID] 	= id;
            cellArrayC[neighborID] 	= ent;

            poll_id	= neighborID;
        }

        high = wrapIndex(high);

        while((poll_id != high) && eventTimes[poll_id] > eventTimes[wrapIndex(poll_id+1)])
        {
            final int	neighborID	= wrapIndex(poll_id+1);

            eventTimes[poll_id]	= eventTimes[neighborID];
            eventIds[poll_id] 	= eventIds[neighborID];
            cellArrayC[poll_id] 	= cellArrayC[neighborID];

            eventTimes[neighborID]	= newTime;

            eventIds[neighborID] 	= id;
            cellArrayC[neighborID] = ent;

            poll_id = neighborID;
        }
    }


    /**
     * Removes only the first event with this id, whatever its target, and closes the gap by
     * shifting later entries down one slot. Returns false when no event has the id.
     */
    public static boolean removeEvent(final short id)
    {
        int		i;
        int		targetIndex = -1;
        int		neighborIndex;
        final int low = eventHead+1;
        final int high = low - (eventTail-1) > 1 ? (eventTail-1)+eventIds.length : (eventTail-1);

        for(i = low; targetIndex == -1 && i <= high; i++)
        {
            if(eventIds[wrapIndex(i)] == id)
                targetIndex = i;
        }


        if(targetIndex != -1)
        {
            for(i = targetIndex; i <= high; i++)
            {
                neighborIndex		= wrapIndex(i);
                targetIndex	= wrapIndex(i+1);

                eventIds[neighborIndex]	= eventIds[targetIndex];
                eventTimes[neighborIndex]	= eventTimes[targetIndex];
                cellArrayC[neighborIndex] = cellArrayC[targetIndex];

            }

            eventTail = wrapIndex(--eventTail);
            return true;
        }

        return false;
    }




    /**
     * The index is corrected by one array length at most, so it is valid only for inputs from
     * -length up to 2*length-1. Unwrapped indices such as high stay inside that range.
     */
    private static int wrapIndex(final int i)
    {
        int k = i;
        if(k>= eventIds.length) k-=eventIds.length;
        else if(k<0) k+=eventIds.length;
        return k;
    }




}
