/*
 * Holds ad banner settings as static state shared by the whole app, with lifecycle hooks and one
 * banner factory per network. Every hook has an empty body, getNetworkCount reports zero and each
 * factory returns null, so any caller must handle a null BannerAdHolder.
 */
package com.mivorio.dev914781.app1048481;

import android.app.Activity;

/**
 * The ad networks the banners rotate through, each with its share of a 0..99 roll. This app
 * configures no network, so every network stays disabled and no banner holder is created.
 */
final class AdConfig {

	/**
	 * Nothing in this class assigns this flag, so it holds Java's default of false unless other
	 * code sets it.
	 */
	static boolean bannersEnabled;

	static boolean firstNetworkBlocked;

	static boolean firstNetworkEnabled, secondNetworkEnabled, thirdNetworkEnabled, fourthNetworkEnabled,
			fifthNetworkEnabled, sixthNetworkEnabled, seventhNetworkEnabled, eighthNetworkEnabled,
			ninthNetworkEnabled, tenthNetworkEnabled, eleventhNetworkEnabled;

	/**
	 * These percentages default to 0 and are never written here.
	 */
	static int firstNetworkPercent, secondNetworkPercent, thirdNetworkPercent, fourthNetworkPercent,
			fifthNetworkPercent, sixthNetworkPercent, seventhNetworkPercent, eighthNetworkPercent,
			ninthNetworkPercent, tenthNetworkPercent, eleventhNetworkPercent;

	/**
	 * Starts at 0, and no method in this class changes it.
	 */
	static int bannerAttemptCount;

	static void initialize() {
	}

	/**
	 * Returns 0 whatever the enabled flags or percentages hold.
	 */
	static int getNetworkCount() {
		return 0;
	}

	static void prepareBanners() {
	}

	static void refreshNetworkFlags() {
	}

	static void applyPersonalizedAds() {
	}

	static void onConsentUpdated() {
	}

	static void onStart() {
	}

	static void onStop() {
	}

	/**
	 * The Activity argument is not read, so passing null raises no error here.
	 */
	static void onPause(Activity activity) {
	}

	static void onResume(Activity activity) {
	}

	static void onDestroy(Activity activity) {
	}

	/**
	 * Returns null, as do the ten other factories below.
	 */
	static BannerAdHolder createFirstNetworkBanner() {
		return null;
	}

	static BannerAdHolder createSecondNetworkBanner() {
		return null;
	}

	static BannerAdHolder createThirdNetworkBanner() {
		return null;
	}

	static BannerAdHolder createFourthNetworkBanner() {
		return null;
	}

	static BannerAdHolder createFifthNetworkBanner() {
		return null;
	}

	static BannerAdHolder createSixthNetworkBanner() {
		return null;
	}

	static BannerAdHolder createSeventhNetworkBanner() {
		return null;
	}

	static BannerAdHolder createEighthNetworkBanner() {
		return null;
	}

	static BannerAdHolder createNinthNetworkBanner() {
		return null;
	}

	static BannerAdHolder createTenthNetworkBanner() {
		return null;
	}

	static BannerAdHolder createEleventhNetworkBanner() {
		return null;
	}
}
