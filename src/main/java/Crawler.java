/**
 * An enemy of the level's type-6 objects that crawls along the ground between its tile and the
 * column of the end tile ([0], [1] end tile x, y; [2] the object's id).
 */
public final class Crawler extends Enemy
{
    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        return this.place(type, subtype, tileX, tileY, params, Game.gridToScreenX(params[0]), -1, 48, 1, false);
    }
}
