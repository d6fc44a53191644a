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
   private int deathTime2 = -1;
   private int livesLeft = 5;
   private boolean needsRedraw;
   private float rightSpeedScale = 1.0F;
   private float leftSpeedScale = 1.0F;
   private TileLayer leftAnim;
   private TileLayer rightAnim;
   private int acceleration = 1000;
   private int maxSpeed = 350;
   private byte controlMode = 1;
   private int followTime;
   private boolean isMoving;
   private byte moveDirection;
   private int moveStartTime;
   private float[] moveStops = new float[]{0.5F, 0.0F, -0.5F};
   private int lastMoveState = 1;
   private int moveStage = 1;
   private int moveStartFrame;
   private boolean armorActive;
   private TileLayer armorAnim;
   private int selectedSlot = 2;
   private int startLives = 1;
   public ParticleEffect reloadTimer = new ParticleEffect(0, false);
   public ParticleEffect chargeTimer = new ParticleEffect(0, false);
   public int screenHeight;
   private int halfWidth;
   private int halfHeight;
   private int horizontalReach;
   private int verticalReach;
   private boolean visible2 = true;
   private float difficultyScale = 1.0F;
   private int velocity;
   private int lastFrameTime;
   private int frameDelta;
   private int collisionTime = -1;
   private int invulnerableTime;
   private boolean outOfLives;
   private int respawnTime = -1;
   private final Vector3 startPosition;


   public PlayerShip() {
      this.startPosition = new Vector3(0.0F, 0.0F, -((float)MainCanvas.screenHeight * 0.5F / (float)MainCanvas.screenWidth));
   }

   public final void setControlMode(byte var1) {
      this.controlMode = var1;
   }

   public final void reset() {
      this.reset2();
      super.reset();
      // Levels 4 and 10 show no gun-0 frames.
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

      this.setVisible2(true);
      this.setHeroType(this.heroType);
      this.livesLeft = this.startLives;
      this.needsRedraw = false;
      this.lastFrameTime = 0;
      this.frameDelta = 0;
      // A fresh scene node is created on each reset, so earlier translations don't build up.
      this.transform = new SceneNode(true);
      this.transform.translate(this.startPosition);
      this.reloadTimer.restart();
      this.chargeTimer.restart();
      this.armorActive = false;
   }

   public final void update() {
      this.animFile = "in_game.anm3";
      this.type = 30;
      String var1 = null;
      byte var2;
      if((var2 = this.heroType) == 13) {
         var1 = "h0";
      } else if(var2 == 14) {
         var1 = "h1";
      } else if(var2 == 15) {
         var1 = "h2";
      } else if(var2 == 16) {
         var1 = "h3";
      } else if(var2 == 17) {
         var1 = "h4";
      }

      if(var1 != null) {
         this.setName(var1 + "_c");
         this.setColor("in_game.anm3");
         this.anim.refreshBounds(null, GameScene.activeCamera, GameScene.atlas);
         this.leftAnim = TileLayer.getLayer("in_game.anm3", var1 + "_l");
         this.rightAnim = TileLayer.getLayer("in_game.anm3", var1 + "_r");
      }

      this.setWeaponLevel(this.weaponLevel);
      super.update();
      this.halfWidth = this.anim.getHalfWidth();
      this.halfHeight = this.anim.getHalfHeight();
      this.horizontalReach = this.halfWidth << 1;
      this.verticalReach = this.halfHeight << 1;
      if(this.guns[2] != null) {
         this.chargeTimer = this.guns[2].effect;
      }

      this.armorAnim = TileLayer.getLayer("in_game.anm3", "armor");
   }

   // gun slot used for a weapon kind
   private static byte weaponGroupOf(byte var0) {
      // Kinds 20-23 use slot 0, 25-27 slot 2, 30-32 slot 1 and 33-35 slot 3; any other kind,
      // including 24, falls back to slot 0.
      return (byte)(var0 >= 20 && var0 <= 23?0:(var0 >= 25 && var0 <= 27?2:(var0 >= 30 && var0 <= 32?1:(var0 >= 33 && var0 <= 35?3:0))));
   }

   public final void setHeroType(byte var1) {
      this.heroType = var1;
      switch(var1) {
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

   public final void setDifficultyScale(float var1) {
      this.difficultyScale = var1;
      // Compounds with the current values, so calling this twice without setHeroType in between
      // scales speed twice. For example 500 * 1.2 = 600 and 700 / 1.2 = 583.
      this.maxSpeed = (int)((float)this.maxSpeed * this.difficultyScale);
      this.acceleration = (int)((float)this.acceleration / this.difficultyScale);
   }

   public final void setRightSpeedScale(float var1) {
      this.rightSpeedScale = var1;
   }

   public final void setLeftSpeedScale(float var1) {
      this.leftSpeedScale = var1;
   }

   public final void setVisible2(boolean var1) {
      this.visible2 = var1;
      this.applyVisibility();
   }

   public final void resetReloadTimer() {
      this.reloadTimer.duration = 0;
   }

   public final void setWeaponLevel(byte var1) {
      this.weaponLevel = var1;
      // Levels below 3 leave health and timer unchanged. Level 8 keeps maxHealth 7 but shortens
      // the armor recharge to 25000.
      switch(var1) {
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

   private void moveUp(int var1) {
      if(this.transform != null && this.transform.screenPos[1] - this.verticalReach >= 0) {
         int var3 = Painter.accelerate(this.maxSpeed / 4, this.maxSpeed, this.acceleration, var1);
         // Distance is speed times frameDelta divided by 1e6; for example 350 * 16000 / 1e6 = 5.6
         // units for one frame.
         float var2 = var3 * this.frameDelta / 1000000.0F;
         this.transform.translation.z = this.transform.translation.z + var2;
         this.transform.updateTransform();
         // The move is applied first and then undone if the projected position left the screen,
         // because the screen position is only known after updateTransform.
         if(this.transform.screenPos[1] - this.verticalReach < 0) {
            this.transform.translation.z = this.transform.translation.z - var2;
            this.transform.updateTransform();
            return;
         }
      }

   }

   private void moveDown(int var1) {
      if(this.transform != null && this.transform.screenPos[1] + this.verticalReach <= this.screenHeight) {
         int var3 = Painter.accelerate(this.maxSpeed / 4, this.maxSpeed, this.acceleration, var1);
         float var2 = var3 * this.frameDelta / 1000000.0F;
         this.transform.translation.z = this.transform.translation.z - var2;
         this.transform.updateTransform();
         if(this.transform.screenPos[1] + this.verticalReach > this.screenHeight) {
            this.transform.translation.z = this.transform.translation.z + var2;
            this.transform.updateTransform();
            return;
         }
      }

   }

   private void moveLeft(int var1) {
      if(this.transform != null && this.transform.screenPos[0] + this.horizontalReach <= MainCanvas.screenWidth) {
         this.velocity = Painter.accelerate(this.velocity, -this.maxSpeed, this.acceleration, var1);
         this.applyVelocity();
      }

   }

   private void moveRight(int var1) {
      if(this.transform != null && this.transform.screenPos[0] - this.horizontalReach >= 0) {
         this.velocity = Painter.accelerate(this.velocity, this.maxSpeed, this.acceleration, var1);
         this.applyVelocity();
      }

   }

   private void applyVelocity() {
      float var1;
      if(this.velocity < 0) {
         var1 = (float)this.velocity * this.leftSpeedScale * (float)this.frameDelta / 1000000.0F;
      } else {
         var1 = (float)this.velocity * this.rightSpeedScale * (float)this.frameDelta / 1000000.0F;
      }

      // The horizontal limit is |x| < 0.7. A step that would reach it is dropped and velocity is
      // zeroed, so the ship halts at the last position that stayed inside.
      if(Math.abs(this.transform.translation.x + var1) < 0.7D) {
         this.transform.translation.x += var1;
         this.transform.updateTransform();
      } else {
         this.velocity = 0;
      }

      // In mode 2 a slide stops at the stop in moveStops[moveStage] (0.5, 0.0, -0.5); once the
      // velocity direction carries x past that stop, x snaps onto it and velocity drops to zero,
      // so the ship never overshoots between stops.
      if(this.controlMode == 2 && ((this.moveDirection == 2 || this.moveDirection == 0) && this.velocity > 0 && this.transform.translation.x > this.moveStops[this.moveStage] || (this.moveDirection == 1 || this.moveDirection == 0) && this.velocity < 0 && this.transform.translation.x < this.moveStops[this.moveStage])) {
         this.transform.translation.x = this.moveStops[this.moveStage];
         this.transform.updateTransform();
         this.velocity = 0;
      }

   }

   private void applyVisibility() {
      for(int var1 = 0; var1 < this.guns.length; ++var1) {
         AttackPattern var2;
         // Every gun except the selected one follows visibility for auto-fire; slot 3 never
         // auto-fires because it is chained from slot 1.
         if((var2 = this.guns[var1]) != null && var1 != this.selectedSlot) {
            if(var1 == 3) {
               var2.setAutoFire(false);
            } else {
               var2.setAutoFire(this.visible2);
            }
         }
      }

      this.needsRedraw = true;
      this.chargeTimer.running = this.visible2;
   }

   public final void setSelectedSlot(byte var1) {
      this.selectedSlot = var1;
   }

   public final int getSelectedSlot() {
      return this.selectedSlot;
   }

   public final boolean hasWeaponType(byte var1) {
      for(int var2 = 0; this.guns != null && var2 < this.guns.length; ++var2) {
         AttackPattern var3;
         if((var3 = this.guns[var2]) != null && var3.kind == var1) {
            return true;
         }
      }

      return false;
   }

   public final boolean hasWeaponLevelAtLeast(byte var1) {
      return this.weaponLevel >= var1;
   }

   public final boolean heroTypeAtLeast(byte var1) {
      return this.heroType >= var1;
   }

   public final AttackPattern addEmptyGun(byte var1) {
      // Always grows the array to 4 slots; an existing shorter array is replaced, which drops the
      // guns already in it.
      if(this.guns.length < 4) {
         this.guns = new AttackPattern[4];
      }

      if(var1 == -1) {
         return null;
      } else {
         AttackPattern var2;
         (var2 = new AttackPattern(this, MainCanvas.gameState, var1)).sprites = GameScene.enemyShots;
         byte var3;
         // Slot-1 kinds 30-32 create and chain the matching slot-3 kind (30 to 33, and so on), so
         // the secondary gun fires after the primary.
         if((var3 = weaponGroupOf(var1)) != 0 && var3 != 2) {
            if(var1 == 30) {
               var2.setLabel("2");
               this.addEmptyGun((byte)33);
               var2.next = this.guns[3];
            } else if(var1 == 33) {
               var2.setLabel("3");
            } else if(var1 == 31) {
               var2.setLabel("2");
               this.addEmptyGun((byte)34);
               var2.next = this.guns[3];
            } else if(var1 == 34) {
               var2.setLabel("3");
            } else if(var1 == 32) {
               var2.setLabel("2");
               this.addEmptyGun((byte)35);
               var2.next = this.guns[3];
            } else if(var1 == 35) {
               var2.setLabel("3");
            }
         } else {
            var2.setLabel("1");
            if(var1 == 23 || var1 == 24) {
               var2.setAnimNames(null, null, null, "gh1_c", true);
               var2.setActive(true);
            }
         }

         this.guns[weaponGroupOf(var1)] = var2;
         return var2;
      }
   }

   public final byte nextWeaponLevel(byte var1) {
      if(this.guns[var1] == null) {
         return -1;
      } else {
         byte var2 = (byte)(this.guns[var1].kind + 1);
         // The next kind past each slot's top (24, 32 or 27) is reported as 50.
         if(var1 == 0 && var2 > 24) {
            var2 = 50;
         } else if(var1 == 1 && var2 > 32) {
            var2 = 50;
         } else if(var1 == 2 && var2 > 27) {
            var2 = 50;
         }

         return var2;
      }
   }

   public final boolean applyDamage(float var1) {
      // While reloadTimer is ready and the armor animation is loaded, one hit is absorbed: the
      // timer is consumed and the armor effect starts instead of health dropping.
      if(this.reloadTimer.consumeExpired() && this.armorAnim != null) {
         this.reloadTimer.restart();
         this.armorActive = true;
         this.collisionTime = GameScene.elapsedTime;
         return false;
      } else {
         this.health -= var1;
         if(this.health <= 0.0F) {
            // The ship loses a life on reaching zero health. Hitting zero lives only flags
            // outOfLives; the game-over dialog opens after the respawn delay in updatePosition.
            --this.livesLeft;
            if(this.livesLeft <= 0) {
               this.outOfLives = true;
            }

            GameScene.addEffect((byte)4, this.transform.screenPos[0], this.transform.screenPos[1]);

            for(int var3 = 0; var3 < GameScene.enemyShots.size(); ++var3) {
               Projectile var2;
               // Clears the beam shots (mode 2) from the shared shot list so none of them hit the
               // respawned ship.
               if((var2 = (Projectile)GameScene.enemyShots.elementAt(var3)) != null && var2.mode == 2) {
                  var2.kill();
               }
            }

            for(int var3 = 0; var3 < this.guns.length; ++var3) {
               if(this.guns[var3] != null) {
                  this.guns[var3].stop();
               }
            }

            this.respawnTime = GameScene.elapsedTime;
            this.invulnerableTime = 3000;
            this.deathTime2 = MainCanvas.currentTime;
            this.transform.translate(this.startPosition);
            return true;
         } else {
            return false;
         }
      }
   }

   private void reset2() {
      this.respawnTime = -1;
      this.health = (float)this.maxHealth;
      this.velocity = 0;
      this.applyVisibility();
      this.lastMoveState = 1;
      this.moveStage = 1;
      this.transform.translate(this.startPosition);
      // Lets mode-3 forced movement measure its time from half the invulnerable window.
      this.followTime = this.deathTime2 + this.invulnerableTime / 2;
   }

   public final boolean isRespawning() {
      return this.respawnTime != -1;
   }

   public final boolean isDying2() {
      return this.deathTime2 != -1;
   }

   public final void updatePosition(CameraRig var1) {
      this.reloadTimer.tick();
      this.chargeTimer.tick();
      if(this.respawnTime != -1) {
         // For 3000 time units after death, updatePosition returns early, and render and onInput
         // also do nothing while respawning.
         if(this.respawnTime + 3000 > GameScene.elapsedTime) {
            return;
         }

         if(this.outOfLives) {
            this.outOfLives = false;
            FormWidget.pushScene(Dialog.createPreset((byte)3));
            return;
         }

         this.reset2();
      }

      // deathTime2 marks the invulnerable window, which lasts invulnerableTime after death. render
      // draws only the moving sprites until it expires.
      if(this.deathTime2 + this.invulnerableTime < MainCanvas.currentTime) {
         this.deathTime2 = -1;
      }

      if(!this.needsRedraw) {
         this.applyVisibility();
      }

      // The first frame after reset keeps frameDelta at 0, so no movement is applied until two
      // timestamps exist.
      if(this.lastFrameTime != 0) {
         this.frameDelta = MainCanvas.currentTime - this.lastFrameTime;
      }

      this.lastFrameTime = MainCanvas.currentTime;
      if(var1 == null) {
         return;
      }

      if(this.guns[1] != null) {
         this.guns[1].next = this.guns[3];
      }

      super.updatePosition(var1);
      if(this.controlMode == 1) {
         if(!this.isMoving) {
            this.decelerate();
         }
      } else if(this.controlMode == 2) {
         float var2;
         if(this.moveDirection == 1) {
            var2 = this.computeSlideDistance();
            if(this.transform.translation.x - var2 > this.moveStops[this.moveStage]) {
               this.moveLeft(MainCanvas.currentTime - this.moveStartFrame);
            } else {
               this.moveStartTime = MainCanvas.currentTime;
               this.moveDirection = 0;
               this.lastMoveState = this.moveStage;
            }
         } else if(this.moveDirection == 2) {
            var2 = this.computeSlideDistance();
            if(this.transform.translation.x + var2 < this.moveStops[this.moveStage]) {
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

      // Mode 3 forces rightward movement once half the invulnerable window has passed; right-key
      // input is ignored in this mode (see onInput).
      if(this.controlMode == 3 && !this.isMoving && this.deathTime2 + this.invulnerableTime / 2 < MainCanvas.currentTime) {
         this.moveStartTime = MainCanvas.currentTime;
         this.isMoving = true;
         this.moveDirection = 2;
         MainCanvas.gameState.moveRight(MainCanvas.currentTime - this.followTime);
      }

      short[] var4;
      if((var4 = this.transform.screenPos) == null) {
         this.transform.project(var1);
         var4 = this.transform.screenPos;
      }

      // Nudges the ship back when it sits partly off-screen, using a quarter of the acceleration
      // as the elapsed-time argument. Only one axis is corrected per frame.
      if(var4 != null) {
         if(var4[0] - this.halfWidth < 0) {
            this.moveLeft(this.acceleration >> 2);
         } else if(var4[0] + this.halfWidth > MainCanvas.screenWidth) {
            this.moveRight(this.acceleration >> 2);
         } else if(var4[1] - this.halfHeight < 0) {
            this.moveDown(this.acceleration >> 2);
         } else if(var4[1] + this.halfHeight > this.screenHeight) {
            this.moveUp(this.acceleration >> 2);
         }
      }

      this.isMoving = false;
   }

   private float computeSlideDistance() {
      if(this.velocity == 0) {
         return 0.0F;
      } else {
         float var1 = -((float)this.maxSpeed) / (float)this.acceleration;
         // Stopping distance from the current speed with maxSpeed/acceleration as the braking
         // time, scaled by 1e6 to match the microsecond-style frameDelta units used by
         // applyVelocity.
         return Math.abs(Math.abs(this.velocity) * this.acceleration + var1 * this.acceleration * this.acceleration / 2.0F) / 1000000.0F;
      }
   }

   private void decelerate() {
      if(this.velocity == 0) {
         return;
      } else {
         this.velocity = Painter.approach(this.velocity, 0L, this.acceleration, MainCanvas.currentTime - this.moveStartTime, (long)20);
         if(this.velocity == 0) {
            this.lastMoveState = this.moveStage;
         }

         this.applyVelocity();
      }
   }

   public final void render(Renderer var1, CameraRig var2, Atlas var3) {
      if(this.isRespawning()) {
         return;
      }

      if(this.deathTime2 != -1) {
         this.drawMovingSprites(var1, var2, var3);
         return;
      }

      this.drawMovingSprites(var1, var2, var3);
      if(this.armorActive && this.transform.screenPos != null) {
         if(TileLayer.paint(var1.target, this.armorAnim, false, this.transform.screenPos[0], this.transform.screenPos[1], GameScene.elapsedTime, this.collisionTime, false, false)) {
            this.armorActive = false;
         }
      }

   }

   private void drawMovingSprites(Renderer var1, CameraRig var2, Atlas var3) {
      // Below half of maxSpeed the ship draws as the normal centre sprite. Faster movement
      // switches to the banked left or right layer.
      if(Math.abs(this.velocity) < this.maxSpeed / 2) {
         super.render(var1, var2, var3);
         this.guns[0].selectAnimFrame(1);
      } else {
         int var5;
         // Negative velocity paints rightAnim and positive paints leftAnim. The layer names are
         // swapped relative to the direction of travel.
         if(this.velocity < 0) {
            this.guns[0].selectAnimFrame(2);
            Math.abs(this.velocity * this.rightAnim.getWidth() / this.maxSpeed);
            TileLayer.paint(var1.target, this.rightAnim, false, this.transform.screenPos[0], this.transform.screenPos[1], GameScene.elapsedTime, 0L, true, false);

            for(var5 = 0; var5 < this.guns.length; ++var5) {
               if(this.guns[var5] != null) {
                  this.guns[var5].paint(var1.target);
               }
            }
         } else if(this.velocity > 0) {
            this.guns[0].selectAnimFrame(0);
            Math.abs(this.velocity * this.leftAnim.getWidth() / this.maxSpeed);
            TileLayer.paint(var1.target, this.leftAnim, false, this.transform.screenPos[0], this.transform.screenPos[1], GameScene.elapsedTime, 0L, true, false);

            for(var5 = 0; var5 < this.guns.length; ++var5) {
               if(this.guns[var5] != null) {
                  this.guns[var5].paint(var1.target);
               }
            }
         }
      }

   }

   // key bits: 1 up, 2 down, 8 left, 4 right, 512 fire selected gun
   public final void onInput(int var1, int var2) {
      if(this.isRespawning()) {
         return;
      }

      if((var2 & 2) != 0) {
         if(MainCanvas.gameState != null) {
            MainCanvas.gameState.moveDown(MainCanvas.currentTime - var1);
         }
      } else if((var2 & 1) != 0 && MainCanvas.gameState != null) {
         MainCanvas.gameState.moveUp(MainCanvas.currentTime - var1);
      }

      if((var2 & 8) != 0) {
         this.followTime = MainCanvas.currentTime;
         this.moveStartFrame = var1;
         this.moveStartTime = MainCanvas.currentTime;
         this.isMoving = true;
         this.moveDirection = 1;
         if(this.controlMode == 2) {
            // Moving left raises the stop index. At stage 2 (x = -0.5) there is no further stop,
            // so the direction resets to 0 and the press only decelerates.
            if(this.lastMoveState >= 2) {
               this.moveDirection = 0;
            } else if(this.moveStage == this.lastMoveState) {
               this.moveStage = this.lastMoveState + 1;
            }
         } else {
            MainCanvas.gameState.moveLeft(MainCanvas.currentTime - var1);
         }
      } else if((var2 & 4) != 0) {
         if(this.controlMode == 3) {
            return;
         }

         this.moveStartFrame = var1;
         this.moveStartTime = MainCanvas.currentTime;
         this.isMoving = true;
         this.moveDirection = 2;
         if(this.controlMode == 2) {
            // Moving right lowers the stop index. At stage 0 (x = 0.5) there is no further stop,
            // so the press is cancelled.
            if(this.lastMoveState == 0) {
               this.moveDirection = 0;
            } else if(this.moveStage == this.lastMoveState) {
               this.moveStage = this.lastMoveState - 1;
            }
         } else {
            MainCanvas.gameState.moveRight(MainCanvas.currentTime - var1);
         }
      }

      if((var2 & 512) != 0 && MainCanvas.gameState != null) {
         PlayerShip var3 = MainCanvas.gameState;
         // The selected gun fires only after applyVisibility has run at least once since reset.
         if(var3.guns[var3.selectedSlot] != null && var3.needsRedraw) {
            var3.guns[var3.selectedSlot].trigger();
         }
      }

   }
}
