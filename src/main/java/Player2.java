/*
 * Holds the player's ship: position, banking and gun pose, health, lives, bombs and weapon level,
 * plus a pool of 100 missiles from which its shots and bombs are taken. The key handlers set
 * intent flags and step the ship within the screen. update then banks the sprite, drops pending
 * bombs and fires shots, and clampMove turns the last step into a scroll shift. paint draws the
 * ship, blinking after a reset, then updates and draws every active missile; save and load stream
 * all fields and the whole pool in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 {
   /**
    * Last requested step per axis; clampMove reads and clears them.
    */
   int moveX;
   int moveY;
   /**
    * Sprite sheet row, set by setPose.
    */
   int row;
   int x;
   int y;
   int size;
   /**
    * Flame offset from the ship's centre, set by setPose.
    */
   int gunX;
   int gunY;
   /**
    * Banking cell from 0 to 4, with 2 as the resting cell, 0 and 1 used for directions 1, 4 and 7,
    * and 3 and 4 for directions 3, 6 and 9.
    */
   int frame;
   int flameFrame;
   int maxWeaponLevel;
   /**
    * Keypad digit of the last move, laid out as on the keypad (2 up, 8 down, 4 left, 6 right), or
    * -1 when not moving.
    */
   int direction;
   /**
    * Weapon level from 0 to 9; it indexes shotDamage and shotSpeeds and is used as the shot's
    * missile type.
    */
   int weapon;
   /**
    * Index from 0 to 5 into bombDamage; the bomb's missile type is 21 plus this value.
    */
   int bombType;
   int bombs;
   boolean ready;
   int speed;
   int lives;
   int health;
   /**
    * Each unit cuts shot and bomb damage by 30 percent: 0 keeps full damage, 1 gives 70 percent
    * and 3 gives 10 percent.
    */
   int power;
   /**
    * Percent taken off incoming damage in Missile.hitPlayer.
    */
   int armor;
   boolean autoFire;
   boolean fireOnce;
   boolean bombPending;
   int fireCounter;
   /**
    * Counts paint checks while blinking. The ship shows on even counts and stops blinking once the
    * count passes 40.
    */
   int blinkCounter;
   boolean blinking;
   Missile[] missiles;
   Image flameImage;
   Image shipImage;
   Game game;
   /**
    * Damage for each pair of shots at each weapon level; each row has one entry per pair fired at
    * that level.
    */
   public static final int[][] shotDamage = new int[][]{{4}, {5}, {6}, {4, 3}, {4, 4}, {5, 4}, {4, 3, 3}, {4, 4, 3}, {4, 4, 4}, {4, 3, 3, 3}};
   public static final int[] shotSpeeds = new int[]{6, 6, 6, 6, 7, 7, 7, 8, 8, 8};
   /**
    * Base damage for each bombType.
    */
   public static final int[] bombDamage = new int[]{10, 12, 12, 13, 14, 14};

   /**
    * Health starts at zero, so the reset call fills it to 100.
    */
   Player2(Game game) {
      this.game = game;
      this.shipImage = game.shipImage;
      this.flameImage = game.extraSprite;
      this.missiles = new Missile[100];

      for(int i = 0; i < this.missiles.length; ++i) {
         this.missiles[i] = new Missile(game);
      }

      this.size = 32;
      this.speed = 5;
      this.lives = 3;
      this.bombs = 2;
      this.ready = true;
      this.reset();
   }

   /**
    * Picks the sprite row for a pose and places the flame relative to the centre, e.g. pose 0 with
    * size 32 gives gunX -6 and gunY 11. The pose also caps the weapon level; an unknown pose only
    * changes the row.
    */
   public final void setPose(int pose) {
      this.row = pose;
      switch(pose) {
         case 0:
            this.gunX = 10 - this.size / 2;
            this.gunY = 27 - this.size / 2;
            this.maxWeaponLevel = 1;
            break;
         case 1:
            this.gunX = 10 - this.size / 2;
            this.gunY = 25 - this.size / 2;
            this.maxWeaponLevel = 2;
            break;
         case 2:
            this.gunX = 10 - this.size / 2;
            this.gunY = 29 - this.size / 2;
            this.maxWeaponLevel = 3;
         default:
            break;
      }
   }

   /**
    * Puts the ship back at (88, 220), level and still, and starts blinking, during which
    * Missile.hitPlayer does no damage. Health is refilled only for a dead ship that still has
    * lives.
    */
   public final void reset() {
      if (this.health <= 0 && this.lives > 0) {
         this.health = 100;
      }

      this.direction = -1;
      this.autoFire = false;
      this.fireOnce = false;
      this.frame = 2;
      this.flameFrame = 0;
      this.x = 88;
      this.y = 220;
      this.blinkCounter = 0;
      this.blinking = true;
   }

   /**
    * Accepts both MIDP game actions (1 up, 2 left, 5 right, 6 down, 8 fire) and key codes 48 to 57
    * for keypad digits 0 to 9. Each move records the step for clampMove and moves the ship only if
    * it stays on screen, leaving a 24-pixel band at the top. Diagonals move only when both axes
    * have room.
    */
   public final void handleKey(int key) {
      switch(key) {
         case 1:
         case 50:
            this.moveY = -this.speed;
            this.direction = 2;
            if (this.y > this.size / 2 + 24) {
               this.y -= this.speed;
            }
            break;
         case 2:
         case 52:
            this.moveX = -this.speed;
            this.direction = 4;
            if (this.x > this.size / 2) {
               this.x -= this.speed;
            }
            break;
         case 5:
         case 54:
            this.moveX = this.speed;
            this.direction = 6;
            if (this.x + this.size / 2 < this.game.canvas.getWidth()) {
               this.x += this.speed;
            }
            break;
         case 6:
         case 56:
            this.moveY = this.speed;
            this.direction = 8;
            if (this.y + this.size / 2 < this.game.canvas.getHeight()) {
               this.y += this.speed;
            }
            break;
         case 8:
         case 53:
            this.fireOnce = true;
            break;
         case 49:
            this.direction = 1;
            this.moveX = -this.speed;
            this.moveY = -this.speed;
            if (this.x > this.size / 2 && this.y > this.size / 2 + 24) {
               this.x -= this.speed;
               this.y -= this.speed;
            }
            break;
         case 51:
            this.direction = 3;
            this.moveX = this.speed;
            this.moveY = -this.speed;
            if (this.x + this.size / 2 < this.game.canvas.getWidth() && this.y > this.size / 2 + 24) {
               this.x += this.speed;
               this.y -= this.speed;
            }
            break;
         case 55:
            this.direction = 7;
            this.moveX = -this.speed;
            this.moveY = this.speed;
            if (this.x > this.size / 2 && this.y + this.size / 2 < this.game.canvas.getHeight()) {
               this.x -= this.speed;
               this.y += this.speed;
            }
            break;
         case 57:
            this.direction = 9;
            this.moveX = this.speed;
            this.moveY = this.speed;
            if (this.x + this.size / 2 < this.game.canvas.getWidth() && this.y + this.size / 2 < this.game.canvas.getHeight()) {
               this.x += this.speed;
               this.y += this.speed;
            }
      }

   }

   /**
    * Any of these key events also levels the ship by clearing direction.
    */
   public final void handleFireKey(int key) {
      this.direction = -1;
      switch(key) {
         case 42:
            // '*' toggles continuous fire
            this.autoFire = !this.autoFire;
            break;
         case 48:
            // '0' drops a bomb
            this.bombPending = true;
      }
   }

   /**
    * Moving originX together with x keeps each shot on its path, because Missile.update recomputes
    * x from originX.
    */
   public final void scroll(int dx) {
      for(int i = 0; i < this.missiles.length; ++i) {
         if (this.missiles[i].active) {
            this.missiles[i].x += dx;
            this.missiles[i].originX += dx;
         }
      }

   }

   public final void update() {
      int count;
      // After reset at y 220 the ship climbs 2 per tick until y is at most 204 (with size 32),
      // which takes eight ticks.
      if (this.y > 220 - this.size / 2) {
         this.y -= 2;
      }

      // ease the banking frame towards the current direction
      switch(this.direction) {
         case -1:
         case 2:
         case 8:
            // Level directions step one cell back toward 2, e.g. 0 to 1 to 2. Left directions go
            // from 2 to 1 and then straight to 0 from any other cell, and right directions mirror
            // that with 3 and 4.
            if (this.frame != 1 && this.frame != 3) {
               if (this.frame != 0) {
                  if (this.frame == 4) {
                     this.frame = 3;
                  }
               } else {
                  this.frame = 1;
               }
            } else {
               this.frame = 2;
            }
            break;
         case 1:
         case 4:
         case 7:
            if (this.frame != 2) {
               this.frame = 0;
            } else {
               this.frame = 1;
            }
            break;
         case 3:
         case 6:
         case 9:
            if (this.frame != 2) {
               this.frame = 4;
            } else {
               this.frame = 3;
            }
      }

      // A pending bomb costs one from bombs, and bombType 4 and 5 release two bombs 8 pixels
      // apart. bombPending is cleared even when no bombs are left, so the press is not kept for
      // later.
      if (this.bombPending) {
         if (this.bombs > 0) {
            --this.bombs;
            this.ready = false;
            switch(21 + this.bombType) {
               case 21:
               case 22:
               case 24:
                  count = 0;
                  this.game.soundManager.startSound(8, this.game.soundOn);
                  break;
               case 23:
                  count = 0;
                  this.game.soundManager.startSound(9, this.game.soundOn);
                  break;
               case 25:
               case 26:
                  this.game.soundManager.startSound(9, this.game.soundOn);
                  count = 1;
                  break;
               default:
                  count = 0;
            }

            int spawned = 0;

            for(int i = 0; i < this.missiles.length && spawned < count + 1; ++i) {
               if (!this.missiles[i].active) {
                  // Bomb damage uses the same power cut as shots, e.g. bombType 0 at power 1 gives
                  // 10 * 70 / 100 = 7. Speed grows with type, from 6 for types 0 and 1 up to 8 for
                  // type 5.
                  this.missiles[i].spawn(21 + this.bombType, this.x - count * 4 + spawned * 8, this.y - 16, 90, bombDamage[this.bombType] * (100 - this.power * 30) / 100, 6 + this.bombType / 2);
                  ++spawned;
               }
            }
         }

         this.bombPending = false;
      }

      // fireCounter sets the rate and resets only when a volley goes out. A single press fires
      // when the counter passes 1, so from zero it takes two presses, while auto fire needs it
      // past 2 and so fires every third tick.
      if (this.autoFire || this.fireOnce) {
         ++this.fireCounter;
         int[] shotFrames = new int[]{0, 0, 1, 0, 2, 3, 2, 4, 5, 6};
         // Pairs per volley are 1 for weapons 0 to 2, 2 for 3 to 5, 3 for 6 to 8 and 4 for weapon
         // 9, and twice that many shots go out.
         count = 1;
         if (this.weapon == 9) {
            count = 4;
         } else if (this.weapon > 5) {
            count = 3;
         } else if (this.weapon > 2) {
            count = 2;
         }

         if (this.fireCounter > 1 && this.fireOnce || this.fireCounter > 2 && this.autoFire) {
            if (this.weapon > 6) {
               this.game.soundManager.startSound(11, this.game.soundOn);
            } else {
               this.game.soundManager.startSound(10, this.game.soundOn);
            }

            this.fireCounter = 0;

            int fired = 0;

            for(int i = 0; i < this.missiles.length && fired < 2 * count; ++i) {
               if (!this.missiles[i].active) {
                  // shots alternate between the left and right side of the ship
                  int side = fired % 2 == 0 ? 1 : -1;
                  // Offsets alternate +6, -6, +11, -11 from x. Damage such as shotDamage 4 at
                  // power 1 becomes 4 * 70 / 100 = 2 with integer division.
                  this.missiles[i].spawn(this.weapon, this.x + side * (6 + fired / 2 * 5), this.y - 8, 90, shotDamage[this.weapon][fired / 2] * (100 - this.power * 30) / 100, shotSpeeds[this.weapon]);
                  // Sprite cell for this weapon level, set after spawn to replace its default.
                  this.missiles[i].frame = shotFrames[this.weapon];
                  ++fired;
               }
            }
         }
      }

      // fireOnce lasts only one tick.
      this.fireOnce = false;
   }

   /**
    * When the ship pushes past the middle of the view, turns the last step into a scroll shift,
    * returned as {x, y}, and moves the ship by the same shift. Horizontal scroll is clamped
    * between 0 and 13 tiles minus the view width, and the shift is measured from map.savedScrollX.
    */
   public final int[] clampMove(TileMap map) {
      int[] shift = new int[]{0, 0};
      int scroll;
      if (this.moveX < 0) {
         if (this.x <= map.viewWidth / 2) {
            scroll = map.scrollX + this.moveX;
            if (scroll < 0) {
               scroll = 0;
            }

            shift[0] = -(scroll - map.savedScrollX);
            this.x += shift[0];
         }
      } else if (this.moveX > 0 && this.x >= map.viewWidth / 2) {
         scroll = map.scrollX + this.moveX;
         if (scroll > 13 * TileMap.tileWidth - map.viewWidth) {
            scroll = 13 * TileMap.tileWidth - map.viewWidth;
         }

         shift[0] = -(scroll - map.savedScrollX);
         this.x += shift[0];
      }

      // Vertical scrolling happens only in levels 1 and 5 while the stage is active. stage.originY
      // is kept between the level limit (-10 or -86) and 25.
      if (this.game.level == 5 || this.game.level == 1) {
         if (this.game.stage.active) {
            int limit;
            if (this.game.level == 5) {
               limit = -86;
            } else {
               limit = -10;
            }

            if (this.moveY < 0) {
               if (this.y <= map.viewHeight / 2 + 25) {
                  // E.g. with originY 22 and moveY -5 the stage would reach 27, so the shift is
                  // cut to 25 - 22 = 3.
                  if (this.game.stage.originY - this.moveY >= 25) {
                     shift[1] = 25 - this.game.stage.originY;
                  } else {
                     shift[1] = -this.moveY;
                  }

                  if (this.y > this.size / 2 + 24) {
                     this.y += shift[1];
                  }
               }
            } else if (this.moveY > 0 && this.y >= map.viewHeight / 2 + 25) {
               if (this.game.stage.originY - this.moveY <= limit) {
                  shift[1] = limit - this.game.stage.originY;
               } else {
                  shift[1] = -this.moveY;
               }

               if (this.y < this.game.canvas.getHeight() - this.size / 2) {
                  this.y += shift[1];
               }
            }
         }
      }

      // Clearing the steps means each key event feeds clampMove only once.
      this.moveX = 0;
      this.moveY = 0;
      return shift;
   }

   /**
    * While blinking, blinkCounter++ makes the ship show on every other call. The flame is a 12 by
    * 6 clip at the gun offset that alternates between two cells. Missiles are updated here, just
    * before they are drawn, so their movement runs once per paint.
    */
   public final void paint(Graphics graphics) {
      if (!this.blinking || this.blinking && this.blinkCounter++ % 2 == 0) {
         graphics.setClip(this.x - this.size / 2, this.y - this.size / 2, this.size, this.size);
         graphics.drawImage(this.shipImage, this.x - this.size / 2 - this.size * this.frame, this.y - this.size / 2 - this.size * this.row, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(this.x + this.gunX, this.y + this.gunY, 12, 6);
         graphics.drawImage(this.flameImage, this.x + this.gunX - this.flameFrame * 12, this.y + this.gunY - 26, Graphics.TOP | Graphics.LEFT);
         ++this.flameFrame;
         if (this.flameFrame > 1) {
            this.flameFrame = 0;
         }

         if (this.blinkCounter > 40) {
            this.blinking = false;
         }
      }

      for(int i = 0; i < this.missiles.length; ++i) {
         if (this.missiles[i].active) {
            this.missiles[i].update();
            this.missiles[i].paint(graphics);
         }
      }
   }

   /**
    * The order must match load exactly: twenty ints, four booleans, then each of the 100 missiles
    * in pool order. moveY is not part of the record.
    */
   public final void save(DataOutputStream stream) throws IOException {
      stream.writeInt(this.moveX);
      stream.writeInt(this.row);
      stream.writeInt(this.x);
      stream.writeInt(this.y);
      stream.writeInt(this.gunX);
      stream.writeInt(this.gunY);
      stream.writeInt(this.frame);
      stream.writeInt(this.flameFrame);
      stream.writeInt(this.maxWeaponLevel);
      stream.writeInt(this.direction);
      stream.writeInt(this.weapon);
      stream.writeInt(this.bombType);
      stream.writeInt(this.bombs);
      stream.writeInt(this.speed);
      stream.writeInt(this.health);
      stream.writeInt(this.power);
      stream.writeInt(this.armor);
      stream.writeInt(this.fireCounter);
      stream.writeInt(this.lives);
      stream.writeInt(this.blinkCounter);
      stream.writeBoolean(this.autoFire);
      stream.writeBoolean(this.bombPending);
      stream.writeBoolean(this.ready);
      stream.writeBoolean(this.blinking);

      for(int i = 0; i < this.missiles.length; ++i) {
         this.missiles[i].save(stream);
      }

   }

   public final void load(DataInputStream stream) throws IOException {
      this.moveX = stream.readInt();
      this.row = stream.readInt();
      this.x = stream.readInt();
      this.y = stream.readInt();
      this.gunX = stream.readInt();
      this.gunY = stream.readInt();
      this.frame = stream.readInt();
      this.flameFrame = stream.readInt();
      this.maxWeaponLevel = stream.readInt();
      this.direction = stream.readInt();
      this.weapon = stream.readInt();
      this.bombType = stream.readInt();
      this.bombs = stream.readInt();
      this.speed = stream.readInt();
      this.health = stream.readInt();
      this.power = stream.readInt();
      this.armor = stream.readInt();
      this.fireCounter = stream.readInt();
      this.lives = stream.readInt();
      this.blinkCounter = stream.readInt();
      this.autoFire = stream.readBoolean();
      this.bombPending = stream.readBoolean();
      this.ready = stream.readBoolean();
      this.blinking = stream.readBoolean();

      for(int i = 0; i < this.missiles.length; ++i) {
         this.missiles[i].load(stream);
      }

   }
}
