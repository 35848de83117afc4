/*
 * Static bridge methods, meant to be called from the Unity side, that act on
 * UnityPlayer.currentActivity: they start the server library, hide system bars, check installed
 * packages, open an ads screen or ad details, and create, show or hide one shared ad shelf. Work
 * that touches views is posted to the activity's UI thread. The shelf exists only after addShelf's
 * posted runnable has run, so showShelf and hideShelf do nothing before that.
 */
package com.galtalix.unity3d;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.galtalix.common_utils.SystemBarDispatcher;
import com.galtalix.libserver.AFServerLib;
import com.galtalix.market.AdsActivity;
import com.galtalix.market.AdsScreen;
import com.galtalix.market.AdsShelf;
import com.galtalix.market.engine.Ads;
import com.galtalix.market.interfaces.IOnAdsReady;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivityUnity extends UnityPlayerActivity {
	/**
	 * Shared by all calls; null until addShelf's UI-thread runnable assigns it.
	 */
	public static AdsShelf shelf = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public static void HideSystemBar() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				SystemBarDispatcher.Register(UnityPlayer.currentActivity);
			}
		});
	}

	public static String init() {
		// Initializes the library only when no instance exists, so repeated calls are cheap and
		// return the same device type.
		if (AFServerLib.getInstance() == null) {
			AFServerLib.init( UnityPlayer.currentActivity.getApplicationContext() );
		}
		return AFServerLib.DEVICE_TYPE;
	}

	public static void openMoreGames() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Activity ctx = UnityPlayer.currentActivity;
				Intent intent = new Intent(ctx, AdsScreen.class);
				ctx.startActivity(intent);
				// Passing 0 for both animations removes the transition when the ads screen opens.
				ctx.overridePendingTransition(0, 0);
			}
		});
	}

	public static boolean isGameInstalled(String packageName) {
		boolean result = false;
		try {
			// Throws NameNotFoundException for a package that is not installed, which skips the
			// assignment and leaves result false.
			UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName, 0);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {}
		return result;
	}

	public static void openDetails(String ean, String packageName) {
		AdsActivity.openDetails(UnityPlayer.currentActivity, new Ads(ean, packageName));
	}

	public static void hideShelf() {
		if (shelf != null) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (shelf != null)
						shelf.hide();
				}
			});
		}
	}

	public static void showShelf() {
		if (shelf != null) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (shelf != null)
						shelf.show();
				}
			});
		}
	}

	public static void addShelf() {
		// Defaults: shelf opens on start, is enabled and can show; news dialog off.
		addShelf(true, true, true, false);
	}
	
	public static void addShelf(final boolean isShelfOpenOnStart, final boolean isShelfEnabled, final boolean isShelfCanShow, final boolean isNewsDialogCanShow) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The callbacks return the final flags captured at this call, so they cannot
				// change later.
				shelf = new AdsShelf(UnityPlayer.currentActivity, new IOnAdsReady() {

					@Override
					public boolean isShelfOpenOnStart() {
						return isShelfOpenOnStart;
					}

					@Override
					public boolean isShelfEnabled() {
						return isShelfEnabled;
					}

					@Override
					public boolean isShelfCanShow() {
						return isShelfCanShow;
					}

					@Override
					public boolean isNewsDialogCanShow() {
						return isNewsDialogCanShow;
					}

				});

				// For the "generic" device type only, the handle button is offset by -250dp on one
				// side and 10dp on another, with the sides swapped between landscape and portrait.
				if (AFServerLib.DEVICE_TYPE.equalsIgnoreCase("generic")) {
					if (shelf != null) {
						if (UnityPlayer.currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							shelf.setHandleButtonPadding(AFServerLib.DP_to_PX(10),0,0, AFServerLib.DP_to_PX(-250));
						else
							shelf.setHandleButtonPadding(AFServerLib.DP_to_PX(-250), AFServerLib.DP_to_PX(10),0,0);
					}
				}
			}
		});
		
	}

}
