/*
 * The item list and currentIndex (-1 for no track) are moved by previous(), advance() and
 * shuffle() under the repeat and shuffle modes. isSamePlaylist, hasSameOrder and isEqualTo let
 * callers tell whether two instances are the same list. PlaylistBuilder fills a track list from
 * parallel string arrays, and another thread may cancel it mid-way. PlaylistLoader round-trips the
 * list and its metadata through JSON with a savedTimeMillis stamp; neither currentIndex nor
 * playbackState is written, so a loaded list starts with no current track and Stopped.
 */
package com.mivorio.dev628627.app688396;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a cursor, the repeat and shuffle modes and a copy of the player's state.
 * PlaylistBuilder makes one from the screen's string arrays, PlaylistLoader keeps it in a JSON
 * file of the app's private storage.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track; TRACK_COMPLETED: the player finished one.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * One generator is shared by every shuffle.
     */
    private static final Random random = new Random();

    String playlistId;
    String title;
    String author;
    String description;
    String link;
    String imageUrl;
    /**
     * Asset folder: the directory part of the playlist id; asset path = folder + "/" + uri.
     */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistAdapter uses its ordinal to pick the current row's play-state label.
     */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor keeps the caller's list, not a copy, so shuffle() reorders that very list.
     * The list must support set, remove and add.
     */
    private final List<AudioItem> items;
    /**
     * setCurrentIndex keeps this in the range -1 to size-1.
     */
    private int currentIndex = -1;

    Playlist(String playlistId, List<AudioItem> items) {
        this.playlistId = playlistId;
        // The folder is everything before the last slash, e.g. "dir/list" gives "dir". No slash, a
        // slash at index 0 or a null id gives "".
        int slash = (playlistId != null) ? playlistId.lastIndexOf('/') : -1;
        this.folder = (slash > 0) ? playlistId.substring(0, slash) : "";
        this.items = items;
    }

    /**
     * The arrays hold tracks: such a list goes through the PlaylistManager (stored JSON, Refresh).
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        // Only the types and files arrays are checked; titles and descriptions may be empty.
        return res.getStringArray(typesArrayRes).length > 0 && res.getStringArray(filesArrayRes).length > 0;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // Any out-of-range index, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // An invalid index clears the current track, e.g. setCurrentIndex(size()) leaves -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        return index == getCurrentIndex();
    }

    /**
     * Back one track; at the first track ALL_TRACKS wraps to the last, otherwise it stays.
     */
    void previous() {
        // An empty list always ends with no current track.
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            // Also reached with no current track (-1). With 3 items and ALL_TRACKS the result is
            // 2; in other modes it is 0.
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
    }

    /**
     * Forward one track. ONE_TRACK repeats the current track when it completed (not on a manual
     * skip). Past the end ALL_TRACKS starts over (reshuffled in SHUFFLE mode), otherwise no track
     * is current (-1).
     */
    void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // ONE_TRACK keeps the index only when a track is current; with -1 it falls through and
        // starts at 0.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // From -1 this gives 0, so advancing with no current track starts at the first track.
        int next = currentIndex + 1;
        // With 3 items and index 2: ALL_TRACKS goes to 0 and any other mode goes to -1.
        if (next >= items.size()) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // Clearing the index first keeps shuffle() from pinning the finished track to
                    // the front, so the new round starts on a freshly drawn first track.
                    currentIndex = -1;
                    shuffle();
                }
                next = 0;
            } else {
                next = -1;
            }
        }
        currentIndex = next;
    }

    /**
     * Random order; the current track (if any) moves to the front and stays current.
     */
    void shuffle() {
        // The item is captured before shuffling because afterwards currentIndex would point at
        // whatever track landed there.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The comparison uses isSameTrack, not equals; with duplicates the first match wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        // A null uri skips the loop and gives -1. With duplicate uris the first match wins.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same logical list: same playlist id.
     */
    boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals treats two null ids as equal, so two lists without an id count as the
        // same list.
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    /**
     * Same tracks in the same order (true for the very same list).
     */
    boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same list, same order and same current track: nothing to map over.
     */
    boolean isEqualTo(Playlist other) {
        // Modes and playbackState are not compared.
        return other == this
                || (isSamePlaylist(other) && hasSameOrder(other) && currentIndex == other.currentIndex);
    }


    /**
     * Builds a Playlist from the four string arrays (files, titles, descriptions, types). The
     * worker expands while the main thread may cancel.
     */
    static class PlaylistBuilder {
        /**
         * Key "Audio2114xx/playlist_…": the playlist id, whose directory part is the folder.
         */
        String playlistId;
        String title;
        String author;
        String description;
        String link;
        String imageUrl;
        /**
         * Class name of the owning screen.
         */
        String ownerClassName;
        /**
         * Defaults copied into the Playlist unless changed. expandMode and ownerClassName stay on
         * the builder.
         */
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by expand(); build() copies it, so later changes do not reach a built Playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Read and written only through the synchronized methods below, so cancel() from another
         * thread is seen by the expanding thread.
         */
        private PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * Leaves every field at its default; the context is not kept.
         */
        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // The four arrays are passed to expand in the order files, titles, descriptions,
            // types.
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * One track per file; stops when cancelled.
         */
        PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder cancelled before the call adds nothing and returns at once.
            if (moveTo(PlaylistLoader.LoaderState.RUNNING)) {
                // The files array sets the count. Cancellation is checked before each track, so a
                // cancel stops between tracks and keeps those already added.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // Shorter titles, descriptions or types arrays give null for the missing
                    // entries, e.g. 3 files and 2 titles leave the third title null.
                    tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                            AudioItem.TrackType.parse(at(types, i), files[i])));
                }
                // Stays CANCELLED if a cancel arrived during the loop.
                moveTo(PlaylistLoader.LoaderState.FINISHED);
            }
            return this;
        }

        private static String at(String[] array, int index) {
            return (index < array.length) ? array[index] : null;
        }

        Playlist build() {
            // The new Playlist starts with currentIndex -1 and playbackState Stopped.
            Playlist playlist = new Playlist(playlistId, new ArrayList<>(tracks));
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * False (and no change) once cancelled.
         */
        private synchronized boolean moveTo(PlaylistLoader.LoaderState next) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        synchronized void cancel() {
            // Works from any state, even after FINISHED, and no later moveTo undoes it.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        synchronized boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        synchronized boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        synchronized boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }


    /**
     * Reads (no-arg constructor) or writes (constructor with the playlist) the playlist's JSON
     * file in the app's private files.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so a cancel written from another thread is seen here. moveTo is not
         * synchronized: it only re-reads this field.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * Epoch ms when the file was written.
         */
        long savedTimeMillis;
        /**
         * Null for a no-argument loader until a load succeeds; toPlaylist returns it as it is.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * FileNotFoundException when there is no file; a file that cannot be read or parsed
         * leaves the loader failed and throws IOException. Nothing is read once cancelled.
         */
        void load(Context context, String filename) throws IOException {
            // A cancelled loader returns without reading and without an exception, leaving
            // playlist null.
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            try {
                StringBuilder text = new StringBuilder();
                // A missing file throws FileNotFoundException, an IOException, so it also goes
                // through the last catch and leaves the loader FAILED.
                try (Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                    char[] buffer = new char[4096];
                    // read returns -1 at the end; it cannot return 0 here because the buffer is
                    // not empty.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        text.append(buffer, 0, n);
                    }
                }
                JSONObject json = new JSONObject(text.toString());
                // savedTimeMillis is required (getLong throws when it is missing), unlike the
                // optional fields. Both fields are assigned only after both parse steps succeed,
                // so a failed load leaves the earlier values.
                long saved = json.getLong("savedTimeMillis");
                playlist = fromJson(json);
                savedTimeMillis = saved;
                moveTo(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Writes the playlist with the current time as savedTimeMillis.
         */
        void save(Context context, String filename) throws IOException {
            // Unlike load, the result is not checked: a cancelled saver still writes, and its
            // state stays CANCELLED.
            moveTo(LoaderState.RUNNING);
            try {
                // The same instant goes into the file and into the field.
                long now = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("savedTimeMillis", now);
                // MODE_PRIVATE replaces any earlier file of that name. The field is updated only
                // after the writer has closed without error.
                try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                    out.write(json.toString());
                }
                savedTimeMillis = now;
                moveTo(LoaderState.FINISHED);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The context is not used. Returns the playlist given to the constructor, or the loaded
         * one.
         */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * A cancel (written straight into state) is never overwritten.
         */
        private boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /**
         * JSONObject.put with a null value leaves the key out, so null fields are simply absent,
         * and fromJson's optString fallbacks turn them back into null. A track's type is stored as
         * its value string.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("type", item.type.value));
            }
            return new JSONObject()
                    .put("playlistId", p.playlistId)
                    .put("title", p.title)
                    .put("author", p.author)
                    .put("description", p.description)
                    .put("link", p.link)
                    .put("imageUrl", p.imageUrl)
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name())
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // uri is the one required key of a track; a missing uri throws JSONException and
                // fails the load.
                String uri = t.getString("uri");
                AudioItem item = new AudioItem(uri, t.optString("title", null), t.optString("description", null),
                        AudioItem.TrackType.parse(t.optString("type", null), uri));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            // The folder is not stored; the constructor derives it again from the id.
            Playlist p = new Playlist(json.optString("playlistId", null), items);
            p.title = json.optString("title", null);
            p.author = json.optString("author", null);
            p.description = json.optString("description", null);
            p.link = json.optString("link", null);
            p.imageUrl = json.optString("imageUrl", null);
            // A missing mode falls back to the default; an unknown name throws
            // IllegalArgumentException, which load wraps.
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            return p;
        }
    }
}
