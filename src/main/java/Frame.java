/*
 * Draws one animation frame built from several image parts, each clipped out of a shared sheet
 * image in MonkeyGameCanvas.monsterImages that is loaded on first use, either as stored or
 * mirrored around the given x. getRect and getHitRect return two stored rectangles as new
 * four-element arrays, or null when empty.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class Frame {

	public int originX;
	public int originY;
	public int[] partX;
	public int[] partY;
	public int rectX;
	public int rectY;
	public int rectW;
	public int rectH;
	public int hitX;
	public int hitH;
	public int hitW;
	public int hitY;

	public int[] offsetXs;
	public int[] offsetYs;
	
	public byte partCount;
	public int[] widths;
	public byte[] imageIds;
	DirectGraphics directGraphics;
	public int[] heights;

	/**
	 * Each part is placed at x + originX + partX[i] and clipped to widths[i] by heights[i].
	 * Drawing the sheet at that corner minus offsetXs/offsetYs lets only the wanted region show
	 * through. The clip is left at the last part's rectangle, and any exception skips the
	 * remaining parts and is printed.
	 */
	public void drawFrame(Graphics g, int x, int y, int swap) {
		String name;
		try {
			// unflipped
			if (swap==0) {
				for (int i = 0; i < partCount; i++) {
					int rectX = x + originX + partX[i];
					int rectY = y + originY + partY[i];
					// A missing sheet is loaded by its listed name minus the last four characters
					// and cached for later frames.
					if (MonkeyGameCanvas.monsterImages[imageIds[i]] == null) {
						name = MonkeyGameCanvas.imageNames[imageIds[i]]
								.substring(0,
										MonkeyGameCanvas.imageNames[imageIds[i]]
												.length() - 4);
						MonkeyGameCanvas.monsterImages[imageIds[i]] = MonkeyGameCanvas.loadImage(name);
					}
					g.setClip(rectX, rectY, widths[i], heights[i]);
					g.drawImage(MonkeyGameCanvas.monsterImages[imageIds[i]], rectX
							- offsetXs[i], rectY - offsetYs[i], 0);
				}

			} else {
				directGraphics = DirectUtils.getDirectGraphics(g);
				for (int i = 0; i < partCount; i++) {
					// part position mirrored around x, as the role's boxes are
					int flipX = -(originX + partX[i] + widths[i]);					
					int rectX = x + flipX;
					int rectY = y + originY + partY[i];
					if (MonkeyGameCanvas.monsterImages[imageIds[i]] == null) {
						name = MonkeyGameCanvas.imageNames[imageIds[i]]
								.substring(0,
										MonkeyGameCanvas.imageNames[imageIds[i]]
												.length() - 4);
						MonkeyGameCanvas.monsterImages[imageIds[i]] = MonkeyGameCanvas.loadImage(name);
					}
					g.setClip(rectX, rectY, widths[i], heights[i]);

					// After FLIP_HORIZONTAL, the region that sat offsetXs[i] from the sheet's left
					// edge sits imageWidth - widths[i] - offsetXs[i] from it, so the sheet is
					// shifted by that amount instead; width 100, part 20 and offset 30 give rectX
					// - 50.
					directGraphics.drawImage(
							MonkeyGameCanvas.monsterImages[imageIds[i]], rectX
									- offsetXs[i]
									- (MonkeyGameCanvas.monsterImages[imageIds[i]].getWidth()
											- widths[i] - 2 * offsetXs[i]), rectY
									- offsetYs[i], 0,
							DirectGraphics.FLIP_HORIZONTAL);
				}
			}

		} catch (Exception e) {
			System.out.println(e+"error in FRAME.drawFrame=imgID[i]]=");
		}
	}

	// returns the rect offsets
	public int[] getRect() {
		// A zero width or height means there is no rectangle; otherwise a new array is built on
		// each call, so callers may shift it in place.
		if (rectW == 0 || rectH == 0) {
			return null;
		}
		int[] res = new int[4];
		res[0] = rectX;
		res[1] = rectY;
		res[2] = rectW;
		res[3] = rectH;
		return res;
	}

	// returns the hit rect, or null if it is empty
	public int[] getHitRect() {
		if (hitW == 0 || hitH == 0) {
			return null;
		}
		int[] res = new int[4];
		res[0] = hitX;
		res[1] = hitY;
		res[2] = hitW;
		res[3] = hitH;
		return res;
	}
}
