/*
 * Builds a game level from a markup stream: load reads the root element and keeps the result,
 * which getLevel hands back. parseElement creates one object according to the tag name and applies
 * each attribute to whichever object was created. For a level tag it reads the nested elements
 * recursively and adds each one as an actor, or as one more spawn when the level already holds an
 * actor that findActorOfType matches. currentLevel keeps the level being built so that nested
 * enemies can look up their parents by label. Parse and I/O errors end an element without being
 * reported, and the partly filled object is still returned.
 */
package app.game;

import graphics.Painter;
import java.io.IOException;
import java.util.Vector;
import markup.ParseException;
import ui.loader.LayoutLoader;

public final class LevelLoader extends LayoutLoader {

   /**
    * Set whenever a level tag opens and not cleared here; the parent attribute of a nested enemy
    * resolves its label against it.
    */
   private GameScene currentLevel;
   /**
    * Holds whatever the root element built: a GameScene for a level tag, or an Enemy or PlayerShip
    * for an enemy or hero tag.
    */
   private Object level;


   public LevelLoader(String file) {
      super(file);
      new Vector();
   }

   /** Reads the root element; true when it gave a level. */
   public final boolean load() {
      // When hasNextChild is false the field is left as it was, so the return value reflects any
      // earlier result.
      if(this.hasNextChild()) {
         this.level = this.readLevelElement();
      }

      return this.level != null;
   }

   public final Object getLevel() {
      return this.level;
   }

   public final Object readLevelElement() {
      // Dispatches on the parser's current tag name, so the parser must already sit on an element;
      // parseElement calls this again for each child of a level.
      return this.parseElement(this.parser.getName());
   }



