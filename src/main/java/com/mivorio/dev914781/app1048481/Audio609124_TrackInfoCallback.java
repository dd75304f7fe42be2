/*
 * Receives loaded metadata for one item, writes it into the owner's track-info fields, removes
 * dialog 3 and shows dialog 2, taking the description from the item itself.
 */
package com.mivorio.dev914781.app1048481;

final class Audio609124_TrackInfoCallback implements MetadataTask.Listener {

    final Audio609124 owner;
    private final AudioItem item;

    Audio609124_TrackInfoCallback(Audio609124 mainScreen, AudioItem item) {
        this.owner = mainScreen;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(String title, String artist, String album, String year) {
        owner.removeDialog(3);
        owner.showTimeLabel();
        // A null or empty title falls back to item.title, e.g. a title of "" shows the item's own
        // title; artist, album and year are copied as received, including null.
        owner.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackList();
        owner.showingTrackInfo = true;
        owner.startRefreshAnimation();
        owner.showDialog(2);
    }
}
