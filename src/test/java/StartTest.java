import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void theHostStartsBeachAndReachesTheMainMenu() {
        GameHost.start();
        assertSame(Beach.canvas, Beach.display.getCurrent());
        assertFalse(VolleyGame.loading);
        // ingame.png is loaded last, so no picture failed to load.
        assertNotNull(VolleyGame.images[70]);
        // The start picture is released and the menu picture is drawn with the cursor on entry 0.
        assertNull(VolleyGame.images[1]);
        assertNotNull(VolleyGame.images[66]);
        GameHost.Screen menu = GameHost.draw();
        assertEquals(2, menu.images.size());
        assertSame(VolleyGame.images[66], menu.images.get(0));
        assertSame(VolleyGame.images[62], menu.images.get(1));
        assertArrayEquals(new String[] {"Auswahl", null}, Beach.canvas.getSoftLabels());
    }
}
