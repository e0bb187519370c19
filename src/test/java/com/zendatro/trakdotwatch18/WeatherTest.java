/*
 * Runs the Settings tab against a local WeatherServer that answers from
 * stubs/weather/forecast.csv, then checks what the watch receives. Entering a city makes the
 * service fetch a forecast, send a pressure frame and show the city name. A later MSG_WEATHER
 * request from the watch brings weather screens of event 6. Each test starts with no stored city
 * result, a connected watch and the Settings tab open.
 */
package com.zendatro.trakdotwatch18;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zendatro.trakdotwatch18.core.MainService;
import com.zendatro.trakdotwatch18.core.Protocol;
import com.zendatro.trakdotwatch18.core.Weather;
import com.zendatro.trakdotwatch18.fragment.Setting_Fragment;
import com.zendatro.trakdotwatch18.lcd.LcdTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.BindException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

import weather.WeatherServer;

/** The forecast for the city entered in Settings, on the watch. */
public class WeatherTest extends AppCase {
    /**
     * The field is static so one server serves every test in the class loader; it stays null when
     * the port was already bound, and each later setup then tries again and hits the same
     * exception.
     */
    private static WeatherServer server;

    @Before
    public void startWeatherService() throws Exception {
        // The class lock keeps two setups from starting the server at once.
        synchronized (WeatherTest.class) {
            if (server == null) {
                try {
                    server = new WeatherServer(WeatherServer.DEFAULT_PORT, Paths.get("stubs/weather/forecast.csv"));
                    server.start();
                } catch (BindException alreadyRunning) {
                    // started by an earlier sandbox of this JVM
                }
            }
        }
        // city_result is static, so it is cleared to keep one test's city out of the next.
        Setting_Fragment.city_result = null;
        connect();
        openTab("setting");
    }

    private void enterCity(String city) {
        activity.findViewById(R.id.settingCity).performClick();
        // The city dialog is the latest dialog ShadowDialog recorded after the click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(city);
        dialog.findViewById(R.id.ok).performClick();
    }

    private static String day(int offset) {
        // Today plus offset at the start of the day in the default zone, formatted with English
        // weekday and month abbreviations to match the labels drawn on the watch.
        Date date = Date.from(LocalDate.now().plusDays(offset).atStartOfDay(ZoneId.systemDefault()).toInstant());
        return new SimpleDateFormat("EEE dd MMM", Locale.ENGLISH).format(date);
    }

    @Test
    public void cityFillsTheWeatherPagesShowsTheCityAndSendsThePressure() {
        // Leaving and reopening Settings remakes the fragment; exactly one GetCity receiver must
        // remain registered afterwards.
        openTab("clock");
        openTab("setting");
        assertEquals("one city receiver after the tab is made again", 1, shadowOf(phone.app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver() instanceof Setting_Fragment.GetCity).count());
        enterCity("london");
        byte[] pressure = data(waitForFrame(Protocol.MSG_ATMOSPHERE_PRESSURE));
        // Read low byte first, the pressure bytes give 0x03F4, which is 1012.
        assertArrayEquals(new byte[] { (byte) 0xF4, 0x03, 0, 0 }, pressure);
        // The city entered in lower case is shown as London.
        Phone.waitFor("the city", () -> "London".equals(((TextView) activity.findViewById(R.id.city)).getText().toString()));

        int before = watch.frames().size();
        watchSends(Protocol.MSG_WEATHER);
        // A weather page shows two days: today at y 8 and tomorrow at y 72.
        byte[] page = waitForScreen(before, 6);
        LcdTest.assertShows(page, 1, day(0), 4, 8, 90, 16);
        LcdTest.assertShows(page, 1, "high: 9", 30, 26, 66, 16);
        LcdTest.assertShows(page, 1, day(1), 4, 72, 90, 16);
        // Each key 3 moves on two days, so the following pages start with day 2 and then day 4.
        for (int next = 2; next <= 4; next += 2) {
            before = watch.frames().size();
            Phone.pass(900);
            watchSends(Protocol.MSG_KEY, 3);
            LcdTest.assertShows(waitForScreen(before, 6), 1, day(next), 4, 8, 90, 16);
        }
    }

    @Test
    public void unitSwitchFetchesAgainInFahrenheit() {
        enterCity("Moscow");
        waitForFrame(Protocol.MSG_ATMOSPHERE_PRESSURE);
        int before = watch.frames().size();
        // Changing the unit must make the service fetch again, which shows as a new pressure frame
        // after before.
        activity.findViewById(R.id.enable_Celsius_unit).performClick();
        Phone.waitFor("the new forecast", () -> watch.frames().subList(before, watch.frames().size()).stream()
                .anyMatch(frame -> type(frame) == Protocol.MSG_ATMOSPHERE_PRESSURE));
        int shown = watch.frames().size();
        watchSends(Protocol.MSG_WEATHER);
        // The forecast fetched after the switch shows a high of 27.
        LcdTest.assertShows(waitForScreen(shown, 6), 1, "high: 27", 30, 26, 66, 16);
    }

    @Test
    public void unknownCityChangesNothing() {
        String shown = ((TextView) activity.findViewById(R.id.city)).getText().toString();
        // A city the server does not know must send nothing and must leave the shown city
        // unchanged 1500 ms later.
        enterCity("Atlantis");
        Phone.pass(1500);
        assertNull(find(watch.frames(), Protocol.MSG_ATMOSPHERE_PRESSURE));
        assertEquals(shown, ((TextView) activity.findViewById(R.id.city)).getText().toString());
    }
    @Test
    public void forecastOlderThanADayIsFetchedAgain() throws Exception {
        enterCity("london");
        waitForFrame(Protocol.MSG_ATMOSPHERE_PRESSURE);
        // Reaches the service's private weather field by reflection so the test can age its
        // timestamp.
        java.lang.reflect.Field field = MainService.class.getDeclaredField("weather");
        field.setAccessible(true);
        Weather weather = (Weather) field.get(phone.service.get());

        // With the forecast 61 hours old, the redraw after key 3 must fetch again, seen as a
        // timestamp within the last minute.
        weather.setTimeStamp(new Date(System.currentTimeMillis() - 61 * 3600 * 1000L));
        Phone.pass(900);
        watchSends(Protocol.MSG_KEY, 3);
        Phone.waitFor("a fetch on the redraw", () -> System.currentTimeMillis() - weather.getTimeStamp().getTime() < 60000);

        // At 26 hours old, the minute tick alone must trigger a fetch as well.
        weather.setTimeStamp(new Date(System.currentTimeMillis() - 26 * 3600 * 1000L));
        phone.app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Phone.waitFor("a fetch on the minute tick", () -> System.currentTimeMillis() - weather.getTimeStamp().getTime() < 60000);
    }
}
