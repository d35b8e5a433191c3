/**
 * An unseen barrier that blocks the hero and the enemies until a Lever with the same id opens
 * it; the map's tiles show it.
 *
 * Parameters: [0] id, [1] width and [2] height in tiles (growing right and up from its tile).
 */
public final class Door extends Sprite
{
    private short id;

    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        this.id = params[0];
        this.setBounds(new short[] { -12, (short)(-(params[2] - 1) * 24), (short)(params[1] * 24), (short)(params[2] * 24), -1 });
        this.setFlags(1);
        this.setMode((byte)2);
        this.setLayer(4096);
        this.setMask(17);
        this.updateBounds();
        return -1;
    }

    @Override
    public final void onOverlapBegin(final Sprite sprite, final int dx, final int dy) {
        // The other sprite is pushed out along the axis of the smaller overlap.
        if ((dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy)) {
            Game.moveBy(sprite, -dx, 0, dx > 0 ? -1000 : 1000, 0);
        }
        else {
            Game.moveBy(sprite, 0, -dy, 0, dy > 0 ? -1000 : 1000);
        }
    }

    /**
     * Opens every door with the given id: it no longer blocks.
     */
    public static void open(final short id) {
        for (Sprite s = Sprite.getHead(true); s != null; s = s.getNext()) {
            if (s instanceof Door && ((Door)s).id == id) {
                s.resetMask();
                s.setMode((byte)0);
            }
        }
    }
}
