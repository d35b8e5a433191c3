/*
 * A configurable stage object that picks a win or lose path by chance and can reset itself a
 * limited number of times. queryTile reads a properties array into the fields, places the sprite
 * and starts it in state 0. Event 500 chooses a path: the win path moves through events 1900, 1903
 * and 1904, and the lose path (1901) returns to state 0. Overlaps, shape hits, or dropping below
 * the view in state 6 call advanceRetry, which moves the sprite back to its start and posts 1902.
 */
import javax.microedition.lcdui.Graphics;

public final class StageScreen extends Sprite {

	private short finishEvent;
	private short winEvent;
	private short loseEvent;
	private short retriesLeft;
	private short retryEvent;
	private byte variant;
	private byte level;
	/**
	 * Static, so it is shared by every instance; after one overlap queues the hit, later overlaps
	 * skip it until resetIntro runs.
	 */
	private static boolean introShown;
	private short offsetX2, offsetY;
	private short fallLimit;

	/**
	 * Indexed by state index 0 to 5 as set through setState.
	 */
	private static long stateMasks[] = {
		1L, 2L, 16L, 40L, 192L, 4L
	};
	
	public static void resetIntro()
	{
		introShown = false;
	}
	
	public void loadGraphics(int frameSet, int subIndex, int pivotY, boolean mirror)
	{
		this.subIndex = (byte)subIndex;
		this.group = (byte)frameSet;
		// Uses image slot 1 when getDuration is 1 and slot 2 otherwise; queryTile reads the height
		// from the same slot.
		loadImage((byte)(getDuration() == 1 ? 1 : 2), true);
	}

	public int queryTile(int tx, int ty, int tw, int th, short properties[])
	{
		// Properties layout: 0 frame, 1 level, 2 retries, 3 variant, 4 win, 5 finish, 6 lose, 7
		// retry, 9 speed or fall limit.
		level = (byte)properties[1];
		winEvent = properties[4];
		finishEvent = properties[5];
		loseEvent = properties[6];
		retriesLeft = properties[2];
		retryEvent = properties[7];
		variant = (byte)properties[3];
		// Only when the retry event value is 1 does properties[9] set maxSpeedY with fallLimit
		// zero; onStateAdded 1903 then moves up instead of clearing flag 128.
		if(properties[7] == 1)
		{
			maxSpeedY = properties[9];
			fallLimit = 0;
		} else
		{
			fallLimit = properties[9];
		}
		setFrame(properties[0]);
		setFrames(stateMasks);
		setPosition(Game.gridToScreenX(tw), Game.gridToScreenY(th) + 12);
		setFlags(1180293);
		setMode((byte)2);
		int i = posY;
		// With duration 1 the sprite moves up by half the image height, otherwise down; for
		// example, a 20-pixel image shifts it by 10.
		if(getDuration() == 1)
			posY = (short)(i - (images[1].getHeight() >> 1));
		else
			posY = (short)(i + (images[2].getHeight() >> 1));
		// Start position that advanceRetry restores.
		offsetX2 = posX;
		offsetY = posY;
		resetMask();
		addMask(1);
		setKind((byte)0);
		setLayer(0x20000);
		setState((byte)0);
		return 2;
	}

	public void drawSprite(Graphics graphics, int x, int y)
	{
		graphics.drawRegion(images[imageIndex], 0, 0, images[imageIndex].getWidth(), images[imageIndex].getHeight(), imageCodes[imageIndex], x, y, 3);
	}

	public void paint(Graphics graphics)
	{
		if(hasStateBit(32L))
		{
			// shake horizontally for this frame only
			int dx = Game.randomRange(-2, 2);
			int x = posX;
			posX += dx;
			super.paint(graphics);
			// Restores posX so the random shake never builds up across frames.
			posX = (short)x;
		} else
		{
			super.paint(graphics);
		}
	}

	public long getStateCode(short event)
	{
		switch(event)
		{
		case 500:
			return 1;

		case 1901:
			return 2;

		case 1900:
			return 16;

		case 1903:
			return 8;

		case 1902:
			return 4;

		case 1904:
			return 128;
		}
		// Any other event maps to -1.
		return -1;
	}

	public void onStateAdded(short event)
	{
		switch(event)
		{
		case 500:
			// level is the chance in percent of taking the win path
			if(Game.randomRange(1, 101) - 1 < level)
			{
				setState((byte)2);
				Game.postEvent((short)1900, winEvent, this);
			} else
			{
				setState((byte)1);
				Game.postEvent((short)1901, loseEvent, this);
			}
			break;

		case 1901:
			setState((byte)0);
			break;

		case 1900:
			setState((byte)3);
			Game.postEvent((short)1903, finishEvent, this);
			break;

		case 1903:
			setState((byte)4);
			if(fallLimit != 0)
				clearFlag(128);
			else
				moveUp();
			addFlag(256);
			clearFlag(0x80000);
			clearMask(2);
			// Posts 1904 with 500L; handling 1904 adds mask 2 back, which was cleared just above.
			Game.postEvent((short)1904, 500L, this);
			break;

		case 1902:
			setState((byte)0);
			addFlag(1);
			addFlag(4);
			break;

		case 1904:
			addMask(2);
			break;
		}
	}

	public void onReset()
	{
	}

	public void onOverlapBegin(Sprite sprite, int side, int type)
	{
		// Only a sprite that has left state 0 is reset.
		if(getState() != 0)
			advanceRetry();
		sprite = Game.getPlayer();
		if(sprite.getState() != 39 && sprite.getState() != 32)
			sprite.addStateBits(0x400000000L);
		if(!introShown)
		{
			Sprite.queueHit(variant, (short)29, this);
			introShown = true;
			Game.postDelayed((short)117, 2000L);
		}
	}

	public void onHitShape(short properties[], int rx, int ry, int rw, int rh)
	{
		advanceRetry();
	}

	public void onCollide()
	{
		if(hasStateBit(64L) && getHitTop() > Sprite.viewBottom)
			advanceRetry();
	}

	private void advanceRetry()
	{
		// With no retries left, all flags are cleared and the sprite stays where it is.
		if(retriesLeft == 0)
		{
			clearAllFlags();
			return;
		}
		// a negative count means unlimited retries
		if(retriesLeft > 0)
			retriesLeft--;
		Game.postEvent((short)1902, retryEvent, this);
		setState((byte)5);
		setPosition2(offsetX2, offsetY);
		resetMask();
		addMask(1);
		stop();
		clearFlag(1);
		clearFlag(4);
		clearFlag(256);
		addFlag(128);
		addFlag(0x80000);
	}

}
