package com.mivorio.dev914781.app1048481;

import android.widget.Toast;

final class  Audio609153_TrackInfoFailedRunnable implements Runnable {
    final  Audio609153 owner;


    Audio609153_TrackInfoFailedRunnable(Audio609153 audio609153) {
        this.owner = audio609153;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. The dialog is removed before the toast appears.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
