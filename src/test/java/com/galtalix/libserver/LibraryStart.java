/*
 * Runs the library's jobs L1 to L12 once, in order, against a local game server that it starts,
 * and prints each answer's result code and one chosen extra instead of asserting. Most jobs go
 * through TestSupport.request, given an action, the response action to wait for and the request
 * extras. Purchases take a longer path, because a paid one starts PurchaseHelperActivity, which
 * has to be launched here. The second packages listing comes after both purchases, so it prints
 * the list as it stands after them. The server is stopped in finally even when a job throws.
 */
package com.galtalix.libserver;

import static com.galtalix.libserver.TestSupport.listen;
import static com.galtalix.libserver.TestSupport.request;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galtalix.stubs.GameServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library example: does the game's part against the server stand-in (which it starts) and
 * prints each answer. Run: mvn -B -q test -Dtest=LibraryStart
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryStart {
    private static final String SERVER = "http://127.0.0.1:8089";

    /**
     * Prints the resultCode extra, 0 when absent, and for a non-null key that one extra; a null
     * key prints the result code alone, as for purchases and feedback.
     */
    private static void print(String job, Intent answer, String key) {
        System.out.println(job + ": resultCode " + answer.getIntExtra("resultCode", 0)
                + (key == null ? "" : ", " + key + " = " + answer.getExtras().get(key)));
    }

    /**
     * Listens before sending, so an answer given during the broadcast is still collected. Idling
     * the main looper lets the library's receiver run and start any activity, and await then takes
     * the first purchase answer.
     */
    private static Intent purchase(ExtraPackage pkg) throws Exception {
        List<Intent> answers = listen(ServiceReceiver.ACTION_RESPONSE_PURCHASE);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ServiceReceiver.ACTION_PURCHASE_PACKAGE).putExtra(ServiceReceiver.EXTRA_PACKAGE, pkg));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // started is null when no activity was started, as for a free package in PurchaseTest.
        if (started != null) {
            // Android's part: the activity that the library started is launched
            System.out.println("started " + started.getComponent().getShortClassName());
            // setup() takes the activity through its creation and resume with the intent that the
            // library started it with.
            Robolectric.buildActivity(PurchaseHelperActivity.class, started).setup();
        }
        return TestSupport.await(answers, 1);
    }

    @Test
    public void run() throws Exception {
        GameServer server = TestSupport.startServer();
        try {
            TestSupport.initLibrary();
            AFServerLib lib = AFServerLib.getInstance();
            // Prints what init derived: the device type, the id, the smallest width in dp and the
            // pixel count for 10 dp at this display's density.
            System.out.println("L1 init: device type " + AFServerLib.DEVICE_TYPE + ", device id " + AFServerLib.getDeviceId()
                    + ", smallest width " + lib.getSmallestWidthDP() + " dp, 10 dp = " + AFServerLib.DP_to_PX(10) + " px");

            Intent packages = request(ServiceReceiver.ACTION_GET_PACKAGES, ServiceReceiver.ACTION_RESPONSE_PACKAGES, new Intent());
            print("L2 packages", packages, ServiceReceiver.EXTRA_PACKAGES_LIST);
            // The purchases below use the first two entries of this list, so the server must offer
            // at least two packages.
            List<ExtraPackage> list = packages.getParcelableArrayListExtra(ServiceReceiver.EXTRA_PACKAGES_LIST);
            print("L3 purchase of " + list.get(0), purchase(list.get(0)), null);
            print("L3 purchase of " + list.get(1), purchase(list.get(1)), null);
            print("L2 packages again", request(ServiceReceiver.ACTION_GET_PACKAGES, ServiceReceiver.ACTION_RESPONSE_PACKAGES, new Intent()),
                    ServiceReceiver.EXTRA_PACKAGES_LIST);

            // Feedback is sent once with an email extra and once without, which covers both
            // request forms.
            print("L4 feedback with an email", request(ServiceReceiver.ACTION_POST_FEEDBACK, ServiceReceiver.ACTION_RESPONSE_FEEDBACK_SENT,
                    new Intent().putExtra(ServiceReceiver.EXTRA_FEEDBACK, "More layouts, please").putExtra(ServiceReceiver.EXTRA_EMAIL, "player@example.com")), null);
            print("L4 feedback without", request(ServiceReceiver.ACTION_POST_FEEDBACK, ServiceReceiver.ACTION_RESPONSE_FEEDBACK_SENT,
                    new Intent().putExtra(ServiceReceiver.EXTRA_FEEDBACK, "Great game")), null);

            // Two scores in one category are posted, then the user and group queries read them
            // back; the group query asks for positions 1 to 10 this week.
            String[] nicks = {"ann", "bob"};
            long[] values = {180, 240};
            for (int i = 0; i < nicks.length; i++) {
                print("L5 score " + nicks[i] + " " + values[i], request(ServiceReceiver.ACTION_POST_SCORE, ServiceReceiver.ACTION_RESPONSE_SCORE_SENT,
                        new Intent().putExtra(ServiceReceiver.EXTRA_SCORE_CATEGORY, "klondike").putExtra(ServiceReceiver.EXTRA_SCORE_NICK, nicks[i])
                                .putExtra(ServiceReceiver.EXTRA_SCORE_VALUE, values[i])), null);
            }
            // The user answer is printed twice, once for its result extra and once for its total.
            Intent user = request(ServiceReceiver.ACTION_GET_SCORE_FOR_USER, ServiceReceiver.ACTION_RESPONSE_SCORE_FOR_USER, new Intent()
                    .putExtra(ServiceReceiver.EXTRA_SCORE_CATEGORY, "klondike").putExtra(ServiceReceiver.EXTRA_SCORE_DATE_RANGE, "AllTime"));
            print("L6 score for user", user, ServiceReceiver.EXTRA_SCORE_RESULT);
            print("L6 score for user", user, ServiceReceiver.EXTRA_SCORE_TOTAL);
            print("L7 scores for group", request(ServiceReceiver.ACTION_GET_SCORE_FOR_GROUP, ServiceReceiver.ACTION_RESPONSE_SCORE_FOR_GROUP, new Intent()
                    .putExtra(ServiceReceiver.EXTRA_SCORE_CATEGORY, "klondike").putExtra(ServiceReceiver.EXTRA_SCORE_DATE_RANGE, "ThisWeek")
                    .putExtra(ServiceReceiver.EXTRA_SCORE_POS_FROM, 1).putExtra(ServiceReceiver.EXTRA_SCORE_POS_TO, 10)), ServiceReceiver.EXTRA_SCORE_RESULT_LIST);

            // Notifications, applications and featured are the jobs that carry their own URL.
            // Applications saves to a file name other than the URL's, while featured keeps the
            // same one.
            print("L8 notifications", request(ServiceReceiver.ACTION_GET_NOTIFICATIONS, ServiceReceiver.ACTION_RESPONSE_NOTIFICATIONS,
                    new Intent().putExtra(ServiceReceiver.EXTRA_URL, SERVER + "/notifications.xml")), ServiceReceiver.EXTRA_NOTIFICATIONS_LIST);
            print("L9 latest version", request(ServiceReceiver.ACTION_GET_LATEST_VERSION, ServiceReceiver.ACTION_RESPONSE_LATEST_VERSION, new Intent()),
                    ServiceReceiver.EXTRA_LATEST_VERSION);
            print("L10 index XML", request(ServiceReceiver.ACTION_GET_INDEX_XML, ServiceReceiver.ACTION_RESPONSE_INDEX_XML, new Intent()),
                    ServiceReceiver.EXTRA_INDEX_XML);
            print("L11 applications", request(ServiceReceiver.ACTION_GET_APPLICATIONS, ServiceReceiver.ACTION_RESPONSE_APPLICATIONS, new Intent()
                    .putExtra(ServiceReceiver.EXTRA_URL, SERVER + "/applications.xml").putExtra(ServiceReceiver.EXTRA_FILE_NAME, "apps.xml")), ServiceReceiver.EXTRA_FILE_NAME);
            print("L12 featured", request(ServiceReceiver.ACTION_GET_FEATURED, ServiceReceiver.ACTION_RESPONSE_FEATURED, new Intent()
                    .putExtra(ServiceReceiver.EXTRA_URL, SERVER + "/featured.xml").putExtra(ServiceReceiver.EXTRA_FILE_NAME, "featured.xml")), ServiceReceiver.EXTRA_FILE_NAME);
        } finally {
            // Stops the server even after a failed job, so no server is left running.
            server.stop();
        }
    }
}
