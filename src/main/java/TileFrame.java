import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteGroup {
	TileMap map;
	public byte frameIndex;

	public byte imageCount;

	public int[] xOffsets;
	public int[] yOffsets;
	public int x;
	public int y;
	public int width;
	public int height;
	public Image[] images;


	public SpriteGroup(TileMap m) {
		map = m;
	}

	public void drawAt(Graphics g, int x, int y) {
		for (int i = 0; i < imageCount; i++) {
			// Images wholly outside the 176 by 208 screen are skipped; the test is inclusive on
			// each edge.
			if ((x + xOffsets[i] + images[i].getWidth()) >= 0
					&& (x + xOffsets[i]) <= 176
					&& (y + yOffsets[i] + images[i].getHeight()) >= 0
					&& (y + yOffsets[i]) <= 208 ) {
				g.drawImage(images[i], x + xOffsets[i], y + yOffsets[i],
						0);
			}
		}
	}

	// returns the collision rectangle as x, y, width, height,
	// or null if it is empty
	public int[] getBounds() {
		// A zero width or height means no collision area, and callers get null.
		if (width == 0 || height == 0) {
			return null;
		}
		int[] r = new int[4];
		r[0] = x;
		r[1] = y;
		r[2] = width;
		r[3] = height;
		return r;
	}
}
