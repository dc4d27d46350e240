import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4: leaving a room by its edge; and what the rooms hold: enemies, the fall, the save point. */
public class RoomsTest {

    private static void leaveUp(Phone phone, int x) {
        phone.place(x, 60);
        phone.walkTo(Canvas.UP, 1);
    }

    @Test
    public void anExitLeadsToTheNeighbourRoomAtTheMatchingEdge() {
        Phone phone = Phone.toMainMenu().newGame();
        leaveUp(phone, 200);
        assertEquals(1, phone.game.selectedCard);
        assertEquals(2, phone.game.roster.mapY);
        assertEquals(200, Actor.player.posX, 4);
        assertTrue("at the bottom edge", Actor.player.posY > 330);
    }

    @Test
    public void enemyShotsCostHealthAndTheFallGoesBackToTheSavedProgress() {
        final Phone phone = Phone.toMainMenu().newGame();
        leaveUp(phone, 200);
        phone.place(310, 120);
        phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return phone.game.roster.limitCount < 3;
            }
        }, "a hit");
        phone.game.roster.limitCount = 1;
        phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return phone.game.selectedCard == 0 && Actor.canPlayerAct();
            }
        }, "the saved room");
        assertEquals(3, phone.game.roster.limitCount);
        assertTrue(phone.game.roster.hasKey);
    }

    @Test
    public void theSavePointSavesProgress() {
        final Phone phone = Phone.toMainMenu().newGame();
        leaveUp(phone, 166);
        phone.game.roster.addValue(500);
        phone.walkTo(Canvas.DOWN, 0);
        assertTrue(phone.game.enemyRoster.hasKey);
        phone.place(166, 260);
        phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !phone.game.enemyRoster.hasKey;
            }
        }, "the save");
        MoveOrder saved = phone.game.enemyRoster;
        assertFalse("saved", saved.hasKey);
        assertEquals(500, saved.gold);
        assertEquals("the player comes back at the save point", -1, saved.side);
    }
}
