/*
 * Exercises MoveOrder directly, with no emulator running. The tests cover health and its cap,
 * cycling through held aliens, pieces, per-room flags, seen map cells, one-time ids, reset, and
 * copying through copyFrom, writeTo and readFrom. Each test builds fresh instances, so every
 * asserted value is a new MoveOrder's start plus the calls shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The rules of the player's progress. */
public class MoveOrderTest {

    @Test
    public void healthRunsOutFillsAndNeverPassesTheStars() {
        MoveOrder progress = new MoveOrder();
        // Two hits of 2 empty the health, and only the hit that empties it returns true.
        assertFalse(progress.takeDamage(2));
        assertTrue("the last star", progress.takeDamage(2));
        assertEquals(0, progress.healthLeft);
        // heal is capped at maxHealth, so healing 9 from 0 gives 3.
        progress.heal(9);
        assertEquals(3, progress.healthLeft);
        // raiseMaxHealth never lowers the cap and leaves healthLeft as it was. fillHealth then
        // raises healthLeft to the new cap.
        progress.raiseMaxHealth(5);
        progress.raiseMaxHealth(4);
        assertEquals("stars only go up", 5, progress.maxHealth);
        assertEquals(3, progress.healthLeft);
        progress.fillHealth();
        assertEquals(5, progress.healthLeft);
        progress.takeDamage(4);
        // restAtSavePoint refills the health and sets side to -1.
        progress.restAtSavePoint();
        assertEquals(5, progress.healthLeft);
        assertEquals("back at the save point", -1, progress.side);
    }

    @Test
    public void theAlienChangesToTheNextOneHeld() {
        MoveOrder progress = new MoveOrder();
        // With only alien 0 held, nextAlien(false) returns false and the type stays 0.
        assertFalse(progress.nextAlien(false));
        assertEquals(0, progress.getType());
        progress.addAlien(3);
        progress.addAlien(1);
        // Held aliens are cycled in index order, 0, 1, 3 and back to 0, skipping 2, which is not
        // held.
        assertTrue(progress.nextAlien(false));
        assertEquals(1, progress.getType());
        assertTrue(progress.nextAlien(false));
        assertEquals("2 is not held", 3, progress.getType());
        assertTrue(progress.nextAlien(false));
        assertEquals(0, progress.currentAlien);
        MoveOrder one = new MoveOrder();
        // Passing true treats every alien as held, so a fresh instance moves to alien 1.
        assertTrue("all aliens", one.nextAlien(true));
        assertEquals(1, one.getType());
    }

    @Test
    public void piecesFlagsRoomsAndScriptsAreKept() {
        MoveOrder progress = new MoveOrder();
        // Pieces 0 to 23 plus a repeat of 3 count 24, because a repeat is not counted again.
        // isFull turns true only with the 25th distinct piece, 24.
        for (int piece = 0; piece < 24; piece++) {
            progress.collectPiece(piece);
        }
        progress.collectPiece(3);
        assertEquals(24, progress.getPieceCount());
        assertFalse(progress.isFull());
        assertFalse(progress.hasPiece(24));
        progress.collectPiece(24);
        assertTrue(progress.hasPiece(24));
        assertTrue(progress.isFull());

        // A flag is kept per pair of room and flag number, so setting (6, 2) sets neither (6, 3)
        // nor (5, 2).
        progress.setRoomFlag(6, 2);
        assertTrue(progress.holds(6, 2));
        assertFalse("flags are per room", progress.holds(6, 3));
        assertFalse(progress.holds(5, 2));

        // Map cells are indexed x + 4 * y. Cell (1, 1) is seen from the start. setPlacement marks
        // the cell it is given as seen and stores its third argument as entryDir.
        assertTrue(progress.isSeen(1 + 4 * 1));
        assertFalse(progress.isSeen(2 + 4 * 5));
        progress.setPlacement(2, 5, 0, 192);
        assertTrue("a room entered is seen", progress.isSeen(2 + 4 * 5));
        assertEquals(0, progress.entryDir);

        // firstTime answers true only once per id, and each id is tracked separately.
        assertTrue(progress.firstTime(14));
        assertFalse("once", progress.firstTime(14));
        assertTrue(progress.firstTime(40));

        // reset clears pieces, flags and first-time ids, and marks the progress as not started.
        progress.reset();
        assertEquals(0, progress.getPieceCount());
        assertFalse(progress.holds(6, 2));
        assertTrue(progress.firstTime(14));
        assertTrue(progress.notStarted);
    }

    /**
     * Serialises progress with writeTo so that two instances can be compared byte for byte.
     */
    private static byte[] bytes(MoveOrder progress) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        progress.writeTo(new DataOutputStream(out));
        return out.toByteArray();
    }

    @Test
    public void aCopyAndARecordHoldEverything() throws IOException {
        MoveOrder progress = new MoveOrder();
        // Placement, score, health, alien, piece, flag, id and started mark are all set before
        // copying, so the byte comparison covers each of them.
        progress.setPlacement(3, 7, 2, 720);
        progress.addPoints(37500);
        progress.takeDamage(1);
        progress.addAlien(2);
        progress.nextAlien(false);
        progress.collectPiece(11);
        progress.setRoomFlag(31, 25);
        progress.firstTime(63);
        progress.markStarted();
        MoveOrder copy = new MoveOrder();
        copy.copyFrom(progress);
        // copyFrom must yield exactly the source's bytes. readFrom then restores the written
        // values, including offset, which is setPlacement's fourth argument.
        assertEquals(java.util.Arrays.toString(bytes(progress)), java.util.Arrays.toString(bytes(copy)));
        MoveOrder read = new MoveOrder();
        read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes(progress))));
        assertEquals(720, read.offset);
        assertEquals(2, read.getType());
        assertTrue(read.holds(31, 25));
        assertFalse(read.firstTime(63));
        assertFalse(read.notStarted);
        assertEquals(37500, read.score);
    }
}
