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
        // from the tags when they arrive.
        this.owner = owner;
        this.item = item;
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    //  call back for track info
    //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public final void onMetadataLoaded(String title, String artist, String album, String year)
    {
        //  close previous dialog if still open
        owner.removeDialog(3);

        //  stop the time blink
        owner.showCurrentTimeView();

        //  store title, the item's own when the tag has none
        owner.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        
        //  store metadata
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
                        
        // shoutcast info not available, always empty
        owner.trackInfoShoutcast = "";
                        
        //  store default description if present
        owner.trackInfoDescription = item.description;

        //  redraw the list
        owner.refreshList();

        //  indicate that track info is on display
        owner.showingTrackInfo = true;                
                
        //  a new track's info starts at the top
        owner.trackInfoScrollY = 0;

        //  and finally display track info
        owner.showDialog(2);
    }



    //	owner object
    final private Audio609159 owner;

    //  current track to get info on
    final private AudioItem item;
}
