/*
 * Hosts the Cocos2d-x game on Android and wires two Amazon banner ads and the Amazon Games client
 * to its native code. onCreate builds both banners hidden, passes this activity to native code
 * through nativeBannerInit, then overlays the banners on the content view. Native code can then
 * call hideBanner, showBanner and reloadBanner, where position 0 means the top banner and any
 * other value the bottom one. Each onResume either starts the games client or tells native code it
 * is unavailable, and onPause releases it. Banner changes are posted to a Handler made in
 * onCreate, so they run on the thread that created it, not the caller's.
 */
package com.galtalix.solitairepack;

import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galtalix.cocos2d.Config;
import com.galtalix.libserver.AFServerLib;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.EnumSet;

public class GameActivity extends Cocos2dxActivity {
	/**
	 * Passed to the superclass constructor; the static block turns multitouch off before any
	 * instance is built.
	 */
	private static Config conf = new Config(true);
	private static final String APP_KEY = "YOUR_AMAZON_APP_KEY";
	
	private AmazonGamesClient agsClient;
	private AdLayout adViewTop;
	private AdLayout adViewBottom;
	private Handler handler;


	static {
		conf.useMultitouch = false;
		System.loadLibrary("AmazonGamesJni"); 
		System.loadLibrary("game");
	}
	
	private static native void nativeBannerInit(GameActivity thiz);
	private static native void notifyGameClientReady(boolean isReady);
	
	public GameActivity() {
		super(conf);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// AFServerLib is set up once per process; the screen-width check below depends on this
		// instance existing.
		if (AFServerLib.getInstance() == null) {
			AFServerLib.init(getApplicationContext());
		}
		
		// Control the Music and Sound Effects volumes
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Must exist before the hideBanner calls below, which post to it.
		handler = new Handler();
		
		//Bind the game window itself to "root"
		FrameLayout rootView = findViewById(android.R.id.content);
		
		AdRegistration.enableLogging(BuildConfig.DEBUG);
        AdRegistration.enableTesting(BuildConfig.DEBUG);
    	
		AdSize topSize = AdSize.SIZE_600x90;
		// For example, a smallest width of 360dp is under 400, so the top banner uses 320x50; at
		// 600dp it stays 600x90.
		if ( AFServerLib.getInstance().getSmallestWidthDP() < 400 )
			topSize = AdSize.SIZE_320x50;

        // Initialize ad views and size ad banners according to screen
        // Create the adView
        adViewTop = new AdLayout(this, topSize);
        adViewBottom = new AdLayout(this, AdSize.SIZE_320x50);
        
        // Hide both banners (0 = top, 1 = bottom) until they are shown
        hideBanner(0);
        hideBanner(1);
     
        // Called after both AdLayouts exist, so banner calls coming back from native code find
        // non-null views.
        nativeBannerInit(this);

        // Ad Top
        ViewGroup.LayoutParams topP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        rootView.addView(adViewTop, topP);
        
        //Ad Bottom
        FrameLayout.LayoutParams bottomP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Only the bottom banner gets a gravity; the top one uses plain LayoutParams and sits at
        // the frame's default top-left.
        bottomP.gravity = Gravity.BOTTOM;
        
        rootView.addView(adViewBottom, bottomP);
        
        // A failure here is only logged, and the banners stay attached.
        try {
        	AdRegistration.setAppKey(APP_KEY);
        } catch (Exception e) {
        	Log.e("Game", "Exception thrown: " + e.toString());
        }
	}
	
	@Override
	protected void onResume() {
		/*
		 * Initialize the Amazon Games client
		 */
		if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && AFServerLib.DEVICE_TYPE.equalsIgnoreCase("generic") ) {
			if(agsClient == null) {
				AmazonGamesCallback callback = new AmazonGamesCallback() {

					@Override
					public void onServiceReady(AmazonGamesClient amazonGamesClient) {
						// The client is stored and its JNI side initialized before native code
						// hears it is ready.
						agsClient = amazonGamesClient;
						agsClient.initializeJni();
						notifyGameClientReady(true);
					}

					// Native code is not notified when the service fails.
					@Override
					public void onServiceNotReady(AmazonGamesStatus status) {
					}
				};
				EnumSet<AmazonGamesFeature> myGameFeatures = AmazonGamesFeature.all();
				AmazonGamesClient.initialize(this, callback, myGameFeatures);
			}
		} else {
			//disable all Amazon SDK stuff
			notifyGameClientReady(false);
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (agsClient != null) {
			// Clearing the field lets the next onResume start the client again.
			AmazonGamesClient.release();
			agsClient = null;
		}
	}
	
	public void hideBanner(final int position) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if( position == 0 )
					adViewTop.setVisibility(View.GONE);
				else
					adViewBottom.setVisibility(View.GONE);
			}
		});
	}
	
	public void showBanner(final int position) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if( position == 0 )
					adViewTop.setVisibility(View.VISIBLE);
				else
					adViewBottom.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void reloadBanner(final int position) {
		//Reload an ad in 1 sec
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final AdTargetingOptions adOptions = new AdTargetingOptions();
				adOptions.enableGeoLocation(true);
				if( position == 0 )
					adViewTop.loadAd(adOptions);
				else
					adViewBottom.loadAd(adOptions);
			}
		}, 1000);
	}
}
