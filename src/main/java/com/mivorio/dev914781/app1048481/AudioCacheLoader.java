package com.mivorio.dev914781.app1048481;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev914781.app1048481.AudioCacheSaver.PREFIX;

/**
 * Reads the app's private file FILENAME into a new cache map and registers it with
 * AudioCacheService.putCacheMap under that name. Broadcasts AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME, and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "AudioCacheLoader.broadcast." + result, intent);
    }
}
