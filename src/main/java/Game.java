/*
 * Runs the whole game as a state machine: setState calls the exit handler of the old state and
 * then the enter handler of the new one, and paint sends each frame to the draw method of the
 * current state, which both renders and reads keys. Key events reach keyState through pressKey and
 * releaseKey, and paint clears releases after each frame, so a release acts once. The shop state
 * leads into gameplay, which scrolls a tile map and updates enemies, missiles, effects and the
 * player, and gameplay leads on to the result or game-over state. High scores, options and the
 * code record persist in record stores, and a running mission can be written and read back through
 * saveState and loadState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds every screen state and the shared game objects. Fields are package-visible, and the Enemy,
 * Missile, Bonus, Stage, PauseMenu and SoundManager objects receive this instance in their
 * constructors.
 */
public final class Game {
    /**
     * One slot per key code from -128 to 127, at index code + 128: 1 while held, -1 for the frame
     * after release, 0 otherwise.
     */
    int[] keyState;
    /**
     * Indexed by difficulty (0 to 2) for the level label and by 3 + soundOn (3 or 4) for the sound
     * label.
     */
    final String[] optionLabels;
    /**
     * Primary weapons as name, required ship level and cost in credits. Row 0 is blank, and the
     * shop sells rows 1 to 9 as weapon level cursor + 1.
     */
    static final String[][] blasters;
    /**
     * Secondary weapons as name, required ship level and cost; indexed directly by
     * player.bombType.
     */
    static final String[][] secondaryWeapons;
    /**
     * Ships as name, cost and the maximum weapon level shown on the ship page. Indexed by
     * player.row; the shop sells rows 1 and 2.
     */
    static final String[][] ships;
    /**
     * Armor upgrades as name, absorption label and cost; buying row i sets player.armor to 20 + 10
     * * i.
     */
    static final String[][] armors;
    /**
     * Per-pilot labels in the order speed, power, defense. They are shown as text only; the effect
     * actually applied is computed in drawShop.
     */
    static final String[][] statModifiers;
    /**
     * Byte offsets into the enemies resource: level n spans from entry n up to entry n + 1, so the
     * table has one more entry than there are levels.
     */
    static final int[] enemyOffsets;
    /**
     * Current screen state. It is -1 until initGame's first setState, and that first call runs no
     * exit handler.
     */
    int state;
    int creditIndex;
    /**
     * Shop sub-screen: 0 pilot select, 1 mission map, 2 briefing, 3 shop menu, 4 armor, 5 repairs,
     * 6 weapons, 7 ships.
     */
    int phase;
    /**
     * Top y of the scrolling story text; it starts at the canvas height and drops by one each
     * frame.
     */
    int scrollY;
    /**
     * Set when a state is entered and cleared by paint, so at most one enter handler runs between
     * two paints.
     */
    boolean changing;
    /**
     * True while setState is running handlers; a nested setState made from a handler skips the
     * exit step.
     */
    boolean switching;
    /**
     * True while the pause menu is shown in place of gameplay.
     */
    boolean paused;
    /**
     * Time stamp taken on the frame the pause key toggles; it is saved with the game and handed to
     * resume.
     */
    long frameTime;
    /**
     * Last time the stage was visible; the level ends two seconds after that.
     */
    long timer;
    /**
     * Credits: earned during play, spent in the shop, shown as the score and used for the high
     * score table. A new game starts with 10000.
     */
    int score;
    /**
     * Credits held at mission start; the result screen shows score - scoreBase.
     */
    int scoreBase;
    /**
     * Carried through the run: reset on a new game, written to the code record and the saved
     * state, and restored when a code is refused.
     */
    int bonus;
    /**
     * Mission index 0 to 5, chosen on the mission map; it selects the map data, tile set, enemies
     * and bonus types.
     */
    int level;
    /**
     * Counts drop requests for spawnBonus; reset to 0 at mission start.
     */
    int dropCounter;
    /**
     * Step within the intro and result screens.
     */
    int subState;
    Graphics graphics;
    Font font;
    long timestamp;
    Image maxiesImage;
    Image preImage;
    Image scrollImage;
    Image creditsImage;
    Image menuImage;
    Image background;
    Image selectIcon;
    Image levelImage;
    Image[] enemySprites;
    Image projectilesImage;
    Image fontImage;
    Image hudBar;
    Image shipImage;
    Image[] shopImages;
    Image[] effectImages;
    Image extraSprite;
    SoundManager soundManager;
    /**
     * Selected row or item on the current menu; its range depends on the screen and the shop
     * phase.
     */
    int cursor;
    /**
     * Weapon tab in shop phase 6: 0 primary, 1 secondary.
     */
    int subCursor;
    /**
     * True once the gameplay images and player exist. enterShop builds them only while it is
     * false, and Play on the main menu clears it.
     */
    boolean loaded;
    /**
     * Set by Load Game; drawStory then restores the saved game instead of scrolling the story.
     */
    boolean loadMode;
    /**
     * Bonus item types for the current level, set by startLevel and drawn from at random by
     * spawnBonus.
     */
    int[] bonusTypes;
    /**
     * Seeded with 0 in the constructor; it drives the code letters and the bonus drops.
     */
    Random random;
    PauseMenu pauseMenu;
    /**
     * Output buffer of wrapText. wrapText only appends, so callers clear it before reuse.
     */
    Vector textLines;
    /**
     * Five entries kept in descending order by sortScores; highNames moves in step with it.
     */
    int[] highScores;
    String[] highNames;
    /**
     * Eight-letter code: generated after the last mission, typed in on the code screen, and stored
     * together with the purchases in the code record.
     */
    public String code;
    /**
     * Record store opened by each save and load method; writeRecord and the loaders close it
     * again.
     */
    private RecordStore store;
    GameView canvas;
    /**
     * One flag per mission. Completed missions are skipped on the map, and all six completed lead
     * to the code page.
     */
    boolean[] completed;
    /**
     * Set once the map scrolls past the level's stage threshold; from then on updateGame drives
     * the stage.
     */
    boolean stageReached;
    Player2 player;
    Stage stage;
    /**
     * Five extra enemies that move sideways with a launched type 8 enemy; they are saved with the
     * game.
     */
    Enemy[] enemyParts;
    Missile[] missiles;
    Bonus[] effects;
    TileMap map;
    /**
     * Second tile layer, built only on level 0 and scrolled and painted right after the main map.
     */
    TileMap subMap;
    /**
     * Layer 0 enemies from loadEnemies; they are updated before the stage and checked for overlap
     * in updateEnemies.
     */
    Vector foregroundEnemies;
    /**
     * Layer 1 enemies; they are updated and drawn after the stage.
     */
    Vector backgroundEnemies;
    /**
     * Index of the high score entry being named; enterNewHigh sets it to the last slot.
     */
    int nameIndex;
    /**
     * Edit position on the entry screens: 0 to 7 are letters, 8 is Clear, 9 is End.
     */
    int cursorPos;
    String[] helpLines;
    /**
     * 0 easy, 1 medium, 2 hard; saved with the options.
     */
    int difficulty;
    /**
     * 1 on, 0 off; saved with the options and passed to startSound in the shop.
     */
    int soundOn;
    /**
     * 91 entries, indexed by degrees 0 to 90; scaleBySine folds every other angle into this range.
     */
    public static final int[] sineTable;
    /**
     * ARGB pixels of the rendered story text, 176 per row, with the background made transparent.
     */
    int[] textPixels;
    
    /**
     * Loads the three images shared by the menu screens. Any failure is swallowed, and the images
     * not reached keep their previous values.
     */
    final void loadMenuImages() {
        try {
            maxiesImage = Image.createImage("/g/maxies.png");
            menuImage = Image.createImage("/g/menu.png");
            selectIcon = Image.createImage("/g/selecticon.png");
        }
        catch (Exception ex) {}
    }
    
    /**
     * Drops the menu images and asks for a collection. Each menu screen's exit handler calls this,
     * and the next enter handler reloads the images.
     */
    final void unloadMenuImages() {
        maxiesImage = null;
        menuImage = null;
        selectIcon = null;
        System.gc();
    }
    
    // Draws one quarter of the 2x2 sprite sheet; frame selects the column (bit 0) and row (bit 1).
    final void drawMaxie(final int frame, int x, int y) {
        // The sheet is a 2 by 2 grid, so each frame is half the width and half the height of the
        // image.
        final int width = maxiesImage.getWidth() / 2;
        final int height = maxiesImage.getHeight() / 2;
        // Clipping to one cell and shifting the image left or up by one cell shows only the chosen
        // frame; for frame 3 the image is drawn at (x - width, y - height).
        graphics.setClip(x, y, width, height);
        int x3 = x;
        int y3 = y;
        if (frame == 1 || frame == 3) {
            x3 = x - width;
        }
        if (frame == 2 || frame == 3) {
            y3 = y - height;
        }
        graphics.drawImage(maxiesImage, x3, y3, Graphics.TOP | Graphics.LEFT);
        // Restores the full-screen clip for whatever is drawn after this.
        graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }
    
