/*
 * Runs the same slot-editing flow as a four-slot screen, but with three slots backed by
 * getWatchStyleVI and setWatchStyleVI. Each image opens a reused single-choice builder. The row
 * picked is held in iChanging, and it is copied into watch_style, saved, redrawn and broadcast
 * only on OK. Slot A is drawn through getResourceId with main set to true, which picks larger
 * variants for styles 3 and 4, while slots B and C use the regular icons. onPause dismisses any
 * dialog still shown.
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

public class ClockStyleVI_Fragment extends Fragment {
    private View view;
    private String[] strStyleContents;
    private IParameters parameters;
    /**
     * Committed style per slot, indexes 0 to 2; the whole array is passed back on every save.
     */
    private int[] watch_style;
    /**
     * Pending pick per slot, reset from watch_style whenever a dialog opens or is cancelled.
     */
    private int[] iChanging;
    /**
     * Last dialog shown per slot, kept only so onPause can dismiss it; null until first tapped.
     */
    private AlertDialog dialogA, dialogB, dialogC;
    private AlertDialog.Builder dialogOne, dialogTwo, dialogThree;
    private ImageView cStyleA, cStyleB, cStyleC;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that does not implement IParameters makes this cast throw
        // ClassCastException.
        parameters = (IParameters) activity;
    }

    @Override
    public void onPause() {
        // Dismissing here keeps an open dialog from staying up past the pause.
        if (dialogA != null) dialogA.dismiss();
        if (dialogB != null) dialogB.dismiss();
        if (dialogC != null) dialogC.dismiss();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.clock_style_6, container, false);
        strStyleContents = view.getResources().getStringArray(R.array.watch_style_contents);
        // Indexes 0 to 2 are read below without a length check, so a shorter array throws
        // ArrayIndexOutOfBoundsException.
        watch_style = parameters.getWatchStyleVI();

        iChanging = new int[3];
        iChanging[0] = watch_style[0];
        // A row tap passes an index of 0 or more, and the OK and Cancel buttons pass negative
        // BUTTON_ constants, so one listener handles all three.
        onItemOneClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    // Only the pending pick changes; nothing is saved until OK.
                    iChanging[0] = which;
                } else {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:   //OK
                            // The full three-value array is saved, then the icon is redrawn and
                            // the broadcast sent, so the saved array already holds the new value
                            // when the broadcast goes out.
                            watch_style[0] = iChanging[0];
                            parameters.setWatchStyleVI(watch_style);
                            // Slot A passes true so styles 3 and 4 use their larger variants. The
                            // same flag must be used in this listener and in the initial draw, or
                            // the icon would switch size after OK.
                            cStyleA.setImageResource(getResourceId(watch_style[0], true));
                            //broadcast for update watch
                            Intent intentOne = new Intent("com.zendatro.smartwatch.action.update.screen");
                            getActivity().getBaseContext().sendBroadcast(intentOne);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:   //Cancel
                            // Back closes the dialog without a button, so the tap handler also
                            // resets iChanging before showing.
                            iChanging[0] = watch_style[0];
                            break;
                    }
                }
            }
        };
        dialogOne = new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.setting_watch)
                .setSingleChoiceItems(strStyleContents, watch_style[0], onItemOneClickListener)
                .setPositiveButton(R.string.str_ok, onItemOneClickListener)
                .setNegativeButton(R.string.str_cancel, onItemOneClickListener);
        cStyleA = (ImageView) view.findViewById(R.id.img_clock_style_6_1);
        cStyleA.setImageResource(getResourceId(watch_style[0], true));
        cStyleA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the items again checks the currently saved style rather than the value
                // the builder was made with.
                iChanging[0] = watch_style[0];
                dialogA = dialogOne.setSingleChoiceItems(strStyleContents, watch_style[0], onItemOneClickListener).show();
            }
        });

        iChanging[1] = watch_style[1];
        // Slots B and C follow the slot A pattern but pass false, so they show the regular icons.
        onItemTwoClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    iChanging[1] = which;
                } else {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:   //OK
                            watch_style[1] = iChanging[1];
                            parameters.setWatchStyleVI(watch_style);
                            cStyleB.setImageResource(getResourceId(watch_style[1], false));
                            //broadcast for update watch
                            Intent intentTwo = new Intent("com.zendatro.smartwatch.action.update.screen");
                            getActivity().getBaseContext().sendBroadcast(intentTwo);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:   //Cancel
                            iChanging[1] = watch_style[1];
                            break;
                    }
                }
            }
        };
        dialogTwo = new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.setting_watch)
                .setSingleChoiceItems(strStyleContents, watch_style[1], onItemTwoClickListener)
                .setPositiveButton(R.string.str_ok, onItemTwoClickListener)
                .setNegativeButton(R.string.str_cancel, onItemTwoClickListener);
        cStyleB = (ImageView) view.findViewById(R.id.img_clock_style_6_2);
        cStyleB.setImageResource(getResourceId(watch_style[1], false));
        cStyleB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iChanging[1] = watch_style[1];
                dialogB = dialogTwo.setSingleChoiceItems(strStyleContents, watch_style[1], onItemTwoClickListener).show();
            }
        });

        // Slot C uses index 2, the highest entry this fragment reads.
        iChanging[2] = watch_style[2];
        onItemThreeClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    iChanging[2] = which;
                } else {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:   //OK
                            watch_style[2] = iChanging[2];
                            parameters.setWatchStyleVI(watch_style);
                            cStyleC.setImageResource(getResourceId(watch_style[2], false));
                            //broadcast for update watch
                            Intent intentThree = new Intent("com.zendatro.smartwatch.action.update.screen");
                            getActivity().getBaseContext().sendBroadcast(intentThree);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:   //Cancel
                            iChanging[2] = watch_style[2];
                            break;
                    }
                }
            }
        };
        dialogThree = new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.setting_watch)
                .setSingleChoiceItems(strStyleContents, watch_style[2], onItemThreeClickListener)
                .setPositiveButton(R.string.str_ok, onItemThreeClickListener)
                .setNegativeButton(R.string.str_cancel, onItemThreeClickListener);
        cStyleC = (ImageView) view.findViewById(R.id.img_clock_style_6_3);
        cStyleC.setImageResource(getResourceId(watch_style[2], false));
        cStyleC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iChanging[2] = watch_style[2];
                dialogC = dialogThree.setSingleChoiceItems(strStyleContents, watch_style[2], onItemThreeClickListener).show();
            }
        });

        return view;
    }

    /**
     * main only affects styles 3 and 4; 0 and every value outside 1 to 4 give the plus icon. For
     * example, style 4 with main true gives sms_l, and with main false gives sms.
     */
    private int getResourceId(int style, boolean main) {
        switch (style) {
            case 0:
            default:
                return R.drawable.plus;
            case 1:
                return R.drawable.date;
            case 2:
                return R.drawable.weather;
            case 3:
                return main ? R.drawable.call_l : R.drawable.call;
            case 4:
                return main ? R.drawable.sms_l : R.drawable.sms;
        }
    }

    /**
     * Assigned in onCreateView before any image can open a dialog; the anonymous classes read
     * these fields through the fragment instance.
     */
    private DialogInterface.OnClickListener onItemOneClickListener;
    private DialogInterface.OnClickListener onItemTwoClickListener;
    private DialogInterface.OnClickListener onItemThreeClickListener;
}
