import javax.microedition.lcdui.Graphics;

/**
 * One animation of a Role. Each draw shows the current frame and steps to the next: mode 0 loops,
 * any other mode plays once and holds the last frame. nextFrame() is false once the last frame
 * has been shown, until the next loop or restart.
 */
public class Action {

	public byte frameCount;
	public Frame[] frames;
	private int current;
	private boolean playing = true;

	public void draw(Graphics g, int x, int y, int mode, int layer, int facing) {
		frames[current].drawFrame(g, x, y, facing);
		// A one-frame action ends on its first draw. In a play-once mode the last frame is drawn
		// again on every call until restart().
		if (current + 1 < frameCount) {
			current++;
			if (mode == 0) {
				playing = true;
			}
		} else {
			playing = false;
			if (mode == 0) {
				current = 0;
			}
		}
	}

	public boolean nextFrame() {
		return playing;
	}

	public void restart() {
		current = 0;
		playing = true;
	}

	/**
	 * draw() has already advanced current, so these rectangles belong to the frame that the next
	 * draw will show.
	 */
	public int[] getBodyRect() {
		return frames[current].getRect();
	}

	public int[] getHitRect() {
		return frames[current].getHitRect();
	}
}
