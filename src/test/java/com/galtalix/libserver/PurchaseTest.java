/*
 * Drives the purchase job with packages built by pkg(): a free one that the library records with
 * the server at once, and PayPal ones that need PurchaseHelperActivity launched here, because
 * Robolectric only records the activities that are started. PaidPayment.install decides whether
 * the payment succeeds and is reset after each test. The last test checks, on the main looper's
 * clock, when a failed record is sent again.
 */
package com.galtalix.libserver;

import static com.galtalix.libserver.TestSupport.await;
import static com.galtalix.libserver.TestSupport.listen;
import static com.galtalix.libserver.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galtalix.stubs.PaidPayment;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job L3: purchases, through the payment stand-in or recorded straight by the server. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends TestSupport {
    @After
    public void tearDownPayment() {
        // Resets payment to unpaid, so a paid result does not carry over into later tests.
        PaidPayment.install(false);
    }

    private static ExtraPackage pkg(long id, ExtraPackage.PayType type) {
        // Only the id and the pay type vary, with the name and package name derived from the id;
        // the name "Pack 1" is what the purchase tracking reports.
        return new ExtraPackage(id, "Pack " + id, "", 0.99, "", 0, 1, type, "com.galtalix.extra." + id, null, false, false, 1);
    }

    private void purchase(ExtraPackage pkg) {
        mContext.sendBroadcast(new Intent(ServiceReceiver.ACTION_PURCHASE_PACKAGE).putExtra(ServiceReceiver.EXTRA_PACKAGE, pkg));
    }

    /** Android's part: the activity that ServiceReceiver started is launched. */
    private void launchPurchaseHelper() {
        // Idling lets the purchase receiver run and start the activity; getNextStartedActivity
        // only records it, so it is built here with the same intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mContext).getNextStartedActivity();
        assertEquals(PurchaseHelperActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(PurchaseHelperActivity.class, started).setup();
    }

    @Test
    public void aFreePackageIsRecordedByTheServerAndListedPurchased() throws Exception {
        List<Intent> answers = listen(ServiceReceiver.ACTION_RESPONSE_PURCHASE, ServiceReceiver.ACTION_RESPONSE_PACKAGES);
        purchase(pkg(2, ExtraPackage.PayType.Free));
        assertEquals(1, await(answers, 1).getIntExtra("resultCode", 0));
        // The posted record carries package id 2 followed by a payment id, even for a free
        // package.
        assertTrue(mServer.mPosted.get(0).contains("package_id=2, payment_id="));
        assertTrue(AFServerLib.getInstance().getPackageDatabase().getPackages().get(0).purchased);
        mContext.sendBroadcast(new Intent(ServiceReceiver.ACTION_GET_PACKAGES));
        List<ExtraPackage> packages = await(answers, 2).getParcelableArrayListExtra("packagesList");
        assertTrue(packages.get(1).purchased);
    }

    @Test
    public void anUnpaidPayPalPurchaseIsCancelled() throws Exception {
        List<Intent> answers = listen(ServiceReceiver.ACTION_RESPONSE_PURCHASE);
        purchase(pkg(1, ExtraPackage.PayType.PayPal));
        launchPurchaseHelper();
        // Without a paid result the answer is RESULT_CANCELLED, and nothing is posted.
        assertEquals(ServiceReceiver.RESULT_CANCELLED, await(answers, 1).getIntExtra("resultCode", 0));
        settle();
        assertTrue(mServer.mPosted.isEmpty());
    }

    @Test
    public void aPaidPayPalPurchaseIsRecordedAndTracked() throws Exception {
        PaidPayment.install(true);
        List<Intent> answers = listen(ServiceReceiver.ACTION_RESPONSE_PURCHASE, GATracker.ACTION_TRACK_PURCHASE);
        purchase(pkg(1, ExtraPackage.PayType.PayPal));
        launchPurchaseHelper();
        assertEquals(1, await(answers, 1).getIntExtra("resultCode", 0));
        Intent tracked = await(answers, 2);
        assertEquals("Pack 1", tracked.getStringExtra(GATracker.EXTRA_ITEM_NAME));
        // The transaction id tracked for analytics is the same payment id that is posted to the
        // server.
        assertTrue(mServer.mPosted.get(0).contains("payment_id=" + tracked.getStringExtra(GATracker.EXTRA_TRANSACTION_ID) + ", purchase_type=PayPal"));
    }

    @Test
    public void aFailedRecordIsSentAgainAfterTenSeconds() throws Exception {
        mServer.stop();
        List<Intent> answers = listen(ServiceReceiver.ACTION_RESPONSE_PURCHASE, ServiceReceiver.ACTION_PURCHASE_PACKAGE_RESPONSE);
        purchase(pkg(2, ExtraPackage.PayType.Free));
        assertEquals(2, await(answers, 1).getIntExtra("resultCode", 0));
        mServer = TestSupport.startServer();
        // 9.9 s of looper time is not enough, since only the first failure answer exists. Another
        // 0.1 s reaches 10 s, and the resend first broadcasts the package response action, then a
        // purchase answer with resultCode 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        settle();
        assertEquals(1, answers.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ServiceReceiver.ACTION_PURCHASE_PACKAGE_RESPONSE, await(answers, 2).getAction());
        assertEquals(ServiceReceiver.ACTION_RESPONSE_PURCHASE, await(answers, 3).getAction());
        assertEquals(1, answers.get(2).getIntExtra("resultCode", 0));
        assertTrue(mServer.mPosted.get(0).contains("package_id=2"));
    }
}
