package com.galtalix.stubs;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the PayPal payment service (a payment service is not rebuilt): it takes no money
 * and answers every payment as not made (cancelled). Only code in this package can replace it,
 * which the tests alone do.
 */
public class PaymentStandIn {
    public interface Listener {
        void onPaid(String paymentId);

        void onCancelled();

        void onFailed(String error);
    }

    static PaymentStandIn sInstance = new PaymentStandIn();

    public static PaymentStandIn getInstance() {
        return sInstance;
    }

    public void pay(Activity activity, String appId, String recipient, double amount, String description, Listener listener) {
        Log.i("PaymentStandIn", "pay " + amount + " to " + recipient + " for " + description + ": cancelled");
        listener.onCancelled();
    }
}
