/*
 * Fills the owner screen's track-info fields from the AudioItem alone, clears the fields it has no
 * data for, refreshes the track list and shows dialog 2.
 */
package com.mivorio.dev914781.app1048481;

final class Audio609124_ShowTrackInfoRunnable implements Runnable {

    final Audio609124 owner;
    private final AudioItem item;

    Audio609124_ShowTrackInfoRunnable(Audio609124 mainScreen, AudioItem item) {
        this.owner = mainScreen;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.showTimeLabel();
        owner.startRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // Cleared rather than left as they were, so values from a previously shown track do not
        // appear with this item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
