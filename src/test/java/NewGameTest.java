/*
 * Starts a phone with an in-memory record store, chooses NEW GAME and presses FIRE through the
 * story until currentState is 2. It polls every 2 ms so the brief mainState 10 with loading set is
 * caught, then checks the first room's starting values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: NEW GAME -> story -> LOADING... -> play in the first room. */
public class NewGameTest {
    @Test
    public void newGameShowsTheStoryThenLoadsTheFirstRoom() {
        Phone.start();
        Phone.toMainMenu(false);
        Phone.choose("NEW GAME");
        Phone.waitFor("menuState", 16);
        boolean loadingShown = false;
        // At most ten presses; the loop stops as soon as play begins, so the number of story pages
        // need not be known.
        for (int i = 0; i < 10 && Phone.num("currentState") != 2; i++) Phone.press(Phone.FIRE);
        for (long end = System.currentTimeMillis() + 15000; Phone.num("mainState") != 50 && System.currentTimeMillis() < end; Phone.sleep(2)) {
            loadingShown |= Phone.num("mainState") == 10 && Phone.num("loading") == 1;
        }
        assertTrue(loadingShown);
        Phone.waitFor("mainState", 50);
        assertEquals(10, Phone.num("subState"));
        assertEquals(0, Phone.num("loading"));
        assertEquals(0, Phone.num("zoneColumn"));
        assertEquals(4, Phone.num("zoneRow"));
        assertEquals(32, Phone.num("globalX"));
        assertEquals(463, Phone.num("globalY"));
        assertEquals(79 << 16, Phone.num("worldY"));
        assertEquals(120 << 16, Phone.num("energy"));
        assertNotNull(Phone.get("layerData"));
        assertEquals(16777307, Phone.num("musicId"));
    }
}
