/*
 * The player's ship is an Enemy that moves under key bits, slides horizontally with a velocity
 * that ramps up and brakes, and manages up to four gun slots, lives, an armor absorb, and death
 * and respawn. onInput records key intent and movement start times. updatePosition runs each
 * frame: it ticks the timers, handles the respawn wait and the game-over dialog, measures
 * frameDelta, then moves the ship according to controlMode and pushes it back onto the screen. In
 * mode 1 the ship brakes on frames without a key press, in mode 2 it steps among three fixed x
 * stops, and in mode 3 it runs right by itself. reset restores lives, auto-fire and the start
 * position; update loads sprites from heroType and reapplies weaponLevel, and render picks a
 * tilted sprite at high speed.
 */
package app.game;

import Gameplay.MainCanvas;
import anim.TileLayer;
import graphics.Atlas;
import graphics.ParticleEffect;
import graphics.Painter;
import render3d.CameraRig;
import render3d.Renderer;
import render3d.SceneNode;
import render3d.Vector3;
import ui.Dialog;
import ui.FormWidget;

public final class PlayerShip extends Enemy {

   public byte heroType;
   public byte weaponLevel;
   /**
    * Start of the post-death invulnerable window in currentTime units, or -1 when the ship can be
    * hit; isInvulnerable and render test for -1.
    */
   private int invulnerableSince = -1;
   /**
    * reset overwrites this with startLives.
    */
   private int livesLeft = 5;
   private boolean autoFireApplied;
   private float rightSpeedScale = 1.0F;
   private float leftSpeedScale = 1.0F;
   private TileLayer leftAnim;
   private TileLayer rightAnim;
   /**
    * Serves as the ramp parameter for Painter.accelerate and approach, and as the braking time in
    * computeSlideDistance.
    */
   private int acceleration = 1000;
   private int maxSpeed = 350;
   private byte controlMode = 1;
   private int followTime;
   private boolean isMoving;
   /**
    * 0 means no horizontal intent, 1 left and 2 right; onInput sets it, and mode 2 clears it to 0
    * on reaching a stop.
    */
   private byte moveDirection;
   private int moveStartTime;
   /**
    * Mode 2 targets, indexed by moveStage: index 0 is x 0.5, 1 is x 0, 2 is x -0.5. Left presses
    * raise the index and right presses lower it.
    */
   private float[] moveStops = new float[]{0.5F, 0.0F, -0.5F};
   /**
    * The stop the ship last settled on. While a step is in progress, moveStage differs from it,
    * which keeps further presses from stepping again.
    */
   private int lastMoveState = 1;
   private int moveStage = 1;
   private int moveStartFrame;
   private boolean armorActive;
   private TileLayer armorAnim;
   /**
    * Gun slot fired by key bit 512 and left out of auto-fire.
    */
   private int selectedSlot = 2;
   /**
    * Lives granted by reset; with 1, the first death sets outOfLives.
    */
   private int startLives = 1;
   /**
    * Gates the armor absorb in applyDamage; setWeaponLevel sets its duration by level, and
    * resetReloadTimer sets it to 0.
    */
   public ParticleEffect reloadTimer = new ParticleEffect(0, false);
   public ParticleEffect chargeTimer = new ParticleEffect(0, false);
   public int screenHeight;
   private int halfWidth;
   private int halfHeight;
   /**
    * Twice the half sizes; the move methods keep this margin from the screen edge, while the end
    * of updatePosition pushes back using only the half sizes.
    */
   private int horizontalReach;
   private int verticalReach;
   private boolean autoFire = true;
   private float difficultyScale = 1.0F;
   /**
    * Signed horizontal speed: moveLeft drives it toward -maxSpeed and moveRight toward maxSpeed.
    * applyVelocity turns it into an x step.
    */
   private int velocity;
   private int lastFrameTime;
   /**
    * Difference in currentTime between the last two updatePosition calls; it stays 0 on the first
    * call after reset, so movement steps on that frame are zero.
    */
   private int frameDelta;
   /**
    * GameScene.elapsedTime of the absorbed hit, used as the start time of the armor animation.
    */
   private int collisionTime = -1;
   private int invulnerableTime;
   private boolean outOfLives;
   /**
    * GameScene.elapsedTime of the last death, or -1 when alive.
    */
   private int respawnTime = -1;
   private final Vector3 startPosition;


