/*
 * Plays the first room through Phone: walking into walls, breaking a crystal, a mine blast,
 * pickups, and the alien change on KEY_NUM0. Phone.place moves the player and waits two frames, so
 * the room reacts to the new spot before the assertions run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Playing a room. */
public class PlayTest {

    @Test
    public void thePlayerWalksAndWallsStopIt() {
        Phone phone = Phone.toMainMenu().newGame();
        assertEquals(0, phone.game.selectedCard);
        int x = Actor.player.posX;
        // 600 ms of LEFT must move the player more than 20 pixels.
        phone.hold(Canvas.LEFT, 600);
        assertTrue(Actor.player.posX < x - 20);
        phone.place(106, 160);
        // With UP held for 1500 ms from y 160, the player stops at y 150.
        phone.hold(Canvas.UP, 1500);
        assertEquals("the wall above stops the player", 150, Actor.player.posY);
    }

    @Test
    public void fireBreaksACrystalAndItsPieceIsCollected() {
        Phone phone = Phone.toMainMenu().newGame();
        phone.place(300, 214);
        // A short RIGHT press comes before FIRE. Breaking the crystal yields piece 3 and adds 1000
        // to the score.
        phone.hold(Canvas.RIGHT, 80);
        phone.press(Canvas.FIRE);
        final MoveOrder roster = phone.game.roster;
        phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return roster.hasPiece(3);
            }
        }, "the piece");
        assertEquals(1, roster.getPieceCount());
        assertEquals(1000, roster.score);
    }

    @Test
    public void aMineExplodesWhenTheActorsFillThePool() {
        Phone phone = Phone.toMainMenu().newGame();
        phone.place(200, 150);
        // Actors are spawned while the pause menu is open. spawnType returns null once no actor is
        // free, so the loop fills the pool with mines placed far from the player.
        phone.pause();
        // one mine beside the player, and mines far off until no actor is free
        Actor.spawnType(15).setPosition(230, 150);
        Actor far;
        while ((far = Actor.spawnType(15)) != null) {
            far.setPosition(40, 360);
        }
        phone.choose(9);
        phone.waitForPlay();
        int stars = phone.game.roster.healthLeft;
        // After 40 frames of play, the mine beside the player has gone off and taken health.
        phone.frames(40);
        assertTrue("the blast hurts the player", phone.game.roster.healthLeft < stars);
    }

    @Test
    public void pickupsApplyTheirEffects() {
        Phone phone = Phone.toMainMenu().newGame();
        MoveOrder roster = phone.game.roster;
        // Each place along row 316 puts the player on one pickup. A heal adds three but is capped,
        // so 3 + 3 gives 5.
        phone.place(70, 316);
        assertEquals("a heart raises the stars", 5, roster.maxHealth);
        assertEquals(3, roster.healthLeft);
        phone.place(166, 316);
        assertEquals("a heal adds three", 5, roster.healthLeft);
        roster.healthLeft = 1;
        phone.place(118, 316);
        assertEquals("a full heal", 5, roster.healthLeft);
        phone.place(214, 316);
        assertEquals("a coin", 100, roster.score);
        // nextAlien(false) returns false while only alien 0 is held, and true once the pickup adds
        // another. State 2 follows that pickup.
        assertFalse(roster.nextAlien(false));
        phone.place(262, 316);
        assertTrue("a new alien", roster.nextAlien(false));
        phone.waitForState(2);
    }

    @Test
    public void keyZeroChangesTheAlienWhenTwoAreHeld() {
        Phone phone = Phone.toMainMenu().newGame();
        // With one alien, KEY_NUM0 leaves the state at 0. With alien 1 added, it enters state 1 at
        // once and returns to 0 with alien 1 current; 12 frames later the player can act again.
        phone.press(Canvas.KEY_NUM0);
        phone.frames(3);
        assertEquals("one alien only", 0, phone.game.state);
        phone.game.roster.addAlien(1);
        phone.press(Canvas.KEY_NUM0);
        assertEquals(1, phone.game.state);
        phone.waitForState(0);
        assertEquals(1, phone.game.roster.currentAlien);
        phone.frames(12);
        assertTrue("the morph is over", Actor.canPlayerAct());
    }
}
