import javax.microedition.lcdui.Display;

public abstract class BaseCanvas extends ByteReader {

    /** Set when the app is hidden so the loop suspends at its next tick. */
    public static boolean pauseRequested;

    /** Set to release the loop back to its saved state. */
    public static boolean resumeRequested;

    public BaseCanvas(Display display) {
        super(display);
    }

    /**
     * Pointer input is ignored: presses, releases and drags do nothing here.
     */
    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }

}
