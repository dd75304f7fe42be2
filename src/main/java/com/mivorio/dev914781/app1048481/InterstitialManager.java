package com.mivorio.dev914781.app1048481;

/** Hands out the interstitial network helpers in turn; this app configures none. */
final class InterstitialManager {

	static void initialize() {
	}

	static boolean isInitialized() {
		return false;
	}

	static void updatePersonalizedAds() {
	}

	static void onConsentUpdated() {
	}

	/** The next network's helper, or null when there is none. */
	static InterstitialHelperBase nextHelper() {
		return null;
	}
}
