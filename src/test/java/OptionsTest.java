/*
 * Covers the settings screen and the record store it writes. The tests check cursor wrapping, the
 * credits screen and the two ways back to the menu. They check that the sound switch is written to
 * record 1 only when its screen is left, and that a new VolleyGame reads it back. A last test uses
 * RecordStoreHelper directly to show that ints are stored as text and that lower record ids are
 * padded. Each test returns to the main menu so that openOptions finds it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsTest {

    @BeforeClass
    public static void startGame() {
        GameHost.start();
    }

    private static void openOptions() {
        GameHost.await("the main menu", () -> VolleyGame.state == GameHost.MAIN_MENU);
        // From entry 0, Up wraps to 3 and then moves to 2, the settings entry.
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.FIRE);
        assertEquals(GameHost.SETTINGS, VolleyGame.state);
        assertEquals(0, VolleyGame.optionIndex);
    }

    @Test
    public void optionsListWrapsAndItsEntriesOpenAndReturn() {
        openOptions();
        assertArrayEquals(new String[] {"Auswahl", "Menü"}, Beach.canvas.getSoftLabels());
        // Settings has five options, so Up from 0 wraps to 4.
        GameHost.press(GameHost.UP);
        assertEquals(4, VolleyGame.optionIndex);
        GameHost.press(GameHost.DOWN);
        assertEquals(0, VolleyGame.optionIndex);

        // Credits: the version line carries MIDlet-Version and the language code.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(GameHost.CREDITS, VolleyGame.state);
        assertArrayEquals(new String[] {null, "Zurück"}, Beach.canvas.getSoftLabels());
        GameHost.Screen credits = GameHost.draw();
        assertEquals(5, credits.texts.size());
        // The third string drawn joins "1.0.0" with the language code "de".
        assertEquals("Version: 1.0.0de", credits.texts.get(2));
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(GameHost.SETTINGS, VolleyGame.state);
        // Leaving credits puts the cursor back on its entry, option 2.
        assertEquals(2, VolleyGame.optionIndex);

        // Option 3 returns to the main menu on Fire, and the right soft key does the same.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(GameHost.MAIN_MENU, VolleyGame.state);
        openOptions();
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(GameHost.MAIN_MENU, VolleyGame.state);
    }

    @Test
    public void soundSwitchFlipsAndIsSavedWhenLeftAndReadAtTheNextStart() {
        openOptions();
        GameHost.press(GameHost.FIRE);
        assertEquals(GameHost.TOGGLES, VolleyGame.state);
        // Sound starts on, matching the true that record 1 holds before anything is saved.
        assertTrue(VolleyGame.optionToggles[0]);
        assertTrue(GameHost.draw().texts.containsAll(java.util.Arrays.asList("Ton", "ON")));

        GameHost.press(GameHost.FIRE);
        assertFalse(VolleyGame.optionToggles[0]);
        assertTrue(GameHost.draw().texts.contains("OFF"));
        // Left and Right change the switch as well, from OFF to ON and back.
        GameHost.press(GameHost.LEFT);
        assertTrue(VolleyGame.optionToggles[0]);
        GameHost.press(GameHost.RIGHT);
        assertFalse(VolleyGame.optionToggles[0]);
        // Nothing is saved until the screen is left.
        assertTrue(RecordStoreHelper.readBoolean(1));

        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(GameHost.SETTINGS, VolleyGame.state);
        assertFalse(RecordStoreHelper.readBoolean(1));
        // The constructor reloads the switch from record 1, so the true set here is replaced by
        // the saved false.
        VolleyGame.optionToggles[0] = true;
        new VolleyGame();
        assertFalse(VolleyGame.optionToggles[0]);
        // Leaving settings puts the game back on the main menu for the other tests.
        GameHost.press(GameHost.SOFT_RIGHT);
    }

    @Test
    public void recordsArePaddedToTheirIdAndIntsAreKeptAsText() {
        RecordStoreHelper.writeInt(40, -1234);
        assertEquals(-1234, RecordStoreHelper.readInt(40));
        // writeInt stores the decimal text, so readString returns "-1234".
        assertEquals("-1234", RecordStoreHelper.readString(40));
        // Writing record 40 created the records below it, each holding a single zero byte.
        assertArrayEquals(new byte[] {0}, RecordStoreHelper.readBytes(39));
        // Overwriting a padding record leaves the higher record unchanged.
        RecordStoreHelper.writeInt(39, 7);
        assertEquals(7, RecordStoreHelper.readInt(39));
        assertEquals(-1234, RecordStoreHelper.readInt(40));
        // No record 41 exists beyond the last one written, and readInt fails with a
        // NullPointerException instead of returning a default.
        try {
            RecordStoreHelper.readInt(41);
            fail("a missing record has no int");
        } catch (NullPointerException expected) {
        }
    }
}
