/*
 * Checks that the music and vibration choices made in the settings menu survive a restart:
 * FirstRun toggles both through Phone and GameScreen, and the test runs it against a new temporary
 * home, then starts on that same home and reads both back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class SettingsTest {
    /** Turns the music off and vibration on, each at once, on the first run of the phone. */
    public static class FirstRun implements Runnable {
        public void run() {
            Phone.toMainMenu(true);
            Phone.choose("SETTINGS");
            Phone.waitFor("menuState", 5);
            Phone.choose("MUSIC ON");
            // Each choice flips the entry's label.
            assertEquals("MUSIC OFF", Phone.cursorLabel());
            assertFalse((Boolean) Phone.get("soundOn"));
            Phone.choose("VIBRATION OFF");
            assertEquals("VIBRATION ON", Phone.cursorLabel());
            assertTrue(GameScreen.isVibrateEnabled());
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitFor("menuState", 1);
            Phone.choose("SETTINGS");
            Phone.waitFor("menuState", 5);
            assertEquals(1, GameScreen.getSoftKey(1));
        }
    }

    @Test
    public void settingsAreSavedAndHoldAfterARestart() throws Exception {
        // A freshly created directory holds no earlier settings, so what is read after the restart
        // comes from FirstRun.
        String home = Files.createTempDirectory("phone").toString();
        Phone.runElsewhere(home, "dos.jad", FirstRun.class);
        Phone.start(home, "dos.jad");
        assertFalse((Boolean) Phone.get("soundOn"));
        assertTrue(GameScreen.isVibrateEnabled());
    }
}
