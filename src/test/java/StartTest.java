/*
 * Walks a first start from the sound prompt through the intro stages to the main menu, pressing
 * keys and waiting on named fields, then checks the menu entries, sound state and cursor movement.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSoundPromptAndSplashesToMainMenu() {
        Phone.start();
        assertEquals("ENABLE SOUNDS", Phone.get("screenTitle"));
        // UP then FIRE answers the sound prompt, and soundOn is later expected to be true.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("introStage", 3);
        assertNotNull(Phone.get("splashImage"));
        Phone.waitFor("introStage", 4);
        Phone.waitFor("currentState", 1);
        Phone.waitFor("menuState", 0);
        Phone.press(Phone.DOWN);
        Phone.waitFor("menuState", 1);
        assertArrayEquals(new String[] {"NEW GAME", "SETTINGS", "HELP", "ABOUT", "QUIT GAME"},
                (String[]) Phone.get("menuLabels"));
        assertEquals(true, Phone.get("soundOn"));
        assertEquals(16777293, Phone.num("musicId"));
        Phone.press(Phone.DOWN);
        assertEquals("SETTINGS", Phone.cursorLabel());
    }
}
