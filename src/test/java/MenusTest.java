/*
 * Drives the running game through Phone from the main menu into each of its screens, then checks
 * where it lands by state number, menu number, item ids, help scroll and screen pixels. Each test
 * starts a fresh emulator on memory records through Phone.toMainMenu, so no test sees another
 * test's progress or settings. Phone.choose moves the cursor straight to an item id and presses
 * FIRE. Each wait then polls, for up to 20 seconds, until the game has reached and settled in the
 * expected screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The main menu, the awards, the help pages, the options and the extras. */
public class MenusTest {

    /**
     * Only the first itemCount ids belong to the menu on screen, so the copy is cut there before
     * arrays are compared.
     */
    private static int[] items(Phone phone) {
        return Arrays.copyOf(phone.game.itemIds, phone.game.itemCount);
    }

    @Test
    public void theMainMenuMovesAndOpensEachEntry() {
        Phone phone = Phone.toMainMenu();
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        // Two DOWNs from the first entry put the cursor on index 2, and one UP brings it back to
        // 1.
        assertEquals(2, phone.game.cursorIndex);
        phone.press(Canvas.UP);
        assertEquals(1, phone.game.cursorIndex);
        // Index 1 holds item 3, the awards, which opens state 50. The right soft key returns to
        // menu 0 with the cursor still on that item.
        phone.press(Canvas.FIRE);
        phone.waitForState(50);
        phone.waitForSoftKeys();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(0);
        assertEquals("back on Awards", 3, phone.game.itemIds[phone.game.cursorIndex]);
        // Item 5 opens menu 2, the options list, and going back also leaves the cursor on item 5.
        phone.choose(5);
        phone.waitForMenu(2);
        phone.waitForSoftKeys();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(0);
        assertEquals(5, phone.game.itemIds[phone.game.cursorIndex]);
        // Item 8 opens menu 4, whose item 1 returns to the main menu. Item 2 then leads to state
        // 60, the state Phone.newGame waits for after its first press.
        phone.choose(8);
        phone.waitForMenu(4);
        phone.choose(1);
        phone.waitForMenu(0);
        phone.choose(2);
        phone.waitForState(60);
    }

    @Test
    public void awardsAreBrowsedAndALockedOneIsBlanked() {
        Phone phone = Phone.toMainMenu();
        // The points are added before the awards screen opens, so the first award is already won
        // when it is drawn.
        phone.game.roster.addPoints(12500);
        phone.choose(3);
        phone.waitForState(50);
        // x is the screen's horizontal centre and y a fixed row through the award drawn there.
        // Phone.pixel forces the alpha byte to opaque, so each expected value starts with FF.
        int x = phone.game.centerX;
        int y = 95;
        assertEquals("the first award is won", 0xFFE6B428, phone.pixel(x, y));
        // RIGHT and LEFT step between awards, so reading the same pixel before and after each
        // press shows which award is drawn.
        phone.press(Canvas.RIGHT);
        assertEquals("the second is locked: its palette is blank", 0xFF000000, phone.pixel(x, y));
        phone.press(Canvas.LEFT);
        assertEquals(0xFFE6B428, phone.pixel(x, y));
    }

