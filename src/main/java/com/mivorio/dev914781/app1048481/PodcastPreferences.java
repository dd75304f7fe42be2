package com.mivorio.dev914781.app1048481;

import android.content.Context;

/** App-wide playback preferences. */
public class PodcastPreferences {
    /** The screens only stream: there is no other player type to choose. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
