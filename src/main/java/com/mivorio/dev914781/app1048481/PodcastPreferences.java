package com.mivorio.dev914781.app1048481;

import android.content.Context;
import android.preference.PreferenceManager;

/** App-wide playback preferences. */
public class PodcastPreferences {
    /** The "playerType" preference (a PlayerType name), STREAM when unset. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playerType", PlayerType.STREAM.name()));
    }
}
