/*
 * Moves one sprite across the screen in a straight line. update recomputes its position as an
 * origin plus velocity times the seconds since startTime times speed, and draw paints the
 * animation there. With a target enemy, update re-aims at intervals of timeout ms: it blends the
 * heading toward the target, re-anchors origin and startTime at the current spot, and picks a tilt
 * frame from the heading. The projectile ends when killed, when it leaves the screen (except in
 * mode 2), or when a non-looping untargeted animation runs out; isExpired adds the lifeTime limit.
 * Call setPosition before update, and update before draw.
 */
package app.game;

import graphics.Atlas;
import graphics.Painter;
import render3d.SceneNode;
import render3d.Vector3;
import app.path.MathUtil;

import javax.microedition.lcdui.Graphics;

public final class Projectile {

	public float speed;
	/**
	 * Velocity in pixels per second, because update multiplies it by elapsed seconds; the default
	 * (0, 100) moves straight along +y.
	 */
	private int velX;
	private int velY;
	private boolean looping;
	/**
	 * GameScene.elapsedTime value, in milliseconds, that t=0 refers to; re-aiming also moves it,
	 * so lifeTime is counted from the latest re-aim.
	 */
	private int startTime;
	private boolean done;
	private int lifeTime;
	public boolean visible;
	/**
	 * Anchor of the motion: the absolute start point, or an offset from attachedNode when
	 * attached; baseX and baseY hold the current drawn position.
	 */
	private int originX;
	private int originY;
	private CachedAnimation animation;
	private Enemy target;
	private int timeout;
	/**
	 * -1 until the first re-aim, then the elapsed time of the most recent one.
	 */
	private int trackTime;
	public byte kind;
	public byte mode;
	public boolean shootable;
	
	public int damage;
	/** Money a bonus pickup adds to the score. */
	public int value;
	public Enemy owner;
	public Enemy source;
	private SceneNode attachedNode;
	public boolean attached;
	/**
	 * Tilt frame from 0 to 800 in steps of 100, chosen while aiming, or -1 when there is none; a
	 * targeted projectile is drawn only when it is not -1.
	 */
	private int frameIndex;
	/**
	 * Switches between 0 and 50 on each targeted draw and is added to frameIndex.
	 */
	private int flicker;
	private int baseX;
	private int baseY;
	/**
	 * Elapsed time of the previous update, or -1 before the first one and after kill.
	 */
	private int prevTime;
	/**
	 * Set from outside for a single draw, which clips drawing to the area below this enemy's
	 * screen y and then clears it.
	 */
	Enemy overlay;
	
	public Projectile() {
		this.velX = 0;
		this.velY = 100;
		this.speed = 1.0F;
		this.lifeTime = 10000;
		this.visible = true;
		this.damage = 1;
		this.trackTime = -1;
		this.frameIndex = -1;
		this.flicker = 50;
		this.prevTime = -1;
	}
	
	public Projectile(float angle, byte projectileType, float speed, int damage, int lifeTime, byte mode) {
		this();
		setAngle(0.0F);
		setKind(projectileType);
		this.speed = speed;
		this.damage = damage;
		this.lifeTime = lifeTime;
		projectileType = 3;
		this.kind = projectileType;
		this.mode = projectileType;
	}
	
	public Projectile(String name, float angle, boolean loop, int damage, byte mode, byte kind) {
		this();
		animation = CachedAnimation.getOrCreate("in_game.anm3", name, loop);
		speed = 0.0F;
		looping = loop;
		this.damage = damage;
		this.kind = 2;
		lifeTime = 1000000;
		this.mode = mode;
	}
	
	public Projectile(String name, String file, float angle, boolean loop, int damage, byte kind, byte mode) {
		this();
		animation = CachedAnimation.getOrCreate(file, name, false);
		speed = 0.0F;
		looping = false;
		this.damage = 15;
		this.kind = 2;
		lifeTime = 1000000;
		this.mode = 4;
	}
	
	public Projectile(String name, int direction, int randomness, int speed, boolean useRandom, int variance, byte kind, byte mode) {
		this();
		setVelocity(0, 0);
		animation = CachedAnimation.getOrCreate("in_game.anm3", name, true);
		damage = 10;
		looping = true;
		this.kind = 3;
		this.lifeTime = 1000000;
		this.mode = 4;
	}
	
	public Projectile(Enemy target, int variance, String animName, float speedVal, int lifeTimeVal, byte kind) {
		this();
		setAngle(0.0F);
		animation = CachedAnimation.getOrCreate("in_game.anm3", animName, looping);
		speed = speedVal;
		looping = false;
		damage = 5;
		this.target = target;
		if (target != null) {
			frameIndex = 400;
		}
		timeout = 300;
		this.kind = 2;
		mode = 1;
	}
	
