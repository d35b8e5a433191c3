/**
 * A body that is only swept through the tiles: the hero uses one as a probe (GameScreen.checkLadder)
 * to learn whether he has room, by moving it from where he is with one box to where he would be
 * with another and resolving the tiles between; blocked tells whether a tile stopped it. A level
 * places one as a ladder the hero climbs by its tiles.
 */
public final class Ladder extends Sprite
{
    public boolean blocked;

    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        this.setFlags(4);
        this.setMode((byte)1);
        this.updateBounds();
        return 0;
    }

    /**
     * The sweep starts at x, y with the given box.
     */
    public final void setStart(final int x, final int y, final short[] box) {
        this.prevX = (short)x;
        this.prevY = (short)y;
        // Both boxes are copied into new arrays, so later changes to the caller's arrays do not
        // shift the sweep.
        this.box = new short[] { box[0], box[1], box[2], box[3] };
    }

    /**
     * The sweep ends at x, y with the given box.
     */
    public final void setEnd(final int x, final int y, final short[] box) {
        this.posX = (short)x;
        this.posY = (short)y;
        this.bounds = new short[] { box[0], box[1], box[2], box[3], -1 };
    }

    @Override
    public final void onHitShape(final short[] shape, final int dx, final int dy, final int nx, final int ny) {
        // blocked is only ever set to true in this class, so a probe reused for several sweeps
        // stays true once any of them met a tile.
        this.blocked = true;
        Game.moveBy(this, dx, dy, nx, ny);
    }
}
