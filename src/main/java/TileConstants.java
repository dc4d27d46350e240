/**
 * Holds shared read-only tables that implementing classes use without qualification. Most are
 * parallel arrays read by one index: resource paths, per-sheet frame sizes, anchors and facings,
 * per-effect geometry, frame-index sequences and signed pixel offsets. Arrays meant to be read
 * together have equal lengths, so if one grows, its partners must grow in step.
 */
public interface TileConstants {
	// resources
	public static final String[] binPaths   = { "/aliens.bin", "/enemies.bin", "/actors.bin" };
	public static final String[] logoPaths  = { "/cn.png",     "/rsg.png",     "/title.png"  };
	public static final int[]    logoMillis = { 3000,         3000,           0             };
	public static final int[]    sheetIds = { 1, 2, 3 };
	public static final int[]    softKeyIcons = { 1, 2, 3 };
	/**
	 * Because this is empty, TileSheet loads a single image and draws every tile from it instead
	 * of choosing a layer image.
	 */
	public static final int[] noLayers = { };
	/**
	 * Each entry is one sheet's frame count and equals the length of the matching row in
	 * sheetWidths, sheetHeights, sheetAnchorX, sheetAnchorY and facingsPerFrame; index 1, for
	 * example, has 6 frames, and each of those rows holds 6 values.
	 */
	public static final int[] sheetCounts = { 1, 6, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1 }; 
	public static final int[][] sheetWidths = { { 26 }, { 36, 37, 49, 49, 31, 61 }, { 29, 33 }, { 32, 28 }, { 30, 48 }, { 22, 23 }, { 22, 24 }, { 19, 19 }, { 26, 22 }, { 15 }, { 36 }, { 24 }, { 24 }, { 32 }, { 33, 13, 15 }, { 12 }, { 12 }, { 12 }, { 12 }, { 12 }, { 9 } };
	public static final int[][] sheetHeights = { { 24 }, { 25, 38, 40, 40, 25, 45 }, { 27, 44 }, { 24, 22 }, { 44, 42 }, { 24, 20 }, { 24, 22 }, { 25, 21 }, { 24, 21 }, { 15 }, {  9 }, { 36 }, { 36 }, { 39 }, { 29, 13, 17 }, { 12 }, { 12 }, { 12 }, { 12 }, { 12 }, { 9 } };
	public static final int[][] sheetAnchorX = { { 13 }, { 18, 18, 24, 24, 15, 29 }, { 16, 17 }, { 16, 14 }, { 16, 34 }, { 11, 12 }, { 11, 12 }, {  9,  9 }, { 11, 11 }, {  8 }, {  0 }, { 12 }, { 12 }, { 16 }, { 16,  6,  0 }, {  6 }, {  6 }, {  6 }, {  6 }, {  6 }, {  4 } };
	public static final int[][] sheetAnchorY = { { 18 }, { 18, 26, 27, 27, 18, 27 }, { 21, 39 }, { 17, 13 }, { 39, 34 }, { 18, 14 }, { 18, 17 }, { 19, 18 }, { 18, 17 }, { 12 }, {  0 }, { 30 }, { 30 }, { 30 }, { 18,  6, 0 }, {  8 }, {  6 }, {  6 }, {  6 }, {  6 }, {  4 } };
	public static final int[][] facingsPerFrame = { { 3 }, {  3,  3,  3,  3, 1, 1 }, { 3, 1 }, { 3, 1 }, { 1, 1 }, { 3, 1 }, { 3, 1 }, { 3, 1 }, { 3, 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1, 8, 5 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 } };
	/**
	 * The four effect tables are parallel, with seven entries each.
	 */
	public static final int[] effectWidths   = {52, 24, 27, 27, 21, 11, 15};
	public static final int[] effectHeights  = {41, 41, 18, 18, 30, 15, 15};
	public static final int[] effectAnchorX = {26, 12, 13, 13, 11,  6,  8};
	public static final int[] effectAnchorY = {33, 33,  9,  9, 24, 12,  8};
	public static final byte[] morphOutSequence = { 0,  1,  2,  3,  4,  5,  6,  7 };
	/**
	 * Continues the numbering of morphOutSequence from 8, with -1 at indexes 4 and 7.
	 */
	public static final byte[] morphInSequence = { 8,  9, 10, 11, -1, 12, 13, -1 };
	/**
	 * Four entries, paired by index with attackOffsetY as x and y pixel offsets.
	 */
	public static final byte[] attackOffsetX = { 0, 0, 15, -15 };
	public static final byte[] attackOffsetY = { -9, 15, 8, 8 };
	public static final int[] deathMorphWidths = { 24, 36 };
	public static final int[] deathMorphHeights = { 30, 27 };
	public static final int[] deathMorphAnchorX = { 15, 18 };
	public static final int[] deathMorphAnchorY = { 21, 21 };
	public static final byte[][] morphSequences = { {  0 }, {  1 }, {  2 }, {  3 } };
	/**
	 * Each flame table lists phases 0 to 3 exactly once, in a different order per position.
	 */
	public static final byte[] flamePhasesLeft = {  1,  3,  2,  0 };
	public static final byte[] flamePhasesMiddle = {  0,  2,  3,  1 };
	public static final byte[] flamePhasesRight = {  2,  1,  3,  0 };
	/**
	 * Eight x offsets, paired by index with shotOffsetY.
	 */
	public static final byte[] shotOffsetX = { -7, -7, 6, -6, 2, -1, 2, -1 };
	public static final byte[] shotOffsetY = {-27, -3, -15, -15, -21, -6, -6, -21 };
	public static final byte[] swapIdleSequence = {  -1 };
	public static final byte[] swapStartSequence = {  1, 0, -1 };
	public static final byte[] swapEndSequence = {  2, 2, -1 };
	public static final byte[] portraitSlideX = { -4, -1,  0, -1, -4, -20 };
}
