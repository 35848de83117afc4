/*
 * Sets up the server library for the process. init reads the app's manifest meta-data and builds
 * the single instance, which holds a lasting random device id and the packages database. It then
 * constructs a ServiceReceiver with those settings and installs the crash reporter. The static
 * getters and DP_to_PX read that instance, so init must run before any of them or they throw a
 * NullPointerException. sendPurchasePackage broadcasts a purchase request carrying the package as
 * a parcel.
 */
package com.galtalix.libserver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.galtalix.libserver.tasks.PostBugReport;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Entry point of the library: init reads the settings that the app ships as manifest meta-data,
 * starts the ServiceReceiver that serves the request broadcasts and reports uncaught exceptions
 * to the server.
 */
public class AFServerLib {
    /**
     * Set by init from the "deviceType" meta-data entry. It is null until init runs.
     */
    public static String DEVICE_TYPE;

    /**
     * Set by init. Each call to init replaces it with a new instance.
     */
    static AFServerLib sInstance;

    private Context mContext;
    private String mDeviceId;
    private String mServerUrl;
    private PackagesDb mPackagesDb;

    public static enum ScoreMode {SUM};

    public static enum DateRange {Today, ThisWeek, AllTime};

    public static class ScoreResult implements Serializable {
        private static final long serialVersionUID = 1L;

        public final int position;
        public final String category;
        public final String nick;
        public final long value;

        public ScoreResult(int position, String category, String nick, long value) {
            this.position = position;
            this.category = category;
            this.nick = nick;
            this.value = value;
        }

        @Override
        public String toString() {
            return position + ". " + nick + " " + value + " (" + category + ")";
        }
    }

    private AFServerLib(Context context) {
        mContext = context;
        SharedPreferences prefs = context.getSharedPreferences("afserverlib", Context.MODE_PRIVATE);
        // The id is created once and stored in private preferences, so it stays the same across
        // launches until the app's data is cleared.
        mDeviceId = prefs.getString("deviceId", null);
        if (mDeviceId == null) {
            mDeviceId = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is on disk before the constructor returns.
            prefs.edit().putString("deviceId", mDeviceId).commit();
        }
        mPackagesDb = new PackagesDb(context);
    }

    public static void init(Context context) {
        Bundle settings;
        try {
            // The manifest must declare the meta-data entries. Without any, metaData is null and
            // the reads below throw.
            settings = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        sInstance = new AFServerLib(context);
        // Bundle.getString gives null for a missing key, and getBoolean gives false for a missing
        // "testing".
        DEVICE_TYPE = settings.getString("deviceType");
        sInstance.mServerUrl = settings.getString("serverUrl");
        new ServiceReceiver(context, sInstance.mDeviceId, DEVICE_TYPE, Build.MODEL, sInstance.mServerUrl,
                settings.getString("paypalAppId"), settings.getString("sellerEmail"), settings.getString("gaAccount"),
                settings.getBoolean("testing"));
        // Installed last, once mServerUrl is set, because the handler puts that url into every
        // report.
        sInstance.reportCrashes();
    }

    public static AFServerLib getInstance() {
        return sInstance;
    }

    public static String getDeviceId() {
        return sInstance.mDeviceId;
    }

    /**
     * Example: with density 1.5, 10 dp gives exactly 15 px, and 7 dp gives 10.5, which rounds to
     * 11.
     */
    public static int DP_to_PX(int dp) {
        return Math.round(dp * sInstance.mContext.getResources().getDisplayMetrics().density);
    }

    public int getSmallestWidthDP() {
        return mContext.getResources().getConfiguration().smallestScreenWidthDp;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public PackagesDb getPackageDatabase() {
        return mPackagesDb;
    }

    public void sendPurchasePackage(ExtraPackage pkg) {
        mContext.sendBroadcast(new Intent(ServiceReceiver.ACTION_PURCHASE_PACKAGE).putExtra(ServiceReceiver.EXTRA_PACKAGE, pkg));
    }

    /**
     * Sends a report of each uncaught exception to the server, waiting up to 10 s for it, then
     * hands the exception on to the handler that was there before.
     */
    private void reportCrashes() {
        // Captured before being replaced, so each uncaught exception still reaches the earlier
        // handler after the report.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    Bundle b = new Bundle();
                    b.putString("report", new Bugreport(mContext, thread, ex).toString());
                    b.putSerializable("throwable", ex);
                    b.putString("serverUrl", mServerUrl);
                    // get blocks the crashing thread for up to 10 s. ex takes the task's result
                    // only when get returns; on a timeout or an error it keeps the original
                    // throwable.
                    ex = new PostBugReport(mContext).execute(b).get(10, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With no earlier handler, handling of the exception ends here, after the report.
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }
}
