import org.junit.BeforeClass;

/** Starts the game once for a test class; each of its tests starts and ends in the main menu. */
public abstract class InMainMenu {
    protected static Game game;
    protected static PlayCanvas canvas;

    @BeforeClass
    public static void startGame() {
        // Started once per class, so a test that does not return to the main menu breaks the next
        // one.
        game = Game.start();
        canvas = game.canvas;
    }
}