    @Test
    public void helpScrollsAndGoesBackToTheMenuThatOpenedIt() {
        Phone phone = Phone.toMainMenu();
        phone.choose(4);
        phone.waitForState(82);
        // Help opened from the main menu starts on page 2, whose text is taller than the visible
        // area, so it can scroll.
        assertEquals(2, phone.game.pageIndex);
        assertTrue(phone.game.helpContentHeight > phone.game.helpVisibleHeight);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        // Each DOWN scrolls 9 pixels, so two presses give 18.
        assertEquals("two lines down", 18, phone.game.getHelpScroll());
        // Twelve more presses would reach 18 + 12 * 9 = 126 without a cap. The scroll instead
        // stops at content height minus visible height.
        for (int i = 0; i < 12; i++) {
            phone.press(Canvas.DOWN);
        }
        assertEquals("not past the end", phone.game.helpContentHeight - phone.game.helpVisibleHeight, phone.game.getHelpScroll());
        phone.waitForSoftKeys();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(0);
        assertEquals(4, phone.game.itemIds[phone.game.cursorIndex]);
        phone.choose(5);
        phone.waitForMenu(2);
        // Item 15 opens the same help state from the options menu. The right soft key then returns
        // to menu 2, not to the main menu.
        phone.choose(15);
        phone.waitForState(82);
        phone.waitForSoftKeys();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(2);

        phone.waitForSoftKeys();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(0);
        // Item 6 opens help on page 0.
        phone.choose(6);
        phone.waitForState(82);
        assertEquals(0, phone.game.pageIndex);
        int[] screen = phone.screen();
        int bands = 0;
        boolean inBand = false;
        // Counts bands, which are runs of rows containing at least one pure white pixel, with
        // alpha ignored. A band starts at each white row that follows a non-white row, so a row
        // without white between two text lines splits them into two bands.
        for (int y = 0; y < phone.game.screenHeight; y++) {
            boolean white = false;
            for (int x = 0; x < phone.game.screenWidth; x++) {
                white |= (screen[x + y * phone.game.screenWidth] & 0xFFFFFF) == 0xFFFFFF;
            }
            bands += white && !inBand ? 1 : 0;
            inBand = white;
        }
        assertEquals("the title and About's four lines, the last two after an empty line", 5, bands);
    }

    @Test
    public void optionsToggleSoundResetProgressAndChangeLanguage() {
        Phone phone = Phone.toMainMenu();
        phone.choose(5);
        phone.waitForMenu(2);
        // The options menu holds item ids 12 to 15, in that order.
        assertArrayEquals(new int[] { 12, 13, 14, 15 }, items(phone));
        phone.choose(12);
        phone.waitForMenu(3);
        assertArrayEquals("sound is off", new int[] { 16 }, items(phone));
        // Each FIRE toggles sound. Item 17 goes with soundSetting 0, and item 16 goes with
        // soundSetting 15.
        phone.press(Canvas.FIRE);
        assertArrayEquals(new int[] { 17 }, items(phone));
        assertEquals(0, phone.game.soundSetting);
        phone.press(Canvas.FIRE);
        assertArrayEquals(new int[] { 16 }, items(phone));
        assertEquals(15, phone.game.soundSetting);
        phone.waitForSoftKeys();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(2);

        // Reset is menu 5. Its item 1 keeps the 500 points and returns to the options; its item 0
        // clears the score and returns to the main menu.
        phone.game.roster.addPoints(500);
        phone.choose(14);
        phone.waitForMenu(5);
        phone.choose(1);
        phone.waitForMenu(2);
        assertEquals(500, phone.game.roster.score);
        phone.choose(14);
        phone.waitForMenu(5);
        phone.choose(0);
        phone.waitForMenu(0);
        assertEquals(0, phone.game.roster.score);

        phone.choose(5);
        phone.waitForMenu(2);
        phone.choose(13);
        phone.waitForMenu(8);
        // Menu 8 lists the languages. One DOWN and FIRE pick the second entry, which changes both
        // the menu strings and DebugConfig.currentLang.
        assertEquals("Italiano", phone.game.itemLabels[1]);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        phone.waitForMenu(2);
        assertEquals("Nuova partita", phone.game.menuStrings[2]);
        assertEquals(1, DebugConfig.currentLang);
    }

    @Test
    public void theExtrasAppearAfterTheirKeysAndStartAGameWithTheChosenLevels() {
        Phone phone = Phone.toMainMenu();
        // Before the key sequence the main menu has six items. Phone.extras types the sequence,
        // opens the extras menu, and presses RIGHT on each line as many times as that line's
        // level.
        assertEquals(6, phone.game.itemCount);
        phone.extras(1, 0, 0, 0, 0, 0, 2);
        assertEquals("Music 1", phone.game.getItemLabel(0));
        assertEquals("Invincible: No", phone.game.getItemLabel(1));
        phone.press(Canvas.LEFT);
        phone.press(Canvas.LEFT);
        phone.press(Canvas.LEFT);
        phone.press(Canvas.RIGHT);
        assertEquals("Start room 1", phone.game.getItemLabel(6));
        phone.press(Canvas.FIRE);
        phone.waitForPlay();
        // Start room 1 places the player in map cell (3, 2), on card 7.
        assertEquals(3, phone.game.roster.mapX);
        assertEquals(2, phone.game.roster.mapY);
        assertEquals(7, phone.game.selectedCard);
    }
}
