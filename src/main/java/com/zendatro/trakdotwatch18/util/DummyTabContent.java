/*
 * Gives TabHost a blank View for every tab tag, built from the context passed in at construction,
 * so the tabs need no real content.
 */
package com.zendatro.trakdotwatch18.util;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

public class DummyTabContent implements TabHost.TabContentFactory {
    private Context cContext;

    public DummyTabContent(Context context) {
        cContext = context;
    }
    @Override
    public View createTabContent(String tag) {
        return new View(cContext);
    }
}
