package com.mivorio.dev914781.app1048481;

final class Audio609151_TrackInfoCallback implements MetadataTask.Listener {
  final Audio609151 outer;
  final AudioItem audioItem;
  
  Audio609151_TrackInfoCallback(Audio609151 outer, AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onMetadataLoaded(String title, String artist, String album, String year) {
    // Dialog 3 is shown while the track info is fetched, dialog 2 shows it.
    outer.removeDialog(3);
    outer.stopBlinking();
    outer.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
    // The tags replace artist, album and year, so dialog 2 shows nothing left over from an
    // earlier track.
    outer.trackInfoArtist = artist;
    outer.trackInfoAlbum = album;
    outer.trackInfoYear = year;
    // This path carries no Shoutcast data, so the field is cleared on every call.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = audioItem.description;
    outer.refreshList();
    outer.showingTrackInfo = true;
    outer.showRefreshItem();
    outer.showDialog(2);
  }

}
