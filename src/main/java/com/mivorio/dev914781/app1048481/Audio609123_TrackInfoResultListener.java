/*
 * Shoutcast-info listener bound to one item. A loaded result goes to owner.showTrackInfoDialog
 * together with that item, and an error may record the returned HTML.
 */
package com.mivorio.dev914781.app1048481;

final class Audio609123_TrackInfoResultListener implements ShoutcastInfoTask.Listener {

	Audio609123_TrackInfoResultListener(final Audio609123 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo2 trackInfo) {
		owner.showTrackInfoDialog(item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int type) {
		// Only types -3 and -1 store the HTML. Every other type leaves lastHtml unchanged.
		switch (type) {
		case ShoutcastInfoTask.NOT_STATUS:
		case ShoutcastInfoTask.NOT_TEXT:
			// Each qualifying error replaces whatever lastHtml held before.
			owner.lastHtml = html;
		}
	}

	private final Audio609123 owner;
	private final AudioItem item;
}
