/*
 * Checks the game rules on separate Game objects built by mission, so that no frame runs during a
 * check. Each test builds the objects it needs and drives methods such as tryMove, update,
 * checkBulletHits, hitPlayer and collect by hand. It then asserts the exact numbers that result.
 * Launch, movement, hits, damage, boss phases, pickups, weapons, scrolling, sines, text wrapping
 * and score sorting are all checked this way.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the jobs rest on, checked on a Game of their own (beside the running one, whose
 * canvas they share) so that no frame runs in between.
 */
public class RulesTest extends HostTest {

    /** A mission's objects as startLevel and createSprites build them, without the art. */
    static Game mission(int level) {
        // Builds a mission's objects without its art: two empty effect image slots, a player,
        // sprites, the map file for level + 1, a single bonus type 11, and 10000 credits.
        Game g = new Game();
        g.canvas = view;
        g.level = level;
        g.soundManager = new SoundManager(g);
        g.effectImages = new Image[2];
        g.player = new Player2(g);
        g.createSprites();
        g.map = new TileMap();
        g.map.loadLevel(g, "/l/L.MAP", 13, 200, level + 1);
        g.bonusTypes = new int[] { 11 };
        g.score = 10000;
        return g;
    }

    /**
     * The same byte is passed as both direction arguments. loadStats(false) fills in hit points,
     * points and the other stats for the type.
     */
    static Enemy enemy(Game g, int type, int x, int y, int direction) {
        Enemy e = new Enemy(g);
        e.setup((byte) type, x, y, (byte) direction, (byte) direction);
        e.loadStats(false);
        return e;
    }

    @Test
    public void enemiesLaunchWhenTheirRowComesIntoView() {
        Game g = mission(1);
        Enemy tank = enemy(g, 0, 100, 300, 0);
        // tryMove takes the view's x and y offsets. At y 300 with offset 320 the enemy is still
        // above the view, while offset 250 launches it at 100 - 16 = 84 and 300 - 250 = 50.
        assertFalse("above the view: stop the queue", tank.tryMove(16, 320));
        assertTrue(tank.tryMove(16, 250));
        assertTrue(tank.launched);
        assertEquals(84, tank.posX);
        assertEquals(50, tank.posY);
        Enemy turret = enemy(g, 2, 100, 300, 0);
        assertTrue(turret.tryMove(16, 250));
        // A type 2 enemy stays in the queue, tryMove still returning true, until the player's y is
        // 100.
        assertFalse("waits until the player is near", turret.launched);
        g.player.y = 100;
        assertTrue(turret.tryMove(16, 250));
        assertTrue(turret.launched);
        Enemy side = enemy(g, 7, 100, 300, 2);
        assertTrue(side.tryMove(16, 150));
        // Type 7 with direction 2 starts just off the left edge, at -halfWidth + 2.
        assertEquals(-side.halfWidth + 2, side.posX);
    }

    @Test
    public void groundEnemiesTurnAtObstaclesAndAfterACrash() {
        Game g = mission(1);
        Enemy tank = enemy(g, 0, 88, 60, 0);
        // With zero offsets the tank launches at its own position. One update then moves it from
        // 60 to 63.
        tank.tryMove(0, 0);
        tank.update();
        assertEquals("tile 30 may be crossed", 63, tank.posY);
        // Once every tile is 0 the next step is blocked, so the tank turns in place instead of
        // moving.
        for (byte[] row : g.map.tiles) {
            java.util.Arrays.fill(row, (byte) 0);
        }
        tank.update();
        assertTrue(tank.turning);
        assertEquals(63, tank.posY);
        for (int i = 0; i < tank.cooldown; i++) {
            tank.update();
        }
        assertFalse(tank.turning);
        // After cooldown ticks the turn ends with the heading at 315.
        assertEquals(315, tank.moveAngle);
        tank.turning = true;
        // A counter of -1 stands for a crash. The turn then lasts cooldown + 1 ticks, and the
        // heading moves on from 315 to 0.
        tank.counter = -1;
        for (int i = 0; i < tank.cooldown; i++) {
            tank.update();
        }
        assertTrue("a crash pauses one tick longer", tank.turning);
        tank.update();
        assertEquals(0, tank.moveAngle);
    }

