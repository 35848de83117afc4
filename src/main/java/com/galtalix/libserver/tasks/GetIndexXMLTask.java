/*
 * Reads the whole answer of the app's /getIndexXML uri as UTF-8 text and broadcasts it with
 * resultCode 1. If the request fails with an IOException, it broadcasts null with code 2.
 */
package com.galtalix.libserver.tasks;

import android.content.Context;
import android.os.Bundle;

import com.galtalix.libserver.ServiceReceiver;

import java.io.IOException;

/**
 * Fetches the server's index XML for this app and hands it to the caller as text.
 */
public class GetIndexXMLTask extends Task<Bundle, Void, String> {

    private static final String action = "/getIndexXML";

    public GetIndexXMLTask(Context context) {
        super(context, ServiceReceiver.ACTION_RESPONSE_INDEX_XML);
        resultIntent.putExtra("resultCode", 1);
    }

    @Override
    protected String doInBackground(Bundle... params) {
        String uri = makeAppUri(params[0], action);
        try {
            // readString reads the stream to its end and then closes it.
            return readString(makeGetRequest(uri));
        } catch (IOException ioe) {
            resultIntent.putExtra("resultCode", 2);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String indexXml) {
        // The extra is null when the request failed.
        resultIntent.putExtra(ServiceReceiver.EXTRA_INDEX_XML, indexXml);
        sendResultIntent();
    }
}
