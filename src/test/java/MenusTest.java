/*
 * Walks the Setup Game, Settings, Help and About screens of the game shared through InMainMenu,
 * checking the canvas's lines, cursor and settings after each tap; every test returns to the main
 * menu, and the setup cycles and the sound and vibra toggles end where they began.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Setup Game, Settings with Speed, Help and About. */
public class MenusTest extends InMainMenu {
    /**
     * Taps DOWN entry times from the main menu's first entry, selects, and waits for that menu
     * number.
     */
    private static void open(int entry, int menu) {
        game.taps(Game.DOWN, entry);
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.menu == menu);
    }

    private static void backToMainMenu() {
        game.tap(Game.SOFT_RIGHT);
        game.waitFor(() -> canvas.menu == 0);
    }

    @Test
    public void setupEntriesCycleThroughTheirValues() {
        String[][] cycles = {
            {"SERVICES^  1", "SERVICES^  2", "SERVICES^  5"},
            {"POINTS  ^ 11", "POINTS  ^ 21"},
            {"SETS    ^  1", "SETS    ^  2", "SETS    ^  3", "SETS    ^  4"},
            {"SKILL^ LOSER!!", "SKILL^ ROOKIE!", "SKILL^ AMATEUR", "SKILL^ MASTER!"},
            {"BALL POINTER OFF", "BALL POINTER !ON"},
            {"HAND POINTER OFF", "HAND POINTER !ON"}};
        open(1, 3);
        for (int entry = 0; entry < cycles.length; entry++) {
            // The cycle starts wherever the shared game's value stands; a full round of selects,
            // each checked against the next string, brings the line back to it.
            int i = Arrays.asList(cycles[entry]).indexOf(canvas.line[entry]);
            assertTrue(canvas.line[entry], i >= 0);
            for (int n = 0; n < cycles[entry].length; n++) {
                game.tap(Game.SELECT);
                i = (i + 1) % cycles[entry].length;
                assertEquals(cycles[entry][i], canvas.line[entry]);
            }
            game.tap(Game.DOWN);
        }
        backToMainMenu();
    }

    @Test
    public void speedStopsAtItsEndsAndSetsTheFrameTimeAndSoundAndVibraToggle() {
        open(2, 2);
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.menu == 27);
        // Twenty-one steps either way cannot overshoot: the value stops at 20 and at 0.
        game.taps(Game.DOWN, 21);
        assertEquals(20, canvas.dificult);
        game.taps(Game.UP, 21);
        assertEquals(0, canvas.dificult);
        game.taps(Game.DOWN, 5);
        assertEquals(5, canvas.dificult);
        // the frame time follows the speed when Speed is left: from the start's 11 to 5
        assertEquals((20 - 11) * 8 + 1, canvas.frameTime);
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.menu == 2);
        // (20 - 5) * 8 + 1 = 121, against the 73 asserted just before.
        assertEquals((20 - 5) * 8 + 1, canvas.frameTime);

        // Sound is Settings entry 1 and vibra entry 2; each is selected twice so it ends as it
        // began.
        int sound = canvas.sound;
        int vib = canvas.vib;
        game.tap(Game.DOWN);
        game.tap(Game.SELECT);
        assertEquals(1 - sound, canvas.sound);
        game.tap(Game.SELECT);
        assertEquals(sound, canvas.sound);
        game.tap(Game.DOWN);
        game.tap(Game.SELECT);
        assertEquals(1 - vib, canvas.vib);
        assertEquals(vib == 0 ? "VIBRA !ON" : "VIBRA OFF", canvas.line[2]);
        game.tap(Game.SELECT);
        assertEquals(vib, canvas.vib);
        backToMainMenu();
    }

    @Test
    public void helpPagesDownAndUpAndSelectReturnsFromHelpAndAbout() {
        open(3, 20);
        // Help pages by nine: DOWN moves from 0 to 9, stops there, and UP returns to 0.
        assertEquals(0, canvas.myCursor);
        game.tap(Game.DOWN);
        assertEquals(9, canvas.myCursor);
        game.tap(Game.DOWN);
        assertEquals(9, canvas.myCursor);
        game.tap(Game.UP);
        assertEquals(0, canvas.myCursor);
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.menu == 0);

        // UP from the main menu's first entry wraps to its last, About (menu 28).
        game.tap(Game.UP);
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.menu == 28);
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.menu == 0);
    }
}
