/*
 * Sends the app the broadcasts a phone would send for calls, SMS and calendar reminders, and
 * checks the screens the watch receives. Before each test a contacts provider holding one contact,
 * whose number is the caller's, is registered and the watch is connected. ring() and receiveSms()
 * wait for the event's screen and hand back the frame count or the screen, so later steps wait
 * only on newer frames. Watch keys arrive through MSG_KEY: these tests use 2 for Enter and 4 for
 * Back.
 */
package com.zendatro.trakdotwatch18;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.zendatro.trakdotwatch18.core.MainService;
import com.zendatro.trakdotwatch18.core.Protocol;
import com.zendatro.trakdotwatch18.lcd.LcdTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Calls, SMS and calendar reminders, as the phone broadcasts them, on the watch. */
public class PhoneEventsTest extends AppCase {
    /** An SMS as the radio delivers it: from +31641600986, "How are you?". */
    private static final String PDU = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";
    /** The same text from +4915123456789. */
    private static final String STRANGER_PDU = "07911326040000F0040D91945121436587F90000208062917314080CC8F71D14969741F977FD07";

    @Before
    public void contactsAndConnection() {
        // Registered under the contacts authority before connect(), so lookups of that number find
        // the contact's name.
        Robolectric.buildContentProvider(Rows.class).create("com.android.contacts").get()
                .with(new String[] { "_id", "number", "display_name", "type" }, new Object[] { 1, "5551234", "Anna", 2 });
        connect();
    }

    private void callState(int state) {
        TelephonyManager telephony = (TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow's call state is set before the broadcast, so the app sees the new state and
        // the number together.
        shadowOf(telephony).setCallState(state, "5551234");
        phone.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", "5551234"));
        Phone.pass(50);
    }

    private int ring() {
        int before = watch.frames().size();
        callState(TelephonyManager.CALL_STATE_RINGING);
        byte[] call = waitForScreen(before, Protocol.EVENT_INCALL);
        LcdTest.assertShows(call, 1, "Anna", 0, 59, 96, 16);
        LcdTest.assertShows(call, 1, "5551234", 0, 78, 96, 32);
        // The count taken after the call screen, so the next wait ignores it.
        return watch.frames().size();
    }

    @Test
    public void answeredCallTakesTheWatchBack() {
        int rang = ring();
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        waitForScreen(rang, Protocol.EVENT_MAIN_STYLE);
    }

    @Test
    public void enterOnTheWatchRejectsTheCall() {
        int rang = ring();
        watchSends(Protocol.MSG_KEY, 2);
        waitForScreen(rang, Protocol.EVENT_MAIN_STYLE);
    }

    @Test
    public void backOnTheWatchSilencesTheRinger() {
        int rang = ring();
        watchSends(Protocol.MSG_KEY, 4);
        // Back is acknowledged with MSG_KEY_ACK before the watch returns to the main screen.
        waitForFrame(Protocol.MSG_KEY_ACK);
        waitForScreen(rang, Protocol.EVENT_MAIN_STYLE);
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        callState(TelephonyManager.CALL_STATE_IDLE);
        // Going idle after the call puts the ringer back to normal.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    /** The SMS arrives: the watch's new-SMS screen. */
    private byte[] receiveSms(String pdu) {
        int before = watch.frames().size();
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // SMS_RECEIVED carries its messages as an array of raw PDU byte arrays in the "pdus"
        // extra.
        sms.putExtra("pdus", new Object[] { hex(pdu) });
        phone.app.sendBroadcast(sms);
        return waitForScreen(before, Protocol.EVENT_INSMS);
    }

    /** Enter on the new-SMS screen: the read screen. */
    private byte[] readOnTheWatch() {
        int shown = watch.frames().size();
        watchSends(Protocol.MSG_KEY, 2);
        return waitForScreen(shown, Protocol.EVENT_READ_SMS);
    }

    @Test
    public void incomingSmsIsShownAndReadOnTheWatch() {
        LcdTest.assertShows(receiveSms(PDU), 1, "+31641600986", 0, 97, 96, 32);
        byte[] read = readOnTheWatch();
        // The read screen shows the contact's name, while the new-SMS screen showed the raw
        // number.
        LcdTest.assertShows(read, 1, "Anna", 0, 0, 96, 16);
        LcdTest.assertShows(read, 1, "How are you?", 0, 32, 96, 96);
    }

    @Test
    public void strangersSmsAfterAContactsShowsNoName() {
        receiveSms(PDU);
        // From here on the phone's contacts hold no one, so the next sender is a stranger.
        Robolectric.buildContentProvider(Rows.class).create("com.android.contacts");
        receiveSms(STRANGER_PDU);
        // With no contact found, the read screen shows the number in the name's place.
        LcdTest.assertShows(readOnTheWatch(), 1, "+4915123456789", 0, 0, 96, 32);
    }

    @Test
    public void calendarReminderShowsWhenCalendarDisplayIsOn() {
        int before = watch.frames().size();
        Intent reminder = new Intent(MainService.ACTION_CALENDAR_REMINDER, Uri.parse("content://com.android.calendar/calendar_alerts/1"));
        phone.app.sendBroadcast(reminder);
        waitForScreen(before, Protocol.EVENT_CALENDAR);

        // Turning calendar display off must suppress the same reminder entirely: after 1 s the
        // watch has received no frame at all.
        activity.setCalendarState(false);
        int off = watch.frames().size();
        phone.app.sendBroadcast(reminder);
        Phone.pass(1000);
        assertEquals(off, watch.frames().size());
    }

    private static byte[] hex(String hex) {
        // Two hex digits per byte: a string of 2n characters gives n bytes; a non-hex pair throws
        // NumberFormatException, and a pair above 7F wraps negative, e.g. "F0" becomes -16.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
