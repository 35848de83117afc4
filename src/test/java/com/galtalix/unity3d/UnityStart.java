/*
 * Walks through a Unity start in one test and prints, rather than asserts, what each static call
 * of MainActivityUnity produces, against a GameServer it starts itself. It reuses
 * MainActivityUnityTest's helpers for running the looper, finding the shelf and waiting for list
 * titles, so each printShelf line waits until two featured titles have come. A finally block stops
 * the server whether or not a step throws.
 */
package com.galtalix.unity3d;

import static com.galtalix.unity3d.MainActivityUnityTest.idle;
import static com.galtalix.unity3d.MainActivityUnityTest.shelf;
import static com.galtalix.unity3d.MainActivityUnityTest.titles;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtalix.libserver.TestSupport;
import com.galtalix.market.AdsScreen;
import com.galtalix.stubs.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Unity start: Android launches MainActivityUnity, then the part of Unity's scripts calls its
 * static methods, against the server stand-in (which it starts). Run: mvn -B -q test -Dtest=UnityStart
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStart {

    private static String started(Activity activity) {
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction() + " " + intent.getDataString();
    }

    private static void printShelf(String step, Activity activity) throws Exception {
        ViewGroup shelf = (ViewGroup) shelf(activity);
        // The casts and indices take the content's last child as the shelf, with the handle at 0
        // and the panel at 1; with no shelf, shelf() returns null and this throws.
        ViewGroup panel = (ViewGroup) shelf.getChildAt(1);
        System.out.println(step + ": shelf " + (shelf.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", panel " + (panel.getVisibility() == View.VISIBLE ? "open" : "closed")
                + ", handle padding " + shelf.getChildAt(0).getPaddingLeft() + "," + shelf.getChildAt(0).getPaddingTop()
                + ", featured " + titles(panel, 2));
    }

    @Test
    public void run() throws Exception {
        GameServer server = TestSupport.startServer();
        try {
            TestSupport.forgetLibrary();
            Activity activity = Robolectric.buildActivity(MainActivityUnity.class).setup().get();
            // Both calls are printed to show what a repeated init returns.
            System.out.println("init() = " + MainActivityUnity.init() + ", again = " + MainActivityUnity.init());
            MainActivityUnity.HideSystemBar();
            idle();
            // The flags print in hex, so the fullscreen and hide-navigation bits can be read off.
            System.out.println("HideSystemBar(): system UI flags 0x" + Integer.toHexString(activity.getWindow().getDecorView().getSystemUiVisibility()));
            System.out.println("isGameInstalled(" + activity.getPackageName() + ") = " + MainActivityUnity.isGameInstalled(activity.getPackageName()));
            System.out.println("isGameInstalled(com.galtalix.mahjong) = " + MainActivityUnity.isGameInstalled("com.galtalix.mahjong"));
            MainActivityUnity.openDetails("2940000000101", "com.galtalix.mahjong");
            System.out.println("openDetails opened " + started(activity));

            MainActivityUnity.addShelf();
            printShelf("addShelf()", activity);
            // This second addShelf, with these flags, is the call whose news dialog is awaited
            // below; printShelf reads whichever child is now last.
            MainActivityUnity.addShelf(false, true, true, true);
            printShelf("addShelf(false, true, true, true)", activity);
            AlertDialog dialog = (AlertDialog) TestSupport.await(ShadowDialog.getShownDialogs(), 1);
            System.out.println("news dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText()
                    + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
            // Pressing the negative button and then running the looper lets the next line show
            // whether that button closed the dialog.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            System.out.println("Later: news dialog " + (dialog.isShowing() ? "still shown" : "closed"));
            MainActivityUnity.hideShelf();
            printShelf("hideShelf()", activity);
            MainActivityUnity.showShelf();
            printShelf("showShelf()", activity);

            MainActivityUnity.openMoreGames();
            idle();
            Intent moreGames = shadowOf(activity).getNextStartedActivity();
            System.out.println("openMoreGames() opened " + moreGames.getComponent().getShortClassName());
            AdsScreen screen = Robolectric.buildActivity(AdsScreen.class, moreGames).setup().get();
            // The same view path as in MainActivityUnityTest: the list is the first child of the
            // first child of the content.
            ViewGroup games = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            System.out.println("AdsScreen lists " + titles(games, 3));
            games.getChildAt(0).performClick();
            System.out.println("tapping the first opened " + started(screen));
        } finally {
            server.stop();
        }
    }
}
