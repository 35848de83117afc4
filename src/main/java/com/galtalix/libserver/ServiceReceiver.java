/*
 * Registers a broadcast receiver on the given context and turns each incoming request broadcast
 * into an asynchronous server task. Each task gets a Bundle of device and server settings plus the
 * request's own extras. A connectivity change that leaves the device connected replays tasks
 * stored by TaskSerializer. PayPal purchases detour through PurchaseHelperActivity, which reports
 * back with ACTION_PAYPAL_RESPONSE; other purchases go straight to PurchasePackageTask. Purchase
 * results arrive as ACTION_PURCHASE_PACKAGE_RESPONSE and are rebroadcast to clients as
 * ACTION_RESPONSE_PURCHASE. The constructor registers the receiver, and close() must be called to
 * unregister it.
 */
package com.galtalix.libserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.galtalix.libserver.tasks.AddScoreTask;
import com.galtalix.libserver.tasks.GetApplicationsTask;
import com.galtalix.libserver.tasks.GetFeaturedTask;
import com.galtalix.libserver.tasks.GetIndexXMLTask;
import com.galtalix.libserver.tasks.GetLatestVersionTask;
import com.galtalix.libserver.tasks.GetNotificationsTask;
import com.galtalix.libserver.tasks.GetPackagesTask;
import com.galtalix.libserver.tasks.GetScoreForGroupTask;
import com.galtalix.libserver.tasks.GetScoreForUserTask;
import com.galtalix.libserver.tasks.PostFeedback;
import com.galtalix.libserver.tasks.PurchasePackageTask;
import com.galtalix.libserver.tasks.TaskSerializer;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public class ServiceReceiver {
    /**
     * Result codes carried in EXTRA_RESULT_CODE. None of them is 0, and 0 is the default this
     * class reads when the extra is missing. A missing code is therefore ignored for a PayPal
     * response but treated as a failure, and retried, for a purchase response.
     */
    public final static int RESULT_OK = 1;
    public final static int RESULT_NETWORK_ERROR = 2;
    public final static int RESULT_SERVER_ERROR = 3;
    public final static int RESULT_CANCELLED = 4;

    // Random per-process prefix for all action names
    public static final String PERMISSION = UUID.randomUUID().toString();

    /**
     * Request actions that clients broadcast. PERMISSION is a new UUID each time the class is
     * initialized, so callers must build intents from these constants rather than from literal
     * strings, or the filter will not match.
     */
    public final static String ACTION_GET_PACKAGES = PERMISSION + ".ACTION_GETPACKAGES";
    public final static String ACTION_GET_APPLICATIONS = PERMISSION + ".ACTION_GETAPPLICATIONS";
    public final static String ACTION_GET_INDEX_XML = PERMISSION + ".ACTION_GETINDEXXML";
    public final static String ACTION_GET_LATEST_VERSION = PERMISSION + ".ACTION_GETLATESTVERSION";
    public final static String ACTION_POST_FEEDBACK = PERMISSION + ".ACTION_POST_FEEDBACK";
    public final static String ACTION_POST_SCORE = PERMISSION + ".ACTION_POST_SCORE";
    public final static String ACTION_GET_SCORE_FOR_USER = PERMISSION + ".ACTION_GET_SCORE_FOR_USER";
    public final static String ACTION_GET_SCORE_FOR_GROUP = PERMISSION + ".ACTION_GET_SCORE_FOR_GROUP";
    public final static String ACTION_GET_NOTIFICATIONS = PERMISSION + ".ACTION_GET_NOTIFICATIONS";
    public final static String ACTION_GET_FEATURED = PERMISSION + ".ACTION_GETFEATURED";
    public final static String ACTION_PURCHASE_PACKAGE = PERMISSION + ".ACTION_PURCHASE_PACKAGE";

    /**
     * Response actions for clients to listen for. Of these, this class itself only sends
     * ACTION_RESPONSE_PURCHASE.
     */
    public final static String ACTION_RESPONSE_PACKAGES = PERMISSION + ".ACTION_RECVPACKAGES";
    public final static String ACTION_RESPONSE_PURCHASE = PERMISSION + ".ACTION_RECVPURCHASE";
    public final static String ACTION_RESPONSE_APPLICATIONS = PERMISSION + ".ACTION_RECVAPPS";
    public final static String ACTION_RESPONSE_INDEX_XML = PERMISSION + ".ACTION_RECVINDEXXML";
    public final static String ACTION_RESPONSE_FEATURED = PERMISSION + ".ACTION_RECVFEATURED";
    public final static String ACTION_RESPONSE_LATEST_VERSION = PERMISSION + ".ACTION_RECVLATEST_VERSION";
    public final static String ACTION_RESPONSE_FEEDBACK_SENT = PERMISSION + ".ACTION_RECFEEDBACKSENT";
    public final static String ACTION_RESPONSE_NOTIFICATIONS = PERMISSION + ".ACTION_RECNOTIFICATIONS";
    public final static String ACTION_RESPONSE_SCORE_SENT = PERMISSION + ".ACTION_RECSCORESENT";
    public final static String ACTION_RESPONSE_SCORE_FOR_USER = PERMISSION + ".ACTION_RECSCOREFORUSER";
    public final static String ACTION_RESPONSE_SCORE_FOR_GROUP = PERMISSION + ".ACTION_RECSCOREFORGROUP";

    /**
     * Internal purchase-flow actions. The receiver registers ACTION_PAYPAL_RESPONSE and
     * ACTION_PURCHASE_PACKAGE_RESPONSE so that it can continue a purchase it started.
     */
    public final static String ACTION_PAYPAL_RESPONSE = PERMISSION + ".ACTION_PAYPALRESPONSE";
    public final static String ACTION_PURCHASE_PACKAGE_RESPONSE = PERMISSION + ".ACTION_PKGPURCHRESPONSE";
    public final static String ACTION_PAYPAL_INIT_DONE = PERMISSION + ".ACTION_PAYPAL_INIT_DONE";

    /**
     * Extra keys are plain strings without the PERMISSION prefix. The same keys are used both in
     * request intents and in the Bundles handed to tasks.
     */
    public final static  String EXTRA_GA_ACCOUNT = "googleAnalyticsAccount";
    public static final String EXTRA_PACKAGES_LIST = "packagesList";
    public static final String EXTRA_NOTIFICATIONS_LIST = "notificationsList";
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_PURCHASE_TYPE =  "purchaseType";
    public static final String EXTRA_PAYMENT_ID =  "paymentId";
    public static final String EXTRA_LATEST_VERSION = "latestVersion";
    public static final String EXTRA_INDEX_XML = "indexXml";
    public static final String EXTRA_AKAMAI_URLS = "akamaiUrls";
    public static final String EXTRA_SCORE_RESULT = "scoreResult";
    public static final String EXTRA_SCORE_RESULT_LIST = "scoreResultList";
    public static final String EXTRA_SCORE_POS_FROM =  "scorePosFrom";
    public static final String EXTRA_SCORE_POS_TO =  "scorePosTo";
    public static final String EXTRA_SCORE_NICK = "scoreNickName";
    public static final String EXTRA_SCORE_DATE =  "scoreDate";
    public static final String EXTRA_SCORE_VALUE =  "scoreValue";
    public static final String EXTRA_SCORE_MODE =  "scoreMode";
    public static final String EXTRA_SCORE_TOTAL =  "scoreTotal";
    public static final String EXTRA_SCORE_CATEGORY = "scoreCategory";
    public static final String EXTRA_SCORE_DATE_RANGE =  "scoreDateRange";
    public static final String EXTRA_FILE_NAME = "fileName";
    public static final String EXTRA_PAYPAL_APPID = "paypalAppId";
    public static final String EXTRA_SELLER_EMAIL = "sellerEmail";
    public static final String EXTRA_PURCHASE_DEVICEID = "purchaseDeviceId";
    public static final String EXTRA_DEVICE_TYPE = "deviceType";
    public static final String EXTRA_DEVICE_MODEL = "deviceModel";
    public static final String EXTRA_APP_PACKAGE_NAME = "appPackageName";
    public static final String EXTRA_APP_VERSION = "appVersion";
    public static final String EXTRA_FEEDBACK = "feedback";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_TIMEZONE = "timezone";
    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_SERVER_URL = "serverUrl";
    public static final String EXTRA_TESTING = "testing";
    public static final String EXTRA_DEVICEID = "deviceId";
    public static final String EXTRA_URL = "url";

    private ServiceReceiver.Receiver mReceiver;
    private Context mContext;
    private String mAppPackageName;

    private String mPurchaseDeviceId;
    private String mDeviceId;
    /**
     * The Build values are only field defaults, because the constructor always overwrites them
     * with its deviceType and deviceModel arguments.
     */
    private String mDeviceType = Build.BRAND;
    private String mDeviceModel = Build.MODEL;
    private String mServerUrl;
    private String mPayPalAppId;
    private String mSellerEmail;
    private String mGAAccount;
    private boolean mTesting;
    private GATracker mGATracker;

    /**
     * Stores the settings that makeBundle later copies into every task. It then registers the
     * receiver, so requests may arrive as soon as the constructor returns, and finally replays any
     * stored tasks once.
     */
    public ServiceReceiver(Context context, String purchaseDeviceId, String deviceType, String deviceModel, String serverUrl,
                           String paypalAppId, String sellerEmail, String gaAccount, boolean testing) {
        mPurchaseDeviceId = purchaseDeviceId;
        mDeviceId = AFServerLib.getDeviceId();
        mDeviceType = deviceType;
        mDeviceModel = deviceModel;
        mServerUrl = serverUrl;
        mPayPalAppId = paypalAppId;
        mSellerEmail = sellerEmail;
        mGAAccount = gaAccount;
        mTesting = testing;

        mContext = context;
        // The package name comes from the context's ApplicationInfo and is sent with every request
        // as EXTRA_APP_PACKAGE_NAME.
        mAppPackageName = mContext.getApplicationInfo().packageName;

        mReceiver = new Receiver();

        // Only actions added here reach onReceive. A new request action needs both a filter entry
        // and a branch in onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ACTION_GET_PACKAGES);
        filter.addAction(ACTION_PURCHASE_PACKAGE);
        filter.addAction(ACTION_PAYPAL_RESPONSE);
        filter.addAction(ACTION_PURCHASE_PACKAGE_RESPONSE);
        filter.addAction(ACTION_GET_INDEX_XML);
        filter.addAction(ACTION_GET_APPLICATIONS);
        filter.addAction(ACTION_GET_FEATURED);
        filter.addAction(ACTION_GET_LATEST_VERSION);
        filter.addAction(ACTION_POST_FEEDBACK);
        filter.addAction(ACTION_POST_SCORE);
        filter.addAction(ACTION_GET_SCORE_FOR_USER);
        filter.addAction(ACTION_GET_SCORE_FOR_GROUP);
        filter.addAction(ACTION_GET_NOTIFICATIONS);

        // The receiver stays registered on this context until close() is called.
        mContext.registerReceiver(mReceiver, filter);

        // Without a tracking account no tracker exists, and every purchase-tracking step below
        // checks mGATracker for null.
        if (mGAAccount != null) {
            mGATracker = new GATracker(mGAAccount, mAppPackageName);
            mGATracker.register(mContext);
        }

        // Runs stored tasks at startup as well, so queued requests are not left waiting for the
        // next connectivity change.
        TaskSerializer.runStoredTasks(mContext);
    }

    /**
     * The exception is caught because unregisterReceiver throws IllegalArgumentException when the
     * receiver is not registered, for example when close() is called twice.
     */
    public void close() {
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mGATracker != null) {
            mGATracker.unregister(mContext);
        }
    }

    /**
     * Reads versionName of the calling context's package. The result stays the empty string only
     * when the package lookup fails.
     */
    public static String getApplicationVersion(Context context) {
        String appVerName = "";

        try {
            String name = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(name, 0);
            appVerName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return appVerName;
    }

    /**
     * Broadcasts through the context held at construction, not the one passed to onReceive.
     */
    private void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    private class Receiver extends BroadcastReceiver {
        /**
         * Purchase-tracking intent, built when a PayPal purchase starts, given the transaction id
         * on a PayPal success, and sent after the server confirms the purchase. There is one slot,
         * so a newer PayPal purchase replaces an earlier one.
         */
        private Intent mTrackPurchaseIntent;

        /**
         * A new Bundle on each call keeps concurrent tasks from sharing or changing each other's
         * parameters.
         */
        private Bundle makeBundle() {
            Bundle b = new Bundle();
            b.putString(EXTRA_DEVICEID, mDeviceId);
            b.putString(EXTRA_PURCHASE_DEVICEID, mPurchaseDeviceId);
            b.putString(EXTRA_DEVICE_TYPE, mDeviceType);
            b.putString(EXTRA_DEVICE_MODEL, mDeviceModel);
            b.putString(EXTRA_APP_PACKAGE_NAME, mAppPackageName);
            b.putString(EXTRA_SERVER_URL, mServerUrl);
            b.putBoolean(EXTRA_TESTING, mTesting);

            return b;
        }

        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            // Replays stored tasks only when an active network exists and is connected. A
            // disconnect broadcast does nothing.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetInfo != null && activeNetInfo.isConnected()) {
                    TaskSerializer.runStoredTasks(context);
                }

            } else if (ACTION_GET_PACKAGES.equals(action)) {
                Bundle b = makeBundle();
                new GetPackagesTask(context).execute(b);
            } else if (ACTION_GET_LATEST_VERSION.equals(action)) {
                Bundle b = makeBundle();
                new GetLatestVersionTask(context).execute(b);
            } else if (ACTION_GET_INDEX_XML.equals(action)) {
                Bundle b = makeBundle();
                new GetIndexXMLTask(context).execute(b);
            }
            else if (ACTION_GET_APPLICATIONS.equals(action)) {
                Bundle b = makeBundle();
                // URL and file name are copied from the request. Either one is null if the sender
                // left it out.
                b.putString(EXTRA_URL, intent.getStringExtra(EXTRA_URL));
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                new GetApplicationsTask(context, fileName).execute(b);
            } else if (ACTION_GET_FEATURED.equals(action)) {
                Bundle b = makeBundle();
                b.putString(EXTRA_URL, intent.getStringExtra(EXTRA_URL));
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                new GetFeaturedTask(context, fileName).execute(b);
            } else if (ACTION_POST_FEEDBACK.equals(action)) {
                Bundle b = makeBundle();
                b.putString(EXTRA_FEEDBACK, intent.getStringExtra(EXTRA_FEEDBACK));
                // The email key is added only when present, so the task sees no key at all rather
                // than a null value.
                if (null != intent.getStringExtra(EXTRA_EMAIL)) {
                    b.putString(EXTRA_EMAIL, intent.getStringExtra(EXTRA_EMAIL));
                }
                new PostFeedback(context).execute(b);
            }  else if (ACTION_POST_SCORE.equals(action)) {
                Bundle b = makeBundle();
                b.putString(EXTRA_SCORE_CATEGORY, intent.getStringExtra(EXTRA_SCORE_CATEGORY));
                b.putString(EXTRA_SCORE_NICK, intent.getStringExtra(EXTRA_SCORE_NICK));
                // A missing score value is sent as 0.
                b.putLong(EXTRA_SCORE_VALUE, intent.getLongExtra(EXTRA_SCORE_VALUE, 0));
                // getTime().getTime() gives epoch milliseconds, which do not depend on the
                // calendar's time zone, so the GMT calendar does not change the stored value.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                long timeInMillis = cal.getTime().getTime();
                b.putLong(EXTRA_SCORE_DATE, timeInMillis);
                new AddScoreTask(context).execute(b);
            }  else if (ACTION_GET_SCORE_FOR_USER.equals(action)) {
                Bundle b = makeBundle();
                b.putString(EXTRA_SCORE_CATEGORY, intent.getStringExtra(EXTRA_SCORE_CATEGORY));
                b.putString(EXTRA_SCORE_DATE_RANGE, intent.getStringExtra(EXTRA_SCORE_DATE_RANGE));
                b.putInt(EXTRA_SCORE_MODE, intent.getIntExtra(EXTRA_SCORE_MODE, 0));
                // The device's default zone ID, for example "Europe/Madrid", travels with the date
                // range so that both are read in the same zone.
                TimeZone tz = Calendar.getInstance().getTimeZone();
                b.putString(EXTRA_TIMEZONE, tz.getID());
                new GetScoreForUserTask(context).execute(b);
            }  else if (ACTION_GET_SCORE_FOR_GROUP.equals(action)) {
                Bundle b = makeBundle();
                b.putString(EXTRA_SCORE_CATEGORY, intent.getStringExtra(EXTRA_SCORE_CATEGORY));
                b.putString(EXTRA_SCORE_DATE_RANGE, intent.getStringExtra(EXTRA_SCORE_DATE_RANGE));
                // Missing position bounds and mode default to 0.
                b.putInt(EXTRA_SCORE_POS_FROM, intent.getIntExtra(EXTRA_SCORE_POS_FROM, 0));
                b.putInt(EXTRA_SCORE_POS_TO, intent.getIntExtra(EXTRA_SCORE_POS_TO, 0));
                b.putInt(EXTRA_SCORE_MODE, intent.getIntExtra(EXTRA_SCORE_MODE, 0));
                TimeZone tz = Calendar.getInstance().getTimeZone();
                b.putString(EXTRA_TIMEZONE, tz.getID());
                new GetScoreForGroupTask(context).execute(b);
            }  else if (ACTION_GET_NOTIFICATIONS.equals(action)) {
                Bundle b = makeBundle();
                b.putString(EXTRA_URL, intent.getStringExtra(EXTRA_URL));
                new GetNotificationsTask(context).execute(b);
            } else if (ACTION_PURCHASE_PACKAGE.equals(action)) {
                // A request without a package is dropped silently, and no response is broadcast.
                ExtraPackage pkg = intent.getParcelableExtra(EXTRA_PACKAGE);
                if (pkg != null) {
                    if (pkg.payType == ExtraPackage.PayType.PayPal) {
                        Intent purchaseIntent = new Intent(context, PurchaseHelperActivity.class);
                        // NEW_TASK is required because the activity is started from a receiver
                        // context rather than from an Activity.
                        purchaseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        purchaseIntent.putExtra(EXTRA_SELLER_EMAIL, mSellerEmail);
                        purchaseIntent.putExtra(EXTRA_PAYPAL_APPID, mPayPalAppId);
                        purchaseIntent.putExtra(EXTRA_PACKAGE, pkg);
                        context.startActivity(purchaseIntent);
                        if (mGATracker != null) {
                            mTrackPurchaseIntent = new Intent(GATracker.ACTION_TRACK_PURCHASE);
                            mTrackPurchaseIntent.putExtra(GATracker.EXTRA_ITEM_ID, String.valueOf(pkg.id));
                            mTrackPurchaseIntent.putExtra(GATracker.EXTRA_ITEM_NAME, pkg.title);
                            mTrackPurchaseIntent.putExtra(GATracker.EXTRA_PRICE, pkg.price);
                        }
                    } else {
                        // For non-PayPal payments the payment id is a fresh random UUID made here,
                        // and the purchase type is the enum constant's name.
                        Bundle b = makeBundle();
                        b.putParcelable(EXTRA_PACKAGE, pkg);
                        b.putString(EXTRA_PAYMENT_ID, UUID.randomUUID().toString());
                        b.putString(EXTRA_PURCHASE_TYPE, pkg.payType.name());
                        new PurchasePackageTask(context).execute(b);
                    }
                }
            } else if (ACTION_PAYPAL_RESPONSE.equals(action)) {
                // Only OK, SERVER_ERROR and CANCELLED are handled. NETWORK_ERROR or a missing code
                // matches no case, so no response is broadcast.
                int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
                switch (resultCode) {
                    case RESULT_OK: {
                        Bundle b = makeBundle();
                        ExtraPackage expackage = intent.getParcelableExtra(EXTRA_PACKAGE);
                        b.putParcelable(EXTRA_PACKAGE, expackage);
                        String trId = intent.getStringExtra(EXTRA_PAYMENT_ID);
                        b.putString(EXTRA_PAYMENT_ID, trId);
                        // The pay type is taken from the package returned by the activity, not
                        // from the original request.
                        b.putString(EXTRA_PURCHASE_TYPE, expackage.payType.name());
                        // The transaction id is added only if a tracking intent was prepared when
                        // this purchase started.
                        if (mGATracker != null && mTrackPurchaseIntent != null) {
                            mTrackPurchaseIntent.putExtra(GATracker.EXTRA_TRANSACTION_ID, trId);
                        }
                        new PurchasePackageTask(context).execute(b);
                    } break;
                    case RESULT_SERVER_ERROR: {
                        sendBroadcast(new Intent(ACTION_RESPONSE_PURCHASE).putExtra(EXTRA_RESULT_CODE, RESULT_SERVER_ERROR));
                    } break;
                    case RESULT_CANCELLED: {
                        sendBroadcast(new Intent(ACTION_RESPONSE_PURCHASE).putExtra(EXTRA_RESULT_CODE, RESULT_CANCELLED));
                    } break;
                }
            } else if (ACTION_PURCHASE_PACKAGE_RESPONSE.equals(action)) {
                // Any code other than RESULT_OK, including a missing code read as 0, goes to the
                // retry branch.
                int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
                switch (resultCode) {
                    case RESULT_OK: {
                        // Clients are told of success before the tracking event is sent.
                        sendBroadcast(new Intent(ACTION_RESPONSE_PURCHASE).putExtra(EXTRA_RESULT_CODE, RESULT_OK));
                        if (mGATracker != null && mTrackPurchaseIntent != null) {
                            sendBroadcast(mTrackPurchaseIntent);
                        }
                    } break;
                    default: {
                        // Retry the purchase request after 10 seconds
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PurchasePackageTask task = new PurchasePackageTask(context);
                                task.executeAfterError();
                            }
                        }, 10000);
                    } break;
                }
            }
        }
    }
}
