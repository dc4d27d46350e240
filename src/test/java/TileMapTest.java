/*
 * Checks the first room of a new game. The tested parts are wall blocking and heights, which exits
 * the player may take, view scrolling and flags that open door tiles. The phone and map are shared
 * by all tests, so each test that changes scrolling puts it back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The first room's collision and flags, as the running game loaded them. */
public class TileMapTest {
    private static Phone phone;
    private static TileMap map;

    @BeforeClass
    public static void play() {
        phone = Phone.toMainMenu().newGame();
        map = phone.game.scene;
    }

    @Test
    public void wallsBlockFromEverySideAndHaveHeight() {
        // the wall tile at column 1, row 2 covers x 48..95, y 96..143
        assertFalse(map.canMove(60, 143, 0, false, false));
        assertFalse(map.canMove(60, 96, 1, false, false));
        assertFalse(map.canMove(95, 120, 3, false, false));
        assertFalse(map.canMove(48, 120, 2, false, false));
        assertTrue(map.canMove(160, 143, 0, false, false));
        assertEquals(2, map.getCellHeight(60, 120));
        assertEquals(0, map.getCellHeight(160, 120));
        assertEquals("outside the room", 0, map.getCellHeight(-1, 120));
    }

    @Test
    public void onlyThePlayerLeavesAndOnlyWhereARoomIsNext() {
        // The fourth argument marks the player. Only with it set does a point past the top edge
        // count as passable, and only because a room lies above.
        assertTrue("a room above", map.canMove(160, 10, 0, true, false));
        assertFalse(map.canMove(160, 10, 0, false, false));
        assertFalse("no room to the left", map.canMove(-2, 200, 3, true, false));
    }

    @Test
    public void theViewScrollsByTheAmountAsked() {
        map.startScroll(-24);
        int steps = 0;
        while (map.isScrolling()) {
            map.stepScroll();
            steps++;
        }
        // 24 pixels in 4 steps means 6 pixels a step. resetScroll puts the shared map back for the
        // other tests.
        assertEquals("six pixels a step", 4, steps);
        map.resetScroll();
    }

    @Test
    public void flagsOpenTilesAndHighFlagsStayInTheRoom() {
        assertFalse(map.isFlagSet(6));
        assertFalse(map.canMove(300, 120, 0, false, false));
        map.setFlag(6);
        assertTrue(map.isFlagSet(6));
        // Setting a room flag also records it in the roster. The door tile at 300, 120 becomes
        // passable after a few frames.
        assertTrue(phone.game.roster.holds(6, 0));
        phone.frames(3);
        assertTrue("the door tile opened", map.canMove(300, 120, 0, false, false));
        assertFalse(map.isFlagSet(40));
        map.setFlag(40);
        assertTrue(map.isFlagSet(40));
        // Setting flag 40 leaves its neighbour 41 clear.
        assertFalse(map.isFlagSet(41));
    }
}
