/*
 * Drives GameActivity under Robolectric and checks its two banners and its games client. It reads
 * the sizes and visibility of the views, and the log lines that the ad and games client classes
 * write. setUp drops any earlier library, so each test can show that building the activity starts
 * the library itself.
 */
package com.galtalix.solitairepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galtalix.libserver.AFServerLib;
import com.galtalix.libserver.TestSupport;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Jobs G1 to G3: the game screen with its banners and the games client. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Before
    public void setUp() {
        // Without this, AFServerLib.getInstance() could still return an earlier test's library
        // from the same sandbox, and the first test would prove nothing.
        TestSupport.forgetLibrary();
    }

    private static View banner(GameActivity activity, int index) {
        // Child 0 of the content is skipped, because the banners are expected at children 1 and 2:
        // index 0 is the top banner and index 1 the bottom one.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(index + 1);
    }

    private static String size(View banner) {
        // AdLayout.onMeasure ignores the specs and sets its AdSize in dp times the display
        // density, so the expected strings equal the dp sizes only at a density of 1.
        banner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return banner.getMeasuredWidth() + "x" + banner.getMeasuredHeight();
    }

    private static String log(String tag) {
        String log = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Each message gets its own newline, so an empty string means nothing was logged under
            // the tag, and one loadAd gives exactly one line.
            log += item.msg + "\n";
        }
        return log;
    }

    @Test
    public void theScreenStartsTheLibraryAndAddsTwoHiddenBanners() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertNotNull(AFServerLib.getInstance());
        assertEquals("320x50", size(banner(activity, 0)));
        assertEquals("320x50", size(banner(activity, 1)));
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner(activity, 1).getLayoutParams()).gravity);
        assertEquals(View.GONE, banner(activity, 0).getVisibility());
        assertEquals(View.GONE, banner(activity, 1).getVisibility());
        assertTrue(log("AdRegistration").contains("setAppKey YOUR_AMAZON_APP_KEY"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aWideScreenGetsTheLargeTopBanner() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals("600x90", size(banner(activity, 0)));
        assertEquals("320x50", size(banner(activity, 1)));
    }

    @Test
    public void theGameShowsHidesAndReloadsBannersOnTheUiThread() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        activity.showBanner(0);
        // showBanner is expected to post its change to the main looper, so right after the call
        // the banner is still GONE.
        assertEquals(View.GONE, banner(activity, 0).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner(activity, 0).getVisibility());
        activity.showBanner(1);
        activity.hideBanner(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner(activity, 0).getVisibility());
        assertEquals(View.VISIBLE, banner(activity, 1).getVisibility());

        activity.reloadBanner(1);
        // The reload is expected to wait one second: at 999 ms the log is still empty, and the
        // last millisecond brings exactly one loadAd.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals("", log("AdLayout"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("loadAd 320x50 geoLocation=true\n", log("AdLayout"));
    }

    @Test
    public void theGamesClientRunsWhileAGenericDeviceShowsTheGame() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        // AmazonGamesClient.initialize posts onServiceReady to the main looper, so initializeJni
        // appears in the log only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("initialize [Achievements, Leaderboards]\ninitializeJni\n", log("AmazonGamesClient"));
        controller.pause();
        assertTrue(log("AmazonGamesClient").endsWith("release\n"));
    }

    @Test
    public void otherDevicesGetNoGamesClient() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        // The device type changes after create, so the check covers start, resume and pause: on
        // this type they log nothing, not even release.
        AFServerLib.DEVICE_TYPE = "kindle";
        controller.start().resume().pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", log("AmazonGamesClient"));
    }
}
