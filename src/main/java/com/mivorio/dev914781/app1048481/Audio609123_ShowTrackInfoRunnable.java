/*
 * Shows dialog 2 for one item without fetched tags. Title and description come from the item, and
 * artist, album, year and Shoutcast are blanked.
 */
package com.mivorio.dev914781.app1048481;

final class Audio609123_ShowTrackInfoRunnable implements Runnable {

	Audio609123_ShowTrackInfoRunnable(final Audio609123 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.startRefreshSpin();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		// The flag is set before showDialog(2), so it already reads true when the dialog opens.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final Audio609123 owner;
	private final AudioItem item;
}
