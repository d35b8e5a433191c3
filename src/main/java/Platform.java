/**
 * A platform of the level: mode 1 moves back and forth between its tile and the end tile, mode 2
 * does the same but waits until something stands on it, mode 0 stays where it is.
 *
 * Parameters: [0], [1] end tile x, y (levels' type-6 objects, whose [2] is the object's id).
 */
public final class Platform extends Mover
{
    public byte mode;

    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        // The level reader creates platforms without their animation, so it is loaded here.
        if (this.sprite == null) {
            this.startAnim(0);
            this.sprite.setListener(this);
            this.sprite.setAnimation(this.getDuration());
        }
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        final int endX = Game.gridToScreenX(params[0]);
        final int endY = Game.gridToScreenY(params[1]);
        // Travel time follows the distance along both axes at 48 pixels a second, with a one second
        // hold at each end.
        final int dx = endX - this.posX;
        final int dy = endY - this.posY;
        // For an end 96 pixels right and 48 up, travel is 144 * 1000 / 48 = 3000 ms.
        final int travel = (this.mode == 0) ? 0 : ((dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy)) * 1000 / 48;
        // Mode 2 starts waiting for a rider; the other modes start at once.
        this.waitState = (byte)(this.mode == 2 ? 1 : 0);
        // Platforms never fall and never join a group.
        this.fallTime = -1;
        this.group2 = -1;
        this.setup(endX, endY, travel, 1000);
        return 3;
    }
}
