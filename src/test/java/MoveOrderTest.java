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
        assertFalse(progress.consume(2));
        assertTrue("the last star", progress.consume(2));
        assertEquals(0, progress.limitCount);
        progress.addBonus(9);
        assertEquals(3, progress.limitCount);
        progress.setLevel(5);
        progress.setLevel(4);
        assertEquals("stars only go up", 5, progress.shownCount);
        assertEquals(3, progress.limitCount);
        progress.clearLevel();
        assertEquals(5, progress.limitCount);
        progress.consume(4);
        progress.clearState();
        assertEquals(5, progress.limitCount);
        assertEquals("back at the save point", -1, progress.side);
    }

    @Test
    public void theAlienChangesToTheNextOneHeld() {
        MoveOrder progress = new MoveOrder();
        assertFalse(progress.canAct(false));
        assertEquals(0, progress.getType());
        progress.setMode(3);
        progress.setMode(1);
        assertTrue(progress.canAct(false));
        assertEquals(1, progress.getType());
        assertTrue(progress.canAct(false));
        assertEquals("2 is not held", 3, progress.getType());
        assertTrue(progress.canAct(false));
        assertEquals(0, progress.moveIndex);
        MoveOrder one = new MoveOrder();
        assertTrue("all aliens", one.canAct(true));
        assertEquals(1, one.getType());
    }

    @Test
    public void piecesFlagsRoomsAndScriptsAreKept() {
        MoveOrder progress = new MoveOrder();
        for (int piece = 0; piece < 24; piece++) {
            progress.spend(piece);
        }
        progress.spend(3);
        assertEquals(24, progress.getRemaining());
        assertFalse(progress.isFull());
        assertFalse(progress.isLocked(24));
        progress.spend(24);
        assertTrue(progress.isLocked(24));
        assertTrue(progress.isFull());

        progress.remove(6, 2);
        assertTrue(progress.holds(6, 2));
        assertFalse("flags are per room", progress.holds(6, 3));
        assertFalse(progress.holds(5, 2));

        assertTrue(progress.isOwned(1 + 4 * 1));
        assertFalse(progress.isOwned(2 + 4 * 5));
        progress.setPlacement(2, 5, 0, 192);
        assertTrue("a room entered is seen", progress.isOwned(2 + 4 * 5));
        assertEquals(0, progress.entryDir);

        assertTrue(progress.tryBuy(14));
        assertFalse("once", progress.tryBuy(14));
        assertTrue(progress.tryBuy(40));

        progress.reset();
        assertEquals(0, progress.getRemaining());
        assertFalse(progress.holds(6, 2));
        assertTrue(progress.tryBuy(14));
        assertTrue(progress.hasKey);
    }

    private static byte[] bytes(MoveOrder progress) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        progress.writeTo(new DataOutputStream(out));
        return out.toByteArray();
    }

    @Test
    public void aCopyAndARecordHoldEverything() throws IOException {
        MoveOrder progress = new MoveOrder();
        progress.setPlacement(3, 7, 2, 720);
        progress.addValue(37500);
        progress.consume(1);
        progress.setMode(2);
        progress.canAct(false);
        progress.spend(11);
        progress.remove(31, 25);
        progress.tryBuy(63);
        progress.commit();
        MoveOrder copy = new MoveOrder();
        copy.copyFrom(progress);
        assertEquals(java.util.Arrays.toString(bytes(progress)), java.util.Arrays.toString(bytes(copy)));
        MoveOrder read = new MoveOrder();
        read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes(progress))));
        assertEquals(720, read.offset);
        assertEquals(2, read.getType());
        assertTrue(read.holds(31, 25));
        assertFalse(read.tryBuy(63));
        assertFalse(read.hasKey);
        assertEquals(37500, read.gold);
    }
}