    @Test
    public void playerShotsKillEnemiesForCreditsAndABonusLife() {
        Game g = mission(0);
        Enemy e = enemy(g, 0, 80, 100, 0);
        int hp = e.hp;
        Missile shot = g.player.missiles[0];
        // A shot whose damage is one less than the enemy's hit points leaves it at 1, and the shot
        // is spent.
        shot.spawn(0, 80, 100, 90, hp - 1, 6);
        e.checkBulletHits();
        assertTrue(e.alive);
        assertEquals(1, e.hp);
        assertFalse("a shot is used up", shot.active);
        // A type 21 bomb does no damage until its done flag is set.
        shot.spawn(21, 80, 100, 90, 5, 6);
        e.checkBulletHits();
        assertEquals("a bomb hits only once it bursts", 1, e.hp);
        shot.done = true;
        // Credits are set so that the kill lands exactly on 50000, which also grants a life. The
        // kill starts the first effect, using the bonus list set in mission.
        g.score = 50000 - e.points;
        int lives = g.player.lives;
        e.checkBulletHits();
        assertFalse(e.alive);
        assertEquals(50000, g.score);
        assertEquals(lives + 1, g.player.lives);
        assertTrue("the bomb's blast stays", shot.active);
        assertTrue(g.effects[0].active);
    }

    @Test
    public void enemyShotsCostHealthLessArmor() {
        Game g = mission(0);
        Player2 p = g.player;
        Missile shot = g.missiles[0];
        // The player starts blinking after a reset, so the first hit is ignored.
        shot.spawn(11, p.x, p.y, 270, 10, 4);
        assertFalse("blinking after a reset", shot.hitPlayer());
        p.blinking = false;
        p.armor = 20;
        // With armor 20 a 10-point shot costs 8 health, so health goes from 100 to 92.
        assertTrue(shot.hitPlayer());
        assertEquals(92, p.health);
        shot.spawn(11, p.x + 40, p.y, 270, 10, 4);
        // A shot 40 pixels to the side misses.
        assertFalse(shot.hitPlayer());
        // With 5 health the 8-point hit costs a life. Lives go from 3 to 2, health refills to 100
        // and blinking starts again.
        p.health = 5;
        shot.spawn(11, p.x, p.y, 270, 10, 4);
        assertTrue(shot.hitPlayer());
        assertEquals(2, p.lives);
        assertEquals(100, p.health);
        assertTrue(p.blinking);
    }

    @Test
    public void bossPartsFallToThePlayersShots() {
        Game g = mission(0);
        // With its escort dead, the first update moves the boss from phase 0 to phase 1.
        Stage boss = new Stage(g, 0);
        boss.active = true;
        for (Enemy e : boss.sprites) {
            e.alive = false;
        }
        boss.update();
        assertEquals(1, boss.phase);
        boss.hitPoints[0] = 6;
        Missile shot = g.player.missiles[0];
        // The shot is aimed at the middle of the 32-pixel cell in column 0, row 4, where part 0
        // sits. Six hit points minus 5 leave 1, so the phase holds.
        shot.spawn(0, boss.originX + 16, boss.originY + 4 * 32 + 16, 90, 5, 6);
        boss.update();
        assertEquals(1, boss.hitPoints[0]);
        assertEquals(1, boss.phase);
        shot.spawn(0, boss.originX + 16, boss.originY + 4 * 32 + 16, 90, 5, 6);
        boss.update();
        // A second shot destroys part 0 and moves the boss to phase 2.
        assertTrue(boss.defeated[0]);
        assertEquals(2, boss.phase);
        // Skips to phase 7 and leaves part 3, in row 1, with one hit point. Destroying it hides
        // and stops the boss and pays 5000 + 3000 × difficulty.
        boss.phase = 7;
        boss.hitPoints[3] = 1;
        shot.spawn(0, boss.originX + 16, boss.originY + 32 + 16, 90, 5, 6);
        int credits = g.score;
        boss.update();
        assertFalse(boss.visible);
        assertFalse(boss.active);
        assertEquals(credits + 5000 + 3000 * g.difficulty, g.score);
    }

    @Test
    public void pickupsHealGiveLivesCreditsAndWeaponSteps() {
        Game g = mission(0);
        Player2 p = g.player;
        Bonus b = g.effects[0];
        // Each case is a type, the starting health and the expected health: type 7 heals 50 to 75,
        // and type 9 heals 50 to 100.
        int[][] cases = { { 7, 50, 75 }, { 9, 50, 100 } };
        for (int[] c : cases) {
            p.health = c[1];
            b.start(c[0], p.x, p.y);
            b.collect();
            assertEquals(c[2], p.health);
            assertFalse(b.active);
        }
        // Type 10 adds a life, 3 to 4, and type 12 adds 1200 credits, 10000 to 11200.
        b.start(10, p.x, p.y);
        b.collect();
        assertEquals(4, p.lives);
        b.start(12, p.x, p.y);
        b.collect();
        assertEquals(11200, g.score);
        b.start(11, p.x + 40, p.y);
        b.collect();
        assertTrue("out of reach", b.active);
        // A type 13 step with value 4 does nothing while maxWeaponLevel is 1. With 2, it raises
        // weapon 2 to 5.
        b.start(13, p.x, p.y);
        b.value = 4;
        p.weapon = 2;
        p.maxWeaponLevel = 1;
        b.collect();
        assertEquals("needs maxWeaponLevel 2", 2, p.weapon);
        p.maxWeaponLevel = 2;
        b.start(13, p.x, p.y);
        b.collect();
        assertEquals(5, p.weapon);
    }

