/*
 * Models one enemy in the shooter that follows a path. initType picks an animation set and a fixed
 * layout of AttackPattern guns from a type code. update then binds those guns to the loaded
 * animation and scales speed and timings. Each frame, updatePosition advances along the path,
 * keeps a short history of screen positions, fires the guns and plays the timed explosions of a
 * dying boss. Damage enters through onHit or applyDamage; a kill updates GameScene score and hit
 * count and may drop a bonus pickup that moves with the enemy's last screen velocity.
 */
package app.game;

import app.path.MathUtil;
import app.path.PathFollower;
import anim.TileLayer;
import graphics.Atlas;
import java.util.Vector;
import render3d.CameraRig;
import render3d.Renderer;
import render3d.SceneNode;

public class Enemy extends PathFollower {

	/**
	 * Type code for which updatePosition returns right after the path step; 127 is the largest
	 * value a byte type can hold.
	 */
	public static final int PLAYER_SHIP = 127;

	// pt1
	public static final int ENEMY_1 = 0;

	public static final int ENEMY_2 = 1;

	public static final int ENEMY_3 = 2;

	public static final int ENEMY_4 = 3;

	public static final int ENEMY_5 = 4;

	public static final int ENEMY_6 = 5;

	// pt2
	public static final int ENEMY_7 = 6;

	public static final int ENEMY_8 = 7;

	public static final int ENEMY_9 = 8;

	public static final int ENEMY_10 = 9;

	public static final int ENEMY_11 = 10;

	// pt3
	public static final int ENEMY_12 = 11;

	public static final int ENEMY_13 = 12;

	public static final int ENEMY_14 = 13;

	public static final int ENEMY_15 = 14;

	public static final int ENEMY_16 = 15;

	public static final int STONE_1 = 17;

	public static final int STONE_2 = 18;

	public static final int STONE_3 = 19;

	public static final int PIPE_L = 20;

	public static final int PIPE_R = 21;

	public static final int GEYSER = 22;

	public static final int BONUS = 23;

	/**
	 * For these three codes, applyDamage starts a timed death with screen shake and scores with a
	 * smaller multiplier than other types.
	 */
	public static final int BOSS_2 = 24;

	public static final int BOSS_1 = 25;

	public static final int BOSS_3 = 26;

	/**
	 * release releases this enemy first, walking up the parent chain.
	 */
	public Enemy parent;

	public boolean drawUnder = true;

	/**
	 * Held as a float because continuous hits in onHit deal fractional damage; reset and update
	 * refill it from maxHealth.
	 */
	public float health = 1.0F;

	public int maxHealth = 1;

	public byte type;

	public int squadInterval;

	public int squadSize;

	/** Oldugunde gosterilen efekt. */
	private byte effectType = 1;

	public boolean bonus;

	/**
	 * Slots are filled in order through gunCount by addGun and addEmptyGun; types that initType
	 * gives no guns keep this single empty slot.
	 */
	public AttackPattern[] guns = new AttackPattern[1];

	public Vector children;

	private String label;

	/**
	 * Frames to wait before this enemy appears, computed in update from emitFrame.
	 */
	private int delay;

	/** Oldugunde birakilan bonusun degeri. */
	public short bonusValue;

	public String animFile;

	/**
	 * Time of the previous contact with a continuous projectile; onHit scales damage by the gap
	 * since then.
	 */
	private int lastHitTime = -1;

	/**
	 * onHit uses this to space hit effects of continuous projectiles at least 150 ms apart; reset
	 * sets it to 0.
	 */
	private int lastShotTime;

	/**
	 * Template projectile for bonus drops, built on the first drop and copied for each later one.
	 */
	private Projectile bonusBullet;

	private int deathTime;

	private short deathDuration;

	private short deathStep;

	/**
	 * Explosions shown so far in the current death; with deathStep it sets when the next one is
	 * due.
	 */
	private int explosionCount;

	/**
	 * Position of the last death explosion; 0,0 means none yet.
	 */
	private short explosionX;

	private short explosionY;

	public boolean onScreen;

	private boolean checkpoint;

	private int emitFrame;

	/**
	 * Index of the next free slot in guns.
	 */
	private byte gunCount;

