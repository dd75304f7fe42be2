package com.mivorio.dev914781.app1048481;

final class Audio609153_TrackInfoResultListener implements ShoutcastInfoTask.Listener {
    final Audio609153 owner;
    final AudioItem item;
    
    Audio609153_TrackInfoResultListener(Audio609153 audio609153, AudioItem audioItem) {
        this.owner = audio609153;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo2 audioResult) {
        this.owner.showTrackInfo(this.item, audioResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only status codes -3 and -1 store the text. All other codes are ignored.
        if (n != -3 && n != -1) {
            return;
        }
        this.owner.lastBadHtml = lastBadHtml;
    }
}
