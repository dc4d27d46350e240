import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator with no window and presses its keys, as a player would. */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * press() holds a key for twice this many milliseconds.
     */
    static final int FRAME = 70;

    /**
     * Only one MIDlet runs at a time. A new start first stops the one before.
     */
    private static Phone running;

    final DebugConfig game;
    final Object midlet;

    private Phone(DebugConfig game) {
        this.game = game;
        // The MIDlet is kept so that stop() and tests can tell when it is no longer the current
        // one.
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet with the records kept in memory ("memory") or in files ("file"). */
    static Phone start(String records) {
        if (running != null) {
            running.stop();
        }
        // a new virtual machine on the phone: the statics start again
        DebugConfig.currentLang = -1;
        Headless.main(new String[] { "--rms", records, "--appclassloader", "system", "Main",
                "--propertiesjad", "target/program.jad" });
        // The display is polled 500 times at 20 ms, about 10 s, until the game's canvas is shown.
        for (int i = 0; i < 500; i++) {
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (current instanceof DebugConfig) {
                running = new Phone((DebugConfig) current);
                return running;
            }
            sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    static Phone toMainMenu() {
        return toMainMenu("memory", 0);
    }

    /** Starts on an empty phone, picks a language, answers the sound question (off) and waits for the main menu. */
    static Phone toMainMenu(String records, int language) {
        Phone phone = start(records);
        // An empty phone opens on menu 9. Each DOWN moves to the next language.
        phone.waitForMenu(9);
        for (int i = 0; i < language; i++) {
            phone.press(Canvas.DOWN);
        }
        phone.press(Canvas.FIRE);
        phone.waitForState(91);
        phone.press(Canvas.FIRE);
        phone.waitForMenu(6);
        phone.press(Canvas.FIRE);
        phone.waitForMenu(0);
        return phone;
    }

    /** From the main menu: a new game, through the intro, until the player can move in the first room. */
    Phone newGame() {
        press(Canvas.FIRE);
        waitForState(60);
        // FIRE is pressed every two frames until the intro has been skipped and state 0 is
        // reached.
        while (game.state != 0) {
            press(Canvas.FIRE);
            frames(2);
        }
        waitFor(new Condition() {
            public boolean holds() {
                // State 0 alone is not enough, because the player may still be sliding in or
                // unable to act.
                return !game.isSliding() && Actor.canPlayerAct();
            }
        }, "play");
        return this;
    }

    /** Types 1 3 9 7 in the main menu, opens the Extras that it shows, and sets each line's level. */
    Phone extras(int... levels) {
        for (int digit : new int[] { 1, 3, 9, 7 }) {
            // Canvas.KEY_NUM0 to KEY_NUM9 are consecutive key codes, so adding the digit gives
            // that digit's key.
            press(Canvas.KEY_NUM0 + digit);
        }
        waitForMenu(0);
        // The typed code adds item 7 to the main menu, and it opens menu 7.
        game.moveCursorTo(7);
        press(Canvas.FIRE);
        waitForMenu(7);
        for (int line = 0; line < levels.length; line++) {
            // Each line takes its level in RIGHT presses, then DOWN moves on to the next line.
            for (int i = 0; i < levels[line]; i++) {
                press(Canvas.RIGHT);
            }
            press(Canvas.DOWN);
        }
        return this;
    }

    /** Puts the player at x, y, then lets the game run a frame. */
    void place(int x, int y) {
        Actor.player.setPosition(x, y);
        // Two frame changes are awaited because the first may come from a frame already under way.
        frames(2);
    }

    /** Ends the MIDlet as the phone does, and waits until it is gone. */
    void stop() {
        game.stopLoop();
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, "end");
        running = null;
    }

    int code(int action) {
        return game.getKeyCode(action);
    }

    /** Presses and lets go of a game action (Canvas.UP...) or, for a digit or soft key, its key code. */
    void press(int key) {
        hold(key, 2 * FRAME);
        frames(1);
    }

    void hold(int key, int millis) {
        // Canvas.UP to Canvas.FIRE covers the directions and FIRE, which the game maps to key
        // codes. Digit codes and the negative soft key codes lie outside that range and are sent
        // as they are.
        int keyCode = key >= Canvas.UP && key <= Canvas.FIRE ? code(key) : key;
        game.keyPressed(keyCode);
        sleep(millis);
        game.keyReleased(keyCode);
    }

    /** Holds a direction until the condition holds. */
    void walk(int action, Condition until, String what) {
        game.keyPressed(code(action));
        // The key is let go even when the wait times out, so it does not stay down.
        try {
            waitFor(until, what);
        } finally {
            game.keyReleased(code(action));
        }
    }

    /** Walks in a direction into the room whose map card is given, until the player can move there. */
    void walkTo(int action, final int card) {
        walk(action, new Condition() {
            public boolean holds() {
                return game.selectedCard == card;
            }
        }, "room " + card);
        // The card changes on entry, but the player may still be sliding in.
        waitForPlay();
    }

    /** Puts the menu's cursor on an item, as the arrow keys would, and selects it. */
    void choose(int item) {
        // moveCursorTo takes an item id, not a position in the menu.
        game.moveCursorTo(item);
        press(Canvas.FIRE);
    }

    /** Opens the pause menu with the left soft key, once the game shows its soft keys. */
    Phone pause() {
        waitForSoftKeys();
        press(LEFT_SOFT);
        waitForMenu(1);
        return this;
    }

    void waitForSoftKeys() {
        waitFor(new Condition() {
            public boolean holds() {
                return game.settled;
            }
        }, "the soft keys");
    }

    /** Waits until the player can move again, after a slide or a walk into a room. */
    void waitForPlay() {
        waitFor(new Condition() {
            public boolean holds() {
                return game.state == 0 && !game.isSliding() && Actor.canPlayerAct();
            }
        }, "play");
    }

    /** The screen as the game draws it now, ARGB pixels row by row. */
    int[] screen() {
        // The game draws into an off-screen image of the screen's size, so a test can read pixels.
        Image image = Image.createImage(game.screenWidth, game.screenHeight);
        game.render(image.getGraphics());
        int[] pixels = new int[game.screenWidth * game.screenHeight];
        image.getRGB(pixels, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight);
        return pixels;
    }

    int pixel(int x, int y) {
        // The alpha is forced to opaque so that comparisons depend only on the colour.
        return screen()[x + y * game.screenWidth] | 0xFF000000;
    }

    /** Lets the game's loop run count frames. */
    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // lastFrameTime changes once per frame, so each change counts as one frame run.
            final long frame = game.lastFrameTime;
            waitFor(new Condition() {
                public boolean holds() {
                    return game.lastFrameTime != frame;
                }
            }, "a frame");
        }
    }

    void waitForState(final int state) {
        waitFor(new Condition() {
            public boolean holds() {
                return game.state == state;
            }
        }, "state " + state);
    }

    void waitForMenu(final int menu) {
        waitFor(new Condition() {
            public boolean holds() {
                // A menu counts as shown only once the game is settled, the same check used before
                // soft keys.
                return game.state == 81 && game.menuIndex == menu && game.settled;
            }
        }, "menu " + menu);
    }

    interface Condition {
        boolean holds();
    }

    void waitFor(Condition condition, String what) {
        // Each wait fails after 20 s. The message gives the state and menu the game was in.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " (state " + game.state + ", menu " + game.menuIndex + ")");
            }
            sleep(20);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interruption is rethrown unchecked, so the helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
