/*
 * Checks that Parameters reads defaults when nothing is stored, and that saveParameters writes
 * every setting so a new instance's readParameters gets each one back. Both instances use the
 * Robolectric application context. Reading through a second object shows the values come from
 * storage rather than from the fields of the first.
 */
package com.zendatro.trakdotwatch18.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The watch settings kept across restarts of the service. */
@RunWith(RobolectricTestRunner.class)
public class ParametersTest {
    /**
     * Robolectric gives each test a fresh application, so the first test finds nothing saved.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void nothingSavedReadsTheDefaults() {
        Parameters parameters = new Parameters(context);
        parameters.readParameters();
        // The defaults are all six style switches on, time format 1, backlight 4, vibrator,
        // calendar and ringer on, and the lost reminder off.
        assertArrayEquals(new boolean[] { true, true, true, true, true, true }, parameters.getWatchStyle());
        assertEquals(1, parameters.getTimeFormat());
        assertEquals(4, parameters.getBackLightState());
        assertTrue(parameters.getVibratorState() && parameters.getCalendarState() && parameters.getRingerState());
        assertFalse(parameters.isStartDeviceLostReminder());
    }

    @Test
    public void savedSettingsAreReadBackByTheNextService() {
        Parameters saved = new Parameters(context);
        // Watch style, time format, backlight, vibrator and reminder differ from the defaults
        // above, so a setting that is not saved or not read back falls back to its default and
        // fails.
        saved.setWatchStyle(new boolean[] { false, true, false, true, false, true });
        // The style arrays have lengths three, four, three and three, and each must come back in
        // the same order.
        saved.setWatchStyleIII(new int[] { 1, 2, 3 });
        saved.setWatchStyleIV(new int[] { 4, 3, 2, 1 });
        saved.setWatchStyleV(new int[] { 2, 2, 1 });
        saved.setWatchStyleVI(new int[] { 3, 0, 4 });
        saved.setTimeFormat(0);
        saved.setBackLightState(2);
        saved.setVibratorState(false);
        saved.setCurrentStyle(5);
        saved.setStartDeviceLostReminder(true);
        saved.saveParameters();

        // A fresh instance, as the next service would make, reads the saved values.
        Parameters read = new Parameters(context);
        read.readParameters();
        assertArrayEquals(new boolean[] { false, true, false, true, false, true }, read.getWatchStyle());
        assertArrayEquals(new int[] { 1, 2, 3 }, read.getWatchStyleIII());
        assertArrayEquals(new int[] { 4, 3, 2, 1 }, read.getWatchStyleIV());
        assertArrayEquals(new int[] { 2, 2, 1 }, read.getWatchStyleV());
        assertArrayEquals(new int[] { 3, 0, 4 }, read.getWatchStyleVI());
        assertEquals(0, read.getTimeFormat());
        assertEquals(2, read.getBackLightState());
        assertFalse(read.getVibratorState());
        assertEquals(5, read.getCurrentStyle());
        assertTrue(read.isStartDeviceLostReminder());
    }
}
