import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet: one image cut into frames of equal size, row by row, drawn around an anchor point.
 * While a map is active, the draw methods draw only the frames that are on its screen and say so.
 */
public final class Frame {
    private static TileMap activeMap;

    private final Image image;
    public final int width;
    public final int height;
    private final int columns;
    private final int count;
    private int anchorX;
    private int anchorY;

    public Frame(Image image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
        columns = image.getWidth() / width;
        count = columns * (image.getHeight() / height);
    }

    public static void setActiveMap(TileMap map) {
        activeMap = map;
    }

    public int frameCount() {
        return count;
    }

    public void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
    }

    public boolean draw(Graphics g, int x, int y, int frame) {
        return drawFlipped(g, x, y, frame, false);
    }

    /** Draws the frame, mirrored left to right when flip is set. */
    public boolean drawFlipped(Graphics g, int x, int y, int frame, boolean flip) {
        if (flip) {
            return put(g, x - (width - anchorX), y - anchorY, width, height, frame, Sprite.TRANS_MIRROR);
        }
        return put(g, x - anchorX, y - anchorY, width, height, frame, Sprite.TRANS_NONE);
    }

    /** Draws the frame turned from up (0) to down (1), right (2) or left (3). */
    public boolean drawRotated(Graphics g, int x, int y, int frame, int dir) {
        switch (dir) {
        case 1:
            return put(g, x - (width - anchorX), y - (height - anchorY), width, height, frame, Sprite.TRANS_ROT180);
        case 2:
            return put(g, x - (height - anchorY), y - anchorX, height, width, frame, Sprite.TRANS_ROT90);
        case 3:
            return put(g, x - anchorY, y - (width - anchorX), height, width, frame, Sprite.TRANS_ROT270);
        default:
            return draw(g, x, y, frame);
        }
    }

    /** Draws the frame placed by a Graphics anchor instead of the anchor point. */
    public void drawAligned(Graphics g, int x, int y, int frame, int anchor) {
        if (frame >= 0) {
            g.drawRegion(image, frame % columns * width, frame / columns * height, width, height,
                    Sprite.TRANS_NONE, x, y, anchor);
        }
    }

    private boolean put(Graphics g, int left, int top, int w, int h, int frame, int transform) {
        if (frame < 0 || activeMap != null && !activeMap.intersects(left, top, w, h)) {
            return false;
        }
        g.drawRegion(image, frame % columns * width, frame / columns * height, width, height,
                transform, left, top, Graphics.TOP | Graphics.LEFT);
        return true;
    }
}
