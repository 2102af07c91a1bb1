/*
 * Checks the new-game path and the hangar on one run carried through all four tests in name order.
 * The first test picks the pilot and starts the 10000 credits. The second moves on from the world
 * map to the hangar menu in phase 3. The last two buy from the hangar rows, setting credits
 * directly where needed. Each purchase is checked against the credits and player fields it should
 * change. Refusals for price, ownership or ship level leave both unchanged.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7 to 9: a new game through the story to the pilot choice, the world map and briefing, the hangar. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopJobsTest extends HostTest {

    @Test
    public void a_newGameTellsTheStoryAndChoosesAPilot() throws Exception {
        // FIRE leads from the main menu to state 4 and then to the scrolling story in state 2. The
        // test waits until the text has scrolled into view before FIRE skips on to state 14.
        toMainMenu();
        press(FIRE);
        assertEquals(4, game.state);
        press(FIRE);
        assertEquals(2, game.state);
        waitFor(() -> game.scrollY < view.getHeight());
        press(FIRE);
        waitFor(() -> game.state == 14);
        assertEquals(0, game.phase);
        // The pilot cursor wraps over three pilots: RIGHT goes 0 to 1, two LEFTs go 1 to 0 to 2,
        // and RIGHT goes 2 to 0.
        press(RIGHT);
        assertEquals(1, game.cursor);
        press(LEFT, 2);
        assertEquals(2, game.cursor);
        press(RIGHT);
        assertEquals(0, game.cursor);
        press(FIRE);
        assertEquals(1, game.phase);
        assertEquals(6, game.player.speed);
        assertEquals(1, game.player.power);
        assertEquals(10000, game.score);
    }

    @Test
    public void b_worldMapSkipsFinishedMissionsAndOpensTheBriefing() throws Exception {
        assertEquals(0, game.cursor);
        // With mission 1 marked done, RIGHT jumps from 0 to 2. LEFT goes back to 0, and another
        // LEFT wraps to 5, the last of six. The flag is cleared again before the briefing opens.
        game.completed[1] = true;
        press(RIGHT);
        assertEquals(2, game.cursor);
        press(LEFT);
        assertEquals(0, game.cursor);
        press(LEFT);
        assertEquals(5, game.cursor);
        game.completed[1] = false;
        // LEFT_SOFT opens the briefing in phase 2 with its wrapped text. RIGHT_SOFT returns to
        // phase 1 and empties the lines, and a second RIGHT_SOFT opens the hangar menu in phase 3.
        press(LEFT_SOFT);
        assertEquals(2, game.phase);
        assertTrue(game.textLines.size() > 3);
        press(RIGHT_SOFT);
        assertEquals(1, game.phase);
        assertEquals(0, game.textLines.size());
        press(RIGHT_SOFT);
        assertEquals(3, game.phase);
    }

    /** Enters hangar row n (armor, repairs, weapons, ships) from the hangar menu. */
    private static void openHangarRow(int n) throws Exception {
        // Rows start at phase 4, so row n opens phase 4 + n. This needs the hangar menu cursor on
        // row 0 beforehand.
        assertEquals(3, game.phase);
        press(DOWN, n);
        press(LEFT_SOFT);
        assertEquals(4 + n, game.phase);
    }

    @Test
    public void c_armorAndRepairsSellOnlyAffordableUpgrades() throws Exception {
        openHangarRow(0);
        // The second armor entry cannot be bought with 10000 credits. The first costs exactly
        // 10000 and gives armor 20.
        press(DOWN);
        press(LEFT_SOFT);
        assertEquals("too expensive", 10000, game.score);
        press(UP);
        press(LEFT_SOFT);
        assertEquals(0, game.score);
        assertEquals(20, game.player.armor);
        game.score = 30000;
        // The entry already owned is refused even with 30000 credits. The second entry then costs
        // 20000 and gives armor 30.
        press(LEFT_SOFT);
        assertEquals("already owned", 30000, game.score);
        press(DOWN);
        press(LEFT_SOFT);
        assertEquals(10000, game.score);
        assertEquals(30, game.player.armor);
        press(RIGHT_SOFT);
        openHangarRow(1);
        // The first repair entry is refused at full health. From health 40, the second repairs 50
        // points at 50 credits each, costing 2500 and reaching 90. The third fills to 100.
        press(LEFT_SOFT);
        assertEquals("full health", 10000, game.score);
        game.player.health = 40;
        press(DOWN);
        press(LEFT_SOFT);
        assertEquals(10000 - 50 * 50, game.score);
        assertEquals(90, game.player.health);
        press(DOWN);
        press(LEFT_SOFT);
        assertEquals(100, game.player.health);
        press(RIGHT_SOFT);
    }

    @Test
    public void d_weaponsNeedTheShipLevelAndShipsAreUpgrades() throws Exception {
        game.score = 100000;
        openHangarRow(2);
        // The fourth weapon entry is refused on ship level 1. The first costs 2000 and gives
        // weapon 1, and buying it again is refused.
        press(DOWN, 3);
        press(LEFT_SOFT);
        assertEquals("needs ship level 2", 0, game.player.weapon);
        press(UP, 3);
        press(LEFT_SOFT);
        assertEquals(1, game.player.weapon);
        assertEquals(98000, game.score);
        press(LEFT_SOFT);
        assertEquals("already owned", 98000, game.score);
        // RIGHT switches to the secondary column. There the second entry costs 7000 and gives bomb
        // type 1 with two bombs, while the lower first entry is refused.
        press(RIGHT);
        assertEquals(1, game.subCursor);
        press(DOWN);
        press(LEFT_SOFT);
        assertEquals(1, game.player.bombType);
        assertEquals(2, game.player.bombs);
        assertEquals(91000, game.score);
        press(UP);
        press(LEFT_SOFT);
        assertEquals("a lower secondary", 1, game.player.bombType);
        press(RIGHT_SOFT);
        // The first ship costs 15000, sets row 1 and resets armor to 0. Moving away and back and
        // buying it again is refused.
        openHangarRow(3);
        press(LEFT_SOFT);
        assertEquals(1, game.player.row);
        assertEquals(76000, game.score);
        assertEquals(0, game.player.armor);
        press(LEFT);
        press(RIGHT);
        press(LEFT_SOFT);
        assertEquals("already owned", 76000, game.score);
        press(RIGHT_SOFT);
        // With the new ship the fourth weapon entry sells, giving weapon 4 for 6000.
        openHangarRow(2);
        press(DOWN, 3);
        press(LEFT_SOFT);
        assertEquals(4, game.player.weapon);
        assertEquals(70000, game.score);
    }
}
