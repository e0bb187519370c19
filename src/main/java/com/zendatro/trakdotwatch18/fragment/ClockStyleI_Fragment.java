/*
 * Draws the analog face and keeps it on the current time. onCreateView inflates the layout and
 * posts updateTime at once; each run sets both hands and schedules itself for the start of the
 * next minute. The handler and view are shared by both, and onDestroy clears the handler so no
 * later run touches the view.
 */
package com.zendatro.trakdotwatch18.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendatro.trakdotwatch18.R;

import java.util.Calendar;

/**
 * The page of style I, the analog face: hour and minute hands turned to the current time.
 */
public class ClockStyleI_Fragment extends Fragment {

	private View view;
	private Handler mHandler = new Handler();

	public Runnable updateTime = new Runnable() {
		public void run() {
			Calendar calendar = Calendar.getInstance();
			// HOUR is the 12-hour field, 0 to 11, so 3 am and 3 pm both put the hour hand at 90
			// degrees at minute 0.
			int hour = calendar.get(Calendar.HOUR);
			int min = calendar.get(Calendar.MINUTE);
			// The hour hand moves 30 degrees an hour and half a degree a minute; the minute hand 6
			// degrees a minute.
			view.findViewById(R.id.hour).setRotation(hour * 30 + min * 0.5f);
			view.findViewById(R.id.min).setRotation(min * 6);
			// Drop any pending run first so only one refresh stays queued, at the next minute.
			mHandler.removeCallbacks(updateTime);
			// At 10:20:45 the delay is (60 - 45) * 1000 = 15000 ms, which lands on 10:21:00.
			mHandler.postDelayed(updateTime, (60 - calendar.get(Calendar.SECOND)) * 1000);
		}
	};

	@Override
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.clock_style_1, container, false);
		mHandler.post(updateTime);
		return view;
	}
}
