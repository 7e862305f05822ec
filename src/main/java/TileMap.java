import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	public int startColumn;
	public int endColumn;
	public int startRow;
	public int endRow;
	
	public int offsetX = -40;
	public int offsetY;
	
	public Tile[] tiles;
	public Image[] images;
	public byte rows;
	public byte columns;
	
	// base layer, drawn completely by paintFront
	public byte[][] platformLayer;
	public byte[][] backLayer;
	public byte[][] frontLayer; // drawn on top
	
	public Portal[] portals;
	public byte portalCount;
	public int scrollIndex  = 0;
	
	public boolean tileFlags[];

	public String imageNames[];
	
	public byte[][] roleLayer;
	
	public void paint(Graphics g) {

		// calculate where within the map to draw, based
		// on where we're at on the map (offset).
		startColumn = -offsetX / 16 - 4;
		if (startColumn < 0) {
			startColumn = 0;
		}
		startRow = -offsetY / 16 - 4;
		if (startRow < 0) {
			startRow = 0;
		}

		// Window is 16 columns by 18 rows, clamped to the map size, so the loops never index past
		// backLayer or platformLayer.
		endColumn = startColumn + 16;
		if (endColumn > columns) {
			endColumn = columns;
		}
		endRow = startRow + 18;
		if (endRow > rows) {
			endRow = rows;
		}

		// tileFlags is indexed by tile number minus one, and is cleared each frame so every
		// object gets a first draw with false, then true for repeats.
		for (int i = 0; i < tileFlags.length; i++) {
			tileFlags[i] = false;
		}

		try {
			// draw the normal tiles first
			for (int i = startRow; i < endRow; i++) {
				for (int j = startColumn; j < endColumn; j++) {
					// draw correct map_tile image in correct pos
					byte objectN = backLayer[i][j];
					// Tile value 0 means empty; any other value n draws tiles[n - 1].
					if (objectN != 0) {
						// Cells equal to platformLayer are already painted by paintFront and are
						// skipped here.
						if (platformLayer[i][j]==backLayer[i][j]) {
							continue;
						}
						tiles[objectN - 1].draw(g, j
										* 16 + offsetX,
								i
										* 16 + offsetY+MonkeyGameCanvas.shakeOffset,
								tileFlags[objectN - 1]);
						if (!tileFlags[objectN - 1]) {
							tileFlags[objectN - 1] = true;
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
	public void paintFront(Graphics g) {

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				// draw correct map_tile image in correct pos
				if (platformLayer[i][j] > 0) {

					int x = j * 16 + offsetX;
					int y = i * 16 + offsetY;
					tiles[platformLayer[i][j] - 1].draw(g, x,
							y+MonkeyGameCanvas.shakeOffset, tileFlags[platformLayer[i][j] - 1]);
					if (!tileFlags[platformLayer[i][j] - 1]) {
						tileFlags[platformLayer[i][j] - 1] = true;
					}

				}
			}
		}

		try {
			// draw overlay images on top
			for (int i = startRow; i < endRow; i++) {
				for (int j = startColumn; j < endColumn; j++) {
					if (frontLayer[i][j] != 0) {
						// Overlay cells matching the base layer are skipped, so each object draws
						// once per cell.
						if (platformLayer[i][j]==frontLayer[i][j]) {
							continue;
						}
						int x = j * 16 + offsetX;
						int y = i * 16 + offsetY;
						tiles[frontLayer[i][j] - 1].draw(g, x,
								y+MonkeyGameCanvas.shakeOffset,
								tileFlags[frontLayer[i][j] - 1]);
						if (!tileFlags[frontLayer[i][j] - 1]) {
							tileFlags[frontLayer[i][j] - 1] = true;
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