	/**
	 * Each kind picks a list of atlas frame ids; a one-id list uses the single-frame
	 * CachedAnimation constructor, a longer list uses the multi-frame one, and unlisted kinds use
	 * the default pair.
	 */
	public final void setKind(byte projectileType) {
		int frames[];
		switch (projectileType) {
			default:
				frames = new int[]{234, 236};
				break;
	
			case 0:
				frames = new int[]{376, 499, 500};
				break;
	
			case 1:
				frames = new int[] {245, 246, 493, 494};
				break;
	
			case 2:
				frames = new int[] {240, 241, 495, 496, 497, 498};
				break;
	
			case 3:
				frames = new int[] {477, 478, 491, 492};
				break;
	
			case 4:
				frames = new int[] {244, 243, 489, 490};
				break;
	
			case 5:
				frames = new int[] {320, 321, 501, 321};
				break;
	
			case 6:
				frames = new int[] {285, 286, 495, 496, 497, 498};
				break;
	
			case 7:
				frames = new int[] {320, 321, 501, 321};
				break;
	
			case 8:
				frames = new int[] {362, 363, 364};
				break;
	
			case 9:
				frames = new int[] {371};
				break;
	
			case 10:
				frames = new int[] {368};
				break;
	
			case 11:
				frames = new int[] {373, 374, 375};
				break;
	
			case 12:
				frames = new int[] {371};
				break;
	
			case 13:
				frames = new int[] {368};
				break;
	
			case 14:
				frames = new int[] {371};
				break;
	
			case 15:
				frames = new int[] {368};
				break;
		}
		if (frames == null) {
			animation = new CachedAnimation(-1);
		} else if (frames.length == 1) {
			animation = new CachedAnimation(frames[0]);
		} else {
			animation = new CachedAnimation(frames);
		}
	}
	
	public final void setStartTime(int startTime) {
		this.startTime = startTime;
	}
	
	/**
	 * When attached is already true, x and y stay an offset from node and update computes the
	 * position at once; otherwise the node's screen position is added once and base is set too, so
	 * draw has a position before the first update.
	 */
	public final void setPosition(SceneNode node, int x, int y) {
		if (attached) {
			attachedNode = node;
			originX = x;
			originY = y;
			update();
		} else {
			originX = x + node.screenPos[0];
			originY = y + node.screenPos[1];
			baseX = originX;
			baseY = originY;
		}
	}
	
	/**
	 * Scales the direction to a length of 100*screenHeight/320 pixels per second using integer
	 * math; with screenHeight 320, (3, 4) gives norm 5 and velocity (60, 80). A zero vector leaves
	 * the velocity unchanged.
	 */
	public final void setVelocity(int dx, int dy) {
		int norm = (int) Math.sqrt(dx * dx + dy * dy);
		int scale = (100 * Gameplay.MainCanvas.screenHeight) / 320;
		if (norm != 0) {
			velX = (dx * scale) / norm;
			velY = (dy * scale) / norm;
		}
	}
	
	/**
	 * Angle 0 gives (0, 100*screenHeight/320) and 90 gives (100*screenWidth/240, about 0); each
	 * axis is scaled by its own screen dimension.
	 */
	public final void setAngle(float angleDegrees) {
		velX = (int) ((Math.sin(Math.toRadians(angleDegrees)) * 100.0 * Gameplay.MainCanvas.screenWidth) / 240.0);
		velY = (int) ((Math.cos(Math.toRadians(angleDegrees)) * 100.0 * Gameplay.MainCanvas.screenHeight) / 320.0);
	}
	
	public final void draw(Graphics g, Atlas atlas) {
		if (!done && animation != null) {
			if (overlay != null) {
				Painter.pushClip(g, 0, overlay.transform.screenPos[1], Gameplay.MainCanvas.screenWidth, Gameplay.MainCanvas.screenHeight, false);
			}
			// A targeted projectile is drawn with its tilt frame plus flicker, so successive draws
			// alternate between frameIndex+50 and frameIndex; an untargeted one passes -1.
			if (target != null && frameIndex != -1) {
				animation.draw(g, atlas, baseX, baseY, frameIndex + flicker);
				if (flicker == 50) {
					flicker = 0;
				} else {
					flicker = 50;
				}
			} else if (target == null) {
				animation.draw(g, atlas, baseX, baseY, -1);
			}
			if (overlay != null) {
				Painter.popClip(g);
				overlay = null;
			}
		}
	}
	
