package com.mivorio.dev914781.app1048481;

/**
 * This passes a track-info dialog result back to the owner for the given item.
 */
final class Audio609156_TrackInfoResultListener implements ShoutcastInfoTask.Listener {

	private final AudioItem item;
	private final Audio609156 owner;
	
	Audio609156_TrackInfoResultListener(Audio609156 audio609156, AudioItem item) {
		this.owner = audio609156;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String result, int retCode) {
		//only error codes -3 and -1 keep the returned text
		if (retCode == -3 || retCode == -1) {
			owner.lastBadHtml = result;
		}
	}
}
