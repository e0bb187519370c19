/*
 * Hosts the watch app's main screen: a tab bar whose clock, setting, step and about tabs swap
 * fragments into one container, and a title bar with a connect button and battery and signal
 * icons. It starts and binds MainService, then hands the service a Handler so that connection,
 * RSSI and step messages come back to update the UI on the main thread. Each IParameters call on
 * the activity is forwarded to the service binder, so these calls work only after
 * onServiceConnected. Fragments are removed in onPause and re-added by attachTabContent on resume,
 * on bind, or when device selection returns, while broadcasts bring in screen, setting and battery
 * updates.
 */
package com.zendatro.trakdotwatch18.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.zendatro.trakdotwatch18.R;
import com.zendatro.trakdotwatch18.core.IParameters;
import com.zendatro.trakdotwatch18.core.MainService;
import com.zendatro.trakdotwatch18.core.MainServiceBinder;
import com.zendatro.trakdotwatch18.core.Protocol;
import com.zendatro.trakdotwatch18.core.Weather;
import com.zendatro.trakdotwatch18.fragment.About_Fragment;
import com.zendatro.trakdotwatch18.fragment.Clock_Fragment;
import com.zendatro.trakdotwatch18.fragment.Setting_Fragment;
import com.zendatro.trakdotwatch18.fragment.Step_Fragment;
import com.zendatro.trakdotwatch18.lcd.Block;
import com.zendatro.trakdotwatch18.lcd.Pics2;
import com.zendatro.trakdotwatch18.util.ApplicationImpl;
import com.zendatro.trakdotwatch18.util.DummyTabContent;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class MainActivity extends FragmentActivity implements IParameters {

	/**
	 * Request code for DeviceListActivity; onActivityResult tells it apart from REQUEST_OPEN_BT
	 * (0), the Bluetooth enable request.
	 */
	protected final int REQUEST_SELECT_DEVICE = 4;
	public static final String UPDATE_BATTERY = "com.zendatro.trakdotwatch.UPDATE_BATTERY";
	public static final String UPDATE_SCREEN = "com.zendatro.smartwatch.action.update.screen";
	public static final String UPDATE_SETTING = "com.zendatro.smartwatch.action.update.setting";
	private static final int REQUEST_OPEN_BT = 0;

	/**
	 * Each tag's position must match the TAB_INDEX_* constants below, since attachTabContent and
	 * removeTabContent look fragments up by TAB_TAGS[index] and isTab* add them under the same
	 * tag.
	 */
	private static final String[] TAB_TAGS = { "clock", "setting", "step", "about" };
	/**
	 * The sync tab sits between setting and step in the tab bar but has no fragment, so TabHost
	 * positions differ from TAB_INDEX_* values; tabs are always selected by tag.
	 */
	private static final String TAB_TAG_SYNC = "sync";
	private static final int TAB_INDEX_CLOCK = 0;
	private static final int TAB_INDEX_SETTING = 1;
	private static final int TAB_INDEX_STEP = 2;
	private static final int TAB_INDEX_ABOUT = 3;

	/**
	 * Last tab shown; it is reapplied after binding and on resume, and is the fallback when
	 * attachTabContent gets a tag it does not know.
	 */
	private int iCurrent_Tab = TAB_INDEX_CLOCK;

	private RelativeLayout cTabClock;
	private RelativeLayout cTabSetting;
	private RelativeLayout cTabSynch;
	private RelativeLayout cTabAbout;
	private RelativeLayout cTabStep;

	private BluetoothDevice mBluetoothDevice;
	private SharedPreferences mSharedPreferences;
	private ServiceConnection cServiceConnection;

	protected boolean connected = false;

	private UpdateReceiver updateReceiver;

	private Intent service;
	private MainServiceBinder binder;
	private TabHost.OnTabChangeListener cTabChangeListener;
	private Vibrator vibrator;
	/**
	 * Android reads the pattern as wait, vibrate, pause, vibrate in milliseconds (100 off, 200 on,
	 * 300 off, 400 on), which spans the same 1000 ms that restartBluetooth waits before
	 * re-enabling.
	 */
	private long[] vibrationPattern = {100, 200, 300, 400};
	private Handler mHandler;
	public TabHost cTabHost;
	private TabWidget cTabWidget;
	private Button btnBLE;

	private FragmentTransaction cFT;
	private Clock_Fragment cClockFragment;
	private Setting_Fragment cSettingFragment;
	private About_Fragment cAboutFragment;
	private Step_Fragment cStepFragment;
	private ImageView batteryImageView;
	private ImageView signalImageView;

	protected String recordFragmentTabId;
	
	public MainActivity() {
		// A no-argument Handler binds to the looper of the constructing thread, the main thread,
		// so service messages can touch views directly here.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MainService.STATE_CONNECTING: // connecting
					btnBLE.setBackgroundResource(R.drawable.btngrey);
					btnBLE.setText(R.string.bt_connecting);
					break;
				// Besides updating the button, this branch records the connection in
				// ApplicationImpl, which onResume and the connect button read back later.
				case 6: // connected
					ApplicationImpl.setConnectionState(true);
					btnBLE.setBackgroundResource(R.drawable.btnred);
					btnBLE.setText(R.string.bt_disconnect);
					manualDisconnect = false;
					break;
				case 7: // disconnected
					ApplicationImpl.setConnectionState(false);
					btnBLE.setBackgroundResource(R.drawable.btngreen);
					btnBLE.setText(R.string.bt_connect);
					// Resetting the count means the three-tap Bluetooth restart in the button
					// listener starts over after every real disconnect.
					manualDisconnectCount = 0;
					manualDisconnect = false;
					break;
				case MainService.BLE_CONNECT_MSG: // show connected state
					btnBLE.setBackgroundResource(R.drawable.btnred);
					btnBLE.setText(R.string.bt_disconnect);
					manualDisconnect = false;
					break;
				case MainService.BLE_DISCONNECT_MSG: // show disconnected state
					btnBLE.setBackgroundResource(R.drawable.btngreen);
					btnBLE.setText(R.string.bt_connect);
					manualDisconnectCount = 0;
					manualDisconnect = false;
					break;
				case MainService.GATT_CHARACTERISTIC_RSSI_MSG: // signal strength
					int rssi = msg.getData().getInt("RSSI");
					Log.e("rssi", rssi + " ");
					// Maps signal strength to five icons; for example -85 fails the first two
					// tests and meets the -80 to -90 band, so s3 is shown; anything below -96
					// shows s1.
					if (rssi >= -65) {
						signalImageView.setImageResource(R.drawable.s5);
					} else if (rssi < -65 && rssi >= -80) {
						signalImageView.setImageResource(R.drawable.s4);
					} else if (rssi < -80 && rssi >= -90) {
						signalImageView.setImageResource(R.drawable.s3);
					} else if (rssi < -90 && rssi >= -96) {
						signalImageView.setImageResource(R.drawable.s2);
					} else {
						signalImageView.setImageResource(R.drawable.s1);
					}
					break;
				case MainService.SPORT_DATA_TRANSFER: // step data from the watch
					Bundle stepData = msg.getData();
					int stepRunning = stepData.getInt("StepRunning");
					// Step count and time interval travel in arg1 and arg2 and are rebroadcast
					// under the "updateSportData" action for whichever receiver listens.
					Intent intent = new Intent("updateSportData");
					intent.putExtra("Steps", msg.arg1);
					intent.putExtra("TimeInterval", msg.arg2);
					sendBroadcast(intent);
					break;
				default:
					break;
				}
			}
		};
		
		cServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Parameters are saved before finishing, because losing the service also ends this
				// screen.
				if (binder != null) {
					binder.saveParameters();
				}
				finish();
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The parameter shadows the field, hence the explicit MainActivity.this qualifier.
				MainActivity.this.binder = (MainServiceBinder) binder;
				MainActivity.this.binder.setActivityHandler(mHandler);
				// Fragments are attached only once the binder exists, because they read settings
				// through this activity's binder-backed getters.
				cTabHost.setCurrentTabByTag(TAB_TAGS[iCurrent_Tab]);
				attachTabContent(TAB_TAGS[iCurrent_Tab]);
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		batteryImageView.setVisibility(View.VISIBLE);
		signalImageView.setVisibility(View.GONE);
		connected = ApplicationImpl.isConnectionState();
		if (!connected) {
			btnBLE.setText(R.string.bt_connect);
			btnBLE.setBackgroundResource(R.drawable.btngreen);
		} else {
			btnBLE.setText(R.string.bt_disconnect);
			btnBLE.setBackgroundResource(R.drawable.btnred);
		}
		// Before the first bind, binder is null and onServiceConnected attaches the tab instead.
		if (binder != null) {
				attachTabContent(TAB_TAGS[iCurrent_Tab]);
		}

		// get last saved mBluetoothDevice
		final String strAddress = mSharedPreferences.getString("deviceAddress", null);
		if (strAddress != null) {
			// The saved address is turned back into a device object, so that a later
			// connect-button tap knows a device was chosen before.
			mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(strAddress);
		}
	}

	@Override
	protected void onPause() {
		batteryImageView.setVisibility(View.GONE);
		signalImageView.setVisibility(View.GONE);
		// Fragments are removed rather than detached, so each tab is built fresh on the next
		// attachTabContent.
		removeTabContent();
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		if (mBluetoothDevice != null) {
			editor.putString("deviceAddress", mBluetoothDevice.getAddress());
		}
		// The address is saved only when a device is known, and a missing device leaves the
		// earlier saved value in place.
		editor.commit();
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStop() {
		// Saving on stop keeps the service's parameters stored even if the activity is later
		// killed without onDestroy.
		if (binder != null) {
			binder.saveParameters();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unbinding does not stop MainService, because it was also started with startService; only
		// the exit paths call stopService.
		unbindService(cServiceConnection);
		unregisterReceiver(updateReceiver);
		unregisterReceiver(updateBatteryReceiver);
		super.onDestroy();
	}

	protected void restartBluetooth() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// disable() returns false when the request is refused, and then no re-enable is scheduled;
		// the toast below is shown in both cases.
		boolean result = btAdapter.disable();
		if (result) {
			// A repeat index of -1 plays the pattern once.
			vibrator.vibrate(vibrationPattern, -1);
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
					// This runs on the Timer's thread after 1000 ms; the vibration is cut short
					// only if the enable request is accepted, and the one-shot timer then cancels
					// itself.
					boolean result = btAdapter.enable();
					if (result) {
						vibrator.cancel();
					}
					timer.cancel();
				}
			}, 1000);
		}
		Toast.makeText(getApplicationContext(), R.string.bt_closed, Toast.LENGTH_LONG).show();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        String language = getResources().getConfiguration().locale.getLanguage();
        // The system language code is handed to Pics2, Block and Weather before any view is built.
        Pics2.setSYSLanguage(language);
        Block.setSYSLanguage(language);
        Weather.setSYSLanguage(language);
        // A custom title must be requested before setContentView, otherwise Android throws;
        // setFeatureInt then installs R.layout.title into it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
        LayoutInflater.from(this).inflate(R.layout.title, null);

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			// finish() does not leave onCreate, so the service binding and receivers below are
			// still set up, and onDestroy's unbind and unregister calls still have something to
			// undo.
			finish();
		}

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        btnBLE = (Button) findViewById(R.id.BLEDialog);
        batteryImageView = (ImageView) findViewById(R.id.batteryInfo);
        signalImageView = (ImageView) findViewById(R.id.signalInfo);
        btnBLE.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				btnBLE.setBackgroundResource(R.drawable.btngrey);
				// The button works only once the service is bound; until then each tap just greys
				// the button.
				if (binder != null) {
					binder.setManuallyDisconnect(true);
				}
				connected = ApplicationImpl.isConnectionState();
				if (binder != null) {
					// With no known device, or no live connection, a tap opens device selection
					// when Bluetooth is on, or asks to turn it on when it is off.
					if (mBluetoothDevice == null || !binder.getConnectionState()) {
						btnBLE.setBackgroundResource(R.drawable.btngreen);
						btnBLE.setText(R.string.bt_connect);
						BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
						if(bta.isEnabled()){
							Intent enableCameraIntent = new Intent(MainActivity.this, DeviceListActivity.class);
							startActivityForResult(enableCameraIntent, REQUEST_SELECT_DEVICE);
						}else{
							Toast.makeText(MainActivity.this, R.string.bt_turn_fail, Toast.LENGTH_LONG).show();
							enableBluetooth();
						}
					} else {
						btnBLE.setBackgroundResource(R.drawable.btngrey);
						btnBLE.setText(R.string.bt_disconnecting);
						// Repeated taps while the link stays up escalate: the first tap calls
						// disconnect(), the second also disconnects the stored device, and on the
						// third, if the binder still reports a connection, Bluetooth is restarted
						// and the count is cleared.
						manualDisconnectCount++;
						binder.disconnect();
						if (manualDisconnect) {
							binder.disconnect(mBluetoothDevice);
							if (binder.getConnectionState()) {
								if (manualDisconnectCount == 3) {
									restartBluetooth();
									manualDisconnectCount = 0;
								}
							}
						}
						// Set after the checks, so the extra device-specific disconnect happens
						// only from the second tap on; a connect or disconnect message clears it
						// again.
						manualDisconnect = true;
					}
				}

			}
        });
		service = new Intent(this, MainService.class);
		service.putExtra("activity", "MAIN");
		// Starting the service before binding lets it outlive this activity when the user chooses
		// to leave it running.
		startService(service);
		bindService(service, cServiceConnection, Context.BIND_AUTO_CREATE);
		updateReceiver = new UpdateReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UPDATE_SCREEN);
		intentFilter.addAction(UPDATE_SETTING);
		registerReceiver(updateReceiver, intentFilter);

		IntentFilter batteryIntent = new IntentFilter();
		batteryIntent.addAction(UPDATE_BATTERY);
		registerReceiver(updateBatteryReceiver, batteryIntent);

		cStepFragment = new Step_Fragment();
		findTabView();
		cTabHost.setup();
		// Every tab change, including the initial one, goes through attachTabContent, which swaps
		// fragments and the title bar.
		cTabChangeListener = new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				attachTabContent(tabId);
			}
		};
		initTab();
		// The listener is set after initTab, so adding the tabs does not trigger fragment
		// transactions before the service is bound.
		cTabHost.setOnTabChangedListener(cTabChangeListener);
		Handler handler = new Handler();
		// The Bluetooth enable prompt is delayed 800 ms after creation.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				enableBluetooth();
			}
		}, 800);
		// A level of 0 is treated as no reading, and then the layout's default battery icon stays.
		if (ApplicationImpl.getBatteryLevel() != 0) {
			setBatteryLevel(ApplicationImpl.getBatteryLevel());
		}
	}

	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.quit));
		builder.setMessage(getResources().getString(R.string.run_on_the_back));
		// This button disconnects, clears the stored battery and connection state, and stops the
		// service; the other button only finishes the activity and leaves the service running.
		builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				binder.disconnect();
				ApplicationImpl.setBatteryLevel(100);
				ApplicationImpl.setConnectionState(false);
				manualDisconnectCount = 0;
				finish();
				stopService(service);
			}
		});
		builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApplicationImpl.setBatteryLevel(100);
				manualDisconnectCount = 0;
				finish();
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed;
		// Only the first back press shows the quit dialog; auto-repeat events from a held key go
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
			eventConsumed = true;
		} else {
			eventConsumed = super.onKeyDown(keyCode, event);
		}
		return eventConsumed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem item_exit = (MenuItem) menu.findItem(R.id.action_exit);
		item_exit.setIcon(R.drawable.exit);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_exit) {
			// Same shutdown as the dialog's disconnect button: disconnect, reset stored state,
			// finish, stop the service.
			binder.disconnect();
			ApplicationImpl.setBatteryLevel(100);
			ApplicationImpl.setConnectionState(false);
			manualDisconnectCount = 0;
			finish();
			stopService(service);
		}
        return true;
    }

    private void enableBluetooth() {
        final BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        // No adapter means the device has no Bluetooth, and then only a toast is shown; an adapter
        // that is already on needs nothing.
        if(bta == null){
            Toast.makeText(this, getString(R.string.bt_no_adapter), Toast.LENGTH_SHORT).show();
        }else if(!bta.isEnabled()){
            Intent openBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(openBT, REQUEST_OPEN_BT);
        }
    }

	/**
	 * handle the results of the Bluetooth enable request and of {@link DeviceListActivity}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQUEST_OPEN_BT) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, getString(R.string.bt_turn_on), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getString(R.string.bt_turn_fail), Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == REQUEST_SELECT_DEVICE) {
			// Launching DeviceListActivity paused this activity, and onPause removed every
			// fragment, so the tab recorded in recordFragmentTabId is re-added first.
			attachTabContent(recordFragmentTabId);
			if (resultCode == Activity.RESULT_OK && intent != null) {
				// The selected device arrives as an address string under EXTRA_DEVICE; the device
				// is stored in the service before the connect request is made.
				final String deviceAddress = intent.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
				mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
				binder.setBluetoothDevice(mBluetoothDevice);
				binder.connect(mBluetoothDevice, false);
			}
		}
	}

	private void attachTabContent(String tabId) {
		// Recorded so that onActivityResult can restore the same tab after another activity
		// covered this one.
		recordFragmentTabId = tabId;
		FragmentManager cFM = getSupportFragmentManager();
		// Fragments are looked up by tag each time, since removeTabContent and recreation leave
		// the fields out of date; isTab* reuse these fields and the open cFT, so they must run
		// after this lookup.
		cClockFragment = (Clock_Fragment) cFM.findFragmentByTag(TAB_TAGS[TAB_INDEX_CLOCK]);
		cSettingFragment = (Setting_Fragment) cFM.findFragmentByTag(TAB_TAGS[TAB_INDEX_SETTING]);
		cStepFragment = (Step_Fragment) cFM.findFragmentByTag(TAB_TAGS[TAB_INDEX_STEP]);
		cAboutFragment = (About_Fragment) cFM.findFragmentByTag(TAB_TAGS[TAB_INDEX_ABOUT]);

		cFT = cFM.beginTransaction();
		if (cClockFragment != null) {
			// Every existing tab fragment is detached, and the branch below then attaches or adds
			// only the selected one, so at most one tab is shown in realtabcontent.
			cFT.detach(cClockFragment);
		}

		if (cSettingFragment != null) {
			cFT.detach(cSettingFragment);
		}
		if (cAboutFragment != null) {
			cFT.detach(cAboutFragment);
		}
		if (cStepFragment != null) {
			cFT.detach(cStepFragment);
		}
		if (tabId.equalsIgnoreCase(TAB_TAGS[TAB_INDEX_CLOCK])) {
			isTabClock();
			iCurrent_Tab = TAB_INDEX_CLOCK;
		} else if (tabId.equalsIgnoreCase(TAB_TAGS[TAB_INDEX_SETTING])) {
			isTabSetting();
			iCurrent_Tab = TAB_INDEX_SETTING;
		} else if (tabId.equalsIgnoreCase(TAB_TAGS[TAB_INDEX_STEP])) {
			isTabStep();
			iCurrent_Tab = TAB_INDEX_STEP;
		} else if (tabId.equalsIgnoreCase(TAB_TAGS[TAB_INDEX_ABOUT])) {
			isTabAbout();
			iCurrent_Tab = TAB_INDEX_ABOUT;
		} else {
			// An unknown tag re-shows the last tab without changing iCurrent_Tab; the switch's
			// default case covers an out-of-range index by showing the clock.
			switch (iCurrent_Tab) {
				case TAB_INDEX_CLOCK:
					isTabClock();
					break;
				case TAB_INDEX_SETTING:
					isTabSetting();
					break;
				case TAB_INDEX_STEP:
					isTabStep();
					break;
				case TAB_INDEX_ABOUT:
					isTabAbout();
					break;
				default: {
					isTabClock();
					break;
				}
			}
		}
		// commitAllowingStateLoss lets this run from onActivityResult or onResume callbacks
		// without the exception a plain commit throws after state was saved.
		cFT.commitAllowingStateLoss();
	}

	private void removeTabContent() {
		FragmentManager cFM = getSupportFragmentManager();
		cClockFragment = (Clock_Fragment) cFM.findFragmentByTag(TAB_TAGS[TAB_INDEX_CLOCK]);
		cSettingFragment = (Setting_Fragment) cFM.findFragmentByTag(TAB_TAGS[TAB_INDEX_SETTING]);
		cAboutFragment = (About_Fragment) cFM.findFragmentByTag(TAB_TAGS[TAB_INDEX_ABOUT]);
		cStepFragment = (Step_Fragment) cFM.findFragmentByTag(TAB_TAGS[TAB_INDEX_STEP]);
		cFT = cFM.beginTransaction();
		if (cClockFragment != null) {
			cFT.remove(cClockFragment);
			cClockFragment = null;
		}
		if (cSettingFragment != null) {
			cFT.remove(cSettingFragment);
			cSettingFragment = null;
		}
		if (cAboutFragment != null) {
			cFT.remove(cAboutFragment);
			cAboutFragment = null;
		}
		if (cStepFragment != null) {
			cFT.remove(cStepFragment);
			cStepFragment = null;
		}
		// State-loss commit, because this runs in onPause, where a plain commit may throw once
		// state is saved.
		cFT.commitAllowingStateLoss();
	}
	
	/*****************************************tab button clicked**********************************/
	private void setCustomizedTitle(int titleId) {
		TextView title = (TextView) findViewById(R.id.main_title);
		title.setText(titleId);
	}
	
    private void isTabClock(){
		// Only the clock tab shows the battery icon and connect button; every tab hides the signal
		// icon.
		batteryImageView.setVisibility(View.VISIBLE);
		signalImageView.setVisibility(View.GONE);
		btnBLE.setVisibility(View.VISIBLE);
    	// Null means no fragment with this tag exists (first show or after removeTabContent), so a
    	// new one is added under TAB_TAGS[0]; otherwise the detached one is reattached.
    	if(cClockFragment == null) {
        	cFT.add(R.id.realtabcontent, new Clock_Fragment(), TAB_TAGS[0]);
        }else{
        	cFT.attach(cClockFragment);
        }
		setCustomizedTitle(R.string.app_name);
    }

    private void isTabSetting(){
		batteryImageView.setVisibility(View.GONE);
		signalImageView.setVisibility(View.GONE);
		btnBLE.setVisibility(View.GONE);
    	if(cSettingFragment == null) {
        	cFT.add(R.id.realtabcontent, new Setting_Fragment(), TAB_TAGS[1]);
        }else{
        	cFT.attach(cSettingFragment);
        }
		setCustomizedTitle(R.string.setting);
    }
    
    private void isTabStep(){
		batteryImageView.setVisibility(View.GONE);
		signalImageView.setVisibility(View.GONE);
		btnBLE.setVisibility(View.GONE);
    	if(cStepFragment == null) {
        	cFT.add(R.id.realtabcontent, new Step_Fragment(), TAB_TAGS[2]);
        }else{
        	cFT.attach(cStepFragment);
        }
		setCustomizedTitle(R.string.step);
    }
    
    private void isTabAbout(){
		batteryImageView.setVisibility(View.GONE);
		signalImageView.setVisibility(View.GONE);
		btnBLE.setVisibility(View.GONE);
    	if(cAboutFragment == null) {
        	cFT.add(R.id.realtabcontent, new About_Fragment(), TAB_TAGS[3]);
        }else{
        	cFT.attach(cAboutFragment);
        }
		setCustomizedTitle(R.string.about);
    }
    
	private void findTabView() {
		
        cTabHost = (TabHost)findViewById(android.R.id.tabhost);
        cTabWidget = (TabWidget)findViewById(android.R.id.tabs);

        // Each indicator layout is read by position: child 0 must be the ImageView and child 1 the
        // TextView, or the casts fail.
        cTabClock = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.tab_indicator, cTabWidget, false);
        ImageView tImg0 = (ImageView) cTabClock.getChildAt(0);
        tImg0.setImageResource(R.drawable.selector_clock);
        TextView tText0 = (TextView) cTabClock.getChildAt(1);
        tText0.setText(R.string.clock);

        cTabSetting = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.tab_indicator, cTabWidget, false);
        ImageView tImg1 = (ImageView) cTabSetting.getChildAt(0);
        tImg1.setImageResource(R.drawable.selector_setting);
        TextView tText1 = (TextView) cTabSetting.getChildAt(1);
        tText1.setText(R.string.setting);

        // The sync indicator uses its own layout but the same child order.
        cTabSynch = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.tab_indicator_synch, cTabWidget, false);
        ImageView tImg2 = (ImageView) cTabSynch.getChildAt(0);
        tImg2.setImageResource(R.drawable.selector_synch);
        TextView tText2 = (TextView) cTabSynch.getChildAt(1);
        tText2.setText(R.string.synch);

        cTabAbout = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.tab_indicator, cTabWidget, false);
        ImageView tImg3 = (ImageView) cTabAbout.getChildAt(0);
        tImg3.setImageResource(R.drawable.selector_about);
        TextView tText3 = (TextView) cTabAbout.getChildAt(1);
        tText3.setText(R.string.about);

        cTabStep = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.tab_indicator, cTabWidget, false);
        ImageView tImg4 = (ImageView) cTabStep.getChildAt(0);
        tImg4.setImageResource(R.drawable.selector_step);
        TextView tText4 = (TextView) cTabStep.getChildAt(1);
        tText4.setText(R.string.step);
	}

	private void initTab() {
		cTabHost.addTab(cTabHost.newTabSpec(TAB_TAGS[0]).setIndicator(cTabClock)
				.setContent(new DummyTabContent(getBaseContext())));
		cTabHost.addTab(cTabHost.newTabSpec(TAB_TAGS[1]).setIndicator(cTabSetting)
				.setContent(new DummyTabContent(getBaseContext())));
		cTabHost.addTab(cTabHost.newTabSpec(TAB_TAG_SYNC).setIndicator(cTabSynch)
				.setContent(new DummyTabContent(getBaseContext())));
		// This listener replaces the one TabWidget sets when addTab adds the indicator, so tapping
		// sync never selects the tab; it pushes settings to the watch instead, and any fragment
		// shown before stays visible.
		cTabSynch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toast only reflects the connection state; the settings are sent to the watch in
				// either case.
				if (binder.getConnectionState()) {
					Toast.makeText(getBaseContext(),R.string.synch_result, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getBaseContext(),R.string.bt_no_connection, Toast.LENGTH_SHORT).show();
				}
				binder.updateSmartWatch(Protocol.MSG_UPDATE_SETTINGS);
			}
		});
		// Step and about are added after sync, giving the bar the order clock, setting, sync,
		// step, about.
		cTabHost.addTab(cTabHost.newTabSpec(TAB_TAGS[2]).setIndicator(cTabStep)
				.setContent(new DummyTabContent(getBaseContext())));
		cTabHost.addTab(cTabHost.newTabSpec(TAB_TAGS[3]).setIndicator(cTabAbout)
				.setContent(new DummyTabContent(getBaseContext())));
	}
	
	/*****************************BroadCast Receiver**********************************/
	private class UpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(UPDATE_SCREEN)){
				// A screen update request is passed straight to the service as
				// an LCD update.
				binder.updateSmartWatch(Protocol.MSG_UPDATE_LCD);
			}else if(intent.getAction().equals(UPDATE_SETTING)){
				// The toast shows the action string itself.
				Toast.makeText(getBaseContext(), UPDATE_SETTING, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private BroadcastReceiver updateBatteryReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
				// The level arrives as a string extra; a missing or non-numeric value is ignored,
				// so the stored level and icon stay as they were.
				String battery = intent.getStringExtra("battery");
				if (battery == null) {
					return;
				}
				float batteryLevel;
				try {
					batteryLevel = Float.parseFloat(battery);
				} catch (NumberFormatException e) {
					return;
				}
				// Stored in ApplicationImpl as well, so onCreate can restore the icon when the
				// activity is created again.
				ApplicationImpl.setBatteryLevel(batteryLevel);
		    	setBatteryLevel(batteryLevel);
		}
	};

	private void setBatteryLevel(float batteryLevel) {
		// Bands of 20 points choose one of five icons; for example 55 fails the 80 and 60 tests
		// and meets 40 to 60, so b3 is shown, and anything below 20, negative values included,
		// shows b1.
		if(batteryLevel <= 100 && batteryLevel >= 80){
			batteryImageView.setImageResource(R.drawable.b5);
		}else if(batteryLevel < 80 && batteryLevel >= 60){
			batteryImageView.setImageResource(R.drawable.b4);
		}else if(batteryLevel < 60 && batteryLevel >= 40){
			batteryImageView.setImageResource(R.drawable.b3);
		}else if(batteryLevel < 40 && batteryLevel >= 20){
			batteryImageView.setImageResource(R.drawable.b2);
		}else{
			batteryImageView.setImageResource(R.drawable.b1);
		}
	}
	
	/**
	 * True after a disconnect tap on a live link and cleared by any connect or disconnect message;
	 * it decides whether the next tap also disconnects the stored device.
	 */
	protected boolean manualDisconnect;
	protected int disconnectCountOnly;
	protected int lastCount=0;
	/**
	 * Counts disconnect taps while connected; it reaches 3 only if no disconnect message arrives
	 * in between, and then restartBluetooth runs.
	 */
	private int manualDisconnectCount = 0;

	/*****************************************watch style**********************************/
	@Override
	public void readParameters() {
		// Every IParameters method below only forwards to the service binder, which is null until
		// onServiceConnected, so callers need the service bound first.
		binder.readParameters();
	}
	
	@Override
	public void saveParameters() {
		binder.saveParameters();
	}

	@Override
	public boolean[] getWatchStyle() {
		return binder.getWatchStyle();
	}

	@Override
	public void setWatchStyle(boolean[] watch_styles) {
		binder.setWatchStyle(watch_styles);
	}
	
	@Override
	public int[] getWatchStyleIII() {
		return binder.getWatchStyleIII();
	}

	@Override
	public void setWatchStyleIII(int[] watch_style) {
		binder.setWatchStyleIII(watch_style);
	}

	@Override
	public int[] getWatchStyleIV() {
		return binder.getWatchStyleIV();
	}

	@Override
	public void setWatchStyleIV(int[] watch_style) {
		binder.setWatchStyleIV(watch_style);
	}

	@Override
	public int[] getWatchStyleV() {
		return binder.getWatchStyleV();
	}

	@Override
	public void setWatchStyleV(int[] watch_style) {
		binder.setWatchStyleV(watch_style);
	}

	@Override
	public int[] getWatchStyleVI() {
		return binder.getWatchStyleVI();
	}

	@Override
	public void setWatchStyleVI(int[] watch_style) {
		binder.setWatchStyleVI(watch_style);
	}

	@Override
	public int getTimeFormat() {
		return binder.getTimeFormat();
	}

	@Override
	public void setTimeFormat(int time_format) {
		binder.setTimeFormat(time_format);
	}

	@Override
	public boolean getRingerState() {
		return binder.getRingerState();
	}

	@Override
	public void setRingerState(boolean ringer_on) {
		binder.setRingerState(ringer_on);
	}

	@Override
	public boolean getVibratorState() {
		return binder.getVibratorState();
	}

	@Override
	public void setVibratorState(boolean vibrator_on) {
		binder.setVibratorState(vibrator_on);
	}

	@Override
	public boolean getCalendarState() {

		return binder.getCalendarState();
	}

	@Override
	public void setCalendarState(boolean calendar_on) {

		binder.setCalendarState(calendar_on);
	}

	@Override
	public int getBackLightState() {
		return binder.getBackLightState();
	}

	@Override
	public void setBackLightState(int backlight) {
		binder.setBackLightState(backlight);
	}

	public int getCurrentStyle() {
		return binder.getCurrentStyle();
	}

	@Override
	public void setCurrentStyle(int cur_style) {
		binder.setCurrentStyle(cur_style);
	}
	
	public void stopForeground(){
		binder.stopForeground();
	}
	
	public void startForeground(){
		binder.startForeground();
	}
	
	public void startSportDataRecording(){
		binder.startSportDataRecording();
	}

	public void stopSportDataRecording(){
		binder.stopSportDataRecording();
	}
  
	public void startCameraOnWatch(){
	    binder.startCameraOnWatch();
	}

	public void stopDeviceLostReminder(){
		binder.stopDeviceLostReminder();
	}
	
	public void startDeviceLostReminder(){
		binder.startDeviceLostReminder();
	}
	
	public void updateSmartWatch(){
		// Sends the same settings update that a tap on the sync tab sends, but without its
		// connection toast.
		binder.updateSmartWatch(Protocol.MSG_UPDATE_SETTINGS);
	}

	@Override
	public boolean isStartDeviceLostReminder() {
		return binder.isStartDeviceLostReminder();
	}

	@Override
	public void setStartDeviceLostReminder(boolean lostwarn) {
		binder.setStartDeviceLostReminder(lostwarn);
	}
	
	public void updateWeather(){
	    binder.updateWeather();
	}

    public void startGetWeather(String cityName){
        // The city name goes unchanged to the service's weather lookup.
        binder.startGetWeather(cityName);
    }
}
