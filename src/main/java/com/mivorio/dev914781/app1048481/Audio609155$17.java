package com.mivorio.dev914781.app1048481;

final class Audio609155$17 implements MetadataTask.Listener {
	final Audio609155 audio;
  final AudioItem item;  Audio609155$17(final Audio609155 audio, AudioItem item) {
  	this.audio = audio;
    this.item = item;
  }

  /**
   * Missing track info shows as empty artist, album and year instead of values left from an
   * earlier track. All fields are set before showDialog(2) so the dialog displays them.
   */
  @Override public void onMetadataLoaded(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.stopBlink();
    audio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast =  "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
