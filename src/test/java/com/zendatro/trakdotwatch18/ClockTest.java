/*
 * Drives the Clock tab's ViewPager and checks what a swipe or a slot pick does to the stored style
 * settings and to the frames the watch receives. The helpers run the main looper before looking up
 * views, find a page through the tag its adapter gives it, open a slot's dialog by clicking it,
 * and count the UPDATE_SCREEN broadcasts recorded so far. Tests compare counts taken before and
 * after an action, because earlier work also sends frames and broadcasts.
 */
package com.zendatro.trakdotwatch18;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zendatro.trakdotwatch18.activity.MainActivity;
import com.zendatro.trakdotwatch18.core.MainService;
import com.zendatro.trakdotwatch18.fragment.Clock_Fragment;
import com.zendatro.trakdotwatch18.fragment.FragmentPagerAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** The Clock tab: a page per enabled style, swiping, and the slots of styles III-VI. */
public class ClockTest extends AppCase {

    private ViewPager pager() {
        // Runs pending main-looper work, such as the tab's fragment transactions, before the pager
        // is looked up.
        Phone.pass(200);
        return activity.findViewById(R.id.viewpager_clock);
    }

    private View page(ViewPager pager, int position) {
        // Pages are found by the tag makeFragmentName builds from the pager id and position, so
        // only pages the adapter has already instantiated are found; for any other position the
        // fragment is null and getView() throws NullPointerException.
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag(FragmentPagerAdapter.makeFragmentName(pager.getId(), position));
        return fragment.getView();
    }

    private static AlertDialog open(View slot) {
        // The click's dialog appears through the main looper, so 50 ms pass before the latest
        // dialog is taken; that is this slot's dialog only if nothing else opened one in between.
        slot.performClick();
        Phone.pass(50);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** How many watch redraws the app has asked for so far. */
    private long screenUpdates() {
        // Counts every UPDATE_SCREEN intent recorded since the test began, so callers compare a
        // count before and after an action rather than an absolute number.
        return shadowOf(phone.app).getBroadcastIntents().stream()
                .filter(intent -> MainActivity.UPDATE_SCREEN.equals(intent.getAction())).count();
    }

    @Test
    public void swipingSavesTheStyleAndRedrawsTheWatch() {
        connect();
        Phone.pass(200);
        Clock_Fragment clock = (Clock_Fragment) activity.getSupportFragmentManager().findFragmentByTag("clock");
        ViewPager pager = clock.getView().findViewById(R.id.viewpager_clock);
        // One page per enabled style, so six pages here means every style counts as enabled.
        assertEquals(6, pager.getAdapter().getCount());
        int before = watch.frames().size();
        pager.setCurrentItem(2, false);
        // The swipe ends with an idle scroll state, which the test delivers by hand so the
        // fragment acts on the page now shown; that callback is what stores the page as the
        // current style.
        clock.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals(2, activity.getCurrentStyle());
        byte[] screen = waitForScreen(before, 1);
        // Style III: three strips, with the dividers at one and two thirds of the height.
        assertEquals(1, com.zendatro.trakdotwatch18.lcd.LcdTest.pixel(screen, 10, 42));
        assertEquals(1, com.zendatro.trakdotwatch18.lcd.LcdTest.pixel(screen, 10, 85));

        // A style-change broadcast naming page 2, the page already shown, must not stop the next
        // swipe from being stored.
        phone.app.sendBroadcast(new Intent(MainService.ACTION_WATCH_STYLE_CHANGED).putExtra("page", 2));
        Phone.pass(50);
        pager.setCurrentItem(3, false);
        clock.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals("a swipe after a change to the page shown", 3, activity.getCurrentStyle());
        Phone.pass(200);

        long updates = screenUpdates();
        pager.setCurrentItem(4, false);
        clock.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        // The pause comes right after the idle callback, so the redraw request must go out even
        // though the activity leaves at once; it must also go out exactly once.
        controller.pause();
        Phone.pass(200);
        assertEquals("a swipe just before leaving", updates + 1, screenUpdates());
    }

    @Test
    public void pagesFollowTheEnabledStylesAndStyleOneShowsTheTime() {
        // Styles I, III and VI enabled; leaving the Clock tab and coming back rebuilds its pager,
        // which then has 3 pages.
        activity.setWatchStyle(new boolean[] { true, false, true, false, false, true });
        openTab("setting");
        openTab("clock");
        ViewPager pager = pager();
        assertEquals(3, pager.getAdapter().getCount());
        View analog = page(pager, 0);
        Calendar now = Calendar.getInstance();
        float minute = analog.findViewById(R.id.min).getRotation();
        // The minute hand turns 6 degrees a minute; the second case accepts the previous minute in
        // case the clock rolled over between drawing and reading the time, e.g. drawn at minute 59
        // and read at minute 0 gives (0 + 59) % 60 * 6 = 354.
        assertTrue(minute == now.get(Calendar.MINUTE) * 6 || minute == ((now.get(Calendar.MINUTE) + 59) % 60) * 6);
        float hour = analog.findViewById(R.id.hour).getRotation();
        // The hour hand turns 30 degrees an hour plus half a degree a minute, taken from the
        // measured minute rotation: at 3:20 that is 90 + 120 / 12 = 100 degrees.
        assertEquals(now.get(Calendar.HOUR) * 30 + minute / 12, hour, 0.01);
    }

    @Test
    public void aSlotIsPickedInADialogAndSaved() {
        activity.setCurrentStyle(2);
        openTab("setting");
        openTab("clock");
        ViewPager pager = pager();
        // The pager opens on the stored current style.
        assertEquals(2, pager.getCurrentItem());
        View style = page(pager, 2);
        // img_clock_style_3_1 is the first of style III's three slots, as the { 2, 0, 0 } at the
        // end shows.
        AlertDialog dialog = open(style.findViewById(R.id.img_clock_style_3_1));
        shadowOf(dialog.getListView()).performItemClick(2);
        // Negative button: the item picked is discarded.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.pass(50);
        assertArrayEquals("cancel keeps it", new int[] { 0, 0, 0 }, activity.getWatchStyleIII());

        dialog = open(style.findViewById(R.id.img_clock_style_3_1));
        shadowOf(dialog.getListView()).performItemClick(1);
        dialog.cancel();
        // A pick made in a dialog that was cancelled must not carry over into a fresh dialog
        // confirmed without a pick.
        open(style.findViewById(R.id.img_clock_style_3_1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pass(50);
        assertArrayEquals("back drops the pick", new int[] { 0, 0, 0 }, activity.getWatchStyleIII());

        dialog = open(style.findViewById(R.id.img_clock_style_3_1));
        shadowOf(dialog.getListView()).performItemClick(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.pass(50);
        assertArrayEquals(new int[] { 2, 0, 0 }, activity.getWatchStyleIII());
        // The newest broadcast must be the redraw request, so saving a slot asks for it after
        // anything else it broadcasts.
        Intent update = shadowOf(phone.app).getBroadcastIntents().get(shadowOf(phone.app).getBroadcastIntents().size() - 1);
        assertEquals(MainActivity.UPDATE_SCREEN, update.getAction());
    }
}
