/*
 * Shows dialog 2 for one item using only its own title and description. The other track-info
 * fields are blanked, and the list is refreshed before the dialog opens.
 */
package com.mivorio.dev914781.app1048481;

final class Audio609151_ShowTrackInfoRunnable implements Runnable {
  final Audio609151 outer;
  final AudioItem audioItem;
  
  Audio609151_ShowTrackInfoRunnable(Audio609151 outer, AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    // Dialog 3 is shown while the track info is fetched, dialog 2 shows it.
    outer.removeDialog(3);
    outer.stopBlinking();
    outer.showRefreshItem();
    outer.trackInfoTitle = audioItem.title;
    // The chained assignment gives all four fields the same empty string, so none of them keeps a
    // null or a value from an earlier track.
    outer.trackInfoArtist =
        outer.trackInfoAlbum =
        outer.trackInfoYear =
        outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = audioItem.description;
    outer.refreshList();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

}
