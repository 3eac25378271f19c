/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * as a broadcast. LOAD, EXPAND and SAVE intents are handled one at a time in onHandleIntent.
 * CANCEL is acted on earlier, in onStartCommand on the main thread, by setting a flag and
 * cancelling the current loader or builder. The static currentPlaylist is shared across steps:
 * LOAD and EXPAND replace it, while EXPAND and SAVE read it, so an expand or save needs a playlist
 * already loaded or set. Each status change is also written to SharedPreferences, so other
 * components can query it through readStatus and the is* helpers.
 */
package com.mivorio.dev628627.app688396;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio211412_PlaylistManager extends IntentService {

    public static final String EXTRA_FILENAME = "com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628627.app688396.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628627.app688396.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628627.app688396.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628627.app688396.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628627.app688396.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628627.app688396.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev628627.app688396.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628627.app688396.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_LOAD = "com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.broadcast.ERROR";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int arithmetic before widening to long.
     * LOAD uses this limit when the intent carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;    //  24 hours
    public static final String PREFS_PLAYLIST = "com.mivorio.dev628627.app688396.Audio211412.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name inside the PREFS_PLAYLIST file.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read or write state on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so it lasts for the life of this service
     * instance.
     */
    private volatile boolean cancelled;

    // Held statically so the current playlist outlives any single service or activity instance.
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can cancel the loader or
     * builder in use. The loader serves both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;


    public Audio211412_PlaylistManager() {
        super("Audio211412_PlaylistManager");
    }


    /**
     * Returns the playlist only when the loader ends neither cancelled nor failed and the saved
     * copy is young enough; otherwise it returns null. The time is read before load(), so the
     * load's own duration does not count toward the age. A maxAgeMillisecs of zero or less turns
     * the age check off. Example: now = 10,000, saved at 4,000, max 5,000 gives an age of 6,000,
     * so the status is STALE and null is returned. A negative age, meaning a save time in the
     * future, is also STALE. If the loader fails without throwing, the status the caller set is
     * left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long playlistAge = now - this.loader.savedTimeMillis;
                    if(maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                        loadedPlaylist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is told apart from other IO errors so receivers can see NOT_FOUND
                // in the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }


    /**
     * Needs a non-null playlist and a non-empty filename. Any other input, or an IOException while
     * writing, falls through to ERROR_SAVING and an error broadcast. A new loader wrapping the
     * playlist replaces the field, so the cancel paths act on it while the save runs.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if(playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlistToSave);
            if(this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                //  Broadcast playlist saved
                Intent i = new Intent();
                i.setAction(Audio211412_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(Audio211412_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(i);

                // Returning here keeps a successful save from reaching the error path below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The field and the stored preference are updated together. commit() writes synchronously, so
     * the stored status is current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, this.status.name());
                prefsEditor.commit();
            }
        }
    }


    /**
     * The status name is always included, while the filename and playlist id are added only when
     * non-null. This lets one receiver handle load, expand and save errors.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(Audio211412_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audio211412_PlaylistManager.EXTRA_STATUS, this.status.name());
        if(filename != null) {
            i.putExtra(Audio211412_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            i.putExtra(Audio211412_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }


    /**
     * Returns UNKNOWN when no status has been stored yet. setStatus stores name(), so valueOf maps
     * the text back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            //  Read the setting
            returnStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return returnStatus;
    }


    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }


    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) ==  PlaylistStatus.EXPANDING);
    }


    /**
     * EXPANDING also counts as saving, since an expand may end by saving its result.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING );
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one after another on the worker thread, so a LOAD queued behind an
        // EXPAND sees the playlist the expand produced.
        String action = null;
        String filenameOfPlaylistToSave = null;
        String playlistExpansionTarget = null;

        if (intent != null) {
            action = intent.getAction();
            if (Audio211412_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                filenameOfPlaylistToSave = intent.getStringExtra(Audio211412_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(Audio211412_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio211412_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING, without touching the
                // loader.
                if(filenameOfPlaylistToSave == null || "".equals(filenameOfPlaylistToSave) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameOfPlaylistToSave, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filenameOfPlaylistToSave, maxAgeMillisecs);
                    // Cancellation is checked after the load returns and takes priority over its
                    // result. The expander is included because a CANCEL cancels the loader and the
                    // expander together.
                    if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameOfPlaylistToSave, null);
                    }  else {
                        // Here the status extra tells why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        if(loadedPlaylist == null) {
                            //  Broadcast playlist not loaded.
                            Intent i = new Intent();
                            i.setAction(Audio211412_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(Audio211412_PlaylistManager.EXTRA_STATUS, this.status.name());
                            i.putExtra(Audio211412_PlaylistManager.EXTRA_FILENAME, filenameOfPlaylistToSave);
                            sendBroadcast(i);
                        } else {
                            // The shared playlist is replaced before broadcasting, so receivers
                            // calling getCurrentPlaylist already see the new one.
                            currentPlaylist = loadedPlaylist;

                            //  Broadcast playlist loaded
                            Intent i = new Intent();
                            i.setAction(Audio211412_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(Audio211412_PlaylistManager.EXTRA_FILENAME, filenameOfPlaylistToSave);
                            sendBroadcast(i);
                        }
                    }
                }
            } else if (Audio211412_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The copy is taken at this point, so later writes to currentPlaylist do not
                // change the playlist being expanded.
                Playlist playlistToExpand = currentPlaylist;
                if(playlistToExpand != null) {
                    playlistExpansionTarget = playlistToExpand.playlistId;
                    Playlist expandedPlaylist = null;
                    // Each of the four resource ids falls back to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(Audio211412_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio211412_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio211412_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio211412_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    filenameOfPlaylistToSave = intent.getStringExtra(Audio211412_PlaylistManager.EXTRA_FILENAME);
                    // A save happens only when the extra asks for it and the filename is not
                    // empty. A null filename still passes this test, and savePlaylist then rejects
                    // it with ERROR_SAVING.
                    boolean saveExpandedPlaylist = "".equals(filenameOfPlaylistToSave) ? false : intent.getBooleanExtra(Audio211412_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The early check skips reading the resources when a CANCEL has already
                    // arrived, and the return ends this intent.
                    if(this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.playlistId);
                        return;
                    } else if(playlistToExpand != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                            // The builder is seeded with the current id and title. The other
                            // metadata is copied so the expanded playlist keeps it.
                            this.expander = new Playlist.PlaylistBuilder(playlistToExpand.playlistId, playlistToExpand.title);
                            if(this.expander != null) {
                                String [] filesArray = resources.getStringArray(filesResId);
                                String [] titlesArray = resources.getStringArray(titlesResId);
                                String [] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String [] trackTypesArray = resources.getStringArray(trackTypesResId);

                                this.expander.title = playlistToExpand.title;
                                this.expander.description = playlistToExpand.description;
                                this.expander.link = playlistToExpand.link;
                                this.expander.imageUrl = playlistToExpand.imageUrl;
                                // The four arrays are passed in the same order as their resource
                                // ids.
                                expandedPlaylist = this.expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // A cancel during expansion takes priority over any result the builder
                    // returned.
                    if(this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistExpansionTarget);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if(expandedPlaylist != null) {
                            //  Broadcast playlist expanded
                            Intent i = new Intent();
                            i.setAction(Audio211412_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, as in the load path, so
                            // receivers see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(Audio211412_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            sendBroadcast(i);
                        }

                        //  Save the playlist if requested.
                        if(saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filenameOfPlaylistToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistExpansionTarget);
                    }
                } else {
                    // Reached when no playlist was loaded. The id is still null here, so the error
                    // broadcast has only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistExpansionTarget);
                }
            } else if (Audio211412_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. If none is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(Audio211412_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio211412_PlaylistManager.ACTION_CANCEL.equals(action)) {
                //  This has already been handled in onStartCommand(Intent, int, int). Consume the intent action anyway, for the sake of completeness.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier intent is still being handled.
        if (intent != null) {
            String action = intent.getAction();
            if (Audio211412_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if(this.loader != null) {
                    // The loader's state is set directly. A loader busy in load() then finds
                    // itself cancelled, and onHandleIntent reports CANCELLED_LOADING.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        //  Cancel any load attempt, unless a save is in progress.
        if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        //  Cancel any expansion attempt.
        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }
}
