/*
 * Forwards in-app tracking broadcasts to the Google Analytics tracker. register must run first: it
 * subscribes this receiver to the three track actions, looks up the app's version name, starts a
 * tracker session and attaches the device model and id as custom variables. onReceive turns event
 * and app-start broadcasts into tracked events and page views and dispatches them at once, while
 * purchase broadcasts are accepted but ignored. unregister removes the receiver and ends the
 * session.
 */
package com.galtalix.libserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.UUID;

public class GATracker extends BroadcastReceiver {

    /**
     * Generated anew each time the class is loaded, so every action string below changes with each
     * process start and senders cannot know it in advance; they must read these constants.
     */
    private static final String PERMISSION = UUID.randomUUID().toString();

    public static final String ACTION_NEWS_DIALOG_SHOW = PERMISSION
            + "update_dialog_show";
    public static final String ACTION_NEWS_DIALOG_CLOSE = PERMISSION
            + "update_dialog_close";
    public static final String ACTION_NEWS_DIALOG_SKIP_CLICK = PERMISSION
            + "update_dialog_skip_click";
    public static final String ACTION_NEWS_DIALOG_LATER_CLICK = PERMISSION
            + "update_dialog_later_click";
    public static final String ACTION_NEWS_DIALOG_UPDATE_CLICK = PERMISSION
            + "update_dialog_update_click";

    public static final String ACTION_SHELF_OPEN = PERMISSION + "shelf_open";
    public static final String ACTION_SHELF_CLOSE = PERMISSION + "shelf_close";
    public static final String ACTION_SHELF_GAME_CLICK = PERMISSION
            + "shelf_game_click";
    public static final String ACTION_SHELF_MORE_GAMES_CLICK = PERMISSION
            + "shelf_more_games_click";

    public static final String ACTION_MORE_GAMES_OPEN = PERMISSION
            + "more_games_open";
    public static final String ACTION_MORE_GAMES_CLOSE = PERMISSION
            + "more_games_close";
    public static final String ACTION_MORE_GAMES_CLICK_BUY = PERMISSION
            + "more_games_click_buy";
    public static final String ACTION_MORE_GAMES_OPEN_SETTINGS = PERMISSION
            + "more_games_open_settings";

    public static final String ACTION_NOTIFY_SERVICE_START = PERMISSION
            + "notification_service_start";
    public static final String ACTION_NOTIFY_TASK_SCHEDULE = PERMISSION
            + "notification_task_schedule";
    public static final String ACTION_NOTIFY_TASK_SUCCESS = PERMISSION
            + "notification_task_success";
    public static final String ACTION_NOTIFY_TASK_FAIL = PERMISSION
            + "notification_task_fail";
    public static final String ACTION_NOTIFY_SHOW = PERMISSION
            + "notification_show";
    public static final String ACTION_NOTIFY_CLICK = PERMISSION
            + "notification_click";

    public static final String ACTION_FEEDBACK_DIALOG_SHOW = PERMISSION
            + "feedback_dialog_show";
    public static final String ACTION_FEEDBACK_DIALOG_CLOSE = PERMISSION
            + "feedback_dialog_close";
    public static final String ACTION_FEEDBACK_DIALOG_CLICK_SEND = PERMISSION
            + "feedback_dialog_send_click";

    /**
     * Only these three actions, which put a dot after the prefix, are added to the filter in
     * register; the feature-specific actions above are not, so broadcasts using them never reach
     * this receiver.
     */
    public static final String ACTION_TRACK_PURCHASE = PERMISSION
            + ".ACTION_TRACK_PURCHASE";

    public static final String ACTION_TRACK_EVENT = PERMISSION
            + ".ACTION_TRACK_EVENT";

    public static final String ACTION_TRACK_APP_START = PERMISSION
            + ".ACTION_TRACK_APP_START";

    /**
     * Extra keys; of these, onReceive reads only EXTRA_EVENT_CATEGORY.
     */
    public static final String EXTRA_ITEM_ID = "itemId";
    public static final String EXTRA_ITEM_NAME = "name";
    public static final String EXTRA_PRICE = "price";
    public static final String EXTRA_EVENT_CATEGORY = "eventCategory";
    public static final String EXTRA_TRANSACTION_ID = "transactionId";
    public static final String EXTRA_EAN = "ean";

    private String mDeviceID;
    private String mDeviceModel = Build.MODEL;

    private String mAppVerName;

    private String mPackageName;
    private String mAccount;

    private GoogleAnalyticsTracker mTracker;

    /**
     * Only stores the arguments and fetches the tracker's shared instance; no session starts until
     * register.
     */
    public GATracker(String account, String packageName) {
        mAccount = account;
        mPackageName = packageName;
        mTracker = GoogleAnalyticsTracker.getInstance();
    }

    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_TRACK_PURCHASE);
        intentFilter.addAction(ACTION_TRACK_EVENT);
        intentFilter.addAction(ACTION_TRACK_APP_START);

        context.registerReceiver(this, intentFilter);

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    mPackageName, 0);

            mAppVerName = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            mAppVerName = "";
        }

        mDeviceID = AFServerLib.getDeviceId();

        // The session is opened with the account given to the constructor, and custom variables in
        // slots 1 and 2 then tag it with device model and id.
        mTracker.startNewSession(mAccount, context);

        int scope = 1;

        mTracker.setCustomVar(1, "device", mDeviceModel, scope);
        mTracker.setCustomVar(2, "deviceID", mDeviceID, scope);
    }

    public void unregister(Context context) {

        try {
            // Android throws IllegalArgumentException for a receiver that is not registered, for
            // example on a second unregister; it is logged and the session is still stopped.
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        mTracker.stopSession();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_TRACK_PURCHASE.equals(intent.getAction())) {
            // purchases are not tracked
        }
        else if (ACTION_TRACK_EVENT.equals(intent.getAction())) {
            // Events without a category extra are dropped; otherwise category, package name and
            // version name go to trackEvent with value 0, and dispatch sends queued hits
            // immediately.
            String category = intent.getStringExtra(EXTRA_EVENT_CATEGORY);
            if (category != null) {
                mTracker.trackEvent(category, mPackageName, mAppVerName, 0);
                mTracker.dispatch();
            }
        }
        else if (ACTION_TRACK_APP_START.equals(intent.getAction())) {
            // Builds a path such as "/com.example.game/1.0/ModelX" from package, version name and
            // device model.
            mTracker.trackPageView("/" + mPackageName + "/" + mAppVerName + "/" + mDeviceModel);
            mTracker.dispatch();
        }
    }
}
