package com.mivorio.dev914781.app1048481;

/**
 * Passes loaded info to the owner with the item. Errors with codes other than -3 and -1 are ignored.
 */
final class ShowTrackInfoListener implements ShoutcastInfoTask.Listener {
	@SuppressWarnings("synthetic-access")
	@Override
	public final void onTrackInfoLoaded(final TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}
	
	@SuppressWarnings("synthetic-access")
	@Override
	public final void onError(final String html, final int errorId) {
		// Keep the response only for error codes -3 and -1
		if (errorId == ShoutcastInfoTask.NOT_STATUS ||
				errorId == ShoutcastInfoTask.NOT_TEXT) {
			owner.lastBadHtml = html;
		}
	}

	final Audio609158 owner;
	final AudioItem item;

	ShowTrackInfoListener(final Audio609158 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
