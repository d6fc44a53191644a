/**
 * The play screen. Each level is the stage map "/m" + stageMaps[room][level] of the room table
 * entry for the current room and level, over a background map "/m" + backgroundMaps[room][level]
 * (-1 for none) that the camera centres and the shake moves. The map objects are the targets: each gets its Renderer from
 * Unit.createEffect, is shown from the start when its state byte is not 0, and takes damage through
 * Unit.tick. The player moves the sight with the direction keys and fires with 5 or FIRE;
 * rounds, hits, kills and damage go into GameScreen.statistics. Targets with an ammo type
 * (typeId 0 or above) fire back every fireInterval ticks and hit with hitChance percent. The map's
 * script rows (scripts) run the waves: from index 3 each row holds commands, and entries
 * 0..2 keep its position, wait ticks and running flag. Commands: 0 end, 1 n wait n ticks, 2 u
 * show object u, 3 wait until no shown object is left, 4 t p dialog text t with portrait p,
 * 5 t n message text t for n ticks, 6 s start script s, 7 level cleared, 8 id play sound id.
 * Play states: 2 level intro, 1 play, 11 level summary, 4 next level (left soft key) or end
 * (right soft key), 3 game summary, 9 final summary, 7 cheat menu.
 */
public final class BattleLevel extends GameScreen {

	static BattleLevel instance;
	static int elapsed;
	/**
	 * Cheats: bit 0 no damage taken, bit 1 endless ammo, bit 2 hits count thirty-fold (Unit.tick),
	 * bit 3 frame counters shown.
	 */
	static int powerFlags;
	/**
	 * A message shown mid-screen during play, null when there is none.
	 */
	static String[] messageLines;
	/**
	 * Floating effects, one row each: animation slot, start x, y, end x, y, font, value, moving
	 * ticks, holding ticks, ticks left (0 = free).
	 */
	private static int[][] effects = new int[8][10];
	private static final int CLIP = 30;
	private static final int[] GOALS = { 10000, 1, 1, 10, 10, 100000, 50, 100, 300, 1 };

	private Unit[] units;
	private Renderer sight;
	int aimX, aimY, hits, ammo;
	private int reloadTicks, fireDelay, shakeTicks, stateTicks, messageTicks;
	private int levelStartScore, levelStartKills, levelStartDamage, baseX, baseY;

	/**
	 * Starts a game: clears its statistics, full hits and ammo, and the kill streak (killStreak,
	 * which multiplies rewards in Unit.tick and ends with a missed shot).
	 */
	public void init() {
		instance = this;
		if (enemyKills == null) {
			enemyKills = new int[4];
		}
		Drawing.clearArray(statistics, 0);
		statistics[7] = -1;
		hits = 100;
		ammo = CLIP;
		killStreak = 1;
		playerActor = new Unit();
	}

	/**
	 * Loads the current room and level in steps shown on the loading screen, then plays its intro.
	 */
	public void start() {
		progress(1);
		unloadLevel();
		resetState();
		resetForResume();
		paused = false;
		progress(3);
		loadMaps("/m", stageMaps[roomIndex][sceneSubstate], backgroundMaps[roomIndex][sceneSubstate]);
		baseX = shakeX;
		baseY = shakeY;
		progress(6);
		units = stageMap.mapObjects;
		for (int i = 0; i < units.length; i++) {
			Unit u = units[i];
			u.effect = u.createEffect();
			if (u.typeId >= 0) {
				u.setType(u.typeId);
			}
		}
		loadLevelAnimations(null, this);
		progress(8);
		weapon = new Renderer(31);
		weapon.flags = 100;
		weapon.setState(1);
		sight = new Renderer(1);
		sight.flags = 101;
		sight.setState(2);
		aimX = GameCanvas.screenWidth / 2;
		aimY = GameCanvas.screenHeight / 2;
		aim(0);
		for (int i = 0; i < effects.length; i++) {
			effects[i][9] = 0;
		}
		levelStartScore = statistics[0];
		levelStartKills = statistics[1];
		levelStartDamage = statistics[6];
		enemyKills[1] = 0;
		message(10 + chapter, 0);
		playState = 2;
		stateTicks = 20;
		queueMusic();
		progress(10);
	}

	private static void progress(int step) {
		GameCanvas.loadingProgress = step;
		GameCanvas.menuScreen.paintLoading();
		GraphicsUtil.refresh();
	}

	private void message(int textId, int ticks) {
		messageLines = Form.wrapText(MenuScreen.textResources[textId], GameCanvas.screenWidth - 20, 5);
		messageTicks = ticks;
	}

