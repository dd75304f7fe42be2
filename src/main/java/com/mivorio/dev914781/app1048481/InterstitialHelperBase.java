package com.mivorio.dev914781.app1048481;

import android.app.Activity;
import android.content.Context;

/** One ad network's interstitial. With no ad network none is shown, so nothing is paused or counted. */
abstract class InterstitialHelperBase {

	static boolean pendingResume;

	static void pause() {
	}

	static void resume() {
	}

	/** The number of eligible showInterstitialAd calls to skip before an ad is shown: none. */
	static int resetEventCount(Context context) {
		return 0;
	}

	static void setEventCount(Context context, int count) {
	}

	abstract void release();

	abstract void onActivityDestroyed();

	abstract boolean initializeInterstitial(Activity activity);

	abstract boolean shouldShowAds();

	abstract boolean isInterstitialReady();

	/** Shows the ad and runs onComplete exactly once when it is closed or fails. */
	abstract boolean showInterstitial(Activity activity, Runnable onComplete);
}
