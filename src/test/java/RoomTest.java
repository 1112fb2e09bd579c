/*
 * Walks right from the first room into the rooms at zoneColumn 2 and 4, holding RIGHT throughout.
 * It checks where the player arrives, how far the camera scrolled in the first room and which
 * music id each room sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4 (rooms) and 14 (room music): walking through the exit enters the next room; the camera follows. */
public class RoomTest {
    /**
     * Presses RIGHT without releasing it and returns the largest cameraX seen before zoneColumn
     * reaches room. It fails after 30 s, and callers release RIGHT themselves.
     */
    static int walkRightUntilRoom(int room) {
        int camera = 0;
        GameScreen.instance.keyPressed(Phone.RIGHT);
        for (long end = System.currentTimeMillis() + 30000; Phone.num("zoneColumn") != room; Phone.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("still in room " + Phone.num("zoneColumn"));
            camera = Math.max(camera, Phone.num("cameraX"));
        }
        return camera;
    }

    @Test
    public void walksThroughTheExitsIntoRoomsBAndCWithTheirMusic() {
        PlayTest.inPlay();
        assertEquals(0, Phone.num("zoneColumn"));
        int camera = walkRightUntilRoom(2);
        assertEquals(80, camera);
        Phone.waitFor("mainState", 50);
        assertEquals(1, Phone.num("zoneRow"));
        assertTrue(Phone.num("worldX") < 24 << 16);
        assertTrue(Phone.num("globalX") >= 256);
        assertEquals(16777307, Phone.num("musicId"));
        assertTrue(walkRightUntilRoom(4) > 0);
        GameScreen.instance.keyReleased(Phone.RIGHT);
        Phone.waitFor("mainState", 50);
        assertEquals(16777294, Phone.num("musicId"));
    }
}
