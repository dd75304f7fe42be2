/*
 * Closes the owner's progress dialog and shows a long toast saying that the track info could not
 * be fetched.
 */
package com.mivorio.dev914781.app1048481;

import android.widget.Toast;

final class Audio609156_TrackInfoFailedRunnable implements Runnable {

	private final Audio609156 owner;
	
	Audio609156_TrackInfoFailedRunnable(Audio609156 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		//3: progress dialog
		owner.removeDialog(3);
		String message =
				owner.getString(R.string.unable_to_get_track_info); 
		Toast toast = Toast.makeText(owner, 
				message, 
				Toast.LENGTH_LONG);
		toast.show();
	}
}
