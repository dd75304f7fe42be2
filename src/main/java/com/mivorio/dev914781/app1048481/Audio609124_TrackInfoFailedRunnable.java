/*
 * Failure path of a track-info fetch. It removes dialog 3 and shows a long toast, leaving every
 * track-info field unchanged.
 */
package com.mivorio.dev914781.app1048481;

import android.widget.Toast;

final class Audio609124_TrackInfoFailedRunnable implements Runnable {

    final Audio609124 owner;

    Audio609124_TrackInfoFailedRunnable(Audio609124 mainScreen) {
        this.owner = mainScreen;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
