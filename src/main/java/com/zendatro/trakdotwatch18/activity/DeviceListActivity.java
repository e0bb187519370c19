/*
 * Lets the user pick a device from a live scan. onCreate builds the adapter, wires the row and
 * Cancel clicks, then binds MainService; when the binding connects, the handler is registered and
 * the scan begins. Each found-device message then updates rssiValues and the adapter on the main
 * thread. The handler and getView share rssiValues, which holds exactly the addresses shown in the
 * list. Every exit goes through close, which stops the scan only while bound, and onDestroy
 * unbinds.
 */
package com.zendatro.trakdotwatch18.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendatro.trakdotwatch18.R;
import com.zendatro.trakdotwatch18.core.MainService;
import com.zendatro.trakdotwatch18.core.MainServiceBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Scans through MainService and lists each device found once, with its latest RSSI. A tap stops
 * the scan and returns the device's address as a String extra under BluetoothDevice.EXTRA_DEVICE;
 * Cancel or Back stops the scan and returns RESULT_CANCELED.
 */
@SuppressLint("HandlerLeak")
public class DeviceListActivity extends Activity {

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, so close must check it
	 * before stopping the scan.
	 */
	private MainServiceBinder binder;
	private ArrayAdapter<BluetoothDevice> devices;
	/**
	 * Holds the latest RSSI per address, and also the set of addresses already listed: a put that
	 * returns null marks a new device.
	 */
	private final Map<String, Integer> rssiValues = new HashMap<String, Integer>();

	/**
	 * Stays registered with the service after this activity closes: the service's scan callback
	 * sends every result to it, also while reconnecting on its own.
	 */
	private final Handler deviceListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MainService.GATT_DEVICE_FOUND_MSG) {
				BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
				// put returns the previous value, so only the first result for an address adds a
				// row; later ones just replace its RSSI, e.g. -70 then -55 leaves one row showing
				// -55.
				if (rssiValues.put(device.getAddress(), msg.getData().getInt(MainService.EXTRA_RSSI)) == null) {
					devices.add(device);
				}
				// Called for repeats too, so the row redraws with its new RSSI.
				devices.notifyDataSetChanged();
			}
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Scanning starts only here, once the binding exists; if the user leaves before this,
			// close finds binder null and no scan was ever started.
			binder = (MainServiceBinder) service;
			binder.setDeviceListHandler(deviceListHandler);
			binder.scan(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);

		devices = new ArrayAdapter<BluetoothDevice>(this, R.layout.device_element) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list offers one; otherwise inflates without
				// attaching, because the ListView adds the row itself.
				View view = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.device_element, parent, false);
				BluetoothDevice device = getItem(position);
				// A device with no name shows its address in both text fields.
				String name = device.getName();
				((TextView) view.findViewById(R.id.name)).setText(name != null ? name : device.getAddress());
				((TextView) view.findViewById(R.id.address)).setText(device.getAddress());
				((TextView) view.findViewById(R.id.rssi)).setText(
						getString(R.string.bt_rssi, rssiValues.get(device.getAddress())));
				return view;
			}
		};
		ListView list = (ListView) findViewById(R.id.new_devices);
		list.setAdapter(devices);
		list.setEmptyView(findViewById(R.id.empty));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				result.putExtra(BluetoothDevice.EXTRA_DEVICE, devices.getItem(position).getAddress());
				close(RESULT_OK, result);
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close(RESULT_CANCELED, null);
			}
		});

		// BIND_AUTO_CREATE starts the service if it isn't running; the scan then waits for
		// onServiceConnected.
		bindService(new Intent(this, MainService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onBackPressed() {
		close(RESULT_CANCELED, null);
	}

	/**
	 * Every way out comes through here. setResult must run before finish so the caller receives
	 * this code and intent.
	 */
	private void close(int resultCode, Intent result) {
		if (binder != null) {
			binder.scan(false);
		}
		setResult(resultCode, result);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Runs however the activity ends, including when the system destroys it without close
		// being called.
		unbindService(serviceConnection);
		super.onDestroy();
	}
}
