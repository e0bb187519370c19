/*
 * Base of the app's Robolectric tests: each test starts MainActivity fresh with a new Phone and
 * Watch, and the helpers drive the app as a user would. connect goes the real way, from the
 * connect button through DeviceListActivity's scan and result back into MainActivity, then waits
 * for the connection. The frame helpers read the frames recorded by the watch by byte position:
 * frame[4] is the type and frame[6] the first data byte. Every step is followed by Phone.pass or
 * Phone.waitFor before anything is checked.
 */
package com.zendatro.trakdotwatch18;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.zendatro.trakdotwatch18.activity.DeviceListActivity;
import com.zendatro.trakdotwatch18.activity.MainActivity;
import com.zendatro.trakdotwatch18.core.Protocol;
import com.zendatro.trakdotwatch18.util.ApplicationImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import watch.Watch;
import watch.WatchGatt;

/** The app as a phone starts it, beside the watch stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WatchGatt.class)
public abstract class AppCase {
    protected static final String WATCH_ADDRESS = "00:11:22:AA:BB:CC";
    protected Phone phone;
    protected Watch watch;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        // Resets the static connection flag so that state left by an earlier test cannot carry
        // over.
        ApplicationImpl.setConnectionState(false);
        phone = new Phone();
        watch = new Watch("Trakdot", WATCH_ADDRESS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Phone.pass(100);
    }

    @After
    public void stopApp() {
        // JUnit runs this after every test, failed ones too, so each test's service is torn down.
        phone.service.destroy();
    }

    protected Button connectButton() {
        return activity.findViewById(R.id.BLEDialog);
    }

    /** Connect, pick the watch in the device list, and wait for the connection's frames. */
    protected void connect() {
        connectButton().performClick();
        // The connect button starts the device list for a result. Its intent is used both to build
        // the list activity and to deliver the result back.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // MainActivity goes to the background as it would behind the list.
        controller.pause().stop();
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup();
        // The watch advertises only once a scan callback is registered with the adapter.
        Phone.waitFor("the scan", () -> !shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        watch.advertise(-60);
        Phone.pass(20);
        ListView devices = list.get().findViewById(R.id.new_devices);
        // Only the watch is advertising, so there must be exactly one row.
        assertEquals(1, devices.getAdapter().getCount());
        shadowOf(devices).performItemClick(0);
        list.pause().stop();
        // The two activities are driven separately, so the list's result code and intent are
        // handed to MainActivity here.
        shadowOf(activity).receiveResult(pick, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
        controller.restart().resume();
        list.destroy();
        Phone.waitFor("the connection", () -> watch.isConnected() && connectButton().getText().toString().equals("Disconnect"));
        // The connection counts as done once a frame of type 138 with first data byte 4 has
        // arrived.
        waitForFrame(138, 4);
    }

    protected static int type(byte[] frame) {
        // & 0xff reads the byte unsigned, so types above 127, such as 138, compare correctly.
        return frame[4] & 0xff;
    }

    /** Waits for a frame of this type (and first data byte, if given) after those already there. */
    protected byte[] waitForFrame(int type, int... data) {
        Phone.waitFor("frame " + type, () -> find(watch.frames(), type, data) != null);
        return find(watch.frames(), type, data);
    }

    /** The last of these frames of this type (and first data byte, if given), or null. */
    protected static byte[] find(List<byte[]> frames, int type, int... data) {
        // Searches from the end, so the newest match wins when a type repeats.
        for (int i = frames.size() - 1; i >= 0; i--) {
            byte[] frame = frames.get(i);
            // With no data given, only the type is matched.
            if (type(frame) == type && (data.length == 0 || (frame[6] & 0xff) == data[0])) {
                return frame;
            }
        }
        return null;
    }

    /** The watch sends the phone a frame of this type and data. */
    protected void watchSends(int type, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The cast keeps the low 8 bits, so 255 is sent as byte -1.
            bytes[i] = (byte) data[i];
        }
        watch.send(Protocol.generateProtocolStream(bytes, type));
        Phone.pass(50);
    }

    /** The data of a frame as the watch reads it: the sequence byte of each packet left out. */
    protected static byte[] data(byte[] frame) {
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        // Reads from index 6 up to the fourth-last byte and drops indexes 20, 40 and so on; a
        // 46-byte frame gives indexes 6 to 42 minus 20 and 40, which is 35 bytes.
        for (int i = 6; i < frame.length - 3; i++) {
            if (i % 20 != 0) {
                data.write(frame[i]);
            }
        }
        return data.toByteArray();
    }

    /** Waits for a screen (a 130 frame) of this event, after the first `after` frames. */
    protected byte[] waitForScreen(int after, int event) {
        Phone.waitFor("screen " + event, () -> screenAfter(after, event) != null);
        return screenAfter(after, event);
    }

    private byte[] screenAfter(int after, int event) {
        List<byte[]> frames = watch.frames();
        for (int i = after; i < frames.size(); i++) {
            // Compares the fifth data byte with event cast to a byte, so events above 127 still
            // match.
            if (type(frames.get(i)) == 130 && data(frames.get(i))[4] == (byte) event) {
                return data(frames.get(i));
            }
        }
        return null;
    }

    protected void openTab(String tag) {
        activity.cTabHost.setCurrentTabByTag(tag);
        // Lets 200 ms pass after switching tabs before the test goes on.
        Phone.pass(200);
    }
}
