/*
 * Holds the watch settings in memory and copies them to and from the app's default
 * SharedPreferences. readParameters overwrites each persisted field from its stored key, falling
 * back to a default when the key is absent. saveParameters writes the same fields back in one
 * editor chain committed synchronously. Setters change only memory, so a change is lost unless
 * saveParameters runs afterwards. Array getters return the live arrays, and array setters copy
 * element by element into them, so the array lengths never change.
 */
package com.zendatro.trakdotwatch18.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Parameters implements IParameters{
    /**
     * One flag per style, all starting true, which matches the fallback readParameters uses when a
     * key is missing.
     */
    private boolean[] watch_styles = {true,true,true,true,true,true};
    /**
     * The fixed lengths 3, 4, 3 and 3 match the numbered keys read and saved for each array, and
     * the setters copy exactly this many elements.
     */
    private int[] watch_style_iii = new int[3];
    private int[] watch_style_iv = new int[4];
    private int[] watch_style_v = new int[3];
    private int[] watch_style_vi = new int[3];
    /**
     * Initial values differ from the read fallbacks. Before any readParameters call, ringer,
     * vibrator and calendar are false and time format and backlight are 0. A first read with no
     * stored keys gives true, true, true, 1 and 4 instead.
     */
    private int time_format = 0;
    private boolean ringer_on = false;
    private boolean vibrator_on = false;
    private boolean calendar_on = false;
    private boolean startDeviceLostReminder = false;
    private int backlight = 0;
    private int cur_style = 0;

    /**
     * Neither read nor saved with the other settings, so it starts at 0 for each new Parameters
     * object.
     */
    private int textShownIndex = 0;

    /**
     * Used only to look up the default SharedPreferences in readParameters and saveParameters.
     */
    private Context context = null;

    public Parameters(Context context){
        this.context = context;
    }

    /**
     * Keys are numbered from 1 while indexes start at 0, so watch_styles_1 fills watch_styles[0].
     * A missing key yields its fallback, not the value already in memory.
     */
    @Override
    public void readParameters() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        watch_styles[0] = settings.getBoolean("watch_styles_1" , true);
        watch_styles[1] = settings.getBoolean("watch_styles_2" , true);
        watch_styles[2] = settings.getBoolean("watch_styles_3" , true);
        watch_styles[3] = settings.getBoolean("watch_styles_4" , true);
        watch_styles[4] = settings.getBoolean("watch_styles_5" , true);
        watch_styles[5] = settings.getBoolean("watch_styles_6" , true);

        watch_style_iii[0] = settings.getInt("watch_style_iii_1" , 0);
        watch_style_iii[1] = settings.getInt("watch_style_iii_2" , 0);
        watch_style_iii[2] = settings.getInt("watch_style_iii_3" , 0);

        watch_style_iv[0] = settings.getInt("watch_style_iv_1" , 0);
        watch_style_iv[1] = settings.getInt("watch_style_iv_2" , 0);
        watch_style_iv[2] = settings.getInt("watch_style_iv_3" , 0);
        watch_style_iv[3] = settings.getInt("watch_style_iv_4" , 0);

        watch_style_v[0] = settings.getInt("watch_style_v_1" , 0);
        watch_style_v[1] = settings.getInt("watch_style_v_2" , 0);
        watch_style_v[2] = settings.getInt("watch_style_v_3" , 0);

        watch_style_vi[0] = settings.getInt("watch_style_vi_1" , 0);
        watch_style_vi[1] = settings.getInt("watch_style_vi_2" , 0);
        watch_style_vi[2] = settings.getInt("watch_style_vi_3" , 0);

        ringer_on = settings.getBoolean("ringer_on", true);
        vibrator_on = settings.getBoolean("vibrator_on", true);
        calendar_on = settings.getBoolean("calendar_on", true);

        time_format = settings.getInt("time_format", 1);
        backlight = settings.getInt("backlight", 4);
        cur_style = settings.getInt("cur_style", 0);

        // The reminder is stored under the key lost_warn, which differs from the field name, and
        // it defaults to off.
        startDeviceLostReminder = settings.getBoolean("lost_warn", false);
    }


    /**
     * Every key here must match the one used in readParameters exactly, or the saved value will
     * not be read back. commit() writes synchronously and returns only after the store finishes.
     */
    @Override
    public void saveParameters() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putBoolean("watch_styles_1" , watch_styles[0]).putBoolean("watch_styles_2" , watch_styles[1])
                .putBoolean("watch_styles_3" , watch_styles[2]).putBoolean("watch_styles_4" , watch_styles[3])
                .putBoolean("watch_styles_5" , watch_styles[4]).putBoolean("watch_styles_6" , watch_styles[5])
                .putInt("watch_style_iii_1" , watch_style_iii[0]).putInt("watch_style_iii_2" , watch_style_iii[1])
                .putInt("watch_style_iii_3" , watch_style_iii[2])
                .putInt("watch_style_iv_1" , watch_style_iv[0]).putInt("watch_style_iv_2" , watch_style_iv[1])
                .putInt("watch_style_iv_3" , watch_style_iv[2]).putInt("watch_style_iv_4" , watch_style_iv[3])
                .putInt("watch_style_v_1" , watch_style_v[0]).putInt("watch_style_v_2" , watch_style_v[1])
                .putInt("watch_style_v_3" , watch_style_v[2])
                .putInt("watch_style_vi_1" , watch_style_vi[0]).putInt("watch_style_vi_2" , watch_style_vi[1])
                .putInt("watch_style_vi_3" , watch_style_vi[2])
                .putBoolean("ringer_on", ringer_on).putBoolean("vibrator_on", vibrator_on) .putBoolean("calendar_on", calendar_on)
                .putInt("time_format", time_format)
                .putInt("backlight", backlight)
                .putInt("cur_style", cur_style)
                .putBoolean("lost_warn", startDeviceLostReminder)
                .commit();
    }

    /**
     * Returns the internal array itself, so a caller that writes into it changes the setting here
     * without calling setWatchStyle.
     */
    @Override
    public boolean[] getWatchStyle() {
        return watch_styles;
    }

    /**
     * Copies only as many elements as the internal array holds, which is six. With a 4-element
     * argument, indexes 0 to 3 are copied, then index 4 throws ArrayIndexOutOfBoundsException with
     * those first four already changed. Extra elements in a longer argument are ignored.
     */
    @Override
    public void setWatchStyle(boolean[] watchStyles) {
        for(int i=0;i<watch_styles.length;i++)
            watch_styles[i] = watchStyles[i];
    }

    @Override
    public int[] getWatchStyleIII() {
        return watch_style_iii;
    }

    /**
     * Uses the same copy rule as setWatchStyle with length 3, so passing {5, 7, 9, 11} stores 5, 7
     * and 9 and drops 11.
     */
    @Override
    public void setWatchStyleIII(int[] watchStyle) {
        for(int i=0;i<watch_style_iii.length;i++) {
            watch_style_iii[i] = watchStyle[i];
        }
    }

    @Override
    public int[] getWatchStyleIV() {
        return watch_style_iv;
    }

    /**
     * Copies four values, matching the four watch_style_iv keys.
     */
    @Override
    public void setWatchStyleIV(int[] watchStyle) {
        for(int i=0;i<watch_style_iv.length;i++) {
            watch_style_iv[i] = watchStyle[i];
        }
    }

    @Override
    public int[] getWatchStyleV() {
        return watch_style_v;
    }

    @Override
    public void setWatchStyleV(int[] watchStyle) {
        for(int i=0;i<watch_style_v.length;i++) {
            watch_style_v[i] = watchStyle[i];
        }
    }

    @Override
    public int[] getWatchStyleVI() {
        return watch_style_vi;
    }

    @Override
    public void setWatchStyleVI(int[] watchStyle) {
        for(int i=0;i<watch_style_vi.length;i++) {
            watch_style_vi[i] = watchStyle[i];
        }
    }

    @Override
    public int getTimeFormat() {
        return time_format;
    }

    @Override
    public void setTimeFormat(int timeFormat) {
        this.time_format = timeFormat;
    }

    @Override
    public boolean getRingerState() {
        return ringer_on;
    }

    @Override
    public void setRingerState(boolean ringerOn) {
        this.ringer_on = ringerOn;
    }

    @Override
    public boolean getVibratorState() {
        return vibrator_on;
    }

    @Override
    public void setVibratorState(boolean vibratorOn) {
        this.vibrator_on = vibratorOn;
    }

    @Override
    public boolean  getCalendarState() {
        return calendar_on;
    }

    @Override
    public void setCalendarState(boolean calendarOn) {
        this.calendar_on = calendarOn;
    }

    @Override
    public int getBackLightState() {
        return backlight;
    }

    /**
     * No range check is made, so any int set here is saved unchanged under the backlight key.
     */
    @Override
    public void setBackLightState(int backlight) {
        this.backlight = backlight;
    }

    @Override
    public int getCurrentStyle() {
        return cur_style;
    }

    @Override
    public void setCurrentStyle(int curStyle) {
        this.cur_style = curStyle;
    }

    @Override
    public boolean isStartDeviceLostReminder() {
        return startDeviceLostReminder;
    }

    @Override
    public void setStartDeviceLostReminder(boolean startDeviceLostReminder) {
        this.startDeviceLostReminder = startDeviceLostReminder;
    }

    /**
     * Kept only in memory: saveParameters and readParameters never touch it, and it is not part of
     * IParameters.
     */
    public int getTextShownIndex() {
        return textShownIndex;
    }

    public void setTextShownIndex(int textShownIndex) {
        this.textShownIndex = textShownIndex;
    }
}
