/*
 * Clicks the Setting tab's rows, makes picks in their dialogs, and checks the stored values read
 * through IParameters, the status texts and, once connected, the frames sent to the watch. open()
 * clicks a row and returns the newest dialog after 50 ms; ok() presses its positive button and
 * lets 10 ms pass. Cancel and Back are checked to leave a value as it was, and the Sync row must
 * send the chosen values or report that no watch is connected.
 */
package com.zendatro.trakdotwatch18;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.zendatro.trakdotwatch18.activity.CameraActivity17;
import com.zendatro.trakdotwatch18.core.IParameters;
import com.zendatro.trakdotwatch18.core.Protocol;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Setting tab's rows, and the Sync tab. */
public class SettingTest extends AppCase {

    private IParameters parameters() {
        // The activity implements IParameters; the tests read the stored settings through that
        // interface.
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AlertDialog open(int row) {
        activity.findViewById(row).performClick();
        Phone.pass(50);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pass(10);
    }

    @Test
    public void stylesCannotAllBeUncheckedAndADisabledCurrentStyleMovesBack() {
        openTab("setting");
        AlertDialog dialog = open(R.id.setting_watch);
        for (int i = 0; i < 6; i++) {
            // Every style starts checked, so clicking all six items unchecks them all and OK is
            // refused with a toast.
            shadowOf(dialog.getListView()).performItemClick(i);
        }
        ok(dialog);
        assertEquals("At least one style must stay enabled", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new boolean[] { true, true, true, true, true, true }, parameters().getWatchStyle());

        parameters().setCurrentStyle(2);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog.getListView()).performItemClick(1);
        shadowOf(dialog.getListView()).performItemClick(2);
        ok(dialog);
        // Starting again from the stored all-enabled set, toggling items 1 and 2 leaves I+IV+V+VI.
        assertArrayEquals(new boolean[] { true, false, false, true, true, true }, parameters().getWatchStyle());
        assertEquals("Styles: I+IV+V+VI", text(R.id.watch_style_status));
        // The current style, III, is now disabled, so it falls back to 0, the first style.
        assertEquals(0, parameters().getCurrentStyle());
    }

    @Test
    public void timeFormatBacklightAndSwitchesReachTheParametersAndSyncSendsThem() {
        connect();
        openTab("setting");
        AlertDialog format = open(R.id.setting_time_format);
        shadowOf(format.getListView()).performItemClick(0);
        ok(format);
        assertEquals(0, parameters().getTimeFormat());
        assertEquals("12 hours", text(R.id.time_format_status));

        AlertDialog backlight = open(R.id.setting_backlight);
        shadowOf(backlight.getListView()).performItemClick(2);
        backlight.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.pass(10);
        // The backlight starts at 4; Negative discards the pick.
        assertEquals("cancel keeps it", 4, parameters().getBackLightState());
        backlight = open(R.id.setting_backlight);
        shadowOf(backlight.getListView()).performItemClick(1);
        backlight.cancel();
        ok(open(R.id.setting_backlight));
        // A pick from a dialog closed with Back doesn't carry into a fresh dialog confirmed
        // without a pick.
        assertEquals("back drops the pick", 4, parameters().getBackLightState());
        backlight = open(R.id.setting_backlight);
        shadowOf(backlight.getListView()).performItemClick(2);
        ok(backlight);
        assertEquals(2, parameters().getBackLightState());
        // Backlight state 2 is shown as "5 s", and Sync later sends it to the watch as the byte 5.
        assertEquals("5 s", text(R.id.backlight_status));

        activity.findViewById(R.id.setting_motor).performClick();
        assertFalse(parameters().getVibratorState());
        activity.findViewById(R.id.setting_calendar).performClick();
        // One click on each switch row leaves that setting off.
        assertFalse(parameters().getCalendarState());

        int before = watch.frames().size();
        activity.findViewById(R.id.close_lost_warn).performClick();
        assertTrue(parameters().isStartDeviceLostReminder());
        // Closing the lost warning starts the lost-device reminder and sends a type-138 frame with
        // byte 7.
        waitForFrame(138, 7);

        openTab("clock");
        ((android.view.View) activity.findViewById(R.id.icon_synch).getParent()).performClick();
        assertEquals("Settings sent to the watch", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[] { 5 }, data(waitForFrame(Protocol.MSG_BACKLIGHT)));
        // The motor switched off above reaches the watch as vibration 0.
        assertArrayEquals(new byte[] { 0 }, data(waitForFrame(Protocol.MSG_VIBRATION)));
        assertTrue(watch.frames().size() > before);
    }

    @Test
    public void syncWithoutTheWatchSaysSo() {
        ((android.view.View) activity.findViewById(R.id.icon_synch).getParent()).performClick();
        assertEquals("The watch is not connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraRowOpensTheCamera() {
        openTab("setting");
        activity.findViewById(R.id.setting_camera).performClick();
        // The camera row starts CameraActivity17.
        assertEquals(CameraActivity17.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
