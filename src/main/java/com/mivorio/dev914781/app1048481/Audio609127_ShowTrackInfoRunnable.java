/*
 * Shows dialog 2 for one item without fetched tags. Title and description come from the item,
 * while artist, album, year and Shoutcast are set to empty strings.
 */
package com.mivorio.dev914781.app1048481;

final class Audio609127_ShowTrackInfoRunnable
    implements Runnable
{

    Audio609127_ShowTrackInfoRunnable(Audio609127 mainScreen, AudioItem item)
    {
        owner = mainScreen;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Clearing first makes sure no value from a previous track survives into the dialog.
        owner.stopTitleBlink();
        owner.showRefreshMenuItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        // Set before showDialog(2), so the flag already reads true once dialog 2 opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final AudioItem item;
    final Audio609127 owner;
}
