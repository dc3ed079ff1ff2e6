/*
 * Checks the right soft key, key code -7, in the menus and in a match, on the shared game of
 * InMainMenu.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The soft keys in full-screen mode. */
public class SoftKeysTest extends InMainMenu {
    @Test
    public void rightSoftKeyLeavesSettings() {
        game.taps(Game.DOWN, 2);
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.menu == 2);
        game.tap(Game.SOFT_RIGHT);
        game.waitFor(() -> canvas.menu == 0);
        assertTrue(canvas.paused);
    }

    @Test
    public void rightSoftKeyPausesAndResumesAMatchAndQuitGameEndsIt() {
        game.startMatch();
        // Pressed in play it pauses into menu 10; pressed there it resumes.
        game.tap(Game.SOFT_RIGHT);
        game.waitFor(() -> canvas.paused && canvas.menu == 10);
        game.tap(Game.SOFT_RIGHT);
        game.waitFor(() -> !canvas.paused);
        // the engine goes on: select tosses the ball for the serve
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.serveState >= 2);

        game.tap(Game.SOFT_RIGHT);
        game.waitFor(() -> canvas.paused && canvas.menu == 10);
        // Select in the pause menu quits the match back to the main menu.
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.menu == 0);
    }
}
