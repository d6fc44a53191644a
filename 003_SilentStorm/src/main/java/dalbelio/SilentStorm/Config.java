package dalbelio.SilentStorm;

/**
 * Game-wide switches and the random source the AI draws from.
 */
public final class Config
{
	/**
	 * 1 mutes the music; kept in GameData.firstSetting, which the settings store saves.
	 */
	public static int soundMode;

	/**
	 * A number from 0 to n-1, or 0 when n is 0 or less (formulas can pass 0).
	 */
	public static final int random(int n)
	{
		return n <= 0 ? 0 : Resources.nextRandom(n);
	}
}
