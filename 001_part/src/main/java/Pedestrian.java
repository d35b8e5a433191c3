public final class Pedestrian extends AnimatedSprite
{
  
    /**
     * Indexed by state index: state 0 uses mask 1 and state 1 uses mask 3.
     */
    private static final long[] STATE_FLAGS = { 1L, 3L };
    private int mode;
    private short targetId;
    private boolean flagged;
    private boolean ready;
    private byte pendingCount;

    public Pedestrian(int parameter)
    {
        super();
        targetId = -1;
        flagged = false;
        pendingCount = 0;
    }

    public final void onCreate()
    {
        // The state index set at creation decides readiness, and probeHit resets it to 0 only when
        // this is false.
        ready = stateIndex == 1;
    }

    public final void onFlag(short event)
    {
        switch (event)
        {
        case 601:
        if (!EventManager.isLocked())
        {
            Player.clearCommand(this);
            setStateIndex((byte)0);
            // Each 601 counts pendingCount down by one, and blocking clears only on the step that
            // reaches zero. A count that starts at 0 never clears it.
            if (pendingCount > 0 && --pendingCount == 0)
            {
                clearBlocking();
            }
        }
        break;

        case 600:
        switch (getStateIndex())
        {
        case 0:
            switch (mode)
            {
            case 0:
                setStateIndex((byte)1);
                EventManager.activateTrigger(targetId);
                // Every 600 path schedules a 601 after 600 ms. That 601 puts the state index back
                // to 0.
                EventManager.scheduleEvent((short)601, 600L, this);
                break;

            case 1:
                setStateIndex((byte)1);
                EventManager.scheduleEvent((short)601, 600L, this);
                break;

            default:
                EventManager.scheduleEvent((short)601, 600L, this);
                break;
            }
            break;

        default:
            EventManager.scheduleEvent((short)601, 600L, this);
            break;
        }
        break;

        case 112:
        setStateIndex((byte)0);
        if (flagged)
        {
            clearBlocking();
        }
        break;

        }
    }

    public final long getEventMask(short event)
    {
    switch (event)
    {
    case 112:
        // Event 112 reaches this sprite only in mode 0, and event 601 only in mode 1.
        if (mode == 0)
        {
            return 2L;
        }
        break;

    case 601:
        if (mode == 1)
        {
            return 2L;
        } else
        {
            return -1L;
        }

    case 600:
        return 1L;
    }
    return -1L;
    }

    public final int probeHit(int xPos, int yPos, int xAnchor, int yAnchor, short properties[])
    {
        setAllFlags(0x85);
        setMode((byte)0);
        setFrameIndex(-5);
        setAnchorType((byte)-1);
        setLayer(64);
        // The larger x corner is pushed one tile further (on a tie, properties[0] is pushed). For
        // y, the smaller corner is pulled one lower, so the box covers both end tiles.
        if(xAnchor > properties[0])
        	xAnchor++;
    	else
    		properties[0]++;
        if(yAnchor < properties[1])
        	yAnchor--;
    	else
    		properties[1]--;
        short props[] = {
            (short)EventManager.tileToPixelX(xAnchor), (short)EventManager.tileToPixelY(yAnchor), (short)EventManager.tileToPixelX(properties[0]), (short)EventManager.tileToPixelY(properties[1])
        };
        // Addition binds before the shift, so this is the midpoint. For example, 32 and 64 give
        // 48.
        screenX = (short)(props[0] + props[2] >> 1);
        screenY = (short)(props[1] + props[3] >> 1);
        extendHitBox(props, (short)600);
        setStateFlags(STATE_FLAGS);
        if(!ready)
        {
            setStateIndex((byte)0);
        }

   	switch (mode)
        {

        case 0:
        	// In mode 0, properties[2] holds the trigger id, and a properties[3] of 1 means event
        	// 112 also clears blocking.
        	targetId = properties[2];
        	flagged = properties[3] == 1;
        	break;

        case 1:
        	// In mode 1, properties[2] sets how many 601 events must arrive before blocking
        	// clears.
        	pendingCount = (byte)properties[2];
        break;
        }
        return -1;
    }

    public Pedestrian()
    {
        super();
        targetId = -1;
        flagged = false;
        pendingCount = 0;
    }
}
