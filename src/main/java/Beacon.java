/**
 * A sign on layer 1024: the hero who touches it takes its position as his target and its hint
 * velocities (GameScreen.onOverlapBegin), which his next throw uses.
 *
 * Parameters: [0], [1] hint velocity x, y.
 */
public final class Beacon extends Sprite
{
    public short hintVelX;
    public short hintVelY;

    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        this.setPosition(Game.gridToScreenX(tileX), Game.gridToScreenY(tileY));
        // params must hold at least two entries. Each short is stored as given, so a hint velocity
        // can range from -32768 to 32767.
        this.hintVelX = params[0];
        this.hintVelY = params[1];
        this.setFlags(5);
        this.setMode((byte)1);
        this.setLayer(1024);
        this.setMask(1);
        this.updateBounds();
        return 2;
    }
}
