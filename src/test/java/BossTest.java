import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Walks from the first room into the boss room and fights the boss there: the marker starts the
 * fight, the boss moves and attacks, takes the player's hits and is beaten, and the ending shows
 * "Congratulations!" before the main menu comes back.
 */
public class BossTest {
    @Test
    public void bossRoomStartsTheFightAndBeatingTheBossShowsTheEnding() {
        PlayTest.inPlay();
        assertEquals(0, Phone.num("bossType"));

        // The first two rooms are crossed at their right edge, past their enemies; the player
        // walks out of each through the room-exit code.
        for (int room = 0; room <= 2; room += 2) {
            Phone.waitFor("zoneColumn", room);
            Phone.waitFor("mainState", 50);
            while (Phone.num("playerX") < 250) {
                Phone.set("worldX", 255 << 16);
                Phone.sleep(60);
            }
            GameScreen.instance.keyPressed(Phone.RIGHT);
            Phone.waitFor("zoneColumn", room + 2);
            GameScreen.instance.keyReleased(Phone.RIGHT);
        }
        long end;
        Phone.waitFor("bossType", 4);
        assertEquals(4, Phone.num("zoneColumn"));
        Phone.waitFor("bossEnergy", 20);
        Phone.waitFor("mainState", 50);
        int hp = 20;

        int startX = bossX();
        boolean moved = false, attacked = false, flew = false;
        end = System.currentTimeMillis() + 120000;
        while (Phone.num("mainState") == 50 && System.currentTimeMillis() < end) {
            moved |= bossX() != startX;
            attacked |= Phone.num("previousState") == 30;
            flew |= activeUnits() > 0;
            hp = Math.min(hp, Phone.num("bossEnergy"));
            fightStep();
        }
        assertTrue("the boss moves", moved);
        assertTrue("the boss attacks", attacked);
        assertTrue("its shot flies", flew);
        assertTrue("the boss is beaten", hp <= 0);
        Phone.waitFor("mainState", 100);
        Phone.sleep(1000);
        assertEquals(100, Phone.num("mainState"));
        Phone.waitFor("currentState", 1);
    }

    static int bossX() {
        return Phone.num("bossX") >> 16;
    }

    static int activeUnits() {
        int n = 0;
        for (Unit u : Unit.pool) if (u.active) n++;
        return n;
    }

    /**
     * Faces the boss and strikes when it is within the reach of the swing; the player's energy is
     * kept up so that the test watches the boss, not the player's death.
     */
    static void fightStep() {
        Phone.set("energy", 120 << 16);
        int d = bossX() - Phone.num("playerX");
        int facing = Phone.num("direction");
        if (d * facing > 0 && d * facing < 40) {
            Phone.press(Phone.FIRE);
        } else {
            Phone.hold(d > 0 ? Phone.RIGHT : Phone.LEFT, 40);
        }
    }
}
