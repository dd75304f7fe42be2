package com.mivorio.dev914781.app1048481;

/**
 * Listener for one item's track info: success goes to showTrackInfo, failure may record the URL.
 */
final class Audio609127_TrackInfoResultListener implements ShoutcastInfoTask.Listener
{

    Audio609127_TrackInfoResultListener(Audio609127 mainScreen, AudioItem item)
    {
        owner = mainScreen;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackinfo2)
    {
        owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        // Only codes -3 and -1 keep the URL in lastUrl; any other code returns without change.
        case -3: 
        case -1: 
            owner.lastUrl = s;
            break;
        }
    }

    private final AudioItem item;
    final Audio609127 owner;
}
