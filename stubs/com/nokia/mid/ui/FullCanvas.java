// Stand-in for Nokia's FullCanvas (the Nokia UI API is not served): a MIDP 2 Canvas that takes
// the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
