/*
 * A full-screen game canvas that owns the Game and drives it from its own thread. Each pass of the
 * loop repaints, waits for paint to finish, then sleeps for whatever remains of a 70 ms frame. Key
 * events are mapped and forwarded to the Game. Losing visibility stamps the Game's time and clears
 * its key state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {

    public Game game;
    public AirMercsMIDlet midlet;

    long frameTime;

    int frameDelay = 70;


    public GameView(AirMercsMIDlet midlet) {
        super(false);
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.game = new Game();
        // Game is linked to this canvas before initGame runs and before the thread starts, so both
        // can already reach it.
        this.game.canvas = this;
        this.game.initGame();
        new Thread(this).start();
    }

    public final void run() {
        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }
        while (true) {
            long startTime = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            this.frameTime = System.currentTimeMillis() - startTime;
            try {
                // A 30 ms frame sleeps 40 ms; a frame of 70 ms or more still yields and sleeps 1
                // ms so other threads get a turn.
                if (this.frameTime < this.frameDelay) {
                    Thread.sleep(this.frameDelay - this.frameTime);
                } else {
                    Thread.yield();
                    Thread.sleep(1L);
                }
            } catch (Exception e) {
            }
        }
    }

    public final void paint(Graphics g) {
        game.paint(g);
    }

    /**
     * The codes -6 and -7 become 121 and 120, other positive codes pass through unchanged, and any
     * remaining negative code is sent as its game action if it has one; keyReleased uses the same
     * mapping.
     */
    protected final void keyPressed(int key) {
        if (key == -6) {
            game.pressKey(121);
        } else if (key == -7) {
            game.pressKey(120);
        } else if (key > 0) {
            game.pressKey(key);
        } else if (getGameAction(key) != 0) {
            game.pressKey(getGameAction(key));
        }
    }

    protected final void keyReleased(int key) {
        if (key == -6) {
            game.releaseKey(121);
        } else if (key == -7) {
            game.releaseKey(120);
        } else if (key > 0) {
            game.releaseKey(key);
        } else if (getGameAction(key) != 0) {
            game.releaseKey(getGameAction(key));
        }
    }

    protected final void hideNotify() {
        // Stamps the current time into game.frameTime, then clears keys and sends a release for
        // 120, the code that -7 maps to.
        game.frameTime = System.currentTimeMillis();
        game.clearKeys();
        game.releaseKey(120);
    }
}