   public PlayerShip() {
      // The start depth is minus half the screen aspect: a 320 by 240 screen gives z = -(240 * 0.5
      // / 320) = -0.375.
      this.startPosition = new Vector3(0.0F, 0.0F, -(MainCanvas.screenHeight * 0.5F / MainCanvas.screenWidth));
   }

   public final void setControlMode(byte mode) {
      this.controlMode = mode;
   }

   public final void reset() {
      this.respawn();
      super.reset();
      // Levels 4 and 10 clear the front gun's frames. Elsewhere, kinds 24 and 23 get their own
      // mirrored frame sets and any other kind gets the gh1 set, all left inactive.
      if(MainCanvas.currentLevel != 4 && MainCanvas.currentLevel != 10) {
         if(this.guns[0].kind == 24) {
            this.guns[0].setAnimFrames("lightning_l", "lightning_c", "lightning_r");
            this.guns[0].mirrored = true;
            this.guns[0].setActive(false);
         } else if(this.guns[0].kind == 23) {
            this.guns[0].setAnimFrames("fire_2_l", "fire_2_c", "fire_2_r");
            this.guns[0].mirrored = true;
            this.guns[0].setActive(false);
         } else {
            this.guns[0].setAnimFrames("gh1_l", "gh1_c", "gh1_r");
            this.guns[0].setActive(false);
         }
      } else {
         this.guns[0].clearAnimFrames();
      }

      this.setAutoFire(true);
      this.setHeroType(this.heroType);
      this.livesLeft = this.startLives;
      this.autoFireApplied = false;
      // With lastFrameTime zeroed, the next updatePosition skips the delta and only records the
      // time.
      this.lastFrameTime = 0;
      this.frameDelta = 0;
      this.transform = new SceneNode(true);
      this.transform.translate(this.startPosition);
      this.reloadTimer.restart();
      this.chargeTimer.restart();
      this.armorActive = false;
   }

   public final void update() {
      // heroType 13 to 17 maps to sprite prefixes h0 to h4; any other value keeps the current name
      // and the previous left and right layers.
      this.animFile = "in_game.anm3";
      this.type = 30;
      String prefix = null;
      byte kind;
      if((kind = this.heroType) == 13) {
         prefix = "h0";
      } else if(kind == 14) {
         prefix = "h1";
      } else if(kind == 15) {
         prefix = "h2";
      } else if(kind == 16) {
         prefix = "h3";
      } else if(kind == 17) {
         prefix = "h4";
      }

      if(prefix != null) {
         this.setName(prefix + "_c");
         this.selectAnim("in_game.anm3");
         this.anim.refreshBounds(null, GameScene.activeCamera, GameScene.atlas);
         this.leftAnim = TileLayer.getLayer("in_game.anm3", prefix + "_l");
         this.rightAnim = TileLayer.getLayer("in_game.anm3", prefix + "_r");
      }

      // Reapplying weaponLevel restores maxHealth on every update, and for levels 4 to 8 also
      // restarts reloadTimer.
      this.setWeaponLevel(this.weaponLevel);
      super.update();
      this.halfWidth = this.anim.getHalfHeight();
      this.halfHeight = this.anim.getHalfWidth();
      this.horizontalReach = this.halfWidth << 1;
      this.verticalReach = this.halfHeight << 1;
      if(this.guns[2] != null) {
         this.chargeTimer = this.guns[2].effect;
      }

      this.armorAnim = TileLayer.getLayer("in_game.anm3", "armor");
   }

