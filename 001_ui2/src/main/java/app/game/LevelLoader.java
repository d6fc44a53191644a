package app.game;

import graphics.Painter;
import java.io.IOException;
import java.util.Vector;
import markup.ParseException;
import ui.loader.LayoutLoader;

public final class LevelLoader extends LayoutLoader {

   private GameScene currentLevel;
   private Object level;


   public LevelLoader(String var1) {
      super(var1);
      new Vector();
   }

   /** Reads the root element; true when it gave a level. */
   public final boolean load() {
      if(this.hasNextChild()) {
         this.level = this.readLevelElement();
      }

      return this.level != null;
   }

   public final Object getLevel() {
      return this.level;
   }

   public final Object readLevelElement() {
      return this.parseElement(this.parser.getName());
   }



   /**
    * Returns the first object built for this tag (level, then enemy, then hero) or null. Any
    * ParseException or IOException is swallowed, so a malformed element yields a partly filled
    * object.
    */
   private Object parseElement(String var1) {
      // var2 = level, var3 = enemy, var4 = hero, var6 = weapon
      Enemy var3 = null;
      GameScene var2 = null;
      Enemy var4 = null;
      AttackPattern var6 = null;

      try {
         byte var7 = 2;
         this.parser.require(var7, null, var1);
         if(var1.equals("level")) {
            var2 = new GameScene();
            this.currentLevel = var2;
         } else if(var1.equals("enemy")) {
            var3 = new Enemy();
         } else if(var1.equals("hero")) {
            var4 = new PlayerShip();
         } else if(var1.equals("weapon")) {
            var6 = new AttackPattern();
         }

         int var8 = this.parser.getAttributeCount();

         for(int var9 = 0; var9 < var8; ++var9) {
            String var14 = this.parser.getAttributeName(var9);
            String var11 = this.parser.getAttributeValue(var9);
            // Level attributes assume a "level" tag. On any other tag var2 is null and this throws
            // NullPointerException, which is not caught.
            if(var14.equals("objectss3p")) {
               var2.setPathList(Painter.split(var11, ','));
            } else if(var14.equals("levels3g")) {
               var2.setLevelPath(var11);
            } else if(var14.equals("levels3p")) {
               var2.setCameraPath(var11);
            } else if(var14.equals("invert")) {
               var2.setReverseCameraPath(Byte.parseByte(var11) == 1);
            } else if(var14.equals("anim")) {
               var2.setPrebuiltCamera(Byte.parseByte(var11) == 1);
            } else if(var14.equals("weapon")) {
               if(var3 != null) {
                  var3.setGunKind(Byte.parseByte(var11));
               } else if(var4 != null) {
                  var4.setGunKind(Byte.parseByte(var11));
               } else if(var6 != null) {
                  var6.kind = Byte.parseByte(var11);
               }
            } else if(var14.equals("bulletSpeed")) {
               if(var3 != null) {
                  var3.setBulletSpeed(Float.parseFloat(var11));
               }
            } else if(var14.equals("bulletDmg")) {
               if(var3 != null) {
                  var3.setProjectileType(Byte.parseByte(var11));
               }
            } else if(var14.equals("replayThis")) {
               if(var3 != null) {
                  var3.setVisible(Byte.parseByte(var11) == 1);
               }
            } else if(var14.equals("pathSpeed")) {
               if(var3 != null) {
                  var3.setSpeed(Float.parseFloat(var11));
               } else if(var4 != null) {
                  var4.setSpeed(Float.parseFloat(var11));
               }
            } else if(var14.equals("health")) {
               if(var3 != null) {
                  var3.setMaxHealth(Integer.parseInt(var11));
               } else if(var4 != null) {
                  var4.setMaxHealth(Integer.parseInt(var11));
               }
            } else if(var14.equals("path")) {
               // The attributes from here down assume an "enemy" tag, since var3 is used without a
               // null check.
               var3.setTag(var11);
            } else if(var14.equals("name")) {
               var3.setLabel(var11);
            } else if(var14.equals("parent")) {
               // The parent must already have been added to the current level, because lookup is
               // by name among the actors read so far.
               var3.linked = this.currentLevel.findActorByLabel(var11);
               Enemy var12;
               if((var12 = var3.linked).children == null) {
                  var12.children = new Vector();
               }

               var12.children.addElement(var3);
            } else if(var14.equals("emittFrame")) {
               var3.setTargetId(Integer.parseInt(var11));
            } else if(var14.equals("pathInterval")) {
               var3.setLoopLength(Integer.parseInt(var11));
            } else if(var14.equals("pathShotFrames")) {
               String[] var13 = Painter.split(var11, ',');

               for(int var19 = 0; var19 < var13.length; ++var19) {
                  var3.setGunValue(Integer.parseInt(var13[var19]));
               }
            } else if(var14.equals("squadInterval")) {
               var3.index = Integer.parseInt(var11);
            } else if(var14.equals("squadAmount")) {
               var3.count = Integer.parseInt(var11);
            } else if(var14.equals("shotInterval")) {
               var3.setGunTimer(Integer.parseInt(var11));
            } else if(var14.equals("type")) {
               var3.initType((byte)Integer.parseInt(var11));
            } else if(var14.equals("bullet")) {
               var3.setGunLayer((byte)Integer.parseInt(var11));
            } else if(var14.equals("drawUnder")) {
               var3.active = Byte.parseByte(var11) == 1;
            } else if(var14.equals("bulletHasCollis")) {
               var3.setGunsEnabled(Byte.parseByte(var11) == 1);
            } else if(var14.equals("hasCollis")) {
               var3.setVulnerable(Byte.parseByte(var11) == 1);
            }
         }

         Object var10;
         if(var2 != null) {
            while(this.hasNextChild()) {
               if((var10 = this.readLevelElement()) != null) {
                  Enemy var15;
                  // A child whose type is already present becomes a queued spawn of that existing
                  // actor rather than a new actor.
                  if((var15 = var2.findActorOfType((Enemy)var10)) != null) {
                     int var16 = ((Enemy)var10).getTargetId();
                     String var17 = ((Enemy)var10).getTag();
                     var2.addSpawn(var15, var16, var17, ((Enemy)var10).speed);
                  } else {
                     var2.addActor((Enemy)var10);
                  }
               }
            }
         } else {
            // Only level tags read children; all other tags skip their subtree so the parser
            // reaches the matching end tag.
            this.parser.skipElement();
         }

         // Type 3 is the end-tag event, checked with the same name that opened the element.
         var7 = 3;
         this.parser.require(var7, null, var1);
      } catch (ParseException | IOException var18) {
         ;
      }

      if(var2 != null) {
         return var2;
      } else if(var3 != null) {
         return var3;
      } else {
         return var4 != null?var4:null;
      }
   }
}