	public void activateScript(int id) {
		short[] row = stageMap.scripts[id];
		row[0] = 3;
		row[1] = 0;
		row[2] = 1;
		enemyKills[1] = 0;
	}

	/**
	 * Difficulty 1 (the hardest) doubles a reward and 2 gives one and a half times it.
	 */
	static int scaleByDifficulty(int value) {
		return MenuScreen.difficulty == 1 ? value * 2 : MenuScreen.difficulty == 2 ? value * 3 / 2 : value;
	}

	/**
	 * Shows animation slot kind and, unless value is 0, value in font, moving from x0, y0 to x1,
	 * y1 in duration ticks and staying hold ticks more; nothing happens when all rows are busy.
	 */
	static void spawnEffect(int kind, int x0, int y0, int x1, int y1, int font, int value, int duration, int hold) {
		for (int i = 0; i < effects.length; i++) {
			int[] e = effects[i];
			if (e[9] == 0) {
				e[0] = kind;
				e[1] = x0;
				e[2] = y0;
				e[3] = x1;
				e[4] = y1;
				e[5] = font;
				e[6] = value;
				e[7] = Math.max(1, duration);
				e[8] = hold;
				e[9] = e[7] + hold;
				return;
			}
		}
	}

	public void updateLogic() {
		if (paused) {
			return;
		}
		elapsed++;
		int key = lastKey;
		lastKey = 0;
		if (playState == 7) {
			int action = key == 0 ? 0 : handleCheatKey(key);
			if (action == 89) {
				GameCanvas.menuScreen.handleKey(89, 2);
			} else if (action != 0) {
				onExtra(action);
			}
			return;
		}
		if (activeDialogId != -1) {
			if (key != 0) {
				handleDialogKey(key);
			}
			return;
		}
		Renderer.updateAll();
		for (int i = 0; i < effects.length; i++) {
			if (effects[i][9] > 0) {
				effects[i][9]--;
			}
		}
		if (messageTicks > 0 && --messageTicks == 0) {
			messageLines = null;
		}
		switch (playState) {
		case 2:
			if (--stateTicks <= 0) {
				playState = 1;
				messageLines = null;
				if (!scriptRunning()) {
					activateScript(0);
				}
			}
			return;
		case 11:
			if (--stateTicks <= 0) {
				playState = 4;
			}
			return;
		case 9:
			if (key == 14 || key == 15) {
				unloadLevel();
				exitRequested = 4;
			}
			return;
		case 1:
			play(key);
		}
	}

