/*
 * Shows live sport figures as four selectable tiles (speed, calories, steps, distance) and a
 * central readout that mirrors the selected tile with its unit. Selection is kept in four flags,
 * which each tile click sets to exactly one and copies to ApplicationImpl so onResume can restore
 * it. Values come from ApplicationImpl on resume and from SPORT_DATA_RECEIVER broadcasts
 * afterwards, and each update re-applies the selected tile so the center follows. onResume asks
 * the host MainActivity to start recording and onPause asks it to stop.
 */
package com.zendatro.trakdotwatch18.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendatro.trakdotwatch18.R;
import com.zendatro.trakdotwatch18.activity.MainActivity;
import com.zendatro.trakdotwatch18.util.ApplicationImpl;

import java.text.DecimalFormat;

public class Step_Fragment extends Fragment implements View.OnClickListener{

	private MainActivity activity;
	private RelativeLayout speed,calorie,step,mile;
	private FrameLayout centralCircle;
	private ImageView speedImage,calorieImage,stepImage,mileImage,centralCircleImage;
	private TextView speedTv,calorieTv,stepTv,mileTv,mCentralDataTv,unitTv;
	/**
	 * Selection flags. When several are true after a restore, the if-else chains take speed, then
	 * calorie, then step, then mile; when none is true, speed is shown but the flags stay false.
	 */
	private boolean speedOn,calorieOn,stepOn,mileOn;
	private SurfaceView surfaceView;
	private SurfaceHolder holder;
	private Paint mPaint;
	private RectF mBigOval;
	public boolean drawCircle = false;
	private float mStart,mSweep;
	
