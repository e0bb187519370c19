/*
 * Shows four image slots, each with the icon for the style value stored in that slot, and lets the
 * user change a slot through a single-choice dialog. onAttach takes the host activity as the
 * IParameters source. onCreateView reads the four-value array from getWatchStyleIV and sets up one
 * image, one dialog builder and one click listener per slot. A pick is held in iChanging while its
 * dialog is open, and it is copied into watch_style, saved with setWatchStyleIV, redrawn and
 * broadcast only when OK is pressed. onPause dismisses any dialog still shown.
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

public class ClockStyleIV_Fragment extends Fragment {
    private View view;
    private String[] strStyleContents;
    private IParameters parameters;
    /**
     * Committed style per slot. Index n belongs to image n and its dialog, and the whole array is
     * passed back on every save.
     */
    private int[] watch_style;
    /**
     * Pending pick per slot while its dialog is open. It is rewritten from watch_style each time a
     * dialog opens or is cancelled, so an abandoned pick does not carry over into the next dialog.
     */
    private int[] iChanging;
    /**
     * Last dialog shown for each slot, kept so onPause can dismiss it. Each stays null until that
     * slot's image is first tapped.
     */
    private AlertDialog dialogA, dialogB, dialogC, dialogD;
    /**
     * Builders are made once and reused; each tap calls show() on one, which creates a fresh
     * AlertDialog.
     */
    private AlertDialog.Builder dialogOne, dialogTwo, dialogThree, dialogFour;
    private ImageView cStyleA, cStyleB, cStyleC, cStyleD;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement IParameters. Any other activity makes this cast throw
        // ClassCastException at attach time, before onCreateView needs it.
        parameters = (IParameters) activity;
    }

    @Override
    public void onPause() {
        // Dismissing here keeps a dialog from staying up past the pause. The builders remain, so a
        // later tap can still open a new dialog.
        if (dialogA != null) dialogA.dismiss();
        if (dialogB != null) dialogB.dismiss();
        if (dialogC != null) dialogC.dismiss();
        if (dialogD != null) dialogD.dismiss();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.clock_style_4, container, false);
        // The picked row index is the value stored, so the label at position i pairs with the icon
        // getResourceId(i) returns.
        strStyleContents = view.getResources().getStringArray(R.array.watch_style_contents);
        // Slots 0 to 3 are read below without a length check, so an array shorter than four throws
        // ArrayIndexOutOfBoundsException here.
        watch_style = parameters.getWatchStyleIV();

        //for Style A
        iChanging = new int[4];
        iChanging[0] = watch_style[0];
        // One listener serves the list rows and both buttons. Android passes a row index of 0 or
        // more for a list tap and a negative BUTTON_ constant for a button, so the sign of which
        // picks the branch.
        onItemOneClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    // A row tap only records the pick; nothing is saved until OK. Tapping rows 1
                    // then 3 leaves iChanging[0] at 3.
                    iChanging[0] = which;
                } else {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:   //OK
                            // On OK the pending value becomes the committed one. The full array is
                            // saved, not just this slot, and the icon is redrawn from the new
                            // value.
                            watch_style[0] = iChanging[0];
                            parameters.setWatchStyleIV(watch_style);
                            cStyleA.setImageResource(getResourceId(watch_style[0]));
                            //broadcast for update watch
                            Intent intentUpdateOne = new Intent("com.zendatro.smartwatch.action.update.screen");
                            // Sent after setWatchStyleIV, so the saved array already holds the new
                            // value when the broadcast goes out.
                            getActivity().getBaseContext().sendBroadcast(intentUpdateOne);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:   //Cancel
                            // Cancel rolls the pending pick back. Closing with Back sends neither
                            // button, which is why the image tap also resets iChanging.
                            iChanging[0] = watch_style[0];
                            break;
                    }
                }
            }
        };
        // The checked row given here only applies until the first tap; each tap sets the items
        // again because watch_style[0] may have changed since the builder was made.
        dialogOne = new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.setting_watch)
                .setSingleChoiceItems(strStyleContents, watch_style[0], onItemOneClickListener)
                .setPositiveButton(R.string.str_ok, onItemOneClickListener)
                .setNegativeButton(R.string.str_cancel, onItemOneClickListener);
        cStyleA = (ImageView) view.findViewById(R.id.img_clock_style_4_1);
        cStyleA.setImageResource(getResourceId(watch_style[0]));
        cStyleA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting before show discards any pick left from a dialog closed without a
                // button.
                iChanging[0] = watch_style[0];
                // Setting the items again makes the new dialog open with the currently saved style
                // checked.
                dialogA = dialogOne.setSingleChoiceItems(strStyleContents, watch_style[0], onItemOneClickListener).show();
            }
        });

        // for Style B
        iChanging[1] = watch_style[1];
        // Slots B, C and D repeat the slot A pattern with indexes 1, 2 and 3 and their own
        // builder, dialog and image, so a change to one slot's logic has to be copied to the
        // others.
        onItemTwoClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    iChanging[1] = which;
                } else {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:   //OK
                            watch_style[1] = iChanging[1];
                            parameters.setWatchStyleIV(watch_style);
                            cStyleB.setImageResource(getResourceId(watch_style[1]));
                            //broadcast for update watch
                            Intent intentUpdateTwo = new Intent("com.zendatro.smartwatch.action.update.screen");
                            getActivity().getBaseContext().sendBroadcast(intentUpdateTwo);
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
        cStyleB = (ImageView) view.findViewById(R.id.img_clock_style_4_2);
        cStyleB.setImageResource(getResourceId(watch_style[1]));
        cStyleB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iChanging[1] = watch_style[1];
                dialogB = dialogTwo.setSingleChoiceItems(strStyleContents, watch_style[1], onItemTwoClickListener).show();
            }
        });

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
                            parameters.setWatchStyleIV(watch_style);
                            cStyleC.setImageResource(getResourceId(watch_style[2]));
                            //broadcast for update watch
                            Intent intentUpdateThree = new Intent("com.zendatro.smartwatch.action.update.screen");
                            getActivity().getBaseContext().sendBroadcast(intentUpdateThree);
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
        cStyleC = (ImageView) view.findViewById(R.id.img_clock_style_4_3);
        cStyleC.setImageResource(getResourceId(watch_style[2]));
        cStyleC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iChanging[2] = watch_style[2];
                dialogC = dialogThree.setSingleChoiceItems(strStyleContents, watch_style[2], onItemThreeClickListener).show();
            }
        });

        // Slot D uses index 3, the highest entry this fragment reads from watch_style.
        iChanging[3] = watch_style[3];
        onItemFourClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    iChanging[3] = which;
                } else {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:   //OK
                            watch_style[3] = iChanging[3];
                            parameters.setWatchStyleIV(watch_style);
                            cStyleD.setImageResource(getResourceId(watch_style[3]));
                            //broadcast for update watch
                            Intent intentUpdateFour = new Intent("com.zendatro.smartwatch.action.update.screen");
                            getActivity().getBaseContext().sendBroadcast(intentUpdateFour);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:   //Cancel
                            iChanging[3] = watch_style[3];
                            break;
                    }
                }
            }
        };
        dialogFour = new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.setting_watch)
                .setSingleChoiceItems(strStyleContents, watch_style[3], onItemFourClickListener)
                .setPositiveButton(R.string.str_ok, onItemFourClickListener)
                .setNegativeButton(R.string.str_cancel, onItemFourClickListener);
        cStyleD = (ImageView) view.findViewById(R.id.img_clock_style_4_4);
        cStyleD.setImageResource(getResourceId(watch_style[3]));
        cStyleD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iChanging[3] = watch_style[3];
                dialogD = dialogFour.setSingleChoiceItems(strStyleContents, watch_style[3], onItemFourClickListener).show();
            }
        });

        return view;
    }

    /**
     * Maps a style value to its icon. 0 and every value outside 1 to 4 share the plus icon, so a
     * stored 7 shows the same image as 0.
     */
    private int getResourceId(int style) {
        switch (style) {
            case 0:
            default:
                return R.drawable.plus;
            case 1:
                return R.drawable.date;
            case 2:
                return R.drawable.weather;
            case 3:
                return R.drawable.call;
            case 4:
                return R.drawable.sms;
        }
    }

    /**
     * Declared after use but assigned in onCreateView before any dialog or image can call them.
     * The anonymous classes read these fields through the fragment instance.
     */
    private DialogInterface.OnClickListener onItemOneClickListener;
    private DialogInterface.OnClickListener onItemTwoClickListener;
    private DialogInterface.OnClickListener onItemThreeClickListener;
    private DialogInterface.OnClickListener onItemFourClickListener;
}
