/*
 * Plays a first session in a second JVM that walks into the room at zoneColumn 2. It then starts
 * this phone on the same home, so the record store carries over. It checks that the menu offers
 * CONTINUE, and that CONTINUE, chosen after backing out of NEW GAME, resumes in that room.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job 11: a game saved on entering a room shows CONTINUE after a restart and resumes there; NEW
 * GAME asks ERASE DATA first.
 */
public class ContinueTest {
    /**
     * Run by Phone.main in the other JVM. Once mainState is back at 50 the session ends and that
     * JVM exits.
     */
    public static class FirstRun implements Runnable {
        public void run() {
            Phone.toMainMenu(false);
            PlayTest.inPlay();
            RoomTest.walkRightUntilRoom(2);
            GameScreen.instance.keyReleased(Phone.RIGHT);
            Phone.waitFor("mainState", 50);
        }
    }

    @Test
    public void continuesInTheSavedRoomAfterARestart() throws Exception {
        String home = Files.createTempDirectory("phone").toString();
        Phone.runElsewhere(home, "dos.jad", FirstRun.class);
        Phone.start(home, "dos.jad");
        Phone.toMainMenu(false);
        assertTrue(Arrays.asList((String[]) Phone.get("menuLabels")).contains("CONTINUE"));
        Phone.choose("NEW GAME");
        Phone.waitFor("menuState", 18);
        // FIRE answers the question that NEW GAME opens. The wait for menuState 1 shows it leads
        // back to the main menu, not into play, so the save must still be there for CONTINUE.
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuState", 1);
        Phone.choose("CONTINUE");
        Phone.waitFor("currentState", 2);
        Phone.waitFor("mainState", 50);
        assertEquals(2, Phone.num("zoneColumn"));
    }
}
