/*
 * Sends user feedback with app and device details as a POST form to the server's postFeedback
 * endpoint and broadcasts the outcome under ServiceReceiver.ACTION_RESPONSE_FEEDBACK_SENT. On any
 * failure the task and its Bundle are stored through TaskSerializer, and runs that isTaskFromCache
 * reports as coming from that store send no broadcast.
 */
package com.galtalix.libserver.tasks;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.galtalix.libserver.SecurityToken;
import com.galtalix.libserver.ServiceReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PostFeedback extends Task<Bundle, Void, Boolean> {

    /**
     * Set from the Bundle at the start of doInBackground; sendResultIntent reads it.
     */
    private boolean isFromCache = false;

    public PostFeedback(Context context) {
        super(context, ServiceReceiver.ACTION_RESPONSE_FEEDBACK_SENT);
        resultIntent.putExtra("resultCode", 1);
    }

    @Override
    protected Boolean doInBackground(Bundle... params) {

        Bundle b = params[0];
        isFromCache = isTaskFromCache(b);

        String message = b.getString("feedback");
        String email = b.getString("email");
        String server = b.getString("serverUrl");
        String appPkg = b.getString("appPackageName");
        String deviceId = b.getString("deviceId");
        String appVersion = ServiceReceiver.getApplicationVersion(getContext());
        // true only when makePostRequest returns without throwing; onPostExecute ignores this
        // value and the result code carries the outcome.
        boolean result = false;
        String uri =  server + "/postFeedback";
        try {
            List<NameValuePair> nameValue = new ArrayList<NameValuePair>();
            nameValue.add(new BasicNameValuePair("message", message));
            nameValue.add(new BasicNameValuePair("appPackageName", appPkg));
            // The token is derived from the app package name by SecurityToken.
            nameValue.add(new BasicNameValuePair("token", SecurityToken.generate(appPkg)));
            nameValue.add(new BasicNameValuePair("deviceId", deviceId));
            nameValue.add(new BasicNameValuePair("appVersion", appVersion));

            String devType = b.getString("deviceType");
            String deviceModel = b.getString("deviceModel");

            if(devType == null) devType = Build.BRAND;
            if(deviceModel == null) deviceModel = Build.MODEL;

            nameValue.add(new BasicNameValuePair("brand", devType));
            nameValue.add(new BasicNameValuePair("model", deviceModel));
            nameValue.add(new BasicNameValuePair("deviceVersion", Build.DISPLAY));

            // email is optional; its field is left out of the form when absent.
            if(email != null) {
                nameValue.add(new BasicNameValuePair("email", email));
            }
            makePostRequest(uri, nameValue);

            result = true;
        } catch (IOException ioe) {
            // The bundle is stored before the failure is broadcast, so the feedback survives for
            // a later send.
            TaskSerializer.storeTask(getContext(), this, b);
            resultIntent.putExtra("resultCode", 2);
        } catch(Exception ex) {
            // Other failures are stored the same way, with result code 3 instead of 2.
            TaskSerializer.storeTask(getContext(), this, b);
            resultIntent.putExtra("resultCode", 3);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        sendResultIntent();
    }


    /**
     * Overridden to stay silent for runs where isFromCache is true. This covers the one broadcast
     * of each run, sent in onPostExecute.
     */
    protected void sendResultIntent() {
        if(isFromCache == false) {
            super.sendResultIntent();
        }
     }
}
