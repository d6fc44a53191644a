package dalbelio.SilentStorm;

/**
 * The values RecordStoreManager keeps: three settings in the settings store, and the table rows
 * it streams (300 to 308 and 311 to 319 with the settings, 129 to 140 with a saved game).
 */
public final class GameData
{
	/**
	 * firstSetting holds Config.soundMode.
	 */
	public static int firstSetting, secondSetting, thirdSetting;
	public static int[][] tables = new int[320][1];
}
