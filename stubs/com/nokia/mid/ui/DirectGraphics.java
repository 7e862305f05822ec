// Stand-in for Nokia's DirectGraphics (the Nokia UI API is not served): only the horizontal
// flip that the game draws with.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
