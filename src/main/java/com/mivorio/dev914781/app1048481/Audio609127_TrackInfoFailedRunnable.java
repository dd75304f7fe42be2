/*
 * On a failed track-info fetch, removes dialog 3 and shows a long unable_to_get_track_info toast.
 * No track-info field is touched.
 */
package com.mivorio.dev914781.app1048481;

import android.widget.Toast;

final class Audio609127_TrackInfoFailedRunnable
    implements Runnable
{

    Audio609127_TrackInfoFailedRunnable(Audio609127 mainScreen)
    {
        owner = mainScreen;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio609127 owner;
}
