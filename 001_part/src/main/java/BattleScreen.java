public final class BattleScreen extends Enemy {

	private short nextEvent;
	private byte sideIndex;
	/**
	 * One mask per state index 0 to 12.
	 */
	private static long stateMasks[] = {
		56L, 2048L, 33L, 4144L, 1024L, 16L, 56L, 52L, 48L, 48L, 
		192L, 768L, 0L
	};
	public static int spawnCount;
	public static int pendingCount;
	private boolean actionPending;

	public BattleScreen()
	{
		setLayer(16);
		setStateFlags(stateMasks);
		setStateIndex((byte)0);
	}

	protected void steer()
	{
		setExtraFlags(2);
	}

	public int probeHit(int tx, int ty, int tw, int th, short properties[])
	{
		super.probeHit(tx, ty, tw, th, properties);
		short defaults[] = EventManager.lookupStats(tx, ty);
		walkSpeed = defaults[0];
		nextEvent = properties[7];
		hitPoints = (byte)properties[2];
		sideIndex = (byte)properties[3];
		fallLimit = properties[6];
		setFacing((byte)properties[1]);
		if(properties[5] == 1)
			setFlags(128);
		setFlags(256);
		setFrameIndex(properties[0]);
		setExtraFlags(3);
		setMode((byte)3);
		// The default state is applied and then overridden by state 0, so any side effects of
		// entering the default state still run.
		setStateIndex(EventManager.defaultState);
		actionPending = false;
		setStateIndex((byte)0);
		return 2;
	}

	public void onEnter()
	{
		adjustToSlope();
	}

	public void moveTo(int x, int y)
	{
		targetX = (short)x;
		targetY = (short)y;
		setStateIndex((byte)6);
		setFlags(1024);
	}

	public void update(long elapsed)
	{
		// Re-entering state 4 restores hitPoints to 5 every update and schedules event 701, which
		// later returns the sprite to state 0.
		if(stateIndex == 4)
		{
			setStateIndex((byte)4);
			hitPoints = 5;
			EventManager.scheduleEvent((short)701, 3000L, this);
		}
		super.update(elapsed);
		if(stateIndex == 0)
		{
			actionPending = false;
			resetPatrol();
		}
		// Facing is frozen in state 1; otherwise it follows horizontal movement, and stays
		// unchanged when not moving.
		if(stateIndex != 1)
			if(isMovingLeft())
				setFacing((byte)1);
			else
			if(isMovingRight())
				setFacing((byte)0);
	}

	public void onTick()
	{
		super.onTick();
		// States 8 and 9 fall back to state 0 on each tick; state 12 stops blocking.
		if(stateIndex != 8 && stateIndex != 9)
		{
			if(stateIndex == 12)
				clearBlocking();
		} else
		{
			setStateIndex((byte)0);
		}
	}

	public void onHit(int damage)
	{
		if(getStateIndex() == 11)
		{
			setStateIndex((byte)0);
			EventManager.fireEvent((short)22);
		}
		super.onHit(damage);
	}

	public long getStateBit(short event)
	{
		switch(event)
		{
		case 500:
			return 8L;

		case 512:
			return 1L;

		case 514:
			return 1024L;

		case 510:
		case 511:
			return 32L;

		case 505:
			return 4L;

		case 504:
			return 16L;

		case 703:
			return 512L;

		case 701:
			return 128L;

		case 700:
			return 64L;

		case 702:
			return 256L;
		}
		return -1L;
	}

	public void onFlag(short event)
	{
		super.onFlag(event);
		AnimatedSprite sprite;
		switch(event)
		{
		case 500:
			if(actionPending)
			{
				actionPending = false;
				zeroHorizontal();
				setStateIndex((byte)7);
				clearFlags(1024);
				sprite = EventManager.currentActor();
				reverseIfBlocked(sprite);
				EventManager.scheduleEvent((short)505, nextEvent, this);
			}
			break;

		case 505:
			resetVelocity();
			setStateIndex((byte)8);
			break;

		case 703:
		case 514:
			// pendingCount is shared across all instances, and event 101 fires once it reaches
			// zero or below, so extra decrements past zero fire it again.
			pendingCount--;
			if(pendingCount <= 0)
				EventManager.fireEvent((short)101);
			break;

		case 702:
			break;

		case 701:
			addExtraFlag(1);
			setStateIndex((byte)0);
			break;

		case 700:
			break;
		}
	}

	public void onCollidedBy(AnimatedSprite sprite, int side, int type)
	{
		// Only sprites on layer 1 trigger a reaction.
		if(sprite.getLayer() != 1)
			return;
		actionPending = true;
		if(stateIndex == 10)
		{
			if(sprite.getStateIndex() != 40 && sprite.getStateIndex() != 42)
				dispatchFlag((short)700);
		} else
		if(stateIndex == 8)
		{
			// only when struck from the side it faces
			if(side < 0 && facing == 0 || side > 0 && facing == 1)
				AnimatedSprite.registerEvent(sideIndex, (short)29, this);
			setStateIndex((byte)9);
		}
	}

	public void onCollideRect(short properties[], int rx, int ry, int rw, int rh)
	{
		EventManager.resolveCollision(this, rx, ry, rw, rh);
	}

	public void onFocus(boolean focused)
	{
		// Pending frame data is cleared first so states with no case here apply an empty
		// selection.
		AnimatedSprite.resetPending(-1, true, false, true, false);
		switch(stateIndex)
		{
		case 0:
		case 5:
		case 7:
			setPendingIndex(1, 0);
			break;

		case 1:
		case 4:
			setPendingFrame(5, 4, false, true);
			break;

		case 6:
			setPendingIndex(1, 0);
			break;

		case 8:
			setPendingFrame(3, 2, false, true);
			break;

		case 10:
			setPendingFrame(11, 10, true, true);
			break;

		case 12:
			setPendingFrame(9, 8, false, true);
			break;
		}
		applyPending();
	}

}