   // gun slot used for a weapon kind
   private static byte weaponGroupOf(byte kind) {
      // Kinds 20 to 23 go to slot 0, 30 to 32 to slot 1, 25 to 27 to slot 2 and 33 to 35 to slot
      // 3; everything else, 24 included, falls to slot 0.
      return (byte)(kind >= 20 && kind <= 23?0:(kind >= 25 && kind <= 27?2:(kind >= 30 && kind <= 32?1:(kind >= 33 && kind <= 35?3:0))));
   }

   public final void setHeroType(byte type) {
      this.heroType = type;
      // Faster types pair a higher maxSpeed with a smaller acceleration value; unknown types leave
      // both unchanged.
      switch(type) {
      case 13:
         this.maxSpeed = 500;
         this.acceleration = 700;
         return;
      case 14:
         this.maxSpeed = 600;
         this.acceleration = 600;
         return;
      case 15:
         this.maxSpeed = 650;
         this.acceleration = 500;
         return;
      case 16:
         this.maxSpeed = 730;
         this.acceleration = 350;
         return;
      case 17:
         this.maxSpeed = 800;
         this.acceleration = 250;
      default:
      }
   }

   public final void setDifficultyScale(float scale) {
      this.difficultyScale = scale;
      // Works on the current values, so calls compound: heroType 14 (600, 600) with scale 1.5
      // gives maxSpeed 900 and acceleration 400, and a second call scales again. setHeroType
      // restores the base pair.
      this.maxSpeed = (int)(this.maxSpeed * this.difficultyScale);
      this.acceleration = (int)(this.acceleration / this.difficultyScale);
   }

   public final void setRightSpeedScale(float scale) {
      this.rightSpeedScale = scale;
   }

   public final void setLeftSpeedScale(float scale) {
      this.leftSpeedScale = scale;
   }

   public final void setAutoFire(boolean enabled) {
      this.autoFire = enabled;
      this.applyAutoFire();
   }

   public final void resetReloadTimer() {
      this.reloadTimer.duration = 0;
   }

   public final void setWeaponLevel(byte level) {
      this.weaponLevel = level;
      // Levels 3 to 8 set maxHealth, with level 8 also at 7. From level 4 up they set a reload
      // duration that falls by 5000 per level, from 45000 to 25000. Other levels change only
      // weaponLevel.
      switch(level) {
      case 3:
         this.maxHealth = 3;
         return;
      case 4:
         this.maxHealth = 4;
         this.reloadTimer.duration = 45000;
         this.reloadTimer.restart();
         return;
      case 5:
         this.maxHealth = 5;
         this.reloadTimer.duration = 40000;
         this.reloadTimer.restart();
         return;
      case 6:
         this.maxHealth = 6;
         this.reloadTimer.duration = 35000;
         this.reloadTimer.restart();
         return;
      case 7:
         this.maxHealth = 7;
         this.reloadTimer.duration = 30000;
         this.reloadTimer.restart();
         return;
      case 8:
         this.maxHealth = 7;
         this.reloadTimer.duration = 25000;
         this.reloadTimer.restart();
      default:
      }
   }

   private void moveUp(int elapsed) {
      // Moves first and undoes the step if the top margin crossed row 0, so the move is dropped.
      // Unlike horizontal moves this keeps no stored velocity; it ramps from maxSpeed / 4 over the
      // elapsed key time.
      if(this.transform != null && this.transform.screenPos[1] - this.verticalReach >= 0) {
         int speed = Painter.accelerate(this.maxSpeed / 4, this.maxSpeed, this.acceleration, elapsed);
         // For example, speed 400 and frameDelta 20 give a step of 400 * 20 / 1000000 = 0.008.
         float step = speed * this.frameDelta / 1000000.0F;
         this.transform.translation.z = this.transform.translation.z + step;
         this.transform.updateTransform();
         if(this.transform.screenPos[1] - this.verticalReach < 0) {
            this.transform.translation.z = this.transform.translation.z - step;
            this.transform.updateTransform();
            return;
         }
      }

   }

