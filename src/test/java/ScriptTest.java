/*
 * Checks dialogue flow by counting white pixels in the top 20 screen rows where the text line
 * appears. The intro, state 60, must reveal its text over frames, show it all on fire, hold it
 * steady, then clear to the next line. After the intro, play begins in card 0. A trigger script,
 * state 2, must run once only, and the left soft key skips a whole script.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Dialogue scripts and the intro. */
public class ScriptTest {

    private static int textPixels(Phone phone) {
        int[] screen = phone.screen();
        int count = 0;
        for (int i = 0; i < phone.game.screenWidth * 20; i++) {
            if ((screen[i] | 0xFF000000) == -1) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void theIntroTypesOutAndFireCompletesThenAdvancesIt() {
        Phone phone = Phone.toMainMenu();
        phone.press(Canvas.FIRE);
        phone.waitForState(60);
        phone.frames(3);
        int early = textPixels(phone);
        phone.frames(6);
        int later = textPixels(phone);
        assertTrue("the text types out", early < later);
        phone.press(Canvas.FIRE);
        // The first fire press completes the typing and the second moves to the next line.
        int whole = textPixels(phone);
        assertTrue("fire shows the whole line", whole > later);
        phone.frames(10);
        assertEquals(whole, textPixels(phone));
        phone.press(Canvas.FIRE);
        assertTrue("the next line", textPixels(phone) < whole);
        while (phone.game.state == 60) {
            phone.press(Canvas.FIRE);
        }
        phone.waitForPlay();
        assertEquals(0, phone.game.selectedCard);
    }

    @Test
    public void aTriggerStartsItsScriptOnce() {
        final Phone phone = Phone.toMainMenu().newGame();
        phone.place(166, 200);
        phone.walk(Canvas.UP, new Phone.Condition() {
            public boolean holds() {
                return phone.game.state == 2;
            }
        }, "the script");
        assertFalse(phone.game.scriptDone);
        while (phone.game.state == 2) {
            phone.press(Canvas.FIRE);
        }
        phone.waitForPlay();
        phone.place(166, 200);
        // Holding up through the same spot leaves the state at 0 and lets the player walk past y
        // 166.
        phone.hold(Canvas.UP, 500);
        assertEquals("no second time", 0, phone.game.state);
        assertTrue(Actor.player.posY < 166);
    }

    @Test
    public void theLeftSoftKeySkipsAWholeScript() {
        final Phone phone = Phone.toMainMenu().newGame();
        phone.place(262, 316);
        phone.waitForState(2);
        phone.waitForSoftKeys();
        phone.press(Phone.LEFT_SOFT);
        phone.waitForPlay();
    }
}
