/*
 * Removes dialog 3 from the given Audio609155 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev914781.app1048481;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable {
	final Audio609155 audio;
  NoTrackInfoRunnable(final Audio609155 audio) {
  	this.audio = audio;
  }

  public void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
