/*
 * Runs one payment per launch. The starting intent must carry the package, the app id and the
 * seller email as extras. Only a successful payment sends back the payment id and the package;
 * cancellation and failure send the result code alone.
 */
package com.galtalix.libserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galtalix.stubs.PaymentStandIn;

/**
 * Pays a package's price to the seller through the payment service, then broadcasts the outcome
 * as ServiceReceiver.ACTION_PAYPAL_RESPONSE and finishes.
 */
public class PurchaseHelperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The package must be present, since its price and title go to the payment and it is
        // returned on success.
        final ExtraPackage pkg = getIntent().getParcelableExtra(ServiceReceiver.EXTRA_PACKAGE);
        PaymentStandIn.getInstance().pay(this, getIntent().getStringExtra(ServiceReceiver.EXTRA_PAYPAL_APPID),
                getIntent().getStringExtra(ServiceReceiver.EXTRA_SELLER_EMAIL), pkg.price, pkg.title, new PaymentStandIn.Listener() {
            @Override
            public void onPaid(String paymentId) {
                respond(ServiceReceiver.RESULT_OK, new Intent().putExtra(ServiceReceiver.EXTRA_PAYMENT_ID, paymentId)
                        .putExtra(ServiceReceiver.EXTRA_PACKAGE, pkg));
            }

            @Override
            public void onCancelled() {
                respond(ServiceReceiver.RESULT_CANCELLED, new Intent());
            }

            @Override
            public void onFailed(String error) {
                // The error text is not passed on; a failed payment reports the server-error code.
                respond(ServiceReceiver.RESULT_SERVER_ERROR, new Intent());
            }
        });
    }

    private void respond(int resultCode, Intent response) {
        sendBroadcast(response.setAction(ServiceReceiver.ACTION_PAYPAL_RESPONSE).putExtra(ServiceReceiver.EXTRA_RESULT_CODE, resultCode));
        // finish runs right after the broadcast, so the activity closes however the payment ends.
        finish();
    }
}