   private void moveDown(int elapsed) {
      if(this.transform != null && this.transform.screenPos[1] + this.verticalReach <= this.screenHeight) {
         int speed = Painter.accelerate(this.maxSpeed / 4, this.maxSpeed, this.acceleration, elapsed);
         float step = speed * this.frameDelta / 1000000.0F;
         this.transform.translation.z = this.transform.translation.z - step;
         this.transform.updateTransform();
         if(this.transform.screenPos[1] + this.verticalReach > this.screenHeight) {
            this.transform.translation.z = this.transform.translation.z + step;
            this.transform.updateTransform();
            return;
         }
      }

   }

   private void moveLeft(int elapsed) {
      if(this.transform != null && this.transform.screenPos[0] + this.horizontalReach <= MainCanvas.screenWidth) {
         this.velocity = Painter.accelerate(this.velocity, -this.maxSpeed, this.acceleration, elapsed);
         this.applyVelocity();
      }

   }

   private void moveRight(int elapsed) {
      if(this.transform != null && this.transform.screenPos[0] - this.horizontalReach >= 0) {
         this.velocity = Painter.accelerate(this.velocity, this.maxSpeed, this.acceleration, elapsed);
         this.applyVelocity();
      }

   }

   private void applyVelocity() {
      float step;
      if(this.velocity < 0) {
         // Negative speeds use leftSpeedScale and others rightSpeedScale; 500 with scale 1 and
         // frameDelta 20 gives a step of 0.01.
         step = this.velocity * this.leftSpeedScale * this.frameDelta / 1000000.0F;
      } else {
         step = this.velocity * this.rightSpeedScale * this.frameDelta / 1000000.0F;
      }

      // A step that would take |x| to 0.7 or more is dropped and the speed zeroed, so x does not
      // leave (-0.7, 0.7) through this method.
      if(Math.abs(this.transform.translation.x + step) < 0.7D) {
         this.transform.translation.x += step;
         this.transform.updateTransform();
      } else {
         this.velocity = 0;
      }

      // In mode 2, passing the target stop in the direction of travel snaps x onto
      // moveStops[moveStage] and stops the ship: moving right checks for x above the stop, moving
      // left for x below it.
      if(this.controlMode == 2 && ((this.moveDirection == 2 || this.moveDirection == 0) && this.velocity > 0 && this.transform.translation.x > this.moveStops[this.moveStage] || (this.moveDirection == 1 || this.moveDirection == 0) && this.velocity < 0 && this.transform.translation.x < this.moveStops[this.moveStage])) {
         this.transform.translation.x = this.moveStops[this.moveStage];
         this.transform.updateTransform();
         this.velocity = 0;
      }

   }

   private void applyAutoFire() {
      for(int i = 0; i < this.guns.length; ++i) {
         AttackPattern gun;
         // Every gun except the selected one follows autoFire; slot 3 never
         // auto-fires because it is chained from slot 1.
         if((gun = this.guns[i]) != null && i != this.selectedSlot) {
            if(i == 3) {
               gun.setAutoFire(false);
            } else {
               gun.setAutoFire(this.autoFire);
            }
         }
      }

      this.autoFireApplied = true;
      // The charge timer runs only while auto-fire is on.
      this.chargeTimer.running = this.autoFire;
   }

   public final void setSelectedSlot(byte slot) {
      this.selectedSlot = slot;
   }

   public final int getSelectedSlot() {
      return this.selectedSlot;
   }

   public final boolean hasWeaponType(byte kind) {
      for(int i = 0; this.guns != null && i < this.guns.length; ++i) {
         AttackPattern gun;
         if((gun = this.guns[i]) != null && gun.kind == kind) {
            return true;
         }
      }

      return false;
   }

   public final boolean hasWeaponLevelAtLeast(byte level) {
      return this.weaponLevel >= level;
   }

