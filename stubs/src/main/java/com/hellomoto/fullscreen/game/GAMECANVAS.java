// Stand-in for Motorola's full-screen game canvas: hands key presses and releases to KEYPRESSED and KEYRELEASED.
package com.hellomoto.fullscreen.game;

import com.hellomoto.fullscreen.FullCn;

public abstract class GAMECANVAS extends FullCn {

    protected GAMECANVAS(boolean suppressKeyEvents) {
    }

    protected abstract void KEYPRESSED(int key);

    protected abstract void KEYRELEASED(int key);

    protected void keyPressed(int key) {
        KEYPRESSED(key);
    }

    protected void keyReleased(int key) {
        KEYRELEASED(key);
    }
}
