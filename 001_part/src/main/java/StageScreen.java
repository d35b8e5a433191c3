import javax.microedition.lcdui.Graphics;

public final class StageScreen extends AnimatedSprite {

	private short finishEvent;
	private short winEvent;
	private short loseEvent;
	private short retriesLeft;
	private short retryEvent;
	private byte variant;
	private byte level;
	private static boolean introShown;
	private short offsetX2, offsetY;

	/**
	 * Indexed by state index 0 to 5 as set through setStateIndex.
	 */
	private static long stateMasks[] = {
		1L, 2L, 16L, 40L, 192L, 4L
	};
	
	public static void resetIntro()
	{
		introShown = false;
	}
	
	public void initialize(int frameSet, int frameOffset, int pivotY, boolean mirror)
	{
		this.frameOffset = (byte)frameOffset;
		this.frameSet = (byte)frameSet;
		loadFrame((byte)(getLastAttr() == 1 ? 1 : 2), true);
	}

	public int probeHit(int tx, int ty, int tw, int th, short properties[])
	{
		level = (byte)properties[1];
		winEvent = properties[4];
		finishEvent = properties[5];
		loseEvent = properties[6];
		retriesLeft = properties[2];
		retryEvent = properties[7];
		variant = (byte)properties[3];
		// Only when the retry event value is 1 does properties[9] set jumpSpeed with fallLimit
		// zero; onFlag 1903 then moves up instead of clearing flag 128.
		if(properties[7] == 1)
		{
			jumpSpeed = properties[9];
			fallLimit = 0;
		} else
		{
			fallLimit = properties[9];
		}
		setFrameIndex(properties[0]);
		setStateFlags(stateMasks);
		setPosition(EventManager.cellToX(tw), EventManager.cellToY(th) + 8);
		setCollisionMask(1180293);
		setMode((byte)2);
		// A frame-1 sprite is raised by half its image height and any other is lowered by half, so
		// the anchor sits at the frame's edge rather than its centre.
		int i = screenY;
		if(getLastAttr() == 1)
			screenY = (short)(i - (frameImages[1].getHeight() >> 1));
		else
			screenY = (short)(i + (frameImages[2].getHeight() >> 1));
		// The adjusted position is saved so advanceRetry can put the sprite back exactly where it
		// started.
		offsetX2 = screenX;
		offsetY = screenY;
		clearExtraFlags();
		addExtraFlag(1);
		setAnchorType((byte)0);
		setLayer(0x20000);
		setStateIndex((byte)0);
		return 2;
	}

	public void paintAt(Graphics graphics, int x, int y)
	{
		graphics.drawRegion(frameImages[imageIndex], 0, 0, frameImages[imageIndex].getWidth(), frameImages[imageIndex].getHeight(), frameLayers[imageIndex], x, y, 3);
	}

	public void paint2(Graphics graphics)
	{
		if(hasStateBit(32L))
		{
			// shake horizontally for this frame only
			int dx = EventManager.randomRange(-2, 2);
			int x = screenX;
			screenX += dx;
			super.paint2(graphics);
			// The original x is restored after painting so the shake offset never accumulates
			// across frames.
			screenX = (short)x;
		} else
		{
			super.paint2(graphics);
		}
	}

	public long getStateBit(short event)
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
		// Events not listed here map to -1.
		return -1;
	}

	public void onFlag(short event)
	{
		switch(event)
		{
		case 500:
			// level is the chance in percent of taking the win path
			if(EventManager.randomRange(1, 101) - 1 < level)
			{
				setStateIndex((byte)2);
				EventManager.scheduleEvent((short)1900, winEvent, this);
			} else
			{
				setStateIndex((byte)1);
				EventManager.scheduleEvent((short)1901, loseEvent, this);
			}
			break;

		case 1901:
			setStateIndex((byte)0);
			break;

		case 1900:
			setStateIndex((byte)3);
			EventManager.scheduleEvent((short)1903, finishEvent, this);
			break;

		case 1903:
			setStateIndex((byte)4);
			if(fallLimit != 0)
				clearFlags(128);
			else
				moveUp();
			setFlags(256);
			clearFlags(0x80000);
			clearExtraFlag(2);
			EventManager.scheduleEvent((short)1904, 500L, this);
			break;

		case 1902:
			setStateIndex((byte)0);
			setFlags(1);
			setFlags(4);
			break;

		case 1904:
			addExtraFlag(2);
			break;
		}
	}

	public void onEnter()
	{
	}

	public void onHitBy(AnimatedSprite sprite, int side, int type)
	{
		if(getStateIndex() != 0)
			advanceRetry();
		sprite = EventManager.currentActor();
		if(sprite.getStateIndex() != 39 && sprite.getStateIndex() != 32)
			sprite.setStateBits(0x400000000L);
		// The intro event registers once per run until resetIntro clears the static flag.
		if(!introShown)
		{
			AnimatedSprite.registerEvent(variant, (short)29, this);
			introShown = true;
			EventManager.scheduleDelayed((short)117, 2000L);
		}
	}

	public void onCollideRect(short properties[], int rx, int ry, int rw, int rh)
	{
		advanceRetry();
	}

	public void onOutOfView()
	{
		if(hasStateBit(64L) && getHitTop() > AnimatedSprite.clipMaxY)
			advanceRetry();
	}

	private void advanceRetry()
	{
		// With no retries left the sprite stops blocking and is not reset.
		if(retriesLeft == 0)
		{
			clearBlocking();
			return;
		}
		// a negative count means unlimited retries
		if(retriesLeft > 0)
			retriesLeft--;
		EventManager.scheduleEvent((short)1902, retryEvent, this);
		setStateIndex((byte)5);
		// Position, velocity and flags are restored to their start values before the retry event
		// fires.
		setPosition2(offsetX2, offsetY);
		clearExtraFlags();
		addExtraFlag(1);
		resetVelocity();
		clearFlags(1);
		clearFlags(4);
		clearFlags(256);
		setFlags(128);
		setFlags(0x80000);
	}

}
