package com.mivorio.dev914781.app1048481;

final class Audio609156_TrackInfoCallback implements MetadataTask.Listener {

	private final Audio609156 owner;
	private final AudioItem item;
	
	Audio609156_TrackInfoCallback(Audio609156 audio609156, AudioItem item) {
		this.owner = audio609156;
		this.item = item;
	}

	/**
	 * A null trackInfo still opens the dialog with empty artist, album and year. The title and
	 * description always come from the item.
	 */
	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo) {
		//3: progress dialog
		owner.removeDialog(3);
		owner.initTrackInfo();
		final String tit = item.title;
		owner.trackInfoTitle = tit;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		final String desc = item.description;
		owner.trackInfoDescription = desc;

		owner.setTrackInfoTitleAndDescription();
		
		owner.showingTrackInfo = true;
		owner.setDialogView();
		//2: track info dialog
		owner.showDialog(2);
	}
}
