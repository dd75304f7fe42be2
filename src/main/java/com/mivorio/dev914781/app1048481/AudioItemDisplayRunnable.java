package com.mivorio.dev914781.app1048481;

///////////////////////////////////////////////////////////////////////////////
//
//  displays info using current item and default metadata
//
///////////////////////////////////////////////////////////////////////////////
final class AudioItemDisplayRunnable implements Runnable
{
	//	members - required
	final private AudioItem item;

	///////////////////////////////////////////////////////////////////////////
	//
	//  constructor
	//
	///////////////////////////////////////////////////////////////////////////
	AudioItemDisplayRunnable(Audio609159 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
    }


    ///////////////////////////////////////////////////////////////////////////
	//
	// display metadata
	//
	///////////////////////////////////////////////////////////////////////////
	@Override
	public final void run()
	{
		//  close previous dialog if still open
		owner.removeDialog(3);

		//  stop the time blink
		owner.showCurrentTimeView();

		//  a new track's info starts at the top
		owner.trackInfoScrollY = 0;

		// use item title and empty metadata
		owner.trackInfoTitle = item.title;
		// This path has no track metadata, so only the title and description come from the item.
		// showCurrentTimeView has already run and the scroll is reset, before any field is
		// overwritten.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
			
		//  get default description if present
		owner.trackInfoDescription = item.description;

		//  redraw the list
		owner.refreshList();

		//  indicate that track info is on display
		owner.showingTrackInfo = true;
		
		//  display dialog with information
		owner.showDialog(2);
	}



	//	owner object
	final private Audio609159 owner;
}
