/*
 * Passes a Shoutcast-info result for the bound item to owner.showTrackInfo. On an error, it may
 * keep the given text in owner.lastBadHtml.
 */
package com.mivorio.dev914781.app1048481;

final class Audio609153_TrackInfoResultListener implements ShoutcastInfoTask.Listener {
    final Audio609153 owner;
    final AudioItem item;
    
    Audio609153_TrackInfoResultListener(Audio609153 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo2 audioResult) {
        this.owner.showTrackInfo(this.item, audioResult);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only status codes -3 and -1 store the text. All other codes are ignored.
        if (code != ShoutcastInfoTask.NOT_STATUS && code != ShoutcastInfoTask.NOT_TEXT) {
            return;
        }
        // A later qualifying error overwrites this value; for example, NOT_TEXT followed by
        // NOT_STATUS leaves the second call's text.
        this.owner.lastBadHtml = url;
    }
}
