import javax.microedition.lcdui.Graphics;

/**
 * Something that holds the hero (GameScreen.pendingTarget): while it has not let go, hits on the
 * hero are ignored; the hero plays getHoldAnim and the holder draws itself over him.
 */
public interface Damageable
{
    /** True once the holder has let go, so the hero may be hit and drop it. */
    boolean isReleased();

    /** The hero broke free, died or was dropped: the holder lets go of him. */
    void letGo();

    void paintOverlay(Graphics graphics, int x, int y);

    /** The hero's animation while held, facing left or right. */
    int getHoldAnim(boolean left);
}
