/*
 * Handles one intent at a time on the IntentService worker thread. The map is serialized with
 * toJson and written as UTF-8 in MODE_PRIVATE, which replaces any earlier content of the file.
 * Exactly one broadcast goes out per intent, in the default category.
 */
package com.mivorio.dev628627.app688396;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache index given in AUDIO_CACHE to the app file named by FILENAME, then broadcasts
 * SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev628627.app688396.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev628627.app688396.extra.AUDIO_CACHE");

        // Starts as ERROR and becomes SAVED only after the write completes without an exception.
        String action = "com.mivorio.dev628627.app688396.AudioCacheSaver.broadcast.ERROR";
        // A missing map or a null or empty name skips the write and reports ERROR.
        if (map != null && filename != null && filename.length() > 0) {
            try (FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
                action = "com.mivorio.dev628627.app688396.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                // The error is only printed; the ERROR broadcast below still reports the failure.
                e.printStackTrace();
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoes the requested name, even when it is null, so a receiver can tell which save
        // finished.
        result.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
