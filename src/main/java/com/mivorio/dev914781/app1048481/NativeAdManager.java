package com.mivorio.dev914781.app1048481;

/** Native ads; this app configures no ad network. */
final class NativeAdManager {

	static void initialize() {
	}
}
