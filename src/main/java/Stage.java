/*
 * Builds and runs the multi-part boss encounters. The int passed to the constructor picks one of
 * six layouts (types 0 to 5), and that same type selects the matching branch in update and paint.
 * The constructor places Enemy turrets around an origin point and scales their stats by
 * game.difficulty. For types 0 to 3, hitPoints and defeated track the boss's own destructible
 * parts, which the player's missiles damage through checkBulletHit. A caller is expected to call
 * start once to stamp the timers, then call update and paint each frame. shiftTimers covers
 * pauses, and saveState and loadState write and read the same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage
{
    /**
     * Shared level image. Every piece is cut from it by clipping and offsetting in paint and
     * drawSteps.
     */
    Image sheet;
    Game game;
    /**
     * Turrets owned by this boss. The array length and the meaning of each index depend on type,
     * and update, start and paint pick them out by index.
     */
    Enemy[] sprites;
    
    /**
     * Used only by type 2. It flips between 0 and 1 in phase 1, so that phase alternates between
     * leading to phase 2 and back to phase 0.
     */
    int cycle;
    
    /**
     * Selects the constructor layout and the branch taken in update and paint.
     */
    int type;
    /**
     * Remaining health of each destructible part, indexed in step with defeated. It is only
     * allocated for types 0 to 3 and stays null for types 4 and 5.
     */
    int[] hitPoints;
    /**
     * Step of the fight for the current type. Each type's update moves it forward, and paint also
     * reads it for types 2 and 4.
     */
    int phase;
    int originY;
    int originX;
    /**
     * update returns at once while this is false. This class only clears it, when the boss is
     * beaten, or restores it in loadState.
     */
    boolean active;
    /**
     * Top-left corner of the type 2 small part with index 2. It is moved in every phase change,
     * and in paint, and is tested by checkBulletHit.
     */
    int firstX;
    /**
     * Set once a part's hitPoints drop to zero or below. For type 2, parts 2 and 3 must fall
     * before parts 0 and 1 can be hit.
     */
    boolean[] defeated;
    /**
     * For type 2 this is the width of the left hit box. For type 4 it is reused as a counter for
     * the spreading side pieces, starting from the field default of 0.
     */
    int leftWidth;
    /**
     * Animation counter. Its range is type-specific: 0 to 1 for type 0, 0 to 2 for type 4, even
     * steps 0 to 14 for type 2, and fixed at 10 for type 1 once beaten.
     */
    int frame;
    boolean visible;
    int firstY;
    int secondY;
    /**
     * Hit box of the left part for type 2. The right part's box is its mirror image around x = 104
     * - scrollX, as computed in hitPlayerEyes and update.
     */
    int leftHeight;
    int leftY;
    int leftX;
    int secondX;
    TileMap extras;
    /**
     * Time of the last type 2 fan volley. A new volley needs more than 6000 ms since this stamp.
     */
    long lastShot;
    /**
     * In this class these two stamps are only set, shifted and saved. No branch here reads them.
     */
    long idleStart;
    long spawnStart;
    /**
     * Start time of the current type 2 phase. The phase lengths of 8000, 4000 and 2000 ms are
     * measured from it.
     */
    long phaseStart;
    
    /**
     * stageType must be 0 to 5, because no other value allocates sprites and the final loop would
     * then fail on a null array. The difficulty-indexed table for turret type 13 also needs
     * game.difficulty to be 0, 1 or 2.
     */
    public Stage(Game game, int stageType)
    {
        this.game = game;
        sheet = game.levelImage;
        type = stageType;
        visible = true;
        switch(stageType)
        {
        case 0: // '\0'
            // Fixed map position. The four tower segments stack upward above the bottom pieces
            // drawn at originY + 160 and originY + 200.
            originX = 160;
            originY = 774;
            defeated = new boolean[4];
            hitPoints = new int[4];
            hitPoints[0] = hitPoints[1] = hitPoints[2] = hitPoints[3] = 50;
            sprites = new Enemy[8];
            for(int j = 0; j < sprites.length; j++)
                sprites[j] = new Enemy(game);

            defeated = new boolean[4];
            // Three type 10 turrets across the top row, 21 px apart: originX - 5, originX + 16 and
            // originX + 37.
            sprites[5].spawn((byte)10, originX - 5, originY + 47);
            sprites[6].spawn((byte)10, originX + 16, originY + 47);
            sprites[7].spawn((byte)10, originX + 37, originY + 47);
            // Sprite 2 is alone in the middle. It is the group cleared in phase 2 of update.
            sprites[2].spawn((byte)10, originX + 16, originY + 111);
            // Sprites 3 and 4 are the phase 4 pair, and sprites 0 and 1 are the phase 0 pair at
            // the bottom.
            sprites[3].spawn((byte)12, originX - 5, originY + 79);
            sprites[4].spawn((byte)12, originX + 37, originY + 79);
            sprites[0].spawn((byte)11, originX - 5, originY + 143);
            sprites[1].spawn((byte)11, originX + 37, originY + 143);
            // Sprites 0, 1, 3 and 4 get the difficulty-scaled bullet power. Sprite 2 and sprites 5
            // to 7 use a fixed power of 5.
            for(int k = 0; k < sprites.length; k++)
                if(k != 2 && k < 5)
                {
                    sprites[k].bulletPower = (byte)(4 + 4 * game.difficulty);
                    if(k < 2)
                    {
                        // At difficulty 2 the bottom pair has 20 + 80 = 100 hp and fires every
                        // 9000 ms. The pair 3 and 4 gets 60 hp and fires every 4000 ms.
                        sprites[k].hp = 20 + 40 * game.difficulty;
                        sprites[k].bulletSpeed = 4;
                        sprites[k].fireInterval = 9000;
                    } else
                    {
                        sprites[k].hp = 20 + 20 * game.difficulty;
                        sprites[k].bulletSpeed = 5;
                        sprites[k].fireInterval = 4000;
                    }
                } else
                {
                    sprites[k].bulletPower = 5;
                    sprites[k].bulletSpeed = 5;
                    if(k == 2)
                    {
                        sprites[k].fireInterval = 6000;
                        sprites[k].hp = 30 + 10 * game.difficulty;
                    } else
                    {
                        sprites[k].fireInterval = 7000;
                        sprites[k].hp = 40 + 20 * game.difficulty;
                    }
                }

            break;

        case 1: // '\001'
            originY = -10;
            // Centers the boss's sheet horizontally on the canvas. originY of -10 starts it
            // slightly above the top edge.
            originX = (game.canvas.getWidth() - sheet.getWidth()) / 2;
            hitPoints = new int[1];
            // The single part is the eye drawn at originX + 23, originY + 102 in paint. For
            // example, at difficulty 1 it has 150 hit points.
            hitPoints[0] = 100 + 50 * game.difficulty;
            defeated = new boolean[1];
            sprites = new Enemy[11];
            for(int i = 0; i < sprites.length; i++)
                sprites[i] = new Enemy(game);

            sprites[0].spawn((byte)12, originX + 41, originY + 6);
            sprites[1].spawn((byte)12, originX + 10, originY + 6);
            sprites[2].spawn((byte)13, originX + 55, originY + 14);
            // Sprite 3 is the only type 5 turret. update checks it for bullet hits on its own, and
            // paint draws it last so it appears on top.
            sprites[3].spawn((byte)5, originX + 40, originY + 78);
            sprites[4].spawn((byte)12, originX + 7, originY + 83);
            sprites[5].spawn((byte)14, originX + 70, originY + 36);
            sprites[6].spawn((byte)14, originX + 8, originY + 56);
            sprites[7].spawn((byte)14, originX + 23, originY + 156);
            sprites[8].spawn((byte)14, originX + 57, originY + 156);
            sprites[9].spawn((byte)14, originX + 57, originY + 205);
            sprites[10].spawn((byte)14, originX + 28, originY + 205);
            for(int i = 0; i <= 10; i++)
            {
                // loadStats runs first, so the per-type values set just below override whatever
                // defaults it assigns.
                sprites[i].loadStats(true);
                switch(sprites[i].type)
                {
                case 5: // '\005'
                    sprites[i].hp = 30 + 20 * game.difficulty;
                    sprites[i].bulletPower = (byte)(6 + 4 * game.difficulty);
                    sprites[i].bulletSpeed = 4;
                    sprites[i].burstPower = (byte)(4 + 2 * game.difficulty);
                    sprites[i].burstSpeed = 5;
                    sprites[i].alternate = true;
                    sprites[i].fireInterval = 4000;
                    sprites[i].speed = 0;
                    sprites[i].state = 2;
                    sprites[i].fireChance = 50;
                    break;

                case 12: // '\f'
                    sprites[i].hp = 20 + 20 * game.difficulty;
                    sprites[i].bulletPower = (byte)(6 + 2 * game.difficulty);
                    sprites[i].bulletSpeed = 5;
                    sprites[i].fireInterval = 5000;
                    break;

                case 13: // '\r'
                {
                    // Index 0, 1 or 2 by difficulty. Any other difficulty would throw an
                    // ArrayIndexOutOfBoundsException.
                    int hpByDifficulty[] = {
                        25, 40, 60
                    };
                    sprites[i].hp = hpByDifficulty[game.difficulty];
                    sprites[i].bulletPower = (byte)(8 + 7 * game.difficulty);
                    sprites[i].bulletSpeed = 4;
                    sprites[i].fireInterval = 5000;
                    break;
                }

                case 14: // '\016'
                    sprites[i].hp = 20 + 20 * game.difficulty;
                    sprites[i].bulletPower = (byte)(4 + 2 * game.difficulty);
                    sprites[i].bulletSpeed = 3;
                    sprites[i].fireInterval = 4000;
                    break;
                }
            }

            break;

        case 2: // '\002'
            originY = 65;
            // 41 is the body width clipped in paint. With a 176-px canvas, originX = (176 - 41) /
            // 2 + 16 = 83, leftX = 58, firstX = 56 and secondX = 140.
            originX = (game.canvas.getWidth() - 41) / 2 + 16;
            leftX = originX - 25;
            leftY = originY + 24;
            leftHeight = 44;
            leftWidth = 20;
            defeated = new boolean[4];
            hitPoints = new int[4];
            // Parts 0 and 1 are the large left and right pieces, and parts 2 and 3 are the small
            // pieces at firstX and secondX. All four start with the same health, for example 150
            // at difficulty 1.
            hitPoints[0] = hitPoints[1] = hitPoints[2] = hitPoints[3] = 100 + 50 * game.difficulty;
            firstX = originX - 25 - 2;
            secondX = originX - 25 + 82;
            // These opening positions match the phase 0 layout that update restores when cycle
            // returns to 0.
            secondY = firstY = originY + 4 + 17;
            sprites = new Enemy[4];
            for(int i = 0; i < sprites.length; i++)
            {
                sprites[i] = new Enemy(game);
                // Even indices go to the right and odd indices to the left. With a 176-px canvas
                // the turrets sit at x 160 and 48, on rows y 103 and 151.
                int side = i % 2 != 0 ? -1 : 1;
                sprites[i].spawn((byte)2, game.canvas.getWidth() / 2 + 16 + side * 56, 103 + (i / 2) * 48);
                sprites[i].loadStats(true);
                sprites[i].hp = 50 + 30 * game.difficulty;
                sprites[i].bulletPower = (byte)(6 + 4 * game.difficulty);
                sprites[i].bulletSpeed = 3;
                sprites[i].fireInterval = 4000;
                // The turrets are marked alive directly, after loadStats and the stat overrides.
                sprites[i].alive = true;
            }

            break;

        case 3: // '\003'
            originY = 41;
            // The single part is the 48x48 core at originX + 48, originY + 32, as hit-tested in
            // update and drawn in paint.
            originX = (game.canvas.getWidth() - sheet.getWidth()) / 2 + 16;
            hitPoints = new int[1];
            hitPoints[0] = 60 + 60 * game.difficulty;
            defeated = new boolean[1];
            sprites = new Enemy[8];
            for(int i = 0; i < sprites.length; i++)
                sprites[i] = new Enemy(game);

            sprites[0].spawn((byte)12, originX + 8, originY + 92);
            sprites[1].spawn((byte)12, originX + 137, originY + 92);
            sprites[2].spawn((byte)13, originX + 41, originY + 24);
            sprites[3].spawn((byte)13, originX + 104, originY + 24);
            sprites[4].spawn((byte)13, originX + 41, originY + 84);
            sprites[5].spawn((byte)13, originX + 104, originY + 84);
            sprites[6].spawn((byte)14, originX + 7, originY + 5);
            sprites[7].spawn((byte)14, originX + 135, originY + 5);
            // loadStats only runs here, so the stat overrides below apply only to the turret types
            // this layout spawns.
            for(int i = 0; i <= 7; i++)
            {
                sprites[i].loadStats(true);
                switch(sprites[i].type)
                {
                case 7: // '\007'
                    sprites[i].hp = 8 + 7 * game.difficulty;
                    sprites[i].bulletPower = (byte)(4 + 3 * game.difficulty);
                    sprites[i].bulletSpeed = 5;
                    sprites[i].speed = 3;
                    sprites[i].alternate = true;
                    sprites[i].fireInterval = 2000;
                    break;

                case 12: // '\f'
                    sprites[i].hp = 40 + 40 * game.difficulty;
                    sprites[i].bulletPower = (byte)(4 + 4 * game.difficulty);
                    sprites[i].bulletSpeed = 5;
                    sprites[i].fireInterval = 10000;
                    break;

                case 13: // '\r'
                    sprites[i].hp = 40 + 20 * game.difficulty;
                    sprites[i].bulletPower = (byte)(10 + 5 * game.difficulty);
                    sprites[i].bulletSpeed = 4;
                    sprites[i].fireInterval = 10000;
                    sprites[i].alternate = true;
                    break;

                case 14: // '\016'
                    sprites[i].hp = 30 + 20 * game.difficulty;
                    sprites[i].bulletPower = (byte)(4 + 2 * game.difficulty);
                    sprites[i].bulletSpeed = 3;
                    sprites[i].fireInterval = 5000;
                    break;
                }
            }

            break;

        case 4: // '\004'
            // Type 4 has neither hitPoints nor defeated. It ends only through its turrets, and
            // leftWidth starts at 0 as the spreading counter.
            originY = 545;
            originX = 66;
            sprites = new Enemy[7];
            for(int i = 0; i < sprites.length; i++)
                sprites[i] = new Enemy(game);

            // Sprites 0 and 1 plus the type 15 centre turret (sprite 2) form phase 0. Sprites 3 to
            // 6 are the side turrets that slide outward in phase 1.
            sprites[0].spawn((byte)12, originX + 43 + 8, originY + 8);
            sprites[1].spawn((byte)12, originX + 2 + 8, originY + 8);
            sprites[2].spawn((byte)15, originX + 6 + 24, (originY - 2) + 24);
            sprites[3].spawn((byte)13, (originX - 6) + 16, (originY - 7) + 16);
            sprites[4].spawn((byte)13, (originX - 6) + 16, originY + 16 + 16);
            sprites[5].spawn((byte)13, originX + 33 + 16, (originY - 7) + 16);
            sprites[6].spawn((byte)13, originX + 33 + 16, originY + 16 + 16);
            for(int i = 0; i < sprites.length; i++)
            {
                sprites[i].loadStats(true);
                switch(sprites[i].type)
                {
                case 12: // '\f'
                    sprites[i].hp = 40 + 40 * game.difficulty;
                    sprites[i].bulletPower = (byte)(4 + 4 * game.difficulty);
                    sprites[i].bulletSpeed = 5;
                    sprites[i].fireInterval = 5000;
                    break;

                case 13: // '\r'
                    sprites[i].hp = 50 + 50 * game.difficulty;
                    sprites[i].bulletPower = (byte)(10 + 5 * game.difficulty);
                    sprites[i].fireInterval = 3500;
                    sprites[i].bulletSpeed = 4;
                    sprites[i].alternate = true;
                    break;

                case 15: // '\017'
                    sprites[i].hp = 60 + 60 * game.difficulty;
                    sprites[i].bulletPower = (byte)(10 + 15 * game.difficulty);
                    sprites[i].bulletSpeed = 4;
                    sprites[i].fireInterval = 6000;
                    break;
                }
            }

            break;

        case 5: // '\005'
            originY = 58;
            originX = (game.canvas.getWidth() - sheet.getWidth()) / 2 + 16;
            // Three groups are fought in order: sprites 0 to 3, then 4 to 7, then 8 to 11. Sprite
            // 11 (type 5) is updated only in the last phase.
            sprites = new Enemy[12];
            for(int i = 0; i < sprites.length; i++)
                sprites[i] = new Enemy(game);

            sprites[0].spawn((byte)12, originX + 7, originY + 247);
            sprites[1].spawn((byte)12, originX + 26, originY + 247);
            sprites[2].spawn((byte)9, originX + 9, originY + 262);
            sprites[3].spawn((byte)9, originX + 25, originY + 262);
            sprites[4].spawn((byte)10, originX + 16, originY + 143);
            sprites[5].spawn((byte)10, originX + 16, originY + 180);
            sprites[6].spawn((byte)13, originX + 16, originY + 120);
            sprites[7].spawn((byte)13, originX + 16, originY + 203);
            // Sprite 10 is spawned before sprites 8 and 9, but its slot index still places it in
            // the last group.
            sprites[10].spawn((byte)15, originX + 16, originY + 20);
            sprites[8].spawn((byte)15, originX + 6, originY + 44);
            sprites[9].spawn((byte)15, originX + 26, originY + 44);
            sprites[11].spawn((byte)5, originX + 16, originY + 92);
            for(int i = 0; i < sprites.length; i++)
            {
                sprites[i].loadStats(true);
                switch(sprites[i].type)
                {
                case 5: // '\005'
                    sprites[i].hp = 30 + 20 * game.difficulty;
                    sprites[i].burstPower = (byte)(4 + 2 * game.difficulty);
                    sprites[i].burstSpeed = 5;
                    sprites[i].state = 2;
                    break;

                case 9: // '\t'
                    sprites[i].hp = 30 + 30 * game.difficulty;
                    sprites[i].bulletPower = (byte)(3 + 6 * game.difficulty);
                    sprites[i].bulletSpeed = 3;
                    sprites[i].fireInterval = 8000;
                    break;

                case 10: // '\n'
                    sprites[i].hp = 40 + 40 * game.difficulty;
                    sprites[i].bulletPower = (byte)(6 + 4 * game.difficulty);
                    sprites[i].bulletSpeed = 5;
                    sprites[i].fireInterval = 8000;
                    break;

                case 12: // '\f'
                    sprites[i].hp = 30 + 30 * game.difficulty;
                    sprites[i].bulletPower = (byte)(4 + 4 * game.difficulty);
                    sprites[i].bulletSpeed = 5;
                    sprites[i].fireInterval = 8000;
                    break;

                case 13: // '\r'
                    sprites[i].hp = 50 + 50 * game.difficulty;
                    sprites[i].bulletPower = (byte)(10 + 5 * game.difficulty);
                    sprites[i].bulletSpeed = 4;
                    sprites[i].fireInterval = 6000;
                    break;

                case 15: // '\017'
                    sprites[i].hp = 100 + 50 * game.difficulty;
                    sprites[i].bulletPower = (byte)(10 + 15 * game.difficulty);
                    sprites[i].bulletSpeed = 4;
                    sprites[i].fireInterval = 9000;
                    break;
                }
            }

            break;
        }
        
        // This runs for every type after the switch, so each spawned turret is flagged the same
        // way whatever its stats.
        for(int i = 0; i < sprites.length; i++)
            sprites[i].launched = true;

    }

    /**
     * Damages part index with any of the player's missiles whose box overlaps the target box
     * (targetX, targetY, w, h). Missile types below 20 are direct shots that use their own
     * half-size and are deactivated on contact. Types 20 and up are blasts that count only once
     * done, with a radius of 20 + ((type - 20) - 1) / 2 * 10. For example, type 23 gives 20 + 1 *
     * 10 = 30. Returns true only on the hit that finishes the part, and stops scanning there.
     */
    private final boolean checkBulletHit(int index, int targetX, int targetY, int w, int h)
    {
        Missile[] missiles = game.player.missiles;
        for(int i = 0; i < missiles.length; i++)
            if(missiles[i].active && (missiles[i].type < 20 || missiles[i].done))
            {
                int posX = missiles[i].x;
                int posY = missiles[i].y;
                int blastX = posX;
                int blastY = posY;
                int radX = 0;
                int radY = 0;
                if(missiles[i].type < 20)
                {
                    radX = missiles[i].width / 2;
                    radY = missiles[i].height / 2;
                } else
                {
                    // Blast effects are placed at the target centre, not at the missile.
                    radX = radY = 20 + ((missiles[i].type - 20) - 1) / 2 * 10;
                    blastX = targetX + w / 2;
                    blastY = targetY + h / 2;
                }
                // Box overlap test: centres further apart than the sum of half-extents on either
                // axis means a miss. A 42x32 target and an 8x8 shot overlap while the x distance
                // is at most 21 + 4 = 25.
                if(Math.abs((targetX + w / 2) - posX) > w / 2 + radX || Math.abs((targetY + h / 2) - posY) > h / 2 + radY)
                    continue;
                // Damage is applied even if the part is already at zero. Callers guard with
                // !defeated[index] so a finished part is not hit again.
                hitPoints[index] -= missiles[i].power;
                if(missiles[i].type < 20)
                    missiles[i].active = false;
                if(hitPoints[index] <= 0)
                {
                    game.soundManager.startSound(12, game.soundOn);
                    // Effect 2 marks the kill at the blast point. Effect 0 at the end of the loop
                    // marks a hit that did not kill.
                    missiles[i].startEffect(2, blastX, blastY);
                    defeated[index] = true;
                    return true;
                }
                missiles[i].startEffect(0, blastX, blastY);
            }

        return false;
    }

    /**
     * Inclusive on both ends, so anyActive(0, 1) checks sprites 0 and 1.
     */
    private final boolean anyActive(int fromPart, int toPart)
    {
        for(int i = fromPart; i <= toPart; i++)
            if(sprites[i].alive)
                return true;

        return false;
    }

    /**
     * Only runs each sprite's bullet-hit check. Callers run the movement update separately.
     */
    private final void updateRange(int fromPart, int toPart)
    {
        for(int i = fromPart; i <= toPart; i++)
            sprites[i].checkBulletHits();

    }

    /**
     * Damages the player when they stand in the fan-shaped area below the type 2 boss during phase
     * 2. The area is measured from the point (104 - scrollX, originY + 82).
     */
    private final void hitPlayerBody()
    {
        Player2 player = game.player;
        int relX = player.x - (104 - game.map.scrollX);
        int relY = player.y - (originY + 82);
        int rightX = relX + player.size / 2;
        int bottomY = relY + player.size / 2;
        int leftEdgeX = relX - player.size / 2;
        // Same value as bottomY. The two wedge edges each test the player box corner nearest to
        // them.
        int bottomLeftY = relY + player.size / 2;
        // hit only while the player lies inside the wedge below the boss
        if(player.blinking || player.lives == 0 || (relY < 0 || bottomLeftY < 1875 * leftEdgeX / 1000 || bottomY < -1875 * rightX / 1000))
            return;
        // Missile 0 of the player is used only as the holder of the hit or kill effect at the
        // player's position.
        Missile missile = player.missiles[0];
        // Armor takes away a percentage of the base damage. At difficulty 1 and armor 50: 6 - (50
        // * 6) / 100 = 3.
        int damage = 4 + 2 * game.difficulty - (player.armor * (4 + 2 * game.difficulty)) / 100;
        player.health -= damage;
        if(player.health <= 0)
        {
            player.health = 0;
            player.lives--;
            game.soundManager.startSound(12, game.soundOn);
            missile.startEffect(2, player.x, player.y);
            // reset runs after lives is decremented and the effect is started, so the kill effect
            // stays at the player's position when the hit occurred.
            player.reset();
        } else
        {
            missile.startEffect(0, player.x, player.y);
        }
    }

    /**
     * Moves the boss and every turret by the same amount, so the hit boxes and drawing stay lined
     * up.
     */
    final void move(int xd, int yd)
    {
        originX += xd;
        firstX += xd;
        leftX += xd;
        secondX += xd;
        originY += yd;
        leftY += yd;
        // secondY takes the shifted firstY, which keeps them equal as every other assignment in
        // this class does.
        secondY = firstY += yd;
        for(int i = 0; i < sprites.length; i++)
            sprites[i].shift(xd, yd);

    }

    /**
     * Contact damage from the type 2 boss's two large parts. The hit boxes are shrunk by 8 px on
     * each axis, and a part that is already defeated does no contact damage.
     */
    final void hitPlayerEyes()
    {
        Player2 player = game.player;
        Missile missile = game.player.missiles[0];
        int px = player.x;
        int py = player.y;
        if(game.player.blinking || game.player.lives == 0)
            return;
        boolean touched = false;
        if(Math.abs((leftX + leftWidth / 2) - px) <= leftWidth / 2 + player.size / 2 - 8 && Math.abs((leftY + leftHeight / 2) - py) <= leftHeight / 2 + player.size / 2 - 8 && !defeated[0])
            touched = true;
        // The right part's centre is the left centre mirrored around x = 104 - scrollX: 2 * (104 -
        // scrollX) - (leftX + leftWidth / 2).
        if(Math.abs((208 - 2 * game.map.scrollX - leftX - leftWidth / 2) - px) <= (leftWidth / 2 + player.size / 2) - 8 && Math.abs((leftY + leftHeight / 2) - py) <= (leftHeight / 2 + player.size / 2) - 8 && !defeated[1])
            touched = true;
        if(touched && !player.blinking && player.lives != 0)
        {
            // At difficulty 1 and armor 50 the damage is 6 - (50 * 8) / 100 = 2. Above a certain
            // armor the result can go to zero or below.
            int damage = 4 + 2 * game.difficulty - (player.armor * (4 + 4 * game.difficulty)) / 100;
            player.health -= damage;
            if(player.health <= 0)
            {
                player.health = 0;
                player.lives--;
                game.soundManager.startSound(12, game.soundOn);
                missile.startEffect(2, player.x, player.y);
                player.reset();
            } else
            {
                missile.startEffect(0, player.x, player.y);
            }
        }
    }

    /**
     * When fire is true it sets fireChance over the inclusive range, otherwise fireInterval.
     * Stages use this to speed up the next turret group once the previous one falls.
     */
    final void setRangeValue(int fromPart, int toPart, int value, boolean fire)
    {
        for(int i = fromPart; i <= toPart; i++)
            if(fire)
                sprites[i].fireChance = value;
            else
                sprites[i].fireInterval = value;

    }

    final void update()
    {
        // Nothing moves or fires until the boss is activated.
        if(!active)
            return;
        switch(type)
        {
        case 0: // '\0'
            // All turrets move every frame, but only the current group's hits are checked. The
            // remaining turrets cannot be damaged until their group comes up.
            for(int j = 0; j < sprites.length; j++)
                sprites[j].update();

            switch(phase)
            {
            case 0: // '\0'
                if(!anyActive(0, 1))
                {
                    // With the bottom pair gone, the middle turret starts firing every 2000 ms.
                    sprites[2].fireInterval = 2000;
                    phase = 1;
                } else
                {
                    updateRange(0, 1);
                }
                break;

            case 1: // '\001'
            case 3: // '\003'
            case 5: // '\005'
            case 7: // '\007'
                // The odd phases 1, 3, 5 and 7 attack tower segments phase / 2 = 0, 1, 2 and 3.
                // Segment k sits at originY + (4 - k) * 32, so segment 0 is lowest at +128 and
                // segment 3 highest at +32.
                if(checkBulletHit(phase / 2, originX - 5, originY + (4 - phase / 2) * 32, 42, 32))
                    phase++;
                if(phase > 7)
                {
                    clearBullets();
                    game.score += 5000 + 3000 * game.difficulty;
                    visible = false;
                    active = false;
                }
                break;

            case 2: // '\002'
                if(!sprites[2].alive)
                {
                    setRangeValue(5, 7, 4000, false);
                    phase = 3;
                } else
                {
                    sprites[2].checkBulletHits();
                }
                break;

            case 4: // '\004'
                if(!anyActive(3, 4))
                {
                    setRangeValue(5, 7, 2000, false);
                    phase = 5;
                } else
                {
                    updateRange(3, 4);
                }
                break;

            case 6: // '\006'
                if(!anyActive(5, 7))
                    phase = 7;
                else
                    updateRange(5, 7);
                break;
            }
            break;

        case 1: // '\001'
            // Sprite 3 gets its bullet check here and again inside the loop.
            updateRange(3, 3);
            for(int k = 0; k < sprites.length; k++)
            {
                sprites[k].update();
                sprites[k].checkBulletHits();
            }

            if(!defeated[0])
                checkBulletHit(0, originX + 24, originY + 102, 37, 43);
            // Frame 10 makes paint pick the last eye image: 10 / 2 = 5, so column 5 % 2 = 1 and
            // row 5 / 2 = 2.
            if(defeated[0])
                frame = 10;
            // The fight ends only when the eye is defeated and all 11 turrets are dead.
            if(!anyActive(0, 10) && defeated[0])
            {
                clearBullets();
                visible = false;
                active = false;
                game.score += 6000 + 3000 * game.difficulty;
            }
            break;

        case 2: // '\002'
            // cleared once every turret is gone and every part is destroyed
            boolean flag = false;
            // flag stays true only if each sprite is dead and its matching defeated entry is set.
            // This relies on type 2 having four sprites and four parts.
            for(int i = 0; i < sprites.length;)
            {
                flag = !sprites[i].alive;
                if(flag)
                {
                    if(!(flag = defeated[i]))
                        break;
                    i++;
                    continue;
                }
                break;
            }

            if(flag)
            {
                clearBullets();
                game.score += 4000 + 3000 * game.difficulty;
                visible = false;
                active = false;
                return;
            }
            for(int i = 0; i < sprites.length; i++)
            {
                sprites[i].update();
                sprites[i].checkBulletHits();
            }

            // The small parts are open to fire in every phase. Each large part becomes hittable
            // only after the small part on its side (2 for 0, 3 for 1) is gone.
            if(!defeated[2])
                checkBulletHit(2, firstX, firstY, 5, 12);
            if(!defeated[3])
                checkBulletHit(3, secondX, secondY, 5, 12);
            if(!defeated[0] && defeated[2])
                checkBulletHit(0, leftX, leftY, leftWidth, leftHeight);
            if(!defeated[1] && defeated[3])
                checkBulletHit(1, 208 - 2 * game.map.scrollX - leftX - leftWidth, leftY, leftWidth, leftHeight);
            hitPlayerEyes();
            // Every 6000 ms outside phase 2, each surviving small part fires a fan of up to 7
            // shots at angles 225, 240 and so on up to 315, in steps of 15. Fewer shots go out
            // when the shared missile pool has no free slots.
            if(phase != 2 && System.currentTimeMillis() - lastShot > 6000L)
            {
                int shots = 0;
                int nextIndex = 0;
                int poolSize = game.missiles.length;
                if(!defeated[2])
                    for(int i = 0; i < poolSize && shots < 7;)
                    {
                        if(!game.missiles[i].active)
                        {
                            game.missiles[i].spawn(11, firstX + 5, firstY + 24, 225 + shots * 15, 4 + 2 * game.difficulty, 5);
                            game.missiles[i].frame = 3;
                            shots++;
                        }
                        i++;
                        // nextIndex counts the slots the left scan looked at, so the right scan
                        // starts after them.
                        nextIndex++;
                    }

                if(!defeated[3])
                {
                    int rightShots = 0;
                    for(int i = nextIndex; i < poolSize && rightShots < 7; i++)
                        if(!game.missiles[i].active)
                        {
                            game.missiles[i].spawn(11, secondX + 5, secondY + 24, 225 + rightShots * 15, 4 + 2 * game.difficulty, 5);
                            game.missiles[i].frame = 3;
                            rightShots++;
                        }
                }

                lastShot = System.currentTimeMillis();
            }
            switch(phase)
            {
            // Phase cycle: 0 lasts 8 s, then 1 lasts 4 s, then 2 lasts 2 s, then back to 1 for 4
            // s, then to 0, with cycle choosing where phase 1 leads. Each change moves the hit
            // boxes to match the drawn pose.
            case 0: // '\0'
                if(System.currentTimeMillis() - phaseStart > 8000L)
                {
                    phase = 1;
                    firstX = (originX - 25) + 19;
                    secondX = (originX - 25) + 61;
                    secondY = firstY = originY + 4 + 28;
                    leftX = (originX - 25) + 24;
                    leftY = originY + 28;
                    leftHeight = 38;
                    leftWidth = 16;
                    phaseStart = System.currentTimeMillis();
                }
                break;

            case 1: // '\001'
                if(System.currentTimeMillis() - phaseStart > 4000L)
                {
                    if(cycle == 0)
                    {
                        cycle = 1;
                        phase = 2;
                        firstX = (originX - 25) + 29;
                        secondX = (originX - 25) + 51;
                        secondY = firstY = originY + 4 + 26;
                        leftX = (originX - 25) + 34;
                        leftY = originY + 28;
                        leftHeight = 38;
                        leftWidth = 16;
                    } else
                    {
                        cycle = 0;
                        phase = 0;
                        firstX = (originX - 25) - 2;
                        secondX = (originX - 25) + 82;
                        secondY = firstY = originY + 4 + 17;
                        leftX = originX - 25;
                        leftY = originY + 24;
                        leftHeight = 44;
                        leftWidth = 20;
                    }
                    phaseStart = System.currentTimeMillis();
                }
                break;

            case 2: // '\002'
                // Steps 0, 2, ..., 14 and wraps.
                frame += 2;
                if(frame > 14)
                    frame = 0;
                if(System.currentTimeMillis() - phaseStart > 2000L)
                {
                    phase = 1;
                    firstX = (originX - 25) + 19;
                    secondX = (originX - 25) + 61;
                    secondY = firstY = originY + 4 + 28;
                    leftX = (originX - 25) + 24;
                    leftY = originY + 28;
                    leftHeight = 38;
                    leftWidth = 16;
                    frame = 0;
                    phaseStart = System.currentTimeMillis();
                }
                // Body contact damage applies only in phase 2 and only while both large parts are
                // alive, matching when paint draws the steps.
                if(!defeated[0] && !defeated[1])
                    hitPlayerBody();
                break;
            }
            break;

        case 3: // '\003'
            for(int i = 0; i < sprites.length; i++)
            {
                sprites[i].update();
                sprites[i].checkBulletHits();
            }

            // The core can be hit from the start, but the fight ends only when the core and every
            // turret are gone.
            if(!defeated[0])
                checkBulletHit(0, originX + 48, originY + 32, 48, 48);
            if(!anyActive(0, sprites.length - 1) && defeated[0])
            {
                clearBullets();
                game.score += 6000 + 3000 * game.difficulty;
                visible = false;
                active = false;
            }
            break;
            
        case 4:
            switch(phase)
            {
            case 0:
                // Phase 0: the two front turrets and the centre one (sprite 2) must be killed. The
                // side turrets 3 to 6 are frozen meanwhile.
                for(int i = 0;i<3;i++)
                {
                	sprites[i].update();
                	sprites[i].checkBulletHits();
                }
            	if(!anyActive(0,2))
            		phase = 1;
                break;
            case 1:
            	// Phase 1 runs 17 updates, from leftWidth 0 to 17. The side turrets and the side
            	// pieces drawn in paint move outward 1 px per update.
            	sprites[3].posX--;
            	sprites[4].posX--;
            	sprites[5].posX++;
            	sprites[6].posX++;
            	leftWidth++;
            	if(leftWidth==14)
            	{
            		// At step 14 the centre turret comes back with full health for the final
            		// phase.
            		sprites[2].aimAngle=270;
            		sprites[2].facing=0;
            		sprites[2].alive=true;
            		sprites[2].hp=60+60*this.game.difficulty;
            	}
            	if(leftWidth==17)
            		phase=2;
            	break;
            case 2:
            	for(int i = 2;i<sprites.length;i++)
            	{
            		sprites[i].update();
            		sprites[i].checkBulletHits();
            	}
            	// Checks sprites 0 to 6, which also covers the phase 0 turrets already killed.
            	if(!anyActive(0,6))
            	{
            		visible=false;
            		active=false;
            		this.game.score+=5000+3000*game.difficulty;
            		clearBullets();
            	}
            	break;
            }
            break;

        case 5: // '\005'
            // The last sprite (11) is left out here. It only moves in phase 2.
            for(int i = 0; i < sprites.length - 1; i++)
                sprites[i].update();

            switch(phase)
            {
            case 0: // '\0'
                if(!anyActive(0, 3))
                {
                    // As each group falls, the next group's fireInterval is set to 4000 ms.
                    setRangeValue(4, 5, 4000, false);
                    setRangeValue(6, 7, 4000, false);
                    phase = 1;
                } else
                {
                    updateRange(0, 3);
                }
                break;

            case 1: // '\001'
                if(!anyActive(4, 7))
                {
                    setRangeValue(8, 10, 4000, false);
                    phase = 2;
                } else
                {
                    updateRange(4, 7);
                }
                break;

            case 2: // '\002'
                sprites[11].update();
                if(!anyActive(8, 11))
                {
                    clearBullets();
                    visible = false;
                    active = false;
                    game.score += 6000 + 3000 * game.difficulty;
                }
                // This runs after the end check, so the final group still gets a bullet check on
                // the frame the boss is cleared.
                updateRange(8, 11);
                break;
            }
            break;
        }
    }

    /**
     * Stamps all timers at the moment the fight begins and restarts the firing timers of the
     * turrets that should start at once. Types 2 and 4 leave their turrets' timers as loadStats or
     * the constructor left them.
     */
    final void start()
    {
        idleStart = spawnStart = lastShot = phaseStart = System.currentTimeMillis();
        switch(type)
        {
        default:
            break;

        case 0: // '\0'
            for(int j = 0; j < sprites.length; j++)
            {
                if(j != 2 && j != 4)
                    sprites[j].resetTimers();
            }
            break;

        case 1: // '\001'
            for(int k = 0; k < sprites.length; k++)
                if(k != 1 && k != 3 && k != 6 && k != 7 && k != 10 && k != 11 && k != 14)
                    sprites[k].resetTimers();

            break;

        case 3: // '\003'
            for(int l = 0; l < sprites.length; l++)
                if(l != 2 && l != 3 && l != 4 && l != 5)
                    sprites[l].resetTimers();
                else
                    sprites[l].lastFireTime = System.currentTimeMillis() + 5000L;

            break;

        case 5: // '\005'
            for(int i = 0; i < sprites.length; i++)
                if(i != 2 && i != 3)
                    sprites[i].resetTimers();

            break;
        }
    }

    /**
     * pauseBegin is when a pause began. Adding the time since then to each stamp keeps the elapsed
     * time as it was before the pause. Each call should use a fresh pause stamp, or the same gap is
     * added twice.
     */
    final void shiftTimers(long pauseBegin)
    {
        idleStart += System.currentTimeMillis() - pauseBegin;
        spawnStart += System.currentTimeMillis() - pauseBegin;
        lastShot += System.currentTimeMillis() - pauseBegin;
        phaseStart += System.currentTimeMillis() - pauseBegin;
        // Each turret gets the same pause stamp, so it shifts its own timers by the same gap.
        for(int i = 0; i < sprites.length; i++)
            sprites[i].shiftTimers(pauseBegin);

    }

    /**
     * Draws a stepped triangle of 8x15 tiles below (x, y). Row j has 2j tiles starting at x - 8j,
     * so height 7 gives 2 + 4 + ... + 14 = 56 tiles, with the widest row running from x - 56 to x
     * + 56.
     */
    private final void drawSteps(Graphics graphics, int x, int y, int height)
    {
        for(int j = 1; j <= height; j++)
            for(int k = 0; k < 2 * j; k++)
            {
            	graphics.setClip(x - j * 8 + k * 8, y + j * 15, 8, 15);
            	// Each tile shows the same 8x15 patch of the sheet, at sheet offset (41, 420).
            	graphics.drawImage(sheet, x - j * 8 + k * 8 - 41, y + j * 15 - 372 - 48, Graphics.TOP | Graphics.LEFT);
            }

    }

    /**
     * Each piece is drawn by clipping to the target box and offsetting the whole sheet, so only
     * the wanted region shows. Sprites drawn later appear on top.
     */
    final void paint(Graphics g)
    {
        if(!visible)
            return;
        // Resets the clip to the full play area. Type 5 draws without setting its own clip, so it
        // shows the whole sheet within this area.
        g.setClip(0, 0, 176, 220);
        switch(type)
        {
        case 0: // '\0'
            g.setClip(originX, originY, 32, 32);
            g.drawImage(sheet, originX, originY, Graphics.TOP | Graphics.LEFT);
            for(int k = 0; k < 4; k++)
            {
                // Segment k is clipped at its position in the stack. A defeated segment shows the
                // sheet row 32 px further down, i.e. its broken image.
                g.setClip(originX - 5, originY + (4 - k) * 32, 42, 32);
                if(defeated[k])
                    g.drawImage(sheet, originX - 5, originY + (4 - k) * 32 - 64, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage(sheet, originX - 5, originY + (4 - k) * 32 - 32, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(originX - 11, originY + 160, 56, 40);
            g.drawImage(sheet, originX - 11, originY + 160 - 96, Graphics.TOP | Graphics.LEFT);
            g.setClip(originX - 2, originY + 200, 34, 14);
            // frame toggles between 0 and 1 on each paint, selecting one of two 14-px rows for the
            // bottom piece.
            g.drawImage(sheet, originX - 2, originY + 200 - 96 - 40 - 14 * frame, Graphics.TOP | Graphics.LEFT);
            for(int l = 0; l < sprites.length; l++)
                sprites[l].draw(g);

            frame++;
            if(frame == 2)
                frame = 0;
            break;

        case 1: // '\001'
            g.setClip(originX, originY, 80, 230);
            g.drawImage(sheet, originX, originY, Graphics.TOP | Graphics.LEFT);
            int eyeFrame = frame / 2;
            g.setClip(originX + 23, originY + 102, 37, 43);
            // eyeFrame picks a cell from a 2-column grid of 37x43 images: column eyeFrame % 2, row
            // eyeFrame / 2.
            g.drawImage(sheet, (originX + 24) - eyeFrame % 2 * 37, (originY + 102) - 230 - 43 * (eyeFrame / 2), Graphics.TOP | Graphics.LEFT);
            for(int i = 0; i < sprites.length; i++)
                if(i != 3)
                    sprites[i].draw(g);

            sprites[3].draw(g);
            break;

        case 2: // '\002'
            // The turrets are drawn before the body, so the body covers them where they overlap.
            for(int i = 0; i < sprites.length; i++)
                sprites[i].draw(g);

            g.setClip(originX, originY, 41, 97);
            g.drawImage(sheet, originX, originY - 372, Graphics.TOP | Graphics.LEFT);
            g.setClip(originX - 25, originY + 4, 46, 62);
            // The phase picks the sheet row pair: phase * 124 px down, with the right piece 62 px
            // below the left one.
            if(!defeated[0])
                g.drawImage(sheet, originX - 25, originY + 4 - phase * 62 * 2, Graphics.TOP | Graphics.LEFT);
            g.setClip((originX - 25) + 45, originY + 4, 46, 62);
            if(!defeated[1])
                g.drawImage(sheet, (originX - 25) + 45, originY + 4 - 62 - phase * 62 * 2, Graphics.TOP | Graphics.LEFT);
            if(phase == 2 && !defeated[0] && !defeated[1])
                drawSteps(g, originX + 20, 120, 7);
            if(!defeated[2])
            {
                g.setClip(firstX, firstY, 11, 24);
                g.drawImage(sheet, firstX - 41, firstY - 372 - 24, Graphics.TOP | Graphics.LEFT);
            }
            if(!defeated[3])
            {
                g.setClip(secondX, secondY, 11, 24);
                g.drawImage(sheet, secondX - 41, secondY - 372, Graphics.TOP | Graphics.LEFT);
            }
            break;

        case 3: // '\003'
            g.setClip(originX, originY, 144, 176);
            g.drawImage(sheet, originX, originY, Graphics.TOP | Graphics.LEFT);
            // The small piece at originX + 66, originY + 119 is drawn only while the fight is
            // running.
            if(active)
            {
                g.setClip(originX + 66, originY + 119, 11, 7);
                g.drawImage(sheet, originX + 66, originY + 119 - 48 - 176, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(originX + 48, originY + 32, 48, 48);
            if(!defeated[0])
                g.drawImage(sheet, (originX + 48) - 48 * frame, originY + 32 - 176, Graphics.TOP | Graphics.LEFT);
            for(int i = 0; i < sprites.length; i++)
                sprites[i].draw(g);

            break;

        case 4: // '\004'
            frame++;
            if(frame == 3)
                frame = 0;
            // The two side pieces are 25x47 and move outward by leftWidth, mirroring the turret
            // shift in phase 1 of update.
            g.setClip((originX + 1) - leftWidth, originY + 4, 25, 47);
            g.drawImage(sheet, ((originX + 1) - leftWidth) - 60, originY + 4, Graphics.TOP | Graphics.LEFT);
            g.setClip(originX + 32 + leftWidth, originY + 4, 25, 47);
            g.drawImage(sheet, (originX + 34 + leftWidth) - 60, originY + 4, Graphics.TOP | Graphics.LEFT);
            // Before phase 2 the side turrets are drawn under the body, and in phase 2 on top of
            // it.
            if(phase != 2)
            {
                for(int i = 3; i < sprites.length; i++)
                    sprites[i].draw(g);
            }
            g.setClip(originX, originY, 60, 67);
            g.drawImage(sheet, originX, originY, Graphics.TOP | Graphics.LEFT);
            g.setClip(originX + 25, originY + 54, 20, 26);
            g.drawImage(sheet, (originX + 25) - frame * 20, (originY + 54) - 67, Graphics.TOP | Graphics.LEFT);
            if(phase == 1)
            {
            	g.setClip(originX + 18, originY + 14, 24, 21);
                // During phase 1 the middle cell animates over leftWidth. 0 to 2 shows row 0, 3 to
                // 5 row 1, 6 to 8 row 2, 9 to 11 row 3, and 12 to 13 switch to the column 24 px to
                // the right, at row 3. From 14 on nothing is drawn there.
                if(leftWidth < 12)
                    g.drawImage(sheet, ((originX + 18) - 60) - 24, (originY + 14) - (leftWidth / 3) * 21, Graphics.TOP | Graphics.LEFT);
                else
                if(leftWidth < 14)
                    g.drawImage(sheet, (originX + 18) - 60, (originY + 14) - 63, Graphics.TOP | Graphics.LEFT);
            }
            for(int i = 0; i < 3; i++)
                sprites[i].draw(g);
            
            if(phase==2)
            {
            	for(int i = 3;i<sprites.length;i++)
            		sprites[i].draw(g);
            }
            break;

        case 5: // '\005'
            g.drawImage(sheet, originX, originY, Graphics.TOP | Graphics.LEFT);
            for(int i = 0; i < sprites.length; i++)
                sprites[i].draw(g);

            break;
        }
    }

    /**
     * Removes every active missile from the shared game pool, each with its explosion, so no shots
     * are left over when the boss is beaten.
     */
    private final void clearBullets()
    {
        for(int i = 0; i < game.missiles.length; i++)
            if(game.missiles[i].active)
            {
                game.missiles[i].active = false;
                game.missiles[i].explode();
            }

    }

    /**
     * Field order must match loadState exactly. The hitPoints and defeated blocks are written only
     * for types that allocate them, and their lengths come from the type.
     */
    final void saveState(DataOutputStream dataoutputstream)
        throws IOException
    {
        dataoutputstream.writeInt(frame);
        dataoutputstream.writeInt(type);
        dataoutputstream.writeInt(originX);
        dataoutputstream.writeInt(originY);
        dataoutputstream.writeInt(leftX);
        dataoutputstream.writeInt(leftY);
        dataoutputstream.writeInt(leftHeight);
        dataoutputstream.writeInt(leftWidth);
        dataoutputstream.writeInt(firstX);
        dataoutputstream.writeInt(secondX);
        dataoutputstream.writeInt(firstY);
        dataoutputstream.writeInt(secondY);
        dataoutputstream.writeInt(phase);
        dataoutputstream.writeInt(cycle);
        dataoutputstream.writeLong(lastShot);
        dataoutputstream.writeLong(phaseStart);
        dataoutputstream.writeLong(idleStart);
        dataoutputstream.writeLong(spawnStart);
        if(hitPoints != null)
        {
            for(int i = 0; i < hitPoints.length; i++)
                dataoutputstream.writeInt(hitPoints[i]);

        }
        if(defeated != null)
        {
            for(int j = 0; j < defeated.length; j++)
                dataoutputstream.writeBoolean(defeated[j]);

        }
        dataoutputstream.writeBoolean(active);
        for(int k = 0; k < sprites.length; k++)
            sprites[k].save(dataoutputstream);

        if(extras != null)
            extras.saveState(dataoutputstream);
    }

    final void loadState(DataInputStream datainputstream)
        throws IOException
    {
        frame = datainputstream.readInt();
        // The type read here does not reallocate hitPoints, defeated or sprites. The loop counts
        // come from the arrays already built, so the stream must have been written by a Stage of
        // the same type.
        type = datainputstream.readInt();
        originX = datainputstream.readInt();
        originY = datainputstream.readInt();
        leftX = datainputstream.readInt();
        leftY = datainputstream.readInt();
        leftHeight = datainputstream.readInt();
        leftWidth = datainputstream.readInt();
        firstX = datainputstream.readInt();
        secondX = datainputstream.readInt();
        firstY = datainputstream.readInt();
        secondY = datainputstream.readInt();
        phase = datainputstream.readInt();
        cycle = datainputstream.readInt();
        lastShot = datainputstream.readLong();
        phaseStart = datainputstream.readLong();
        idleStart = datainputstream.readLong();
        spawnStart = datainputstream.readLong();
        if(hitPoints != null)
        {
            for(int i = 0; i < hitPoints.length; i++)
                hitPoints[i] = datainputstream.readInt();

        }
        if(defeated != null)
        {
            for(int j = 0; j < defeated.length; j++)
                defeated[j] = datainputstream.readBoolean();

        }
        active = datainputstream.readBoolean();
        for(int k = 0; k < sprites.length; k++)
            sprites[k].load(datainputstream);

        // This must mirror the null check in saveState, or the remaining bytes would be misread.
        if(extras != null)
            extras.restoreState(datainputstream);
    }
}
