/*
 * Exercises the link to the watch as it comes up, goes down and returns, and the traffic the app
 * sends over it. sent() reduces each frame the watch received from a given index onward to its
 * type, with the byte at index 6 appended for type 138, so whole sequences can be compared as
 * strings. Each test records the frame count before acting and looks only at later frames;
 * reconnects() is shared by the two drop tests and expects the same six frames a first connection
 * sends.
 */
package com.zendatro.trakdotwatch18;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.zendatro.trakdotwatch18.core.Protocol;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Connect, disconnect, reconnect, the minute tick and lost packets. */
public class ConnectionTest extends AppCase {

    private List<String> sent(int from) {
        List<String> sent = new ArrayList<>();
        List<byte[]> frames = watch.frames();
        for (byte[] frame : frames.subList(from, frames.size())) {
            // Type-138 frames differ by their byte at index 6, so "138/0" and "138/3" compare as
            // different; the byte is signed, so a value above 127 would print as negative.
            sent.add(type(frame) + (type(frame) == 138 ? "/" + frame[6] : ""));
        }
        return sent;
    }

    @Test
    public void connectsToThePickedWatchAndRemembersIt() {
        connect();
        // List.equals compares positions, so both the order and the number of frames sent on
        // connecting are fixed.
        assertEquals(List.of("130", "129", "138/0", "138/6", "138/8", "138/4"), sent(0));
        controller.pause();
        // Read after pause(), so the address must be in the default shared preferences under
        // "deviceAddress" once the activity has paused.
        assertEquals(WATCH_ADDRESS, PreferenceManager.getDefaultSharedPreferences(activity).getString("deviceAddress", null));
    }

    @Test
    public void disconnectButtonAsksTheWatchFirstThenDrops() {
        connect();
        int before = watch.frames().size();
        connectButton().performClick();
        waitForFrame(138, 3);
        // The first click only sends 138/3 and relabels the button; the link stays up until the
        // second click.
        assertEquals("Disconnecting", connectButton().getText().toString());
        assertTrue("the watch decides itself", watch.isConnected());
        connectButton().performClick();
        Phone.waitFor("disconnected", () -> connectButton().getText().toString().equals("Connect"));
        assertTrue(!watch.isConnected());
        // Only 138/3 follows `before`, so the second click sends no frame of its own.
        assertEquals(List.of("138/3"), sent(before));
    }

    @Test
    public void watchRequestedDisconnectReconnectsByScan() {
        connect();
        int before = watch.frames().size();
        watchSends(Protocol.MSG_RESPONSE_DISCONNECT);
        Phone.waitFor("the drop", () -> !watch.isConnected());
        reconnects(before);
    }

    @Test
    public void unexpectedDropShowsConnectingAndReconnects() {
        connect();
        int before = watch.frames().size();
        watch.drop();
        Phone.waitFor("connecting", () -> connectButton().getText().toString().equals("Connecting"));
        reconnects(before);
    }

    private void reconnects(int before) {
        // Lets 3 s pass, then waits until an LE scan callback is registered, since an
        // advertisement with no scan listening reaches no one.
        Phone.pass(3000);
        Phone.waitFor("the scan", () -> !org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter())
                .getLeScanCallbacks().isEmpty());
        watch.advertise(-70);
        Phone.waitFor("the reconnection", () -> watch.isConnected() && connectButton().getText().toString().equals("Disconnect"));
        // Waits for at least six frames, then requires exactly these six, so any extra frame
        // fails.
        Phone.waitFor("the connection's frames", () -> sent(before).size() >= 6);
        assertEquals(List.of("130", "129", "138/0", "138/6", "138/8", "138/4"), sent(before));
    }

    @Test
    public void timeEveryMinuteAndBatteryEveryFifteen() {
        connect();
        int before = watch.frames().size();
        // After each tick the test waits until the count of "129" frames equals the tick number,
        // so no two ticks are handled as one.
        for (int tick = 1; tick <= 16; tick++) {
            phone.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            final int n = tick;
            Phone.waitFor("tick " + tick, () -> sent(before).stream().filter("129"::equals).count() == n);
        }
        List<String> sent = sent(before);
        assertEquals(1, sent.stream().filter("138/0"::equals).count());
        // With 16 ticks, 15 time frames precede the single battery request: the request follows
        // the 15th tick, and the 16th tick's time frame comes after it.
        assertEquals("ticks before the battery request", 15,
                sent.subList(0, sent.indexOf("138/0")).stream().filter("129"::equals).count());
    }

    @Test
    public void lostPacketsAreSentAgain() {
        connect();
        byte[] screen = waitForFrame(130);
        // Splits the same screen the way the app does, so the resent packets can be compared byte
        // for byte.
        List<byte[]> packets = Protocol.generatePackages(screen);
        int before = watch.packets().size();
        watch.reportLostPackets((byte) 1, (byte) 4);
        Phone.waitFor("the resent packets", () -> watch.packets().size() >= before + 2);
        // Reporting packets 1 and 4 lost must resend exactly those two, in that order, as the next
        // packets.
        assertArrayEquals(packets.get(1), watch.packets().get(before));
        assertArrayEquals(packets.get(4), watch.packets().get(before + 1));
    }
}
