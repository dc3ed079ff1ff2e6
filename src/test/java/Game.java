import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, as the program starts, and
 * gives keys to its canvas as a person would press them.
 */
public class Game {
    public static final int UP = GameCanvas.KEY_NUM2;
    public static final int DOWN = GameCanvas.KEY_NUM8;
    public static final int SELECT = GameCanvas.KEY_NUM5;
    public static final int SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds();
    }

    public final AbsPingPong app;
    public final PlayCanvas canvas;

    private Game(AbsPingPong app) {
        this.app = app;
        // Kept once from the start; a later canvas of the app is not seen here.
        this.canvas = app.canvas;
    }

    /** Starts the game and waits for its main menu. */
    public static Game start() {
        // The cast below needs the MIDlet loaded by the class loader the test uses.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "AbsPingPong"});
        Game game = new Game((AbsPingPong) MIDletBridge.getCurrentMIDlet());
        // The main menu is ready when the canvas is paused at menu 0.
        game.waitFor(() -> game.canvas.paused && game.canvas.menu == 0);
        return game;
    }

    /** Waits up to 20 s for the condition, then lets the game finish drawing. */
    public void waitFor(Condition condition) {
        // Throwing AssertionError fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pause(2);
        }
        // Time for the game to finish drawing after the state is reached.
        pause(200);
    }

    /** Presses and releases a key, holding it until the game has read the press. */
    public void tap(int keyCode) {
        canvas.keyPressed(keyCode);
        long end = System.currentTimeMillis() + 5000;
        // Stops at 5 s without failing, and the key is released anyway.
        while (pressed(keyCode) && System.currentTimeMillis() < end) {
            pause(1);
        }
        canvas.keyReleased(keyCode);
        // A gap so that the next press is read as a new one.
        pause(50);
    }

    private boolean pressed(int keyCode) {
        if (keyCode == UP) {
            // 1 means the press is there and not yet read.
            return canvas.KEY_UP == 1;
        }
        if (keyCode == DOWN) {
            return canvas.KEY_DOWN == 1;
        }
        // the soft keys reach the game as KEY_SELECT 5 (select) and 6 (back) in the menus
        return canvas.KEY_SELECT == 1 || canvas.KEY_SELECT == 5 || canvas.KEY_SELECT == 6;
    }

    /** From the main menu: START GAME, then the opponent shown; waits for the match. */
    public void startMatch() {
        tap(SELECT);
        waitFor(() -> canvas.menu == 21);
        tap(SELECT);
        waitFor(() -> !canvas.paused);
    }

    /**
     * Plays as a player who only serves until a point has ended (the game waits for select) or a
     * result screen waits for select; tells whether the player served that point and the rival
     * returned the ball.
     */
    public boolean playToNextStop() {
        boolean served = false;
        boolean returned = false;
        long end = System.currentTimeMillis() + 60000;
        // Runs until a result screen shows, or cheerTimer is nonzero while rallyOver is false.
        while ((canvas.rallyOver || canvas.cheerTimer == 0) && !canvas.showingResult) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Serves only while serveState is 0, the player's serve, so the rival's serves are
            // left alone.
            if (!canvas.paused && canvas.phase == 0 && canvas.serveState == 0) {
                tap(SELECT);
                served = true;
            }
            // Counts only after this player served, when the rival was last to hit in phase 2 or
            // 5.
            returned |= served && canvas.lastHitter == 1 && (canvas.phase == 2 || canvas.phase == 5);
            pause(1);
        }
        pause(200);
        return returned;
    }

    public void taps(int keyCode, int times) {
        for (int t = 0; t < times; t++) {
            tap(keyCode);
        }
    }

    /**
     * An interruption is ignored, so the sleep may end early.
     */
    public static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
