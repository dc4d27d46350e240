import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font of glyph images. Its .cf file holds the height, the ascent and the width of a glyph cell
 * (bytes), the characters it draws (UTF), the advance of each (bytes), and a strip of glyph cells
 * (an int length and a PNG). A character it lacks is drawn with its last glyph.
 */
public final class BitmapFont {
    private static final int LINE_GAP = 2;

    public int height;
    public int ascent;
    private int cellWidth;
    private String characters;
    private byte[] advances;
    private Image glyphs;

    public BitmapFont(String path) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            height = in.readByte();
            ascent = in.readByte();
            cellWidth = in.readByte();
            characters = in.readUTF();
            advances = new byte[characters.length()];
            in.readFully(advances);
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            in.close();
            glyphs = Image.createImage(png, 0, png.length);
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e);
        }
    }

    /** The height of lines lines of text, each followed by its gap. */
    public int lineSpan(int lines) {
        return lines * (height + LINE_GAP);
    }

    private int glyph(char c) {
        int index = characters.indexOf(c);
        return index < 0 ? characters.length() - 1 : index;
    }

    public int stringWidth(String s) {
        int width = 0;
        for (int i = s.length(); --i >= 0;) {
            width += advances[glyph(s.charAt(i))];
        }
        return width;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= ascent;
        }
        for (int i = 0; i < s.length(); i++) {
            int index = glyph(s.charAt(i));
            g.drawRegion(glyphs, index * cellWidth, 0, cellWidth, height, Sprite.TRANS_NONE, x, y,
                    Graphics.TOP | Graphics.LEFT);
            x += advances[index];
        }
    }
}
