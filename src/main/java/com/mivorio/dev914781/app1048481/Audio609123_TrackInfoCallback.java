/*
 * Metadata listener for one item. It writes the loaded tags into owner's track-info fields,
 * removes dialog 3, refreshes the playlist and then shows dialog 2.
 */
package com.mivorio.dev914781.app1048481;

final class Audio609123_TrackInfoCallback implements MetadataTask.Listener {

	Audio609123_TrackInfoCallback(final Audio609123 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final String title, final String artist, final String album, final String year) {
		owner.removeDialog(3);
		owner.stopBlinking();
		// A null or empty tag title falls back to item.title; for example, title "" shows the
		// item's title. Artist, album and year are copied as given, even when null.
		owner.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.startRefreshSpin();
		owner.showDialog(2);
	}

	private final Audio609123 owner;
	private final AudioItem item;
}
