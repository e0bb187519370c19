/*
 * Builds the watch settings screen. onCreateView inflates the layout, reads current values from
 * the host activity through IParameters and from a "record" SharedPreferences file, and wires each
 * table row to either a switch toggle or a dialog that writes the choice back. Watch styles, time
 * format and backlight each keep two copies of the selection: a committed one and one being edited
 * in the open dialog. Cancel restores the edit copy and OK copies it over. A broadcast receiver
 * fills the city label and the static city_result, and a Handler turns connect and disconnect
 * messages into the Bluetooth status label on the UI thread.
 */
package com.zendatro.trakdotwatch18.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zendatro.trakdotwatch18.R;
import com.zendatro.trakdotwatch18.activity.CameraActivity17;
import com.zendatro.trakdotwatch18.activity.MainActivity;
import com.zendatro.trakdotwatch18.core.IParameters;
import com.zendatro.trakdotwatch18.core.MainService;
import com.zendatro.trakdotwatch18.view.SwitchButton;

@SuppressLint("NewApi")
public class Setting_Fragment extends Fragment {

	private final String TAG = "SETTING_FRAGMENT";
	/**
	 * Last city name received by GetCity. It is static, so it outlives this fragment's view and is
	 * shown again when onCreateView rebuilds it. It stays null until the first city broadcast
	 * arrives.
	 */
	public static String city_result =null;
	private IParameters parameters;
	private View view = null;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private MainActivity mainActivity;
	/**
	 * Committed watch-style flags, one per style. onCreateView overwrites these true defaults with
	 * values from parameters, copying as many entries as this array holds.
	 */
	private boolean[] bWatchCheckedItems = { true, true, true, true, true,
			true };
	/**
	 * Edit copy handed to the multi-choice dialog, which toggles its entries in place as boxes are
	 * ticked. OK copies it into bWatchCheckedItems; Cancel copies the committed flags back into
	 * it.
	 */
	private boolean[] bWatchCheckedChanging = new boolean[6];
	private AlertDialog.Builder dialogWatchStyles;
	private AlertDialog dialogWS;
	private AlertDialog.Builder dialogTimeFormat;
	private AlertDialog dialogTF;
	private AlertDialog.Builder dialogBackLight;
	private AlertDialog dialogBL;
	private String[] strWatchStyles;
	private String[] strWatchStyleTitles;
	private String strWatchCast;
	private String[] strTimeFormats;
	private String[] strBacklights;
	/**
	 * Committed and in-dialog index into strTimeFormats. The backlight fields below use the same
	 * committed/editing pair, with a default of 4 until onCreateView loads the stored value.
	 */
	private int iTimeFormatCheckedItem = 0;
	private int iTimeFormatChanging = 0;
	private int iBackLightCheckedItem = 4;
	private int iBackLightChanging = 4;
	
	private TextView bluetooth_status;
	
	/**
	 * Connection state values held in mState. REQUEST_SELECT_DEVICE is the request code that
	 * onActivityResult checks.
	 */
	private static final int STATE_NONE = 0;

    private static final int STATE_CONNECTED = 1;

    private static final int STATE_DISCONNECTED = 2;
    private static final int REQUEST_SELECT_DEVICE = 3;
    
    private TextView city;
    
    private DialogInterface.OnClickListener onTimeFormatClickListener;
    private DialogInterface.OnClickListener onBackLightClickListener;
    
    GetCity getCity;

	
	public Setting_Fragment() {
	}
	
	protected BluetoothDevice mDevice;
	
