package dalbelio.SilentStorm;

/**
 * One soldier on the map. The first fields are the ones AiEngine and Game work on: stats[4] is the
 * maximum and stats[22] the current hit points, stats[23] the action points (100 a point),
 * stats[28] the index in Game.units. The rest are the fields RecordStoreManager saves; extraData is
 * the stats array and flagData the AI flags, so a save keeps both, and posX and posY carry x and y.
 */
public final class Unit
{
	public int[]	stats		= new int[36];
	public int[][]	targets		= new int[8][];
	public int		x, y;
	public int[][]	path		= new int[256][2];
	public int		pathLength;
	public int		routeIndex	= -3;
	public int		routeStep;
	public byte		team;
	public long		visibleMask	= -1L;
	public int[]	attributes	= new int[2];
	public int[]	modifiers	= new int[1];
	public byte[]	aiFlags		= new byte[Math.max(21, AiEngine.flagCount)];

	public byte		unitType, state, direction, action, level, frame, weaponType, armorType, orderType;
	public int		health, timer, cooldown, energy, speed, destX, destY, targetId, experience, counter, ammo, fuel;
	public short	posX, posY, angle, animationTick;
	public long		lastUpdateTime;
	public boolean	active, selected, visible, moving, alive;
	public byte[]	pathData	= new byte[0], orderData = new byte[0], slotData = new byte[0], upgradeData = new byte[0], cargoData = new byte[0];
	public byte[]	flagData	= aiFlags;
	public int[]	extraData	= stats;

	public Unit()
	{
		targets[7] = new int[2];
	}
}
