/*
 * Receives loaded metadata for one item on the Audio609127 screen: it replaces the owner's
 * track-info fields, stops the title blink, refreshes the playlist view and shows dialog 2.
 */
package com.mivorio.dev914781.app1048481;

final class Audio609127_TrackInfoCallback
    implements MetadataTask.Listener
{

    Audio609127_TrackInfoCallback(Audio609127 mainScreen, AudioItem item)
    {
        owner = mainScreen;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(String title, String artist, String album, String year)
    {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        // A null or empty title falls back to item.title; artist, album and year pass through
        // unchanged, even when null.
        owner.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showRefreshMenuItem();
        owner.showDialog(2);
    }

    /**
     * Both are set once by the constructor; owner is package-visible.
     */
    private final AudioItem item;
    final Audio609127 owner;
}
