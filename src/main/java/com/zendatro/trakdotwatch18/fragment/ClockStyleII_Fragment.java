/*
 * Shows a digital clock. updateTime writes the hour, the minute and a vertical date line into the
 * layout, then reposts itself on mHandler for the start of the next minute. The date uses the
 * Russian tables when the system language is ru and US English short names otherwise. onCreateView
 * sets view and lan before the first post, and onDestroy cancels the pending run.
 */
package com.zendatro.trakdotwatch18.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendatro.trakdotwatch18.R;

import java.util.Calendar;
import java.util.Locale;

public class ClockStyleII_Fragment extends Fragment {

	private View view;
	private Handler mHandler = new Handler();
	private String lan;


	/**
	 * Indexed by DAY_OF_WEEK minus 1, since Calendar counts Sunday as 1, so Sunday gives index 0.
	 */
	String[] day_of_week ={"ВС.", " ПН.", "ВТ.", "СР.", "ЧТ.", " ПТ.", "СБ."};
	/**
	 * Indexed directly by MONTH, which Calendar counts from 0 for January.
	 */
	String[] mon = {"ЯНВ", "ФЕВ", "МАР", "АПР", "Май", "ИЮН", "ИЮЛ", "АВГ", "СЕН", " ОКТ", "НОЯ", "ДЕК"};

	String dayOfWeek=null;
	String month=null;
	String dayOfMonth=null;
		
	@SuppressLint("NewApi")
	public Runnable updateTime = new Runnable() {
		public void run() {
			Calendar calendar = Calendar.getInstance();

			TextView txt_hour = (TextView) view.findViewById(R.id.txt_hour);		
			txt_hour.setText(String.format("%1$02d", calendar.get(Calendar.HOUR_OF_DAY)));
			
			TextView txt_min = (TextView) view.findViewById(R.id.txt_min);
			txt_min.setText(String.format("%1$02d", calendar.get(Calendar.MINUTE)));

			TextView txt_date = (TextView) view.findViewById(R.id.txt_date);	//SAT SEP 19
			txt_date.setRotation(270f);

			if ( lan.equalsIgnoreCase("ru") ){
				dayOfWeek = day_of_week[calendar.get(Calendar.DAY_OF_WEEK)- 1];
				month = mon[calendar.get(Calendar.MONTH)];
				txt_date.setText(dayOfWeek + " " + month + " " + Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)).toUpperCase(Locale.US));
				// Removing any pending run first keeps a single refresh chain, even if run is
				// called while another run is queued.
				mHandler.removeCallbacks(updateTime);
				// 在下一分钟开始时再次刷新
				int updatetime_next = (60 - calendar.get(Calendar.SECOND))*1000;
				mHandler.postDelayed(updateTime, updatetime_next);
			} else {		//if the lan is not ru, use English abbreviations
				System.out.println("------DAY_OF_WEEK----"+calendar.DAY_OF_WEEK+"-----------MONTH---------"+calendar.MONTH+"----------------"+calendar.DAY_OF_MONTH);
				txt_date.setText((calendar.getDisplayName(
						Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US) + " "
						+ calendar.getDisplayName(Calendar.MONTH,
						Calendar.SHORT, Locale.US) + " " + Integer
						.toString(calendar.get(Calendar.DAY_OF_MONTH)))
						.toUpperCase(Locale.US));
				mHandler.removeCallbacks(updateTime);
				int updatetime_next = (60 - calendar.get(Calendar.SECOND))*1000;
				mHandler.postDelayed(updateTime, updatetime_next);
			}
		}
	};
		
	@Override
	public void onDestroy() {
		// Without this, the self-reposting chain would keep running after the fragment is gone.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.clock_style_2, container, false);
		
		//获取系统语言
		lan = getResources().getConfiguration().locale.getLanguage();
		
		mHandler.post(updateTime);
		
		return view;
	}

}
