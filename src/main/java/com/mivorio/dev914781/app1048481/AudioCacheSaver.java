package com.mivorio.dev914781.app1048481;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app's private file
 * of that name, and broadcasts AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String PREFIX = "com.mivorio.dev914781.app1048481.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** AudioCacheService starts the saver and the updater with startForegroundService; its channel. */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    static void broadcast(Service service, String action, Intent extras) {
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(PREFIX + action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            map.save(this, filename);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcast(this, "AudioCacheSaver.broadcast." + result, intent);
    }
}
