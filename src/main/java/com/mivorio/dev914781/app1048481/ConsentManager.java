package com.mivorio.dev914781.app1048481;

/** Ad consent; with no ad network there is no consent to ask for or refresh. */
final class ConsentManager {

	static boolean isEnabled() {
		return false;
	}

	static boolean canRefresh() {
		return false;
	}

	static void refresh() {
	}

	static void onInterstitialShowing() {
	}
}
