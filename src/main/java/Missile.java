/*
 * Runs one projectile from a fixed pool, which may be an enemy shot, a player shot or a bomb,
 * chosen by the type code given to spawn. spawn resets the slot; update steers, splits, collides
 * and moves it each tick along a polar path from its origin. paint clips to its box and draws one
 * cell of the shared sprite sheet. Hit tests reach the owning Game's player and its missile pools,
 * and hits start the first free entry in the Game's effects array. save and load write and read
 * the fields in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Missile {
   /**
    * Sprite sheet shared by all missiles; paint shifts it so the wanted cell falls inside the
    * clip.
    */
   public Image image;
   boolean active;
   /**
    * Start point of the current leg. Position is recomputed from it each tick, and homing shots
    * move it to the spot where they turn.
    */
   int originX;
   int originY;
   int x;
   int y;
   /**
    * Counts ticks between homing turns (type 16) and the pause after a bomb goes off (types 20 to
    * 26).
    */
   int timer;
   /**
    * For type 16 it stops further steering; for types 20 and up it means the bomb has gone off and
    * no longer moves or draws.
    */
   boolean done;
   int width;
   int height;
   int power;
   int angle;
   /**
    * Distance travelled along the heading, grown by speed each tick; type 10 and 17 shells burst
    * once it passes 40.
    */
   int age;
   int speed;
   int frame;
   int type;
   Game owner;

   Missile(Game owner) {
      this.owner = owner;
      this.image = owner.projectilesImage;
   }

   /**
    * Readies a pool slot for a new flight: position and origin go to (x, y), age and timer to
    * zero, and the box size is chosen by type. Rotating types pick a 45-degree sprite cell from
    * the angle, e.g. angle 90 gives (90 + 90) % 360 / 45 = 4 and angle 270 gives 0. Other types
    * start at cell 1 unless the caller overrides frame.
    */
   public final void spawn(int type, int x, int y, int angle, int power, int speed) {
      this.type = type;
      this.age = 0;
      this.done = false;
      this.speed = speed;
      this.timer = 0;
      this.power = power;
      this.x = x;
      this.originX = x;
      this.y = y;
      this.originY = y;
      this.angle = angle;
      this.frame = 1;
      switch(this.type) {
         case 10:
         case 17:
            this.width = 12;
            this.height = 12;
            break;
         case 11:
         case 18:
            this.width = 8;
            this.height = 8;
            break;
         case 15:
         case 19:
         case 20:
            this.frame = (this.angle + 90) % 360 / 45;
            this.width = 13;
            this.height = 13;
            break;
         case 16:
            this.frame = (this.angle + 90) % 360 / 45;
            this.width = 18;
            this.height = 18;
            break;
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
            this.frame = (this.angle + 90) % 360 / 45;
            this.width = 20;
            this.height = 20;
            break;
         default:
            this.height = 11;
            this.width = 8;
      }

      this.active = true;
   }

   /**
    * Tests this shot's box against the player's hit box and applies damage. With size 32 the
    * player box runs from x - 8 to x + 16 and from y - 8 to y + 16. A blinking player, or one with
    * no lives, takes nothing; false is returned and the shot flies on.
    */
   public final boolean hitPlayer() {
      Player2 player = this.owner.player;
      int right = this.x + this.width / 2;
      int bottom = this.y + this.height / 2;
      int playerLeft = player.x - (player.size - 16) / 2;
      int playerTop = player.y - (player.size - 16) / 2;
      int playerRight = playerLeft + player.size - 8;
      int playerBottom = playerTop + player.size - 8;
      if (right >= playerLeft && this.x - this.width / 2 <= playerRight && bottom >= playerTop && this.y - this.height / 2 <= playerBottom) {
         if (!player.blinking && player.lives != 0) {
            // Armor reduces damage by a percentage, e.g. power 20 at armor 10 takes 20 - 2 = 18.
            player.health -= this.power - player.armor * this.power / 100;
            // On a lethal hit health is pinned at zero, a life is lost and reset puts the ship
            // back at its start, blinking. reset refills health only while lives remain.
            if (player.health <= 0) {
               this.owner.soundManager.startSound(12, this.owner.soundOn);
               player.health = 0;
               --player.lives;
               this.startEffect(2, this.x, this.y);
               player.reset();
            } else {
               this.startEffect(0, this.x, this.y);
            }

            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Hands the effect to the first inactive slot; if every slot is busy the effect is dropped.
    */
   public final void startEffect(int kind, int x, int y) {
      Bonus[] effects = this.owner.effects;

      for(int i = 0; i < effects.length; ++i) {
         if (!effects[i].active) {
            effects[i].start(kind, x, y);
            return;
         }
      }

   }

   public final void explode() {
      this.startEffect(2, this.x, this.y);
   }

   /**
    * Lets this shot be cancelled by a player shot. The first active player missile below type 20
    * whose box overlaps is switched off and gets a kind 0 effect, so bombs and fragments (20 and
    * up) pass through.
    */
   private final boolean hitMissile() {
      if (!this.active) {
         return false;
      } else {
         Missile[] shots = this.owner.player.missiles;

         for(int i = 0; i < shots.length; ++i) {
            if (shots[i].active && shots[i].type < 20) {
               int shotX = shots[i].x;
               int shotY = shots[i].y;
               if (Math.abs(this.x - shotX) <= this.width / 2 + shots[i].width / 2 && Math.abs(this.y - shotY) <= this.height / 2 + shots[i].height / 2) {
                  shots[i].startEffect(0, shotX, shotY);
                  shots[i].active = false;
                  return true;
               }
            }
         }

         return false;
      }
   }

   public final void update() {
      if (this.active) {
         switch(this.type) {
            case 10:
            case 17:
               // after a while the shell bursts into five smaller shots
               if (this.age > 40) {
                  // Free slots of the Game's own missile pool become type-11 shots. The offset
                  // (fired - 2) * 45 for fired 0 to 4 gives angle + 90, + 45, + 0, - 45 and - 90,
                  // or 30-degree steps in some levels. If fewer than five slots are free, fewer
                  // shots appear.
                  int length = this.owner.missiles.length;
                  int fired = 0;

                  for(int i = 0; i < length && fired < 5; ++i) {
                     if (!this.owner.missiles[i].active) {
                        if (this.type == 17) {
                           int shotPower;
                           if (this.owner.level == 1) {
                              shotPower = 6 + 2 * this.owner.difficulty;
                           } else {
                              shotPower = 4 + 8 * this.owner.difficulty;
                           }

                           if (this.owner.level == 3) {
                              this.owner.missiles[i].spawn(11, this.x, this.y, this.angle - (fired - 2) * 30, shotPower, 4);
                           } else {
                              this.owner.missiles[i].spawn(11, this.x, this.y, this.angle - (fired - 2) * 45, shotPower, 4);
                           }

                           this.owner.missiles[i].frame = 3;
                        } else {
                           int shotPower;
                           if (this.owner.level == 4) {
                              shotPower = 4 + 4 * this.owner.difficulty;
                              this.owner.missiles[i].spawn(11, this.x, this.y, this.angle - (fired - 2) * 30, shotPower, 6);
                           } else {
                              shotPower = 6 + 4 * this.owner.difficulty;
                              this.owner.missiles[i].spawn(11, this.x, this.y, this.angle - (fired - 2) * 45, shotPower, 6);
                           }

                           this.owner.missiles[i].frame = 0;
                        }

                        ++fired;
                     }
                  }

                  // The shell itself ends here, and return skips the hit test and move for this
                  // tick.
                  this.active = false;
                  return;
               }
               break;
            case 16:
               // homing shot: turns towards the player every few ticks
               if (this.timer++ > 8 && !this.done && this.owner.level != 0) {
                  // The test timer++ > 8 first passes on the tenth call, so the shot turns at most
                  // 45 degrees every ten ticks.
                  this.timer = 0;
                  int dx = this.owner.player.x - this.x;
                  int dy = this.owner.player.y - this.y;
                  // Restarting the leg here with age = speed keeps the shot from jumping when its
                  // angle changes, since position is derived from origin, angle and age.
                  this.originX = this.x;
                  this.originY = this.y;
                  this.angle += 45 * this.aimDirection(dx, dy);
                  this.age = this.speed;
                  if (this.angle < 0) {
                     this.angle = 360 + this.angle;
                  }

                  this.frame = (this.angle + 90) % 360 / 45;
                  // 3600 is 60 squared: once within 60 units of the player the shot stops steering
                  // and flies straight.
                  if (dx * dx + dy * dy <= 3600) {
                     this.done = true;
                  }
               }
               break;
            case 18:
            case 19:
               // Types 18 and 19 end when they meet a player shot, and that shot is removed as
               // well.
               if (this.hitMissile()) {
                  this.active = false;
                  return;
               }
               break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
               // After going off, the bomb stays active but frozen until its timer passes 8, then
               // frees its slot.
               if (this.done && this.timer++ > 8) {
                  this.active = false;
               } else if (!this.done) {
                  // Bombs fly until they are range away from their origin: 100 for types 21, 22
                  // and 24, 48 for type 20 and 80 for the rest. Squared distances are compared, so
                  // range 48 is reached at 2304.
                  int range;
                  if (this.type != 21 && this.type != 22 && this.type != 24) {
                     if (this.type == 20) {
                        range = 48;
                     } else {
                        range = 80;
                     }
                  } else {
                     range = 100;
                  }

                  if ((this.x - this.originX) * (this.x - this.originX) + (this.y - this.originY) * (this.y - this.originY) >= range * range) {
                     this.done = true;
                     this.timer = 0;
                     // The effect kind is type - 20, so type 20 fragments use effect 0 and type 21
                     // uses effect 1.
                     this.startEffect(this.type - 20, this.x, this.y);
                     if (this.type == 22) {
                        // cluster bomb: scatter eight fragments in all directions
                        Missile[] shots = this.owner.player.missiles;
                        int spawned = 0;

                        for(int i = 0; i < shots.length && spawned < 8; ++i) {
                           if (!shots[i].active) {
                              // Fragments head at 0, 45, and so on up to 315 degrees and reuse
                              // this bomb's power and speed. They take free slots of the player's
                              // pool, so fewer than eight spawn if it runs short.
                              shots[i].spawn(20, this.x, this.y, spawned * 45, this.power, this.speed);
                              ++spawned;
                           }
                        }

                        this.active = false;
                     }
                  }
               }
               break;
         }

         // Detonated bombs skip the move. Types 10 to 19 are tested against the player before
         // moving, and a hit ends the shot.
         if (!this.done || this.type < 20) {
            if (this.type > 9 && this.type < 20 && this.hitPlayer()) {
               this.active = false;
            } else {
               // Position is the origin plus a polar step of length age, with the sine term
               // subtracted. The bounds test then frees the slot once the shot leaves the play
               // area, with x on the left measured against the map's scroll.
               this.x = this.originX + Game.scaleByCosine(this.angle, this.age);
               this.y = this.originY - Game.scaleBySine(this.angle, this.age);
               this.age += this.speed;
               if (this.x + this.owner.map.scrollX < 0 || this.x > 208 || this.y > 220 || this.y < 24) {
                  this.active = false;
               }

            }
         }
      }
   }

   // returns -1, 0 or 1: which 45-degree turn brings the heading closest to (dx, dy)
   private final int aimDirection(int dx, int dy) {
      int bestTurn = 0;
      int bestDistance = 1000000;

      // Each candidate heading is projected 100 units ahead, and the one landing nearest (dx, dy)
      // by squared distance wins. Because the test is a strict <, a tie keeps the earlier turn: -1
      // before 0 before 1.
      for(int turn = -1; turn <= 1; ++turn) {
         int px = Game.scaleByCosine(this.angle + turn * 45, 100);
         int py = -Game.scaleBySine(this.angle + turn * 45, 100);
         int distance;
         if ((distance = (px - dx) * (px - dx) + (py - dy) * (py - dy)) < bestDistance) {
            bestTurn = turn;
            bestDistance = distance;
         }
      }

      return bestTurn;
   }

   /**
    * Draws only live shots, and bombs only before they go off. The clip is the shot's box, and the
    * sheet is shifted by a fixed column offset per type plus frame times the cell width, so only
    * one cell shows.
    */
   public final void paint(Graphics graphics) {
      if (this.active && (this.type < 20 || !this.done)) {
         graphics.setClip(this.x - this.width / 2, this.y - this.height / 2, this.width, this.height);
         switch(this.type) {
            case 10:
               graphics.drawImage(this.image, this.x - 160 - this.width / 2, this.y - this.height / 2, Graphics.TOP | Graphics.LEFT);
               return;
            case 11:
            case 18:
               graphics.drawImage(this.image, this.x - 144 - this.width / 2 - this.frame * this.width, this.y - this.height / 2 - 33, Graphics.TOP | Graphics.LEFT);
               this.width = 8;
               this.height = 8;
               return;
            case 15:
            case 19:
            case 20:
               graphics.drawImage(this.image, this.x - this.width / 2 - this.frame * this.width, this.y - this.height / 2, Graphics.TOP | Graphics.LEFT);
               return;
            case 16:
               graphics.drawImage(this.image, this.x - this.width / 2 - this.frame * this.width, this.y - this.height / 2 - 33, Graphics.TOP | Graphics.LEFT);
               return;
            case 17:
               graphics.drawImage(this.image, this.x - 172 - this.width / 2, this.y - this.height / 2, Graphics.TOP | Graphics.LEFT);
               return;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
               graphics.drawImage(this.image, this.x - this.width / 2 - this.frame * this.width, this.y - this.height / 2 - 13, Graphics.TOP | Graphics.LEFT);
               break;
            default:
               graphics.drawImage(this.image, this.x - 104 - this.width / 2 - this.frame * 8, this.y - this.height / 2, Graphics.TOP | Graphics.LEFT);
         }

      }
   }

   /**
    * Writes thirteen ints and then two booleans; load must read them in exactly this order.
    */
   public final void save(DataOutputStream stream) throws IOException {
      stream.writeInt(this.originX);
      stream.writeInt(this.originY);
      stream.writeInt(this.x);
      stream.writeInt(this.y);
      stream.writeInt(this.timer);
      stream.writeInt(this.width);
      stream.writeInt(this.height);
      stream.writeInt(this.power);
      stream.writeInt(this.angle);
      stream.writeInt(this.age);
      stream.writeInt(this.speed);
      stream.writeInt(this.frame);
      stream.writeInt(this.type);
      stream.writeBoolean(this.active);
      stream.writeBoolean(this.done);
   }

   public final void load(DataInputStream stream) throws IOException {
      this.originX = stream.readInt();
      this.originY = stream.readInt();
      this.x = stream.readInt();
      this.y = stream.readInt();
      this.timer = stream.readInt();
      this.width = stream.readInt();
      this.height = stream.readInt();
      this.power = stream.readInt();
      this.angle = stream.readInt();
      this.age = stream.readInt();
      this.speed = stream.readInt();
      this.frame = stream.readInt();
      this.type = stream.readInt();
      this.active = stream.readBoolean();
      this.done = stream.readBoolean();
   }
}
