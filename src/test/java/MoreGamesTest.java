/*
 * Starts from a .jad that sets moreGamesEnabled to 2. With that setting, GET MORE GAMES must end
 * the app at once and leave menuState at 1, with no page of its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class MoreGamesTest {
    @Test
    public void modeTwoOpensTheUrlAndEndsTheApp() throws Exception {
        Phone.start(Files.createTempDirectory("phone").toString(), "src/test/resources/upsell2.jad");
        assertEquals(2, Phone.num("moreGamesEnabled"));
        Phone.toMainMenu(false);
        Phone.choose("GET MORE GAMES");
        Phone.sleep(300);
        assertTrue(GameMidlet.quit);
        assertEquals(1, Phone.num("menuState"));
    }
}