	private boolean scriptRunning() {
		for (int i = 0; i < stageMap.scripts.length; i++) {
			if (stageMap.scripts[i][2] != 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean alive(Unit u) {
		return u.finished == 0 && u.effect.getState() != 0;
	}

	/**
	 * Moves the sight by step pixels along the held direction bits and the weapon below it.
	 */
	private void aim(int step) {
		int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
		aimX = Math.max(0, Math.min(w - 1, aimX + ((keyMask & 8) != 0 ? step : 0) - ((keyMask & 4) != 0 ? step : 0)));
		aimY = Math.max(0, Math.min(h - 1, aimY + ((keyMask & 32) != 0 ? step : 0) - ((keyMask & 16) != 0 ? step : 0)));
		sight.x = aimX + cameraX;
		sight.y = aimY + cameraY;
		weapon.actorFacing = aimX < w / 2 ? 1 : 0;
		weapon.variant = weapon.actorFacing;
		weapon.x = w / 2 + (aimX - w / 2) / 3 + playerActor.shakeOffset + cameraX;
		weapon.y = h - 40 + cameraY;
	}

	private void play(int key) {
		aim(8);
		if (fireDelay > 0) {
			fireDelay--;
		}
		if (reloadTicks > 0 && --reloadTicks == 0) {
			ammo = CLIP;
		}
		if (((keyMask & 2) != 0 || key == 6 || key == 16) && fireDelay == 0 && reloadTicks == 0) {
			fireDelay = 3;
			shakeTicks = 3;
			statistics[3]++;
			if ((powerFlags & 2) == 0 && --ammo <= 0) {
				reloadTicks = 20;
			}
			spawnEffect(32, sight.x, sight.y, sight.x, sight.y, 0, 0, 3, 0);
			Unit hit = null;
			for (int i = units.length - 1; i >= 0 && hit == null; i--) {
				if (alive(units[i]) && checkCollision(units[i].effect, aimX, aimY)) {
					hit = units[i];
				}
			}
			if (hit == null) {
				killStreak = 1;
			} else {
				statistics[4] += 100;
				hit.tick(shotDamage[roomIndex][sceneSubstate]);
				if (hit.finished != 0) {
					destroyed(hit);
				}
			}
		}
		if (shakeTicks > 0) {
			updateShake(--shakeTicks > 0 ? shakeTicks : -1);
		}
		for (int i = 0; i < units.length; i++) {
			Unit u = units[i];
			if (alive(u) && u.typeId >= 0 && ++u.fireTicks >= u.fireInterval) {
				u.fireTicks = 0;
				statistics[5]++;
				spawnEffect(u.typeId, u.effect.x, u.effect.y, u.effect.x, u.effect.y, 0, 0, 4, 0);
				if (Drawing.chance(u.hitChance) && (powerFlags & 1) == 0) {
					hits -= u.hitChance / 3;
					statistics[6] += u.hitChance / 3;
					MenuScreen.vibrate(100);
				}
			}
		}
		if (hits <= 0) {
			hits = 0;
			updateProgress(false);
			showStatistics(3);
			return;
		}
		short[][] scripts = stageMap.scripts;
		for (int i = 0; i < scripts.length && playState == 1; i++) {
			runScript(i, scripts[i]);
		}
	}

	private void destroyed(Unit u) {
		u.effect.setState(0);
		spawnEffect(37, u.effect.x, u.effect.y, u.effect.x, u.effect.y, 0, 0, 6, 0);
		if (u.typeId < 0) {
			statistics[2]++;
		}
	}

	private void runScript(int id, short[] row) {
		while (row[2] != 0) {
			if (row[1] > 0) {
				row[1]--;
				return;
			}
			int pc = row[0];
			switch (pc < row.length ? row[pc] : 0) {
			case 1:
				row[1] = row[pc + 1];
				row[0] += 2;
				break;
			case 2:
				Unit u = units[row[pc + 1]];
				u.reset();
				u.finished = 0;
				u.fireTicks = 0;
				u.effect.x = u.startX;
				u.effect.y = u.startY;
				u.effect.setState(u.startState != 0 ? u.startState : 1);
				row[0] += 2;
				break;
			case 3:
				for (int i = 0; i < units.length; i++) {
					if (alive(units[i])) {
						return;
					}
				}
				row[0]++;
				break;
			case 4:
				row[0] += 3;
				showDialog(row[pc + 1], 1, row[pc + 2], 2, 9);
				return;
			case 5:
				message(row[pc + 1], row[pc + 2]);
				row[0] += 3;
				break;
			case 6:
				row[0] += 2;
				activateScript(row[pc + 1]);
				break;
			case 7:
				row[2] = 0;
				levelCleared();
				return;
			case 8:
				SoundPlayer.playSound(row[pc + 1]);
				row[0] += 2;
				break;
			default:
				row[2] = 0;
				statistics[7] = Math.max(statistics[7], id);
			}
		}
	}

	private void levelCleared() {
		updateProgress(true);
		showStatistics(11);
		stateTicks = 30;
	}

	/**
	 * Sums up the level into levelScores, moves the achievements on (achievementTable rows: unlocked,
	 * text, progress; statistics[8] gets bit i for each entry unlocked in this game) and saves.
	 */
	private void updateProgress(boolean cleared) {
		levelScores[0] = statistics[0] - levelStartScore;
		levelScores[1] = statistics[1] - levelStartKills;
		int[][] table = MenuScreen.achievementTable;
		boolean finished = chapter == 3 && MenuScreen.gameMode != 0;
		int[] got = { statistics[0], finished ? 1 : 0, cleared && statistics[6] == levelStartDamage ? 1 : 0,
				statistics[2], statistics[7] + 1, table[5][2] + levelScores[0], statistics[1], statistics[4] / 100,
				statistics[3], finished && MenuScreen.difficulty == 1 ? 1 : 0 };
		levelStartScore = statistics[0];
		for (int i = 0; i < table.length; i++) {
			table[i][2] = Math.max(table[i][2], got[i]);
			if (table[i][0] == 0 && table[i][2] >= GOALS[i]) {
				table[i][0] = 1;
				statistics[8] |= 1 << i;
			}
		}
		MenuScreen.saveProgress();
	}

	/**
	 * Goes on to the next level of the room, or the first of the next room; extra modes repeat
	 * their room. After the last campaign room the final summary follows, and the demo ends where
	 * it blocks room 2. Reaching a start point unlocks it.
	 */
	protected void onSelect() {
		int room = roomIndex, level = sceneSubstate + 1;
		boolean campaign = MenuScreen.gameMode != 0;
		if (level >= stageMaps[room].length) {
			level = 0;
			if (campaign) {
				room++;
			}
		}
		if (campaign && room >= stageMaps.length - 3) {
			chapter = 3;
			updateProgress(false);
			showStatistics(9);
			return;
		}
		if (MenuScreen.demoMode && room == 2 && level == 0) {
			unloadLevel();
			exitRequested = 3;
			return;
		}
		roomIndex = room;
		sceneSubstate = level;
		if (campaign) {
			int at = room * 100 + level;
			chapter = at >= 501 ? 2 : at >= 400 ? 1 : at >= 1 ? 0 : -1;
			if (chapter > MenuScreen.unlockedChapter) {
				MenuScreen.unlockedChapter = chapter;
				MenuScreen.saveProgress();
			}
		}
		start();
	}

	/**
	 * Cheat keys, and the cheat menu's actions (81 frame counters, 82 hits, 83 ammo, 17 progress
	 * reset).
	 */
	public void onExtra(int key) {
		switch (key) {
		case '"':
			openCheatMenu();
			break;
		case 'D':
			powerFlags ^= 1;
			break;
		case 'V':
			powerFlags ^= 2;
			break;
		case 'T':
			powerFlags ^= 4;
			break;
		case 81:
			powerFlags ^= 8;
			break;
		case 'R':
			hits += 100;
			break;
		case 'S':
			ammo += 100;
			break;
		case 'X':
			for (int i = 0; playState == 1 && i < units.length; i++) {
				if (alive(units[i])) {
					units[i].tick(units[i].hitPoints);
					destroyed(units[i]);
				}
			}
			break;
		case 'E':
			if (playState == 1) {
				levelCleared();
			}
			break;
		case 'w':
			if (playState == 1) {
				chapter = 3;
				updateProgress(false);
				showStatistics(9);
			}
			break;
		case 17:
			MenuScreen.resetGame();
			MenuScreen.saveProgress();
		}
	}

	protected void renderScene() {
		if (playState == 7) {
			renderCheatMenu();
			return;
		}
		GameGraphics g = GraphicsUtil.getCanvas();
		int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		if (dialogLines != null && playState != 1 && playState != 2) {
			return;
		}
		if (backgroundMap != null) {
			backgroundMap.drawMap(shakeX, shakeY);
		}
		int ox = cameraX + shakeX - baseX, oy = cameraY + shakeY - baseY;
		stageMap.drawMap(ox, oy);
		g.setClip(0, 0, w, h);
		Renderer.paintAll(ox, oy);
		for (int i = 0; i < effects.length; i++) {
			int[] e = effects[i];
			if (e[9] > 0) {
				int age = e[7] + e[8] - e[9], t = Math.min(age, e[7]);
				int x = Drawing.interpolate(e[1], e[3], t, e[7]) - ox, y = Drawing.interpolate(e[2], e[4], t, e[7]) - oy;
				Renderer.drawSlot(e[0], age, x, y, false);
				if (e[6] != 0) {
					Fonts.drawText(e[5], String.valueOf(e[6]), x, y, 17);
				}
			}
		}
	}

	/**
	 * Summaries (dialogLines) on black; in play a white top bar with score, hits and ammo, and the
	 * message lines mid-screen.
	 */
	protected void renderOverlay() {
		int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
		if (playState == 7) {
			return;
		}
		if (dialogLines != null && playState != 1 && playState != 2) {
			lines(dialogLines, h / 2);
			if (playState == 9) {
				Drawing.drawSoftKeys(-1, 10);
			}
			return;
		}
		GameGraphics g = GraphicsUtil.getCanvas();
		int lh = Fonts.lineHeight(1);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, lh + 2);
		Fonts.drawText(1, String.valueOf(statistics[0]), 2, 1, 20);
		Fonts.drawText(1, hits + " | " + (reloadTicks > 0 ? 0 : ammo), w - 2, 1, 24);
		if ((powerFlags & 8) != 0) {
			Fonts.drawText(0, frameCount + " " + stepCount + " " + elapsed, w / 2, 1, 17);
		}
		if (messageLines != null) {
			lines(messageLines, h / 3);
		}
	}

	private static void lines(String[] text, int centreY) {
		int lh = Fonts.lineHeight(5);
		int y = Math.max(lh, centreY - text.length * lh / 2);
		for (int i = 0; i < text.length; i++) {
			Fonts.drawText(5, text[i], GameCanvas.screenWidth / 2, y, 17);
			y += lh;
		}
	}
}