   public final boolean heroTypeAtLeast(byte type) {
      return this.heroType >= type;
   }

   public final AttackPattern addEmptyGun(byte kind) {
      // An array shorter than 4 is replaced by a new empty four-slot array, so the guns it held
      // are not carried over.
      if(this.guns.length < 4) {
         this.guns = new AttackPattern[4];
      }

      if(kind == -1) {
         return null;
      } else {
         AttackPattern gun;
         (gun = new AttackPattern(this, MainCanvas.playerShip, kind)).sprites = GameScene.enemyShots;
         byte group;
         // Slots 1 and 3 form a chain: kinds 30 to 32 get label 2, first create their partner kind
         // 33 to 35 in slot 3 with label 3, and link to it through next.
         if((group = weaponGroupOf(kind)) != 0 && group != 2) {
            if(kind == 30) {
               gun.setLabel("2");
               this.addEmptyGun((byte)33);
               gun.next = this.guns[3];
            } else if(kind == 33) {
               gun.setLabel("3");
            } else if(kind == 31) {
               gun.setLabel("2");
               this.addEmptyGun((byte)34);
               gun.next = this.guns[3];
            } else if(kind == 34) {
               gun.setLabel("3");
            } else if(kind == 32) {
               gun.setLabel("2");
               this.addEmptyGun((byte)35);
               gun.next = this.guns[3];
            } else if(kind == 35) {
               gun.setLabel("3");
            }
         } else {
            // Guns in slots 0 and 2 get label 1; kinds 23 and 24 also get the gh1_c centre frame
            // and start active.
            gun.setLabel("1");
            if(kind == 23 || kind == 24) {
               gun.setAnimNames(null, null, null, "gh1_c", true);
               gun.setActive(true);
            }
         }

         // For example, kind 31 puts the new gun in slot 1 and the kind-34 gun it points to in
         // slot 3.
         this.guns[weaponGroupOf(kind)] = gun;
         return gun;
      }
   }

   public final byte nextWeaponLevel(byte slot) {
      if(this.guns[slot] == null) {
         return -1;
      } else {
         // The next kind is the current kind plus one, replaced by 50 once past the slot's last
         // kind (24, 32 or 27): a guns[0] of kind 24 gives 50, and of kind 22 gives 23. Slot 3 has
         // no cap.
         byte nextKind = (byte)(this.guns[slot].kind + 1);
         if(slot == 0 && nextKind > 24) {
            nextKind = 50;
         } else if(slot == 1 && nextKind > 32) {
            nextKind = 50;
         } else if(slot == 2 && nextKind > 27) {
            nextKind = 50;
         }

         return nextKind;
      }
   }

   public final boolean applyDamage(float amount) {
      // A hit is absorbed when the armor timer reports expiry and the armor sprite is loaded: the
      // timer restarts, render plays the armor from collisionTime, and no health is lost.
      if(this.reloadTimer.consumeExpired() && this.armorAnim != null) {
         this.reloadTimer.restart();
         this.armorActive = true;
         this.collisionTime = GameScene.elapsedTime;
         return false;
      } else {
         this.health -= amount;
         // Only a killing hit returns true; health is not refilled here but by respawn once the
         // wait in updatePosition ends.
         if(this.health <= 0.0F) {
            --this.livesLeft;
            if(this.livesLeft <= 0) {
               this.outOfLives = true;
            }

            // The death effect is placed at the ship's current screen position, before the ship is
            // moved back to startPosition.
            GameScene.addEffect((byte)4, this.transform.screenPos[0], this.transform.screenPos[1]);

            for(int i = 0; i < GameScene.enemyShots.size(); ++i) {
               Projectile shot;
               // Clears the beam shots (mode 2) from the shared shot list so none of them hit the
               // respawned ship.
               if((shot = (Projectile)GameScene.enemyShots.elementAt(i)) != null && shot.mode == 2) {
                  shot.kill();
               }
            }

            for(int i = 0; i < this.guns.length; ++i) {
               if(this.guns[i] != null) {
                  this.guns[i].stop();
               }
            }

            this.respawnTime = GameScene.elapsedTime;
            this.invulnerableTime = 3000;
            this.invulnerableSince = MainCanvas.currentTime;
            this.transform.translate(this.startPosition);
            return true;
         } else {
            return false;
         }
      }
   }

