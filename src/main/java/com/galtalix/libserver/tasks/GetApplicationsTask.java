/*
 * Downloads the file at the bundle's "url" into the app's private storage under the given name,
 * replacing any earlier copy. It then broadcasts the response action with that name and a
 * resultCode of 1, or 2 on an IOException. The protected constructor lets subclasses reuse the
 * download with their own response action.
 */
package com.galtalix.libserver.tasks;

import android.content.Context;
import android.os.Bundle;

import com.galtalix.libserver.ServiceReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fetches the list at the bundle's url into a file of the app's storage and tells the caller
 * the file's name.
 */
public class GetApplicationsTask extends Task<Bundle, Void, Void> {

    private String mFileName;

    public GetApplicationsTask(Context context, String fileName) {
        this(context, fileName, ServiceReceiver.ACTION_RESPONSE_APPLICATIONS);
    }

    protected GetApplicationsTask(Context context, String fileName, String responseAction) {
        super(context, responseAction);
        mFileName = fileName;
        resultIntent.putExtra("resultCode", 1);
    }

    @Override
    protected Void doInBackground(Bundle... params) {
        try {
            InputStream is = makeGetRequest(params[0].getString("url"));
            // MODE_PRIVATE truncates an existing file when it opens, so a download that fails
            // after this point leaves only part of the file.
            OutputStream os = getContext().openFileOutput(mFileName, Context.MODE_PRIVATE);
            copy(is, os);
            os.close();
        } catch (IOException ioe) {
            resultIntent.putExtra("resultCode", 2);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The name is sent on failure too. With code 2 the file may be partial or left from an
        // earlier run.
        resultIntent.putExtra(ServiceReceiver.EXTRA_FILE_NAME, mFileName);
        sendResultIntent();
    }
}
