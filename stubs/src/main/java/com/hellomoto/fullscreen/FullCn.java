// Stand-in for Motorola's full-screen canvas: a plain MIDP Canvas switched to full-screen mode.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    protected FullCn() {
        setFullScreenMode(true);
    }
}
