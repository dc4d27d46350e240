/**
 * Steps through a sequence of frame numbers, so many ticks a step, once or looping; or through the
 * frames 0..n-1 of a sheet once. A frame number below 0 shows nothing.
 */
public class Animator {
    /** The frame shown, -1 for none. */
    public int currentFrame = -1;
    /** Set when a sequence played once has shown its last frame. */
    public boolean finished;

    private byte[] sequence;
    private int length;
    private int step;
    private int ticks;
    private int tick;
    private boolean once;

    /** Plays frames (none when null), ticks ticks a frame, once when once is not 0, else looping. */
    public final void setSequence(byte[] frames, int ticks, int once) {
        sequence = frames;
        length = frames == null ? 0 : frames.length;
        start(ticks, once != 0);
    }

    /** Makes the next playOnce play the frames 0..count-1. */
    public final void setFrameCount(int count) {
        // Does not restart: currentFrame keeps its value until playOnce.
        sequence = null;
        length = count;
    }

    /** Plays the frames that setFrameCount gave, once, ticks ticks a frame. */
    public final void playOnce(int ticks) {
        start(ticks, true);
    }

    private void start(int ticks, boolean once) {
        this.ticks = ticks;
        this.once = once;
        step = 0;
        tick = 0;
        finished = false;
        show();
    }

    private void show() {
        // A step at or past length shows nothing, so an empty sequence shows -1.
        if (step >= length) {
            currentFrame = -1;
        } else {
            currentFrame = sequence == null ? step : sequence[step];
        }
    }

    /** Moves on by one tick. */
    public final void advance() {
        // Nothing moves with no frames or after a single run ends. With ticks at 1 or below, every
        // call steps.
        if (length == 0 || finished || ++tick < ticks) {
            return;
        }
        tick = 0;
        if (++step >= length) {
            if (once) {
                finished = true;
                // Stays on the last frame, which show keeps instead of turning to -1.
                step--;
            } else {
                step = 0;
            }
        }
        show();
    }
}
