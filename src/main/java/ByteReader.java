import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas under the game: screen layout, the game's resource files, saved records, text layout,
 * the menu model, soft keys, key input and music.
 */
public abstract class ByteReader extends Canvas {

    private static final String STORE_NAME = "save";
    private static final int TRACKS = 5;
    private static final int LEFT_SOFT_KEY = -6;
    private static final int RIGHT_SOFT_KEY = -7;
    /**
     * The two soft key bits that keyBit gives, 0x8000 | 0x10000.
     */
    private static final int SOFT_KEYS = 0x18000;

    /** Digits that, typed in the main menu, unlock its hidden menu (event 20). */
    private static final int[] UNLOCK_KEYS = { 1, 3, 9, 7 };

    private static final Random generator = new Random();

    // Layout and state
    public int screenWidth, screenHeight, centerX, centerY;
    public boolean settled;

    // The open resource file, read in sequence
    private byte[] data;
    private int position;

    // Help panel
    public int helpContentHeight, helpVisibleHeight;
    private BitmapFont helpFont;
    private String helpText;
    private int[] helpLayout;
    private int helpWidth, helpScroll;

    // Menu model
    public int menuIndex = -1, itemCount, cursorIndex, pageIndex;
    /** The sound setting: 0 plays sound, 15 keeps it off. */
    public int soundSetting;
    public int[] itemIds;
    public String[] itemLabels;
    private final int[] menuCursors = new int[10];

    // Soft keys: slot 0 is the left key, slot 1 the right one
    private final int[] keyIcons = { -1, -1 };
    private final int[] keyActions = { -1, -1 };

    // Loop and keys
    public int inputMask, frameTime, delayTimer;
    public long lastFrameTime;
    private int pressedKeys;
    private int unlockStep;

    // Music
    public boolean musicOn = true;
    private Player[] tracks;
    private Player music;

    public ByteReader(Display display) {
        setFullScreenMode(true);
    }

    public abstract void render(Graphics g);

    public abstract void handleKey(int bit);

    public abstract void handleMenuEvent(int event, int arg);

    public abstract boolean pauseGame();

    public static int random(int n) {
        return generator.nextInt(n);
    }

    // -----------------------------------------------------------------
    //  Layout and state
    // -----------------------------------------------------------------

    public final void initLayout() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Halves: a screen 240 wide gives centerX 120.
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    /** Clears the soft keys when the screen changes. */
    public final void clearSoftKeys() {
        keyIcons[0] = keyIcons[1] = -1;
        keyActions[0] = keyActions[1] = -1;
    }

    /** Drops the key presses meant for the screen that was left. */
    public final synchronized void onEnter() {
        pressedKeys = 0;
    }

    // -----------------------------------------------------------------
    //  Resources
    // -----------------------------------------------------------------

