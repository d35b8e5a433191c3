/**
 * Holds one public static table of five signed short values, filled when the class loads.
 */
public final class Velocities
{
    public static final short[] speeds;
    
    static {
        speeds = new short[] { -15, -47, 30, 47, -1 };
    }
}
