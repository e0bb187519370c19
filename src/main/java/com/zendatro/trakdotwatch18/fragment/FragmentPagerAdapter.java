/*
 * Gives callers the tag format of the support pager adapter, so a page's fragment can be looked up
 * by tag.
 */
package com.zendatro.trakdotwatch18.fragment;

import android.support.v4.app.FragmentManager;

/**
 * The support library's pager adapter, with the tag it gives each page's fragment made reachable:
 * the support class keeps makeFragmentName private.
 */
public abstract class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The tag under which the support adapter adds the fragment of page index to the pager viewId.
     */
    public static String makeFragmentName(int viewId, int index) {
        // For example, pager id 42 and page 1 give "android:switcher:42:1".
        return "android:switcher:" + viewId + ":" + index;
    }
}
