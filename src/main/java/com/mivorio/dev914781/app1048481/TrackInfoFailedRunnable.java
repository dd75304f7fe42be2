/*
 * Fallback shown when track info cannot be fetched: it removes dialog 3 and stops the blink. It
 * fills the trackInfo fields from the AudioItem's title and description, leaves the rest blank,
 * resets the scroll, refreshes the list, then shows dialog 2.
 */
package com.mivorio.dev914781.app1048481;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio609155 audio;
	final AudioItem item;
  TrackInfoFailedRunnable(final Audio609155 audio, AudioItem item) {
  	this.audio = audio;
    this.item = item;
  }

  public void run() {
    audio.removeDialog(3);
    audio.stopBlink();
    audio.trackInfoScrollY = 0;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.refreshList();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
