/**
 * A path-following sprite that uses Loader's hit rules. After the hero leaves its overlap, event
 * 500 makes it stop and face him, and nextEvent ms later event 505 halts it in state 8; a leave
 * during animation 8 may queue hit 29. When downed it regains 5 points, and event 701 brings it
 * back three seconds on. Events 514 and 703 count down the shared pendingCount and fire game event
 * 101 at zero.
 */
public final class Mine extends Loader {

	private short nextEvent;
	private byte sideIndex;
	private static long stateMasks[] = {
		56L, 2048L, 33L, 4144L, 1024L, 16L, 56L, 52L, 48L, 48L, 
		192L, 768L, 0L
	};
	public static int spawnCount;
	public static int pendingCount;
	private boolean actionPending;
	private short fallLimit;

	public Mine()
	{
		setLayer(16);
		setFrames(stateMasks);
		setState((byte)0);
	}

	/**
	 * Replaces Loader's steer: a downed mine gets no new velocity and keeps its layer; only its
	 * mask becomes 2.
	 */
	protected void steer()
	{
		setMask(2);
	}

	public int queryTile(int tx, int ty, int tw, int th, short properties[])
	{
		super.queryTile(tx, ty, tw, th, properties);
		short defaults[] = Game.getObjectParams(tx, ty);
		maxSpeedX = defaults[0];
		nextEvent = properties[7];
		hitPoints = (byte)properties[2];
		sideIndex = (byte)properties[3];
		fallLimit = properties[6];
		setFacing((byte)properties[1]);
		if(properties[5] == 1)
			addFlag(128);
		addFlag(256);
		setFrame(properties[0]);
		setMask(3);
		setMode((byte)3);
		setState(Game.defaultState);
		actionPending = false;
		setState((byte)0);
		return 2;
	}

	public void onReset()
	{
		snapToGround();
	}

	public void setTarget(int x, int y)
	{
		targetX = (short)x;
		targetY = (short)y;
		setState((byte)6);
		addFlag(1024);
	}

	public void update(long elapsed)
	{
		// Runs on every update while animation is 4: hit points go back to 5, and 701 three
		// seconds on adds mask bit 1 and sets state 0.
		if(animation == 4)
		{
			setState((byte)4);
			hitPoints = 5;
			Game.postEvent((short)701, 3000L, this);
		}
		super.update(elapsed);
		if(animation == 0)
		{
			actionPending = false;
			snapToPath();
		}
		// Facing follows horizontal motion except in animation 1, where the facing that
		// applyDamage set toward the hero stays.
		if(animation != 1)
			if(isMovingLeft())
				setFacing((byte)1);
			else
			if(isMovingRight())
				setFacing((byte)0);
	}

	public void onTick()
	{
		super.onTick();
		if(animation != 8 && animation != 9)
		{
			if(animation == 12)
				clearAllFlags();
		} else
		{
			setState((byte)0);
		}
	}

	public void applyDamage(int damage)
	{
		// A hit in state 11 first resets the sprite to state 0 and fires game event 22, then costs
		// points as usual.
		if(getState() == 11)
		{
			setState((byte)0);
			Game.fireEvent((short)22);
		}
		super.applyDamage(damage);
	}

	public long getStateCode(short event)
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

	public void onStateAdded(short event)
	{
		// Loader reacts first, so 504, 510, 511, 512 and 514 also get its damage, push, stop or
		// flag clearing.
		super.onStateAdded(event);
		Sprite sprite;
		switch(event)
		{
		case 500:
			if(actionPending)
			{
				actionPending = false;
				stopHorizontal();
				setState((byte)7);
				clearFlag(1024);
				sprite = Game.getPlayer();
				flipFacing(sprite);
				Game.postEvent((short)505, nextEvent, this);
			}
			break;

		case 505:
			stop();
			setState((byte)8);
			break;

		case 703:
		case 514:
			// For example, from 3 the third such event brings the count to 0 and fires 101; later
			// ones fire it again.
			pendingCount--;
			if(pendingCount <= 0)
				Game.fireEvent((short)101);
			break;

		case 702:
			break;

		case 701:
			addMask(1);
			setState((byte)0);
			break;

		case 700:
			break;
		}
	}

	public void onOverlapEnd(Sprite sprite, int side, int type)
	{
		if(sprite.getLayer() != 1)
			return;
		actionPending = true;
		if(animation == 10)
		{
			if(sprite.getState() != 40 && sprite.getState() != 42)
				triggerState((short)700);
		} else
		if(animation == 8)
		{
			// only when struck from the side it faces
			if(side < 0 && facing == 0 || side > 0 && facing == 1)
				Sprite.queueHit(sideIndex, (short)29, this);
			setState((byte)9);
		}
	}

	public void onHitShape(short properties[], int rx, int ry, int rw, int rh)
	{
		Game.moveBy(this, rx, ry, rw, rh);
	}

	public void onStateChange(boolean focused)
	{
		Sprite.resetGameFlags(-1, true, false, true, false);
		switch(animation)
		{
		case 0:
		case 5:
		case 7:
			setAnimPair(1, 0);
			break;

		case 1:
		case 4:
			setPendingTargetFlag(5, 4, false, true);
			break;

		case 6:
			setAnimPair(1, 0);
			break;

		case 8:
			setPendingTargetFlag(3, 2, false, true);
			break;

		case 10:
			setPendingTargetFlag(11, 10, true, true);
			break;

		case 12:
			setPendingTargetFlag(9, 8, false, true);
			break;
		}
		applyPending();
	}

}
