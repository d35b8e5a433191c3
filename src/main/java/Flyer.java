/**
 * An enemy of the level's type-6 objects that flies back and forth between its tile and the end
 * tile ([0], [1] end tile x, y; [2] the object's id).
 */
public final class Flyer extends Enemy
{
    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        return this.place(type, subtype, tileX, tileY, params, Game.gridToScreenX(params[0]), Game.gridToScreenY(params[1]), 64, 1, true);
    }
}
