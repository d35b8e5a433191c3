/**
 * Owner of pooled shots: Projectile2 tells it when a shot is added to the scene and when a
 * growing shot has reached its full size.
 */
public interface GameObject
{
    /**
     * GameScreen launches it in slot 2, else sets its rise target.
     */
    void onChildAdded(Projectile2 child);

    void onChildReady(Projectile2 child);
}
