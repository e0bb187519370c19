package com.zendatro.trakdotwatch18;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
