/*
 * Handles one intent at a time on the IntentService worker thread. It reads the whole file into a
 * byte array, decodes it as UTF-8 and parses it with AudioCacheMap.fromJson. The folder passed to
 * fromJson is worked out here, because the JSON carries none. Exactly one broadcast goes out per
 * intent, in the default category, with the requested name echoed.
 */
package com.mivorio.dev628627.app688396;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache index from the app file named by FILENAME and broadcasts LOADED with the map in
 * AUDIO_CACHE (an empty map while no such file has been saved yet), or ERROR. Every map it loads
 * keeps its downloads in AudioCacheMap.cacheFolder.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev628627.app688396.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String folder = AudioCacheMap.cacheFolder(this);

        // The intent starts as ERROR and turns into LOADED only once the map is ready, so any
        // exception leaves it as ERROR.
        Intent result = new Intent("com.mivorio.dev628627.app688396.AudioCacheLoader.broadcast.ERROR");
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            try {
                AudioCacheMap map = new AudioCacheMap(folder);
                // Without the file, the empty map built above is broadcast as LOADED.
                if (file.exists()) {
                    byte[] bytes = new byte[(int) file.length()];
                    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                        in.readFully(bytes);
                    }
                    map = AudioCacheMap.fromJson(new String(bytes, StandardCharsets.UTF_8), folder);
                }
                result.setAction("com.mivorio.dev628627.app688396.AudioCacheLoader.broadcast.LOADED");
                result.putExtra("com.mivorio.dev628627.app688396.extra.AUDIO_CACHE", map);
            } catch (IOException | JSONException e) {
                // The error is only printed; the broadcast still goes out, with the ERROR action
                // and no map.
                e.printStackTrace();
            }
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The requested name is echoed even when it is null, so a receiver can match the reply to
        // its request.
        result.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
