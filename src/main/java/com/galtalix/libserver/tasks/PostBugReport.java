/*
 * Posts a bug report string to the server's postBugReport endpoint and, if the post throws, stores
 * the task with its Bundle through TaskSerializer for a later attempt.
 */
package com.galtalix.libserver.tasks;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PostBugReport extends Task<Bundle, Void, Throwable> {

    private Context mContext;

    public PostBugReport(Context context) {
        super(context, "");
        mContext = context;
    }

    @Override
    protected Throwable doInBackground(Bundle... params) {
        Bundle b = params[0];
        Throwable ex = (Throwable)b.getSerializable("throwable");
        String report = b.getString("report");

        String server = b.getString("serverUrl");

        String uri =  server + "/postBugReport";
        try {
            List<NameValuePair> nameValue = new ArrayList<NameValuePair>(1);
            nameValue.add(new BasicNameValuePair("data", report));

            makePostRequest(uri, nameValue);
        } catch(Exception ex2) {
            // Any exception, not only I/O, stores the task; the Throwable returned is the one from
            // the Bundle, not this failure.
            TaskSerializer.storeTask(mContext, this, b);
        }
        return ex;
    }
}
