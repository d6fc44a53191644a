/**
 * One preloaded sound that SoundPlayer starts and stops; GraphicsUtil.createPlayer makes them.
 */
public interface SoundClip {
    void setVolume(int level);

    void play();

    void stop();

    boolean isPlaying();

    void setLoopCount(int count);
}
