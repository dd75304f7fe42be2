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
	public final void onMetadataLoaded(final TrackInfo p1) {
		owner1.removeDialog(3);
		owner1.resetTrackInfo();
		owner1.trackInfoTitle = owner2.title;
		// A null TrackInfo gives empty artist, album and year strings.
		if (p1 != null) {
			owner1.trackInfoArtist = p1.artist;
			owner1.trackInfoAlbum = p1.album;
			owner1.trackInfoYear = p1.year;
		} else {
			owner1.trackInfoArtist = "";
			owner1.trackInfoAlbum = "";
			owner1.trackInfoYear = "";
		}
		owner1.trackInfoShoutcast = "";
		owner1.trackInfoDescription = owner2.description;
		owner1.updateTrackInfo();
		owner1.showingTrackInfo = true;
		owner1.prepareTrackInfo();
		owner1.showDialog(2);
	}

}
