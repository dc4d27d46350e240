/*
 * Loads a room's tile grid from a byte stream, spawns its actors and placed objects, and derives a
 * collision grid in which each 48-unit tile splits into four 24-unit cells. The low bits of each
 * cell mark walls per direction and the high four bits hold a height. load must run before
 * refresh, which builds the cells, spawns tile-bound actors and applies pending tile changes.
 * setViewport should precede load because the camera limits subtract the view size. Each frame,
 * update advances the shake and re-checks pending changes, while paint draws 36-pixel tiles around
 * the camera and then hands off to Actor drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap
	implements TileConstants
{
	/**
	 * The tables are shared with Actor and indexed by dir 0..3; canMove tests bit REVERSE_DIR[dir]
	 * on the destination cell.
	 */
	private static final int[] DIR_DX = Actor.dirDx;
	private static final int[] DIR_DY = Actor.dirDy;
	private static final int[] IS_HORIZONTAL = Actor.isHorizontal;
	private static final int[] IS_VERTICAL = Actor.isVertical;
	private static final int[] REVERSE_DIR = Actor.reverseDir;
	
/* Data Structures */
	private DebugConfig config;
	private int zone;
	private int width;
	private int height;
	private int tileCount;
	private byte[] tiles;
	private byte[] cellFlags;
	/**
	 * Each row holds the new tile, column, row and flag index, read straight from the stream.
	 */
	private byte[][] entries = new byte[36][4];
	private int entryCount;
	private int worldWidth;
	private int worldHeight;
	private int originX;
	private int originY;
	private int clipLeft;
	private int clipTop;
	private int clipRight;
	private int clipBottom;
	/**
	 * The room index beyond each side, or -1; canMove lets an actor leave the clip area only where
	 * this is non-negative.
	 */
	private int[] neighbours = new int[4];
	private int spawnX;
	private int spawnY;
	/**
	 * Bit n-32 records flag n for flags above 31; it is cleared on every load.
	 */
	private int localFlags;
	private int drawnCount;
	private int drawnCells;
	/**
	 * Read from the end: shake sets shakeTicks to 9, so update reads indices 8 down to 0, starting
	 * at 4 and settling at 1 before returning to 0.
	 */
	private static final int[] SHAKE_OFFSETS = {
		1, -1, 1, -1, 2, -3, 3, -4, 4
	};
	private int viewWidth;
	private int viewHeight;
	private int cameraX;
	private int cameraY;
	private int scrollOffset;
	private int scrollStep;
	private int scrollSteps;
	private int scrollTarget;
	private int scrollStart;
	private int minCameraX;
	private int minCameraY;
	private int maxCameraX;
	private int maxCameraY;
	public int shakeY;
	private int shakeTicks;

