/*
 * Keeps the static state of one loaded map and runs it: tile groups and their layer tables, tile
 * and unit images, the unit list, a byte grid of tile groups, and a fixed pool of cell slots that
 * stand in for grid squares holding units. The loaders read consecutive sections from a
 * DataInputStream. loadTiles must run before loadLevel, whose height scan reads baseHeights,
 * tileLists and tileTable, and loadAnimations must run before any loadScripts call because it
 * fills opLengths. placeUnit and releaseCell swap a grid byte with CELL_BUSY and back, and the
 * drawing and script code follow that marker through findCell to reach the real tile. drawScene
 * paints an isometric view row by row, holding back busy cells so their tile layers can interleave
 * with units by height, while runScript interprets the byte-coded frames of a FrameSet, using
 * FrameSet.lookup as shared variables with entry 255 as the result register.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {

	/**
	 * Used by loadLevel only as the class whose getResourceAsStream opens the level file.
	 */
	public static GameCanvas canvas;

	/**
	 * Size of the cell pool; cellCount indexes into it and is never reset past it by this class.
	 */
	protected static final int MAX_CELLS = 128;
	/**
	 * In the grid this value means no tile is drawn; as a TileSlot position it marks the slot as
	 * free, so findCell cannot match it against a real square.
	 */
	protected static final int TILE_FLOATING = -1;
	/**
	 * Grid value for a square that holds units: its real tile group is kept in the TileSlot whose
	 * position equals the square, found by findCell. As an unsigned byte this is 254 and
	 * TILE_FLOATING is 255, which is why height and group lookups skip values of 254 and up.
	 */
	protected static final int CELL_BUSY = -2;

	/**
	 * Signed starting height of each tile group's layer stack, added before the layer heights.
	 */
	public static byte[] baseHeights;
	/**
	 * For each tile group, the indexes of its 6-byte tileTable rows, drawn in list order from the
	 * bottom layer up.
	 */
	public static byte[][] tileLists;
	/**
	 * 6-byte rows: entry 0 is the sprite index, negative for a layer with no image; entries 1 and
	 * 2 are x and y draw offsets; entry 3 is the unsigned layer height.
	 */
	public static byte[] tileTable;
	public static Image[] sprites;

	/**
	 * Unit pictures, indexed by the values in a unit's frameOffset, with three spriteData bytes
	 * per picture: x offset, height, and a step added to the y of the pictures drawn after it.
	 */
	private static Image[] pictures;
	private static byte[] spriteData;
	/**
	 * 2x2 images cut from one sheet by loadShades, drawn one per square by drawMinimap.
	 */
	public static Image[] shades;
	/**
	 * Largest value of ((stack height - 1) / 6) + 2 over the map, added to the number of rows
	 * drawScene walks so tall stacks near the bottom edge stay in view.
	 */
	public static int maxHeight;

	/**
	 * Starts empty so that loadScripts, which begins at index scripts.length - 1, creates index 0
	 * at the first opcode 0.
	 */
	public static FrameSet[] scripts = new FrameSet[0];
	public static Mover[] units;

	/**
	 * Row-major tile groups, one byte per square, indexed as x + y * mapWidth.
	 */
	public static byte[] grid;
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Grid offset for one step of x + 1 and y - 1, the diagonal drawScene walks across one screen
	 * row; with mapWidth 20 it is -19.
	 */
	private static int rowStep;
	/**
	 * Offset from where a drawn row ends to where the next one starts. After len steps of rowStep
	 * the next start is at (x + len - 8, y - len + 9), and in both the 8 and 9 cases this works
	 * out to 9 * mapWidth - 8, which is 172 for a width of 20.
	 */
	private static int rowSkip;
	private static byte[] opLengths;
	/**
	 * Fixed pool of slots; cellCount is a high-water mark, and slots below it whose position is
	 * negative are free for placeUnit to reuse.
	 */
	public static TileSlot[] cells = new TileSlot[MAX_CELLS];
	public static int cellCount = 0;
	private static int tick = 0;
	private static final Random random = new Random();
	/**
	 * Free camera position in world pixels, 12 per tile, with camZ as a height; drawScene uses it
	 * only while focusUnit is negative.
	 */
	public static int camX;
	public static int camY;
	public static int camZ;
	/**
	 * Unit the view follows; -1 selects the free camera.
	 */
	public static int focusUnit;
	public static int highlight = -1;

	/**
	 * Scratch reference reused by several methods, so its value is not kept between calls.
	 */
	private static Mover current;
	/**
	 * Unit id that resolve returns for an argument of 254, set on each runScript call.
	 */
	private static int actor;

	static {
		// Fills every slot once so that findCell and placeUnit never meet a null entry.
		int ci = cells.length;
		while (--ci >= 0) {
			cells[ci] = new TileSlot();
		}
	}

	/**
	 * Searches only the slots below cellCount, from the top down, and returns the first whose
	 * position equals grid index tp, or -1. Freed slots hold TILE_FLOATING and so never match.
	 */
	protected static final int findCell(int tp) {
		int ci = cellCount;
		while (--ci >= 0) {
			if (cells[ci].position == tp) {
				return ci;
			}
		}
		return -1;
	}

	/**
	 * Adds unit un to the occupant list of the cell slot for square tp and returns the slot index,
	 * or -1 if the unit is already in that list. When the square has no slot, the highest freed
	 * slot below cellCount is reused, or else a new slot is appended. The slot records the current
	 * grid byte before the square is overwritten with CELL_BUSY, so releaseCell can restore it.
	 */
	protected static final int placeUnit(int un, int tp) {
		int ci = findCell(tp);
		if (ci < 0) {
			boolean reused = false;
			int si = cellCount;
			while (--si >= 0) {
				if (cells[si].position < 0) {
					ci = si;
					cells[ci].reset(ci, tp, grid[tp]);
					reused = true;
					break;
				}
			}
			if (!reused) {
				ci = cellCount++;
				cells[ci].reset(ci, tp, grid[tp]);
			}
			grid[tp] = (byte) CELL_BUSY;
		}
		current = units[un];
		int pxR = current.pixelPos;
		byte height = Mover.typeTable[(current.typeIndex * 6) + 0];
		// The insertion point starts at the end of the list. Each earlier occupant that must be
		// drawn after this unit moves it down to that occupant's index, and because the scan runs
		// downward the smallest such index wins. With occupant tops 10 and 30 and a new top of 20,
		// it lands at index 1, between them.
		int pos = cells[ci].occupants.size;
		int bj = pos;
		// keep occupants ordered so that lower units are drawn first
		while (--bj >= 0) {
			int other = cells[ci].occupants.items[bj];
			if (other == un) {
				return -1;
			}
			int pxO = units[other].pixelPos;
			// On equal ground height, a unit without flag 8 that is further along x or y goes
			// after this one; otherwise units are ordered by their top. Entry 0 of each 6-byte
			// typeTable row is the unit height.
			if (pxO == pxR) {
				if (((units[other].flags & 8) == 0)
						&& ((units[other].tileX > current.tileX) || (units[other].tileY > current.tileY))) {
					pos = bj;
				}
			} else if ((pxO + Mover.typeTable[(units[other].typeIndex * 6) + 0]) > (pxR + height)) {
				pos = bj;
			}
		}
		cells[ci].occupants.insertAt(un, pos);
		return ci;
	}

	/**
	 * Puts the stored tile back into the grid and frees the slot. cellCount only shrinks when the
	 * freed slot is the last one, so gaps below it stay until placeUnit reuses them. ci must name
	 * a slot in use, since its position indexes the grid.
	 */
	protected static final void releaseCell(int ci) {
		grid[cells[ci].position] = cells[ci].kind;
		cells[ci].position = TILE_FLOATING;
		if (ci == (cellCount - 1)) {
			cellCount--;
		}
	}

	/**
	 * Cuts scripts down to its first size entries, so size must not exceed the current length.
	 * Every unit's pending list is then emptied, since it holds script indexes that may now be out
	 * of range.
	 */
	protected static final void setScriptCount(int size) {
		FrameSet[] tmp = scripts;
		scripts = new FrameSet[size];
		int i = size;
		while (--i >= 0) {
			scripts[i] = tmp[i];
		}
		if (units != null) {
			i = units.length;
			while (--i >= 0) {
				units[i].pending = new IntList(0);
			}
		}
	}

	/**
	 * Grows scripts by exactly one each call and copies all existing entries, so script indexes
	 * already handed out stay valid.
	 */
	private static final void addScript(FrameSet fs) {
		int len = scripts.length;
		FrameSet[] tmp = scripts;
		len++;
		scripts = new FrameSet[len];
		int i = 0;
		while (i < (len - 1)) {
			scripts[i] = tmp[i];
			i++;
		}
		scripts[len - 1] = fs;
	}

	/**
	 * Reads len sprite records of four bytes each (x offset, height, mirror flag, stack step) into
	 * the entries starting at si, growing spriteData and pictures when they are too short and
	 * keeping the pictures below si. Returns len so the caller can compute the next starting
	 * index.
	 */
	protected static final int loadSprites(DataInputStream dis, int si) throws IOException {
		int len = (dis.readInt() / 4);
		if (spriteData == null) {
			spriteData = new byte[si + len * 3];
			pictures = new Image[si + len];
		} else if (spriteData.length < ((si + len) * 3)) {
			byte[] oldSpriteData = spriteData;
			spriteData = new byte[(si + len) * 3];
			System.arraycopy(oldSpriteData, 0, spriteData, 0, oldSpriteData.length);
			oldSpriteData = null;
			Image[] oldPictures = pictures;
			pictures = new Image[si + len];
			int i = si;
			while (--i >= 0) {
				pictures[i] = oldPictures[i];
			}
			oldPictures = null;
		}
		boolean[] mirrored = new boolean[len];
		int i = 0;
		while (i < len) {
			spriteData[(si + i) * 3] = dis.readByte();
			spriteData[((si + i) * 3) + 1] = dis.readByte();
			// Bit 0 set means the picture is not read but mirrored from the most recently read
			// record, or from an empty array if none has been read yet.
			if ((dis.readByte() & 1) != 0) {
				mirrored[i] = true;
			}
			spriteData[((si + i) * 3) + 2] = dis.readByte();
			i++;
		}
		GameCanvas.readHeader(dis);
		// Holds the bytes of the most recently read picture, which a mirrored record passes to
		// mirrorImage.
		byte[] fill = new byte[0];
		i = 0;
		while (i < len) {
			if (mirrored[i]) {
				pictures[si + i] = GameCanvas.mirrorImage(fill);
			} else {
				fill = GameCanvas.buildRecord(dis);
				pictures[si + i] = Image.createImage(fill, 0, fill.length);
			}
			i++;
		}
		return len;
	}

	protected static final void loadTypeTable(DataInputStream dis) throws IOException {
		// The byte length is rounded down to whole 6-byte rows before the table is filled.
		Mover.typeTable = new byte[(dis.readInt() / 6) * 6];
		dis.readFully(Mover.typeTable);
	}

	protected static final void loadShades(DataInputStream dis, int length) throws IOException {
		// Each shade is a new mutable 2x2 image onto which the sheet is drawn shifted up by 2 * i
		// pixels, so shade i copies sheet rows 2i and 2i + 1.
		shades = new Image[length];
		Image sheet = GameCanvas.readImage(dis);
		int i = 0;
		while (i < length) {
			shades[i] = Image.createImage(2, 2);
			shades[i].getGraphics().drawImage(sheet, 0, -i * 2, Graphics.LEFT | Graphics.TOP);
			i++;
		}
	}

	protected static final void loadTiles(DataInputStream dis, boolean recolor) throws IOException {
		// The section length is read and ignored. The group count and each group's size are single
		// unsigned bytes, so neither can exceed 255.
		dis.readInt();
		int groupCount = dis.read();
		tileLists = new byte[groupCount][];
		baseHeights = new byte[groupCount];
		int i = 0;
		while (i < groupCount) {
			baseHeights[i] = dis.readByte();
			int size = dis.read();
			tileLists[i] = new byte[size];
			dis.readFully(tileLists[i]);
			i++;
		}
		int count = dis.readInt() / 6;
		tileTable = new byte[count * 6];
		dis.readFully(tileTable);
		GameCanvas.readHeader(dis);
		// One sprite is loaded for each id from 0 up to the largest entry-0 value in tileTable.
		// Negative ids never raise max, so at least one sprite is always read.
		int max = 0;
		i = count;
		while (--i >= 0) {
			byte id = tileTable[i * 6 + 0];
			if (id >= max) {
				max = id;
			}
		}
		sprites = new Image[max + 1];
		byte[] palette = new byte[0];
		i = 0;
		while (i < sprites.length) {
			byte[] record = GameCanvas.buildRecord(dis);
			// Only record 0's palette chunk is edited, and that same palette array is then
			// embedded into every record, including the ones after it.
			if (recolor) {
				if (i == 0) {
					// replace the 24-bit values of the first chunk using the stage's value pairs
					palette = GameCanvas.extractChunk(record, 8);
					int offset = palette.length + 2;
					// Walks big-endian 3-byte values from the end of the palette. offset points at
					// each value's low byte.
					while ((offset -= 3) > 0) {
						int pos = GameCanvas.colorSwaps.length + 1;
						// colorSwaps holds pairs: an odd index is the value to match and the
						// even index before it is its replacement. There is no break, so a
						// replaced value is compared again against the remaining lower pairs.
						while ((pos -= 2) > 0) {
							// Three palette bytes 0x12, 0x34 and 0x56 combine here into 0x123456,
							// and a match is written back in the same order.
							int value = (palette[offset] & 0xff) + ((palette[offset - 1] & 0xff) << 8)
									+ ((palette[offset - 2] & 0xff) << 16);
							if (value == GameCanvas.colorSwaps[pos]) {
								value = GameCanvas.colorSwaps[pos - 1];
								palette[offset] = (byte) value;
								palette[offset - 1] = (byte) (value >> 8);
								palette[offset - 2] = (byte) (value >> 16);
							}
						}
					}
				}
				GameCanvas.embedChunk(record, palette);
			}
			sprites[i] = Image.createImage(record, 0, record.length);
			record = null;
			i++;
		}
	}

	protected static final void loadAnimations(DataInputStream dis) throws IOException {
		// Reads the section length and ignores it, then reads an unsigned-byte count of
		// animations, each given as an unsigned-byte count of 4-byte entries. The opcode length
		// table follows, then the scripts.
		dis.readInt();
		int size = dis.read();
		Mover.animFrames = new byte[size][];
		for (int i = 0; i < size; i++) {
			Mover.animFrames[i] = new byte[dis.read() << 2];
			dis.readFully(Mover.animFrames[i]);
		}
		opLengths = new byte[dis.readInt()];
		dis.readFully(opLengths);
		loadScripts(dis);
	}

	/**
	 * Reads a script section of length bytes and appends its FrameSets after the existing ones.
	 * Opcode 0 starts a new FrameSet with its id byte and a placeholder frame {0}, so real frames
	 * start at index 1. Any other opcode becomes a frame holding the opcode and then opLengths[op]
	 * argument bytes. A nonzero opcode before the first 0 is added to the last existing FrameSet,
	 * so with an empty scripts array the stream must begin with 0.
	 */
	protected static final void loadScripts(DataInputStream dis) throws IOException {
		int length = dis.readInt();
		int si = scripts.length - 1;
		int idx = 0;
		while (idx < length) {
			byte op = dis.readByte();
			if (op == 0) {
				si++;
				byte id = dis.readByte();
				idx++;
				addScript(new FrameSet(id));
				scripts[si].addFrame(new byte[] { 0 });
			} else {
				int len = (opLengths[op] & 255);
				byte[] scr = new byte[len + 1];
				scr[0] = op;
				int i = 1;
				while (i < (len + 1)) {
					scr[i] = dis.readByte();
					i++;
					idx++;
				}
				scripts[si].addFrame(scr);
			}
			// idx counts every byte consumed, including the opcode and the id or argument bytes
			// counted above, so the loop stops exactly at the section length.
			idx++;
		}
	}

	/**
	 * Loads the level numbered skip from a resource holding consecutive levels. Tile tables must
	 * already be loaded. Scripts read here are appended to the existing scripts array rather than
	 * replacing it.
	 */
	protected static final void loadLevel(String path, int skip) throws IOException {
		grid = null;
		units = null;
		Mover.waypoints = null;
		DataInputStream dis = new DataInputStream(canvas.getClass().getResourceAsStream(path));
		dis.readInt();
		int i = skip;
		// Each skipped level has the layout read below: grid, unit and waypoint sections each
		// prefixed by their byte length, one lone int, then a script section prefixed by its
		// length.
		while (i > 0) {
			dis.skip(dis.readInt());
			dis.skip(dis.readInt());
			dis.skip(dis.readInt());
			dis.readInt();
			dis.skip(dis.readInt());
			i--;
		}
		dis.readInt();
		mapWidth = dis.read();
		mapHeight = dis.read();
		rowStep = ((-mapWidth) + 1);
		rowSkip = ((mapWidth * 8) + mapWidth) - 8;
		grid = new byte[mapWidth * mapHeight];
		dis.readFully(grid);
		// For each real tile, height is the base plus all layer heights, and j = ((height - 1) /
		// 6) + 2. For example, base 0 with two layers of 6 gives 12, and 11 / 6 + 2 = 3.
		maxHeight = -999;
		i = grid.length;
		while (--i >= 0) {
			int tile = grid[i] & 0xFF;
			if (tile < 254) {
				int height = baseHeights[tile];
				int j = tileLists[tile].length;
				while (--j >= 0) {
					height += tileTable[(tileLists[tile][j] & 0xFF) * 6 + 3] & 0xFF;
				}
				j = ((height - 1) / 6) + 2;
				if (j > maxHeight) {
					maxHeight = j;
				}
			}
		}
		// Four bytes per unit: type, x, y, starting height.
		units = new Mover[dis.readInt() / 4];
		i = 0;
		while (i < units.length) {
			int typeIndex = dis.read();
			int tileX = dis.read();
			int tileY = dis.read();
			byte height = dis.readByte();
			units[i] = new Mover();
			units[i].init(tileX, tileY, height, i, typeIndex);
			i++;
		}
		// Emptying the pool here drops every slot from the previous map, since findCell and
		// placeUnit look only below cellCount.
		cellCount = 0;
		i = units.length;
		while (--i >= 0) {
			current = units[i];
			// The slot index fits in a byte because the pool has 128 slots, and -1 stays -1, so an
			// already placed unit keeps its pathTiles unset.
			byte tp = (byte) placeUnit(i, current.tileX + (current.tileY * mapWidth));
			if (tp >= 0) {
				current.pathTiles = new byte[] { tp };
			}
		}
		dis.readInt();
		int size = dis.read();
		// Waypoint list i holds len (x, y) byte pairs, so it takes len << 1 bytes.
		Mover.waypoints = new byte[size][];
		for (i = 0; i < size; i++) {
			int len = dis.read();
			Mover.waypoints[i] = new byte[len << 1];
			dis.readFully(Mover.waypoints[i]);
		}
		dis.readInt();
		loadScripts(dis);
		dis.close();
		dis = null;
	}

	protected static final void updateUnits() {
		int i = units.length;
		while (--i >= 0) {
			units[i].update();
		}
	}

	/**
	 * Draws up to 66 by 88 squares from the map's top-left corner at 2 pixels each, centred on a
	 * 132x176 black screen. A 40x30 map starts at (26, 58). Each square shows the first layer
	 * whose sprite has a non-negative shade in stageData[37 + sprite]. Anchor 20 is Graphics.TOP |
	 * Graphics.LEFT.
	 */
	protected static final void drawMinimap(Graphics g) {
		g.setColor(0xFF000000);
		g.fillRect(0, 0, 132, 176);
		int px = 0;
		int py = 0;
		int cx = Math.min(66, mapWidth);
		int cy = Math.min(88, mapHeight);
		int ox = (132 - cx * 2) >> 1;
		int oy = (176 - cy * 2) >> 1;
		int dx = ox;
		int dy = oy;
		int tp = py * mapWidth + px;
		int j = cy;
		while (--j >= 0) {
			int i = cx;
			while (--i >= 0) {
				byte type = grid[tp];
				// A busy square takes its tile from the slot and then draws its units: only types
				// 0, 5 and 6 unless forcedFlag is set, only units whose first frame byte is not
				// 255, and only from the cell at the unit's own tileX and tileY, so a unit listed
				// in other cells is drawn once. Pixel offsets within a 12-pixel tile are scaled to
				// the 2-pixel square.
				if (type == CELL_BUSY) {
					int vi = findCell(tp);
					if (vi >= 0) {
						TileSlot vis = cells[vi];
						byte kind = vis.kind;
						if (kind != TILE_FLOATING) {
							int group = kind & 255;
							int k = tileLists[group].length;
							int clr = 0;
							while (clr < k) {
								byte sprite = tileTable[(tileLists[group][clr] & 0xFF) * 6 + 0];
								byte shade = sprite >= 0 ? GameCanvas.stageData[37 + sprite] : -1;
								if (shade >= 0) {
									g.drawImage(shades[shade], dx, dy, 20);
									break;
								}
								clr++;
							}
						}
						int z = 0;
						while (z < vis.occupants.size) {
							int unitId = vis.occupants.items[z];
							current = units[unitId];
							int unitType = current.typeIndex;
							if (GameCanvas.forcedFlag || unitType == 0 || unitType == 6 || unitType == 5) {
								int mx = current.offsetX;
								int my = current.offsetY;
								if (((current.frameOffset[0] & 255) != 255)
										&& ((tp - (current.tileY * mapWidth)) - current.tileX == 0)) {
									byte shade = GameCanvas.stageData[unitType];
									if (shade >= 0) {
										g.drawImage(shades[shade], dx + (mx * 2) / 12, dy + (my * 2) / 12, 20);
									}
								}
							}
							z++;
						}
					}
				} else if (type != TILE_FLOATING) {
					int group = type & 255;
					int k = tileLists[group].length;
					int clr = 0;
					while (clr < k) {
						byte sprite = tileTable[(tileLists[group][clr] & 0xFF) * 6 + 0];
						if (sprite >= 0) {
							byte shade = GameCanvas.stageData[37 + sprite];
							if (shade >= 0) {
								g.drawImage(shades[shade], dx, dy, 20);
								break;
							}
						}
						clr++;
					}
				}
				tp++;
				dx += 2;
			}
			// Skips the map columns beyond the drawn 66 so tp starts the next row at column 0.
			tp += mapWidth - cx;
			dy += 2;
			dx = ox;
		}
	}

	/**
	 * Paints the isometric view into the area from y 14 to 164. A world offset (x, y) within a
	 * tile maps to the screen as (x - y, (x + y) / 2), one tile step along a row moves 24 pixels
	 * right, and each row moves 6 pixels down. Rows alternate between 8 and 9 squares along the x
	 * + 1, y - 1 diagonal, and 28 + maxHeight rows are drawn.
	 */
	protected static final void drawScene(Graphics g) {
		g.setColor(0xFF000000);
		g.fillRect(-15, 14, 147, 151);
		int curX, curY, curZ, curOffX, curOffY;
		if (focusUnit >= 0) {
			current = units[focusUnit];
			curX = current.tileX;
			curY = current.tileY;
			curZ = current.pixelPos + Mover.typeTable[(current.typeIndex * 6) + 0];
			curOffX = current.offsetX;
			curOffY = current.offsetY;
		} else {
			curX = camX / 12;
			curY = camY / 12;
			curZ = camZ;
			curOffX = camX % 12;
			curOffY = camY % 12;
		}
		int xI = (-curOffX + curOffY);
		int yI = ((-curOffX - curOffY) >> 1);
		// span is the camera height in whole tiles, rounded up, plus one. The walk starts that
		// many extra tiles up and to the left so that stacks rising from below the view are still
		// reached.
		int span = ((curZ + 12 - 1) / 12) + 1;
		int tileX = curX - 10 - span;
		int tileY = curY - 3 - span;
		int cid = tileY * mapWidth + tileX;
		int len = 8;
		int dx = (-30) + xI;
		int dy = 11 + yI - ((12 - (curZ % 12)) % 12) - 18;
		int j = 28 + maxHeight;
		while (--j >= 0) {
			int[] defer = new int[len];
			int linkIdx = 0;
			int bx = tileX;
			int by = tileY;
			int px = dx;
			int rx = len;
			while (--rx >= 0) {
				// Squares outside the map are skipped, but cid, dx and the tile coordinates still
				// advance so later squares in the row stay aligned.
				if ((tileY >= 0) && (tileY < mapHeight) && (tileX >= 0) && (tileX < mapWidth)) {
					byte tp = grid[cid];
					if (tp == CELL_BUSY) {
						// cells with units are drawn after the row; pack position and tile coordinates
						defer[linkIdx] = cid + ((tileX + 128) << 16) + ((tileY + 128) << 24);
						linkIdx++;
					} else if ((tp != TILE_FLOATING) && (dx > (-39)) && (dx < 132)) {
						int type = tp & 255;
						int count = tileLists[type].length;
						// h falls by each layer's height before that layer is drawn, so each
						// sprite sits at the top of its slice of the stack.
						int h = -baseHeights[type];
						for (int i = 0; i < count; i++) {
							int entry = (tileLists[type][i] & 0xFF) * 6;
							int ty0 = tileTable[entry + 3] & 255;
							byte sprite = tileTable[entry + 0];
							h -= ty0;
							if (sprite >= 0) {
								int ty = dy + h + tileTable[entry + 2];
								if ((ty < 165) && (ty > 14 - ty0 - 12)) {
									g.drawImage(sprites[sprite], dx + tileTable[entry + 1], ty, 20);
								}
							}
						}
					}
				}
				cid += rowStep;
				dx += 24;
				tileX++;
				tileY--;
			}
			for (int idx = 0; idx < linkIdx; idx++) {
				int packed = defer[idx];
				int cx = ((packed >> 16) & 255) - 128;
				int cy = ((packed >> 24) & 255) - 128;
				int cellPos = packed & 0xffff;
				// Rebuilds the cell's screen x from the row's starting x and its distance along
				// the row, since dx has already moved past the end of the row.
				int ci = px + (cx - bx) * 24;
				if ((ci > (-39)) && (ci < 132)) {
					int vi = findCell(cellPos);
					if (vi >= 0) {
						TileSlot vc = cells[vi];
						int type = vc.kind & 255;
						int slotSlot = 0;
						int drawPtr = 0;
						int count = tileLists[type].length;
						int zOff = baseHeights[type];
						// Occupants come in placeUnit order, lower tops first. Before each unit,
						// every remaining layer whose top is below that unit's top is drawn, so a
						// layer rising above a unit is painted over it. Layers still left after
						// the last unit are drawn by the loop below.
						for (int vi2 = 0; vi2 < vc.occupants.size; vi2++) {
							int uz = vc.occupants.items[vi2];
							current = units[uz];
							int puz = current.pixelPos;
							int t = current.offsetX;
							int u = current.offsetY;
							int frame0 = current.frameOffset[0] & 255;
							byte unitHeight = Mover.typeTable[(current.typeIndex * 6) + 0];
							// draw the tile layers below this unit
							for (int i4 = drawPtr; i4 < count; i4++) {
								int entry = (tileLists[type][i4] & 255) * 6;
								int ty0 = tileTable[entry + 3] & 255;
								byte sprite = tileTable[entry + 0];
								if (zOff + ty0 >= puz + unitHeight) {
									break;
								}
								drawPtr++;
								zOff += ty0;
								if (sprite >= 0) {
									int ty = dy - zOff + tileTable[entry + 2];
									if ((ty < 165) && (ty >= 14 - ty0 - 12)) {
										g.drawImage(sprites[sprite], ci + tileTable[entry + 1], ty, 20);
									}
								}
							}
							if (frame0 != 255) {
								// dist is (cx + cy) - (tileX + tileY), which is 0 only on the cell
								// at the unit's own square. A unit offset along y or x is drawn
								// only from a neighbouring cell, shifted by one tile (12 pixels
								// sideways and 6 up) to compensate, so it is painted after the
								// squares it spans. A unit with no offset is drawn only from its
								// own cell.
								int dist = cx - current.tileY + cy - current.tileX;
								int px0 = 0;
								int py0 = 0;
								boolean visible = false;
								if (u != 0) {
									if (dist != 0) {
										py0 = 1;
										visible = true;
									}
								} else if (t != 0) {
									if (dist != 0) {
										px0 = 1;
										visible = true;
									}
								} else if (dist == 0) {
									visible = true;
								}
								if (visible) {
									int ux = t - u - (px0 - py0) * 12;
									int uy = ((t + u) >> 1) - (px0 + py0) * 6 - puz;
									int stack = 0;
									int n = current.frameOffset.length;
									// Pictures are drawn from the last frameOffset entry to the
									// first. Each one raises uy by its own height, and the stack
									// steps of the pictures already drawn are added to its y.
									while (--n >= 0) {
										int pic = current.frameOffset[n] & 255;
										int pe = pic * 3;
										byte picHeight = spriteData[pe + 1];
										uy -= picHeight;
										int py = dy + uy;
										if ((py < 165) && (py >= 14 - picHeight - 12)) {
											g.drawImage(pictures[pic], ci + ux + spriteData[pe], py + stack, 20);
										}
										stack += spriteData[pe + 2];
									}
								}
							}
						}
						while (drawPtr < count) {
							int entry = (tileLists[type][drawPtr] & 255) * 6;
							int ty0 = tileTable[entry + 3] & 255;
							byte sprite = tileTable[entry + 0];
							zOff += ty0;
							if (sprite >= 0) {
								int ty = dy - zOff + tileTable[entry + 2];
								if ((ty < 165) && (ty >= 14 - ty0 - 12)) {
									g.drawImage(sprites[sprite], ci + tileTable[entry + 1], ty, 20);
								}
							}
							drawPtr++;
						}
					}
				}
			}
			// Row advance: with len 8 the next row starts at (x, y + 1), 12 pixels left; with len
			// 9 it starts at (x + 1, y), 12 pixels right. len alternates 8 and 9, and cid gets
			// rowSkip.
			int nextDx = px + len * 24;
			tileX = bx + len - 8;
			tileY = by - len + 8 + 1;
			len = 17 - len;
			cid += rowSkip;
			dx = nextDx - 204;
			dy += 6;
		}
	}

	/**
	 * Runs frames of fs for unit param until a frame leaves frameIndex where it was (hook holds
	 * the index that just ran), the index goes negative, or it passes the last frame. Waiting
	 * opcodes such as 1, 19, 33 and 43 do not advance until done, so each call resumes them, and
	 * an unknown opcode stalls on itself the same way. Index 0 means not started: state is reset
	 * and execution begins at frame 1.
	 */
	protected static final void runScript(int param, FrameSet fs) {
		actor = param;
		int count = fs.frames.length;
		if (fs.frameIndex == 0) {
			fs.skipDepth = 0;
			fs.loaded = -1;
			fs.skipState = 0;
			fs.frameIndex++;
		}
		int hook = 0;
		while ((fs.frameIndex >= 0) && (fs.frameIndex != hook) && (fs.frameIndex < count)) {
			hook = fs.frameIndex;
			byte[] frame = fs.frames[hook];
			int cmd = frame[0] & 255;
			// While skipState is nonzero, frames are skipped except the block markers 9, 10 and
			// 24, which track nesting depth in skipDepth. A failed condition sets skipState to 1.
			// The value 4 holds the script on its current frame without advancing.
			if ((fs.skipState != 0) && (cmd != 10) && (cmd != 24) && (cmd != 9)) {
				if (fs.skipState != 4) {
					fs.frameIndex++;
				}
				continue;
			}
			switch (cmd) {
			// Moves unit param through waypoint list a, starting at entry base and wrapping, so
			// with 3 entries and base 2 the order is 2, 0, 1. fs.loaded counts waypoints reached.
			// The x distance is walked before y, and a failed tryMove leaves stepsLeft at 0 so the
			// same waypoint is retried next call. If stepsLeft was not negative on entry it is set
			// to 1, and no waypoint is chosen until it reaches 0.
			case 1: {
				// movement
				int a = frame[1] & 255;
				int base = frame[2] & 255;
				if (fs.loaded == -1) {
					if (units[param].stepsLeft < 0) {
						units[param].stepsLeft = 0;
					} else {
						units[param].stepsLeft = 1;
					}
					fs.loaded = 0;
				}
				if (units[param].stepsLeft == 0) {
					int idx = (base + fs.loaded) % (Mover.waypoints[a].length >> 1);
					byte tx = Mover.waypoints[a][idx << 1];
					byte ty = Mover.waypoints[a][(idx << 1) + 1];
					if ((tx - units[param].tileX) < 0) {
						units[param].direction = 3;
						units[param].stepsLeft = (units[param].tileX - tx);
						if (!units[param].tryMove(4)) {
							units[param].stepsLeft = 0;
						}
					} else if ((tx - units[param].tileX) > 0) {
						units[param].direction = 1;
						units[param].stepsLeft = (tx - units[param].tileX);
						if (!units[param].tryMove(4)) {
							units[param].stepsLeft = 0;
						}
					} else if ((ty - units[param].tileY) < 0) {
						units[param].direction = 2;
						units[param].stepsLeft = (units[param].tileY - ty);
						if (!units[param].tryMove(4)) {
							units[param].stepsLeft = 0;
						}
					} else if ((ty - units[param].tileY) > 0) {
						units[param].direction = 0;
						units[param].stepsLeft = (ty - units[param].tileY);
						if (!units[param].tryMove(4)) {
							units[param].stepsLeft = 0;
						}
					} else {
						fs.loaded++;
					}
					if (fs.loaded >= (Mover.waypoints[a].length >> 1)) {
						fs.frameIndex++;
						fs.loaded = -1;
						units[param].stepsLeft = -1;
						continue;
					}
					units[param].updateFrameOffsets();
				}
				continue;
			}
			case 2: {
				// Queues script par for unit un. If any unit already has a pending script with id
				// par, un gets nothing when it is that unit; otherwise un gets a new FrameSet that
				// shares the frames array but has its own frameIndex. par is compared with ids yet
				// also used as an index into scripts.
				int un = resolve(frame[1]);
				int par = resolve(frame[2]);
				boolean shared = false;
				int ui = units.length;
				while (--ui >= 0) {
					int pos = units[ui].pending.size;
					while (--pos >= 0) {
						if (scripts[units[ui].pending.items[pos]].id == par) {
							if (ui == un) {
								un = -1;
							}
							shared = true;
							break;
						}
					}
				}
				if (un >= 0) {
					if (shared) {
						FrameSet copy = new FrameSet(par);
						copy.frames = scripts[par].frames;
						addScript(copy);
						units[un].pending.insertAt(scripts.length - 1, units[un].pending.size);
					} else {
						units[un].pending.insertAt(par, units[un].pending.size);
						scripts[par].frameIndex = 0;
					}
				}
				fs.frameIndex++;
				continue;
			}
			case 3: {
				int un = resolve(frame[1]);
				units[un].clearPath();
				fs.frameIndex++;
				continue;
			}
			case 5: {
				int col = frame[1] & 255;
				int pos = (frame[2] & 255) * mapWidth + col;
				// On a busy square the slot's stored tile is changed instead of the grid, so the
				// new tile is what releaseCell restores.
				if (grid[pos] == CELL_BUSY) {
					cells[findCell(pos)].kind = frame[3];
				} else {
					grid[pos] = frame[3];
				}
				fs.frameIndex++;
				continue;
			}
			case 6: {
				int un = resolve(frame[1]);
				FrameSet.lookup[255] = (byte) units[param].findActorAt(1, un);
				fs.frameIndex++;
				continue;
			}
			case 8:
				fs.frameIndex++;
				continue;
			// A condition opcode followed by 9 … 24 … 10 forms an if/else. On failure, state 1
			// meets 9, which sets depth 1 and state 2; 24 then drops depth to 0 and resumes at the
			// else branch. On success, 24 sets depth 1 and state 3, and 10 drops depth to 0 and
			// resumes after the block. Nested markers while skipping only move skipDepth.
			case 9:
				if (fs.skipState != 0) {
					fs.skipDepth++;
					fs.skipState = 2;
				}
				fs.frameIndex++;
				continue;
			case 10:
				if ((fs.skipState == 2) || (fs.skipState == 3)) {
					fs.skipDepth--;
				}
				if (fs.skipDepth == 0) {
					fs.skipState = 0;
				} else {
					fs.skipState = 2;
				}
				fs.frameIndex++;
				continue;
			// Fails when findActorAt finds nothing, or when it finds a type 27 unit whose first
			// frame byte is 128 or more.
			case 11: {
				int un = resolve(frame[1]);
				int found = units[un].findActorAt(1, frame[2] & 255);
				if (found < 0) {
					fs.skipState = 1;
				} else if ((units[found].typeIndex == 27) && (units[found].frameOffset[0] < 0)) {
					fs.skipState = 1;
				}
				fs.frameIndex++;
				continue;
			}
			case 12:
				if (units[param].findActorAt(2, frame[1] & 255) < 0) {
					fs.skipState = 1;
				}
				fs.frameIndex++;
				continue;
			case 13:
				// highlight
				if (frame[2] == 1) {
					highlight = frame[1] & 255;
				} else {
					highlight = -1;
				}
				fs.frameIndex++;
				continue;
			case 14:
				// Direct assignment. Opcodes 15 and 16 add and subtract with byte wraparound, and
				// resolve lets their operand name lookup[255] or the actor.
				FrameSet.lookup[frame[1] & 255] = frame[2];
				fs.frameIndex++;
				continue;
			case 15: {
				int par = resolve(frame[2]);
				FrameSet.lookup[frame[1] & 255] += par;
				fs.frameIndex++;
				continue;
			}
			case 16: {
				int par = resolve(frame[2]);
				FrameSet.lookup[frame[1] & 255] -= par;
				fs.frameIndex++;
				continue;
			}
			// Every unit of type id gets animation slot frame[2] set to frame[3], with that slot's
			// timer restarted.
			case 17: {
				int id = frame[1] & 255;
				int ui = units.length;
				while (--ui >= 0) {
					if (units[ui].typeIndex == id) {
						units[ui].animIndex[frame[2]] = frame[3];
						units[ui].frameTimer[frame[2]] = 0;
						units[ui].updateFrameOffsets();
					}
				}
				fs.frameIndex++;
				continue;
			}
			case 19: {
				// Moves unit un in direction frame[2] for frame[3] steps and waits until stepsLeft
				// reaches 0, then leaves it at -1. A unit still in an earlier move (stepsLeft
				// above 0) keeps its own count.
				int un = resolve(frame[1]);
				if ((fs.loaded == -1) && (units[un].stepsLeft <= 0)) {
					fs.loaded = 0;
					units[un].stepsLeft = (frame[3] & 255);
				}
				if (units[un].stepsLeft > 0) {
					units[un].tryMove(frame[2]);
				}
				if (units[un].stepsLeft == 0) {
					fs.frameIndex++;
					fs.loaded = -1;
					units[un].stepsLeft = -1;
				}
				continue;
			}
			case 21:
				if (units[param].findActorAt(0, frame[1] & 255) < 0) {
					fs.skipState = 1;
				}
				fs.frameIndex++;
				continue;
			// Comparison opcodes 22, 25, 26 and 69 read an operand of 255 as lookup[255] and
			// compare signed bytes. Execution continues only when the variable equals a here, is
			// greater than a for 25, is less than a for 26, and differs from a for 69.
			case 22: {
				byte a = frame[2];
				if ((a & 255) == 255) {
					a = FrameSet.lookup[255];
				}
				if (FrameSet.lookup[frame[1] & 255] != a) {
					fs.skipState = 1;
				}
				fs.frameIndex++;
				continue;
			}
			case 23: {
				// animation override
				int un = resolve(frame[1]);
				// Timer index is frame[2] * 2 plus the unit's state, and the value stored is
				// frame[3] * 4.
				units[un].frameTimer[(frame[2] << 1) + units[un].state] = (byte) (frame[3] << 2);
				units[un].updateFrameOffsets();
				fs.frameIndex++;
				continue;
			}
			case 24:
				if (fs.skipState == 2) {
					fs.skipDepth--;
				}
				if ((fs.skipDepth == 0) && (fs.skipState == 2)) {
					fs.skipState = 0;
				} else {
					fs.skipDepth++;
					fs.skipState = 3;
				}
				fs.frameIndex++;
				continue;
			case 25: {
				byte a = frame[2];
				if ((a & 255) == 255) {
					a = FrameSet.lookup[255];
				}
				if (FrameSet.lookup[frame[1] & 255] <= a) {
					fs.skipState = 1;
				}
				fs.frameIndex++;
				continue;
			}
			case 26: {
				byte a = frame[2];
				if ((a & 255) == 255) {
					a = FrameSet.lookup[255];
				}
				if (FrameSet.lookup[frame[1] & 255] >= a) {
					fs.skipState = 1;
				}
				fs.frameIndex++;
				continue;
			}
			case 28: {
				int h;
				if ((h = units[param].findTile(1, frame[1] & 255)) >= 0) {
					FrameSet.lookup[255] = (byte) h;
				} else {
					fs.skipState = 1;
				}
				fs.frameIndex++;
				continue;
			}
			case 29: {
				int un = resolve(frame[1]);
				int par = resolve(frame[2]);
				units[un].flags = par;
				fs.frameIndex++;
				continue;
			}
			case 30: {
				int un = resolve(frame[1]);
				if (units[un].frameTimer[0] != (frame[2] & 255) << 2) {
					fs.skipState = 1;
				}
				fs.frameIndex++;
				continue;
			}
			case 31:
				// The frame is marked done before handleCommand runs, so any change the command
				// makes to fs.frameIndex is kept.
				fs.frameIndex++;
				GameCanvas.handleCommand(frame[1] & 255);
				continue;
			case 32:
				// Ending sets the index to -1, which is turned into 0 after the loop, so the next
				// call starts the script over.
				fs.frameIndex = -1;
				continue;
			case 33:
				// Waits a resolved number of calls: with 3, the counter goes 3 to 2, then 1, then
				// 0, and the frame advances on the third call. A value of 0 advances in the same
				// call.
				if (fs.loaded == -1) {
					fs.loaded = resolve(frame[1]);
				}
				if (fs.loaded > 0) {
					fs.loaded--;
				}
				if (fs.loaded == 0) {
					fs.frameIndex++;
					fs.loaded = -1;
				}
				continue;
			case 34: {
				int un = resolve(frame[1]);
				units[un].slide = frame[2];
				fs.frameIndex++;
				continue;
			}
			case 35: {
				int un = resolve(frame[1]);
				int h;
				if ((h = units[un].findTile(2, frame[2] & 255)) >= 0) {
					FrameSet.lookup[255] = (byte) h;
				} else {
					fs.skipState = 1;
				}
				fs.frameIndex++;
				continue;
			}
			case 36: {
				int un = resolve(frame[1]);
				if (units[un].direction != frame[2]) {
					fs.skipState = 1;
				}
				fs.frameIndex++;
				continue;
			}
			case 37: {
				int un = resolve(frame[1]);
				FrameSet.lookup[frame[2] & 255] = (byte) (units[un].tileX - units[param].tileX);
				fs.frameIndex++;
				continue;
			}
			case 38: {
				int un = resolve(frame[1]);
				FrameSet.lookup[frame[2] & 255] = (byte) (units[un].tileY - units[param].tileY);
				fs.frameIndex++;
				continue;
			}
			case 39: {
				int un = frame[1] & 255;
				if (un == 254) {
					FrameSet.lookup[frame[2] & 255] = (byte) param;
				} else {
					FrameSet.lookup[frame[2] & 255] = FrameSet.lookup[un];
				}
				fs.frameIndex++;
				continue;
			}
			case 40: {
				int un = resolve(frame[1]);
				int par = resolve(frame[2]);
				if (units[un].direction != par) {
					units[un].direction = par;
					units[un].updateFrameOffsets();
				}
				fs.frameIndex++;
				continue;
			}
			case 41: {
				int un = resolve(frame[1]);
				// 253 returns to the free camera, starting it at the focused unit's position so
				// the view does not jump.
				if (un == 253) {
					if (focusUnit >= 0) {
						camX = units[focusUnit].tileX * 12 + units[focusUnit].offsetX;
						camY = units[focusUnit].tileY * 12 + units[focusUnit].offsetY;
						camZ = units[focusUnit].pixelPos + Mover.typeTable[units[focusUnit].typeIndex * 6 + 0];
					}
					focusUnit = -1;
				} else {
					focusUnit = un;
				}
				fs.frameIndex++;
				continue;
			}
			case 43: {
				// move the free camera towards the target position
				int tile = (frame[1] & 255) * 12;
				int tile2 = (frame[2] & 255) * 12;
				int zz = frame[3] & 255;
				// Each call moves each axis by (12 * s) >> 4 pixels, so s of 16 moves one tile and
				// 8 moves half a tile, and an overshoot snaps to the target. x and y targets are
				// in tiles times 12, but the z target is used as given. The frame waits until all
				// three axes arrive.
				int s = frame[4] & 255;
				if (fs.loaded == -1) {
					fs.loaded = 0;
					if (focusUnit >= 0) {
						camX = units[focusUnit].tileX * 12 + units[focusUnit].offsetX;
						camY = units[focusUnit].tileY * 12 + units[focusUnit].offsetY;
						camZ = units[focusUnit].pixelPos + Mover.typeTable[units[focusUnit].typeIndex * 6 + 0];
					}
					focusUnit = -1;
				}
				boolean arrived = true;
				if (camX < tile) {
					camX += 12 * s >> 4;
					if (camX >= tile) {
						camX = tile;
					} else {
						arrived = false;
					}
				} else if (camX > tile) {
					camX -= 12 * s >> 4;
					if (camX <= tile) {
						camX = tile;
					} else {
						arrived = false;
					}
				}
				if (camY < tile2) {
					camY += 12 * s >> 4;
					if (camY >= tile2) {
						camY = tile2;
					} else {
						arrived = false;
					}
				} else if (camY > tile2) {
					camY -= 12 * s >> 4;
					if (camY <= tile2) {
						camY = tile2;
					} else {
						arrived = false;
					}
				}
				if (camZ < zz) {
					camZ += 12 * s >> 4;
					if (camZ >= zz) {
						camZ = zz;
					} else {
						arrived = false;
					}
				} else if (camZ > zz) {
					camZ -= 12 * s >> 4;
					if (camZ <= zz) {
						camZ = zz;
					} else {
						arrived = false;
					}
				}
				if (arrived) {
					fs.loaded = -1;
					fs.frameIndex++;
				}
				continue;
			}
			case 45: {
				int un = resolve(frame[1]);
				int tmp = resolve(frame[3]);
				units[un].animIndex[frame[2]] = (byte) tmp;
				units[un].frameTimer[frame[2]] = 0;
				fs.frameIndex++;
				continue;
			}
			case 46: {
				int un = resolve(frame[1]);
				int tmp = resolve(frame[3]);
				if (units[un].animIndex[frame[2]] != tmp) {
					fs.skipState = 1;
				}
				fs.frameIndex++;
				continue;
			}
			case 47: {
				int un = resolve(frame[1]);
				int tmp = resolve(frame[2]);
				int pos = units[un].pending.size;
				while (--pos >= 0) {
					if (scripts[units[un].pending.items[pos]].id == tmp) {
						// size is decremented first, so size - pos is the count of entries after
						// the match. With size 5 and a match at 1, size becomes 4 and three
						// entries shift down. Only the match nearest the end is removed.
						if (--units[un].pending.size - pos > 0) {
							System.arraycopy(units[un].pending.items, pos + 1, units[un].pending.items, pos,
									units[un].pending.size - pos);
						}
						break;
					}
				}
				fs.frameIndex++;
				continue;
			}
			case 48: {
				int un = resolve(frame[1]);
				units[un].pending = new IntList(0);
				fs.frameIndex++;
				continue;
			}
			case 49: {
				int un = resolve(frame[1]);
				// Caps the remaining steps at 1 without stopping the current one.
				if (units[un].stepsLeft > 1) {
					units[un].stepsLeft = 1;
				}
				fs.frameIndex++;
				continue;
			}
			case 50: {
				int un = resolve(frame[1]);
				byte a = (byte) placeUnit(un, units[un].tileX + units[un].tileY * mapWidth);
				if (a >= 0) {
					units[un].pathTiles = new byte[] { a };
				}
				fs.frameIndex++;
				continue;
			}
			case 51: {
				int un = resolve(frame[1]);
				int par = resolve(frame[2]);
				// Pending position par is checked against the list size. State 4 freezes that
				// script on its current frame, and opcode 52 sets 0 to release it.
				if (par < units[un].pending.size) {
					scripts[units[un].pending.items[par]].skipState = 4;
				}
				fs.frameIndex++;
				continue;
			}
			case 52: {
				int un = resolve(frame[1]);
				int par = resolve(frame[2]);
				if (par < units[un].pending.size) {
					scripts[units[un].pending.items[par]].skipState = 0;
				}
				fs.frameIndex++;
				continue;
			}
			case 58: {
				int un = resolve(frame[1]);
				units[un].stepsLeft = (frame[3] & 255);
				units[un].tryMove(frame[2]);
				fs.frameIndex++;
				continue;
			}
			case 60: {
				int un = resolve(frame[1]);
				FrameSet.lookup[frame[2] & 255] = (byte) units[un].tileY;
				fs.frameIndex++;
				continue;
			}
			case 62: {
				int un = resolve(frame[1]);
				FrameSet.lookup[frame[2] & 255] = (byte) units[un].flags;
				fs.frameIndex++;
				continue;
			}
			case 64: {
				int un = resolve(frame[1]);
				FrameSet.lookup[frame[2] & 255] = (byte) units[un].typeIndex;
				fs.frameIndex++;
				continue;
			}
			case 65:
				fs.skipDepth = 0;
				fs.loaded = -1;
				fs.skipState = 0;
				fs.frameIndex = 1;
				hook = 0;
				continue;
			case 66:
				// Gives a value from 0 to frame[2] - 1, for example 0 to 5 for 6, and frame[2]
				// must be nonzero.
				FrameSet.lookup[frame[1] & 255] = (byte) Math.abs(random.nextInt() % (frame[2] & 255));
				fs.frameIndex++;
				continue;
			case 67: {
				// range and line-of-sight check between two units
				int a = resolve(frame[1]);
				int u = resolve(frame[2]);
				byte range = FrameSet.lookup[frame[3] & 255];
				current = units[a];
				int x = current.tileX;
				int y = current.tileY;
				int p = current.pixelPos + Mover.typeTable[(current.typeIndex * 6) + 0];
				current = units[u];
				int tx = current.tileX;
				int ty = current.tileY;
				int ddx = tx - x;
				int ddy = ty - y;
				// Fails when the squared tile distance exceeds the squared range, with range taken
				// from a lookup variable.
				if ((ddx * ddx) + (ddy * ddy) > (range * range)) {
					fs.skipState = 1;
					fs.frameIndex++;
					continue;
				}
				// q and p are the top heights of the target and the viewer. The walk follows a
				// Bresenham line from the viewer's tile towards the target's tile, checking only
				// the squares between them. lineZ is the sight line's height there: with p 10, q
				// 40 and three steps, the two middle squares get 20 and 30. Any unit without flag
				// 8 whose top is above lineZ, or ground higher than lineZ, fails the check.
				int q = current.pixelPos + Mover.typeTable[(current.typeIndex * 6) + 0];
				int ht = q - p;
				int k;
				int sx;
				if (ddx >= 0) {
					k = ddx;
					sx = 1;
				} else {
					k = -ddx;
					sx = -1;
				}
				int j;
				int sy;
				if (ddy >= 0) {
					j = ddy;
					sy = mapWidth;
				} else {
					j = -ddy;
					sy = -mapWidth;
				}
				int row = y * mapWidth;
				int cont = 0;
				trace: {
					if (k >= j) {
						int inc = j << 1;
						int dec = k << 1;
						int steps = k;
						int lineZ;
						int groundZ;
						do {
							// Reaching the last step breaks out of the block without setting
							// skipState, which is the only way this branch passes; leaving the
							// do-while because ground rose above the line falls through to the
							// failure.
							if (--steps <= 0) {
								break trace;
							}
							x += sx;
							cont += inc;
							if (cont >= k) {
								cont -= dec;
								row += sy;
							}
							lineZ = q - steps * ht / k;
							int tile = grid[x + row];
							if (tile == CELL_BUSY) {
								int ci = findCell(x + row);
								int occ = cells[ci].occupants.size;
								for (int o = 0; o < occ; o++) {
									current = units[cells[ci].occupants.items[o]];
									if (((current.flags & 8) == 0)
											&& (current.pixelPos + Mover.typeTable[(current.typeIndex * 6) + 0] > lineZ)) {
										fs.skipState = 1;
										break trace;
									}
								}
								tile = cells[ci].kind & 255;
							}
							int n = tileLists[tile].length;
							groundZ = baseHeights[tile];
							while (--n >= 0) {
								groundZ += tileTable[(tileLists[tile][n] & 255) * 6 + 3] & 255;
							}
						} while (groundZ <= lineZ);
						fs.skipState = 1;
					} else {
						int inc = k << 1;
						int dec = j << 1;
						int steps = j;
						scan: while (--steps > 0) {
							row += sy;
							cont += inc;
							if (cont >= j) {
								cont -= dec;
								x += sx;
							}
							int lineZ = q - steps * ht / j;
							int tile = grid[x + row];
							if (tile == CELL_BUSY) {
								int ci = findCell(x + row);
								int occ = cells[ci].occupants.size;
								for (int o = 0; o < occ; o++) {
									current = units[cells[ci].occupants.items[o]];
									if (((current.flags & 8) == 0)
											&& (current.pixelPos + Mover.typeTable[(current.typeIndex * 6) + 0] > lineZ)) {
										fs.skipState = 1;
										break scan;
									}
								}
								tile = cells[ci].kind & 255;
							}
							int n = tileLists[tile].length;
							int groundZ = baseHeights[tile];
							while (--n >= 0) {
								groundZ += tileTable[(tileLists[tile][n] & 255) * 6 + 3] & 255;
							}
							if (groundZ > lineZ) {
								fs.skipState = 1;
								break;
							}
						}
					}
				}
				fs.frameIndex++;
				continue;
			}
			case 68:
				camX = (frame[1] & 255) * 12;
				camY = (frame[2] & 255) * 12;
				camZ = frame[3] & 255;
				focusUnit = -1;
				fs.frameIndex++;
				continue;
			case 69: {
				byte a = frame[2];
				if ((a & 255) == 255) {
					a = FrameSet.lookup[255];
				}
				if (FrameSet.lookup[frame[1] & 255] == a) {
					fs.skipState = 1;
				}
				fs.frameIndex++;
				continue;
			}
			case 70: {
				int un = resolve(frame[1]);
				// Stores the id of unit un's pending script at position frame[2], or -1 when there
				// is none.
				if (frame[2] < units[un].pending.size) {
					FrameSet.lookup[255] = (byte) scripts[units[un].pending.items[frame[2]]].id;
				} else {
					FrameSet.lookup[255] = -1;
				}
				fs.frameIndex++;
				continue;
			}
			case 71: {
				int un = resolve(frame[1]);
				int par = resolve(frame[2]);
				// Rebuilds the unit as type par, keeping its tile, height and id.
				units[un].init(units[un].tileX, units[un].tileY, units[un].pixelPos, units[un].actorId, par);
				fs.frameIndex++;
				continue;
			}
			case 72: {
				int un = resolve(frame[1]);
				FrameSet.lookup[255] = units[un].animIndex[frame[2]];
				fs.frameIndex++;
				continue;
			}
			case 73: {
				int un = resolve(frame[1]);
				units[un].mode = frame[2];
				fs.frameIndex++;
				continue;
			}
			case 76:
				if (units[param].findTile(3, frame[1] & 255) < 0) {
					fs.skipState = 1;
				}
				fs.frameIndex++;
				continue;
			case 77: {
				int un = resolve(frame[1]);
				int n = units[un].pathTiles.length;
				while (--n >= 0) {
					// Fails if any cell in the unit's pathTiles also holds another unit.
					if (cells[units[un].pathTiles[n]].occupants.size > 1) {
						fs.skipState = 1;
						break;
					}
				}
				fs.frameIndex++;
				continue;
			}
			default:
				continue;
			}
		}
		if (fs.frameIndex < 0) {
			fs.frameIndex = 0;
		}
	}

	/**
	 * Turns a script argument into a value: 255 gives lookup[255], 254 gives the unit running the
	 * script, and 0 to 253 are returned as they are.
	 */
	private static final int resolve(int index) {
		int value = index & 255;
		if (value == 255) {
			value = FrameSet.lookup[255];
		} else if (value == 254) {
			value = actor;
		}
		return value;
	}
}
