/*
 * Tests Localizer, the text table loader, and its word wrapper, and also the help screen that
 * draws the wrapped text. The help test reaches help through settings. It checks that the wrapped
 * lines rebuild the table entry, stay within a width of 155, and scroll with arrows that it counts
 * through drawLine calls. The table test loads small resources and checks lookups by name and by
 * index, property substitution, and the marker strings returned for failed lookups. The last test
 * calls wrapText directly at two widths.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocalizerTest {

    @BeforeClass
    public static void startGame() {
        GameHost.start();
    }

    @Test
    public void helpShowsTheWrappedInstructionsAndScrollsWithinThem() {
        // Down twice reaches settings at menu entry 2, and in settings Down then Fire opens option
        // 1, help.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals(GameHost.HELP, VolleyGame.state);

        // The lines hold the entry's words in order, one paragraph per \n, none wider than 155.
        String entry = VolleyGame.textTable.getString("instructions.1");
        String[] lines = VolleyGame.helpLines;
        int next = 0;
        // The regex "\\\\n" matches a backslash followed by n, so paragraphs are split at that
        // two-character sequence in the table text, not at a newline.
        for (String paragraph : entry.split("\\\\n")) {
            String joined = "";
            // The loop joins trimmed lines with single spaces until the paragraph's length is
            // reached, so a dropped, repeated or reordered word makes the comparison fail.
            while (joined.length() < paragraph.length())
                joined = (joined + " " + lines[next++].trim()).trim();
            assertEquals(paragraph, joined);
        }
        // Every line must have been used by some paragraph, so no extra lines are left over.
        assertEquals(lines.length, next);
        for (String line : lines)
            assertTrue(line, SoftKeyCanvas.font.stringWidth(line.trim()) <= 155);
        assertTrue(lines.length > VolleyGame.helpPageSize);

        GameHost.Screen top = GameHost.draw();
        assertEquals(Arrays.asList(lines).subList(0, 9), top.texts);
        // Each arrow is drawn with three lines, so 3 means one arrow and 6 means both.
        assertEquals(3, top.lines); // only the arrow down
        GameHost.press(GameHost.DOWN);
        assertEquals(1, VolleyGame.helpScroll);
        assertEquals(6, GameHost.draw().lines); // both arrows
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.UP);
        assertEquals(0, VolleyGame.helpScroll);
        // Pressing Down once per line is more than enough, and scrolling stops where the last nine
        // lines fill the page, e.g. 20 lines stop at 11.
        for (int i = 0; i < lines.length; i++)
            GameHost.press(GameHost.DOWN);
        assertEquals(lines.length - 9, VolleyGame.helpScroll);
        GameHost.Screen bottom = GameHost.draw();
        assertEquals(Arrays.asList(lines).subList(lines.length - 9, lines.length), bottom.texts);
        assertEquals(3, bottom.lines); // only the arrow up

        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(GameHost.SETTINGS, VolleyGame.state);
        // Leaving help returns the settings cursor to option 1, the entry that opened it.
        assertEquals(1, VolleyGame.optionIndex);
    }

    @Test
    public void sectionsEntriesAndPropertiesFollowTheTableRules() throws Exception {
        Localizer table = new Localizer(Beach.instance, "/rules.txt");
        assertEquals("Beach 1.0.0", table.getString("main.name"));
        assertEquals("rules", table.getString("main.where"));
        assertEquals("value", table.getString("main.spaced"));
        assertEquals("ab", table.getString("main.dropped"));
        assertEquals("a${MIDlet-Version", table.getString("main.open"));
        // Looking up the bare section name gives the same text as main.name.
        assertEquals("Beach 1.0.0", table.getString("main"));
        // An entry without "=" is skipped by name and returned whole by index.
        assertEquals("entry without equals", table.getStringAt("main", 2));
        assertEquals("value", table.getStringAt("main", 3));
        assertEquals("kept without a newline", table.getString("wrap.last"));

        // Failed lookups return marker strings instead of throwing: "null:" for an unknown name or
        // section, "out:" for an index past the section, and "error:" for a null name.
        assertEquals("null: main.missing", table.getString("main.missing"));
        assertEquals("null: nowhere.name", table.getString("nowhere.name"));
        assertEquals("out: main[7]", table.getStringAt("main", 7));
        assertEquals("error: null", table.getString(null));
        // Text before the first section, [version], [ignore] and empty sections are not kept.
        assertEquals(Arrays.asList("main", "wrap"), Arrays.asList(table.strings.keySet().stream().sorted().toArray()));
        assertNull(table.strings.get("ignore"));

        // Plain LF line endings and a blank line load the same way as CRLF.
        Localizer lf = new Localizer(Beach.instance, "/lf.txt");
        // Each section is stored as a String array holding its lines as written.
        assertArrayEquals(new String[] {"name = Beach", "last = x"}, (String[]) lf.strings.get("main"));
    }

    @Test
    public void wrappingSplitsParagraphsAndBreaksAtTheWidth() {
        Localizer table = new Localizer();
        String text = "one two three\\nfour";
        // At width 1000 only the paragraph marker breaks the text, and the second paragraph's line
        // keeps its leading space.
        assertArrayEquals(new String[] {"one two three", " four"}, table.wrapText(text, SoftKeyCanvas.font, 1000));
        int width = SoftKeyCanvas.font.stringWidth("one two");
        // A width equal to "one two" still fits those two words, so a line may reach the width
        // exactly.
        assertArrayEquals(new String[] {"one two", "three", " four"}, table.wrapText(text, SoftKeyCanvas.font, width));
    }
}
