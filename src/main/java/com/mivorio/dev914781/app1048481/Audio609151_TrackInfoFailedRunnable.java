package com.mivorio.dev914781.app1048481;

import android.widget.Toast;

final class Audio609151_TrackInfoFailedRunnable implements Runnable {
  final Audio609151 outer;
  
  Audio609151_TrackInfoFailedRunnable(Audio609151 outer) {
    this.outer = outer;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is shown while the track info is fetched.
    outer.removeDialog(3);
    Toast.makeText(outer,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
