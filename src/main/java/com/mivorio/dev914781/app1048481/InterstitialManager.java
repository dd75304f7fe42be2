package com.mivorio.dev914781.app1048481;

/** Hands out the interstitial network helpers in turn; this app configures none. */
final class InterstitialManager {

	private static boolean initialized;

	static void initialize() {
		initialized = true;
	}

	static boolean isInitialized() {
		return initialized;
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
