/**
 * An unseen switch on a tile: the first time the hero touches it, it opens the doors with its id.
 *
 * Parameters: [0] the id of the doors it opens.
 */
public final class Lever extends Sprite
{
    private short id;
    private boolean used;

    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        this.id = params[0];
        this.used = false;
        this.setBounds(new short[] { -12, 0, 24, 24, -1 });
        this.setFlags(1);
        this.setMode((byte)2);
        this.setLayer(256);
        this.setMask(1);
        this.updateBounds();
        return -1;
    }

    @Override
    public final void onOverlapBegin(final Sprite sprite, final int dx, final int dy) {
        // Only a layer-1 sprite throws it, and used makes the doors open once. queryTile sets used
        // back to false, so placing the lever again rearms it.
        if (sprite.getLayer() == 1 && !this.used) {
            this.used = true;
            Door.open(this.id);
        }
    }
}
