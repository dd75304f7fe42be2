package com.mivorio.dev914781.app1048481;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (an asset of the
 * playlist's folder, a remote file or a local/cached file) to the shared Ringtones, Notifications
 * or Alarms folder, registers the copy with the media store and makes it the default sound of the
 * RingtoneManager type. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev914781.app1048481.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // An asset is opened relative to the playlist's folder; an empty folder uses the uri alone.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
                    : item.uri.startsWith("/") ? new FileInputStream(item.uri) : new URL(item.uri).openStream();
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                    : type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                    : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            } else {
                // Before Q a row is named by its path, and one left by an earlier copy would make the insert fail.
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                String path = new File(dir, name).getPath();
                values.put(MediaStore.MediaColumns.DATA, path);
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            }
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                in.close();
                throw new IOException("the media store did not take " + name);
            }
            OutputStream out;
            try {
                out = resolver.openOutputStream(uri);
            } catch (Exception e) {
                in.close();
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(ACTION_ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