	private UpdateSportDataReceiver updateSportDataReceiver;
	public static final String SPORT_DATA_RECEIVER = "updateSportData";
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity or this cast throws ClassCastException; the reference is
		// later used to start and stop recording.
		this.activity = (MainActivity)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.step, container, false);
		speed = (RelativeLayout) view.findViewById(R.id.speed);
		calorie = (RelativeLayout) view.findViewById(R.id.calorie);
		step = (RelativeLayout) view.findViewById(R.id.step);
		mile = (RelativeLayout) view.findViewById(R.id.mile);
		centralCircle = (FrameLayout) view.findViewById(R.id.circleLayout);
		speedImage = (ImageView) view.findViewById(R.id.speedImage);
		calorieImage = (ImageView) view.findViewById(R.id.calorieImage);
		stepImage = (ImageView) view.findViewById(R.id.stepImage);
		mileImage = (ImageView) view.findViewById(R.id.mileImage);
		speedTv = (TextView) view.findViewById(R.id.speedNumber);
		calorieTv = (TextView) view.findViewById(R.id.calorieNumber);
		stepTv = (TextView) view.findViewById(R.id.stepNumber);
		mileTv = (TextView) view.findViewById(R.id.mileNumber);
		mCentralDataTv = (TextView)view.findViewById(R.id.centralDataPresent);
		unitTv = (TextView)view.findViewById(R.id.unit);
		speed.setOnClickListener(this);
		calorie.setOnClickListener(this);
		step.setOnClickListener(this);
		mile.setOnClickListener(this);
		// Default selection for a freshly made view, matched by the km/h unit below; onResume
		// replaces it with the stored selection.
		speedOn = true;
		unitTv.setText("km/h");
		
		if (updateSportDataReceiver != null) {
			getActivity().unregisterReceiver(updateSportDataReceiver);
		}
		updateSportDataReceiver = new UpdateSportDataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(SPORT_DATA_RECEIVER);
		// Registered on the hosting activity and unregistered when the view is made again or in
		// onDestroy; only broadcasts with the SPORT_DATA_RECEIVER action reach it.
		getActivity().registerReceiver(updateSportDataReceiver, filter);
		
		
		return view;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.speed:
			drawCircle = false;
			speedOn = true;
			calorieOn = false;
			stepOn = false;
			mileOn = false;
			speedOn();
			break;
		case R.id.calorie:
			drawCircle = false;
			speedOn = false;
			calorieOn = true;
			stepOn = false;
			mileOn = false;
			calorieOn();
			break;
		case R.id.step:
			drawCircle = false;
			speedOn = false;
			calorieOn = false;
			stepOn = true;
			mileOn = false;
			stepOn();
			break;
		case R.id.mile:
			drawCircle = false;
			speedOn = false;
			calorieOn = false;
			stepOn = false;
			mileOn = true;
			mileOn();
			break;
		}

		// Stores the selection globally so a later onResume of this or a new instance shows the
		// same tile.
		ApplicationImpl.setSpeedOn(speedOn);
		ApplicationImpl.setCalorieOn(calorieOn);
		ApplicationImpl.setMileOn(mileOn);
		ApplicationImpl.setStepOn(stepOn);
	}

	/**
	 * Each of the four helpers lights its own icon, dims the other three, copies its tile's
	 * current text into the center and sets the unit. The center is a snapshot, so it changes only
	 * when a helper runs again.
	 */
	private void speedOn(){
		speedImage.setImageResource(R.drawable.speed_on);
		calorieImage.setImageResource(R.drawable.calorie_off);
		stepImage.setImageResource(R.drawable.step_off1);
		mileImage.setImageResource(R.drawable.km_off);
		mCentralDataTv.setText(speedTv.getText());
		unitTv.setText("km/h");
	}

	private void calorieOn(){
		speedImage.setImageResource(R.drawable.speed_off);
		calorieImage.setImageResource(R.drawable.calorie_on);
		stepImage.setImageResource(R.drawable.step_off1);
		mileImage.setImageResource(R.drawable.km_off);
		mCentralDataTv.setText(calorieTv.getText());
		unitTv.setText("cal");
	}

	private void stepOn(){
		speedImage.setImageResource(R.drawable.speed_off);
		calorieImage.setImageResource(R.drawable.calorie_off);
		stepImage.setImageResource(R.drawable.step_on1);
		mileImage.setImageResource(R.drawable.km_off);
		mCentralDataTv.setText(stepTv.getText());
		// Step counts are shown without a unit.
		unitTv.setText("");
	}

	private void mileOn(){
		speedImage.setImageResource(R.drawable.speed_off);
		calorieImage.setImageResource(R.drawable.calorie_off);
		stepImage.setImageResource(R.drawable.step_off1);
		mileImage.setImageResource(R.drawable.km_on);
		mCentralDataTv.setText(mileTv.getText());
		unitTv.setText("km");
	}

	@Override
	public void onResume() {
		Log.v("Resume", "-----Step resume-----");
		// Tiles are filled before the selection helper runs, because the helper copies tile text
		// into the center.
		stepTv.setText(ApplicationImpl.getStep()+"");
		speedTv.setText(floatFormat(ApplicationImpl.getAvg_speed()));
		calorieTv.setText(ApplicationImpl.getCalorie()+"");
		mileTv.setText(floatFormat(ApplicationImpl.getMile()));
		speedOn = ApplicationImpl.isSpeedOn();
		calorieOn = ApplicationImpl.isCalorieOn();
		stepOn = ApplicationImpl.isStepOn();
		mileOn = ApplicationImpl.isMileOn();
		if(speedOn){
			speedOn();
		}else if(calorieOn){
			calorieOn();
		}else if(stepOn){
			stepOn();
		}else if(mileOn){
			mileOn();
		}else{
			// No stored selection falls back to speed.
			speedOn();
		}
		// Recording starts only after the views hold the stored values; it is paired with the stop
		// call in onPause.
		activity.startSportDataRecording();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		activity.stopSportDataRecording();
	}

	
	/**
	 * Inner class, so it updates this fragment's views directly. It runs on the main thread as a
	 * normal registered receiver.
	 */
	private class UpdateSportDataReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras read as 0, so a broadcast without data zeroes the tiles.
			int steps = intent.getIntExtra("steps", 0);
			// The distance arrives under the "miles" key but is shown under the km unit.
			float km = intent.getFloatExtra("miles",0.0f);
			float speed = intent.getFloatExtra("speed", 0.0f);
			int calorie = intent.getIntExtra("calorie", 0);
			
			stepTv.setText(steps+"");
			speedTv.setText(floatFormat(speed));
			calorieTv.setText(calorie+"");
			mileTv.setText(floatFormat(km));
				
			// Re-applies the current selection so the center picks up the new tile text; same
			// order and fallback as onResume.
			if(speedOn){
				speedOn();
			}else if(calorieOn){
				calorieOn();
			}else if(stepOn){
				stepOn();
			}else if(mileOn){
				mileOn();
			}else{
				speedOn();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreateView, again made through the hosting activity.
		getActivity().unregisterReceiver(updateSportDataReceiver);
		super.onDestroy();
	}

	public String floatFormat(float data){
		// Always two decimals and at least one integer digit, with default DecimalFormat rounding
		// and the default locale's separator: 3.14159 becomes "3.14", 0 becomes "0.00", 1234.5
		// becomes "1234.50".
		DecimalFormat fnum = new DecimalFormat("##0.00");
		return fnum.format(data);
	}
	private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			
		}
	};
}
