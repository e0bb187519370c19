/*
 * Shows the enabled clock styles as pages of a ViewPager and keeps the shown page in step with the
 * stored current style. initPages turns the style flags into index, which maps a pager position to
 * a style number. runPager is posted after the activity is created; it attaches the adapter and
 * opens the page of the saved style. The receiver moves the pager when a style-changed broadcast
 * arrives. onPageScrollStateChanged saves the user's page once scrolling stops and posts a
 * screen-update broadcast. onPause removes the page fragments from the fragment manager.
 */
package com.zendatro.trakdotwatch18.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendatro.trakdotwatch18.R;
import com.zendatro.trakdotwatch18.core.IParameters;

public class Clock_Fragment extends Fragment implements ViewPager.OnPageChangeListener {

    private View view;
    private ViewPager viewpager_clock;
    private ClockViewPagerAdapter cClockAdapter;
    private IParameters parameters;
    private FragmentManager cFM;
    private FragmentTransaction cFT;

    /**
     * Number of enabled styles and the length of index. It is set by initPages.
     */
    private int PAGES_COUNT;
    /**
     * index[position] is a style number. For example, flags {true,false,true,true,false,false}
     * give {0,2,3}, so position 1 shows style 2.
     */
    private int[] index;
    /**
     * A style number, not a pager position.
     */
    private int iCurPage = 0;
    private Handler handler = new Handler();
    private int iScrollSelected = 0;

    /**
     * Set by the receiver when it scrolls the pager. It is read and cleared at the next idle
     * state.
     */
    private boolean backgrounded = false;

    private Handler updateHandler = new Handler();

    /**
     * Posted 100 ms after a style is saved. A drag that starts before it runs cancels it, so quick
     * swipes broadcast only once scrolling settles.
     */
    private Runnable updateBroadcast = new Runnable() {
        @Override
        public void run() {
            Log.v("CLOCKFRAGMENT", "updateBroadcast is running");

            Intent intent = new Intent("com.zendatro.smartwatch.action.update.screen");
            view.getContext().sendBroadcast(intent);
        }

    };

    private Runnable runPager = new Runnable() {
        @Override
        public void run() {
            viewpager_clock.setAdapter(cClockAdapter);
            int i = 0;
            // Linear search for the position of the saved style. If the style is no longer
            // enabled, the first enabled style is saved and broadcast instead. For example, with
            // iCurPage 1 and index {0,2,3}, i ends at 3, so style 0 is chosen. With no enabled
            // styles, no page is selected.
            while((i < PAGES_COUNT) && (index[i] != iCurPage))
                i++;
            if(i >= PAGES_COUNT){
                if((index != null) && (index.length > 0)) {
                    iCurPage = index[0];
                    parameters.setCurrentStyle(iCurPage);
                    updateHandler.postDelayed(updateBroadcast, 100);
                    viewpager_clock.setCurrentItem(0, false);
                }
            }
            else
                viewpager_clock.setCurrentItem(i, false);
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.zendatro.mainservice.action.ACTION_WATCH_STYLE_CHANGED")
                    && Clock_Fragment.this.isVisible()) {
                // A missing extra reads as style 0. A style that is not in index leaves the pager
                // unchanged.
                int cur_page = intent.getIntExtra("page", 0);
                if (index != null) {
                    for (int i = 0; i < index.length; i++) {
                        if (cur_page == index[i]) {
                            // Marks the scroll as programmatic, so the next idle state does not
                            // save the style again or broadcast it. The page already shown does
                            // not scroll, so it sets no mark.
                            backgrounded = (i != viewpager_clock.getCurrentItem());
                            viewpager_clock.setCurrentItem(i, true);
                            break;
                        }
                    }
                }

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and unregistered in onDestroy, so it stays registered through
        // pause. It acts only while the fragment is visible.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zendatro.mainservice.action.ACTION_WATCH_STYLE_CHANGED");
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.parameters = (IParameters) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.clock, container, false);
        getResources().getConfiguration().locale.getLanguage();
        viewpager_clock = (ViewPager) view.findViewById(R.id.viewpager_clock);
        // Pages, listener and adapter are set up only when parameters is available.
        if(parameters != null) {
            initPages();
            iCurPage = parameters.getCurrentStyle();
            viewpager_clock.setOnPageChangeListener(this);
            cFM =  getActivity().getSupportFragmentManager();
            cClockAdapter = new ClockViewPagerAdapter(cFM);
        }
        return view;
    }

    private void initPages(){
        PAGES_COUNT = 0;
        // The first pass counts the true flags. The second pass fills index in ascending style
        // order, stopping once every slot is filled.
        for(int i = 0; i < parameters.getWatchStyle().length; i++){
            if(parameters.getWatchStyle()[i])
                PAGES_COUNT++;
        }
        index = new int[PAGES_COUNT];
        int j = 0;
        for(int i = 0; i < parameters.getWatchStyle().length; i++){
            if(parameters.getWatchStyle()[i]){
                index[j] = i;
                j++;
                if(j >= PAGES_COUNT)
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler.postDelayed(runPager, 100);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Finds each page fragment by the tag that makeFragmentName builds from the pager id and
        // position, and removes it. commitAllowingStateLoss does not throw if the activity state
        // was already saved, where commit would.
        cFT = cFM.beginTransaction();
        for (int i = 0; i < PAGES_COUNT; i++) {
            String name = FragmentPagerAdapter.makeFragmentName(viewpager_clock.getId(), i);
            Fragment fragment = cFM.findFragmentByTag(name);
            if (fragment != null)
                cFT.remove(fragment);
        }
        cFT.commitAllowingStateLoss();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state){
            case ViewPager.SCROLL_STATE_IDLE:
                if(!backgrounded) {
                    // Converts the last selected position to a style number. An out-of-range
                    // position falls back to style 0. For example, position 2 with index {0,2,3}
                    // saves style 3.
                    iCurPage = ((iScrollSelected >= index.length) || (iScrollSelected < 0)) ? 0 : index[iScrollSelected];
                    parameters.setCurrentStyle(iCurPage);
                    updateHandler.postDelayed(updateBroadcast, 100);
                }
                else
                    backgrounded = false;
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                // Cancels a broadcast still pending from the previous settle, so it does not fire
                // mid-swipe.
                updateHandler.removeCallbacks(updateBroadcast);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int selected) {
        // Only records the position. Saving waits until the scroll goes idle.
        iScrollSelected = selected;
    }

    /**
     * Maps style numbers 0 to 5 to their fragments. Any other number returns null.
     */
    private Fragment getFragment(int index){
        Fragment fragment = null;
        switch (index) {
            case 0:
                fragment = new ClockStyleI_Fragment();
                break;
            case 1:
                fragment = new ClockStyleII_Fragment();
                break;
            case 2:
                fragment = new ClockStyleIII_Fragment();
                break;
            case 3:
                fragment = new ClockStyleIV_Fragment();
                break;
            case 4:
                fragment = new ClockStyleV_Fragment();
                break;
            case 5:
                fragment = new ClockStyleVI_Fragment();
                break;
        }
        return fragment;
    }

    private class ClockViewPagerAdapter extends FragmentPagerAdapter {
        private final int[] ICONS = new int[]{R.drawable.page_normal, R.drawable.page_selected};
        private int mCount = PAGES_COUNT;

        public ClockViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Converts the pager position to a style number through index before creating the
            // page.
            return getFragment(index[position]);
        }

        @Override
        public int getCount() {
            return PAGES_COUNT;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }
}
