package com.mivorio.dev914781.app1048481;

final class Audio609153$17 implements MetadataTask.Listener {
    final Audio609153 this$0;
    final AudioItem val$item;
    
    Audio609153$17(Audio609153 audio609153, AudioItem audioItem) {
        this.this$0 = audio609153;
        this.val$item = audioItem;
    }
    
    @Override
    public final void onMetadataLoaded(String title, String artist, String album, String year) {
        // The fields are all set before showDialog(2), so the dialog shows this track and not the
        // previous one.
        this.this$0.removeDialog(3);
        this.this$0.stopTitleBlink();
        this.this$0.trackInfoTitle = title != null && title.length() > 0 ? title : this.val$item.title;
        this.this$0.trackInfoArtist = artist;
        this.this$0.trackInfoAlbum = album;
        this.this$0.trackInfoYear = year;
        // Always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        this.this$0.startRefreshIndicator();
        this.this$0.showDialog(2);
    }
}
