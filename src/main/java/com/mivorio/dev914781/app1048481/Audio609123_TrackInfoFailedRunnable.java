/*
 * On a failed track-info fetch, removes dialog 3 and shows a long toast with
 * unable_to_get_track_info.
 */
package com.mivorio.dev914781.app1048481;

import android.widget.Toast;

final class Audio609123_TrackInfoFailedRunnable implements Runnable {

	Audio609123_TrackInfoFailedRunnable(final Audio609123 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio609123 owner;
}
