import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: the hero jumps onto the moving platform, stands on it and is carried, and walks off it. */
public class PlatformTest {

    @Test
    public void theHeroLandsOnTheMovingPlatformRidesItAndWalksOff() throws Exception {
        Game game = GameRun.newGame();
        Thread.sleep(500);
        GameScreen hero = Game.getPlayer();
        int ground = hero.posY;
        // the hero is put past the enemy, beside the platform's right end (column 22), facing left
        hero.setPosition2((short) 543, hero.posY);
        hero.prevX = hero.posX;
        Thread.sleep(1500);
        GameRun.hold(game, GameRun.LEFT, 40);
        Thread.sleep(200);
        Sprite platform = null;
        for (Sprite s = Sprite.getHead(true); s != null; s = s.getNext()) {
            platform = s instanceof Platform ? s : platform;
        }
        // he jumps as it comes toward him, and lands on it
        int x = platform.posX;
        // At most 200 polls of 20 ms: wait until the platform moves right, toward him, with its x
        // from 478 to 500.
        for (int i = 0; i < 200 && !(platform.posX > x && platform.posX >= 478 && platform.posX <= 500); i++) {
            x = platform.posX;
            Thread.sleep(20);
        }
        GameRun.hold(game, GameRun.UP, 150);
        Thread.sleep(1400);
        // He is in state 0 and more than 50 px over the ground, so he stands on the platform, not
        // the floor.
        assertEquals(0, hero.getState());
        assertTrue(hero.posY < ground - 50);
        // it carries him
        int offset = hero.posX - platform.posX;
        x = platform.posX;
        Thread.sleep(1500);
        assertTrue(Math.abs(platform.posX - x) > 30);
        // While the platform moves over 30 px, his offset from it drifts 3 px at most.
        assertTrue(Math.abs(hero.posX - platform.posX - offset) <= 3);
        // he walks off it, down to the ground
        GameRun.hold(game, GameRun.LEFT, 1200);
        Thread.sleep(400);
        // A 1 px tolerance allows for the frame where gravity has moved him down.
        assertEquals(ground, hero.posY, 1);
    }
}
