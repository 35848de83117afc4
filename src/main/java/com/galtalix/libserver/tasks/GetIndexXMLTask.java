package com.galtalix.libserver.tasks;

import android.content.Context;
import android.os.Bundle;

import com.galtalix.libserver.ServiceReceiver;

import java.io.IOException;
import java.net.URLEncoder;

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
        Bundle b = params[0];
        String uri = b.getString("serverUrl") + action + "?" + makeSecurityGetParams("deviceid", b.getString("deviceId"), b.getBoolean("testing")) +
                "&app_package_name=" + URLEncoder.encode(b.getString("appPackageName"));
        try {
            return readString(makeGetRequest(uri));
        } catch (IOException ioe) {
            resultIntent.putExtra("resultCode", 2);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String indexXml) {
        resultIntent.putExtra(ServiceReceiver.EXTRA_INDEX_XML, indexXml);
        sendResultIntent();
    }
}
