import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	public int startCol;
	public int endCol;
	public int startRow;
	public int endRow;
	
	public int offsetX = -40;
	public int offsetY;
	
	public ActionSet[] objects;
	public Image[] images;
	public byte rowCount;
	public byte colCount;
	
	// base layer, drawn completely by drawAllTiles
	public byte[][] prevTiles;
	public byte[][] tiles;
	public byte[][] overlay; // drawn on top
	
	public MapExit[] sprites;
	public int scrollIndex  = 0;
	
	public boolean drawnFlags[];

	public String imageNames[];
	
	public byte[][] flags;
	
	public void drawVisibleTiles(Graphics g) {

		// calculate where within the map to draw, based
		// on where we're at on the map (offset).
		startCol = -offsetX / 16 - 4;
		if (startCol < 0) {
			startCol = 0;
		}
		startRow = -offsetY / 16 - 4;
		if (startRow < 0) {
			startRow = 0;
		}

		// Window is 16 columns by 18 rows, clamped to the map size, so the loops never index past
		// tiles or prevTiles.
		endCol = startCol + 16;
		if (endCol > colCount) {
			endCol = colCount;
		}
		endRow = startRow + 18;
		if (endRow > rowCount) {
			endRow = rowCount;
		}

		// drawnFlags is indexed by object number minus one, and is cleared each frame so every
		// object gets a first draw with false, then true for repeats.
		for (int i = 0; i < drawnFlags.length; i++) {
			drawnFlags[i] = false;
		}

		try {
			// draw the normal tiles first
			for (int i = startRow; i < endRow; i++) {
				for (int j = startCol; j < endCol; j++) {
					// draw correct map_tile image in correct pos
					byte objectN = tiles[i][j];
					// Tile value 0 means empty; any other value n draws objects[n - 1].
					if (objectN != 0) {
						// Cells equal to prevTiles are already painted by drawAllTiles and are
						// skipped here.
						if (prevTiles[i][j]==tiles[i][j]) {
							continue;
						}
						objects[objectN - 1].draw(g, j
										* 16 + offsetX,
								i
										* 16 + offsetY+MonkeyGameCanvas.shakeOffset,
								drawnFlags[objectN - 1]);
						if (!drawnFlags[objectN - 1]) {
							drawnFlags[objectN - 1] = true;
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("error in drawMap0" + e);
		}

	}

	// draw the whole base layer, then the visible overlays
	public void drawAllTiles(Graphics g) {

		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < colCount; j++) {
				// draw correct map_tile image in correct pos
				if (prevTiles[i][j] > 0) {

					int x = j * 16 + offsetX;
					int y = i * 16 + offsetY;
					objects[prevTiles[i][j] - 1].draw(g, x,
							y+MonkeyGameCanvas.shakeOffset, drawnFlags[prevTiles[i][j] - 1]);
					if (!drawnFlags[prevTiles[i][j] - 1]) {
						drawnFlags[prevTiles[i][j] - 1] = true;
					}

				}
			}
		}

		try {
			// draw overlay images on top
			for (int i = startRow; i < endRow; i++) {
				for (int j = startCol; j < endCol; j++) {
					if (overlay[i][j] != 0) {
						// Overlay cells matching the base layer are skipped, so each object draws
						// once per cell.
						if (prevTiles[i][j]==overlay[i][j]) {
							continue;
						}
						int x = j * 16 + offsetX;
						int y = i * 16 + offsetY;
						objects[overlay[i][j] - 1].draw(g, x,
								y+MonkeyGameCanvas.shakeOffset,
								drawnFlags[overlay[i][j] - 1]);
						if (!drawnFlags[overlay[i][j] - 1]) {
							drawnFlags[overlay[i][j] - 1] = true;
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println("error in drawMap1" + e);
		}
	}

	public void loadImage(int imageIndex) {
		// Strips the last four characters of the name, the file extension, before loading.
		String name = imageNames[imageIndex].substring(0,
				imageNames[imageIndex].length() - 4);
		images[imageIndex] = MonkeyGameCanvas.loadImage(name);

	}
}
