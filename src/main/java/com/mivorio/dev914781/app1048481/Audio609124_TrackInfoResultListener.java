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
    public final void onTrackInfoLoaded(TrackInfo2 ti2) {
        owner.showShoutcastInfo(item, ti2);
    }

    @Override
    public final void onError(String url, int i) {
        //noinspection SwitchStatementWithTooFewBranches
        switch (i) {
            default:
                break;

            // Only codes -3 and -1 store the URL in lastBadHtml; every other code is ignored.
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
        }
    }
}
