package com.mivorio.dev914781.app1048481;

final class Audio609156_TrackInfoCallback implements MetadataTask.Listener {

	private final Audio609156 owner;
	private final AudioItem item;
	
	Audio609156_TrackInfoCallback(Audio609156 owner, AudioItem item) {
		this.owner = owner;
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
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = artist;
		owner.trackInfoAlbum = album;
		owner.trackInfoYear = year;
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshList();
		
		owner.showingTrackInfo = true;
		owner.startRefreshAnimation();
		//2: track info dialog
		owner.showDialog(2);
	}
}