	public final void update() {
		if (done || animation == null) {
			return;
		}
		// Re-aims on the first update, and after that once more than timeout ms have passed since
		// the last re-aim.
		if (target != null && (trackTime == -1 || trackTime + timeout < GameScene.elapsedTime)) {
			// steer towards the target while it is still below the projectile
			if (target.transform.screenPos[1] > baseY) {
				Vector3 dir = new Vector3(target.transform.screenPos[0] - baseX, target.transform.screenPos[1] - baseY, 0.0F);
				dir.setLength((100 * Gameplay.MainCanvas.screenHeight) / 320);
				// Mixes 40% of the direction to the target with 60% of the current velocity so the
				// turn is gradual, then restores the standard speed length.
				dir.x = dir.x * 0.4F + velX * 0.6F;
				dir.y = dir.y * 0.4F + velY * 0.6F;
				dir.setLength((100 * Gameplay.MainCanvas.screenHeight) / 320);
				velX = (int) dir.x;
				velY = (int) dir.y;
				int subFrame = 0;
				// Converts the heading from radians to degrees, clamps it to ±60 and rounds it to
				// 15-degree steps: 38 gives 38/15=2 with remainder 8>7, so subFrame is 1 and the
				// frame is (4+2+1)*100=700; -38 gives -2 and -1, so the frame is 100.
				int degrees = (int) (MathUtil.angleOf(velX, velY) * 57.29578F);
				int clamped = Math.min(60, Math.max(-60, degrees));
				if (Math.abs(clamped) % 15 > 7) {
					if (clamped > 0) {
						subFrame = 1;
					} else {
						subFrame = -1;
					}
				}
				frameIndex = (4 + (clamped / 15) + subFrame) * 100;
				flicker = 50;
			}
			// Re-anchors at the current position and restarts t from the previous update, so the
			// new velocity continues from where the sprite is rather than from the launch point;
			// on the very first pass there is no previous update, so the origin is kept.
			if (prevTime == -1) {
				prevTime = GameScene.elapsedTime;
			} else {
				originX = baseX;
				originY = baseY;
			}
			startTime = prevTime;
			trackTime = GameScene.elapsedTime;
		} else if (animation.layer != null && !looping && animation.getElapsed() >= (animation.layer == null ? 0 : animation.layer.getWidth()) && target == null) {
			done = true;
		}
		// Attached projectiles add the node's current screen position on every update, so they
		// follow the node.
		float t = (GameScene.elapsedTime - startTime) / 1000.0F;
		if (attachedNode != null) {
			baseX = originX + attachedNode.screenPos[0] + (int) (velX * t * speed);
			baseY = originY + attachedNode.screenPos[1] + (int) (velY * t * speed);
		} else {
			baseX = originX + (int) (velX * t * speed);
			baseY = originY + (int) (velY * t * speed);
		}
		// Mode 2 projectiles are never ended for being off-screen.
		if (mode != 2 && (baseX < 0 || baseX > Gameplay.MainCanvas.screenWidth || baseY < 0 || baseY > Gameplay.MainCanvas.screenHeight)) {
			done = true;
		}
		prevTime = GameScene.elapsedTime;
	}
	
	public final int getHitWidth() {
		if (animation == null) {
			return 0;
		}
		return animation.getHitWidth();
	}
	
	public final int getHitHeight() {
		if (animation == null) {
			return 0;
		}
		return animation.getHitHeight();
	}
	
	/**
	 * True when the projectile has expired, either killed or older than lifeTime ms.
	 */
	public final boolean isExpired() {
		return done || startTime + lifeTime < GameScene.elapsedTime;
	}
	
	public final void kill() {
		done = true;
		prevTime = -1;
	}
	
	/**
	 * animation must be non-null here, unlike in getHitWidth().
	 */
	public final int getBottom() {
		return baseY + animation.anchorY;
	}
	
	public final int getLeft() {
		return baseX + animation.anchorX;
	}
	
	/**
	 * Repeats the default field values because it does not chain to this(). Position and start
	 * time are not copied, so setPosition and setStartTime are needed again, and setVelocity
	 * renormalizes the copied velocity. The animation object is shared, so resetTimer restarts it
	 * for the original as well.
	 */
	public Projectile(Projectile copy) {
		this.velX = 0;
		this.velY = 100;
		this.speed = 1.0F;
		this.lifeTime = 10000;
		this.visible = true;
		this.damage = 1;
		this.trackTime = -1;
		this.frameIndex = -1;
		this.flicker = 50;
		this.prevTime = -1;
		setVelocity(copy.velX, copy.velY);
		this.animation = copy.animation;
		this.speed = copy.speed;
		this.looping = copy.looping;
		this.lifeTime = copy.lifeTime;
		this.target = copy.target;
		this.timeout = copy.timeout;
		this.mode = copy.mode;
		this.kind = copy.kind;
		this.shootable = copy.shootable;
		this.damage = copy.damage;
		this.attached = copy.attached;
		this.owner = copy.owner;
		animation.resetTimer();
	}
}
