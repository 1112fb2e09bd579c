/*
 * Sets energy to one unit (energy is stored shifted left by 16) and walks right into the room's
 * enemy until actionMode is 14. It then checks that energy is zero, that worldY drops so the
 * player rises during the animation, and that the menu returns no sooner than 1.3 s. A second new
 * game must then start fresh and move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: energy at zero -> death animation -> main menu after 1.5 s; a second new game plays. */
public class DeathTest {
    @Test
    public void dyingReturnsToTheMenuAndASecondNewGamePlays() {
        PlayTest.inPlay();
        Phone.set("energy", 1 << 16);
        GameScreen.instance.keyPressed(Phone.RIGHT);
        for (int i = 0; i < 1000 && Phone.num("actionMode") != 14; i++) Phone.sleep(10);
        GameScreen.instance.keyReleased(Phone.RIGHT);
        assertEquals(14, Phone.num("actionMode"));
        assertEquals(0, Phone.num("energy"));
        long start = System.currentTimeMillis();
        int y = Phone.num("worldY");
        Phone.sleep(800);
        assertTrue(Phone.num("worldY") < y);
        assertEquals(2, Phone.num("currentState"));
        Phone.waitFor("currentState", 1);
        assertTrue(System.currentTimeMillis() - start > 1300);
        Phone.waitFor("menuState", 1);

        // The fresh game must reset room, position, energy and layer data rather than keep
        // anything from the dead one.
        PlayTest.inPlay();
        assertEquals(0, Phone.num("zoneColumn"));
        assertEquals(4, Phone.num("zoneRow"));
        assertEquals(79 << 16, Phone.num("worldY"));
        assertEquals(120 << 16, Phone.num("energy"));
        assertNotNull(Phone.get("layerData"));
        int x = Phone.num("worldX");
        PlayTest.hold(Phone.RIGHT, 300);
        PlayTest.release(Phone.RIGHT);
        assertTrue(Phone.num("worldX") > x);
    }
}
