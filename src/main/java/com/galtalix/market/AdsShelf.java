/*
 * Builds an overlay of a handle button and a collapsible panel, pins it at the vertical centre of
 * the activity's content view, and fills the panel with the featured games through
 * AdsActivity.loadGames. The constructor does all the setup and asks IOnAdsReady once about
 * enabling, starting state and the news check. show() asks isShelfCanShow again on every call,
 * while hide() always hides. When the news dialog is allowed, the shelf asks the library for the
 * latest version code and offers the app's own store page only if that number is above the
 * installed one.
 */
package com.galtalix.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galtalix.libserver.ServiceReceiver;
import com.galtalix.market.engine.Ads;
import com.galtalix.market.interfaces.IOnAdsReady;
import com.galtalix.solitairepack.R;

/**
 * The games shelf over an activity's content: a handle button that opens and closes a panel of
 * the featured games. It asks the game's IOnAdsReady whether it is enabled, whether it can show,
 * whether it starts open and whether the news dialog may offer a newer version of the app.
 */
public class AdsShelf {
    private final Activity mActivity;
    private final IOnAdsReady mAdsReady;
    private final LinearLayout mShelf;
    private final LinearLayout mPanel;
    private final Button mHandle;

    public AdsShelf(final Activity activity, IOnAdsReady adsReady) {
        mActivity = activity;
        mAdsReady = adsReady;
        mShelf = new LinearLayout(activity);
        mShelf.setGravity(Gravity.CENTER_VERTICAL);
        mHandle = new Button(activity);
        mHandle.setText(R.string.games);
        mPanel = new LinearLayout(activity);
        mPanel.setOrientation(LinearLayout.VERTICAL);
        mPanel.setBackgroundColor(0xCC000000);
        mHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles only the panel; the handle stays visible, so it can reopen the panel.
                mPanel.setVisibility(mPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        mShelf.addView(mHandle);
        mShelf.addView(mPanel);

        // When the shelf is disabled, the views are built but never attached or filled, so show()
        // and hide() then change only detached views.
        if (!adsReady.isShelfEnabled()) {
            return;
        }
        mPanel.setVisibility(adsReady.isShelfOpenOnStart() ? View.VISIBLE : View.GONE);
        // isShelfCanShow sets the starting visibility of the whole shelf, while isShelfOpenOnStart
        // sets only the panel inside it.
        mShelf.setVisibility(adsReady.isShelfCanShow() ? View.VISIBLE : View.GONE);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(mShelf,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        AdsActivity.loadGames(activity, ServiceReceiver.ACTION_GET_FEATURED, ServiceReceiver.ACTION_RESPONSE_FEATURED, "featured", mPanel);

        if (adsReady.isNewsDialogCanShow()) {
            activity.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    activity.unregisterReceiver(this);
                    // A missing extra reads as 0 and so shows nothing for any installed code of 0
                    // or more; a latest of 2 against an installed 1 shows the dialog.
                    if (intent.getIntExtra(ServiceReceiver.EXTRA_LATEST_VERSION, 0) > getVersionCode()) {
                        showNewsDialog();
                    }
                }
            }, new IntentFilter(ServiceReceiver.ACTION_RESPONSE_LATEST_VERSION));
            activity.sendBroadcast(new Intent(ServiceReceiver.ACTION_GET_LATEST_VERSION));
        }
    }

    /**
     * Falls back to 0 if the own package is not found, so any latest version above 0 then brings
     * up the dialog.
     */
    private int getVersionCode() {
        try {
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private void showNewsDialog() {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.news_title)
                .setMessage(R.string.news_message)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // openDetails uses only the package name, so the EAN is left null and this
                        // opens the running app's own store page.
                        AdsActivity.openDetails(mActivity, new Ads(null, mActivity.getPackageName()));
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();
    }

    public void show() {
        if (mAdsReady.isShelfCanShow()) {
            mShelf.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        mShelf.setVisibility(View.GONE);
    }

    public void setHandleButtonPadding(int left, int top, int right, int bottom) {
        mHandle.setPadding(left, top, right, bottom);
    }
}
