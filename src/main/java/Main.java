import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the game's canvas and its loop. */
public final class Main extends MIDlet {
    private static int[] crcTable;

    private DebugConfig game;

    protected void startApp() {
        // startApp runs again after a pause; the canvas is kept, not rebuilt.
        if (game == null) {
            game = new DebugConfig(this, Display.getDisplay(this));
        }
        Display.getDisplay(this).setCurrent(game);
        game.startLoop();
    }

    protected void pauseApp() {
        game.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        game.stopLoop();
    }

    /**
     * Reads the data of the first chunk of this type in a PNG when data is null; otherwise writes data
     * over it, with a new CRC, and returns it.
     */
    public static byte[] patchChunk(String type, byte[] png, byte[] data) {
        // Chunks start after the 8-byte PNG signature.
        int pos = 8;
        // A chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so the next chunk
        // starts length + 12 further on.
        while (pos + 8 <= png.length) {
            int length = getInt(png, pos);
            if (type.equals(new String(png, pos + 4, 4))) {
                if (data == null) {
                    data = new byte[length];
                    System.arraycopy(png, pos + 8, data, 0, length);
                    return data;
                }
                // Overwrites exactly length bytes: data must hold at least that many, and the
                // chunk keeps its size.
                System.arraycopy(data, 0, png, pos + 8, length);
                // The CRC covers the type and the data, not the length.
                int crc = crc(png, pos + 4, length + 4);
                for (int i = 0; i < 4; i++) {
                    // Stored big-endian, with shifts of 24, 16, 8 and 0.
                    png[pos + 8 + length + i] = (byte) (crc >> 24 - 8 * i);
                }
                return data;
            }
            pos += length + 12;
        }
        // null when no chunk has this type.
        return null;
    }

    private static int getInt(byte[] bytes, int pos) {
        return (bytes[pos] & 0xFF) << 24 | (bytes[pos + 1] & 0xFF) << 16 | (bytes[pos + 2] & 0xFF) << 8 | bytes[pos + 3] & 0xFF;
    }

    /** The CRC-32 that PNG chunks carry. */
    private static int crc(byte[] bytes, int pos, int length) {
        // The table is built once, on first use.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        // Starts from all ones and inverts at the end, as the PNG CRC-32 does.
        int c = -1;
        for (int i = pos; i < pos + length; i++) {
            c = crcTable[(c ^ bytes[i]) & 0xFF] ^ c >>> 8;
        }
        return ~c;
    }
}
