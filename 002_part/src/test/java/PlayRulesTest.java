/*
 * Checks Renderer on slot 37, whose bank holds three frames, without the game loop. Three updates
 * at quality 1 leave the play-once sprite on frame 2, the looping one back at 0 and the hide-after
 * sprite hidden. collides is checked against points near the frame, a centre off screen and a
 * hidden sprite.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emu.Emu;

/**
 * The sprite rules the play screen rests on: how the states run the frames of a slot, and which
 * points hit a sprite.
 */
public class PlayRulesTest {

    @Test
    public void statesRunTheFramesAndOnlyShownSpritesAreHit() throws Exception {
        Emu.setUp("devices/240x320.xml");
        if (PlatformMIDlet.instance == null) PlatformMIDlet.instance = new PlatformMIDlet();
        // Empties the static display list, so earlier sprites neither fill its 64 places nor get
        // advanced here.
        Renderer.clearAll();
        Renderer.setQuality(1);
        Renderer once = new Renderer(37), loop = new Renderer(37), gone = new Renderer(37);
        once.setState(1);
        loop.setState(2);
        gone.setState(3);
        assertEquals(3, Renderer.animSlots[37].length);
        for (int i = 0; i < 3; i++) Renderer.updateAll();
        assertEquals(2, once.getFrame());
        assertEquals(0, loop.getFrame());
        assertEquals(0, gone.getState());

        once.x = 100;
        once.y = 100;
        assertTrue(once.collides(110, 110, 0, 0, 240, 320));
        // 110 hits and 114 misses, so half the last frame's width and height are at least 10, and
        // half the width is less than 14.
        assertFalse(once.collides(114, 100, 0, 0, 240, 320));
        // camY 110 puts the centre at screen y -10, off the screen, so the point is never tested.
        assertFalse(once.collides(100, 0, 0, 110, 240, 320));
        once.setState(0);
        assertFalse(once.collides(100, 100, 0, 0, 240, 320));
        Renderer.clearAll();
    }
}
