/*
 * Prints, rather than asserts, what each step of a game start leaves behind: the banners' sizes
 * and visibility, and the log lines of the ad and games client classes. print first advances the
 * main looper by one second, so delayed work such as a banner reload has run. It then clears the
 * log, so each step shows only its own lines.
 */
package com.galtalix.solitairepack;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galtalix.libserver.TestSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The game start: Android creates, resumes and pauses GameActivity, and between them the part of
 * the game's native code calls the banner methods. Run: mvn -B -q test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    private static void print(String step, GameActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        String line = step + ":";
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Starts at 1 to skip the content's first child; child 1 is printed as the top banner and
        // each later child as a bottom one.
        for (int i = 1; i < content.getChildCount(); i++) {
            View banner = content.getChildAt(i);
            banner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            line += (i == 1 ? " top " : ", bottom ") + banner.getMeasuredWidth() + "x" + banner.getMeasuredHeight()
                    + (banner.getVisibility() == View.VISIBLE ? " shown" : " hidden");
        }
        System.out.println(line);
        for (String tag : new String[] {"AdRegistration", "AdLayout", "AmazonGamesClient"}) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                System.out.println("    " + tag + ": " + item.msg);
            }
        }
        ShadowLog.clear();
    }

    @Test
    public void run() {
        TestSupport.forgetLibrary();
        // Only create runs here, so the "created" line shows what onCreate set up before start and
        // resume.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        GameActivity activity = controller.get();
        print("created", activity);
        controller.start().resume();
        print("resumed", activity);
        activity.showBanner(0);
        print("showBanner(0)", activity);
        activity.reloadBanner(0);
        print("reloadBanner(0)", activity);
        activity.hideBanner(0);
        print("hideBanner(0)", activity);
        activity.showBanner(1);
        print("showBanner(1)", activity);
        controller.pause();
        print("paused", activity);
    }
}
