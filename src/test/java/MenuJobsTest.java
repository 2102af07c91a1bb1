/*
 * Checks the main menu's six entries one by one, each test starting at the main menu with the
 * cursor on the first entry. Options and scrolling are read straight from game fields. Saved
 * options are checked on a second Game that shares the canvas and reads the store in initGame. The
 * quit test runs last because of its z name, since ending the midlet leaves nothing for later
 * tests.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 to 6: start, options, manual, high scores, credits and, last, quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends HostTest {

    /**
     * The menu wraps, so pressing UP from any of the six entries reaches entry 0 within five
     * presses.
     */
    @Before
    public void atMainMenu() throws Exception {
        toMainMenu();
        while (game.cursor != 0) {
            press(UP);
        }
    }

    @Test
    public void startShowsMenuThatWraps() throws Exception {
        // UP from entry 0 wraps to entry 5, and DOWN from 5 wraps back to 0.
        press(UP);
        assertEquals(5, game.cursor);
        press(DOWN);
        assertEquals(0, game.cursor);
        // This uses the key code mapped to the Canvas DOWN action rather than the numeric key, so
        // it also checks game-action mapping. Each serially call already sleeps 150 ms.
        serially(() -> view.keyPressed(view.getKeyCode(javax.microedition.lcdui.Canvas.DOWN)));
        serially(() -> view.keyReleased(view.getKeyCode(javax.microedition.lcdui.Canvas.DOWN)));
        assertEquals(1, game.cursor);
    }

    @Test
    public void optionsCycleAndAreSavedForTheNextStart() throws Exception {
        press(DOWN);
        press(FIRE);
        assertEquals(3, game.state);
        int difficulty = game.difficulty;
        press(FIRE);
        // Difficulty cycles through three values, so for example 2 becomes 0.
        assertEquals((difficulty + 1) % 3, game.difficulty);
        press(DOWN);
        press(FIRE);
        assertEquals(0, game.soundOn);
        press(DOWN);
        press(FIRE);
        assertEquals(1, game.state);
        // No frame runs on this second Game. initGame alone must load the saved difficulty and
        // sound values.
        Game restarted = new Game();
        restarted.canvas = view;
        restarted.initGame();
        assertEquals((difficulty + 1) % 3, restarted.difficulty);
        assertEquals(0, restarted.soundOn);
    }

    @Test
    public void manualScrollsFiveLinesWithinItsBounds() throws Exception {
        press(DOWN, 2);
        press(FIRE);
        assertEquals(10, game.state);
        // There are 78 help lines. Each DOWN moves the top line by five, so two presses give 10.
        // Fourteen more would give 80, but the top line stops at 73, which is 78 minus 5.
        assertEquals(78, game.helpLines.length);
        assertNotNull(game.helpLines[77]);
        press(UP);
        assertEquals(0, game.cursor);
        press(DOWN, 2);
        assertEquals(10, game.cursor);
        press(DOWN, 14);
        assertEquals(73, game.cursor);
        press(RIGHT_SOFT);
        assertEquals(1, game.state);
    }

    @Test
    public void highScoresShowFiveHighestFirst() throws Exception {
        press(DOWN, 3);
        press(FIRE);
        assertEquals(9, game.state);
        // A fresh memory store yields this default table, already sorted.
        assertArrayEquals(new int[] { 30000, 24000, 18000, 12000, 6000 }, game.highScores);
        assertEquals("Peter", game.highNames[0]);
        press(FIRE);
        assertEquals(1, game.state);
    }

    @Test
    public void creditsCycleFivePages() throws Exception {
        press(DOWN, 4);
        press(FIRE);
        assertEquals(11, game.state);
        // Waiting for page 4 and then page 0 shows that the pages cycle back after the fifth.
        waitFor(() -> game.creditIndex == 4);
        waitFor(() -> game.creditIndex == 0);
        press(FIRE);
        assertEquals(1, game.state);
    }

    @Test
    public void zQuitEndsTheMidlet() throws Exception {
        // Quit is the sixth entry, five DOWNs from the top. The test passes once the emulator's
        // current midlet is no longer this one.
        press(DOWN, 5);
        press(FIRE);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
