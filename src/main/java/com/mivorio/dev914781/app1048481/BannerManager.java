package com.mivorio.dev914781.app1048481;

import android.app.Activity;

/** Follows the activity lifecycle for the shown banners; with no ad network there are none. */
final class BannerManager {

	static void initialize() {
	}

	static void onStart() {
	}

	static void onStop() {
	}

	static void onPause(Activity activity) {
	}

	static void onResume(Activity activity) {
	}

	static void onDestroy(Activity activity) {
	}
}
