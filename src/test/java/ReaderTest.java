/*
 * Runs the game's byte-level resource reader, word wrapping and partial text drawing, tag
 * substitution, per-menu cursor memory and PNG chunk patching against one game that was taken to
 * the main menu. The game and a bitmap font are built once in start and shared by every test. Any
 * state a test leaves behind, such as an open menu or a patched image, is therefore seen by the
 * tests after it. Each resource test opens a file, reads its fields strictly in file order and
 * closes it again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resource readers, text layout, the menu model and the PNG chunk patch, on the running game. */
public class ReaderTest {
    private static DebugConfig game;
    private static BitmapFont font;

    @BeforeClass
    public static void start() {
        game = Phone.toMainMenu().game;
        font = new BitmapFont("/font-omni-w_7x7.cf");
    }

    @Test
    public void aResourceIsReadInSequence() {
        game.openResource("/reader.bin");
        // Reads are signed unless named unsigned, so an all-ones byte reads as -1. A signed short
        // reads as -2 where the unsigned read of the same kind gives 65534.
        assertEquals(-1, game.readByte());
        assertEquals(-2, game.readShort());
        assertEquals(65534, game.readUnsignedShort());
        assertEquals(0x01020304, game.readInt());
        game.skipPadding();
        game.skipBlocks(3);
        assertEquals(7, game.readByte());
        // Each of the two table entries comes back as its own byte array, here the bytes of "xy"
        // and "q".
        byte[][] table = game.loadTable(2);
        assertEquals("xy", new String(table[0]));
        assertEquals("q", new String(table[1]));
        assertEquals("abc", new String(game.loadBinary()));
        game.closeResource();
    }

    @Test
    public void theRoomsFileWalksFromRecordToRecord() {
        game.openResource("/rooms.bin");
        // Each record holds its card number, a width, a height and one byte this test ignores,
        // then width * height cell bytes and three blocks. Skipping exactly that much must land on
        // the next record. Any miscount shows up as a wrong card number one pass later.
        for (int card = 0; card < 10; card++) {
            game.beginRecord();
            assertEquals(card, game.readByte());
            int width = game.readByte();
            int height = game.readByte();
            game.readByte();
            game.skipBytes(width * height);
            game.skipBlocks(3);
        }
        game.closeResource();
    }

    @Test
    public void missingFilesAndRecordsAreNull() {
        // An absent file or record yields null rather than an exception.
        assertNull(game.loadStrings("/missing.bin"));
        assertNull(ByteReader.readRecord(7));
        assertArrayEquals(new String[] { "en", "it" }, game.loadStrings("/locales.bin"));
    }

    @Test
    public void textWrapsAtSpacesNewlinesAndTheWidth() {
        // Layout slot 0 holds the line count and slot 1 the height, 9 per line here. Start/end
        // character pairs follow. For "aaa bbb ccc" at width 40 the lines are 0..7 and 8..11, so
        // the space at 7 is dropped. A newline ends a line the same way. A word wider than the box
        // is cut every 3 characters with nothing dropped: 0..3, 3..6, 6..9, 9..10.
        int[] layout = new int[64];
        assertEquals(16, font.stringWidth("a b"));
        ByteReader.layoutText(font, "aaa bbb ccc", 40, layout);
        assertArrayEquals(new int[] { 2, 18, 0, 7, 8, 11 }, java.util.Arrays.copyOf(layout, 6));
        ByteReader.layoutText(font, "a\nb", 40, layout);
        assertArrayEquals(new int[] { 2, 18, 0, 1, 2, 3 }, java.util.Arrays.copyOf(layout, 6));
        ByteReader.layoutText(font, "abcdefghij", 20, layout);
        assertArrayEquals(new int[] { 4, 36, 0, 3, 3, 6, 6, 9, 9, 10 }, java.util.Arrays.copyOf(layout, 10));
    }

