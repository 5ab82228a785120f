/*
 * Checks ScriptParser's text-config readers on small inline strings: key=value lookups typed as
 * string, int, boolean and short, int or string arrays; blocks between a start line and an end
 * line; script rows split on commas; and the array helpers that remove entries. wrapLines and
 * RichTextList.wrapText measure text with ScriptParser.font, which needs a MicroEmulator device,
 * so the @BeforeClass method installs one before the tests run. Missing keys or null text give
 * null, 0 or false rather than an exception.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** The config reader's rules and the ScriptParser rules the title and the world rest on. */
public class ScriptParserTest {

    /** ScriptParser's font needs MicroEmulator's device (its default one, with no window). */
    @BeforeClass
    public static void device() throws Exception {
        // The context supplies only what the device needs here: the J2SE font manager, the display
        // built below, and resources from the test class path. It has no display component or
        // input method, and it refuses platform requests.
        final FontManager fonts = new J2SEFontManager();
        // A one-slot array lets the anonymous context return a display that can only be built once
        // the context itself exists.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return ScriptParserTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        // DeviceImpl.create builds the device from its default location using this class loader,
        // and setDevice makes it the current device.
        DeviceFactory.setDevice(DeviceImpl.create(context, ScriptParserTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /**
     * The keys sr and star contain r, and the r line is indented. The tests show that r must not
     * match inside the other keys, while the indented line still does. number: through end is a
     * block of short rows.
     */
    private static final String KEYS = "sr=-7,-22\r\nstar=42\r\n  r=-4\r\nnumber:\r\n0=48\r\n1=49,35\r\nend\r\n";

    @Test
    public void keyIsMatchedWholeAtLineStart() {
        assertArrayEquals(new short[] {-4}, ScriptParser.getShortArray(KEYS, "r"));
        assertArrayEquals(new short[] {-7, -22}, ScriptParser.getShortArray(KEYS, "sr"));
        assertEquals("42", ScriptParser.getString(KEYS, "star"));
        // Only the first '=' splits the key from the value, and the value is trimmed, so "k= a=b "
        // gives "a=b".
        assertEquals("a=b", ScriptParser.getString("k= a=b \r\n", "k"));
    }

    @Test
    public void missingKeyOrTextGivesNothing() {
        assertNull(ScriptParser.getString(KEYS, "u"));
        assertNull(ScriptParser.getShortArray(KEYS, "u"));
        // An empty value gives null, not an empty array.
        assertNull(ScriptParser.getStringArray("Firstload=\r\n", "Firstload"));
        // getInt falls back to 0 for a missing key, and getBoolean falls back to false for null
        // text.
        assertEquals(0, ScriptParser.getInt(KEYS, "u"));
        assertFalse(ScriptParser.getBoolean(null, "auto"));
        assertNull(ScriptParser.extractBlock(null, "help:", "helpEnd"));
        // A block that is absent from the text makes parseShortTable return null.
        assertNull(ScriptParser.parseShortTable(KEYS, "S1A:", "S1AEnd", "="));
    }

    @Test
    public void blockRunsToItsEndLine() {
        String t = "aboutus:\r\nvendor end\r\nline 2\r\naboutusEnd\r\nlogo=/a.png\r\n";
        // The text between the start line and the aboutusEnd line is returned with its \r\n
        // endings. The logo line after the end marker is left out.
        assertEquals("vendor end\r\nline 2\r\n", ScriptParser.extractBlock(t, "aboutus:", "aboutusEnd"));
        // Without its end line a block is null, not the rest of the text.
        assertNull(ScriptParser.extractBlock("help:\r\nno end\r\n", "help:", "helpEnd"));
        // Each row of the number: block becomes one short array of the comma-split values after
        // '=', so 0=48 gives {48} and 1=49,35 gives {49, 35}.
        assertArrayEquals(new short[] {48}, ScriptParser.parseShortTable(KEYS, "number:", "end", "=")[0]);
        assertArrayEquals(new short[] {49, 35}, ScriptParser.parseShortTable(KEYS, "number:", "end", "=")[1]);
    }

    @Test
    public void listsAndColours() {
        String t = "logo=/pic/a.png, /av/b.av\r\nlogoBgColor=0x000000,0xFFFFFF\r\nlogoTime=2000,1500\r\n";
        // List items are split on commas and trimmed, as the space before /av/b.av shows.
        assertArrayEquals(new String[] {"/pic/a.png", "/av/b.av"}, ScriptParser.getStringArray(t, "logo"));
        // Values with a 0x prefix are read as hex, so 0xFFFFFF gives 16777215.
        assertArrayEquals(new int[] {0, 0xFFFFFF}, ScriptParser.getIntArray(t, "logoBgColor"));
        assertArrayEquals(new short[] {2000, 1500}, ScriptParser.getShortArray(t, "logoTime"));
    }

    @Test
    public void parseIntReadsDecimalAndHex() {
        assertEquals(0xff0000, ScriptParser.parseInt("0xff0000"));
        // parseInt trims spaces and returns 0 for text it cannot read, and for null.
        assertEquals(-5, ScriptParser.parseInt(" -5 "));
        assertEquals(0, ScriptParser.parseInt("abc"));
        assertEquals(0, ScriptParser.parseInt(null));
    }

    @Test
    public void scriptRowsSplitOnCommas() {
        String t = "script:\r\n  Dialog, Hello\r\n{\r\nBattle,1|1|1\r\nscriptEnd\r\n";
        // Each row between script: and scriptEnd is split on commas and trimmed. A lone brace is a
        // row of its own, and '|' does not split, so 1|1|1 stays one field.
        String[][] rows = ScriptParser.getScriptBlocks(t, "script:", "scriptEnd");
        assertArrayEquals(new String[] {"Dialog", "Hello"}, rows[0]);
        assertArrayEquals(new String[] {"{"}, rows[1]);
        assertArrayEquals(new String[] {"Battle", "1|1|1"}, rows[2]);
    }

    @Test
    public void wrapLinesKeepsWithinWidth() {
        // A width measured from an 11-character string makes the eight-word first line wrap. \r\n
        // is the hard break that puts "second" on its own last line.
        int width = ScriptParser.font.stringWidth("nhung nhung");
        String[] lines = ScriptParser.wrapLines("aaa bbb ccc ddd eee fff ggg hhh\r\nsecond", "\r\n", width);
        assertTrue(lines.length > 2);
        assertEquals("second", lines[lines.length - 1]);
        // Every wrapped line is measured with the same font, and the line itself is the failure
        // message.
        for (int i = 0; i < lines.length; i++)
            assertTrue(lines[i], ScriptParser.font.stringWidth(lines[i]) <= width);
        // Empty text still gives one line, while null text gives null.
        assertEquals(1, ScriptParser.wrapLines("", 50).length);
        assertNull(ScriptParser.wrapLines(null, "\r\n", 50));
    }

    @Test
    public void colouredTextKeepsItsColourOnEveryWrappedLine() {
        RichTextList text = new RichTextList();
        // The colour tag opens before the first word and closes after the last, so it must carry
        // onto each wrapped row. The % argument is the break string.
        text.wrapText("<0xff0000>aaa bbb ccc ddd eee fff ggg hhh</>", "%", ScriptParser.font.stringWidth("aaa bbb"));
        assertTrue(text.plainTexts.length > 2);
        for (int row = 0; row < text.plainTexts.length; row++) {
            boolean coloured = false;
            // Each tagRanges entry holds its row number as text in [0] and its colour in [3].
            // Every row needs at least one entry naming that row with 0xff0000.
            for (int i = 0; i < text.tagRanges.length; i++)
                coloured |= text.tagRanges[i][0].equals(String.valueOf(row)) && text.tagRanges[i][3].equals("0xff0000");
            assertTrue(text.plainTexts[row], coloured);
        }
    }

    @Test
    public void removesReturnNullWhenEmpty() {
        // Removing the last element gives null instead of an empty array. removeAt drops an
        // element by index, and removeValue drops it by value.
        assertNull(ScriptParser.removeAt(new String[] {"a"}, 0));
        assertArrayEquals(new short[] {1, 3}, ScriptParser.removeAt(new short[] {1, 2, 3}, 1));
        assertArrayEquals(new int[] {5}, ScriptParser.removeValue(new int[] {7, 5}, 7));
        assertNull(ScriptParser.removeValue(new int[] {7}, 7));
    }
}