	/**
	 * Receives MainService messages. Both BLE cases switch to the UI thread before touching mState
	 * and the status label; any other message falls through to the default Handler handling.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 设备已连接
                case MainService.BLE_CONNECT_MSG: {
                    // The connected device arrives in the message bundle under
                    // BluetoothDevice.EXTRA_DEVICE. Storing it in mDevice is what makes setUiState
                    // show its name.
                    BluetoothDevice device = msg.getData()
                            .getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    mDevice = device;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mState = STATE_CONNECTED;
                            setUiState();
                        }
                    });
                    break;
                }
                // 设备已断开
                case MainService.BLE_DISCONNECT_MSG:
                    // Only mState changes here; mDevice keeps the last connected device, so
                    // setUiState still shows that device's name.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mState = STATE_DISCONNECTED;
                            setUiState();
                        }
                    });
                    break;
                default:
                    super.handleMessage(msg);
            }
        };
    };

	private int mState = STATE_NONE;
	
	/**
	 * Chooses the label from mDevice alone, not from mState: a known device shows its name,
	 * otherwise the no-devices string appears.
	 */
	private void setUiState() {
    	// 設置UI爲當前狀態下的顯示形式
		if(mDevice!=null){
			bluetooth_status.setText(mDevice.getName());
		}
		else{
			bluetooth_status.setText(R.string.bt_no_devices);
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts throw ClassCastException unless the host activity implements IParameters and
		// is a MainActivity.
		parameters = (IParameters) activity;
		mainActivity = (MainActivity)activity;
	}
	
	@Override
	public void onPause() {
		// Dismisses whichever settings dialogs are still referenced before pausing. Only the
		// watch-style Cancel path resets its field to null, so the other references may point to
		// dialogs that are already closed.
		if (dialogWS != null)
			dialogWS.dismiss();
		if (dialogTF != null)
			dialogTF.dismiss();
		if (dialogBL != null)
			dialogBL.dismiss();
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 設置內容視圖
		view = inflater.inflate(R.layout.setting, container, false);

		// Mode 0 is MODE_PRIVATE. The same editor is reused by the temperature switch listener,
		// which calls commit to save its change.
		sharedPreferences = getActivity().getSharedPreferences("record",0);
		editor = sharedPreferences.edit();
		
		//获取手动填写的城市
		TableRow settingCity = (TableRow) view.findViewById(R.id.settingCity);
		settingCity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//打开一个填写城市的自定义对话框
				interfaceOfSettingCity dialog=new interfaceOfSettingCity(getActivity(),getActivity().getResources().getString(R.string.enter_your_city),
						new interfaceOfSettingCity.OnCustomDialogListener(){
					// The entered city name goes straight to MainActivity to fetch weather. The
					// city label itself updates only when a city broadcast reaches GetCity.
					public void back(String name) {
						mainActivity.startGetWeather(name);						
					}	
				});			
				dialog.show();
			}
		});
		
		TableRow enable_Celsius_unit = (TableRow) view.findViewById(R.id.enable_Celsius_unit);
		enable_Celsius_unit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SwitchButton temp_unit_switch = (SwitchButton) view.findViewById(R.id.temp_unit_witch);
				// Tapping the row flips the switch, which fires the switch's own change listener,
				// so the row and the switch share one save path. The motor, calendar and
				// lost-warning rows below work the same way.
				temp_unit_switch.setChecked(!temp_unit_switch.isChecked());
			}
		});
		
		SwitchButton temp_unit_switch = (SwitchButton) view.findViewById(R.id.temp_unit_witch);
		//判断选定的温度单位,默认为摄氏度
		temp_unit_switch.setChecked(sharedPreferences.getBoolean("tempCelsius", true));
		
		temp_unit_switch
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Both branches store the new value and ask MainActivity to refresh the weather,
				// so the shown temperature follows the unit. True means Celsius, which matches the
				// default read above.
				if(isChecked){
					editor.putBoolean("tempCelsius", isChecked);
					mainActivity.updateWeather();
				}else{
					editor.putBoolean("tempCelsius", isChecked);
					mainActivity.updateWeather();
				}
				editor.commit();
			}
		});

		// 获取strWatchCast的字符串
		strWatchCast = view.getResources().getString(R.string.watch_style_cast);
		// 获取strWatchStyles的字符串数组
		strWatchStyles = view.getResources().getStringArray(R.array.watch_styles);
		// 获取strWatchStyleTitles的字符串数组
		strWatchStyleTitles = view.getResources().getStringArray(R.array.watch_styles_name);
		// 获取当前Watch是否勾选，并现实到界面上
		for (int cnt = 0; cnt < bWatchCheckedItems.length; cnt++) {
			// getWatchStyle is read per element. Each value goes into both the committed and the
			// edit array, so the dialog opens showing the stored state.
			bWatchCheckedItems[cnt] = parameters.getWatchStyle()[cnt];
			bWatchCheckedChanging[cnt] = bWatchCheckedItems[cnt];
		}
		// 获取watch_style_status
		TextView watch_style_status = (TextView) view.findViewById(R.id.watch_style_status);

		
		
		// 并将样式名称写入watch_style_status中
		watch_style_status.setText(getWatchStyleString(bWatchCheckedItems));
		// 获取setting_watch行
		TableRow setting_watch = (TableRow) view.findViewById(R.id.setting_watch);
		//获取city 和注册接收城市名的广播接收器GetCity
		city = (TextView) view.findViewById(R.id.city);
		
		 // Unregisters the receiver left from an earlier onCreateView on this same instance before
		 // a new one replaces it, so only one stays registered.
		 if (getCity != null) {
			 getActivity().unregisterReceiver(getCity);
		 }
		 getCity = new GetCity();
		 IntentFilter filter = new IntentFilter("com.zendatro.trakdotwatch.getCity");
		 // Receives city names broadcast with this action; the matching unregister happens when
		 // the view is made again, or in onDestroy.
		 getActivity().registerReceiver(getCity, filter);
		// Shows the last received city, or an empty label while city_result is still null.
		city.setText(city_result);
		// 初始化AlertDialog.Builder对象
		dialogWatchStyles = new AlertDialog.Builder(view.getContext())
				.setTitle(R.string.setting_watch)
				.setMultiChoiceItems(strWatchStyleTitles,
						bWatchCheckedChanging,
						new DialogInterface.OnMultiChoiceClickListener() {
							// Nothing is needed here because the dialog itself writes each toggle
							// into bWatchCheckedChanging, which is all the OK and Cancel handlers
							// read.
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
							}
						})
				.setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								int cur_style;
								// ORs every edit flag together; the result is true if at least one
								// style is still selected.
								boolean all_true_flg = false;
								for (int cnt = 0; cnt < bWatchCheckedChanging.length; cnt++) {
									all_true_flg |= bWatchCheckedChanging[cnt];
								}
								// With no style selected, the edit copy is reset to the committed
								// flags, a toast explains why, and the dialog is shown again.
								// Nothing is saved until at least one style is picked.
								if (!all_true_flg) {
									for (int cnt = 0; cnt < bWatchCheckedItems.length; cnt++) {
										bWatchCheckedChanging[cnt] = bWatchCheckedItems[cnt];
									}
									// 提醒参数不能全部为假
									Toast.makeText(getActivity(),
											R.string.watch_style_prompt,
											Toast.LENGTH_SHORT).show();
									dialogWS = dialogWatchStyles.show();
									return;
								}
								for (int cnt = 0; cnt < bWatchCheckedItems.length; cnt++) {
									bWatchCheckedItems[cnt] = bWatchCheckedChanging[cnt];
								}
								parameters.setWatchStyle(bWatchCheckedItems);
								// 步骤1：获取watch_style_status
								TextView watch_style_status = (TextView) view
										.findViewById(R.id.watch_style_status);
								// 步骤2：并将样式名称写入watch_style_status
								watch_style_status.setText(getWatchStyleString(bWatchCheckedItems));
								// 当前样式是否已被禁用
								cur_style = parameters.getCurrentStyle();
								// If the current style was just disabled, walk backwards from it
								// with wrap-around to the nearest enabled style. With six styles
								// and current style 1, cnt=1 checks (1-1+6)%6=0, then cnt=2 checks
								// (1-2+6)%6=5, and so on; the first enabled index wins. An enabled
								// one exists because OK refused an all-false selection.
								if (!parameters.getWatchStyle()[cur_style]) {
									for (int cnt = 1; cnt <= parameters.getWatchStyle().length; cnt++) {
										if (parameters.getWatchStyle()[(cur_style - cnt + parameters
												.getWatchStyle().length)
												% parameters.getWatchStyle().length]) {
											cur_style = (cur_style - cnt + parameters
													.getWatchStyle().length)
													% parameters
															.getWatchStyle().length;
											break;
										}
									}
									// Saves the substitute style, then broadcasts a screen-update
									// action so the displayed watch screen moves to it.
									parameters.setCurrentStyle(cur_style);
									//如果当前的Watch Styles是禁用状态，则切换到当前显示的样式
									Intent intent = new Intent("com.zendatro.smartwatch.action.update.screen"); 										
									getActivity().getBaseContext().sendBroadcast(intent);
								}
								
							}
						})
				.setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {
							// Cancel only resets the edit copy; the committed flags and parameters
							// stay unchanged.
							public void onClick(DialogInterface dialog,
									int which) {
								// 將修改過的內容還原
								for (int cnt = 0; cnt < bWatchCheckedItems.length; cnt++) {
									bWatchCheckedChanging[cnt] = bWatchCheckedItems[cnt];
								}
								dialogWS = null;
							}
						});
		// 设置监听器
		setting_watch.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The same builder is shown every time. It holds bWatchCheckedChanging by
				// reference, so the dialog opens with whatever that array currently contains.
				dialogWS = dialogWatchStyles.show();
			}
		});

		// 获取strTimeFormats的字符串数组
		strTimeFormats = view.getResources().getStringArray(R.array.time_formats);
		// 获取时间显示格式
		iTimeFormatCheckedItem = parameters.getTimeFormat();
		// The stored format is used directly as an index into strTimeFormats, so it must lie
		// within that array's range for the label below to be set.
		iTimeFormatChanging = iTimeFormatCheckedItem;
		// 获取time_format_status
		TextView time_format_status = (TextView) view
				.findViewById(R.id.time_format_status);
		// 显示当前的设置
		time_format_status.setText(strTimeFormats[iTimeFormatCheckedItem]);
		// 获取setting_time_format行
		TableRow setting_time_format = (TableRow) view
				.findViewById(R.id.setting_time_format);
		// 初始化DialogInterface.OnClickListener
		 onTimeFormatClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// One listener serves both the list and the buttons. List rows pass their index
				// (zero or more), while buttons pass negative BUTTON_ constants. Picking a row
				// only records it; OK commits, saves and relabels, and Cancel drops the pick.
				if (which >= 0) {
					iTimeFormatChanging = which;
				} else {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						iTimeFormatCheckedItem = iTimeFormatChanging;
						parameters.setTimeFormat(iTimeFormatCheckedItem);
						// 获取time_format_status
						TextView time_format_status = (TextView) view
								.findViewById(R.id.time_format_status);
						// 显示当前的设置
						time_format_status
								.setText(strTimeFormats[iTimeFormatCheckedItem]);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						iTimeFormatChanging = iTimeFormatCheckedItem;
						break;
					}
				}
			}
		};
		// 初始化AlertDialog.Builder对象
		dialogTimeFormat = new AlertDialog.Builder(view.getContext())
				.setTitle(R.string.setting_time_format)
				.setSingleChoiceItems(strTimeFormats, iTimeFormatCheckedItem,
						onTimeFormatClickListener)
				.setPositiveButton(R.string.str_ok, onTimeFormatClickListener)
				.setNegativeButton(R.string.str_cancel,
						onTimeFormatClickListener);
		// 设置监听器
		setting_time_format.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Reopens at iTimeFormatChanging, which equals the committed value after OK or
				// Cancel. The index is passed again because the builder otherwise keeps the one it
				// was first built with.
				dialogTF = dialogTimeFormat.setSingleChoiceItems(strTimeFormats,
						iTimeFormatChanging, onTimeFormatClickListener).show();
			}
		});
		// 获取setting_motor行
		TableRow setting_motor = (TableRow) view.findViewById(R.id.setting_motor);
		// 设置监听器
		setting_motor.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				SwitchButton switch_button = (SwitchButton) view
						.findViewById(R.id.switch_motor);
				switch_button.setChecked(!switch_button.isChecked());
			}
		});
		// 获取振动开关控件
		SwitchButton switch_button = (SwitchButton) view.findViewById(R.id.switch_motor);
		// 设置为当前的值
		switch_button.setChecked(parameters.getVibratorState());
		// 设置监听器
		switch_button
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Vibration is saved through IParameters on every toggle, including
						// toggles made by tapping the row.
						parameters.setVibratorState(isChecked);
					}
				});
		// 获取setting_calendar行
		TableRow setting_calendar = (TableRow) view
				.findViewById(R.id.setting_calendar);
		// 设置监听器
		setting_calendar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				SwitchButton switch_button = (SwitchButton) view
						.findViewById(R.id.switch_calendar);
				switch_button.setChecked(!switch_button.isChecked());
			}
		});
		// 获取日历开关控件
		switch_button = (SwitchButton) view.findViewById(R.id.switch_calendar);
		// 设置为当前的值
		switch_button.setChecked(parameters.getCalendarState());
		// 设置监听器
		switch_button
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Calendar state is saved the same way, on each change of the switch or
						// its row.
						parameters.setCalendarState(isChecked);
					}
				});

		// 获取strBacklights的字符串数组
		strBacklights = view.getResources().getStringArray(R.array.backlights);
		// 获取背光设置
		iBackLightCheckedItem = parameters.getBackLightState();
		// As with the time format, the stored backlight state indexes strBacklights directly.
		iBackLightChanging = iBackLightCheckedItem;
		// 获取backlight_status
		TextView backlight_status = (TextView) view
				.findViewById(R.id.backlight_status);
		// 显示当前的设置
		backlight_status.setText(strBacklights[iBackLightCheckedItem]);
		// 获取setting_backlight行
		TableRow setting_backlight = (TableRow) view
				.findViewById(R.id.setting_backlight);
		// 初始化DialogInterface.OnClickListener
		onBackLightClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Same list-versus-button split as the time-format listener, applied to the
				// backlight pair.
				if (which >= 0) {
					iBackLightChanging = which;
				} else {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						iBackLightCheckedItem = iBackLightChanging;
						parameters.setBackLightState(iBackLightCheckedItem);
						// 获取backlight_status
						TextView backlight_status = (TextView) view
								.findViewById(R.id.backlight_status);
						// 显示当前的设置
						backlight_status
								.setText(strBacklights[iBackLightCheckedItem]);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						iBackLightChanging = iBackLightCheckedItem;
						break;
					}
				}
			}
		};
		// 初始化AlertDialog.Builder对象
		dialogBackLight = new AlertDialog.Builder(view.getContext())
				.setTitle(R.string.setting_backlight)
				.setSingleChoiceItems(strBacklights, iBackLightCheckedItem,
						onBackLightClickListener)
				.setPositiveButton(R.string.str_ok, onBackLightClickListener)
				.setNegativeButton(R.string.str_cancel,
						onBackLightClickListener);
		// 设置监听器
		setting_backlight.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Reopens with the saved backlight value, and drops a row picked but not
				// confirmed, so OK keeps what is shown as selected.
				iBackLightChanging = iBackLightCheckedItem;
				dialogBL = dialogBackLight.setSingleChoiceItems(strBacklights,
						iBackLightCheckedItem, onBackLightClickListener)
						.show();
			}
		});
		
		TableRow setting_camera = (TableRow) view.findViewById(R.id.setting_camera);
		setting_camera.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Opens the camera screen as a separate activity; no result is read back from it.
				Intent intent = new Intent(getActivity(), CameraActivity17.class);
				startActivity(intent);
			}
		});

		TableRow setting_foreground = (TableRow) view.findViewById(R.id.close_lost_warn);
		setting_foreground.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SwitchButton switch_button = (SwitchButton) view.findViewById(R.id.close_lost_warn_switch);
				switch_button.setChecked(!switch_button.isChecked());
			}
		});
		
		switch_button = (SwitchButton) view.findViewById(R.id.close_lost_warn_switch);
		switch_button.setChecked(parameters.isStartDeviceLostReminder());
		switch_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
				// The preference is saved first, then MainActivity starts or stops the device-lost
				// reminder to match it.
				parameters.setStartDeviceLostReminder(isChecked);
				if (isChecked) {
					mainActivity.startDeviceLostReminder();
				} else {
					mainActivity.stopDeviceLostReminder();
				}
			}
		});

		return view;
	}

	// 获取watch样式名称字符串方法
	private String getWatchStyleString(boolean[] watch_styles) {
		String style = "";
		// Joins the names of enabled styles with "+", putting strWatchCast only before the first.
		// Flags true,false,true give cast+name0+"+"+name2; all false gives an empty string.
		for (int cnt = 0; cnt < watch_styles.length; cnt++) {
			if (watch_styles[cnt]) {
				if (style.isEmpty()) {
					style = strWatchCast + strWatchStyles[cnt];
				} else {
					style += ("+" + strWatchStyles[cnt]);
				}
			}
		}
		return style;
	}
	
	/**
	 * 销毁时取消城市名广播接收器的注册
	 */
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreateView, so the receiver stays registered until the
		// fragment is destroyed, not just while its view exists.
		getActivity().unregisterReceiver(getCity);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {       
        case REQUEST_SELECT_DEVICE:
            // 读取返回的设备信息
            String deviceAddress = null;
            // The selected device's address is read only on RESULT_OK and is then only logged.
            if (resultCode == Activity.RESULT_OK) {
            	deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
            }
            Log.v(TAG, deviceAddress);
            break;
        }
    }

	// 设置城市名称
	public void setCity(String city_name) {
		// Sets the label directly without touching city_result, so a rebuilt view shows the last
		// broadcast city instead. The label exists only after onCreateView has run.
		city.setText(city_name);
	}

	/**
	 * An inner class, so it can write this fragment's city label. Each city broadcast updates both
	 * the label and the static city_result.
	 */
	public class GetCity extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String city_name = intent.getStringExtra("city");
			city.setText(city_name);
			city_result = city_name;
		}

	}

}
