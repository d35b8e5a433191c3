/**
 * Holds one zone record of the level and hands it to sprites. The constructor keeps four values
 * and adds 24 to the last two for box events. dispatch walks every sprite and gives each one whose
 * frame equals actorId either a patrol path (type 0) or a bounds shape tagged with event 500, 501
 * or 514 (types 1, 2, 5); other types do nothing.
 */
public final class MapZone
{
    private short actorId;
    private byte eventType;
    private short params[];
    MapZone next;

    public final void dispatch()
    {
        // next is cleared first, so a caller walking a chain of zones must read it before calling.
        next = null;
        Sprite sprite;
        for (sprite = Sprite.getHead(true); sprite != null; sprite = sprite.getNext())
        {
            // Every sprite whose frame equals actorId receives the event, not only the first
            // one.
            if (sprite.frame != actorId)
            {
            	continue;
            }
            switch (eventType)
            {
            case 0: // '\0'
                sprite.setPatrol(params);
                sprite.snapToPath();
                break;

            case 5: // '\005'
                sprite.addBoundsShape(params, (short)514);
                break;

            case 1: // '\001'
                sprite.addBoundsShape(params, (short)500);
                break;

            case 2: // '\002'
                sprite.addBoundsShape(params, (short)501);
                break;
            }
        }
    }

    public MapZone(int actorId, int eventType, int param1, int param2, int param3, int param4, int param5, int param6, int param7)
    {
        params = new short[4];
        this.actorId = -1;
        this.eventType = -1;
        // The casts wrap input that is out of range: an eventType of 256 becomes 0 and is then
        // treated as a patrol.
        this.actorId = (short)actorId;
        this.eventType = (byte)eventType;
        params[0] = (short)param1;
        params[1] = (short)param2;
        params[2] = (short)param3;
        params[3] = (short)param4;
        // these event types widen the last two coordinates by one 24-pixel tile
        boolean isTileTrigger = this.eventType == 1 || this.eventType == 5 || this.eventType == 6 || this.eventType == 2 || this.eventType == 4;
        if (isTileTrigger)
        {
            // For example, a box ending at 10,20 becomes 34,44.
            params[2] += 24;
            params[3] += 24;
        }
    }
}
