/*
 * Listener for a ShoutcastInfoTask. A loaded TrackInfo2 is passed with the item to showTrackInfo.
 * An error with code NOT_STATUS or NOT_TEXT records the path in lastBadPage, and other error codes
 * are ignored.
 */
package com.mivorio.dev914781.app1048481;

final class TrackInfoStreamCallback implements ShoutcastInfoTask.Listener {
	final Audio609155 audio;
  final AudioItem item;
  TrackInfoStreamCallback(final Audio609155 audio, AudioItem item) {
  	this.audio = audio;
    this.item = item;
  }

  @Override public void onError(String path, int code) {
    if (code == ShoutcastInfoTask.NOT_STATUS
    	|| code == ShoutcastInfoTask.NOT_TEXT) {
      audio.lastBadPage = path;
    }
  }

  @Override public void onTrackInfoLoaded(TrackInfo2 result) {
    audio.showTrackInfo(item, result);
  }
}
