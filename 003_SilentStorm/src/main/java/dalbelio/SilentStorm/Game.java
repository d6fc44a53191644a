/*
 * The game screen and its loop. The player has team 0 and the AI team 1, three soldiers each on a
 * gridWidth by gridHeight map of cellSize cells. Both sides act through command: the player on keys
 * (arrows move the cursor, fire selects a soldier, moves it or shoots the unit under the cursor, 1
 * strikes, 3 throws, the left softkey ends the turn, * saves, # loads, 0 switches the music, the
 * right softkey exits), the AI through AiEngine.runAi. A unit whose hit points are gone leaves the
 * map; when one side has none left the score goes to the score server.
 */
package dalbelio.SilentStorm;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable
{
	static Game					instance;
	public static int[]			commandArgs		= new int[4];
	public static int[]			commandResults	= new int[2];

	/**
	 * units is the list RecordStoreManager saves first; a unit's index in it is its stats[28].
	 */
	Vector						units			= new Vector();
	Vector						firstUnits		= units, secondUnits = new Vector(), thirdUnits = new Vector();
	/**
	 * Patrol routes as cells, y * gridWidth + x.
	 */
	int[][]						routes			= { { 8 * 16 + 14, 1 * 16 + 14 } };
	int[]						allyMasks		= { 1, 2 };
	int[][][]					classSkills		= new int[5][0][];
	int							storedSetting;
	byte						savedLevel;
	boolean						savedFlag;
	/**
	 * turn, score, cursor x and y, copied in and out on save and load.
	 */
	int[]						stateArray		= new int[4];
	Vector						quadList		= new Vector();
	Vector						savedIds		= new Vector();
	String[]					replyFields		= new String[11];

	static final String			MUSIC			= "/music.mid";
	static final int[]			PLACES			= { 1, 14, 3, 14, 5, 14, 14, 1, 12, 1, 10, 1 };
	/**
	 * Image slot and section of each tile Game draws: floor, wall, the two sides, cursor, marker.
	 */
	static final int[]			TILES			= { 37, 0, 38, 1, 0, 0, 1, 1, 34, 0, 66, 0 };
	/**
	 * The action whose cost formula 5 gives for codes 25, 26 and 27; action 0 gives the points of
	 * a turn and 6 those of a step.
	 */
	static final int[]			COSTS			= { 11, 4, 5 };
	static final int			T_VICTORY = 0, T_DEFEAT = 1, T_SENDING = 2, T_RANK = 3, T_FAILED = 4, T_SAVED = 5, T_LOADED = 6, T_EMPTY = 7, T_SOUND_ON = 8, T_SOUND_OFF = 9, T_ENEMY = 10, T_NUMBER = 11, T_LINE = 12;

	AiEngine					ai;
	RecordStoreManager			records			= new RecordStoreManager();
	SoundPlayer					sound			= new SoundPlayer();
	ScoreRequest				request;
	Thread						thread;
	boolean						running, loaded;
	int							turn, side, selected = -1, cursorX, cursorY, banner = -1, message = -1;

	public static final Game getInstance()
	{
		if (instance == null)
		{
			instance = new Game();
		}
		return instance;
	}

	private Game()
	{
		setFullScreenMode(true);
	}

	/**
	 * The first call reads the config and settings and shows the loading picture; every call
	 * waits for the previous loop thread to end and starts a new one, which loads the game the
	 * first time.
	 */
	public final void start()
	{
		if (running)
		{
			return;
		}
		if (thread == null)
		{
			Midlet.getInstance().loadConfig();
			records.loadSettings();
			Config.soundMode = GameData.firstSetting;
			Resources.images[9] = Resources.loadImage(0, 0, Resources.imagePaths[9], 0);
			repaint();
		}
		else
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException ex)
			{
			}
		}
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public final void pause()
	{
		running = false;
		sound.stop();
	}

	public final void run()
	{
		if (!loaded)
		{
			load();
		}
		sound.play(MUSIC, "audio/midi");
		while (running)
		{
			if (side == 1)
			{
				enemyTurn();
			}
			if (request != null && request.state == 2 && message == T_SENDING)
			{
				showRank();
			}
			repaint();
			sleep(50);
		}
	}

	final void load()
	{
		Resources.images[6] = Resources.loadImage(0, 0, Resources.imagePaths[6], 0);
		for (int i = 0; i < TILES.length; i += 2)
		{
			Resources.images[TILES[i]] = Resources.loadImage(TILES[i + 1], TILES[i + 1] + 1, Resources.imagePaths[TILES[i]], 0);
		}
		Resources.closeStreams();
		for (int i = 10; i < 13; i++)
		{
			Resources.fontImages[i] = Resources.loadImage(0, 0, "/font" + (i - 10) + ".png", 0);
		}
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/text"));
			Resources.textData = new byte[in.read() + 2][];
			for (int i = 0; i < T_NUMBER; i++)
			{
				Resources.textData[i] = new byte[in.read()];
				in.readFully(Resources.textData[i]);
			}
			in.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		ai = new AiEngine(this);
		ai.loadTables("/ai.dat");
		ai.loadFormulas("/formulas.dat");

		Resources.tileMap = new short[Resources.gridHeight][Resources.gridWidth];
		for (int y = 0; y < Resources.gridHeight; y++)
		{
			for (int x = 0; x < Resources.gridWidth; x++)
			{
				Resources.tileMap[y][x] = (short)(x % 5 == 2 && y % 4 == 2 ? 1 : 0);
			}
		}
		for (int i = 0; i < PLACES.length; i += 2)
		{
			addNewUnit(units);
			Unit unit = (Unit)units.lastElement();
			unit.stats[28] = i / 2;
			unit.team = (byte)(i < PLACES.length / 2 ? 0 : 1);
			unit.x = PLACES[i];
			unit.y = PLACES[i + 1];
			unit.stats[4] = unit.stats[22] = 30;
			unit.stats[23] = cost(unit, 0);
			unit.attributes[1] = 10;
		}
		// the first enemy patrols until a target comes into range
		Unit patrol = (Unit)units.elementAt(PLACES.length / 4);
		patrol.routeIndex = 0;
		patrol.aiFlags[2] = 1;
		cursorX = PLACES[0];
		cursorY = PLACES[1];
		loaded = true;
	}

	/**
	 * Runs the AI for every enemy still on the map, then gives all units the points of a new turn.
	 */
	final void enemyTurn()
	{
		message = T_ENEMY;
		for (int i = 0; i < units.size() && side == 1; i++)
		{
			Unit unit = (Unit)units.elementAt(i);
			if (unit.team == 1 && unit.stats[22] > 0)
			{
				ai.runAi(unit);
				repaint();
				sleep(300);
			}
		}
		if (side == 1)
		{
			for (int i = 0; i < units.size(); i++)
			{
				Unit unit = (Unit)units.elementAt(i);
				unit.stats[23] = cost(unit, 0);
			}
			turn++;
			side = 0;
			message = -1;
		}
	}

	final void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ex)
		{
		}
	}

	/**
	 * Carries out one order for unit args[0]: 0 plans a path to (args[1], args[2]) around walls
	 * and units other than args[3], 1 walks it, 10 spends the remaining points, 11 takes a step of
	 * the unit's route, 25, 26 and 27 strike, shoot and throw at unit args[1], 31 tells which of
	 * those reach it (bits 1, 2, 4) and 33, 34 and 35 give their chance to hit.
	 */
	final void command(int code, int[] args, int[] results)
	{
		Unit unit = (Unit)units.elementAt(args[0]);
		switch (code)
		{
			case 0:
				plan(unit, args[1], args[2], args[3]);
				break;
			case 1:
				results[0] = walk(unit, args[1], args[2]);
				break;
			case 10:
				unit.stats[23] = 0;
				results[0] = 1;
				break;
			case 11:
			{
				int[] route = routes[unit.routeIndex];
				int x = route[unit.routeStep] % Resources.gridWidth, y = route[unit.routeStep] / Resources.gridWidth;
				plan(unit, x, y, -1);
				results[1] = walk(unit, x, y);
				if (unit.x == x && unit.y == y)
				{
					unit.routeStep++;
				}
				results[0] = unit.routeStep < route.length ? 1 : 0;
				break;
			}
			case 25:
			case 26:
			case 27:
			{
				Unit target = (Unit)units.elementAt(args[1]);
				int kind = code - 25, cost = cost(unit, COSTS[kind]);
				results[0] = 0;
				if ((reach(unit, target) & (1 << kind)) == 0 || unit.stats[23] < cost)
				{
					break;
				}
				unit.stats[23] -= cost;
				results[0] = 1;
				if (Config.random(100) < chance(unit, target, kind))
				{
					int damage = ai.computeValue((short)3, unit.stats, unit.attributes, unit.modifiers, new int[] { kind }, unit.stats[30]);
					// down to 5 or less a unit is out of the fight (the AI aims only above 5) and leaves the map
					target.stats[22] = target.stats[22] - damage > 5 ? target.stats[22] - damage : 0;
					if (unit.team == 0)
					{
						Resources.score += damage;
					}
					checkEnd();
				}
				break;
			}
			case 31:
				results[0] = reach(unit, (Unit)units.elementAt(args[1]));
				break;
			case 33:
			case 34:
			case 35:
				results[0] = chance(unit, (Unit)units.elementAt(args[1]), code - 33);
				break;
		}
	}

	/**
	 * Points of action k (formula 5), 100 a point.
	 */
	final int cost(Unit unit, int k)
	{
		return 100 * ai.computeValue((short)5, unit.stats, unit.attributes, unit.modifiers, new int[] { k }, unit.stats[30]);
	}

	final int reach(Unit unit, Unit target)
	{
		int d = (target.x - unit.x) * (target.x - unit.x) + (target.y - unit.y) * (target.y - unit.y);
		if (target.stats[22] <= 0)
		{
			return 0;
		}
		return (d <= 2 ? 1 : 0) | (d <= 49 ? 2 : 0) | (d <= 16 ? 4 : 0);
	}

	/**
	 * Chance in percent that attack kind hits target, formulas 0 to 2 of the distance.
	 */
	final int chance(Unit unit, Unit target, int kind)
	{
		int d = (int)sqrt((target.x - unit.x) * (target.x - unit.x) + (target.y - unit.y) * (target.y - unit.y));
		return ai.computeValue((short)kind, unit.stats, unit.attributes, unit.modifiers, new int[] { d }, unit.stats[30]);
	}

	final long sqrt(long n)
	{
		long root = 0;
		while ((root + 1) * (root + 1) <= n)
		{
			root++;
		}
		return root;
	}

	final Unit unitAt(int x, int y)
	{
		for (int i = 0; i < units.size(); i++)
		{
			Unit unit = (Unit)units.elementAt(i);
			if (unit.x == x && unit.y == y && unit.stats[22] > 0)
			{
				return unit;
			}
		}
		return null;
	}

	final boolean blocked(int x, int y, Unit unit, int goal)
	{
		Unit other = unitAt(x, y);
		return x < 0 || y < 0 || x >= Resources.gridWidth || y >= Resources.gridHeight || Resources.tileMap[y][x] != 0
			|| other != null && other != unit && other.stats[28] != goal;
	}

	/**
	 * Breadth-first search over the eight neighbours; the path holds the cells after the start, up
	 * to and including the goal. pathLength 0 means unreachable.
	 */
	final void plan(Unit unit, int goalX, int goalY, int goal)
	{
		int width = Resources.gridWidth, size = width * Resources.gridHeight;
		int start = unit.y * width + unit.x, end = goalY * width + goalX;
		unit.pathLength = 0;
		if (blocked(goalX, goalY, unit, goal) || start == end)
		{
			return;
		}
		int[] from = new int[size], queue = new int[size];
		for (int i = 0; i < size; i++)
		{
			from[i] = -1;
		}
		from[start] = start;
		queue[0] = start;
		for (int head = 0, tail = 1; head < tail && from[end] == -1; head++)
		{
			for (int d = 0; d < 16; d += 2)
			{
				int x = queue[head] % width + Resources.neighbourOffsets[0][d], y = queue[head] / width + Resources.neighbourOffsets[0][d + 1];
				if (!blocked(x, y, unit, goal) && from[y * width + x] == -1)
				{
					from[y * width + x] = queue[head];
					queue[tail++] = y * width + x;
				}
			}
		}
		if (from[end] == -1)
		{
			return;
		}
		for (int cell = end; cell != start; cell = from[cell])
		{
			unit.pathLength++;
		}
		for (int cell = end, i = unit.pathLength - 1; cell != start; cell = from[cell], i--)
		{
			unit.path[i][0] = cell % width;
			unit.path[i][1] = cell / width;
		}
	}

	/**
	 * Walks the planned path until (x, y), a unit in the way or the points run out; returns the
	 * steps taken.
	 */
	final int walk(Unit unit, int x, int y)
	{
		int steps = 0, cost = cost(unit, 6);
		while (steps < unit.pathLength && unit.stats[23] >= cost && unitAt(unit.path[steps][0], unit.path[steps][1]) == null
			&& (unit.x != x || unit.y != y))
		{
			unit.x = unit.path[steps][0];
			unit.y = unit.path[steps][1];
			unit.stats[23] -= cost;
			steps++;
		}
		return steps;
	}

	final int count(int team)
	{
		int n = 0;
		for (int i = 0; i < units.size(); i++)
		{
			Unit unit = (Unit)units.elementAt(i);
			if (unit.team == team && unit.stats[22] > 0)
			{
				n++;
			}
		}
		return n;
	}

	/**
	 * Ends the game when a side has no units left and sends the score.
	 */
	final void checkEnd()
	{
		if (count(0) > 0 && count(1) > 0)
		{
			return;
		}
		side = 2;
		banner = count(0) > 0 ? T_VICTORY : T_DEFEAT;
		message = T_SENDING;
		request = new ScoreRequest(this);
		request.command = String.valueOf(Resources.score);
		new Thread(request).start();
	}

	final void showRank()
	{
		if (replyFields[0] == null)
		{
			message = T_FAILED;
			return;
		}
		Resources.setNumberText(request.result, T_NUMBER, 3, false);
		Resources.joinText(T_LINE, new int[] { T_RANK, T_NUMBER }, 1);
		message = T_LINE;
	}

	final void addNewUnit(Vector list)
	{
		list.addElement(new Unit());
	}

	final void addSavedId(int id)
	{
		if (id != 0)
		{
			savedIds.addElement(new Integer(id));
		}
	}

	protected final void keyPressed(int key)
	{
		Midlet midlet = Midlet.getInstance();
		if (key == midlet.getSoftkeyRightCode())
		{
			pause();
			midlet.notifyDestroyed();
			return;
		}
		if (!loaded || side != 0)
		{
			return;
		}
		message = -1;
		if (key == midlet.getSoftkeyLeftCode())
		{
			selected = -1;
			side = 1;
		}
		else if (key == KEY_STAR)
		{
			save();
		}
		else if (key == KEY_POUND)
		{
			restore();
		}
		else if (key == KEY_NUM0)
		{
			Config.soundMode = GameData.firstSetting = 1 - Config.soundMode;
			records.saveSettings();
			if (Config.soundMode == 1)
			{
				sound.setMuted(true);
			}
			else
			{
				sound.play(MUSIC, "audio/midi");
			}
			message = Config.soundMode == 1 ? T_SOUND_OFF : T_SOUND_ON;
		}
		else if (key == KEY_NUM1 || key == KEY_NUM3 || key == midlet.getSoftkeyMiddleCode() || getGameAction(key) == FIRE)
		{
			act(key == KEY_NUM1 ? 25 : key == KEY_NUM3 ? 27 : 26);
		}
		else
		{
			int action = getGameAction(key);
			cursorX = Math.max(0, Math.min(Resources.gridWidth - 1, cursorX + (action == LEFT ? -1 : action == RIGHT ? 1 : 0)));
			cursorY = Math.max(0, Math.min(Resources.gridHeight - 1, cursorY + (action == UP ? -1 : action == DOWN ? 1 : 0)));
		}
		repaint();
	}

	/**
	 * Selects the player's unit under the cursor, or orders the selected one to move there or to
	 * attack the enemy there.
	 */
	final void act(int code)
	{
		Unit unit = unitAt(cursorX, cursorY);
		if (unit != null && unit.team == 0)
		{
			selected = unit.stats[28];
			return;
		}
		if (selected < 0)
		{
			return;
		}
		commandArgs[0] = selected;
		if (unit == null)
		{
			commandArgs[1] = cursorX;
			commandArgs[2] = cursorY;
			commandArgs[3] = -1;
			command(0, commandArgs, null);
			command(1, commandArgs, commandResults);
		}
		else
		{
			commandArgs[1] = unit.stats[28];
			command(code, commandArgs, commandResults);
		}
	}

	final void save()
	{
		stateArray[0] = turn;
		stateArray[1] = Resources.score;
		stateArray[2] = cursorX;
		stateArray[3] = cursorY;
		for (int i = 0; i < units.size(); i++)
		{
			Unit unit = (Unit)units.elementAt(i);
			unit.posX = (short)unit.x;
			unit.posY = (short)unit.y;
			unit.orderType = (byte)unit.routeIndex;
			unit.counter = unit.routeStep;
		}
		records.saveRecord(0);
		message = T_SAVED;
	}

	final void restore()
	{
		if (!records.loadRecordHeader(0) || !records.loadRecord(0))
		{
			message = T_EMPTY;
			return;
		}
		turn = stateArray[0];
		Resources.score = stateArray[1];
		cursorX = stateArray[2];
		cursorY = stateArray[3];
		for (int i = 0; i < units.size(); i++)
		{
			Unit unit = (Unit)units.elementAt(i);
			unit.x = unit.posX;
			unit.y = unit.posY;
			unit.routeIndex = unit.orderType;
			unit.routeStep = unit.counter;
		}
		selected = -1;
		message = T_LOADED;
	}

	protected final void paint(Graphics g)
	{
		int width = getWidth(), height = getHeight(), cell = Resources.cellSize;
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		if (!loaded)
		{
			if (Resources.images[9] != null)
			{
				g.drawImage(Resources.images[9], width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		}
		int viewX = Math.max(0, Math.min(Resources.gridWidth * cell - width, cursorX * cell + cell / 2 - width / 2));
		int viewY = Math.max(0, Math.min(Resources.gridHeight * cell - height + 16, cursorY * cell + cell / 2 - height / 2));
		for (int y = 0; y < Resources.gridHeight; y++)
		{
			for (int x = 0; x < Resources.gridWidth; x++)
			{
				g.drawImage(Resources.images[Resources.tileMap[y][x] == 0 ? 37 : 38], x * cell - viewX, y * cell - viewY, 20);
			}
		}
		for (int i = 0; i < units.size(); i++)
		{
			Unit unit = (Unit)units.elementAt(i);
			if (unit.stats[22] > 0)
			{
				g.drawImage(Resources.images[unit.team], unit.x * cell - viewX, unit.y * cell - viewY, 20);
				if (i == selected)
				{
					g.drawImage(Resources.images[66], unit.x * cell - viewX, unit.y * cell - viewY, 20);
				}
			}
		}
		g.drawImage(Resources.images[34], cursorX * cell - viewX, cursorY * cell - viewY, 20);
		g.drawImage(Resources.images[6], 0, height - 16, 20);
		Resources.drawNumber(g, 2, height - 12, Resources.score, 5, 0, false);
		Resources.drawNumber(g, width - 40, height - 12, count(0), 2, 1, false);
		Resources.drawNumber(g, width - 18, height - 12, count(1), 2, 2, false);
		if (banner != -1)
		{
			Resources.drawText(g, (width - Resources.textWidth(banner, 0, -1, 1)) / 2, height / 2 - 20, banner, 0, -1, 1, 1);
		}
		if (message != -1)
		{
			Resources.drawText(g, (width - Resources.textWidth(message, 0, -1, 1)) / 2, height / 2, message, 0, -1, 0, 1);
		}
	}
}
