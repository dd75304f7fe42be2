/*
 * Failure path of a track-info fetch on Audio609153. It removes dialog 3 and shows a long toast,
 * and leaves the track-info fields holding their last shown values.
 */
package com.mivorio.dev914781.app1048481;

import android.widget.Toast;

final class  Audio609153_TrackInfoFailedRunnable implements Runnable {
    final  Audio609153 owner;


    Audio609153_TrackInfoFailedRunnable(Audio609153 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The dialog is removed before the toast appears.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
