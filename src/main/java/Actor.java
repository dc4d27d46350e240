/*
 * Simulates and draws every actor in a room from a pool of 80 preallocated objects: the
 * input-driven player, shooters, a boss, hazards, pickups, triggers, projectiles and short
 * effects, each run by a state machine chosen by its category. tick() updates the player first and
 * then the rest from the top index down, swapping removed actors past actorCount so allocActor and
 * spawnType reuse their slots. Static fields share the player and boss, the input keys,
 * interaction targets and boss-fight flags across actors. Expected order: bindGame once,
 * loadAssets steps 5 to 7, initStage, spawning plus initRoomActors, then tick, buildDrawList and
 * the paint methods each frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor extends Animator implements TileConstants {
    /**
     * Direction sets a type-14 actor fires in: the four axis directions when its current frame is
     * 0, the four diagonals otherwise.
     */
    private static int[] straightDirs = {0, 1, 2, 3};
    private static int[] diagonalDirs = {4, 5, 6, 7};
    /**
     * Used only when a frame set stores five facings: mirrorMap gives the stored facing for each
     * of the eight directions and flipFlags says whether to mirror it, so directions 3, 5 and 7
     * reuse the frames of 2, 6 and 4 drawn flipped.
     */
    private static byte[] mirrorMap = {0, 4, 2, 2, 1, 3, 3, 1};
    private static byte[] flipFlags = {0, 0, 0, 1, 0, 1, 0, 1};
    /**
     * Unit steps for the eight directions, with y growing downward: 0 up, 1 down, 2 right, 3 left,
     * then diagonals 4 up-right, 5 down-left, 6 down-right and 7 up-left. Every direction index in
     * this class indexes these two arrays.
     */
    public static final int[] dirDx = {0, 0, 1, -1, 1, -1, 1, -1};
    public static final int[] dirDy = {-1, 1, 0, 0, -1, 1, 1, -1};
    /**
     * For axis directions 0 to 3, 1 marks the axis the direction moves along: isHorizontal for 2
     * and 3, isVertical for 0 and 1.
     */
    public static final int[] isHorizontal = {0, 0, 1, 1};
    public static final int[] isVertical = {1, 1, 0, 0};
    /**
     * Quarter turns of an axis direction: clockwiseDir turns up to right, right to down, down to
     * left and left to up, and anticlockwiseDir the other way. tryStep uses them to pick the two
     * leading corners of a moving box and the sideways slide direction.
     */
    private static int[] clockwiseDir = {2, 3, 1, 0};
    private static int[] anticlockwiseDir = {3, 2, 0, 1};
    public static final int[] reverseDir = {1, 0, 3, 2};
    /**
     * Spawn scripts for wave spawners, picked by the spawner's unitKind. Case 11 of update reads
     * each row as repeating groups of type, x offset, y offset and then a delay before the next
     * spawn, with no delay after the last group, so a row of length n spawns (n + 1) / 4 actors;
     * row 0, of length 11, spawns three.
     */
    private static final int[][] waveTable;
    /**
     * Game-side callbacks for damage, room flags, scripts, sprites and loading; set by bindGame
     * and used by almost every handler.
     */
    private static DebugConfig gameCtrl;
    private static TileMap levelMap;
    /**
     * Fixed pool of 80 actors created by bindGame. Slots below actorCount are live; tick moves
     * removed actors to the end and shrinks actorCount, so the objects are reused rather than
     * reallocated.
     */
    private static Actor[] actors;
    /**
     * Head of the singly linked draw list threaded through nextActor, built by buildDrawList and
     * consumed by initRoomActors.
     */
    private static Actor actorListHead;
    private static int actorCount;
    /**
     * Per-type byte records from loadAssets, indexed by type. setType and spawnChild read bytes 0
     * to 10 as category, width, height, layer, icon, speed, health, damage, child type, child
     * elevation and child distance; animation records follow from byte 11.
     */
    private static byte[][] typeData;
    private static int hitStopTicks;
    /**
     * Ticks left in which tick() returns at once, freezing all actors, the scroll and even the
     * input reset.
     */
    private static int freezeTicks;
    private static int focusTicks;
    /**
     * Per-tick input: indices 0 and 1 hold direction values or -1, and index 2 is fire, pressed
     * when above 0. tick() sets all three back to -1 at its end, so setInput must be called again
     * before every tick.
     */
    private static int[] inputKeys;
    public static Actor player;
    /**
     * The room's type-12 actor, found by initRoomActors; walkIn with exit direction -1
     * dereferences it, so a room entered that way needs one.
     */
    private static Actor spawnPoint;
    /**
     * Category-9 actor currently in front of and overlapping the player. The player's update
     * clears it and category-9 updates later in the same tick set it again, so this frame's paint
     * and the player's next update see this tick's result.
     */
    private static Actor hoveredTarget;
    /**
     * Target locked in by beginCharge for the interaction states 12 to 14; removed from play and
     * cleared when state 14 ends.
     */
    private static Actor focusTarget;
    public static Actor boss;
    /**
     * Player position before its move this tick, set at the start of the player's update and by
     * setPosition; line triggers compare against it to see whether the player crossed them.
     */
    private static int lastPlayerX;
    private static int lastPlayerY;
    /**
     * Direction the player chose last tick, used to keep the earlier of two held directions.
     */
    private static int lastDir;
    /**
     * Ticks after a hit during which the player cannot be hit again; takeHit sets it to 8.
     */
    private static int hurtCooldown;
    private static int morphType;
    /**
     * False until the player's entry walk in state 30 finishes; most non-player categories do
     * nothing until then.
     */
    private static boolean started;
    private static boolean leavingRoom;
    private static boolean playerDead;
    /**
     * Set by prepareMorph and cleared by startMorph; while set, tick updates only the player.
     */
    private static boolean suppressUpdate;
    private static boolean morphing;
    private static boolean inCutscene;
    private static boolean playerHittable;
    /**
     * One more than the last award index passed to winAward; a player attack is charged when this
     * exceeds the player's typeId.
     */
    private static int awardsWon;
    public static boolean bossFight;
    /**
     * Set by the type-29 trigger; the first tick after the map scroll ends starts the boss music
     * and sets bossFight.
     */
    private static boolean bossPending;
    private static boolean chaseMode;
    private static boolean alertMode;
    private static boolean wasBlocked;
    /**
     * Position in cycleTable for the boss's elevation; static, so shared by any actor that calls
     * advanceCycle.
     */
    private static int cycleIndex;
    /**
     * Number of finished dodges by the boss; at 3, with cycleIndex back at 0, the boss starts its
     * state-42 sequence.
     */
    private static int strikeCount;
    /**
     * Countdown from the boss's defeat to startOutro, decremented once per boss update.
     */
    private static int defeatTicks;
    private static Frame[][] frameSets;
    private static Frame shotFrame;
    private static Frame pickupFrame;
    private static Frame[] effectFrames;
    private static Frame[] deathMorphFrames;
    private static Image[] icons;

    /**
     * Per-instance parameter whose meaning depends on category: wave row for spawners, trigger
     * radius or line width, interaction key matched against the player's typeId, turret pattern,
     * flame mode, or the id passed with pickups and pieces.
     */
    private int unitKind;
    /**
     * Room flag group; actors with a positive id add to its count in initRoomActors and count it
     * down when defeated, collected or on contact.
     */
    private int groupId;
    /**
     * Flag that must be set before the actor appears or acts; 0 or less means none in most
     * categories.
     */
    private int triggerId;
    /**
     * Selects the state machine in update and is also tested as a bit, 1 << category, against
     * masks in findTarget, damageArea and sweepBlock.
     */
    private int category;
    private int typeId;
    private byte[] typeRecord;
    private Frame[] frameSet;
    private int frameIndex;
    /**
     * Half-extents of the collision box around posX and posY, taken from the type record (size >>
     * 1) or from placeAt.
     */
    private int halfWidth;
    private int halfHeight;
    /**
     * posX and posY scaled by 36/48 for drawing; updateScreenPos keeps them in step unless
     * placedFlag pins a screen position set by the spawner.
     */
    public int screenX;
    public int screenY;
    public int facing;
    /**
     * Primary draw-order key: higher layers come earlier in the draw list and are painted first,
     * so layer 0 ends up on top.
     */
    private int layer;
    private int iconIndex;
    public int health;
    private int state;
    private int hitDamage;
    private int moveLeft;
    private int phaseTimer;
    public int posX;
    public int posY;
    /**
     * Height above the ground in world units; paintAll draws the sprite this much higher without
     * moving the collision box.
     */
    private int elevation;
    /**
     * Cell height under the actor from levelMap.getCellHeight; several checks only let actors
     * interact when their zones match.
     */
    private int zone;
    private int speed;
    private int velX;
    private int velY;
    /**
     * Anchor set by setPosition; wanderers limit roaming to 100 units from it and spawned wave
     * actors walk to it.
     */
    private int homeX;
    private int homeY;
    private int repeatCount;
    private int pauseCounter;
    private int wavePos;
    private int animation;
    /**
     * While positive the actor is neither animated nor painted; categories 1 and 10 count it down
     * before acting.
     */
    private int delayTicks;
    private int wobblePhase;
    private boolean burning;
    private boolean drawnFlag;
    /**
     * When true, update leaves screenX and screenY alone, keeping the offset the spawner gave
     * them.
     */
    private boolean placedFlag;
    private boolean hiddenFlag;
    /**
     * Marks a finished actor; tick compacts it out of the live part of the pool and buildDrawList
     * skips it.
     */
    private boolean removed;
    private Actor nextActor;
    /**
     * Owner: the shooter of a projectile, or the actor a placed box belongs to; findTarget skips
     * it, so a shot cannot hit its own shooter.
     */
    private Actor parent;
    private static final int[] offsetTable;
    private static final byte[] blastOffX;
    private static final byte[] blastOffY;
    private static final int[] hitLines;
    private static final int[] ringOffsetX;
    private static final int[] ringOffsetY;
    private static final int[] waitTicksTable;
    private static final int[] repeatTable;
    private static final int[] pauseTable;
    private static final int[] restTable;
    private static final int[] cooldownTable;
    private static final int[] cycleTable;
    private static final int[] stepTable;
    private static final int[] placedHalfWidths;
    private static final int[] placedHalfHeights;
    private static final int[] placedOffX;
    private static final int[] placedOffY;

    static {
        waveTable = new int[][]{{5, 0, 120, 10, 5, 0, 72, 10, 5, 0, 24}, {5, -72, 72, 10, 5, -48, 48, 10, 5, -24, 24},
                {5, 0, 72, 10, 5, -24, 48, 10, 5, 24, 48, 10, 5, -48, 24, 10, 5, 48, 24, 10, 6, 0, 32},
                {6, 0, 160, 10, 6, 0, 112, 10, 6, 0, 64, 10, 6, 0, 24},
                {6, 120, 48, 10, 6, -120, 48, 10, 6, 72, 48, 10, 6, -72, 48, 10, 5, 24, 48, 10, 5, -24, 48},
                {5, -72, 72, 10, 5, 72, 72, 10, 5, -24, 24, 10, 5, 24, 24, 10, 6, 48, 48},
                {5, 64, 72, 10, 5, -48, 72, 10, 5, 0, 72}, {6, 120, 24, 10, 6, 72, 24, 10, 6, 24, 24},
                {6, 0, 72, 10, 6, 72, 24, 10, 6, 24, 24},
                {5, 0, 120, 10, 5, 0, 72, 10, 5, -24, 24, 10, 5, 24, 24, 10, 5, 0, 24},
                {6, 0, 120, 10, 5, 72, 24, 10, 6, 0, 72}, {6, 0, 120, 10, 5, -72, 24, 10, 6, 0, 72},
                {6, 0, 72, 10, 6, 0, 24}, {6, 48, 72, 10, 6, -48, 72, 10, 5, 0, 72},
                {5, 48, 72, 16, 5, 24, 72, 16, 5, 0, 48}, {5, -48, 72, 16, 5, -24, 72, 16, 5, 0, 48},
                {8, 48, 72, 16, 8, 24, 72, 16, 8, 0, 48}, {8, -48, 72, 16, 8, -24, 72, 16, 8, 0, 48},
                {7, -144, 24, 10, 7, -120, 24, 10, 7, -96, 24}, {7, 0, 96, 10, 7, 0, 64, 10, 7, 0, 32},
                {7, 0, 96, 10, 7, 32, 72, 10, 7, 32, 48, 10, 7, 32, 72}, {8, 0, 96, 10, 7, 0, 64, 10, 8, 0, 32},
                {8, -72, 32, 10, 7, -48, 32, 10, 8, -24, 32}, {7, -48, 72, 10, 7, 0, 72, 10, 7, 48, 48, 10, 7, 0, 48}};
        actors = new Actor[80];
        inputKeys = new int[3];
        frameSets = new Frame[21][];
        effectFrames = new Frame[7];
        deathMorphFrames = new Frame[2];
        // Extra distance per direction used by walkIn and the exit code in tick, added on top of
        // the actor's full size.
        offsetTable = new int[]{24, 0, 2, 2};
        // blastOffX and blastOffY place the type-1 attack box in front of the player for each axis
        // facing.
        blastOffX = new byte[]{0, 0, 20, -20};
        blastOffY = new byte[]{-20, 20, 5, 5};
        // Distances past the target, for facing 0 and 1, at which the type-1 interaction clears
        // the target's cell.
        hitLines = new int[]{-24, -12};
        // Six points around the centre where explode places ring effects.
        ringOffsetX = new int[]{20, 40, 20, -20, -40, -20};
        ringOffsetY = new int[]{-20, 0, 20, 20, 0, -20};
        // Tables for wandering shooters, indexed by typeId - 5: wait after wandering, shots per
        // burst, pause between shots, rest after a burst, and wind-up before the first shot.
        waitTicksTable = new int[]{25, 15, 10, 20};
        repeatTable = new int[]{1, 2, 1, 3};
        pauseTable = new int[]{0, 4, 0, 2};
        restTable = new int[]{20, 30, 20, 30};
        cooldownTable = new int[]{15, 15, 12, 15};
        // Elevations the boss steps through once per tick in states 0 and 11, falling from 12 to 6
        // and rising back.
        cycleTable = new int[]{12, 11, 9, 7, 6, 6, 7, 9, 11, 12};
        // Elevations for the boss's state 42, read from last to first, and state 43, read from
        // first to last.
        stepTable = new int[]{0, 6, 9, 11};
        // Box half-sizes and offsets for placeAt, indexed by kind - 1.
        placedHalfWidths = new int[]{16, 4, 50};
        placedHalfHeights = new int[]{80, 8, 16};
        placedOffX = new int[]{0, 0, 0};
        placedOffY = new int[]{0, 18, 0};
    }

    /**
     * Clears per-instance state before a slot is reused. Position, health, speed, layer, category
     * and typeRecord are left as they were; the init methods that call this set what they need
     * afterwards. burning and drawnFlag start true.
     */
    private void resetState() {
        unitKind = -1;
        groupId = 0;
        triggerId = 0;
        frameSet = null;
        halfWidth = 0;
        halfHeight = 0;
        state = 0;
        facing = 1;
        moveLeft = 0;
        phaseTimer = 0;
        elevation = 0;
        iconIndex = -1;
        velX = 0;
        velY = 0;
        pauseCounter = 0;
        wavePos = 0;
        wobblePhase = 0;
        delayTicks = 0;
        burning = true;
        drawnFlag = true;
        placedFlag = false;
        hiddenFlag = false;
        removed = false;
        parent = null;
    }

    /**
     * Turns this slot into a full actor of the given type from its byte record. Types below 21 get
     * their own frame set; higher types keep null and are drawn with shared frames in paintAll.
     * Category 0 makes this the player and category 2 the boss, replacing any earlier reference. A
     * width byte of 200 gives halfWidth 100, the & 0xFF keeping it unsigned.
     */
    private void setType(int type) {
        resetState();
        typeRecord = typeData[type];
        category = typeRecord[0];
        typeId = type;
        if (type < 21) {
            frameSet = frameSets[type];
        }
        halfWidth = (typeRecord[1] & 0xFF) >> 1;
        halfHeight = (typeRecord[2] & 0xFF) >> 1;
        layer = typeRecord[3];
        iconIndex = typeRecord[4];
        speed = typeRecord[5];
        health = typeRecord[6];
        hitDamage = typeRecord[7];
        if (category == 0) {
            player = this;
        } else if (category == 2) {
            boss = this;
            elevation = cycleTable[0];
        } else if (type == 9) {
            elevation = 10;
        }
        setAnimation(0);
    }

    /**
     * Makes a purely visual actor that borrows another type's record and frames: category 12, so
     * update removes it as soon as its animation finishes, and layer 0, so it sorts after the
     * other layers.
     */
    private void initSpawn(int type, int dir, int frame) {
        resetState();
        typeRecord = typeData[type];
        category = 12;
        typeId = type;
        facing = dir;
        frameSet = frameSets[type];
        layer = 0;
        setAnimation(frame);
    }

    /**
     * Turns the slot into a one-shot effect from effectFrames entry frame; typeId -1 keeps it out
     * of type-specific code, and category 12 removes it when finished. Calling this on a live
     * actor at death, pickup or impact replaces that actor in place.
     */
    private void initEffect(int frame) {
        resetState();
        category = 12;
        typeId = -1;
        layer = 0;
        frameSet = effectFrames;
        frameIndex = frame;
        setFrameCount(frameSet[frameIndex].frameCount());
        playOnce(1);
    }

    public final void setKind(int kind) {
        unitKind = kind;
    }

    /**
     * Stores kind as unitKind, then uses kind - 1 to index the placed-box tables, so kind must be
     * 1 to 3. Example: kind 2 gives a 4 by 8 half-size box 18 units below y.
     */
    public final void placeAt(int kind, int x, int y, Actor parent) {
        unitKind = kind--;
        this.parent = parent;
        halfWidth = placedHalfWidths[kind];
        halfHeight = placedHalfHeights[kind];
        setPosition(x + placedOffX[kind], y + placedOffY[kind]);
    }

    /**
     * Sets the group counted by the room, the enabling flag and the starting phaseTimer; turrets
     * and flames add their own offsets to this timer in initRoomActors.
     */
    public final void setGroup(int group, int trigger, int phase) {
        groupId = group;
        triggerId = trigger;
        phaseTimer = phase;
    }

    // Keeps the draw list sorted by layer, then by y.
    private void insertIntoList() {
        Actor prev = null;
        Actor cur = actorListHead;
        // Walks past entries with a higher layer, or the same layer and a smaller y, so within a
        // layer actors further down are painted later and appear in front. A new actor goes ahead
        // of any entry with equal y, and the end of the list (cur null) ends the walk.
        while (true) {
            int yDiff = 0;
            int layerDiff = 0;
            if (cur != null) {
                yDiff = cur.posY - posY;
                layerDiff = cur.layer - layer;
            }
            if (layerDiff < 0 || layerDiff == 0 && yDiff >= 0) {
                break;
            }
            prev = cur;
            cur = cur.nextActor;
        }
        nextActor = cur;
        if (prev == null) {
            actorListHead = this;
            return;
        }
        prev.nextActor = this;
    }

    private void idle() {
        setAnimation(0);
        state = 0;
    }

    /**
     * Example: posX 96 becomes screenX 72; integer division rounds toward zero.
     */
    private void updateScreenPos() {
        screenX = posX * 36 / 48;
        screenY = posY * 36 / 48;
    }

    /**
     * Also resets the home anchor, so wanderers measure their roaming limit from here; for the
     * player it also resets lastPlayerX and lastPlayerY, so a teleport is not read as crossing a
     * trigger line.
     */
    public final void setPosition(int x, int y) {
        homeX = x;
        posX = x;
        homeY = y;
        posY = y;
        if (this == player) {
            lastPlayerX = x;
            lastPlayerY = y;
        }
        updateScreenPos();
    }

    private void copyPosition(Actor src) {
        setPosition(src.posX, src.posY);
        zone = src.zone;
    }

    public final void setDirection(int dir) {
        facing = dir;
    }

    /**
     * Moves dist along dir and uses it up from moveLeft, never going below 0; a diagonal direction
     * moves dist on both axes.
     */
    private void moveBy(int dir, int dist) {
        posX += dirDx[dir] * dist;
        posY += dirDy[dir] * dist;
        moveLeft -= dist;
        if (moveLeft < 0) {
            moveLeft = 0;
        }
    }

    /**
     * Scripted walk used for entry and exit: moves along facing by speed per tick, or by the
     * remainder when less is left, with no wall checks.
     */
    private void advanceMove() {
        int steps;
        if ((steps = moveLeft) > speed) {
            steps = speed;
        }
        moveBy(facing, steps);
    }

    /**
     * Moves up to dist along an axis direction, stopping at walls, at category-5 actors and at a
     * change of cell height. Each leading corner is swept separately and the shorter allowed
     * distance is applied. Example: moving up with the top edge at y 50 and dist 4, the edge would
     * end at 46, 2 units into a blocked cell, so the corner may move 4 - 2 = 2 and the edge stops
     * at 48.
     */
    private boolean tryStep(int dir, int dist, boolean checkBlock, boolean allowSlide) {
        int px;
        int py;
        int cellX0;
        int cellY0;
        int endX;
        int endY;
        int cellX1;
        int cellY1;
        int nx;
        int ny;
        int hitA;
        int hitB;
        px = posX + dirDx[dir] * halfWidth;
        py = posY + dirDy[dir] * halfHeight;
        cellX0 = px / 24;
        cellY0 = py / 24;
        endX = px + dirDx[dir] * dist;
        endY = py + dirDy[dir] * dist;
        cellX1 = endX / 24;
        cellY1 = endY / 24;
        if (endX < 0) {
            cellX1 = -1;
        }
        if (endY < 0) {
            cellY1 = -1;
        }
        nx = posX + dirDx[dir] * (dist + halfWidth);
        ny = posY + dirDy[dir] * (dist + halfHeight);
        // Map checks only run when the leading edge would cross a 24-unit cell boundary; inside
        // one cell the move counts as free. A negative end coordinate is forced to cell -1 because
        // integer division would put -5 in cell 0.
        boolean crossesCell = cellX0 != cellX1 || cellY0 != cellY1;
        hitA = sweepBlock(nx, ny, dir, anticlockwiseDir[dir], dist, crossesCell, checkBlock);
        hitB = sweepBlock(nx, ny, dir, clockwiseDir[dir], dist, crossesCell, checkBlock);
        // Both corners are free but stand on cells of different height: the corner reading the
        // lower value is clamped to the cell edge as if blocked, so the box stops instead of
        // straddling the change.
        if (hitA == dist && hitB == dist) {
            int dA = probeHeight(nx, ny, anticlockwiseDir[dir]);
            int dB = probeHeight(nx, ny, clockwiseDir[dir]);
            if (dA < dB) {
                hitA = wallDistance(nx, ny, dir) + dist;
            } else if (dA > dB) {
                hitB = wallDistance(nx, ny, dir) + dist;
            }
        }
        int moved;
        // A positive minimum moves the box. Otherwise, if only one corner could move and sliding
        // is allowed, the actor shifts half the distance toward the free side: walking up with
        // dist 6 and the right corner blocked slides 3 units left. The nested call forbids further
        // sliding, so this recurses one level at most.
        if ((moved = hitA < hitB ? hitA : hitB) > 0) {
            moveBy(dir, moved);
            return true;
        }
        if (hitA > 0) {
            if (allowSlide) {
                return tryStep(anticlockwiseDir[dir], dist >> 1, false, false);
            }
        } else if (hitB > 0 && allowSlide) {
            return tryStep(clockwiseDir[dir], dist >> 1, false, false);
        }
        return false;
    }

    /**
     * Returns how far one leading corner may travel along dir, starting from dist and lowering it
     * for a blocked map cell or for a category-5 actor (bit 0x20) whose box contains the corner.
     * stepDir picks the corner, and a negative stepDir tests the edge centre. The map test is told
     * whether this is a non-player actor, and the actor gap is measured with the player's
     * half-size.
     */
    private int sweepBlock(int startX, int startY, int dir, int stepDir,
                           int dist, boolean crossesCell, boolean checkBlock) {
        int result = dist;
        int x = startX;
        int y = startY;
        if (stepDir >= 0) {
            x += dirDx[stepDir] * halfWidth;
            y += dirDy[stepDir] * halfHeight;
        }
        if (crossesCell && !levelMap.canMove(x, y, dir, checkBlock, this != player)) {
            result = wallDistance(startX, startY, dir) + dist;
        }
        Actor hit = null;
        int idx = actorCount;
        // Only the first overlapping category-5 actor found from the top of the pool is used.
        while (--idx >= 0) {
            Actor cand = actors[idx];
            if ((1 << cand.category & 0x20) == 0) {
                continue;
            }
            if (x + cand.halfWidth > cand.posX
                    && x < cand.posX + cand.halfWidth
                    && y + cand.halfHeight > cand.posY
                    && y < cand.posY + cand.halfHeight) {
                hit = cand;
                break;
            }
        }
        if (hit != null) {
            int relX = startX - hit.posX;
            int relY = startY - hit.posY;
            // Turns the corner's offset from the hit actor into a limit one unit short of contact;
            // the smaller of this and the map limit is returned.
            int wall = 0;
            switch (dir) {
            case 0:
                wall = relY - player.halfHeight;
                break;
            case 1:
                wall = -(relY + player.halfHeight);
                break;
            case 2:
                wall = -(relX + player.halfWidth);
                break;
            case 3:
                wall = relX - player.halfWidth;
                break;
            default:
                break;
            }
            int adj = wall - 1 + dist;
            if (adj < result) {
                result = adj;
            }
        }
        return result;
    }

    /**
     * Cell height at the corner of the box on side dir from (x, y), or at (x, y) itself when dir
     * is negative.
     */
    private int probeHeight(int x, int y, int dir) {
        if (dir >= 0) {
            x += dirDx[dir] * halfWidth;
            y += dirDy[dir] * halfHeight;
        }
        return levelMap.getCellHeight(x, y);
    }

    /**
     * Octagonal distance between centres; offsets (30, 40) give 40 + 9 = 49.
     */
    private int distToActor(Actor other) {
        return octagonDistance(other.posX - posX, other.posY - posY);
    }

    /**
     * Same measure with the vertical offset doubled, so reach up and down is half as far: 20 units
     * straight below counts as 40.
     */
    private int ellipseDistTo(Actor other) {
        return octagonDistance(other.posX - posX, (other.posY - posY) << 1);
    }

    /**
     * Nearest axis direction toward other; when |dx| equals |dy| the vertical direction wins, and
     * a zero offset gives 1.
     */
    private int directionTo(Actor other) {
        int dx = other.posX - posX;
        int dy = other.posY - posY;
        int absX = dx > 0 ? dx : -dx;
        int absY = dy > 0 ? dy : -dy;
        int result;
        if (absX > absY) {
            result = dx < 0 ? 3 : 2;
        } else {
            result = dy < 0 ? 0 : 1;
        }
        return result;
    }

    /**
     * Strict box overlap on the summed half-sizes; boxes that only touch do not overlap.
     */
    private boolean overlaps(Actor other) {
        int sumW = halfWidth + other.halfWidth;
        int sumH = halfHeight + other.halfHeight;
        return other.posX + sumW > posX
            && other.posX < posX + sumW
            && other.posY + sumH > posY
            && other.posY < posY + sumH;
    }

    /**
     * Swept overlap test for an actor that has already moved by velX and velY this tick: on each
     * axis the other box must meet the span between the previous position (pos - vel) and the
     * current one, edges included. Example: velX 6 and sumW 8 accept dx from -14 to 8. Zero
     * velocity gives a plain inclusive overlap. An actor on zone 2 or higher never reaches one
     * below zone 2.
     */
    private boolean canReach(Actor other) {
        if (zone >= 2 && other.zone < 2) {
            return false;
        }
        int dx = other.posX - posX;
        int sumW = halfWidth + other.halfWidth;
        if (velX > 0) {
            int lo = dx - sumW;
            if (lo > 0) {
                return false;
            }
            int hi = dx + velX + sumW;
            if (hi < 0) {
                return false;
            }
        } else if (velX < 0) {
            int lo = dx + sumW;
            if (lo < 0) {
                return false;
            }
            int hi = dx + velX - sumW;
            if (hi > 0) {
                return false;
            }
        } else if (sumW + dx < 0 || sumW - dx < 0) {
            return false;
        }
        int dy = other.posY - posY;
        int sumH = halfHeight + other.halfHeight;
        if (velY > 0) {
            int lo = dy - sumH;
            if (lo > 0) {
                return false;
            }
            int hi = dy + velY + sumH;
            if (hi < 0) {
                return false;
            }
        } else if (velY < 0) {
            int lo = dy + sumH;
            if (lo < 0) {
                return false;
            }
            int hi = dy + velY - sumH;
            if (hi > 0) {
                return false;
            }
        } else if (sumH + dy < 0 || sumH - dy < 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first live, visible actor from the top of the pool whose category bit is in mask
     * and which canReach accepts, skipping the parent. Example: mask 34 has bits 1 and 5, so it
     * finds category 1 and 5 actors.
     */
    private Actor findTarget(int mask) {
        Actor found = null;
        int idx = actorCount;
        while (--idx >= 0) {
            Actor cand = actors[idx];
            if (cand.removed
                || cand.hiddenFlag
                || cand == parent
                || (1 << cand.category & mask) == 0) {
                continue;
            }
            if (canReach(cand)) {
                found = cand;
                break;
            }
        }
        return found;
    }

    /**
     * Pushes this actor out of other along the axis of smaller overlap. Example: dx 5 with sumW 10
     * gives pushX 5, dy -2 with sumH 12 gives pushY -10, and 5 is smaller, so only x moves by +5.
     * Nothing moves unless both axes overlap.
     */
    private void separateFrom(Actor other) {
        int dx = posX - other.posX;
        int dy = posY - other.posY;
        int sumW = halfWidth + other.halfWidth;
        int sumH = halfHeight + other.halfHeight;
        int pushX = 0;
        int pushY = 0;
        if (dx >= 0 && dx < sumW) {
            pushX = sumW - dx;
        } else if (dx < 0 && -dx < sumW) {
            pushX = -(sumW + dx);
        }
        if (dy >= 0 && dy < sumH) {
            pushY = sumH - dy;
        } else if (dy < 0 && -dy < sumH) {
            pushY = -(sumH + dy);
        }
        if (pushX != 0 && pushY != 0) {
            int ax = pushX > 0 ? pushX : -pushX;
            int ay = pushY > 0 ? pushY : -pushY;
            if (ax < ay) {
                posX += pushX;
            } else {
                posY += pushY;
            }
            updateScreenPos();
        }
    }

    /**
     * Returns zero or a negative correction: minus how far (x, y) has gone into its 24-unit cell
     * from the side it entered. Moving up or left the depth is 24 minus the offset in the cell, so
     * y 46 gives -2; moving down or right it is the offset plus one, so y 50 gives -3 and the
     * point stops one unit short of the boundary.
     */
    private static int wallDistance(int x, int y, int dir) {
        int dist = 0;
        switch (dir) {
        case 0:
            dist = y - (y / 24 + 1) * 24;
            break;
        case 1: {
            int cell = y / 24;
            dist = cell * 24 - (y + 1);
            break;
        }
        case 2: {
            int cell = x / 24;
            dist = cell * 24 - (x + 1);
            break;
        }
        case 3:
            dist = x - (x / 24 + 1) * 24;
            break;
        default:
            break;
        }
        return dist;
    }

    /**
     * Applies damage and possible knockback. The player's damage goes to gameCtrl.hurtPlayer,
     * which reports death, and blocks further hits for 8 ticks; other actors lose health clamped
     * at 0 and ignore hits once at 0. An actor in state 30 loses all its remaining health and gets
     * no knockback.
     */
    private void takeHit(Actor source, int amount, boolean knock) {
        if (state == 30) {
            amount = health;
            knock = false;
        }
        if (this == player) {
            playerHittable = false;
            playerDead = gameCtrl.hurtPlayer(amount);
            hurtCooldown = 8;
        } else {
            if (health <= 0) {
                return;
            }
            health -= amount;
            if (health < 0) {
                health = 0;
            }
        }
        if (!knock) {
            return;
        }
        // Knockback speed is about 10 and applies only to categories 0 and 1: away from the facing
        // with no source, along the projectile's velocity for a category-10 source, otherwise away
        // from the source. Example: projectile velocity (6, 8) has octagonal length 9 and yields
        // (6, 8) after * 10 / 9 rounds down.
        if (category == 0 || category == 1) {
            if (source == null) {
                velX = -(dirDx[facing] * 10);
                velY = -(dirDy[facing] * 10);
            } else if (source.category == 10) {
                int d1 = octagonDistance(source.velX, source.velY);
                velX = source.velX * 10 / d1;
                velY = source.velY * 10 / d1;
            } else {
                int dx = posX - source.posX;
                int dy = posY - source.posY;
                int d1;
                // Exactly matching centres give zero knockback and avoid dividing by zero.
                if ((d1 = octagonDistance(dx, dy)) == 0) {
                    velY = 0;
                    velX = 0;
                } else {
                    velX = dx * 10 / d1;
                    velY = dy * 10 / d1;
                }
            }
        }
        // Every knocked-back actor enters state 80; phaseTimer is 6 for the boss and 2 otherwise,
        // and each category handler reads it in its own way.
        setAnimation(this == player ? 0 : 1);
        phaseTimer = this == boss ? 6 : 2;
        state = 80;
    }

    /**
     * Looks up animation anim in the type record. Records start at byte 11, each beginning with
     * its total length including a 4-byte header (length, frame set index, once flag, ticks),
     * followed by frame numbers; earlier records are skipped by their lengths, so anim 2 starts at
     * 11 + r[11] + r[11 + r[11]]. A missing record only stores the number and leaves the playing
     * sequence as it was; a negative anim plays no sequence.
     */
    private void setAnimation(int anim) {
        frameIndex = 0;
        byte[] data = null;
        byte once = 0;
        byte ticks = 1;
        if (anim >= 0) {
            int pos = 11;
            int steps = anim;
            while (--steps >= 0) {
                pos += typeRecord[pos];
            }
            if (pos >= typeRecord.length) {
                animation = anim;
                return;
            }
            int len = typeRecord[pos++] - 4;
            frameIndex = typeRecord[pos++];
            once = typeRecord[pos++];
            ticks = typeRecord[pos++];
            data = new byte[len];
            for (int idx = 0; idx < len; idx++) {
                data[idx] = typeRecord[pos++];
            }
        }
        setSequence(data, ticks, once);
        animation = anim;
    }

    /**
     * Advances this actor one tick: the animation advances first unless delayed or hidden, then
     * the category's state machine runs, and at the end the screen position is refreshed unless
     * placedFlag is set. break dispatch leaves the category switch but still reaches that refresh.
     */
    private void update() {
        if (removed) {
            return;
        }
        if (delayTicks == 0 && !hiddenFlag) {
            advance();
        }
        dispatch:
        switch (category) {
        case 0: {
            Actor self = this;
            int horizKey = inputKeys[0];
            int vertKey;
            // When both key values are set the player keeps the direction already in use: holding
            // 0 and then adding 2 keeps 0, because 2 differs from lastDir, while holding 2 and
            // then adding 0 keeps 2. With only one key set, that key is used.
            int dir = (vertKey = inputKeys[1]) >= 0 && (horizKey != lastDir || horizKey < 0) ? vertKey : horizKey;
            boolean diagonal = horizKey >= 0 && vertKey >= 0;
            boolean fire = inputKeys[2] > 0;
            // During a scripted walk (moveLeft above 0) input cannot change the facing or fire.
            if (self.moveLeft > 0) {
                dir = self.facing;
                fire = false;
            }
            if (hurtCooldown > 0) {
                hurtCooldown--;
            }
            // The player can be hit only outside the morph state, after the cooldown, outside
            // interactions and while alive.
            playerHittable = self.state != 60 && hurtCooldown <= 0 && !inCutscene && !playerDead;
            lastPlayerX = self.posX;
            lastPlayerY = self.posY;
            move: {
                // States 0 and 2 fall through to the shared movement code after this switch; every
                // other state ends with break move and skips it.
                switch (self.state) {
                case 0:
                    if (playerDead) {
                        self.beginDeath();
                        break move;
                    }
                    if (fire) {
                        self.beginCharge();
                        break move;
                    }
                    if (dir != -1) {
                        self.state = 2;
                        break;
                    }
                    break move;
                case 2:
                    break;
                case 11: {
                    // Charged once awardsWon exceeds typeId, so type 1 needs winAward(1) or a
                    // later award.
                    boolean charged = awardsWon > self.typeId;
                    // The delay from beginCharge, 3 ticks for type 1 and 1 otherwise, fires the
                    // strike once when it reaches 0 and then stays at 0.
                    if (self.phaseTimer > 0 && --self.phaseTimer <= 0) {
                        if (self.typeId == 1) {
                            Actor other;
                            if ((other = allocActor()) != null) {
                                byte offX = attackOffsetX[self.facing];
                                byte offY = attackOffsetY[self.facing];
                                other.initSpawn(self.typeId, self.facing, charged ? 4 : 3);
                                other.setPosition(self.posX + offX, self.posY + offY);
                                if (self.facing != 1) {
                                    other.layer = 2;
                                }
                            }
                            int damage = self.hitDamage;
                            if (charged) {
                                damage = bossFight ? 2 : 3;
                            }
                            // Mask 38 has bits 1, 2 and 5, so the blast box with half-size 32 by
                            // 24 hurts categories 1, 2 and 5.
                            self.damageArea(38, self.posX + blastOffX[self.facing],
                                    self.posY + blastOffY[self.facing], 32, 24, damage);
                            levelMap.shake();
                        } else {
                            self.spawnChild(self.facing);
                            // Charged shots: type 0 adds a second shot held back 3 ticks, and type
                            // 2 adds two shots pushed 2 units per tick to either side, making a
                            // spread.
                            if (charged) {
                                if (self.typeId == 0) {
                                    Actor other2;
                                    if ((other2 = self.spawnChild(self.facing)) != null) {
                                        other2.delayTicks = 3;
                                    }
                                } else if (self.typeId == 2) {
                                    Actor other2 = self.spawnChild(self.facing);
                                    Actor other3 = self.spawnChild(self.facing);
                                    if (other2 != null) {
                                        int dirIdx = anticlockwiseDir[self.facing];
                                        other2.velX += dirDx[dirIdx] << 1;
                                        other2.velY += dirDy[dirIdx] << 1;
                                    }
                                    if (other3 != null) {
                                        int dirIdx = clockwiseDir[self.facing];
                                        other3.velX += dirDx[dirIdx] << 1;
                                        other3.velY += dirDy[dirIdx] << 1;
                                    }
                                }
                            }
                        }
                    }
                    if (self.finished) {
                        self.idle();
                    }
                    break move;
                }
                case 12:
                    if (self.typeId == 1) {
                        int before;
                        // before is how far the player is past the target along its facing; at 60
                        // or more the pass ends. Otherwise it moves by its velocity and, on
                        // crossing hitLines[facing], clears the target's 48-unit map cell, leaves
                        // an effect and shakes the map. hitLines has two entries, so this needs
                        // facing 0 or 1.
                        if ((before = dirDy[self.facing] * (self.posY - focusTarget.posY)) >= 60) {
                            self.setAnimation(self.facing == 0 ? 5 : 6);
                            self.state = 14;
                        } else {
                            self.posX += self.velX;
                            self.posY += self.velY;
                            int after = dirDy[self.facing] * (self.posY - focusTarget.posY);
                            int line = hitLines[self.facing];
                            if (before <= line && after >= line) {
                                levelMap.clearCell(focusTarget.posX / 48, focusTarget.posY / 48);
                                Actor other;
                                if ((other = allocActor()) != null) {
                                    other.initSpawn(self.typeId, 1, 9);
                                    other.setPosition(focusTarget.posX, focusTarget.posY);
                                    other.layer = 1;
                                }
                                levelMap.shake();
                            }
                        }
                        // During the pass the player also damages categories 1 and 2 (mask 6)
                        // overlapping its own box on every tick.
                        self.damageArea(6, self.posX, self.posY, self.halfWidth, self.halfHeight, self.hitDamage);
                        break move;
                    }
                    if (self.typeId == 2) {
                        // Type 2 waits the 28 ticks set in state 13, then counts down the group of
                        // the target's parent and switches that parent to animation 2.
                        if (--self.phaseTimer <= 0) {
                            gameCtrl.countDownRoomFlag(focusTarget.parent.groupId);
                            focusTarget.parent.setAnimation(2);
                            self.setAnimation(5);
                            self.state = 14;
                        }
                        break move;
                    }
                    if (self.typeId == 3 && --self.phaseTimer <= 0) {
                        levelMap.clearCell(focusTarget.posX / 48, focusTarget.posY / 48);
                        self.state = 14;
                    }
                    break move;
                case 13:
                    // Runs once the lead-in animation from beginCharge ends, sets up the type's
                    // action and moves to state 12.
                    if (self.finished) {
                        if (self.typeId == 1) {
                            self.velX = 0;
                            self.velY = dirDy[self.facing] * 12;
                            self.setAnimation(self.facing == 0 ? 7 : 8);
                            // Snaps the start to a whole number of 12-unit steps from the target
                            // so the pass lands on it exactly. Example: facing down at y 100 with
                            // the target at 150, y steps through 150, 138 and on to 90; 90 is
                            // behind, so posY becomes 102.
                            int sign = dirDy[self.facing];
                            int y = focusTarget.posY;
                            while (true) {
                                if (sign * (y - self.posY) < 0) {
                                    self.posY = y + self.velY;
                                    break;
                                }
                                y -= self.velY;
                            }
                        } else if (self.typeId == 2) {
                            focusTarget.parent.setAnimation(1);
                            self.setAnimation(4);
                            self.phaseTimer = 28;
                        } else if (self.typeId == 3) {
                            Actor other;
                            // If the pool is full the effect is skipped and the cell clears on the
                            // next tick, because phaseTimer becomes 0.
                            if ((other = allocActor()) != null) {
                                other.initSpawn(3, 1, 3);
                                other.copyPosition(focusTarget);
                                self.phaseTimer = 12;
                            } else {
                                self.phaseTimer = 0;
                            }
                        }
                        self.state = 12;
                    }
                    break move;
                case 14:
                    if (self.finished) {
                        focusTicks = 0;
                        focusTarget.removed = true;
                        focusTarget = null;
                        inCutscene = false;
                        self.idle();
                    }
                    break move;
                case 30:
                    self.advanceMove();
                    // Entry walk set up by walkIn; when it ends the room counts as started and the
                    // soft keys are reset.
                    if (self.moveLeft <= 0) {
                        self.idle();
                        started = true;
                        gameCtrl.resetSoftKeys();
                    }
                    break move;
                case 31:
                    self.advanceMove();
                    if (self.moveLeft <= 0) {
                        // Exit walk set up in tick; once it is done, the final position and facing
                        // go to levelMap.leaveRoom.
                        levelMap.leaveRoom(self.facing, self.posX, self.posY);
                    }
                    break move;
                case 60:
                    // Morph started by startMorph: with 5 ticks left the player switches to the
                    // second death/morph frame playing the old type's sequence, at 2 the new
                    // type's, and at 0 it becomes the new type, which setType registers as player
                    // again when its category is 0.
                    if (--self.phaseTimer > 0) {
                        if (self.phaseTimer == 5) {
                            self.frameSet = deathMorphFrames;
                            self.frameIndex = 1;
                            self.setSequence(morphSequences[self.typeId], 1, 0);
                            break move;
                        }
                        if (self.phaseTimer == 2) {
                            self.setSequence(morphSequences[morphType], 1, 0);
                        }
                        break move;
                    }
                    self.setType(morphType);
                    morphing = false;
                    break move;
                case 80:
                    self.moveKnockback();
                    break move;
                case 82:
                    // After death: 8 ticks from beginDeath, then returnToSavePoint and a 24-tick
                    // wait before startFallScript.
                    if (--self.phaseTimer <= 0) {
                        self.phaseTimer = 24;
                        self.state = 83;
                        gameCtrl.returnToSavePoint();
                    }
                    break move;
                case 83:
                    if (--self.phaseTimer <= 0) {
                        gameCtrl.startFallScript();
                    }
                    break move;
                default:
                    break move;
                }
                // Death and fire are checked again here because state 2 reaches this code without
                // the checks made in state 0.
                if (playerDead) {
                    self.beginDeath();
                } else if (fire) {
                    self.beginCharge();
                } else if (dir == -1) {
                    self.idle();
                } else {
                    if (dir != self.facing) {
                        self.facing = dir;
                        self.state = 2;
                    }
                    // With both keys held, speed drops by 2 and the player steps once along each
                    // key's direction; sliding is allowed only for single-key movement. Example:
                    // speed 6 held diagonally moves up to 4 on each axis.
                    int speedNow = self.speed;
                    if (diagonal) {
                        speedNow -= 2;
                    }
                    boolean moved = self.tryStep(self.facing, speedNow, true, !diagonal);
                    if (diagonal) {
                        moved = self.tryStep(dir == horizKey ? vertKey : horizKey, speedNow, true, false)
                                || moved;
                    }
                    // The walk animation starts only when not already playing, so its cycle is not
                    // restarted every tick; a fully blocked step returns to idle.
                    if (moved) {
                        if (self.animation != 1) {
                            self.setAnimation(1);
                        }
                    } else {
                        self.idle();
                    }
                }
            }
            lastDir = dir;
            // zone is read from the map after moving, and hoveredTarget is cleared here for
            // category-9 updates later in this tick to set again.
            self.zone = levelMap.getCellHeight(self.posX, self.posY);
            hoveredTarget = null;
            break;
        }
        // Enemies that wander, shoot and take knockback. Nothing runs until the room has started,
        // and nothing while the player is leaving it.
        case 1: {
            Actor self = this;
            if (!leavingRoom && started) {
                // Hidden until its trigger flag is set; then an appear effect plays, the enemy
                // stays undrawn for 4 ticks and waits in state 70 until the effect is 4 frames
                // from its end. If the pool is full it stays hidden and retries next tick.
                if (self.hiddenFlag) {
                    if (levelMap.isFlagSet(self.triggerId)) {
                        Actor other = allocActor();
                        if (other != null) {
                            other.initEffect(1);
                            other.setPosition(self.posX, self.posY);
                            self.hiddenFlag = false;
                            self.delayTicks = 4;
                            self.state = 70;
                            self.phaseTimer = effectFrames[other.frameIndex].frameCount() - 4;
                        }
                        self.zone = levelMap.getCellHeight(self.posX, self.posY);
                    }
                    break;
                }
                // The appear delay counts down here; on the tick it reaches 0 the enemy already
                // acts.
                if (self.delayTicks > 0 && --self.delayTicks > 0) {
                    break;
                }
                // Touching the hittable player costs the player hitDamage without knockback and
                // destroys this enemy, which counts down its group and becomes effect 4.
                if (playerHittable && self.overlaps(player)) {
                    if (self.groupId > 0) {
                        gameCtrl.countDownRoomFlag(self.groupId);
                    }
                    player.takeHit(self, self.hitDamage, false);
                    self.initEffect(4);
                    break;
                }
                if (self.state == 70) {
                    if (--self.phaseTimer <= 0) {
                        self.zone = levelMap.getCellHeight(self.posX, self.posY);
                        self.state = 0;
                    }
                    break;
                }
                if (self.state == 80) {
                    self.moveKnockback();
                    break;
                }
                // Defeat: the knockback ended with phaseTimer 10 in state 81, so the enemy lingers
                // that long, then counts down its group, drops a type-20 actor unless on zone 3,
                // and becomes a death effect.
                if (self.health <= 0) {
                    if (--self.phaseTimer <= 0) {
                        if (self.groupId > 0) {
                            gameCtrl.countDownRoomFlag(self.groupId);
                        }
                        self.zone = levelMap.getCellHeight(self.posX, self.posY);
                        Actor other;
                        if (self.zone != 3 && (other = spawnType(20)) != null) {
                            other.copyPosition(self);
                        }
                        self.initEffect(4);
                    }
                    break;
                }
                if (self.state == 81) {
                    if (--self.phaseTimer <= 0) {
                        self.facing = self.directionTo(player);
                        self.state = 0;
                    }
                    break;
                }
                // kind indexes the per-kind tables of length 4, so these enemies must be types 5
                // to 8.
                int kind = self.typeId - 5;
                boolean startAttack = false;
                int dist2 = player.distToActor(self);
                boolean seenTarget = self.seesTarget(self.facing);
                switch (self.state) {
                case 0:
                    if (self.pauseCounter > 0) {
                        self.pauseCounter--;
                    } else if (seenTarget) {
                        startAttack = true;
                        break;
                    }
                    // When the idle timer runs out it turns by a random amount wrapped into 0 to 3
                    // by the two loops, or faces the player when within 96 units, and wanders for
                    // 10 ticks plus a random amount.
                    if (--self.phaseTimer <= 0) {
                        int turned = self.facing + ByteReader.random(3);
                        for (; turned < 0; turned += 4) {
                        }
                        for (; turned >= 4; turned -= 4) {
                        }
                        self.facing = turned;
                        if (dist2 < 96) {
                            self.facing = self.directionTo(player);
                        }
                        self.phaseTimer = 10 + ByteReader.random(10);
                        self.state = 2;
                        self.setAnimation(2);
                    }
                    break;
                case 2: {
                    if (self.pauseCounter > 0) {
                        self.pauseCounter--;
                    } else {
                        if (seenTarget) {
                            startAttack = true;
                            break;
                        }
                        if (dist2 < 96 && self.seesTarget(self.directionTo(player))) {
                            startAttack = true;
                            break;
                        }
                    }
                    // The step is undone if it takes the enemy 100 or more units from home along
                    // the facing axis; a failed or undone step reverses the facing for a 10-tick
                    // leg.
                    int savedX = self.posX;
                    int savedY = self.posY;
                    boolean stepped;
                    if (stepped = self.tryStep(self.facing, self.speed, false, false)) {
                        int offX = self.posX - self.homeX;
                        int offY = self.posY - self.homeY;
                        switch (self.facing) {
                        case 0:
                            stepped = -offY < 100;
                            break;
                        case 1:
                            stepped = offY < 100;
                            break;
                        case 2:
                            stepped = offX < 100;
                            break;
                        case 3:
                            stepped = -offX < 100;
                            break;
                        default:
                            break;
                        }
                        if (!stepped) {
                            self.posX = savedX;
                            self.posY = savedY;
                        }
                    }
                    if (--self.phaseTimer <= 0) {
                        self.phaseTimer = waitTicksTable[kind] + ByteReader.random(10);
                        self.idle();
                        break;
                    }
                    if (!stepped) {
                        self.facing = reverseDir[self.facing];
                        self.phaseTimer = 10;
                    }
                    break;
                }
                // Attack cycle: state 10 waits phaseTimer, state 11 fires one shot on the tick
                // after entering and, when the animation ends, either repeats through state 10
                // with the short pause or rests in state 0 for restTable ticks. Example: typeId 6
                // (kind 1) fires 2 shots 4 ticks apart after a 15-tick wind-up, then rests 30.
                case 10:
                    if (--self.phaseTimer <= 0) {
                        self.state = 11;
                        self.setAnimation(4);
                        self.phaseTimer = 1;
                    }
                    break;
                case 11:
                    if (self.phaseTimer > 0 && --self.phaseTimer <= 0) {
                        self.spawnChild(self.facing);
                    }
                    if (self.finished) {
                        if (--self.repeatCount <= 0) {
                            self.state = 0;
                            self.pauseCounter = restTable[kind];
                            break;
                        }
                        self.state = 10;
                        self.phaseTimer = pauseTable[kind];
                        self.setAnimation(3);
                    }
                    break;
                // Walk to the home point set by a wave spawner: down first, since resetState
                // leaves facing 1, until homeY, then sideways until homeX, with overshoot clamped.
                // Example: home 24 right of and 72 below the spawner means starting 10 above it,
                // walking down 82 and then right 24.
                case 30: {
                    self.moveBy(self.facing, self.speed);
                    boolean arrived = false;
                    if (self.facing == 1) {
                        if (self.posY >= self.homeY) {
                            self.posY = self.homeY;
                            if (self.posX != self.homeX) {
                                self.facing = self.posX < self.homeX ? 2 : 3;
                            } else {
                                arrived = true;
                            }
                        }
                    } else if ((self.homeX - self.posX) * dirDx[self.facing] < 0) {
                        self.posX = self.homeX;
                        arrived = true;
                    }
                    if (arrived) {
                        self.facing = self.directionTo(player);
                        self.phaseTimer = waitTicksTable[kind];
                        self.idle();
                    }
                    break;
                }
                default:
                    break;
                }
                if (startAttack) {
                    self.repeatCount = repeatTable[kind];
                    self.state = 10;
                    self.phaseTimer = cooldownTable[kind];
                    self.setAnimation(3);
                }
            }
            break;
        }
        // Boss logic runs only while bossFight. dodge starts a vanish when the player is less than
        // 60 units below the boss or anywhere above it, unless chaseMode or alertMode is set;
        // danger is the summed overlap of predicted player-shot paths with the boss box, negative
        // under threat.
        case 2: {
            Actor self = this;
            if (bossFight) {
                if (defeatTicks > 0 && --defeatTicks <= 0) {
                    gameCtrl.startOutro();
                }
                int dy2;
                boolean dodge = (dy2 = player.posY - self.posY) < 60 && !chaseMode && !alertMode;
                int danger = self.pressure(0);
                switch (self.state) {
                case 0:
                    self.advanceCycle();
                    if (self.pauseCounter > 0) {
                        self.pauseCounter--;
                    }
                    // Under threat it compares pressure one speed step left and right and steps to
                    // the safer side; if neither is better it stays. A blocked escape step starts
                    // the vanish. wasBlocked marks the dodge, so the first quiet tick after it
                    // adds one more step and raises strikeCount.
                    if (danger < 0) {
                        int escapeDir = -1;
                        int leftDanger;
                        if ((leftDanger = self.pressure(-self.speed)) > danger) {
                            danger = leftDanger;
                            escapeDir = 3;
                        }
                        if (self.pressure(self.speed) > danger) {
                            escapeDir = 2;
                        }
                        if (escapeDir >= 0) {
                            self.facing = escapeDir;
                            if (!self.tryStep(escapeDir, self.speed, false, false)) {
                                dodge = true;
                            }
                            self.pauseCounter = 2;
                            wasBlocked = true;
                            break;
                        }
                    } else if (wasBlocked) {
                        self.tryStep(self.facing, self.speed, false, false);
                        strikeCount++;
                        wasBlocked = false;
                    }
                    // pauseCounter reaching 0 starts a burst of 5 aimed shots, the first after 8
                    // ticks.
                    if (self.pauseCounter == 0) {
                        self.setAnimation(2);
                        self.repeatCount = 5;
                        self.state = 11;
                        self.phaseTimer = 8;
                        break;
                    }
                    if (strikeCount >= 3 && cycleIndex == 0) {
                        self.phaseTimer = stepTable.length;
                        self.setAnimation(6);
                        self.state = 42;
                    }
                    break;
                case 11:
                    self.advanceCycle();
                    if (danger < 0) {
                        self.pauseCounter = 60;
                        self.idle();
                        break;
                    }
                    if (--self.phaseTimer <= 0) {
                        Actor shot;
                        if ((shot = self.spawnChild(1)) != null) {
                            int aimX = player.posX - shot.posX;
                            int aimY = player.posY - shot.posY;
                            int d1;
                            // Aims at the player with speed scaled by octagonal length: offset
                            // (30, 40) and speed 6 give length 49 and velocity (3, 4); a target
                            // within one step gets the exact offset.
                            if ((d1 = octagonDistance(aimX, aimY)) <= shot.speed) {
                                shot.velX = aimX;
                                shot.velY = aimY;
                            } else {
                                shot.velX = aimX * shot.speed / d1;
                                shot.velY = aimY * shot.speed / d1;
                            }
                        }
                        self.setAnimation(3);
                        if (--self.repeatCount <= 0) {
                            self.pauseCounter = 60;
                            self.idle();
                            break;
                        }
                        self.phaseTimer = 10;
                    }
                    break;
                // Vanish: plays animation 4, hides for 30 ticks, then, once the player is at least
                // 80 units below, reappears 80 units to the player's left when the player is right
                // of the boss's home and to the right otherwise.
                case 40:
                    if (!self.hiddenFlag) {
                        if (self.finished) {
                            self.hiddenFlag = true;
                            self.phaseTimer = 30;
                        }
                        break;
                    }
                    if (self.phaseTimer > 0) {
                        self.phaseTimer--;
                        break;
                    }
                    if (dy2 >= 80) {
                        if (player.posX - self.homeX > 0) {
                            self.posX = player.posX - 80;
                        } else {
                            self.posX = player.posX + 80;
                        }
                        self.hiddenFlag = false;
                        self.setAnimation(5);
                        self.state = 41;
                    }
                    break;
                case 41:
                    if (self.finished) {
                        chaseMode = false;
                        self.pauseCounter = 60;
                        self.idle();
                    }
                    break;
                // Lowers elevation through stepTable from 11 to 0 over four ticks, then plays
                // animation 8 in state 44 with alertMode set.
                case 42:
                    if (--self.phaseTimer < 0) {
                        self.setAnimation(8);
                        strikeCount = 0;
                        alertMode = true;
                        self.state = 44;
                        self.phaseTimer = 16;
                        break;
                    }
                    self.elevation = stepTable[self.phaseTimer];
                    break;
                case 43:
                    if (++self.phaseTimer >= stepTable.length) {
                        self.pauseCounter = 60;
                        self.idle();
                        break;
                    }
                    self.elevation = stepTable[self.phaseTimer];
                    break;
                // A threatening shot cuts the sequence short; otherwise, when animation 8 ends,
                // the boss rises through stepTable in state 43. break dispatch skips the dodge
                // check while waiting here.
                case 44:
                    if (danger < 0) {
                        alertMode = false;
                        self.pauseCounter = 60;
                        self.idle();
                        break;
                    }
                    if (self.finished) {
                        alertMode = false;
                        self.phaseTimer = 0;
                        self.state = 43;
                        self.setAnimation(7);
                        break;
                    }
                    break dispatch;
                // After the 6-tick hit pause: at 0 health it hides its icon, plays animation 9 and
                // starts the 60-tick defeatTicks countdown; otherwise it vanishes.
                case 80:
                    if (--self.phaseTimer < 0) {
                        if (self.health <= 0) {
                            self.iconIndex = -1;
                            self.setAnimation(9);
                            self.state = 83;
                            defeatTicks = 60;
                            break;
                        }
                        alertMode = false;
                        dodge = true;
                    }
                    break;
                default:
                    break;
                }
                if (dodge) {
                    self.setAnimation(4);
                    chaseMode = true;
                    self.state = 40;
                    strikeCount = 0;
                    wasBlocked = false;
                }
            }
            break;
        }
        case 3: {
            Actor self = this;
            if (!leavingRoom && started) {
                if (self.hiddenFlag) {
                    self.hiddenFlag = !levelMap.isFlagSet(self.triggerId);
                    break;
                }
                switch (self.typeId) {
                case 9: {
                    // Type 9 pushes the overlapping player out along the player's facing axis by
                    // the overlap, then hurts it with knockback and pauses 10 ticks. Example: a
                    // player 5 units right of centre with summed half-widths 20 is stepped 15
                    // units right.
                    if (playerHittable && self.overlaps(player)) {
                        int pushX = dirDx[player.facing];
                        int pushY = dirDy[player.facing];
                        if (pushX != 0) {
                            int gap = player.posX - self.posX;
                            int sumW = player.halfWidth + self.halfWidth;
                            if (gap > 0) {
                                player.tryStep(2, sumW - gap, false, false);
                            } else {
                                player.tryStep(3, sumW + gap, false, false);
                            }
                        }
                        if (pushY != 0) {
                            int gap = player.posY - self.posY;
                            int sumH = player.halfHeight + self.halfHeight;
                            if (gap > 0) {
                                player.tryStep(1, sumH - gap, false, false);
                            } else {
                                player.tryStep(0, sumH + gap, false, false);
                            }
                        }
                        player.takeHit(self, self.hitDamage, true);
                        self.phaseTimer = 10;
                        self.state = 0;
                        break;
                    }
                    // Patrol: waits phaseTimer in state 0, indefinitely if speed is 0 or less,
                    // then steps every tick in state 2 and on a blocked step reverses and waits 4
                    // ticks.
                    switch (self.state) {
                    case 0:
                        if (self.phaseTimer > 0 && --self.phaseTimer > 0 || self.speed <= 0) {
                            break;
                        }
                        self.state = 2;
                        break;
                    case 2:
                        if (!self.tryStep(self.facing, self.speed, false, false)) {
                            self.facing = reverseDir[self.facing];
                            self.phaseTimer = 4;
                            self.state = 0;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                }
                // wobblePhase drives the flame drawing in paintAll. A set room flag for triggerId
                // puts the fire out. Otherwise unitKind 1 alternates 32 ticks burning and 16 out;
                // a fire of another kind that is out relights once its timer runs out and then
                // stays lit. A burning overlap hurts the player with knockback.
                case 10: {
                    self.wobblePhase = self.wobblePhase + ByteReader.random(4);
                    if (self.wobblePhase >= 4) {
                        self.wobblePhase -= 4;
                    }
                    if (self.triggerId > 0 && gameCtrl.isRoomFlagSet(self.triggerId)) {
                        self.burning = false;
                        break;
                    }
                    if (!self.burning) {
                        if (--self.phaseTimer <= 0) {
                            self.phaseTimer = 32;
                            self.burning = true;
                        }
                    } else if (self.unitKind == 1 && --self.phaseTimer <= 0) {
                        self.phaseTimer = 16;
                        self.burning = false;
                    }
                    if (self.burning && playerHittable && self.overlaps(player)) {
                        player.takeHit(null, self.hitDamage, true);
                    }
                    break;
                }
                default:
                    break;
                }
            }
            break;
        }
        // Category 5 blocks movement in sweepBlock and stops shots. When its hit animation in
        // state 80 ends it idles or, at 0 health, reports its piece with takePiece and explodes.
        case 5: {
            Actor self = this;
            if (state == 80 && self.finished) {
                if (self.health == 0) {
                    gameCtrl.takePiece(self.unitKind, self.groupId);
                    self.explode();
                    break;
                }
                self.idle();
            }
            switch (self.typeId) {
            // Within 64 units on the same zone it starts animation 1; each time the current
            // animation finishes it reports reachSavePoint and switches to animation 2.
            case 12:
                if (self.state == 0) {
                    if (player.distToActor(self) <= 64 && self.zone == player.zone) {
                        self.state = 20;
                        self.setAnimation(1);
                    }
                    break;
                }
                if (self.finished) {
                    gameCtrl.reachSavePoint();
                    self.setAnimation(2);
                }
                break;
            // Turret cycle, only while its trigger flag is set or it has none. State 0 waits, and
            // kinds 2 and 3 toggle animations 2 and 3, whose current frame picks straight or
            // diagonal fire. State 10 skips the volley when the player is over 160 units away on
            // either axis or on another zone, otherwise shows four effects; state 11 fires four
            // shots. Kinds 0 and 1 wait 22 + 8 + 0 ticks, other kinds 37 + 8 + 8.
            case 14: {
                if (self.triggerId > 0 && !levelMap.isFlagSet(self.triggerId)) {
                    break;
                }
                int delay;
                switch (self.state) {
                case 0:
                    if (--self.phaseTimer <= 0) {
                        if (self.unitKind == 2 || self.unitKind == 3) {
                            if (self.facing == 0) {
                                self.setAnimation(2);
                            } else {
                                self.setAnimation(3);
                            }
                            self.facing = 1 - self.facing;
                        }
                        self.phaseTimer = (self.unitKind != 0 && self.unitKind != 1 ? 45 : 30) - 8;
                        self.state = 10;
                    }
                    break dispatch;
                case 10:
                    if (--self.phaseTimer <= 0) {
                        int dx = self.posX - player.posX;
                        int dy = self.posY - player.posY;
                        int absX = dx < 0 ? -dx : dx;
                        int absY = dy < 0 ? -dy : dy;
                        if ((absX > absY ? absX : absY) > 160 || self.zone != player.zone) {
                            delay = 8 + (self.unitKind != 0 && self.unitKind != 1 ? 8 : 0);
                            break;
                        }
                        int[] dirs = self.currentFrame == 0 ? straightDirs : diagonalDirs;
                        int length = dirs.length;
                        while (--length >= 0) {
                            int spawnDir = dirs[length];
                            Actor other;
                            if ((other = allocActor()) != null) {
                                other.initSpawn(self.typeId, spawnDir, 4);
                                other.copyPosition(self);
                                // The effects are pinned at screen offsets from the turret with
                                // placedFlag, so update does not overwrite them.
                                byte offX = shotOffsetX[spawnDir];
                                byte offY = shotOffsetY[spawnDir];
                                other.screenX = self.screenX + offX;
                                other.screenY = self.screenY + offY;
                                other.placedFlag = true;
                            }
                        }
                        self.phaseTimer = 8;
                        self.state = 11;
                    }
                    break dispatch;
                case 11:
                    if (--self.phaseTimer <= 0) {
                        int[] dirs = self.currentFrame == 0 ? straightDirs : diagonalDirs;
                        int length = dirs.length;
                        while (--length >= 0) {
                            self.spawnChild(dirs[length]);
                        }
                        delay = self.unitKind != 0 && self.unitKind != 1 ? 8 : 0;
                        break;
                    }
                    break dispatch;
                default:
                    break dispatch;
                }
                self.phaseTimer = delay;
                self.state = 0;
                break;
            }
            default:
                break;
            }
            break;
        }
        // Within ellipse distance 40 of the player it arms and explodes 20 ticks later.
        case 6: {
            Actor self = this;
            if (hiddenFlag) {
                self.hiddenFlag = !levelMap.isFlagSet(self.triggerId);
                break;
            }
            switch (self.typeId) {
            case 15:
                switch (self.state) {
                case 0:
                    if (player.ellipseDistTo(self) <= 40) {
                        self.setAnimation(1);
                        self.state = 20;
                        self.phaseTimer = 20;
                    }
                    break;
                case 20:
                    if (--self.phaseTimer <= 0) {
                        self.explode();
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            break;
        }
        // Collected on overlap, reported with typeId and unitKind, counting down its group and
        // becoming effect 6. Between plays of animation 1 it waits 20 ticks plus a random amount.
        case 7: {
            Actor self = this;
            if (!leavingRoom) {
                if (self.hiddenFlag) {
                    self.hiddenFlag = !levelMap.isFlagSet(self.triggerId);
                    break;
                }
                if (self.state == 0) {
                    if (self.overlaps(player)) {
                        gameCtrl.takePickup(self.typeId, self.unitKind);
                        if (self.groupId > 0) {
                            gameCtrl.countDownRoomFlag(self.groupId);
                        }
                        self.initEffect(6);
                        break;
                    }
                    if (self.animation == 0) {
                        if (--self.phaseTimer <= 0) {
                            self.setAnimation(1);
                        }
                        break;
                    }
                    if (self.finished) {
                        self.setAnimation(0);
                        self.phaseTimer = 20 + ByteReader.random(20);
                    }
                }
            }
            break;
        }
        // One-shot trigger: active on the player's zone once its flag, if any, is set, and removed
        // after it fires.
        case 8: {
            Actor self = this;
            if (zone == player.zone && (self.triggerId <= 0 || levelMap.isFlagSet(self.triggerId))) {
                boolean triggered = false;
                int dx = player.posX - self.posX;
                int dy = player.posY - self.posY;
                switch (self.typeId) {
                case 24:
                    triggered = player.distToActor(self) <= self.unitKind;
                    break;
                case 25:
                case 27:
                // Line trigger: the player must cross y = posY this tick, so dy changes sign
                // between before and after its move, within unitKind * 48 units horizontally, or
                // 96 for types 27 and 29. Example: dy 3 after moving down 5 means dy was -2
                // before, so it fires. This works because the player updates first and lastPlayerY
                // holds its earlier position.
                case 29: {
                    int absX = dx < 0 ? -dx : dx;
                    int movedY = player.posY - lastPlayerY;
                    if (absX <= (self.typeId != 27 && self.typeId != 29 ? self.unitKind * 48 : 96) && movedY != 0) {
                        triggered = dy >= 0 && dy - movedY < 0 || dy <= 0 && dy - movedY > 0;
                    }
                    break;
                }
                // Same test for crossing x = posX, within unitKind * 48 units vertically, or 96
                // for type 28.
                case 26:
                case 28: {
                    int absY = dy < 0 ? -dy : dy;
                    int movedX = player.posX - lastPlayerX;
                    if (absY <= (self.typeId == 28 ? 96 : self.unitKind * 48) && movedX != 0) {
                        triggered = dx >= 0 && dx - movedX < 0 || dx <= 0 && dx - movedX > 0;
                    }
                    break;
                }
                default:
                    break;
                }
                // Type 29 idles the player, scrolls the map 48 units and queues the boss start;
                // types 27 and 28 start script unitKind through startScriptOnce, idling the player
                // when it did and the room has started; others set room flag groupId.
                if (triggered) {
                    if (self.typeId != 27 && self.typeId != 28) {
                        if (self.typeId == 29) {
                            player.idle();
                            levelMap.startScroll(-48);
                            bossPending = true;
                        } else {
                            levelMap.setFlag(self.groupId);
                        }
                    } else if (gameCtrl.startScriptOnce(self.unitKind) && started) {
                        player.idle();
                    }
                    self.removed = true;
                }
            }
            break;
        }
        // Interaction target: becomes hoveredTarget when ahead of the player along its facing, on
        // x for unitKind 3 and on y otherwise, overlapping it, with the player on zone 0 or
        // unitKind 2. The last match in update order wins.
        case 9: {
            Actor self = this;
            if (focusTarget != self) {
                int ahead;
                if (self.unitKind == 3) {
                    ahead = (self.posX - player.posX) * dirDx[player.facing];
                } else {
                    ahead = (self.posY - player.posY) * dirDy[player.facing];
                }
                if (ahead > 0 && player.overlaps(self) && (player.zone == 0 || self.unitKind == 2)) {
                    hoveredTarget = self;
                }
            }
            break;
        }
        // Projectile. After any delay, if its last draw reported false and it is not heading
        // toward the player (facing dot offset of 0 or less), it is removed.
        case 10: {
            Actor self = this;
            if (!leavingRoom && started && (self.delayTicks <= 0 || --self.delayTicks <= 0)) {
                if (!self.drawnFlag) {
                    int dx = player.posX - self.posX;
                    int dy = player.posY - self.posY;
                    self.removed = dirDx[self.facing] * dx + dirDy[self.facing] * dy <= 0;
                    if (self.removed) {
                        break;
                    }
                }
                // Moves along the larger velocity axis first, then the smaller. On zone 0, a cell
                // height above 1 under either leading corner pushes it back to the cell boundary
                // with wallDistance and marks it stopped; shots on higher zones pass over walls.
                boolean clear = true;
                int absVX = self.velX < 0 ? -self.velX : self.velX;
                int absVY = self.velY < 0 ? -self.velY : self.velY;
                int dirX = self.velX < 0 ? 3 : 2;
                int dirY = self.velY < 0 ? 0 : 1;
                int edgeX = dirDx[dirX] * self.halfWidth;
                int edgeY = dirDy[dirY] * self.halfHeight;
                if (absVX > absVY) {
                    if (self.velX != 0) {
                        self.posX += self.velX;
                        int cellA = levelMap.getCellHeight(self.posX + edgeX, self.posY - self.halfHeight);
                        int cellB = levelMap.getCellHeight(self.posX + edgeX, self.posY + self.halfHeight);
                        if (self.zone == 0 && (cellA > 1 || cellB > 1)) {
                            self.posX += dirDx[dirX] * wallDistance(self.posX + edgeX, self.posY, dirX);
                            clear = false;
                        }
                    }
                    if (self.velY != 0) {
                        self.posY += self.velY;
                        int cellA = levelMap.getCellHeight(self.posX - self.halfWidth, self.posY + edgeY);
                        int cellB = levelMap.getCellHeight(self.posX + self.halfWidth, self.posY + edgeY);
                        if (self.zone == 0 && (cellA > 1 || cellB > 1)) {
                            self.posY += dirDy[dirY] * wallDistance(self.posX, self.posY + edgeY, dirY);
                            clear = false;
                        }
                    }
                } else {
                    if (self.velY != 0) {
                        self.posY += self.velY;
                        int cellA = levelMap.getCellHeight(self.posX - self.halfWidth, self.posY + edgeY);
                        int cellB = levelMap.getCellHeight(self.posX + self.halfWidth, self.posY + edgeY);
                        if (self.zone == 0 && (cellA > 1 || cellB > 1)) {
                            self.posY += dirDy[dirY] * wallDistance(self.posX, self.posY + edgeY, dirY);
                            clear = false;
                        }
                    }
                    if (self.velX != 0) {
                        self.posX += self.velX;
                        int cellA = levelMap.getCellHeight(self.posX + edgeX, self.posY - self.halfHeight);
                        int cellB = levelMap.getCellHeight(self.posX + edgeX, self.posY + self.halfHeight);
                        if (self.zone == 0 && (cellA > 1 || cellB > 1)) {
                            self.posX += dirDx[dirX] * wallDistance(self.posX + edgeX, self.posY, dirX);
                            clear = false;
                        }
                    }
                }
                // Enemy shots hit the player, dealing damage only while hittable, and are stopped
                // by category-5 actors (mask 32); player shots (mask 34) damage category 1 and 5
                // targets except types 12 and 13, which just stop them.
                boolean blocked = !clear;
                if (self.parent != player) {
                    if (!playerDead && self.canReach(player)) {
                        if (playerHittable) {
                            player.takeHit(self, self.hitDamage, true);
                        }
                        self.initEffect(3);
                        break;
                    }
                    Actor other;
                    if ((other = self.findTarget(32)) != null) {
                        self.separateFrom(other);
                        blocked = true;
                    }
                } else {
                    Actor other;
                    if ((other = self.findTarget(34)) != null) {
                        if (other.typeId != 12 && other.typeId != 13) {
                            other.takeHit(self, self.hitDamage, true);
                            self.initEffect(2);
                            break;
                        }
                        self.separateFrom(other);
                        blocked = true;
                    }
                }
                // Stopped shots of types 36 and 37 vanish; others become a category-12 impact
                // using their own animation 1 and are removed when it ends.
                if (blocked) {
                    if (self.typeId != 36 && self.typeId != 37) {
                        self.setAnimation(1);
                        self.category = 12;
                        self.typeId = -1;
                        break;
                    }
                    self.removed = true;
                    break;
                }
                if (levelMap.isOutsideWorld(self.posX, self.posY)) {
                    self.removed = true;
                    break;
                }
                int cell;
                // A shot already above zone 0 climbs to higher zones it passes over but never
                // drops to lower ones.
                if (self.zone > 0 && (cell = levelMap.getCellHeight(self.posX, self.posY)) > self.zone) {
                    self.zone = cell;
                }
            }
            break;
        }
        // Wave spawner: once its flag is set, each time phaseTimer runs out it takes the next
        // group of waveTable[unitKind] and spawns that type 10 units above itself, walking to home
        // = spawner plus offset in state 30 and sharing its group. After the last group it removes
        // itself; with a full pool it retries next tick without advancing.
        case 11: {
            Actor self = this;
            if (levelMap.isFlagSet(self.triggerId)) {
                if (self.phaseTimer > 0) {
                    self.phaseTimer--;
                    break;
                }
                Actor other;
                if ((other = allocActor()) != null) {
                    int[] path;
                    int type = (path = waveTable[self.unitKind])[self.wavePos++];
                    int offX = path[self.wavePos++];
                    int offY = path[self.wavePos++];
                    other.setType(type);
                    other.setPosition(self.posX, self.posY - 10);
                    other.setAnimation(2);
                    other.zone = 0;
                    other.groupId = self.groupId;
                    other.homeX = self.posX + offX;
                    other.homeY = self.posY + offY;
                    other.state = 30;
                    if (self.wavePos >= path.length) {
                        self.removed = true;
                        break;
                    }
                    self.phaseTimer = path[self.wavePos++];
                }
            }
            break;
        }
        case 12:
            if (finished) {
                removed = true;
            }
            break;
        default:
            break;
        }
        if (!placedFlag) {
            updateScreenPos();
        }
    }

    /**
     * Switches to the first death/morph frame played once, hides the icon, and enters state 82 for
     * 8 ticks.
     */
    private void beginDeath() {
        frameSet = deathMorphFrames;
        frameIndex = 0;
        setFrameCount(frameSet[frameIndex].frameCount());
        playOnce(1);
        iconIndex = -1;
        phaseTimer = 8;
        state = 82;
    }

    /**
     * Hits every live, visible actor whose category bit is in mask and whose box overlaps the
     * given box, with knockback away from this actor; returns whether any was hit.
     */
    private boolean damageArea(int mask, int x, int y, int halfW, int halfH, int damage) {
        boolean hitAny = false;
        int idx = actorCount;
        while (--idx >= 0) {
            Actor cand;
            if (!(cand = actors[idx]).removed && !cand.hiddenFlag && (1 << cand.category & mask) != 0) {
                int sumW = cand.halfWidth + halfW;
                int sumH = cand.halfHeight + halfH;
                if (x + sumW > cand.posX
                        && x < cand.posX + sumW
                        && y + sumH > cand.posY
                        && y < cand.posY + sumH) {
                    cand.takeHit(this, damage, true);
                    hitAny = true;
                }
            }
        }
        return hitAny;
    }

    /**
     * If the hovered target's unitKind matches the player's typeId, starts the interaction: a
     * per-type lead-in animation, inCutscene set and state 13. Otherwise starts a normal attack in
     * state 11 with a 3-tick delay for type 1 and 1 tick for others.
     */
    private void beginCharge() {
        if (hoveredTarget != null && hoveredTarget.unitKind == typeId) {
            Actor self = this;
            if (typeId == 1) {
                self.setAnimation(self.facing == 0 ? 5 : 6);
            } else if (self.typeId == 2) {
                self.setAnimation(3);
            } else {
                self.setAnimation(0);
            }
            inCutscene = true;
            focusTarget = hoveredTarget;
            self.state = 13;
            return;
        }
        setAnimation(2);
        state = 11;
        phaseTimer = typeId == 1 ? 3 : 1;
    }

    /**
     * Fires a child of type typeRecord[8] at distance typeRecord[10] along dir, with speed from
     * the child's own type. Diagonals use 3/4 of the distance and speed per axis, so speed 8
     * toward direction 4 gives velocity (6, -6).
     */
    private Actor spawnChild(int dir) {
        byte shotType = typeRecord[8];
        int dist = typeRecord[10];
        Actor child;
        if ((child = spawnType(shotType)) != null) {
            if (dir >= 4) {
                dist = dist * 3 >> 2;
            }
            child.posX = posX + dirDx[dir] * dist;
            child.posY = posY + dirDy[dir] * dist;
            child.updateScreenPos();
            child.facing = dir;
            int spd = child.speed;
            if (dir >= 4) {
                spd = spd * 3 >> 2;
            }
            child.velX = dirDx[dir] * spd;
            child.velY = dirDy[dir] * spd;
            child.zone = zone;
            child.parent = this;
            child.elevation = typeRecord[9];
            // Hitbox orientation: horizontal shots swap width and height, and diagonal shots
            // become square with half the sum, so half-sizes 2 and 6 become 4 and 4.
            if (dir != 2 && dir != 3) {
                if (dir >= 4) {
                    int sz = (child.halfWidth >> 1) + (child.halfHeight >> 1);
                    child.halfWidth = sz;
                    child.halfHeight = sz;
                }
            } else {
                int swap = child.halfWidth;
                child.halfWidth = child.halfHeight;
                child.halfHeight = swap;
            }
            // Type 36 shots draw with the shooter's frames, rotated by facing in paintAll.
            if (shotType == 36) {
                child.frameSet = frameSet;
            }
        }
        return child;
    }

    /**
     * Damages the player within ellipse distance 50 by hitDamage and category-1 actors within it
     * by 2, spawns six ring effects around the centre, then replaces itself with effect 4 and
     * shakes the map.
     */
    private void explode() {
        int idx = actorCount;
        while (--idx >= 0) {
            Actor cand;
            if (!(cand = actors[idx]).removed && !cand.hiddenFlag) {
                if (cand == player) {
                    if (ellipseDistTo(cand) <= 50) {
                        cand.takeHit(this, hitDamage, true);
                    }
                    continue;
                }
                if (cand.category == 1 && ellipseDistTo(cand) <= 50) {
                    cand.takeHit(this, 2, true);
                }
            }
        }
        for (int i2 = 0; i2 < 6; i2++) {
            int sx = posX + ringOffsetX[i2];
            int sy = posY + ringOffsetY[i2];
            Actor ring;
            if ((ring = allocActor()) != null) {
                ring.initEffect(5);
                ring.setPosition(sx, sy);
            }
        }
        initEffect(4);
        levelMap.shake();
    }

    /**
     * Places the player on entry. With exitDir -1 it appears at (x, y) and the save point plays
     * animation 2. Otherwise it starts beyond the edge and walks in: exitDir 2 with halfWidth 8
     * starts at x - 10 and walks 3 + 16 + 2 = 21 units, ending 11 past x; entering downward adds
     * 24. State 30 then runs the walk and sets started when it ends.
     */
    public final void walkIn(int exitDir, int x, int y) {
        if (exitDir == -1) {
            setPosition(x, y);
            moveLeft = 0;
            spawnPoint.state = 20;
            spawnPoint.setAnimation(2);
        } else {
            int dx = dirDx[exitDir];
            int dy = dirDy[exitDir];
            int sx = dx * halfWidth;
            int sy = dy * halfHeight;
            setPosition(x - (sx + dx * offsetTable[exitDir]),
                    y - (sy + dy * offsetTable[exitDir]));
            facing = exitDir;
            moveLeft = 3 + dx * (sx << 1) + dy * (sy << 1) + offsetTable[exitDir];
            if (exitDir == 1) {
                moveLeft = moveLeft + 24;
            }
            setAnimation(1);
        }
        state = 30;
    }

    /**
     * True when the hittable player is on the same zone, 1 to 119 units ahead along axis direction
     * dir and less than 20 units to the side. side swaps the axes, giving |dx| for dir 0 and |dy|
     * for dir 2.
     */
    private boolean seesTarget(int dir) {
        if (zone == player.zone && playerHittable) {
            int dx = player.posX - posX;
            int dy = player.posY - posY;
            int fwd = dirDx[dir] * dx + dirDy[dir] * dy;
            int side = dirDy[dir] * dx + dirDx[dir] * dy;
            if (side < 0) {
                side = -side;
            }
            if (fwd > 0 && fwd < 120 && side < 20) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Steps along the larger velocity axis, then the smaller, skipping the second step if the
     * first fails. When blocked or out of time, enemies pause 10 ticks in state 81, a dead player
     * starts dying, and others idle.
     */
    private void moveKnockback() {
        Actor self = this;
        int absVX = velX < 0 ? -self.velX : self.velX;
        int absVY = self.velY < 0 ? -self.velY : self.velY;
        int dirX = self.velX < 0 ? 3 : 2;
        int dirY = self.velY < 0 ? 0 : 1;
        boolean ok;
        if (absVX > absVY) {
            ok = self.tryStep(dirX, absVX, false, false)
                    && self.tryStep(dirY, absVY, false, false);
        } else {
            ok = self.tryStep(dirY, absVY, false, false)
                    && self.tryStep(dirX, absVX, false, false);
        }
        if (!ok || --phaseTimer <= 0) {
            if (category == 1) {
                phaseTimer = 10;
                state = 81;
                return;
            }
            if (playerDead) {
                beginDeath();
                return;
            }
            phaseTimer = 0;
            idle();
        }
    }

    /**
     * Sums, over player shots moving vertically, how far each shot's x when it reaches this
     * actor's y (after dy / vy whole ticks) falls inside this box widened by 16, with the box
     * moved by shift. Example: boss at x 100, half-widths 20 and 4, shot at x 90 with vx 0 and vy
     * 6, 60 units above: |10| - 40 = -30. 0 means no threat; more negative is worse.
     */
    private int pressure(int shift) {
        int total = 0;
        int idx = actorCount;
        while (--idx >= 0) {
            Actor cand;
            if (!(cand = actors[idx]).removed && !cand.hiddenFlag && cand.category == 10 && cand.parent == player) {
                int vx = cand.velX;
                int vy;
                if ((vy = cand.velY) != 0) {
                    int dy = posY - cand.posY;
                    int ax = posX + shift + dy / vy * vx - cand.posX;
                    int overlap;
                    if ((overlap = (ax < 0 ? -ax : ax) - (halfWidth + cand.halfWidth + 16)) < 0) {
                        total += overlap;
                    }
                }
            }
        }
        return total;
    }

    /**
     * Steps the shared cycle and takes elevation from cycleTable, wrapping after its 10 entries.
     */
    private void advanceCycle() {
        if (++cycleIndex >= cycleTable.length) {
            cycleIndex = 0;
        }
        elevation = cycleTable[cycleIndex];
    }

    /**
     * Resets shared state for a new stage; the pool is emptied by setting actorCount to 0 while
     * keeping the objects, and awards sets awardsWon directly.
     */
    public static void initStage(TileMap map, int awards) {
        levelMap = map;
        player = null;
        spawnPoint = null;
        hoveredTarget = null;
        actorCount = 0;
        hurtCooldown = 0;
        lastDir = -1;
        freezeTicks = 0;
        hitStopTicks = 0;
        started = false;
        leavingRoom = false;
        playerDead = false;
        playerHittable = true;
        suppressUpdate = false;
        morphing = false;
        inCutscene = false;
        awardsWon = awards;
        bossFight = false;
        bossPending = false;
        chaseMode = false;
        alertMode = false;
        wasBlocked = false;
        cycleIndex = 0;
        strikeCount = 0;
        defeatTicks = 0;
        int i2 = 3;
        while (--i2 >= 0) {
            inputKeys[i2] = -1;
        }
    }

    /**
     * Stores the controller and fills the pool; must run before allocActor or spawnType, whose
     * slots are null until then.
     */
    public static void bindGame(DebugConfig config) {
        gameCtrl = config;
        int idx = 80;
        while (--idx >= 0) {
            actors[idx] = new Actor();
        }
    }

    /**
     * Takes the next free slot without initialising it, or null when all 80 are live; the caller
     * must run one of the init methods on it.
     */
    private static Actor allocActor() {
        Actor found = null;
        if (actorCount < 80) {
            found = actors[actorCount++];
        }
        return found;
    }

    /**
     * Like allocActor but also runs setType, so the slot is a full actor of the given type, or
     * null when the pool is full.
     */
    public static Actor spawnType(int type) {
        Actor found = null;
        if (actorCount < 80) {
            (found = actors[actorCount++]).setType(type);
        }
        return found;
    }

    /**
     * Per-room setup after spawning: inserts every actor into the draw list, then pops them in
     * draw order, reading each one's zone and applying type rules. The list is empty afterwards,
     * so buildDrawList must run before painting.
     */
    public static void initRoomActors() {
        actorListHead = null;
        int idx = actorCount;
        while (--idx >= 0) {
            actors[idx].insertIntoList();
        }
        while (actorListHead != null) {
            Actor cur;
            (cur = actorListHead).zone = levelMap.getCellHeight(cur.posX, cur.posY);
            // Category-1 actors with a trigger are removed if the flag is already set, otherwise
            // hidden until it is.
            if (cur.category == 1) {
                if (cur.triggerId > 0) {
                    if (levelMap.isFlagSet(cur.triggerId)) {
                        cur.removed = true;
                    } else {
                        cur.hiddenFlag = true;
                    }
                }
            } else if (cur.typeId == 4) {
                cur.pauseCounter = 20;
            } else if (cur.typeId == 10) {
                // Snaps x to the nearest multiple of 48, so 70 gives 48 and 80 gives 96, and
                // delays the flame timer by 32.
                int cellX = cur.posX / 48;
                if (cur.posX - cellX * 48 >= 24) {
                    cellX++;
                }
                cur.posX = cellX * 48;
                cur.updateScreenPos();
                cur.phaseTimer += 32;
            } else if (cur.category == 3) {
                if (cur.triggerId > 0) {
                    cur.hiddenFlag = !levelMap.isFlagSet(cur.triggerId);
                }
            } else if (cur.category == 7) {
                if (cur.triggerId > 0) {
                    cur.hiddenFlag = !levelMap.isFlagSet(cur.triggerId);
                }
                cur.phaseTimer = 20 + ByteReader.random(20);
            } else if (cur.typeId == 15) {
                if (cur.triggerId > 0) {
                    cur.hiddenFlag = !levelMap.isFlagSet(cur.triggerId);
                }
            } else if (cur.typeId == 11) {
                if (gameCtrl.isPieceCollected(cur.unitKind)) {
                    cur.removed = true;
                }
            } else if (cur.typeId == 12) {
                spawnPoint = cur;
            } else if (cur.typeId == 13) {
                if (gameCtrl.isRoomFlagSet(cur.groupId)) {
                    cur.setAnimation(2);
                } else {
                    // A type-13 actor whose room flag is not set gets a type-31 box placed as kind
                    // 2 with itself as parent.
                    spawnType(31).placeAt(2, cur.posX, cur.posY, cur);
                }
            } else if (cur.typeId == 14) {
                if (cur.unitKind == 0 || cur.unitKind == 2) {
                    cur.facing = 0;
                } else {
                    cur.setAnimation(1);
                    cur.facing = 1;
                }
                cur.phaseTimer += 30;
                cur.state = 10;
            } else if (cur.typeId == 30) {
                // Type 30 is centred in its 48-unit column and its y rounded to the nearest
                // multiple of 48.
                cur.posX = cur.posX / 48 * 48 + 24;
                cur.updateScreenPos();
                int cellY = cur.posY / 48;
                if (cur.posY - cellY * 48 >= 24) {
                    cellY++;
                }
                cur.posY = cellY * 48;
                cur.updateScreenPos();
            }
            // Registers each live member with its group count; a type-30 spawner counts once per
            // actor its wave row spawns, so the group completes only after each spawned actor
            // counts down.
            if (!cur.removed && cur.groupId > 0) {
                int count = 1;
                if (cur.typeId == 30) {
                    count = (waveTable[cur.unitKind].length + 1) / 4;
                }
                gameCtrl.addRoomFlagCount(cur.groupId, count);
            }
            actorListHead = actorListHead.nextActor;
        }
    }

    /**
     * One simulation step. A freeze skips everything; a map scroll or a pending boss start uses
     * the whole tick. Otherwise the player updates first, so lastPlayerX, lastPlayerY and
     * hoveredTarget are current for the other actors.
     */
    public static void tick() {
        if (freezeTicks > 0) {
            freezeTicks--;
            return;
        }
        if (hitStopTicks > 0) {
            hitStopTicks--;
        }
        if (levelMap.isScrolling()) {
            levelMap.stepScroll();
        } else if (bossPending) {
            gameCtrl.playBossMusic();
            bossPending = false;
            bossFight = true;
        } else {
            player.update();
            if (!suppressUpdate) {
                // Iterating downward lets a removed actor swap with the last live one: the moved
                // actor came from a higher index and was already updated this tick, and the
                // removed object stays in the pool for reuse.
                int i1 = actorCount;
                while (--i1 >= 0) {
                    Actor cur;
                    if ((cur = actors[i1]) != player) {
                        cur.update();
                        if (cur.removed) {
                            actors[i1] = actors[--actorCount];
                            actors[actorCount] = cur;
                        }
                    }
                }
            }
            Actor hero = player;
            if (!leavingRoom && started) {
                // When an edge midpoint of the player lies outside the room, sides tested 3 down
                // to 0, it faces that way and walks out: moveLeft is twice its half-size on that
                // axis plus the offsetTable entry of the opposite side, plus 24 going up. Example:
                // going right with halfWidth 8 gives 16 + 2 = 18.
                int found = -1;
                int side = 4;
                while (--side >= 0) {
                    int edgeX = dirDx[side] * hero.halfWidth;
                    int edgeY = dirDy[side] * hero.halfHeight;
                    if (levelMap.isOutside(hero.posX + edgeX, hero.posY + edgeY)) {
                        found = side;
                        break;
                    }
                }
                if (found >= 0) {
                    hero.facing = found;
                    // Reverse facing for movement distance
                    int spanX = dirDx[hero.facing] * ((hero.halfWidth << 1) + offsetTable[reverseDir[hero.facing]]);
                    int spanY = dirDy[hero.facing] * ((hero.halfHeight << 1) + offsetTable[reverseDir[hero.facing]]);
                    hero.moveLeft = dirDx[hero.facing] * spanX + dirDy[hero.facing] * spanY;
                    if (hero.facing == 0) {
                        hero.moveLeft = hero.moveLeft + 24;
                    }
                    hero.state = 31;
                    hero.setAnimation(1);
                    leavingRoom = true;
                }
            }
        }
        // The view follows the player's screen position after all movement this tick.
        levelMap.centerOn(player.screenX, player.screenY);
        int i1 = 3;
        while (--i1 >= 0) {
            inputKeys[i1] = -1;
        }
    }

    /**
     * Rebuilds the draw list from the live actors; paintAll and paintIcons walk it in order.
     */
    public static void buildDrawList() {
        actorListHead = null;
        int idx = actorCount;
        while (--idx >= 0) {
            Actor cand;
            if (!(cand = actors[idx]).removed) {
                cand.insertIntoList();
            }
        }
    }

    /**
     * Paints actors in list order, skipping delayed or hidden ones. drawnFlag is set true and then
     * replaced by the draw call's result where one is made; projectiles read it on the next tick.
     */
    public static void paintAll(Graphics graphics) {
        Actor cur = actorListHead;
        while (cur != null) {
            Graphics gfx = graphics;
            Actor self = cur;
            cur.drawnFlag = true;
            if (self.delayTicks <= 0 && !self.hiddenFlag) {
                int sx = levelMap.toScreenX(self.screenX);
                int sy = self.screenY;
                // Elevation lifts the sprite: posY 100 with elevation 12 draws at screen y 66
                // instead of 75.
                if (self.elevation != 0) {
                    sy = (self.posY - self.elevation) * 36 / 48;
                }
                sy = levelMap.toScreenY(sy);
                Frame frame = self.frameSet == null ? null : self.frameSet[self.frameIndex];
                int frameNo = self.currentFrame;
                boolean flip = false;
                // Type 37 draws four images trailing back along its velocity, the last 12 units
                // behind at full speed, each one frame further on.
                if (self.typeId == 37) {
                    int i1 = 4;
                    while (--i1 >= 0) {
                        int trailX = (i1 << 2) * self.velX / self.speed;
                        int trailY = (i1 << 2) * self.velY / self.speed;
                        shotFrame.draw(gfx, sx - trailX, sy - trailY, frameNo + i1);
                    }
                } else if (frame == null) {
                    if (self.category != 10 && self.category != 12) {
                        if (self.category == 7) {
                            self.drawnFlag = pickupFrame.draw(gfx, sx, sy, frameNo);
                        }
                    } else {
                        self.drawnFlag = shotFrame.drawRotated(gfx, sx, sy, frameNo, self.facing);
                    }
                } else if (self.typeId == 36) {
                    self.drawnFlag = frame.drawRotated(gfx, sx, sy, frameNo, self.facing);
                    frame = null;
                } else if (self.frameSet != effectFrames && self.frameSet != deathMorphFrames) {
                    // Flames: three rows 12 units apart, each with left and middle flames and a
                    // mirrored right flame offset by wobblePhase while burning, and base frame 8
                    // on both sides in every case.
                    if (self.typeId == 10) {
                        int leftX = sx - 36;
                        int topY = sy - 36;
                        int midX = leftX + (frame.width >> 1);
                        int rightX = leftX + 72;
                        int row = 3;
                        while (--row >= 0) {
                            int rowY = topY + row * 12;
                            if (self.burning) {
                                int leftFlame = (self.wobblePhase + flamePhasesLeft[row]) % 4;
                                int midFlame = (self.wobblePhase + flamePhasesMiddle[row]) % 4;
                                int rightFlame = (self.wobblePhase + flamePhasesRight[row]) % 4;
                                frame.draw(gfx, leftX, rowY, leftFlame + 4);
                                frame.draw(gfx, midX, rowY, midFlame);
                                frame.drawFlipped(gfx, rightX, rowY, rightFlame + 4, true);
                            }
                            frame.draw(gfx, leftX, rowY, 8);
                            frame.drawFlipped(gfx, rightX, rowY, 8, true);
                        }
                        frame = null;
                    } else if (self.typeId >= 0) {
                        // facingsPerFrame gives how many facings each stored frame set holds, and
                        // frameNo = currentFrame * facings + facing index. Example: 3 facings,
                        // frame 2 and facing 3 draw index 8 mirrored. With 2 facings one image is
                        // flipped for up and left.
                        int facings = facingsPerFrame[self.typeId][self.frameIndex];
                        int facingFrame = self.facing;
                        if (facings == 1) {
                            facingFrame = 0;
                        } else if (facings == 2) {
                            facings = 1;
                            flip = facingFrame == 0 || facingFrame == 3;
                            facingFrame = 0;
                        } else if (facings == 3 && facingFrame == 3) {
                            flip = true;
                            facingFrame = 2;
                        } else if (facings == 5) {
                            flip = flipFlags[facingFrame] != 0;
                            facingFrame = mirrorMap[facingFrame];
                        }
                        frameNo = self.currentFrame * facings + facingFrame;
                    }
                }
                if (frame != null) {
                    self.drawnFlag = frame.drawFlipped(gfx, sx, sy, frameNo, flip);
                }
                // The player draws the interaction cursor for hoveredTarget's kind 24 units above
                // itself.
                if (self.category == 0 && hoveredTarget != null) {
                    gameCtrl.paintCursor(gfx, hoveredTarget.unitKind, sx, sy - 24);
                }
            }
            cur = cur.nextActor;
        }
    }

    /**
     * Draws each actor's icon centred on it with its bottom at the actor's bottom edge, only when
     * it intersects the view.
     */
    public static void paintIcons(Graphics graphics) {
        Actor cur = actorListHead;
        while (cur != null) {
            Graphics gfx = graphics;
            Actor self = cur;
            if (cur.delayTicks <= 0 && !self.hiddenFlag && self.iconIndex >= 0) {
                Image image;
                int width = (image = icons[self.iconIndex]).getWidth();
                int height = image.getHeight();
                int ix = levelMap.toScreenX(self.screenX) - (width >> 1);
                int iy = levelMap.toScreenY(self.screenY) + self.halfHeight * 36 / 48 - height;
                if (levelMap.intersects(ix, iy, width, height)) {
                    gfx.drawImage(image, ix, iy, Graphics.LEFT | Graphics.TOP);
                }
            }
            cur = cur.nextActor;
        }
    }

    public static void setInput(int index, int value) {
        inputKeys[index] = value;
    }

    /**
     * Extends the freeze to at least 8 ticks without shortening a longer one.
     */
    public static void freezeActors() {
        if (8 > freezeTicks) {
            freezeTicks = 8;
        }
    }

    public static boolean canPlayerAct() {
        if (!playerDead && started && !leavingRoom && !morphing) {
            return true;
        }
        return false;
    }

    /**
     * Faces the player down and idles it, and stops other actors updating until startMorph.
     */
    public static void prepareMorph() {
        player.facing = 1;
        player.idle();
        suppressUpdate = true;
    }

    /**
     * If the type differs, spawns two effects on the player with the outgoing and incoming
     * sequences and starts the 8-tick state-60 morph; either way other actors resume. fxIn at y -
     * 1 sorts before fxOut at y + 1 within layer 1. Returns whether a morph started.
     */
    public static boolean startMorph(int type) {
        boolean changed;
        if (changed = type != player.typeId) {
            Actor hero = player;
            morphType = type;
            hero.iconIndex = -1;
            Actor fxOut;
            if ((fxOut = allocActor()) != null) {
                fxOut.initEffect(0);
                fxOut.setSequence(morphOutSequence, 1, 1);
                fxOut.setPosition(hero.posX, hero.posY + 1);
                fxOut.layer = 1;
            }
            Actor fxIn;
            if ((fxIn = allocActor()) != null) {
                fxIn.initEffect(0);
                fxIn.setSequence(morphInSequence, 1, 1);
                fxIn.setPosition(hero.posX, hero.posY - 1);
                fxIn.layer = 1;
            }
            hero.phaseTimer = 8;
            hero.state = 60;
            morphing = true;
        }
        suppressUpdate = false;
        return changed;
    }

    /**
     * Stores award + 1, so winAward(0) charges type 0 attacks and type 1 needs winAward(1).
     */
    public static void winAward(int award) {
        awardsWon = award + 1;
    }

    /**
     * Creates the sprite frames of sheet index with their sizes and anchors, or returns null for a
     * sheet with no frames.
     */
    private static Frame[] loadFrames(int index) {
        int count;
        if ((count = sheetCounts[index]) == 0) {
            return null;
        }
        Frame[] frames = new Frame[count];
        for (int i3 = 0; i3 < count; i3++) {
            Frame frame;
            (frame = gameCtrl.createSprite(sheetWidths[index][i3], sheetHeights[index][i3])).setAnchor(
                    sheetAnchorX[index][i3], sheetAnchorY[index][i3]);
            frames[i3] = frame;
        }
        return frames;
    }

    /**
     * Loads one batch per step: 5 and 6 load frame sets 0 to 9, 7 loads the rest plus the shared
     * frames, two icons and the type table, and other steps do nothing. setType needs step 7 to
     * have run.
     */
    public static void loadAssets(int step) {
        switch (step) {
        case 5:
            for (int i2 = 0; i2 < 4; i2++) {
                frameSets[i2] = loadFrames(i2);
            }
            return;
        case 6:
            for (int i2 = 4; i2 < 10; i2++) {
                frameSets[i2] = loadFrames(i2);
            }
            return;
        case 7:
            for (int i2 = 10; i2 < 21; i2++) {
                frameSets[i2] = loadFrames(i2);
            }
            for (int i2 = 0; i2 < 2; i2++) {
                deathMorphFrames[i2] = gameCtrl.createSprite(deathMorphWidths[i2], deathMorphHeights[i2]);
                deathMorphFrames[i2].setAnchor(deathMorphAnchorX[i2], deathMorphAnchorY[i2]);
            }
            (shotFrame = gameCtrl.createSprite(9, 9)).setAnchor(4, 4);
            (pickupFrame = gameCtrl.createSprite(15, 15)).setAnchor(8, 12);
            for (int i2 = 0; i2 < 7; i2++) {
                effectFrames[i2] = gameCtrl.createSprite(effectWidths[i2], effectHeights[i2]);
                effectFrames[i2].setAnchor(effectAnchorX[i2], effectAnchorY[i2]);
            }
            icons = new Image[2];
            for (int i2 = 0; i2 < 2; i2++) {
                icons[i2] = gameCtrl.loadImage();
            }
            typeData = gameCtrl.loadTable(38);
            break;
        default:
            break;
        }
    }

    // Approximate distance: the larger component plus 5/16 of the smaller.
    private static int octagonDistance(int i1, int i2) {
        // Example: (30, 40) gives 40 + (150 >> 4) = 49, against a true length of 50.
        if (i1 < 0) {
            i1 = -i1;
        }
        if (i2 < 0) {
            i2 = -i2;
        }
        if (i2 < i1) {
            int swap = i1;
            i1 = i2;
            i2 = swap;
        }
        return i2 + (i1 * 5 >> 4);
    }
}
