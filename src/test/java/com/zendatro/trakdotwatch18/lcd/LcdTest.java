/*
 * Builds watch screens through LCD without a connection and inspects the 1541-byte frames pixel by
 * pixel. Pics2 renders text into a Canvas with one byte per pixel. assertShows compares that
 * rendering with the frame region where a screen should place it, so the expected positions and
 * sizes live in the tests. setUp loads the fonts and sets the language before each test, since
 * both are held outside the LCD instance. pixel and assertShows are public and are also used by
 * the app-level tests.
 */
package com.zendatro.trakdotwatch18.lcd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zendatro.trakdotwatch18.core.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The watch's screens as LCD builds them through Screen, Block and Pics2. */
@RunWith(RobolectricTestRunner.class)
public class LcdTest {
    private final LCD lcd = new LCD();
    /**
     * The service is built but never created; it serves only as the outer instance for its
     * Call_Log, Sms_Log and Miss_Log classes.
     */
    private final MainService service = Robolectric.buildService(MainService.class).get();

    @Before
    public void setUp() {
        // The instance is kept nowhere; the tests rely on what its constructor sets up for the
        // static generateStringPic.
        new Pics2(RuntimeEnvironment.getApplication().getAssets());
        Block.setSYSLanguage("en");
    }

    /** Pixel (x, y) of an LCD frame: 5 header bytes, then 12 bytes a row, leftmost pixel in bit 0. */
    public static int pixel(byte[] frame, int x, int y) {
        // For x = 10, y = 2 this reads byte 5 + 24 + 1 = 30 and shifts it right by 2.
        return (frame[5 + y * 12 + x / 8] >> (x % 8)) & 1;
    }

