package com.amazon.device.ads;

import android.util.Log;

/**
 * Stand-in for Amazon Mobile Ads' registration (the ad service is not rebuilt): it logs the
 * settings that the app gives it.
 */
public class AdRegistration {
    public static void enableLogging(boolean enable) {
        Log.i("AdRegistration", "enableLogging " + enable);
    }

    public static void enableTesting(boolean enable) {
        Log.i("AdRegistration", "enableTesting " + enable);
    }

    public static void setAppKey(String appKey) {
        Log.i("AdRegistration", "setAppKey " + appKey);
    }
}
