import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.junit.Test;

/** Exit in the main menu keeps the options: the record that the next start reads. */
public class ExitTest {
    @Test
    public void exitSavesEveryOptionInTheOrderThatTheStartReadsThem() throws Exception {
        Game game = Game.start();
        // Setup Game: services 2, points 21, sets 1, skill AMATEUR, ball pointer off, hand pointer on
        game.tap(Game.DOWN);
        game.tap(Game.SELECT);
        // Menu 3 is Setup Game.
        game.waitFor(() -> game.canvas.menu == 3);
        // One select per entry moves each of the six options one step from its value at the start,
        // then down goes to the next entry.
        for (int entry = 0; entry < 6; entry++) {
            game.tap(Game.SELECT);
            game.tap(Game.DOWN);
        }
        game.tap(Game.SOFT_RIGHT);
        // Settings: speed 13, sound off, vibra on
        game.taps(Game.DOWN, 2);
        game.tap(Game.SELECT);
        game.waitFor(() -> game.canvas.menu == 2);
        game.tap(Game.SELECT);
        game.waitFor(() -> game.canvas.menu == 27);
        // Two steps down from the starting speed 11 give the 13 that the record expects.
        game.taps(Game.DOWN, 2);
        game.tap(Game.SOFT_RIGHT);
        game.waitFor(() -> game.canvas.menu == 2);
        // Down then select flips sound once, then vibra once.
        for (int entry = 0; entry < 2; entry++) {
            game.tap(Game.DOWN);
            game.tap(Game.SELECT);
        }
        game.tap(Game.SOFT_RIGHT);
        game.waitFor(() -> game.canvas.menu == 0);

        AbsPingPong app = game.app;
        game.tap(Game.SOFT_RIGHT);
        // The app clears its canvas on exit, so this reads app.canvas and not game.canvas.
        game.waitFor(() -> app.canvas == null);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
        // the application manager may call destroyApp again
        app.destroyApp(true);
        // With false the store must already exist; otherwise the open throws instead of creating
        // it.
        RecordStore store = RecordStore.openRecordStore("AbsPingPong", false);
        // speed, sound, vibra, music, skill, services, points, sets, ball pointer, hand pointer
        assertArrayEquals(new byte[] {13, 0, 1, 1, 2, 2, 1, 0, 0, 1}, store.getRecord(1));
    }
}
