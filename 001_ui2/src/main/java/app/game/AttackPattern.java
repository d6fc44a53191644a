/*
 * Drives one weapon mounted on an enemy or player ship. setup() turns the numeric kind into a
 * projectile template and a fan of projectile copies. fireShot(), called repeatedly, decides when
 * bursts start and spawns shot copies into the shared sprites Vector. A burst starts from a list
 * of timestamps or from a cooldown and goes through trigger(), which may wait for a charge
 * animation that paint() plays and finishes; it then releases shotCount shots spaced fireInterval
 * apart. Patterns chain through next, and trigger() and reset() walk that chain; a weapon's health
 * drains in onHit(), and the last weapon removed from GameScene.weapons kills the host.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import anim.TileLayer;
import graphics.ParticleEffect;

public final class AttackPattern {

	/**
	 * Receives every spawned shot; the copy constructor shares this Vector with its source rather
	 * than making a new one.
	 */
	public Vector sprites;
	public Enemy host;
	/**
	 * Selects the setup() branch; fireShot() also tests it for kinds 2, 3 and 12, and trigger()
	 * tests it for the bomb and fire-meteor kinds.
	 */
	public byte kind;
	
	/**
	 * Base time of the current burst: the next shot is due once GameScene.elapsedTime exceeds
	 * host.getDelay() + fireTick, and each shot step adds fireInterval.
	 */
	private int fireTick;
	private int fireInterval;
	/**
	 * Shot steps already released in the burst; shotIndex equal to shotCount means idle, and
	 * trigger() sets it to 0 to start a burst.
	 */
	private int shotIndex;
	private int shotCount;
	
	/**
	 * Ten burst-time slots; a zero slot never fires, and fired marks the slots used since the last
	 * reset().
	 */
	private int[] timestamps;
	private boolean[] fired;
	
	private int timestampCount;
	
	/**
	 * -1 selects timestamp-driven bursts; any other value is the minimum gap in ms between bursts,
	 * measured from lastBurst.
	 */
	public int cooldown;
	/**
	 * Time of the last cooldown burst; -1 lets the first fireShot() burst at once, and reset()
	 * seeds it by host type.
	 */
	private int lastBurst;
	
	private PlayerShip target;

	private TileLayer chargeAnim, idleAnim, activeAnim, currentAnim, deathAnim;
	private TileLayer[] animFrames;
	private float scale;
	
	public ParticleEffect effect;
	public CachedAnimation healthBar;
	
	private Projectile projectile;
	
	private Projectile[] projectiles;
	
	private int[] offset;

	/**
	 * wasActive is what reset() restores into active; setActive() sets both, and takeDamage()
	 * copies active into it before clearing active.
	 */
	private boolean active;
	private boolean wasActive;
	
	/**
	 * When set, paint() draws currentAnim with live time and keeps drawing it while drawPending
	 * stays set.
	 */
	public boolean mirrored;
	
	/**
	 * Chained pattern that trigger() and reset() continue into.
	 */
	public AttackPattern next;
		
	private String chargeAnimName, idleAnimName, activeAnimName, currentAnimName, hudName, label;
	
	/**
	 * Start time of the charge animation, or -1 when none plays; while set, fireShot() releases no
	 * shots and trigger() stops.
	 */
	private int animTimer;
	/**
	 * Start time of the idle animation shown after a burst's last shot, or -1.
	 */
	private int secondAnimTimer;
	
	/**
	 * Set when a burst starts or a shot step runs; paint() shows currentAnim only while it is set.
	 */
	private boolean drawPending;
	
	private boolean autoFire;
	/**
	 * The value reset() reapplies; takeDamage() clears only autoFire, so a reset re-arms a
	 * destroyed weapon.
	 */
	private boolean defaultAutoFire;
	
	/**
	 * Latest spawned copy; it holds back new shots while a mode-2 shot lives and holds back
	 * retriggers of the bomb kinds.
	 */
	private Projectile lastShot;
	/**
	 * Set on a burst's last shot when idleAnim exists; the next fireShot() turns it into
	 * secondAnimTimer.
	 */
	private boolean pendingSecondary;
	
	/**
	 * A float so that continuous per-second damage can remove fractions.
	 */
	private float health;
	private int maxHealth;
	/**
	 * The projectile and time of the previous onHit(), used to measure continuous damage between
	 * calls.
	 */
	private Projectile lastProjectile;
	private int lastStepTime;
	/**
	 * The activeAnim that attachTo() loaded, restored by reset() after death swaps in deathAnim.
	 */
	private TileLayer defaultAnim;
	
	/**
	 * Drops references; afterwards fireShot() returns at once because host and projectiles are
	 * null, and paint() returns because offset is null.
	 */
	public final void release()
	{
		this.sprites = null;
		this.host = null;
		this.timestamps = null;
		this.fired = null;
		this.target = null;
		this.chargeAnim = null;
		this.idleAnim = null;
		this.activeAnim = null;
		this.currentAnim = null;
		this.deathAnim = null;
		this.animFrames = null;
		this.effect = null;
		this.healthBar = null;
		this.projectile = null;
		this.projectiles = null;
		this.offset = null;
		this.next = null;
		
	}
	
	/**
	 * Defaults: ten timestamp slots, idle timers at -1, auto-fire on, cooldown -1 so bursts follow
	 * timestamps, health 10, and a template projectile that kinds without their own template keep.
	 */
	public AttackPattern()
	{
		this.sprites = new Vector();
		
		this.timestamps = new int[10];
		this.fired = new boolean[10];
		
		this.animTimer = -1;
		this.secondAnimTimer = -1;
		
		this.autoFire = true;
		this.defaultAutoFire = true;
		
		this.scale = 1f;
		
		this.cooldown = -1;
		
		this.lastBurst = -1;
		
		this.lastStepTime = -1;

		this.health = 10;
		this.maxHealth = 10;
		
		this.projectile = new Projectile(0.0F, (byte) 0, 1.0F, 1, 100000, (byte) 3);
	}
	
	/**
	 * Shares the source's sprites Vector, animations, animFrames, offset array and next chain,
	 * copies its timestamp values, and gives this pattern its own projectile template. Fields not
	 * assigned here, such as projectiles, fireInterval, shotCount, scale and hudName, keep the
	 * no-arg defaults, so fireShot() returns until setup() runs on the copy.
	 */
	public AttackPattern(AttackPattern attackPattern) {
		this();
		this.target = attackPattern.target;
		this.host = attackPattern.host;
		this.kind = attackPattern.kind;
		this.sprites = attackPattern.sprites;
		if(this.timestamps != null) {
			System.arraycopy(attackPattern.timestamps, 0, this.timestamps, 0, this.timestamps.length);
		}
		this.timestampCount = attackPattern.timestampCount;
		this.cooldown = attackPattern.cooldown;
		
		this.projectile = new Projectile(attackPattern.projectile);
		
		this.idleAnim = attackPattern.idleAnim;
		this.activeAnim = attackPattern.activeAnim;
		this.chargeAnim = attackPattern.chargeAnim;
		this.currentAnim = attackPattern.currentAnim;
		this.label = attackPattern.label;
		this.chargeAnimName = attackPattern.chargeAnimName;
		this.idleAnimName = attackPattern.idleAnimName;
		this.activeAnimName = attackPattern.activeAnimName;
		this.currentAnimName = attackPattern.currentAnimName;
		this.animFrames = attackPattern.animFrames;
		this.next = attackPattern.next;
		this.active = attackPattern.active;
		this.mirrored = attackPattern.mirrored;
		this.offset = attackPattern.offset;

	}
	
	/**
	 * Host and target must be set before setup() and setAnimFrames(), which read host.animFile.
	 */
	public AttackPattern(Enemy enemy, PlayerShip player, byte kind)
	{
		this();
		this.host = enemy;
		this.target = player;
		this.kind = kind;
	}
	
	/**
	 * Builds the weapon for this.kind; attachTo() reads the animation names, scale, timestamps and
	 * HUD data, so those must be set first, and kinds not listed leave projectiles null. Kind 0
	 * gives eight directions 45 degrees apart round the full circle, fired once; kind 1 gives one
	 * direction fired three times 200 ms apart at scale 1.
	 */
	public final void setup()
	{
		switch(this.kind)
		{

		case 0:
			attachTo(host,target,0,360,8,0,1);
			break;
		case 1:
			attachTo(host,target,0,0,1,200,3);
			break;

		case 2:
			// Eight directions from -90 in steps of 180/7 = 25 (integer division), so -90 to 85;
			// fireShot() releases one direction per step, 400 ms apart, sweeping the arc.
			attachTo(host,target,-90,180,8,400,8);
			break;
		case 3:
			attachTo(host,target,0,180,1,0,1);
			break;
		case 4:
			attachTo(host,target,-70,140,5,0,1);
			break;
		case 13:
			projectile = new Projectile("boss_2_gun_1", host.animFile, 0f, false, 15, (byte) 4, (byte) 2);
			attachDefault(host);
			break;
		case AttackPattern.BOSS_4_G1:
			projectile = new Projectile("boss_1_gun_1", host.animFile, 0f, false, 15, (byte) 4, (byte) 2);
			chargeAnimName = "boss_1_gun_1a";
			attachDefault(host);
			break;
		case AttackPattern.BOSS_4_G1A:
			projectile = new Projectile("boss_1_gun_1", host.animFile, 0f, false, 15, (byte) 4, (byte) 2);
			chargeAnimName = "boss_1_gun_1a";
			attachDefault(host);
			break;
		case 5:
			attachTo(host,target,0,0,1,0,1);
			break;
		case 12:
			// Spread -180 gives -180/7 = -25, so the sweep runs from 90 down to -85, the reverse
			// of kind 2.
			attachTo(host,target,90,-180,8,400,8);
			break;
		case 7:
			// Shootable shots are also added to GameScene.heroEffects when fired.
			projectile = new Projectile(target, 300, "missile", 0.5F, 5, (byte) 2);
			projectile.shootable = true;
			attachDefault(host);
			break;
		case AttackPattern.AP_GATLING_MAGNET:
			projectile = new Projectile(0.0F,(byte) 8,2.0F,1,10000,(byte) 3);
			attachTo(host,null,180,0,1,0,1);
			// A cooldown switches fireShot() from timestamp bursts to timed bursts.
			this.cooldown = 350;
			break;

		case AttackPattern.AP_GATLING_TARGET:
			projectile = new Projectile(0.0F,(byte) 11,2.0F,1,10000,(byte) 3);

			attachTo(host,null,180,0,1,0,1);
			this.cooldown = 300;
			break;
		case AttackPattern.AP_GATLING_TARGET_DELAY:
			projectile = new Projectile(0.0F,(byte) 11,2.0F,1,10000,(byte) 3);
			attachTo(host,null,180,0,1,0,1);
			this.cooldown = 200;
			break;
		case AttackPattern.AP_GATLING_FIRE:
			projectile = new Projectile("fire_2", 0f, true, 10, (byte) 2, (byte) 2);
			projectile.attached = true;
			attachDefault(host);
			break;
		case AttackPattern.AP_GATLING_LIGHT:
			projectile = new Projectile("lightning", 0f, true, 15, (byte) 2, (byte) 2);
			projectile.attached = true;
			attachDefault(host);
			break;
		case AttackPattern.AP_BIO_BOMB:
			projectile = new Projectile("fire_1b", 0f, false, 25, (byte) 4, (byte) 2);
			chargeAnimName = "fire_1a";
			attachDefault(host);
			// trigger() proceeds only when consumeExpired() returns true on this effect and then
			// restarts it, so the effect paces retriggers.
			effect = new ParticleEffect(40000, false);
			effect.restart();
			break;

		case AttackPattern.AP_BIO_BOMB_2:
			projectile = new Projectile("fire_1b", 0f, false, 50, (byte) 4, (byte) 2);
			chargeAnimName = "fire_1a";
			attachDefault(host);
			effect = new ParticleEffect(30000, false);
			effect.restart();
			break;

		case AttackPattern.AP_METEOR_FIRE:
			projectile = new Projectile("fire_1b", 0f, false, 100, (byte) 4, (byte) 2);
			chargeAnimName = "fire_1a";
			attachDefault(host);
			effect = new ParticleEffect(20000, false);
			effect.restart();
			break;

		case AttackPattern.AP_METEOR_ICE:
			projectile = new Projectile(0.0F,(byte) 12,1.3F,1,400,(byte) 3);
			projectile.attached = true;
			attachTo(host,null,210,0,1,0,1);
			this.cooldown = 1500;
			break;
		case AttackPattern.AP_METEOR_ICE_2:
			projectile = new Projectile(0.0F,(byte) 12,1.4F,3,450,(byte) 3);
			projectile.attached = true;
			attachTo(host,null,210,0,1,0,1);
			this.cooldown = 1000;
			break;
		case AttackPattern.AP_METEOR_ICE_3:
			projectile = new Projectile(0.0F,(byte) 14,1.5F,5,400,(byte) 3);
			projectile.attached = true;
			attachTo(host,null,210,0,1,0,1);
			this.cooldown = 1000;
			break;
		case AttackPattern.AP_METEOR_FIRE_MINI:
			projectile = new Projectile(0.0F,(byte) 13,1.3F,1,400,(byte) 3);
			projectile.attached = true;
			attachTo(host,null,150,0,1,0,1);
			this.cooldown = 1500;
			break;
		case AttackPattern.AP_METEOR_FIRE_MINI_2:
			projectile = new Projectile(0.0F,(byte) 13,1.4F,3,450,(byte) 3);
			projectile.attached = true;
			attachTo(host,null,150,0,1,0,1);
			this.cooldown = 1000;
			break;
		case AttackPattern.AP_METEOR_FIRE_MINI_3:
			projectile = new Projectile(0.0F,(byte) 15,1.5F,5,400,(byte) 3);
			projectile.attached = true;
			attachTo(host,null,150,0,1,0,1);
			this.cooldown = 700;
			break;
		case 15:
			projectile = new Projectile("boss_3_gun_5b", host.animFile, 0f, false, 15, (byte) 4, (byte) 2);
			attachDefault(host);
			break;
		case 10:
			projectile = new Projectile("geyser_2", 0f, false, 15, (byte) 4, (byte) 2);
			projectile.attached = true;
			// chargeAnim plays before the shot and idleAnim after the burst's last shot.
			chargeAnimName = "geyser_1";
			idleAnimName = "geyser_3";
			attachDefault(host);
			break;
		case AttackPattern.DIAMOND:
			attachTo(host,target,0,0,1,500,5);
			break;
		}
	}
	
	public final void setLabel(String label)
	{
		this.label = label;
	}
	
	public final String getLabel()
	{
		return this.label;
	}
	
	/**
	 * Setting wasActive as well means reset() keeps this state.
	 */
	public final void setActive(boolean active)
	{
		this.active = active;
		this.wasActive = active;
	}
	
	public final boolean isActive()
	{
		return this.active;
	}
	
	public final void setAnimNames(String chargeName, String idleName, String activeName, String currentName)
	{
		chargeAnimName = chargeName;
		idleAnimName = idleName;
		activeAnimName = activeName;
		currentAnimName = currentName;
	}
	
	public final void setAnimNames(String chargeName, String idleName, String activeName, String currentName, boolean flipped)
	{
		chargeAnimName = chargeName;
		idleAnimName = idleName;
		activeAnimName = activeName;
		currentAnimName = currentName;
		mirrored = flipped;
	}
	
	/**
	 * A HUD name makes attachTo() build healthBar and deathAnim; the health given here is also
	 * what reset() restores.
	 */
	public final void setHudAnim(String name, int health)
	{
		this.hudName = name;
		this.setHealth(health);
	}
	
	/**
	 * Uses host.animFile, so the host must already be set; selectAnimFrame() then picks one as
	 * currentAnim.
	 */
	public final void setAnimFrames(String name1, String name2, String name3)
	{
		this.animFrames = new TileLayer[3];
		this.animFrames[0] = TileLayer.getLayer(host.animFile, name1);
		this.animFrames[1] = TileLayer.getLayer(host.animFile, name2);
		this.animFrames[2] = TileLayer.getLayer(host.animFile, name3);
	}
	
	public final void clearAnimFrames()
	{
		this.animFrames = null;
		this.currentAnim = null;
	}
	
	/**
	 * Indices at or past the end are ignored.
	 */
	public final void selectAnimFrame(int i)
	{
		if(this.animFrames != null && i < this.animFrames.length)
		{
			this.currentAnim = this.animFrames[i];
		}
	}

	/**
	 * Named kind values used by setup() and trigger(); kinds 0 to 5, 7, 10, 12, 13 and 15 are
	 * matched as bare numbers.
	 */
	private static final int BOSS_4_G1 = 6;
	private static final int BOSS_4_G1A = 14;
	private static final int AP_GATLING_MAGNET = 20;
	private static final int AP_GATLING_TARGET = 21;
	private static final int AP_GATLING_TARGET_DELAY = 22;
	private static final int AP_GATLING_FIRE = 23;
	private static final int AP_GATLING_LIGHT = 24;
	private static final int AP_BIO_BOMB = 25;
	private static final int AP_BIO_BOMB_2 = 26;
	private static final int AP_METEOR_FIRE = 27;
	
	private static final int AP_METEOR_ICE = 30;
	private static final int AP_METEOR_ICE_2 = 31;
	private static final int AP_METEOR_ICE_3 = 32;
	private static final int AP_METEOR_FIRE_MINI = 33;
	private static final int AP_METEOR_FIRE_MINI_2 = 34;
	private static final int AP_METEOR_FIRE_MINI_3 = 35;
	private static final int DIAMOND = 11;

	
	/**
	 * Pixel offset from the host's screen position for painting and spawning; paint() draws
	 * nothing until it is set, while fireShot() falls back to (0,0).
	 */
	public final void setOffset(int x, int y)
	{
		this.offset = new int[] {x,y};
	}
	
	/**
	 * Returns each pattern along next to its start state: no shots pending, full health,
	 * defaultAnim back in place and active restored from wasActive. setAutoFire() may call
	 * trigger() here, but fireTick is then set to 100000000 and animTimer and drawPending cleared
	 * again, so that call releases nothing and bursts resume from fireShot()'s timestamp or
	 * cooldown checks.
	 */
	public final void reset()
	{
		AttackPattern pattern = this;
		while(true)
		{
			pattern.fired = new boolean[10];

			pattern.shotIndex = pattern.shotCount;
			pattern.animTimer = -1;
			pattern.secondAnimTimer = -1;
			pattern.lastShot = null;
			pattern.health = pattern.maxHealth;
			pattern.activeAnim = pattern.defaultAnim;
			pattern.setAutoFire(pattern.defaultAutoFire);
			pattern.animTimer = -1;
			pattern.fireTick = 100000000;
			pattern.drawPending = false;

			pattern.active = pattern.wasActive;
			
			// With the strict test in fireShot(), a player weapon bursts on its first call, bosses
			// wait host.getDelay() + cooldown ms and other hosts wait cooldown ms.
			if(pattern.host instanceof PlayerShip) {
				pattern.lastBurst = -1;
			}else if(pattern.host.type == Enemy.BOSS_2 || pattern.host.type == Enemy.BOSS_1 || pattern.host.type == Enemy.BOSS_3) {
				pattern.lastBurst = pattern.host.getDelay();
			}else{
				pattern.lastBurst = 0;
			}
			
			if(pattern.next == null) {
				break;
			}
			
			pattern = pattern.next;
		}
			
	}
	
	public final void setTarget(PlayerShip player)
	{
		this.target = player;
	}
	
	/**
	 * After the tenth add the count stays at 9, so each further add overwrites slot 9; a zero
	 * timestamp is stored but never fires.
	 */
	public final void addTimestamp(int timestamp)
	{
		this.timestamps[this.timestampCount] = timestamp;
		this.timestampCount++;
		if(this.timestampCount >= this.timestamps.length)
		{
			this.timestampCount = this.timestamps.length - 1;
		}
	}
	
	/**
	 * These setters change the template; a single-direction pattern fires the template itself, but
	 * multi-direction kinds copy it in attachTo(), so set them before setup() for those kinds.
	 */
	public final void setSpeed(float speed)
	{
		this.projectile.speed = speed;
	}
	
	public final void setProjectileDamage(byte damage)
	{
		this.projectile.damage = damage;
	}
	
	public final void setShotsShootable(boolean shootable)
	{
		this.projectile.shootable = shootable;
	}
	
	public final void setProjectileKind(byte kind)
	{
		this.projectile.setKind(kind);
	}
	
	/**
	 * One direction at angle 0, no delay between steps, one shot per burst.
	 */
	private void attachDefault(Enemy host)
	{
		attachTo(host,target,0,0,1,0,1);
	}
	
	private void attachTo(Enemy host, PlayerShip target, int startAngle, int spread, int count, int delay, int shots)
	{	
		AttackPattern pattern = this;
		
		if(pattern.timestampCount > 0) // rescale timestamps through the host's timeline
		{
			for(int i=0;pattern.host.path != null && i < pattern.timestampCount; i++)
			{
				// The loop condition stops at once when host.path is null, leaving the timestamps
				// unchanged.
				pattern.timestamps[i] = (int) (pattern.host.path.timeToIndex(pattern.timestamps[i]) / pattern.host.scale);
			}
		}
		
		pattern.target = target;
		pattern.host = host;
		pattern.projectile.owner = host;
		// Copies made below inherit the scaled speed.
		pattern.projectile.speed *= pattern.scale;
		
		if(count == 1)
		{
			pattern.projectiles = new Projectile[] {pattern.projectile};
			pattern.projectile.setAngle(startAngle);
		}else{
			
			pattern.projectiles = new Projectile[count];
			
			// Angles cover both ends of the spread: 140 over 5 directions gives 35, so -70 to 70
			// for kind 4. A 360 spread divides by count instead so the last angle does not repeat
			// the first, 45 for 8.
			int increment = spread/(count-1);
			
			if(spread == 360) {
				increment = spread/count;
			}
			
			for(int i=0; i < count; i++) {
				pattern.projectiles[i] = new Projectile(pattern.projectile);
				pattern.projectiles[i].setAngle(startAngle + (i*increment));
			}
		}
		
		if(pattern.chargeAnimName != null) {
			pattern.chargeAnim = TileLayer.getLayer(pattern.host.animFile,pattern.chargeAnimName);
		}
		
		if(pattern.idleAnimName != null) {
			pattern.idleAnim = TileLayer.getLayer(pattern.host.animFile,pattern.idleAnimName);
		}
		
		if(pattern.currentAnimName != null) {
			pattern.currentAnim = TileLayer.getLayer(pattern.host.animFile,pattern.currentAnimName);
		}
		
		if(pattern.activeAnimName != null) {
			pattern.activeAnim = TileLayer.getLayer(pattern.host.animFile,pattern.activeAnimName);
			// Kept so reset() can undo the switch to deathAnim.
			pattern.defaultAnim = pattern.activeAnim;
		}
		
		if(pattern.hudName != null) {
			pattern.deathAnim = TileLayer.getLayer(pattern.host.animFile,pattern.hudName);
			String name = pattern.hudName;
			String label = pattern.label;
			pattern.healthBar = new CachedAnimation(pattern.host.animFile,name,false);
			if(pattern.host != null && pattern.host.anim != null && pattern.host.anim.layer != null)
				pattern.healthBar.setAnimation(pattern.host.anim.layer,label,false);
			
		}
		
		// A scale above 1 shortens the gap between shots while it also speeds up the projectile;
		// delay 400 at scale 2 gives a 200 ms interval.
		pattern.fireInterval = (int) (delay/pattern.scale);
		// shotIndex equal to shotCount leaves the pattern idle until trigger().
		pattern.shotCount = shots;
		pattern.shotIndex = pattern.shotCount;
	}
	
	/**
	 * Must come before setup(), since attachTo() applies it once to speed and interval.
	 */
	public final void setScale(float scale)
	{
		this.scale = scale;
	}
	
	/**
	 * Starts a burst on this pattern and then on each next one, ending the walk at the first
	 * blocked pattern: an unexpired effect or a charge already running. Setting fireTick to now -
	 * delay - 1 makes the first shot due on the next fireShot(), because elapsedTime > delay +
	 * fireTick then holds.
	 */
	public final void trigger()
	{
		AttackPattern pattern = this;
		while(true)
		{
			
			if(pattern.effect != null)
			{
				if(pattern.effect.consumeExpired())
				{
					pattern.effect.restart();
				}else{
					break;
				}
			}
			
			if(pattern.animTimer != -1) {
				break;
			}
			
			// For these kinds, a previous shot that is still alive (isExpired() is false until it
			// expires) blocks the retrigger and ends the walk along the chain.
			if((pattern.kind == AP_BIO_BOMB || pattern.kind == AP_BIO_BOMB_2 || pattern.kind == AP_METEOR_FIRE) && pattern.lastShot != null && !pattern.lastShot.isExpired())
			{
				break;
			}

			// With a charge animation, fireShot() returns while animTimer is set, and paint()
			// fires when the charge ends.
			if(pattern.chargeAnim != null)
				pattern.animTimer = GameScene.elapsedTime;
			

			pattern.shotIndex = 0;
			pattern.fireTick = GameScene.elapsedTime-pattern.host.getDelay()-1;
			pattern.drawPending = true;
			
			if(pattern.next == null)
			{
				break;
			}
		
			// Clears the next pattern's charge timer so its own check does not end the walk.
			pattern.next.animTimer = -1;
			
			pattern = pattern.next;
		}
	}
	
	public final void stop()
	{
		this.animTimer = -1;
		this.shotIndex = this.shotCount;
	}
	
	/**
	 * Also stores the default for reset(); turning it off cancels the rest of the current burst.
	 */
	public final void setAutoFire(boolean autoFire)
	{
		this.autoFire = autoFire;
		this.defaultAutoFire = this.autoFire;
		if(this.autoFire)
		{
			this.trigger();
		}else{
			this.shotIndex = this.shotCount;
		}
	}
	
	/**
	 * Picks one animation per call in priority order: charge, then post-burst idle, then
	 * currentAnim while a draw is pending, else activeAnim.
	 */
	public final void paint(Graphics g)
	{
		if(this.offset == null)
		{
			return;
		}

		if(this.chargeAnim != null && this.animTimer != -1)
		{
			// A true result from TileLayer.paint ends the charge: the timer clears so fireShot()
			// can release a shot, and fireTick restarts from now so remaining steps are timed from
			// the charge's end.
			if(TileLayer.paint(g,this.chargeAnim, false, this.host.transform.screenPos[0] + this.offset[0],this.host.transform.screenPos[1] + this.offset[1],GameScene.elapsedTime,this.animTimer,false,false))
			{
				this.animTimer = -1;
				this.fireShot();
				
				this.fireTick = GameScene.elapsedTime-this.host.getDelay()-1;
			}
			this.drawPending = false;
		}else if(this.idleAnim != null && this.secondAnimTimer != -1){
			
			if(TileLayer.paint(g,this.idleAnim, false, this.host.transform.screenPos[0] + this.offset[0],this.host.transform.screenPos[1] + this.offset[1],GameScene.elapsedTime,this.secondAnimTimer,false,false))
			{
				this.secondAnimTimer = -1;
			}
			this.drawPending = false;
		}else{
			
			if(this.currentAnim != null && this.drawPending)
			{
				if(mirrored) {
					TileLayer.paint(g,this.currentAnim, false, this.host.transform.screenPos[0] + this.offset[0],this.host.transform.screenPos[1] + this.offset[1],GameScene.elapsedTime,0,true,false);
				}else{
					// Unmirrored, currentAnim is painted at time 0 and only once per pending draw.
					TileLayer.paint(g,this.currentAnim, false, this.host.transform.screenPos[0] + this.offset[0],this.host.transform.screenPos[1] + this.offset[1],0,0,false,false);
					this.drawPending = false;
				}
			}else{
				if(this.activeAnim != null)
					TileLayer.paint(g,this.activeAnim, false, this.host.transform.screenPos[0] + this.offset[0],this.host.transform.screenPos[1] + this.offset[1],GameScene.elapsedTime,0,true,false);
			}
		}
	}
	
	/**
	 * Advances the burst by at most one shot step per call, so late calls do not catch up several
	 * steps. For kind 1 at scale 1 triggered at time t, shots come at t, t+200 and t+400, because
	 * fireTick grows by 200 and the test is strict.
	 */
	public final void fireShot()
	{
		if(this.host == null || this.projectiles == null)
		{
			return;
		}
		
		if(this.animTimer != -1)
		{
			return;
		}
		
		// A respawning player weapon cancels its burst.
		if(this.host instanceof PlayerShip && ((PlayerShip)this.host).isRespawning()) {
			stop();
			return;
		}
		
		if(this.effect != null)
			this.effect.tick();
		
		// The idle animation starts on the call after the burst's last shot.
		if(pendingSecondary) {
			secondAnimTimer = GameScene.elapsedTime;
			pendingSecondary = false;
		}
		
		if(this.autoFire)
		{
			// The first unfired nonzero slot whose time plus host.getDelay() has passed starts a
			// burst; only one slot is used per call.
			if(this.cooldown == -1) {
				for(int i=0;i<this.timestamps.length;i++)
				{
					if(!this.fired[i] && this.timestamps[i] != 0 && this.timestamps[i]+host.getDelay() <= GameScene.elapsedTime)
					{
						this.fired[i] = true;
						trigger();
						break;
					}
				}
			}else if(lastBurst == -1 || (lastBurst) + cooldown < GameScene.elapsedTime) {
				lastBurst = GameScene.elapsedTime;
				trigger();
			}
			
		}
		
		// trigger() may just have started a charge, which holds the shot.
		if(this.animTimer != -1)
		{
			return;
		}
		
		if(this.shotIndex < this.shotCount && GameScene.elapsedTime > this.host.getDelay()+this.fireTick)
		{
			for(int i=0;i<this.projectiles.length;i++)
			{
			
				// kinds 2 and 12 fire one projectile per shot step
				if((this.kind == 2 || this.kind == 12) && this.shotIndex != i) {
					continue;
				}
				
				Projectile p = this.projectiles[i];
				int[] offset = this.offset;
				
				Projectile previous = this.lastShot;
				// A new shot is blocked only while the previous one is still alive and in stage 2.
				if((previous == null || previous.isExpired() || previous.mode != 2) && this.animTimer == -1)
				{
					if(offset == null)
					{
						offset = new int[2];
					}
					
					// Kind 3 fires only while the target's screen y is at least the host's, aiming
					// from the host toward the target plus offset.
					if(this.kind != 3 || this.target.transform.screenPos[1] >= this.host.transform.screenPos[1])
					{
						// Each shot copies its direction's template and is timed from the
						// scheduled step, not the actual call time.
						p = new Projectile(p);
						p.setStartTime(this.host.getDelay()+this.fireTick);
						p.setPosition(this.host.transform, offset[0], offset[1]);
						if(this.kind == 3)
						{
							p.setVelocity(this.target.transform.screenPos[0]+offset[0]-this.host.transform.screenPos[0], this.target.transform.screenPos[1]+offset[1]-this.host.transform.screenPos[1]);
						}
						
						this.sprites.addElement(p);
						
						if(p.shootable) {
							GameScene.heroEffects.addElement(p);
						}
						
						this.lastShot = p;
						
						if(this.shotIndex == this.shotCount-1 && this.idleAnim != null) {
							pendingSecondary = true;
						}
					}
				}
				
				// Set even when the shot was held back, so paint() still shows currentAnim.
				this.drawPending = true;
				
			}
			
			this.fireTick += this.fireInterval;
			this.shotIndex++;

		}
		
	}
	
	/**
	 * Hit point relative to the host: the healthBar delta sampled in setAnimation() plus its
	 * anchor, or 0 without a healthBar.
	 */
	public final int getHitX()
	{
		if(this.healthBar != null && this.host.transform != null)
		{
			return this.healthBar.getDeltaX() + this.healthBar.anchorX;
		}else{
			return 0;
		}
	}
	
	public final int getHitY()
	{
		if(this.healthBar != null && this.host.transform != null)
		{
			return this.healthBar.getDeltaY() + this.healthBar.anchorY;
		}else{
			return 0;
		}
	}
	
	public final int getAnimY()
	{
		if(this.healthBar != null && this.host.transform != null)
		{
			return this.healthBar.getDeltaY();
		}else{
			return 0;
		}
	}
	
	/**
	 * A mode-2 projectile's first contact only records the time; later calls with the same
	 * projectile deal damage times seconds since the previous call, so damage 15 over 50 ms
	 * removes 0.75. The result is always false.
	 */
	public final boolean onHit(Projectile hit)
	{
		if(hit.mode == 2) {
			// continuous hits deal damage per elapsed second
			if(hit == lastProjectile) {
				takeDamage(hit.damage * (GameScene.elapsedTime-lastStepTime) / 1000.0F);
			}
			lastStepTime = GameScene.elapsedTime;
		}else{
			takeDamage(hit.damage);
		}
		
		lastProjectile = hit;
		
		if(this.host.transform != null && this.host.transform.screenPos != null)
		{
			GameScene.applyHitEffectAt(hit, this.host.transform.screenPos[1] + this.getHitY());
		}
		
		return false;
	}

	public final void setHealth(int health)
	{
		this.maxHealth = health;
		this.health = this.maxHealth;
	}
	
	/**
	 * At zero or below the weapon stops firing and shows deathAnim, keeping defaultAutoFire and
	 * saving active in wasActive so reset() can revive it. Removing the last weapon from
	 * GameScene.weapons applies 1000000 damage to the host.
	 */
	private boolean takeDamage(float damage)
	{
			
		this.health -= damage;
		if(this.health <= 0)
		{
			this.activeAnim = this.deathAnim;
			this.animTimer = -1;
			this.secondAnimTimer = -1;
			this.shotIndex = this.shotCount;
			this.autoFire = false;
			this.wasActive = this.active;
			this.active = false;
			if(this.host.transform != null && this.host.transform.screenPos != null)
			{
				GameScene.addEffect((byte) 1,this.host.transform.screenPos[0] + this.getHitX(),this.host.transform.screenPos[1] + this.getHitY());
			}
			
			GameScene.weapons.removeElement(this);
			
			if(GameScene.weapons.size() == 0) {
				this.host.applyDamage(1000000.0F);
			}
		}
		
		return false;
	
	}

	/**
	 * Returns the host's own screenPos array, or null when the host has no position.
	 */
	public final short[] getPosition()
	{
		if(this.host != null && this.host.transform != null && this.host.transform.screenPos != null)
		{
			return this.host.transform.screenPos;
		}
		
		return null;
	}
	
}
