/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * stored playlist if it is fresh enough, EXPAND rebuilds the current compact playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. The static
 * currentPlaylist is the hand-off between these actions and other classes: LOAD sets it, EXPAND
 * reads it and replaces it, and SAVE writes it. Each step records a PlaylistStatus in
 * SharedPreferences, so static helpers such as readStatus can query progress from outside. Results
 * are reported as broadcasts. CANCEL is handled on the main thread in onStartCommand, so it can
 * stop a loader or builder that is still running.
 */
package com.mivorio.dev628627.app688396;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev628627.app688396.Playlist.PlaylistBuilder;
import com.mivorio.dev628627.app688396.Playlist.PlaylistLoader;
import com.mivorio.dev628627.app688396.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio211419_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance and is shared with callers in the package; it
	 * is replaced only after a successful LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
		
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent, while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistStore = null;
	private volatile PlaylistBuilder playlistBuilder = null;
	/**
	 * Set by CANCEL in onStartCommand and checked by LOAD and EXPAND; nothing in this class sets
	 * it back to false.
	 */
	private volatile boolean cancelled = false;

	public Audio211419_PlaylistManager() {
		super("Audio211419_PlaylistManager");
	}

	/**
	 * Returns a playlist only when loading finished without cancellation or failure and the data
	 * is fresh; otherwise it returns null and the status records why. A loader that reports
	 * cancelled or failed without throwing leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
	    
	    Playlist result = null;
	    playlistStore = new PlaylistLoader();
	    if (playlistStore != null) {
	        try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Example: if the playlist was saved 3000 ms before now and the max age is
                    // 5000, then diff is 3000 and the playlist is FRESH; with a max age of 2000 it
                    // is STALE. A negative diff, meaning a save time later than now, is STALE
                    // unless the max age is non-positive.
                    long diff = now - playlistStore.savedTimeMillis;
                    // a non-positive max age accepts the stored playlist regardless of its age
                    if (maxAgeInMillis <= 0 || (diff >= 0 && diff <= maxAgeInMillis)) {
                        result = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, because it is a
                // subclass; the other order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
	    }	    
	    return result;
	    
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    
	}
	
	/**
	 * Reads the status last committed by setStatus, using the same preferences name and key; it
	 * returns UNKNOWN when no status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(
	            "com.mivorio.dev628627.app688396.Audio211419.PlaylistManager", MODE_PRIVATE);
	    if (prefs != null && prefs.contains("STATUS")) {
	        // The stored string is an enum name written by setStatus, so valueOf maps it back to
	        // the constant.
	        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return result;
	    
	}
	
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Every path that does not save, whether from a null playlist, a null or empty filename or an
     * IOException, ends with ERROR_SAVING and an error broadcast. Example: a null filename skips
     * the block, saved stays false, and the error broadcast carries no filename extra.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore lets onDestroy see this saving loader; onDestroy does not
            // cancel it while the status is SAVING.
            playlistStore = new PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    
                    // The PLAYLIST_SAVED broadcast is sent only after save returned without
                    // throwing.
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
	
    /**
     * Updates both the field, which broadcastError puts in its status extra, and the preferences.
     * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev628627.app688396.Audio211419.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
        
    }

    /**
     * The status extra lets receivers tell error kinds apart; the filename and playlist-id extras
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
        
    }
    
    static boolean isExpanding(ContextWrapper context) {
        
        return readStatus(context) == PlaylistStatus.EXPANDING;
        
    }
	
    /**
     * Like the other static checks, this reads the preferences again on each call; EXPANDING
     * counts in this check and in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        
    }
    
	@Override
	public void onDestroy() {
	    // A save in progress is allowed to finish. A loader that is still running or pending is
	    // cancelled by setting its state directly.
	    if (this.status != PlaylistStatus.SAVING) {
    	    if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
    	        playlistStore.state = LoaderState.CANCELLED;
    	    }
	    }
	    if (this.playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
	        playlistBuilder.cancel();
	    }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
	    Playlist playlist = null;
	    String action, filename, playlistId;
	    long maxAgeInMillis;
		if (intent != null) {
			action = intent.getAction();
			if ("com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.action.LOAD".equals(action)) {
			    
			    setStatus(PlaylistStatus.LOADING);
			    filename = intent.getStringExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME");
			    // The literal is the default when the intent has no max-age extra; passing 0 or a
			    // negative value turns the age check off in loadPlaylist.
			    maxAgeInMillis = intent.getLongExtra(
			            "com.mivorio.dev628627.app688396.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			    
			    if (filename == null || "".equals(filename)) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
		        } else {
		            playlist = loadPlaylist(filename, maxAgeInMillis);
		            // Cancellation is checked before the result, so a playlist loaded just before
		            // a CANCEL is dropped and currentPlaylist stays unchanged.
		            if (cancelled || (playlistStore != null && playlistStore.isCancelled())
		                    || (playlistBuilder != null && playlistBuilder.isCancelled())) {
		                setStatus(PlaylistStatus.CANCELLED_LOADING);
		                broadcastError(filename, null);
		            } else if (playlist != null) {
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction("com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.broadcast.PLAYLIST_LOADED");
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					currentPlaylist = playlist;
    					broadcastIntent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", filename);
    					sendBroadcast(broadcastIntent);
			        } else {
			            // The status extra here is whatever loadPlaylist left: STALE, NOT_FOUND or
			            // ERROR_LOADING, or still LOADING after a silent loader failure.
			            Intent broadcastIntent = new Intent();
			            broadcastIntent
			                    .setAction("com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            broadcastIntent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.STATUS", status.name());
			            broadcastIntent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", filename);
			            sendBroadcast(broadcastIntent);
			        }
		        }
				
			} else if ("com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.action.EXPAND".equals(action)) {
			    
			    setStatus(PlaylistStatus.EXPANDING);
			    // EXPAND works on the playlist left by an earlier LOAD or EXPAND; with none, it
			    // fails at once.
			    Playlist compactPlaylist = currentPlaylist;
			    if (compactPlaylist == null) {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
			    } else {
    			    playlistId = compactPlaylist.playlistId;
			    
    			    // These four resource ids name string arrays that are passed together to
    			    // expand; 0 is used when an extra is missing.
    			    int filesResId = intent.getIntExtra(
    			            "com.mivorio.dev628627.app688396.PlaylistManager.extra.FILES_RES_ID", 0);
    			    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev628627.app688396.PlaylistManager.extra.TITLES_RES_ID", 0);
    			    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev628627.app688396.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    			    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev628627.app688396.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    			    filename = intent.getStringExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME");
    			    // This is false when the filename is an empty string or the flag is missing.
    			    boolean saveAfterExpanding = !"".equals(filename) 
                            && intent.getBooleanExtra(
                                    "com.mivorio.dev628627.app688396.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			    
    			    // A CANCEL received before building starts ends the action here, before any
    			    // builder is created.
    			    if (cancelled) {
    			        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			        broadcastError(null, compactPlaylist.playlistId);
    			        return;
    	            } else if (compactPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before expand runs, so
                            // onStartCommand and onDestroy can cancel it while it is working.
                            playlistBuilder = new PlaylistBuilder(compactPlaylist.playlistId, compactPlaylist.title);
                            if (playlistBuilder != null) {
                                String[] aFiles = resources.getStringArray(filesResId);
                                String[] aTitles = resources.getStringArray(titlesResId);
                                String[] aDescriptions = resources.getStringArray(descriptionsResId);
                                String[] aTrackTypes = resources.getStringArray(trackTypesResId);
                                PlaylistBuilder builder = playlistBuilder;
                                builder.author = compactPlaylist.author;
                                builder.description = compactPlaylist.description;
                                builder.link = compactPlaylist.link;
                                builder.imageUrl = compactPlaylist.imageUrl;
                                playlist = builder
                                    .expand(aFiles, aTitles, aDescriptions, aTrackTypes)
                                    .build();
                            }
                        }
                    }
    			    
    			    // Builder cancellation is checked before the result, so a cancelled expansion
    			    // never replaces currentPlaylist.
    			    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
    			        setStatus(PlaylistStatus.EXPANDED);
    			        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the compact one, and the broadcast goes
                        // out before any save, so listeners get it even if saving then fails.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                        sendBroadcast(broadcastIntent);
    			        if (saveAfterExpanding) {
    			            // savePlaylist moves the status on to SAVED or ERROR_SAVING, so the
    			            // final stored status after an expand-and-save is a save status, not
    			            // EXPANDED.
    			            savePlaylist(playlist, filename);
    			        }
    			    } else {
    			        setStatus(PlaylistStatus.ERROR_EXPANDING);
    			        broadcastError(null, playlistId);
    			    }
    			    
			    }
			    
			} else if ("com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.action.SAVE".equals(action)) {
			    
    			setStatus(PlaylistStatus.SAVING);
    	        filename = intent.getStringExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME");
			    // With no current playlist, savePlaylist ends in ERROR_SAVING and an error
			    // broadcast.
			    savePlaylist(currentPlaylist, filename);
			    
			} else if ("com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.action.CANCEL".equals(action)) {
			    // cancelling is handled in onStartCommand
			}
		}
		
	}

	/**
	 * This runs on the main thread when each intent arrives, before super queues it for
	 * onHandleIntent. CANCEL therefore acts on running work at once instead of waiting behind it.
	 * The intent is still passed to super and later reaches onHandleIntent, which does nothing
	 * with it; stopSelf also leads to onDestroy, which cancels again.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
	
	
}
