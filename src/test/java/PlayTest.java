/*
 * Holds the helpers other tests use to get into play and sample the player's state, plus tests of
 * walking, jumping, crouching, attacking and the HUD in the first room. State is read and written
 * through Phone's reflective access to DOSMidlet's static fields, and keys go straight to
 * GameScreen.instance. Positions and energy are stored shifted left by 16, so comparisons shift by
 * 16 to work in whole units. This class's hold does not release the key, so a test can read the
 * state mid-move.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Job 4: the player's moves, attacks, HUD, damage popups and heal pickups in the first room. */
public class PlayTest {
    /**
     * The digit keys 1 and 3, sent as their character codes; the tests expect them to jump to the
     * left and to the right.
     */
    static final int KEY1 = '1', KEY3 = '3';

    /** Starts the phone once, and a new game whenever play is not running. */
    static void inPlay() {
        // A null instance means no phone has started in this JVM; otherwise the running one is
        // reused in whatever state an earlier test left it.
        if (GameScreen.instance == null) {
            Phone.start();
            Phone.toMainMenu(false);
        }
        if (Phone.num("currentState") != 2) {
            Phone.waitFor("menuState", 1);
            Phone.choose("NEW GAME");
            // FIRE is pressed through the story until play starts, at most ten times.
            for (int i = 0; i < 10 && Phone.num("currentState") != 2; i++) Phone.press(Phone.FIRE);
        }
        Phone.waitFor("mainState", 50);
        Phone.sleep(200);
    }

    /** Places the player standing near the left wall of the first room, away from the enemies. */
    static void atStart() {
        inPlay();
        // A zero hold presses LEFT and returns at once. The loop then polls until worldX is at
        // most 40 whole units or 2 s have passed.
        hold(Phone.LEFT, 0);
        for (int i = 0; i < 40 && Phone.num("worldX") >> 16 > 40; i++) Phone.sleep(50);
        release(Phone.LEFT);
        // Every test that starts here begins standing on the ground with actionMode 0.
        waitMode(0);
    }

    static void hold(int key, int ms) {
        GameScreen.instance.keyPressed(key);
        Phone.sleep(ms);
    }

    static void release(int key) {
        GameScreen.instance.keyReleased(key);
        Phone.sleep(100);
    }

    static void waitMode(int mode) {
        long end = System.currentTimeMillis() + 4000;
        // Both the mode and onGround must match; after 4 s it fails, naming the mode it last saw.
        while (Phone.num("actionMode") != mode || Phone.num("onGround") == 0) {
            if (System.currentTimeMillis() > end) throw new AssertionError("mode " + Phone.num("actionMode"));
            Phone.sleep(10);
        }
    }

