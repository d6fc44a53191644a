/*
 * Draws a progress indicator whose fill follows a ParticleEffect timer. updateTimer or
 * advanceTimer moves the timer's elapsed value, and draw turns elapsed/duration into either a bar
 * width or a count of lit ring markers. The timer is shared state: the second constructor keeps
 * the caller's timer, so other code that ticks it changes what is drawn here. The active flag, set
 * by activate and cleared by reset, gates only advanceTimer, so activate must be called before
 * explicit time values take effect.
 */
package graphics;

import javax.microedition.lcdui.Graphics;

public final class LoadingIndicator
{
    private int baseSprite;
    private int fillSprite;
    private int doneSprite;

    /**
     * Checked only by advanceTimer; updateTimer and draw ignore it.
     */
    private boolean active = false;
    /**
     * Selects the drawing style: 2 is the centred bar and 1 is the marker ring; both constructors
     * set 2.
     */
    private byte mode;
    private ParticleEffect timer;


    public LoadingIndicator(int x, int y, int rippleCount, int duration, boolean repeating, byte flags)
    {
        this.baseSprite = 5;
        this.fillSprite = 11;
        this.doneSprite = -1;

        // The new timer starts with duration 0, so setDuration must follow or the bar never fills.
        timer = new ParticleEffect(0, repeating);
        setDuration(duration);
        mode = 2;
    }


    public LoadingIndicator(int baseIndex, int fillIndex, int doneIndex,
                             ParticleEffect timer, byte flags)
    {
        baseSprite = baseIndex;
        fillSprite = fillIndex;
        doneSprite = doneIndex;
        this.timer = timer;
        setDuration(timer.duration);
        mode = 2;
    }


    private void setDuration(int dur)
    {
        timer.duration = dur;
    }


    public final void updateTimer()
    {
        if (timer.duration == 0 || !timer.running)
        {
            return;
        }
        timer.tick();
    }


    /**
     * dt is taken as the total elapsed time rather than an increment, because
     * ParticleEffect.advance assigns it directly.
     */
    public final void advanceTimer(int dt)
    {
        if (timer.duration == 0 || !timer.running || !active)
        {
            return;
        }
        timer.advance(dt);
    }


    public final boolean draw(Graphics g, int cx, int cy)
    {
        if (mode == 2)
        {
            int totalW = Gameplay.MainCanvas.interfaceResources.frames[baseSprite].width;
            int totalH = Gameplay.MainCanvas.interfaceResources.frames[baseSprite].height;
            int totalX = cx - totalW / 2;
            int totalY = cy - totalH / 2;
            Painter.drawFrame(g, Gameplay.MainCanvas.interfaceResources,
                               baseSprite, false, totalX, totalY);
            // A zero duration or a stopped timer draws only the base frame, which also keeps the
            // division below from dividing by zero.
            if (timer.duration == 0 || !timer.running)
            {
                return true;
            }
            int fillW = Gameplay.MainCanvas.interfaceResources.frames[fillSprite].width;
            int fillH = Gameplay.MainCanvas.interfaceResources.frames[fillSprite].height;
            int fillX = cx - fillW / 2;
            int fillY = cy - fillH / 2;
            // The fill width is the elapsed share of the frame width: fillW 40, elapsed 500 and
            // duration 2000 give 10 pixels.
            int fillWidth = fillW * timer.elapsed / timer.duration;
            Painter.pushClip(g, fillX, fillY, fillWidth, fillH, false);
            // A doneSprite of -1, as set by the first constructor, means the fill frame is always
            // drawn.
            if (doneSprite > 0 && timer.elapsed >= timer.duration)
            {
                Painter.drawFrame(g, Gameplay.MainCanvas.interfaceResources,
                                   doneSprite, false, fillX, fillY);
            }
            else
            {
                Painter.drawFrame(g, Gameplay.MainCanvas.interfaceResources,
                                   fillSprite, false, fillX, fillY);
            }
            Painter.popClip(g);
        }
        else if (mode == 1)
        {
            if (timer.duration == 0 || !timer.running)
            {
                return true;
            }
            g.setColor(0x00ff0000);
            int itemCount = 12;
            // ring of 12 markers, one every 30 degrees; lit up to the elapsed share
            int angleScale = 360000 / timer.duration;
            int activeIdx = timer.elapsed * angleScale / 30000;
            int j = 0;
            while (j < itemCount)
            {
                int baseAngle = j * 30;
                int sinVal = Painter.sin(baseAngle);
                // Shifting the angle by 90 degrees turns the sine into a cosine, so marker 0 lies
                // straight above the centre; offsets are scaled by 20/1000.
                int cosVal = Painter.sin(baseAngle + 90);
                int px = cx + sinVal * 20 / 1000;
                int py = cy - cosVal * 20 / 1000;
                if (j <= activeIdx)
                {
                    Painter.drawFrame(g, Gameplay.MainCanvas.interfaceResources,
                                       53, false, px, py);
                }
                else
                {
                    Painter.drawFrame(g, Gameplay.MainCanvas.interfaceResources,
                                       51, false, px, py);
                }
                j++;
            }
        }
        return true;
    }


    public final void activate()
    {
        active = true;
    }


    /**
     * Restarts the timer from the current time and clears active, so advanceTimer is ignored until
     * activate is called again.
     */
    public final void reset()
    {
        timer.restart();
        active = false;
    }


    public final boolean isActive()
    {
        return active;
    }
}
