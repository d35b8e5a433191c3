/**
 * A beacon: when the hero reaches it, it lights up (animation 1) and raises the command its
 * level gives it, once.
 *
 * Parameters: [0] the command raised.
 */
public final class Beacon extends Sprite
{
    private short command;

    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        this.command = params[0];
        this.setFlags(5);
        this.setMode((byte)1);
        this.setLayer(256);
        this.setMask(1);
        this.setState((byte)0);
        this.sprite.setAnimation(0);
        this.updateBounds();
        return 2;
    }

    @Override
    public final void onOverlapBegin(final Sprite sprite, final int dx, final int dy) {
        if (sprite.getLayer() == 1 && this.animation == 0) {
            this.setState((byte)1);
            this.sprite.setAnimation(1);
            Game.scheduleEvent(this.command, 0L, null);
        }
    }
}
