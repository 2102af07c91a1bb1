/*
 * Models one enemy or boss part. setup and loadStats fill its movement, aim and weapon values from
 * a type number and the difficulty. tryMove brings a queued enemy onto the screen and calls
 * resetTimers when it launches. update is then called each frame to move it, turn its aim toward
 * the player and spawn bullets into the shared game.missiles pool. checkBulletHits tests the
 * player's missiles and scores kills, and draw blits frames chosen by direction and facing. A type
 * 8 boss drives five part enemies through the array shared via game.enemyParts. save and load
 * stream all non-reference fields in a fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy
{
  /**<
   * per-level sorted lists of tile ids an enemy may move across
   */
  public static final byte[][] passableTiles = { { 0, 18, 19, 20, 21, 22, 24, 25, 27, 28, 29, 31, 36, 38, 39, 40, 63 }, { 4, 30, 31 }, { 3, 4, 5, 6, 7, 11, 12, 13, 14, 15, 16, 17, 18, 22, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 }, { 0, 1, 2 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 14, 15, 17, 18, 23, 24, 25, 26, 34, 35, 36, 37, 38, 39, 40, 44 }, { 5, 6, 11, 12, 18, 19, 20, 21, 27, 28, 29, 33, 34, 35, 38, 39, 40, 43, 44, 45 } };
  /**<
   * 0 - speed
   * 1 - bullet speed
   * 2 - bullet power
   * 3 - bullet power added per difficulty
   * 4 - hp
   * 5 - hp added per difficulty
   * 6 - points
   * 7 - points added per difficulty
   * 8 - width
   * 9 - height
   */
  public static final byte[][] typeStats = { { 3, 4, 4, 2, 6, 4, 20, 20, 16, 16 }, { 4, 3, 6, 2, 15, 5, 75, 75, 24, 24 }, { 0, 3, 4, 2, 4, 4, 20, 20, 16, 16 }, { 3, 5, 4, 2, 6, 4, 30, 20, 20, 24 }, { 3, 4, 4, 2, 6, 4, 30, 20, 6, 14 },
      { 3, 4, 4, 2, 20, 15, 120, 80, 10, 24 }, { 4, 5, 4, 2, 10, 5, 50, 75, 16, 16 }, { 3, 5, 4, 2, 4, 2, 40, 30, 16, 16 }, { 4, 0, 0, 0, 20, 10, 0, 0, 32, 80 } };
  /**<
   * enemy's parts
   */
  Enemy[] parts;
  /**<
   * x coord
   */
  int posX;
  /**<
   * y coord
   */
  int posY;
  /**<
   * movement angle
   */
  int moveAngle;
  /**
   * Turret angle in degrees, with 0 pointing right and 90 up because y positions subtract the
   * sine. The facing sprite index is derived from it as ((aimAngle + 90) % 360) / aimAngleStep.
   */
  int aimAngle;
  /**<
   * points for destroying the enemy
   */
  int points;
  /**
   * Degrees added to moveAngle per turn, and the divisor that maps moveAngle to direction; setup
   * sets it to 45, giving eight directions.
   */
  int moveAngleStep;
  /**
   * Degrees per aim step: 45 for most types and 30 for type 15, which gives that type twelve
   * facing frames.
   */
  int aimAngleStep;
  /**<
   * enemy's health
   */
  int hp;
  /**<
   * 0 - inactive
   * 1 - aiming
   * 2 - firing
   */
  byte state;
  /**<
   * enemy type
   */
  byte type;
  /**<
   * movement direction index (also animation frame for some types)
   */
  byte direction;
  /**<
   * turret direction index
   */
  byte facing;
  /**<
   * turn progress counter
   */
  byte counter;
  /**<
   * aim turn delay counter
   */
  byte aimTimer;
  /**<
   * number of steps a turn lasts
   */
  byte cooldown;
  /**<
   * delay between aim angle steps
   */
  byte turnDelay;
  /**<
   * enemy w/2
   */
  byte halfWidth;
  /**<
   * enemy h/2
   */
  byte halfHeight;
  /**<
   * enemy's speed
   */
  byte speed;
  /**<
   * bullet speed
   */
  byte bulletSpeed;
  /**<
   * bullet power
   */
  byte bulletPower;
  /**<
   * burst bullet speed
   */
  byte burstSpeed;
  /**<
   * burst bullet power
   */
  byte burstPower;

  /**<
   * switches to the alternate bullet pattern
   */
  boolean alternate;
  /**
   * Cleared when hp reaches zero or the enemy leaves the play area. checkBulletHits and draw do
   * nothing for a dead enemy, and update returns right after moveByType.
   */
  boolean alive;
  /**<
   * enemy shown
   */
  boolean launched;
  /**<
   * turning after hitting an obstacle
   */
  boolean turning;
  /**<
   * set once the stats are loaded
   */
  boolean ready;
  /**<
   * chance of firing, in percent
   */
  int fireChance = 100;
  /**<
   * how often to fire
   */
  int fireInterval;
  /**<
   * utility variable for burst fire
   */
  int burstInterval;
  /**<
   * timer
   */
  long lastFireTime;
  /**<
   * timer
   */
  long lastBurstTime;
  /**<
   * enemy images
   */
  Image[] images;
  /**<
   * reference to game engine
   */
  Game game;

  /**
   * 
   * @param game
   */
  public Enemy (Game game)
  {
    // Keeps the game reference used for difficulty, level, player, map and the missile pool;
    // images points at the game's shared sprite array.
    this.game = game;
    images = this.game.enemySprites;
    // parts refers to game.enemyParts itself, not a copy of it.
    parts = this.game.enemyParts;
  }

  /**
   * updates enemy's stats
   */
  final void loadStats (boolean leveled)
  {
    // typeStats has rows for types 0 to 8 only, so types 9 to 15 return here and keep the values
    // set elsewhere, such as in setup.
    if (type > typeStats.length - 1) return;
    speed = typeStats[type][0];
    bulletSpeed = typeStats[type][1];
    // Difficulty scales bullet power and hp. For example, type 0 at difficulty 2 gets hp 6 + 2 * 4
    // = 14.
    bulletPower = (byte)(typeStats[type][2] + (game.difficulty * typeStats[type][3]));
    // hp is an int, but the sum is cast to byte first, so it must stay within -128 to 127; for
    // example, type 5 at difficulty 3 gives 20 + 45 = 65.
    hp = (byte)(typeStats[type][4] + (game.difficulty * typeStats[type][5]));
    // The last two table columns are half-extents, not full sizes: type 8 gets 32 by 80, matching
    // the posX - 32 and posY - 80 offsets used when drawing it.
    halfWidth = typeStats[type][8];
    halfHeight = typeStats[type][9];
    // When leveled is true, only the combat values are refreshed and points and ready keep their
    // current values. Type 8 never takes points from the table because setup gives it 300 plus 150
    // per difficulty level.
    if (!(leveled) && type != 8)
    {
      /**<
       * then begin index + level * index
       * */
      points = typeStats[type][6] + (game.difficulty * typeStats[type][7]);
      // ready is handed to game.spawnBonus when this enemy is destroyed.
      ready = true;
    }
  }

  /**
   * spawn enemy
   * 
   * @param type
   * @param posX
   * @param posY
   */
  public final void spawn (byte type, int posX, int posY)
  {
    // Spawns facing straight down, because direction and facing 0 both map to 270 degrees in
    // setup.
    setup (type, posX, posY, (byte)(0), (byte)(0));
  }

  /**
   * 
   * @param type
   * @param posX
   * @param posY
   * @param direction
   * @param facing
   */
  public final void setup (byte type, int posX, int posY, byte direction, byte facing)
  {
    this.direction = direction;
    this.facing = facing;
    /**<
     * default movement
     * */
    aimAngleStep = moveAngleStep = 45;
    // Index 0 maps to 270 degrees (down) and each step adds aimAngleStep counterclockwise; for
    // example, facing 2 gives (270 + 90) % 360 = 0, pointing right. avoidObstacle and update
    // invert this with ((angle + 90) % 360) / step.
    aimAngle = ((3 * 90) + (this.facing * aimAngleStep)) % 360;
    moveAngle = ((3 * 90) + (this.direction * moveAngleStep)) % 360;
    /**<
     * default enemy's parameters
     * */
    this.type = type;
    this.posX = posX;
    this.posY = posY;
    alive = true;
    // Aiming is the default state. Types 0 and 1 are set to 0 below and stay dormant until
    // moveByType sees the player within range.
    state = 1;
    // Default number of update calls to wait between aim steps; several types override it below.
    turnDelay = 8;
    /**<
     * switch kind of enemy
     * */
    switch (this.type)
    {
      case (0):
      state = 0;
        // cooldown is how many updates avoidObstacle pauses against an obstacle before turning 45
        // degrees; only types 0, 1 and 7 set it here.
        cooldown = 8;
        turnDelay = 8;
        // Milliseconds between regular shots, compared against lastFireTime in update.
        fireInterval = 2500;
      break;
      case (1):
        state = 0;
        cooldown = 10;
        turnDelay = 8;
        fireInterval = 3000;
        // Type 1 also fires a burst. resetTimers back-dates its burst timer by a further 3000 ms
        // so the first burst comes sooner.
        burstInterval = 6000;
        burstSpeed = 4;
        // Burst power scales with difficulty; difficulty 2 gives 6 + 8 = 14.
        burstPower = (byte)(6 + (4 * game.difficulty));
      break;
      case (2):
        fireInterval = 2000;
      break;
      case (3):
        halfWidth = 20;
        halfHeight = 24;
        fireInterval = 2000;
      break;
      case (4):
        fireInterval = 2000;
      break;
      case (5):
        fireInterval = 4000;
        // Type 5's burst shoots straight down from below the body, in pairs, or in fours when
        // alternate is set.
        burstInterval = 4000;
        burstSpeed = 5;
        burstPower = (byte)(6 + (4 * game.difficulty));
      break;
      case (6):
        fireInterval = 3000;
        burstInterval = 4000;
        turnDelay = 6;
        burstSpeed = 5;
        burstPower = (byte)(4 + (4 * game.difficulty));
      break;
      case (7):
        cooldown = 4;
        turnDelay = 8;
        fireInterval = 2000;
      break;
      case (8):
        moveAngle = 90;
        speed = 4;
        // Boss points replace the table lookup; difficulty 2 gives 300 + 300 = 600.
        points = 300 + (150 * game.difficulty);
      break;
      case (9):
        turnDelay = 12;
        // Types 9 to 14 set only turn delay and size here. Their hp, bullet values and fire
        // interval come from elsewhere, as tryMove does for the boss parts of types 12 and 14.
        halfHeight = 11;
        halfWidth = 11;
      break;
      case (10):
        turnDelay = 10;
        halfHeight = 10;
        halfWidth = 10;
      break;
      case (11):
        turnDelay = 12;
        halfHeight = 10;
        halfWidth = 10;
      break;
      case (12):
        turnDelay = 10;
        halfHeight = 8;
        halfWidth = 8;
      break;
      case (13):
        turnDelay = 10;
        halfHeight = 16;
        halfWidth = 16;
      break;
      case (14):
        turnDelay = 10;
        halfHeight = 12;
        halfWidth = 12;
      break;
      case (15):
        // A 30 degree step yields twelve facings, which draw lays out as two rows of six frames.
        // aimAngle is recomputed because the earlier line used the 45 degree step.
        aimAngleStep = 30;
        aimAngle = ((3 * 90) + (this.facing * aimAngleStep)) % 360;
        halfWidth = 24;
        halfHeight = 23;
      break;
    }
  }

  /**
   * 
   */
  public final void resetTimers ()
  {
    // Back-dating both timers by a second shortens the first wait, so a type 0 enemy with a 2500
    // ms interval first fires about 1500 ms after launch. Type 1's burst timer starts 4000 ms old,
    // giving its first burst about 2000 ms into its 6000 ms interval.
    lastBurstTime = lastFireTime = System.currentTimeMillis () - 1000;
    if (type == 1) lastBurstTime -= 3000;
  }

  /**
   * 
   * @param pauseBegin
   */
  public final void shiftTimers (long pauseBegin)
  {
    // Adds the pause length to both timers so paused time does not count toward the fire
    // intervals; a 5000 ms pause moves both 5000 ms later. pauseBegin must be a
    // System.currentTimeMillis value taken when the pause began.
    lastFireTime += System.currentTimeMillis () - pauseBegin;
    lastBurstTime += System.currentTimeMillis () - pauseBegin;
  }

  /**
   * 
   * @param ti
   * @return true if the tile is listed for the current level
   */
  private final boolean isPassable (int ti)
  {
    // Linear search that relies on each passableTiles row being ascending, since it stops as soon
    // as a listed id exceeds ti. For the row {4, 30, 31}, ti 10 passes 4, then 10 < 30 returns
    // false. Negative ids such as -1 fail at the first entry.
    int i;
    byte[] st;
    // game.level selects the row, so it must lie between 0 and 5.
    st = passableTiles[game.level];
    i = 0;
    do
    {
      if (st[i] == ti) return true;
      if (ti < st[i]) return false;
      i++;
    } while (i < st.length);
    return false;
  }

  /**
   * 
   * @param dx
   * @param dy
   * @return bool value
   */
  public final boolean tryMove (int dx, int dy)
  {
    /**<
     * returns true if queue should continue
     */
    int ox, oy;
    // The result tells the caller whether to keep advancing the queue: true once launched or still
    // eligible, false while the shifted position is above the top edge. dx and dy are subtracted,
    // and the position changes only on the call that launches the enemy.
    if (launched) return true;
    switch (type)
    {
      case 2:
        // Type 2 stays hidden until its shifted position is within 140 px of the player (squared
        // distance at most 19600). For example, 84 and 112 px away gives 7056 + 12544 = 19600,
        // which launches.
        ox = posX - dx - game.player.x;
        oy = posY - dy - game.player.y;
        if (ox * ox + oy * oy <= 140 * 140)
        {
          launched = true;
          posY -= dy;
          posX -= dx;
          resetTimers ();
        }
        else if (posY - dy < 0) return false;
      return true;
      case 8:
        // The boss uses halfHeight 80. Outside level 1, it launches only when its top edge posY -
        // 80 - dy is at or below 220, the bottom of the 176 by 220 drawing area, so it rises from
        // below. On level 1, it also launches once its bottom edge reaches y 0, entering from
        // above.
        if (posY - halfHeight - dy < 220 && (game.level != 1 || posY + halfHeight - dy < 0))
        {
          // Not launched yet: it returns true while posY + halfWidth - dy is at least 0, resetting
          // the timers on each such call.
          if (posY + halfWidth - dy >= 0)
          {
            resetTimers ();
            return true;
          }
          return false;
        }
        launched = true;
        posY -= dy;
        posX -= dx;
        // Offsets place the five parts relative to the boss body. parts is the shared
        // game.enemyParts array, so these parts are set up on the objects every Enemy refers to.
        parts[0].setup ((byte)(12), posX - 18, posY - 4, (byte)(0), (byte)(0));
        parts[1].setup ((byte)(12), posX + 18, posY - 3, (byte)(0), (byte)(0));
        parts[2].setup ((byte)(14), posX - 12, posY - 42, (byte)(0), (byte)(0));
        parts[3].setup ((byte)(14), posX + 10, posY - 42, (byte)(0), (byte)(0));
        parts[4].setup ((byte)(14), posX - 1, posY - 63, (byte)(0), (byte)(0));
        // Types 12 and 14 have no typeStats row, so the parts' hp, bullet values and fire
        // intervals come from here. alternate makes type 12 fire bullet kind 15 instead of 16.
        for (int i = 0; i <= 4; i++)
        {
          parts[i].alive = true;
          parts[i].launched = true;
          switch (parts[i].type)
          {
            case 12:
              parts[i].hp = (byte)(4 + (4 * game.difficulty));
              parts[i].bulletPower = (byte)(4 + (4 * game.difficulty));
              parts[i].fireInterval = 4000;
              parts[i].bulletSpeed = 5;
              parts[i].alternate = true;
            break;
            case 14:
              parts[i].hp = (byte)(4 + (4 * game.difficulty));
              parts[i].bulletPower = (byte)(6 + (4 * game.difficulty));
              parts[i].fireInterval = 2500;
              parts[i].bulletSpeed = 4;
            break;
          }
        }
      return true;
      case 7:
        // Directions 0, 7 and 1 map to 270, 225 and 315 degrees, moving down, so they launch at
        // the top edge. Directions 3, 4 and 5 move up and launch once the top edge is at or below
        // 220. Directions 2 and 6 move sideways and launch when the top edge reaches y 120.
        if (direction == 0 || direction == 7 || direction == 1)
        {
          if (posY - dy >= 0) launched = true;
        }
        else if (direction == 3 || direction == 4 || direction == 5)
        {
          if (posY - halfHeight - dy >= 220) launched = true;
        }
        else if (posY - halfHeight - dy >= 120) launched = true;
        if (launched)
        {
          posY -= dy;
          // Sideways movers are placed just outside the side they enter from, ignoring dx;
          // halfWidth 16 gives x -14 for direction 2 and 190 for direction 6.
          if (direction == 2) posX = -halfWidth + 2;
          else if (direction == 6) posX = 176 + halfWidth - 2;
          else posX -= dx;
          resetTimers ();
          return true;
        }
        if (posY - dy < 0) return false;
      return true;
    }
    // All other types launch as soon as the shifted y reaches 0.
    if (posY - dy < 0) return false;
    launched = true;
    posY -= dy;
    posX -= dx;
    resetTimers ();
    return true;
  }

  public final void shift (int dx, int dy)
  {
    // Adds the offsets directly, whereas tryMove subtracts them and applies them only when
    // launching.
    posX += dx;
    posY += dy;
  }

  /**
   * checks the player's missiles against this enemy
   */
  public final void checkBulletHits ()
  {
    int ox, oy;
    int mw2 = 0;
    int mh2 = 0;
    int tx, ty;
    if (!(alive)) return;
    Missile[] bullets = game.player.missiles;
    for (int i = 0; i < bullets.length; i++)
    {
      // Kinds 20 and up are area blasts that count only once done is set; ordinary missiles count
      // while active.
      if (!(bullets[i].active) || (bullets[i].type >= 20 && !(bullets[i].done))) continue;
      tx = ox = bullets[i].x;
      ty = oy = bullets[i].y;
      if (bullets[i].type < 20)
      {
        mw2 = bullets[i].width / 2;
        mh2 = bullets[i].height / 2;
      }
      else
      {
        // Blast half-size grows by 10 every two kinds: kind 21 gives 20, 23 gives 30 and 25 gives
        // 40, and Java's truncating division makes kind 20 also 20. The effect is then shown at
        // the enemy rather than at the blast.
        mw2 = mh2 = 20 + (((bullets[i].type - 21) / 2) * 10);
        tx = posX;
        ty = posY;
      }
      // The enemy's half-extents are halved again, so its part of the hit box is half the drawn
      // size. Type 0, with halfWidth 16, is hit when x differs by at most 8 + mw2.
      if (Math.abs (posX - ox) <= halfWidth / 2 + mw2 && Math.abs (posY - oy) <= (halfHeight / 2) + mh2)
      {
        hp = hp - bullets[i].power;
        // Blasts stay active after a hit, while ordinary missiles are used up.
        if (bullets[i].type < 20) bullets[i].active = false;
        if (hp <= 0)
        {
          /**< 
           * let's add to player's credits points
           */
          game.score += points;
          /**< 
           * bonus lives check
           */
          if (game.score >= 50000 * (game.bonus + 1))
          {
            // Grants an extra life every 50000 points: with bonus 0 the threshold is 50000, then
            // 100000. One kill grants at most one life, even if it crosses two thresholds.
            game.bonus++;
            game.player.lives++;
          }
          game.soundManager.startSound (12, game.soundOn);
          /**< 
           * explosion
           */
          bullets[i].startEffect (2, tx, ty);
          // The bonus drop appears at the missile's position and receives the ready flag.
          game.spawnBonus (ox, oy, ready);
          alive = false;
          // Stops testing further missiles once this enemy is dead.
          break;
        }
        // A non-lethal hit shows effect 0 instead of the explosion effect 2.
        bullets[i].startEffect (0, tx, ty);
      }
    }
  }

  /**
   * 
   */
  public final void update ()
  {
    int[] burstOffsets;
    int dx, dy, dir;
    int j, k, m, factor;
    // moveByType runs first, so the enemy moves, and a boss runs its parts, even in state 0; it
    // may clear alive before aiming and firing.
    moveByType ();
    if (!alive) return;
    dx = game.player.x - posX;
    dy = game.player.y - posY;
    // dir is -1, 0 or +1: the aim step that brings the turret closest to the player.
    dir = aimDirection (dx, dy);
    // State 0 does nothing here, state 1 turns the turret for the listed types, and state 2 fires.
    // Types 3, 4, 5 and 8 are not listed, so they never turn, and moveByType puts types 3 to 5
    // straight into state 2.
    switch (state)
    {
      case 1:
        switch (type)
        {
          case 10:
          case 15:
          case 14:
          case 13:
          case 12:
          case 11:
          case 9:
          case 7:
          case 6:
          case 2:
          case 1:
          case 0:
            if ((dx == 0 && dy == 0) || dir == 0)
            {
              /**< 
               * no need to rotate
               */
              aimTimer = 0;
              state = 2;
              break;
            }
            // Waits turnDelay + 1 calls per step; with turnDelay 8, the turret moves one step
            // every ninth update.
            if (aimTimer < turnDelay)
            {
              aimTimer++;
              break;
            }
            aimTimer = 0;
            aimAngle += aimAngleStep * dir;
            // Only negative angles are wrapped. An angle of 360 or more still maps to the right
            // frame because the facing formula takes it modulo 360; 360 gives (450 % 360) / 45 =
            // 2.
            if (aimAngle < 0) aimAngle = 360 + aimAngle;
            /**< 
             * translate enemy's aim angle to one of snapshot image
             */
            facing = (byte)((((aimAngle + 90) % 360) / aimAngleStep));
          break;
        }
      break;
      case 2:
        /**< 
         * fire missiles
         */
        if (dir != 0) /**< 
         * turn back..
         */
        state = 1;
        // No break follows the state change, so an enemy that must turn can still fire on this
        // update before aiming resumes.
        if (System.currentTimeMillis () - lastFireTime >= fireInterval)
        {
          // The timer restarts before the chance roll, so a failed roll waits a full interval. The
          // roll ranges from 0 to 99, so the default fireChance of 100 always passes. A failed
          // roll breaks out of the state switch and skips the burst as well.
          lastFireTime = System.currentTimeMillis ();
          if (Math.abs (game.random.nextInt () % 100) > fireChance) break;
          // Finds the first inactive slot of the shared missile pool, and multi-shot patterns walk
          // forward from it; if every slot is active, nothing is fired.
          j = game.missiles.length;
          for (k = 0; k < j; k++)
            if (!(game.missiles[k].active))
            {
              switch (type)
              {
                case 0:
                  /**<
                   * single shot
                   */
                  game.missiles[k].spawn (11, posX - 1 + (Game.scaleByCosine (aimAngle, 15)), posY - 5 - (Game.scaleBySine (aimAngle, 15)), aimAngle, bulletPower,
                      bulletSpeed);
                  game.missiles[k].frame = 0;
                break;
                case 1:
                  game.missiles[k].spawn (11, posX + (Game.scaleByCosine (aimAngle, 20)), posY - 1 - (Game.scaleBySine (aimAngle, 20)), aimAngle, bulletPower, bulletSpeed);
                  game.missiles[k].frame = 3;
                break;
                case 2:
                  /**<
                   * three-way fire
                   */
                  for (m = 0; m < 3; m++)
                  {
                    // Each loop below uses the same scheme: an active slot undoes the m step so
                    // the same shot retries in the next slot, k advances on every pass, and
                    // reaching the last slot ends the volley early. Here m 0, 1 and 2 give
                    // aimAngle + 20, aimAngle and aimAngle - 20.
                    if (!(game.missiles[k].active))
                    {
                      game.missiles[k].spawn (11, posX + (Game.scaleByCosine (aimAngle - ((m - 1) * 20), halfWidth)),
                          posY - (Game.scaleBySine (aimAngle - ((m - 1) * 20), halfWidth)), aimAngle - ((m - 1) * 20), bulletPower, bulletSpeed);
                      game.missiles[k].frame = 1;
                    }
                    else m--;
                    if (k == j - 1) break;
                    else k++;
                  }
                break;
                case 3:
                  /**<
                   * only enemy over player is allowed to fire
                   */
                  if (posY > game.player.y) return;
                  // (sin, cos) scaled by 8 is perpendicular to the aim vector (cos, -sin), so m =
                  // -1 and 1 place two side-by-side shots 8 px either side of the muzzle line.
                  dx = Game.scaleBySine (aimAngle, 8);
                  dy = Game.scaleByCosine (aimAngle, 8);
                  for (m = -1; m < 2; m += 2)
                  {
                    if (!(game.missiles[k].active))
                    {
                      game.missiles[k].spawn (18, posX + (Game.scaleByCosine (aimAngle, (halfWidth / 2))) + (m * dx),
                          posY - (Game.scaleBySine (aimAngle, (halfWidth / 2))) + (m * dy), aimAngle, bulletPower, bulletSpeed);
                      game.missiles[k].frame = 3;
                    }
                    else m = m - 2;
                    if (k == j - 1) break;
                    else k++;
                  }
                break;
                case 4:
                  if (posY > game.player.y) return;
                  for (m = 0; m < 2; m++)
                  {
                    if (!(game.missiles[k].active))
                    {
                      // Two straight-down (270 degree) shots, 8 px apart, from x - 4 and x + 4 at
                      // the bottom edge.
                      game.missiles[k].spawn (11, posX - 4 + ((8) * m), posY + halfHeight, 270, bulletPower, bulletSpeed);
                      game.missiles[k].frame = 2;
                    }
                    else m--;
                    if (k == j - 1) break;
                    else k++;
                  }
                break;
                case 5:
                  if (posY > game.player.y) return;
                  // currentTimeMillis is far beyond 2000 + burstInterval, so this makes the burst
                  // check below pass on this same update, pairing each volley with a burst.
                  lastBurstTime = 2000;
                  for (m = 0; m < 5; m++)
                  {
                    if (!(game.missiles[k].active))
                    {
                      // Five shots fanned downward at 210, 240, 270, 300 and 330 degrees.
                      game.missiles[k].spawn (18, posX, posY + halfHeight, 210 + (m * 30), bulletPower, bulletSpeed);
                      game.missiles[k].frame = 2;
                    }
                    else m--;
                    if (k == j - 1) break;
                    else k++;
                  }
                break;
                case 6:
                  /**<
                   * fan of five bullets
                   * */
                  for (m = 0; m < 5; m++)
                  {
                    if (!(game.missiles[k].active))
                    {
                      // All five leave from the same muzzle point, spread 30 degrees apart from
                      // aimAngle - 60 to aimAngle + 60.
                      game.missiles[k].spawn (11, posX + (Game.scaleByCosine (aimAngle, halfWidth)), posY - (Game.scaleBySine (aimAngle, halfWidth)),
                          aimAngle + ((m - 2) * 30), bulletPower, bulletSpeed);
                      game.missiles[k].frame = 2;
                    }
                    else m--;
                    if (k == j - 1) break;
                    else k++;
                  }
                break;
                case 7:
                  dx = Game.scaleBySine (aimAngle, 4);
                  dy = Game.scaleByCosine (aimAngle, 4);
                  for (m = -1; m < 2; m += 2)
                  {
                    if (!(game.missiles[k].active))
                    {
                      game.missiles[k].spawn (11, posX + (Game.scaleByCosine (aimAngle, 10)) + (m * dx), posY - 1 - (Game.scaleBySine (aimAngle, 10)) + (m * dy),
                          aimAngle, bulletPower, bulletSpeed);
                      game.missiles[k].frame = 1;
                    }
                    else m = m - 2;
                    if (k == j - 1) break;
                    else k++;
                  }
                break;
                case 9:
                  dx = Game.scaleBySine (aimAngle, 4);
                  dy = Game.scaleByCosine (aimAngle, 4);
                  // m = -2, 0 and 2 with a 4 px perpendicular step give three parallel shots 8 px
                  // apart.
                  for (m = -2; m < 4; m += 2)
                  {
                    if (!(game.missiles[k].active))
                    {
                      game.missiles[k].spawn (11, posX + (Game.scaleByCosine (aimAngle, halfWidth)) + (m * dx), posY - (Game.scaleBySine (aimAngle, halfWidth)) + (m * dy),
                          aimAngle, bulletPower, bulletSpeed);
                      game.missiles[k].frame = 3;
                    }
                    else m = m - 2;
                    if (k == j - 1) break;
                    else k++;
                  }
                break;
                case 10:
                  /**<
                   * four directions
                   */
                  for (m = 0; m < 4; m++)
                  {
                    if (!(game.missiles[k].active))
                    {
                      // Four shots 90 degrees apart, each starting halfWidth out along its own
                      // direction.
                      game.missiles[k].spawn (11, posX + (Game.scaleByCosine (aimAngle - (m * 90), halfWidth)), posY - (Game.scaleBySine (aimAngle - (m * 90), halfWidth)),
                          aimAngle - (m * 90), bulletPower, bulletSpeed);
                      game.missiles[k].frame = 0;
                    }
                    else m--;
                    if (k == j - 1) break;
                    else k++;
                  }
                break;
                case 11:
                  /**<
                   * eight directions
                   */
                  for (m = 0; m < 8; m++)
                  {
                    if (!(game.missiles[k].active))
                    {
                      // Eight shots 45 degrees apart, all from the same muzzle point on the aim
                      // line.
                      game.missiles[k].spawn (11, posX + (Game.scaleByCosine (aimAngle, halfWidth)), posY - (Game.scaleBySine (aimAngle, halfWidth)), aimAngle + (45 * m),
                          bulletPower, bulletSpeed);
                      game.missiles[k].frame = 1;
                    }
                    else m--;
                    if (k == j - 1) break;
                    else k++;
                  }
                break;
                case 12:
                  // A single shot whose kind depends on alternate, which tryMove sets for the
                  // boss's type 12 parts.
                  if (!(alternate)) game.missiles[k].spawn (16, posX + (Game.scaleByCosine (aimAngle, halfWidth)), posY - (Game.scaleBySine (aimAngle, halfWidth)), aimAngle,
                      bulletPower, bulletSpeed);
                  else game.missiles[k].spawn (15, posX + (Game.scaleByCosine (aimAngle, halfWidth)), posY - (Game.scaleBySine (aimAngle, halfWidth)), aimAngle, bulletPower,
                      bulletSpeed);
                break;
                case 13:
                  game.missiles[k].spawn (17, posX + (Game.scaleByCosine (aimAngle, halfWidth)), posY - (Game.scaleBySine (aimAngle, halfWidth)), aimAngle, bulletPower,
                      bulletSpeed);
                break;
                case 14:
                  dx = Game.scaleBySine (aimAngle, 4);
                  dy = Game.scaleByCosine (aimAngle, 4);
                  for (m = -1; m < 2; m += 2)
                  {
                    if (!(game.missiles[k].active))
                    {
                      game.missiles[k].spawn (11, posX + (Game.scaleByCosine (aimAngle, halfWidth)) + (m * dx), posY - (Game.scaleBySine (aimAngle, halfWidth)) + (m * dy),
                          aimAngle, bulletPower, bulletSpeed);
                      game.missiles[k].frame = 0;
                    }
                    else m = m - 2;
                    if (k == j - 1) break;
                    else k++;
                  }
                break;
                case 15:
                  game.missiles[k].spawn (10, posX + (Game.scaleByCosine (aimAngle, halfWidth)), posY - (Game.scaleBySine (aimAngle, halfWidth)), aimAngle, bulletPower,
                      bulletSpeed);
                break;
              }
              break;
            }
        }

        /**<
         * enemy's burst fire
         * */
        if (System.currentTimeMillis () - lastBurstTime >= burstInterval && lastBurstTime != 0)
        {
          // A lastBurstTime of 0, its value until resetTimers first runs, disables bursts. In
          // setup, only types 1, 5 and 6 are given a burstInterval.
          lastBurstTime = System.currentTimeMillis ();
          if (Math.abs (game.random.nextInt () % 100) > fireChance) break;
          j = game.missiles.length;
          for (k = 0; k < j; k++)
            if (!(game.missiles[k].active))
            {
              switch (type)
              {
                case 1:
                  dx = Game.scaleBySine (aimAngle, 8);
                  dy = Game.scaleByCosine (aimAngle, 8);
                  /**<
                   * delay next burst fire
                   */
                  lastBurstTime = System.currentTimeMillis ();
                  for (m = -1; m < 2; m += 2)
                  {
                    if (!(game.missiles[k].active))
                    {
                      // Two kind 15 shots 8 px either side of the aim line, using burstPower and
                      // burstSpeed instead of the regular values.
                      game.missiles[k].spawn (15, posX + (Game.scaleByCosine (aimAngle, (halfWidth / 2))) + (m * dx), posY - 1 - (Game.scaleBySine (aimAngle, (halfWidth / 2)))
                          + (m * dy), aimAngle, burstPower, burstSpeed);
                    }
                    else m = m - 2;
                    if (k == j - 1) break;
                    else k++;
                  }
                break;
                case 5:
                  if (posY > game.player.y) break;
                  // alternate selects four shots at x offsets -8, -4, 4 and 8 instead of two at -6
                  // and 6, all straight down.
                  if (alternate)
                  {
                    factor = 4;
                    burstOffsets = new int[] { -8, -4, 4, 8 };
                  }
                  else
                  {
                    factor = 2;
                    burstOffsets = new int[] { -6, 6 };
                  }
                  for (m = 0; m < factor; m++)
                  {
                    if (!(game.missiles[k].active))
                    {
                      game.missiles[k].spawn (19, posX + (burstOffsets[m]), posY + halfHeight, 270, burstPower, burstSpeed);
                    }
                    else m--;
                    if (k == j - 1) break;
                    else k++;
                  }
                break;
                case 6:
                  dx = Game.scaleBySine (aimAngle, 8);
                  dy = Game.scaleByCosine (aimAngle, 8);
                  for (m = -1; m < 2; m += 2)
                  {
                    if (!(game.missiles[k].active))
                    {
                      game.missiles[k].spawn (11, posX + (Game.scaleByCosine (aimAngle, halfWidth)) + (m * dx), posY - (Game.scaleBySine (aimAngle, halfWidth))
                          + ((m * dy)), aimAngle, burstPower, burstSpeed);
                      game.missiles[k].frame = 2;
                    }
                    else m = m - 2;
                    if (k == j - 1) break;
                    else k++;
                  }
                break;
              }
              break;
            }
        }
      break;
    }
  }

  /**
   * 
   * @param g
   */
  public final void draw (Graphics g)
  {
    int i;
    // Each sprite sheet holds frames side by side. The clip is set to one frame's box and the
    // image is drawn shifted left by frame index times frame width, so only the chosen frame
    // shows.
    if (!(alive) || !(launched)) return;
    /**<
     * bounding box in which you can see the enemy
     * */
    g.setClip (posX - halfWidth, posY - halfHeight, 2 * halfWidth, 2 * halfHeight);
    switch (type)
    {
      case 0:
        /**<
         * main enemy's particle
         * */
        g.drawImage (images[type], posX - halfWidth - (2 * halfWidth * direction), posY - halfHeight, Graphics.TOP | Graphics.LEFT);
        /**<
         * turret
         * */
        g.setClip (posX - 11, posY - 15, 21, 21);
        // Turret frames are 21 px wide, in a row starting 32 px down the same image, selected by
        // facing.
        g.drawImage (images[type], posX - 11 - (21 * facing), posY - 15 - 32, Graphics.TOP | Graphics.LEFT);
      return;
      case 1:
        /**<
         * main enemy's particle
         * */
        g.drawImage (images[type], posX - halfWidth - (2 * halfWidth * direction), posY - halfHeight, Graphics.TOP | Graphics.LEFT);
        /**<
         * turret
         * */
        g.setClip (posX - 20, posY - 21, 40, 40);
        // Type 1's turret frames are 40 px wide, in a row 48 px down the sheet.
        g.drawImage (images[type], posX - 20 - (40 * facing), posY - 21 - 48, Graphics.TOP | Graphics.LEFT);
      return;
      case 2:
        g.drawImage (images[type], posX - halfWidth - (2 * halfWidth * facing), posY - halfHeight, Graphics.TOP | Graphics.LEFT);
      return;
      case 3:
        g.drawImage (images[type], posX - halfWidth - (2 * halfWidth * facing), posY - halfHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip (posX - 6, posY - 21, 12, 6);
        // Types 3 to 6 also draw a two-frame overlay from images[8] and flip direction between 0
        // and 1 on every draw, so each draw advances that animation.
        g.drawImage (images[8], posX - 6 - (direction * 12) - 24, posY - 21 - 26, Graphics.TOP | Graphics.LEFT);
        direction++;
        if (direction > 1) direction = 0;
      break;
      case 4:
        // Type 4 uses a fixed frame 60 px into images[3]; type 5 uses the one 40 px in.
        g.drawImage (images[3], posX - halfWidth - 60, posY - halfHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip (posX - 13, posY - 13, 26, 26);
        g.drawImage (images[8], posX - 13 - (26 * direction), posY - 13, Graphics.TOP | Graphics.LEFT);
        direction++;
        if (direction > 1) direction = 0;
      break;
      case 5:
        g.drawImage (images[3], posX - halfWidth - 40, posY - halfHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip (posX - 12, posY - 11, 26, 26);
        g.drawImage (images[8], posX - 12 - (26 * direction), posY - 11, Graphics.TOP | Graphics.LEFT);
        direction++;
        if (direction > 1) direction = 0;
      break;
      case 6:
        g.drawImage (images[4], posX - halfWidth - (2 * halfWidth * facing), posY - halfHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip (posX - 12, posY - 13, 26, 26);
        g.drawImage (images[8], posX - 12 - (26 * direction), posY - 13, Graphics.TOP | Graphics.LEFT);
        direction++;
        if (direction > 1) direction = 0;
      break;
      case 7:
        /**<
         * main enemy's particle
         * */
        g.drawImage (images[5], posX - halfWidth - (2 * halfWidth * direction), posY - halfHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip (posX - 7, posY - 8, 14, 13);
        g.drawImage (images[5], posX - 7 - (14 * facing), posY - 8 - 32, Graphics.TOP | Graphics.LEFT);
      return;
      case 8:
        // The boss is drawn over the whole 176 by 220 area. Each part then draws itself, returning
        // early if dead.
        g.setClip (0, 0, 176, 220);
        g.drawImage (images[6], posX - 32, posY - 80, Graphics.TOP | Graphics.LEFT);
        /**<
         * draw parts
         * */
        for (i = 0; i < parts.length; i++)
          parts[i].draw (g);
      return;
      case 9:
        g.drawImage (images[7], posX - halfWidth - (2 * halfWidth * facing), posY - halfHeight, Graphics.TOP | Graphics.LEFT);
      return;
      case 10:
        g.drawImage (images[7], posX - halfWidth - (2 * halfWidth * facing) - 192, posY - halfHeight - 42, Graphics.TOP | Graphics.LEFT);
      return;
      case 11:
        g.drawImage (images[7], posX - halfWidth - (2 * halfWidth * facing), posY - halfHeight - 22, Graphics.TOP | Graphics.LEFT);
      return;
      case 12:
        g.drawImage (images[7], posX - halfWidth - (2 * halfWidth * facing) - 160, posY - halfHeight - 22, Graphics.TOP | Graphics.LEFT);
      return;
      case 13:
        g.drawImage (images[7], posX - halfWidth - (2 * halfWidth * facing), posY - halfHeight - 66, Graphics.TOP | Graphics.LEFT);
      return;
      case 14:
        g.drawImage (images[7], posX - halfWidth - (2 * halfWidth * facing), posY - halfHeight - 42, Graphics.TOP | Graphics.LEFT);
      return;
      case 15:
        // Twelve facings in two rows of six: facing 8 is column 2 of the second row, 2 * 23 = 46
        // px below the first row, which starts 100 px down the sheet.
        g.drawImage (images[7], posX - halfWidth - (2 * halfWidth * (facing % 6)), posY - halfHeight - 100 - (facing / 6) * (2 * halfHeight), Graphics.TOP | Graphics.LEFT);
      return;
    }
  }

  /**
   * 
   */
  private final void moveByType ()
  {
    int px, py; // player's offset from the enemy (x, y)

    int i, k, l, n, dx;
    switch (type)
    {
      case 2:
        // Type 2 dies once its top edge passes y 220.
        if (posY - halfHeight > 220)
        {
          alive = false;
          return;
        }
      break;
      case 8:
        // k stays 1 only if every part is dead. While any part lives, the parts are updated and
        // hit-tested here and the body takes no hits.
        k = 1;
        for (i = 0; i < parts.length; i++)
          if (parts[i].alive)
          {
            k = 0;
            /**<
             * update child's state
             * */
            parts[i].update ();
            /**<
             * do the same for bullet hits
             * */
            parts[i].checkBulletHits ();
          }
        if (k == 1)
        {
          /**<
           * the parent can be hit only when all children are dead
           * */
          this.checkBulletHits ();
        }
        /**<
         * move up, or down while turning or on level 1
         * */
        n = -4;
        // The boss rises 4 px per update, but moves down 1 px on level 1 or when turning is set;
        // turning is cleared at once, so it lasts one update. Parts shift by the same amount to
        // keep their offsets.
        if (turning || game.level == 1) n = 1;
        turning = false;
        posY += n;
        for (i = 0; i < parts.length; i++)
          parts[i].posY += n;
        // Removed once fully off the top on level 3 or fully off the bottom on level 1, using the
        // 80 px half-height.
        if ((game.level == 3 && posY + 80 < 0) || (game.level == 1 && posY - 80 > 220))
        {
          alive = false;
        }
      break;
      case 1:
      case 0:
        px = game.player.x - posX;
        py = game.player.y - posY;
        // The activation radius is 150 px, or 170 for type 1. A type 0 enemy with the player 90 px
        // across and 120 px down gets 8100 + 14400 = 22500, exactly 150 squared, and wakes.
        l = 150;
        if (type == 1) l += 20;
        if (state == 0 && (px * px + py * py <= ((l) * (l))))
        {
          resetTimers ();
          state = 1;
        }
        // Only dormant tanks drive along their path; once activated, they stay put and only aim
        // and fire.
        if (state == 0) avoidObstacle ();
        /**<
         * enemy went out of the boundaries
         * */
        if (posY - halfHeight > 220 || posX + halfWidth + game.map.scrollX < 0 || posX - halfWidth + game.map.scrollX > 176 + 32)
        {
          // The horizontal test adds map.scrollX to turn map x into screen x, and it allows 32 px
          // past the right edge at 176.
          alive = false;
          return;
        }
      break;
      case 3:
      case 4:
        // Types 3 and 4 are forced into the firing state on every update.
        state = 2;
        if (posY < game.player.y)
        {
          dx = 0;
          // While above the player, they drift 2 px per update toward its x unless another enemy's
          // box blocks the shifted position; they always descend by speed.
          if (posX < game.player.x) dx = 2;
          if (posX > game.player.x) dx = -2;
          if (!(isBlockedByOther (dx))) posX += dx;
        }
        posY += speed;
        /**<
         * enemy went out of the boundaries
         * */
        if (posY - halfHeight > 220)
        {
          alive = false;
          return;
        }
      break;
      case 5:
        state = 2;
        posY += speed;
        /**<
         * enemy went out of the boundaries
         * */
        if (posY - halfHeight > 220)
        {
          alive = false;
          return;
        }
      break;
      case 6:
        // Type 6 travels along its aim angle, so it moves the way its turret points.
        posX += Game.scaleByCosine (aimAngle, speed);
        posY -= Game.scaleBySine (aimAngle, speed);
        /**< 
         * boundaries checking
         * */
        if (posY - halfHeight > 220)
        {
          alive = false;
          return;
        }
      break;
      case 7:
        // Despawning depends on the travel group. Sideways movers go when outside the scrolled
        // horizontal bounds, and upward movers once their bottom edge is above y 0. Downward
        // movers go once their top edge passes 220, unless alternate is set.
        avoidObstacle ();
        if (!(direction == 0 || direction == 7 || direction == 1))
        {
          if (!(direction == 3 || direction == 4 || direction == 5))
          {
            /**< 
             * boundaries checking
             * */
            if (posX + halfWidth + game.map.scrollX >= 0 && posX - halfWidth + game.map.scrollX <= 176 + 32) break;
            else
            {
              alive = false;
              return;
            }
          }
          if (posY + halfHeight < 0)
          {
            alive = false;
            return;
          }
          break;
        }
        if (!(posY - halfHeight > 220) || alternate) break;
        alive = false;
        return;
    }
  }

  /**
   * 
   * @param dx
   * @return true if obstacle, false if free way
   */
  private final boolean isBlockedByOther (int dx)
  {
    /**<
     * check if enemy obstructed by other enemy
     * */
    int i;
    int px, py, ox, oy;

    // Scans backgroundEnemies from the end. The first live, unlaunched enemy met, other than types
    // 5 and 6, ends the scan with false, so entries before it are not checked. Boxes overlap when
    // centres are within the sum of the half-extents on both axes.
    for (i = game.backgroundEnemies.size (); --i >= 0;)
    {
      Enemy e = (Enemy)(game.backgroundEnemies.elementAt (i));
      /**< 
       * skip dead enemies and types 5 and 6
       */
      if (!(e.alive) || e.type == 6 || e.type == 5) continue;
      /**< 
       * an enemy not yet shown ends the check as free way
       */
      if (!(e.launched)) return false;
      /**< 
       * no need to check if enemy is the same that we are looking for
       */
      if (e == this) continue;
      px = posX + dx;
      py = posY;
      ox = e.posX;
      oy = e.posY;
      if (Math.abs (px - ox) <= e.halfWidth + halfWidth && Math.abs (py - oy) <= e.halfHeight + halfHeight)
      {
        /**<
         * enemy obstructed by other enemy
         */
        return true;
      }
    }
    return false;
  }

  /**
   * moves the enemy along its movement angle, turning when the way is blocked
   */
  private final void avoidObstacle ()
  {
    int px, py;
    int i, j, m;
    int k1, k2, l1, l2;
    // While turning, the enemy stands still for cooldown updates and then rotates its movement
    // angle 45 degrees counterclockwise. Otherwise it steps speed px along moveAngle, unless a
    // tile under the new box is impassable.
    if (turning)
    {
      // counter was reset to 0 when turning began, so with cooldown 8 the turn happens on the
      // eighth call.
      if (++counter == cooldown)
      {
        turning = false;
        /**< 
         * define the new movement axis
         */
        moveAngle = (moveAngle + 45) % 360;
        // For example, 270 + 45 = 315 gives direction (405 % 360) / 45 = 1.
        direction = (byte)((((moveAngle + 90) % 360) / moveAngleStep));
        // Type 7 keeps its aim when it turns; the other types rotate the turret with the body.
        if (type != 7)
        {
          /**< 
           * turret turns along with the chassis
           */
          aimAngle = (aimAngle + 45) % 360;
          facing = (byte)((((aimAngle + 90) % 360) / aimAngleStep));
        }
      }
    }
    else
    {
      /**<
       * next position
       * */
      px = posX + Game.scaleByCosine (moveAngle, speed);
      py = posY - Game.scaleBySine (moveAngle, speed);
      /**< 
       * do collision check at corner coordinates
       */
      k1 = game.map.columnAt (px - (halfWidth / 2));
      k2 = game.map.columnAt (px + (halfWidth / 2));
      l1 = game.map.rowAt (py - (25) - (halfHeight / 2));
      l2 = game.map.rowAt (py - (25) + (halfHeight / 2));
      // m drops to 0 at the first blocked cell and stays 0; the break ends only the inner loop.
      m = 1;
      for (i = k1; i <= k2; i++)
        for (j = l1; j <= l2; j++)
        {
          /**<
           * type 7 may cross empty tiles
           * */
          if (game.map.tileAt (i, j) == -1 && type == 7) continue;
          if (!isPassable (game.map.tileAt (i, j)))
          {
            m = 0;
            break; /**<
             * obstacle --> begin pause
             * */
          }
        }
      if (m == 1)
      {
        /**<
         * free way
         * */
        posX = px;
        posY = py;
      }
      else
      {
        // When blocked, the enemy stays in place and starts the turn pause.
        turning = true;
        counter = 0;
      }
    }
  }

  /**
   * picks the aim turning direction closest to the target.
   * 
   * @param dx (in)
   * @param dy (in)
   * @return dir turning direction (0 if no turn).
   */
  private final int aimDirection (int dx, int dy)
  {
    int i, j, dir, tx, ty;
    int m;
    int ang = 45;
    /**<
     * resulting min dist
     */
    int min = 1000000;
    dir = 0;
    switch (type)
    {
      case 10:
        /**<
         * four turret directions, current and shifted by 45 degrees
         * */
        for (m = 0; m < 2; m++)
          for (i = 0; i < 4; i++)
          {
            // Squared distance from the player offset to a point 100 px out along each candidate
            // angle; ty negates the sine because screen y grows downward.
            tx = Game.scaleByCosine (aimAngle + (ang * m) + i * 90, 100);
            ty = -Game.scaleBySine (aimAngle + (ang * m) + i * 90, 100);
            j = (tx - dx) * (tx - dx) + (ty - dy) * (ty - dy);
            if (j < min)
            {
              min = j;
              dir = 0;
              // The four barrels are 90 degrees apart, so only the current set and the set shifted
              // by 45 degrees matter. When the shifted set is closer, the turret turns by -45, or
              // by +45 at aimAngle 270.
              if (m == 1)
              {
                dir = -1;
                if (aimAngle == 270) dir = 1;
              }
            }
          }
      break;
      default:
        /**<
         * current angle and one step to either side
         * */
        for (m = -1; m < 2; m++)
        {
          // Tries aimAngle - step, aimAngle and aimAngle + step in that order. The test is strict,
          // so ties keep the earlier candidate, and an exact tie between -1 and 0 turns.
          tx = Game.scaleByCosine (aimAngle + m * aimAngleStep, 100);
          ty = -Game.scaleBySine (aimAngle + m * aimAngleStep, 100);
          j = (tx - dx) * (tx - dx) + (ty - dy) * (ty - dy);
          if (j < min)
          {
            dir = m;
            min = j;
          }
        }
      break;
    }
    return dir;
  }

  /**
   * 
   * @param ds
   * @throws IOException
   */
  public final void save (DataOutputStream ds) throws IOException
  {
    // Writes 11 ints, 15 bytes, 5 booleans and 2 longs, 80 bytes in all, and load must read them
    // back in exactly this order. The game, images and parts references are not written and come
    // from the constructor.
    ds.writeInt (posX);
    ds.writeInt (posY);
    ds.writeInt (moveAngle);
    ds.writeInt (aimAngle);
    ds.writeInt (points);
    ds.writeInt (moveAngleStep);
    ds.writeInt (aimAngleStep);
    ds.writeInt (fireInterval);
    ds.writeInt (burstInterval);
    ds.writeInt (fireChance);
    ds.writeInt (hp);
    ds.writeByte (state);
    ds.writeByte (type);
    ds.writeByte (direction);
    ds.writeByte (facing);
    ds.writeByte (counter);
    ds.writeByte (aimTimer);
    ds.writeByte (cooldown);
    ds.writeByte (turnDelay);
    ds.writeByte (halfWidth);
    ds.writeByte (halfHeight);
    ds.writeByte (speed);
    ds.writeByte (bulletSpeed);
    ds.writeByte (bulletPower);
    ds.writeByte (burstSpeed);
    ds.writeByte (burstPower);
    ds.writeBoolean (alternate);
    ds.writeBoolean (alive);
    ds.writeBoolean (launched);
    ds.writeBoolean (ready);
    ds.writeBoolean (turning);
    // Timers are saved as absolute milliseconds.
    ds.writeLong (lastFireTime);
    ds.writeLong (lastBurstTime);
  }

  /**
   * 
   * @param ds
   * @throws IOException
   */
  public final void load (DataInputStream ds) throws IOException
  {
    // Reads the fields in the order save wrote them; any change in order on either side shifts
    // every later value.
    posX = ds.readInt ();
    posY = ds.readInt ();
    moveAngle = ds.readInt ();
    aimAngle = ds.readInt ();
    points = ds.readInt ();
    moveAngleStep = ds.readInt ();
    aimAngleStep = ds.readInt ();
    fireInterval = ds.readInt ();
    burstInterval = ds.readInt ();
    fireChance = ds.readInt ();
    hp = ds.readInt ();
    state = ds.readByte ();
    type = ds.readByte ();
    direction = ds.readByte ();
    facing = ds.readByte ();
    counter = ds.readByte ();
    aimTimer = ds.readByte ();
    cooldown = ds.readByte ();
    turnDelay = ds.readByte ();
    halfWidth = ds.readByte ();
    halfHeight = ds.readByte ();
    speed = ds.readByte ();
    bulletSpeed = ds.readByte ();
    bulletPower = ds.readByte ();
    burstSpeed = ds.readByte ();
    burstPower = ds.readByte ();
    alternate = ds.readBoolean ();
    alive = ds.readBoolean ();
    launched = ds.readBoolean ();
    ready = ds.readBoolean ();
    turning = ds.readBoolean ();
    lastFireTime = ds.readLong ();
    lastBurstTime = ds.readLong ();
  }
}
