/**
 * A crate standing on the ground; the hero's attacks break it as an Obstacle of the kind given by
 * parameter [0].
 */
public final class Crate extends Obstacle
{
    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        this.place(tileX, tileY, (byte)params[0]);
        return 2;
    }

    @Override
    public final void onReset() {
        this.snapToGround();
    }
}
