/*
 * STAND-IN for the Google Mobile Ads SDK (com.google.android.gms.ads), which no registry here serves.
 * Only the one member AdManager calls. This app configures no ad network, so there is nothing to start.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

	public static void initialize(Context context, String applicationCode) {
	}
}
