/*
 * Runs one level of play: the setters fill in the level, camera and path file names, then
 * loadResources loads atlases, animation sets chosen by MainCanvas.currentLevel, the camera spline
 * and enemy paths, builds the spawn table and HUD, and starts a background SceneLoaderThread.
 * Enemies registered through addActor become timed spawn entries. Once the loader reports loaded,
 * update calls resetLevel once and then, each frame, advances the level clock, releases due spawns
 * into liveActors, runs collisions between the ship, enemies, gun racks, shots and pickups, and
 * ends the level when all is clear. paint draws the 3D layers, actors, shots, pickups, effect
 * slots and HUD. Much of the state is static and shared with other classes.
 */
package app.game;

import Gameplay.MIDlet;
import Gameplay.MainCanvas;

import anim.TileLayer;
import graphics.Atlas;
import graphics.FrameInfo;
import graphics.LoadingIndicator;
import graphics.Painter;
import app.path.PathFollower;
import app.path.SplinePath;
import render3d.CameraRig;
import render3d.Quaternion;
import render3d.Renderer;
import scene.SceneDataLoader;
import scene.SceneLoaderThread;
import ui.ActionButton;
import ui.Dialog;
import ui.FormWidget;
import ui.Widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScene extends FormWidget
{

	// config values set before loadResources()
	private String levelPath;
	/**
	 * Path file that holds the "Camera" spline; it is also handed to the loader thread and
	 * unloaded once the scene has loaded.
	 */
	private String cameraPath;
	/**
	 * Path files searched for each spawn's path name; at spawn time each actor selects a path from
	 * every one of them.
	 */
	private String[] pathList;
	/**
	 * Only used when the camera spline is not yet cached and has to be loaded here.
	 */
	private boolean reverseCameraPath;
	/**
	 * When true, activeCamera is the rig moved along the camera path; otherwise a separate
	 * CameraRig is built from the "Camera" transform in /camera.s3g.
	 */
	private boolean prebuiltCamera;

	private Renderer renderer;
	private CameraRig cameraRig;
	/**
	 * Camera used to project actors, the ship and shots to screen positions; it is static so other
	 * classes can read it.
	 */
	public static CameraRig activeCamera;
	/**
	 * Moves cameraRig along the camera spline; its path also turns spawn times into path positions
	 * in initActors, and getCameraSpline returns it.
	 */
	private static PathFollower cameraActor;

	/**
	 * Stays null until loadResources runs; update does nothing past super.update while it is null,
	 * and holds play back until it reports loaded.
	 */
	private SceneLoaderThread loader;

	private Vector actors;          // all registered actors
	/**
	 * Entries below this index have been released or skipped; a checkpoint restart restores it
	 * from resumeSpawnIndex.
	 */
	private int spawnIndex;         // next spawn entry to process
	private Vector namedActors;     // actors with labels

	/**
	 * Enemies that are updated, collided and drawn each frame; an actor already in this list is
	 * not spawned again, and spawnSplit is asked for another instance instead.
	 */
	private static Vector liveActors = new Vector();  // actors currently on the level
	/**
	 * Shared projectile lists; update and updateProjectiles drop an entry once its isExpired
	 * returns true.
	 */
	public static Vector heroShots = new Vector();
	public static Vector enemyShots = new Vector();
	public static Vector heroEffects = new Vector();
	/**
	 * Gun racks of spawned actors, added only when the gun has a healthBar; enemy shots are tested
	 * against them.
	 */
	public static Vector weapons = new Vector();
	public static Vector pickups = new Vector();

	/**
	 * Level clock in milliseconds, MainCanvas.currentTime minus pauseOffset; effect start times,
	 * spawn release and shake timing all read it.
	 */
	public static int elapsedTime = 0;

	/**
	 * elapsedTime of the previous frame, used to measure frame length.
	 */
	private static int lastTime = 0;

	public static int hitCount = 0;
	/**
	 * Counted once per spawn entry, so a squad of three adds three; the HUD shows it as
	 * hitCount/enemyCount.
	 */
	private static int enemyCount = 0;
	public static int score = 0;
	private boolean assetsLoaded;
	/**
	 * Weight applied when this level's score is added to MainCanvas.bonus.
	 */
	private float scoreMultiplier = 1.0F;
	/**
	 * Number of bonus-carrying spawns released so far; it moves the next bonus threshold on by a
	 * fifth of the spawn table.
	 */
	private int spawnedCount;
	/**
	 * Difficulty 0 to 3 maps to 0.8, 1.0, 1.2 and 1.4; any other value keeps 1.0. Spawn times are
	 * divided by it, and it sets camera speed and actor scale.
	 */
	private float difficultyScale = 1.0F;

	/**
	 * True until the first resetLevel after loading; handleKey ignores input while it is set.
	 */
	private boolean initial = true;
	private int pauseOffset = 0;   // time at which the level clock started

	private static GameScene instance;

	/**
	 * Set when the level is cleared and cleared again by resetLevel.
	 */
	public boolean finished;

	/**
	 * Effect animations indexed by effect type 1 to 4; index 0 is never filled because type 0
	 * marks a free effect slot.
	 */
	private TileLayer[] animations;

	static Atlas atlas;

	/**
	 * Stays -1 until a checkpoint actor spawns; it then holds that spawn's time minus 1000 ms,
	 * floored at 0.
	 */
	private int resumeTime = -1;
	private boolean resumeFlag;
	private int resumeSpawnIndex;
	private int resumeHits;
	private int resumeScore;

	/**
	 * Size of the effect pool; effectTypes, effectStart, effectX and effectY are parallel arrays
	 * of this length.
	 */
	private static final int MAX_EFFECTS = 10;

	private static int[] effectX = new int[MAX_EFFECTS];
	private static int[] effectY = new int[MAX_EFFECTS];

	/**
	 * Written by paint: true only when no effect slot was active during the last paint; update
	 * needs it true before ending the level.
	 */
	private boolean allClear = true;

	private int spawnCount;        // total spawn entries
	/**
	 * The four spawn arrays are parallel and hold 120 entries. Times start in milliseconds scaled
	 * by difficulty; initActors rewrites them through the camera path, and update compares them
	 * with elapsedTime.
	 */
	private int[] spawnTimes = new int[120];
	private float[] spawnSpeeds = new float[120];
	private String[] spawnNames = new String[120];
	private Enemy[] spawnActors = new Enemy[120];

	/**
	 * Ten times the total spawn health; each bonus spawn receives an eighth of it.
	 */
	public static int bonusBase = 0;
	private int totalHealth = 0;
	/**
	 * Becomes true on the first update after the loader has loaded.
	 */
	private boolean started;
	private int frameCount;

	private TileLayer hudAnim;

	/**
	 * HUD element positions as {x, y}, computed once in initHud.
	 */
	private int[] scorePos;
	private int[] healthPos;
	private int[] armorPos;
	private int[] weaponPos;

	// HUD progress bars
	private LoadingIndicator healthBar;
	private static LoadingIndicator armorBar;
	private static LoadingIndicator weaponBar;

	/**
	 * The last spawn entry that passed the boss test in initActors; on level 11 its death can end
	 * the level.
	 */
	private Enemy bossActor;

	private static byte[] effectTypes = new byte[MAX_EFFECTS];
	private static int[] effectStart = new int[MAX_EFFECTS];

	// screen shake
	private static int shakeUntil = -1;
	private static int shakeDuration;
	private static float shakeAmplitude;

	/**
	 * Returns the most recently constructed scene; it is null after unloadResources.
	 */
	public static GameScene getInstance()
	{
		return instance;
	}

	public GameScene()
	{
		MainCanvas.releaseSounds();
		initial = true;
		defaultFont = Widget.defaultFont;
		renderer = new Renderer(false);
		instance = this;
		// These statics outlive earlier scenes, so they are zeroed here; score and hitCount are
		// reset later in resetLevel.
		bonusBase = 0;

		enemyCount = 0;

		switch (MainCanvas.difficulty)
		{
			case 0:
				this.difficultyScale = 0.8F;
				break;

			case 1:
				this.difficultyScale = 1.0F;
				break;

			case 2:
				this.difficultyScale = 1.2F;
				break;

			case 3:
				this.difficultyScale = 1.4F;
				break;
		}
	}

	/**
	 * Must run after the setters. The order matters: the camera rig and camera spline come first,
	 * then the interface and animation sets, then activeCamera (the enemy path files are projected
	 * with it), then the spawn table (which needs cameraActor's path), the HUD, and finally the
	 * background scene loader.
	 */
	public final void loadResources()
	{

		assetsLoaded = true;
		super.init((FrameInfo) null, true);
		this.addAction(new ActionButton(this, (short) 63, 51, 1024));
		// fire belongs to the ship while playing, not to the soft-key buttons
		this.lockScreen();
		super.layout();
		renderer = new Renderer(false);

		cameraRig = new CameraRig(renderer);

		// The camera spline is taken from the loader's cache first and loaded only if absent, then
		// looked up again.
		SplinePath camSpline = SceneDataLoader.getInstance().getPath(cameraPath, "Camera");
		if (camSpline == null)
		{
			SceneDataLoader.getInstance().loadPaths(this.cameraPath, 1.0F, this.reverseCameraPath, false,
			                                        null, 5);
			camSpline = SceneDataLoader.getInstance().getPath(cameraPath, "Camera");
		}

		// If it is still missing, an alert is shown and cameraActor keeps whatever value it held
		// before.
		if (camSpline == null)
		{
			MIDlet.getInstance().showAlert("camera path doesn't loaded");
		}
		else
		{
			cameraActor = new PathFollower(camSpline, cameraRig, 0.1F);
			// Camera speed follows difficulty, for example 1.2 on difficulty 2.
			cameraActor.speed = this.difficultyScale;
		}

		loadGameObjects();

		// Any exception from camera setup or path loading ends this block early, and loading goes
		// on with initActors.
		try
		{
			if (prebuiltCamera)
			{
				GameScene.activeCamera = cameraRig;
			}
			else
			{
				GameScene.activeCamera = new CameraRig(renderer, 0.01F, 10.0F, 35.0F, 1000);
				SceneDataLoader.getInstance().loadMeshes("/camera.s3g");
				GameScene.activeCamera.cameraNode.combineWith(SceneDataLoader.getInstance().getNamedTransform("Camera"));
				GameScene.activeCamera.apply();
			}

			for (int i = 0; i < pathList.length; i++)
			{
				if (!SceneDataLoader.getInstance().hasPaths(this.pathList[i]))
				{
					// Only path files not loaded yet are read. The scale is 0.75 * height / width;
					// on a 240 by 320 portrait screen it is 0.75 * 320 / 240 = 1.0.
					SceneDataLoader.getInstance().loadPaths(this.pathList[i], 0.75F * MainCanvas.screenHeight / MainCanvas.screenWidth, false, true, activeCamera, 1);
				}
			}
		}
		catch (Exception e)
		{
		}

		MainCanvas.statusText = "paths loaded";

		initActors();

		unloadCachedPaths();



		initHud();

		// the scene itself is loaded on a background thread
		this.loader = new SceneLoaderThread(this.levelPath, this.cameraPath);
		this.loader.start();
	}

	/**
	 * Prepares registered actors and the spawn table. The label list is dropped, so
	 * findActorByLabel returns null afterwards. Actors whose anim is still null after update leave
	 * the actors list, but their spawn entries stay. Each entry is then checked for a path, tested
	 * for boss status and has its time converted.
	 */
	private void initActors()
	{
		if (this.namedActors != null)
		{
			this.namedActors.removeAllElements();
			this.namedActors = null;
		}

		for (int i = 0; i < this.actors.size(); i++)
		{
			Enemy actor = (Enemy) this.actors.elementAt(i);
			actor.scale = this.difficultyScale;
			actor.update();

			if (actor.anim == null)
			{
				// Stepping i back after the removal keeps the next actor from being skipped.
				this.actors.removeElement(actor);
				i--;
			}

		}

		int alignOffset = 0;

		for (int i = 0; i < this.spawnCount; i++)
		{
			String spawnName = this.spawnNames[i];
			boolean hasPath = false;
			if ((spawnName != null))
			{

				// A spawn has a path when any of the path files holds a path with its name.
				for (int p = 0; p < this.pathList.length; p++)
				{
					if ((SceneDataLoader.getInstance().getPath(this.pathList[p], spawnName) != null))
					{
						hasPath = true;
						break;
					}
				}

			}

			if ((!hasPath) && (this.spawnNames[i] != null))
			{
				MainCanvas.addMessage("no path: " + this.spawnNames[i]);
			}

			Enemy spawn = this.spawnActors[i];
			if (spawn != null)
			{

				// Because of operator precedence, totalHealth > 0 applies only to BOSS_1; BOSS_3
				// and BOSS_2 always take this branch and become the boss even when totalHealth is
				// zero.
				if (((this.totalHealth > 0) && (spawn.type == Enemy.BOSS_1)) || (spawn.type == Enemy.BOSS_3)
				    || (spawn.type == Enemy.BOSS_2))
				{
					// Boss health is scaled from the summed maxHealth of every spawn entry: 0.8x
					// on level 3, 2x on level 7 and 2.4x on level 11; for example, a total of 500
					// on level 11 gives 1200. Other levels keep the boss's own maximum.
					if (MainCanvas.currentLevel == 3)
					{
						spawn.setMaxHealth((int) (this.totalHealth * 0.8F));
					}
					else if (MainCanvas.currentLevel == 7)
					{
						spawn.setMaxHealth(this.totalHealth * 2);
					}
					else if (MainCanvas.currentLevel == 11)
					{
						spawn.setMaxHealth((int) (this.totalHealth * 2.4F));
					}

					// When several entries qualify, the last one becomes bossActor.
					this.bossActor = spawn;
				}

				// entries sharing a spawn time are spread along the camera path
				int prevTime = this.spawnTimes[i];
				this.spawnTimes[i] = (cameraActor.path.timeToIndex(this.spawnTimes[i])
				                      + alignOffset * this.spawnActors[i].squadInterval);

				if ((i + 1 < this.spawnCount) && (this.spawnTimes[(i + 1)] == prevTime))
				{
					alignOffset++;
				}
				else
				{
					alignOffset = 0;
				}

			}
		}

		// For example, a total health of 500 gives bonusBase 5000.
		bonusBase = (this.totalHealth * 10);

		MainCanvas.statusText = "enemies inited";
	}

	private void unloadCachedPaths()
	{
		MainCanvas.statusText = "paths unloaded";
	}

	/**
	 * Loads the interface atlas (assetsLoaded is already true when loadResources calls this), the
	 * shared in-game animations, and the enemy set for the level: levels 0 to 2 use set 1; 3, 5, 6
	 * and 7 use set 2 with bosses on 3 and 7; 8, 9 and 11 use set 3 with a boss on 11; 4 and 10
	 * use the mini-game set.
	 */
	private void loadGameObjects()
	{
		if (this.assetsLoaded)
		{
			Painter.preload("interface.obj", "pieces.png");
			atlas = Painter.loadAtlas("interface.obj", "pieces.png");
		}

		MainCanvas.statusText = "inteface loaded";

		this.animations = new TileLayer[5];

		TileLayer.load("in_game.anm3");

		MainCanvas.statusText = "ingame loaded";

		if ((MainCanvas.currentLevel == 0) || (MainCanvas.currentLevel == 1) || (MainCanvas
		                                                                                .currentLevel == 2))
		{
			TileLayer.load("en_set_1.anm3");
			MainCanvas.statusText = "enemies loaded";
		}
		else if ((MainCanvas.currentLevel == 3) || (MainCanvas.currentLevel == 5)
		         || (MainCanvas.currentLevel == 6) || (MainCanvas.currentLevel == 7))
		{
			TileLayer.load("en_set_2.anm3");
			MainCanvas.statusText = "enemies loaded";

			if (MainCanvas.currentLevel == 3)
			{
				TileLayer.load("boss_1.anm3");
				MainCanvas.statusText = "boss loaded";
			}

			if (MainCanvas.currentLevel == 7)
			{
				TileLayer.load("boss_2.anm3");
				MainCanvas.statusText = "boss loaded";
			}

		}
		else if ((MainCanvas.currentLevel == 8) || (MainCanvas.currentLevel == 9) || (MainCanvas
		                                                                                     .currentLevel == 11))
		{
			TileLayer.load("en_set_3.anm3");
			MainCanvas.statusText = "enemies loaded";

			if (MainCanvas.currentLevel == 11)
			{
				TileLayer.load("boss_3.anm3");
				MainCanvas.statusText = "boss loaded";
			}

		}
		else if ((MainCanvas.currentLevel == 4) || (MainCanvas.currentLevel == 10))
		{
			TileLayer.load("mini_game.anm3");
			MainCanvas.statusText = "minigame loaded";
		}

		// Effect types map to animations: 1 explosion, 2 big_hit, 3 hit, 4 big_explosion. Because
		// addEffect is called with a projectile's kind, kinds 1 to 4 select these.
		this.animations[1] = TileLayer.getLayer("in_game.anm3", "explosion");

		this.animations[2] = TileLayer.getLayer("in_game.anm3", "big_hit");

		this.animations[3] = TileLayer.getLayer("in_game.anm3", "hit");

		this.animations[4] = TileLayer.getLayer("in_game.anm3", "big_explosion");

		if (MainCanvas.playerShip != null)
			MainCanvas.playerShip.update();
		MainCanvas.statusText = "hero inited";

	}

	/**
	 * Starts or restarts play. With a checkpoint recorded, pauseOffset is chosen so that
	 * elapsedTime equals resumeTime: currentTime 90000 and resumeTime 41000 give pauseOffset 49000
	 * and elapsedTime 41000. resumeFlag is not cleared on that path, so a later reset resumes
	 * again.
	 */
	public final void resetLevel()
	{
		MainCanvas.currentTime = MainCanvas.getGameTime();
		finished = false;
		if ((this.resumeFlag) && (this.resumeTime != -1))
		{
			int resume = this.resumeTime;
			pauseOffset = MainCanvas.currentTime - resume;
			this.spawnIndex = this.resumeSpawnIndex;
			cameraActor.startAfter(resume);

			score = this.resumeScore;
			hitCount = this.resumeHits;
		}
		else
		{
			pauseOffset = MainCanvas.currentTime;
			this.spawnIndex = 0;
			cameraActor.start();

			score = 0;
			hitCount = 0;
			this.spawnedCount = 0;
			this.resumeFlag = false;
		}

		elapsedTime = MainCanvas.currentTime - pauseOffset;


		MainCanvas.playerShip.reset();

		// Levels 4 and 10 switch the ship to other control modes with manual fire; level 4 also
		// sets camera speed to 3.0, replacing the difficulty-based value.
		if (MainCanvas.currentLevel == 4)
		{
			MainCanvas.playerShip.setAutoFire(false);
			MainCanvas.playerShip.setDifficultyScale(2.0F);
			MainCanvas.playerShip.setControlMode((byte) 2);
			MainCanvas.playerShip.resetReloadTimer();
			cameraActor.speed = 3.0F;
		}
		else if (MainCanvas.currentLevel == 10)
		{
			MainCanvas.playerShip.setAutoFire(false);
			MainCanvas.playerShip.setControlMode((byte) 3);
			MainCanvas.playerShip.setLeftSpeedScale(0.8F);
			MainCanvas.playerShip.setRightSpeedScale(1.2F);
			MainCanvas.playerShip.setDifficultyScale(0.5F);
			MainCanvas.playerShip.resetReloadTimer();
		}
		else
		{
			MainCanvas.playerShip.setControlMode((byte) 1);
			MainCanvas.playerShip.setAutoFire(true);
		}

		// The shared lists are emptied so nothing from a previous attempt carries over.
		heroShots.removeAllElements();
		heroEffects.removeAllElements();
		enemyShots.removeAllElements();
		liveActors.removeAllElements();
		weapons.removeAllElements();
		pickups.removeAllElements();

		// reset every actor and its chained children for replay
		for (int i = 0; i < this.actors.size(); i++)
		{
			Enemy actor = ((Enemy) this.actors.elementAt(i));
			while (actor != null)
			{
				actor.reset();
				actor = actor.child;
			}
		}

		// clear the effect slots
		effectTypes = new byte[MAX_EFFECTS];

		this.healthBar.reset();
		armorBar.reset();

	}

	/**
	 * Builds three HUD lines: hits/enemies, time as m:ss, and score. For example, elapsedTime
	 * 125400 gives 125 s, which shows as "2:05".
	 */
	public static String[] getHudLabels()
	{
		int time = elapsedTime / 1000;
		int min = time / 60;
		int sec = time % 60;
		String secStr = "" + sec;
		if (secStr.length() == 1)
			secStr = "0" + secStr;

		return new String[]{Painter.getString(116) + ":" + "}}" + hitCount + "/" +
		                    enemyCount, Painter.getString(117) + ":" + "}}" + min + ":" +
		                                secStr, Painter
				.getString(118) + ":" + "}}" + score};
	}

	/**
	 * Unloads every animation set whatever the level loaded, releases actors before clearing the
	 * lists, releases the camera, drops the path files and the loader singleton, then loads win
	 * resources and disposes the form. It dereferences actors, cameraActor and pathList, so
	 * loadResources must have run.
	 */
	public final void unloadResources()
	{
		TileLayer.unload("in_game.anm3");
		TileLayer.unload("en_set_1.anm3");
		TileLayer.unload("en_set_2.anm3");
		TileLayer.unload("boss_1.anm3");
		TileLayer.unload("boss_2.anm3");
		TileLayer.unload("en_set_3.anm3");
		TileLayer.unload("boss_3.anm3");
		TileLayer.unload("mini_game.anm3");

		if (this.loader != null)
			this.loader = null;

		for (int i = 0; (this.actors != null) && (i < this.actors.size()); i++)
		{
			Enemy enemy = (Enemy) this.actors.elementAt(i);
			if (enemy != null)
				enemy.release();
		}

		this.actors.removeAllElements();
		heroShots.removeAllElements();
		heroEffects.removeAllElements();
		enemyShots.removeAllElements();
		liveActors.removeAllElements();
		weapons.removeAllElements();
		pickups.removeAllElements();

		instance = null;

		this.animations = null;

		cameraActor.release();
		GameScene.activeCamera = null;
		this.cameraRig = null;

		CachedAnimation.clearCache();

		for (int i = 0; i < this.pathList.length; i++)
		{
			SceneDataLoader.getInstance().unload(this.pathList[i]);
		}

		SceneDataLoader.clearInstance();
		MainCanvas.loadWinResources();

		super.dispose();
	}

	/**
	 * Puts the effect in the first free slot (type 0) and stamps it with elapsedTime; when all ten
	 * slots are busy, any type other than 4 is dropped.
	 */
	public static void addEffect(byte effect, int posX, int posY)
	{
		for (int i = 0; i < effectTypes.length; i++)
		{
			if (effectTypes[i] == 0)
			{
				effectTypes[i] = effect;
				effectStart[i] = elapsedTime;
				effectX[i] = posX;
				effectY[i] = posY;
				return;
			}
		}

		// a big explosion takes over the first slot when all are busy
		if (effect == 4)
		{
			effectTypes[0] = effect;
			effectStart[0] = elapsedTime;
			effectX[0] = posX;
			effectY[0] = posY;
		}
	}

	public static SplinePath getCameraSpline()
	{
		return cameraActor.path;
	}

	/**
	 * Returns the first registered actor with the same type, or null when there is none or nothing
	 * is registered.
	 */
	public final Enemy findActorOfType(Enemy sample)
	{
		for (int i = 0; (this.actors != null) && (i < this.actors.size()); i++)
		{
			Enemy actor = (Enemy) this.actors.elementAt(i);
			if (actor.type == sample.type)
				return actor;
		}

		return null;
	}

	public final void addSpawn(Enemy actor, int time, String pathName, float speed)
	{
		// An actor with a positive squadSize adds that many entries that share one time and path; a
		// squadSize of zero or less still adds one entry.
		if (actor.squadSize > 0)
		{
			for (int i = 0; i < actor.squadSize; i++)
			{
				addSpawnEntry(actor, time, pathName, speed);
			}
			return;
		}

		addSpawnEntry(actor, time, pathName, speed);
	}

	/**
	 * Times are divided by difficulty and pass through a short: 12000 at 1.2 gives 10000, and only
	 * results up to 32767 survive unchanged. Each entry adds the actor's maxHealth to totalHealth
	 * and counts one enemy.
	 */
	private void addSpawnEntry(Enemy actor, int time, String pathName, float speed)
	{
		this.spawnTimes[this.spawnCount] = (short) (time / this.difficultyScale);
		this.spawnNames[this.spawnCount] = pathName;
		this.spawnActors[this.spawnCount] = actor;
		this.spawnSpeeds[this.spawnCount] = speed;
		this.spawnCount++;
		this.totalHealth += actor.maxHealth;
		enemyCount++;
	}

	/**
	 * Registers the actor, adds its spawn entries from its emit frame, tag and speed, and keeps
	 * labelled actors for findActorByLabel.
	 */
	public final void addActor(Enemy actor)
	{
		if (this.actors == null)
		{
			this.actors = new Vector();
		}

		this.actors.addElement(actor);
		int time = actor.getEmitFrame();
		String pathName = actor.getTag();
		addSpawn(actor, time, pathName, actor.speed);

		if (actor.getLabel() != null)
		{
			if (this.namedActors == null)
			{
				this.namedActors = new Vector();
			}
			this.namedActors.addElement(actor);
		}
	}

	/**
	 * Returns the first labelled actor whose label matches; because initActors discards this list,
	 * lookups only work before it runs.
	 */
	public final Enemy findActorByLabel(String label)
	{
		if (this.namedActors == null)
		{
			return null;
		}

		for (int i = 0; i < this.namedActors.size(); i++)
		{
			Enemy actor = (Enemy) this.namedActors.elementAt(i);
			if (actor.getLabel().equals(label))
				return actor;
		}

		return null;
	}

	/**
	 * The HUD is anchored at the bottom centre of the screen: the LOCATOR offset is added to
	 * (screenWidth/2, screenHeight), and each element's offset is added to that point.
	 */
	private void initHud()
	{

		this.hudAnim = TileLayer.getLayer("interface.anm3", "6");

		int x = MainCanvas.screenWidth / 2 +
		        TileLayer.getPosition(this.hudAnim, true, 0, "LOCATOR", true);
		int y = MainCanvas.screenHeight +
		        TileLayer.getPosition(this.hudAnim, false, 0, "LOCATOR", true);

		this.healthPos = new int[]{x + TileLayer.getPosition(this.hudAnim, true, 0, "health", true),
		                           y + TileLayer.getPosition(this.hudAnim, false, 0, "health", true)};
		this.armorPos = new int[]{x + TileLayer.getPosition(this.hudAnim, true, 0, "armor", true),
		                          y + TileLayer.getPosition(this.hudAnim, false, 0, "armor", true)};
		this.weaponPos = new int[]{x + TileLayer.getPosition(this.hudAnim, true, 0, "weapon", true),
		                           y + TileLayer.getPosition(this.hudAnim, false, 0, "weapon", true)};
		this.scorePos = new int[]{x + TileLayer.getPosition(this.hudAnim, true, 0, "score", true),
		                          y + TileLayer.getPosition(this.hudAnim, false, 0, "score", true)};

		int hudHeight = TileLayer.getSpanY(this.hudAnim);
		// The gameplay height excludes the HUD, whose height is its getSpanY.
		MainCanvas.playerShip.screenHeight = (MainCanvas.screenHeight - hudHeight);


		// The health bar's range is the ship's maxHealth; the other two bars are built from the
		// ship's reloadTimer and chargeTimer.
		this.healthBar = new LoadingIndicator(5, 11, -1, MainCanvas.playerShip.maxHealth, false, (byte) 2);
		this.healthBar.reset();
		armorBar = new LoadingIndicator(6, 108, 109, MainCanvas.playerShip.reloadTimer, (byte) 2);
		armorBar.reset();
		weaponBar = new LoadingIndicator(105, 107, 106, MainCanvas.playerShip.chargeTimer, (byte) 2);
		weaponBar.reset();

		// Levels outside 0 to 11 keep the previous backColor.
		switch (MainCanvas.currentLevel)
		{
			case 0:
			case 1:
				this.backColor = 0x385918;
				break;

			case 2:
			case 3:
				this.backColor = 0x746C5C;
				break;

			case 4:
				this.backColor = 0x349087;
				break;

			case 5:
			case 6:
			case 7:
			case 9:
				this.backColor = 0x1B7496;
				break;

			case 8:
				this.backColor = 0xECF4FC;
				break;

			case 10:
			case 11:
				this.backColor = 0xC8170D;
				break;
		}

		MainCanvas.statusText = "init2D complited";

	}

	/**
	 * Runs one frame. Nothing happens until the loader has loaded; the first loaded frame resets
	 * the level. After that, each frame moves the clock, projectiles, spawns, enemies, shots and
	 * pickups, checks for level end, and moves and shakes the camera. Exceptions are printed and
	 * the frame ends.
	 */
	public final void update()
	{

		try
		{
			super.update();

			if (this.loader == null)
			{
				return;
			}

			if (!this.loader.loaded)
			{
				this.started = false;
				return;
			}

			// On the first loaded frame the level and camera path data are unloaded, the level is
			// reset, and initial is cleared so that keys start acting.
			if ((!this.started) && (this.loader.loaded))
			{
				this.started = true;

				SceneDataLoader.getInstance().unload(this.levelPath);
				SceneDataLoader.getInstance().unload(this.cameraPath);

				MainCanvas.statusText = "";
				MainCanvas.statusTextB = "";
				MainCanvas.statusTextC = "";
				MainCanvas.statusText = "Scene loaded";
				MainCanvas.loadingIndicator.reset();
				resetLevel();
				initial = false;
			}

			lastTime = elapsedTime;
			elapsedTime = MainCanvas.currentTime - pauseOffset;

			if (MainCanvas.playerShip != null)
			{
				MainCanvas.playerShip.updatePosition(GameScene.activeCamera);
			}

			// after a long frame, run an extra projectile step halfway through it
			int frameTime = elapsedTime - lastTime;
			// For example, a 200 ms frame runs an enemy-shot pass with the clock set back 100 ms,
			// restores the clock, then runs the normal pass, so shots move in two steps.
			if (frameTime > 120)
			{
				int currentMillis = MainCanvas.currentTime;
				MainCanvas.currentTime -= frameTime / 2;
				elapsedTime = MainCanvas.currentTime - pauseOffset;
				updateProjectiles();
				MainCanvas.currentTime = currentMillis;
				elapsedTime = currentMillis - pauseOffset;
			}

			updateProjectiles();

			// Every entry whose time has passed is released, so several can spawn in one frame.
			while (this.spawnIndex < this.spawnCount &&
			       this.spawnTimes[this.spawnIndex] < elapsedTime)
			{
				Enemy actor = this.spawnActors[this.spawnIndex];

				// spawnSplit supplies another instance while the current one is still live; null
				// means the entry is skipped.
				while (actor != null && liveActors.contains(actor))
				{
					actor = actor.spawnSplit();
				}

				if (actor == null)
				{
					this.spawnIndex++;
					continue;
				}

				actor.reset();
				actor.setTag(this.spawnNames[this.spawnIndex]);
				actor.setSpeed(this.spawnSpeeds[this.spawnIndex]);
				for (int i = 0; i < this.pathList.length; i++)
					actor.selectPath(this.pathList[i]);
				actor.start();

				// Only guns with a healthBar join weapons, so only they can be hit by enemy shots
				// in rackHitBy.
				for (int i = 0; i < actor.guns.length; i++)
				{
					if ((actor.guns[i] != null) && (actor.guns[i].healthBar != null))
						weapons.addElement(actor.guns[i]);
				}

				actor.updatePosition(GameScene.activeCamera);
				// With 50 entries, a spawn gets a bonus when its index exceeds spawnedCount * 10,
				// so indexes 1, 11, 21 and so on qualify. The value is bonusBase / 8, for example
				// 625 when bonusBase is 5000.
				if (this.spawnIndex > this.spawnedCount * this.spawnCount / 5)
				{
					actor.bonusValue = (short) (bonusBase * 0.5F / 4.0F);
					this.spawnedCount += 1;
				}
				else
				{
					actor.bonusValue = 0;
				}

				// remember a checkpoint to resume from
				if (actor.isCheckpoint())
				{
					this.resumeFlag = true;
					// Play resumes one second before the checkpoint spawn.
					this.resumeTime = (this.spawnTimes[this.spawnIndex] - 1000);
					if (this.resumeTime < 0)
						this.resumeTime = 0;
					this.resumeSpawnIndex = this.spawnIndex;
					this.resumeScore = score;
					this.resumeHits = hitCount;
				}

				this.spawnIndex += 1;
				liveActors.addElement(actor);
			}

			for (int i = 0; i < liveActors.size(); i++)
			{
				Enemy enemy = (Enemy) liveActors.elementAt(i);

				// Actors that are finished, out of health, or of type PLAYER_SHIP leave the list at once
				// unless they are still dying. i is stepped back to account for the removal.
				if ((!enemy.isDying()) &&
				    (enemy.isFinished() || enemy.health <= 0.0F || enemy.type == Enemy.PLAYER_SHIP))
				{
					liveActors.removeElementAt(i);
					i--;
					continue;
				}

				enemy.updatePosition(GameScene.activeCamera);

				// On contact, a bonus enemy takes 10000 damage and the ship takes none. Otherwise
				// both trade health: with ship 30 and enemy 50, the enemy takes 30 and the ship
				// takes 50, captured before the first hit.
				if (MainCanvas.playerShip != null && !MainCanvas.playerShip.isInvulnerable())
				{
					if (enemy.isVulnerable())
					{
						if (actorsOverlap(MainCanvas.playerShip, enemy))
						{
							int enemyHealth = (int) enemy.health;
							if (enemy.bonus)
							{
								enemy.applyDamage(10000.0F);
							}
							else
							{
								enemy.applyDamage(MainCanvas.playerShip.health);
								MainCanvas.playerShip.applyDamage(enemyHealth);
							}
						}
					}
				}

			}

			for (int i = 0; i < heroShots.size(); i++)
			{
				Projectile projectile = (Projectile) heroShots.elementAt(i);
				// An entry is removed when isExpired() returns true, so elsewhere that flag means
				// the projectile is spent. The same pattern is used for pickups, enemy shots and
				// hero effects.
				if ((projectile != null) && (projectile.isExpired()))
				{
					heroShots.removeElementAt(i);
					i--;
				}
				else if (projectile != null)
				{
					projectile.update();

					if ((MainCanvas.playerShip == null) || (MainCanvas.playerShip.isInvulnerable()))
						continue;
					if (projectile.visible)
					{
						if (actorHitBy(MainCanvas.playerShip, projectile))
						{
							if (projectile.visible)
							{

								MainCanvas.playerShip.onHit(projectile);
								// A kind-4 shot is hidden rather than killed, and it stays in the
								// list until it expires.
								if (projectile.kind == 4)
									projectile.visible = false;
								else
									projectile.kill();
							}
						}

					}

				}

			}

			for (int i = 0; i < pickups.size(); i++)
			{
				Projectile projectile = (Projectile) pickups.elementAt(i);
				if ((projectile != null) && (projectile.isExpired()))
				{
					pickups.removeElementAt(i);
					i--;
				}
				else if (projectile != null)
				{
					projectile.update();

					if ((MainCanvas.playerShip == null) ||
					    (!actorHitBy(MainCanvas.playerShip, projectile)))
						continue;
					// A touched pickup is killed and its value added to score; it leaves the list
					// on a later frame, once isExpired is true.
					projectile.kill();

					score += projectile.value;
				}

			}

			this.healthBar.activate();
			this.healthBar.advanceTimer((int) MainCanvas.playerShip.health);
			// The level ends when the ship is not respawning, the last paint showed no effects,
			// and either every spawn has been released with none alive, or, on level 11, every
			// spawn has been released and the boss is dead.
			boolean allClear =
					(!MainCanvas.playerShip.isRespawning()) &&
					(this.allClear) &&
					(((this.spawnIndex >= this.spawnCount) && (liveActors.size() == 0)) || (
							(MainCanvas.currentLevel == 11) &&
							(this.spawnIndex >= this.spawnCount) && (this.bossActor != null) &&
							(this.bossActor.health <= 0.0F)));

			// Any effect slot still in use also holds the level open.
			for (int i = 0; i < effectTypes.length; i++)
			{
				allClear = (allClear) && (effectTypes[i] == 0);
			}

			if (allClear)
			{


				MainCanvas.playSound(MainCanvas.SOUND_WIN);
				this.finished = true;
				if ((MainCanvas.currentLevel == 4) ||
				    (MainCanvas.currentLevel == 10))
				{
					hitCount = (enemyCount = 0);
				}

				// currentLevel always advances. progress is raised only up to levelCount, and the
				// score is added to the totals only when the new level is beyond progress; on a
				// replay of a cleared level the score is zeroed.
				if (++MainCanvas.currentLevel > MainCanvas.progress)
				{
					if (MainCanvas.currentLevel <= MainCanvas.levelCount)
						MainCanvas.progress = MainCanvas.currentLevel;
					MainCanvas.score += score;
					MainCanvas.bonus = ((int) (MainCanvas.bonus + score * this.scoreMultiplier));
				}
				else
				{
					score = 0;
				}

				FormWidget.pushScene(Dialog.createWithField(Painter.getString(28), true, new ActionButton(this, (short) 66, 53), true));

			}

			cameraActor.step();
			// During a shake the offset is sin(elapsedTime / 30) * amplitude. It rotates cameraRig
			// and shifts activeCamera by offset/20 on x, offset/30 on z and offset/40 on y; with
			// amplitude 2, x moves at most 0.1. Both are the same object only when prebuiltCamera
			// is set.
			if ((shakeUntil != -1) && (shakeUntil + shakeDuration >= elapsedTime))
			{
				float shake = (float) Math.sin(elapsedTime / TICK) * shakeAmplitude;
				cameraRig.cameraNode.applyRotation(new Quaternion(shake, shake, shake));

				GameScene.activeCamera.cameraNode.translation.x += shake / MOVE_CAMERA;
				GameScene.activeCamera.cameraNode.translation.z -= shake / (MOVE_CAMERA * 1.5F);
				GameScene.activeCamera.cameraNode.translation.y += shake / (MOVE_CAMERA * 2);

				GameScene.activeCamera.cameraNode.updateTransform();

			}
			else
			{
				// Returning to -1 lets startShake accept a new shake.
				shakeUntil = -1;
			}
			this.cameraRig.apply();
			this.loader.updateCamera(this.cameraRig, cameraActor);

			MainCanvas.repaintNeeded = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Moves each enemy shot and tests it against on-screen gun racks, then vulnerable on-screen
	 * live actors, then the shots in heroEffects. Kinds 1 and 3 die on their first hit; kind 4 is
	 * hidden after any hit; kind 2 damages only one target, preferring the rack with the largest
	 * anim y, otherwise the actor with the largest screen y. Exceptions are caught per shot so the
	 * loop goes on.
	 */
	private void updateProjectiles()
	{
		for (int i = 0; i < enemyShots.size(); i++)
		{
			Projectile projectile = (Projectile) enemyShots.elementAt(i);
			if ((projectile != null) && (projectile.isExpired()))
			{
				enemyShots.removeElementAt(i);
				i--;
			}
			else if (projectile != null)
			{
				try
				{
					projectile.update();
					boolean playerDamaged = false;
					AttackPattern topRack = null;
					int j = 0;
					// The rack loop stops once the shot expires or is hidden.
					while ((!projectile.isExpired()) && (projectile.visible) && (j < weapons.size()))
					{
						AttackPattern rack = (AttackPattern) weapons.elementAt(j);
						if (!rack.host.onScreen)
						{
							j++;
							continue;
						}

						boolean hit = (rack.getPosition() != null) && (rackHitBy(rack,
						                                                       projectile));
						if (hit)
						{
							if ((projectile.kind == 1) || (projectile.kind == 3))
							{
								projectile.kill();
							}
							else
							{
								playerDamaged = true;
							}

							if (projectile.kind == 2)
							{
								if (topRack == null)
									topRack = rack;
								else if (rack.getAnimY() > topRack.getAnimY())
									topRack = rack;
							}
							else
							{
								rack.onHit(projectile);
							}

						}

						j++;
					}

					Enemy topActor = null;
					j = 0;
					while ((projectile.visible) && (j < liveActors.size()))
					{
						Enemy target = (Enemy) liveActors.elementAt(j);
						if ((!target.isVulnerable()) || (!target.onScreen))
						{
							j++;
							continue;
						}

						boolean hit = actorHitBy(target, projectile);
						if (hit)
						{
							if ((projectile.kind == 1) || (projectile.kind == 3))
							{
								projectile.kill();
							}
							else
							{
								playerDamaged = true;
							}

							if (projectile.kind == 2)
							{
								if (topActor == null)
									topActor = target;
								else if (target.transform.screenPos[1] >
								         topActor.transform.screenPos[1]) topActor = target;
							}
							else
							{
								target.onHit(projectile);
							}
						}

						j++;
					}

					if ((playerDamaged) && (projectile.kind == 4))
					{
						projectile.visible = false;
					}
					else if (projectile.kind == 2)
					{
						// A rack hit always takes priority over an actor hit; with no hit at all,
						// the overlay is cleared.
						if (topRack != null)
							topRack.onHit(projectile);
						else if (topActor != null)
							topActor.onHit(projectile);
						else
							projectile.overlay = null;
					}

					j = 0;
					// Hero shots cancel shootable enemy shots (kept in heroEffects). Both sides are
					// handled on contact and a type-3 effect is spawned at the point of collision.
					while ((projectile.visible) && (j < heroEffects.size()))
					{
						Projectile enemyShot = (Projectile) heroEffects.elementAt(j);
						if (enemyShot.isExpired())
						{
							heroEffects.removeElementAt(j);
							j--;
						}
						else
						{
							boolean hit = rectsOverlap(enemyShot, projectile);
							if (hit)
							{
								if ((projectile.kind == 1) || (projectile.kind == 3))
								{
									projectile.kill();
								}
								enemyShot.kill();
								addEffect((byte) 3, enemyShot.getLeft(),
								          enemyShot.getBottom());
							}
						}

						j++;
					}
				}
				catch (Exception e)
				{
					System.out.println();
				}
			}
		}
	}

	/**
	 * Kinds 1 and 3 put the effect at the projectile's own point; kinds 2 and 4 use the
	 * projectile's x and the target's screen y; other kinds add no effect. The effect type equals
	 * the kind.
	 */
	static void applyHitEffect(Projectile projectile, Enemy target)
	{
		if ((projectile.kind == 1) || (projectile.kind == 3))
		{
			addEffect(projectile.kind, projectile.getLeft(), projectile.getBottom());
		}
		else if ((projectile.kind == 2) || (projectile.kind == 4))
		{
			addEffect(projectile.kind, projectile.getLeft(), target.transform.screenPos[1]);
		}
	}

	static void applyHitEffectAt(Projectile projectile, int y)
	{
		if ((projectile.kind == 1) || (projectile.kind == 3))
		{
			addEffect(projectile.kind, projectile.getLeft(), projectile.getBottom());
		}
		else if ((projectile.kind == 2) || (projectile.kind == 4))
		{
			addEffect(projectile.kind, projectile.getLeft(), y);
		}
	}

	/**
	 * The test is strict: A at 10 with extent 5 and B at 18 with extent 4 overlap, since 8 < 9,
	 * but at 19 they only touch and do not overlap.
	 */
	private static boolean rectsOverlap(int leftA, int bottomA, int extentXA, int extentYA,
	                                    int leftB, int bottomB, int extentXB, int extentYB)
	{
		// Two boxes overlap when the centre distance on each axis is below the sum of their
		// extents.
		return (Math.abs(leftB - leftA) < (extentXA + extentXB)) && (Math.abs(bottomB - bottomA) <
		                                                         (extentYA + extentYB));
	}

	private static boolean rectsOverlap(Projectile a, Projectile b)
	{
		return rectsOverlap(a.getLeft(), a.getBottom(), a.getHitWidth(), a.getHitHeight(), b.getLeft(),
		                    b.getBottom(), b.getHitWidth(), b.getHitHeight());
	}

	private static boolean rackHitBy(AttackPattern rack, Projectile p)
	{
		short[] coords = rack.getPosition();
		// The rack's hit box uses its bar's hit width on x and hit height on y; a rack without a
		// bar has zero extent and is hit only when the projectile's own extents cover the
		// distance.
		return rectsOverlap(coords[0] + rack.getHitX(), coords[1] + rack.getHitY(),
		                    rack.healthBar == null ? 0 : rack.healthBar.getHitWidth(),
		                    rack.healthBar == null ? 0 : rack.healthBar.getHitHeight(),
		                    p.getLeft(), p.getBottom(), p.getHitWidth(), p.getHitHeight());
	}

	private static boolean actorsOverlap(PathFollower a, PathFollower b)
	{
		short[] posA = a.transform.screenPos;
		short[] posB = b.transform.screenPos;
		// Each actor's box is its transform position shifted by its animation offset, with hit
		// width as the x extent and hit height as the y extent.
		return rectsOverlap(posA[0] + a.anim.anchorX, posA[1] + a.anim.anchorY,
		                    a.anim.getHitWidth(), a.anim.getHitHeight(),
		                    posB[0] + b.anim.anchorX, posB[1] + b.anim.anchorY,
		                    b.anim.getHitWidth(), b.anim.getHitHeight());
	}

	/**
	 * Builds the actor's box the same way as actorsOverlap and tests it against the projectile's
	 * box.
	 */
	private boolean actorHitBy(Enemy actor, Projectile projectile)
	{
		short[] position = actor.transform.screenPos;
		int left = position[0] + actor.anim.anchorX;
		int bottom = position[1] + actor.anim.anchorY;
		return rectsOverlap(left, bottom, actor.anim.getHitWidth(), actor.anim.getHitHeight(),
		                    projectile.getLeft(), projectile.getBottom(), projectile.getHitWidth(),
		                    projectile.getHitHeight());
	}

	private static final float MOVE_CAMERA = 20.0F;
	/**
	 * The sine argument gains one radian every 30 ms, so one shake cycle takes about 188 ms.
	 */
	private static final float TICK = 30.0F;

	/**
	 * Ignored while a shake is running; a new shake starts at the current elapsedTime.
	 */
	public static void startShake(float amplitude, int duration)
	{
		if (GameScene.shakeUntil != -1)
			return;
		GameScene.shakeDuration = duration;
		shakeAmplitude = amplitude;
		GameScene.shakeUntil = elapsedTime;
	}

	/**
	 * Draws the 3D layers, then the actors, then shots in an order that depends on whether a boss
	 * is live, then pickups, effect slots, the HUD and the bars. Exceptions end the renderer and
	 * the method still returns true.
	 */
	public final boolean paint(Graphics gfx, int x, int y)
	{

		try
		{
			this.frameCount++;
			super.paint(gfx, x, y);
			this.renderer.begin(gfx);
			this.loader.renderLayers(this.renderer, this.cameraRig, null);

			this.renderer.clear();

			if (this.assetsLoaded)
			{
				this.renderer.end();
			}

			Enemy boss = null;

			// Walking backward, an actor with children is held back as the boss (the earliest such
			// in the list wins). Actors without a parent, or with a parent and drawUnder set, are
			// drawn now; other child actors are not drawn in this loop.
			for (int i = liveActors.size() - 1; i >= 0; i--)
			{
				Enemy indexed = (Enemy) liveActors.elementAt(i);
				if ((indexed != null) && (indexed.children != null))
					boss = indexed;
				else if (indexed != null && indexed.parent == null
				         || indexed != null && indexed.parent != null && indexed.drawUnder)
					indexed.render(this.renderer, GameScene.activeCamera, atlas);

			}

			// With a boss present, hero shots not owned by the boss go beneath it and the boss's
			// own shots go above it, followed by the ship and the enemy shots.
			if (boss != null)
			{

				for (int i = 0; i < heroShots.size(); i++)
				{
					Projectile projectile = (Projectile) heroShots.elementAt(i);
					if ((projectile == null) || (projectile.owner == boss))
						continue;
					projectile.draw(gfx, atlas);
				}
				boss.render(this.renderer, GameScene.activeCamera, atlas);
				for (int i = 0; i < heroShots.size(); i++)
				{
					Projectile projectile = (Projectile) heroShots.elementAt(i);
					if ((projectile == null) || (projectile.owner != boss))
						continue;
					projectile.draw(gfx, atlas);
				}

				if (MainCanvas.playerShip != null)
					MainCanvas.playerShip.render(this.renderer, GameScene.activeCamera, atlas);

				for (int i = 0; i < enemyShots.size(); i++)
				{
					Projectile projectile = (Projectile) enemyShots.elementAt(i);
					if (projectile != null) projectile.draw(gfx, atlas);
				}

			}
			else
			{
				if (MainCanvas.playerShip != null)
					MainCanvas.playerShip.render(this.renderer, GameScene.activeCamera, atlas);

				Projectile swirl = null;

				for (int i = 0; i < enemyShots.size(); i++)
				{
					Projectile projectile = (Projectile) enemyShots.elementAt(i);
					if (projectile == null) continue;
					// The last kind-4 shot found is kept and drawn after the other enemy shots, so
					// it ends up on top.
					if (projectile.kind == 4)
					{
						swirl = projectile;
					}
					else
					{
						projectile.draw(gfx, atlas);
					}

				}

				if (swirl != null)
				{
					swirl.draw(gfx, atlas);
				}

				for (int i = 0; i < heroShots.size(); i++)
				{
					Projectile projectile = (Projectile) heroShots.elementAt(i);
					if (projectile == null) continue;
					projectile.draw(gfx, atlas);
				}

			}

			for (int i = 0; i < pickups.size(); i++)
			{
				Projectile projectile = (Projectile) pickups.elementAt(i);
				if (projectile == null) continue;
				projectile.draw(gfx, atlas);
			}


			// Recomputed on every paint; update reads it to decide whether the level may end.
			this.allClear = true;

			for (int i = 0; i < effectTypes.length; i++)
			{
				if (effectTypes[i] != 0)
				{
					// When TileLayer.paint returns true, the slot is freed; allClear still turns
					// false for this paint.
					if (TileLayer
							    .paint(gfx, this.animations[(effectTypes[i])], false,
							           effectX[i], effectY[i], elapsedTime, effectStart[i], false, false))
						effectTypes[i] = 0;
					this.allClear = false;
				}
			}

			// Drawn from the same bottom-centre anchor that initHud used for the element
			// positions.
			TileLayer.paint(gfx, this.hudAnim, false, MainCanvas.screenWidth / 2,
			                MainCanvas.screenHeight, 0L, 0L, false, false);

			Painter.drawText(gfx, this.scorePos[0], this.scorePos[1], String.valueOf(score),
			                 this.font, 10);

			this.healthBar.draw(gfx, this.healthPos[0], this.healthPos[1]);
			armorBar.draw(gfx, this.armorPos[0], this.armorPos[1]);
			weaponBar.draw(gfx, this.weaponPos[0], this.weaponPos[1]);

			gfx.setColor(0xFF);

		}
		catch (Exception e)
		{
			System.out.println();
			this.renderer.end();
		}

		return true;
	}

	/**
	 * These configuration setters must be called before loadResources, which reads the fields they
	 * set.
	 */
	public final void setReverseCameraPath(boolean reverseCameraPath)
	{
		this.reverseCameraPath = reverseCameraPath;
	}

	public final void setLevelPath(String path)
	{
		this.levelPath = path;
	}

	public final void setCameraPath(String path)
	{
		this.cameraPath = path;
	}

	public final void setPathList(String[] paths)
	{
		this.pathList = paths;
	}

	public final void setPrebuiltCamera(boolean value)
	{
		this.prebuiltCamera = value;
	}

	/**
	 * Input is ignored until the first resetLevel after loading; a press resets repeatAt, and
	 * every event is passed to the player ship.
	 */
	public final void handleKey(boolean pressed, int pressedAt, int keys)
	{

		if (this.initial)
		{
			return;
		}

		if (pressed)
			this.repeatAt = 0;

		if (MainCanvas.playerShip != null)
			MainCanvas.playerShip.onInput(pressedAt, keys);
	}

}
