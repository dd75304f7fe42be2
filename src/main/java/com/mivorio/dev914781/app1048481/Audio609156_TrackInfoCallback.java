package com.mivorio.dev914781.app1048481;

final class Audio609156_TrackInfoCallback implements MetadataTask.Listener {

	private final Audio609156 owner;
	private final AudioItem item;
	
	Audio609156_TrackInfoCallback(Audio609156 audio609156, AudioItem item) {
		this.owner = audio609156;
		this.item = item;
	}

	/**
	 * The tags fill artist, album and year. The title and
	 * description always come from the item.
	 */
	@Override
	public final void onMetadataLoaded(String title, String artist, String album, String year) {
		//3: progress dialog
		owner.removeDialog(3);
		owner.showCurrentTime();
		final String tit = item.title;
		owner.trackInfoTitle = tit;
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		owner.trackInfoShoutcast = "";
		final String desc = item.description;
		owner.trackInfoDescription = desc;

		owner.refreshList();
		
		owner.showingTrackInfo = true;
		owner.startRefreshAnimation();
		//2: track info dialog
		owner.showDialog(2);
	}
}
