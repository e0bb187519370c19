/*
 * Declares the watch settings as getter and setter pairs for display styles, time format, ringer,
 * vibrator, calendar, backlight, current style and the device-lost reminder. It also declares
 * readParameters and saveParameters, which load these values from local storage and store them
 * there.
 */
package com.zendatro.trakdotwatch18.core;

public interface IParameters {

    /**
     * @brief 读取已保存在本地的设置。比如，表盘。
     */
    void readParameters();

    /**
     * Stores the current values so that a later readParameters call restores them.
     */
    void saveParameters();


    boolean[] getWatchStyle();

    void setWatchStyle(boolean[] watchStyles);

    int[] getWatchStyleIII();

    void setWatchStyleIII(int[] watchStyle);

    int[] getWatchStyleIV();

    void setWatchStyleIV(int[] watchStyle);

    int[] getWatchStyleV();

    void setWatchStyleV(int[] watchStyle);

    int[] getWatchStyleVI();

    void setWatchStyleVI(int[] watchStyle);

    int getTimeFormat();

    void setTimeFormat(int timeFormat);

    boolean getRingerState();

    void setRingerState(boolean ringerOn);

    boolean getVibratorState();

    void setVibratorState(boolean vibratorOn);

    boolean getCalendarState();

    void setCalendarState(boolean calendarOn);

    int getBackLightState();

    void setBackLightState(int backlight);

    int getCurrentStyle();

    void setCurrentStyle(int curStyle);

    boolean isStartDeviceLostReminder();

    void setStartDeviceLostReminder(boolean startDeviceLostReminder);
}
