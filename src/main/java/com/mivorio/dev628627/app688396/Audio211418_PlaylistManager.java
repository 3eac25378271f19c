/*
 * Runs as an IntentService that loads, expands and saves one shared playlist, handling one queued
 * intent at a time on its worker thread. onHandleIntent dispatches on the action. LOAD reads a
 * file through PlaylistLoader and keeps the result only if it is recent enough. EXPAND rebuilds
 * the current playlist from four string-array resources with PlaylistBuilder and can save it
 * afterwards. SAVE writes the current playlist. Each step records a PlaylistStatus in a field and
 * in private SharedPreferences, which the static query methods read, and reports its outcome by
 * broadcast. CANCEL is handled in onStartCommand on the main thread, which sets flags that the
 * worker checks.
 */
package com.mivorio.dev628627.app688396;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio211418_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app688396.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app688396.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app688396.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app688396.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app688396.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app688396.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app688396.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev628627.app688396.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.broadcast.ERROR";

    private static final String STATE_PREFS_NAME = "com.mivorio.dev628627.app688396.Audio211418.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared with any caller of getCurrentPlaylist or setCurrentPlaylist and
     * outlives a single service instance; the worker replaces it after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, so once a cancel arrives, any load or expand this instance handles
     * afterwards reports as cancelled.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
     * file's age is acceptable; otherwise returns null. STALE, NOT_FOUND or ERROR_LOADING is
     * recorded for those outcomes, while a failed or cancelled load leaves the caller's LOADING
     * status in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long ageMillis = now - playlistLoader.savedTimeMillis;
                    // A max age of zero or less disables the check. Otherwise a save time in the
                    // future (negative age) is rejected. With the default of one day (86,400,000
                    // ms), a file saved 90,000,000 ms earlier is STALE and yields null.
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        result = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status another component last persisted; returns UNKNOWN when nothing has been
     * stored yet. Values come from setStatus as enum names, so they round-trip through valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATE_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Wraps the playlist in a PlaylistLoader and writes it to the file. A null playlist or a null
     * or empty filename is reported as ERROR_SAVING without touching disk.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set here as well as by the SAVE action, because EXPAND calls this directly;
        // onDestroy checks this status to avoid cancelling a write.
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the persisted status is already updated when the broadcast
     * that follows a call goes out, and receivers calling getStatus see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(STATE_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus with the specific error
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end by
     * saving the result.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Audio211418_PlaylistManager() {
        super("Audio211418_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is not marked cancelled when the service is destroyed.
        // A load in progress is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to a one-day maximum age when the intent carries no value.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The flag from onStartCommand is checked first. Cancel states recorded on the
                    // loader or expander are checked next.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (((playlistLoader != null) && playlistLoader.isCancelled()) ||
                                ((playlistExpander != null) && playlistExpander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // A null result without cancellation sends NOT_LOADED carrying the
                            // status. That is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                            // when the loader reported a failure.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local snapshot of the static field so the whole expand works on one
                // playlist, even if another caller swaps it.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.playlistId;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; if saving is requested, savePlaylist then
                    // records ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the current playlist's id and title. It is
                            // stored in the field so onStartCommand and onDestroy can cancel it.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.link = playlist.link;
                                // Author, image, description and link are copied from the
                                // current playlist before the track arrays are expanded.
                                Playlist.PlaylistBuilder expander = playlistExpander.expand(files, titles, descriptions, trackTypeNames);
                                // expand returns a builder whose build yields a new playlist; the
                                // original playlist object is left as the field's previous value
                                // until replaced below.
                                expanded = expander.build();
                            }
                        }
                    }

                    // Checked after expanding because a cancel from the main thread can arrive
                    // while expand is running.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before announcing it, as the load path
                            // does.
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                            sendBroadcast(broadcast);
                        }

                        // The save happens after the EXPANDED broadcast, so the status moves on
                        // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist is reported as ERROR_SAVING by savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // See onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent. The CANCEL intent is still passed to super,
        // and onHandleIntent later treats it as a no-op.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
