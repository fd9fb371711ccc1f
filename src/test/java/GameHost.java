import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts Beach in headless MicroEmulator inside the test's JVM, presses keys through the host's
 * display and reads what drawScreen draws.
 */
public class GameHost {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;
    public static final int MAIN_MENU = 0, LEVEL_SELECT = 1, SERVE = 2, IN_GAME = 3, FALL = 5,
            POINT = 6, GAME_OVER = 8, CAREER_OVER = 9, SETTINGS = 10, TOGGLES = 12, HELP = 13,
            CREDITS = 14;

    private static DisplayAccess display;

    public static void start() {
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "Beach.jad",
                "--appclassloader", "system", "Beach"});
        display = MIDletBridge.getMIDletAccess(Beach.instance).getDisplayAccess();
        await("the main menu", () -> VolleyGame.state == MAIN_MENU && !VolleyGame.loading);
    }

    /** Holds the key for a few frames, as a player's press would. */
    public static void press(int key) {
        display.keyPressed(key);
        sleep(180);
        display.keyReleased(key);
        sleep(180);
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + ", state " + VolleyGame.state);
            sleep(5);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the player's serve with a low charge, so it is a normal one, and serves. */
    public static void serve() {
        await("the serve", () -> VolleyGame.state == IN_GAME && VolleyGame.ball[8] == 0
                && VolleyGame.players[0][5] <= 48 || VolleyGame.state == FALL);
        if (VolleyGame.state == IN_GAME)
            press(FIRE);
        await("the rally", () -> VolleyGame.state == FALL);
    }

    /**
     * Pauses the rally, puts the ball just above the ground at x (tenths of a pixel) with the given
     * scores, and resumes, so the game's own landing code scores the point.
     */
    public static void land(int x, int playerScore, int opponentScore) {
        serve();
        press(SOFT_LEFT);
        await("the pause", () -> VolleyGame.messageShown);
        VolleyGame.points[0] = playerScore;
        VolleyGame.points[1] = opponentScore;
        int[] ball = VolleyGame.ball;
        ball[0] = x;
        ball[1] = 790;
        ball[2] = 0;
        ball[3] = 20;
        ball[5] = 2;
        ball[12] = ball[13] = 0;
        // The side on whose half the ball lands touched it last, so that side does not dig it, and
        // the opponent stands away from it.
        ball[8] = x > 920 ? 1 : 0;
        VolleyGame.specialServe = false;
        VolleyGame.players[1][0] = x > 1200 ? 980 : 1600;
        press(SOFT_LEFT);
        await("the landing", () -> VolleyGame.state != FALL);
    }

    /** What drawScreen draws for the current state. */
    public static Screen draw() {
        Screen s = new Screen();
        Beach.canvas.drawScreen(s);
        return s;
    }

    /** A Graphics that keeps the strings, images, clips and lines drawn on it. */
    public static class Screen extends Graphics {
        public final List<String> texts = new ArrayList<String>();
        public final List<Image> images = new ArrayList<Image>();
        public final List<int[]> clips = new ArrayList<int[]>();
        public int lines = 0;

        public void drawString(String str, int x, int y, int anchor) {
            texts.add(str);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            images.add(img);
        }

        public void setClip(int x, int y, int width, int height) {
            clips.add(new int[] {x, y, width, height});
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            lines++;
        }

        public void setColor(int rgb) {
        }

        public void setFont(Font font) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }
    }
}
