package com.mivorio.dev914781.app1048481;

final class Audio609151$17 implements MetadataTask.Listener {
  final Audio609151 outer;
  final AudioItem audioItem;
  
  Audio609151$17(Audio609151 outer, AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackInfo trackInfo) {
    // Dialog 3 is shown while the track info is fetched, dialog 2 shows it.
    outer.removeDialog(3);
    outer.stopBlinking();
    outer.trackInfoTitle = audioItem.title;
    // A null trackInfo blanks artist, album and year, so dialog 2 shows nothing left over from an
    // earlier track.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // This path carries no Shoutcast data, so the field is cleared on every call.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = audioItem.description;
    outer.refreshList();
    outer.showingTrackInfo = true;
    outer.showRefreshItem();
    outer.showDialog(2);
  }

}