   private void respawn() {
      this.respawnTime = -1;
      this.health = this.maxHealth;
      this.velocity = 0;
      this.applyAutoFire();
      this.lastMoveState = 1;
      this.moveStage = 1;
      this.transform.translate(this.startPosition);
      // followTime becomes the middle of the invulnerable window: a window starting at 10000 gives
      // 10000 + 3000 / 2 = 11500.
      this.followTime = this.invulnerableSince + this.invulnerableTime / 2;
   }

   public final boolean isRespawning() {
      return this.respawnTime != -1;
   }

   public final boolean isInvulnerable() {
      return this.invulnerableSince != -1;
   }

   public final void updatePosition(CameraRig rig) {
      this.reloadTimer.tick();
      this.chargeTimer.tick();
      if(this.respawnTime != -1) {
         // For 3000 of GameScene.elapsedTime after the death the ship is neither moved nor drawn.
         if(this.respawnTime + 3000 > GameScene.elapsedTime) {
            return;
         }

         // Game over pushes dialog preset 3 once. respawnTime stays set, so the next call after
         // the wait finds outOfLives false and respawns.
         if(this.outOfLives) {
            this.outOfLives = false;
            FormWidget.pushScene(Dialog.createPreset((byte)3));
            return;
         }

         this.respawn();
      }

      // invulnerableSince marks the invulnerable window, which lasts invulnerableTime after death. render
      // draws only the moving sprites until it expires.
      if(this.invulnerableSince + this.invulnerableTime < MainCanvas.currentTime) {
         this.invulnerableSince = -1;
      }

      // reset clears autoFireApplied, so the first frame afterwards pushes the auto-fire settings
      // to the guns.
      if(!this.autoFireApplied) {
         this.applyAutoFire();
      }

      if(this.lastFrameTime != 0) {
         this.frameDelta = MainCanvas.currentTime - this.lastFrameTime;
      }

      this.lastFrameTime = MainCanvas.currentTime;
      // Timing is updated even without a camera rig; the movement below needs one.
      if(rig == null) {
         return;
      }

      if(this.guns[1] != null) {
         // Relinks slot 1 to slot 3 every frame so the chain holds after guns are replaced.
         this.guns[1].next = this.guns[3];
      }

      super.updatePosition(rig);
      if(this.controlMode == 1) {
         // onInput sets isMoving and the end of this method clears it, so any frame without a key
         // press brakes.
         if(!this.isMoving) {
            this.decelerate();
         }
      } else if(this.controlMode == 2) {
         float slideDistance;
         // Keeps moving while the predicted stopping point is still short of the target stop. Once
         // braking from here would reach it, direction is cleared so later frames decelerate, and
         // lastMoveState records the stop.
         if(this.moveDirection == 1) {
            slideDistance = this.computeSlideDistance();
            if(this.transform.translation.x - slideDistance > this.moveStops[this.moveStage]) {
               this.moveLeft(MainCanvas.currentTime - this.moveStartFrame);
            } else {
               this.moveStartTime = MainCanvas.currentTime;
               this.moveDirection = 0;
               this.lastMoveState = this.moveStage;
            }
         } else if(this.moveDirection == 2) {
            slideDistance = this.computeSlideDistance();
            if(this.transform.translation.x + slideDistance < this.moveStops[this.moveStage]) {
               this.moveRight(MainCanvas.currentTime - this.moveStartFrame);
            } else {
               this.moveStartTime = MainCanvas.currentTime;
               this.moveDirection = 0;
               this.lastMoveState = this.moveStage;
            }
         } else if(this.moveDirection == 0) {
            this.decelerate();
         }
      }

      // Mode 3 starts moving right by itself once half the invulnerable window has passed, ramping
      // from followTime.
      if(this.controlMode == 3 && !this.isMoving && this.invulnerableSince + this.invulnerableTime / 2 < MainCanvas.currentTime) {
         this.moveStartTime = MainCanvas.currentTime;
         this.isMoving = true;
         this.moveDirection = 2;
         MainCanvas.playerShip.moveRight(MainCanvas.currentTime - this.followTime);
      }

      short[] screenPos;
      // With no screen position yet, the transform is projected once against the rig so the edge
      // checks can run.
      if((screenPos = this.transform.screenPos) == null) {
         this.transform.project(rig);
         screenPos = this.transform.screenPos;
      }

      // Only one edge is corrected per frame, tested left, right, top, then bottom, using
      // acceleration / 4 as the elapsed time.
      if(screenPos != null) {
         if(screenPos[0] - this.halfWidth < 0) {
            this.moveLeft(this.acceleration >> 2);
         } else if(screenPos[0] + this.halfWidth > MainCanvas.screenWidth) {
            this.moveRight(this.acceleration >> 2);
         } else if(screenPos[1] - this.halfHeight < 0) {
            this.moveDown(this.acceleration >> 2);
         } else if(screenPos[1] + this.halfHeight > this.screenHeight) {
            this.moveUp(this.acceleration >> 2);
         }
      }

      this.isMoving = false;
   }

