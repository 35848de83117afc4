/*
 * Checks the static methods of MainActivityUnity that Unity's scripts call, against the GameServer
 * that TestSupport starts on its fixed port. setUp runs in a fixed order: it starts a server,
 * clears any leftover library and shelf, sets up an activity, then makes one init call. Views are
 * found through the activity's content: the shelf is its last child, and a list's titles are read
 * once the expected number of rows has come. Activity starts are read from Robolectric's record
 * after the main looper has run.
 */
package com.galtalix.unity3d;

import static com.galtalix.libserver.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtalix.libserver.AFServerLib;
import com.galtalix.libserver.TestSupport;
import com.galtalix.market.AdsScreen;
import com.galtalix.stubs.GameServer;
import com.unity3d.player.UnityPlayer;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs U1 to U7: the static methods that Unity's scripts call. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityUnityTest {
    private GameServer mServer;
    private MainActivityUnity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.forgetLibrary();
        // The shelf field is static and would otherwise carry an earlier test's shelf into this
        // one.
        MainActivityUnity.shelf = null;
        mActivity = Robolectric.buildActivity(MainActivityUnity.class).setup().get();
        // init runs after setup, when UnityPlayer.currentActivity already points at this activity,
        // as initStartsTheLibraryOnce checks.
        MainActivityUnity.init();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // A start may be posted rather than made at once, so the looper runs before the record is
        // read; the result is null if nothing was started.
        idle();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    /** The shelf's view: the last view added to the activity's content, if any. */
    private View shelf() {
        return shelf(mActivity);
    }

    static View shelf(Activity activity) {
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // When the content has no children this returns null, which aDisabledShelfIsNotAdded
        // relies on; any last child counts, shelf or not.
        return content.getChildCount() > 0 ? content.getChildAt(content.getChildCount() - 1) : null;
    }

    /** The titles of the games in the list, once count of them have come. */
    static List<String> titles(final ViewGroup list, int count) throws Exception {
        // The anonymous list reads the ViewGroup live. await's polling of size() therefore sees
        // rows as they are added while it runs the looper, and it fails after ten seconds if count
        // never arrives.
        await(new AbstractList<View>() {
            @Override
            public View get(int index) {
                return list.getChildAt(index);
            }

            @Override
            public int size() {
                return list.getChildCount();
            }
        }, count);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row is cast to TextView, so a row of another type throws ClassCastException.
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void initStartsTheLibraryOnce() {
        assertSame(mActivity, UnityPlayer.currentActivity);
        AFServerLib lib = AFServerLib.getInstance();
        assertEquals("generic", MainActivityUnity.init());
        assertSame(lib, AFServerLib.getInstance());
    }

    @Test
    public void theSystemBarsStayHidden() {
        MainActivityUnity.HideSystemBar();
        idle();
        View decor = mActivity.getWindow().getDecorView();
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        // The flags are checked right after the dispatch, with no looper run, so they are expected
        // to be set again within the dispatch itself.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
    }

    @Test
    public void moreGamesListsTheServersGamesAndOpensTheTappedOne() throws Exception {
        MainActivityUnity.openMoreGames();
        Intent started = nextStarted();
        assertEquals(AdsScreen.class.getName(), started.getComponent().getClassName());
        AdsScreen screen = Robolectric.buildActivity(AdsScreen.class, started).setup().get();
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("[Mahjong Garden, Sudoku Nights, FreeCell Tower]", titles(list, 3).toString());
        // Row 1 is the second title, Sudoku Nights, so its store page is the one expected.
        list.getChildAt(1).performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, details.getAction());
        assertEquals("market://details?id=com.galtalix.sudoku", details.getDataString());
    }

    @Test
    public void installedGamesAreTold() {
        // The app's own package is known to Robolectric's package manager; the made-up name is
        // not.
        assertTrue(MainActivityUnity.isGameInstalled(mActivity.getPackageName()));
        assertEquals(false, MainActivityUnity.isGameInstalled("com.galtalix.not.installed"));
    }

    @Test
    public void detailsOpenTheGamesStorePage() {
        MainActivityUnity.openDetails("2940000000101", "com.galtalix.mahjong");
        Intent details = nextStarted();
        assertEquals(Intent.ACTION_VIEW, details.getAction());
        assertEquals("market://details?id=com.galtalix.mahjong", details.getDataString());
    }

    @Test
    public void theShelfOpensWithTheFeaturedGames() throws Exception {
        MainActivityUnity.addShelf();
        ViewGroup shelf = (ViewGroup) shelf();
        ViewGroup panel = (ViewGroup) shelf.getChildAt(1);
        assertEquals(View.VISIBLE, shelf.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("[Mahjong Garden, FreeCell Tower]", titles(panel, 2).toString());
        View handle = shelf.getChildAt(0);
        // In portrait the handle is expected to be padded -250 on the left and 10 on top;
        // landscape swaps these to 10 on the left and -250 at the bottom.
        assertEquals(-250, handle.getPaddingLeft());
        assertEquals(10, handle.getPaddingTop());
        handle.performClick();
        // The handle click closes the panel at once, with no looper run, and a row of the closed
        // panel still opens its store page.
        assertEquals(View.GONE, panel.getVisibility());
        panel.getChildAt(1).performClick();
        assertEquals("market://details?id=com.galtalix.freecell", nextStarted().getDataString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheHandleIsPaddedOnTheLeftAndBottom() {
        MainActivityUnity.addShelf();
        View handle = ((ViewGroup) shelf()).getChildAt(0);
        assertEquals(10, handle.getPaddingLeft());
        assertEquals(-250, handle.getPaddingBottom());
    }

    @Test
    public void theShelfHidesAndShows() {
        MainActivityUnity.addShelf();
        View shelf = shelf();
        MainActivityUnity.hideShelf();
        idle();
        assertEquals(View.GONE, shelf.getVisibility());
        MainActivityUnity.showShelf();
        idle();
        assertEquals(View.VISIBLE, shelf.getVisibility());
    }

    @Test
    public void aDisabledShelfIsNotAdded() {
        MainActivityUnity.addShelf(true, false, true, true);
        assertNull(shelf());
    }

    @Test
    public void aShelfThatCannotShowStaysHiddenAndClosed() {
        MainActivityUnity.addShelf(false, true, false, false);
        ViewGroup shelf = (ViewGroup) shelf();
        assertEquals(View.GONE, shelf.getVisibility());
        assertEquals(View.GONE, shelf.getChildAt(1).getVisibility());
        MainActivityUnity.showShelf();
        idle();
        assertEquals(View.GONE, shelf.getVisibility());
    }

    @Test
    public void theNewsDialogOffersANewerVersion() throws Exception {
        MainActivityUnity.addShelf(true, true, true, true);
        // await runs the looper until ShadowDialog's list of shown dialogs holds one, or fails
        // after ten seconds.
        AlertDialog dialog = (AlertDialog) await(ShadowDialog.getShownDialogs(), 1);
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button opens the store page of this app's own package.
        assertEquals("market://details?id=" + mActivity.getPackageName(), nextStarted().getDataString());
    }

    @Test
    public void noNewsDialogWhenTheAppIsUpToDate() throws Exception {
        // Raising the installed versionCode to 2 is enough for the app to count as current, so no
        // dialog is expected.
        shadowOf(mActivity.getPackageManager()).getInternalMutablePackageInfo(mActivity.getPackageName()).versionCode = 2;
        MainActivityUnity.addShelf(true, true, true, true);
        // Once the two featured titles are in, the shelf's data has come. settle then runs the
        // looper 30 more times, so a late dialog would have shown.
        titles((ViewGroup) ((ViewGroup) shelf()).getChildAt(1), 2);
        TestSupport.settle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
