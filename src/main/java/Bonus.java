/*
 * Models one short-lived game object: types 0 to 6 are fixed-length animations that expire after a
 * set frame count, and types 7 to 13 are pickups that fall two pixels per update and apply an
 * effect when they overlap the player. start picks the sprite sheet and lifetime, and update moves
 * the object or checks whether it has expired. paint draws the current cell and is the only place
 * the frame counter advances, so animation time passes only while the object is painted. saveState
 * and restoreState write and read the same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bonus{

    boolean active;
    /**
     * Frame count after which types 0 to 6 go inactive; falling pickups never read it.
     */
    int duration;
    /**
     * Incremented only by paint and halved there to choose the animation cell.
     */
    int frame;
    Image image;
    Game game;
    int type;
    /**
     * Weapon level carried by type 13; start does not set it.
     */
    int value;
    int x, y;

    public Bonus(Game g) {
        game = g;
    }

    public final void start(int bonusType, int startX, int startY) {
        type = bonusType;
        frame = 0;

        // types below 7 use the first sprite sheet, the others the second
        if (type < 7) {
            image = game.effectImages[0];
        } else {
            image = game.effectImages[1];
        }

        x = startX;
        y = startY;
        active = true;
        // Lifetimes are counted in painted frames, and each cell shows for two frames, so 12 gives
        // six cells; types 7 and above keep whatever duration was there before.
        switch (type) {
            case 0:
                duration = 10;
                break;
            case 1:
            case 4:
            case 5:
            case 6:
                duration = 12;
                break;
            case 2:
                duration = 14;
                break;
            case 3:
                duration = 8;
                break;
            default:
                break;
        }
    }

    public final void update() {
        if (!active) {
            return;
        }
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Because paint advances frame, an expiry here needs the object to have been
                // painted duration times.
                if (frame >= duration) {
                    active = false;
                    return;
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // Falls two pixels per update and goes inactive once y reaches 212.
                y += 2;
                if (y >= 212) {
                    active = false;
                }
                collect();
                break;
            default:
                break;
        }
    }

    /**
     * Tests overlap between a 16 pixel box centred on the bonus and a box derived from the
     * player's position and size, then clears active and applies the type's effect. With
     * player.size 24 and player.x 100, playerLeft is 96 and playerRight 112, so any bonus with x
     * from 88 to 120 overlaps horizontally.
     */
    public final void collect() {
        Player2 player = game.player;
        int playerLeft;
        int playerTop;
        int bonusRight = x + 8;
        int bonusBottom = y + 8;
        
        playerLeft = player.x - (player.size - 16) / 2;
        playerTop = player.y - (player.size - 16) / 2;
        int playerRight = playerLeft + player.size - 8;
        int playerBottom = playerTop + player.size - 8;
        if (bonusRight < playerLeft || x - 8 > playerRight
                || bonusBottom < playerTop || y - 8 > playerBottom) {
            return;
        }
        active = false;
        
        // Types 7, 8 and 9 add 25, 50 or 75 health, capped at 100; a life is added only while
        // below 99; types 11 and 12 add a fixed score.
        switch (type) {
            case 7:
            case 8:
            case 9:
                player.health += 25 + 25 * (type - 7);
                if (player.health > 100) {
                    player.health = 100;
                }
                break;
            case 10:
                if (player.lives < 99) {
                    player.lives++;
                }
                break;
            case 11:
                game.score += 800;
                break;
            case 12:
                game.score += 1200;
                break;
            case 13:
                // The weapon only steps up to value + 1, and only when it is not past value and
                // maxWeaponLevel is at least value / 3 + 1; for value 4 that needs 2 or more.
                if (value >= player.weapon && (value / 3 + 1) <= player.maxWeaponLevel) {
                    player.weapon = value + 1;
                }
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics g) {
        if (!active) {
            return;
        }
        int animationStep;
        int bonusWidth;
        int bonusHeight;

        // Each animation cell stays on screen for two painted frames.
        animationStep = frame / 2;
        // Each case clips to one cell and offsets the sheet so that cell lands inside the clip;
        // for type 2 at frame 5, step 2 shifts the sheet 64 pixels left.
        switch (type) {
            case 0:
                bonusWidth = 16;
                bonusHeight = 16;
                g.setClip(x - bonusWidth / 2, y - bonusHeight / 2, bonusWidth, bonusHeight);
                g.drawImage(image, x - bonusWidth / 2 - 210, y - bonusHeight / 2 - 32 - animationStep * 16, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                bonusWidth = 30;
                bonusHeight = 42;
                g.setClip(x - 15, y - bonusHeight / 2, bonusWidth, bonusHeight);
                g.drawImage(image, x - 15 - animationStep * bonusWidth, y - 32 - bonusHeight / 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                bonusWidth = 32;
                bonusHeight = 32;
                g.setClip(x - 16, y - 16, bonusWidth, bonusHeight);
                g.drawImage(image, x - 16 - animationStep * bonusWidth, y - 16, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                bonusWidth = 30;
                bonusHeight = 42;
                g.setClip(x - 15, y - bonusHeight / 2, bonusWidth, bonusHeight);
                g.drawImage(image, x - 15 - 180, y - bonusHeight / 2 - 32 - animationStep * bonusHeight, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
            case 5:
            case 6:
                bonusWidth = 30;
                bonusHeight = 42;
                g.setClip(x - 15, y - bonusHeight / 2, bonusWidth, bonusHeight);
                // Types 4, 5 and 6 read cells (7 - type) * 42 pixels below a 32 pixel top band, so
                // type 4 starts 158 pixels down and type 6 starts 74 pixels down.
                g.drawImage(image, x - 15 - animationStep * bonusWidth,
                        y - 32 - bonusHeight / 2 - (7 - type) * bonusHeight, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                bonusWidth = 16;
                bonusHeight = 16;
                g.setClip(x - bonusWidth / 2, y - bonusHeight / 2, bonusWidth, bonusHeight);

                // Pickups sit side by side in one 16 pixel row of the second sheet, so type 9
                // takes the cell 32 pixels in.
                g.drawImage(image, x - bonusWidth / 2 - (type - 7) * bonusWidth, y-bonusHeight / 2, Graphics.TOP | Graphics.LEFT);
                break;
        }
        // Advanced after drawing, so the first paint shows cell 0.
        frame++;
    }

    public final void saveState(DataOutputStream out) throws IOException {
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(frame);
        out.writeInt(duration);
        out.writeInt(type);
        out.writeInt(value);
        out.writeBoolean(active);
    }

    public final void restoreState(DataInputStream in) throws IOException {
        x = in.readInt();
        y = in.readInt();
        frame = in.readInt();
        duration = in.readInt();
        type = in.readInt();
        value = in.readInt();
        active = in.readBoolean();
        // The image is not stored in the record, so it is picked again from type using the same
        // rule as start.
        if (type < 7) {
            image = game.effectImages[0];
        } else {
            image = game.effectImages[1];
        }
    }
}
