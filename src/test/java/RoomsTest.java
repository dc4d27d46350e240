/*
 * Checks moving between rooms and what the rooms contain. A depth-first walk leaves the first room
 * by each side that canMove says has a neighbour and recurses into unseen cards. It always crosses
 * back, so the caller resumes in the same room. At every crossing, each open cell along the edge
 * must meet an open cell on the facing edge of the other room. Other tests cover a single upward
 * exit, an enemy hit ending in a fall back to saved progress, and a save point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Leaving a room by its edge; and what the rooms hold: enemies, the fall, the save point. */
public class RoomsTest {

    /**
     * Sets the player near the top at x and walks up through the top edge.
     */
    private static void leaveUp(Phone phone, int x) {
        phone.place(x, 60);
        phone.walkTo(Canvas.UP, 1);
    }

    /** The room's last point inside on side dir, in a straight line from the player. */
    private static int edge(TileMap scene, int dir) {
        int x = Actor.player.posX;
        int y = Actor.player.posY;
        // Sides are 0 up, 1 down, 2 right, 3 left. The walk goes one pixel at a time until the
        // next point would be outside.
        while (!scene.isOutside(x + Actor.dirDx[dir], y + Actor.dirDy[dir])) {
            x += Actor.dirDx[dir];
            y += Actor.dirDy[dir];
        }
        return dir < 2 ? y : x;
    }

    /** Whether the cell at x, y opens into a cell beside it, other than the one on side out. */
    private static boolean walkable(TileMap scene, int x, int y, int out) {
        for (int dir = 0; dir < 4; dir++) {
            // Neighbouring cells are 24 pixels apart.
            if (dir != out && scene.canMove(x + Actor.dirDx[dir] * 24, y + Actor.dirDy[dir] * 24, dir, false, false)) {
                return true;
            }
        }
        return false;
    }

    /** Crosses the edge on side dir; each open cell along it must face a cell of the next room that opens on. */
    private static void cross(Phone phone, int dir, List<String> walledIn) {
        TileMap scene = phone.game.scene;
        boolean vertical = dir < 2;
        int card = phone.game.selectedCard;
        int edge = edge(scene, dir);
        // Measures the far end along the edge, rightward for a top or bottom edge and downward for
        // a side edge, so the loop samples cell centres 12, 36 and so on across the room.
        int last = edge(scene, vertical ? 2 : 1);
        List<Integer> open = new ArrayList<Integer>();
        for (int along = 12; along <= last; along += 24) {
            int x = vertical ? along : edge;
            int y = vertical ? edge : along;
            if (!scene.isOutside(x, y) && walkable(scene, x, y, dir)) {
                open.add(along);
            }
        }
        scene.leaveRoom(dir, 216, 216);
        phone.waitForPlay();
        // After entering, the player's coordinate along the edge minus the 216 it left at is the
        // offset between the two rooms' coordinates. Each sampled position is moved by it before
        // testing the facing cell.
        int shift = (vertical ? Actor.player.posX : Actor.player.posY) - 216;
        edge = edge(scene, Actor.reverseDir[dir]);
        for (int along : open) {
            int x = vertical ? along + shift : edge;
            int y = vertical ? edge : along + shift;
            if (!walkable(scene, x, y, Actor.reverseDir[dir])) {
                walledIn.add("card " + card + " side " + dir + " at " + along);
            }
        }
    }

    /** Leaves the room by each exit that it has, as the player does at its edge, and comes back. */
    private static void explore(Phone phone, int back, Set<Integer> reached, List<String> walledIn) {
        reached.add(phone.game.selectedCard);
        // One point just past each side. canMove with the player flag set reports whether a room
        // lies beyond that side there.
        int[][] outside = { { 24, -1 }, { 24, 9999 }, { 9999, 24 }, { -1, 24 } };
        for (int dir = 0; dir < 4; dir++) {
            // The side just entered by is skipped, since the caller's crossing back already checks
            // that edge from the other room.
            if (dir != back && phone.game.scene.canMove(outside[dir][0], outside[dir][1], dir, true, false)) {
                cross(phone, dir, walledIn);
                if (!reached.contains(phone.game.selectedCard)) {
                    explore(phone, Actor.reverseDir[dir], reached, walledIn);
                }
                cross(phone, Actor.reverseDir[dir], walledIn);
            }
        }
    }

    @Test
    public void everyCardOfTheMapAndAllThePiecesCanBeReachedFromTheStart() {
        // extras: invincible, start in the first room
        Phone phone = Phone.toMainMenu().extras(0, 1, 0, 0, 0, 0, 0);
        phone.press(Canvas.FIRE);
        phone.waitForPlay();
        Set<Integer> reached = new HashSet<Integer>();
        List<String> walledIn = new ArrayList<String>();
        explore(phone, -1, reached, walledIn);
        int pieces = 0;
        for (int card = 0; card < phone.game.cardData.length; card++) {
            if (phone.game.cardData[card] != null) {
                assertTrue("card " + card, reached.contains(card));
                // Slot 31 of a card's data is added up as its piece count. All cards together must
                // hold 25.
                pieces += phone.game.cardData[card][31];
            }
        }
        assertEquals(25, pieces);
        assertEquals("exits into a wall of the next room", new ArrayList<String>(), walledIn);
    }

    @Test
    public void anExitLeadsToTheNeighbourRoomAtTheMatchingEdge() {
        Phone phone = Phone.toMainMenu().newGame();
        leaveUp(phone, 200);
        assertEquals(1, phone.game.selectedCard);
        assertEquals(2, phone.game.roster.mapY);
        // The x position is kept to within 4 pixels across the exit.
        assertEquals(200, Actor.player.posX, 4);
        assertTrue("at the bottom edge", Actor.player.posY > 330);
    }

    @Test
    public void enemyShotsCostHealthAndTheFallGoesBackToTheSavedProgress() {
        final Phone phone = Phone.toMainMenu().newGame();
        leaveUp(phone, 200);
        // Puts the player in card 1 where enemy shots reach; a new game starts with 3 health.
        phone.place(310, 120);
        phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return phone.game.roster.healthLeft < 3;
            }
        }, "a hit");
        // Dropping health to 1 makes the next hit end in the fall. Play then resumes in card 0
        // with full health and a roster still marked not started, which is the saved state of a
        // new game.
        phone.game.roster.healthLeft = 1;
        phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return phone.game.selectedCard == 0 && Actor.canPlayerAct();
            }
        }, "the saved room");
        assertEquals(3, phone.game.roster.healthLeft);
        assertTrue(phone.game.roster.notStarted);
    }

    @Test
    public void theSavePointSavesProgress() {
        final Phone phone = Phone.toMainMenu().newGame();
        leaveUp(phone, 166);
        phone.game.roster.addPoints(500);
        // Simply crossing rooms must not save.
        phone.walkTo(Canvas.DOWN, 0);
        assertTrue(phone.game.savedRoster.notStarted);
        phone.place(166, 260);
        phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !phone.game.savedRoster.notStarted;
            }
        }, "the save");
        MoveOrder saved = phone.game.savedRoster;
        assertFalse("saved", saved.notStarted);
        assertEquals(500, saved.score);
        // A side of -1 marks a save made at the save point itself rather than at a room edge.
        assertEquals("the player comes back at the save point", -1, saved.side);
    }
}
