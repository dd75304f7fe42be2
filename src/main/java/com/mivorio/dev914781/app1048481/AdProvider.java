package com.mivorio.dev914781.app1048481;

/** The single ad provider instance. */
final class AdProvider {

	static final class Holder {
		static final AdProvider INSTANCE = new AdProvider();
	}
}
