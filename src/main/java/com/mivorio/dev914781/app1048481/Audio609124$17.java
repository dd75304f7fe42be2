package com.mivorio.dev914781.app1048481;

final class Audio609124$17 implements MetadataTask.Listener {

    final Audio609124 owner;
    private final AudioItem item;

    Audio609124$17(Audio609124 mainScreen, AudioItem item) {
        this.owner = mainScreen;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        // Dialog 3 goes first and dialog 2 opens last, after the views are filled and
        // showingTrackInfo is set.
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Neither path fills the Shoutcast field.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoProgress();
        owner.showDialog(2);
    }
}