    /** Fires one volley (a press lasts two ticks) and counts the shots of the given type. */
    static int volley(Player2 p) {
        // Fire is set before each of two updates, since a press lasts two ticks. Counted shots are
        // switched off so that each volley is counted alone.
        p.fireOnce = true;
        p.update();
        p.fireOnce = true;
        p.update();
        int n = 0;
        for (Missile m : p.missiles) {
            if (m.active) {
                n++;
                m.active = false;
            }
        }
        return n;
    }

    @Test
    public void shotsGrowWithTheWeaponAndBombsWithTheirType() {
        Player2 p = mission(0).player;
        // Weapons 0 to 2 fire two shots, 3 to 5 four, 6 to 8 six, and weapon 9 eight.
        int[] shots = { 2, 2, 2, 4, 4, 4, 6, 6, 6, 8 };
        for (int w = 0; w < 10; w++) {
            p.weapon = w;
            assertEquals("weapon " + w, shots[w], volley(p));
        }
        // Bomb type 4 uses one bomb, 2 to 1, and puts two type 25 shots in the first two slots
        // only.
        p.bombType = 4;
        p.bombPending = true;
        p.update();
        assertEquals(1, p.bombs);
        assertEquals(25, p.missiles[0].type);
        assertEquals(25, p.missiles[1].type);
        assertFalse(p.missiles[2].active);
        // With no bombs left, a pending bomb fires nothing.
        p.bombs = 0;
        p.bombPending = true;
        p.missiles[0].active = p.missiles[1].active = false;
        p.update();
        assertFalse(p.missiles[0].active);
    }

    @Test
    public void mapsScrollUpAndLoopOrStop() {
        TileMap map = mission(1).map;
        // Scrolling from 1 reaches 0. On a map that does not loop, the next update sets the step
        // to 0 and scrolling stops.
        map.scrollY = 1;
        map.updateScroll();
        assertEquals(0, map.scrollY);
        map.updateScroll();
        assertEquals(0, map.scrollStep);
        // A looping map at the top jumps to the row after loopRow, 27 × 16 = 432. The saved
        // position is one pixel further, 433.
        map.looping = true;
        map.loopRow = 26;
        map.scrollStep = 1;
        map.updateScroll();
        assertEquals(27 * 16, map.scrollY);
        assertEquals(27 * 16 + 1, map.savedScrollY);
    }

    @Test
    public void sinesFoldIntoTheQuarterTable() {
        // Angles fold into the first quarter: 150 mirrors 30, 210 and -30 give the negative value,
        // and 390 wraps to 30.
        assertEquals(50, Game.scaleBySine(30, 100));
        assertEquals(50, Game.scaleBySine(150, 100));
        assertEquals(-50, Game.scaleBySine(210, 100));
        assertEquals(-50, Game.scaleBySine(-30, 100));
        assertEquals(50, Game.scaleBySine(390, 100));
        assertEquals(10, Game.scaleByCosine(0, 10));
        assertEquals(-10, Game.scaleByCosine(180, 10));
    }

    @Test
    public void wrapKeepsEveryLineWithinTheWidth() {
        Game g = mission(0);
        g.textLines = new java.util.Vector();
        Font font = Font.getFont(32, 0, 8);
        String text = "one two three four five six seven eight nine ten eleven twelve thirteen";
        // Every line fits in 60 pixels and the lines rejoin with single spaces into the input.
        // This shows that no word is lost, split or merged.
        g.wrapText(text, 60, font);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < g.textLines.size(); i++) {
            String line = (String) g.textLines.elementAt(i);
            assertTrue(line, font.stringWidth(line) <= 60);
            joined.append(i == 0 ? "" : " ").append(line);
        }
        assertTrue(g.textLines.size() > 2);
        assertEquals(text, joined.toString());
    }

    @Test
    public void scoresSortHighestFirstWithTheirNames() {
        Game g = mission(0);
        g.highScores = new int[] { 5, 40, 10, 30, 20 };
        g.highNames = new String[] { "e", "a", "d", "b", "c" };
        // Sorting moves each name along with its score.
        g.sortScores();
        assertArrayEquals(new int[] { 40, 30, 20, 10, 5 }, g.highScores);
        assertArrayEquals(new String[] { "a", "b", "c", "d", "e" }, g.highNames);
    }
}
