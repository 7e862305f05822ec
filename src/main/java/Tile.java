import javax.microedition.lcdui.Graphics;

/**
 * A map tile: one frame, or a sequence of frames each shown for sequenceDelay drawn frames. The
 * sequence steps once per frame, on the first draw of the tile in that frame.
 */
public class Tile {

	TileMap map;
	public int offsetX;
	public int offsetY;
	public byte frameCount;
	public byte sequenceLength;
	public TileFrame[] frames;
	public int[] sequenceFrame;
	public int[] sequenceDelay;
	public int[] sequenceFlag;
	private int step;
	private int ticks;

	public Tile(TileMap m) {
		map = m;
	}

	public TileFrame currentFrame() {
		// With a sequence, step indexes sequenceFrame, which names the frame to show.
		return sequenceLength == 0 ? frames[0] : frames[sequenceFrame[step]];
	}

	public void draw(Graphics g, int x, int y, boolean drawn) {
		currentFrame().drawAt(g, x + offsetX, y + offsetY);
		// With delays 3 and 5, the first frame shows for 3 frames, the second for 5, then it wraps
		// to the first.
		if (!drawn && sequenceLength > 0 && ++ticks >= sequenceDelay[step]) {
			ticks = 0;
			step = (step + 1) % sequenceLength;
		}
	}
}
