package com.mivorio.dev914781.app1048481;

final class Audio609153$16 implements ShoutcastInfoTask.Listener {
    final Audio609153 this$0;
    final AudioItem val$item;
    
    Audio609153$16(Audio609153 audio609153, AudioItem audioItem) {
        this.this$0 = audio609153;
        this.val$item = audioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo2 audioResult) {
        this.this$0.showTrackInfo(this.val$item, audioResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only status codes -3 and -1 store the text. All other codes are ignored.
        if (n != -3 && n != -1) {
            return;
        }
        this.this$0.lastBadHtml = lastBadHtml;
    }
}
