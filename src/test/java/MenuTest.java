import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class MenuTest {
    @Test
    public void mainMenuWrapsAndOpensHelpAboutMoreGamesAndQuit() throws Exception {
        Phone.start(Files.createTempDirectory("phone").toString(), "dos.jad");
        Phone.toMainMenu(false);
        assertEquals("NEW GAME", Phone.cursorLabel());
        Phone.press(Phone.UP);
        assertEquals("QUIT GAME", Phone.cursorLabel());
        Phone.press(Phone.DOWN);
        assertEquals("NEW GAME", Phone.cursorLabel());

        Phone.choose("HELP");
        Phone.waitFor("menuState", 13);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("menuState", 1);

        Phone.choose("ABOUT");
        Phone.waitFor("menuState", 7);
        assertEquals("v 1.0.0", Phone.get("appVersion"));
        int pages = ((int[]) Phone.get("enemyList")).length;
        assertEquals(5, pages);
        for (int i = 0; i < 8; i++) Phone.press(Phone.SOFT_LEFT);
        assertEquals(pages - 1, Phone.num("enemyIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("menuState", 1);

        Phone.choose("GET MORE GAMES");
        Phone.waitFor("menuState", 19);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("menuState", 1);

        Phone.confirmNoThenYes("QUIT GAME", 8, 1);
        Phone.sleep(300);
        assertTrue(GameMidlet.quit);
    }
}
