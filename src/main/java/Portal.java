/**
 * A portal: the hero who touches it comes out at the destination tile.
 *
 * Parameters: [0], [1] destination tile x, y.
 */
public final class Portal extends Sprite
{
    private short destX;
    private short destY;

    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        this.destX = (short)Game.gridToScreenX(params[0]);
        // The destination is converted to screen pixels once, with the same tile mapping as the
        // portal's own position.
        this.destY = (short)Game.gridToScreenY(params[1]);
        this.setFlags(5);
        this.setMode((byte)1);
        this.setLayer(256);
        this.setMask(1);
        this.updateBounds();
        return 1;
    }

    @Override
    public final void onOverlapBegin(final Sprite sprite, final int dx, final int dy) {
        if (sprite.getLayer() == 1) {
            // The move is reported so the sprite is sorted again, and the previous position follows
            // so the jump is not swept as movement.
            sprite.setPosition2(this.destX, this.destY);
            // Without this, the next frame would see a jump from the portal to the destination.
            sprite.prevX = sprite.posX;
            sprite.prevY = sprite.posY;
        }
    }
}
