/*
 * Drives the Step tab and the battery icon through AppCase's watch and activity: the watch sends
 * sport, step-length and weight, and battery frames, and each test waits for the activity's views
 * to change. Every test calls connect() first. For the Step tab it opens the tab before the sport
 * frames arrive, so the views are there to update. The expected figures fit distance as steps
 * times step length, speed as distance over the interval in seconds, and calories as weight times
 * kilometres.
 */
package com.zendatro.trakdotwatch18;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.zendatro.trakdotwatch18.core.Protocol;

import org.junit.Test;

/** The Step tab from the watch's sport frames, and the battery icon from its battery frames. */
public class StepTest extends AppCase {

    /**
     * Reads a view's text by id from the current activity; the cast fails if the id is not a
     * TextView.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A sport frame: steps and the time they took, each 24 bits low byte first, from data byte 5. */
    private void sport(int steps, int interval) {
        // Five zero bytes come first so that steps start at data byte 5; 10000 steps give the
        // bytes 0x10, 0x27, 0 and an interval of 2000 gives 0xD0, 0x07, 0.
        watchSends(Protocol.MSG_SPORT, 0, 0, 0, 0, 0, steps & 0xff, (steps >> 8) & 0xff, steps >> 16,
                interval & 0xff, (interval >> 8) & 0xff, interval >> 16);
    }

    @Test
    public void sportFramesUseTheStepLengthAndWeightAndTilesPickTheCentre() {
        connect();
        // The frame count is taken here so the wait below looks only at the first frame sent after
        // the tab opens.
        int before = watch.frames().size();
        openTab("step");
        // That first new frame must have type 138 with byte 6 equal to 4; later frames are not
        // checked.
        Phone.waitFor("recording", () -> watch.frames().size() > before && type(watch.frames().get(before)) == 138
                && watch.frames().get(before)[6] == 4);
        watchSends(Protocol.MSG_RECEIVE_HEIGHT_WEIGHT, 70, 60);
        // With 70 and 60 above, 10000 steps of 70 cm give 7.00 km, 7 km in 2000 s give 12.60 km/h,
        // and 60 × 7 gives 420 calories.
        sport(10000, 2000);
        Phone.waitFor("the steps", () -> text(R.id.stepNumber).equals("10000"));
        assertEquals("7.00", text(R.id.mileNumber));
        assertEquals("12.60", text(R.id.speedNumber));
        assertEquals("420", text(R.id.calorieNumber));
        // Speed fills the centre until another tile is clicked.
        assertEquals("12.60", text(R.id.centralDataPresent));
        assertEquals("km/h", text(R.id.unit));

        // Clicking a tile moves its value and unit into the centre.
        activity.findViewById(R.id.calorie).performClick();
        assertEquals("420", text(R.id.centralDataPresent));
        assertEquals("cal", text(R.id.unit));
        activity.findViewById(R.id.mile).performClick();
        assertEquals("7.00", text(R.id.centralDataPresent));
        assertEquals("km", text(R.id.unit));
        activity.findViewById(R.id.speed).performClick();

        openTab("about");
        // Leaving the tab must bring a further frame of type 138.
        waitForFrame(138, 5);
    }

    @Test
    public void withoutStepLengthAndWeightFixedFactorsApply() {
        connect();
        openTab("step");
        // No step length or weight was sent, so 5000 steps giving 4.00 km fits 80 cm a step, 4 km
        // in 1000 s gives 14.40 km/h, and 220 calories fits 55 × 4.
        sport(5000, 1000);
        Phone.waitFor("the steps", () -> text(R.id.stepNumber).equals("5000"));
        assertEquals("4.00", text(R.id.mileNumber));
        assertEquals("14.40", text(R.id.speedNumber));
        assertEquals("220", text(R.id.calorieNumber));
    }

    @Test
    public void batteryIconFollowsTheWatchsBatteryFrames() {
        connect();
        ImageView battery = activity.findViewById(R.id.batteryInfo);
        // Level 45 must pick drawable b3, 85 must pick b5 and 12 must pick b1; the second byte is
        // 5 only in this first frame.
        watchSends(Protocol.MSG_BATTERY, 45, 5);
        Phone.waitFor("b3", () -> battery.getDrawable() != null
                && shadowOf(battery.getDrawable()).getCreatedFromResId() == R.drawable.b3);
        // Each later battery frame follows a 900 ms pass, the same gap that WatchKeysTest's key()
        // leaves before a key frame.
        Phone.pass(900);
        watchSends(Protocol.MSG_BATTERY, 85, 0);
        Phone.waitFor("b5", () -> shadowOf(battery.getDrawable()).getCreatedFromResId() == R.drawable.b5);
        Phone.pass(900);
        watchSends(Protocol.MSG_BATTERY, 12, 0);
        Phone.waitFor("b1", () -> shadowOf(battery.getDrawable()).getCreatedFromResId() == R.drawable.b1);
    }
}
