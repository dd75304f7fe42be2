package com.mivorio.dev914781.app1048481;

/**
 * Dialog 3 is removed before dialog 2 is shown. Title and description always come from the item.
 */
final class ShowInfoCallback implements MetadataTask.Listener {
	
	final Audio609158 owner;
	final AudioItem item;

	ShowInfoCallback(final Audio609158 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(String title, String artist, String album, String year) {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		// Artist, album and year come from the tags.
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateList();
		owner.showingTrackInfo = true;
		owner.updateRefreshMenu();
		owner.showDialog(2);
	}

}
