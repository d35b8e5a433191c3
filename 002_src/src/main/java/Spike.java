/**
 * Spikes: they hurt the hero whenever he touches them.
 */
public final class Spike extends Sprite
{
    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        this.setFlags(5);
        this.setMode((byte)1);
        this.setLayer(256);
        this.setMask(1);
        this.updateBounds();
        return 2;
    }

    @Override
    public final void onOverlapBegin(final Sprite sprite, final int dx, final int dy) {
        if (sprite.getLayer() == 1 && sprite.hasState((short)29)) {
            Sprite.queueHit((byte)0, (short)29, this);
        }
    }
}
