/*
 * Plays quick matches in the one game that startGame launches; the @Before method starts a match
 * from the main menu before each test. The tests check scoring after a real serve, scoring of in
 * and out landings forced through GameHost.land, the rule that ends a set, and pausing, resuming,
 * leaving and auto-pause through the soft keys and hiding the canvas. Each test ends by leaving to
 * the menu, or lets the match run out to it, so the next @Before finds the menu again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest {

    @BeforeClass
    public static void startGame() {
        GameHost.start();
    }

    @Before
    public void startQuickMatch() {
        // Tests leave the game at different points, so this waits for the menu before Fire starts
        // the next match.
        GameHost.await("the main menu", () -> VolleyGame.state == GameHost.MAIN_MENU);
        GameHost.press(GameHost.FIRE);
        assertEquals(GameHost.SERVE, VolleyGame.state);
        assertFalse(VolleyGame.careerMode);
    }

    @Test
    public void quickMatchScoresTheRallyAndEndsTheSet() {
        assertTrue(GameHost.draw().texts.contains("Freies Spiel"));
        // The serve banner is drawn only after stateFlags[1] is cleared.
        GameHost.await("the second banner", () -> !VolleyGame.stateFlags[1]);
        assertTrue(GameHost.draw().texts.contains("Aufschlag!"));
        GameHost.serve();
        GameHost.await("the landing", () -> VolleyGame.state == GameHost.POINT);
        int x = VolleyGame.ball[0];
        // The ball is in when 180 < x < 1620 and on the opponent's half when x > 920. The player
        // scores for in on the opponent's half or out on the player's side, e.g. 1300 in for the
        // player, 1700 out for the opponent.
        boolean in = Math.abs(x + 40 - 940) < 720;
        boolean playerScores = in == (x > 920);
        assertArrayEquals(new int[] {playerScores ? 1 : 0, playerScores ? 0 : 1},
                new int[] {VolleyGame.points[0], VolleyGame.points[1]});
        assertTrue(GameHost.draw().texts.contains(in ? "Im Feld" : "Aus"));

        // From 10-9 the player's point ends the set at 11-9: the result banner, then the menu.
        GameHost.land(1300, 10, 9);
        assertEquals(11, VolleyGame.points[0]);
        GameHost.await("the result", () -> VolleyGame.state == GameHost.GAME_OVER);
        assertTrue(GameHost.draw().texts.contains("Gewonnen"));
        GameHost.await("the main menu", () -> VolleyGame.state == GameHost.MAIN_MENU);
        assertEquals("Auswahl", Beach.canvas.getSoftLabels()[0]);
    }

    @Test
    public void landingInOrOutScoresForTheSideTheRulesGive() {
        // Where the ball lands, and the side that scores: in on the opponent's half, in on the
        // player's half, out beyond the opponent's end, out beyond the player's end.
        int[][] landings = {{1300, 0}, {500, 1}, {1700, 1}, {100, 0}};
        for (int[] landing : landings) {
            int[] score = {VolleyGame.points[0], VolleyGame.points[1]};
            // Passing the current score means each landing should add exactly one point to the
            // expected side.
            GameHost.land(landing[0], score[0], score[1]);
            score[landing[1]]++;
            assertArrayEquals(score, new int[] {VolleyGame.points[0], VolleyGame.points[1]});
            // The side that scored serves next.
            assertEquals(landing[1], VolleyGame.ball[8]);
        }
        // The last landing leads to another rally, and the right soft key, Menü, leaves it for the
        // main menu.
        GameHost.await("the next point", () -> VolleyGame.state == GameHost.IN_GAME || VolleyGame.state == GameHost.FALL);
        GameHost.press(GameHost.SOFT_RIGHT);
    }

    @Test
    public void aSetEndsAtElevenWithALeadOfTwoOrAtTwentyOne() {
        // At 10-10 the opponent's point gives 10-11, with no two-point lead, so play goes on.
        GameHost.land(500, 10, 10);
        GameHost.await("the next point", () -> VolleyGame.state == GameHost.IN_GAME || VolleyGame.state == GameHost.FALL);
        assertArrayEquals(new int[] {10, 11},
                new int[] {VolleyGame.points[0], VolleyGame.points[1]});
        // From 20-20 the opponent reaches 21, which ends the set even with a lead of one.
        GameHost.land(500, 20, 20);
        GameHost.await("the result", () -> VolleyGame.state == GameHost.GAME_OVER);
        assertTrue(GameHost.draw().texts.contains("Verloren"));
        GameHost.await("the main menu", () -> VolleyGame.state == GameHost.MAIN_MENU);
    }

    @Test
    public void softKeysPauseResumeAndLeaveAndHidingPauses() {
        GameHost.serve();
        GameHost.press(GameHost.SOFT_LEFT);
        assertTrue(VolleyGame.messageShown);
        assertArrayEquals(new String[] {"Weiter", "Menü"}, Beach.canvas.getSoftLabels());
        // The ball array must be unchanged after 300 ms, which shows that a paused rally does not
        // move.
        int[] ball = VolleyGame.ball.clone();
        GameHost.sleep(300);
        assertArrayEquals(ball, VolleyGame.ball);

        GameHost.press(GameHost.SOFT_LEFT);
        assertFalse(VolleyGame.messageShown);
        assertArrayEquals(new String[] {"Pause", "Menü"}, Beach.canvas.getSoftLabels());

        // The next rally, hidden just after its serve.
        GameHost.await("the point", () -> VolleyGame.state == GameHost.POINT);
        GameHost.serve();
        // Showing another Displayable hides the canvas, and the game is expected to pause on its
        // own while keeping the FALL state.
        Beach.display.setCurrent(new Form("other"));
        GameHost.await("the pause", () -> VolleyGame.messageShown);
        assertEquals(GameHost.FALL, VolleyGame.state);
        Beach.display.setCurrent(Beach.canvas);

        // Menü from the pause returns to the main menu and also clears the pause message.
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(GameHost.MAIN_MENU, VolleyGame.state);
        assertFalse(VolleyGame.messageShown);
    }
}
