/*
 * Fills the owner's track-info fields from the item alone and blanks the tag fields. It then
 * closes the progress dialog and opens the track-info dialog.
 */
package com.mivorio.dev914781.app1048481;

final class Audio609156_ShowTrackInfoRunnable implements Runnable {

	private final AudioItem item;
	private final Audio609156 owner;
	
	Audio609156_ShowTrackInfoRunnable(Audio609156 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		//3: progress dialog
		owner.removeDialog(3);
		owner.showCurrentTime();
		owner.startRefreshAnimation();
		// Only the item's title and description are known here, so clearing the other fields stops
		// an earlier track's values from showing.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		
		owner.trackInfoDescription = item.description;
		
		owner.refreshList();
		owner.showingTrackInfo = true;
		//2: track info dialog
		owner.showDialog(2);
	}
}
