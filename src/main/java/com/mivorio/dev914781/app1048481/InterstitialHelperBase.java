package com.mivorio.dev914781.app1048481;

import android.app.Activity;
import android.content.Context;

/**
 * One ad network's interstitial. The stored event count is the number of eligible
 * showInterstitialAd calls still to skip before an ad is shown.
 */
abstract class InterstitialHelperBase {

	static boolean pendingResume;

	static void pause() {
		pendingResume = true;
	}

	static void resume() {
		pendingResume = false;
	}

	/** Sets the count of calls to skip back to its start (none: no network asks for any) and returns it. */
	static int resetEventCount(Context context) {
		setEventCount(context, 0);
		return 0;
	}

	static void setEventCount(Context context, int count) {
		context.getSharedPreferences("com.mivorio.dev914781.app1048481.interstitial", Context.MODE_PRIVATE)
				.edit().putInt("interstitialAdEventCount", count).apply();
	}

	abstract void release();

	abstract void onActivityDestroyed();

	abstract boolean initializeInterstitial(Activity activity);

	abstract boolean shouldShowAds();

	abstract boolean isInterstitialReady();

	/** Shows the ad and runs onComplete exactly once when it is closed or fails. */
	abstract boolean showInterstitial(Activity activity, Runnable onComplete);
}
