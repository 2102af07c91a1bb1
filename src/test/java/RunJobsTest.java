/*
 * Runs a game over into the high-score table, then a pause, save, resume, exit and load. The first
 * test's saved table is read back by a second Game through initGame. The second test records the
 * level, credits, health, enemy count and summed burst intervals while the save runs. It then
 * compares them after exiting to the main menu and loading.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 11 and 12: game over with a new high score; pause, save, resume, exit and load. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RunJobsTest extends HostTest {

    @Test
    public void a_gameOverEntersANameIntoTheSavedTable() throws Exception {
        MissionJobsTest.startMission(0);
        serially(() -> {
            // One life, one health point and no blinking mean the enemy shot ends the game,
            // reaching state 8. The 20000 credits beat the lowest entry of 6000.
            game.score = 20000;
            game.player.lives = 1;
            game.player.health = 1;
            game.player.blinking = false;
            game.missiles[0].spawn(11, game.player.x, game.player.y - 30, 270, 10, 4);
        });
        waitFor(() -> game.state == 8);
        press(FIRE);
        // A qualifying score goes from the game over screen to name entry, state 13.
        assertEquals(13, game.state);
        // Names are checked with trim, since they are stored padded. UP, UP and DOWN leave "A",
        // and RIGHT then DOWN adds a "Z" in the next place.
        press(UP, 2);
        press(DOWN);
        assertEquals("A", game.highNames[4].trim());
        press(RIGHT);
        press(DOWN);
        assertEquals("AZ", game.highNames[4].trim());
        press(LEFT, 3);
        // Three LEFTs put the cursor on position 8. A FIRE there removes the last letter and
        // leaves "A", and RIGHT then FIRE finishes the entry.
        assertEquals(8, game.cursorPos);
        press(FIRE);
        assertEquals("A", game.highNames[4].trim());
        press(RIGHT);
        press(FIRE);
        assertEquals(9, game.state);
        // 20000 takes third place and the lowest score, 6000, drops out.
        assertArrayEquals(new int[] { 30000, 24000, 20000, 18000, 12000 }, game.highScores);
        assertEquals("A", game.highNames[2].trim());
        Game restarted = new Game();
        restarted.canvas = view;
        restarted.initGame();
        assertArrayEquals(game.highScores, restarted.highScores);
        assertEquals(game.highNames[2], restarted.highNames[2]);
        press(FIRE);
    }

    @Test
    public void b_pauseSavesResumesExitsAndLoads() throws Exception {
        // Mission 2 is used so that the loaded level is told apart from the default level 0.
        // Blinking with a counter far below zero keeps the player from being hit.
        MissionJobsTest.startMission(2);
        serially(() -> {
            game.score = 12345;
            game.player.health = 37;
            game.player.blinking = true;
            game.player.blinkCounter = Integer.MIN_VALUE / 2;
        });
        // RIGHT_SOFT pauses the game. DOWN then UP return to the first entry, and FIRE starts the
        // save.
        press(RIGHT_SOFT);
        assertTrue(game.paused);
        press(DOWN);
        press(UP);
        press(FIRE);
        // The frame counter runs down during the save. The enemies are sampled when it reads 7, so
        // the sample matches the saved state.
        waitFor(() -> game.pauseMenu.saveFrames == 7);
        int enemies = game.foregroundEnemies.size() + game.backgroundEnemies.size();
        int bursts = burstIntervals();
        assertTrue(bursts > 0);
        waitFor(() -> game.pauseMenu.saveFrames == 0);
        // DOWN and FIRE resume play. The 500 ms of play lets the live state move away from the
        // save before exiting.
        press(DOWN);
        press(FIRE);
        assertFalse(game.paused);
        Thread.sleep(500);
        press(RIGHT_SOFT);
        press(UP);
        press(FIRE);
        waitFor(() -> game.state == 1);
        // From the main menu, FIRE, DOWN and FIRE load the saved run.
        press(FIRE);
        press(DOWN);
        press(FIRE);
        waitFor(() -> game.state == 5);
        assertEquals(2, game.level);
        assertEquals(12345, game.score);
        assertEquals(37, game.player.health);
        assertEquals(enemies, game.foregroundEnemies.size() + game.backgroundEnemies.size());
        assertEquals(bursts, burstIntervals());
    }

    /**
     * Sums burst intervals over both enemy lists as a check that the enemies' timing was saved and
     * restored.
     */
    static int burstIntervals() {
        int sum = 0;
        for (Object o : game.foregroundEnemies) {
            sum += ((Enemy) o).burstInterval;
        }
        for (Object o : game.backgroundEnemies) {
            sum += ((Enemy) o).burstInterval;
        }
        return sum;
    }
}
