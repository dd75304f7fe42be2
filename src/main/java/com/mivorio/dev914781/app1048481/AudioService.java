package com.mivorio.dev914781.app1048481;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service of the audio screens: plays the screen's playlist with a MediaPlayer.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