    /** Every actionMode * 1000 + actionCode seen over ms milliseconds. */
    static Set<Integer> seen(int ms) {
        Set<Integer> s = new HashSet<Integer>();
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Phone.sleep(3)) {
            // Each sample packs two values into one int: mode 3 with code 21 gives 3021.
            s.add(Phone.num("actionMode") * 1000 + Phone.num("actionCode"));
        }
        return s;
    }

    static boolean anyMode(Set<Integer> s, int mode) {
        // With codes under 500, rounding to the nearest thousand recovers the mode: (6020 + 500) /
        // 1000 is 6.
        for (int v : s) if ((v + 500) / 1000 == mode) return true;
        return false;
    }

    @Test
    public void walksBothWays() {
        atStart();
        int x = Phone.num("worldX");
        hold(Phone.RIGHT, 300);
        assertEquals(1, Phone.num("actionMode"));
        assertEquals(1, Phone.num("direction"));
        release(Phone.RIGHT);
        // Shifted comparison: 8 << 16 is 8 whole units of movement.
        assertTrue(Phone.num("worldX") > x + (8 << 16));
        assertEquals(0, Phone.num("actionMode"));
        x = Phone.num("worldX");
        hold(Phone.LEFT, 200);
        assertEquals(-1, Phone.num("direction"));
        release(Phone.LEFT);
        assertTrue(Phone.num("worldX") < x - (4 << 16));
        assertEquals(79 << 16, Phone.num("worldY"));
    }

    @Test
    public void jumpsStraightAndDiagonallyAndSteers() {
        atStart();
        int x = Phone.num("worldX");
        hold(Phone.UP, 150);
        assertEquals(3, Phone.num("actionMode"));
        assertTrue(Phone.num("worldY") < 72 << 16);
        release(Phone.UP);
        waitMode(0);
        // A straight jump lands where it started, back on the floor at 79.
        assertEquals(x, Phone.num("worldX"));
        assertEquals(79 << 16, Phone.num("worldY"));

        hold(KEY3, 150);
        assertEquals(3, Phone.num("actionMode"));
        assertEquals(1, Phone.num("direction"));
        release(KEY3);
        waitMode(0);
        assertTrue(Phone.num("worldX") > x);

        x = Phone.num("worldX");
        hold(KEY1, 100);
        release(KEY1);
        // KEY1 starts a jump to the left. RIGHT held in the air must turn the player and make
        // velocityX positive, which is the steering.
        assertEquals(0, Phone.num("onGround"));
        assertEquals(-1, Phone.num("direction"));
        hold(Phone.RIGHT, 100);
        assertEquals(1, Phone.num("direction"));
        assertTrue(Phone.num("velocityX") > 0);
        release(Phone.RIGHT);
        waitMode(0);
    }

    @Test
    public void crouchesTurnsAndStandsUp() {
        atStart();
        hold(Phone.DOWN, 150);
        assertEquals(5, Phone.num("actionMode"));
        int dir = Phone.num("direction");
        // Turning while crouched flips direction without leaving mode 5. Releasing DOWN alone
        // keeps the crouch; only UP stands the player up.
        Phone.press(dir > 0 ? Phone.LEFT : Phone.RIGHT);
        assertEquals(5, Phone.num("actionMode"));
        assertEquals(-dir, Phone.num("direction"));
        release(Phone.DOWN);
        assertEquals(5, Phone.num("actionMode"));
        Phone.sleep(200);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.num("actionMode"));
    }

    @Test
    public void attacksOnGroundCrouchedJumpingAndFalling() {
        atStart();
        GameScreen.instance.keyPressed(Phone.FIRE);
        Set<Integer> s = seen(60);
        release(Phone.FIRE);
        assertTrue("ground " + s, anyMode(s, 6));
        waitMode(0);

        hold(Phone.DOWN, 150);
        GameScreen.instance.keyPressed(Phone.FIRE);
        s = seen(60);
        release(Phone.FIRE);
        release(Phone.DOWN);
        assertTrue("crouched " + s, anyMode(s, 7));
        Phone.sleep(300);
        Phone.press(Phone.UP);
        waitMode(0);

        hold(Phone.UP, 60);
        GameScreen.instance.keyPressed(Phone.FIRE);
        s = seen(60);
        release(Phone.FIRE);
        release(Phone.UP);
        // Unlike the ground and crouch checks, the jump and fall attacks must show one exact
        // packed value, 3021 or 4031.
        assertTrue("jumping " + s, s.contains(3021));
        waitMode(0);

        Phone.press(Phone.UP);
        // A tapped UP must reach mode 4 within about half a second, the falling phase the next
        // attack is tried in.
        for (int i = 0; i < 100 && Phone.num("actionMode") != 4; i++) Phone.sleep(5);
        assertEquals(4, Phone.num("actionMode"));
        GameScreen.instance.keyPressed(Phone.FIRE);
        s = seen(60);
        release(Phone.FIRE);
        assertTrue("falling " + s, s.contains(4031));
        waitMode(0);
    }

    static int[] digitsOf(int v) {
        // Digits left to right, with unused places -1: 42 gives {4, 2, -1, -1}. Values of four
        // digits at most fit.
        int[] d = {-1, -1, -1, -1};
        String t = Integer.toString(v);
        for (int i = 0; i < t.length(); i++) d[i] = t.charAt(i) - '0';
        return d;
    }

    static int[] slot(int[] popups, int n) {
        int[] d = new int[4];
        // Each popup takes 9 ints, and its four digits start at offset 5 within them.
        System.arraycopy(popups, n * 9 + 5, d, 0, 4);
        return d;
    }

    /** The digits of the damage popup that is not among before's. */
    static int[] newDamagePopup(int[] before) {
        int[] popups = (int[]) Phone.get("popups");
        int n = 0;
        while (n < 8 && (popups[n * 9] == 0 || popups[n * 9] == before[n * 9])) n++;
        assertTrue("no new popup", n < 8);
        assertEquals(2, popups[n * 9 + 1]);
        return slot(popups, n);
    }

    @Test
    public void hudShowsEnergyAndDamagePopupsAndAHealPickupHeals() throws Exception {
        inPlay();
        int energy = Phone.num("energy") >> 16;
        assertArrayEquals(digitsOf(energy), (int[]) Phone.get("hudDigits"));
        int[] before = ((int[]) Phone.get("popups")).clone();
        GameScreen.instance.keyPressed(Phone.RIGHT);
        for (int i = 0; i < 200 && Phone.num("energy") >> 16 == energy; i++) Phone.sleep(10);
        release(Phone.RIGHT);
        int hurt = Phone.num("energy") >> 16;
        assertTrue(hurt < energy);
        assertArrayEquals(digitsOf(energy - hurt), newDamagePopup(before));
        Phone.sleep(200);
        assertArrayEquals(digitsOf(hurt), (int[]) Phone.get("hudDigits"));
        assertTrue(Phone.num("barWidth") < 39 << 16);

        atStart();
        // spawnSprite is private and static, so it is called by reflection with its first two
        // arguments 0 and the player's position shifted by 16.
        Method spawn = DOSMidlet.class.getDeclaredMethod("spawnSprite", int.class, int.class, int.class, int.class);
        spawn.setAccessible(true);
        int now = Phone.num("energy") >> 16;
        spawn.invoke(null, 0, 0, Phone.num("playerX") << 16, Phone.num("playerY") << 16);
        Phone.sleep(300);
        // The pickup adds 30 but energy is capped at 120: 100 becomes 120, and 80 becomes 110.
        assertEquals(Math.min(120, now + 30), Phone.num("energy") >> 16);
        assertEquals(0, ((int[]) Phone.get("splashRows"))[2]);
    }
}