/* Initialization */

	public TileMap(DebugConfig config)
	{
		this.config = config;
	}

	public final void load(ByteReader r, int zone, int w, int h, int flags)
	{
		this.zone = zone;
		entryCount = 0;
		localFlags = 0;
		
		// All four neighbours start at -1; setNeighbour fills them in afterwards.
		for (int i = 4; --i >= 0;)
			neighbours[i] = -1;
		
		width = w;
		height = h;
		
		originX = 0;
		originY = 0;
		
		// bit 8: open left edge, bit 1: open top edge
		if ((flags & 8) > 0)
			++originX;
		if ((flags & 1) > 0)
			++originY;
		
		// The cell array is four times the tile count because each tile yields a 2x2 block.
		tileCount = w * h;
		tiles = new byte[tileCount];
		cellFlags = new byte[tileCount << 2];
		r.readBytes(tiles);
		
/* Tile change entries: new tile, column, row, condition flag */
		
		int entryBytes = r.readUnsignedShort();
		
		for (int i = 0; i < entryBytes; i += 4)
		{
			r.readBytes(entries[entryCount]);
			
			// originX and originY are still tile counts (0 or 1) here, so entries shift by whole
			// tiles; they become world units only below.
			entries[entryCount][1] += originX;
			entries[entryCount][2] += originY;
			
			++entryCount;
		}
		
/* Actors facing a direction */
		
		originX *= 48;
		originY *= 48;
		
		int byteCount = r.readUnsignedShort();
		
		for (int i = 0; i < byteCount; i += 5)
		{
			int objType = r.readByte();
			int objCol = r.readByte() & 0xFF;
			int objRow = r.readByte() & 0xFF;
			// Object positions step 6 units, eight per tile; for example column 4 with origin 48
			// gives 4*6+16+48 = 88.
			int objX = objCol * 6 + 16 + originX;
			int objY = objRow * 6 + 40 + originY;
			// The type byte packs direction and kind: type 9 gives direction 1 and kind 9/4+4 = 6.
			int objDir = objType % 4;
			int objKind = objType / 4 + 4;
			int dead = r.readByte();
			int flagIndex = r.readByte();
			boolean spawn;
			
			// With a flag index, the actor spawns only while that flag is clear; otherwise the
			// dead field acts as the flag, and zero or less always spawns.
			if (flagIndex > 0)
				spawn = !isFlagSet(flagIndex);
			else
				spawn = dead <= 0 || !isFlagSet(dead);
			
			if (spawn)
			{
				Actor enemy = Actor.spawnType(objKind);
				enemy.setPosition(objX, objY);
				enemy.setDirection(objDir);
				enemy.setGroup(flagIndex, dead, 0);
			}
		}
		
/* Placed objects; type 12 marks the spawn point */
		
		byteCount = r.readUnsignedShort();
		
		for (int i = 0; i < byteCount; i += 7)
		{
			int boxType = r.readByte();
			int boxCol = r.readByte() & 0xFF;
			int boxRow = r.readByte() & 0xFF;
			int boxX = boxCol * 6 + 16 + originX;
			int boxY = boxRow * 6 + 40 + originY;
			// After the +10 shift, stored type 2 becomes 12, the spawn point, and 3 becomes 13,
			// which skips the flag check and always spawns.
			boxType += 10;
			int boxVariant = r.readByte();
			int flagIndex = r.readByte();
			int exitField = r.readByte();
			int exitIndex = r.readByte();
			
			if (flagIndex > 0 && boxType != 13)
			{
				if (isFlagSet(flagIndex))
					continue;
			}
			
			Actor obj = Actor.spawnType(boxType);
			obj.setPosition(boxX, boxY);
			obj.setKind(boxVariant);
			obj.setGroup(flagIndex, exitField, exitIndex);
			
			if (boxType == 12)
			{
				spawnX = boxX;
				spawnY = boxY;
			}
		}
		
		r.skipPadding();
		
		worldWidth = width * 48;
		worldHeight = height * 48;
		
		clipLeft = 0;
		clipTop = 0;
		clipRight = worldWidth;
		clipBottom = worldHeight;
		
		minCameraX = 0;
		minCameraY = 0;
		// Camera limits use screen scale, 36 per tile, so they depend on viewWidth and viewHeight
		// already being set.
		maxCameraX = width * 36 - viewWidth;
		maxCameraY = height * 36 - viewHeight;
		
		// Each border trims the clip in world units and the camera in screen units at the 36/48
		// ratio: 36 becomes 27, and 42 becomes 31.5, rounded to 32.
		if ((flags & 1) > 0)
		{
			clipTop += 36;
			minCameraY += 27;
		}
		
		if ((flags & 2) > 0)
		{
			clipBottom -= 36;
			maxCameraY -= 27;
		}
		
		if ((flags & 8) > 0)
		{
			clipLeft += 42;
			minCameraX += 32;
		}
		
		if ((flags & 4) > 0)
		{
			clipRight -= 42;
			maxCameraX -= 32;
		}
		
		// When the map is narrower than the view, both limits collapse to their midpoint; for
		// example min 32 and max -20 give (12)>>1 = 6, fixing the camera.
		if (maxCameraX < minCameraX)
		{
			maxCameraX += minCameraX;
			maxCameraX >>= 1;
			
			minCameraX = maxCameraX;
		}
		
		if (maxCameraY < minCameraY)
		{
			maxCameraY += minCameraY;
			maxCameraY >>= 1;
			
			minCameraY = maxCameraY;
		}
	}

	public final void refresh()
	{
		int col = 0;
		int row = 0;
		
		// Walks tiles row-major, with col and row tracked alongside i.
		for (int i = 0; i < tileCount; ++i)
		{
			updateCell(col, row);
			byte tile = tiles[i];
			int tileX = col * 48 + 24;
			int tileY = row * 48 + 24;
			
			if (zone == 1 && tile == 35)
				Actor.spawnType(31).placeAt(1, tileX, tileY, null);
			else if (zone == 2 && tile == 49)
				Actor.spawnType(31).placeAt(3, tileX, tileY, null);
			
			++col;
			
			if (col >= width)
			{
				col = 0;
				++row;
			}
		}
		
		// Pending changes run after every cell is built, so replaced tiles rebuild their own
		// cells.
		applyPending();
		Actor.initRoomActors();
	}

	public final void setNeighbour(int dir, int value)
	{
		neighbours[dir] = value;
	}

	private void applyPending()
	{
		for (int i = 0; i < entryCount; ++i)
		{
			byte[] entry = entries[i];
			byte flag;
			
			// Only entries with a positive flag that is set apply; zeroing the flag makes each
			// change fire once.
			if ((flag = entry[3]) > 0 && isFlagSet(flag))
			{
				byte newTile = entry[0];
				int col = entry[1];
				int row = entry[2];
				int idx = col + row * width;
					
				tiles[idx] = newTile;
				updateCell(col, row);
					
				entry[3] = 0;
			}
		}
	}

	// Each tile covers a 2x2 block of collision cells
	private void updateCell(int col, int row)
	{
		int idx = col + row * width;
		byte tile = tiles[idx];
		// The cell grid is width*2 wide, so with width 10, col 3 and row 2 the top-left cell is
		// 6+80 = 86 and the lower pair starts at 86+20.
		int base = (col << 1) + (row * width << 2);
		
		// Quadrants are fetched in order 3, 2, 1, 0 for top-left, top-right, bottom-left and
		// bottom-right.
		cellFlags[base + 0] = TileSheet.getFlags(tile, 3);
		cellFlags[base + 1] = TileSheet.getFlags(tile, 2);
		cellFlags[base + (width << 1) + 0] = TileSheet.getFlags(tile, 1);
		cellFlags[base + (width << 1) + 1] = TileSheet.getFlags(tile, 0);
	}

