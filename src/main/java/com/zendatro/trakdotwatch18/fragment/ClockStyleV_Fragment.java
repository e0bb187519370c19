/*
 * Lets the user pick one entry for each of three image slots from a single-choice dialog, then
 * saves the pick through IParameters and broadcasts a screen update. onAttach takes IParameters
 * from the host activity. onCreateView reads the saved three-entry array and builds one listener,
 * one dialog builder and one clickable image per slot. Each listener keeps row taps in iChanging
 * until OK copies the pick into watch_style. onPause dismisses any dialog that was shown.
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

public class ClockStyleV_Fragment extends Fragment {

    /**
     * Set in onAttach by casting the host activity, which throws ClassCastException if the
     * activity does not implement IParameters; onCreateView reads it, and onAttach runs before
     * onCreateView.
     */
    private IParameters parameters;

    private View view;
    private String[] strStyleContents;
    /**
     * Saved choice per slot, read from getWatchStyleV. Indexes 0 to 2 are used, so the array needs
     * at least three entries. Each entry is both a row index into strStyleContents and a code for
     * getResourceId.
     */
    private int[] watch_style;
    private int[] iChanging;
    private ImageView cStyleA;
    private ImageView cStyleB;
    private ImageView cStyleC;
    private AlertDialog.Builder dialogOne;
    private AlertDialog.Builder dialogTwo;
    private AlertDialog.Builder dialogThree;

    private AlertDialog dialogA;
    private AlertDialog dialogB;
    private AlertDialog dialogC;

    private DialogInterface.OnClickListener onItemOneClickListener;
    private DialogInterface.OnClickListener onItemTwoClickListener;
    private DialogInterface.OnClickListener onItemThreeClickListener;

    /**
     * Maps a stored code to a drawable: 0 to 4 give plus, date, weather, call and sms. isBig only
     * changes call and sms, to their large variants. Any other code, such as 7 or -1, falls back
     * to plus.
     */
    private int getResourceId(int resourceId, boolean isBig){
        switch (resourceId){
            case 0:
                return R.drawable.plus;
            case 1:
                return R.drawable.date;
            case 2:
                return R.drawable.weather;
            case 3:
                return (isBig) ? R.drawable.call_l : R.drawable.call;
            case 4:
                return (isBig) ? R.drawable.sms_l : R.drawable.sms;
        }
        return R.drawable.plus;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.parameters = (IParameters) activity;
    }

    @Override
    public void onPause() {
        // Each field holds the last dialog shown for its slot, or null if that slot's image was
        // never tapped, so only dialogs that exist are dismissed.
        if(dialogA != null)
            dialogA.dismiss();
        if(dialogB != null)
            dialogB.dismiss();
        if(dialogC != null)
            dialogC.dismiss();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.clock_style_5, container, false);
        // A tapped row's position is stored as the code, so the order of this array decides which
        // drawable getResourceId picks for each row.
        strStyleContents = view.getResources().getStringArray(R.array.watch_style_contents);
        watch_style = parameters.getWatchStyleV();
        // Holds the unconfirmed pick for each of the three slots. Each entry starts at the saved
        // value, and is set back to it each time its dialog opens, so pressing OK without
        // choosing a row keeps the current setting.
        iChanging = new int[3];
        iChanging[0] = watch_style[0];
        onItemOneClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Non-negative values are tapped row positions and only stage the pick. Negative
                // values are the button constants. Cancel restores the staged value, and OK
                // commits it. For example, saved 2, tap row 4, then OK: watch_style[0] becomes 4,
                // the whole array is saved, and the image shows the small call drawable.
                if(which >= 0)
                    iChanging[0] = which;
                else switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        iChanging[0] = watch_style[0];
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        watch_style[0] = iChanging[0];
                        // The whole array is saved, so the other two slots are written again with
                        // their current values.
                        parameters.setWatchStyleV(watch_style);
                        cStyleA.setImageResource(getResourceId(watch_style[0], false));
                        Intent intent = new Intent("com.zendatro.smartwatch.action.update.screen");
                        getActivity().getBaseContext().sendBroadcast(intent);
                        break;
                }
            }
        };
        // The builder is kept and reused. Each tap sets its items again with the current saved
        // value, so the checked row follows the last committed pick, not the value at creation.
        dialogOne = new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.setting_watch)
                .setSingleChoiceItems(strStyleContents, watch_style[0], onItemOneClickListener)
                .setPositiveButton(R.string.str_ok, onItemOneClickListener)
                .setNegativeButton(R.string.str_cancel, onItemOneClickListener);
        cStyleA = (ImageView) view.findViewById(R.id.img_clock_style_5_1);
        cStyleA.setImageResource(getResourceId(watch_style[0], false));
        cStyleA.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iChanging[0] = watch_style[0];
                // show() creates a new dialog on every tap. dialogA keeps only the latest one, for
                // onPause to dismiss.
                dialogA = dialogOne
                        .setSingleChoiceItems(strStyleContents, watch_style[0], onItemOneClickListener)
                        .show();
            }
        });

        iChanging[1] = watch_style[1];
        // Same flow as slot one, for the second entry and the second image.
        onItemTwoClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(which >= 0)
                    iChanging[1] = which;
                else switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        iChanging[1] = watch_style[1];
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        watch_style[1] = iChanging[1];
                        parameters.setWatchStyleV(watch_style);
                        cStyleB.setImageResource(getResourceId(watch_style[1], false));
                        Intent intent = new Intent("com.zendatro.smartwatch.action.update.screen");
                        getActivity().getBaseContext().sendBroadcast(intent);
                        break;
                }
            }
        };
        dialogTwo = new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.setting_watch)
                .setSingleChoiceItems(strStyleContents, watch_style[1], onItemTwoClickListener)
                .setPositiveButton(R.string.str_ok, onItemTwoClickListener)
                .setNegativeButton(R.string.str_cancel, onItemTwoClickListener);
        cStyleB = (ImageView) view.findViewById(R.id.img_clock_style_5_2);
        cStyleB.setImageResource(getResourceId(watch_style[1], false));
        cStyleB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iChanging[1] = watch_style[1];
                dialogB = dialogTwo
                        .setSingleChoiceItems(strStyleContents, watch_style[1], onItemTwoClickListener)
                        .show();
            }
        });

        iChanging[2] = watch_style[2];
        // Same flow for the third entry. Unlike the first two slots, this one draws the large
        // variants.
        onItemThreeClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(which >= 0)
                    iChanging[2] = which;
                else switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        iChanging[2] = watch_style[2];
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        watch_style[2] = iChanging[2];
                        parameters.setWatchStyleV(watch_style);
                        // isBig is true here, so codes 3 and 4 show call_l and sms_l.
                        cStyleC.setImageResource(getResourceId(watch_style[2], true));
                        Intent intent = new Intent("com.zendatro.smartwatch.action.update.screen");
                        getActivity().getBaseContext().sendBroadcast(intent);
                        break;
                }
            }
        };
        dialogThree = new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.setting_watch)
                .setSingleChoiceItems(strStyleContents, watch_style[2], onItemThreeClickListener)
                .setPositiveButton(R.string.str_ok, onItemThreeClickListener)
                .setNegativeButton(R.string.str_cancel, onItemThreeClickListener);
        cStyleC = (ImageView) view.findViewById(R.id.img_clock_style_5_3);
        cStyleC.setImageResource(getResourceId(watch_style[2], true));
        cStyleC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                iChanging[2] = watch_style[2];
                dialogC = dialogThree
                        .setSingleChoiceItems(strStyleContents, watch_style[2], onItemThreeClickListener)
                        .show();
            }
        });

        return view;
    }
}
