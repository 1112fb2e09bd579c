/*
 * Opens the pause menu two ways: by the left soft key, and by hideNotify followed by showNotify.
 * Each time, RETURN TO GAME must resume at the same worldX with the tiles still loaded. It then
 * visits SETTINGS and HELP, leaves by MAIN MENU, and in a new game leaves by QUIT GAME.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 8: the Menu soft key or the phone hiding the game opens PAUSE, and each entry does its job. */
public class PauseTest {
    static void returnToGameWhereItWas() {
        Phone.waitFor("menuState", 9);
        int x = Phone.num("worldX");
        Phone.choose("RETURN TO GAME");
        Phone.waitFor("mainState", 50);
        assertEquals(x, Phone.num("worldX"));
        assertNotNull(Phone.get("layerTiles"));
    }

    @Test
    public void pauseResumesSettingsHelpMainMenuAndQuit() {
        PlayTest.inPlay();
        Phone.hold(Phone.RIGHT, 300);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("mainState", 80);
        returnToGameWhereItWas();

        Phone.sleep(200);
        GameScreen.instance.hideNotify();
        // While hidden, the game keeps mainState 50 as the state to go back to and flags a pending
        // resume for showNotify.
        assertEquals(50, Phone.num("savedMainState"));
        assertTrue((Boolean) Phone.get("resumePending"));
        GameScreen.instance.showNotify();
        Phone.waitFor("mainState", 80);
        returnToGameWhereItWas();

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("menuState", 9);
        Phone.choose("SETTINGS");
        Phone.waitFor("menuState", 5);
        Phone.choose("MUSIC OFF");
        Player jingle = (Player) Phone.get(GameScreen.class, "music");
        Phone.choose("MUSIC ON");
        // The Player taken while music was off must be CLOSED once MUSIC ON is chosen.
        assertEquals(Player.CLOSED, jingle.getState());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("menuState", 9);
        Phone.choose("HELP");
        Phone.waitFor("menuState", 13);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("menuState", 9);

        Phone.confirmNoThenYes("MAIN MENU", 14, 9);
        Phone.waitFor("currentState", 1);
        Phone.waitFor("menuState", 1);

        PlayTest.inPlay();
        Phone.press(Phone.SOFT_LEFT);
        // Here QUIT GAME is reached from the pause menu, so its NO answer returns to menuState 9,
        // not to the main menu's 1.
        Phone.confirmNoThenYes("QUIT GAME", 8, 9);
        Phone.sleep(300);
        assertTrue(GameMidlet.quit);
    }
}
