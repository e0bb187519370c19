/*
 * Exposes one Android permission name as a string constant for reference.
 */
package com.zendatro.trakdotwatch18;

public final class Manifest { 
    public static final class permission { 
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    } 
}
