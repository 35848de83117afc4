package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the old Google Analytics tracker (the analytics service is not rebuilt): it keeps
 * the hits it is given until dispatch, then logs them; it sends nothing anywhere.
 */
public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

    private final List<String> mHits = new ArrayList<String>();
    private String mAccount;

    public static GoogleAnalyticsTracker getInstance() {
        return sInstance;
    }

    public void startNewSession(String account, Context context) {
        mAccount = account;
        Log.i(TAG, "startNewSession " + account);
    }

    public void setCustomVar(int index, String name, String value, int scope) {
        mHits.add("customVar " + index + " " + name + "=" + value);
    }

    public void trackEvent(String category, String action, String label, int value) {
        mHits.add("event " + category + " " + action + " " + label + " " + value);
    }

    public void trackPageView(String page) {
        mHits.add("pageView " + page);
    }

    public boolean dispatch() {
        for (String hit : mHits) {
            Log.i(TAG, mAccount + " " + hit);
        }
        mHits.clear();
        return true;
    }

    public void stopSession() {
        Log.i(TAG, "stopSession " + mAccount);
        mAccount = null;
    }
}
