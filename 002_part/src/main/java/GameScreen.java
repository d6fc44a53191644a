/**
 * Base screen that holds the game's shared static state and runs a fixed-rate frame loop. update()
 * measures a clamped frame delta, runs the subclass's updateLogic, counts play frames, plays a
 * queued sound, refreshes the display and sleeps to fill a 71 ms frame; tick() calls updateGame
 * and then render, unless a transition is in progress. Key presses set keyHoldTicks and add bits
 * to keyMask, or are routed by playState to restart, pause or statistics handling; key releases
 * clear the same bits. loadLevelData fills per-section tables that loadMaps, updateShake and the
 * cheat menu index by roomIndex and sceneSubstate. A scrolling dialog box, a nine-slice box
 * drawer, a statistics text builder and a paged cheat menu all share these static dialog and
 * progress fields.
 */
public abstract class GameScreen {

	static boolean loadingFlag = false;

	// progress tracking
	static int chapter;
	/**
	 * Second index into the per-section tables such as tileSolid, paired with roomIndex as the
	 * first; the cheat menu's level choice and the key 14 restart set it.
	 */
	static int sceneSubstate;
	/**
	 * Entry count of the section that loadLevelData is reading; it only sizes that section's rows.
	 */
	private static int entryCount;
	/**
	 * First index into the per-section tables; the key 14 restart in play state 3 and the cheat
	 * level page set it.
	 */
	static int roomIndex;
	private static int sectionCount;
	static int tickCounter;
	/**
	 * Sum of clamped frame deltas; resetForStart saves it and resetForResume restores it, so time
	 * that update() adds during a transition is discarded.
	 */
	private static int elapsedTime;
	static int stepCount;
	static int frameCount;
	/**
	 * Last frame's delta in ms after Drawing.clamp with bounds 0 and 125.
	 */
	private static int frameDelta;
	private int savedTime;
	/**
	 * Time of the previous update() call, truncated to int; resetState and resetForResume set it
	 * to now so idle time does not enter the next delta.
	 */
	private int lastTime;

	// input state
	static int unusedCounterA;
	static int lastKey;
	/**
	 * Per-key value set on each press (0 for unlisted keys) and cleared on pause, start, resume
	 * and dialog input.
	 */
	static int keyHoldTicks;
	/**
	 * Bits of held keys built from keyToMask: a press ORs its bits in and a release clears them.
	 */
	static int keyMask;
	/**
	 * While true, onKeyPressed and onKeyReleased ignore all input; keys 13 and 14 set it together
	 * with transitioning.
	 */
	static boolean paused = false;

	// transition flags
	static int exitRequested;
	/**
	 * While true, tick() skips updateGame and render, and update() skips sound, display refresh
	 * and frame pacing.
	 */
	static boolean transitioning;
	/**
	 * Screen mode that selects key routing and HUD drawing; showStatistics stores its state
	 * argument here and openCheatMenu sets 7.
	 */
	static int playState;
	static boolean dirtyFlag;
	static int menuCounter = 0;
	/**
	 * Sound id that update() plays on its next non-transitioning call, then sets to -1; queueMusic
	 * sets it to 1.
	 */
	private static int pendingSound;

	// camera / view
	static int cameraX;
	/**
	 * Vertical view offset used for collision windows and dialog placement; resetCamera derives it
	 * from the background map size.
	 */
	static int cameraY;
	protected Loader stageMap;
	/**
	 * Kept equal to shakeX by updateShake and resetCamera.
	 */
	protected int dialogX;
	protected int dialogY;
	protected Loader backgroundMap;
	protected int shakeX;
	protected int shakeY;
	/**
	 * Rest offset captured by resetCamera; updateShake shifts shakeX away from it and restores it
	 * when the tick is negative.
	 */
	private int baseShakeX;

	// per-level map ids and settings
	static short[][] stageMaps;
	/**
	 * Per-section map id rows read by loadLevelData; the cheat level page takes its row length
	 * from backgroundMaps[cheatRoom].
	 */
	static short[][] backgroundMaps;
	/**
	 * Per-entry value that defaults to 3 and is replaced by a tag 0 override in the level file.
	 */
	static short[][] shotDamage;
	/**
	 * Per-entry value that defaults to 12 and is replaced by a tag 1 override; updateShake moves
	 * the player only when the current entry is non-zero.
	 */
	static short[][] tileSolid;
	static int killStreak = 1;
	/**
	 * Index 4 holds the best final score that showStatistics records.
	 */
	static int[] roomScores = new int[20];
	static int[] levelScores = new int[4];
	/**
	 * Slots read in this class: 0 score, 1 kills, 3 and 4 feed the accuracy figure, 6 damage
	 * taken, 7 the chosen script minus one, 8 achievement bits.
	 */
	static int[] statistics;
	static int score;
	static int[] enemyKills;

	// unit / actor references
	static Unit activeActor;
	/**
	 * updateShake does nothing while this is null; its actorFacing sets the sign of the shake.
	 */
	static Renderer weapon;
	Unit playerActor;
	Unit actorFacing;
	Unit targetActor;
	/**
	 * Wrapped result text that showStatistics builds for states 3, 9 and 11.
	 */
	public String[] dialogLines;

	// render caches
	static Bitmap dialogBoxTop;
	/**
	 * Both strips are created once by loadMaps as 240x10 images and are reused by later loads.
	 */
	static Bitmap dialogBoxBottom;

	// dialog / overlay
	public static int activeDialogId = -1;
	/**
	 * Wrapped lines of the open dialog; dialogScroll is the index of the first line drawn.
	 */
	private static String[] dialogText;
	private static int dialogScroll = 0;
	/**
	 * Number of lines that fit in the capped box height; scrolling exists only when dialogText is
	 * longer than this.
	 */
	private static int dialogVisibleLines;
	private static int dialogX0;
	private static int dialogY0;
	private static int dialogWidth;
	private static int dialogHeight;
	private static int textWidth;
	private static int dialogIcon;
	private static int dialogFrame;
	private static int dialogFont;

