package com.mivorio.dev914781.app1048481;

/**
 * Listener for one item's track info: success hands the result to showShoutcastInfo, failure may
 * remember the URL.
 */
final class Audio609124_TrackInfoResultListener implements ShoutcastInfoTask.Listener {

    final Audio609124 owner;
    private final AudioItem item;

    Audio609124_TrackInfoResultListener(Audio609124 mainScreen, AudioItem item) {
        this.owner = mainScreen;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
        owner.showShoutcastInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        //noinspection SwitchStatementWithTooFewBranches
        switch (code) {
            default:
                break;

            // Only codes -3 and -1 store the URL in lastBadHtml; every other code is ignored.
            case ShoutcastInfoTask.NOT_STATUS:
            case ShoutcastInfoTask.NOT_TEXT:
                owner.lastBadHtml = url;
                break;
        }
    }
}
