import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's progress: where to enter the map, the aliens held, health, score, the pieces
 * collected, the flags set in each room, the rooms seen and the one-time scripts shown.
 */
public final class MoveOrder {
    private static final int START_X = 1;
    private static final int START_Y = 1;
    private static final int START_HEALTH = 3;
    private static final int PIECES = 25;
    private static final int CARDS = 26;

    // Where to enter: the room on the map grid, the edge (-1: at the save point) and the place on it
    public int mapX, mapY, entryDir, side, offset;
    /** The score, and the score on the HUD. */
    public int score, hudScore;
    /** The health stars on the HUD, and how many of them are full. */
    public int maxHealth, healthLeft;
    /** The current alien. */
    public int currentAlien;
    /** Set until progress is first saved: a new game starts with the intro. */
    public boolean notStarted;

    private int aliens;
    private int pieces;
    private int[] flags;
    private long seen;
    private long scripts;

    public MoveOrder() {
        reset();
    }

    /** A new game. */
    public void reset() {
        seen = 0;
        // seen is cleared first, so setPlacement marks only the start room.
        setPlacement(START_X, START_Y, -1, 0);
        score = 0;
        hudScore = 0;
        maxHealth = START_HEALTH;
        healthLeft = START_HEALTH;
        currentAlien = 0;
        // Only alien 0 is held at the start.
        aliens = 1;
        pieces = 0;
        flags = new int[CARDS];
        scripts = 0;
        notStarted = true;
    }

    /** The next room to enter, by the edge side (a direction), offset along it. */
    public void setPlacement(int x, int y, int side, int offset) {
        mapX = x;
        mapY = y;
        this.side = side;
        this.offset = offset;
        // entryDir keeps the edge of the last placement; restAtSavePoint changes side alone.
        entryDir = side;
        see();
    }

    private void see() {
        // The key x + 4 y indexes a 64-bit set, so x is 0..3 and y 0..15. Room 1, 1 is bit 5.
        seen |= 1L << mapX + mapY * 4;
    }

    /** Whether the room whose key (x + 4 y on the map grid) is given has been seen. */
    public boolean isSeen(int key) {
        return (seen >> key & 1) != 0;
    }

    /** At the save point: full health, and the player comes back at the save point. */
    public void restAtSavePoint() {
        side = -1;
        healthLeft = maxHealth;
    }

    /** Marks a saved copy as a game in progress. */
    public void markStarted() {
        notStarted = false;
    }

    // The aliens

    public int getType() {
        return currentAlien;
    }

    /** Moves to the next alien held (any, when all is set); false when there is no other. */
    public boolean nextAlien(boolean all) {
        for (int i = 1; i < 4; i++) {
            // Tries the other three in order after the current one: from 3 it tries 0, 1, 2.
            int next = (currentAlien + i) % 4;
            if (all || (aliens >> next & 1) != 0) {
                currentAlien = next;
                return true;
            }
        }
        return false;
    }

    /** Gains the alien n. */
    public void addAlien(int n) {
        aliens |= 1 << n;
    }

    // Health

    /** Takes amount of health; true when none is left. */
    public boolean takeDamage(int amount) {
        healthLeft -= amount;
        if (healthLeft > 0) {
            return false;
        }
        // Health never goes below 0.
        healthLeft = 0;
        return true;
    }

    public void heal(int amount) {
        healthLeft += amount;
        if (healthLeft > maxHealth) {
            healthLeft = maxHealth;
        }
    }

    /** Raises the health stars to n; the new ones are empty. */
    public void raiseMaxHealth(int n) {
        // Never lowers the stars.
        if (maxHealth < n) {
            maxHealth = n;
        }
    }

    /** Fills the health stars. */
    public void fillHealth() {
        healthLeft = maxHealth;
    }

    public void addPoints(int points) {
        score += points;
        hudScore += points;
    }

    // Pieces, room flags and scripts

    public void collectPiece(int piece) {
        pieces |= 1 << piece;
    }

    /** Whether the piece has been collected. */
    public boolean hasPiece(int piece) {
        return (pieces >> piece & 1) != 0;
    }

    /** The number of pieces collected. */
    public int getPieceCount() {
        int count = 0;
        // Each pass clears the lowest set bit, so 0b1011 takes three passes.
        for (int rest = pieces; rest != 0; rest &= rest - 1) {
            count++;
        }
        return count;
    }

    public boolean isFull() {
        // Full when all 25 pieces, bits 0..24, are set.
        return getPieceCount() == PIECES;
    }

    public boolean holds(int flag, int card) {
        // card is 0..25 and flag 0..31.
        return (flags[card] >> flag & 1) != 0;
    }

    /** Sets flag in the room card. */
    public void setRoomFlag(int flag, int card) {
        flags[card] |= 1 << flag;
    }

    /** True the first time a script is asked for. */
    public boolean firstTime(int script) {
        // 1L allows scripts 0..63.
        long bit = 1L << script;
        if ((scripts & bit) != 0) {
            return false;
        }
        scripts |= bit;
        return true;
    }

    // Copies and records

    public void copyFrom(MoveOrder other) {
        // Copies through the record format, so this gets every field that writeTo writes, into its
        // own flags array.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            other.writeTo(new DataOutputStream(bytes));
            readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        } catch (IOException e) {
            // streams in memory do not fail
        }
    }

    public void writeTo(DataOutputStream out) throws IOException {
        // A byte keeps the low 8 bits and readByte sign-extends, so these fields round-trip only
        // from -128 to 127. A side of -1 survives.
        out.writeByte(mapX);
        out.writeByte(mapY);
        out.writeByte(entryDir);
        out.writeByte(side);
        out.writeShort(offset);
        out.writeInt(score);
        out.writeInt(hudScore);
        out.writeByte(maxHealth);
        out.writeByte(healthLeft);
        out.writeByte(currentAlien);
        out.writeBoolean(notStarted);
        out.writeByte(aliens);
        out.writeInt(pieces);
        for (int i = 0; i < CARDS; i++) {
            out.writeInt(flags[i]);
        }
        out.writeLong(seen);
        out.writeLong(scripts);
    }

    /**
     * Must read in the order and sizes of writeTo; changing one changes the saved record layout.
     */
    public void readFrom(DataInputStream in) throws IOException {
        mapX = in.readByte();
        mapY = in.readByte();
        entryDir = in.readByte();
        side = in.readByte();
        offset = in.readShort();
        score = in.readInt();
        hudScore = in.readInt();
        maxHealth = in.readByte();
        healthLeft = in.readByte();
        currentAlien = in.readByte();
        notStarted = in.readBoolean();
        aliens = in.readByte();
        pieces = in.readInt();
        for (int i = 0; i < CARDS; i++) {
            flags[i] = in.readInt();
        }
        seen = in.readLong();
        scripts = in.readLong();
    }
}
