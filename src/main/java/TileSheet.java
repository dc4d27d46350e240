/*
 * Loads one zone's tile image, cell and mask words and flag bytes, then draws tiles as up to four
 * quadrants placed at 18-pixel offsets and reports per-quadrant flags. load must run before
 * drawTile or getFlags, which index the shared arrays by tile.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileSheet implements TileConstants {
	public static int loadedZone = -1;
	private static Image image;
	private static Image[] images;
	
	private static int[] cells;
	private static int[] masks;
	
	private static byte[] data;
	/**
	 * Indexed by the two low bits of a cell byte; getFlags treats bit 1 as a horizontal flip and
	 * bit 0 as a vertical flip, matching MIRROR and MIRROR_ROT180 here.
	 */
	private static final int[] transforms = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR, Sprite.TRANS_ROT180 };
	
	public static void load(ByteReader br, int zone) {
		int i;
		
		loadedZone = -1;
		if (noLayers.length > 0) {
			images = null;
		} else {
			image = null;
		}
		cells = null;
		masks = null;
		loadedZone = zone;
		
		int layerCount = noLayers.length;
		if (layerCount > 0) {
			images = new Image[layerCount];
			for (i = 0; i < layerCount; ++i) {
				images[i] = br.loadImage();
			}
		} else {
			image = br.loadImage();
		}
		
		// Skipped header value; the reads must keep this order: images, cell words, mask shorts,
		// then flag bytes.
		br.readInt();
		
		int count = br.readInt();
		cells = new int[count];
		for (i = 0; i < count; ++i) {
			cells[i] = br.readInt();
		}
		
		masks = new int[count];
		for (i = 0; i < count; ++i) {
			masks[i] = br.readShort();
		}
		
		br.readInt();
		
		int size = br.readInt();
		data = new byte[size];
		br.readBytes(data);
	}
	public static int drawTile(Graphics g, int x, int y, int tile) {
		int count = 0;
		
		int layerCount = noLayers.length;
		
		int column;
		int row;
		int transform;
		
		int cell = cells[tile];
		int mask = masks[tile];
		
		int dx;
		int dy;
		int quadX;
		int quadY;
		// Quadrant 3 is top-left, 2 is top-right, 1 is bottom-left and 0 is bottom-right. For
		// example, mask 0xA000 gives dx=2 and dy=2 at i=3, so one 36x36 region is drawn at (x, y),
		// the mask becomes 0, the loop ends and 1 is returned.
		for (int i = 4; --i >= 0 && mask != 0;) {
			dx = mask >> (i << 2) + 2 & 3;
			dy = mask >> (i << 2    ) & 3;
			
			if (dx == 0 || dy == 0) continue;
			
			// Cell byte layout: bit 7 is the column, bits 2-6 the row, bits 0-1 the transform
			// index.
			column    = cell >> (i << 3) + 7 & 1;
			row       = cell >> (i << 3) + 2 & 31;
			transform = cell >> (i << 3    ) & 3;
			
			quadX = 0;
			quadY = 0;
			
			switch(i) {
				case 0:
					quadX += 18;
					quadY += 18;
					break;
				case 1:
					quadY += 18;
					break;
				case 2:
					quadX += 18;
					break;
			}
			
			if (layerCount > 0) {
				// find the sheet holding this row and make the row local to it
				int j;
				for (j = layerCount; --j >= 0;) {
					if (row >= noLayers[j]) {
						row -= noLayers[j];
						break;
					}
				}
				
				g.drawRegion(images[j], column * 18, row * 18, dx * 18, dy * 18, transforms[transform], x + quadX, y + quadY, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawRegion(image, column * 18, row * 18, dx * 18, dy * 18, transforms[transform], x + quadX, y + quadY, Graphics.LEFT | Graphics.TOP);
			}
			
			++count;
			mask &= ~(15 << (i << 2));
		}
		
		return count;
	}
	public static byte getFlags(int tile, int quadrant) {
		if (tile < 0) return 0; 
		
		int cell = cells[tile] >> (quadrant << 3);
		
		int column = cell >> 7 & 1;
		int row = cell >> 2 & 31;
		int flipX = cell >> 1 & 1;
		int flipY = cell      & 1;
		
		// One flag byte per source cell, two cells per row.
		int flags = data[column + (row << 1)];
		// Flipping in x swaps bits 2 and 3, and flipping in y swaps bits 0 and 1; flags 4 flipped
		// in x becomes 8.
		if (flipX > 0) flags = flags & 243 | (flags & 8) >> 1 | (flags & 4) << 1;
		if (flipY > 0) flags = flags & 252 | (flags & 2) >> 1 | (flags & 1) << 1;
		
		return (byte) flags;
	}
}
