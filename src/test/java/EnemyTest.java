/*
 * Works on the game's static pools: it finds the first room's active walker in Actor.actors,
 * spawns a Unit shot above the player, and writes a small timeline file to load through TileMap.
 * The walker fight faces the walker and presses FIRE up to 60 times. The shot test compares the
 * energy lost with the digits of the new damage popup.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The walker of the first room patrols, hurts the player on contact, takes the player's hits and
 * dies; a hostile shot hits the player; the frame timelines that move them step right.
 */
public class EnemyTest {
    @Test
    public void walkerPatrolsHurtsAndDies() {
        PlayTest.inPlay();
        Actor walker = null;
        // The last active actor with kind 0 is taken as the walker.
        for (Actor a : Actor.actors) if (a.active && a.kind == 0) walker = a;
        int x0 = walker.posX;
        Phone.sleep(1000);
        assertTrue("the walker patrols", walker.posX != x0);
        int energy = Phone.num("energy");
        GameScreen.instance.keyPressed(Phone.RIGHT);
        // Holding RIGHT walks the player into the walker; the loop ends at the first change of
        // energy or after about 5 s.
        for (int i = 0; i < 500 && Phone.num("energy") == energy; i++) Phone.sleep(10);
        GameScreen.instance.keyReleased(Phone.RIGHT);
        assertTrue("contact hurts the player", Phone.num("energy") < energy);
        for (int i = 0; i < 60 && walker.active && !walker.isDead(); i++) {
            int d = (walker.posX >> 16) - Phone.num("playerX");
            // A negative product of distance and facing means the walker is behind the player, so
            // a short hold turns the player before the swing.
            if (d * Phone.num("direction") < 0) Phone.hold(d > 0 ? Phone.RIGHT : Phone.LEFT, 40);
            Phone.press(Phone.FIRE);
        }
        assertTrue("the walker dies", !walker.active || walker.isDead());
    }

    @Test
    public void aHostileShotHitsThePlayer() {
        PlayTest.atStart();
        Phone.set("energy", 120 << 16);
        int[] before = ((int[]) Phone.get("popups")).clone();
        // The shot appears 12 pixels above the player, with coordinates shifted left by 16 as the
        // game stores them.
        Unit.spawnUnit(0, Phone.num("playerX") << 16, Phone.num("playerY") - 12 << 16, 1, 0, 1, 5);
        for (int i = 0; i < 200 && Phone.num("energy") >> 16 == 120; i++) Phone.sleep(5);
        int hurt = Phone.num("energy") >> 16;
        assertTrue(hurt < 120);
        assertArrayEquals(PlayTest.digitsOf(120 - hurt), PlayTest.newDamagePopup(before));
    }

    /** Cells of 10, 20 (with no entries) and 30, played back and forth. */
    @Test
    public void timelinesCountEmptyCellsAndTurnAtZero() throws Exception {
        PlayTest.inPlay();
        File file = new File(new File(EnemyTest.class.getResource("EnemyTest.class").toURI()).getParentFile(), "timeline.tm");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // A three-byte header is followed by three cells. Each cell is a short span and a count
        // byte, plus five zero bytes when the count is 1; the span-20 cell has count 0 and nothing
        // after it.
        out.write(new byte[] {0, 3, 2});
        for (int span = 10; span <= 30; span += 10) {
            out.writeShort(span);
            out.writeByte(span == 20 ? 0 : 1);
            if (span != 20) out.write(new byte[5]);
        }
        out.close();
        TileMap map;
        try {
            // The resource tables point at the written file only for this load, and finally
            // restores the real ones even if loading throws.
            GameScreen.setResources(new String[] {"/"}, new int[] {0}, new String[] {"timeline.tm"}, null);
            map = TileMap.load(0, 2);
        } finally {
            GameScreen.setResources(ResourceNames.resourcePaths, ResourceNames.resourceTypes, ResourceNames.imageNames, ResourceNames.imageSizes);
        }
        // An encoded cell keeps its span in the upper 16 bits, so cell 2 reads back 30.
        assertEquals(30, map.encodeCell(2) >>> 16);

        // Advancing the packed value 5 << 16 | 2 by 10 runs past the end of the last cell. The
        // asserts expect type 1 and an upper half of 0.
        int turned = map.advance(5 << 16 | 2, 10);
        assertEquals(1, TileMap.unpackType(turned));
        assertEquals(0, turned >>> 16);
        // Another 15 must land on index 1, the cell with no entries, so an empty cell still takes
        // its share of time.
        int next = map.advance(turned, 15);
        assertEquals(1, TileMap.unpackType(next));
        assertEquals(1, TileMap.unpackIndex(next));
    }
}
