/*
 * Handles the result of a Shoutcast info request for one item: a loaded result goes to
 * owner.showTrackInfo, and two error codes record the URL.
 */
package com.mivorio.dev914781.app1048481;

final class Audio609127_TrackInfoResultListener implements ShoutcastInfoTask.Listener
{

    Audio609127_TrackInfoResultListener(Audio609127 mainScreen, AudioItem item)
    {
        owner = mainScreen;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only NOT_STATUS and NOT_TEXT store the url in owner.lastUrl; any other code returns
        // without changing the owner.
        switch(code)
        {
        default:
            return;

        case ShoutcastInfoTask.NOT_STATUS: 
        case ShoutcastInfoTask.NOT_TEXT: 
            owner.lastUrl = url;
            break;
        }
    }

    private final AudioItem item;
    final Audio609127 owner;
}
