/**
 * Implements an invisible trigger box, spanning the tiles from its anchor to the tile in
 * properties[0] and properties[1], whose events follow its mode. Event 600 starts a cycle from
 * state index 0: mode 0 fires targetId, mode 1 only changes state, and each cycle schedules event
 * 601 after 600. Event 601 returns the cannon to state index 0 and, in mode 1, counts down
 * pendingCount until it removes itself. Event 112 also resets the state and removes a flagged
 * mode-0 cannon.
 */
public final class Cannon extends Sprite
{
  
    private static final long[] STATE_FLAGS = { 1L, 3L };
    private int mode;
    private short targetId;
    private boolean flagged;
    private boolean ready;
    private byte pendingCount;

    public Cannon(int parameter)
    {
        super();
        mode = parameter;
        targetId = -1;
        flagged = false;
        pendingCount = 0;
    }

    public final void onDraw()
    {
        // The state index set at creation decides readiness, and queryTile resets it to 0 only when
        // this is false.
        ready = animation == 1;
    }

    public final void onStateAdded(short event)
    {
        switch (event)
        {
        case 601:
        // While the game is locked, event 601 does nothing and the cycle stays in state 1.
        if (!Game.isLocked())
        {
            GameScreen.hidePrompt(this);
            setState((byte)0);
            // A count of 0 never removes the cannon; a count of 2 removes it on the second
            // completed cycle.
            if (pendingCount > 0 && --pendingCount == 0)
            {
                clearAllFlags();
            }
        }
        break;

        case 600:
        switch (getState())
        {
        case 0:
            switch (mode)
            {
            case 0:
                setState((byte)1);
                Game.fireEvent(targetId);
                Game.postEvent((short)601, 600L, this);
                break;

            case 1:
                setState((byte)1);
                Game.postEvent((short)601, 600L, this);
                break;

            default:
                Game.postEvent((short)601, 600L, this);
                break;
            }
            break;

        default:
            Game.postEvent((short)601, 600L, this);
            break;
        }
        break;

        case 112:
        setState((byte)0);
        if (flagged)
        {
            clearAllFlags();
        }
        break;

        }
    }

    /**
     * Event 112 yields 2 only in mode 0 and 601 yields 2 only in mode 1; any other case yields -1.
     */
    public final long getStateCode(short event)
    {
    switch (event)
    {
    case 112:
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

    public final int queryTile(int xPos, int yPos, int xAnchor, int yAnchor, short properties[])
    {
        setFlags(0x85);
        setMode((byte)0);
        setFrame(-5);
        setKind((byte)-1);
        setLayer(64);
        // Widens the box by one tile on the far side so both end tiles are covered, writing into
        // the caller's array: anchor x 3 with end 5 spans grid 3 to 6.
        if(xAnchor > properties[0])
        	xAnchor++;
    	else
    		properties[0]++;
        if(yAnchor < properties[1])
        	yAnchor--;
    	else
    		properties[1]--;
        short props[] = {
            (short)Game.gridToScreenX(xAnchor), (short)Game.gridToScreenY(yAnchor), (short)Game.gridToScreenX(properties[0]), (short)Game.gridToScreenY(properties[1])
        };
        // The position is the midpoint of the pixel box.
        posX = (short)(props[0] + props[2] >> 1);
        posY = (short)(props[1] + props[3] >> 1);
        addBoundsShape(props, (short)600);
        setFrames(STATE_FLAGS);
        // A cannon already in state index 1 keeps that state.
        if(!ready)
        {
            setState((byte)0);
        }

   	switch (mode)
        {

        case 0:
        	targetId = properties[2];
        	flagged = properties[3] == 1;
        	break;

        case 1:
        	pendingCount = (byte)properties[2];
        break;
        }
        return -1;
    }

    public Cannon()
    {
        super();
        targetId = -1;
        flagged = false;
        pendingCount = 0;
    }
}