    /**
     * Counts lit pixels in the half-open box x0 ≤ x < x1, y0 ≤ y < y1.
     */
    static int lit(byte[] frame, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += pixel(frame, x, y);
            }
        }
        return n;
    }

    /** Asserts that the frame shows text, drawn at size into a width x height canvas, at (x, y). */
    public static void assertShows(byte[] frame, int size, String text, int x, int y, int width, int height) {
        Canvas canvas = new Canvas(Canvas.TYPE_PIXELS, 0, 0, width, height);
        // The reference drawing is made with forceshort false, so it has no trailing dots.
        Pics2.generateStringPic(size, text, canvas, false);
        // An empty drawing would match a blank screen, so the text must light at least one pixel.
        assertTrue(text + " draws something", lit(canvas.getStream()) > 0);
        // The canvas is read row by row at r × width + c, and the check is clipped to the 96 x 128
        // screen, so a box reaching past an edge is compared only where it lands on screen.
        for (int r = 0; r < height && y + r < 128; r++) {
            for (int c = 0; c < width && x + c < 96; c++) {
                assertEquals(text + " at " + c + "," + r, canvas.getStream()[r * width + c], pixel(frame, x + c, y + r));
            }
        }
    }

    static int lit(byte[] pixels) {
        int n = 0;
        for (byte p : pixels) {
            // Canvas pixels hold 0 or 1, so the sum is the count of lit pixels.
            n += p;
        }
        return n;
    }

    private byte[] screen(int style, int type, Object value) {
        lcd.setScreenStyle(style);
        lcd.setBlockType(lcd.getBlock(0), type, value);
        // A frame is 5 header bytes plus 96 × 128 / 8 = 1536 pixel bytes.
        byte[] frame = lcd.generateLCDStream(1);
        assertEquals(1541, frame.length);
        assertArrayEquals(new byte[] { 0, 0, (byte) 128, 96, 1 }, Arrays.copyOf(frame, 5));
        return frame;
    }

    @Test
    public void glyphsComeFromTheFontTables() {
        // 'A' is glyph 0x41 - 0x20 of Acs10, 'Ж' glyph 0x16 of Russ11, '7' glyph 0x17 of Acs20.
        assertEquals(bits(Acs10.asc10, 32, 0x41 - 0x20), litOf(1, "A"));
        assertEquals(bits(Russ11.russ11, 32, 0x16), litOf(1, "\u0416"));
        assertEquals(bits(Acs20.asc20, 72, 0x17), litOf(0, "7"));
        assertTrue("a character no table holds is a box", litOf(1, "\u4e2d") > 0);
        assertEquals("a space is blank", 0, litOf(1, " "));
    }

    /**
     * Sums the set bits in the glyph's slice of the table, glyphSize entries starting at glyph ×
     * glyphSize; only the low 8 bits of each entry count.
     */
    private static int bits(int[] table, int glyphSize, int glyph) {
        int n = 0;
        for (int i = glyph * glyphSize; i < (glyph + 1) * glyphSize; i++) {
            n += Integer.bitCount(table[i] & 0xff);
        }
        return n;
    }

    private static int litOf(int size, String text) {
        // Size 0 draws into a 24-row canvas with the 72-entry Acs20 glyphs, and size 1 into a
        // 16-row canvas with 32-entry glyphs.
        Canvas canvas = new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, size == 0 ? 24 : 16);
        Pics2.generateStringPic(size, text, canvas, false);
        // The single character must be consumed whole, so the text index reaches the end.
        assertEquals(text.length(), canvas.getTextIndex());
        return lit(canvas.getStream());
    }

    @Test
    public void textStopsAtTheCanvasEndAndForceshortEndsWithDots() {
        String text = "The quick brown fox jumps over the lazy dog and keeps on running far away";
        Canvas line = new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 16);
        Pics2.generateStringPic(1, text, line, false);
        // getTextIndex gives how many characters fit on one 16-row line, which must be fewer than
        // the whole text.
        int fits = line.getTextIndex();
        assertTrue(fits > 5 && fits < text.length());

        Canvas page = new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 32);
        // Two lines of twice the text with forceshort true must stop short of the end.
        Pics2.generateStringPic(1, text + text, page, true);
        int shown = page.getTextIndex();
        assertTrue("two lines hold more than one", shown > fits && shown < 2 * text.length());
        // The dots close the last line, past the last character drawn.
        Canvas plain = new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 32);
        Pics2.generateStringPic(1, (text + text).substring(0, shown), plain, false);
        // The extra lit pixels over the same prefix drawn without forceshort are the dots.
        assertTrue(lit(page.getStream()) > lit(plain.getStream()));
    }

    @Test
    public void everyStyleGivesAWholeFrameWithItsDividers() {
        for (int style = 0; style <= 6; style++) {
            lcd.setScreenStyle(style);
            for (int i = 0; lcd.getBlock(i) != null; i++) {
                // Every block gets type 0 until getBlock returns null, so the count below finds
                // only the dividers.
                lcd.setBlockType(lcd.getBlock(i), 0, null);
            }
            byte[] frame = lcd.generateLCDStream(1);
            assertEquals(1541, frame.length);
            int lines = lit(frame, 0, 0, 96, 128);
            // Lines that cross share a pixel.
            int expected = new int[] { 0, 0, 2 * 96, 96 + 128 - 1, 96 + 64, 96 + 64 - 1, 96 }[style];
            // Style 3's full-width and full-height lines cross, style 4's 64-long line does not
            // meet the horizontal one, and style 5's does.
            assertEquals("divider pixels of style " + style, expected, lines);
        }
    }

    @Test
    public void timeFacesDrawInBothLanguages() {
        for (String language : new String[] { "en", "ru" }) {
            // Block's language is static, so each pass sets it before drawing, and setUp restores
            // English for the next test.
            Block.setSYSLanguage(language);
            // Each face must light pixels inside its own box: the analog face between rows 16 and
            // 40, the digital face in 0,8 to 64,56.
            assertTrue(lit(screen(0, 1, "analog"), 0, 16, 96, 40) > 0);
            assertTrue(lit(screen(1, 1, "digital"), 0, 8, 64, 56) > 0);
            lcd.setScreenStyle(2);
            // Block 0 of style 2 gets time format 1 and block 1 of style 3 gets format 0, so both
            // formats are drawn in each language.
            lcd.getBlock(0).setTimeFormat(1);
            lcd.setBlockType(lcd.getBlock(0), 1, "block");
            assertTrue(lit(lcd.generateLCDStream(1), 20, 4, 96, 28) > 0);
            lcd.setScreenStyle(3);
            lcd.getBlock(1).setTimeFormat(0);
            lcd.setBlockType(lcd.getBlock(1), 1, "block");
            assertTrue(lit(lcd.generateLCDStream(1), 48, 0, 96, 63) > 0);
        }
    }

    @Test
    public void callAndSmsScreensShowTheirText() {
        // Type 6 takes a number and a name split by a newline and draws the name at y 59 above the
        // number at y 78.
        byte[] call = screen(0, 6, "5551234\nAnna");
        assertShows(call, 1, "Anna", 0, 59, 96, 16);
        assertShows(call, 1, "5551234", 0, 78, 96, 32);
        // Type 8 draws the name at y 78, and type 12 draws its first line at y 60.
        assertShows(screen(0, 8, "5559876\nBoris"), 1, "Boris", 0, 78, 96, 16);
        assertShows(screen(0, 12, "Dentist\n10:30"), 1, "Dentist", 0, 60, 96, 16);

        // Call_Log and Sms_Log are inner classes, so they are made through the service instance.
        MainService.Call_Log missed = service.new Call_Log(null, "5550001", "12-15 09:41");
        byte[] log = screen(0, 7, missed);
        assertShows(log, 1, "5550001", 2, 4, 94, 16);
        assertShows(log, 1, "12-15 09:41", 0, 20, 96, 16);

        MainService.Sms_Log sms = service.new Sms_Log("Anna", "5551234", "See you at noon", "12-15 10:02");
        byte[] smsLog = screen(0, 9, sms);
        assertShows(smsLog, 1, "Anna", 0, 0, 96, 16);
        // The SMS body starts at y 32 and may fill the 96 rows down to the bottom.
        assertShows(smsLog, 1, "See you at noon", 0, 32, 96, 96);
        // Type 11 takes a playing flag and a title, and draws the title in the 66 x 88 box at 30,
        // 40, the same box the music screen uses in WatchKeysTest.
        assertShows(screen(0, 11, "true\nSong two"), 1, "Song two", 30, 40, 66, 88);
    }

    @Test
    public void longSmsIsCutIntoPages() {
        StringBuilder text = new StringBuilder();
        while (text.length() < 400) {
            text.append("word").append(text.length()).append(' ');
        }
        lcd.setScreenStyle(0);
        lcd.setBlockType(lcd.getBlock(0), 9, service.new Sms_Log("Anna", "5551234", text.toString(), "12-15 10:02"));
        // Read after setBlockType, getSmsTextCanvas's text index marks where the first page ends.
        int first = lcd.getBlock(0).getSmsTextCanvas().getTextIndex();
        assertTrue(first > 0 && first < text.length());
        // The number goTonext with no name or time makes the block a continuation page that shows
        // the text from first onwards.
        lcd.setBlockType(lcd.getBlock(0), 9, service.new Sms_Log(null, "goTonext", text.substring(first), null));
        int second = lcd.getBlock(0).getSmsTextCanvas().getTextIndex();
        assertTrue("a page without header holds more", second > first);
    }

    @Test
    public void picturesTellThingsAndStatesApart() {
        MainService.Miss_Log none = service.new Miss_Log();
        MainService.Miss_Log news = service.new Miss_Log();
        news.new_calls = 1;
        news.new_sms = 2;
        // Nine screens: the missed-log picture without and with news, type 4, music playing and
        // paused, and types 10, 12, 6 and 8 with no value.
        byte[][] frames = {
                screen(2, 3, none), screen(2, 3, news), screen(2, 4, none),
                screen(0, 11, "true\nx"), screen(0, 11, "false\nx"), screen(0, 10, null),
                screen(0, 12, null), screen(0, 6, null), screen(0, 8, null) };
        for (int i = 0; i < frames.length; i++) {
            assertTrue(lit(frames[i], 0, 0, 96, 128) > 0);
            for (int j = 0; j < i; j++) {
                // Every pair must differ somewhere, so no two states share a picture.
                assertFalse("screens " + j + " and " + i + " look alike", Arrays.equals(frames[i], frames[j]));
            }
        }
        // No news and one new call with two new SMS must light different counts in the box 8,8 to
        // 40,40.
        assertNotEquals(lit(frames[0], 8, 8, 40, 40), lit(frames[1], 8, 8, 40, 40));
    }
}
