/*
 * Runs as a foreground Android service that keeps a Bluetooth LE GATT link to a watch and mirrors
 * phone activity onto the watch's screen. Broadcast receivers (SMS, call state, music,
 * connectivity, calendar reminders, camera return, minute ticks) and GATT notifications from the
 * watch become messages for TaskThread's handler. TaskThread runs them one at a time through
 * send2SmartWatch, which renders an LCD layout or builds a small payload, lets Protocol turn it
 * into packets, and queues them for SendThread. SendThread writes each packet to one
 * characteristic and waits for the write callback before the next. Threads share
 * where_am_i/where_am_i_last (current and previous watch screen), control_allowed (whether the
 * main screen may redraw) and the paging counters. After connecting, service discovery, the
 * characteristic read and the descriptor write must finish in that order before updateScreen first
 * pushes the main screen, the time and a battery request.
 */
package com.zendatro.trakdotwatch18.core;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.zendatro.trakdotwatch18.R;
import com.zendatro.trakdotwatch18.activity.CameraActivity17;
import com.zendatro.trakdotwatch18.activity.MainActivity;
import com.zendatro.trakdotwatch18.lcd.Config;
import com.zendatro.trakdotwatch18.lcd.LCD;
import com.zendatro.trakdotwatch18.lcd.Pics2;
import com.zendatro.trakdotwatch18.util.ApplicationImpl;
import com.zendatro.trakdotwatch18.util.Utils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The handlers below are anonymous inner classes bound to this service instance; the annotation
 * only silences the lint warning about that pattern.
 */
@SuppressLint("HandlerLeak")
public class MainService extends Service {
    
    /**
     * The first two strings are the system SMS-received and phone-state broadcast actions;
     * onCreate registers receivers for them.
     */
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private static final String PHONE_STATE = "android.intent.action.PHONE_STATE";
    private static final String ALARM_RECEIVER = "ALARM_RECEIVER";
    public static final String ACTION_CALENDAR_REMINDER = "android.intent.action.EVENT_REMINDER";
    /**
     * ACTION_CAMERA_GO_BACK is received by cameraGobackReceiver, and ACTION_WATCH_STYLE_CHANGED is
     * broadcast by the key handler with the new style index in the extra "page".
     */
    public static final String ACTION_CAMERA_GO_BACK = "com.zendatro.mainservice.action.CAMERAGOBACK";
    public static final String ACTION_WATCH_STYLE_NEXT = "com.zendatro.mainservice.action.ACTION_WATCH_STYLE_NEXT";
    public static final String ACTION_WATCH_STYLE_PREVIOUS = "com.zendatro.mainservice.action.ACTION_WATCH_STYLE_PREVIOUS";
    public static final String ACTION_WATCH_STYLE_CHANGED = "com.zendatro.mainservice.action.ACTION_WATCH_STYLE_CHANGED";

    protected static final String TAG = "MAINSERVICE";

    /**
     * Bundle keys for messages sent to the activity and device-list handlers: scan results carry
     * EXTRA_RSSI and EXTRA_SOURCE, and RSSI reports carry EXTRA_DEVICE, EXTRA_RSSI and
     * EXTRA_STATUS.
     */
    public static final String EXTRA_DEVICE = "DEVICE";
    public static final String EXTRA_UUID = "UUID";
    public static final String EXTRA_RSSI = "RSSI";
    public static final String EXTRA_ADDR = "ADDRESS";
    public static final String EXTRA_STATUS = "STATUS";
    public static final String EXTRA_VALUE = "VALUE";
    public static final String EXTRA_CONNECTED = "CONNECTED";
    public static final String EXTRA_SOURCE = "SOURCE";

    /**
     * Set to STATE_CONNECTING by connect(); whether packets may be sent is decided by the
     * callback-driven connectionState flag instead.
     */
    private int mConnectionState = STATE_DISCONNECTED;

    /**
     * The service's own connection codes; STATE_CONNECTING also serves as the message what sent to
     * the activity handler when the link drops without a manual disconnect.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_BONDED = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTED = 3;
    public static final int STATE_CONNECTING = 4;

    /**
     * Both handlers belong to UI components; mActivityHandler must be set through
     * setActivityHandler before connect() runs, because connect() posts to it without a null
     * check.
     */
    private Handler mActivityHandler = null;
    private Handler mDeviceListHandler = null;
    /**
     * Message what codes sent to mActivityHandler and mDeviceListHandler.
     */
    public static final int NOTIFICATION_ENABLED_MSG = 6;
    public static final int NOTIFICATION_NOTENABLED_MSG = 7;
    public static final int BLE_CONNECT_MSG = 21;
    public static final int BLE_DISCONNECT_MSG = 22;
    public static final int BLE_READY_MSG = 23;
    public static final int BLE_VALUE_MSG = 24;
    public static final int GATT_DEVICE_FOUND_MSG = 25;
    public static final int GATT_CHARACTERISTIC_RSSI_MSG = 26;
    public static final int PROXIMITY_ALERT_LEVEL_CHANGED_MSG = 27;
    public static final int BLE_DISCONNECTING_MSG = 28;
    public static final int SPORT_DATA_TRANSFER = 29;
    /**
     * Used both as a message what in connect() and as the EXTRA_SOURCE value in scan results; it
     * has the same value as STATE_CONNECTING.
     */
    public static final int DEVICE_SOURCE_SCAN = 4;

    /**
     * One GATT service and one characteristic carry all traffic in both directions: packets are
     * written to CHAR_UUID and the watch answers through notifications on it.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CHAR_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * The standard client characteristic configuration descriptor; writing the enable or disable
     * notification value to it switches the watch's notifications on or off.
     */
    private static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Holds one SMS for an LCD block; SmsReceiver writes the fields of the shared new_sms instance
     * directly, and the SMS-log pager builds instances with number "goTonext" to carry the
     * remaining text of a long message.
     */
    public class Sms_Log {
        private String name = null;
        private String number = null;
        private String text = null;
        private String dt = null;

        /**
         * Empty instance used for new_sms until a message arrives; every field stays null.
         */
        public Sms_Log() {

        }

        public Sms_Log(String name, String number, String text, String dt) {
            this.name = name;
            this.number = number;
            this.text = text;
            this.dt = dt;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }

        public String getText() {
            return text;
        }

        public String getDt() {
            return dt;
        }
    }

    /**
     * Holds one missed call for the call-log screen; the date is already formatted text.
     */
    public class Call_Log {
        private String name = null;
        private String number = null;
        private String dt = null;

        public Call_Log(String name, String number, String dt) {
            // A name or number of "-1" from the call log is stored as null, the same as a missing
            // value.
            if (name != null && !name.equalsIgnoreCase("-1")) {
                this.name = name;
            }
            if (number != null && !number.equalsIgnoreCase("-1")) {
                this.number = number;
            }
            this.dt = dt;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }

        public String getDt() {
            return dt;
        }
    }

    /**
     * Counts of calls and SMS not yet viewed; the one shared instance is handed to the call and
     * SMS blocks of the main screen, so those blocks read the live counts. The watch opening its
     * call log or SMS log resets the matching count to zero.
     */
    public class Miss_Log {
        public int new_calls = 0;
        public int new_sms = 0;
    }

    /**
     * Found by enableNotification after service discovery; SendThread skips packets while it is
     * null, and a disconnect disables its notifications.
     */
    private BluetoothGattCharacteristic mGattWriteCharacteristic;

    /**
     * Loaded in onCreate and saved in onDestroy; supplies time format, styles, backlight,
     * vibration and calendar settings.
     */
    private Parameters parameters;
    private BluetoothGatt mBluetoothGatt; // Bluetooth GATT client

    private static final int ONGOING_NOTIFICATION = 1;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothDevice mBluetoothDevice;
    private Map<String, String> devRssiValues;
    private Map<String, Integer> devStates;
    private List<BluetoothDevice> deviceList;

    private MainServiceBinder mainServiceBinder;
    private SendThread sendThread;
    private TaskThread taskThread;

    /**
     * Set whenever a lost-packet report is forwarded to SendThread.
     */
    private boolean packLost;
    /**
     * When true, every notification byte and every outgoing packet (as hex) is logged.
     */
    private boolean DEBUG = true;
    /**
     * The last stream of more than one packet that SendThread sent; lost-packet reports index into
     * it to resend single packets.
     */
    private List<byte[]> lastPacks;

    /**
     * Most recent packet list built for an LCD screen.
     */
    private List<byte[]> packs_screen;
    private LCD lcd;
    private Pics2 pics;
    /**
     * Weather lines from the Weather helper, two per weather page; null until the first result
     * arrives.
     */
    protected List<String> weathers;
    /**
     * Latest non-zero pressure value from a weather result, sent as a four-byte payload by
     * MSG_ATMOSPHERE_PRESSURE.
     */
    protected int pressureData;
    /**
     * Step length and weight reported by the watch; while both are zero the sport math uses fixed
     * defaults.
     */
    protected int stepDis;
    protected int weight;
    /**
     * True once a weather result has arrived; cleared on disconnect.
     */
    protected boolean weatherUpdated;
    protected boolean audioClose;
    double timeCurrent;

    /**
     * Call flags maintained by CallStateReceiver; call_idle gates the silence-ringer action of the
     * Back key on the incoming-call screen.
     */
    private boolean call_incoming = false;
    private boolean call_offhook = false;
    private boolean call_idle = true;
    /**
     * Call log shows three missed calls per page, SMS log one message per page; call_log_pages and
     * sms_log_pages are recomputed on each query.
     */
    private int call_log_page = 0;
    private int call_log_pages = 0;
    private int sms_log_page = 0;
    private int sms_log_pages = 0;
    /**
     * currentPage and maxPage page through one long SMS: maxPage grows when text is left over
     * after a page is drawn, and Enter advances currentPage until it reaches maxPage.
     */
    private int currentPage = 0;
    private int maxPage = 0; // maximum pages of content in message box
    /**
     * Weather shows two lines per page over a fixed count of three pages, so weather_log_page
     * stays in 0..2.
     */
    private int weather_log_page = 0;
    private int weather_log_pages = 3;

    /**
     * Track name and play state from the music broadcasts, formatted as "true\ntrack" or
     * "false\ntrack" for the music screen.
     */
    private String music_track = "";
    private boolean music_playing = false;
    /**
     * True while the watch camera screen was opened from the phone side; Back on the camera screen
     * then restores the previous screen instead of going to the menu.
     */
    private boolean camera_from_app = false;
    /**
     * Code of the screen the watch is showing, set mostly by TaskThread when it sends a screen;
     * key presses are interpreted according to it.
     */
    private int where_am_i = 0;
    /**
     * The screen to return to; watchGoback and incomingCallGoBack switch on it.
     */
    private int where_am_i_last = 0;
    private Weather weather;

    /**
     * Reset on every connection; the disconnect logic reads manuallyDisconnect, a separate field.
     */
    private boolean manualDisconnect = false;
    private boolean connectionState = false;
    private int autoConnectCount = 0;
    private boolean autoReconnect = false;
    private boolean onWriteCharacteristicCalled = true;

    /**
     * Set true on every incoming notification and false after a style change, gating the
     * style-switch keys.
     */
    private boolean changeWatchStyle = true;
    /**
     * Counter with no reads or writes in this class beyond its declaration.
     */
    protected int disconnectCountOnly = 0;

