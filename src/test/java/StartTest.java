/*
 * Starts the game, checks that VservManager's start hand-over ran, that loading progress reached
 * 16 and that the paused main menu shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTheAdStandInLoadsAndShowsTheMainMenu() {
        Game game = Game.start();
        assertTrue(VservManager.startMainApp);
        assertEquals(16, game.canvas.loadingProgress);
        assertEquals(0, game.canvas.menu);
        assertTrue(game.canvas.paused);
    }
}
