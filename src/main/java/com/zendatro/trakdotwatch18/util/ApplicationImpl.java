/*
 * Holds app-wide activity and device status in static fields that any part of the process can read
 * or write through static getters and setters, without needing the Application instance. Each
 * setter replaces the stored value and each getter returns it, with no checks, conversions or
 * notifications. Nothing here is saved, so every value starts at the Java default of false or zero
 * when the process starts.
 */
package com.zendatro.trakdotwatch18.util;

import android.app.Application;

public class ApplicationImpl extends Application {
    /**
     * Display toggles for the step, calorie, mile and speed readings; each stays false until its
     * setter turns it on.
     */
    private static boolean stepOn;
    private static boolean calorieOn;
    private static boolean mileOn;
    private static boolean speedOn;

    /**
     * Latest reported readings. Their units are set by the callers, and each stays zero until it
     * is first set.
     */
    private static float avg_speed;
    private static int calorie;
    private static int step;
    private static float mile;
    private static double timeInterval;
    /**
     * The connection flag and battery level live as long as the readings above and start as false
     * and 0.
     */
    private static boolean connectionState;
    private static float batteryLevel;

    public static boolean isStepOn() {
        return stepOn;
    }

    public static void setStepOn(boolean stepOn) {
        ApplicationImpl.stepOn = stepOn;
    }

    public static boolean isCalorieOn() {
        return calorieOn;
    }

    public static void setCalorieOn(boolean calorieOn) {
        ApplicationImpl.calorieOn = calorieOn;
    }

    public static boolean isMileOn() {
        return mileOn;
    }

    public static void setMileOn(boolean mileOn) {
        ApplicationImpl.mileOn = mileOn;
    }

    public static boolean isSpeedOn() {
        return speedOn;
    }

    public static void setSpeedOn(boolean speedOn) {
        ApplicationImpl.speedOn = speedOn;
    }

    public static boolean isConnectionState() {
        return connectionState;
    }

    public static void setConnectionState(boolean connectionState) {
        ApplicationImpl.connectionState = connectionState;
    }

    public static float getAvg_speed() {
        return avg_speed;
    }

    public static void setAvg_speed(float avg_speed) {
        ApplicationImpl.avg_speed = avg_speed;
    }

    public static int getCalorie() {
        return calorie;
    }

    public static void setCalorie(int calorie) {
        ApplicationImpl.calorie = calorie;
    }

    public static int getStep() {
        return step;
    }

    public static void setStep(int step) {
        ApplicationImpl.step = step;
    }

    public static float getMile() {
        return mile;
    }

    public static void setMile(float mile) {
        ApplicationImpl.mile = mile;
    }

    public static double getTimeInterval() {
        return timeInterval;
    }

    public static void setTimeInterval(double timeInterval) {
        ApplicationImpl.timeInterval = timeInterval;
    }

    public static float getBatteryLevel() {
        return batteryLevel;
    }

    public static void setBatteryLevel(float batteryLevel) {
        ApplicationImpl.batteryLevel = batteryLevel;
    }
}
