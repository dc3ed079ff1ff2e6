/*
 * Checks that one held-then-released select counts as a single action, in Setup Game and on Start
 * Game, using the shared main-menu game of InMainMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One press and release of select acts once in the menus; each test starts in the main menu. */
public class SelectOnceTest extends InMainMenu {
    @Test
    public void eachSelectOnASetupEntryMovesItsValueOneStep() {
        game.tap(Game.DOWN);
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.menu == 3);
        game.taps(Game.DOWN, 2);
        int sets = canvas.setOption;
        // Ten selects step the set option through 0 to 3, wrapping past 3 to 0 at least twice.
        for (int n = 1; n <= 10; n++) {
            game.tap(Game.SELECT);
            assertEquals((sets + n) % 4, canvas.setOption);
        }
        game.tap(Game.SOFT_RIGHT);
        game.waitFor(() -> canvas.menu == 0);
    }

    @Test
    public void oneSelectOnStartGameStopsAtTheOpponentScreen() {
        game.tap(Game.SELECT);
        // Half a second later the opponent screen must still wait, paused.
        Game.pause(500);
        assertEquals(21, canvas.menu);
        assertTrue(canvas.paused);
        game.tap(Game.SOFT_RIGHT);
        game.waitFor(() -> canvas.menu == 0);
    }
}
