/*
 * Takes the tags a MetadataTask read for one playlist item, copies them into the owning screen's
 * track-info fields, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev914781.app1048481;

final class Audio609153_TrackInfoCallback implements MetadataTask.Listener {
    final Audio609153 owner;
    final AudioItem item;
    
    Audio609153_TrackInfoCallback(Audio609153 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }
    
    @Override
    public final void onMetadataLoaded(String title, String artist, String album, String year) {
        this.owner.removeDialog(3);
        this.owner.stopTitleBlink();
        // A null or empty tag title falls back to the item's own title.
        this.owner.trackInfoTitle = title != null && title.length() > 0 ? title : this.item.title;
        this.owner.trackInfoArtist = artist;
        this.owner.trackInfoAlbum = album;
        this.owner.trackInfoYear = year;
        // Reset to empty on every call, whatever an earlier call left there.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshPlaylistView();
        this.owner.showingTrackInfo = true;
        this.owner.startRefreshIndicator();
        // Shown last, after every field is set.
        this.owner.showDialog(2);
    }
}
