/*
 * Only forwards the constructor that LayoutInflater calls, so layouts can declare it by class
 * name; it adds no behaviour to Switch.
 */
package com.zendatro.trakdotwatch18.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The on/off control of the setting rows: a platform Switch, so it inflates from XML and shows
 * its state with its thumb.
 */
public class SwitchButton extends Switch {

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
