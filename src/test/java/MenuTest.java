/*
 * Drives the main menu of a freshly started phone. It first checks the text layout helper through
 * reflection, then that the cursor wraps from the first entry to the last and back. HELP, ABOUT
 * and GET MORE GAMES must each open and close with the right soft key. QUIT GAME, after a NO, must
 * set GameMidlet.quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

public class MenuTest {
    @Test
    public void mainMenuWrapsAndOpensHelpAboutMoreGamesAndQuit() throws Exception {
        Phone.start(Files.createTempDirectory("phone").toString(), "dos.jad");
        Phone.toMainMenu(false);
        aWordWiderThanItsBoxIsCutWhole();
        assertEquals("NEW GAME", Phone.cursorLabel());
        // UP from NEW GAME wraps to QUIT GAME, the last entry, and DOWN wraps back.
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
        int pages = ((int[]) Phone.get("textSlots")).length;
        assertEquals(5, pages);
        // Eight presses, more than the five pages, must stop on the last page instead of wrapping.
        for (int i = 0; i < 8; i++) Phone.press(Phone.SOFT_LEFT);
        assertEquals(pages - 1, Phone.num("textSlotIndex"));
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

    /** The text pages' layout cuts a word wider than the box over lines that keep every letter. */
    static void aWordWiderThanItsBoxIsCutWhole() throws Exception {
        Method addText = DOSMidlet.class.getDeclaredMethod("addText", int.class, int.class, int.class, int.class,
                String.class, int.class, int.class, boolean.class, int.class);
        addText.setAccessible(true);
        String word = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // addText is private and static, so it is called by reflection with a null receiver. The
        // returned slot selects the entries read next from cellLists and cellSlots.
        int slot = (Integer) addText.invoke(null, 0, 0, 30, 200, word, 2, 1, false, 1);
        Vector<?> lines = ((Vector<?>[]) Phone.get("cellLists"))[slot];
        int pageLines = 0;
        for (int n : ((int[][]) Phone.get("cellSlots"))[slot]) pageLines += n;
        int stored = lines.size();
        StringBuilder text = new StringBuilder();
        for (Object line : lines) text.append((char[]) line);
        Method clearSlot = DOSMidlet.class.getDeclaredMethod("clearSlot", int.class);
        clearSlot.setAccessible(true);
        // Clearing the slot before the asserts releases it even when one of them fails.
        clearSlot.invoke(null, slot);
        assertTrue(stored > 2);
        assertEquals(word, text.toString());
        // The per-page line counts must add up to the stored lines, so every piece of the split
        // word is placed on a page.
        assertEquals(stored, pageLines);
    }
}
