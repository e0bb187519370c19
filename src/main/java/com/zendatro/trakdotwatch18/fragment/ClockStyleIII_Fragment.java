/*
 * Lets the user choose what each of three slots of clock style III shows. Each slot is an image
 * whose icon follows its entry in watch_style, and tapping it opens a single-choice dialog. The
 * pick is held in iChanging until OK copies it into watch_style, saves the whole array through the
 * host's IParameters, swaps the icon and sends an update-screen broadcast. Cancel drops the pick.
 * All three slots follow one pattern and differ only in index, image view, builder and dialog
 * field.
 */
package com.zendatro.trakdotwatch18.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zendatro.trakdotwatch18.R;
import com.zendatro.trakdotwatch18.core.IParameters;

public class ClockStyleIII_Fragment extends Fragment {

	
	private String[] strStyleContents;
	private View view;
	private ImageView cStyleA;
	private ImageView cStyleB;
	private ImageView cStyleC;
	private IParameters parameters;
	private int[] watch_style;
	private AlertDialog.Builder dialogOne;
	private AlertDialog dialogA;
	private AlertDialog dialogB;
	private AlertDialog dialogC;
	private AlertDialog.Builder dialogTwo;
	private AlertDialog.Builder dialogThree;
	/**
	 * Holds the pending pick for each slot. It is reset to the saved value on each open and on
	 * cancel, so an abandoned pick is never saved by a later OK.
	 */
	private int[] iChanging;	
		
    private DialogInterface.OnClickListener onItemOneClickListener;
	private DialogInterface.OnClickListener onItemTwoClickListener;
	private DialogInterface.OnClickListener onItemThreeClickListener;

	/**
	 * Maps a content index to its icon. Indices 0 to 4 each have one, so 2 gives weather, and any
	 * other index, such as 7, keeps the plus icon.
	 */
	private int getResourceId(int index) {
		
		int resId=R.drawable.plus;
		
		switch (index) {
		case 0:
			resId = R.drawable.plus;break;
		case 1:
			resId = R.drawable.date;break;
		case 2:
			resId = R.drawable.weather;break;
		case 3:
			resId = R.drawable.call_l;break;
		case 4:
			resId = R.drawable.sms_l;break;
		}
	
		return resId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement IParameters or this cast throws. onAttach runs before
		// onCreateView, so parameters is already set when the view reads it.
		parameters = (IParameters)activity;
	}
	
	@Override
	public void onPause() {
		// Closes any dialog still showing when the fragment pauses. Each field holds only the last
		// dialog shown for its slot.
		if(dialogA!=null)
		{
			dialogA.dismiss();
		}
		if(dialogB!=null)
		{
			dialogB.dismiss();
		}
		if(dialogC!=null)
		{
			dialogC.dismiss();
		}
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.clock_style_3, container, false);

		strStyleContents = view.getResources().getStringArray(R.array.watch_style_contents);
		
		// Needs at least three entries, since indices 0 to 2 are read below.
		watch_style = parameters.getWatchStyleIII();

		iChanging = new int[3];

		iChanging[0] = watch_style[0];		
		// Android's button constants are negative (POSITIVE is -1, NEGATIVE is -2). So the which
		// >= 0 branch catches only taps on list items, whose which is the item's position.
		onItemOneClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: // 是
					Intent intent;

					watch_style[0] = iChanging[0];
					parameters.setWatchStyleIII(watch_style);
					cStyleA.setImageResource(getResourceId(watch_style[0]));
					
					// Sent only after the new array is saved, so a receiver that reads the stored
					// style sees the change.
					intent =new Intent("com.zendatro.smartwatch.action.update.screen");

					getActivity().getBaseContext().sendBroadcast(intent);

					break;

				case DialogInterface.BUTTON_NEGATIVE: // 否
					iChanging[0] = watch_style[0];
					break;

