import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    /** Exit from the main menu's last entry; SettingsExitTest takes the settings entry. */
    @Test
    public void theMenuExitEntryEndsTheMidlet() {
        GameHost.start();
        GameHost.press(GameHost.UP);
        assertEquals(3, VolleyGame.menuIndex);
        GameHost.press(GameHost.FIRE);
        assertEnded();
    }

    static void assertEnded() {
        GameHost.await("the exit", () -> Beach.destroyRequested);
        // The host has destroyed Beach and shows its launcher in its place.
        GameHost.await("the launcher", () -> MIDletBridge.getCurrentMIDlet() != Beach.instance);
        // The game's own thread has stopped ticking.
        int frame = VolleyGame.frameStart;
        GameHost.sleep(300);
        assertEquals(frame, VolleyGame.frameStart);
    }
}
