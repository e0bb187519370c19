/*
 * Fetches a forecast for the city given to setCity on a single worker thread, then publishes it to
 * the caller's handler, the weathers field and a broadcast. startGetWeathers reads the city and
 * the unit preference on the calling thread and queues fetch. The executor runs requests one at a
 * time in order, and its thread ends after 10 idle seconds. fetch parses at most six days into
 * WeatherInfo objects and replaces weathers only once all of them are built, so readers see either
 * the old list or the whole new one. timeStamp is only stored and returned here.
 */
package com.zendatro.trakdotwatch18.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendatro.trakdotwatch18.R;
import com.zendatro.trakdotwatch18.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The forecast for one city, fetched off the main thread from the weather service whose address
 * is the weather_service_url string. A fetch asks for the unit Setting_Fragment stores
 * (SharedPreferences "record", key "tempCelsius"). On success it replaces weathers, sends the
 * handler message 1 (data "status" = "weather", obj = the list, arg1 = the pressure) and
 * broadcasts the city's name; an unknown city or a failed request changes nothing.
 */
public class Weather {
    private static final String TAG = "Weather";
    public static final String ACTION_GET_CITY = "com.zendatro.trakdotwatch.getCity";
    /**
     * The service's conditions, in the order of the status values 0-4 (Config.PIC_INDEX_SUNNY to
     * PIC_INDEX_SNOWY); any other condition is status -1, which draws no picture.
     */
    private static final List<String> CONDITIONS = Arrays.asList("sunny", "cloudy", "mostly cloudy", "rainy", "snowy");

    /**
     * Static, so one language applies to every Weather and every WeatherInfo, even ones already
     * built, since getDateInfo reads it on each call.
     */
    private static String language = "en";

    /** Up to six days, today first. */
    public volatile List<WeatherInfo> weathers = new ArrayList<WeatherInfo>();

    private final Handler handler;
    private final Context context;
    /**
     * One core thread, a maximum of one and an unbounded queue: requests run strictly one after
     * another, and extra ones wait in the queue rather than being rejected.
     */
    private final ThreadPoolExecutor requests = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    /**
     * volatile so that startGetWeathers sees the latest setCity value without locking.
     */
    private volatile String city;
    private Date timeStamp;

    public Weather(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
        // Lets the single core thread end after 10 seconds without work, so an idle Weather holds
        // no thread; the next execute starts a new one.
        requests.allowCoreThreadTimeOut(true);
    }

    /** The language day names are given in. */
    public static void setSYSLanguage(String lan) {
        language = lan;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /** Time of the last forecast the service used, or null to have it fetched again. */
    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    /** Queues a fetch for the current city; nothing happens before a city is set. */
    public void startGetWeathers() {
        // Read once, so a setCity running alongside cannot change the name between the check and
        // the queued request.
        final String name = city;
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        // Read when the request is queued, not when it runs, so a queued fetch keeps the unit set
        // at that moment; the default is Celsius. Mode 0 is MODE_PRIVATE.
        final boolean celsius = context.getSharedPreferences("record", 0).getBoolean("tempCelsius", true);
        requests.execute(new Runnable() {
            @Override
            public void run() {
                // Trimmed so that " Lyon " is sent as "Lyon".
                fetch(name.trim(), celsius);
            }
        });
    }

    /** Drops the fetches that have not started yet. */
    public void clearQueues() {
        // A fetch already running is not stopped and still publishes its result.
        requests.getQueue().clear();
    }

    private void fetch(String name, boolean celsius) {
        try {
            // URLEncoder turns spaces into '+', so "New York" in Celsius gives
            // ?city=New+York&unit=c.
            URL url = new URL(context.getString(R.string.weather_service_url) + "?city="
                    + URLEncoder.encode(name, "UTF-8") + "&unit=" + (celsius ? "c" : "f"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Both timeouts are 10 s; a timeout throws and lands in the catch, leaving weathers
            // unchanged.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 returns before anything is published.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "no forecast for " + name + ": " + connection.getResponseCode());
                connection.disconnect();
                return;
            }
            byte[] body = Utils.readAll(connection.getInputStream());
            connection.disconnect();

            JSONObject forecast = new JSONObject(new String(body, "UTF-8"));
            JSONArray days = forecast.getJSONArray("days");
            List<WeatherInfo> list = new ArrayList<WeatherInfo>();
            // Extra days are ignored and fewer days give a shorter list; an empty array still
            // replaces weathers with an empty list.
            for (int i = 0; i < days.length() && i < 6; i++) {
                JSONObject day = days.getJSONObject(i);
                // indexOf matches exactly and is case sensitive, so "Sunny" gives -1. A missing
                // field throws and drops the whole forecast, because weathers is assigned only
                // after the loop.
                list.add(new WeatherInfo(CONDITIONS.indexOf(day.getString("condition")), day.getInt("temp"),
                        day.getString("date"), day.getInt("high"), day.getInt("low")));
            }
            weathers = list;

            // msg.obj and weathers refer to the same list object.
            Message msg = handler.obtainMessage(1);
            Bundle data = new Bundle();
            data.putString("status", "weather");
            msg.setData(data);
            msg.obj = list;
            // A missing pressure throws after weathers has already been replaced, so in that case
            // no message and no broadcast are sent while weathers holds the new list.
            msg.arg1 = forecast.getInt("pressure");
            handler.sendMessage(msg);

            // Carries the city name from the response, not the name that was sent.
            Intent intent = new Intent(ACTION_GET_CITY);
            intent.putExtra("city", forecast.getString("city"));
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.w(TAG, "weather request failed: " + e);
        }
    }

    /** One day of the forecast. */
    public static class WeatherInfo {
        private final int status;
        private final int temp;
        private final String date;
        private final int high;
        private final int low;

        WeatherInfo(int status, int temp, String date, int high, int low) {
            this.status = status;
            this.temp = temp;
            this.date = date;
            this.high = high;
            this.low = low;
        }

        /** Status 0-4 (sunny, cloudy, mostly cloudy, rainy, snowy), -1 for any other. */
        public int getStatus() {
            return status;
        }

        public int getCurStatus() {
            return status;
        }

        public int getCurTemp() {
            return temp;
        }

        /** The day as "EEE dd MMM" in the phone's language, from the service's yyyy-MM-dd. */
        public String getDateInfo() {
            try {
                // Parsing uses Locale.US so the service's digits read the same on every phone;
                // only the output uses language.
                Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
                return new SimpleDateFormat("EEE dd MMM", new Locale(language)).format(day);
            } catch (java.text.ParseException e) {
                // A date that fails to parse is shown exactly as it arrived.
                return date;
            }
        }

        public int getHigh() {
            return high;
        }

        public int getLow() {
            return low;
        }
    }
}
