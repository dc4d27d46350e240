/*
 * Restarts the MIDlet on file records, hides and pauses it, and exits through the menu, then
 * checks what was kept. The first test wipes the emulator's stored files, plays until savedRoster
 * is updated, stops, and starts again on the same files. The other tests use memory records, and
 * the exit test reads the stored record back through ByteReader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Settings and progress outlive a restart; hiding pauses; exit saves and ends. */
public class PersistTest {

    /**
     * Deletes the children before the directory itself, because File.delete does not remove a
     * directory that still has entries.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    @Test
    public void settingsAndSavedProgressComeBackAfterARestart() {
        // Starts from no stored records, so the first run asks for the language.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        // Language index 1 is chosen here, and the second run reports it as the prefix "it".
        final Phone phone = Phone.toMainMenu("file", 1);
        assertEquals(15, phone.game.soundSetting);
        phone.newGame();
        // The player walks up to card 1 and back to card 0 with 700 points, then moves to (166,
        // 260). The wait ends once savedRoster is marked as started.
        phone.place(166, 60);
        phone.walkTo(Canvas.UP, 1);
        phone.game.roster.addPoints(700);
        phone.walkTo(Canvas.DOWN, 0);
        phone.place(166, 260);
        phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !phone.game.savedRoster.notStarted;
            }
        }, "the save");
        assertFalse("saved", phone.game.savedRoster.notStarted);
        phone.stop();

        Phone again = Phone.start("file");
        // With saved settings, the second run skips the language menu and opens in state 91.
        again.waitForState(91);
        assertEquals("the language", "it", again.game.localePrefix);
        assertEquals("the sound", 15, again.game.soundSetting);
        assertEquals("the progress", 700, again.game.savedRoster.score);
        assertFalse(again.game.savedRoster.notStarted);
        again.press(Canvas.FIRE);
        again.waitForMenu(6);
        again.press(Canvas.FIRE);
        again.waitForMenu(0);
        // Continuing from the saved progress skips the intro, so the player starts at x 166 with
        // the saved score.
        again.press(Canvas.FIRE);
        again.waitForPlay();
        assertEquals("no intro: at the save point", 166, Actor.player.posX);
        assertEquals(700, again.game.roster.score);
    }

    @Test
    public void hidingTheGamePausesItAndKeyZeroResumes() {
        Phone phone = Phone.toMainMenu().newGame();
        // hideNotify and pauseApp each put the game in state 93. There FIRE does nothing, and
        // KEY_NUM0 opens the pause menu.
        phone.game.hideNotify();
        phone.waitForState(93);
        phone.press(Canvas.FIRE);
        assertEquals(93, phone.game.state);
        phone.press(Canvas.KEY_NUM0);
        phone.waitForMenu(1);
        ((Main) phone.midlet).pauseApp();
        phone.waitForState(93);
        phone.press(Canvas.KEY_NUM0);
        phone.waitForMenu(1);
    }

    @Test
    public void exitAsksThenSavesAndEnds() throws IOException {
        Phone phone = Phone.toMainMenu();
        // Memory records start empty, so record 1 is absent.
        assertNull(ByteReader.readRecord(1));
        // Only savedRoster is changed, so record 0 shows whether exit writes the progress.
        phone.game.savedRoster.addPoints(700);
        phone.choose(8);
        phone.waitForMenu(4);
        assertTrue(phone.game.itemIds[0] == 0);
        phone.game.moveCursorTo(0);
        // FIRE is held for two frames on item 0 of menu 4. The wait ends when the emulator's
        // current MIDlet is no longer this one.
        phone.hold(Canvas.FIRE, 2 * Phone.FRAME);
        phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != phone.midlet;
            }
        }, "the end");
        MoveOrder saved = new MoveOrder();
        saved.readFrom(new DataInputStream(new ByteArrayInputStream(ByteReader.readRecord(0))));
        assertEquals("the progress changed before Exit", 700, saved.score);
    }
}
