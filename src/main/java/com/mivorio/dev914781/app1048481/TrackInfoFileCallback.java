package com.mivorio.dev914781.app1048481;

final class TrackInfoFileCallback implements MetadataTask.Listener {
	final Audio609155 audio;
  final AudioItem item;  TrackInfoFileCallback(final Audio609155 audio, AudioItem item) {
  	this.audio = audio;
    this.item = item;
  }

  /**
   * An empty tag title shows the item's title instead. All fields are set before showDialog(2) so
   * the dialog displays them.
   */
  @Override public void onMetadataLoaded(String title, String artist, String album, String year) {
    audio.removeDialog(3);
    audio.stopBlink();
    audio.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
    audio.trackInfoArtist = artist;
    audio.trackInfoAlbum = album;
    audio.trackInfoYear = year;
    audio.trackInfoShoutcast =  "";
    audio.trackInfoDescription = item.description;
    audio.refreshList();
    audio.showingTrackInfo = true;
    audio.trackInfoScrollY = 0;
    audio.showDialog(2);
  }
}