    public final byte[] readBytes(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // read gives -1 at the end. A missing resource leaves in null and the call throws,
            // which loadStrings turns into null.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            // Wraps the IOException so that callers need not declare it.
            throw new RuntimeException(path + ": " + e);
        }
    }

    /** A file of strings: a count, then each string in modified UTF-8. Null when the file is missing. */
    public String[] loadStrings(String path) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readBytes(path)));
            // The count is an unsigned short, so up to 65535 strings. A short or broken file lands
            // in the catch and gives null.
            String[] strings = new String[in.readUnsignedShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }
            return strings;
        } catch (Exception e) {
            return null;
        }
    }

    public final void openResource(String path) {
        data = readBytes(path);
        position = 0;
    }

    public final void closeResource() {
        data = null;
    }

    /** Records of a file start on an even offset. */
    public final void beginRecord() {
        skipPadding();
    }

    public final void skipPadding() {
        // Adds 1 only at an odd offset: 5 becomes 6, and 6 stays.
        position += position & 1;
    }

    public final byte readByte() {
        return data[position++];
    }

    public final short readShort() {
        // Sign-extends: 0xFFFE reads as -2.
        return (short) readUnsignedShort();
    }

    public final int readUnsignedShort() {
        // Big-endian. Java evaluates the left read first, so the first byte is the high one: 0x12
        // 0x34 gives 0x1234.
        return (readByte() & 0xFF) << 8 | readByte() & 0xFF;
    }

    public final int readInt() {
        // The low half is unsigned, so it cannot smear sign bits over the high half.
        return readUnsignedShort() << 16 | readUnsignedShort();
    }

    public final void readBytes(byte[] buffer) {
        // Throws when fewer than buffer.length bytes remain.
        System.arraycopy(data, position, buffer, 0, buffer.length);
        position += buffer.length;
    }

    public final void skipBytes(int count) {
        position += count;
    }

    /** Skips blocks that each start with their length as an unsigned short. */
    public final void skipBlocks(int count) {
        // Runs count times. A count of zero or less skips nothing.
        while (--count >= 0) {
            int length = readUnsignedShort();
            position += length;
        }
    }

    /** An encoded image, after its length as an int. */
    public final Image loadImage() {
        int length = readInt();
        // The image is decoded from the open file at the current position.
        Image image = Image.createImage(data, position, length);
        position += length;
        return image;
    }

    public final Frame createSprite(int width, int height) {
        return new Frame(loadImage(), width, height);
    }

    /** A block of bytes, after its length as an int. */
    public final byte[] loadBinary() {
        byte[] block = new byte[readInt()];
        readBytes(block);
        return block;
    }

    /** Records that each start with their length as an unsigned byte. */
    public final byte[][] loadTable(int count) {
        byte[][] table = new byte[count][];
        for (int i = 0; i < count; i++) {
            // The length is unsigned, 0 to 255. Without the mask, a byte of 0x80 or more would
            // give a negative size.
            table[i] = new byte[readByte() & 0xFF];
            readBytes(table[i]);
        }
        return table;
    }

    // -----------------------------------------------------------------
    //  Records
    // -----------------------------------------------------------------

    public static byte[] readRecord(int index) {
        try {
            // false: the store is not created when it is missing.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            try {
                // Record ids start at 1, so slot index is record id index + 1. A missing store or
                // record gives null.
                return store.getRecord(index + 1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean writeRecord(int index, byte[] record) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                // Each new record takes the next id, so filling with empty ones makes id index + 1
                // exist before setRecord.
                while (store.getNumRecords() <= index) {
                    store.addRecord(null, 0, 0);
                }
                store.setRecord(index + 1, record, 0, record.length);
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // -----------------------------------------------------------------
    //  Text
    // -----------------------------------------------------------------

    public static String replaceTag(String text, String tag, String value) {
        int index;
        // tag must not be empty and value must not contain it, or the loop never ends.
        while ((index = text.indexOf(tag)) >= 0) {
            text = text.substring(0, index) + value + text.substring(index + tag.length());
        }
        return text;
    }

    public static String replaceTag(String text, String tag, int value) {
        return replaceTag(text, tag, String.valueOf(value));
    }

    public static String replaceTags(String text, String[] tags, int[] values) {
        for (int i = 0; i < tags.length; i++) {
            // values needs at least tags.length entries.
            text = replaceTag(text, tags[i], values[i]);
        }
        return text;
    }

    /**
     * Breaks a text into lines no wider than width, at spaces and newlines. The layout gets the line
     * count, the text's height, then the start and end of each line.
     */
    public static void layoutText(BitmapFont font, String text, int width, int[] layout) {
        int lines = 0;
        int start = 0;
        int length = text.length();
        while (start < length) {
            int end = start;
            int space = -1;
            // Grows the line one character at a time while it still fits, and stops at a newline.
            while (end < length && text.charAt(end) != '\n'
                    && font.stringWidth(text.substring(start, end + 1)) <= width) {
                if (text.charAt(end) == ' ') {
                    space = end;
                }
                end++;
            }
            // Stopped inside a word: break at its last space, or take one character when not even
            // one fits, so every pass moves on. With "ab cd" and room for four characters, the
            // lines are 0..2 and 3..5.
            if (end < length && text.charAt(end) != '\n' && text.charAt(end) != ' ') {
                if (space > start) {
                    end = space;
                } else if (end == start) {
                    end++;
                }
            }
            // layout needs 2 entries plus 2 for each line.
            layout[2 + lines * 2] = start;
            layout[3 + lines * 2] = end;
            lines++;
            // The space or newline that ended a line belongs to neither line.
            start = end < length && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        layout[0] = lines;
        // The same lineSpan that drawWrapped uses for the top of a line.
        layout[1] = font.lineSpan(lines);
    }

    /**
     * Draws a text laid out by layoutText, up to chars characters (all when negative), each line placed
     * at x by the horizontal anchor. The last argument is false in every caller and changes nothing.
     */
    public static void drawWrapped(Graphics g, BitmapFont font, String text, int[] layout, int chars,
            int x, int y, int anchor, boolean unused) {
        for (int line = 0; line < layout[0]; line++) {
            int start = layout[2 + line * 2];
            int end = layout[3 + line * 2];
            // end indexes the whole text, so chars counts from the start of the text across lines.
            // Lines starting at or past it are skipped.
            if (chars >= 0 && end > chars) {
                end = chars;
            }
            if (end <= start) {
                continue;
            }
            // TOP is always added; only the horizontal part of anchor comes from the caller.
            font.drawString(g, text.substring(start, end), x, y + font.lineSpan(line), anchor | Graphics.TOP);
        }
    }

    /** Lays out help page index for the scrolling panel, which shows lines lines at a time. */
    public final void layoutHelp(int index, BitmapFont font, String text, int[] layout, int width, int lines) {
        pageIndex = index;
        helpFont = font;
        helpText = text;
        helpLayout = layout;
        helpWidth = width;
        layoutText(font, text, width, layout);
        helpContentHeight = layout[1];
        helpVisibleHeight = font.lineSpan(lines);
        helpScroll = 0;
    }

    public final int getHelpScroll() {
        return helpScroll;
    }

    private void scrollHelp(int lines) {
        helpScroll += helpFont.lineSpan(lines);
        // Clamps to the end first and to 0 second, so a text shorter than the panel stays at 0.
        if (helpScroll > helpContentHeight - helpVisibleHeight) {
            helpScroll = helpContentHeight - helpVisibleHeight;
        }
        if (helpScroll < 0) {
            helpScroll = 0;
        }
    }

    /** Lifts the clip that a panel or a menu line set. */
    public final void clearClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Draws the visible part of the help text in the block whose top left is x, y. */
    public final void paintHelp(Graphics g, int x, int y, int anchor) {
        // clipRect narrows the current clip; clearClip lifts it afterwards.
        g.clipRect(x, y, helpWidth, helpVisibleHeight);
        // Centered lines are anchored at the middle of the block.
        int lineX = (anchor & Graphics.HCENTER) != 0 ? x + (helpWidth >> 1) : x;
        // Scrolling moves the text up under the fixed clip.
        drawWrapped(g, helpFont, helpText, helpLayout, -1, lineX, y - helpScroll, anchor, false);
    }

    // -----------------------------------------------------------------
    //  Menu model
    // -----------------------------------------------------------------

    /** Shows a menu; the cursor goes back to where it was when this menu was last shown. */
    public final void setMenu(int id, int[] items, int count) {
        // menuIndex is -1 before the first menu, when there is no cursor to keep. menuCursors
        // holds ids 0..9.
        if (menuIndex >= 0) {
            menuCursors[menuIndex] = cursorIndex;
        }
        menuIndex = id;
        itemIds = items;
        itemCount = count;
        // A kept cursor past the end of a shorter list falls back to 0.
        cursorIndex = menuCursors[id] < count ? menuCursors[id] : 0;
    }

    public final void resetCursor() {
        cursorIndex = 0;
    }

    /** Replaces the code of the item in slot, keeping its place. */
    public final void replaceItem(int slot, int code) {
        itemIds[slot] = code;
    }

    /** Puts the cursor on the item with this code. */
    public final void moveCursorTo(int code) {
        // Scans down, so the lowest matching slot wins. With no match, the cursor stays.
        for (int i = itemCount; --i >= 0;) {
            if (itemIds[i] == code) {
                cursorIndex = i;
            }
        }
    }

    // -----------------------------------------------------------------
    //  Soft keys
    // -----------------------------------------------------------------

    public final void setKeyIcon(int icon, int slot) {
        keyIcons[slot] = icon;
    }

    public final int getKeyIcon(int slot) {
        return keyIcons[slot];
    }

    /** Gives a soft key its action: back (4) goes on the right key with its icon, any other on the left. */
    public final void setKeyAction(int action) {
        if (action == 4) {
            // The left key's icon is left as it was.
            keyIcons[1] = action;
            keyActions[1] = action;
        } else {
            keyActions[0] = action;
        }
    }

    // -----------------------------------------------------------------
    //  Loop and keys
    // -----------------------------------------------------------------

    protected final void paint(Graphics g) {
        render(g);
    }

    /** Draws the frame. */
    public final void drawFrame() {
        repaint();
        // serviceRepaints waits for paint, so the frame is drawn before the loop goes on.
        serviceRepaints();
    }

    /** Lets go of every key. */
    public final synchronized void releaseKeys() {
        inputMask = 0;
        pressedKeys = 0;
    }

    protected final void hideNotify() {
        pauseGame();
    }

    /**
     * Key callbacks and takeKey change the masks under this object's lock.
     */
    protected final synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        inputMask |= bit;
        // pressedKeys keeps a press until processInput takes it, so a tap released before the next
        // frame still counts.
        pressedKeys |= bit;
    }

    protected final synchronized void keyReleased(int keyCode) {
        // Clears only the held mask; a press not yet taken survives the release.
        inputMask &= ~keyBit(keyCode);
    }

    /** Keys 0..9 are bits 0..9; up, down, left, right and fire 0x400..0x4000; the soft keys follow. */
    private int keyBit(int keyCode) {
        if (keyCode == LEFT_SOFT_KEY) {
            return 0x8000;
        }
        if (keyCode == RIGHT_SOFT_KEY) {
            return 0x10000;
        }
        // KEY_NUM0..KEY_NUM9 give bits 0..9, so KEY_NUM3 gives 0x8. A digit the device also maps
        // to a game action gets both bits.
        int bit = keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? 1 << keyCode - KEY_NUM0 : 0;
        switch (getGameAction(keyCode)) {
        case UP:
            return bit | 0x400;
        case DOWN:
            return bit | 0x800;
        case LEFT:
            return bit | 0x1000;
        case RIGHT:
            return bit | 0x2000;
        case FIRE:
            return bit | 0x4000;
        default:
            return bit;
        }
    }

    private synchronized int takeKey() {
        // x & -x keeps the lowest set bit: 0x0C gives 0x04. Digits therefore come before
        // directions.
        int bit = pressedKeys & -pressedKeys;
        pressedKeys &= ~bit;
        return bit;
    }

    /** Hands each key pressed since the last frame to the game, and to the menu or help on screen. */
    public final void processInput() {
        int bit;
        while ((bit = takeKey()) != 0) {
            // Read again for each key, since a handler may change the screen.
            int state = ((GameScreen) this).state;
            if ((bit & SOFT_KEYS) != 0) {
                // takeKey gives one bit, so this is 0x8000 or 0x10000.
                int action = keyActions[bit == 0x8000 ? 0 : 1];
                if (action < 0) {
                    continue;
                }
                // In a menu, back (4) is event 7 and any other action picks the item, as fire
                // does.
                if (state == 81) {
                    handleMenuEvent(action == 4 ? 7 : 5, cursorIndex);
                } else if (state == 82 && action == 4) {
                    // Back on a help page sends event 12 with the page.
                    handleMenuEvent(12, pageIndex);
                } else {
                    handleMenuEvent(30, action);
                }
                continue;
            }
            // The game sees every other key before the menu or help does.
            handleKey(bit);
            if (state == 81) {
                selectItem(bit);
            } else if (state == 82 && (bit == 0x400 || bit == 0x800)) {
                scrollHelp(bit == 0x400 ? -1 : 1);
            }
        }
    }

    private void selectItem(int bit) {
        switch (bit) {
        case 0x400:
            if (cursorIndex > 0) {
                handleMenuEvent(0, --cursorIndex);
            }
            return;
        case 0x800:
            if (cursorIndex < itemCount - 1) {
                handleMenuEvent(1, ++cursorIndex);
            }
            return;
        case 0x1000:
            handleMenuEvent(2, cursorIndex);
            return;
        case 0x2000:
            handleMenuEvent(3, cursorIndex);
            return;
        case 0x4000:
            handleMenuEvent(5, cursorIndex);
            return;
        default:
            if (menuIndex == 0) {
                // The right next digit moves on. A wrong one restarts, at step 1 when it is the
                // first digit itself, so 1 1 3 9 7 also unlocks.
                unlockStep = bit == 1 << UNLOCK_KEYS[unlockStep] ? unlockStep + 1 : bit == 1 << UNLOCK_KEYS[0] ? 1 : 0;
                if (unlockStep == UNLOCK_KEYS.length) {
                    unlockStep = 0;
                    handleMenuEvent(20, 0);
                }
            }
            return;
        }
    }

    // -----------------------------------------------------------------
    //  Music
    // -----------------------------------------------------------------

    /** Prepares the music tracks. */
    public final void initMusic() {
        tracks = new Player[TRACKS];
        for (int i = 0; i < TRACKS; i++) {
            try {
                // A track that fails to load stays null, and playMusic skips it.
                tracks[i] = Manager.createPlayer(getClass().getResourceAsStream("/music" + i + ".mid"), "audio/midi");
                tracks[i].realize();
            } catch (Exception e) {
                System.out.println("music " + i + ": " + e);
            }
        }
    }

    /** Plays a track loops times (-1: until stopped), when sound and music are on. */
    public final void playMusic(int track, int loops) {
        // Stops the current track even when the new one will not play.
        stopMusic();
        // Plays only with soundSetting at 0, after initMusic has run.
        if (soundSetting != 0 || !musicOn || tracks[track] == null) {
            return;
        }
        try {
            tracks[track].setLoopCount(loops);
            // Starts from the beginning, not from where it last stopped.
            tracks[track].setMediaTime(0);
            tracks[track].start();
            // Only a started track is remembered for stopMusic.
            music = tracks[track];
        } catch (Exception e) {
            System.out.println("music " + track + ": " + e);
        }
    }

    public final void loopMusic(int track) {
        playMusic(track, -1);
    }

    public final void stopMusic() {
        if (music != null) {
            try {
                music.stop();
            } catch (Exception e) {
                System.out.println("music: " + e);
            }
            // Forgotten even when stop fails.
            music = null;
        }
    }

    /** Sound was turned on: the menu music starts. */
    public final void onSoundOn() {
        loopMusic(0);
    }

    /** Sound was turned off. */
    public final void onSoundOff() {
        stopMusic();
    }
}
