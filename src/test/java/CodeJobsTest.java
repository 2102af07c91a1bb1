/*
 * Runs the code jobs in name order on one shared game whose record store starts empty. The first
 * two tests check a load and a code while nothing is saved. The third finishes a run with five
 * missions already marked done, reads the eight-letter code the result shows, and enters it again
 * to check that credits, weapon, armor and ship row come back. The last test enters a wrong code
 * while that code is stored. It checks that the run starts over with 10000 credits.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 12 and 13 on a fresh record store: load with no save, and codes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CodeJobsTest extends HostTest {

    /**
     * Goes from the main menu, through FIRE, two DOWNs and FIRE, to state 12. It then sets the
     * code directly instead of typing letters, and submits it with LEFT and FIRE.
     */
    static void enterCode(String code) throws Exception {
        toMainMenu();
        press(FIRE);
        press(DOWN, 2);
        press(FIRE);
        assertEquals(12, game.state);
        press(UP);
        // The code is written on the display's event thread, between two frames, so no frame sees
        // the field half set.
        serially(() -> game.code = code);
        press(LEFT);
        press(FIRE);
    }

    @Test
    public void a_loadWithNoSaveStartsTheFirstMission() throws Exception {
        toMainMenu();
        press(FIRE);
        press(DOWN);
        press(FIRE);
        // Loading takes several frames, so the test waits for state 5 instead of asserting at
        // once.
        waitFor(() -> game.state == 5);
        assertEquals(0, game.level);
        assertEquals(10000, game.score);
        // RIGHT_SOFT, UP and FIRE leave the mission for the main menu, which the next test's
        // enterCode waits for.
        press(RIGHT_SOFT);
        press(UP);
        press(FIRE);
        waitFor(() -> game.state == 1);
    }

    @Test
    public void b_aCodeIsRefusedWhileNoneIsSaved() throws Exception {
        enterCode("ABCDEFGH");
        assertEquals(4, game.state);
        // A refused code is emptied and the game goes to state 4 instead of loading.
        assertEquals("", game.code);
        press(UP);
        press(FIRE);
    }

    @Test
    public void c_theSixthMissionSavesACodeThatRestoresTheRun() throws Exception {
        MissionJobsTest.startMission(0);
        serially(() -> {
            // The fill's end index is exclusive, so missions 1 to 5 are marked done; beating
            // mission 0 then completes all six.
            java.util.Arrays.fill(game.completed, 1, 6, true);
            game.score = 40000;
            game.player.weapon = 3;
            game.player.armor = 30;
            game.player.row = 1;
        });
        MissionJobsTest.beatBoss();
        waitFor(() -> game.state == 7);
        // Credits are read after the boss reward, at the result screen, because the code must
        // restore exactly this value.
        int credits = game.score;
        press(FIRE);
        String code = game.code;
        assertTrue(code.matches("[A-Z]{8}"));
        press(FIRE);
        // After the code screen the game reaches state 13. LEFT, FIRE and FIRE pass it on toward
        // the main menu that enterCode needs.
        waitFor(() -> game.state == 13);
        press(LEFT);
        press(FIRE);
        press(FIRE);
        enterCode(code);
        // An accepted code leads to state 2, while a refused one stops at state 4.
        assertEquals(2, game.state);
        press(FIRE);
        // The player object is rebuilt on entering state 14, so the test waits for it before
        // reading its fields.
        waitFor(() -> game.state == 14 && game.player != null);
        assertEquals(credits, game.score);
        assertEquals(3, game.player.weapon);
        assertEquals(30, game.player.armor);
        assertEquals(1, game.player.row);
    }

    @Test
    public void d_aWrongCodeGoesBackToTheStartMenuAndKeepsTheNewRunsCredits() throws Exception {
        // Forcing state 1 puts the game on the main menu, wherever the previous test left it.
        game.setState(1);
        enterCode("ZZZZZZZZ");
        assertEquals(4, game.state);
        assertEquals("", game.code);
        // Two FIREs from state 4 follow the new-game path to state 14. The 10000 credits show that
        // nothing from the saved run carried over.
        press(FIRE);
        press(FIRE);
        waitFor(() -> game.state == 14 && game.player != null);
        assertEquals(10000, game.score);
    }
}
