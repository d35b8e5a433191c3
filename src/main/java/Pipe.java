/**
 * An unseen pipe mouth on a tile: the hero who enters it is thrown out at its exit (a LaunchPad).
 *
 * Parameters: [0] kind (5 takes steering away in flight), [1], [2] exit offset in tiles (right,
 * up), [3], [4] start speed x, y, [5], [6] flight range x, y in tiles (0 for no limit).
 */
public final class Pipe extends LaunchPad
{
    @Override
    public final int queryTile(final int type, final int subtype, final int tileX, final int tileY, final short[] params) {
        // place reads the exit and flight parameters. The bounds and mode set next turn it into a
        // tile-sized unseen trigger.
        this.place(tileX, tileY, params);
        // The box is 24 wide, centred on the tile x, and 24 high, the same box as Lever.
        this.setBounds(new short[] { -12, 0, 24, 24, -1 });
        this.setMode((byte)2);
        this.updateBounds();
        return -1;
    }
}
