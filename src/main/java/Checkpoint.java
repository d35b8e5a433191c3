/**
 * The checkpoint post: the first time the hero touches it, it rises (animation 1) and saves the
 * hero's position as the point he comes back to.
 */
public final class Checkpoint extends Sprite
{
    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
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
    public final void onReset() {
        this.snapToGround();
    }

    @Override
    public final void onOverlapBegin(final Sprite sprite, final int dx, final int dy) {
        if (sprite.getLayer() == 1 && this.animation == 0) {
            this.setState((byte)1);
            this.sprite.setAnimation(1);
            GameScreen.saveCheckpoint(this.posX, sprite.posY, (short)sprite.facing);
        }
    }
}
