package com.mivorio.dev914781.app1048481;

/**
 * Passes loaded info to owner1 with owner2. Errors with codes other than -3 and -1 are ignored.
 */
final class ShowTrackInfoListener implements ShoutcastInfoTask.Listener {
	@SuppressWarnings("synthetic-access")
	@Override
	public final void onTrackInfoLoaded(final TrackInfo2 info) {
		owner1.showTrackInfo(owner2, info);
	}
	
	@SuppressWarnings("synthetic-access")
	@Override
	public final void onError(final String html, final int errorId) {
		// Keep the response only for error codes -3 and -1
		if (errorId == -3 ||
				errorId == -1) {
			owner1.lastBadHtml = html;
		}
	}

	final Audio609158 owner1;
	final AudioItem owner2;

	ShowTrackInfoListener(final Audio609158 param1, final AudioItem param2) {
		owner1 = param1;
		owner2 = param2;
	}
}
