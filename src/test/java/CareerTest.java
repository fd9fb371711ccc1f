/*
 * Runs one career through the shared game that startGame launches, so each step relies on the
 * screen and state the previous presses left. The test opens level select, starts level 1 and wins
 * two sets with GameHost.land. It then checks that level 2 is unlocked, saved and listed, and
 * finally loses the match at level 2 and retries it. Sets are forced rather than played: winSet
 * and the loss preset the set and point counters so that one landed ball decides them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CareerTest {

    @BeforeClass
    public static void startGame() {
        GameHost.start();
    }

    /** The number of level rows that the level select screen reveals. */
    private static int rowsShown() {
        // Level select's first clip is the level list; the Screen stores clips as {x, y, width,
        // height}, so clip[3] is the height, and (height + 1) / 14 counts rows, e.g. 13 gives 1
        // and 27 gives 2.
        int[] clip = GameHost.draw().clips.get(0);
        return (clip[3] + 1) / 14;
    }

    /**
     * The caller must pass the sets already won, because the counter is overwritten before the
     * point.
     */
    private static void winSet(int setsBefore) {
        VolleyGame.playerSetWins = setsBefore;
        // At 10-9, a ball landing in at 1300 on the opponent's half gives the player 11 points,
        // which ends the set.
        GameHost.land(1300, 10, 9);
        GameHost.await("the end of the set", () -> VolleyGame.state == GameHost.GAME_OVER);
        assertEquals(setsBefore + 1, VolleyGame.playerSetWins);
    }

    @Test
    public void careerUnlocksTheNextLevelOnAWinAndOffersARetryOnALoss() {
        // Down moves the cursor from entry 0 to entry 1, the entry whose Fire opens level select.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(GameHost.LEVEL_SELECT, VolleyGame.state);
        assertArrayEquals(new String[] {"Auswahl", "Zurück"}, Beach.canvas.getSoftLabels());
        // The in-memory record store starts with only the first level open.
        assertEquals(1, rowsShown());
        // With one row, Down wraps straight back to index 0.
        GameHost.press(GameHost.DOWN);
        assertEquals(0, VolleyGame.levelIndex);

        GameHost.press(GameHost.FIRE);
        assertTrue(VolleyGame.careerMode);
        // selectedLevel counts from 1, while levelIndex counts from 0.
        assertEquals(1, VolleyGame.selectedLevel);
        assertTrue(GameHost.draw().texts.contains("Satz 1"));

        // One set won: the next-set banner, then set 2 with one set marker.
        winSet(0);
        assertTrue(GameHost.draw().texts.contains("Nächster Satz"));
        // The banner clears without input, so the test only waits for the next serve.
        GameHost.await("the second set", () -> VolleyGame.state == GameHost.SERVE);
        assertEquals(2, VolleyGame.roundNumber);
        GameHost.Screen secondSet = GameHost.draw();
        assertTrue(secondSet.images.contains(VolleyGame.images[64]));
        assertTrue(secondSet.texts.contains("Satz 2"));

        // Two sets won: level 2 is unlocked, saved in record 10, and level select shows two rows.
        winSet(1);
        GameHost.await("level select", () -> VolleyGame.state == GameHost.LEVEL_SELECT);
        assertEquals(1, VolleyGame.unlockedLevel);
        // The unlocked index, 1 here, is written as an int to record 10.
        assertEquals(1, RecordStoreHelper.readInt(10));
        assertEquals(2, rowsShown());
        // With two rows the cursor wraps both ways: Down goes 1 to 0 and Up goes 0 to 1.
        GameHost.press(GameHost.DOWN);
        assertEquals(1, VolleyGame.levelIndex);
        GameHost.press(GameHost.DOWN);
        assertEquals(0, VolleyGame.levelIndex);
        GameHost.press(GameHost.UP);
        assertEquals(1, VolleyGame.levelIndex);

        // A lost match at level 2 ends the career; its left soft key plays the level again.
        GameHost.press(GameHost.FIRE);
        assertEquals(2, VolleyGame.selectedLevel);
        // With one opponent set preset, a ball landing in at 500 on the player's half at 9-10
        // gives the opponent the set and the match.
        VolleyGame.opponentSetWins = 1;
        GameHost.land(500, 9, 10);
        GameHost.await("career over", () -> VolleyGame.state == GameHost.CAREER_OVER);
        assertEquals(2, VolleyGame.opponentSetWins);
        assertArrayEquals(new String[] {"Nochmal", "Menü"}, Beach.canvas.getSoftLabels());
        assertTrue(GameHost.draw().texts.contains("Karriere vorbei"));
        GameHost.press(GameHost.SOFT_LEFT);
        // The retry restarts at set 1 of the same level, clears the opponent's sets and keeps the
        // unlock.
        assertEquals(GameHost.SERVE, VolleyGame.state);
        assertEquals(2, VolleyGame.selectedLevel);
        assertEquals(0, VolleyGame.opponentSetWins);
        assertEquals(1, VolleyGame.roundNumber);
        assertEquals(1, VolleyGame.unlockedLevel);
    }
}