/* Map Transitions */

	public final void spawnPlayer(MoveOrder progress)
	{
		Actor player = Actor.spawnType(progress.getType());
		int worldX;
		int worldY;
		
		// Side -1 starts at the spawn point, half a tile lower; other sides keep the offset along
		// the edge and pin the other coordinate just inside the clip.
		if (progress.side == -1)
		{
			worldX = spawnX;
			worldY = spawnY + 24;
		}
		else
		{
			worldX = progress.offset + originX;
			worldY = progress.offset + originY;
			
			switch (progress.side)
			{
			case 0:
				worldY = clipBottom - 1;
				break;
				
			case 1:
				worldY = clipTop;
				break;
				
			case 2:
				worldX = clipLeft;
				break;
				
			case 3:
				worldX = clipRight - 1;
				break;
			}
		}
		
		player.walkIn(progress.side, worldX, worldY);
		centerOn(player.screenX, player.screenY);
	}

	public final void leaveRoom(int side, int x, int y)
	{
		int dx = IS_VERTICAL[side];
		int dy = IS_HORIZONTAL[side];
		int relX = x - originX;
		int relY = y - originY;
		// Projects the exit position onto the axis running along the edge, giving the offset that
		// spawnPlayer adds the origin back to.
		int offset = relY * dy + relX * dx;
		
		config.enterNextRoom(side, offset);
	}

	public final void update()
	{
		shakeY = 0;
		
		if (shakeTicks > 0)
			shakeY = SHAKE_OFFSETS[--shakeTicks];
		
		applyPending();
		Actor.tick();
	}

	public final void reset()
	{
		shakeY = 0;
		shakeTicks = 0;
		
		Actor.freezeActors();
	}

/* Collision Detection */

	public final boolean isOutside(int x, int y)
	{
		// The top edge needs an extra 24-unit margin, so y must reach clipTop+24.
		return x < clipLeft || y < clipTop + 24 ||
			x >= clipRight || y >= clipBottom;
	}

	public final boolean isOutsideWorld(int x, int y)
	{
		return x < 0 || y < 0 ||
			x >= worldWidth || y >= worldHeight;
	}

	public final void clearCell(int col, int row)
	{
		int idx = col + row * width;
		
		if (zone == 1)
			tiles[idx] = 0;
		else if (zone == 2)
			tiles[idx] = 58;
		
		updateCell(col, row);
	}

	public final boolean canMove(int x, int y, int dir, boolean mayLeave, boolean sameHeightOnly)
	{
		if (isOutside(x, y))
		{
			if (mayLeave && neighbours[dir] >= 0)
				return true;
			
			return false;
		}
		
		int idx = (x / 24 + y / 24 * (width << 1));
		// fromIdx is the cell one step back against dir, the one the mover leaves.
		int fromIdx = idx - (DIR_DX[dir] + DIR_DY[dir] * (width << 1));
		
		byte toCell = cellFlags[idx];
		byte fromCell = cellFlags[fromIdx];
		
		// The upper four bits hold the cell's height level
		if (sameHeightOnly && toCell >> 4 != fromCell >> 4)
			return false;
			
		// The move passes only if neither the destination wall on the entering side nor the source
		// wall on the leaving side is set.
		if ((toCell & (1 << REVERSE_DIR[dir])) == 0 &&
			(fromCell & (1 << dir)) == 0)
			return true;
		
		return false;
	}

	public final int getCellHeight(int x, int y)
	{
		if (x < 0 || x >= worldWidth || y < 0 || y >= worldHeight)
			return 0;
		
		// The shift is on a signed byte, so a set top bit yields a negative height.
		return cellFlags[x / 24 + y / 24 * (width << 1)] >> 4;
	}

