/*
 * Shows dialog 2 for one item without fetched tags. Title and description come from the item, and
 * artist, album, year and Shoutcast become empty.
 */
package com.mivorio.dev914781.app1048481;

final class Audio609153_ShowTrackInfoRunnable implements Runnable {
    final Audio609153 owner;
    final AudioItem item;

    Audio609153_ShowTrackInfoRunnable(Audio609153 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopTitleBlink();
        this.owner.startRefreshIndicator();
        // The item's own title is used directly, because on this path there is no tag title to
        // prefer over it.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshPlaylistView();
        this.owner.showingTrackInfo = true;
        // Dialog 2 opens only after every field and showingTrackInfo have been written.
        this.owner.showDialog(2);
    }
}
