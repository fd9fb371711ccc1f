/*
 * Opens settings at menu entry 2, wraps the option cursor up to the last entry, 4, confirms it and
 * checks through ExitTest.assertEnded that the MIDlet stops.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsExitTest {

    @Test
    public void theSettingsExitEntryEndsTheMidlet() {
        GameHost.start();
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.UP);
        assertEquals(4, VolleyGame.optionIndex);
        GameHost.press(GameHost.FIRE);
        ExitTest.assertEnded();
    }
}
