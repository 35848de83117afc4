/*
 * Posts one score to the app uri built from the bundle, then broadcasts
 * ACTION_RESPONSE_SCORE_SENT. The resultCode is 1 on success, 2 on an IOException, or 3 on any
 * other exception.
 */
package com.galtalix.libserver.tasks;

import android.content.Context;
import android.os.Bundle;

import com.galtalix.libserver.ServiceReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts one score (category, nick, value and date) with the device and app fields to the server.
 */
public class AddScoreTask extends Task<Bundle, Void, Void> {

    private static final String action = "/addScore";

    public AddScoreTask(Context context) {
        super(context, ServiceReceiver.ACTION_RESPONSE_SCORE_SENT);
        // 1 is the starting code; doInBackground replaces it only on failure.
        resultIntent.putExtra("resultCode", 1);
    }

    @Override
    protected Void doInBackground(Bundle... params) {
        Bundle b = params[0];
        // The bundle must hold serverUrl, deviceId, testing and appPackageName for the uri, as
        // well as the score keys read below.
        String uri = makeAppUri(b, action);
        try {
            List<NameValuePair> nameValue = new ArrayList<NameValuePair>();
            nameValue.add(new BasicNameValuePair("category", b.getString("scoreCategory")));
            nameValue.add(new BasicNameValuePair("nick", b.getString("scoreNickName")));
            // Value and date are longs sent as decimal text. A missing key reads as 0.
            nameValue.add(new BasicNameValuePair("value", String.valueOf(b.getLong("scoreValue"))));
            nameValue.add(new BasicNameValuePair("date", String.valueOf(b.getLong("scoreDate"))));
            nameValue.add(new BasicNameValuePair("device_type", b.getString("deviceType")));
            nameValue.add(new BasicNameValuePair("device_model", b.getString("deviceModel")));
            makePostRequest(uri, nameValue);
        } catch (IOException ioe) {
            resultIntent.putExtra("resultCode", 2);
        } catch (Exception ex) {
            resultIntent.putExtra("resultCode", 3);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread once the result code is settled.
        sendResultIntent();
    }
}
