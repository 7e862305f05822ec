/*
 * Holds one tile's images, their offsets and a collision box. drawAt draws each image only when it
 * overlaps the area from 0 to 176 across and 0 to 208 down, and getBounds returns the box as a new
 * array, or null when empty.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileFrame {
	TileMap map;
	public byte frameIndex;

	public byte imageCount;

	public int[] imageX;
	public int[] imageY;
	public int boxX;
	public int boxY;
	public int boxWidth;
	public int boxHeight;
	public byte collision;
	public Image[] images;


	public TileFrame(TileMap m) {
		map = m;
	}

	public void drawAt(Graphics g, int x, int y) {
		for (int i = 0; i < imageCount; i++) {
			// Both edges count as inside, so an image touching 0 or the far edge is still drawn.
			if ((x + imageX[i] + images[i].getWidth()) >= 0
					&& (x + imageX[i]) <= 176
					&& (y + imageY[i] + images[i].getHeight()) >= 0
					&& (y + imageY[i]) <= 208 ) {
				g.drawImage(images[i], x + imageX[i], y + imageY[i],
						0);
			}
		}
	}

	// returns the collision rectangle as x, y, width, height,
	// or null if it is empty
	public int[] getBounds() {
		if (boxWidth == 0 || boxHeight == 0) {
			return null;
		}
		int[] r = new int[4];
		r[0] = boxX;
		r[1] = boxY;
		r[2] = boxWidth;
		r[3] = boxHeight;
		return r;
	}
}
