/*
 * Drives one mission from the briefing to the boss and the result. startMission and beatBoss are
 * shared with the code and run tests. startMission goes from the main menu to state 5 on the
 * chosen mission. beatBoss jumps the map to its end, clears the boss's escort and leaves each boss
 * part one hit point, so that auto-fire finishes it. The boss test has no setup of its own and
 * relies on the mission the first test left running.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 10: a mission, from the briefing through the fight and the boss to the result and the shop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionJobsTest extends HostTest {

    /** Main menu, Play, New Game, story, first pilot, then the briefing of the given mission. */
    static void startMission(int mission) throws Exception {
        // Three FIREs from the main menu reach state 14 at the pilot choice, and the next FIRE
        // takes the first pilot. RIGHT moves the world-map cursor once per mission, which lands on
        // the given index only while no earlier mission is finished, since finished missions are
        // skipped.
        toMainMenu();
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitFor(() -> game.state == 14);
        press(FIRE);
        press(RIGHT, mission);
        // The two LEFT_SOFT presses open the briefing and then start the mission.
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitFor(() -> game.state == 5);
    }

    /**
     * Returns the first foreground enemy that is both launched and alive, or null if none is.
     */
    static Enemy firstLaunched() {
        for (Object o : game.foregroundEnemies) {
            Enemy e = (Enemy) o;
            if (e.launched && e.alive) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void a_shipFliesFiresAndTrades() throws Exception {
        startMission(0);
        int scroll = game.map.scrollY;
        int x = game.player.x;
        // Holding the mapped LEFT action moves the ship left. Because the map scrolls upward,
        // scrollY meanwhile drops.
        hold(view.getKeyCode(javax.microedition.lcdui.Canvas.LEFT), 300);
        assertTrue(game.player.x < x);
        assertTrue(game.map.scrollY < scroll);
        hold(FIRE, 400);
        // The starting weapon fires two shots per volley, so a 400 ms hold gives at least two.
        assertTrue(activeShots(0) >= 2);
        // '*' turns auto-fire on and then off again, so the bomb test below starts without
        // auto-fire.
        press('*');
        assertTrue(game.player.autoFire);
        press('*');
        press('0');
        // One bomb was used, leaving one, and it shows up as a single shot of type 21.
        assertEquals(1, game.player.bombs);
        assertEquals(1, activeShots(21));
        waitFor(() -> firstLaunched() != null);
        int credits = game.score;
        int[] points = new int[1];
        // The enemy is placed 50 pixels above the ship with one hit point, so the next shot kills
        // it. Its points go into an array because the lambda cannot assign a local.
        serially(() -> {
            Enemy e = firstLaunched();
            e.posX = game.player.x;
            e.posY = game.player.y - 50;
            e.hp = 1;
            points[0] = e.points;
        });
        press(FIRE);
        // Other kills may add credits too, so the check is "at least".
        waitFor(() -> game.score >= credits + points[0]);
        serially(() -> {
            // A blinking player is not hit, so blinking is switched off before an enemy shot of
            // type 11 is spawned 30 pixels above, heading at angle 270.
            game.player.blinking = false;
            game.missiles[0].spawn(11, game.player.x, game.player.y - 30, 270, 10, 4);
        });
        waitFor(() -> game.player.health < 100);
    }

    /** Counts the player's active shots of a type. */
    static int activeShots(int type) {
        int n = 0;
        for (Missile m : game.player.missiles) {
            if (m.active && m.type == type) {
                n++;
            }
        }
        return n;
    }

    /** Jumps to the end of the map, where the boss arrives, and shoots it down with its parts weakened. */
    static void beatBoss() throws Exception {
        serially(() -> {
            // Both scroll fields are set, so the jump holds when the scroll is restored. The
            // redraw flag makes the map repaint at the new place.
            game.map.scrollY = game.map.savedScrollY = 1000;
            game.map.redraw = true;
            game.player.blinking = true;
            // Blinking with a counter far below zero keeps the player unhittable for the whole
            // boss fight.
            game.player.blinkCounter = Integer.MIN_VALUE / 2;
        });
        waitFor(() -> game.stageReached);
        waitFor(() -> game.stage.active);
        serially(() -> {
            // The boss advances past its first phase only once its escort sprites are dead.
            for (Enemy e : game.stage.sprites) {
                e.alive = false;
            }
            java.util.Arrays.fill(game.stage.hitPoints, 1);
            // Puts the ship under the first column of boss parts, so auto-fire hits them.
            game.player.x = game.stage.originX + 16;
            game.player.autoFire = true;
        });
        waitFor(() -> !game.stage.visible);
    }

    @Test
    public void b_bossArrivesAtTheEndAndIsBeaten() throws Exception {
        int credits = game.score;
        beatBoss();
        // The boss pays 5000 plus 3000 per difficulty step. The 1000 tolerance allows for kills
        // made during the fight.
        assertEquals(credits + 5000 + 3000 * game.difficulty, game.score, 1000);
        waitFor(() -> game.state == 7 && game.completed[0]);
        press(FIRE);
        waitFor(() -> game.state == 14);
        // After the result the world map is back in phase 1, with its cursor on mission 1, the
        // next one not yet done.
        assertEquals(1, game.phase);
        assertEquals(1, game.cursor);
    }
}