	/**
	 * prevX, prevY and prevTime with posX, posY and posTime hold the last two screen positions and
	 * canvas times, shifted on each updatePosition call.
	 */
	private int prevX;

	private int prevY;

	private int prevTime;

	private int posX;

	private int posY;

	private int posTime;

	private boolean vulnerable;

	public Enemy child;

	private int splitsLeft;

	/**
	 * A value of -1 for emitFrame or deathTime means none and not dying.
	 */
	public Enemy() {
		emitFrame = -1;
		deathTime = -1;
		// Allows up to ten generations of split copies; each spawnSplit child gets one fewer.
		splitsLeft = 10;
		vulnerable = true;
	}

	/**
	 * Releases the parent enemy recursively before clearing this one's guns. After release, guns
	 * is null, so methods that loop over guns without a null check must not be called.
	 */
	public final void release() {
		if (parent != null) {
			parent.release();
			parent = null;
		}
		for (int i = 0; i < guns.length; i++) {
			if (guns[i] != null) {
				guns[i].release();
			}
		}
		guns = null;
		children = null;
		bonusBullet = null;
		super.release();
	}

	/**
	 * Builds a split copy: initType recreates the type's layout, then the source's guns are cloned
	 * over it, each aimed at the current player ship and hosted by the copy.
	 */
	private Enemy(Enemy src) {
		this();
		initType(src.type);

		emitFrame = src.emitFrame;
		setTag(src.getTag());
		setMaxHealth(src.maxHealth);
		setSpeed(src.speed);
		animFile = src.animFile;
		checkpoint = src.checkpoint;
		if (src.guns != null) {
			guns = new AttackPattern[src.guns.length];
			// gunCount restarts at zero, so null slots in the source are skipped and the clones
			// sit packed at the front of the new array.
			gunCount = 0;
			for (int i = 0; i < src.guns.length; i++) {
				if (src.guns[i] != null) {
					AttackPattern clone = new AttackPattern(src.guns[i]);
					clone.sprites = GameScene.heroShots;
					clone.setTarget(Gameplay.MainCanvas.playerShip);
					clone.host = this;
					guns[gunCount++] = clone;
				}
			}
		}
	}

