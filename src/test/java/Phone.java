import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator with no window and presses its keys, as a player would. */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FRAME = 70;

    private static Phone running;

    final DebugConfig game;
    final Object midlet;

    private Phone(DebugConfig game) {
        this.game = game;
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

    /** Starts on an empty phone and goes through the language and sound questions to the main menu. */
    static Phone toMainMenu() {
        Phone phone = start("memory");
        phone.waitForMenu(9);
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
        while (game.state != 0) {
            press(Canvas.FIRE);
            frames(2);
        }
        waitFor(new Condition() {
            public boolean holds() {
                return !game.isSliding() && Actor.canPlayerAct();
            }
        }, "play");
        return this;
    }

    /** Puts the player at x, y, then lets the game run a frame. */
    void place(int x, int y) {
        Actor.player.setPosition(x, y);
        frames(2);
    }

    /** Ends the MIDlet as the phone does, and waits until it is gone. */
    void stop() {
        game.setSoftKeys();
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
        int keyCode = key >= Canvas.UP && key <= Canvas.FIRE ? code(key) : key;
        game.keyPressed(keyCode);
        sleep(millis);
        game.keyReleased(keyCode);
    }

    void frames(int count) {
        sleep(count * FRAME);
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
                return game.state == 81 && game.menuIndex == menu && game.settled;
            }
        }, "menu " + menu);
    }

    interface Condition {
        boolean holds();
    }

    void waitFor(Condition condition, String what) {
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
            throw new RuntimeException(e);
        }
    }
}
