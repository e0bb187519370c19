/*
 * Checks the app's state at launch and the ways out of it. At launch: title, five tabs, battery
 * view, Connect label, and MainService started, bound and in the foreground. Turning the adapter
 * off must raise a Bluetooth enable request; the About tab must show the version; the menu's Exit
 * must finish and stop the service; Back must ask whether to quit or keep running.
 */
package com.zendatro.trakdotwatch18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zendatro.trakdotwatch18.core.MainService;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, About and Exit. */
public class StartTest extends AppCase {

    @Test
    public void startShowsTitleTabsBatteryAndConnectAndRunsTheService() {
        assertEquals("Trakdot Watch", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
        for (String tab : new String[] { "clock", "setting", "sync", "step", "about" }) {
            // Each tab tag must have a spec in the activity's tab host.
            assertNotNull(tab, shadowOf(activity.cTabHost).getSpecByTag(tab));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.batteryInfo).getVisibility());
        assertEquals("Connect", connectButton().getText().toString());
        // Takes the first started service recorded for the application.
        assertEquals(MainService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
        assertFalse(shadowOf(phone.app).getBoundServiceConnections().isEmpty());
        assertNotNull("foreground notification", shadowOf(phone.service.get()).getLastForegroundNotification());
    }

    @Test
    public void bluetoothIsAskedToTurnOn() {
        // The adapter is turned off after launch; within 800 ms the activity must ask for it with
        // ACTION_REQUEST_ENABLE through startActivityForResult.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Phone.pass(800);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aboutShowsTheVersion() {
        activity.cTabHost.setCurrentTabByTag("about");
        Phone.pass(100);
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.app_ver)).getText().toString());
        assertEquals("About", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
    }

    @Test
    public void exitFromTheMenuStopsTheService() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
        assertTrue(activity.isFinishing());
        assertEquals(MainService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void backAsksWhetherToQuitOrKeepRunning() {
        // Back is sent straight to onKeyDown, which opens the quit-or-keep-running dialog.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.pass(10);
        assertTrue(activity.isFinishing());
        // Negative means keep running: the activity finishes but no service is stopped.
        assertEquals("keep running", null, shadowOf(phone.app).getNextStoppedService());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Positive means quit, which stops MainService.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pass(10);
        assertEquals(MainService.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
    }
}