   private Object parseElement(String tagName) {
      // The tag decides which local gets created, and attributes go to whichever one is non-null.
      // The return prefers level, then enemy, then hero, so a weapon or unknown tag yields null.
      Enemy enemy = null;
      GameScene level = null;
      Enemy hero = null;
      AttackPattern weapon = null;

      try {
         // Checks for type 2 with tagName before the attributes; the type 3 check after the
         // children closes the same element.
         this.parser.require(2, null, tagName);
         if(tagName.equals("level")) {
            level = new GameScene();
            // Recorded before any child is parsed so that nested parent lookups find this level.
            this.currentLevel = level;
         } else if(tagName.equals("enemy")) {
            enemy = new Enemy();
         } else if(tagName.equals("hero")) {
            hero = new PlayerShip();
         } else if(tagName.equals("weapon")) {
            weapon = new AttackPattern();
         }

         int attributeCount = this.parser.getAttributeCount();

         for(int i = 0; i < attributeCount; ++i) {
            String name = this.parser.getAttributeName(i);
            String value = this.parser.getAttributeValue(i);
            // Level attributes assume a "level" tag. On any other tag level is null and this throws
            // NullPointerException, which is not caught.
            if(name.equals("objectss3p")) {
               level.setPathList(Painter.split(value, ','));
            } else if(name.equals("levels3g")) {
               level.setLevelPath(value);
            } else if(name.equals("levels3p")) {
               level.setCameraPath(value);
            } else if(name.equals("invert")) {
               // Boolean attributes are bytes where only 1 means true; text that is not a byte
               // raises NumberFormatException, which the catch below does not take.
               level.setReverseCameraPath(Byte.parseByte(value) == 1);
            } else if(name.equals("anim")) {
               level.setPrebuiltCamera(Byte.parseByte(value) == 1);
            } else if(name.equals("weapon")) {
               if(enemy != null) {
                  enemy.setGunKind(Byte.parseByte(value));
               } else if(hero != null) {
                  hero.setGunKind(Byte.parseByte(value));
               } else if(weapon != null) {
                  weapon.kind = Byte.parseByte(value);
               }
            } else if(name.equals("bulletSpeed")) {
               if(enemy != null) {
                  enemy.setBulletSpeed(Float.parseFloat(value));
               }
            } else if(name.equals("bulletDmg")) {
               if(enemy != null) {
                  enemy.setProjectileDamage(Byte.parseByte(value));
               }
            } else if(name.equals("replayThis")) {
               if(enemy != null) {
                  enemy.setCheckpoint(Byte.parseByte(value) == 1);
               }
            } else if(name.equals("pathSpeed")) {
               if(enemy != null) {
                  enemy.setSpeed(Float.parseFloat(value));
               } else if(hero != null) {
                  hero.setSpeed(Float.parseFloat(value));
               }
            } else if(name.equals("health")) {
               if(enemy != null) {
                  enemy.setMaxHealth(Integer.parseInt(value));
               } else if(hero != null) {
                  hero.setMaxHealth(Integer.parseInt(value));
               }
            } else if(name.equals("path")) {
               // The attributes from here down assume an "enemy" tag, since enemy is used without a
               // null check.
               enemy.setTag(value);
            } else if(name.equals("name")) {
               enemy.setLabel(value);
            } else if(name.equals("parent")) {
               // The label is looked up in currentLevel as it stands when this element is parsed,
               // and the enemy is then appended to that parent's children vector, which is created
               // on first use.
               enemy.parent = this.currentLevel.findActorByLabel(value);
               Enemy parent;
               if((parent = enemy.parent).children == null) {
                  parent.children = new Vector();
               }

               parent.children.addElement(enemy);
            } else if(name.equals("emittFrame")) {
               enemy.setEmitFrame(Integer.parseInt(value));
            } else if(name.equals("pathInterval")) {
               enemy.setLoopLength(Integer.parseInt(value));
            } else if(name.equals("pathShotFrames")) {
               // A comma list such as 10,40,70 makes three addGunTimestamp calls in that order.
               String[] frames = Painter.split(value, ',');

               for(int j = 0; j < frames.length; ++j) {
                  enemy.addGunTimestamp(Integer.parseInt(frames[j]));
               }
            } else if(name.equals("squadInterval")) {
               enemy.squadInterval = Integer.parseInt(value);
            } else if(name.equals("squadAmount")) {
               enemy.squadSize = Integer.parseInt(value);
            } else if(name.equals("shotInterval")) {
               enemy.setGunTimer(Integer.parseInt(value));
            } else if(name.equals("type")) {
               // The cast keeps only the low 8 bits, so a value of 300 becomes 44.
               enemy.initType((byte)Integer.parseInt(value));
            } else if(name.equals("bullet")) {
               enemy.setProjectileKind((byte)Integer.parseInt(value));
            } else if(name.equals("drawUnder")) {
               enemy.drawUnder = Byte.parseByte(value) == 1;
            } else if(name.equals("bulletHasCollis")) {
               enemy.setShotsShootable(Byte.parseByte(value) == 1);
            } else if(name.equals("hasCollis")) {
               enemy.setVulnerable(Byte.parseByte(value) == 1);
            }
         }

         Object child;
         // Only a level reads nested elements; for any other tag, skipElement is given the content
         // up to the closing check.
         if(level != null) {
            while(this.hasNextChild()) {
               if((child = this.readLevelElement()) != null) {
                  Enemy existing;
                  // A child whose type already matches an actor is not added again; instead its
                  // emit frame, path tag and speed become one more spawn of the existing actor. A
                  // null child, from a weapon or unknown tag, is ignored.
                  if((existing = level.findActorOfType((Enemy)child)) != null) {
                     int emitFrame = ((Enemy)child).getEmitFrame();
                     String path = ((Enemy)child).getTag();
                     level.addSpawn(existing, emitFrame, path, ((Enemy)child).speed);
                  } else {
                     level.addActor((Enemy)child);
                  }
               }
            }
         } else {
            this.parser.skipElement();
         }

         this.parser.require(3, null, tagName);
      } catch (ParseException | IOException e) {
         ;
      }

      if(level != null) {
         return level;
      } else if(enemy != null) {
         return enemy;
      } else {
         return hero != null?hero:null;
      }
   }
}
