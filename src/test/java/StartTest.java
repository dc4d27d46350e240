/*
 * Takes a fresh start through the language menu (9, two entries), logos (state 90), the title
 * (91), which waits for a key, and menu 6. It then checks the main menu's item ids and that
 * choosing the first language set the "en" prefix.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The first start, from the language menu through the logos and the title to the main menu. */
public class StartTest {

    @Test
    public void firstStartShowsLogosTitleQuestionsAndMainMenu() {
        Phone phone = Phone.start("memory");
        phone.waitForMenu(9);
        assertEquals(2, phone.game.itemCount);
        phone.press(Canvas.FIRE);
        phone.waitForState(90);
        phone.waitForState(91);
        phone.frames(20);
        assertEquals("the title waits for a key", 91, phone.game.state);
        phone.press(Canvas.FIRE);
        phone.waitForMenu(6);
        phone.press(Canvas.FIRE);
        phone.waitForMenu(0);
        assertArrayEquals(new int[] { 2, 3, 4, 5, 6, 8 }, java.util.Arrays.copyOf(phone.game.itemIds, phone.game.itemCount));
        assertEquals("en", phone.game.localePrefix);
    }
}