    /**
     * -1 means no battery request has gone out since the connection; otherwise minute ticks since
     * the last request, and at 15 another request is sent.
     */
    private int batteryCount = -1;
    /**
     * Runs on the thread that created the service; reconnect scans are delayed through it.
     */
    private Handler connect_handler = new Handler();
    /**
     * Starts an LE scan only when the adapter is on; the scan callback then reconnects once it
     * sees the remembered device.
     */
    public Runnable autoConnect = new Runnable() {
        @Override
        public void run() {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                scan(true);
            }
        }
    };
    /**
     * Single shared instance; see Miss_Log.
     */
    private Miss_Log miss_log = new Miss_Log();

    /**
     * Sets up state, worker threads, receivers and the foreground notification, then holds a wake
     * lock and arms the watchdog alarm.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Parameters are read first because later steps, receivers and the LCD code read the time
        // format and style settings from them.
        parameters = new Parameters(getBaseContext());
        parameters.readParameters();

        mainServiceBinder = new MainServiceBinder (this) ;
        // The receivers, runnables and GATT callback all post to these two threads' handlers,
        // which each thread creates inside its own run().
        sendThread = new SendThread();
        sendThread.start();

        taskThread = new TaskThread();
        taskThread.start();

        // The return value is ignored; if no adapter is available, later Bluetooth calls run with
        // mBluetoothAdapter null.
        initialize();

        // initialize the call state
        smsReceiver = new SmsReceiver();
        // SMS arrivals and phone state changes each drive an interrupt screen on the watch.
        registerReceiver(smsReceiver, new IntentFilter(SMS_RECEIVED));
        callStateReceiver = new CallStateReceiver();
        registerReceiver(callStateReceiver, new IntentFilter(PHONE_STATE));

        // initialize the music
        IntentFilter intentFilter = new IntentFilter();
        // Track and play-state changes from the stock music player's broadcasts update music_track
        // and music_playing.
        intentFilter.addAction("com.android.music.metachanged");
        intentFilter.addAction("com.android.music.queuechanged");
        intentFilter.addAction("com.android.music.playbackcomplete");
        intentFilter.addAction("com.android.music.playstatechanged");
        registerReceiver(musicReceiver, intentFilter);

        // Connectivity changes trigger a weather fetch once a network is up.
        IntentFilter ift = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netReceiver, ift);

        IntentFilter calendarFilter = new IntentFilter(ACTION_CALENDAR_REMINDER);
        // An IntentFilter that names a data scheme only matches intents carrying data with that
        // scheme, so reminders are matched by their content URI.
        calendarFilter.addDataScheme("content");
        registerReceiver(calendarReceiver, calendarFilter);

        IntentFilter gobackFilter = new IntentFilter();
        gobackFilter.addAction(ACTION_CAMERA_GO_BACK);
        registerReceiver(cameraGobackReceiver, gobackFilter);

        /** 1 minute update time on watch */
        IntentFilter intentFilterTimeTick = new IntentFilter();
        // ACTION_TIME_TICK is delivered only to receivers registered at runtime; the tick drives
        // the once-a-minute time and screen push.
        intentFilterTimeTick.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(timeTickReceiver, intentFilterTimeTick);

        // Creates the empty device list, RSSI map and state map exposed through the getters.
        populateDeviceList();
        // Weather reports results back through weather_handler on the main thread.
        weather = new Weather(weather_handler, getApplicationContext());
        lcd = new LCD();
        pics = new Pics2(getAssets());

        // Foreground status needs the ongoing notification built in startServiceForeground.
        startServiceForeground();

        PowerManager pm = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off so the worker threads,
        // timers and handlers keep working; onDestroy releases it.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartWatch");
        wakeLock.acquire();

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The alarm manager is kept in a field so onDestroy can cancel the watchdog.
        setWatchdog(alarmManager);
    }

    private AlarmManager alarmManager;
    private PendingIntent pi;

    /**
     * Arms a one-shot alarm that starts this service again ten minutes later (1000 * 60 * 10 =
     * 600000 ms of elapsed realtime, waking the device); only onCreate calls this, so a new alarm
     * is set only when the service is created again.
     */
    private void setWatchdog(AlarmManager alarmMgr) {
        pi = createAlarmIntent(true);

        int minute = 10;
        long nextCheckTime = SystemClock.elapsedRealtime() + 1000 * 60 * minute;
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextCheckTime, pi);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call, which
     * is what lets alarmManager.cancel(pi) in onDestroy match the armed alarm.
     */
    PendingIntent createAlarmIntent(boolean isWatchdog) {
        Intent i = new Intent();
        i.setClass(this, MainService.class);

        PendingIntent pi = PendingIntent.getService(this, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }

    /**
     * Caches the BluetoothManager and reads its adapter; returns false when either is missing,
     * leaving the adapter field null.
     */
    public boolean initialize() {
        /** Get a reference to BluetoothAdapter through BluetoothManager. */
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }
    
    @Override
    public void onDestroy() {
        Log.v(TAG, "Destroy");

        // Teardown runs in reverse of setup: cancel the watchdog, drop pending weather and send
        // work, save settings, unregister receivers, stop the worker loopers, close GATT, release
        // the wake lock.
        alarmManager.cancel(pi);
        weather.clearQueues();

        // Pending callbacks are removed before the threads quit so queued weather posts and packet
        // sends do not run during shutdown.
        weather_handler.removeCallbacksAndMessages(null);
        sendThread.handler.removeCallbacksAndMessages(null);

        parameters.saveParameters();
        unregisterReceiver(timeTickReceiver);
        unregisterReceiver(smsReceiver);
        unregisterReceiver(callStateReceiver);
        unregisterReceiver(musicReceiver);
        unregisterReceiver(netReceiver);
        unregisterReceiver(calendarReceiver);
        unregisterReceiver(cameraGobackReceiver);

        // Each finish() quits that thread's Looper; messages still queued there are dropped.
        taskThread.finish();
        sendThread.finish();

        // Releases the GATT client; later callbacks see mBluetoothGatt null and skip their
        // connected and disconnected branches.
        close();

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }

        // Passing true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the single binder created in onCreate.
        return mainServiceBinder;

    }

    /**
     * check network connection status.
     * 
     * @return
     */
    public boolean connectToNetwork() {
        // True when either the Wi-Fi or the mobile network reports connected; updateWeather only
        // starts a fetch when this holds.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return wifi.isConnected() || mobile.isConnected();
    }

    /**
     * Creates the three collections on first use and clears them afterwards, keeping the same
     * instances so references returned by the getters stay current.
     */
    public void populateDeviceList() {
        if (deviceList == null) {
            deviceList = new ArrayList<BluetoothDevice>();
        } else {
            deviceList.clear();
        }

        if (devRssiValues == null) {
            devRssiValues = new HashMap<String, String>();
        } else {
            devRssiValues.clear();
        }

        if (devStates == null) {
            devStates = new HashMap<String, Integer>();
        } else {
            devStates.clear();
        }
    }

    /**
     * The remembered device: the scan callback reconnects only to this address, and
     * getConnectionState asks about it.
     */
    public void setBluetoothDevice(BluetoothDevice btDevice) {
        mBluetoothDevice = btDevice;
    }

    /**
     * Writes manuallyDisconnect, the flag that stops the scan callback from reconnecting and makes
     * a disconnect report BLE_DISCONNECT_MSG instead of retrying.
     */
    public void setManualDisconnect(boolean manualDiscon) {
        manuallyDisconnect = manualDiscon;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public Map<String, String> getDevRssiValues() {
        return devRssiValues;
    }

    public Map<String, Integer> getDevStates() {
        return devStates;
    }

    public List<BluetoothDevice> getDeviceList() {
        return deviceList;
    }

    /**
     * Asks the BluetoothManager for the GATT state of the remembered device; false when no device
     * has been remembered.
     */
    public boolean getConnectionState() {
        int connectState = BluetoothProfile.STATE_DISCONNECTED;
        if (mBluetoothDevice != null) {
            connectState = mBluetoothManager.getConnectionState(mBluetoothDevice, BluetoothProfile.GATT);
        }
        return connectState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Flag maintained by onConnectionStateChange; it gates send2SmartWatch and TaskThread's wait
     * for a reply.
     */
    private boolean getStateConnect() {
        return connectionState;
    }

    /**
     * After a call ends, re-sends the screen the watch showed before the call, chosen by
     * where_am_i_last; any other saved screen leaves the watch as it is.
     */
    public void incomingCallGoBack() {
        switch (where_am_i_last) {
            case Protocol.MSG_WEATHER: {
                Message msg_weather_back = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                msg_weather_back.arg1 = Protocol.EVENT_WEATHER;
                taskThread.handler.sendMessage(msg_weather_back);
                break;
            }
            case Protocol.MSG_CALL_LOG: {
                Message msg_call_log_back = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                msg_call_log_back.arg1 = Protocol.EVENT_CALLLOG;
                taskThread.handler.sendMessage(msg_call_log_back);
                break;
            }
            case Protocol.MSG_SMS_LOG: {
                Message msg_sms_log_back = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                msg_sms_log_back.arg1 = Protocol.EVENT_SMSLOG;
                taskThread.handler.sendMessage(msg_sms_log_back);
                break;
            }
            // The music screen is redrawn with the saved track and a play command is broadcast to
            // resume playback.
            case Protocol.MSG_MUSIC: {
                String music_back = music_playing ? ("true" + "\n" + music_track) : ("false" + "\n" + music_track);
                Message msg_music_back = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                msg_music_back.arg1 = Protocol.EVENT_MUSIC;
                msg_music_back.obj = music_back;
                taskThread.handler.sendMessage(msg_music_back);
                Intent intent_start_back = new Intent("com.android.music.musicservicecommand");
                intent_start_back.putExtra("command", "play");
                sendBroadcast(intent_start_back);
                break;
            }
            case Protocol.MSG_CAMERA: {
                Message msg_camera_back = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                msg_camera_back.arg1 = Protocol.EVENT_CAMERA_EXTRA;
                taskThread.handler.sendMessage(msg_camera_back);
                break;
            }
            // Going back to the main screen re-enables redraws and reposts updateScreen at once.
            case Protocol.MSG_UPDATE_LCD:
                control_allowed = true;
                screen_handler.removeCallbacks(updateScreen);
                screen_handler.post(updateScreen);
                break;
            default:
                break;
        }
    }

    /**
     * Queries missed calls on TaskThread; the page shown is taken from call_log_page, and
     * call_log_pages is refreshed as a side effect.
     */
    private List<Call_Log> getCallLog(int page) {
        List<Call_Log> calllogs = new ArrayList<Call_Log>();
        ContentResolver cr = getContentResolver();

        Cursor total = cr.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.TYPE }, CallLog.Calls.TYPE + " = '3'",
                null, null, null);
        // Pages hold three calls, rounded up: 7 missed calls give 7 / 3 = 2 plus 1 for the
        // remainder, so 3 pages (0..2).
        call_log_pages = total.getCount() / 3 + ((total.getCount() % 3 != 0) ? 1 : 0);
        total.close();
        // The paging clause is appended to the sort order; with call_log_page 2 the order becomes
        // "date DESC limit 6, 3", skipping the six newest missed calls.
        Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE }, CallLog.Calls.TYPE + " = " + CallLog.Calls.MISSED_TYPE, null, CallLog.Calls.DATE
                + " DESC limit " + call_log_page * 3 + ", 3");

        // Time format 0 selects a 12-hour clock with an am/pm marker, lowercased below; any other
        // value selects a 24-hour clock.
        SimpleDateFormat fmt = null;
        if (parameters.getTimeFormat() == 0) {
            fmt = new SimpleDateFormat("MM-dd hh:mma", Locale.US);
        } else {
            fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
        }

        String name = null;
        String number = null;
        String dt = null;

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            name = cursor.getString(1);
            number = cursor.getString(0);
            // The date column holds epoch milliseconds as text, parsed to a long before
            // formatting.
            dt = fmt.format(new Date(Long.parseLong(cursor.getString(2)))).toLowerCase(Locale.US);
            calllogs.add(new Call_Log(name, number, dt));
        }
        cursor.close();
        return calllogs;
    }

    /**
     * Reads one inbox message per page, newest first, and looks up its sender's contact name; the
     * page comes from sms_log_page and sms_log_pages becomes the inbox count.
     */
    public List<Sms_Log> getSmsLog(int page) {
        List<Sms_Log> smslogs = new ArrayList<Sms_Log>();
        ContentResolver cr = getContentResolver();

        // A count-only query: one page per inbox message.
        Cursor total = cr.query(Uri.parse("content://sms/inbox"), new String[] { "_id" }, null, null, null);
        sms_log_pages = total.getCount();
        total.close();
        // With sms_log_page 4 the sort order becomes "date desc limit 4, 1", the fifth newest
        // message.
        Cursor cursor = cr.query(Uri.parse("content://sms/inbox"), new String[] { "address", "person", "date", "body" }, null,
                null, "date desc limit " + sms_log_page * 1 + ", 1");

        SimpleDateFormat fmt = null;
        if (parameters.getTimeFormat() == 0) {
            fmt = new SimpleDateFormat("MM-dd hh:mma", Locale.US);
        } else {
            fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
        }

        String name = null;
        String number = null;
        String text = null;
        String dt = null;
        Cursor cursor_name;
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);

            // The sender address is resolved to a contact display name; the name stays null when
            // no contact matches.
            number = cursor.getString(cursor.getColumnIndex("address"));
            cursor_name = cr.query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number),
                    new String[] { "_id", "number", "display_name", "type" },
                    null, null, null);
            if (cursor_name != null && cursor_name.getCount() > 0) {
                cursor_name.moveToPosition(0);
                name = cursor_name.getString(cursor_name.getColumnIndex("display_name"));
            }
            if (cursor_name != null) {
                cursor_name.close();
            }
            text = cursor.getString(cursor.getColumnIndex("body"));
            dt = fmt.format(new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("date"))))).toLowerCase(Locale.US);

            smslogs.add(new Sms_Log(name, number, text, dt));
        }
        cursor.close();
        return smslogs;
    }

    /**
     * Entry point for the UI: returns true for the four handled requests and false for any other
     * type.
     */
    public boolean updateSmartWatch(int msg_type) {
        boolean success = true;
        switch (msg_type) {
            // Settings changes push backlight and then vibration; TaskThread reads both values
            // from parameters when it handles them.
            case Protocol.MSG_UPDATE_SETTINGS: {
                Message msg_bl = taskThread.handler.obtainMessage(Protocol.MSG_BACKLIGHT);
                taskThread.handler.sendMessage(msg_bl);

                Message msg_vb = taskThread.handler.obtainMessage(Protocol.MSG_VIBRATION);
                taskThread.handler.sendMessage(msg_vb);
                break;
            }
            // Opens the camera screen on the watch unless it is already showing, and blocks
            // main-screen redraws while it is up.
            case Protocol.MSG_CAMERA:
                if (where_am_i != Protocol.MSG_CAMERA) {
                    control_allowed = false;
                    camera_from_app = true;
                    Message msg_camera = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                    msg_camera.arg1 = Protocol.EVENT_CAMERA_EXTRA;
                    taskThread.handler.sendMessage(msg_camera);
                }
                break;
            // Removing any pending updateScreen before posting keeps at most one queued.
            case Protocol.MSG_UPDATE_LCD:
                screen_handler.removeCallbacks(updateScreen);
                screen_handler.post(updateScreen);
                break;
            // Closing the camera from the phone only acts while the watch shows the camera screen;
            // camera_from_app is cleared first so a later Back on the watch does not go back a
            // second time.
            case Protocol.MSG_CAMERA_RETURN:
                if (where_am_i == Protocol.MSG_CAMERA) {
                    camera_from_app = false;
                    watchGoback();
                }
                break;
            default:
                success = false;
                break;
        }
        return success;
    }

    /** Sets a block of the LCD according to the configured block mode. */
    private void setStyleBlock(int index, int mode) {
        switch (mode) {
            case Config.BLOCK_BLANK:
                lcd.setBlockType(lcd.getBlock(index), Config.BLOCK_BLANK, null);
                break;
            // Date-time blocks take the time format from parameters before the block type is set;
            // weather blocks get the Weather object, and call and SMS blocks get the shared
            // miss_log counters. An unknown mode leaves the block unchanged.
            case Config.BLOCK_DATETIME:
                lcd.getBlock(index).setTimeFormat(parameters.getTimeFormat());
                lcd.setBlockType(lcd.getBlock(index), Config.BLOCK_DATETIME, Config.DATETIME_BLOCK);
                break;
            case Config.BLOCK_WEATHER:
                lcd.setBlockType(lcd.getBlock(index), Config.BLOCK_WEATHER, weather);
                break;
            case Config.BLOCK_CALL:
                lcd.setBlockType(lcd.getBlock(index), Config.BLOCK_CALL, miss_log);
                break;
            case Config.BLOCK_SMS:
                lcd.setBlockType(lcd.getBlock(index), Config.BLOCK_SMS, miss_log);
                break;
            case Config.BLOCK_CALENDAR:
                lcd.setBlockType(lcd.getBlock(index), Config.BLOCK_CALENDAR, null);
                break;
            case Config.BLOCK_BATTERY:
                lcd.setBlockType(lcd.getBlock(index), Config.BLOCK_BATTERY, null);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on TaskThread: builds the payload or LCD stream for msg_type and event, converts it to
     * packets with Protocol, and queues them on SendThread. Returns false only when the link is
     * down; unhandled types still return true.
     */
    public boolean send2SmartWatch(int msg_type, int event, Object value) // msg_type, event_type, value
    {
        // Nothing is queued while disconnected, so callers' messages are dropped rather than held.
        if (!getStateConnect()) {
            return false;
        }

        switch (msg_type) {
            case Protocol.MSG_ACK: {
                // value is the byte array of lost packet ids cut from the watch's report;
                // SendThread resends those packets from lastPacks.
                Log.e("packet lost", " " + ((byte[]) value)[0]);
                Message msg_ack = sendThread.handler.obtainMessage(DATA_PACKETS_LOST);
                msg_ack.obj = value;
                sendThread.handler.sendMessage(msg_ack);
                packLost = true;
                break;
            }
            case Protocol.MSG_UPDATE_TIME: {
                // Eight-byte time payload: year low byte, year high byte, month, day, hour,
                // minute, second, then the Calendar DAY_OF_WEEK value.
                byte[] data_time = new byte[8];
                Calendar calendar = Calendar.getInstance();
                // The year is split low byte first, so a year y goes out as y & 0xff followed by
                // (y & 0xff00) >> 8.
                data_time[0] = (byte) (calendar.get(Calendar.YEAR) & 0xff);
                data_time[1] = (byte) ((calendar.get(Calendar.YEAR) & 0xff00) >> 8);
                // Calendar.MONTH counts from 0, so January goes out as 1.
                data_time[2] = Utils.getByte(calendar.get(Calendar.MONTH) + 1);
                data_time[3] = Utils.getByte(calendar.get(Calendar.DATE));
                data_time[4] = Utils.getByte(calendar.get(Calendar.HOUR_OF_DAY));
                data_time[5] = Utils.getByte(calendar.get(Calendar.MINUTE));
                data_time[6] = Utils.getByte(calendar.get(Calendar.SECOND));
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                data_time[7] = Utils.getByte(calendar.get(Calendar.DAY_OF_WEEK));

                // Protocol wraps the payload with its type and splits the stream into the packet
                // list that SendThread writes one by one.
                List<byte[]> packs_time = Protocol.generatePackages(Protocol.generateProtocolStream(data_time, msg_type));
                Message msg_time = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                msg_time.obj = packs_time;
                sendThread.handler.sendMessage(msg_time);
                break;
            }
            case Protocol.MSG_UPDATE_LCD:
                switch (event) {
                    case Protocol.EVENT_MAIN_STYLE: {
                        int cur_style = parameters.getCurrentStyle();
                        lcd.setScreenStyle(cur_style);
                        switch (cur_style) {
                            case Config.SCREEN_I:
                                lcd.getBlock(0).setTimeFormat(parameters.getTimeFormat());
                                lcd.setBlockType(lcd.getBlock(0), Config.BLOCK_DATETIME, Config.DATETIME_ANALOG);
                                break;
                            case Config.SCREEN_II:
                                lcd.getBlock(0).setTimeFormat(parameters.getTimeFormat());
                                lcd.setBlockType(lcd.getBlock(0), Config.BLOCK_DATETIME, Config.DATETIME_DIGITAL);
                                break;
                            // A null block configuration leaves those blocks as they were last
                            // set.
                            case Config.SCREEN_III: {
                                int[] block_iii = parameters.getWatchStyleIII();
                                if (block_iii != null) {
                                    for (int i = 0; i < 3; i++) {
                                        setStyleBlock(i, block_iii[i]);
                                    }
                                }
                                break;
                            }
                            case Config.SCREEN_IV: {
                                int[] block_iv = parameters.getWatchStyleIV();
                                if (block_iv != null) {
                                    for (int i = 0; i < 4; i++) {
                                        setStyleBlock(i, block_iv[i]);
                                    }
                                }
                                break;
                            }
                            case Config.SCREEN_V: {
                                int[] block_v = parameters.getWatchStyleV();
                                if (block_v != null) {
                                    for (int i = 0; i < 3; i++) {
                                        setStyleBlock(i, block_v[i]);
                                    }
                                }
                                break;
                            }
                            case Config.SCREEN_VI: {
                                int[] block_vi = parameters.getWatchStyleVI();
                                if (block_vi != null) {
                                    for (int i = 0; i < 3; i++) {
                                        setStyleBlock(i, block_vi[i]);
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // The rendered screen is kept in packs_screen and queued like every other
                        // stream.
                        packs_screen = Protocol.generatePackages(Protocol.generateProtocolStream(lcd
                                .generateLCDStream(event), msg_type));
                        Message msg_main_style = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_main_style.obj = packs_screen;
                        sendThread.handler.sendMessage(msg_main_style);
                        break;
                    }
                    // Both camera events draw the same camera block in the single-block layout.
                    case Protocol.EVENT_CAMERA: {
                        lcd.setScreenStyle(Config.SCREEN_I);
                        lcd.setBlockType(lcd.getBlock(0), Config.BLOCK_CAMERA, value);
                        packs_screen = Protocol.generatePackages(Protocol.generateProtocolStream(lcd
                                .generateLCDStream(event), msg_type));
                        Message msg_camera = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_camera.obj = packs_screen;
                        sendThread.handler.sendMessage(msg_camera);
                        break;
                    }
                    case Protocol.EVENT_MUSIC: {
                        lcd.setScreenStyle(Config.SCREEN_I);
                        lcd.setBlockType(lcd.getBlock(0), Config.BLOCK_MUSIC, value);
                        packs_screen = Protocol.generatePackages(Protocol.generateProtocolStream(lcd
                                .generateLCDStream(event), msg_type));
                        Message msg_music = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_music.obj = packs_screen;
                        sendThread.handler.sendMessage(msg_music);
                        break;
                    }
                    // Up to three missed calls fill the three-block layout, one per block; an
                    // empty list draws the single block with null.
                    case Protocol.EVENT_CALLLOG: {
                        if (((List<Call_Log>) value).size() > 0) {
                            lcd.setScreenStyle(Config.SCREEN_III);
                            for (int i = 0; i < ((List<Call_Log>) value).size(); i++) {
                                lcd.setBlockType(lcd.getBlock(i), Config.BLOCK_CALLLOG, ((List<Call_Log>) value).get(i));
                            }
                        } else {
                            lcd.setScreenStyle(Config.SCREEN_I);
                            lcd.setBlockType(lcd.getBlock(0), Config.BLOCK_CALLLOG, null);
                        }
                        // Log and weather screens pass stream type 130 instead of msg_type, as do
                        // the SMS log, weather and read-SMS cases below.
                        packs_screen = Protocol.generatePackages(Protocol.generateProtocolStream(lcd
                                .generateLCDStream(event), 130));
                        Message msg_calllog = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_calllog.obj = packs_screen;
                        sendThread.handler.sendMessage(msg_calllog);
                        break;
                    }
                    // Pages through one long SMS using startIndex, the offset where the next
                    // page's text begins, and maxPage, which counts the pages still left.
                    case Protocol.EVENT_SMSLOG: {
                        lcd.setScreenStyle(Config.SCREEN_I);
                        if (((List<Sms_Log>) value).size() > 0) {
                            String text;
                            for (int i = 0; i < ((List<Sms_Log>) value).size(); i++) {
                                text = ((List<Sms_Log>) value).get(i).getText();
                                // On the first page, or after a wrap, the whole message is drawn
                                // and startIndex takes the block's reported text index; if that is
                                // short of the text length, one more page exists.
                                if (currentPage == 0 || startIndex == 0) {
                                    lcd.setBlockType(lcd.getBlock(i), Config.BLOCK_SMSLOG, ((List<Sms_Log>) value).get(i));
                                    startIndex = lcd.getBlock(i).getSmsTextCanvas().getTextIndex();

                                    if (startIndex < text.length()) {
                                        maxPage++;
                                    }
                                } else {
                                    // A continuation page draws text.substring(startIndex) in a
                                    // placeholder entry and moves startIndex forward by what this
                                    // page took.
                                    if (startIndex < text.length()) {
                                        // show the rest of the message text on the next page
                                        String nextText = text.substring(startIndex);
                                        lcd.setBlockType(lcd.getBlock(i), Config.BLOCK_SMSLOG, new Sms_Log(null, "goTonext", nextText, null));
                                        startIndex = startIndex + lcd.getBlock(i).getSmsTextCanvas().getTextIndex();
                                        maxPage++;
                                    } else {
                                        startIndex = 0;
                                        currentPage = 0;
                                        maxPage = 0;
                                        lcd.setBlockType(lcd.getBlock(i), Config.BLOCK_SMSLOG, ((List<Sms_Log>) value).get(i));
                                        startIndex = lcd.getBlock(i).getSmsTextCanvas().getTextIndex();

                                        if (startIndex < text.length()) {
                                            maxPage++;
                                        }
                                    }

                                    Log.e("text ", text.length() + " length " + startIndex);
                                }

                            }
                        } else {
                            // An empty inbox draws the single block with null.
                            lcd.setBlockType(lcd.getBlock(0), Config.BLOCK_SMSLOG, null);
                        }
                        packs_screen = Protocol.generatePackages(Protocol.generateProtocolStream(lcd
                                .generateLCDStream(event), 130));
                        Message msg_smslog = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_smslog.obj = packs_screen;
                        sendThread.handler.sendMessage(msg_smslog);
                        break;
                    }
                    case Protocol.EVENT_WEATHER: {
                        lcd.setScreenStyle(Config.SCREEN_WEATHER);
                        // Page p shows weathers[2p] and weathers[2p + 1]; with five entries, page
                        // 2 shows only weathers[4] in block 0 and leaves block 1 as it was.
                        if (weathers != null) {
                            for (int i = weather_log_page * 2; (i < weathers.size())
                                    && (i - weather_log_page * 2 < 2); i++) {
                                lcd.setBlockType(lcd.getBlock(i - weather_log_page * 2), Config.BLOCK_WEATHERLOG, weathers.get(i));
                            }
                        } else {
                            // Before any weather has arrived both blocks are drawn with null.
                            for (int i = 0; i < 2; i++) {
                                lcd.setBlockType(lcd.getBlock(i), Config.BLOCK_WEATHERLOG, null);
                            }
                        }
                        packs_screen = Protocol.generatePackages(Protocol.generateProtocolStream(lcd
                                .generateLCDStream(event), 130));
                        Message msg_weather = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_weather.obj = packs_screen;
                        sendThread.handler.sendMessage(msg_weather);
                        break;
                    }
                    case Protocol.EVENT_INCALL: {
                        lcd.setScreenStyle(Config.SCREEN_I);
                        lcd.setBlockType(lcd.getBlock(0), Config.BLOCK_INCALL, value);
                        packs_screen = Protocol.generatePackages(Protocol.generateProtocolStream(lcd
                                .generateLCDStream(event), msg_type));
                        Message msg_incall = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_incall.obj = packs_screen;
                        sendThread.handler.sendMessage(msg_incall);
                        break;
                    }
                    case Protocol.EVENT_INSMS: {
                        lcd.setScreenStyle(Config.SCREEN_I);
                        lcd.setBlockType(lcd.getBlock(0), Config.BLOCK_INSMS, value);
                        packs_screen = Protocol.generatePackages(Protocol.generateProtocolStream(lcd
                                .generateLCDStream(event), msg_type));
                        Message msg_sms = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_sms.obj = packs_screen;
                        sendThread.handler.sendMessage(msg_sms);
                        break;
                    }
                    case Protocol.EVENT_CALENDAR: {
                        lcd.setScreenStyle(Config.SCREEN_I);
                        lcd.setBlockType(lcd.getBlock(0), Config.BLOCK_CALENDAR, value);
                        packs_screen = Protocol.generatePackages(Protocol.generateProtocolStream(lcd
                                .generateLCDStream(event), msg_type));
                        Message msg_calendar = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_calendar.obj = packs_screen;
                        sendThread.handler.sendMessage(msg_calendar);
                        break;
                    }
                    case Protocol.EVENT_READ_SMS: {
                        lcd.setScreenStyle(Config.SCREEN_I);
                        // Shows the last received SMS held in new_sms rather than the value
                        // argument.
                        lcd.setBlockType(lcd.getBlock(0), Config.BLOCK_SMSLOG, new_sms);
                        packs_screen = Protocol.generatePackages(Protocol.generateProtocolStream(lcd
                                .generateLCDStream(event), 130));
                        Message msg_sms_read = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_sms_read.obj = packs_screen;
                        sendThread.handler.sendMessage(msg_sms_read);
                        break;
                    }
                    case Protocol.EVENT_CAMERA_EXTRA: {
                        lcd.setScreenStyle(Config.SCREEN_I);
                        lcd.setBlockType(lcd.getBlock(0), Config.BLOCK_CAMERA, value);
                        packs_screen = Protocol.generatePackages(Protocol.generateProtocolStream(lcd
                                .generateLCDStream(event), msg_type));
                        Message msg_camera_extra = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_camera_extra.obj = packs_screen;
                        sendThread.handler.sendMessage(msg_camera_extra);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case Protocol.MSG_RETURN_MESSAGE: {
                // Empty payload: only the type tells the watch to return to its menu.
                byte[] data_return = new byte[0];
                List<byte[]> packs_return = Protocol.generatePackages(Protocol.generateProtocolStream(data_return, msg_type));
                Message msg_return = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                msg_return.obj = packs_return;
                sendThread.handler.sendMessage(msg_return);
                break;
            }
            // Maps backlight level 0..4 to the byte 0, 3, 5, 8 or 10; any other level sends 0.
            case Protocol.MSG_BACKLIGHT: {
                byte[] data_bl = new byte[1];
                switch ((Integer) value) {
                    case 0:
                        data_bl[0] = 0;
                        break;
                    case 1:
                        data_bl[0] = 3;
                        break;
                    case 2:
                        data_bl[0] = 5;
                        break;
                    case 3:
                        data_bl[0] = 8;
                        break;
                    case 4:
                        data_bl[0] = 10;
                        break;
                    default:
                        data_bl[0] = 0;
                        break;
                }
                List<byte[]> packs_bl = Protocol.generatePackages(Protocol.generateProtocolStream(data_bl, msg_type));
                Message msg_bl = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                msg_bl.obj = packs_bl;
                sendThread.handler.sendMessage(msg_bl);
                break;
            }
            case Protocol.MSG_VIBRATION: {
                byte[] data_vb = new byte[1];
                // value must be a Boolean; true sends 1, false sends 0.
                if ((Boolean) value) {
                    data_vb[0] = 1;
                } else {
                    data_vb[0] = 0;
                }
                List<byte[]> packs_vb = Protocol.generatePackages(Protocol.generateProtocolStream(data_vb, msg_type));
                Message msg_vb = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                msg_vb.obj = packs_vb;
                sendThread.handler.sendMessage(msg_vb);
                break;
            }
            // Each request is a one-byte payload: 0 battery, 1 step length, 2 clear counter, 3
            // disconnect, 4 start transfer, 5 stop transfer, 6 close lost warning, 7 start lost
            // warning, 8 step length and weight.
            case Protocol.MSG_REQUEST:
                switch (event) {
                    case Protocol.EVENT_BATT: {
                        byte[] data_battery = new byte[1];
                        data_battery[0] = Utils.getByte(0);
                        List<byte[]> packs_battery = Protocol.generatePackages(Protocol.generateProtocolStream(data_battery,
                                msg_type));
                        Message msg_battery = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_battery.obj = packs_battery;
                        sendThread.handler.sendMessage(msg_battery);
                        break;
                    }
                    case Protocol.EVENT_STEP_LENGTH: {
                        byte[] data_step_length = new byte[1];
                        data_step_length[0] = Utils.getByte(1);
                        List<byte[]> packs_step_length = Protocol.generatePackages(Protocol.generateProtocolStream(
                                data_step_length, msg_type));
                        Message msg_step_length = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_step_length.obj = packs_step_length;
                        sendThread.handler.sendMessage(msg_step_length);
                        break;
                    }
                    case Protocol.EVENT_CLEAR_COUNTER: {
                        byte[] data_clear_counter = new byte[1];
                        data_clear_counter[0] = Utils.getByte(2);
                        List<byte[]> packs_clear_counter = Protocol.generatePackages(Protocol.generateProtocolStream(
                                data_clear_counter, msg_type));
                        Message msg_clear_counter = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_clear_counter.obj = packs_clear_counter;
                        sendThread.handler.sendMessage(msg_clear_counter);
                        break;
                    }
                    case Protocol.EVENT_DISCONNECT: {
                        byte[] data_disconnect = new byte[1];
                        data_disconnect[0] = Utils.getByte(3);
                        List<byte[]> packs_disconnect = Protocol.generatePackages(Protocol.generateProtocolStream(
                                data_disconnect, msg_type));
                        Message msg_disconnect = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_disconnect.obj = packs_disconnect;
                        sendThread.handler.sendMessage(msg_disconnect);
                        break;
                    }
                    case Protocol.EVENT_STOP_TRANSFER: {
                        byte[] data_stop_transfer = new byte[1];
                        data_stop_transfer[0] = Utils.getByte(5);
                        List<byte[]> packs_stop_transfer = Protocol.generatePackages(Protocol.generateProtocolStream(
                                data_stop_transfer, msg_type));
                        Message msg_stop_transfer = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_stop_transfer.obj = packs_stop_transfer;
                        sendThread.handler.sendMessage(msg_stop_transfer);
                        break;
                    }
                    case Protocol.EVENT_CLOSE_LOST_WARN: {
                        byte[] data_close_lost_warn = new byte[1];
                        data_close_lost_warn[0] = Utils.getByte(6);
                        List<byte[]> packs_close_lost_warn = Protocol.generatePackages(Protocol.generateProtocolStream(
                            data_close_lost_warn, msg_type));
                        Message msg_close_lost_warn = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_close_lost_warn.obj = packs_close_lost_warn;
                        sendThread.handler.sendMessage(msg_close_lost_warn);
                        break;
                    }
                    case Protocol.EVENT_START_LOST_WARN: {
                        byte[] data_start_lost_warn = new byte[1];
                        data_start_lost_warn[0] = Utils.getByte(7);
                        List<byte[]> packs_start_lost_warn = Protocol.generatePackages(Protocol.generateProtocolStream(
                                data_start_lost_warn, msg_type));
                        Message msg_start_lost_warn = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_start_lost_warn.obj = packs_start_lost_warn;
                        sendThread.handler.sendMessage(msg_start_lost_warn);
                        break;
                    }
                    // Queues request byte 8 and then, through the fall-through, request byte 4 as
                    // a separate stream.
                    case Protocol.EVENT_REQUEST_STEP_WEIGHT: {
                        byte[] data_start_step_weight = new byte[1];
                        data_start_step_weight[0] = Utils.getByte(8);
                        List<byte[]> packs_start_step_weight = Protocol.generatePackages(Protocol.generateProtocolStream(
                                data_start_step_weight, msg_type));
                        Message msg_start_step_weight = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_start_step_weight.obj = packs_start_step_weight;
                        sendThread.handler.sendMessage(msg_start_step_weight);
                        // falls through: the sport data transfer is started as well
                    }
                    case Protocol.EVENT_START_TRANSFER: {
                        byte[] data_start_transfer = new byte[1];
                        data_start_transfer[0] = Utils.getByte(4);
                        List<byte[]> packs_start_transfer = Protocol.generatePackages(Protocol.generateProtocolStream(
                                data_start_transfer, msg_type));
                        Message msg_start_transfer = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                        msg_start_transfer.obj = packs_start_transfer;
                        sendThread.handler.sendMessage(msg_start_transfer);
                        break;
                    }
                    default:
                        break;
                }
                break;
            // A one-byte payload of 0x01 with stream type 139 answers a key press; TaskThread
            // skips its reply wait for this message.
            case Protocol.MSG_KEY_ACK: {
                byte[] key_ack = new byte[1];
                key_ack[0] = (byte) 0x01;
                List<byte[]> packs_ack = Protocol.generatePackages(Protocol.generateProtocolStream(key_ack, 139));
                Message msg_key_ack = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                msg_key_ack.obj = packs_ack;
                sendThread.handler.sendMessage(msg_key_ack);
                // Logging calls generateLCDStream, so the LCD stream for event is built again just
                // to read its first byte.
                Log.v("8b", "-----------8b-----------" + lcd.generateLCDStream(event)[0]);
                break;
            }
            // Four-byte little-endian pressure: 101325 (0x00018BCD) goes out as 0xCD, 0x8B, 0x01,
            // 0x00.
            case Protocol.MSG_ATMOSPHERE_PRESSURE: {
                // value is parsed from its string form, so a non-numeric value throws
                // NumberFormatException on TaskThread.
                int pressure = Integer.parseInt(value.toString());
                byte[] data_pressure = new byte[4];
                data_pressure[0] = (byte) (pressure & 0xFF);
                data_pressure[1] = (byte) ((pressure >> 8) & 0xFF);
                data_pressure[2] = (byte) ((pressure >> 16) & 0xFF);
                data_pressure[3] = (byte) ((pressure >> 24) & 0xFF);

                List<byte[]> packs_pressure = Protocol.generatePackages(Protocol.generateProtocolStream(data_pressure,
                        msg_type));
                Message msg_pressure = sendThread.handler.obtainMessage(DATA_REQUEST_START);
                msg_pressure.obj = packs_pressure;
                sendThread.handler.sendMessage(msg_pressure);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Restores the screen the watch showed before the current one, chosen by where_am_i_last;
     * unlike incomingCallGoBack it also relaunches the music app and handles the camera and
     * interrupt screens.
     */
    public void watchGoback() {
        Log.e("goback", "########camera########" + where_am_i_last + "+++" + where_am_i);
        switch (where_am_i_last) {
            case Protocol.MSG_WEATHER: {
                Message msg_weather_back = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                msg_weather_back.arg1 = Protocol.EVENT_WEATHER;
                taskThread.handler.sendMessage(msg_weather_back);
                break;
            }
            case Protocol.MSG_CALL_LOG: {
                Message msg_call_log_back = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                msg_call_log_back.arg1 = Protocol.EVENT_CALLLOG;
                taskThread.handler.sendMessage(msg_call_log_back);
                break;
            }
            case Protocol.MSG_SMS_LOG: {
                Message msg_sms_log_back = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                msg_sms_log_back.arg1 = Protocol.EVENT_SMSLOG;
                taskThread.handler.sendMessage(msg_sms_log_back);
                break;
            }
            case Protocol.MSG_MUSIC: {
                String music_back = music_playing ? ("true" + "\n" + music_track) : ("false" + "\n" + music_track);
                Message msg_music_back = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                msg_music_back.arg1 = Protocol.EVENT_MUSIC;
                msg_music_back.obj = music_back;
                taskThread.handler.sendMessage(msg_music_back);
                // Brings the music player app to the front before the play command is broadcast.
                Intent intent = this.getPackageManager().getLaunchIntentForPackage("com.sec.android.app.music");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                Intent intent_start_back = new Intent("com.android.music.musicservicecommand");
                intent_start_back.putExtra("command", "play");
                sendBroadcast(intent_start_back);
                break;
            }
            // If the camera screen was replaced, it is shown again; if the watch is still on it,
            // the watch is sent back to its menu instead.
            case Protocol.MSG_CAMERA:
                Log.e("goback", "########camera++++++########");
                if (where_am_i != Protocol.MSG_CAMERA) {
                    Message msg_camera_back = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                    msg_camera_back.arg1 = Protocol.EVENT_CAMERA_EXTRA;
                    taskThread.handler.sendMessage(msg_camera_back);
                } else {
                    where_am_i_last = where_am_i;
                    where_am_i = Protocol.MSG_MENU;
                    Message msg_camera_incall_return = taskThread.handler.obtainMessage(Protocol.MSG_RETURN_MESSAGE);
                    msg_camera_incall_return.arg1 = Protocol.EVENT_OTHER;
                    msg_camera_incall_return.obj = null;
                    taskThread.handler.sendMessage(msg_camera_incall_return);
                }
                break;
            case Protocol.MSG_UPDATE_LCD:
                control_allowed = true;
                screen_handler.removeCallbacks(updateScreen);
                screen_handler.post(updateScreen);
                break;
            // Leaving an incoming call, SMS, calendar or read-SMS screen returns to the main
            // screen by re-enabling redraws and reposting updateScreen.
            case Protocol.MSG_INSMS_READ:
            case Protocol.MSG_INCALENDAR:
            case Protocol.MSG_INSMS:
            case Protocol.MSG_INCALL:
                Log.e("goback", "########incall########");
                control_allowed = true;
                screen_handler.removeCallbacks(updateScreen);
                screen_handler.post(updateScreen);
                break;
            // Records the move to the menu and sends the empty return-message stream.
            case Protocol.MSG_MENU: {
                where_am_i_last = where_am_i;
                where_am_i = Protocol.MSG_MENU;
                Message msg_camera_return = taskThread.handler.obtainMessage(Protocol.MSG_RETURN_MESSAGE);
                msg_camera_return.arg1 = Protocol.EVENT_OTHER;
                msg_camera_return.obj = null;
                taskThread.handler.sendMessage(msg_camera_return);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Looks up the watch's characteristic and starts a read of it; returns true only when the read
     * started and the configuration descriptor exists. The read's callback then enables
     * notifications.
     */
    protected boolean enableNotification() {
        boolean success = false;
        Log.i(TAG, "enableHRNotification ");
        // Set on every call; no other code in this class reads isNoti.
        isNoti = true;
        BluetoothGattService mWatchService = mBluetoothGatt.getService(SERVICE_UUID);
        if (mWatchService == null) {
            Log.e(TAG, "HRP service not found!");
        } else {
            mGattWriteCharacteristic = mWatchService.getCharacteristic(CHAR_UUID);
            if (mGattWriteCharacteristic != null) {
                // onCharacteristicRead follows this read and enables notifications, then requests
                // step length and weight.
                boolean result = mBluetoothGatt.readCharacteristic(mGattWriteCharacteristic);
                BluetoothGattDescriptor mDescriptorCCC = mGattWriteCharacteristic.getDescriptor(DESCRIPTOR_UUID);
                if (mDescriptorCCC != null) {
                    if (result == false) {
                        Log.e(TAG, "readDescriptor() is failed");
                    } else {
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    public void setActivityHandler(Handler mHandler) {
        Log.d(TAG, "Activity Handler set");
        mActivityHandler = mHandler;
    }

    public void setDeviceListHandler(Handler mHandler) {
        mDeviceListHandler = mHandler;
    }

    protected boolean mScanning;

    /**
     * Starts or stops the legacy LE scan; results go to mLeScanCallback.
     */
    public void scan(boolean enable) {
        if (enable) {
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * Opens a direct GATT connection to address and remembers it; the outcome arrives later in
     * onConnectionStateChange. Returns false when the adapter or address is missing or no device
     * is returned.
     */
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        /** Connect directly to the device, so the autoConnect parameter is false. */
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        // onConnectionStateChange uses this address for its reports and to refresh
        // mBluetoothDevice.
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;

        // Tells the activity a connection attempt has started.
        mActivityHandler.obtainMessage(DEVICE_SOURCE_SCAN).sendToTarget();
        return true;
    }

    /**
     * Asynchronous: onConnectionStateChange reports the disconnected state and closes the GATT
     * client.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * Safe to call repeatedly; once mBluetoothGatt is null, the callbacks' null checks skip their
     * branches.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    // GATT Client Functions
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Without a GATT client there is nothing to read from, so the call only logs.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Enables or disables notifications locally and, for the watch characteristic, writes the
     * matching configuration descriptor value; the write completes in onDescriptorWrite.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The local flag alone only routes notifications to the callback; the watch sends them
        // after the descriptor write below.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if (CHAR_UUID.equals(characteristic.getUuid())) {
            if (enabled) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
            } else {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_UUID);
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
            }
        }
    }

    /** Clears the notification of the characteristic and drops it as write characteristic. Not used yet. */
    private void checkCharacteristic(BluetoothGattCharacteristic characteristic) {
        int charaProp = characteristic.getProperties();
        if (((charaProp | BluetoothGattCharacteristic.PROPERTY_READ) > 0)) {
            if (characteristic != null) {
                setCharacteristicNotification(characteristic, false);
                mGattWriteCharacteristic = null;
            }

        }
    }

    /**
     * Returns null before a connection exists; otherwise the services found by discovery.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null)
            return null;

        return mBluetoothGatt.getServices();
    }

    /* Marks the disconnect as manual and asks the watch to disconnect. */
    public void disconnectRemote() {
        // Setting the flag before the request means the coming disconnect is reported as manual
        // and no automatic reconnect starts.
        manuallyDisconnect = true;
        Message msg_disconnect = taskThread.handler.obtainMessage(Protocol.MSG_REQUEST);
        msg_disconnect.arg1 = Protocol.EVENT_DISCONNECT;
        taskThread.handler.sendMessage(msg_disconnect);
    }

    /**
     * These helpers only queue a MSG_REQUEST with an event code; TaskThread forwards it to
     * send2SmartWatch, which maps the event to a one-byte request payload.
     */
    public void startSportDataRecording() {
        Message msg_start_transfer = taskThread.handler.obtainMessage(Protocol.MSG_REQUEST);
        msg_start_transfer.arg1 = Protocol.EVENT_START_TRANSFER;
        taskThread.handler.sendMessage(msg_start_transfer);
    }

    public void stopSportDataRecording() {
        Message msg_stop_transfer = taskThread.handler.obtainMessage(Protocol.MSG_REQUEST);
        msg_stop_transfer.arg1 = Protocol.EVENT_STOP_TRANSFER;
        taskThread.handler.sendMessage(msg_stop_transfer);
    }

    public void startDeviceLostReminder() {
        Message msg_start_lost_warn = taskThread.handler.obtainMessage(Protocol.MSG_REQUEST);
        msg_start_lost_warn.arg1 = Protocol.EVENT_START_LOST_WARN;
        taskThread.handler.sendMessage(msg_start_lost_warn);
    }

    public void stopDeviceLostReminder() {
        Message msg_close_lost_warn = taskThread.handler.obtainMessage(Protocol.MSG_REQUEST);
        msg_close_lost_warn.arg1 = Protocol.EVENT_CLOSE_LOST_WARN;
        taskThread.handler.sendMessage(msg_close_lost_warn);
    }

    /**
     * request step length and weight
     */
    public void requestStepAndWeight() {
        // Queues request byte 8; send2SmartWatch follows it with a start-transfer request.
        Message msg_start_step_weight = taskThread.handler.obtainMessage(Protocol.MSG_REQUEST);
        msg_start_step_weight.arg1 = Protocol.EVENT_REQUEST_STEP_WEIGHT;
        taskThread.handler.sendMessage(msg_start_step_weight);
    }
    
    /**
     * The pressure value itself is read from pressureData when TaskThread handles the message.
     */
    private void sendAtmospherePressure() {
        Log.e("", "update pressure");
        Message msg_pressure = taskThread.handler.obtainMessage(Protocol.MSG_ATMOSPHERE_PRESSURE);
        taskThread.handler.sendMessage(msg_pressure);
    }

    /* The callbacks APIs that would be used by the BLE scanner. */
    private boolean isNoti = false;
    /**
     * Reports every scan result to the device-list handler, then reconnects when the remembered
     * device appears and the last disconnect was not manual.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            Bundle mBundle = new Bundle();
            // Message.obtain with mDeviceListHandler null builds a message without a target;
            // sendToTarget then throws, so the device list handler must be set before scanning.
            Message msg = Message.obtain(mDeviceListHandler, GATT_DEVICE_FOUND_MSG);
            mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
            mBundle.putInt(EXTRA_RSSI, rssi);
            mBundle.putInt(EXTRA_SOURCE, DEVICE_SOURCE_SCAN);
            msg.setData(mBundle);
            msg.sendToTarget();

            // Scanning stops before connecting, so the connection attempt runs without an active
            // scan.
            if (mBluetoothDevice != null && device.getAddress().equals(mBluetoothDevice.getAddress()) && (manuallyDisconnect != true)) {
                scan(false);
                connect(device.getAddress());
            }
        }
    };

    /**
     * GATT events arrive on a Bluetooth binder thread; work is handed to mHandler, the worker
     * threads or the two locks.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Step two of connection setup: after enableNotification's read completes, notifications
        // are enabled and step length and weight are requested 500 ms later.
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Enabling writes the configuration descriptor; its completion in onDescriptorWrite
            // schedules the first updateScreen.
            setCharacteristicNotification(characteristic, true);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestStepAndWeight();
                }
            }, 500);

        }

        // Each completed write wakes SendThread, which waits on dataSendLock after every packet.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            synchronized (dataSendLock) {
                dataSendLock.notify();
            }
        }

        // Tracks the link state, resets per-connection state on connect, and on disconnect either
        // reconnects automatically or reports a manual disconnect.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e("onConnectionStateChange", "change");
            // connectionState gates send2SmartWatch and TaskThread's reply wait, and is mirrored
            // to ApplicationImpl.
            connectionState = (newState == BluetoothProfile.STATE_CONNECTED);
            ApplicationImpl.setConnectionState(connectionState);
            Bundle mBundle;
            Message msg;

            // The null check skips state changes that arrive after close() has released the
            // client.
            if (newState == BluetoothProfile.STATE_CONNECTED && mBluetoothGatt != null) {
                Log.v(TAG, "CONNECTED");
                mBundle = new Bundle();
                msg = Message.obtain(mActivityHandler, BLE_CONNECT_MSG);
                mBundle.putString(BluetoothDevice.EXTRA_DEVICE, mBluetoothDeviceAddress);
                msg.setData(mBundle);
                msg.sendToTarget();
                // Refreshes the remembered device from the connected address so later reconnect
                // scans match it.
                mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);

                /** reset values while connected */
                batteryCount = -1;

                // Screen, paging and duplicate-filter state start fresh each connection, and
                // control_allowed is true so the main screen can be drawn.
                autoConnectCount = 0;
                manualDisconnect = false;

                call_incoming = false;
                call_offhook = false;
                call_idle = true;
                call_log_page = 0;
                call_log_pages = 0;
                sms_log_page = 0;
                sms_log_pages = 0;
                music_track = "";
                music_playing = false;
                where_am_i = 0;
                where_am_i_last = 0;
                updatetime_next = 0;
                wait_timestamp = 0;
                msg_timestamp = 0;
                last_message = 0;
                control_allowed = true;

                manuallyDisconnect = false;
                // Counts connects and disconnects together; the runnable posted below clears it
                // once a link has lasted 7 seconds.
                disconnectNConnectCount++;
                resetCount = true;
                dealWithConnectionHandler.removeCallbacks(dealWithConnectionRunnable);
                dealWithConnectionHandler.postDelayed(dealWithConnectionRunnable, 7000);
                // Discovery leads to onServicesDiscovered, which runs enableNotification.
                Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

            }

            if (newState == BluetoothProfile.STATE_DISCONNECTED && mBluetoothGatt != null) {
                // A null weather timestamp makes the next updateScreen fetch weather again.
                weather.setTimeStamp(null);
                weatherUpdated = false;
                // No screen refresh is left queued for the closed link.
                screen_handler.removeCallbacks(updateScreen);
                dealWithConnectionHandler.removeCallbacks(dealWithConnectionRunnable);
                // Cancels the pending counter reset, so a link that dropped within 7 seconds keeps
                // its count.
                resetCount = false;

                // Example from a count of 0: connect makes 1, a drop within 7 s makes 2 (retry
                // scan in 3 s), the reconnect makes 3, and a second quick drop makes 4, which
                // restarts the adapter.
                disconnectNConnectCount++;
                if (mGattWriteCharacteristic != null) {
                    setCharacteristicNotification(mGattWriteCharacteristic, false);
                }
                // A manual disconnect clears the count so the next session starts from 0.
                if (manuallyDisconnect) {
                    disconnectNConnectCount = 0;
                }

                if (!manuallyDisconnect) {
                    // STATE_CONNECTING has the same value, 4, as DEVICE_SOURCE_SCAN, which
                    // connect() also sends to this handler.
                    msg = Message.obtain(mActivityHandler, STATE_CONNECTING);
                    msg.sendToTarget();

                    // after repeated disconnects, restart the Bluetooth adapter before reconnecting
                    if (disconnectNConnectCount == 4 || disconnectNConnectCount == 3) {
                        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            if (BluetoothAdapter.getDefaultAdapter().disable()) {
                                // One second after disable() succeeds, the adapter is enabled
                                // again and a reconnect scan is scheduled 3 seconds later; if the
                                // adapter is still enabled at that point, nothing further happens.
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                            if (BluetoothAdapter.getDefaultAdapter().enable()) {
                                                connect_handler.removeCallbacks(autoConnect);
                                                connect_handler.postDelayed(autoConnect, 3000);
                                            }
                                        }
                                    }
                                }, 1000);
                            }
                        }
                    } else {
                        // Any other count retries with a scan after 3 seconds; removing first
                        // keeps a single pending retry.
                        connect_handler.removeCallbacks(autoConnect);
                        connect_handler.postDelayed(autoConnect, 3000);
                    }

                } else {
                    // A manual disconnect is only reported to the activity, with the manual flag
                    // in the bundle.
                    mBundle = new Bundle();
                    msg = Message.obtain(mActivityHandler, BLE_DISCONNECT_MSG);
                    mBundle.putString(BluetoothDevice.EXTRA_DEVICE, mBluetoothDeviceAddress);
                    mBundle.putBoolean("watchManuallyDiconnect", manuallyDisconnect);
                    msg.setData(mBundle);
                    msg.sendToTarget();
                }
                // The client is released on every disconnect, so each reconnect builds a new one
                // in connect().
                close();
                // The next updateScreen pushes the clock again.
                updateTimeWhenConnected = true;
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        // Step one of connection setup: enableNotification finds the characteristic and starts the
        // read handled in onCharacteristicRead.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d("", "ServiceOndiscovered!");

            enableNotification();
        }

        // On an RSSI of exactly -117 the link is dropped; in every case the device, RSSI and
        // status are forwarded to the activity handler.
        public void onReadRemoteRssi(BluetoothDevice device, int rssi, int status) {
            if (rssi == -117) {
                disconnect();
            }
            Bundle mBundle = new Bundle();
            Message msg = Message.obtain(mActivityHandler, GATT_CHARACTERISTIC_RSSI_MSG);
            mBundle.putParcelable(EXTRA_DEVICE, device);
            mBundle.putInt(EXTRA_RSSI, rssi);
            mBundle.putInt(EXTRA_STATUS, status);
            msg.setData(mBundle);
            msg.sendToTarget();
        }

        // Step three of connection setup: once the descriptor write completes, the first
        // updateScreen runs 60 ms later on the main thread.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d("", "descriptorwrite");

            mHandler.removeCallbacks(updateScreen);
            mHandler.postDelayed(updateScreen, 60);

        }

        // Handles every notification from the watch: sport and body data are decoded first, then
        // the parsed message drives screen changes, paging, media and call control.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            if (DEBUG) {
                for (int i = 0; i < value.length; i++) {
                    Log.e(TAG, value[i] + "");
                }
            }
            
            // Sport frames are longer than 16 bytes with Protocol.MSG_SPORT at index 4; steps and
            // the time interval are 24-bit little-endian values at indices 11..13 and 14..16, so
            // bytes E8 03 00 mean 1000 steps.
            if (value.length > 16 && value[4] == Protocol.MSG_SPORT) {
                // sport data: steps and time interval
                int steps = (value[11] & 0xFF) + ((value[12] & 0xFF) << 8) + ((value[13] & 0xFF) << 16);
                int timeInterval = (value[14] & 0xFF) + ((value[15] & 0xFF) << 8) + ((value[16] & 0xFF) << 16);
                float miles;
                float avgSpeed;
                int calorie;

                // Defaults are 0.80 per step and a factor of 55: 1000 steps give mile = 800, miles
                // = 0.8 and calorie = 44, and over an interval of 600 the speed is 800 / 600 * 18
                // / 5 = 4.8. An interval of 0 gives an infinite or NaN float speed, not an
                // exception.
                if (stepDis == 0 && weight == 0) {
                    float mile = (float) (steps * 0.80);
                    miles = mile / 1000;
                    avgSpeed = (float) (mile / timeInterval * 18 / 5);
                    calorie = (int) (miles * 55);

                } else {
                    // With stepDis 70 and weight 60, 1000 steps give (70000 + 50) / 100 = 700.5,
                    // miles 0.7005 and calorie (int)(0.7005 * 60) = 42.
                    float mile = (float) (steps * stepDis + 50) / 100;
                    miles = mile / 1000;
                    avgSpeed = (mile / timeInterval * 18 / 5);
                    calorie = (int) (miles * weight);
                }
                // Results are stored in ApplicationImpl and broadcast as "updateSportData" with
                // steps, calorie, miles and speed extras.
                ApplicationImpl.setStep(steps);
                ApplicationImpl.setAvg_speed(avgSpeed);
                ApplicationImpl.setCalorie(calorie);
                ApplicationImpl.setMile(miles);

                Intent intent = new Intent("updateSportData");
                intent.putExtra("steps", steps);
                intent.putExtra("calorie", calorie);
                intent.putExtra("miles", miles);
                intent.putExtra("speed", avgSpeed);
                getBaseContext().sendBroadcast(intent);
            } else if (value.length > 7 && value[4] == Protocol.MSG_RECEIVE_HEIGHT_WEIGHT) {
                // step length and weight
                stepDis = value[6] & 0xFF;
                // Body-data frames carry step length at index 6 and weight at index 7, read as
                // unsigned bytes.
                weight = value[7] & 0xFF;
            }

            // Every notification, parsed or not, wakes TaskThread from its reply wait.
            int[] message = Protocol.parseProtocolStream(value);
            synchronized (lock) {
                lock.notify();
            }
            // Re-armed here so the first style key in each notification may change the style.
            changeWatchStyle = true;

            if (message != null) {
                // ignore the same message repeated within 800 ms
                if ((System.currentTimeMillis() - msg_timestamp) < 800) {
                    // Trace: message 8 at 0 ms runs and is stored; a second 8 at 300 ms is dropped
                    // and last_message becomes 0; a third 8 at 500 ms runs because 0 does not
                    // match, and the timestamp moves to 500.
                    if (last_message == message[0]) {
                        last_message = 0;
                        return;
                    } else {
                        last_message = message[0];
                        msg_timestamp = System.currentTimeMillis();
                    }
                } else {
                    last_message = message[0];
                    msg_timestamp = System.currentTimeMillis();
                }

                // message[0] is the watch's request: 1 weather, 2 call log, 3 SMS log, 4 calendar,
                // 5 music, 6 camera, 7 packet acknowledgement, 8 key press, 9 redraw control, 11
                // battery, 12 disconnect.
                switch (message[0]) {
                    case 1: {
                        Message msg_weather = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                        msg_weather.arg1 = Protocol.EVENT_WEATHER;
                        taskThread.handler.sendMessage(msg_weather);
                        break;
                    }
                    // Opening the call log starts at its newest page and marks missed calls as
                    // seen.
                    case 2: {
                        call_log_page = 0;
                        miss_log.new_calls = 0;
                        Message msg_call_log = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                        msg_call_log.arg1 = Protocol.EVENT_CALLLOG;
                        taskThread.handler.sendMessage(msg_call_log);
                        break;
                    }
                    // Opening the SMS log starts at the newest message, its first text page, and
                    // marks messages as seen.
                    case 3: {
                        miss_log.new_sms = 0;
                        sms_log_page = 0;
                        currentPage = 0;

                        Message msg_sms_log = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                        msg_sms_log.arg1 = Protocol.EVENT_SMSLOG;
                        taskThread.handler.sendMessage(msg_sms_log);
                        break;
                    }
                    case 4: {
                        Message msg_calendar = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                        msg_calendar.arg1 = Protocol.EVENT_CALENDAR;
                        taskThread.handler.sendMessage(msg_calendar);
                        break;
                    }
                    // Shows the music screen, brings the music player app to the front and
                    // broadcasts a play command.
                    case 5: {
                        String music = music_playing ? ("true" + "\n" + music_track) : ("false" + "\n" + music_track);
                        Message msg_music = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                        msg_music.arg1 = Protocol.EVENT_MUSIC;
                        msg_music.obj = music;
                        taskThread.handler.sendMessage(msg_music);
                        PackageManager pm = getPackageManager();
                        Intent intent_music = pm.getLaunchIntentForPackage("com.sec.android.app.music");
                        intent_music.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent_music);
                        Intent intent_start = new Intent("com.android.music.musicservicecommand");
                        intent_start.putExtra("command", "play");
                        sendBroadcast(intent_start);
                        break;
                    }
                    // Shows the camera screen on the watch and starts the phone's camera activity
                    // as a new task.
                    case 6: {
                        Message msg_camera = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                        msg_camera.arg1 = Protocol.EVENT_CAMERA;
                        taskThread.handler.sendMessage(msg_camera);

                        Intent intent_camera = new Intent(getBaseContext(), CameraActivity17.class);
                        intent_camera.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent_camera);
                        break;
                    }
                    // message[1] of 0 reports lost packets; the ids follow from index 7 and are
                    // resent from lastPacks.
                    case 7: {
                        Log.e("Package ACK", "#######Package ACK######" + message[0]);
                        if (message[1] == 0) {
                            // resend the packets reported as lost
                            int len = value[1] & (value[2] & 0xff00) + 255;
                            // The id count is clamped to 0..value.length - 7 so the copy loop
                            // never reads past the notification.
                            int data_len = Math.max(0, Math.min(len - 6, value.length - 7));
                            Log.e("Package lost", "Package lost " + data_len);
                            byte[] lostPack = new byte[data_len];
                            for (int i = 0; i < data_len; i++) {
                                lostPack[i] = value[i + 7];
                                Log.e("lost packge", lostPack[i] + " ");
                            }
                            Message msg_ack = taskThread.handler.obtainMessage(Protocol.MSG_ACK);
                            msg_ack.obj = lostPack;
                            taskThread.handler.sendMessage(msg_ack);
                        }
                        break;
                    }
                    // message[1] is the key: 1 previous, 2 enter, 3 next, 4 back; the effect
                    // depends on where_am_i.
                    case 8: // key press
                        switch (message[1]) {
                            case 1: // Forward & previous
                                switch (where_am_i) {
                                    // On the weather, call-log and SMS-log screens, previous moves
                                    // one page toward the newest and does nothing on page 0.
                                    case 1:
                                        if (weather_log_page > 0) {
                                            weather_log_page--;
                                            Message msg_weather_next = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                                            msg_weather_next.arg1 = Protocol.EVENT_WEATHER;
                                            taskThread.handler.sendMessage(msg_weather_next);
                                        }
                                        break;
                                    case 2:
                                        if (call_log_page > 0) {
                                            call_log_page--;
                                            Message msg_call_log_next = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                                            msg_call_log_next.arg1 = Protocol.EVENT_CALLLOG;
                                            taskThread.handler.sendMessage(msg_call_log_next);
                                        }
                                        break;
                                    case 3:
                                        if (sms_log_page > 0) {
                                            currentPage = 0;
                                            sms_log_page--;
                                            Message msg_sms_log_previous = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                                            msg_sms_log_previous.arg1 = Protocol.EVENT_SMSLOG;
                                            taskThread.handler.sendMessage(msg_sms_log_previous);
                                        }
                                        break;
                                    // On the music screen previous skips to the earlier track; on
                                    // the camera screen every navigation key broadcasts the
                                    // take-picture action.
                                    case 5: {
                                        Intent intent_pre = new Intent("com.android.music.musicservicecommand");
                                        intent_pre.putExtra("command", "previous");
                                        sendBroadcast(intent_pre);
                                        break;
                                    }
                                    case 6: {
                                        Intent camera = new Intent("pan.linktop.camera.action.take");
                                        sendBroadcast(camera);
                                        break;
                                    }
                                    // Steps backwards to the nearest enabled style, wrapping: with
                                    // six styles, current 0 and style 5 enabled, i = 1 gives (0 -
                                    // 1 + 6) % 6 = 5. If no other style is enabled, new_style
                                    // stays equal to the current one and nothing changes.
                                    case 130: {
                                        int cur_style = parameters.getCurrentStyle();
                                        int new_style = cur_style;
                                        for (int i = 1; i <= parameters.getWatchStyle().length; i++) {
                                            if (parameters.getWatchStyle()[(cur_style - i + parameters.getWatchStyle().length)
                                                    % parameters.getWatchStyle().length]) {
                                                new_style = (cur_style - i + parameters.getWatchStyle().length)
                                                        % parameters.getWatchStyle().length;
                                                break;
                                            }
                                        }
                                        // A change is saved, broadcast with the new index in
                                        // "page", and drawn by reposting updateScreen.
                                        if (new_style != cur_style && changeWatchStyle) {
                                            parameters.setCurrentStyle(new_style);
                                            Intent intent_watch_pre = new Intent(ACTION_WATCH_STYLE_CHANGED);
                                            intent_watch_pre.putExtra("page", new_style);
                                            sendBroadcast(intent_watch_pre);
                                            screen_handler.removeCallbacks(updateScreen);
                                            screen_handler.post(updateScreen);
                                            changeWatchStyle = false;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            case 2: // Enter
                                switch (where_am_i) {
                                    // Enter on the SMS log shows the next text page of a long
                                    // message, and after the last page returns to its first.
                                    case 3:
                                        if (currentPage < maxPage) {
                                            currentPage++;
                                            Message msg_sms_log_previous = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                                            msg_sms_log_previous.arg1 = Protocol.EVENT_SMSLOG;
                                            taskThread.handler.sendMessage(msg_sms_log_previous);
                                        } else {
                                            currentPage = 0;
                                            Message msg_sms_log_next = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                                            msg_sms_log_next.arg1 = Protocol.EVENT_SMSLOG;
                                            taskThread.handler.sendMessage(msg_sms_log_next);
                                        }
                                        break;
                                    // Enter toggles playback according to the last reported play
                                    // state.
                                    case 5:
                                        if (music_playing) {
                                            Intent intent_pause = new Intent("com.android.music.musicservicecommand");
                                            intent_pause.putExtra("command", "pause");
                                            sendBroadcast(intent_pause);
                                        } else {
                                            Intent intent_play = new Intent("com.android.music.musicservicecommand");
                                            intent_play.putExtra("command", "play");
                                            sendBroadcast(intent_play);
                                        }
                                        break;
                                    case 6: {
                                        Intent camera = new Intent("pan.linktop.camera.action.take");
                                        sendBroadcast(camera);
                                        break;
                                    }
                                    // Enter on the main screen only records that the watch moved
                                    // to its menu.
                                    case 130:
                                        where_am_i = Protocol.MSG_MENU;
                                        break;
                                    // Enter on screen 253 shows the text of the last received SMS.
                                    case 253: {
                                        Message msg_sms_read = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                                        msg_sms_read.arg1 = Protocol.EVENT_READ_SMS;
                                        taskThread.handler.sendMessage(msg_sms_read);
                                        break;
                                    }
                                    case 254:
                                        // reject the incoming call
                                        if (miss_log.new_calls > 0)
                                            miss_log.new_calls--;
                                        try {
                                            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                            // getITelephony is a private TelephonyManager method
                                            // reached by reflection; any failure is logged and the
                                            // watch still goes back to its previous screen.
                                            Class<?> c = Class.forName(tm.getClass().getName());
                                            Method m = c.getDeclaredMethod("getITelephony");
                                            m.setAccessible(true);
                                            ITelephony telephonyService = (ITelephony) m.invoke(tm);
                                            // endCall is hidden from the SDK, so it is reached
                                            // through reflection too.
                                            telephonyService.getClass().getMethod("endCall").invoke(telephonyService);
                                        } catch (Exception e) {
                                            Log.d("exception", e.getMessage());
                                        }
                                        watchGoback();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3: // Backward & next
                                switch (where_am_i) {
                                    // Next moves one page toward older entries and stops at the
                                    // last page: weather stops at page 2, and the call log at
                                    // call_log_pages - 1.
                                    case 1:
                                        if (weather_log_page < weather_log_pages - 1) {
                                            weather_log_page++;
                                            Message msg_weather_next = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                                            msg_weather_next.arg1 = Protocol.EVENT_WEATHER;
                                            taskThread.handler.sendMessage(msg_weather_next);
                                        }
                                        break;
                                    case 2:
                                        if (call_log_page < call_log_pages - 1) {
                                            call_log_page++;
                                            Message msg_call_log_previous = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                                            msg_call_log_previous.arg1 = Protocol.EVENT_CALLLOG;
                                            taskThread.handler.sendMessage(msg_call_log_previous);
                                        }
                                        break;
                                    case 3:
                                        // The SMS log wraps: past the oldest message it returns to
                                        // the newest with sms_log_page 0.
                                        if (sms_log_page < sms_log_pages - 1) {
                                            currentPage = 0;
                                            sms_log_page++;
                                            Message msg_sms_log_previous = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                                            msg_sms_log_previous.arg1 = Protocol.EVENT_SMSLOG;
                                            taskThread.handler.sendMessage(msg_sms_log_previous);
                                        } else {
                                            currentPage = 0;
                                            sms_log_page = 0;
                                            Message msg_sms_log_previous = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                                            msg_sms_log_previous.arg1 = Protocol.EVENT_SMSLOG;
                                            taskThread.handler.sendMessage(msg_sms_log_previous);
                                        }
                                        break;
                                    case 5: {
                                        Intent intent_next = new Intent("com.android.music.musicservicecommand");
                                        intent_next.putExtra("command", "next");
                                        sendBroadcast(intent_next);
                                        break;
                                    }
                                    case 6: {
                                        Intent camera = new Intent("pan.linktop.camera.action.take");
                                        sendBroadcast(camera);
                                        break;
                                    }
                                    // Steps forward to the nearest enabled style, wrapping: with
                                    // six styles, current 4 and style 0 enabled but not 5, i = 1
                                    // checks 5 and i = 2 picks (4 + 2) % 6 = 0.
                                    case 130: {
                                        int cur_style = parameters.getCurrentStyle();
                                        int new_style = cur_style;
                                        for (int i = 1; i <= parameters.getWatchStyle().length; i++) {
                                            if (parameters.getWatchStyle()[(cur_style + i) % parameters.getWatchStyle().length]) {
                                                new_style = (cur_style + i) % parameters.getWatchStyle().length;
                                                break;
                                            }
                                        }
                                        if (new_style != cur_style && changeWatchStyle) {
                                            parameters.setCurrentStyle(new_style);
                                            screen_handler.removeCallbacks(updateScreen);
                                            screen_handler.post(updateScreen);
                                            Intent intent_watch_next = new Intent(ACTION_WATCH_STYLE_CHANGED);
                                            intent_watch_next.putExtra("page", new_style);
                                            sendBroadcast(intent_watch_next);
                                            changeWatchStyle = false;
                                        }
                                        break;
                                    }
                                    // Next on screen 251 records the main screen as current
                                    // without redrawing it.
                                    case 251:
                                        where_am_i_last = where_am_i;
                                        where_am_i = Protocol.MSG_UPDATE_LCD;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Back is acknowledged to the watch before any action, so the
                            // acknowledgement is queued ahead of anything the action sends.
                            case 4: { // Back
                                Message msg_ack_back = taskThread.handler.obtainMessage(Protocol.MSG_KEY_ACK);
                                msg_ack_back.arg1 = 139;
                                taskThread.handler.sendMessage(msg_ack_back);
                                switch (where_am_i) {
                                    // Back on the camera screen closes the phone camera; if the
                                    // phone opened it, the previous watch screen is restored,
                                    // otherwise the watch is marked as in its menu.
                                    case 6: {
                                        Intent camera = new Intent("pan.linktop.camera.action.finish");
                                        sendBroadcast(camera);
                                        if (camera_from_app) {
                                            camera_from_app = false;
                                            watchGoback();
                                        } else {
                                            where_am_i_last = where_am_i;
                                            where_am_i = Protocol.MSG_MENU;
                                        }
                                        break;
                                    }
                                    case 130:
                                        where_am_i_last = where_am_i;
                                        where_am_i = Protocol.MSG_MENU;
                                        break;
                                    // Back on these interrupt screens restores the screen shown
                                    // before them.
                                    case 249:
                                    case 252:
                                    case 253:
                                        watchGoback();
                                        break;
                                    // Back on screen 251 redraws the main screen.
                                    case 251:
                                        screen_handler.removeCallbacks(updateScreen);
                                        screen_handler.post(updateScreen);
                                        break;
                                    // During a ringing or active call, Back silences the ringer
                                    // and leaves the call running; the idle state later restores
                                    // the normal ringer mode.
                                    case 254:
                                        if (!call_idle) {
                                            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                                            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                            
                                            watchGoback();
                                        }
                                        break;
                                    // Any other screen is treated as a return to the menu.
                                    default:
                                        where_am_i_last = where_am_i;
                                        where_am_i = Protocol.MSG_MENU;
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    // The watch can block main-screen redraws (0) or allow them again (1);
                    // allowing also drops a queued updateScreen.
                    case 9:
                        switch (message[1]) {
                            case 0:
                                control_allowed = false;
                                break;
                            case 1:
                                control_allowed = true;
                                screen_handler.removeCallbacks(updateScreen);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Battery voltage is two signed bytes joined as text: 3 and 8 give "3.8",
                    // broadcast in the "battery" extra.
                    case 11: {
                        if (value.length <= 7) {
                            break;
                        }
                        int digit = value[6];
                        int decimal = value[7];
                        String number = digit + "." + decimal;
                        Intent intent_battery = new Intent("com.zendatro.trakdotwatch.UPDATE_BATTERY");
                        intent_battery.putExtra("battery", number);
                        sendBroadcast(intent_battery);
                        break;
                    }
                    case 12:
                        disconnect();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * What codes for SendThread's handler: start sends a stream, packets-lost resends from
     * lastPacks.
     */
    private static final int DATA_REQUEST_START = 0;
    private static final int DATA_WRITE_SUCCESS = 1;
    private static final int DATA_WRITE_FAIL = 2;
    private static final int DATA_REQUEST_END = 3;
    private static final int DATA_PACKETS_LOST = 5;

    /**
     * 600000 ms, the same ten minutes setWatchdog computes inline.
     */
    private static final int WATCHDOG_DELAY = 1000 * 60 * 10;

    /**
     * Created on the service's main thread, so GATT callbacks posting here run their work on the
     * main thread.
     */
    private Handler mHandler = new Handler();
    private int SCAN_PERIOD = 10000;
    /**
     * True after a user-requested disconnect: the scan callback will not reconnect and a drop is
     * reported as manual; cleared on the next connection.
     */
    private boolean manuallyDisconnect = false;
    private boolean watchGoback = false;
    /**
     * True while a connection is pending its 7-second stability check; a disconnect clears it so
     * the check leaves the count alone.
     */
    private boolean resetCount = true;
    
    private Handler dealWithConnectionHandler = new Handler();
    /**
     * Runs 7 seconds after a connection: if the link has not dropped since, the disconnect counter
     * is cleared; the loop body runs at most once because it sets resetCount false.
     */
    private Runnable dealWithConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            while(resetCount) {
                disconnectNConnectCount = 0;
                resetCount = false;
            }
            Log.e("disconnectNConnectCount", disconnectNConnectCount+"****");
        }        
    };
    
    /**
     * Any state other than STATE_CONNECTED, including the initial 5 used when there is no client,
     * yields false.
     */
    public boolean isConnected(BluetoothDevice device) {
        int connectState = 5;
        if (mBluetoothGatt != null) {
            connectState = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        }

        return connectState == BluetoothProfile.STATE_CONNECTED;
    }

    /** Start a foreground task that shows a notification opening the app. */
    public void startServiceForeground() {
        Notification notification = new Notification(R.drawable.ic_launcher, getText(R.string.app_name), System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(this, getText(R.string.trakdot_service), getText(R.string.foreground), pendingIntent);
        // The notification opens MainActivity when tapped; onDestroy removes it with
        // stopForeground(true).
        startForeground(ONGOING_NOTIFICATION, notification);
    }

    private PowerManager.WakeLock wakeLock;
    /**
     * TaskThread waits on lock after each command, and every notification from the watch notifies
     * it.
     */
    private Object lock = new Object();
    private Object wakeLocker = new Object();

    private SmsReceiver smsReceiver;
    private CallStateReceiver callStateReceiver;

    /**
     * Reacts to phone state changes by reading the current state from TelephonyManager rather than
     * from the intent extras.
     */
    private class CallStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                switch (tm.getCallState()) {
                    // Ringing counts a new missed call until answered, blocks redraws through the
                    // interrupt screen and shows "number\nname" when a contact matches, else only
                    // the number.
                    case TelephonyManager.CALL_STATE_RINGING: { // incoming
                        Log.e("call state ringing", "call state ringing");
                        miss_log.new_calls++;
                        call_idle = false;
                        call_incoming = true;
                        screen_handler.removeCallbacks(updateScreen);
                        String incoming_number = intent.getStringExtra("incoming_number");
                        Message msg_call = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                        msg_call.arg1 = Protocol.EVENT_INCALL;
                        String call_name = incoming_number;
                        ContentResolver cr = getContentResolver();
                        Cursor cursor = cr.query(
                                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, incoming_number),
                                new String[] { "_id", "number", "display_name", "type" }, null, null, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToPosition(0);
                            call_name = call_name + "\n" + cursor.getString(cursor.getColumnIndex("display_name"));                            
                        }
                        cursor.close();
                        msg_call.obj = call_name;
                        taskThread.handler.sendMessage(msg_call);
                        break;
                    }
                    // Call ended: the ringer returns to normal, and if the call had rung in, the
                    // watch goes back to the menu or to the screen shown before the call.
                    case TelephonyManager.CALL_STATE_IDLE: { // Idle
                        Log.e("call state idle", "call state idle "+ where_am_i_last);
                        audioClose = false;
                        call_idle = true;
                        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        if (call_incoming) {
                            call_incoming = false;
                            if (where_am_i_last == Protocol.MSG_MENU) {
                                Message msg_call_return = taskThread.handler.obtainMessage(Protocol.MSG_RETURN_MESSAGE);
                                msg_call_return.arg1 = Protocol.EVENT_OTHER;
                                msg_call_return.obj = null;
                                taskThread.handler.sendMessage(msg_call_return);
                            } else {
                                incomingCallGoBack();
                            }
                        }
                        break;
                    }
                    // Answering counts the call as not missed; the return to the previous screen
                    // mirrors the idle case.
                    case TelephonyManager.CALL_STATE_OFFHOOK: // Off hook
                        Log.e("call state offhook", "call state offhook"+ where_am_i_last);
                        if (miss_log.new_calls > 0) {
                            miss_log.new_calls--;
                        }
                        call_idle = false;
                        call_offhook = true;
                        if (call_incoming) {
                            call_incoming = false;
                            if (where_am_i_last == Protocol.MSG_MENU) {
                                Message msg_call_return = taskThread.handler.obtainMessage(Protocol.MSG_RETURN_MESSAGE);
                                msg_call_return.arg1 = Protocol.EVENT_OTHER;
                                msg_call_return.obj = null;
                                taskThread.handler.sendMessage(msg_call_return);
                            } else {
                                incomingCallGoBack();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fills the shared new_sms from the first PDU and shows the sender on the watch's SMS
     * interrupt screen.
     */
    private class SmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SMS_RECEIVED)) {
                // Counted before the extras are checked, so even a broadcast without PDUs raises
                // the unseen count.
                miss_log.new_sms++;
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Object[] obj = (Object[]) bundle.get("pdus");
                    int len = obj.length;
                    SmsMessage[] sm = new SmsMessage[len];
                    for (int i = 0; i < len; i++) {
                        sm[i] = SmsMessage.createFromPdu((byte[]) obj[i]);
                    }
                    screen_handler.removeCallbacks(updateScreen);

                    // Only the first PDU's sender, body and timestamp are used.
                    String number = sm[0].getDisplayOriginatingAddress();
                    new_sms.number = number;
                    new_sms.name = null;
                    ContentResolver cr = getContentResolver();
                    Cursor cursor = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number),
                            new String[] { "_id", "number", "display_name", "type" }, null, null, null);

                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToPosition(0);
                        new_sms.name = cursor.getString(cursor.getColumnIndex("display_name"));
                        // The watch shows "number\nname" when a contact matches, else just the
                        // number.
                        number += "\n" + new_sms.name;
                    }
                    cursor.close();

                    new_sms.text = sm[0].getMessageBody();

                    SimpleDateFormat fmt = null;
                    if (parameters.getTimeFormat() == 0) {
                        fmt = new SimpleDateFormat("MM-dd hh:mma", Locale.US);
                    } else {
                        fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
                    }
                    // Formatted with the same 12- or 24-hour rule as the logs and kept in new_sms
                    // for the read-SMS screen.
                    new_sms.dt = fmt.format(new Date(sm[0].getTimestampMillis())).toLowerCase(Locale.US);
                    String sms = number;
                    Message msg_sms = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                    msg_sms.arg1 = Protocol.EVENT_INSMS;
                    msg_sms.obj = sms;
                    taskThread.handler.sendMessage(msg_sms);
                }
            }
        }
    }

    /**
     * Owns all characteristic writes: each packet is written without response and the thread waits
     * for onCharacteristicWrite before sending the next, so writes never overlap.
     */
    private class SendThread extends Thread {

        public Handler handler;
        List<byte[]> packs;
        private int count;

        public boolean on = true; // flag for thread cycle

        /**
         * Quitting the Looper ends loop() in run(); with on already false the trailing sleep loop
         * exits at once.
         */
        public void finish() {
            on = false;
            if (handler != null) {
                handler.getLooper().quit();
            }
        }

        @Override
        public void run() {

            // The handler is created inside run(), so it is null until this thread has started
            // running.
            Looper.prepare();
            handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case DATA_REQUEST_START: // send data stream
                            packs = (List<byte[]>) msg.obj;
                            for (int i = 0; i < packs.size(); i++) {
                                byte[] data = packs.get(i);

                                // A packet is skipped, not retried, if the characteristic, the
                                // client or the adapter is unavailable at that moment.
                                if (data != null && mGattWriteCharacteristic != null && mBluetoothGatt != null
                                        && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                    if (DEBUG) {
                                        String log = "";
                                        for (int k = 0; k < data.length; k++) {
                                            log += String.format("%1$02x", data[k]);
                                        }
                                        Log.i("send data" + Integer.toString(i), log+" data length"+data[1]);
                                    }

                                    // The lock is taken before the write so the callback's notify
                                    // cannot run before this thread starts waiting.
                                    synchronized (dataSendLock) {
                                        if (mGattWriteCharacteristic != null) {
                                            mGattWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                            mGattWriteCharacteristic.setValue(data);
                                            if (mBluetoothGatt != null) {
                                                mBluetoothGatt.writeCharacteristic(mGattWriteCharacteristic);
                                            }
                                        }

                                        // wait until the write callback notifies or the timeout passes
                                        try {
                                            // Waits up to 3 seconds per packet; when no write
                                            // callback comes, the timeout lets the stream
                                            // continue.
                                            dataSendLock.wait(3000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // Only multi-packet streams are kept for resends; a single-packet
                            // stream leaves the previous list in place.
                            if (packs.size() > 1) {
                                lastPacks = packs;
                            }
                            break;
                        case DATA_PACKETS_LOST: { // re-send lost data
                            byte[] lost_packet_id = (byte[]) msg.obj;
                            for (int i = 0; i < lost_packet_id.length; i++) {
                                // Ids come as signed bytes, so values 128..255 read as negative
                                // and, like ids past the list end, are skipped.
                                if (lastPacks == null || lost_packet_id[i] < 0 || lost_packet_id[i] >= lastPacks.size()) {
                                    continue;
                                }
                                byte[] data = lastPacks.get(lost_packet_id[i]);

                                if (lost_packet_id != null && mGattWriteCharacteristic != null
                                        && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                    if (DEBUG) {
                                        String log = "";
                                        for (int k = 0; k < data.length; k++) {
                                            log += String.format("%1$02x", data[k]);
                                        }
                                        Log.i("send data" + Integer.toString(i), log+" data length"+data[1]);
                                    }

                                    synchronized (dataSendLock) {
                                        mGattWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                        mGattWriteCharacteristic.setValue(data);
                                        mBluetoothGatt.writeCharacteristic(mGattWriteCharacteristic);

                                        try {
                                            dataSendLock.wait(3000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            };
            // Blocks here, handling messages, until finish() quits the Looper.
            Looper.loop();

            while (on) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * When false, updateScreen and the minute tick skip drawing the main screen; interrupt screens
     * and the camera set it false and going back sets it true.
     */
    private boolean control_allowed = true;
    private long updatetime_next = 0;
    private long wait_timestamp = 0;
    /**
     * Timestamp and code of the last handled watch message, used to drop a repeat within 800 ms.
     */
    private long msg_timestamp = 0;
    private int last_message = 0;
    /**
     * Receives Weather results on the main thread: what 1 with a "status" of "weather" carries the
     * lines in obj and the pressure in arg1.
     */
    private Handler weather_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (!msg.getData().isEmpty()) {
                        String status = msg.getData().getString("status");
                        if (status.equals("weather")) {
                            Log.e("", "weather updated!!!!!");

                            weatherUpdated = true;
                            weathers = (List<String>) msg.obj;
                            // A zero arg1 keeps the previous pressure value.
                            if (msg.arg1 != 0) {
                                pressureData = msg.arg1;
                            }
                            // After new weather, pressure is sent and the main screen redrawn, and
                            // the fetch time is stamped for the age checks.
                            sendAtmospherePressure();
                            screen_handler.removeCallbacks(updateScreen);
                            screen_handler.post(updateScreen);
                            weather.setTimeStamp(new Date());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Fetches weather only when Wi-Fi or mobile data is connected; any exception is printed and
     * dropped.
     */
    public Runnable updateWeather = new Runnable() {
        @Override
        public void run() {
            Log.e("", "updating weather");
            try {
                if (connectToNetwork()) {
                    Log.e("", "updating weather2");
                    weather.startGetWeathers();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Main-thread handler that queues updateScreen; callers remove before posting so at most one
     * is pending.
     */
    private Handler screen_handler = new Handler();
    /**
     * True at start and after each disconnect, so the first updateScreen after connecting pushes
     * the clock.
     */
    private boolean updateTimeWhenConnected = true;
    /**
     * Redraws the main screen when allowed, refreshes stale weather, and once per connection
     * pushes the time, requests battery and applies the lost-device reminder setting.
     */
    public Runnable updateScreen = new Runnable() {

        @Override
        public void run() {
            if (control_allowed) {
                Log.v(TAG, "--------------updateScreen Runnable Allowed---------");
                
                Message msg_lcd = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                msg_lcd.arg1 = Protocol.EVENT_MAIN_STYLE;
                taskThread.handler.sendMessage(msg_lcd);

                // A null timestamp means no weather since the last disconnect, so a fetch starts;
                // pressure is resent only if a previous fetch already produced data.
                if (weather.getTimeStamp() == null) {
                    weather_handler.post(updateWeather);
                    if (weatherUpdated) {
                        sendAtmospherePressure();
                    }
                } else {
                    Date now = new Date();
                    // Age is computed in whole hours with integer division: 59 hours 59 minutes
                    // gives 59, below the 60-hour threshold, so no refetch.
                    if ((now.getTime() - weather.getTimeStamp().getTime()) / 1000 / 60 / 60 >= 60) {
                        weather_handler.post(updateWeather);
                        sendAtmospherePressure();
                    }
                }
            }
            if (updateTimeWhenConnected) {
                Message msg_time = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_TIME);
                taskThread.handler.sendMessage(msg_time);
                updateTimeWhenConnected = false;
            }
            // batteryCount is -1 only right after a connection, so this block runs once per link.
            if (batteryCount == -1) {
                Message msg_battery = taskThread.handler.obtainMessage(Protocol.MSG_REQUEST);
                msg_battery.arg1 = Protocol.EVENT_BATT;
                taskThread.handler.sendMessage(msg_battery);
                batteryCount = 0;
                
                if (getParameters().isStartDeviceLostReminder()) {
                    startDeviceLostReminder();
                } else {
                    stopDeviceLostReminder();
                }
            }
        }

    };
    
    /** 1 minute update time on watch */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After the first request resets the count to 0, the tick at count 15 requests again
            // and resets it, then the increment makes it 1, so later requests come every 15 ticks.
            if (batteryCount == 15) {
                Message msg_battery = taskThread.handler.obtainMessage(Protocol.MSG_REQUEST);
                msg_battery.arg1 = Protocol.EVENT_BATT;
                taskThread.handler.sendMessage(msg_battery);
                batteryCount = 0;
            }
            batteryCount++;
            
            // While allowed, the main screen is redrawn each minute and weather older than 25
            // whole hours is refetched.
            if (control_allowed) {
                Log.v(TAG, "--------------updateScreen Runnable Allowed---------");
                
                Message msg_lcd = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                msg_lcd.arg1 = Protocol.EVENT_MAIN_STYLE;
                taskThread.handler.sendMessage(msg_lcd);

                Date now = new Date();
                if (weather.getTimeStamp() != null) {
                    if ((now.getTime() - weather.getTimeStamp().getTime()) / 1000 / 60 / 60 >= 25) {
                        weather_handler.post(updateWeather);
                    }
                }

            }
            // The clock is pushed every minute whether or not redraws are allowed.
            Message msg_time = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_TIME);
            taskThread.handler.sendMessage(msg_time);
        }
    };

    /**
     * Stores the city on the Weather helper and starts a fetch on the main thread.
     */
    public void startGetWeather(String Location) {
        weather.setCity(Location);
        weather_handler.post(updateWeather);
    }

    /**
     * The phone camera screen closing returns the watch to its previous screen, but only while the
     * watch still shows the camera.
     */
    private BroadcastReceiver cameraGobackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            String activity = "com.zendatro.mainservice.action.CAMERAGOBACK";
            if (arg1.getAction().equalsIgnoreCase(activity)) {
                if (where_am_i == Protocol.MSG_CAMERA) {
                    watchGoback();
                }
            }
        }
    };

    /**
     * Calendar reminders interrupt the watch only when the calendar setting is on; the pending
     * main-screen refresh is dropped first.
     */
    private BroadcastReceiver calendarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (arg1.getAction().equalsIgnoreCase(ACTION_CALENDAR_REMINDER)) {
                if (parameters.getCalendarState()) {
                    screen_handler.removeCallbacks(updateScreen);
                    Message msg_calendar = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                    msg_calendar.arg1 = Protocol.EVENT_CALENDAR;
                    msg_calendar.obj = null;
                    taskThread.handler.sendMessage(msg_calendar);
                }
            }
        }
    };

    /**
     * Any connectivity change that leaves an active connected network starts a weather fetch.
     */
    private BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    weather_handler.post(updateWeather);
                }
            }
        }
    };

    /**
     * Every music broadcast updates the saved track and play state; the watch redraws only while
     * its music screen is showing.
     */
    private BroadcastReceiver musicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.android.music.metachanged") || action.equals("com.android.music.queuechanged")
                || action.equals("com.android.music.playbackcomplete") || action.equals("com.android.music.playstatechanged")) {
                music_track = intent.getStringExtra("track");
                music_playing = intent.getBooleanExtra("playing", false);

                String music = music_playing ? ("true" + "\n" + music_track) : ("false" + "\n" + music_track);
                if (where_am_i == Protocol.MSG_MUSIC) {
                    Message msg_music = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
                    msg_music.arg1 = Protocol.EVENT_MUSIC;
                    msg_music.obj = music;
                    taskThread.handler.sendMessage(msg_music);
                }
            }
        }
    };

    /**
     * Same as posting the updateWeather runnable: the fetch runs on the main thread.
     */
    public void updateWeather() {
        weather_handler.post(updateWeather);
    }

    /**
     * Last received SMS, filled by SmsReceiver and shown by the read-SMS screen.
     */
    private Sms_Log new_sms = new Sms_Log();
    /**
     * Counts connects plus disconnects since the last stable connection; the values 3 and 4 at a
     * disconnect trigger the adapter restart.
     */
    protected int disconnectNConnectCount = 0;
    
    /**
     * Pairs SendThread's per-packet wait with onCharacteristicWrite's notify.
     */
    private Object dataSendLock = new Object();
    /**
     * Offset into the current SMS text where the next page starts; 0 means the message starts from
     * its beginning.
     */
    private int startIndex = 0;
    
    /**
     * Mirrors the bit order of a byte: 0x01 becomes 0x80 and 0x06 (bits 1 and 2) becomes 0x60
     * (bits 6 and 5). Sign extension in the shift only ever brings bit 7 into bit 0 on the last
     * step, so negative inputs reverse correctly too.
     */
    public byte reverseByte(byte b) {
        byte n = 0;
        for (int i = 7; i >= 0; i--) {
            n += (byte) ((b & 1) << i);
            b >>>= 1;
        }
        return n;
    }

    private void showMessage(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * TaskThread handles this by blocking redraws, marking the camera as opened from the phone and
     * showing the camera screen.
     */
    public void startCameraOnWatch() {
        showMessage("####CameraOn######");
        Message msg_camera = taskThread.handler.obtainMessage(Protocol.MSG_UPDATE_LCD);
        msg_camera.arg1 = Protocol.EVENT_CAMERA_EXTRA;
        taskThread.handler.sendMessage(msg_camera);
    }
    
    /**
     * Serializes watch commands: each message is turned into a send, then the thread waits up to 8
     * seconds for any notification from the watch plus 500 ms before the next, so commands reach
     * the watch one at a time.
     */
    private class TaskThread extends Thread {
        public Handler handler;
        public boolean on = true;
        /**
         * Per-message flags that let key acknowledgements and lost-packet resends skip the reply
         * wait.
         */
        protected boolean msg_key_ack;
        protected boolean packsLost;

        public void finish() {
            on = false;
            if (handler != null) {
                handler.getLooper().quit();
            }
        }

        @Override
        public void run() {
            Looper.prepare();
            
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Lost-packet resends are sent without waiting, so the resend goes out
                        // ahead of queued commands.
                        case Protocol.MSG_ACK:
                            packsLost = true;
                            send2SmartWatch(Protocol.MSG_ACK, Protocol.EVENT_OTHER, msg.obj);
                            break;
                        case Protocol.MSG_UPDATE_TIME:
                            msg_key_ack = false;
                            packsLost = false;
                            send2SmartWatch(Protocol.MSG_UPDATE_TIME, Protocol.EVENT_OTHER, null);
                            break;
                        case Protocol.MSG_UPDATE_LCD:
                            msg_key_ack = false;
                            packsLost = false;
                            switch (msg.arg1) {
                                // Full-screen events record the previous screen in where_am_i_last
                                // before switching where_am_i.
                                case Protocol.EVENT_MAIN_STYLE:
                                    where_am_i_last = where_am_i;
                                    where_am_i = Protocol.MSG_UPDATE_LCD;
                                    send2SmartWatch(Protocol.MSG_UPDATE_LCD, Protocol.EVENT_MAIN_STYLE, null);
                                    break;
                                case Protocol.EVENT_CAMERA:
                                    where_am_i_last = where_am_i;
                                    where_am_i = Protocol.MSG_CAMERA;
                                    send2SmartWatch(Protocol.MSG_UPDATE_LCD, Protocol.EVENT_CAMERA, null);
                                    break;
                                case Protocol.EVENT_MUSIC:
                                    where_am_i_last = where_am_i;
                                    where_am_i = Protocol.MSG_MUSIC;
                                    send2SmartWatch(Protocol.MSG_UPDATE_LCD, Protocol.EVENT_MUSIC, msg.obj);
                                    break;
                                case Protocol.EVENT_CALLLOG:
                                    where_am_i_last = where_am_i;
                                    where_am_i = Protocol.MSG_CALL_LOG;
                                    // The call log and SMS log are queried here on TaskThread, not
                                    // on the main thread.
                                    send2SmartWatch(Protocol.MSG_UPDATE_LCD, Protocol.EVENT_CALLLOG, getCallLog(call_log_page));
                                    break;
                                case Protocol.EVENT_SMSLOG:
                                    where_am_i_last = where_am_i;
                                    where_am_i = Protocol.MSG_SMS_LOG;
                                    send2SmartWatch(Protocol.MSG_UPDATE_LCD, Protocol.EVENT_SMSLOG, getSmsLog(sms_log_page));
                                    break;
                                case Protocol.EVENT_WEATHER:
                                    where_am_i_last = where_am_i;
                                    where_am_i = Protocol.MSG_WEATHER;
                                    send2SmartWatch(Protocol.MSG_UPDATE_LCD, Protocol.EVENT_WEATHER, null);
                                    break;
                                // Interrupt screens keep where_am_i_last when one interrupts
                                // another: from the call log, an SMS then a call still leave
                                // where_am_i_last on the call log, so going back lands there.
                                case Protocol.EVENT_INCALL:
                                    control_allowed = false;
                                    if ((where_am_i != Protocol.MSG_INCALL) && (where_am_i != Protocol.MSG_INSMS) && (where_am_i != Protocol.MSG_INCALENDAR)
                                        && (where_am_i != Protocol.MSG_INSMS_READ)) {
                                        where_am_i_last = where_am_i;
                                    }
                                    where_am_i = Protocol.MSG_INCALL;
                                    send2SmartWatch(Protocol.MSG_UPDATE_LCD, Protocol.EVENT_INCALL, msg.obj);
                                    break;
                                case Protocol.EVENT_INSMS:
                                    control_allowed = false;
                                    if ((where_am_i != Protocol.MSG_INCALL) && (where_am_i != Protocol.MSG_INSMS) && (where_am_i != Protocol.MSG_INCALENDAR)
                                        && (where_am_i != Protocol.MSG_INSMS_READ)) {
                                        where_am_i_last = where_am_i;
                                    }
                                    where_am_i = Protocol.MSG_INSMS;
                                    send2SmartWatch(Protocol.MSG_UPDATE_LCD, Protocol.EVENT_INSMS, msg.obj);
                                    break;
                                case Protocol.EVENT_CALENDAR:
                                    control_allowed = false;
                                    if ((where_am_i != Protocol.MSG_INCALL) && (where_am_i != Protocol.MSG_INSMS) && (where_am_i != Protocol.MSG_INCALENDAR)
                                        && (where_am_i != Protocol.MSG_INSMS_READ)) {
                                        where_am_i_last = where_am_i;
                                    }
                                    where_am_i = Protocol.MSG_INCALENDAR;
                                    send2SmartWatch(Protocol.MSG_UPDATE_LCD, Protocol.EVENT_CALENDAR, msg.obj);
                                    break;
                                // Unlike the other interrupts, reading the SMS leaves
                                // control_allowed unchanged.
                                case Protocol.EVENT_READ_SMS:
                                    if ((where_am_i != Protocol.MSG_INCALL) && (where_am_i != Protocol.MSG_INSMS) && (where_am_i != Protocol.MSG_INCALENDAR)
                                        && (where_am_i != Protocol.MSG_INSMS_READ)) {
                                        where_am_i_last = where_am_i;
                                    }
                                    where_am_i = Protocol.MSG_INSMS_READ;
                                    send2SmartWatch(Protocol.MSG_UPDATE_LCD, Protocol.EVENT_READ_SMS, new_sms);
                                    break;
                                case Protocol.EVENT_CAMERA_EXTRA:
                                    control_allowed = false;
                                    camera_from_app = true;
                                    where_am_i_last = where_am_i;
                                    where_am_i = Protocol.MSG_CAMERA;
                                    send2SmartWatch(Protocol.MSG_UPDATE_LCD, Protocol.EVENT_CAMERA_EXTRA, null);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // The watch returns to its menu, and the previous screen is recorded for
                        // going back.
                        case Protocol.MSG_RETURN_MESSAGE:
                            msg_key_ack = false;
                            packsLost = false;
                            where_am_i_last = where_am_i;
                            where_am_i = Protocol.MSG_MENU;
                            send2SmartWatch(Protocol.MSG_RETURN_MESSAGE, Protocol.EVENT_OTHER, null);
                            break;
                        case Protocol.MSG_BACKLIGHT:
                            msg_key_ack = false;
                            packsLost = false;
                            // Backlight and vibration are read from parameters at send time, so
                            // the latest saved settings go out.
                            send2SmartWatch(Protocol.MSG_BACKLIGHT, Protocol.EVENT_OTHER, parameters.getBackLightState());
                            break;
                        case Protocol.MSG_VIBRATION:
                            msg_key_ack = false;
                            packsLost = false;
                            send2SmartWatch(Protocol.MSG_VIBRATION, Protocol.EVENT_OTHER, parameters.getVibratorState());
                            break;
                        case Protocol.MSG_REQUEST:
                            msg_key_ack = false;
                            packsLost = false;
                            switch (msg.arg1) {
                                case Protocol.EVENT_BATT:
                                    send2SmartWatch(Protocol.MSG_REQUEST, Protocol.EVENT_BATT, null);
                                    break;
                                case Protocol.EVENT_STEP_LENGTH:
                                    send2SmartWatch(Protocol.MSG_REQUEST, Protocol.EVENT_STEP_LENGTH, null);
                                    break;
                                case Protocol.EVENT_CLEAR_COUNTER:
                                    send2SmartWatch(Protocol.MSG_REQUEST, Protocol.EVENT_CLEAR_COUNTER, null);
                                    break;
                                case Protocol.EVENT_DISCONNECT:
                                    send2SmartWatch(Protocol.MSG_REQUEST, Protocol.EVENT_DISCONNECT, null);
                                    break;
                                case Protocol.EVENT_START_TRANSFER:
                                    send2SmartWatch(Protocol.MSG_REQUEST, Protocol.EVENT_START_TRANSFER, null);
                                    break;
                                case Protocol.EVENT_STOP_TRANSFER:
                                    send2SmartWatch(Protocol.MSG_REQUEST, Protocol.EVENT_STOP_TRANSFER, null);
                                    break;
                                case Protocol.EVENT_CLOSE_LOST_WARN:
                                    send2SmartWatch(Protocol.MSG_REQUEST, Protocol.EVENT_CLOSE_LOST_WARN, null);
                                    break;
                                case Protocol.EVENT_START_LOST_WARN:
                                    send2SmartWatch(Protocol.MSG_REQUEST, Protocol.EVENT_START_LOST_WARN, null);
                                    break;
                                case Protocol.EVENT_REQUEST_STEP_WEIGHT:
                                    send2SmartWatch(Protocol.MSG_REQUEST, Protocol.EVENT_REQUEST_STEP_WEIGHT, null);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case Protocol.MSG_KEY_ACK:
                            msg_key_ack = true;
                            packsLost = false;
                            send2SmartWatch(Protocol.MSG_KEY_ACK, Protocol.EVENT_OTHER, msg.obj);
                            break;
                        case Protocol.MSG_ATMOSPHERE_PRESSURE:
                            msg_key_ack = false;
                            packsLost = false;
                            send2SmartWatch(Protocol.MSG_ATMOSPHERE_PRESSURE, Protocol.EVENT_OTHER, pressureData);
                            break;
                        default:
                            break;
                    }
                    
                    // A key acknowledgement or lost-packet resend skips the wait, and nothing
                    // waits while disconnected; otherwise the thread pauses for the watch's reply.
                    if (getStateConnect() && !msg_key_ack && !packsLost) {
                        try {                            
                            synchronized (lock) {
                                // wait for the watch to respond
                                lock.wait(8000); // 8s
                            }
                        } catch (InterruptedException e) {
                            Log.e("SmartWatch", "task thread waits too long!");
                        }
                        // A fixed 500 ms gap after each reply before the next command.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // Blocks here, handling messages, until finish() quits the Looper.
            Looper.loop();

            while (on) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
