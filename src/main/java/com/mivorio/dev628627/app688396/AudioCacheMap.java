/*
 * Keeps each source URI's download state, progress, local path and downloaded flag, and derives
 * the file name each download gets inside the folder. setStatus, setPath and setProgressAndStatus
 * create missing entries through obtain, while setProgress and setDownloaded change only entries
 * that exist. The read methods never return null and fall back to CacheItem.empty() for unknown
 * URIs. toJson and fromJson, like writeToParcel and CREATOR, must handle the same fields in the
 * same order.
 */
package com.mivorio.dev628627.app688396;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev628627.app688396.CacheItem.CacheItemState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per URI, and the folder the downloads go to. It travels between
 * AudioCacheService and its saver and loader as a Parcelable and is stored as JSON. Screens reach
 * it from background tasks too, so every access is synchronized.
 */
public class AudioCacheMap implements CacheBinding, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap("");

    /**
     * Keyed by the full source URI, query included; getLocalName drops the query only for the file
     * name.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    private final String folder;
    /**
     * At most one listener; setListener replaces the previous one, and null stops notifications.
     */
    private StatusListener listener;

    /**
     * The folder is the app's cache folder once a screen has given AppSettings the application
     * context, "" before that (AudioCacheLoader gives every loaded map its folder).
     */
    public AudioCacheMap() {
        // The folder is fixed at construction, so a map created before the context is set keeps an
        // empty folder.
        this(AppSettings.context != null ? cacheFolder(AppSettings.context) : "");
    }

    AudioCacheMap(String folder) {
        this.folder = folder;
    }

    /**
     * "audio_cache" in the app's external files folder, or in its cache folder while external
     * storage is unavailable.
     */
    static String cacheFolder(Context context) {
        // The folder is not created here; only its path is returned.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, "audio_cache").getPath();
    }

    /**
     * Not synchronized itself: callers are synchronized methods, or fromJson and CREATOR working
     * on a map that is not yet shared.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gives CacheItem.empty() rather than null, so the read methods below can
        // use its fields directly.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getFolder() {
        return folder;
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        // Progress for an unknown URI is dropped; setProgressAndStatus is the variant that creates
        // the entry.
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public synchronized void setProgressAndStatus(String fromUri, int progress, CacheItemState status) {
        // obtain comes first, so setStatus finds the entry and notifies only if the state really
        // changes.
        obtain(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    /**
     * Adds a missing entry; the listener hears of every change of status.
     */
    @Override
    public synchronized void setStatus(String fromUri, CacheItemState status) {
        CacheItem item = obtain(fromUri);
        // Setting the current state again changes nothing and notifies no one, so repeated updates
        // stay silent.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                // Called with the lock held, so the listener runs inside this map's monitor.
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public synchronized void setPath(String fromUri, String toPath) {
        obtain(fromUri).path = toPath;
    }

    @Override
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        // Unknown URIs are ignored, as in setProgress.
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        // Unlike getItem, this reports whether an entry really exists.
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public synchronized CacheItemState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * The URI's last path segment (query and unsafe characters dropped), after a hash of the whole
     * URI so that two URIs ending alike get two files.
     */
    @Override
    public String getLocalName(String fromUri) {
        String name = fromUri.replaceAll("[?#].*$", "");
        // Characters outside letters, digits, dot, underscore and hyphen become underscores. A URI
        // ending in a slash leaves no name, so the file is named by the hash prefix and the
        // underscore alone.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps the last 100 characters, so the extension survives the cut.
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        // A negative hashCode is printed as the eight hex digits of its two's complement, so the
        // prefix never has a minus sign.
        return Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }

    @Override
    public String createPath(String fromUri) {
        // Only computes the path; it neither records it with setPath nor creates the folder.
        return new File(folder, getLocalName(fromUri)).getPath();
    }

    // Storage

    synchronized String toJson() throws JSONException {
        // One object per entry with all five fields, wrapped as an items array; the folder is not
        // written.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The state is stored by its enum name, so renaming a CacheItemState constant stops
            // older files from loading.
            array.put(new JSONObject()
                    .put("fromUri", entry.getKey())
                    .put("path", item.path)
                    .put("downloaded", item.downloaded)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }
        return new JSONObject().put("items", array).toString();
    }

    static AudioCacheMap fromJson(String json, String folder) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(folder);
        // A missing key throws JSONException; an unknown state name makes valueOf throw
        // IllegalArgumentException.
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // obtain merges duplicates: a URI listed twice keeps the values of its last
            // occurrence.
            CacheItem item = map.obtain(o.getString("fromUri"));
            item.path = o.getString("path");
            item.downloaded = o.getBoolean("downloaded");
            item.state = CacheItemState.valueOf(o.getString("state"));
            item.progress = o.getInt("progress");
        }
        return map;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // Writes the folder, the count, then for each entry the URI, path, downloaded as 1 or 0,
        // state name and progress; CREATOR reads in exactly this order.
        out.writeString(folder);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.state.name());
            out.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap(in.readString());
            // Counts down from the size that writeToParcel wrote; a count of zero leaves the map
            // empty.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.obtain(in.readString());
                item.path = in.readString();
                item.downloaded = in.readInt() != 0;
                item.state = CacheItemState.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