   private float computeSlideDistance() {
      if(this.velocity == 0) {
         return 0.0F;
      } else {
         // For example, velocity 600, maxSpeed 600 and acceleration 600 give deceleration -1 and a
         // distance of |600 * 600 - 600 * 600 / 2| / 1000000 = 0.18.
         float deceleration = -((float)this.maxSpeed) / (float)this.acceleration;
         // Stopping distance from the current speed with acceleration (ms) as the braking time,
         // scaled by 1e6 to match the microsecond-style frameDelta units used by
         // applyVelocity.
         return Math.abs(Math.abs(this.velocity) * this.acceleration + deceleration * this.acceleration * this.acceleration / 2.0F) / 1000000.0F;
      }
   }

   private void decelerate() {
      if(this.velocity == 0) {
         return;
      } else {
         // Braking is timed from moveStartTime; when the speed reaches 0, moveStage is recorded as
         // the settled stop for mode 2.
         this.velocity = Painter.approach(this.velocity, 0L, this.acceleration, MainCanvas.currentTime - this.moveStartTime, 20);
         if(this.velocity == 0) {
            this.lastMoveState = this.moveStage;
         }

         this.applyVelocity();
      }
   }

   public final void render(Renderer renderer, CameraRig rig, Atlas atlas) {
      if(this.isRespawning()) {
         return;
      }

      // While invulnerable the armor overlay is skipped.
      if(this.invulnerableSince != -1) {
         this.drawMovingSprites(renderer, rig, atlas);
         return;
      }

      this.drawMovingSprites(renderer, rig, atlas);
      if(this.armorActive && this.transform.screenPos != null) {
         // The armor animation plays from collisionTime and is switched off when paint returns
         // true.
         if(TileLayer.paint(renderer.target, this.armorAnim, false, this.transform.screenPos[0], this.transform.screenPos[1], GameScene.elapsedTime, this.collisionTime, false, false)) {
            this.armorActive = false;
         }
      }

   }

