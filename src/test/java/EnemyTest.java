import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The walker of the first room patrols, hurts the player on contact, takes the player's hits and
 * dies.
 */
public class EnemyTest {
    @Test
    public void walkerPatrolsHurtsAndDies() {
        PlayTest.inPlay();
        Actor walker = null;
        for (Actor a : Actor.actors) if (a.active && a.kind == 0) walker = a;
        int x0 = walker.posX;
        Phone.sleep(1000);
        assertTrue("the walker patrols", walker.posX != x0);
        int energy = Phone.num("energy");
        GameScreen.instance.keyPressed(Phone.RIGHT);
        for (int i = 0; i < 500 && Phone.num("energy") == energy; i++) Phone.sleep(10);
        GameScreen.instance.keyReleased(Phone.RIGHT);
        assertTrue("contact hurts the player", Phone.num("energy") < energy);
        for (int i = 0; i < 60 && walker.active && !walker.isDead(); i++) {
            int d = (walker.posX >> 16) - Phone.num("playerX");
            if (d * Phone.num("direction") < 0) Phone.hold(d > 0 ? Phone.RIGHT : Phone.LEFT, 40);
            Phone.press(Phone.FIRE);
        }
        assertTrue("the walker dies", !walker.active || walker.isDead());
    }
}
