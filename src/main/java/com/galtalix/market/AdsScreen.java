/*
 * Shows the server's full games list as a black, scrolling column of titles. onCreate builds the
 * layout first and only then hands the inner column to AdsActivity.loadGames, which fills it once
 * the library answers the applications request.
 */
package com.galtalix.market;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.galtalix.libserver.ServiceReceiver;
import com.galtalix.solitairepack.R;

/**
 * The "more games" screen: the games that the server offers, each opening its store page.
 */
public class AdsScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.more_games);
        LinearLayout games = new LinearLayout(this);
        games.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.BLACK);
        scroll.addView(games);
        setContentView(scroll);
        // The titles arrive later, on the broadcast answer; if that answer is not OK, the screen
        // stays empty.
        AdsActivity.loadGames(this, ServiceReceiver.ACTION_GET_APPLICATIONS, ServiceReceiver.ACTION_RESPONSE_APPLICATIONS, "applications", games);
    }
}
