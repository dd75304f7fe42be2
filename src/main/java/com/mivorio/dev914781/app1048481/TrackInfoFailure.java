/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, using the owner as the toast's Context.
 */
package com.mivorio.dev914781.app1048481;

final class TrackInfoFailure implements java.lang.Runnable {

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		owner.removeDialog(3);
		android.widget.Toast.makeText(
				owner, 
				com.mivorio.dev914781.app1048481.R.string.unable_to_get_track_info, 
				android.widget.Toast.LENGTH_LONG).show();
	}

	final Audio609158 owner;

	TrackInfoFailure(final Audio609158 owner) {
		this.owner = owner;
	}

}
