package com.galtalix.market;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtalix.libserver.AFServerLib;
import com.galtalix.libserver.ServiceReceiver;
import com.galtalix.market.engine.Ads;

/**
 * The market's shared steps: opening a game's page in the app store, and filling a view with a
 * games list that the library fetches.
 */
public class AdsActivity {

    public static void openDetails(Activity activity, Ads ads) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ads.packageName)));
    }

    /**
     * Asks the library for the list "name" of the server and, when it has come, adds each game's
     * title to the container; tapping one opens its page.
     */
    static void loadGames(final Activity activity, String action, String responseAction, String name, final ViewGroup container) {
        final String fileName = name + ".xml";
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                activity.unregisterReceiver(this);
                if (intent.getIntExtra(ServiceReceiver.EXTRA_RESULT_CODE, 0) != ServiceReceiver.RESULT_OK) {
                    return;
                }
                try {
                    for (final Ads ads : Ads.readList(activity, fileName)) {
                        TextView game = new TextView(activity);
                        game.setText(ads.title);
                        game.setTextColor(Color.WHITE);
                        game.setTextSize(20);
                        game.setPadding(24, 16, 24, 16);
                        game.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openDetails(activity, ads);
                            }
                        });
                        container.addView(game);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new IntentFilter(responseAction));
        activity.sendBroadcast(new Intent(action)
                .putExtra(ServiceReceiver.EXTRA_URL, AFServerLib.getInstance().getServerUrl() + "/" + fileName)
                .putExtra(ServiceReceiver.EXTRA_FILE_NAME, fileName));
    }
}
