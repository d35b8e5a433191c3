/**
 * A coin placed as an object: the hero collects it as he does the coins of the map (GameScreen's
 * coin scan): one bonus point, capped at 999, and the coin is gone.
 */
public final class Coin extends Sprite
{
    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        this.setFlags(5);
        this.setMode((byte)1);
        this.setLayer(256);
        this.setMask(1);
        this.updateBounds();
        return 2;
    }

    @Override
    public final void onOverlapBegin(final Sprite sprite, final int dx, final int dy) {
        if (sprite.getLayer() == 1 && this.lacksFlag2((short)128)) {
            if (++GameScreen.bonus > 999) {
                GameScreen.bonus = 999;
            }
            Game.onCoinCollected();
            Game.fireEvent((short)114);
            this.clearAllFlags();
        }
    }
}
