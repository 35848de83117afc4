package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.EnumSet;

/**
 * Stand-in for Amazon GameCircle's client (the sign-in service is not rebuilt): initialize answers
 * onServiceReady with a client on the main thread, as the service does once a player is signed
 * in; each step is logged.
 */
public class AmazonGamesClient {
    private static final String TAG = "AmazonGamesClient";

    public static void initialize(Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
        Log.i(TAG, "initialize " + features);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceReady(new AmazonGamesClient());
            }
        });
    }

    public static void release() {
        Log.i(TAG, "release");
    }

    public void initializeJni() {
        Log.i(TAG, "initializeJni");
    }
}
