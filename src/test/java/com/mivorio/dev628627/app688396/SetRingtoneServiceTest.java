/*
 * Starts the ringtone service with a track of the test playlist and checks that it copies the
 * asset into the media store and makes it the default ringtone. A receiver records the service's
 * success and error broadcasts, and the test waits until one of them arrives. The copied bytes and
 * the values of the first insert are then compared with the asset.
 */
package com.mivorio.dev628627.app688396;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev628627.app688396.SetRingtoneService.";

    @Test
    public void setsAnAssetAsRingtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> broadcasts = new ArrayList<>();
        // Listening for ERROR as well means a failure ends the wait and shows up as the wrong
        // action instead of a timeout.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Item 1 is chime.ogg, and the folder of this playlist is Audio211412, where the asset
        // compared below lives.
        Playlist list = AudioServiceTest.playlist("welcome.ogg", "chime.ogg");
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", list.getItem(1))
                .putExtra(PREFIX + "AUDIO_FOLDER", list.folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        assertTrue(AppHost.waitFor(() -> !broadcasts.isEmpty()));

        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0).getAction());
        Uri stored = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The new default ringtone is a row under the external audio content URI, not the asset
        // itself.
        assertTrue(stored.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        try (InputStream asset = app.getAssets().open("Audio211412/chime.ogg");
             InputStream copy = app.getContentResolver().openInputStream(stored)) {
            // The stored content must equal the asset byte for byte, so the service copies the
            // file whole.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // The first insert into the content resolver is the media row, which is marked as a
        // ringtone and filed under a Ringtones relative path.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Ringtones", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }
}