				default: // 选中列表项
					if (which >= 0) {
						iChanging[0] = which;
					}
					break;
				}
			}
		};
		// The builder is made once. Each tap below sets the items again, so the checked item
		// matches the saved value rather than the value at view creation.
		dialogOne = new AlertDialog.Builder(view.getContext())
				.setTitle(R.string.setting_watch)
				.setSingleChoiceItems(strStyleContents, watch_style[0], onItemOneClickListener)
				.setPositiveButton(R.string.str_ok, onItemOneClickListener)
				.setNegativeButton(R.string.str_cancel, onItemOneClickListener);

		cStyleA = (ImageView) view.findViewById(R.id.img_clock_style_3_1);
		cStyleA.setImageResource(getResourceId(watch_style[0]));
		cStyleA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starting from the saved value means that pressing OK without a new pick saves
				// the same value again.
				iChanging[0] = watch_style[0];
				dialogA = dialogOne
						.setSingleChoiceItems(strStyleContents, watch_style[0],
								onItemOneClickListener).show();
			}
		});

		// Slot two repeats slot one's pattern with index 1.
		iChanging[1] = watch_style[1];		
		onItemTwoClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: // 是
					Intent intent;

					watch_style[1] = iChanging[1];
					parameters.setWatchStyleIII(watch_style);
					cStyleB.setImageResource(getResourceId(watch_style[1]));
					
					intent =new Intent("com.zendatro.smartwatch.action.update.screen");

					getActivity().getBaseContext().sendBroadcast(intent);

					break;

				case DialogInterface.BUTTON_NEGATIVE: // 否
					iChanging[1] = watch_style[1];
					break;

				default: // 选中列表项
					if (which >= 0) {
						iChanging[1] = which;
					}
					break;
				}
			}
		};
		dialogTwo = new AlertDialog.Builder(view.getContext())
				.setTitle(R.string.setting_watch)
				.setSingleChoiceItems(strStyleContents, watch_style[1], onItemTwoClickListener)
				.setPositiveButton(R.string.str_ok, onItemTwoClickListener)
				.setNegativeButton(R.string.str_cancel, onItemTwoClickListener);

		cStyleB = (ImageView) view.findViewById(R.id.img_clock_style_3_2);
		cStyleB.setImageResource(getResourceId(watch_style[1]));
		cStyleB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				iChanging[1] = watch_style[1];
				dialogB = dialogTwo
						.setSingleChoiceItems(strStyleContents, watch_style[1],
								onItemTwoClickListener).show();

			}
		});

		// Slot three does the same with index 2.
		iChanging[2] = watch_style[2];		
		onItemThreeClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: // 是
					Intent intent;

					watch_style[2] = iChanging[2];
					parameters.setWatchStyleIII(watch_style);
					cStyleC.setImageResource(getResourceId(watch_style[2]));
					
					intent =new Intent("com.zendatro.smartwatch.action.update.screen");

					getActivity().getBaseContext().sendBroadcast(intent);

					break;

				case DialogInterface.BUTTON_NEGATIVE: // 否
					iChanging[2] = watch_style[2];
					break;

				default: // 选中列表项
					if (which >= 0) {
						iChanging[2] = which;
					}
					break;
				}
			}
		};
		dialogThree = new AlertDialog.Builder(view.getContext())
				.setTitle(R.string.setting_watch)
				.setSingleChoiceItems(strStyleContents, watch_style[2], onItemThreeClickListener)
				.setPositiveButton(R.string.str_ok, onItemThreeClickListener)
				.setNegativeButton(R.string.str_cancel, onItemThreeClickListener);

		cStyleC = (ImageView) view.findViewById(R.id.img_clock_style_3_3);
		cStyleC.setImageResource(getResourceId(watch_style[2]));
		cStyleC.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				iChanging[2] = watch_style[2];
				dialogC = dialogThree
						.setSingleChoiceItems(strStyleContents, watch_style[2],
								onItemThreeClickListener).show();

			}
		});

		return view;
	}

	
}
