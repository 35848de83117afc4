package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.galtalix.cocos2d.Config;

/**
 * Stand-in for the cocos2d-x engine's activity (the engine and its renderer are not rebuilt): it
 * keeps the game's Config and gives the activity a plain FrameLayout where the GL view would be.
 */
public class Cocos2dxActivity extends Activity {
    protected final Config mConfig;

    public Cocos2dxActivity(Config config) {
        mConfig = config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
