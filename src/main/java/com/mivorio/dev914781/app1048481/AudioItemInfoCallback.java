package com.mivorio.dev914781.app1048481;

///////////////////////////////////////////////////////////////////////////////
//
//  fills and shows the track info dialog once track info is available
//
///////////////////////////////////////////////////////////////////////////////
final class AudioItemInfoCallback implements MetadataTask.Listener
{
    ///////////////////////////////////////////////////////////////////////////
    //
    //  constructor
    //
    ///////////////////////////////////////////////////////////////////////////
    AudioItemInfoCallback(Audio609159 owner, AudioItem item)
    {
        // Built per item, so the dialog shows that item's title and description, with metadata
        // from the TrackInfo when it arrives.
        this.owner = owner;
        this.item = item;
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    //  call back for track info
    //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public final void onMetadataLoaded(TrackInfo info)
    {
        //  close previous dialog if still open
        owner.removeDialog(3);

        //  cache old track info
        owner.cacheTrackInfo();

        //  store title
        owner.trackInfoTitle = item.title;
                        
        //  store metadata if available
        if (info != null)
        {
            // cacheTrackInfo has already run, so it saw the previous track's values before these
            // replace them.
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            // With no info, empty strings replace the metadata rather than leaving the previous
            // track's values.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
                        
        // shoutcast info not available, always empty
        owner.trackInfoShoutcast = "";
                        
        //  store default description if present
        owner.trackInfoDescription = item.description;

        //  display new track info immediately
        owner.displayTrackInfo();

        //  indicate that track info is on display
        owner.showingTrackInfo = true;                
                
        //  backup playlist status details
        owner.backupPlaylistStatus();

        //  and finally display track info
        owner.showDialog(2);
    }



    //	owner object
    final private Audio609159 owner;

    //  current track to get info on
    final private AudioItem item;
}