	/**
	 * Each case sizes guns to exactly the number of addGun calls it makes, because addGun writes
	 * at gunCount and raises it. gunCount is not reset here, so a second call on the same enemy
	 * would write past the new array. Types without guns keep the guns array they already had.
	 */
	public final void initType(byte t) {
		type = t;
		switch (t) {
			case ENEMY_1:
				setName("1");
				animFile = "en_set_1.anm3";
				guns = new AttackPattern[1];
				// The label names the animation entry that update uses to place the gun, and the
				// last argument becomes the gun's cooldown.
				AttackPattern guy = addGun((byte) -1, "1", 0);
				guy.setAnimNames(null, null, null, "1_gun_1");
				effectType = 4;
				break;

			case ENEMY_2:
				setName("4");
				animFile = "en_set_1.anm3";
				guns = new AttackPattern[2];
				AttackPattern guy4a = addGun((byte) -1, "1", 0);
				guy4a.setAnimNames(null, null, null, "4_gun_1");
				AttackPattern guy4b = addGun((byte) -1, "2", 0);
				guy4b.setAnimNames(null, null, null, "4_gun_2");
				effectType = 4;
				break;

			case ENEMY_4:
				setName("3");
				animFile = "en_set_1.anm3";
				guns = new AttackPattern[2];
				AttackPattern guy3a = addGun((byte) -1, "1", 0);
				guy3a.setAnimNames(null, null, null, "3_gun_1");
				AttackPattern guy3b = addGun((byte) -1, "2", 0);
				guy3b.setAnimNames(null, null, null, "3_gun_2");
				effectType = 4;
				break;

			case ENEMY_3:
				setName("2d");
				animFile = "in_game.anm3";
				guns = new AttackPattern[1];
				AttackPattern guy2a = addGun((byte) 7, "1", 0);
				guy2a.setAnimNames("2b", "2c", "2a", null);
				effectType = 4;
				break;

			case ENEMY_5:
				setName("5");
				animFile = "en_set_1.anm3";
				guns = new AttackPattern[1];
				AttackPattern guy5 = addGun((byte) -1, "1", 0);
				guy5.setAnimNames(null, null, null, "5_gun_1");
				break;

			case ENEMY_6:
				setName("s1");
				animFile = "en_set_1.anm3";
				guns = new AttackPattern[1];
				AttackPattern guy6 = addGun((byte) -1, "1", 0);
				guy6.setAnimNames(null, null, null, "s1_gun_1");
				break;

			// pt2
			case ENEMY_7:
				setName("10");
				animFile = "en_set_2.anm3";
				guns = new AttackPattern[1];
				AttackPattern guy10 = addGun((byte) -1, "1", 0);
				guy10.setAnimNames(null, null, null, "10_gun_1");
				effectType = 4;
				break;

			case ENEMY_8:
				setName("9");
				animFile = "en_set_2.anm3";
				guns = new AttackPattern[2];
				AttackPattern guy9a = addGun((byte) -1, "1", 0);
				guy9a.setAnimNames(null, null, null, "9_gun_1");
				AttackPattern guy9b = addGun((byte) -1, "2", 0);
				guy9b.setAnimNames(null, null, null, "9_gun_2");
				effectType = 4;
				break;

			case ENEMY_9:
				setName("8");
				animFile = "en_set_2.anm3";
				guns = new AttackPattern[2];
				AttackPattern guy8a = addGun((byte) -1, "1", 0);
				guy8a.setAnimNames(null, null, null, "8_gun_1");
				AttackPattern guy8b = addGun((byte) -1, "2", 0);
				guy8b.setAnimNames(null, null, null, "8_gun_2");
				effectType = 4;
				break;

			case ENEMY_10:
				setName("6");
				animFile = "en_set_2.anm3";
				guns = new AttackPattern[1];
				AttackPattern guy6a = addGun((byte) -1, "1", 0);
				guy6a.setAnimNames(null, null, null, "6_gun_1");
				break;

			case ENEMY_11:
				setName("7");
				animFile = "en_set_2.anm3";
				guns = new AttackPattern[1];
				AttackPattern gun7 = addGun((byte) -1, "1", 0);
				gun7.setAnimNames(null, null, null, "7_gun_1");
				break;

			// pt3
			case ENEMY_12:
				setName("13");
				animFile = "en_set_3.anm3";
				guns = new AttackPattern[1];
				AttackPattern guy13 = addGun((byte) -1, "1", 0);
				guy13.setAnimNames(null, null, null, "13_gun_1");
				effectType = 4;
				break;

			case ENEMY_13:
				setName("14");
				animFile = "en_set_3.anm3";
				guns = new AttackPattern[2];
				AttackPattern guy14a = addGun((byte) -1, "1", 0);
				guy14a.setAnimNames(null, null, null, "14_gun_1");
				AttackPattern guy14b = addGun((byte) -1, "2", 0);
				guy14b.setAnimNames(null, null, null, "14_gun_2");
				effectType = 4;
				break;

			case ENEMY_14:
				setName("15");
				animFile = "en_set_3.anm3";
				guns = new AttackPattern[2];
				AttackPattern guy15a = addGun((byte) -1, "1", 0);
				guy15a.setAnimNames(null, null, null, "15_gun_1");
				AttackPattern guy15b = addGun((byte) -1, "2", 0);
				guy15b.setAnimNames(null, null, null, "15_gun_2");
				effectType = 4;
				break;

			case ENEMY_15:
				setName("12");
				animFile = "en_set_3.anm3";
				guns = new AttackPattern[1];
				AttackPattern guy12 = addGun((byte) -1, "1", 0);
				guy12.setAnimNames(null, null, null, "12_gun_1");
				break;

			case ENEMY_16:
				setName("11");
				animFile = "en_set_3.anm3";
				guns = new AttackPattern[1];
				AttackPattern guy11 = addGun((byte) -1, "1", 0);
				guy11.setAnimNames(null, null, null, "11_gun_1");
				break;

			case STONE_1:
				setName("stone_1");
				animFile = "mini_game.anm3";
				break;

			case STONE_2:
				setName("stone_2");
				animFile = "mini_game.anm3";
				break;

			case STONE_3:
				setName("stone_3");
				animFile = "mini_game.anm3";
				break;

			case PIPE_L:
				setName("pipe_l");
				animFile = "mini_game.anm3";
				break;

			case PIPE_R:
				setName("pipe_r");
				animFile = "mini_game.anm3";
				break;

			case GEYSER:
				setName("geyser_0");
				animFile = "in_game.anm3";
				guns = new AttackPattern[1];
				AttackPattern gun1 = addGun((byte) 10, "1", 0);
				gun1.setAnimNames(null, null, "geyser_0", null);
				vulnerable = false;
				break;

			// bonus
			case BONUS:
				setName("bonus");
				animFile = "in_game.anm3";
				// Marking the enemy as bonus keeps its kill out of GameScene.hitCount.
				bonus = true;
				effectType = 0;
				break;

			case BOSS_2:
				setName("boss_2");
				animFile = "boss_2.anm3";
				guns = new AttackPattern[3];
				AttackPattern gun2 = addGun((byte) 13, "2", 6000);
				gun2.setAnimNames("boss_2_gun_1a", "boss_2_gun_1b", "boss_2_gun_1_statick", null, false);
				gun2.setHudAnim("boss_2_gun_1_dead", 10);
				AttackPattern gun3 = addGun((byte) 12, "1", 11000);
				gun3.setProjectileKind((byte) 1);
				gun3.setAnimNames("boss_2_gun_2a", "boss_2_gun_2c", "boss_2_gun_2_static", "boss_2_gun_2b",
						true);
				gun3.setActive(true);
				gun3.setHudAnim("boss_2_gun_2_left_dead", 10);
				AttackPattern gun4 = addGun((byte) 2, "3", 11000);
				gun4.setProjectileKind((byte) 1);
				gun4.setAnimNames("boss_2_gun_2a", "boss_2_gun_2c", "boss_2_gun_2_static", "boss_2_gun_2b",
						true);
				gun4.setActive(true);
				gun4.setHudAnim("boss_2_gun_2_right_dead", 10);
				effectType = 4;
				break;

			case BOSS_1:
				setName("boss_1");
				animFile = "boss_1.anm3";
				guns = new AttackPattern[4];
				AttackPattern misGun1 = addGun((byte) 7, "3", 8000);
				misGun1.setAnimNames("boss_1_left_up", "boss_1_left_down", "boss_1_left_static", null);
				misGun1.setActive(true);
				AttackPattern misGun2 = addGun((byte) 7, "4", 8000);
				misGun2.setAnimNames("boss_1_right_up", "boss_1_right_down", "boss_1_right_static", null);
				misGun2.setActive(true);
				AttackPattern shipGun1 = addGun((byte) 14, "2", 12000);
				shipGun1.setAnimNames(null, null, null, null);
				shipGun1.setHudAnim("boss_1_gun_1_dead", 15);
				AttackPattern shipGun2 = addGun((byte) 14, "1", 12000);
				shipGun2.setAnimNames(null, null, null, null);
				shipGun2.setHudAnim("boss_1_gun_1_dead", 15);
				effectType = 4;
				break;

			case BOSS_3:
				setName("boss_3");
				animFile = "boss_3.anm3";
				guns = new AttackPattern[7];
				AttackPattern dmGun1 = addGun((byte) 7, "3", 6000);
				dmGun1.setAnimNames("boss_3_gun_2_up", "boss_3_gun_2_down", "boss_3_gun_2_static", null);
				dmGun1.setActive(true);
				dmGun1.setHudAnim("boss_3_gun_2_dead", 10);
				AttackPattern dmGun2 = addGun((byte) 7, "4", 6000);
				dmGun2.setAnimNames("boss_3_gun_2_up", "boss_3_gun_2_down", "boss_3_gun_2_static", null);
				dmGun2.setActive(true);
				dmGun2.setHudAnim("boss_3_gun_2_dead", 10);
				AttackPattern boss3Gun1 = addGun((byte) 2, "2", 9000);
				boss3Gun1.setAnimNames(null, null, null, "boos_3_gun_1");
				boss3Gun1.setProjectileKind((byte) 3);
				boss3Gun1.setSpeed(0.5F);
				boss3Gun1.setHudAnim("boss_3_gun_1_dead", 10);
				AttackPattern boss3Gun2 = addGun((byte) 12, "1", 9000);
				boss3Gun2.setAnimNames(null, null, null, "boos_3_gun_1");
				boss3Gun2.setProjectileKind((byte) 3);
				boss3Gun2.setSpeed(0.5F);
				boss3Gun2.setHudAnim("boss_3_gun_1_dead", 10);
				AttackPattern boss3Gun5 = addGun((byte) 15, "5", 13000);
				boss3Gun5.setAnimNames("boss_3_gun_5a", null, null, null);
				boss3Gun5.setHudAnim("boss_3_gun_5_dead", 10);
				AttackPattern boss3Gun6 = addGun((byte) 15, "6", 7000);
				boss3Gun6.setAnimNames("boss_3_gun_6a", null, null, null);
				boss3Gun6.setHudAnim("boss_3_gun_6_dead", 10);
				AttackPattern boss3Gun7 = addGun((byte) 15, "7", 10000);
				boss3Gun7.setAnimNames("boss_3_gun_7a", null, null, null);
				boss3Gun7.setHudAnim("boss_3_gun_5_dead", 10);
				// Only this type gets a children list. selectPath, selectAnim, update and applyDamage
				// pass their work on to the children.
				children = new Vector();
			// An unknown code only sets type and leaves the name, animation file and guns as they
			// were.
			default:
		}
	}

