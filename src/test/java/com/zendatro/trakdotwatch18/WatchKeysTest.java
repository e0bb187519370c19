/*
 * Simulates the watch's keys with MSG_KEY frames and checks the screens the service sends back,
 * reading them from LCD frames with LcdTest.assertShows. Content providers registered as Rows
 * under the call_log and sms authorities feed the call-log and SMS screens. Broadcasts recorded by
 * the shadow application show what the music and style keys asked for. Each test records
 * watch.frames().size() before an action and waits for a screen of the expected event among the
 * frames that follow, so screens sent earlier never satisfy a wait.
 */
package com.zendatro.trakdotwatch18;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.zendatro.trakdotwatch18.core.MainService;
import com.zendatro.trakdotwatch18.core.Protocol;
import com.zendatro.trakdotwatch18.lcd.Canvas;
import com.zendatro.trakdotwatch18.lcd.LcdTest;
import com.zendatro.trakdotwatch18.lcd.Pics2;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The watch's keys and the screens they open. */
public class WatchKeysTest extends AppCase {

    /**
     * Each press first waits 900 ms, so consecutive presses never arrive back to back.
     */
    private void key(int key) {
        Phone.pass(900);
        watchSends(Protocol.MSG_KEY, key);
    }

    /**
     * Scans the recorded broadcasts newest first and returns the command extra of the latest one
     * with the given action, or null if none was sent; older commands are ignored.
     */
    private String lastBroadcast(String action) {
        List<Intent> sent = shadowOf(phone.app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i).getStringExtra("command");
            }
        }
        return null;
    }

    @Test
    public void callLogPagesByThree() {
        String[] names = { "Anna", "Boris", "Clara", "Dora" };
        // Each row holds a number, a name and a millisecond date string one minute earlier than
        // the row before, so the first row is the newest.
        Object[][] rows = new Object[4][];
        for (int i = 0; i < 4; i++) {
            rows[i] = new Object[] { "555000" + i, names[i], String.valueOf(1765792800000L - i * 60000L) };
        }
        // The rows are registered under call_log before connect(), so they exist when the watch
        // asks for the log.
        Robolectric.buildContentProvider(Rows.class).create("call_log").get().with(new String[] { "number", "name", "date" }, rows);
        connect();
        int before = watch.frames().size();
        watchSends(Protocol.MSG_CALL_LOG);
        byte[] first = waitForScreen(before, Protocol.EVENT_CALLLOG);
        // A page holds three entries: the first name sits at y 4 and the third at y 89.
        LcdTest.assertShows(first, 1, "Anna", 2, 4, 94, 16);
        LcdTest.assertShows(first, 1, "Clara", 2, 85 + 4, 94, 16);
        int shown = watch.frames().size();
        // Key 3 turns to the next page, where the fourth name takes the first slot at y 4.
        key(3);
        LcdTest.assertShows(waitForScreen(shown, Protocol.EVENT_CALLLOG), 1, "Dora", 2, 4, 94, 16);
    }

    /**
     * Appends numbered phrases until the text reaches length, so the result is at least that long
     * and ends on a whole phrase.
     */
    private static String longText(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; text.length() < length; i++) {
            text.append("line").append(i).append(" of the long message ");
        }
        return text.toString();
    }

    /**
     * The columns follow the SMS inbox's column names; person is null in every row here.
     */
    private static void smsInbox(Object[]... rows) {
        Robolectric.buildContentProvider(Rows.class).create("sms").get().with(new String[] { "_id", "address", "person", "date", "body" }, rows);
    }

    @Test
    public void longSmsIsReadPageByPage() {
        String text = longText(150);
        smsInbox(new Object[] { 1, "5551234", null, "1765792800000", text });
        connect();
        int before = watch.frames().size();
        watchSends(Protocol.MSG_SMS_LOG);
        LcdTest.assertShows(waitForScreen(before, Protocol.EVENT_SMSLOG), 1, "5551234", 0, 0, 96, 32);
        // Under a 32-tall number and a 16-tall date, the first page's text has 80 rows.
        Canvas firstPage = new Canvas(Canvas.TYPE_PIXELS, 0, 0, 96, 80);
        // Laying the text out the same way with forceshort true gives, through getTextIndex, how
        // many characters the first page took.
        Pics2.generateStringPic(1, text, firstPage, true);
        int shown = watch.frames().size();
        // Key 2 opens the next page, which drops the header and shows the rest of the text over
        // the full 96 x 128.
        key(2);
        LcdTest.assertShows(waitForScreen(shown, Protocol.EVENT_SMSLOG), 1, text.substring(firstPage.getTextIndex()), 0, 0, 96, 128);
    }

    @Test
    public void nextOnTheLastPageOfTheLastSmsShowsTheFirstFromItsStart() {
        // The dates decrease row by row, so the 300-character message is newest, the one-line
        // message is second and the 150-character message is last.
        smsInbox(new Object[] { 1, "5550001", null, "1765792800000", longText(300) },
                new Object[] { 2, "5550002", null, "1765792740000", "See you" },
                new Object[] { 3, "5550003", null, "1765792680000", longText(150) });
        connect();
        int before = watch.frames().size();
        watchSends(Protocol.MSG_SMS_LOG);
        byte[] first = waitForScreen(before, Protocol.EVENT_SMSLOG);
        // Next, Next to the last message, Enter to its second page.
        for (int pressed : new int[] { 3, 3, 2 }) {
            int shown = watch.frames().size();
            key(pressed);
            // Each press waits for its screen, so the next press acts on the page that screen
            // shows.
            waitForScreen(shown, Protocol.EVENT_SMSLOG);
        }
        int last = watch.frames().size();
        // Next on the last page of the last message wraps to the first message's first page, which
        // must match the first screen byte for byte.
        key(3);
        byte[] wrapped = waitForScreen(last, Protocol.EVENT_SMSLOG);
        LcdTest.assertShows(wrapped, 1, "5550001", 0, 0, 96, 32);
        assertArrayEquals(first, wrapped);
    }

    @Test
    public void musicScreenFollowsTheTrackAndItsKeysDriveThePlayer() {
        ComponentName player = new ComponentName("com.sec.android.app.music", "com.sec.android.app.music.Player");
        // Gives the package manager a launchable activity in the player's package before the watch
        // asks for music.
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(player, launcher);
        connect();
        int before = watch.frames().size();
        watchSends(Protocol.MSG_MUSIC);
        waitForScreen(before, Protocol.EVENT_MUSIC);
        // Opening the music screen must broadcast the play command.
        assertEquals("play", lastBroadcast("com.android.music.musicservicecommand"));

        int shown = watch.frames().size();
        // A metachanged broadcast carrying track and playing updates the title on the watch's
        // music screen.
        phone.app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Song two").putExtra("playing", true));
        // Gives the broadcast 50 ms to be handled before the wait starts.
        Phone.pass(50);
        LcdTest.assertShows(waitForScreen(shown, Protocol.EVENT_MUSIC), 1, "Song two", 30, 40, 66, 88);
        // Keys 2, 3 and 1 must send pause, next and previous; each wait reads only the latest
        // command.
        key(2);
        Phone.waitFor("pause", () -> "pause".equals(lastBroadcast("com.android.music.musicservicecommand")));
        key(3);
        Phone.waitFor("next", () -> "next".equals(lastBroadcast("com.android.music.musicservicecommand")));
        key(1);
        Phone.waitFor("previous", () -> "previous".equals(lastBroadcast("com.android.music.musicservicecommand")));
    }

    @Test
    public void nextAndPreviousChangeTheStyleOnTheMainScreen() {
        connect();
        int before = watch.frames().size();
        key(3);
        waitForScreen(before, Protocol.EVENT_MAIN_STYLE);
        assertEquals(1, activity.getCurrentStyle());
        // The first recorded style-change broadcast must carry page 1.
        Intent changed = shadowOf(phone.app).getBroadcastIntents().stream()
                .filter(intent -> MainService.ACTION_WATCH_STYLE_CHANGED.equals(intent.getAction())).findFirst().get();
        assertEquals(1, changed.getIntExtra("page", -1));
        int next = watch.frames().size();
        // Key 1 on the main screen steps back to style 0.
        key(1);
        waitForScreen(next, Protocol.EVENT_MAIN_STYLE);
        assertEquals(0, activity.getCurrentStyle());
    }

    @Test
    public void calendarKeyAndBackKey() {
        connect();
        int before = watch.frames().size();
        watchSends(Protocol.MSG_CALENDAR);
        waitForScreen(before, Protocol.EVENT_CALENDAR);
        // Key 4 on the calendar screen must be answered with MSG_KEY_ACK.
        key(4);
        waitForFrame(Protocol.MSG_KEY_ACK);
    }
}
