package com.mivorio.dev914781.app1048481;

/**
 * Shows dialog 2 with only the item's title and description. Here updateRefreshMenu runs before the
 * fields are set.
 */
final class ShowTrackInfoTask implements Runnable {
	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.updateRefreshMenu();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	final Audio609158 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(final Audio609158 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
}
