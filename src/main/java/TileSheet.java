import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet implements TileConstants {
	public static int index = -1;
	private static Image image;
	private static Image[] images;
	
	private static int[] cells;
	private static int[] masks;
	
	private static byte[] data;
	private static final int[] rotations = { 0, 1, 2, 3 };
	
	static {
		int[] colors = { 0xFF00FF00, 0xFFFFFF00, 0xFFFF8800, 0xFFFF0000, 0xFF0000FF };
	}
	
	public static void load(ByteReader br, int n) {
		int i;
		
		index = -1;
		if (noLayers.length > 0) {
			images = null;
		} else {
			image = null;
		}
		cells = null;
		masks = null;
		index = n;
		
		int layerCount = noLayers.length;
		if (layerCount > 0) {
			images = new Image[layerCount];
			for (i = 0; i < layerCount; ++i) {
				images[i] = br.loadImage();
			}
		} else {
			image = br.loadImage();
		}
		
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
	public static int drawTile(Graphics g, int x, int y, int n) {
		int count = 0;
		
		int layerCount = noLayers.length;
		
		int layer;
		int col;
		int set;
		
		int cell = cells[n];
		int mask = masks[n];
		
		int dx;
		int dy;
		int li;
		int lj;
		for (int i = 4; --i >= 0 && mask != 0;) {
			dx = mask >> (i << 2) + 2 & 3;
			dy = mask >> (i << 2    ) & 3;
			
			if (dx == 0 || dy == 0) continue;
			
			layer = cell >> (i << 3) + 7 & 1;
			col   = cell >> (i << 3) + 2 & 31;
			set   = cell >> (i << 3    ) & 3;
			
			li = 0;
			lj = 0;
			
			switch(i) {
				case 0:
					li += 18;
					lj += 18;
					break;
				case 1:
					lj += 18;
					break;
				case 2:
					li += 18;
					break;
			}
			
			if (layerCount > 0) {
				// find the sheet holding this column and make the column local to it
				int j;
				for (j = layerCount; --j >= 0;) {
					if (col >= noLayers[j]) {
						col -= noLayers[j];
						break;
					}
				}
				
				g.drawRegion(images[j], layer * 18, col * 18, dx * 18, dy * 18, rotations[set], x + li, y + lj, 20);
			} else {
				g.drawRegion(image, layer * 18, col * 18, dx * 18, dy * 18, rotations[set], x + li, y + lj, 20);
			}
			
			++count;
			mask &= ~(15 << (i << 2));
		}
		
		return count;
	}
	public static byte getFlags(int pos, int par) {
		if (pos < 0) return 0; 
		
		par = cells[pos] >> (par << 3);
		
		int mask = par >> 7 & 1;
		int i = par >> 2 & 31;
		int j = par >> 1 & 1;
		int k = par      & 1;
		
		int flags = data[mask + (i << 1)];
		if (j > 0) flags = flags & 243 | (flags & 8) >> 1 | (flags & 4) << 1;
		if (k > 0) flags = flags & 252 | (flags & 2) >> 1 | (flags & 1) << 1;
		
		return (byte) flags;
	}
}
