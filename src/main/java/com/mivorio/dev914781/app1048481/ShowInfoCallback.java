package com.mivorio.dev914781.app1048481;

/**
 * Dialog 3 is removed before dialog 2 is shown. Title and description always come from owner2.
 */
final class ShowInfoCallback implements MetadataTask.Listener {
	
	final Audio609158 owner1;
	final AudioItem owner2;

	ShowInfoCallback(final Audio609158 param1, final AudioItem param2) {
		owner1 = param1;
		owner2 = param2;
	}

	@Override
	public final void onMetadataLoaded(String title, String artist, String album, String year) {
		owner1.removeDialog(3);
		owner1.stopBlinking();
		owner1.trackInfoTitle = owner2.title;
		// Artist, album and year come from the tags.
		owner1.trackInfoArtist = artist;
		owner1.trackInfoAlbum = album;
		owner1.trackInfoYear = year;
		owner1.trackInfoShoutcast = "";
		owner1.trackInfoDescription = owner2.description;
		owner1.updateList();
		owner1.showingTrackInfo = true;
		owner1.updateRefreshMenu();
		owner1.showDialog(2);
	}

}
