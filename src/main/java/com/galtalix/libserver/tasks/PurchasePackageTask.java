/*
 * Posts a purchase record for the package in the bundle to /purchasePackage, then broadcasts the
 * outcome. On success onPostExecute stores the package as purchased; on failure it queues the
 * bundle in a static list shared by every instance. An AsyncTask runs only once, so each
 * executeAfterError call needs a new instance.
 */
package com.galtalix.libserver.tasks;

import android.content.Context;
import android.os.Bundle;

import com.galtalix.libserver.AFServerLib;
import com.galtalix.libserver.ExtraPackage;
import com.galtalix.libserver.ServiceReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends a purchase to the server, which records it. On RESULT_OK the package is marked purchased
 * in the packages database; a failed purchase is kept for executeAfterError.
 */
public class PurchasePackageTask extends Task<Bundle, Void, Bundle> {

    private static final String action = "/purchasePackage";

    /** The bundles of failed purchases, each sent again by one executeAfterError. */
    private static final LinkedList<Bundle> sFailed = new LinkedList<Bundle>();

    public PurchasePackageTask(Context context) {
        super(context, ServiceReceiver.ACTION_PURCHASE_PACKAGE_RESPONSE);
        resultIntent.putExtra("resultCode", 1);
    }

    /** Sends the oldest failed purchase again. */
    public void executeAfterError() {
        Bundle b = sFailed.poll();
        if (b != null) {
            execute(b);
        }
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        Bundle b = params[0];
        ExtraPackage pkg = b.getParcelable("package");
        // The uri is signed with purchaseDeviceId, while the form sends deviceId. The bundle must
        // hold both keys.
        String uri = b.getString("serverUrl") + action + "?" + makeSecurityGetParams("deviceid", b.getString("purchaseDeviceId"), b.getBoolean("testing"));
        try {
            List<NameValuePair> nameValue = new ArrayList<NameValuePair>();
            nameValue.add(new BasicNameValuePair("package_id", String.valueOf(pkg.id)));
            nameValue.add(new BasicNameValuePair("payment_id", b.getString("paymentId")));
            nameValue.add(new BasicNameValuePair("purchase_type", b.getString("purchaseType")));
            nameValue.add(new BasicNameValuePair("device_id", b.getString("deviceId")));
            nameValue.add(new BasicNameValuePair("device_type", b.getString("deviceType")));
            nameValue.add(new BasicNameValuePair("device_model", b.getString("deviceModel")));
            nameValue.add(new BasicNameValuePair("app_package_name", b.getString("appPackageName")));
            makePostRequest(uri, nameValue);
        } catch (IOException ioe) {
            resultIntent.putExtra("resultCode", 2);
        } catch (Exception ex) {
            resultIntent.putExtra("resultCode", 3);
        }
        // Returning the bundle lets onPostExecute reach the package, or queue the whole request
        // again.
        return b;
    }

    @Override
    protected void onPostExecute(Bundle b) {
        // doInBackground has already set 2 or 3 on failure. The constructor's 1 is always present,
        // so the default 0 is never used.
        if (resultIntent.getIntExtra("resultCode", 0) == ServiceReceiver.RESULT_OK) {
            ExtraPackage pkg = b.getParcelable("package");
            pkg.purchased = true;
            AFServerLib.getInstance().getPackageDatabase().putPackage(pkg);
        } else {
            // The whole bundle is queued, so a retry resends the same request. Each failure adds
            // one entry, and executeAfterError takes the oldest first.
            sFailed.add(b);
        }
        // Broadcast after the database write, so a receiver that reads the database on RESULT_OK
        // sees the package as purchased.
        sendResultIntent();
    }
}
