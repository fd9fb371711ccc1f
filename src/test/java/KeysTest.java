/*
 * Checks key input at two levels. Through the running game, it checks that the main menu cursor
 * wraps and that three confirm keys open settings. On a separate VolleyGame, it checks the bitmask
 * that takePressedFlags returns as keys go down and up. Soft key bits are reported once per press,
 * held keys stay reported until released, repeated presses are counted, and resetKeys clears
 * everything.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest {

    @BeforeClass
    public static void startGame() {
        GameHost.start();
    }

    @Test
    public void mainMenuCursorWrapsAndEachConfirmKeyOpensTheOptions() {
        // Three Downs reach entry 3 of four, and a fourth wraps to 0.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        assertEquals(3, VolleyGame.menuIndex);
        GameHost.press(GameHost.DOWN);
        assertEquals(0, VolleyGame.menuIndex);
        GameHost.press(GameHost.UP);
        assertEquals(3, VolleyGame.menuIndex);
        // KEY_NUM2 moves the cursor up like UP, from 3 to 2.
        GameHost.press(Canvas.KEY_NUM2);
        assertEquals(2, VolleyGame.menuIndex);

        for (int key : new int[] {GameHost.FIRE, Canvas.KEY_NUM5, GameHost.SOFT_LEFT}) {
            // When the cursor is not on 2 after settings is left, two KEY_NUM8 steps down are
            // expected to reach it, so the loop assumes it returns at entry 0.
            if (VolleyGame.menuIndex != 2) {
                GameHost.press(Canvas.KEY_NUM8);
                GameHost.press(Canvas.KEY_NUM8);
            }
            assertEquals(2, VolleyGame.menuIndex);
            GameHost.press(key);
            assertEquals(GameHost.SETTINGS, VolleyGame.state);
            GameHost.press(GameHost.SOFT_RIGHT);
            assertEquals(GameHost.MAIN_MENU, VolleyGame.state);
        }
    }

    @Test
    public void keyBitsFollowPressesAndSoftKeysAreSeenOnce() {
        // A canvas that is not shown, so the running game does not take its flags.
        VolleyGame keys = new VolleyGame();

        keys.keyPressed(GameHost.SOFT_LEFT);
        // The soft key bit is cleared by the first read even though the key is still down.
        assertEquals(0x200000, keys.takePressedFlags());
        assertEquals(0, keys.takePressedFlags());
        keys.keyReleased(GameHost.SOFT_LEFT);
        keys.keyPressed(GameHost.SOFT_RIGHT);
        assertEquals(0x400000, keys.takePressedFlags());
        assertEquals(0, keys.takePressedFlags());
        keys.keyReleased(GameHost.SOFT_RIGHT);

        // Held keys stay set until released: fire, and the number keys 4 and 9.
        keys.keyPressed(GameHost.FIRE);
        keys.keyPressed(Canvas.KEY_NUM4);
        keys.keyPressed(Canvas.KEY_NUM9);
        // The three held bits combine to 0x100210, and a second read returns the same value
        // because held keys are not consumed.
        assertEquals(0x100000 | 0x10 | 0x200, keys.takePressedFlags());
        assertEquals(0x100000 | 0x10 | 0x200, keys.takePressedFlags());
        keys.keyReleased(Canvas.KEY_NUM4);
        assertEquals(0x100000 | 0x200, keys.takePressedFlags());
        keys.keyReleased(GameHost.FIRE);
        keys.keyReleased(Canvas.KEY_NUM9);
        assertEquals(0, keys.takePressedFlags());

        // A key counted twice is released only by its second release.
        keys.keyPressed(GameHost.UP);
        keys.keyPressed(GameHost.UP);
        keys.keyReleased(GameHost.UP);
        // After two presses and one release the UP bit 0x20000 stays set, and only the second
        // release clears it.
        assertEquals(0x20000, keys.takePressedFlags());
        keys.keyReleased(GameHost.UP);
        assertEquals(0, keys.takePressedFlags());

        keys.keyPressed(GameHost.DOWN);
        // resetKeys clears DOWN while it is still pressed, without any release.
        keys.resetKeys();
        assertEquals(0, keys.takePressedFlags());
    }
}
