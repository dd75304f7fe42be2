/*
 * Forwards the outcome of a ShoutcastInfoTask for one AudioItem to its owner. A loaded TrackInfo2
 * result goes, together with the item it was requested for, to owner.showTrackInfo. An error
 * records the file name in owner.lastBadHtml only for two codes.
 */
package com.mivorio.dev914781.app1048481;

///////////////////////////////////////////////////////////////////////////////
//
//  audio item listener
//
///////////////////////////////////////////////////////////////////////////////
final class AudioItemListener implements ShoutcastInfoTask.Listener
{
	//	members
	final private AudioItem item;

	///////////////////////////////////////////////////////////////////////////
	//
	//  constructor
	//
	///////////////////////////////////////////////////////////////////////////
	AudioItemListener(Audio609159 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
    }


	//////////////////////////////////////////////////////////////////////////////////
	//
	// result for the AudioItem is available
	//
	///////////////////////////////////////////////////////////////////////////
	@Override
	public final void onTrackInfoLoaded(TrackInfo2 result)
	{
		owner.showTrackInfo(item, result);
	}



    ///////////////////////////////////////////////////////////////////////////
	//
	// remember the file name for result codes -3 and -1
	//
	///////////////////////////////////////////////////////////////////////////
	@Override
	public final void onError(String filename, int code)
	{
		// Any other error code leaves lastBadHtml unchanged, so it keeps the most recent file that
		// failed with NOT_STATUS or NOT_TEXT.
		if (code == ShoutcastInfoTask.NOT_STATUS || code == ShoutcastInfoTask.NOT_TEXT)
			owner.lastBadHtml = filename;
	}



	//  owner object
	final private Audio609159 owner;
}
