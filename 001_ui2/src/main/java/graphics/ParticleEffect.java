/*
 * Measures time against a fixed duration. tick derives elapsed as the canvas clock minus the start
 * tick, and advance clamps the result, raising a one-shot expired flag that consumeExpired reads
 * and clears.
 */
package graphics;

public final class ParticleEffect
{
    public int duration;
    public int elapsed;
    public boolean running = true;

    private int startTick;
    private boolean expired;
    private boolean repeating;


    public ParticleEffect(int dur, boolean isRepeating)
    {
        duration = dur;
        repeating = isRepeating;
    }


    public final void restart()
    {
        startTick = Gameplay.MainCanvas.currentTime;
        elapsed = 0;
        expired = false;
    }


    public final void stop()
    {
        startTick = -1000000;
        expired = false;
    }


    public final boolean consumeExpired()
    {
        if (expired)
        {
            expired = false;
            return true;
        }
        return false;
    }


    /**
     * Stores dt as elapsed; past the duration it returns the duration, sets expired and restarts
     * if repeating: duration 1000 and dt 1200 return 1000.
     */
    public final int advance(int dt)
    {
        if (duration == 0 || !running)
        {
            return dt;
        }
        elapsed = dt;
        if (elapsed > duration)
        {
            if (repeating)
            {
                restart();
            }
            expired = true;
            return duration;
        }
        return elapsed;
    }


    public final int tick()
    {
        return advance(Gameplay.MainCanvas.currentTime - startTick);
    }
}
