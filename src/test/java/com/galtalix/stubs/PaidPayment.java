package com.galtalix.stubs;

import android.app.Activity;

/**
 * For tests alone: makes the payment stand-in answer paid, or unpaid again.
 */
public class PaidPayment extends PaymentStandIn {
    private static int sPayments;

    public static void install(boolean paid) {
        sInstance = paid ? new PaidPayment() : new PaymentStandIn();
    }

    @Override
    public void pay(Activity activity, String appId, String recipient, double amount, String description, Listener listener) {
        listener.onPaid("PAY-" + (++sPayments));
    }
}
