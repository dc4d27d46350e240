import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The boss room's trigger wakes the boss; beating it ends in the outro and the main menu. */
public class BossTest {

    @Test
    public void theBossWakesAtItsTriggerAndItsDefeatLeadsToTheOutro() {
        // extras: invincible, all aliens, start in room 3 (below the boss room)
        final Phone phone = Phone.toMainMenu().extras(0, 1, 0, 1, 0, 0, 3);
        phone.press(Canvas.FIRE);
        phone.waitForPlay();
        // Start room 3 shows as card 5.
        assertEquals(5, phone.game.selectedCard);
        // Nine steps up stay short of the trigger.
        phone.walkTo(Canvas.UP, 9);
        assertTrue(!Actor.bossFight);
        phone.walk(Canvas.UP, new Phone.Condition() {
            public boolean holds() {
                return Actor.bossFight;
            }
        }, "the boss");
        // Key 0 changes the alien. With all aliens held, the next one is 1, the Brute.
        phone.press(Canvas.KEY_NUM0);
        phone.waitForPlay();
        phone.frames(12);
        assertEquals("the Brute", 1, phone.game.roster.currentAlien);
        // The tries are bounded, so a miss fails at the assert below instead of hanging.
        for (int tries = 0; tries < 8 && Actor.boss.health > 0; tries++) {
            // Stands below the boss and faces up before firing.
            phone.place(Actor.boss.posX, Actor.boss.posY + 50);
            phone.hold(Canvas.UP, 80);
            phone.press(Canvas.FIRE);
            phone.frames(6);
        }
        assertEquals(0, Actor.boss.health);
        phone.waitForState(61);
        // Fires through the outro until it leaves state 61.
        while (phone.game.state == 61) {
            phone.press(Canvas.FIRE);
        }
        phone.waitForMenu(0);
    }
}
