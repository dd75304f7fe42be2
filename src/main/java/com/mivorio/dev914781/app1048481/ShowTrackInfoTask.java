package com.mivorio.dev914781.app1048481;

/**
 * Shows dialog 2 with only owner2's title and description. Here updateRefreshMenu runs before the
 * fields are set.
 */
final class ShowTrackInfoTask implements Runnable {
	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		owner1.removeDialog(3);
		owner1.stopBlinking();
		owner1.updateRefreshMenu();
		owner1.trackInfoTitle = owner2.title;
		owner1.trackInfoArtist = "";
		owner1.trackInfoAlbum = "";
		owner1.trackInfoYear = "";
		owner1.trackInfoShoutcast = "";
		owner1.trackInfoDescription = owner2.description;
		owner1.updateList();
		owner1.showingTrackInfo = true;
		owner1.showDialog(2);
	}
	
	final Audio609158 owner1;
	final AudioItem owner2;
	
	ShowTrackInfoTask(final Audio609158 param1, final AudioItem param2) {
		owner1 = param1;
		owner2 = param2;
	}
	
}
