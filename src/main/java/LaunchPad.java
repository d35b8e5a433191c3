/**
 * Something that throws the hero: GameScreen.setLaunch reads where he starts (the pad's position
 * plus offsetX, offsetY), his speed, how far he may fly (rangeX, rangeY, 0 for no limit) and
 * the kind (5, a wall pad, takes steering away in flight); command 34 then launches him.
 */
public class LaunchPad extends Sprite
{
    public short offsetX;
    public short offsetY;
    public short launchVelX;
    public short launchVelY;
    public short rangeX;
    public short rangeY;
    public byte kind;
    private boolean armed;

    protected final void place(final int tileX, final int tileY, final short[] params) {
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        this.kind = (byte)params[0];
        // params[1], params[2], params[5] and params[6] are multiplied by 24. offsetY is negated,
        // so params[2] of 2 gives -48, above the pad.
        this.offsetX = (short)(params[1] * 24);
        this.offsetY = (short)(-params[2] * 24);
        this.launchVelX = params[3];
        this.launchVelY = params[4];
        this.rangeX = (short)(params[5] * 24);
        this.rangeY = (short)(params[6] * 24);
        this.armed = true;
        this.setFrames(new long[] { 1L });
        this.setStateBits(1L);
        this.setFlags(1);
        this.setLayer(256);
        this.setMask(1);
    }

    @Override
    public void onOverlapBegin(final Sprite sprite, final int dx, final int dy) {
        // Only a sprite on layer 1 triggers the pad, and only while armed; event 3010 rearms it.
        if (sprite.getLayer() == 1 && this.armed) {
            // The pad rests a second after a launch, so the hero is not thrown again on the way
            // out.
            this.armed = false;
            GameScreen.setLaunch(this);
            Game.postEvent((short)34, 0L, null);
            Game.postEvent((short)3010, 1000L, this);
        }
    }

    @Override
    public void onStateAdded(final short code) {
        if (code == 3010) {
            this.armed = true;
        }
    }

    @Override
    public long getStateCode(final short code) {
        if (code == 3010) {
            return 1L;
        }
        return -1L;
    }
}