	// cheat / debug menu
	private static int cheatPage = 0;
	private static int menuCheatTick = 0;
	private static int cheatRoom = 0;
	private static int cheatLevel = 0;
	private static int cheatScript = 0;
	private static int cheatChoice = 0;
	/**
	 * Nine entries; cheatRoom wraps over this length and indexes backgroundMaps, so the level page
	 * needs a row for each of these rooms.
	 */
	private static String[] roomNames = { "Room 0", "Room 1", "Room 2", "Room 3", "Room 4", "Room 5", "Room 6",
			"Room 7", "Room 8" };
	/**
	 * handleCheatKey maps positions 0..8 of this list to pages or return codes, so the order of
	 * items must match its switch.
	 */
	private static String[] cheatMenuItems = { "Go to...", "Go to wave...", "Show frames", "Clear RMS",
			"Get all achievements", "Get ammo +100", "Get hit  +100", "Statistics", "Sound" };
	/**
	 * Animation slots that unloadLevel keeps, and that loadLevelAnimations always lists first.
	 */
	private static final int[] reservedSlots = { 1, 31, 37, 32, 66, 70 };

	// -------------------------------------------------------------------------
	// game loop
	// -------------------------------------------------------------------------

	public final void onKeyPressed(int key) {
		// All input is ignored while paused, so lastKey and keyMask keep the values they had.
		if (paused) {
			return;
		}
		// Stored before any routing, so keys consumed by the branches below still update lastKey.
		lastKey = key;
		// Key 15 in state 3 sets an exit request that update() then reports; in state 4 it shows
		// statistics state 3 and waits 200 ms; in other states it falls through to the hold and
		// mask logic.
		if (key == 15) {
			switch (playState) {
			case 3:
				exitRequested = 2;
				break;
			case 4:
				showStatistics(3);
				GraphicsUtil.sleep(200);
				return;
			}
		} else if (key == 14) {
			switch (playState) {
			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				return;
			// In play state 3 key 14 picks a restart room and substate from chapter, e.g.
			// chapter 1 restarts at room 4, substate 0; any other chapter keeps the current
			// values.
			case 3:
				if (chapter == -1) {
					roomIndex = 0;
					sceneSubstate = 0;
				} else if (chapter == 0) {
					roomIndex = 0;
					sceneSubstate = 1;
				} else if (chapter == 1) {
					roomIndex = 4;
					sceneSubstate = 0;
				} else if (chapter == 2) {
					roomIndex = 5;
					sceneSubstate = 1;
				}
				GameCanvas.menuScreen.startGame();
				return;
			case 4:
				onSelect();
				return;
			default:
				// Pausing also clears held keys so nothing stays pressed when input resumes.
				if (isNoDialogActive()) {
					transitioning = true;
					paused = true;

					keyHoldTicks = 0;
					keyMask = 0;
					return;
				}
				return;
			}
		} else if (key == 13) {
			switch (playState) {
			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				break;
			default:
				if (isNoDialogActive()) {
					transitioning = true;
					paused = true;

					keyHoldTicks = 0;
					keyMask = 0;
					return;
				}
				break;
			}
		}
		int holdTicks;
		// Each key gets a fixed hold value, e.g. key 1 gives 10, key 2 gives 6 and any unlisted
		// key gives 0.
		switch (key) {
		case 2:
			holdTicks = 6;
			break;
		case 5:
		case 19:
			holdTicks = 2;
			break;
		case 9:
		case 18:
			holdTicks = 5;
			break;
		case 6:
		case 16:
			holdTicks = 1;
			break;
		case 3:
		case 17:
			holdTicks = 4;
			break;
		case 10:
			holdTicks = 7;
			break;
		case 4:
			holdTicks = 7;
			break;
		case 8:
			holdTicks = 7;
			break;
		case 1:
			holdTicks = 10;
			break;
		case 7:
		case 20:
			holdTicks = 3;
			break;
		default:
			holdTicks = 0;
		}
		keyHoldTicks = holdTicks;
		// A press adds the key's bits, e.g. key 2 adds mask 20, which is bits 16 and 4.
		int mask = keyToMask(key);
		keyMask |= mask;
	}

