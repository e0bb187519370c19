/*
 * Opens the device list, waits for its LE scan, has the watch advertise twice and checks that it
 * appears once, with name, address and the RSSI of the second advertisement. Cancel must then
 * finish the activity with RESULT_CANCELED and leave no scan callback registered.
 */
package com.zendatro.trakdotwatch18;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendatro.trakdotwatch18.activity.DeviceListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The device list: empty text, one row a device with its latest RSSI, Cancel. */
public class DeviceListTest extends AppCase {

    @Test
    public void listsEachDeviceOnceAndCancelStopsTheScan() {
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
        Phone.waitFor("the scan", () -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.empty).getVisibility());

        watch.advertise(-80);
        // A second advertisement from the same address at -55 updates the existing row instead of
        // adding one.
        watch.advertise(-55);
        Phone.pass(20);
        ListView devices = list.get().findViewById(R.id.new_devices);
        assertEquals(1, devices.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row, so what is read is exactly what
        // it binds for position 0.
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals("Trakdot", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(WATCH_ADDRESS, ((TextView) row.findViewById(R.id.address)).getText().toString());
        assertEquals("RSSI -55", ((TextView) row.findViewById(R.id.rssi)).getText().toString());

        list.get().findViewById(R.id.btn_cancel).performClick();
        assertTrue(list.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list.get()).getResultCode());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }
}
