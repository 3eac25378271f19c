/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcast intents. The last loaded or expanded playlist is kept
 * in a static field; expanding and saving both read it, so a load or expand normally has to come
 * first. Every status change is also written to private SharedPreferences, so other components can
 * poll it through the static helpers without binding to the service. A cancel request is handled
 * on the main thread in onStartCommand, where it flags the in-flight loader or builder and stops
 * the service.
 */
package com.mivorio.dev628627.app688396;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio211417_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers of the static accessors; it is replaced only after a
     * load or expand fully succeeds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Set on the main thread by a cancel request and read by the worker between steps; nothing in
     * this class clears it again.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status, which broadcastError and the not-loaded broadcast put
     * into their intents; setStatus keeps it in step with the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio211417_PlaylistManager() {
        super("Audio211417_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the saved playlist only if it is new enough, otherwise null with the reason left in
     * the status. If the loader ends cancelled or failed, no status is set here, so it stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long specifiedMaxAgeInMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read so that a slow load does not add to the measured age.
                long loadStartTimeInMillisecs = System.currentTimeMillis();

                // Check if the file exists and fill loader with information.
                loader.load(this, filename);

                // A max age of zero or less accepts any age. Otherwise the age must lie in 0..max:
                // with the default max of 86400000 ms, a file saved 7200000 ms earlier is FRESH,
                // and one with a save time later than now (negative age) is STALE.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Work out how old the saved playlist file is.
                    long playlistAgeInMillisecs = loadStartTimeInMillisecs - loader.savedTimeMillis;

                    // The specified age of playlist section is used to
                    // determine if we should use the saved playlist.
                    if ((0 >= specifiedMaxAgeInMillisecs) ||
                            ((playlistAgeInMillisecs >= 0) && (playlistAgeInMillisecs <= specifiedMaxAgeInMillisecs))) {

                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnf) {
                // A playlist does not have to be saved.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // Reading the saved playlist file failed.
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status most recently written by setStatus, from any context, and gives UNKNOWN if
     * none has been stored. valueOf needs an exact constant name, which setStatus always writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context)	{
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev628627.app688396.Audio211417.PlaylistManager", MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename before touching the loader. Those cases
     * and an IOException all fall through to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((null != playlist) && (null != filename) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Create the playlist loader and attempt to save the playlist.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // If the playlist has successfully been saved send a
                // broadcast intent to announce the fact.
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);

                // Returning here skips the error status and broadcast at the end of the method.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists it under the STATUS key.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev628627.app688396.Audio211417.PlaylistManager",
                MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // already sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so receivers can tell which step
     * failed. The filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // 'status' is protected by the fact that the service cannot be acting on
        // two different Intents in its onHandleIntent() method.
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.STATUS", status.name());

        if (null != filename)
            intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", filename);
        if (null != playlistId)
            intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context)	{
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running on shutdown so the write can finish; any other
        // pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((null != loader) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD needs a filename extra; MAX_AGE_MILLISECS defaults to 86400000 ms when absent.
            if ("com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME");
                final long specifiedMaxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

                // If the filename is set then try to load the playlist. 
                if ((null != filename) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, specifiedMaxAgeInMillisecs);

                    // Cancellation is checked after loadPlaylist returns, so a cancel that arrives
                    // mid-load turns any result into CANCELLED_LOADING.
                    if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        // If the playlist has successfully been loaded send a
                        // broadcast intent to announce the fact.
                        if (null != playlist) {
                            Intent local_intent = new Intent();
                            local_intent.setAction("com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            local_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            Audio211417_PlaylistManager.setCurrentPlaylist(playlist);

                            local_intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(local_intent);
                        }
                    } else {
                        // If the playlist could not be loaded send a
                        // broadcast intent to announce the fact.
                        Intent local_intent = new Intent();
                        local_intent.setAction("com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        local_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra carries STALE, NOT_FOUND, ERROR_LOADING or a leftover
                        // LOADING, depending on how loadPlaylist ended.
                        local_intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.STATUS", status.name());
                        local_intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(local_intent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expanding builds on whatever playlist a previous load or expand left behind;
                // without one the request ends with ERROR_EXPANDING.
                Playlist unexpandedPlaylist = getCurrentPlaylist();
                String playlistID = null;
                if (null != unexpandedPlaylist) {
                    playlistID = unexpandedPlaylist.playlistId;

                    // Each resource id defaults to 0 when its extra is absent; the four ids are
                    // later resolved as string arrays.
                    final int files = intent.getIntExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles = intent.getIntExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions = intent.getIntExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypes = intent.getIntExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME");

                    // Save the expanded playlist if a filename to use has
                    // been specified.
                    boolean saveAfterExpanding = false;
                    // Only an empty filename turns off save-after-expanding here; savePlaylist
                    // itself rejects null or empty names.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.playlistId);
                        return;
                    } else if (null != unexpandedPlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            expander = new Playlist.PlaylistBuilder(
                                    unexpandedPlaylist.playlistId, unexpandedPlaylist.title);
                            if (null != expander) {
                                final String[] s_files = resources.getStringArray(files);
                                final String[] s_titles = resources.getStringArray(titles);
                                final String[] s_descriptions = resources.getStringArray(descriptions);
                                final String[] s_trackTypes = resources.getStringArray(trackTypes);

                                // Metadata is copied from the unexpanded playlist, and the track
                                // lists come from the four resource arrays.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.author = unexpandedPlaylist.author;
                                builder.description = unexpandedPlaylist.description;
                                builder.link = unexpandedPlaylist.link;
                                builder.imageUrl = unexpandedPlaylist.imageUrl;
                                playlist = builder.expand(s_files, s_titles, s_descriptions, s_trackTypes).build();
                            }
                        }
                    }

                    // The builder's own cancel flag is checked after build, so a cancel that
                    // arrives during expansion wins over a built result.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // If the playlist has successfully been expanded send a
                        // broadcast intent to announce the fact.
                        if (null != playlist) {
                            Intent local_intent = new Intent();
                            local_intent.setAction("com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            local_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio211417_PlaylistManager.setCurrentPlaylist(playlist);

                            local_intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            sendBroadcast(local_intent);
                        }

                        // Saving runs only after the EXPANDED status and broadcast have gone out,
                        // and it then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if ("com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME");

                // Saves the shared current playlist; if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before an intent is queued, so a cancel takes effect at once instead
     * of waiting behind the work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (null != loader)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (null != expander)
                    expander.cancel();

                // After stopSelf, onDestroy also cancels any loader or builder that is still
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent,flags,startId);
    }

}
