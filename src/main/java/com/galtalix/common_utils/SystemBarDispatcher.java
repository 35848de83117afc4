/*
 * Keeps an activity's status and navigation bars hidden. Register applies an immersive-sticky set
 * of flags to the window's decor view, then installs a listener that puts the same flags back each
 * time it sees the fullscreen flag cleared.
 */
package com.galtalix.common_utils;

import android.app.Activity;
import android.view.View;

/**
 * Hides the status and navigation bars of an activity, and hides them again whenever they come
 * back.
 */
public class SystemBarDispatcher {
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    public static void Register(Activity activity) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(HIDDEN);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The bars count as shown once the fullscreen bit is clear. Any other visibility
                // change is left alone.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(HIDDEN);
                }
            }
        });
    }
}
