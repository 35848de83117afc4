package com.galtalix.libserver.tasks;

import android.content.Context;

import com.galtalix.libserver.ServiceReceiver;

/**
 * Fetches the featured list into a file, as GetApplicationsTask does for the applications list.
 */
public class GetFeaturedTask extends GetApplicationsTask {

    public GetFeaturedTask(Context context, String fileName) {
        super(context, fileName, ServiceReceiver.ACTION_RESPONSE_FEATURED);
    }
}
