package com.mivorio.dev914781.app1048481;

final class Audio609153$18 implements Runnable {
    final Audio609153 this$0;
    final AudioItem val$item;

    Audio609153$18(Audio609153 audio609153, AudioItem audioItem) {
        this.this$0 = audio609153;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTitleBlink();
        this.this$0.startRefreshIndicator();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
