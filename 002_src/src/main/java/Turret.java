/**
 * An unseen gun: while the hero is within range it fires a shot toward his side every delay ms.
 * It owns its shots (GameObject), which fly on their own once fired.
 *
 * Parameters: [0] delay between shots in ms, [1] shot speed, [2] shot size (-1 to 2), [3] shot
 * colour (0 to 2), [4] range in tiles.
 */
public final class Turret extends Sprite implements GameObject
{
    private static final long[] ANIMATIONS = { 1L };
    private short delay;
    private short speed;
    private short size;
    private short color;
    private short range;

    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        this.setFrames(Turret.ANIMATIONS);
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        this.setFlags(1048705);
        this.setMode((byte)0);
        this.setKind((byte)-1);
        this.setLayer(2097152);
        this.setStateBits(Turret.ANIMATIONS[0]);
        this.delay = params[0];
        this.speed = params[1];
        this.size = params[2];
        this.color = params[3];
        this.range = (short)(params[4] * 24);
        Game.scheduleEvent((short)3000, this.delay, this);
        return -1;
    }

    @Override
    public final void onStateAdded(final short code) {
        if (code == 3000) {
            final Sprite hero = Game.getHero();
            final int dx = hero.posX - this.posX;
            final int dy = hero.posY - this.posY;
            if ((dx < 0 ? -dx : dx) <= this.range && (dy < 0 ? -dy : dy) <= this.range) {
                Projectile2.spawnRing(this.posX, this.posY, (short)1, this.speed, (short)(dx < 0 ? 180 : 0), (short)0, this.size, (short)0, this, (byte)0, this.color, true, (byte)2);
            }
            Game.scheduleEvent((short)3000, this.delay, this);
        }
    }

    @Override
    public final long getStateCode(final short code) {
        if (code == 3000) {
            return 1L;
        }
        return -1L;
    }

    public final void onChildAdded(final Projectile2 child) {
    }

    public final void onChildReady(final Projectile2 child) {
    }
}
