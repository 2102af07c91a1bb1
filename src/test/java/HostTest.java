import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts AirMercsMIDlet in MicroEmulator's headless host inside this JVM (one per test class, as
 * surefire forks each class) and drives it the way the emulator does: key events through
 * GameView, run on the display's event thread between two frames.
 */
public abstract class HostTest {
    /**
     * Keypad digits '2', '8', '4', '6' and '5' as ASCII codes, plus the negative codes of the two
     * soft keys.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static AirMercsMIDlet midlet;
    static GameView view;
    static Game game;

    @BeforeClass
    public static void startHost() throws Exception {
        // The fields are static, so a second @BeforeClass in the same JVM keeps the running host.
        if (midlet != null) {
            return;
        }
        // An in-memory record store means every forked test class begins with no save and default
        // tables.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "AirMercsMIDlet" });
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof AirMercsMIDlet);
        midlet = (AirMercsMIDlet) MIDletBridge.getCurrentMIDlet();
        view = midlet.gameView;
        game = view.game;
        waitFor(() -> game.state == 0);
    }

    static void serially(Runnable r) throws InterruptedException {
        midlet.display.callSerially(r);
        // callSerially only queues the call, so the pause lets it run before the next step reads
        // the game.
        Thread.sleep(150);
    }

    /**
     * Presses and releases a key, then waits for the frame that sees the release, which is what
     * most screens act on.
     */
    static void press(int key) throws InterruptedException {
        serially(() -> view.keyPressed(key));
        serially(() -> view.keyReleased(key));
        // A key state of -1 is read here as a release that no frame has handled yet.
        waitFor(() -> {
            for (int state : game.keyState) {
                if (state == -1) {
                    return false;
                }
            }
            return true;
        });
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void hold(int key, long millis) throws InterruptedException {
        serially(() -> view.keyPressed(key));
        Thread.sleep(millis);
        serially(() -> view.keyReleased(key));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with "timed out" after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** From the intro (logo, splash) or from the main menu itself. */
    static void toMainMenu() throws InterruptedException {
        // State 0 is the intro; two presses get past the logo and the splash.
        if (game.state == 0) {
            press(FIRE);
            press(FIRE);
        }
        waitFor(() -> game.state == 1);
    }
}