	/**
	 * True only when activeDialogId is -1; the pause paths in onKeyPressed consult it, and it can
	 * be overridden.
	 */
	protected boolean isNoDialogActive() {
		if (activeDialogId == -1) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the released key's bits; masks overlap (key 2 gives 20, key 5 gives 4), so releasing
	 * key 5 also clears bit 4 that key 2 set.
	 */
	public final void onKeyReleased(int key) {
		if (paused) {
			return;
		}
		int mask = keyToMask(key);
		keyMask &= ~mask;
	}

	/**
	 * Unmapped keys return 0, so they never change keyMask; several keys return two bits, e.g. key
	 * 8 gives 36 = 32 | 4.
	 */
	private static int keyToMask(int key) {
		switch (key) {
		case 2:
			return 20;
		case 5:
		case 19:
			return 4;
		case 9:
		case 18:
			return 32;
		case 6:
		case 16:
			return 2;
		case 3:
		case 17:
			return 16;
		case 10:
			return 40;
		case 4:
			return 24;
		case 8:
			return 36;
		case 7:
		case 20:
			return 8;
		default:
			return 0;
		}
	}

	/**
	 * Starts a transition: tick() stops, held input is dropped and elapsedTime is saved for
	 * resetForResume to restore.
	 */
	protected final void resetForStart() {
		transitioning = true;
		keyHoldTicks = 0;
		lastKey = 0;
		keyMask = 0;
		savedTime = elapsedTime;
	}

	/**
	 * Ends a transition; lastTime is set to now so the first delta after resuming does not cover
	 * the whole pause.
	 */
	protected final void resetForResume() {
		keyHoldTicks = 0;
		lastKey = 0;
		keyMask = 0;
		elapsedTime = savedTime;
		lastTime = (int) GraphicsUtil.currentTimeMillis();
		transitioning = false;
	}

	public final boolean update() {
		// The start time is read before logic runs, so the sleep below subtracts logic and refresh
		// time from the frame budget.
		int start = (int) GraphicsUtil.currentTimeMillis();
		int now = (int) GraphicsUtil.currentTimeMillis();
		int dt = now - lastTime;
		lastTime = now;
		frameDelta = Drawing.clamp(dt, 0, 125);
		elapsedTime += frameDelta;
		updateLogic();
		// Step and frame counters advance only during play (playState 1) with no dialog open, so
		// time spent in menus or dialogs is not counted.
		if (activeDialogId == -1 && playState == 1) {
			stepCount++;
			frameCount++;
		}
		if (!transitioning) {
			// The queued sound waits while transitioning and plays on the first update() after the
			// transition ends.
			if (pendingSound != -1) {
				SoundPlayer.playSound(pendingSound);
				pendingSound = -1;
			}
			GraphicsUtil.refresh();
			int elapsed = (int) GraphicsUtil.currentTimeMillis() - start;
			// Pads each frame to 71 ms, e.g. 30 ms of work sleeps 41 ms; 71 ms or more of work
			// sleeps 0.
			int remaining = 71 - elapsed;
			if (remaining > 0) {
				int sleepMs = Math.min(71, remaining);
				GraphicsUtil.sleep(sleepMs);
			} else {
				GraphicsUtil.sleep(0);
			}
		}
		// Returns true once any non-zero exit request has been set, for example by key 15 in play
		// state 3.
		if (exitRequested != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Runs once per frame; render is skipped as well if updateGame itself starts a transition.
	 */
	public final void tick() {
		if (transitioning) {
			return;
		}
		updateGame();
		if (!transitioning) {
			render();
		}
	}

	// -------------------------------------------------------------------------
	// rendering
	// -------------------------------------------------------------------------

	protected void updateGame() {
	}

	/**
	 * Order matters: scene first, then the dialog over it, then HUD and soft keys on top.
	 */
	protected void render() {
		renderScene();
		renderDialog();
		renderHud();
	}

	protected void renderScene() {
	}

	protected void renderOverlay() {
	}

	/**
	 * Resets the clip to the full screen, because renderDialog leaves it at the 240x320 view. With
	 * no dialog and not paused, state 1 draws image 1 and states 3 and 4 draw soft keys 9 and 10;
	 * otherwise soft keys are drawn with -1, -1.
	 */
	protected final void renderHud() {
		GraphicsUtil.getCanvas().setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		renderOverlay();
		if (activeDialogId == -1 && !paused) {
			switch (playState) {
			case 1:
				Drawing.drawBackground(GameCanvas.images[1], null);
				return;
			case 3:
			case 4:
				Drawing.drawSoftKeys(9, 10);
			}
			return;
		}
		Drawing.drawSoftKeys(-1, -1);
	}

	/**
	 * Clears the exit request, timers, counters and any open dialog; lastTime becomes now so the
	 * first delta is measured from here.
	 */
	public void resetState() {
		exitRequested = 0;
		lastTime = (int) GraphicsUtil.currentTimeMillis();
		savedTime = 0;
		elapsedTime = 0;
		stepCount = 0;
		frameCount = 0;
		activeDialogId = -1;
	}

	// Releases every renderer slot that is not reserved and drops the loaded maps.
	public final void unloadLevel() {
		for (int slot = 0; slot < Renderer.animSlots.length; slot++) {
			boolean reserved = false;
			for (int i = 0; i < reservedSlots.length; i++) {
				if (slot == reservedSlots[i]) {
					reserved = true;
					break;
				}
			}
			if (!reserved) {
				Renderer.unloadSlot(slot);
			}
		}
		weapon = null;
		weapon = null;
		Loader.releaseTilesets();
		stageMap = null;
		backgroundMap = null;
		Renderer.clearAll();
		Loader.releaseTilesets();
		stageMap = null;
		backgroundMap = null;
		Renderer.clearAll();
	}

	/**
	 * update() calls this every frame, even while transitioning, before the step and frame
	 * counters advance.
	 */
	public abstract void updateLogic();

	/**
	 * Sound 1 plays on the next non-transitioning update(), not at once.
	 */
	protected static void queueMusic() {
		pendingSound = 1;
	}

	/**
	 * Hook for key 14 in play state 4; empty here.
	 */
	protected void onSelect() {
	}

	// -------------------------------------------------------------------------
	// data loading
	// -------------------------------------------------------------------------

	final void loadMaps(String path, int stageId, int backgroundId) {
		// Both maps are dropped and tilesets released before loading, so the null checks below
		// pass and an id of -1 leaves that map null.
		stageMap = null;
		backgroundMap = null;
		Loader.releaseTilesets();
		if (stageId != -1 && stageMap == null) {
			stageMap = Loader.load(path, stageId);
		}
		if (backgroundId != -1 && backgroundMap == null) {
			backgroundMap = Loader.load(path, backgroundId);
		}
		Loader.refreshTilesets();
		// Each loaded map gets a 240x320 viewport, then the camera is centred on the new
		// background map.
		if (stageId != -1) {
			stageMap.setViewport(240, 320, 1, 1);
		}
		if (backgroundId != -1) {
			backgroundMap.setViewport(240, 320, 1, 1);
		}
		resetCamera();
		if (dialogBoxTop == null) {
			dialogBoxTop = Drawing.createBlankImage(240, 10, 0x33C80000);
		}
		if (dialogBoxBottom == null) {
			dialogBoxBottom = Drawing.createBlankImage(240, 10, 0x33FF5000);
		}
	}

	/**
	 * Cycles the horizontal offset by tick % 3: remainder 0 shifts 3 px, 1 shifts 5 px, 2 shifts 7
	 * px; facing 0 subtracts and any other facing adds. For example, baseShakeX 60, tick 5 and
	 * facing 0 give shakeX 53; the player then gets shakeOffset 14 if the current tileSolid entry
	 * is non-zero.
	 */
	final void updateShake(int tick) {
		if (weapon == null) {
			return;
		}
		// A negative tick is handled first, which restores the rest offset and also keeps Java's
		// negative remainders out of the % 3 branches.
		if (tick < 0) {
			shakeX = baseShakeX;
			if (playerActor != null) {
				playerActor.shakeOffset = 0;
			}
		} else if (tick % 3 == 0) {
			shakeX = baseShakeX - (weapon.actorFacing == 0 ? 3 : -3);
			if (playerActor != null && tileSolid[roomIndex][sceneSubstate] != 0) {
				playerActor.shakeOffset = (short) (weapon.actorFacing == 0 ? 10 : -10);
			}
		} else if (tick % 3 == 2) {
			shakeX = baseShakeX - (weapon.actorFacing == 0 ? 7 : -7);
			if (playerActor != null && tileSolid[roomIndex][sceneSubstate] != 0) {
				playerActor.shakeOffset = (short) (weapon.actorFacing == 0 ? 14 : -14);
			}
		} else {
			shakeX = baseShakeX - (weapon.actorFacing == 0 ? 5 : -5);
			if (playerActor != null && tileSolid[roomIndex][sceneSubstate] != 0) {
				playerActor.shakeOffset = (short) (weapon.actorFacing == 0 ? 12 : -12);
			}
		}
		// dialogX follows shakeX so dialog placement shakes with the view.
		dialogX = shakeX;
	}

	/**
	 * Centers the view on backgroundMap, e.g. a 360 px wide map on a 240 px screen gives shakeX 60
	 * and cameraX -60 + 60 = 0.
	 */
	final void resetCamera() {
		shakeX = 0;
		shakeY = 0;
		cameraX = 0;
		cameraY = 0;
		if (backgroundMap != null) {
			shakeX = (backgroundMap.pixelWidth - GameCanvas.screenWidth) / 2;
			shakeY = (backgroundMap.pixelHeight - GameCanvas.screenHeight) / 2;
			// cameraX uses a fixed 240 width while shakeX uses the real screen width, so on a 240
			// px screen they cancel to 0; with a 360 px screen and a 360 px map, shakeX is 0 and
			// cameraX is 60.
			cameraX = -shakeX + (backgroundMap.pixelWidth - 240) / 2;
			cameraY = -shakeY + (backgroundMap.pixelHeight - 320) / 2;
		}
		// updateShake shakes around this stored offset; the player's shake offset and timer are
		// cleared so no shake from the previous map remains.
		baseShakeX = shakeX;
		dialogX = shakeX;
		dialogY = shakeY;
		if (playerActor != null) {
			playerActor.shakeOffset = 0;
			playerActor.shakeTimer = 0;
		}
	}

	// -------------------------------------------------------------------------
	// collision / tiles
	// -------------------------------------------------------------------------

	protected static boolean checkCollision(Renderer renderer, int x, int y) {
		// Tests the point against a screen-sized window that starts at x 0 and the current
		// cameraY.
		return renderer.collides(x, y, 0, cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Level file layout: int header, int section count, then for each section an int header, an
	 * int entry count, and per entry the stage-map and background-map id bytes followed by an int
	 * count of (tag byte, value byte) overrides.
	 */
	public static void loadLevelData(Resource r) {
		// header value, not used
		r.readInt();
		// The section count sizes all four tables, so they always have the same number of rows.
		sectionCount = r.readInt();
		stageMaps = new short[sectionCount][];
		backgroundMaps = new short[sectionCount][];
		shotDamage = new short[sectionCount][];
		tileSolid = new short[sectionCount][];
		for (int i = 0; i < sectionCount; i++) {
			// section header value, not used
			r.readInt();
			// Each section's entry count sizes its row in all four tables, so rows can differ in
			// length between sections.
			entryCount = r.readInt();
			stageMaps[i] = new short[entryCount];
			backgroundMaps[i] = new short[entryCount];
			shotDamage[i] = new short[entryCount];
			tileSolid[i] = new short[entryCount];
			for (int j = 0; j < entryCount; j++) {
				stageMaps[i][j] = (short) r.readByte();
				backgroundMaps[i][j] = (short) r.readByte();
				// The defaults 3 and 12 apply unless an override below replaces them.
				shotDamage[i][j] = 3;
				tileSolid[i][j] = 12;
				// Counts down from the stored int, reading one tag per pass; a count of 0 keeps
				// both defaults.
				for (int k = r.readInt(); --k >= 0;) {
					switch (r.readByte()) {
					case 0: {
						shotDamage[i][j] = (short) r.readByte();
						break;
					}
					case 1: {
						tileSolid[i][j] = (short) r.readByte();
					}
					}
				}
			}
		}
	}

	// -------------------------------------------------------------------------
	// dialog / text menu
	// -------------------------------------------------------------------------

	public static void showDialog(int dialogId, int anchor, int iconIndex, int font, int frameImage) {
		int iconHeight;
		// A null text resource returns without opening anything, so any dialog already open stays
		// as it was.
		if (MenuScreen.textResources[dialogId] == null) {
			return;
		}
		if (iconIndex >= 0) {
			// A non-negative icon index loads image 17 from /i8 before its height is measured
			// below.
			MenuScreen.loadImage("/i8", 17);
		}
		activeDialogId = dialogId;
		dialogFont = font;
		dialogFrame = frameImage;
		dialogWidth = 230;
		// Text wraps to the 230 px box minus 13 px padding on each side, which is 204 px.
		textWidth = dialogWidth - 26;
		dialogIcon = iconIndex;
		dialogText = Form.wrapText(MenuScreen.textResources[dialogId], textWidth, font);
		int lineH = Fonts.lineHeight(font);
		// At least four lines plus one spare are reserved, plus 14 px. For example, 16 px lines
		// and 6 wrapped lines ask for 16*7+14 = 126 px, capped at 243 px minus the icon height.
		int requiredHeight = lineH * Math.max(4, dialogText.length + 1) + 14;
		iconHeight = 0;
		int maxHeight = 320 - 77;
		if (iconIndex >= 0) {
			iconHeight = GameCanvas.images[17] == null ? 0 : GameCanvas.imageHeight(17);
		}
		maxHeight -= iconHeight;
		dialogHeight = Math.min(requiredHeight, maxHeight);
		// Visible lines come from the capped height, so long texts scroll; e.g. a 243 px box with
		// 16 px lines shows 15 lines.
		dialogVisibleLines = dialogHeight / lineH;
		dialogScroll = 0;
		new StringBuffer().append("Game.showDialogSequence: maxHeight=").append(maxHeight)
				.append(" requiredHeight=").append(requiredHeight).append(" dialogBoxHeight=").append(dialogHeight)
				.append(" dialogScrollVisible=").append(dialogVisibleLines).append(" lines=")
				.append(dialogText.length).toString();
		GraphicsUtil.getCanvas().setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Centred horizontally. Anchor 1 sits 28 px above the bottom of the view, anchor 3 centres
		// on cameraY + 160, and any other anchor sits 5 px below cameraY.
		dialogX0 = (GameCanvas.screenWidth - dialogWidth) / 2;
		dialogY0 = cameraY + 5;
		if (anchor == 1) {
			dialogY0 = Math.min(cameraY + 320, GameCanvas.screenHeight) - 23 - 5 - dialogHeight;
		} else if (anchor == 3) {
			dialogY0 = cameraY + 160 - dialogHeight / 2;
		}
		// The top is kept at least 5 px below the icon height, because the icon is drawn directly
		// above the box.
		dialogY0 = Math.max(iconHeight + 5, dialogY0);
	}

	public static void renderDialog() {
		if (activeDialogId == -1) {
			return;
		}
		GameGraphics g = GraphicsUtil.getCanvas();
		g.setClip(cameraX, cameraY, 240, 320);
		int x = dialogX0 + 13;
		// Text is vertically centered using the font 2 line height, while lines are stepped with
		// dialogFont's height; a text that scrolls is centered by its visible lines.
		int shown = Math.min(dialogText.length, dialogVisibleLines);
		int textY = dialogY0 + (dialogHeight - shown * Fonts.lineHeight(2)) / 2;
		// A negative frame index skips both the box and the busy icon; the text is still drawn.
		if (dialogFrame >= 0) {
			drawBox(dialogX0, dialogY0, dialogWidth, dialogHeight, dialogFrame, true);
			MenuScreen.drawBusyIcon(dialogX0 + dialogWidth - 2,
					textY + shown * Fonts.lineHeight(2), 24);
		}
		if (dialogIcon >= 0 && GameCanvas.images[17] != null) {
			Drawing.drawTileRow(GameCanvas.images[17], x, dialogY0 - GameCanvas.imageHeight(17), 2, 1, dialogIcon, 0);
		}
		g.setClip(cameraX, cameraY, 240, 320);
		int visible = dialogVisibleLines;
		int lh = Fonts.lineHeight(dialogFont);
		// Draws at most dialogVisibleLines lines starting at dialogScroll, and stops early at the
		// end of the text.
		for (int i = 0; i < visible && dialogScroll + i < dialogText.length; ++i) {
			Fonts.drawText(dialogFont, dialogText[dialogScroll + i], x, textY, 20);
			textY += lh;
		}
		// With 20 lines and 15 visible, the up arrow shows for scroll values above 0 and the down
		// arrow for scroll 0..4.
		boolean showUp = dialogScroll > 0;
		boolean showDown = dialogText.length - dialogVisibleLines > dialogScroll;
		g.setClip(cameraX, cameraY, 240, 320);
		GameCanvas.menuScreen.drawArrows(showDown, showUp, false, false,
				GameCanvas.screenWidth / 2, dialogY0 + dialogHeight);
	}

	/**
	 * Nine-slice box: the image is cut into a 3x3 grid of tw x th cells; edges and centre are
	 * tiled, and corners are drawn only in full mode. Otherwise the box widens by one cell on each
	 * side, e.g. x 5, width 230 and tw 10 span x -5 to 245.
	 */
	public static void drawBox(int x, int y, int w, int h, int imgIndex, boolean fullFrame) {
		Bitmap img;
		if ((img = GameCanvas.images[imgIndex]) == null) {
			return;
		}
		boolean full = fullFrame;
		// Full mode is forced when image 10 exists and the screen is wider than 240.
		if (GameCanvas.images[10] != null && GameCanvas.screenWidth > 240) {
			full = true;
		}
		GameGraphics dc = GraphicsUtil.getCanvas();
		dc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int tw = img.image.getWidth() / 3;
		int th = img.image.getHeight() / 3;
		if (!full) {
			x -= tw;
			w += tw * 2;
		}
		// The centre fill starts at y and is drawn first, so the top and bottom edges drawn next
		// cover its overlap.
		Drawing.drawTiled(x + tw, y, w - tw * 2, h - th, img, tw * 1, th * 1, tw, th);
		Drawing.drawTiled(x + tw, y, w - tw * 2, th, img, tw * 1, th * 0, tw, th);
		Drawing.drawTiled(x + tw, y + h - th, w - tw * 2, th, img, tw * 1, th * 2, tw, th);
		Drawing.drawTiled(x, y + th, tw, h - th * 2, img, tw * 0, th * 1, tw, th);
		Drawing.drawTiled(x + w - tw, y + th, tw, h - th * 2, img, tw * 2, th * 1, tw, th);
		if (full) {
			Drawing.drawAligned(img, tw * 2, th * 0, tw, th, x + w - tw, y, 0);
			Drawing.drawAligned(img, tw * 0, th * 0, tw, th, x, y, 0);
			Drawing.drawAligned(img, tw * 0, th * 2, tw, th, x, y + h - th, 0);
			Drawing.drawAligned(img, tw * 2, th * 2, tw, th, x + w - tw, y + h - th, 0);
		}
	}

	/**
	 * Returns false when no dialog is open or when this key closed it, and true when the dialog
	 * stays open and the key was consumed.
	 */
	public static boolean handleDialogKey(int key) {
		if (activeDialogId == -1) {
			return false;
		}
		// A confirm key closes the dialog; scrolling below is then skipped because activeDialogId
		// is already -1.
		if (isConfirmKey(key)) {
			activeDialogId = -1;
		}
		// maxScroll is the number of lines beyond the window, e.g. 20 lines with 15 visible allow
		// scroll 0..5.
		int maxScroll = dialogText.length - dialogVisibleLines;
		if (activeDialogId != -1 && maxScroll > 0) {
			if (key == 3 || key == 17) {
				dialogScroll = Math.max(0, dialogScroll - 1);
			} else if (key == 9 || key == 18) {
				dialogScroll = Math.min(maxScroll, dialogScroll + 1);
			}
		}
		// Every key handled here clears all held input, so nothing carries over into play.
		keyHoldTicks = 0;
		keyMask = 0;
		GameCanvas.keyState = 0;
		lastKey = 0;
		if (activeDialogId == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Keys 16 and 6 count as confirm; the cheat menu also accepts 14.
	 */
	public static boolean isConfirmKey(int key) {
		if (key == 16 || key == 6) {
			return true;
		}
		return false;
	}

	// -------------------------------------------------------------------------
	// cheat / debug menu
	// -------------------------------------------------------------------------

	public static void openCheatMenu() {
		// Enters state 7 on the main page with all selections reset.
		playState = 7;
		cheatPage = 0;
		cheatChoice = 0;
		menuCheatTick = 0;
		cheatRoom = 0;
		cheatLevel = 0;
		cheatScript = 0;
	}

	/**
	 * Fills the full screen with white, then draws the current page centred horizontally; the
	 * selected row uses font 1, other rows font 0 and titles font 2.
	 */
	public final void renderCheatMenu() {
		GameGraphics g = GraphicsUtil.getCanvas();
		int w = GameCanvas.screenWidth;
		int h = GameCanvas.screenHeight;
		g.setClip(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		int cx = w / 2;
		int y = cameraY + 10;
		int lh = Fonts.lineHeight(0);
		int sep = Fonts.lineHeight(2) + 10;
		switch (cheatPage) {
		case 0: {
			Fonts.drawText(2, "*** CHEATING AREA ***", cx, y, 17);
			y += sep;
			for (int i = 0; i < cheatMenuItems.length; ++i) {
				Fonts.drawText(i == cheatChoice ? 1 : 0, cheatMenuItems[i], cx, y, 17);
				y += lh;
			}
			break;
		}
		case 1: {
			Fonts.drawText(2, "Cheating go to...", cx, y, 17);
			y += sep;
			for (int i = 0; i < roomNames.length; ++i) {
				Fonts.drawText(i == cheatRoom ? 1 : 0, roomNames[i], cx, y, 17);
				y += lh;
			}
			break;
		}
		case 2: {
			Fonts.drawText(2, roomNames[cheatRoom], cx, y, 17);
			y += sep;
			for (int i = 0; i < backgroundMaps[cheatRoom].length; ++i) {
				Fonts.drawText(i == cheatLevel ? 1 : 0, new StringBuffer().append("Level ").append(i).toString(),
						cx, y, 17);
				y += lh;
			}
			break;
		}
		// Page 5 always lists ten slots when the map has scripts; on confirm, handleCheatKey
		// clamps the choice to the real script count.
		case 5: {
			Fonts.drawText(2, "Start scriptId: ", cx, y, 17);
			y += sep;
			if (stageMap != null && stageMap.scripts != null) {
				for (int i = 0; i < 10; ++i) {
					Fonts.drawText(i == cheatScript ? 1 : 0, new StringBuffer().append("Script ").append(i).toString(),
							cx, y, 17);
					y += lh;
				}
				break;
			}
			Fonts.drawText(0, "no scripts ", cx, y, 17);
			break;
		}
		// The sound page reuses cheatChoice for its 11 entries.
		case 6: {
			for (int i = 0; i < 11; ++i) {
				Fonts.drawText(i == cheatChoice ? 1 : 0, new StringBuffer().append("Play Sound ").append(i).toString(),
						cx, y, 17);
				y += lh;
			}
			break;
		}
		case 3: {
			Fonts.drawText(2, "Start scriptId: ", cx, y, 17);
			y += sep;
			if (stageMap != null && stageMap.scripts != null) {
				for (int i = 0; i < stageMap.scripts.length; ++i) {
					Fonts.drawText(i == cheatScript ? 1 : 0, new StringBuffer().append("Script ").append(i).toString(),
							cx, y, 17);
					y += lh;
				}
				break;
			}
			Fonts.drawText(0, "no scripts ", cx, y, 17);
			break;
		}
		case 4: {
			Fonts.drawText(2, "Statistics: ", cx, y, 17);
			y += sep;
			Fonts.drawText(0, new StringBuffer().append("Room ").append(roomIndex).append(" Lv.").append(chapter)
					.append(" St.").append(sceneSubstate).append(" Wave ").append(0).append(" Diff. ")
					.append(MenuScreen.difficulty).toString(),
					cx, y, 17);
			y += sep;
			Fonts.drawText(0, new StringBuffer().append("Score Stage/Level/Game: ").append(statistics[0]).append("/")
					.append(levelScores[0]).append("/").append(roomScores[0]).toString(), cx, y, 17);
			y += sep;
			Fonts.drawText(0, new StringBuffer().append("Score L1/L2/L3: ").append(roomScores[1]).append("/")
					.append(roomScores[2]).append("/").append(roomScores[3]).toString(), cx, y, 17);
			y += sep;
			Fonts.drawText(0, new StringBuffer().append("Enemies killed W/L/G: ").append(enemyKills[1]).append("/")
					.append(statistics[1]).append("/").append(roomScores[1]).toString(), cx, y, 17);
			y += sep;
			Fonts.drawText(0, new StringBuffer().append("Destroyable destroyed: ").append(statistics[2]).toString(),
					cx, y, 17);
			y += sep;
			// Good rounds are statistics[4] / 100 and bad rounds are the total minus that, e.g.
			// totals 10 and 700 show 7/3/10.
			Fonts.drawText(0,
					new StringBuffer().append("PC rounds good/bad/total: ")
							.append(statistics[4] / 100).append("/")
							.append(statistics[3] - statistics[4] / 100).append("/")
							.append(statistics[3]).toString(),
					cx, y, 17);
			y += sep;
			Fonts.drawText(0, new StringBuffer().append("PC damage taken: ").append(statistics[6]).toString(), cx, y,
					17);
			y += sep;
			Fonts.drawText(0, new StringBuffer().append("NPC rounds count: ").append(statistics[5]).toString(), cx, y,
					17);
			break;
		}
		}
		Drawing.drawSoftKeys(31, 5);
	}

	/**
	 * Handles one key for the current page and returns 0, or a code for the caller: 81, 83, 82, 89
	 * or 17 for main items 2, 5, 6, 4 and 3.
	 */
	public final int handleCheatKey(int key) {
		switch (cheatPage) {
		case 0: {
			// Keys 17/3 step back and 18/9 step forward, wrapping at both ends; 16, 6 and 14 act
			// on the selection.
			if (key == 17 || key == 3) {
				if (--cheatChoice < 0) {
					cheatChoice = cheatMenuItems.length - 1;
				}
			} else if (key == 18 || key == 9) {
				if (++cheatChoice > cheatMenuItems.length - 1) {
					cheatChoice = 0;
				}
			} else if (key == 16 || key == 6 || key == 14) {
				switch (cheatChoice) {
				case 0: {
					cheatPage = 1;
					break;
				}
				case 1: {
					cheatPage = 3;
					break;
				}
				case 2: {
					return 81;
				}
				case 7: {
					cheatPage = 4;
					break;
				}
				case 8: {
					cheatPage = 6;
					break;
				}
				case 5: {
					return 83;
				}
				case 6: {
					return 82;
				}
				case 4: {
					return 89;
				}
				case 3: {
					return 17;
				}
				}
			} else if (key == 15) {
				playState = 1;
			}
			break;
		}
		case 1: {
			if (key == 17 || key == 3) {
				if (--cheatRoom < 0) {
					cheatRoom = roomNames.length - 1;
				}
			} else if (key == 18 || key == 9) {
				if (++cheatRoom > roomNames.length - 1) {
					cheatRoom = 0;
				}
			} else if (key == 16 || key == 6 || key == 14) {
				cheatPage = 2;
			} else if (key == 15) {
				cheatPage = 0;
			}
			break;
		}
		case 2: {
			if (key == 17 || key == 3) {
				if (--cheatLevel < 0) {
					cheatLevel = backgroundMaps[cheatRoom].length - 1;
				}
			} else if (key == 18 || key == 9) {
				if (++cheatLevel > backgroundMaps[cheatRoom].length - 1) {
					cheatLevel = 0;
				}
			} else if (key == 16 || key == 6 || key == 14) {
				// Confirming stores the chosen room and level as the current position and moves to
				// page 5; a chapter of -1 becomes 0.
				roomIndex = cheatRoom;
				sceneSubstate = cheatLevel;
				if (chapter == -1) {
					chapter = 0;
				}
				cheatPage = 5;
			} else if (key == 15) {
				cheatPage = 1;
			}
			break;
		}
		case 3: {
			// With no script frames, confirm or back returns to the main page, and no key goes on
			// to index stageMap.scripts.
			if (stageMap == null || stageMap.scripts == null) {
				if (key == 16 || key == 6 || key == 14 || key == 15) {
					cheatPage = 0;
				}
				return 0;
			}
			if (key == 17 || key == 3) {
				if (--cheatScript < 0) {
					cheatScript = stageMap.scripts.length - 1;
				}
			} else if (key == 18 || key == 9) {
				if (++cheatScript > stageMap.scripts.length - 1) {
					cheatScript = 0;
				}
			} else if (key == 16 || key == 6 || key == 14) {
				// startGame runs before the script is activated, and statistics[7] stores the
				// chosen index minus one.
				GameCanvas.menuScreen.startGame();
				BattleLevel.instance.activateScript(cheatScript);
				statistics[7] = cheatScript - 1;
				playState = 1;
			} else if (key == 15) {
				cheatPage = 0;
			}
			break;
		}
		case 4: {
			if (key == 15) {
				cheatPage = 0;
			}
			break;
		}
		case 5: {
			if ((stageMap == null || stageMap.scripts == null)
					&& (key == 16 || key == 6 || key == 14 || key == 15)) {
				cheatPage = 0;
				return 0;
			}
			if (key == 17 || key == 3) {
				if (--cheatScript < 0) {
					cheatScript = 9;
				}
			} else if (key == 18 || key == 9) {
				if (++cheatScript > 9) {
					cheatScript = 0;
				}
			} else if (key == 16 || key == 6 || key == 14) {
				GameCanvas.menuScreen.startGame();
				// The 0..9 choice is clamped to the last script, e.g. choosing 7 with 3 scripts
				// activates script 2.
				if (cheatScript > stageMap.scripts.length - 1) {
					cheatScript = stageMap.scripts.length - 1;
				}
				BattleLevel.instance.activateScript(cheatScript);
				statistics[7] = cheatScript - 1;
				playState = 1;
			} else if (key == 15) {
				cheatPage = 0;
			}
			break;
		}
		case 6: {
			if (key == 17 || key == 3) {
				if (--cheatChoice < 0) {
					cheatChoice = 10;
				}
			} else if (key == 18 || key == 9) {
				if (++cheatChoice > 10) {
					cheatChoice = 0;
				}
			} else if (key == 16 || key == 6 || key == 14) {
				if (cheatChoice >= 0 && cheatChoice < 11) {
					SoundPlayer.playSound(cheatChoice);
				}
			} else if (key == 15) {
				cheatPage = 0;
			}
			break;
		}
		}
		return 0;
	}

	/**
	 * Builds dialogLines for a result screen and stores state in playState. State 11 gives a
	 * chapter summary, states 3 and 9 give round results, and any other state only changes
	 * playState.
	 */
	public final void showStatistics(int state) {
		switch (state) {
		case 11: {
			String info = "";
			if (chapter > -1) {
				info = new StringBuffer().append(info)
						.append(MenuScreen.textResources[10 + chapter]).append(" ").toString();
				info = new StringBuffer().append(info)
						.append(MenuScreen.textResources[8]).append("||").toString();
				info = new StringBuffer().append(info)
						.append(MenuScreen.textResources[43])
						.append(": ").append(levelScores[1]).append("|").toString();
				info = new StringBuffer().append(info)
						.append(MenuScreen.textResources[0])
						.append(": ").append(levelScores[0]).toString();
			}
			dialogLines = Form.wrapText(info, 230, 5);
			break;
		}
		case 9:
		case 3: {
			MenuScreen.messageLines = null;
			String info = "";
			if (chapter == -1) {
				info = new StringBuffer().append(info).append(MenuScreen.textResources[4])
						.append("||").toString();
			} else if (MenuScreen.gameMode != 0) {
				info = new StringBuffer().append(info)
						.append(state == 3 ? MenuScreen.textResources[42]
								: MenuScreen.textResources[41])
						.append("||").toString();
			}
			info = new StringBuffer().append(info)
					.append(MenuScreen.textResources[43])
					.append(": ").append(statistics[1]).append("|").toString();
			// The +1 avoids dividing by zero when the count is 0; e.g. 500 over a count of 9 gives
			// 50, and results above 99 are capped at 99.
			int accuracy = statistics[4] / (statistics[3] + 1);
			if (accuracy > 99) {
				accuracy = 99;
			}
			info = new StringBuffer().append(info).append(MenuScreen.textResources[44])
					.append(": ").append(accuracy).append("%|").toString();
			info = new StringBuffer().append(info).append(MenuScreen.textResources[45])
					.append(": ").append(statistics[6]).append("||").toString();
			// The final score is boosted by listChoice: x1.5 for 1, x2 for 2. Each call
			// multiplies statistics[0] again.
			if (chapter == 3) {
				if (MenuScreen.listChoice == 1) {
					statistics[0] = statistics[0] * 150 / 100;
				} else if (MenuScreen.listChoice == 2) {
					statistics[0] <<= 1;
				}
			}
			info = new StringBuffer().append(info).append(MenuScreen.textResources[0])
					.append(": ").append(statistics[0]).toString();
			// State 9 appends the earned achievements; state 3 appends text resource 1 instead.
			if (state == 9) {
				if (statistics[8] != 0) {
					info = new StringBuffer().append(info).append("||")
							.append(MenuScreen.textResources[134]).append(":").toString();
					for (int i = 0; i < MenuScreen.achievementTable.length; ++i) {
						// Bit i of statistics[8] selects entry i of achievementTable to list.
						if ((statistics[8] >> i & 1) == 1) {
							info = new StringBuffer().append(info).append("|")
									.append(MenuScreen.textResources[MenuScreen.achievementTable[i][1]]).toString();
						}
					}
				}
			} else {
				info = new StringBuffer().append(info).append("||").append(MenuScreen.textResources[1]).toString();
			}
			dialogLines = Form.wrapText(info, 230, 5);
			// Only the end-of-game summary (step 3, chapter 3) records a new best score in
			// roomScores[4].
			if (state == 3 && chapter == 3 && statistics[0] > roomScores[4]) {
				roomScores[4] = statistics[0];
				MenuScreen.vibrate(200);
			}
			break;
		}
		}
		// playState is set for every state, including states that have no text case.
		GameScreen.playState = state;
	}

	public void onExtra(int key) {
	}

	public static void loadLevelAnimations(int[] arr, BattleLevel level) {
		int n = 0;
		// The buffer holds the reserved animation slots followed by the unit type ids of the level; twice the
		// slot count is its limit.
		int[] ids = new int[Renderer.animSlots.length * 2];
		for (int i = 0; i < reservedSlots.length; ++i) {
			ids[n] = reservedSlots[i];
			++n;
		}
		// With no level, map or object list, only the reserved slots are requested; unused
		// trailing entries in ids stay 0.
		if (level != null && level.stageMap != null && level.stageMap.mapObjects != null) {
			for (int i = 0; i < level.stageMap.mapObjects.length; ++i) {
				ids[n] = level.stageMap.mapObjects[i].typeId;
				++n;
			}
		}
		GameCanvas.loadAnimations(ids);
	}
}
