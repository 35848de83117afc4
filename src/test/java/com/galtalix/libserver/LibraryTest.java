/*
 * Checks the library through the broadcasts a game sends, against the local server that
 * TestSupport keeps in mServer and the context in mContext. The tests cover start-up from the
 * shipped settings, the packages list and its fallback, installed packages counted as purchased,
 * feedback with its offline store-and-resend, tasks replayed at init, crash reports and analytics
 * events. Each test registers its listeners with listen before broadcasting, then waits for the
 * n-th answer with await. Stopping mServer is how a test makes a request fail, and a new server
 * must be assigned to mServer before a resend is expected.
 */
package com.galtalix.libserver;

import static com.galtalix.libserver.TestSupport.await;
import static com.galtalix.libserver.TestSupport.initLibrary;
import static com.galtalix.libserver.TestSupport.listen;
import static com.galtalix.libserver.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Jobs L1, L2, L4, L13, L14 and L15, through the broadcasts that a game sends. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends TestSupport {
    /**
     * Collects the package ids in list order as ints, so a list can be compared through its
     * toString, for example [1, 2].
     */
    private static List<Integer> ids(List<ExtraPackage> packages) {
        List<Integer> ids = new ArrayList<Integer>();
        for (ExtraPackage pkg : packages) {
            ids.add((int) pkg.id);
        }
        return ids;
    }

    @Test
    public void initStartsTheLibraryFromTheShippedSettings() {
        AFServerLib lib = AFServerLib.getInstance();
        assertNotNull(lib.getPackageDatabase());
        assertEquals("generic", AFServerLib.DEVICE_TYPE);
        assertEquals(320, lib.getSmallestWidthDP());
        // DP_to_PX rounds dp times density; at a density of 1.5, 10 dp gives 15 px.
        assertEquals(Math.round(10 * mContext.getResources().getDisplayMetrics().density), AFServerLib.DP_to_PX(10));
        // The device id must stay the same across a second init.
        String deviceId = AFServerLib.getDeviceId();
        initLibrary();
        assertEquals(deviceId, AFServerLib.getDeviceId());
        // Init registers the library's receivers, checked here for one packages action and one
        // tracker action.
        assertTrue(shadowOf(mContext).hasReceiverForIntent(new Intent(ServiceReceiver.ACTION_GET_PACKAGES)));
        assertTrue(shadowOf(mContext).hasReceiverForIntent(new Intent(GATracker.ACTION_TRACK_EVENT)));
    }

    @Test
    public void packagesComeFromTheServerAndFromTheStoreWhenItFails() throws Exception {
        List<Intent> answers = listen(ServiceReceiver.ACTION_RESPONSE_PACKAGES);
        mContext.sendBroadcast(new Intent(ServiceReceiver.ACTION_GET_PACKAGES));
        Intent answer = await(answers, 1);
        // resultCode 1 is the answer from the server.
        assertEquals(1, answer.getIntExtra("resultCode", 0));
        List<ExtraPackage> packages = answer.getParcelableArrayListExtra("packagesList");
        // package 3 needs a newer app than versionCode 1
        assertEquals("[1, 2]", ids(packages).toString());
        assertEquals("Two more spider layouts <b>and</b> a new deck", packages.get(0).description);
        assertEquals("[spider.xml, spider.png]", packages.get(0).assetsList.toString());
        assertFalse(packages.get(0).purchased);
        // The same ids are kept in the package database, and after the server stops the request
        // below still returns them.
        assertEquals("[1, 2]", ids(AFServerLib.getInstance().getPackageDatabase().getPackages()).toString());

        mServer.stop();
        mContext.sendBroadcast(new Intent(ServiceReceiver.ACTION_GET_PACKAGES));
        answer = await(answers, 2);
        // resultCode 2, the same code a network failure gives elsewhere, still carries the full
        // list and its assets.
        assertEquals(2, answer.getIntExtra("resultCode", 0));
        packages = answer.getParcelableArrayListExtra("packagesList");
        assertEquals("[1, 2]", ids(packages).toString());
        assertEquals("[spider.xml, spider.png]", packages.get(0).assetsList.toString());
    }

    @Test
    public void anInstalledPackageCountsAsPurchased() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.galtalix.extra.backs";
        // Installing this package in the shadow package manager makes the second listed package
        // count as purchased without any purchase by the user.
        shadowOf(mContext.getPackageManager()).installPackage(installed);
        List<Intent> answers = listen(ServiceReceiver.ACTION_RESPONSE_PACKAGES, ServiceReceiver.ACTION_RESPONSE_PURCHASE);
        mContext.sendBroadcast(new Intent(ServiceReceiver.ACTION_GET_PACKAGES));
        List<ExtraPackage> packages = await(answers, 1).getParcelableArrayListExtra("packagesList");
        assertFalse(packages.get(0).purchased);
        assertTrue(packages.get(1).purchased);
        // the free package is recorded as purchased by the server
        assertEquals(ServiceReceiver.ACTION_RESPONSE_PURCHASE, await(answers, 2).getAction());
        // The automatic record is posted with this device's id first and the free package's id 2.
        assertTrue(mServer.mPosted.get(0).startsWith("/purchasePackage {deviceid=" + AFServerLib.getDeviceId()));
        assertTrue(mServer.mPosted.get(0).contains("package_id=2,"));
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        List<Intent> answers = listen(ServiceReceiver.ACTION_RESPONSE_FEEDBACK_SENT);
        mContext.sendBroadcast(new Intent(ServiceReceiver.ACTION_POST_FEEDBACK)
                .putExtra(ServiceReceiver.EXTRA_FEEDBACK, "Love the game").putExtra(ServiceReceiver.EXTRA_EMAIL, "a@b.c"));
        assertEquals(1, await(answers, 1).getIntExtra("resultCode", 0));
        mContext.sendBroadcast(new Intent(ServiceReceiver.ACTION_POST_FEEDBACK).putExtra(ServiceReceiver.EXTRA_FEEDBACK, "No email"));
        assertEquals(1, await(answers, 2).getIntExtra("resultCode", 0));
        // The posted body is a map printout; the email key appears only when the extra was given.
        assertTrue(mServer.mPosted.get(0), mServer.mPosted.get(0).matches("/postFeedback \\{message=Love the game, .*email=a@b.c}"));
        assertFalse(mServer.mPosted.get(1).contains("email="));
    }

    @Test
    public void failedFeedbackIsStoredAndSentAgainSilentlyOnceWhenConnectivityReturns() throws Exception {
        mServer.stop();
        List<Intent> answers = listen(ServiceReceiver.ACTION_RESPONSE_FEEDBACK_SENT);
        mContext.sendBroadcast(new Intent(ServiceReceiver.ACTION_POST_FEEDBACK).putExtra(ServiceReceiver.EXTRA_FEEDBACK, "Offline"));
        // 2 marks the failed send; settle and the size check then confirm that no second answer
        // follows, because the later resend is silent.
        assertEquals(2, await(answers, 1).getIntExtra("resultCode", 0));
        settle();
        assertEquals(1, answers.size());

        mServer = TestSupport.startServer();
        // A connectivity broadcast triggers the stored resend. The second broadcast posts nothing
        // new, so stored feedback is sent only once, and answers stays at one.
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(mServer.mPosted, 1);
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(1, mServer.mPosted.size());
        assertTrue(mServer.mPosted.get(0).contains("message=Offline"));
        assertEquals(1, answers.size());
    }

    @Test
    public void storedTasksRunAgainAtInit() throws Exception {
        mServer.stop();
        List<Intent> answers = listen(ServiceReceiver.ACTION_RESPONSE_FEEDBACK_SENT);
        mContext.sendBroadcast(new Intent(ServiceReceiver.ACTION_POST_FEEDBACK).putExtra(ServiceReceiver.EXTRA_FEEDBACK, "Later"));
        await(answers, 1);
        mServer = TestSupport.startServer();
        // A second init, with the stored task still in the files dir, sends it to the new server
        // without any connectivity broadcast.
        initLibrary();
        assertTrue(await(mServer.mPosted, 1).contains("message=Later"));
    }

    @Test
    public void anUncaughtExceptionIsReportedThenHandedOn() throws Exception {
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // This handler is the one in place before init, which wraps it, reports the crash and then
        // passes the crash on.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handedOn.add(ex);
            }
        });
        initLibrary();
        RuntimeException crash = new RuntimeException("boom");
        // Calls the installed handler directly, so no thread dies. The report is posted, and the
        // earlier handler receives the very same exception object.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertTrue(mServer.mPosted.get(0).startsWith("/postBugReport {data={"));
        assertTrue(mServer.mPosted.get(0).contains("java.lang.RuntimeException: boom"));
        assertSame(crash, handedOn.get(0));

        // a report that cannot be sent is stored
        mServer.stop();
        // With the server down, the report becomes exactly one file in the tasks folder of the
        // files dir, and it is still handed on, which makes two calls in all.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, new File(mContext.getFilesDir(), "tasks").list().length);
        assertEquals(2, handedOn.size());
    }

    @Test
    public void trackerSendsEventsWithACategoryAndTheAppStart() throws Exception {
        // A second receiver beside the one of init, so that close() can be called: both trackers
        // feed the one analytics stand-in, so each hit is logged twice.
        ServiceReceiver receiver = new ServiceReceiver(mContext, "p", "generic", "model", "http://127.0.0.1:8089",
                "app", "seller", "UA-TEST", false);
        mContext.sendBroadcast(new Intent(GATracker.ACTION_TRACK_EVENT).putExtra(GATracker.EXTRA_EVENT_CATEGORY, "shelf"));
        mContext.sendBroadcast(new Intent(GATracker.ACTION_TRACK_EVENT));
        mContext.sendBroadcast(new Intent(GATracker.ACTION_TRACK_APP_START));
        settle();
        String log = "";
        // Joins the tracker's log messages, one per line, so the asserts can search the whole
        // text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
            log += item.msg + "\n";
        }
        assertTrue(log, log.contains("UA-TEST event shelf com.galtalix.solitairepack 1.0 0\n"));
        // Splitting on "event " gives one more piece than there are matches, so the minus one
        // counts the event lines; exactly two are required.
        assertEquals(log, 2, log.split("event ").length - 1);
        assertTrue(log, log.contains("pageView /com.galtalix.solitairepack/1.0/"));
        // close() ends this receiver's session, so the last tracker log line must be its
        // stopSession.
        receiver.close();
        assertEquals("stopSession UA-TEST", ShadowLog.getLogsForTag("GoogleAnalyticsTracker").get(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").size() - 1).msg);
    }
}