   private void drawMovingSprites(Renderer renderer, CameraRig rig, Atlas atlas) {
      // Below half of maxSpeed the normal sprite is drawn with front gun frame 1; with maxSpeed
      // 600, that holds for |velocity| under 300. Faster motion draws rightAnim for negative speed
      // and leftAnim for positive speed, with gun frames 2 and 0.
      if(Math.abs(this.velocity) < this.maxSpeed / 2) {
         super.render(renderer, rig, atlas);
         this.guns[0].selectAnimFrame(1);
      } else {
         int i;
         if(this.velocity < 0) {
            this.guns[0].selectAnimFrame(2);
            Math.abs(this.velocity * this.rightAnim.getWidth() / this.maxSpeed);
            TileLayer.paint(renderer.target, this.rightAnim, false, this.transform.screenPos[0], this.transform.screenPos[1], GameScene.elapsedTime, 0L, true, false);

            for(i = 0; i < this.guns.length; ++i) {
               if(this.guns[i] != null) {
                  this.guns[i].paint(renderer.target);
               }
            }
         } else if(this.velocity > 0) {
            this.guns[0].selectAnimFrame(0);
            Math.abs(this.velocity * this.leftAnim.getWidth() / this.maxSpeed);
            TileLayer.paint(renderer.target, this.leftAnim, false, this.transform.screenPos[0], this.transform.screenPos[1], GameScene.elapsedTime, 0L, true, false);

            for(i = 0; i < this.guns.length; ++i) {
               if(this.guns[i] != null) {
                  this.guns[i].paint(renderer.target);
               }
            }
         }
      }

   }

   // key bits: 1 up, 2 down, 8 left, 4 right, 512 fire selected gun
   public final void onInput(int pressedAt, int keys) {
      if(this.isRespawning()) {
         return;
      }

      // Down wins over up when both bits are set; vertical moves go through MainCanvas.playerShip
      // and ramp with the time since pressedAt.
      if((keys & 2) != 0) {
         if(MainCanvas.playerShip != null) {
            MainCanvas.playerShip.moveDown(MainCanvas.currentTime - pressedAt);
         }
      } else if((keys & 1) != 0 && MainCanvas.playerShip != null) {
         MainCanvas.playerShip.moveUp(MainCanvas.currentTime - pressedAt);
      }

      if((keys & 8) != 0) {
         this.followTime = MainCanvas.currentTime;
         this.moveStartFrame = pressedAt;
         this.moveStartTime = MainCanvas.currentTime;
         this.isMoving = true;
         this.moveDirection = 1;
         // Mode 2 steps one stop per arrival. From stage 1 at x 0, a left press with lastMoveState
         // 1 sets moveStage 2 (x -0.5); further presses before arrival change nothing, and at stop
         // 2 a left press is ignored.
         if(this.controlMode == 2) {
            if(this.lastMoveState >= 2) {
               this.moveDirection = 0;
            } else if(this.moveStage == this.lastMoveState) {
               this.moveStage = this.lastMoveState + 1;
            }
         } else {
            MainCanvas.playerShip.moveLeft(MainCanvas.currentTime - pressedAt);
         }
      } else if((keys & 4) != 0) {
         // Mode 3 ignores right presses; its rightward run comes from updatePosition.
         if(this.controlMode == 3) {
            return;
         }

         this.moveStartFrame = pressedAt;
         this.moveStartTime = MainCanvas.currentTime;
         this.isMoving = true;
         this.moveDirection = 2;
         if(this.controlMode == 2) {
            // At stop 0 a right press does nothing; otherwise it steps moveStage down by one, for
            // example from 1 to 0 (x 0.5).
            if(this.lastMoveState == 0) {
               this.moveDirection = 0;
            } else if(this.moveStage == this.lastMoveState) {
               this.moveStage = this.lastMoveState - 1;
            }
         } else {
            MainCanvas.playerShip.moveRight(MainCanvas.currentTime - pressedAt);
         }
      }

      if((keys & 512) != 0 && MainCanvas.playerShip != null) {
         PlayerShip ship = MainCanvas.playerShip;
         // The selected gun fires only after applyAutoFire has run at least once since reset.
         if(ship.guns[ship.selectedSlot] != null && ship.autoFireApplied) {
            ship.guns[ship.selectedSlot].trigger();
         }
      }

   }
}
