/*
 * Checks the ringtone service end to end: each test starts it with an AudioItem, a folder and a
 * ringtone type, then checks the local broadcast it sends back and the system sound setting. The
 * answer is taken from the list that LocalBroadcasts.record returns, so tests see only the actions
 * registered in listen.
 */
package com.mivorio.dev914781.app1048481;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.mivorio.dev914781.app1048481.SetRingtoneService.";
    private static final String FOLDER = "Audio609123";
    private static final String TRACK = "tone_a4.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private List<Intent> answers;

    @Before
    public void listen() {
        // Runs before each test, so the list belongs to that test; setSound reads its last entry.
        answers = LocalBroadcasts.record(P, "RINGTONE_SET", "ERROR");
    }

    /** Starts the service as the screens do and returns the local broadcast it answers with. */
    private Intent setSound(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Tone", "", AudioItem.MediaType.TRACK))
                .putExtra(P + "AUDIO_FOLDER", FOLDER)
                .putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work at once on the test thread; idling the main looper
        // afterwards delivers the broadcast the work queued.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // If no answer was recorded, this index is -1 and get throws, so a silent service fails
        // the test.
        return answers.get(answers.size() - 1);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1, then closes the stream.
        for (int b; (b = in.read()) != -1; ) bytes.write(b);
        in.close();
        return bytes.toByteArray();
    }

    @Test
    public void eachTypeIsSetFromAnAssetCopiedToSharedStorage() throws Exception {
        // The asset's bytes are the expected copy for all three types, since each setSound uses
        // the same TRACK.
        byte[] asset = read(app.getAssets().open(FOLDER + "/" + TRACK));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        for (int i = 0; i < types.length; i++) {
            assertEquals(P + "RINGTONE_SET", setSound(TRACK, types[i]).getAction());
            Uri sound = Uri.parse(Settings.System.getString(resolver, settings[i]));
            // The setting holds a content Uri, so reading it through the resolver and getting the
            // asset's exact bytes proves the file was copied and registered.
            assertArrayEquals(asset, read(resolver.openInputStream(sound)));
        }
    }

    @Test
    public void aMissingFileIsReportedAsError() {
        Intent error = setSound("/no/such/cache/tone.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", error.getAction());
        // Robolectric resets system settings for each test, so a null here means the failed run
        // wrote no ringtone.
        assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));
    }
}