    /**
     * Clears to white and draws the menu header: a title band whose strip depends on the state, a
     * fixed band below it, a footer band, and a character frame in the top right corner.
     */
    final void drawHeader() {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        int row = 0;
        int frame = 0;
        // Each menu state picks a 32-pixel row of menuImage and a character frame; unlisted states
        // use row 0 and frame 0. For state 9, row 3 shows because the image is drawn at y = 2 -
        // 96.
        switch (state) {
            case 1:
            case 4:
            case 12: {
                row = 2;
                frame = 3;
                break;
            }
            case 3: {
                row = 4;
                frame = 1;
                break;
            }
            case 9: {
                row = 3;
                frame = 2;
                break;
            }
            case 10: {
                row = 1;
                frame = 1;
                break;
            }
            case 11: {
                row = 6;
                frame = 2;
                break;
            }
            case 13: {
                row = 5;
                frame = 2;
                break;
            }
        }
        graphics.setClip(2, 2, menuImage.getWidth(), 32);
        graphics.drawImage(menuImage, 2, 2 - 32 * row, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(2, 32, menuImage.getWidth(), 32);
        // Drawing at y = -192 with the clip starting at y 32 shows the strip that begins 224
        // pixels down the image.
        graphics.drawImage(menuImage, 2, -192, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, canvas.getHeight() - 32 - 2, canvas.getHeight(), 32);
        // The footer shows the top 32 pixels of menuImage, centred horizontally, two pixels above
        // the bottom edge.
        graphics.drawImage(menuImage, canvas.getWidth() / 2, canvas.getHeight() - 32 - 2, Graphics.TOP | Graphics.HCENTER);
        // x = width minus half the sheet width puts one frame flush with the right edge.
        this.drawMaxie(frame, canvas.getWidth() - maxiesImage.getWidth() / 2, 0);
        graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }
    
    /**
     * Sets the defaults that loadOptions and loadScores may overwrite later in initGame.
     */
    public Game() {
        this.optionLabels = new String[] { "<EASY>", "<MEDIUM>", "<HARD>", "<OFF>", "<ON>", "", "", "", "" };
        this.keyState = new int[256];
        this.highScores = new int[5];
        this.highNames = new String[] { "Max", "Maxima", "Hans", "Mary", "Peter" };
        this.difficulty = 1;
        this.soundOn = 1;
        this.random = new Random(0L);
    }
    
    /**
     * Resets every key to idle. Enter handlers call it so that a key still held or released on the
     * previous screen does not act on the new one.
     */
    public final void clearKeys() {
        for (int i = 0; i < 256; ++i) {
            this.keyState[i] = 0;
        }
    }
    
    /**
     * Key codes are offset by 128, so only codes -128 to 127 fit the array.
     */
    public final void pressKey(final int n) {
        this.keyState[n + 128] = 1;
    }
    
    public final void releaseKey(final int n) {
        this.keyState[n + 128] = -1;
    }
    
    /**
     * 999 means any key: it checks all 256 codes and returns true on the first held one.
     */
    public final boolean isDown(final int n) {
        if (n == 999) {
            for (int i = -128; i < 128; ++i) {
                if (this.isDown(i)) {
                    return true;
                }
            }
            return false;
        }
        return this.keyState[n + 128] == 1;
    }
    
    /**
     * A release stays visible only until paint calls clearReleased at the end of the frame. 999
     * asks whether any key was released this frame.
     */
    public final boolean isReleased(final int n) {
        if (n == 999) {
            for (int i = -128; i < 128; ++i) {
                if (this.isReleased(i)) {
                    return true;
                }
            }
            return false;
        }
        return this.keyState[n + 128] == -1;
    }
    
    /**
     * Must run before the first paint. It creates the sound manager, text buffer and pause menu
     * that the screens use, loads the stored scores and options, and then moves from state -1 to
     * the intro.
     */
    public final void initGame() {
        soundManager = new SoundManager(this);
        textLines = new Vector();
        state = -1;
        switching = false;
        changing = false;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        pauseMenu = new PauseMenu(this);
        pauseMenu.reset("AIRMERCS");
        // The default table is 6000, 12000, 18000, 24000, 30000. loadScores replaces it when a
        // record exists, and sortScores then puts 30000 first.
        for (int i = 0; i < 5; ++i) {
            this.highScores[i] = (i + 1) * 6000;
        }
        this.loadScores();
        this.sortScores();
        this.loadOptions();
        this.setState(0);
    }
    
    /**
     * Turns each -1 into 0 and leaves held keys (1) alone.
     */
    public final void clearReleased() {
        for (int i = 0; i < 256; ++i) {
            if (keyState[i] == -1) {
                this.keyState[i] = 0;
            }
        }
    }
    
    /**
     * Switches screens by running the old state's exit handler and then the new state's enter
     * handler. A call with the current state does nothing; states 5 and 6 have no enter handler,
     * and state 7 is entered through generateCode.
     */
    public final void setState(final int state) {
        if (state == this.state) {
            return;
        }
        // Skipped on the first transition from -1 and on a nested call made while handlers are
        // running.
        if (this.state != -1 && !switching) {
            switching = true;
            switch (this.state) {
                case 0: {
                    this.exitIntro();
                    break;
                }
                case 1: {
                    this.exitMainMenu();
                    break;
                }
                case 2: {
                    this.exitStory();
                    break;
                }
                case 3: {
                    this.exitOptions();
                    break;
                }
                case 4: {
                    this.exitStartMenu();
                    break;
                }
                case 5: {
                    this.exitGameplay();
                    break;
                }
                case 7: {
                    this.exitResult();
                    break;
                }
                // State 8 uses releaseGameplay as its exit handler, which drops the player and the
                // gameplay images.
                case 8: {
                    this.releaseGameplay();
                    break;
                }
                case 9: {
                    this.exitHighScores();
                    break;
                }
                case 10: {
                    this.exitHelp();
                    break;
                }
                case 11: {
                    this.exitCredits();
                    break;
                }
                case 12: {
                    this.exitCode();
                    break;
                }
                case 13: {
                    this.exitNewHigh();
                    break;
                }
                case 14: {
                    this.exitShop();
                    break;
                }
            }
        }
        // If a state has already been entered since the last paint, the state field is left as it
        // is.
        if (!changing) {
            this.state = state;
            changing = true;
            switch (state) {
                case 0: {
                    this.enterIntro();
                    break;
                }
                case 1: {
                    this.enterMainMenu();
                    break;
                }
                case 2: {
                    this.enterStory();
                    break;
                }
                case 3: {
                    this.enterOptions();
                    break;
                }
                case 4: {
                    this.enterStartMenu();
                    break;
                }
                case 7: {
                    this.generateCode();
                    break;
                }
                case 8: {
                    this.enterGameOver();
                    break;
                }
                case 9: {
                    this.enterHighScores();
                    break;
                }
                case 10: {
                    this.enterHelp();
                    break;
                }
                case 11: {
                    this.enterCredits();
                    break;
                }
                case 12: {
                    this.enterCode();
                    break;
                }
                case 13: {
                    this.enterNewHigh();
                    break;
                }
                case 14: {
                    this.enterShop();
                    break;
                }
            }
            // Cleared only after the enter handler returns, so a setState call made inside an
            // enter handler neither exits nor enters.
            switching = false;
        }
    }
    
    /**
     * Called once per frame: stores the target Graphics for the draw methods, allows the next
     * state change, runs the current screen, and then clears key releases.
     */
    public final void paint(final Graphics graphics) {
        this.graphics = graphics;
        changing = false;
        switch (state) {
            case 0: {
                this.drawIntro();
                break;
            }
            case 1: {
                this.drawMainMenu();
                break;
            }
            case 2: {
                this.drawStory();
                break;
            }
            case 3: {
                this.drawOptions();
                break;
            }
            case 4: {
                this.drawStartMenu();
                break;
            }
            case 5: {
                this.drawGameplay();
                break;
            }
            case 7: {
                this.drawResult();
                break;
            }
            case 8: {
                this.drawGameOver();
                break;
            }
            case 9: {
                this.drawHighScores();
                break;
            }
            case 10: {
                this.drawHelp();
                break;
            }
            case 11: {
                this.drawCredits();
                break;
            }
            case 12: {
                this.drawCodeEntry();
                break;
            }
            case 13: {
                this.drawNewHighEntry();
                break;
            }
            case 14: {
                this.drawShop();
                break;
            }
        }
        // Runs after drawing, since the draw methods read this frame's releases.
        this.clearReleased();
    }
    
    /**
     * Loads the logo images for the first intro step and notes the start time for the timeout
     * check.
     */
    public final void enterIntro() {
        this.clearKeys();
        this.subState = 0;
        try {
            preImage = Image.createImage("/g/maxpre.png");
            maxiesImage = Image.createImage("/g/maxies.png");
        }
        catch (IOException ex) {}
        timestamp = System.currentTimeMillis();
    }
    
    /**
     * Step 0 shows the logo screen. A key release or the timeout frees those images and loads the
     * splash for step 1, where the next key release opens the main menu.
     */
    private final void drawIntro() {
        graphics.setColor(191, 174, 217);
        graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        if (subState == 0) {
            this.drawMaxie(0, canvas.getWidth() / 2 - maxiesImage.getHeight() / 4, (canvas.getHeight() - maxiesImage.getHeight()) / 2);
            graphics.drawImage(preImage, (canvas.getWidth() - preImage.getWidth()) / 2, canvas.getHeight() - preImage.getHeight() - 10, Graphics.TOP | Graphics.LEFT);
        }
        if (subState == 1) {
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            graphics.setFont(font);
            graphics.setColor(0, 0, 0);
            final int x = canvas.getWidth() / 2 - font.stringWidth("Press Any Key") / 2;
            final int n = canvas.getHeight() - font.getHeight() - 10;
            // Four black copies, each one pixel off diagonally, form an outline behind the
            // coloured text.
            graphics.drawString("Press Any Key", x - 1, n - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("Press Any Key", x - 1, n + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("Press Any Key", x + 1, n - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("Press Any Key", x + 1, n + 1, Graphics.TOP | Graphics.LEFT);
            // All three components take the same clock value modulo 255, so the prompt pulses
            // through greys from 0 to 254.
            graphics.setColor((int)(System.currentTimeMillis() % 255L), (int)(System.currentTimeMillis() % 255L), (int)(System.currentTimeMillis() % 255L));
            graphics.drawString("Press Any Key", x, n, Graphics.TOP | Graphics.LEFT);
        }
        // Checked before the step change below, so the release that brings up the splash does not
        // also leave it; clearReleased has wiped it by the next frame.
        if (subState == 1 && this.isReleased(999)) {
            this.setState(1);
            return;
        }
        // && binds tighter than ||, so any key release also triggers this branch. The timeout
        // counts only while still on step 0.
        if (subState != 1 && System.currentTimeMillis() - timestamp > 20000000L || this.isReleased(999)) {
            try {
                preImage = null;
                maxiesImage = null;
                System.gc();
                // The logo images are dropped and collected before the splash is loaded.
                background = Image.createImage("/g/splash.png");
            }
            catch (IOException ex) {}
            subState = 1;
        }
    }
    
    /**
     * Drops the splash loaded during the intro.
     */
    private final void exitIntro() {
        background = null;
    }
    
    public final void enterOptions() {
        this.clearKeys();
        this.loadMenuImages();
        cursor = 0;
    }
    
    /**
     * Three rows: level, sound and back. Keys 6 and 56 move down and keys 1 and 50 move up, both
     * wrapping; keys 53 and 8 change the selected setting or leave.
     */
    public final void drawOptions() {
        final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        this.drawHeader();
        // Icon y is 80 + 15 * cursor, for example 110 for Back.
        graphics.drawImage(selectIcon, 10, 80 + cursor * 15, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0, 0, 0);
        graphics.drawString(new StringBuffer().append("Level    ").append(this.optionLabels[difficulty]).toString(), 40, 80, Graphics.TOP | Graphics.LEFT);
        // soundOn 0 reads index 3 and soundOn 1 reads index 4.
        graphics.drawString(new StringBuffer().append("Sound    ").append(this.optionLabels[3 + soundOn]).toString(), 40, 97, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Back", 40, 114, Graphics.TOP | Graphics.LEFT);
        if (this.isReleased(6) || this.isReleased(56)) {
            if (++cursor > 2) {
                cursor = 0;
            }
        }
        if (this.isReleased(1) || this.isReleased(50)) {
            if (--cursor < 0) {
                cursor = 2;
            }
        }
        if (this.isReleased(53) || this.isReleased(8)) {
            if (cursor == 0) {
                // Difficulty cycles 0, 1, 2, 0.
                if (++this.difficulty > 2) {
                    this.difficulty = 0;
                }
            }
            if (cursor == 1) {
                if (this.soundOn == 1) {
                    this.soundOn = 0;
                }
                else {
                    this.soundOn = 1;
                }
            }
            if (cursor == 2) {
                this.setState(1);
            }
        }
    }
    
    /**
     * Options are written to the record store only when this screen is left.
     */
    public final void exitOptions() {
        this.unloadMenuImages();
        this.saveOptions();
    }
    
    public final void enterStartMenu() {
        this.clearKeys();
        this.loadMenuImages();
        cursor = 0;
    }
    
    /**
     * Four rows, New Game, Load Game, Code and Back, moved with the same keys as the other menus.
     */
    public final void drawStartMenu() {
        final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        this.drawHeader();
        graphics.setColor(0, 0, 0);
        graphics.drawImage(selectIcon, 10, 70 + cursor * 15, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("New Game", 40, 70, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Load Game", 40, 85, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Code", 40, 100, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Back", 40, 115, Graphics.TOP | Graphics.LEFT);
        if (this.isReleased(6) || this.isReleased(56)) {
            if (++cursor > 3) {
                cursor = 0;
            }
        }
        if (this.isReleased(1) || this.isReleased(50)) {
            if (--cursor < 0) {
                cursor = 3;
            }
        }
        if (this.isReleased(53) || this.isReleased(8)) {
            switch (cursor) {
                case 0: {
                    this.setState(2);
                    break;
                }
                // loadMode makes enterStory return at once and drawStory restore the saved game.
                case 1: {
                    loadMode = true;
                    this.setState(2);
                    break;
                }
                // Opens the code entry screen.
                case 2: {
                    this.setState(12);
                    break;
                }
                case 3: {
                    this.setState(1);
                    break;
                }
            }
        }
    }
    
    public final void exitStartMenu() {
        this.unloadMenuImages();
    }
    
    public final void enterMainMenu() {
        this.clearKeys();
        this.loadMenuImages();
        cursor = 0;
    }
    
    /**
     * Six rows, cursor 0 to 5, wrapping both ways. The Manual row (2) opens state 10 and the
     * Hiscore row (3) opens state 9.
     */
    public final void drawMainMenu() {
        final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        this.drawHeader();
        graphics.drawImage(selectIcon, 10, 70 + cursor * 15, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0, 0, 0);
        graphics.drawString("Play", 40, 70, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Options", 40, 85, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Manual", 40, 100, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Hiscore", 40, 115, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Credits", 40, 130, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Quit", 40, 145, Graphics.TOP | Graphics.LEFT);
        if (this.isReleased(6) || this.isReleased(56)) {
            if (++cursor > 5) {
                cursor = 0;
            }
        }
        if (this.isReleased(1) || this.isReleased(50)) {
            if (--cursor < 0) {
                cursor = 5;
            }
        }
        if (this.isReleased(53) || this.isReleased(8)) {
            switch (cursor) {
                case 0: {
                    // Play resets the run: with loaded false, enterShop rebuilds the gameplay
                    // assets, and the run starts with 10000 credits and an empty code.
                    loaded = false;
                    loadMode = false;
                    paused = false;
                    stageReached = false;
                    score = 10000;
                    bonus = 0;
                    code = "";
                    this.setState(4);
                    break;
                }
                case 1: {
                    this.setState(3);
                    break;
                }
                case 3: {
                    this.setState(9);
                    break;
                }
                case 2: {
                    this.setState(10);
                    break;
                }
                case 4: {
                    this.setState(11);
                    break;
                }
                case 5: {
                    // Quit hands control to the midlet's destroyApp.
                    canvas.midlet.destroyApp(false);
                    break;
                }
            }
        }
    }
    
    public final void exitMainMenu() {
        this.unloadMenuImages();
    }
    
    /**
     * Loads the images used during missions, creates fresh completed flags and marks the assets as
     * loaded. A failing image stops the remaining loads, and its IOException reaches the caller.
     */
    private final void loadGameImages() throws IOException {
        projectilesImage = Image.createImage("/g/projectiles.png");
        enemySprites = new Image[9];
        for (int i = 0; i < enemySprites.length; ++i) {
            // Enemy sprites come from /g/e0.png to /g/e8.png.
            enemySprites[i] = Image.createImage(new StringBuffer().append("/g/e").append(i).append(".png").toString());
        }
        effectImages = new Image[2];
        effectImages[0] = Image.createImage("/g/expl.png");
        effectImages[1] = Image.createImage("/g/item.png");
        hudBar = Image.createImage("/g/ibar.png");
        fontImage = Image.createImage("/g/font6.png");
        shipImage = Image.createImage("/g/ship.png");
        // extraSprite refers to the same image object as enemySprites[8].
        extraSprite = enemySprites[8];
        // A new array, so all missions are open again each time the gameplay images load; the load
        // path overwrites it from the saved game.
        completed = new boolean[6];
        loaded = true;
    }
    
    /**
     * Builds the current level: the tile map or maps, the enemy lists, the bonus types, the level
     * image and the stage. An IOException from any image skips the remaining steps and is only
     * printed.
     */
    private final void startLevel() {
        try {
            map = new TileMap();
            // Only level 0 has a second map layer with its own tile set, and it loops at row 29
            // like the main map.
            if (level == 0) {
                subMap = new TileMap();
                subMap.tileImage = Image.createImage("/g/CTS.png");
                map.loopRow = 29;
                subMap.loopRow = 29;
                map.looping = true;
                subMap.looping = true;
                // Both layers read /l/L.MAP with 13 as the third argument; the sub map passes 0 as
                // the last argument, while the main map passes level + 1.
                subMap.loadLevel(this, "/l/L.MAP", 13, 230, 0);
            }
            // Levels 4 and 5 also loop, at rows 26 and 17; the other levels do not set looping
            // here.
            if (level == 4) {
                map.loopRow = 26;
                map.looping = true;
            }
            if (level == 5) {
                map.loopRow = 17;
                map.looping = true;
            }
            // Level 0 passes 230 to loadLevel and every other level passes 200.
            int n;
            if (level == 0) {
                n = 230;
            }
            else {
                n = 200;
            }
            map.loadLevel(this, "/l/L.MAP", 13, n, level + 1);
            // One tile set per level, from /g/TS0.png to /g/TS5.png.
            map.tileImage = Image.createImage(new StringBuffer().append("/g/TS").append(level).append(".png").toString());
            // The vectors must exist before loadEnemies fills them, and new ones also drop any
            // enemies left over from the previous mission.
            backgroundEnemies = new Vector();
            foregroundEnemies = new Vector();
            this.loadEnemies();
            // Levels 2 and 4 list two bonus types and the others three; spawnBonus picks one index
            // at random.
            switch (level) {
                case 0: {
                    bonusTypes = new int[3];
                    bonusTypes[0] = 11;
                    bonusTypes[1] = 8;
                    bonusTypes[2] = 13;
                    break;
                }
                case 1: {
                    bonusTypes = new int[3];
                    bonusTypes[0] = 10;
                    bonusTypes[1] = 9;
                    bonusTypes[2] = 12;
                    break;
                }
                case 2: {
                    bonusTypes = new int[2];
                    bonusTypes[0] = 9;
                    bonusTypes[1] = 13;
                    break;
                }
                case 3: {
                    bonusTypes = new int[3];
                    bonusTypes[0] = 8;
                    bonusTypes[1] = 11;
                    bonusTypes[2] = 10;
                    break;
                }
                case 4: {
                    bonusTypes = new int[2];
                    bonusTypes[0] = 12;
                    bonusTypes[1] = 9;
                    break;
                }
                case 5: {
                    bonusTypes = new int[3];
                    bonusTypes[0] = 10;
                    bonusTypes[1] = 9;
                    bonusTypes[2] = 12;
                    break;
                }
            }
            levelImage = Image.createImage(new StringBuffer().append("/g/b").append(level).append(".png").toString());
            // The stage is built for the same level index after the map and enemies.
            stage = new Stage(this, level);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    // Each enemy record is 4 bytes: type, tile column, tile row, parameter.
    private final void loadEnemies() {
        // Reads only this level's slice: level 0 reads bytes 0 to 351, which is 88 four-byte
        // records.
        final byte[] resource = this.loadResource("/l/enemies", enemyOffsets[level], enemyOffsets[level + 1] - enemyOffsets[level]);
        final int[] array = new int[resource.length];
        // Java bytes are signed, so values above 127 arrive negative; adding 256 restores the
        // range 0 to 255 for the coordinates.
        for (int i = 0; i < resource.length; ++i) {
            if (resource[i] < 0) {
                array[i] = 256 + resource[i];
            }
            else {
                array[i] = resource[i];
            }
        }
        int x = 0;
        int y = 0;
        int layer = 0;
        // Positions are in 16-pixel tiles. A record whose type is not listed keeps the x, y and
        // layer of the record before it.
        for (int j = 0; j < array.length; j += 4) {
            switch (array[j]) {
                case 0:
                case 2:
                case 7: {
                    x = array[j + 1] * 16;
                    y = array[j + 2] * 16;
                    layer = 0;
                    break;
                }
                case 1: {
                    // Types 1 and 3 are centred in their tile: column 3, row 10 gives x = 56, y =
                    // 168.
                    x = array[j + 1] * 16 + 8;
                    y = array[j + 2] * 16 + 8;
                    layer = 0;
                    break;
                }
                case 3: {
                    x = array[j + 1] * 16 + 8;
                    y = array[j + 2] * 16 + 8;
                    // Type 3 clears its parameter byte before setup, so it receives 0 for both of
                    // the last two arguments.
                    resource[j + 3] = 0;
                    layer = 1;
                    break;
                }
                case 4:
                case 6: {
                    x = array[j + 1] * 16;
                    y = array[j + 2] * 16;
                    layer = 1;
                    break;
                }
                case 5: {
                    x = array[j + 1] * 16;
                    y = array[j + 2] * 16 + 8;
                    layer = 1;
                    break;
                }
                case 8: {
                    // Type 8 sits one tile to the right, and on level 3 twelve tiles lower: row 2
                    // there gives y = 224.
                    x = (array[j + 1] + 1) * 16;
                    y = array[j + 2] * 16;
                    if (level == 3) {
                        y = (array[j + 2] + 12) * 16;
                    }
                    layer = 0;
                    break;
                }
            }
            final Enemy e = new Enemy(this);
            // The raw signed type and parameter bytes are passed, the parameter twice, and every y
            // is lowered by 24 pixels.
            e.setup(resource[j], x, y + 24, resource[j + 3], resource[j + 3]);
            e.loadStats(false);
            // Layer 1 records go to backgroundEnemies and all others to foregroundEnemies, in file
            // order.
            if (layer != 0) {
                backgroundEnemies.addElement(e);
            }
            else {
                foregroundEnemies.addElement(e);
            }
        }
        System.gc();
    }
    
    /**
     * Allocates fixed pools: 5 enemy parts, 100 shots, 15 effects and the player's missile slots.
     * Requires player to exist.
     */
    public final void createSprites() {
        // Each call replaces the pools with new objects, so any earlier shots and effects are
        // discarded.
        enemyParts = new Enemy[5];
        for (int i = 0; i < enemyParts.length; ++i) {
            enemyParts[i] = new Enemy(this);
        }
        effects = new Bonus[15];
        missiles = new Missile[100];
        for (int j = 0; j < missiles.length; ++j) {
            missiles[j] = new Missile(this);
        }
        for (int k = 0; k < effects.length; ++k) {
            effects[k] = new Bonus(this);
        }
        // Fills the player's own missile array, whose length is set by the player.
        for (int l = 0; l < player.missiles.length; ++l) {
            player.missiles[l] = new Missile(this);
        }
    }
    
    /**
     * Returns true on the frame the pause key (120) is released: frameTime is stamped, one game
     * frame is drawn into the pause menu's buffer, the paused flag flips, and all keys are
     * cleared. Otherwise, while not paused, it forwards the keys to the player.
     */
    private final boolean handlePause() {
        if (this.isReleased(120)) {
            frameTime = System.currentTimeMillis();
            graphics = pauseMenu.getBufferGraphics();
            this.updateGame();
            paused = !paused;
            this.clearKeys();
            return true;
        }
        if (!paused) {
            // Each held key goes to handleKey every frame, while a release goes to handleFireKey
            // once.
            for (int i = -128; i < 128; ++i) {
                if (this.isDown(i)) {
                    player.handleKey(i);
                }
                if (this.isReleased(i)) {
                    player.handleFireKey(i);
                }
            }
        }
        return false;
    }
    
    /**
     * Prepares the story screen: joins the lines, wraps them to the screen width, draws them once
     * into an off-screen image, and keeps its pixels for drawStory to blit as the text scrolls.
     */
    public final void enterStory() {
        // When a saved game is being loaded, the story is skipped entirely and drawStory handles
        // that case.
        if (loadMode) {
            return;
        }
        textLines.removeAllElements();
        final String[] lines = { "\"In a nearby future, 2025,", "the world governments are", "having problems with constant",
                "and increasing acts of terrorrism.", "Taking advantage of this situation,",
                "a group of expert mercenaries", "formed a team called Air Mercs.", "Thanks to their resources and",
                "technology, the governments hire", "them to handle complicated", "situations they might be facing,",
                "and in exchange, they get paid real good\u2026\"" };
        try {
            background = Image.createImage("/g/splash2.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // Lines are joined with single spaces so that wrapText can break them again for the real
        // screen width.
        String text = lines[0];
        for (int i = 1; i < lines.length; ++i) {
            final String withSpace = new StringBuffer().append(text).append(" ").toString();
            text = new StringBuffer().append(withSpace).append(lines[i]).toString();
        }
        this.wrapText(text, canvas.getWidth() - 3, font);
        // Line pitch is one pixel less than the font height: 10 wrapped lines at height 15 give
        // 140 pixels.
        final int height = textLines.size() * (font.getHeight() - 1);
        // The buffer is 176 pixels wide, matching the 176 used by getRGB and drawRGB.
        final Image image = Image.createImage(176, height);
        final Graphics textGraphics = image.getGraphics();
        // Pure red fills the background so those pixels can be recognised after getRGB.
        textGraphics.setColor(255, 0, 0);
        textGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        textGraphics.setFont(font);
        for (int i = 0; i < textLines.size(); ++i) {
            // Each line is white with a black outline, centred on the canvas width.
            this.drawOutlinedString(textGraphics, (String) textLines.elementAt(i), canvas.getWidth() / 2, i * (font.getHeight() - 1), 0, 16777215, Graphics.TOP | Graphics.HCENTER);
        }
        // The wrapped lines are not needed once they are rendered; the shared vector is reused for
        // the shop briefing.
        textLines.removeAllElements();
        textPixels = new int[176 * height];
        image.getRGB(textPixels, 0, 176, 0, 0, 176, height);
        // Red background pixels become fully transparent.
        for (int i = 0; i < textPixels.length; ++i) {
            if ((textPixels[i] & 0xffffff) == 16711680) {
                textPixels[i] = 0;
            }
        }
        System.gc();
        // The text starts just below the bottom edge and moves up from there.
        scrollY = canvas.getHeight();
        // canvas.frameDelay is 50 during the scroll and is set back to 70 when the story is left
        // with a key.
        canvas.frameDelay = 50;
    }
    
    /**
     * In load mode, builds the player and pools and restores the saved game, falling back to level
     * 0 when pauseMenu.load() returns non-zero, then enters gameplay.
     */
    public final void drawStory() {
        System.gc();
        if (loadMode) {
            try {
                this.loadGameImages();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            // createSprites fills the player's missile slots, so the player is built before it.
            player = new Player2(this);
            player.setPose(0);
            this.createSprites();
            if (pauseMenu.load() != 0) {
                level = 0;
                this.startLevel();
            }
            // Both outcomes enter gameplay; state 5 has no enter handler.
            this.setState(5);
            return;
        }
        graphics.setFont(font);
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Blits the story pixels with alpha at scrollY; the height is the pixel count divided by
        // 176.
        graphics.drawRGB(textPixels, 0, 176, 0, scrollY, 176, textPixels.length / 176, true);
        // Once the bottom of the text is more than 40 pixels above the bottom edge, the scroll
        // stops and the prompt appears; until then scrollY drops by one per frame.
        if (scrollY + textPixels.length / 176 < canvas.getHeight() - 40) {
            this.drawOutlinedString(graphics, "Press Any Key", canvas.getWidth() / 2, canvas.getHeight() - 20, 0, 16777215, Graphics.TOP | Graphics.HCENTER);
        }
        else {
            --scrollY;
        }
        // A key release skips or ends the story and opens the shop at pilot selection.
        if (this.isReleased(999)) {
            phase = 0;
            canvas.frameDelay = 70;
            this.setState(14);
        }
    }
    
    /**
     * Releases the story pixels and the story background.
     */
    public final void exitStory() {
        textPixels = null;
        background = null;
        System.gc();
    }
    
    /**
     * While paused, the pause menu is drawn and its choice read: 1 resumes and shifts timers, 2
     * abandons the mission for the main menu. Otherwise the pause key is checked before the frame
     * is played.
     */
    public final void drawGameplay() {
        if (paused) {
            final int choice = pauseMenu.draw(graphics);
            if (choice == 1) {
                this.resume();
                paused = !paused;
            }
            if (choice == 2) {
                // releaseGameplay frees the player and images first, and setState then runs
                // exitGameplay for state 5 to free the level objects.
                this.releaseGameplay();
                this.setState(1);
            }
            return;
        }
        if (this.handlePause()) {
            return;
        }
        this.updateGame();
    }
    
    /**
     * Before each active, alive, uncrashed enemy that is not type 2 moves, it tests its next
     * position against every other alive enemy; an overlap of the half-sizes starts its turn with
     * counter -1. Inactive enemies other than type 8 are compared in screen space by subtracting the
     * map offset.
     */
    private final void updateEnemies() {
        // Only launched enemies are tested, moved and drawn here; unlaunched ones are handled in
        // updateGame.
        for (int i = foregroundEnemies.size() - 1; i >= 0; --i) {
            final Enemy enemy = (Enemy) foregroundEnemies.elementAt(i);
            if (enemy.launched) {
                if (enemy.alive && !enemy.turning && enemy.type != 2) {
                    for (int j = foregroundEnemies.size() - 1; j >= 0; --j) {
                        final Enemy other = (Enemy) foregroundEnemies.elementAt(j);
                        if (i != j && other.alive) {
                            // The next position moves speed along moveAngle, and y is subtracted
                            // because screen y grows downward, so 90 degrees moves up.
                            final int nextX = enemy.posX + scaleByCosine(enemy.moveAngle, enemy.speed);
                            final int nextY = enemy.posY - scaleBySine(enemy.moveAngle, enemy.speed);
                            // An unlaunched enemy at map y 900 with scrollY 880 is compared at
                            // screen y 20.
                            final int otherX = !other.launched && other.type != 8 ? other.posX - map.scrollX : other.posX;
                            final int otherY = !other.launched && other.type != 8 ? other.posY - map.scrollY : other.posY;
                            // Others at or above the top edge (y <= 0) are ignored, and the first
                            // hit ends the scan for this enemy.
                            if (otherY > 0
                                    && Math.abs(nextX - otherX) <= enemy.halfWidth + other.halfWidth && Math.abs(nextY - otherY) <= enemy.halfHeight + other.halfHeight) {
                                enemy.turning = true;
                                enemy.counter = -1;
                                break;
                            }
                        }
                    }
                }
                // Update and draw run for each launched enemy, whether or not it was tested.
                enemy.update();
                enemy.draw(graphics);
            }
        }
    }
    
    public final void updateGame() {
        // clampMove returns the offset the screen shifts by this frame, and delta[0] also moves
        // the map's scrollX the opposite way.
        final int[] delta = player.clampMove(map);
        map.updateScroll();
        map.scrollX -= delta[0];
        map.paint(graphics, false);
        if (level == 0) {
            subMap.updateScroll();
            subMap.scrollX -= delta[0];
            subMap.paint(graphics, true);
        }
        // Active shots move with the shift, origin included, so they keep their place relative to
        // the map.
        if (delta[0] != 0 || delta[1] != 0) {
            for (int i = 0; i < missiles.length; ++i) {
                if (missiles[i].active) {
                    missiles[i].x += delta[0];
                    missiles[i].originX += delta[0];
                    missiles[i].y += delta[1];
                    missiles[i].originY += delta[1];
                }
            }
            player.scroll(delta[0]);
        }
        // Iterates from the end so that removeElementAt leaves the indices still to be visited
        // intact.
        for (int i = foregroundEnemies.size() - 1; i >= 0; --i) {
            final Enemy enemy = (Enemy) foregroundEnemies.elementAt(i);
            if (enemy.alive) {
                if (enemy.launched) {
                    // Launched enemies live in screen space, so they follow the sideways shift;
                    // types other than 8 also sink with the map by scrollStep each frame.
                    enemy.posX += delta[0];
                    // A type 8 enemy carries the five enemy parts sideways with it.
                    if (enemy.type == 8) {
                        for (int j = 0; j < enemyParts.length; ++j) {
                            enemyParts[j].posX += delta[0];
                        }
                    }
                    if (enemy.type != 8) {
                        enemy.posY += map.scrollStep;
                        enemy.checkBulletHits();
                    }
                }
                else if (!enemy.tryMove(map.scrollX, map.scrollY)) {
                    // tryMove takes the map scroll, and a false result ends this loop for the
                    // frame, leaving the remaining earlier entries untouched.
                    break;
                }
            }
            else {
                // Dead enemies are removed at once, so no later step sees them.
                foregroundEnemies.removeElementAt(i);
                System.gc();
            }
        }
        this.updateEnemies();
        // Once the stage is reached it is started, made active at a level-specific scroll, then
        // moved and drawn; the level ends two seconds after it stops being visible.
        if (stageReached) {
            // start is called on each frame while the stage is not yet active.
            if (!stage.active) {
                stage.start();
            }
            boss: {
                if (stage.visible) {
                    switch (level) {
                        case 0: {
                            // Level 0's stage climbs two extra pixels per frame until active and
                            // becomes active once scrollY drops below 576; level 4 becomes active
                            // below 512.
                            if (!stage.active) {
                                stage.move(0, -2);
                            }
                            if (map.scrollY < 576) {
                                stage.active = true;
                            }
                            break boss;
                        }
                        case 4: {
                            if (map.scrollY < 512) {
                                stage.active = true;
                            }
                            break boss;
                        }
                        // Level 5 uses a plain break, which leaves only the switch, so the scrollY
                        // <= 0 check below also applies to it; levels 0 and 4 skip that check.
                        case 5: {
                            if (map.scrollY < 144) {
                                stage.active = true;
                            }
                            break;
                        }
                    }
                    // The rule for the other levels: active once the map has scrolled all the way
                    // to the top.
                    if (map.scrollY <= 0) {
                        stage.active = true;
                    }
                }
            }
            // An active stage follows the player's shift on both axes; before that it moves by
            // scrollStep on y like the sinking enemies.
            if (stage.active) {
                stage.move(delta[0], delta[1]);
            }
            else {
                stage.move(delta[0], map.scrollStep);
            }
            stage.update();
            stage.paint(graphics);
            // timer is refreshed while the stage is visible, so the two seconds count from its
            // last visible frame.
            if (stage.visible) {
                timer = System.currentTimeMillis();
            }
            else if (System.currentTimeMillis() - timer > 2000L) {
                stageReached = false;
                // State 7 runs generateCode and then the result screen.
                this.setState(7);
                return;
            }
        }
        else {
            // Stage thresholds per level: level 0 below scrollY 960, which also sets both maps to
            // scroll 4 per frame; level 4 below 608; level 5 below 336; the others once scrollY is
            // at most the canvas height.
            switch (level) {
                case 0: {
                    if (map.scrollY < 960) {
                        map.scrollStep = 4;
                        subMap.scrollStep = 4;
                        stageReached = true;
                    }
                    break;
                }
                case 4: {
                    if (map.scrollY < 608) {
                        stageReached = true;
                    }
                    break;
                }
                case 5: {
                    if (map.scrollY < 336) {
                        stageReached = true;
                    }
                    break;
                }
                default: {
                    if (map.scrollY <= canvas.getHeight()) {
                        stageReached = true;
                    }
                    break;
                }
            }
            if (stageReached) {
                // On the frame it is reached, the stage is moved by minus the map scroll.
                stage.move(-map.scrollX, -map.scrollY);
            }
        }
        // Same removal and tryMove rules as the foreground loop, but launched enemies here shift
        // sideways only, with no scrollStep sink, and they are drawn here rather than in
        // updateEnemies.
        for (int i = backgroundEnemies.size() - 1; i >= 0; --i) {
            final Enemy enemy = (Enemy) backgroundEnemies.elementAt(i);
            if (enemy.alive) {
                if (enemy.launched) {
                    enemy.posX += delta[0];
                    enemy.checkBulletHits();
                    enemy.update();
                    enemy.draw(graphics);
                }
                else if (!enemy.tryMove(map.scrollX, map.scrollY)) {
                    break;
                }
            }
            else {
                backgroundEnemies.removeElementAt(i);
                System.gc();
            }
        }
        // Shots update and draw after the enemies and stage, so they appear over them.
        for (int i = 0; i < missiles.length; ++i) {
            if (missiles[i].active) {
                missiles[i].update();
                missiles[i].paint(graphics);
            }
        }
        // While the player has lives, it is updated and timestamp keeps moving; once lives reach 0
        // the frames keep running, and game over follows three seconds later.
        if (player.lives > 0) {
            player.update();
            player.paint(graphics);
            timestamp = System.currentTimeMillis();
        }
        else if (System.currentTimeMillis() - timestamp > 3000L) {
            this.setState(8);
            return;
        }
        // Effects move with the sideways shift only.
        for (int i = 0; i < effects.length; ++i) {
            if (effects[i].active) {
                effects[i].x += delta[0];
                effects[i].update();
                effects[i].paint(graphics);
            }
        }
        // The HUD is drawn last, and it also clamps score and lives.
        this.drawHud();
    }
    
    /**
     * Frees the level objects when gameplay is left. The player and gameplay images stay for the
     * shop until releaseGameplay runs.
     */
    public final void exitGameplay() {
        stage = null;
        effects = null;
        missiles = null;
        map = null;
        subMap = null;
        backgroundEnemies.removeAllElements();
        foregroundEnemies.removeAllElements();
        backgroundEnemies = null;
        foregroundEnemies = null;
        enemyParts = null;
        System.gc();
    }
    
    /**
     * On a fresh run, builds the gameplay images and player and, after an accepted code, restores
     * the purchases through loadCode; then loads the six shop images and starts track 6. Coming
     * from the result screen (phase 1), the cursor starts on the first open mission.
     */
    public final void enterShop() {
        try {
            if (!loaded) {
                this.loadGameImages();
                player = new Player2(this);
                player.setPose(0);
                // code is empty on a new game, so only a run started from the code screen reads
                // the record here, now that a player exists to receive the stats.
                if (code.compareTo("") != 0) {
                    this.loadCode();
                }
            }
            shopImages = new Image[6];
            background = Image.createImage("/g/shopbg.png");
            shopImages[0] = Image.createImage("/g/shoptxt.png");
            shopImages[1] = Image.createImage("/g/pilots.png");
            shopImages[2] = Image.createImage("/g/worldmap.png");
            shopImages[3] = Image.createImage("/g/cursors.png");
            shopImages[4] = Image.createImage("/g/item.png");
            shopImages[5] = Image.createImage("/g/letters.png");
            soundManager.loadTrack(6, true);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        cursor = 0;
        if (phase == 1) {
            // nextOpenMission(-1, 1) steps to 0 and onward past completed missions.
            cursor = this.nextOpenMission(-1, 1);
        }
    }
    
    // Steps through the six missions, wrapping around and skipping completed ones.
    private final int nextOpenMission(final int from, final int step) {
        int mission = from;
        do {
            // From 5 with step 1 it wraps to 0, and if mission 0 is completed it moves on to 1;
            // the loop ends only on an open mission.
            if ((mission += step) < 0) {
                mission = 5;
            }
            else if (mission > 5) {
                mission = 0;
            }
        } while (completed[mission]);
        return mission;
    }
    
    /**
     * Draws one shop frame and reads the keys for the current phase. Keys 2/52 and 5/54 step
     * through the pilot, map, tab and ship choices, 1/50 and 6/56 through the item lists, 121
     * selects or buys, and 120 goes back.
     */
    public final void drawShop() {
        // startSound is called on every shop frame with the sound setting.
        soundManager.startSound(0, soundOn);
        final String[] places = { "CAPE CANAVERAL", "PACIFIC OCEAN", "CHINA", "ATLANTIC OCEAN", "IRAQ", "AUSTRALIA" };
        final String[] briefings = { "\"We just got a tip from the FBI that some terrorist group might be trying to steal a new satelite prototype that\u2019s due for launch! Head for Cape Canaveral and trash\u2019em!\"",
                "\"During a routine patrol, the aircraft carrier USS Arrow has gone missing. Last known position has been uploaded to your onboard computer. Investigate and report as soon as possible.\"",
                "\"The Chinese government suspects a rogue military group has built an underground base somewhere in the Sichuan Region. This is a search and destroy mission.\"",
                "\"We received word that the Oil Rig Thompson is under attack by terrorist forces. Put thrusters to max and help them fight off this threat\"",
                "\"The local government is having some problems with some extremists. Now that we received a special authorization, head there and help wherever you can.\"",
                "\"A distress signal from Australia has reached our base. As far as we can tell the country is being overrun by terrorist forces. Coordinate and assist in the counter-attack.\"" };
        final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(255, 255, 255);
        switch (phase) {
            case 0: {
                graphics.setClip(5, 5, 155, 21);
                graphics.drawImage(shopImages[0], 5, 5, Graphics.TOP | Graphics.LEFT);
                // The pilot sheet holds three 53-pixel portraits side by side; the clip shows one,
                // and the image shifts left by 53 per cursor step.
                graphics.setClip((canvas.getWidth() - shopImages[1].getWidth() / 3) / 2, (canvas.getHeight() - shopImages[1].getHeight()) / 2 - 15,
                        53, 96);
                graphics.drawImage(shopImages[1], (canvas.getWidth() - shopImages[1].getWidth() / 3) / 2 - cursor * 53,
                        (canvas.getHeight() - shopImages[1].getHeight()) / 2 - 15, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawRect((canvas.getWidth() - shopImages[1].getWidth() / 3) / 2 - 1,
                        (canvas.getHeight() - shopImages[1].getHeight()) / 2 - 15 - 1, shopImages[1].getWidth() / 3 + 1,
                        shopImages[1].getHeight() + 1);
                // Draws two filled arrowheads, each built from 21 lines, between 50 and 70 pixels
                // either side of centre.
                for (int i = 0; i <= 20; ++i) {
                    graphics.drawLine(canvas.getWidth() / 2 - 70 + i, canvas.getHeight() / 2 - 15 - i, canvas.getWidth() / 2 - 50,
                            canvas.getHeight() / 2 - 15 - i);
                    graphics.drawLine(canvas.getWidth() / 2 - 70 + i, canvas.getHeight() / 2 - 15 + i, canvas.getWidth() / 2 - 50,
                            canvas.getHeight() / 2 - 15 + i);
                    graphics.drawLine(canvas.getWidth() / 2 + 50, canvas.getHeight() / 2 - 15 - i, canvas.getWidth() / 2 + 70 - i,
                            canvas.getHeight() / 2 - 15 - i);
                    graphics.drawLine(canvas.getWidth() / 2 + 50, canvas.getHeight() / 2 - 15 + i, canvas.getWidth() / 2 + 70 - i,
                            canvas.getHeight() / 2 - 15 + i);
                }
                final Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                graphics.setFont(labelFont);
                graphics.setColor(0);
                graphics.fillRect((canvas.getWidth() - labelFont.stringWidth("SELECT A PLAYER")) / 2 - 4, canvas.getHeight() / 2 + 36,
                        labelFont.stringWidth("SELECT A PLAYER") + 8, labelFont.getHeight() + 4);
                graphics.setColor(255, 255, 255);
                graphics.drawString("SELECT A PLAYER", canvas.getWidth() / 2, canvas.getHeight() / 2 + 38, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(new StringBuffer().append("Speed = ").append(statModifiers[cursor][0]).toString(), canvas.getWidth() / 2,
                        canvas.getHeight() / 2 + 60, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(new StringBuffer().append("Power = ").append(statModifiers[cursor][1]).toString(), canvas.getWidth() / 2,
                        canvas.getHeight() / 2 + 74, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(new StringBuffer().append("Defense = ").append(statModifiers[cursor][2]).toString(), canvas.getWidth() / 2,
                        canvas.getHeight() / 2 + 88, Graphics.TOP | Graphics.HCENTER);
                if (this.isReleased(2) || this.isReleased(52)) {
                    if (--cursor < 0) {
                        cursor = 2;
                    }
                }
                if (this.isReleased(5) || this.isReleased(54)) {
                    if (++cursor > 2) {
                        cursor = 0;
                    }
                }
                if (!this.isReleased(53) && !this.isReleased(8)) {
                    break;
                }
                // Pilot 0 gets power 1 and 30% more speed, pilot 1 no change, pilot 2 power -1 and
                // 30% less; with integer division a speed of 5 becomes 6 or 4.
                player.power = 1 - cursor;
                player.speed = player.speed + 30 * (1 - cursor) * player.speed / 100;
                phase = 1;
                return;
            }
            case 1: {
                graphics.setColor(32, 0, 160);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setClip(10, 5, 155, 21);
                graphics.drawImage(shopImages[0], 10, -16, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 176, 220);
                // Marker positions on the world map, one per mission, in the same order as places.
                final int[] markerX = { 42, 33, 133, 64, 97, 151 };
                final int[] markerY = { 89, 114, 88, 131, 92, 126 };
                graphics.drawImage(shopImages[2], 0, 33, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(9, canvas.getHeight() - 14 - 3, 47, 14);
                graphics.drawImage(shopImages[0], -76, canvas.getHeight() - 14 - 3 - 14 - 63, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(canvas.getWidth() - 47 + 3, canvas.getHeight() - 14 - 3, 47, 14);
                graphics.drawImage(shopImages[0], canvas.getWidth() - 47 + 3 - 85, canvas.getHeight() - 14 - 3 - 28 - 63, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(255, 255, 255);
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                graphics.setClip(0, 0, 176, 220);
                graphics.drawString(places[cursor], canvas.getWidth() / 2, 165, Graphics.TOP | Graphics.HCENTER);
                // Completed missions get a marker, and the selected one gets the pointer, taken 15
                // pixels further into the cursor sheet.
                for (int i = 0; i < completed.length; ++i) {
                    if (completed[i]) {
                        graphics.setClip(markerX[i], markerY[i] - 11, 14, 12);
                        graphics.drawImage(shopImages[3], markerX[i], markerY[i] - 11, Graphics.TOP | Graphics.LEFT);
                    }
                    if (i == cursor) {
                        graphics.setClip(markerX[i] - 5, markerY[i] - 7, 14, 12);
                        graphics.drawImage(shopImages[3], markerX[i] - 5 - 15, markerY[i] - 7, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Moving skips completed missions in either direction.
                if (this.isReleased(5) || this.isReleased(54)) {
                    cursor = this.nextOpenMission(cursor, 1);
                }
                if (this.isReleased(2) || this.isReleased(52)) {
                    cursor = this.nextOpenMission(cursor, -1);
                }
                // 121 opens the briefing: its text is wrapped into textLines and the mission's
                // track is loaded.
                if (this.isReleased(121)) {
                    phase = 2;
                    this.wrapText(briefings[cursor], canvas.getWidth() - 14, font);
                    soundManager.loadTrack(cursor, false);
                }
                // 120 opens the shop menu and loads track 7.
                if (this.isReleased(120)) {
                    cursor = 0;
                    phase = 3;
                    soundManager.loadTrack(7, true);
                    return;
                }
                break;
            }
            case 2: {
                graphics.setColor(32, 0, 160);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setClip(10, 5, 155, 21);
                graphics.drawImage(shopImages[0], 10, -16, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(9, canvas.getHeight() - 14 - 3, 47, 14);
                graphics.drawImage(shopImages[0], -76, canvas.getHeight() - 14 - 3 - 63, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(canvas.getWidth() - 47 + 3, canvas.getHeight() - 14 - 3, 47, 14);
                graphics.drawImage(shopImages[0], canvas.getWidth() - 47 + 3 - 85, canvas.getHeight() - 14 - 3 - 42 - 63, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(255, 255, 255);
                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
                graphics.setClip(0, 0, 176, 220);
                graphics.drawString(places[cursor], canvas.getWidth() / 2, 30, Graphics.TOP | Graphics.HCENTER);
                graphics.setFont(font);
                for (int i = 0; i < textLines.size(); ++i) {
                    graphics.drawString((String) textLines.elementAt(i), 3, 50 + i * (font.getHeight() - 1), Graphics.TOP | Graphics.LEFT);
                }
                // Starting the mission: scoreBase records the credits for the result screen, the
                // shop music is stopped and its player closed, fresh pools are built and the level
                // is loaded before state 5 is entered.
                if (this.isReleased(121)) {
                    textLines.removeAllElements();
                    scoreBase = score;
                    player.reset();
                    phase = 0;
                    level = cursor;
                    soundManager.stopSound(0);
                    soundManager.currentPlayer.close();
                    soundManager.currentPlayer = null;
                    this.createSprites();
                    this.startLevel();
                    dropCounter = 0;
                    this.setState(5);
                }
                // Going back to the map clears the briefing text, so the next wrapText starts
                // empty.
                if (this.isReleased(120)) {
                    textLines.removeAllElements();
                    subCursor = 0;
                    phase = 1;
                    soundManager.loadTrack(6, true);
                    return;
                }
                break;
            }
            case 3: {
                graphics.setClip(5, 5, 155, 21);
                graphics.drawImage(shopImages[0], 5, -37, Graphics.TOP | Graphics.LEFT);
                // Four menu labels, 20 pixels apart, each cut from shoptxt.
                for (int i = 0; i < 4; ++i) {
                    graphics.setClip(40, 60 + i * 20, 85, 16);
                    graphics.drawImage(shopImages[0], 40, 60 + i * 4 - 63, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(255, 255, 255);
                graphics.drawString("Exit", canvas.getWidth() - 10, canvas.getHeight() - 5, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString("Select", 10, canvas.getHeight() - 5, Graphics.BOTTOM | Graphics.LEFT);
                this.drawShipStatus();
                graphics.setClip(15, 62 + 20 * cursor, 15, 8);
                graphics.drawImage(shopImages[3], -13, 62 + 20 * cursor, Graphics.TOP | Graphics.LEFT);
                if (this.isReleased(1) || this.isReleased(50)) {
                    if (--cursor < 0) {
                        cursor = 3;
                    }
                }
                if (this.isReleased(6) || this.isReleased(56)) {
                    if (++cursor > 3) {
                        cursor = 0;
                    }
                }
                // 120 returns to the map at the first open mission.
                if (this.isReleased(120)) {
                    subCursor = 0;
                    cursor = this.nextOpenMission(-1, 1);
                    phase = 1;
                    soundManager.loadTrack(6, true);
                }
                // 121 opens the chosen page: menu rows 0 to 3 map to phases 4 to 7.
                if (this.isReleased(121)) {
                    phase = cursor + 4;
                    cursor = 0;
                    subCursor = 0;
                    return;
                }
                break;
            }
            case 4: {
                graphics.setClip(5, 5, 155, 21);
                graphics.drawImage(shopImages[0], 5, -37, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(15, 30, 85, 16);
                // The page title is picked from shoptxt by phase - 4 in 16-pixel steps.
                graphics.drawImage(shopImages[0], 15, 30 - 16 * (phase - 4) - 63, Graphics.TOP | Graphics.LEFT);
                this.drawPanel(2, canvas.getHeight() / 2 - 40, canvas.getWidth() - 4, 80, 0, 128);
                graphics.setColor(255, 255, 255);
                graphics.drawString("Back", canvas.getWidth() - 10, canvas.getHeight() - 5, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString("Buy", 10, canvas.getHeight() - 5, Graphics.BOTTOM | Graphics.LEFT);
                this.drawShipStatus();
                graphics.setClip(5, canvas.getHeight() / 2 - 34 + 17 + 15 * cursor, 15, 8);
                graphics.drawImage(shopImages[3], -23, canvas.getHeight() / 2 - 34 + 17 + 15 * cursor, Graphics.TOP | Graphics.LEFT);
                this.drawBitmapText(shopImages[5], "Item", 22, canvas.getHeight() / 2 - 34, 5, 8, 0, '%');
                this.drawBitmapText(shopImages[5], "Dmg Abs.", canvas.getWidth() / 2 + 15, canvas.getHeight() / 2 - 34, 5, 8, 0, '%');
                this.drawBitmapText(shopImages[5], "Cost", canvas.getWidth() / 2 + 57, canvas.getHeight() / 2 - 34, 5, 8, 0, '%');
                for (int i = 0; i < armors.length; ++i) {
                    int style;
                    // Style 0 is affordable, 1 too expensive, 2 already owned; owned means
                    // player.armor is at least this row's value.
                    if (score < Integer.parseInt(armors[i][2])) {
                        style = 1;
                    }
                    else {
                        style = 0;
                    }
                    if (player.armor >= 20 + 10 * i) {
                        style = 2;
                    }
                    this.drawBitmapText(shopImages[5], armors[i][0], 22, canvas.getHeight() / 2 - 31 + 15 + 15 * i, 5, 8, style, '%');
                    this.drawBitmapText(shopImages[5], armors[i][1], canvas.getWidth() / 2 + 31, canvas.getHeight() / 2 - 31 + 15 + 15 * i, 5, 8, style, '%');
                    this.drawBitmapText(shopImages[5], armors[i][2], canvas.getWidth() / 2 + 55, canvas.getHeight() / 2 - 31 + 15 + 15 * i, 5, 8, style, '%');
                }
                if (this.isReleased(1) || this.isReleased(50)) {
                    if (--cursor < 0) {
                        cursor = 2;
                    }
                }
                if (this.isReleased(6) || this.isReleased(56)) {
                    if (++cursor > 2) {
                        cursor = 0;
                    }
                }
                if (this.isReleased(120)) {
                    cursor = 0;
                    phase = 3;
                }
                // A buy needs enough credits and a better rating than the one owned: with 25000
                // credits, Flux Distribution costs 20000, leaves 5000 and sets armor to 30.
                if (this.isReleased(121) && player.armor < 20 + cursor * 10 && score >= Integer.parseInt(armors[cursor][2])) {
                    score -= Integer.parseInt(armors[cursor][2]);
                    player.armor = 20 + cursor * 10;
                    return;
                }
                break;
            }
            case 5: {
                graphics.setClip(5, 5, 155, 21);
                graphics.drawImage(shopImages[0], 5, -37, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(15, 30, 85, 16);
                graphics.drawImage(shopImages[0], 15, 30 - 16 * (phase - 4) - 63, Graphics.TOP | Graphics.LEFT);
                this.drawPanel(10, canvas.getHeight() / 2 - 40, canvas.getWidth() - 20, 90, 0, 128);
                graphics.setColor(255, 255, 255);
                graphics.drawString("Back", canvas.getWidth() - 10, canvas.getHeight() - 5, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString("Buy", 10, canvas.getHeight() - 5, Graphics.BOTTOM | Graphics.LEFT);
                this.drawShipStatus();
                graphics.setClip(13, canvas.getHeight() / 2 - 36 + 17 + 20 * cursor, 15, 8);
                graphics.drawImage(shopImages[3], -15, canvas.getHeight() / 2 - 36 + 17 + 20 * cursor, Graphics.TOP | Graphics.LEFT);
                this.drawBitmapText(shopImages[5], "Item", 30, canvas.getHeight() / 2 - 34, 5, 8, 0, '%');
                this.drawBitmapText(shopImages[5], "Cost", canvas.getWidth() / 2 + 40, canvas.getHeight() / 2 - 34, 5, 8, 0, '%');
                for (int i = 0; i < 3; ++i) {
                    int style;
                    // Pack price is (25 + 25 * i) * (50 + 50 * row): a 50 HP pack costs 2500 on
                    // ship 0 and 7500 on ship 2.
                    if (score < (25 + i * 25) * (50 + 50 * player.row)) {
                        style = 1;
                    }
                    else {
                        style = 0;
                    }
                    // All packs show as owned while health is full.
                    if (player.health >= 100) {
                        style = 2;
                    }
                    this.drawBitmapText(shopImages[5], new StringBuffer().append("").append(25 + i * 25).append("HP Pack").toString(), 46,
                            canvas.getHeight() / 2 - 34 + 15 + 20 * i, 5, 8, style, '%');
                    this.drawBitmapText(shopImages[5], new StringBuffer().append("").append((25 + i * 25) * (50 + 50 * player.row)).toString(),
                            canvas.getWidth() / 2 + 40, canvas.getHeight() / 2 - 34 + 15 + 20 * i, 5, 8, style, '%');
                    graphics.setClip(28, canvas.getHeight() / 2 - 36 + 13 + 20 * i, 16, 16);
                    graphics.drawImage(shopImages[4], 28 - 16 * i, canvas.getHeight() / 2 - 36 + 13 + 20 * i, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 176, 220);
                }
                if (this.isReleased(1) || this.isReleased(50)) {
                    if (--cursor < 0) {
                        cursor = 2;
                    }
                }
                if (this.isReleased(6) || this.isReleased(56)) {
                    if (++cursor > 2) {
                        cursor = 0;
                    }
                }
                if (this.isReleased(120)) {
                    cursor = 0;
                    phase = 3;
                }
                // Health rises by the pack size and is then capped at 100: 90 plus 25 gives 100.
                if (this.isReleased(121) && player.health < 100 && score >= (25 + cursor * 25) * (50 + 50 * player.row)) {
                    score -= (25 + cursor * 25) * (50 + 50 * player.row);
                    player.health += 25 + cursor * 25;
                    if (player.health > 100) {
                        player.health = 100;
                        return;
                    }
                }
                break;
            }
            case 6: {
                graphics.setClip(5, 5, 155, 21);
                graphics.drawImage(shopImages[0], 5, -37, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(15, 30, 85, 16);
                graphics.drawImage(shopImages[0], 15, 30 - 16 * (phase - 4) - 63, Graphics.TOP | Graphics.LEFT);
                if (subCursor == 0) {
                    this.drawPanel(10, canvas.getHeight() / 2 - 60, 44, 17, 255, 255);
                }
                else {
                    this.drawPanel(60, canvas.getHeight() / 2 - 60, 54, 17, 255, 255);
                }
                this.drawPanel(3, canvas.getHeight() / 2 - 40, canvas.getWidth() - 6, 90, 0, 128);
                graphics.setColor(255, 255, 255);
                graphics.drawString("Back", canvas.getWidth() - 10, canvas.getHeight() - 5, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString("Buy", 10, canvas.getHeight() - 5, Graphics.BOTTOM | Graphics.LEFT);
                // The list shows five rows. first stays 0 up to cursor 4 and then rises so the
                // pointer stays on row 4: cursor 7 shows items 3 to 7 with the pointer on row 4.
                final int first = cursor < 5 ? 0 : cursor - 4;
                final int row = cursor >= 4 ? 4 : cursor;
                this.drawShipStatus();
                graphics.setClip(11, canvas.getHeight() / 2 - 36 + 17 + 14 * row, 15, 8);
                graphics.drawImage(shopImages[3], -17, canvas.getHeight() / 2 - 36 + 17 + 14 * row, Graphics.TOP | Graphics.LEFT);
                // The lower arrow shows while more items lie below (primary has 9, secondary 6);
                // the upper arrow shows once the window has scrolled.
                if (subCursor == 0 && cursor < 8 || subCursor == 1 && cursor < 5) {
                    graphics.setClip(162, 151, 7, 4);
                    graphics.drawImage(shopImages[3], 117, 151, Graphics.TOP | Graphics.LEFT);
                }
                if (cursor >= 5) {
                    graphics.setClip(162, 91, 7, 4);
                    graphics.drawImage(shopImages[3], 117, 87, Graphics.TOP | Graphics.LEFT);
                }
                this.drawBitmapText(shopImages[5], "Primary", 14, canvas.getHeight() / 2 - 54, 5, 8, 0, '%');
                this.drawBitmapText(shopImages[5], "Secondary", 64, canvas.getHeight() / 2 - 54, 5, 8, 0, '%');
                this.drawBitmapText(shopImages[5], "Item", 28, canvas.getHeight() / 2 - 34, 5, 8, 0, '%');
                this.drawBitmapText(shopImages[5], "Lvl", canvas.getWidth() / 2 + 28, canvas.getHeight() / 2 - 34, 5, 8, 0, '%');
                this.drawBitmapText(shopImages[5], "Cost", canvas.getWidth() / 2 + 48, canvas.getHeight() / 2 - 34, 5, 8, 0, '%');
                for (int i = first; i < first + 5; ++i) {
                    if (subCursor == 0) {
                        int style;
                        // Primary row i shows blasters[i + 1], whose level column must be at most
                        // player.row + 1.
                        if (score >= Integer.parseInt(blasters[i + 1][2]) && player.row + 1 >= Integer.parseInt(blasters[i + 1][1])) {
                            style = 0;
                        }
                        else {
                            style = 1;
                        }
                        // Primaries up to player.weapon count as owned.
                        if (player.weapon >= i + 1) {
                            style = 2;
                        }
                        this.drawBitmapText(shopImages[5], blasters[i + 1][0], 28, canvas.getHeight() / 2 - 34 + 15 + 14 * (i - first), 5, 8, style, '%');
                        this.drawBitmapText(shopImages[5], blasters[i + 1][1], canvas.getWidth() / 2 + 33, canvas.getHeight() / 2 - 34 + 15 + 14 * (i - first),
                                5, 8, style, '%');
                        this.drawBitmapText(shopImages[5], blasters[i + 1][2], canvas.getWidth() / 2 + 48, canvas.getHeight() / 2 - 34 + 15 + 14 * (i - first),
                                5, 8, style, '%');
                    }
                    else {
                        int style;
                        if (score >= Integer.parseInt(secondaryWeapons[i][2]) && player.row + 1 >= Integer.parseInt(secondaryWeapons[i][1])) {
                            style = 0;
                        }
                        else {
                            style = 1;
                        }
                        // Secondaries up to bombType count as owned while one is fitted.
                        if (player.bombType >= i && player.ready) {
                            style = 2;
                        }
                        this.drawBitmapText(shopImages[5], secondaryWeapons[i][0], 28, canvas.getHeight() / 2 - 34 + 15 + 14 * (i - first), 5, 8, style, '%');
                        this.drawBitmapText(shopImages[5], secondaryWeapons[i][1], canvas.getWidth() / 2 + 33, canvas.getHeight() / 2 - 34 + 15 + 14 * (i - first), 5, 8,
                                style, '%');
                        this.drawBitmapText(shopImages[5], secondaryWeapons[i][2], canvas.getWidth() / 2 + 48, canvas.getHeight() / 2 - 34 + 15 + 14 * (i - first), 5, 8,
                                style, '%');
                    }
                }
                // The primary cursor runs 0 to 8 and the secondary 0 to 5, wrapping.
                if (this.isReleased(1) || this.isReleased(50)) {
                    if (--cursor < 0) {
                        if (subCursor == 0) {
                            cursor = 8;
                        }
                        else {
                            cursor = 5;
                        }
                    }
                }
                if (this.isReleased(6) || this.isReleased(56)) {
                    ++cursor;
                    if (subCursor == 0 && cursor > 8 || subCursor == 1 && cursor > 5) {
                        cursor = 0;
                    }
                }
                // Switching tabs resets the cursor to the top.
                if (this.isReleased(5) || this.isReleased(54)) {
                    cursor = 0;
                    if (++subCursor > 1) {
                        subCursor = 0;
                    }
                }
                if (this.isReleased(2) || this.isReleased(52)) {
                    cursor = 0;
                    if (--subCursor < 0) {
                        subCursor = 1;
                    }
                }
                if (this.isReleased(120)) {
                    cursor = 0;
                    phase = 3;
                }
                if (this.isReleased(121)) {
                    if (subCursor == 0) {
                        // A primary buy needs the credits, the ship level and a higher level than
                        // the one owned; it replaces player.weapon.
                        if (score >= Integer.parseInt(blasters[cursor + 1][2]) && player.row + 1 >= Integer.parseInt(blasters[cursor + 1][1])
                                && player.weapon < cursor + 1) {
                            player.weapon = cursor + 1;
                            score -= Integer.parseInt(blasters[cursor + 1][2]);
                            return;
                        }
                        break;
                    }
                    // A secondary buy is allowed when none is fitted or the new one ranks higher.
                    if (score >= Integer.parseInt(secondaryWeapons[cursor][2]) && player.row + 1 >= Integer.parseInt(secondaryWeapons[cursor][1])
                            && (!player.ready || player.ready && cursor > player.bombType)) {
                        // Bomb count is 2 + cursor / 2: 2 for the first two, 3 for the next two, 4
                        // for the last two.
                        player.bombs = 2 + cursor / 2;
                        player.bombType = cursor;
                        player.ready = true;
                        score -= Integer.parseInt(secondaryWeapons[cursor][2]);
                        return;
                    }
                }
                break;
            }
            case 7: {
                graphics.setClip(5, 5, 155, 21);
                graphics.drawImage(shopImages[0], 5, -37, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(15, 30, 85, 16);
                graphics.drawImage(shopImages[0], 15, 30 - 16 * (phase - 4) - 63, Graphics.TOP | Graphics.LEFT);
                this.drawPanel(canvas.getWidth() / 2 - 25, canvas.getHeight() / 2 - 47 - 13, canvas.getWidth() / 2 + 20, 105, 0, 0);
                graphics.setColor(255, 255, 255);
                for (int i = 0; i <= 8; ++i) {
                    graphics.drawLine(5 + i, canvas.getHeight() / 2 - 6 - i, 13, canvas.getHeight() / 2 - 6 - i);
                    graphics.drawLine(5 + i, canvas.getHeight() / 2 - 6 + i, 13, canvas.getHeight() / 2 - 6 + i);
                    graphics.drawLine(49, canvas.getHeight() / 2 - 6 - i, 57 - i, canvas.getHeight() / 2 - 6 - i);
                    graphics.drawLine(49, canvas.getHeight() / 2 - 6 + i, 57 - i, canvas.getHeight() / 2 - 6 + i);
                }
                graphics.drawString("Back", canvas.getWidth() - 10, canvas.getHeight() - 5, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString("Buy", 10, canvas.getHeight() - 5, Graphics.BOTTOM | Graphics.LEFT);
                final Font nameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                graphics.setFont(nameFont);
                // The two ships on sale are ships[1] and ships[2].
                graphics.drawString(ships[cursor + 1][0], canvas.getWidth() / 2 - 15, canvas.getHeight() / 2 - 42 - 13, Graphics.TOP | Graphics.LEFT);
                final Font infoFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                graphics.setFont(infoFont);
                this.drawShipStatus();
                this.drawBitmapText(shopImages[5], new StringBuffer().append("Max. Weapon Lvl: ").append(ships[cursor + 1][2]).toString(),
                        canvas.getWidth() / 2 - 19, canvas.getHeight() / 2 - 33, 5, 8, 0, '%');
                this.drawBitmapText(shopImages[5], "2 Primary Slots", canvas.getWidth() / 2 - 19, canvas.getHeight() / 2 - 33 + 13, 5, 8, 0, '%');
                this.drawBitmapText(shopImages[5], "1 Secondary Slots", canvas.getWidth() / 2 - 19, canvas.getHeight() / 2 - 33 + 26, 5, 8, 0, '%');
                this.drawBitmapText(shopImages[5], "Speed: 5", canvas.getWidth() / 2 - 19, canvas.getHeight() / 2 - 33 + 39, 5, 8, 0, '%');
                this.drawBitmapText(shopImages[5], "HP: 100", canvas.getWidth() / 2 - 19, canvas.getHeight() / 2 - 33 + 52, 5, 8, 0, '%');
                int style;
                if (score < Integer.parseInt(ships[cursor + 1][1])) {
                    style = 1;
                }
                else {
                    style = 0;
                }
                // Marked owned when the current ship index is at least this one.
                if (player.row >= cursor + 1) {
                    style = 2;
                }
                this.drawBitmapText(shopImages[5], ships[cursor + 1][1], canvas.getWidth() / 2 - 20, canvas.getHeight() / 2 - 35 + 70, 5, 8, style, '%');
                graphics.setClip(15, canvas.getHeight() / 2 - 22, 32, 32);
                // shipImage holds 32-pixel frames stacked by ship index, drawn at x -49 inside a
                // 32 by 32 clip.
                graphics.drawImage(shipImage, -49, canvas.getHeight() / 2 - 22 - (cursor + 1) * 32, Graphics.TOP | Graphics.LEFT);
                if (this.isReleased(2) || this.isReleased(52)) {
                    if (--cursor < 0) {
                        cursor = 1;
                    }
                }
                if (this.isReleased(5) || this.isReleased(54)) {
                    if (++cursor > 1) {
                        cursor = 0;
                    }
                }
                if (this.isReleased(120)) {
                    cursor = 0;
                    phase = 3;
                }
                // A ship buy needs the credits and a higher index than the current ship; it resets
                // armor to 0 and restores health to 100.
                if (this.isReleased(121) && score >= Integer.parseInt(ships[cursor + 1][1]) && player.row < cursor + 1) {
                    score -= Integer.parseInt(ships[cursor + 1][1]);
                    player.setPose(cursor + 1);
                    player.armor = 0;
                    player.health = 100;
                }
                break;
            }
        }
    }
    
    /**
     * Drops the shop images and background; the gameplay images stay loaded.
     */
    public final void exitShop() {
        for (int i = 0; i < shopImages.length; ++i) {
            shopImages[i] = null;
        }
        shopImages = null;
        background = null;
        System.gc();
    }
    
    /**
     * Entry handler for state 7: loads the result background and makes a fresh eight-letter code.
     */
    public final void generateCode() {
        try {
            background = Image.createImage("/g/mComp.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        subState = 0;
        code = "";
        for (int i = 0; i < 8; ++i) {
            // The absolute value of nextInt % 26 is 0 to 25, so each letter is 'A' to 'Z'.
            final char letter = (char) (65 + Math.abs(random.nextInt() % 26));
            code = new StringBuffer().append(code).append(letter).toString();
        }
    }
    
    /**
     * Marks the level done and shows the mission score. After a confirm it either returns to the
     * mission map or, with all six missions done, shows the code and saves it.
     */
    public final void drawResult() {
        // Runs on every frame of this screen; setting the flag again has no further effect.
        completed[level] = true;
        graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // The confirm that leaves the score page clears all keys, so it does not also act on the
        // next page.
        if ((this.isReleased(53) || this.isReleased(8)) && subState == 0) {
            this.clearKeys();
            subState = 1;
        }
        if (subState == 0) {
            this.drawOutlinedString(graphics, "This mission", canvas.getWidth() / 2, 100, 0, 16777215, Graphics.TOP | Graphics.HCENTER);
            // What this mission earned after shop spending: a mission begun with 10000 credits and
            // ended with 13500 shows 3500.
            this.drawOutlinedString(graphics, new StringBuffer().append("score is: ").append(score - scoreBase).toString(), canvas.getWidth() / 2, 120, 0, 16777215,
                    17);
            return;
        }
        if (completed[0] && completed[1] && completed[2] && completed[3] && completed[4] && completed[5]) {
            this.drawOutlinedString(graphics, "Your code:", canvas.getWidth() / 2, 100, 0, 16777215, Graphics.TOP | Graphics.HCENTER);
            this.drawOutlinedString(graphics, code, canvas.getWidth() / 2, 120, 0, 16777215, Graphics.TOP | Graphics.HCENTER);
            if (this.isReleased(53) || this.isReleased(8)) {
                // The code record is written before releaseGameplay drops the player whose stats
                // it reads.
                this.saveCode();
                this.releaseGameplay();
                // A score above the lowest table entry replaces that entry and opens name entry.
                if (score > highScores[4]) {
                    highScores[4] = score;
                    this.setState(13);
                    return;
                }
                this.setState(1);
                return;
            }
        }
        else {
            // Back to the mission map; with phase 1, enterShop puts the cursor on the first open
            // mission.
            phase = 1;
            this.setState(14);
        }
    }
    
    public final void exitResult() {
        background = null;
    }
    
    /**
     * Draws a bordered panel: the body in fillColor, a 16-pixel band in titleColor, then four
     * nested outlines in blue shades. Colours are 0xRRGGBB ints, so 128 is dark blue and 255 full
     * blue.
     */
    private final void drawPanel(final int x, final int y, final int width, final int height, final int fillColor, final int titleColor) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(titleColor);
        graphics.fillRect(x, y, width, 16);
        graphics.setColor(0, 0, 255);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(192, 192, 255);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(0, 0, 255);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(0, 0, 128);
        graphics.drawRect(x + 3, y + 3, width - 6, height - 6);
    }
    
    /**
     * Shop footer: ship name, health out of 100 (red when below full) and the credit count.
     */
    private final void drawShipStatus() {
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(5, canvas.getHeight() - 55, canvas.getWidth() - 10, 35);
        graphics.setColor(0, 255, 0);
        graphics.drawString(ships[player.row][0], 5, canvas.getHeight() - 55, Graphics.TOP | Graphics.LEFT);
        if (player.health < 100) {
            graphics.setColor(255, 0, 0);
        }
        else {
            graphics.setColor(255, 255, 0);
        }
        graphics.drawString(String.valueOf(player.health), 5, canvas.getHeight() - 50 + 10, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(255, 255, 0);
        graphics.drawString("/100 HP", 5 + font.stringWidth(String.valueOf(player.health)), canvas.getHeight() - 50 + 10, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(255, 255, 255);
        graphics.drawString("Credits: ", canvas.getWidth() - 5, canvas.getHeight() - 55, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(102, 106, 153);
        graphics.drawString(String.valueOf(score), canvas.getWidth() - 5 - font.stringWidth("Credits: "), canvas.getHeight() - 50 + 10, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Loads the game-over picture and starts the four-second timer.
     */
    public final void enterGameOver() {
        try {
            background = Image.createImage("/g/gOv.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        timestamp = System.currentTimeMillis();
    }
    
    public final void drawGameOver() {
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Leaves after any key or four seconds: to name entry when the score beats the lowest
        // entry, otherwise to the main menu.
        if (this.isReleased(999) || System.currentTimeMillis() - timestamp > 4000L) {
            subState = 1;
            if (score > highScores[4]) {
                highScores[4] = score;
                this.setState(13);
                return;
            }
            this.setState(1);
        }
    }
    
    /**
     * Frees the player and gameplay images; used when a run ends and as the exit handler of state
     * 8. loaded is left set, and Play clears it.
     */
    public final void releaseGameplay() {
        hudBar = null;
        fontImage = null;
        background = null;
        player = null;
        levelImage = null;
        enemySprites = null;
        projectilesImage = null;
        shipImage = null;
        effectImages = null;
        System.gc();
    }
    
    public final void enterHighScores() {
        this.clearKeys();
        this.loadMenuImages();
        cursor = 0;
    }
    
    /**
     * Lists the five names and scores; any key returns to the main menu.
     */
    public final void drawHighScores() {
        final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(boldFont);
        this.drawHeader();
        graphics.setColor(0, 0, 0);
        for (int i = 0; i < 5; ++i) {
            graphics.drawString(highNames[i], 5, 75 + i * 15, 0);
            graphics.drawString(new StringBuffer().append(highScores[i]).append("").toString(), canvas.getWidth() - 5, 75 + i * 15, Graphics.TOP | Graphics.RIGHT);
        }
        graphics.drawString("Press Any Key", canvas.getWidth() / 2 - font.stringWidth("Press Any Key") / 2, 166, Graphics.TOP | Graphics.LEFT);
        if (this.isReleased(999)) {
            this.setState(1);
        }
    }
    
    public final void exitHighScores() {
        this.unloadMenuImages();
    }
    
    public final void enterHelp() {
        this.clearKeys();
        this.loadMenuImages();
        helpLines = this.loadLines("/g/Help.txt", 0, 77);
        cursor = 0;
        try {
            scrollImage = Image.createImage("/g/scrollgfx.png");
        }
        catch (IOException ex) {}
    }
    
    public final void drawHelp() {
        final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(boldFont);
        this.drawHeader();
        graphics.setColor(0, 0, 0);
        graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        graphics.setColor(0, 0, 0);
        this.drawHelpLines(cursor, 6, 70);
        graphics.setClip(canvas.getWidth() - 4 - scrollImage.getWidth(), 70, 11, 8);
        graphics.drawImage(scrollImage, canvas.getWidth() - 4 - scrollImage.getWidth(), 70, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(canvas.getWidth() - 4 - scrollImage.getWidth(), 161, 11, 8);
        graphics.drawImage(scrollImage, canvas.getWidth() - 4 - scrollImage.getWidth(), 153, Graphics.TOP | Graphics.LEFT);
        // Scales cursor 0 to 73 onto a thumb offset of 0 to 77 pixels: cursor 35 gives 36.
        final int thumbOffset = 77 * cursor / 73;
        graphics.setClip(canvas.getWidth() - 4 - scrollImage.getWidth(), 77 + thumbOffset, 11, 8);
        graphics.drawImage(scrollImage, canvas.getWidth() - 4 - scrollImage.getWidth(), 77 + thumbOffset - 16, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        // Scrolls five lines per key, clamped to 0 and 73.
        if (this.isReleased(6) || this.isReleased(56)) {
            cursor += 5;
            if (cursor > 73) {
                cursor = 73;
            }
        }
        if (this.isReleased(1) || this.isReleased(50)) {
            cursor -= 5;
            if (cursor < 0) {
                cursor = 0;
            }
        }
        graphics.drawString("Back", 160 - font.stringWidth("Back"), 170, Graphics.TOP | Graphics.LEFT);
        if (this.isReleased(120)) {
            this.setState(1);
        }
    }
    
    public final void exitHelp() {
        scrollImage = null;
        this.unloadMenuImages();
    }
    
    public final void enterCredits() {
        this.clearKeys();
        this.loadMenuImages();
        try {
            creditsImage = Image.createImage("/g/cs.png");
        }
        catch (Exception ex) {}
        cursor = 0;
        creditIndex = 0;
        timestamp = System.currentTimeMillis();
    }
    
    /**
     * Cycles five credit pages, switching every 1.5 seconds, drawn over the header and the credits
     * image.
     */
    public final void drawCredits() {
        graphics.setFont(font);
        this.drawHeader();
        graphics.drawImage(creditsImage, canvas.getWidth() / 2 - creditsImage.getWidth() / 2, canvas.getHeight() / 2 - creditsImage.getHeight() / 2 + 10, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(255, 255, 255);
        if (System.currentTimeMillis() - timestamp > 1500L) {
            // The page index wraps after page 4.
            if (++creditIndex > 4) {
                creditIndex = 0;
            }
            timestamp = System.currentTimeMillis();
        }
        switch (creditIndex) {
            case 0: {
                graphics.drawString("Developed By", canvas.getWidth() / 2, canvas.getHeight() / 2 - creditsImage.getHeight() / 2 + 28, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("Bright Pixel", canvas.getWidth() / 2, canvas.getHeight() / 2 - creditsImage.getHeight() / 2 + 42, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 1: {
                graphics.drawString("Artwork By", canvas.getWidth() / 2, canvas.getHeight() / 2 - creditsImage.getHeight() / 2 + 28, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("Alex Morgan", canvas.getWidth() / 2, canvas.getHeight() / 2 - creditsImage.getHeight() / 2 + 42, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 2: {
                graphics.drawString("Coding By", canvas.getWidth() / 2, canvas.getHeight() / 2 - creditsImage.getHeight() / 2 + 28, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("Jon D.", canvas.getWidth() / 2, canvas.getHeight() / 2 - creditsImage.getHeight() / 2 + 42, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 3: {
                graphics.drawString("Game design:", canvas.getWidth() / 2, canvas.getHeight() / 2 - creditsImage.getHeight() / 2 + 28, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("Sam Rivera", canvas.getWidth() / 2, canvas.getHeight() / 2 - creditsImage.getHeight() / 2 + 42, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("Level design:", canvas.getWidth() / 2, canvas.getHeight() / 2 - creditsImage.getHeight() / 2 + 56, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("Chris Doyle", canvas.getWidth() / 2, canvas.getHeight() / 2 - creditsImage.getHeight() / 2 + 70, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 4: {
                graphics.drawString("Music and sounds:", canvas.getWidth() / 2, canvas.getHeight() / 2 - creditsImage.getHeight() / 2 + 28, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("Lee Turner", canvas.getWidth() / 2, canvas.getHeight() / 2 - creditsImage.getHeight() / 2 + 42, Graphics.TOP | Graphics.HCENTER);
                break;
            }
        }
        graphics.setColor(0, 0, 0);
        graphics.drawString("Press Any Key", canvas.getWidth() / 2, 170, Graphics.TOP | Graphics.HCENTER);
        if (this.isReleased(999)) {
            this.setState(1);
        }
    }
    
    public final void exitCredits() {
        this.unloadMenuImages();
        creditsImage = null;
    }
    
    // Eight-letter entry field; target 0 edits the newest high score name, otherwise the code.
    private final void drawNameEntry(final int target) {
        // enterCode and enterNewHigh seed eight spaces, so positions 0 to 7 exist in text.
        final String text = target == 0 ? highNames[4] : code;
        final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(boldFont);
        graphics.setColor(0, 0, 0);
        // Each cell is one 'W' plus one 'I' wide, and the row starts four cells left of centre.
        final int wideWidth = font.charWidth('W');
        final int narrowWidth = font.charWidth('I');
        final int labelWidth = font.stringWidth("Clear   End");
        // The Clear/End label ends at the right edge of the eighth cell.
        graphics.drawString("Clear   End",
                canvas.getWidth() / 2 - (wideWidth + narrowWidth) * 4 + 8 * (wideWidth + narrowWidth) - labelWidth,
                canvas.getHeight() / 2 + font.getHeight() * 3, Graphics.TOP | Graphics.LEFT);
        // Positions 8 and 9 draw a box around Clear or End.
        if (cursorPos == 8) {
            graphics.drawRect(canvas.getWidth() / 2 - (wideWidth + narrowWidth) * 4 + 8 * (wideWidth + narrowWidth) - labelWidth - 2
                    - 2, canvas.getHeight() / 2 + boldFont.getHeight() * 3 - 2, boldFont.stringWidth("Clear") + 4,
                    boldFont.getHeight() + 2);
        }
        else if (cursorPos == 9) {
            graphics.drawRect(canvas.getWidth() / 2 - (wideWidth + narrowWidth) * 4 + 8 * (wideWidth + narrowWidth) - labelWidth - 2
                    - 1 + boldFont.stringWidth("Clear   "), canvas.getHeight() / 2 + boldFont.getHeight() * 3 - 2,
                    boldFont.stringWidth("End") + 4, boldFont.getHeight() + 3);
        }
        for (int i = 0; i < 8; ++i) {
            final int cellX = canvas.getWidth() / 2 - (wideWidth + narrowWidth) * 4 + i * (wideWidth + narrowWidth);
            graphics.drawLine(cellX, canvas.getHeight() / 2 + font.getHeight() * 2 + 3 + 3 - 15, cellX + wideWidth,
                    canvas.getHeight() / 2 + font.getHeight() * 2 + 3 + 3 - 15);
            graphics.drawLine(cellX, canvas.getHeight() / 2 + font.getHeight() * 2 + 4 + 3 - 15, cellX + wideWidth,
                    canvas.getHeight() / 2 + font.getHeight() * 2 + 4 + 3 - 15);
        }
        // Letters are centred in their cells, and the selected one gets a triangle above and below
        // it.
        for (int i = 0; i < text.length(); ++i) {
            final int cellX = canvas.getWidth() / 2 - (wideWidth + narrowWidth) * 4 + i * (wideWidth + narrowWidth);
            final int charX = cellX + (wideWidth + narrowWidth - font.charWidth(text.charAt(i))) / 2;
            graphics.drawString(String.valueOf(text.charAt(i)), charX, canvas.getHeight() / 2 + font.getHeight() + 5 - 15, Graphics.TOP | Graphics.LEFT);
            if (i == cursorPos) {
                final int tipX = canvas.getWidth() / 2 - (wideWidth + narrowWidth) * 4 + i * (wideWidth + narrowWidth) + wideWidth / 2;
                final int baseX = canvas.getWidth() / 2 - (wideWidth + narrowWidth) * 4 + i * (wideWidth + narrowWidth);
                for (int j = 0; j <= wideWidth; ++j) {
                    graphics.drawLine(tipX, canvas.getHeight() / 2 - 1, baseX + j, canvas.getHeight() / 2 + 5 - 1);
                    graphics.drawLine(tipX, canvas.getHeight() / 2 + font.getHeight() * 2 + 11 - 10, baseX + j,
                            canvas.getHeight() / 2 + font.getHeight() * 2 + 6 - 10);
                }
            }
        }
        // Up and down change the letter only when a letter position is selected.
        if ((this.isReleased(1) || this.isReleased(50) || this.isReleased(6) || this.isReleased(56)) && cursorPos < 8) {
            final char[] chars = text.toCharArray();
            if (this.isReleased(1) || this.isReleased(50)) {
                chars[cursorPos]++;
                // Going up past 'Z' wraps to 'A', and a space (32) becomes 33, which is also set
                // to 'A'.
                if (chars[cursorPos] > 'Z' || chars[cursorPos] - 1 == 32) {
                    chars[cursorPos] = 'A';
                }
            }
            if (this.isReleased(6) || this.isReleased(56)) {
                chars[cursorPos]--;
                // Going down from 'A', or from a space (32 becomes 31), gives 'Z'.
                if (chars[cursorPos] < 'A') {
                    chars[cursorPos] = 'Z';
                }
            }
            if (target == 0) {
                highNames[4] = String.valueOf(chars);
            }
            else {
                code = String.valueOf(chars);
            }
        }
        // The sideways keys move over the ten positions 0 to 9, wrapping.
        if (this.isReleased(5) || this.isReleased(54)) {
            if (++cursorPos > 9) {
                cursorPos = 0;
            }
        }
        if (this.isReleased(2) || this.isReleased(52)) {
            if (--cursorPos < 0) {
                cursorPos = 9;
            }
        }
    }
    
    /**
     * Starts code entry with eight spaces.
     */
    public final void enterCode() {
        this.clearKeys();
        this.loadMenuImages();
        code = "        ";
        cursorPos = 0;
    }
    
    public final void drawCodeEntry() {
        this.drawHeader();
        this.drawNameEntry(1);
        graphics.drawString("Enter code:", 10, 76, Graphics.TOP | Graphics.LEFT);
        if (this.isReleased(8) || this.isReleased(53)) {
            // Clear blanks the last non-space character, scanning from cell 7 down to cell 1.
            if (cursorPos == 8) {
                final char[] chars = code.toCharArray();
                for (int i = chars.length - 1; i > 0; --i) {
                    if (chars[i] != ' ') {
                        chars[i] = ' ';
                        break;
                    }
                }
                code = String.valueOf(chars);
            }
            // End checks the typed code against the stored code record.
            if (cursorPos == 9) {
                // The typed text, credits and bonus are kept because loadCode overwrites all
                // three.
                final String entered = new String(code);
                final int enteredScore = score;
                final int enteredBonus = bonus;
                // code is emptied first, so a missing or unreadable record leaves it empty and the
                // code is refused.
                code = "";
                this.loadCode();
                // Accepted only when the stored code is non-empty and equal; compareTo is
                // case-sensitive.
                if (entered.compareTo(code) != 0 || code.compareTo("") == 0) {
                    // A refused code keeps the run's own credits and bonus.
                    score = enteredScore;
                    bonus = enteredBonus;
                    this.setState(4);
                    code = "";
                    return;
                }
                // An accepted code keeps the loaded credits and bonus and goes on to the story;
                // enterShop later loads the purchases into the new player.
                this.setState(2);
            }
        }
    }
    
    public final void exitCode() {
        this.unloadMenuImages();
    }
    
    /**
     * Blanks the last entry's name and sets its score, so the new entry is edited in place before
     * it is sorted.
     */
    public final void enterNewHigh() {
        this.clearKeys();
        this.loadMenuImages();
        highNames[4] = "        ";
        highScores[4] = score;
        nameIndex = 4;
        cursorPos = 0;
    }
    
    public final void drawNewHighEntry() {
        this.drawHeader();
        this.drawNameEntry(0);
        graphics.drawString("Congratulations!", 10, 60, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Enter your name", 10, 76, Graphics.TOP | Graphics.LEFT);
        if (this.isReleased(8) || this.isReleased(53)) {
            if (cursorPos == 8) {
                final char[] chars = highNames[nameIndex].toCharArray();
                for (int i = chars.length - 1; i > 0; --i) {
                    if (chars[i] != ' ') {
                        chars[i] = ' ';
                        break;
                    }
                }
                highNames[nameIndex] = String.valueOf(chars);
            }
            // End sorts the new entry into place, saves the table and shows it.
            if (cursorPos == 9) {
                this.sortScores();
                this.saveScores();
                this.setState(9);
            }
        }
    }
    
    public final void exitNewHigh() {
        this.unloadMenuImages();
    }
    
    /**
     * Draws five help lines from first, 17 pixels apart; first must be at most helpLines.length -
     * 5.
     */
    private final void drawHelpLines(final int first, final int x, final int y) {
        for (int i = 0; i < 5; ++i) {
            graphics.drawString(helpLines[first + i], x, y + i * 17, 0);
        }
    }
    
    /**
     * Draws four outline copies one pixel off diagonally in outlineColor, then the text itself in
     * color.
     */
    final void drawOutlinedString(final Graphics graphics, final String text, final int x, final int y, final int outlineColor, final int color, final int anchor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }
    
    /**
     * Lets the stage, enemies and enemy parts adjust their timers using frameTime, which marks when
     * play stopped.
     */
    final void resume() {
        // Requires the stage, both enemy lists and enemyParts to exist.
        stage.shiftTimers(frameTime);
        for (int i = foregroundEnemies.size() - 1; i >= 0; --i) {
            ((Enemy) foregroundEnemies.elementAt(i)).shiftTimers(frameTime);
        }
        for (int i = backgroundEnemies.size() - 1; i >= 0; --i) {
            ((Enemy) backgroundEnemies.elementAt(i)).shiftTimers(frameTime);
        }
        for (int i = 0; i < enemyParts.length; ++i) {
            enemyParts[i].shiftTimers(frameTime);
        }
    }
    
    /**
     * Bubble sort into descending order, with names swapped along with scores; equal scores are
     * not swapped, so their order is kept.
     */
    final void sortScores() {
        boolean swapped;
        do {
            swapped = false;
            // Each pass compares the pairs (3,4), (2,3), (1,2), (0,1), and passes repeat until one
            // swaps nothing.
            int i = 4;
            do {
                --i;
                if (highScores[i + 1] > highScores[i]) {
                    final int savedScore = highScores[i];
                    final String savedName = highNames[i];
                    highScores[i] = highScores[i + 1];
                    highNames[i] = highNames[i + 1];
                    highScores[i + 1] = savedScore;
                    highNames[i + 1] = savedName;
                    swapped = true;
                }
            } while (i != 0);
        } while (swapped);
    }
    
    /**
     * Writes a running mission; loadState must read the same fields in the same order. The sub map
     * is written only when it exists, which is on level 0.
     */
    public final void saveState(final DataOutputStream stream) throws IOException {
        stream.writeInt(phase);
        stream.writeInt(level);
        stream.writeInt(score);
        stream.writeInt(scoreBase);
        stream.writeInt(bonus);
        stream.writeInt(dropCounter);
        stream.writeLong(frameTime);
        stream.writeBoolean(stageReached);
        for (int i = 0; i < completed.length; ++i) {
            stream.writeBoolean(completed[i]);
        }
        for (int i = 0; i < enemyParts.length; ++i) {
            enemyParts[i].save(stream);
        }
        for (int i = 0; i < effects.length; ++i) {
            effects[i].saveState(stream);
        }
        for (int i = 0; i < missiles.length; ++i) {
            missiles[i].save(stream);
        }
        // Each enemy list is prefixed by its count so loadState knows how many to read.
        stream.writeInt(foregroundEnemies.size());
        for (int i = 0; i < foregroundEnemies.size(); ++i) {
            ((Enemy) foregroundEnemies.elementAt(i)).save(stream);
        }
        stream.writeInt(backgroundEnemies.size());
        for (int i = 0; i < backgroundEnemies.size(); ++i) {
            ((Enemy) backgroundEnemies.elementAt(i)).save(stream);
        }
        player.save(stream);
        stage.saveState(stream);
        map.saveState(stream);
        if (subMap != null) {
            subMap.saveState(stream);
        }
    }
    
    /**
     * Restores a running mission. It needs the player and pools from drawStory's load path;
     * startLevel rebuilds the level first, and every saved object then overwrites its fresh state.
     */
    public final void loadState(final DataInputStream stream) throws IOException {
        phase = stream.readInt();
        level = stream.readInt();
        score = stream.readInt();
        scoreBase = stream.readInt();
        bonus = stream.readInt();
        dropCounter = stream.readInt();
        frameTime = stream.readLong();
        stageReached = stream.readBoolean();
        for (int i = 0; i < completed.length; ++i) {
            completed[i] = stream.readBoolean();
        }
        // level has just been read, so startLevel builds the right map and, on level 0, the sub
        // map that is read at the end.
        this.startLevel();
        for (int i = 0; i < enemyParts.length; ++i) {
            enemyParts[i].load(stream);
        }
        for (int i = 0; i < effects.length; ++i) {
            effects[i].restoreState(stream);
        }
        for (int i = 0; i < missiles.length; ++i) {
            missiles[i].load(stream);
        }
        // Drops the enemies startLevel loaded, so only the saved ones remain.
        foregroundEnemies.removeAllElements();
        backgroundEnemies.removeAllElements();
        final int foregroundCount = stream.readInt();
        for (int i = 0; i < foregroundCount; ++i) {
            final Enemy enemy = new Enemy(this);
            enemy.load(stream);
            foregroundEnemies.addElement(enemy);
        }
        final int backgroundCount = stream.readInt();
        for (int i = 0; i < backgroundCount; ++i) {
            final Enemy enemy = new Enemy(this);
            enemy.load(stream);
            backgroundEnemies.addElement(enemy);
        }
        player.load(stream);
        stage.loadState(stream);
        map.restoreState(stream);
        if (subMap != null) {
            subMap.restoreState(stream);
        }
        // Timers are shifted with the saved frameTime once everything is loaded.
        this.resume();
    }
    
    /**
     * Record layout: the code as UTF, then score, bonus, armor, weapon, row, bombType and bombs as
     * ints, then ready as a boolean; loadCode reads it in the same order.
     */
    public final void saveCode() {
        try {
            store = RecordStore.openRecordStore("code", true);
        }
        catch (RecordStoreException ex) {}
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(stream);
        try {
            data.writeUTF(code);
            data.writeInt(score);
            data.writeInt(bonus);
            data.writeInt(player.armor);
            data.writeInt(player.weapon);
            data.writeInt(player.row);
            data.writeInt(player.bombType);
            data.writeInt(player.bombs);
            data.writeBoolean(player.ready);
        }
        catch (Exception ex) {}
        // writeRecord puts the bytes in record 1 and closes the store.
        this.writeRecord(stream);
    }
    
    /**
     * Reads the code record into code, score and bonus, and the purchases into player when one
     * exists. Any failure, a missing record included, is swallowed and leaves the remaining fields
     * unchanged.
     */
    private final void loadCode() {
        try {
            store = RecordStore.openRecordStore("code", true);
        }
        catch (RecordStoreException ex) {}
        try {
            final byte[] record = store.getRecord(1);
            final DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
            try {
                code = data.readUTF();
                score = data.readInt();
                bonus = data.readInt();
                // With no player, as on the code screen, reading stops after bonus.
                if (player != null) {
                    player.armor = data.readInt();
                    player.weapon = data.readInt();
                    player.row = data.readInt();
                    player.bombType = data.readInt();
                    player.bombs = data.readInt();
                    player.ready = data.readBoolean();
                }
            }
            catch (Exception ex) {}
        }
        catch (Exception ex) {}
        try {
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
    }
    
    /**
     * Writes five score and name pairs into the scores store.
     */
    public final void saveScores() {
        try {
            store = RecordStore.openRecordStore("scores", true);
        }
        catch (RecordStoreException ex) {}
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(stream);
        try {
            for (int i = 0; i < 5; ++i) {
                data.writeInt(highScores[i]);
                data.writeUTF(highNames[i]);
            }
        }
        catch (Exception ex) {}
        this.writeRecord(stream);
    }
    
    /**
     * Writes soundOn and then difficulty; loadOptions reads them back in the same order.
     */
    private final void saveOptions() {
        try {
            store = RecordStore.openRecordStore("options", true);
        }
        catch (RecordStoreException ex) {}
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(stream);
        try {
            data.writeInt(soundOn);
            data.writeInt(difficulty);
        }
        catch (Exception ex) {}
        this.writeRecord(stream);
    }
    
    /**
     * Replaces the defaults with the stored table when record 1 can be read; otherwise the
     * defaults stay.
     */
    private final void loadScores() {
        try {
            store = RecordStore.openRecordStore("scores", true);
        }
        catch (RecordStoreException ex) {}
        try {
            final byte[] record = store.getRecord(1);
            final DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
            try {
                // A next record id other than 1 means a record was added earlier; getRecord above
                // already throws for a missing record.
                if (store.getNextRecordID() != 1) {
                    for (int i = 0; i < 5; ++i) {
                        highScores[i] = data.readInt();
                        highNames[i] = data.readUTF();
                    }
                }
            }
            catch (Exception ex) {}
        }
        catch (Exception ex) {}
        try {
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
    }
    
    /**
     * Restores soundOn and difficulty; a missing record keeps the constructor defaults of 1 and 1.
     */
    private final void loadOptions() {
        try {
            store = RecordStore.openRecordStore("options", true);
        }
        catch (RecordStoreException ex) {}
        try {
            final byte[] record = store.getRecord(1);
            final DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
            try {
                soundOn = data.readInt();
                difficulty = data.readInt();
            }
            catch (Exception ex) {}
        }
        catch (Exception ex) {}
        try {
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
    }
    
    // Each store keeps a single record with id 1: overwrite it when present, otherwise add it.
    private final void writeRecord(final ByteArrayOutputStream stream) {
        final byte[] bytes = stream.toByteArray();
        try {
            // A next id of 2 means record 1 already exists; in a fresh store the first add gets id
            // 1.
            if (store.getNextRecordID() == 2) {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            else {
                store.addRecord(bytes, 0, bytes.length);
            }
        }
        catch (RecordStoreException ex) {}
        // Closes the store the caller opened.
        try {
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
    }
    
    // Returns length * sin(angle degrees), using the table of sines scaled by 1000.
    public static final int scaleBySine(int angle, int length) {
        // sin(-a) = -sin(a): the angle is made positive and the length negated.
        if (angle < 0) {
            angle = -angle;
            length = -length;
        }
        // Only angles above 360 are reduced, so 370 becomes 10.
        if (angle > 360) {
            angle %= 360;
        }
        // sin(a) = -sin(a - 180): 200 becomes 20 with a negated length.
        if (angle > 180) {
            angle -= 180;
            length = -length;
        }
        // sin(a) = sin(180 - a), folding 91 to 180 onto 89 to 0.
        if (angle > 90) {
            angle = 180 - angle;
        }
        // The integer result truncates toward zero: angle 200 and length 10 give -10 * 342 / 1000
        // = -3.
        return length * sineTable[angle] / 1000;
    }
    
    // Every fifteenth call with drop set places a bonus item of the level's types in a free slot.
    public final void spawnBonus(final int x, final int y, final boolean drop) {
        // dropCounter is compared before the increment, so drops happen on calls 15, 30 and so on,
        // and the counter restarts after each.
        if (drop && dropCounter++ == 14) {
            dropCounter = 0;
            // A random index into the level's bonus types.
            final int typeIndex = Math.abs(random.nextInt() % bonusTypes.length);
            // The first inactive slot is used; with all 15 busy the drop is lost.
            for (int i = 0; i < effects.length; ++i) {
                if (!effects[i].active) {
                    effects[i].start(bonusTypes[typeIndex], x, y);
                    // value ranges from 0 to 3 * maxWeaponLevel - 1.
                    effects[i].value = Math.abs(random.nextInt() % (3 * player.maxWeaponLevel));
                    return;
                }
            }
        }
    }
    
    /**
     * cos(a) = sin(90 + a), so angle 0 returns the full length.
     */
    public static final int scaleByCosine(final int angle, final int length) {
        return scaleBySine(90 + angle, length);
    }
    
    /**
     * Draws the top bar with health, lives and score, and the bottom-right secondary weapon with
     * its bomb count.
     */
    private final void drawHud() {
        graphics.setClip(0, 0, 176, hudBar.getHeight());
        graphics.drawImage(hudBar, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        // Empty health cells out of 12, one per 8 health rounded up: 50 health gives 12 - 7 = 5,
        // while 100 gives -1, so none are drawn.
        final int emptyBars = 12 - (player.health + 7) / 8;
        // Score and lives are clamped in place to fit eight and two digits.
        if (score > 99999999) {
            score = 99999999;
        }
        if (player.lives > 99) {
            player.lives = 99;
        }
        // Empty cells are blacked out from x = 50 leftward, 4 pixels apart.
        for (int i = 0; i < emptyBars; ++i) {
            graphics.fillRect(50 - i * 4, 6, 3, 8);
        }
        this.drawBitmapText(fontImage, String.valueOf(player.lives), 107, 7, 6, 8, 0, '0');
        // Zero-pads the score to eight digits: 1234 is inserted at index 4, giving 000012340000,
        // and deleting the last four characters leaves 00001234.
        final StringBuffer buffer = new StringBuffer("00000000");
        buffer.insert(8 - String.valueOf(score).length(), String.valueOf(score));
        buffer.delete(buffer.length() - String.valueOf(score).length(), buffer.length());
        this.drawBitmapText(fontImage, buffer.toString(), 125, 7, 6, 8, 0, '0');
        graphics.setClip(0, 0, 176, 220);
        graphics.setClip(canvas.getWidth() - 17, canvas.getHeight() - 16, 14, 14);
        // Item icons are 14-pixel columns selected by bombType.
        graphics.drawImage(effectImages[1], canvas.getWidth() - 17 - 14 * player.bombType, canvas.getHeight() - 16 - 16, Graphics.TOP | Graphics.LEFT);
        graphics.setFont(Font.getDefaultFont());
        graphics.setColor(255, 255, 255);
        graphics.setClip(0, 0, 176, 220);
        graphics.drawString(secondaryWeapons[player.bombType][0], canvas.getWidth() - 18, canvas.getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
        // One bomb icon per remaining bomb, 10 pixels apart along the bottom.
        for (int i = 0; i < player.bombs; ++i) {
            graphics.setClip(-6 + i * 10, 200, 20, 20);
            graphics.drawImage(projectilesImage, -6 + i * 10 - 80, 188, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 176, 220);
    }
    
    // Draws text from a glyph strip; base '%' selects the letter sheet layout, '0' the digit sheet.
    private final void drawBitmapText(final Image image, final String text, final int x, final int y, final int charWidth, final int charHeight, final int row, final char base) {
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) != ' ') {
                int gap = 0;
                // In the letter sheet, characters from '.' skip 8 places, capitals 14 and lower
                // case 20: '0' maps to 48 - 37 - 8 = 3, 'A' to 14 and 'a' to 40.
                if (base == '%') {
                    if (text.charAt(i) >= 'a') {
                        gap = 20;
                    }
                    else if (text.charAt(i) >= 'A') {
                        gap = 14;
                    }
                    else if (text.charAt(i) >= '.') {
                        gap = 8;
                    }
                }
                else if (text.charAt(i) > '9') {
                    // In the digit sheet, characters above '9' skip 7, so 'A' follows '9' as glyph
                    // 10.
                    gap = 7;
                }
                final int glyph = text.charAt(i) - base - gap;
                // Each glyph is clipped to its cell while the image moves left by glyph *
                // charWidth and up by row * charHeight; the shop passes rows 0, 1 and 2 for its
                // three item styles. Spaces are skipped but keep their cell.
                graphics.setClip(x + i * charWidth, y, charWidth, charHeight);
                graphics.drawImage(image, x + i * charWidth - glyph * charWidth, y - row * charHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Breaks text at spaces into lines no wider than width and appends them to textLines without
     * clearing it. Up to 60 spaces are recorded.
     */
    public final void wrapText(final String text, final int width, final Font font) {
        final int[] spaces = new int[60];
        int spaceCount = 0;
        int next = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == ' ') {
                spaces[next++] = i;
                ++spaceCount;
            }
        }
        int start = 0;
        // Greedy: when the text from start to this space is too wide, the line ends at the
        // previous space and the next line starts after it.
        for (int i = 0; i < spaceCount; ++i) {
            final String part = text.substring(start, spaces[i]);
            if (font.stringWidth(part) > width) {
                textLines.addElement(text.substring(start, spaces[i - 1]));
                start = spaces[i - 1] + 1;
            }
        }
        // The tail after the last break gets one more check and may be split once at the final
        // space.
        if (font.stringWidth(text.substring(start)) > width) {
            textLines.addElement(text.substring(start, spaces[spaceCount - 1]));
            start = spaces[spaceCount - 1] + 1;
        }
        textLines.addElement(text.substring(start));
    }
    
    /**
     * Returns length bytes starting at offset in the resource. On any failure the exception is
     * printed and the array is returned with whatever was read, the rest left 0.
     */
    public final byte[] loadResource(final String path, final int offset, final int length) {
        final InputStream resourceAsStream = getClass().getResourceAsStream(path);
        final byte[] bytes = new byte[length];
        try {
            // skip and read may stop short, so both run through readFully.
            final DataInputStream data = new DataInputStream(resourceAsStream);
            // Skips offset bytes by reading them into a throwaway buffer.
            data.readFully(new byte[offset]);
            data.readFully(bytes);
            data.close();
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return bytes;
    }
    
    /**
     * Returns lines first to last, inclusive, of a resource, reading one byte at a time; entries
     * past the end of the file stay null.
     */
    public final String[] loadLines(final String path, final int first, final int last) {
        final InputStream resourceAsStream = getClass().getResourceAsStream(path);
        final String[] lines = new String[last - first + 1];
        String current = "";
        final byte[] buffer = new byte[1];
        int skipped = 0;
        try {
            // Skips whole lines by counting line feeds.
            while (skipped != first && resourceAsStream.read(buffer) != -1) {
                if (buffer[0] == 10) {
                    ++skipped;
                }
            }
            int count = 0;
            while (count < lines.length && resourceAsStream.read(buffer) != -1) {
                // Each byte becomes a one-character string through the default encoding.
                final String character = new String(buffer);
                if (!character.endsWith(String.valueOf('\n'))) {
                    current = current.concat(character);
                    continue;
                }
                // Drops the character before the line feed (the carriage return).
                lines[count++] = current.substring(0, current.length() - 1);
                current = "";
            }
            // A last line with no line feed is kept as it is.
            if (count < lines.length) {
                lines[count] = current;
            }
            resourceAsStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return lines;
    }
    
    static {
        blasters = new String[][] { { "", "", "" }, { "Advanced Blaster", "1", "2000" }, { "Sonic Blaster", "1", "3000" }, { "Spread Blaster", "1", "4000" }, { "Plasma Blaster", "2", "6000" }, { "Ion Blaster", "2", "7000" }, { "Photon Blaster", "2", "9000" }, { "Plasma Cannon", "3", "11000" }, { "Ion Canon", "3", "14000" }, { "Photon Cannon", "3", "17000" } };
        secondaryWeapons = new String[][] { { "AL Missile", "1", "4000" }, { "Frag Missile", "1", "7000" }, { "Napalm Bomb ", "2", "10000" }, { "Death Missile ", "2", "13000" }, { "Plasma Bomb", "3", "18000" }, { "Photon Bomb", "3", "20000" } };
        ships = new String[][] { { "AW5-Seaker", "10000", "1" }, { "SGK3", "15000", "2" }, { "S-1 Raptor", "35000", "3" } };
        armors = new String[][] { { "Titanium", "20%", "10000" }, { "Flux Distribution", "30%", "20000" }, { "Absorption Alloy", "40%", "45000" } };
        statModifiers = new String[][] { { "130%", "70%", "70%" }, { "100%", "100%", "100%" }, { "70%", "130%", "130%" } };
        // Seven offsets for six levels; consecutive differences give each level's size, for
        // example 444 bytes, or 111 records, for level 1.
        enemyOffsets = new int[] { 0, 352, 796, 1172, 1536, 1928, 2396 };
        sineTable = new int[] { 0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309, 326, 342, 359, 375, 391, 407, 423, 439, 454, 470, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616, 630, 643, 656, 669, 682, 695, 707, 720, 732, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857, 866, 875, 883, 891, 899, 907, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000 };
    }
}