    /**
     * Draws the wrapped sample in white on black and counts pure white pixels. OR-ing in full
     * alpha makes a pixel equal -1 only when its RGB is all ones. chars caps how many characters
     * get drawn.
     */
    private static int whitePixels(int chars) {
        Image image = Image.createImage(80, 30);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 80, 30);
        int[] layout = new int[64];
        ByteReader.layoutText(font, "aaa bbb ccc", 40, layout);
        ByteReader.drawWrapped(g, font, "aaa bbb ccc", layout, chars, 0, 0, Graphics.LEFT, false);
        int[] pixels = new int[80 * 30];
        image.getRGB(pixels, 0, 80, 0, 0, 80, 30);
        int count = 0;
        for (int pixel : pixels) {
            if ((pixel | 0xFF000000) == -1) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void wrappedTextIsDrawnUpToACharacterCount() {
        // Each letter lights 5 * 7 pixels in this font and a space lights none. So 5 characters
        // "aaa b" give 4 boxes, -1 draws all 9 letters and 0 draws nothing.
        int box = 5 * 7;
        assertEquals("aaa b", 4 * box, whitePixels(5));
        assertEquals(9 * box, whitePixels(-1));
        assertEquals(0, whitePixels(0));
    }

    @Test
    public void tagsAreReplacedEverywhere() {
        // Every occurrence is replaced, so %n% appears twice. A string without the tag comes back
        // unchanged.
        assertEquals("3 of 25, 3", ByteReader.replaceTags("%n% of %total%, %n%", new String[] { "%n%", "%total%" }, new int[] { 3, 25 }));
        assertEquals("Grey joins you", ByteReader.replaceTag("%alien% joins you", "%alien%", "Grey"));
        assertEquals("no tag", ByteReader.replaceTag("no tag", "%n%", 1));
    }

    @Test
    public void eachMenuKeepsItsCursorAndItemsCanBeReplaced() {
        // The cursor is remembered per menu id. Menu 2's index 3 survives a visit to menu 3, and
        // reopening menu 2 restores it.
        game.setMenu(2, new int[] { 12, 13, 14, 15 }, 4);
        game.cursorIndex = 3;
        game.setMenu(3, new int[] { 16 }, 1);
        assertEquals(0, game.cursorIndex);
        game.setMenu(2, new int[] { 12, 13, 14, 15 }, 4);
        assertEquals(3, game.cursorIndex);
        // Moves the cursor to the index holding item id 13, here index 1.
        game.moveCursorTo(13);
        assertEquals(1, game.cursorIndex);
        game.replaceItem(1, 99);
        assertEquals(99, game.itemIds[1]);
        game.resetCursor();
        assertEquals(0, game.cursorIndex);
        // Leaving menu 2 stores cursor 3 for it. Menu 2 then comes back with only 2 items, so the
        // remembered 3 is past the end and falls back to 0.
        game.cursorIndex = 3;
        game.setMenu(0, new int[] { 2 }, 1);
        game.setMenu(2, new int[] { 12, 14 }, 2);
        assertEquals("past the last item", 0, game.cursorIndex);
    }

    @Test
    public void aPngChunkIsReadAndWrittenWithItsCrc() {
        byte[] png = game.readBytes("/award0.png");
        // With null, the chunk's data is returned. With an array, that data is written into png in
        // place.
        byte[] palette = Main.patchChunk("PLTE", png, null);
        assertArrayEquals(new byte[] { (byte) 230, (byte) 180, 40, 120, 80, 20 }, palette);
        Main.patchChunk("PLTE", png, new byte[6]);
        assertArrayEquals(new byte[6], Main.patchChunk("PLTE", png, null));
        CRC32 crc = new CRC32();
        crc.update(new byte[] { 'P', 'L', 'T', 'E', 0, 0, 0, 0, 0, 0 });
        // The CRC follows the 4 type bytes and the 6 data bytes. Per PNG, it covers type plus data
        // and is stored big-endian.
        int at = new String(png, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("PLTE") + 10;
        long stored = (png[at] & 0xFFL) << 24 | (png[at + 1] & 0xFF) << 16 | (png[at + 2] & 0xFF) << 8 | png[at + 3] & 0xFF;
        assertEquals(crc.getValue(), stored);
        Image image = Image.createImage(png, 0, png.length);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // With the palette zeroed, the top-left pixel reads as black.
        assertEquals(0xFF000000, pixel[0] | 0xFF000000);
        assertNull(Main.patchChunk("tRNS", png, null));
    }
}
