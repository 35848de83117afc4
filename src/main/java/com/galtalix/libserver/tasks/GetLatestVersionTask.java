/*
 * Asks /getLatestVersion about the app, parses the trimmed answer as an int, and broadcasts it.
 * resultCode stays 1 on success.
 */
package com.galtalix.libserver.tasks;

import android.content.Context;
import android.os.Bundle;

import com.galtalix.libserver.ServiceReceiver;

import java.io.IOException;

/**
 * Fetches the latest versionCode of this app that the server knows; 0 when there is none.
 */
public class GetLatestVersionTask extends Task<Bundle, Void, Integer> {

    private static final String action = "/getLatestVersion";

    public GetLatestVersionTask(Context context) {
        super(context, ServiceReceiver.ACTION_RESPONSE_LATEST_VERSION);
        resultIntent.putExtra("resultCode", 1);
    }

    @Override
    protected Integer doInBackground(Bundle... params) {
        String uri = makeAppUri(params[0], action);
        try {
            // trim removes surrounding whitespace, so " 42\n" parses as 42. Any other text raises
            // a NumberFormatException, which gives code 3.
            return Integer.parseInt(readString(makeGetRequest(uri)).trim());
        } catch (IOException ioe) {
            resultIntent.putExtra("resultCode", 2);
        } catch (Exception ex) {
            resultIntent.putExtra("resultCode", 3);
        }
        // Both failures broadcast 0, so a 0 with a code other than 1 means the version is unknown.
        return 0;
    }

    @Override
    protected void onPostExecute(Integer latestVersion) {
        resultIntent.putExtra(ServiceReceiver.EXTRA_LATEST_VERSION, latestVersion.intValue());
        sendResultIntent();
    }
}
