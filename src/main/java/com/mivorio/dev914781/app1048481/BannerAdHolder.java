package com.mivorio.dev914781.app1048481;

import android.app.Activity;
import android.view.ViewGroup;

/** One ad network's banner, shown in the screen's banner container. */
abstract class BannerAdHolder {

	AdConfig config;

	boolean loaded;

	abstract boolean showBanner(Activity activity, ViewGroup container, int adSlotType);
}
