/*
 * Adapts ShoutcastInfoTask results for the owner: on success it passes the item and result to
 * showTrackInfo.
 */
package com.mivorio.dev914781.app1048481;

final class Audio609156_TrackInfoResultListener implements ShoutcastInfoTask.Listener {

	private final AudioItem item;
	private final Audio609156 owner;
	
	Audio609156_TrackInfoResultListener(Audio609156 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String result, int retCode) {
		//only error codes -3 and -1 keep the returned text
		if (retCode == ShoutcastInfoTask.NOT_STATUS || retCode == ShoutcastInfoTask.NOT_TEXT) {
			// Kept on the owner for later use; every other error code is ignored here.
			owner.lastBadHtml = result;
		}
	}
}