	/**
	 * Prepares the enemy for reuse: full health, guns reset, animation timer rewound and the path
	 * restarted through start(). Setting lastShotTime to 0 restarts the 150 ms spacing of hit
	 * effects from time zero.
	 */
	public void reset() {
		health = maxHealth;
		for (int i = 0; guns != null && i < guns.length; i++) {
			if (guns[i] != null) {
				guns[i].reset();
			}
		}
		if (anim != null) {
			anim.resetTimer();
		}
		start();
		lastShotTime = 0;
	}

	public final void selectPath(String file) {
		super.selectPath(file);
		for (int i = 0; children != null && i < children.size(); i++) {
			Enemy child1 = ((Enemy) children.elementAt(i));
			child1.selectPath(file);
		}
	}

	public final void selectAnim(String file) {
		super.selectAnim(file);
		for (int i = 0; children != null && i < children.size(); i++) {
			Enemy child1 = ((Enemy) children.elementAt(i));
			child1.selectAnim(file);
		}
	}

	/**
	 * Prepares a configured enemy for play: it creates the scene node, loads the animation, scales
	 * speed, computes emit delays, and then places and scales each gun. Each call multiplies speed
	 * by scale and divides gun cooldowns by it again.
	 */
	public void update() {
		if (transform == null) {
			transform = new SceneNode(true);
		}
		if (animFile != null && animFile.length() != 0) {
			selectAnim(animFile);
		}
		// A missing animation is only reported through addMessage and the method goes on; gun
		// offsets are then left untouched below.
		if (anim == null || anim.layer == null) {

			Gameplay.MainCanvas.addMessage("not loaded enemy: " + type);
		}
		speed *= scale;
		if (emitFrame != -1) {
			// The delay is emitFrame on the camera path, converted into this enemy's scaled time.
			delay = (int) (GameScene.getCameraSpline().timeToIndex(emitFrame) / scale);
		}
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				Enemy child1 = (Enemy) children.elementAt(i);
				child1.update();
				// Children measure their delay along the parent's path instead of the camera path;
				// a child without an emit frame starts at once.
				if (child1.emitFrame != -1) {
					child1.delay = path.timeToIndex(child1.emitFrame);
				} else {
					child1.delay = 0;
				}
			}
		}
		// apply transforms
		for (int i = 0; guns != null && i < guns.length; i++) {
			AttackPattern g = guns[i];
			if (g != null) {
				// A cooldown of -1 is kept as is; otherwise, at scale 2.0 a cooldown of 6000
				// becomes 3000.
				if (g.cooldown != -1) {
					g.cooldown = (int) (g.cooldown / scale);
				}
				g.setScale(scale);
				if (anim != null && anim.layer != null) {
					String gunLabel = g.getLabel();
					// The offset comes from the animation entry named by the gun's label, read as
					// x and then y. A label with no entry keeps the gun's current offset, and a
					// null label is set to 0,0.
					if (TileLayer.findEntry(anim.layer, gunLabel, true) != -1) {
						g.setOffset(TileLayer.getPosition(anim.layer, true, 0, gunLabel, true), TileLayer.getPosition(anim.layer,
								false, 0, gunLabel, true));
					} else {
						if (gunLabel == null) {
							g.setOffset(0, 0);
						}
					}
				}
				g.setup();
			}
		}
		// Health is refilled last, so a maxHealth set during configuration takes effect.
		health = maxHealth;
	}

	/** Bir eksik bolunme hakkiyla bu dusmanin kopyasini bir kez olusturur. */
	public final Enemy spawnSplit() {
		// Repeated calls return the same child. With no splits left and no child, the result is
		// null.
		if (splitsLeft > 0 && child == null) {
			child = new Enemy(this);
			child.splitsLeft = splitsLeft - 1;
			child.update();
			child.scale = scale;
		}

		return child;
	}

	public final void addGunTimestamp(int timestamp) {
		for (int i = 0; guns != null && i < guns.length; i++) {
			if (guns[i] != null) {
				guns[i].addTimestamp(timestamp);
			}
		}
	}

	/**
	 * Mode 2 projectiles deal damage over time. A contact from a projectile whose source is not
	 * this enemy only records this enemy as its source. A later contact while the source is still
	 * this enemy deals damage times the milliseconds since the last contact, divided by 1000:
	 * damage 50 after 40 ms gives 2.0. Other projectiles deal their full damage and show an effect
	 * on every hit. The result is always false.
	 */
	public final boolean onHit(Projectile proj) {
		if (proj.mode == 2) {
			if (this == proj.source) {
				applyDamage((proj.damage * (GameScene.elapsedTime - lastHitTime)) / 1000f);
				proj.overlay = this;
			}
			lastHitTime = GameScene.elapsedTime;
			// Hit effects for continuous contact appear at most once every 150 ms.
			if (GameScene.elapsedTime > lastShotTime + 150) {
				GameScene.applyHitEffect(proj, this);
				lastShotTime = GameScene.elapsedTime;
			}
			proj.source = this;
		} else {
			applyDamage(proj.damage);
			GameScene.applyHitEffect(proj, this);
		}

		return false;
	}

	/**
	 * Once health is down to zero, further damage is ignored, so score, hit count and bonus drops
	 * happen only once per kill. This always returns false.
	 */
	public boolean applyDamage(float amount) {
		if (health <= 0) {
			return false;
		}

		health -= amount;
		if (health <= 0) {
			// start boss death, set explosions...
			if (deathTime == -1) {
				if (type == BOSS_1) {
					startDeath((short) 3000, (short) 400);
					GameScene.startShake(0.3F, 3000);
				} else if (type == BOSS_2) {
					startDeath((short) 5000, (short) 400);
					GameScene.startShake(0.3F, 5000);
				} else if (type == BOSS_3) {
					startDeath((short) 7000, (short) 400);
					GameScene.startShake(0.3F, 7000);
				}
			}

			// Each child is hit with a fixed damage of 1000000, so it runs its own kill handling
			// in turn.
			for (int i = 0; children != null && i < children.size(); i++) {
				((Enemy) children.elementAt(i)).applyDamage(1000000);
			}
			if (!bonus) {
				GameScene.hitCount++;
			}
			// Bosses score three points per point of maxHealth and others ten: maxHealth 20 scores
			// 200, and a boss with 2000 scores 6000.
			if (type == Enemy.BOSS_1 || type == Enemy.BOSS_2 || type == Enemy.BOSS_3) {
				GameScene.score += maxHealth * 3;
			} else {
				GameScene.score += maxHealth * 10;
			}
			// Reads transform, so update must have run before the enemy can be killed.
			GameScene.addEffect(effectType, transform.screenPos[0], transform.screenPos[1]);

			if (bonusValue > 0) { // spawns a bonus
				if (bonusBullet == null) {
					// dummy bullet...
					this.bonusBullet = new Projectile("bonus", 10, 0, 0, true, 0, (byte) 4, (byte) 3);
				}
				// Each drop is a fresh copy of the template, so every pickup carries its own
				// value, speed, start time and position.
				Projectile proj = new Projectile(bonusBullet);
				proj.value = bonusValue;
				proj.speed = 0.1F;
				// The pickup inherits the enemy's last screen motion. posX and prevX are screen
				// pixels, and posTime and prevTime are the canvas times of the last two position
				// updates. Scaling by 1000 gives pixels per second: moving 4 px over 20 ms gives
				// 200.
				proj.setVelocity((posX - prevX) * 1000 / (posTime - prevTime), (posY - prevY) * 1000 / (posTime - prevTime));
				proj.setStartTime(GameScene.elapsedTime);
				proj.setPosition(transform, 0, 0);
				GameScene.pickups.addElement(proj);
			}
		}
		return false;
	}

	/**
	 * Turns off auto-fire on every gun, records the start time, and marks the enemy as off screen
	 * and not vulnerable. Calls made while deathTime is already set do nothing.
	 */
	private void startDeath(short duration, short step) {
		if (deathTime != -1) {
			return;
		}
		for (int i = 0; i < guns.length; i++) {
			AttackPattern weapon = guns[i];
			if (weapon != null) {
				weapon.setAutoFire(false);
			}
		}
		deathTime = GameScene.elapsedTime;
		deathDuration = duration;
		deathStep = 400;
		onScreen = false;
		vulnerable = false;
	}

	/**
	 * True from startDeath until updatePosition sees the death duration pass; in this class only
	 * the three boss types reach startDeath.
	 */
	public final boolean isDying() {
		if (deathTime != -1) {
			return true;
		}

		return false;
	}

	public final void setProjectileKind(byte kind) {
		for (int i = 0; guns != null && i < guns.length; i++) {
			if (guns[i] != null) {
				guns[i].setProjectileKind(kind);
			}
		}
	}

	public final void setBulletSpeed(float val) {
		for (int i = 0; guns != null && i < guns.length; i++) {
			if (guns[i] != null) {
				guns[i].setSpeed(val);
			}
		}
	}

	public final void setProjectileDamage(byte damage) {
		for (int i = 0; guns != null && i < guns.length; i++) {
			if (guns[i] != null) {
				guns[i].setProjectileDamage(damage);
			}
		}
	}

	public final void setShotsShootable(boolean shootable) {
		for (int i = 0; guns != null && i < guns.length; i++) {
			if (guns[i] != null) {
				guns[i].setShotsShootable(shootable);
			}
		}
	}

	public final void setCheckpoint(boolean checkpoint) {
		this.checkpoint = checkpoint;
	}

	public final boolean isCheckpoint() {
		return checkpoint;
	}

	public final void setLabel(String value) {
		label = value;
	}

	public final String getLabel() {
		return label;
	}

	final int getDelay() {
		return delay;
	}

	public final void setEmitFrame(int emitFrame) {
		this.emitFrame = emitFrame;
	}

	public final int getEmitFrame() {
		return emitFrame;
	}

	/**
	 * Creates a gun aimed at the current player ship and puts it in the next free slot with its
	 * anchor label and cooldown. guns must already have a free slot at gunCount.
	 */
	private AttackPattern addGun(byte kind, String label, int time) {
		AttackPattern gun = new AttackPattern(this, Gameplay.MainCanvas.playerShip, kind);
		gun.setLabel(label);
		gun.cooldown = time;
		gun.sprites = GameScene.heroShots;
		guns[gunCount++] = gun;
		return gun;
	}

	/**
	 * Works like addGun but sets no label or cooldown, and it needs a free slot at gunCount in the
	 * same way.
	 */
	public AttackPattern addEmptyGun(byte kind) {
		AttackPattern gun = new AttackPattern(this, Gameplay.MainCanvas.playerShip, kind);
		gun.sprites = GameScene.heroShots;
		guns[gunCount++] = gun;
		return gun;
	}

	public final void setGunKind(byte val) {
		for (int i = 0; guns != null && i < guns.length; i++) {
			if (guns[i] != null) {
				guns[i].kind = val;
			}
		}
	}

	public final void setGunTimer(int val) {
		for (int i = 0; guns != null && i < guns.length; i++) {
			if (guns[i] != null) {
				guns[i].cooldown = val;
			}
		}
	}

	/**
	 * Splits the total across all gun slots by integer division, counting null slots: 100 over 3
	 * slots gives each gun 33.
	 */
	public final void setMaxHealth(int amount) {
		maxHealth = amount;
		for (int i = 0; guns != null && i < guns.length; i++) {
			if (guns[i] != null) {
				guns[i].setHealth(maxHealth / guns.length);
			}
		}
	}

	/**
	 * The stored speed already includes the current scale.
	 */
	public final void setSpeed(float value) {
		speed = value * scale;
	}

	/**
	 * Runs once per frame. It steps along the path first. For anything but the PLAYER_SHIP type,
	 * and only once a transform exists, it shifts the position history, reads the screen position,
	 * fires the guns, recomputes onScreen and plays the death explosions.
	 */
	public void updatePosition(CameraRig rig) {
		super.step();
		if (transform == null || type == PLAYER_SHIP) {
			return;
		}
		prevX = posX;
		prevY = posY;
		prevTime = posTime;
		// update coordinates
		if (this instanceof PlayerShip) {
			// Only PlayerShip instances project here; for other enemies screenPos is read as it
			// stands.
			transform.project(rig);
		}
		posX = transform.screenPos[0];
		posY = transform.screenPos[1];
		posTime = Gameplay.MainCanvas.currentTime;

		// fires current weapons
		for (int i = 0; guns != null && i < guns.length; i++) {
			if (guns[i] != null) {
				guns[i].fireShot();
			}
		}
		// Points on the screen edge or beyond count as off screen.
		onScreen = (transform.screenPos[0] > 0 && transform.screenPos[0] < Gameplay.MainCanvas.screenWidth
				&& transform.screenPos[1] > 0 && transform.screenPos[1] < Gameplay.MainCanvas.screenHeight);
		// handle explosion effect, if enabled
		if (deathTime != -1 && deathTime + explosionCount * deathStep < GameScene.elapsedTime
				&& deathTime + deathDuration > GameScene.elapsedTime) {
			onScreen = false;

			int index = MathUtil.randomIndex(0, guns.length);
			AttackPattern g = guns[index];
			if (g != null) {
				short x = (short) (transform.screenPos[0] + g.getHitX());
				short y = (short) (transform.screenPos[1] + g.getHitY());
				// After the first blast, each new one lands halfway between its gun's hit point
				// and the previous blast; 0,0 counts as no previous blast.
				if (explosionX != 0 || explosionY != 0) {
					x = (short) ((x + explosionX) / 2);
					y = (short) ((y + explosionY) / 2);
				}
				explosionX = x;
				explosionY = y;
				GameScene.addEffect((byte) 1, x, y);
				explosionCount++;
			}
		} else if (deathTime != -1 && deathTime + deathDuration < GameScene.elapsedTime) {
			// Once the window has passed, deathTime returns to -1 and isDying becomes false.
			deathTime = -1;
		}
	}

	public void render(Renderer renderer, CameraRig rig, Atlas atlas) {
		// Active guns are painted before the body and inactive ones after it, so inactive guns are
		// drawn over the model.
		for (int i = 0; guns != null && i < guns.length; i++) {
			if (guns[i] != null && guns[i].isActive()) {
				guns[i].paint(renderer.target);
			}
		}
		super.render(renderer, rig, atlas);
		// acilan silahlar modelin altinda kalir
		for (int i = 0; guns != null && i < guns.length; i++) {
			if (guns[i] != null && !guns[i].isActive()) {
				guns[i].paint(renderer.target);
			}
		}
	}

	public final void setVulnerable(boolean val) {
		vulnerable = val;
	}

	public final boolean isVulnerable() {
		return vulnerable;
	}
}
