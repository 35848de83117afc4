package com.galtalix.libserver.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.galtalix.libserver.SecurityToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Base of the server tasks: the request helpers and the result broadcast, whose action is given
 * to the constructor.
 */
public abstract class Task<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** Set by TaskSerializer on the bundle of a task that it runs again from its store. */
    static final String EXTRA_FROM_CACHE = "taskFromCache";

    protected Intent resultIntent;
    private Context mContext;

    public Task(Context context, String responseAction) {
        mContext = context;
        resultIntent = new Intent(responseAction);
    }

    public Context getContext() {
        return mContext;
    }

    protected void sendResultIntent() {
        mContext.sendBroadcast(resultIntent);
    }

    /** The query part that names the caller: the id, its token and the testing flag. */
    protected static String makeSecurityGetParams(String name, String value, boolean testing) {
        return name + "=" + URLEncoder.encode(value) + "&token=" + SecurityToken.generate(value) + "&testing=" + testing;
    }

    /** The uri of a request about the app: the action, the security params and the app's package. */
    protected static String makeAppUri(Bundle b, String action) {
        return b.getString("serverUrl") + action + "?" + makeSecurityGetParams("deviceid", b.getString("deviceId"), b.getBoolean("testing")) +
                "&app_package_name=" + URLEncoder.encode(b.getString("appPackageName"));
    }

    /** The answer's body; an IOException on a network failure or a non-2xx answer. */
    protected InputStream makeGetRequest(String uri) throws IOException {
        return new URL(uri).openStream();
    }

    /** Posts the pairs as a form and returns the answer's body; an IOException as above. */
    protected String makePostRequest(String uri, List<NameValuePair> nameValues) throws IOException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : nameValues) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream os = connection.getOutputStream();
        os.write(form.toString().getBytes("UTF-8"));
        os.close();
        return readString(connection.getInputStream());
    }

    /** Copies the stream to its end into os, then closes the stream. */
    protected static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[4096];
        for (int read; (read = is.read(buffer)) > 0; ) {
            os.write(buffer, 0, read);
        }
        is.close();
    }

    protected static String readString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(is, out);
        return out.toString("UTF-8");
    }

    /** The server sends the tags inside texts escaped; this turns them back into tags. */
    protected String decodeTags(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    protected boolean isTaskFromCache(Bundle b) {
        return b.getBoolean(EXTRA_FROM_CACHE);
    }
}
