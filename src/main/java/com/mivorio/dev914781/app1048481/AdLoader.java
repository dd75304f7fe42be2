package com.mivorio.dev914781.app1048481;

/** The app's ad loader (not the SDK's); AdManager only keeps an instance. */
final class AdLoader {
}