/* Flag System */

	// Flags up to 31 live in the config, higher ones are local to this map
	public final boolean isFlagSet(int bit)
	{
		if (bit <= 31)
			return config.isRoomFlagSet(bit);
		else if ((localFlags & (1 << bit - 32)) != 0)
			return true;
		
		return false;
	}

	public final void setFlag(int bit)
	{
		if (bit <= 31)
			config.countDownRoomFlag(bit);
		else
			localFlags |= 1 << bit - 32;
	}

/* Rendering */

	public final void paint(Graphics g)
	{
		// Division truncates toward zero, so a negative camera needs one more column: cameraX -10
		// gives startCol -1 and startX -26.
		int startCol = cameraX / 36;
		int startRow = cameraY / 36;
		
		if (cameraX < 0)
			--startCol;
		
		if (cameraY < 0)
			--startRow;
		
		int startX = startCol * 36 - cameraX;
		int startY = startRow * 36 - cameraY;
		
		drawnCount = 0;
		drawnCells = 0;
		int px = startX;
		int py = startY + shakeY;
		int col = 0;
		int row = 0;
		
		int idx = startCol + width * startRow;
		
		while (true)
		{
			byte tile;
			
			if (px >= viewWidth)
			{
				px = startX;
				col = 0;
				py += 36;
				
				// Once rows pass the view, actors draw with this map made active, and it is
				// cleared after.
				if (py >= viewHeight)
				{
					Frame.setActiveMap(this);
					Actor.buildDrawList();
					Actor.paintIcons(g);
					Actor.paintAll(g);
					Frame.setActiveMap(null);
					return;
				}
				
				++row;
				idx += width;
			}
			
			tile = -1;
			
			// Tiles outside the grid stay -1, and any negative tile fills black.
			if (startCol + col >= 0 &&
				startRow + row >= 0 &&
				startCol + col < width &&
				startRow + row < height)
				tile = tiles[idx + col];
				
			if (tile < 0)
			{
				g.setColor(0xFF000000);
				g.fillRect(px, py, 36, 36);
			}
			else
			{
				drawnCells += TileSheet.drawTile(g, px, py, tile);
				++drawnCount;
			}
			
			++col;
			px += 36;
		}
	}

	public final int getPlayerColumn()
	{
		return (Actor.player.posX - originX) / 48;
	}

	public final int getPlayerRow()
	{
		return (Actor.player.posY - originY) / 48;
	}

	public final void setViewport(int w, int h)
	{
		viewWidth = w;
		viewHeight = h;
	}

	public final int toScreenX(int x)
	{
		return x - cameraX;
	}

	public final int toScreenY(int y)
	{
		return y + shakeY - cameraY;
	}

/* Camera & Scrolling */

	public final void resetScroll()
	{
		scrollOffset = 0;
		scrollTarget = 0;
		shakeY = 0;
		shakeTicks = 0;
	}

	public final void startScroll(int amount)
	{
		scrollStart = scrollOffset;
		scrollTarget = amount;
		
		int span = scrollTarget - scrollStart;
		int absSpan = span < 0 ? -span : span;
		
		scrollStep = 0;
		// Moves 6 units per step, so a span of 30 takes 5 steps; a span under 6 gives 0 steps, and
		// the first stepScroll jumps to the target.
		scrollSteps = absSpan / 6;
	}

	public final void stepScroll()
	{
		++scrollStep;
		
		if (scrollStep >= scrollSteps)
		{
			scrollOffset = scrollTarget;
			return;
		}
			
		int span = scrollTarget - scrollStart;
		// Interpolates linearly from scrollStart, multiplying before dividing to keep precision.
		int offset = span * scrollStep / scrollSteps;
			
		scrollOffset = scrollStart + offset;
	}

	public final void centerOn(int x, int y)
	{
		cameraX = x - (viewWidth >> 1);
		// Subtracting 14 more places the target 14 pixels below the view centre, and scrollOffset
		// moves it further vertically.
		cameraY = y + scrollOffset - ((viewHeight >> 1) + 14);
		
		if (cameraX < minCameraX)
			cameraX = minCameraX;
		else if (cameraX > maxCameraX)
			cameraX = maxCameraX;
		
		if (cameraY < minCameraY)
			cameraY = minCameraY;
		else if (cameraY > maxCameraY)
			cameraY = maxCameraY;
	}

/* Visibility Queries */

	public final void shake()
	{
		// shakeTicks never exceeds 9, so each call restarts the full sequence.
		if (shakeTicks < 9)
			shakeTicks = 9;
	}

	public final boolean intersects(int x, int y, int w, int h)
	{
		// Removes the shake so the test uses unshaken screen coordinates against the view.
		int drawY = y - shakeY;
		
		return x < viewWidth && x + w > 0 &&
			drawY < viewHeight && drawY + h > 0;
	}

	public final boolean isScrolling()
	{
		return scrollOffset != scrollTarget;
	}
}
