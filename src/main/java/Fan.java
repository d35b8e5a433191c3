/**
 * An enemy that the boss drops into the arena (BattleScreen event 210) or a level places: it
 * faces the given side and, when it flies, homes in on the hero.
 *
 * Parameters: [1] facing, [2] hit points, [4] 1 flies, [6] speed in pixels a second.
 */
public final class Fan extends Enemy
{
    private long wakeTime;

    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        final int result = this.place(type, subtype, tileX, tileY, params, Game.gridToScreenX(tileX), -1, params[6], params[2], params[4] == 1);
        this.setFacing((byte)params[1]);
        this.wakeTime = 0;
        return result;
    }

    /**
     * The enemy stays where it is until delay ms after start (Game.now).
     */
    public final void setDelay(final long start, final short delay) {
        this.wakeTime = start + delay;
    }

    @Override
    public final void update(final long delta) {
        if (Game.now < this.wakeTime) {
            return;
        }
        if (this.hasFlag(128) && this.animation == 0) {
            final Sprite hero = Game.getPlayer();
            this.setTarget(hero.posX, hero.posY);
        }
        super.update(delta);
    }
}
