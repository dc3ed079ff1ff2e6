/*
 * Plays matches in the game that InMainMenu starts once, after setSpeed has raised the speed; each
 * test must end in the main menu because all of them share that game. The setup helper changes
 * Setup Game options by reading them back from the canvas, and the match tests step the rallies
 * through Game.playToNextStop, checking score, serve and result screens at each stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Choosing the opponent and playing matches, at speed 20. */
public class MatchTest extends InMainMenu {
    @BeforeClass
    public static void setSpeed() {
        // From the start's speed of 11, nine DOWN steps in the Speed screen (menu 27) reach 20,
        // the top value.
        game.taps(Game.DOWN, 2);
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.menu == 2);
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.menu == 27);
        game.taps(Game.DOWN, 9);
        game.tap(Game.SOFT_RIGHT);
        game.waitFor(() -> canvas.menu == 2);
        game.tap(Game.SOFT_RIGHT);
        game.waitFor(() -> canvas.menu == 0);
    }

    /** In Setup Game, selects the entry until its option has the value. */
    private static void setup(int entry, int value) {
        // One DOWN reaches Setup Game only from the main menu's first entry.
        game.tap(Game.DOWN);
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.menu == 3);
        game.taps(Game.DOWN, entry);
        // Four selects cover the longest cycle, the four set values; the array is rebuilt each
        // pass to read the value after the last select, indexed services, points, sets.
        for (int n = 0; n < 4; n++) {
            if (new byte[] {canvas.serveOption, canvas.pointOption, canvas.setOption}[entry] == value) {
                break;
            }
            game.tap(Game.SELECT);
        }
        game.tap(Game.SOFT_RIGHT);
        game.waitFor(() -> canvas.menu == 0);
    }

    @Test
    public void theOpponentsCycleAndTheChosenOneIsPlayed() {
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.menu == 21);
        // Opponents run 0 to 9: UP from the first wraps to the last.
        assertEquals(0, canvas.opponent);
        game.tap(Game.UP);
        assertEquals(9, canvas.opponent);
        game.tap(Game.DOWN);
        assertEquals(0, canvas.opponent);
        game.taps(Game.DOWN, 3);
        assertEquals(3, canvas.opponent);
        game.tap(Game.SELECT);
        game.waitFor(() -> !canvas.paused);
        assertEquals(canvas.MIDlet.texts.ranks[3], canvas.rank);
        assertEquals(canvas.MIDlet.texts.accuracies[3], canvas.accuracy);
        assertEquals(0, canvas.points1 + canvas.points2 + canvas.games1 + canvas.games2);
        assertEquals(0, canvas.serveState);

        // The right soft key pauses into menu 10, where select quits.
        game.tap(Game.SOFT_RIGHT);
        game.waitFor(() -> canvas.menu == 10);
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.menu == 0);
    }

    @Test
    public void aMatchRunsFromTheServeToTheMatchResult() {
        // Set option 1: the loop below ends once either side has two games.
        setup(2, 1);
        game.startMatch();
        // the press alone does not toss; the release does, and the serve flies
        canvas.keyPressed(Game.SELECT);
        Game.pause(300);
        assertEquals(0, canvas.serveState);
        canvas.keyReleased(Game.SELECT);
        game.waitFor(() -> canvas.serveState >= 2);
        game.waitFor(() -> canvas.phase > 0);

        // rivalReturned gathers over all stops; points2 holds the rival's score at the last stop
        // and games the game results passed.
        boolean rivalReturned = false;
        int points2 = 0;
        int games = 0;
        while (true) {
            rivalReturned |= game.playToNextStop();
            if (canvas.showingResult) {
                Game.pause(300);
                assertTrue(canvas.showingResult);
                if (canvas.games1 < 2 && canvas.games2 < 2) {
                    // A game result: select starts the next game with ends swapped, fireReverse
                    // turning into 128 minus its old value, so 0 becomes 128.
                    int side = canvas.fireReverse;
                    game.tap(Game.SELECT);
                    game.waitFor(() -> canvas.fireReverse == 128 - side);
                    points2 = 0;
                    games++;
                    continue;
                }
                // The match result follows the last game's: one select leaves each, and the second
                // reaches the main menu.
                game.tap(Game.SELECT);
                game.waitFor(() -> canvas.showingResult);
                game.tap(Game.SELECT);
                game.waitFor(() -> canvas.paused && canvas.menu == 0);
                break;
            }
            if (canvas.phase == 5) {
                // the player missed the rival's ball
                assertEquals(points2 + 1, canvas.points2);
            }
            points2 = canvas.points2;
            // after the point that wins a game the result screen comes by itself
            if (canvas.games1 + canvas.games2 == games) {
                game.tap(Game.SELECT);
            }
        }
        assertTrue(rivalReturned);
        assertFalse(canvas.matchInProgress);
    }

    @Test
    public void aGameNeedsElevenPointsAndALeadOfTwoAndTheServeChangesAsSetUp() {
        // Five services each and a single game.
        setup(0, 2);
        setup(2, 0);
        game.startMatch();
        int server = 0;
        int sinceChange = 0;
        int points = 0;
        while (true) {
            game.playToNextStop();
            if (canvas.showingResult) {
                break;
            }
            assertEquals(points + 1, canvas.points1 + canvas.points2);
            points++;
            sinceChange++;
            // five services each, then one each from 10:10
            if (sinceChange == 5 || points >= 20) {
                server = 1 - server;
                sinceChange = 0;
            }
            assertEquals(server, canvas.serveState);
            boolean won = Math.max(canvas.points1, canvas.points2) >= 11 && Math.abs(canvas.points1 - canvas.points2) >= 2;
            assertEquals(won ? 1 : 0, canvas.games1 + canvas.games2);
            if (won) {
                game.waitFor(() -> canvas.showingResult);
                break;
            }
            // After six points the score is forced to 10:10 for a quick deuce; points becomes 20
            // so the model's server changes every point from here.
            if (points == 6) {
                canvas.points1 = 10;
                canvas.points2 = 10;
                points = 20;
            }
            game.tap(Game.SELECT);
        }
        assertEquals(1, canvas.games1 + canvas.games2);
        assertEquals(canvas.games1 == 1, canvas.points1 > canvas.points2);
        assertTrue(Math.abs(canvas.points1 - canvas.points2) >= 2);
        // one game was set up: the match result follows the game's, then the main menu
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.showingResult);
        game.tap(Game.SELECT);
        game.waitFor(() -> canvas.paused && canvas.menu == 0);
    }
}
