package com.mivorio.dev914781.app1048481;

final class Audio609123$17 implements MetadataTask.Listener {

	Audio609123$17(final Audio609123 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearData();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.enableTrackInfoButtons();
		owner.showingTrackInfo = true;
		owner.disableFavoriteLabelButton();
		owner.showDialog(2);
	}

	private final Audio609123 owner;
	private final AudioItem item;
}
