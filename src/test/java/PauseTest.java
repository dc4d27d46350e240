/*
 * Opens the pause menu from a running game and checks its items, where each one leads, and what
 * the map screen draws. Phone.pause waits for the soft keys, presses the left one, and then waits
 * for menu 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The pause menu; the map screen. */
public class PauseTest {

    @Test
    public void thePauseMenuResumesOpensOptionsAndGoesBackToTheMainMenu() {
        Phone phone = Phone.toMainMenu().newGame().pause();
        // The pause menu lists item ids 9, 10, 12 and 11, in that order. Item 9 resumes play.
        assertEquals(Arrays.asList(9, 10, 12, 11), Arrays.asList(phone.game.itemIds[0], phone.game.itemIds[1], phone.game.itemIds[2], phone.game.itemIds[3]));
        phone.choose(9);
        phone.waitForPlay();
        phone.pause();
        // Options opened from pause is menu 3. The right soft key goes back to menu 1 with the
        // cursor on options.
        phone.choose(12);
        phone.waitForMenu(3);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(1);
        assertEquals(12, phone.game.itemIds[phone.game.cursorIndex]);
        // Item 11 returns to the main menu. Its first item is then 9, which resumes the game on
        // card 0.
        phone.choose(11);
        phone.waitForMenu(0);
        assertEquals("a game goes on", 9, phone.game.itemIds[0]);
        phone.choose(9);
        phone.waitForPlay();
        assertEquals(0, phone.game.selectedCard);
    }

    @Test
    public void theMapShowsTheRoomsSeenAndScrolls() {
        final Phone phone = Phone.toMainMenu().newGame();
        // Walking up from (200, 60) into card 1 marks cells as seen before item 10 opens the map
        // state.
        phone.place(200, 60);
        phone.walkTo(Canvas.UP, 1);
        phone.pause();
        phone.choose(10);
        phone.waitForState(3);
        MoveOrder roster = phone.game.roster;
        assertTrue(roster.isSeen(1 + 4 * 1));
        assertTrue(roster.isSeen(1 + 4 * 2));
        assertFalse(roster.isSeen(3 + 4 * 2));
        // on a 176 x 220 screen, centred on the player: the card at (1, 2) in its zone's colour,
        // the one at (3, 2) dark
        assertEquals(0xFF364A43, phone.pixel(80, 130));
        assertEquals(0xFF222222, phone.pixel(154, 130));
        int[] before = phone.screen();
        // Holding DOWN for 400 ms moves the map view, so the drawn screen differs.
        phone.hold(Canvas.DOWN, 400);
        assertFalse("the map scrolls", Arrays.equals(before, phone.screen()));
        phone.waitForSoftKeys();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(1);
        assertEquals(10, phone.game.itemIds[phone.game.cursorIndex]);
    }
}
