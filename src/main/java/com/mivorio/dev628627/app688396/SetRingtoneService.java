/*
 * onHandleIntent reads the extras, copyToMediaStore pulls the bytes through open and copy into a
 * new MediaStore audio entry, and its content Uri becomes the default sound. Any IOException or
 * RuntimeException along that path turns into the ERROR broadcast instead of RINGTONE_SET. Both
 * broadcasts echo the item and type. The toast is posted to the main looper because the work runs
 * on the IntentService worker thread.
 */
package com.mivorio.dev628627.app688396;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes AUDIO_ITEM the default sound of RINGTONE_TYPE (a RingtoneManager type): the track (an asset
 * of AUDIO_FOLDER, its download in the cache, or else the web file) is copied to the shared
 * Ringtones, Notifications or Alarms folder through MediaStore and set through RingtoneManager.
 * Broadcasts RINGTONE_SET or ERROR (category DEFAULT) and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name is this prefix plus a suffix, so senders and receivers must
     * build keys the same way, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.mivorio.dev628627.app688396.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or an item without a uri, returns silently with no broadcast and no
        // toast.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.uri == null) {
            return;
        }
        Intent result;
        String message;
        try {
            final Uri uri = copyToMediaStore(item, folder, type);
            // Only reached once the copy produced a content Uri; any RuntimeException thrown here
            // is caught below like a copy failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            message = getString(R.string.sound_set, item.getLabel(), getTypeName(type));
        } catch (IOException | RuntimeException e) {
            // Only the error broadcast carries ERROR_MESSAGE, which is the same text the toast
            // shows.
            result = new Intent(PREFIX + "ERROR");
            message = getString(R.string.unable_to_set_sound, item.getLabel(), getTypeName(type));
            result.putExtra(PREFIX + "ERROR_MESSAGE", message);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers inside this app's package.
        result.setPackage(getPackageName());
        // Item and type go out with both outcomes so a receiver can match the broadcast to its
        // request.
        result.putExtra(PREFIX + "AUDIO_ITEM", item);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        sendBroadcast(result);

        final String toast = message;
        // A Toast must be shown from a looper thread, and this method runs on the worker thread,
        // so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sources are tried in order: the bundled asset under folder, the cached download at
     * AudioCacheMap's path, or else a network stream from item.uri; the caller closes the stream.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        final File cached = new File(new AudioCacheMap(AudioCacheMap.cacheFolder(this)).createPath(item.uri));
        if (cached.exists()) {
            return new FileInputStream(cached);
        }
        // A blocking network open is acceptable here because the service runs off the main thread.
        return new URL(item.uri).openStream();
    }

    /**
     * From Android 10 the file goes in through MediaStore alone; before, it is written to the
     * public folder and then entered in MediaStore.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // The display name is the uri's last path segment, e.g. ".../tones/bell.MP3" gives
        // "bell.MP3" and the extension "mp3"; an empty or missing segment becomes "sound".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "sound";
        }
        final int dot = name.lastIndexOf('.');
        final String extension = (dot >= 0) ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
        // Any type other than notification or alarm, TYPE_ALL included, goes to the Ringtones
        // folder.
        final String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.getLabel());
        // "mp3" maps to audio/mpeg, any other extension to audio/<ext> (e.g. "ogg" gives
        // audio/ogg), and no extension to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, extension.equals("mp3") ? "audio/mpeg"
                : extension.length() > 0 ? "audio/" + extension : "audio/mpeg");
        // For the three known types exactly one of these flags is true; for any other type none is
        // set.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        final ContentResolver resolver = getContentResolver();
        final Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final Uri uri;
        // The source is opened before any MediaStore row exists, so an unreachable source fails
        // without leaving an empty entry behind.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(collection, values);
                // A refused insert becomes an IOException, which leads to the ERROR broadcast.
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                // openOutputStream may return null, and copy turns that into an IOException.
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder already exists, mkdirs does nothing; if it cannot be created, the
                // FileOutputStream below fails with an IOException.
                dir.mkdirs();
                // A file of the same name in that folder is overwritten.
                final File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Removes any earlier row for this path so that setting the same sound again does
                // not add a second entry.
                resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = resolver.insert(collection, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
            }
        }
        return uri;
    }

    /**
     * Streams in 8 KB chunks until end of stream; neither stream is closed here, because the
     * callers' try-with-resources blocks do that.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No output stream");
        }
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Matches the folder choice: any type that is not notification or alarm is named a ringtone.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }
}
