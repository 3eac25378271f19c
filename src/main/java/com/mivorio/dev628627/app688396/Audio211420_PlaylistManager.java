/*
 * Runs playlist jobs in the background on the service's single worker thread: it loads a playlist
 * from a file, expands it from string-array resources, and saves it, reporting each outcome by
 * broadcast. Progress is a PlaylistStatus kept in a field and also written to SharedPreferences,
 * so other components can query it through the static readStatus helpers without holding this
 * instance. The current playlist sits in a static field: LOAD sets it, EXPAND reads it and
 * replaces it with the built result, and SAVE writes it out, so EXPAND and SAVE report an error
 * unless a playlist was loaded or set first. A CANCEL intent is handled on the main thread and
 * sets flags that the worker checks after each long step.
 */
package com.mivorio.dev628627.app688396;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio211420_PlaylistManager extends IntentService {

	/**
	 * Every result intent adds CATEGORY_DEFAULT, so a receiver's intent filter must list that
	 * category to match these actions.
	 */
	public static final String
		BROADCAST_TYPE_PLAYLIST_LOADED = 
				"com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.broadcast.PLAYLIST_LOADED"
			,BROADCAST_TYPE_PLAYLIST_NOT_LOADED = 
				"com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			,BROADCAST_TYPE_PLAYLIST_EXPANDED = 
				"com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			,BROADCAST_TYPE_PLAYLIST_SAVED = 
				"com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.broadcast.PLAYLIST_SAVED"
			,BROADCAST_TYPE_ERROR = 
				"com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.broadcast.ERROR"
		;
	/**
	 * Name of the SharedPreferences file whose "STATUS" key holds a PlaylistStatus constant name.
	 */
	public static final String 
		PREFS_PLAYLIST = 
				"com.mivorio.dev628627.app688396.Audio211420.PlaylistManager"
		;
	/**
	 * When an extra is absent, the max age defaults to 86400000 ms, which is one day, the resource
	 * IDs default to 0 and the save flag defaults to false.
	 */
	public static final String
		EXTRA_FILENAME = 
				"com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME"
			,EXTRA_MAX_AGE_MILLISECS = 
				"com.mivorio.dev628627.app688396.PlaylistManager.extra.MAX_AGE_MILLISECS"
			,EXTRA_FILES_RES_ID = 
				"com.mivorio.dev628627.app688396.PlaylistManager.extra.FILES_RES_ID"
			,EXTRA_TITLES_RES_ID = 
				"com.mivorio.dev628627.app688396.PlaylistManager.extra.TITLES_RES_ID"
			,EXTRA_DESCRIPTIONS_RES_ID = 
				"com.mivorio.dev628627.app688396.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
			,EXTRA_TRACK_TYPES_RES_ID = 
				"com.mivorio.dev628627.app688396.PlaylistManager.extra.TRACK_TYPES_RES_ID"
			,EXTRA_SAVE_AFTER_EXPANDING = 
				"com.mivorio.dev628627.app688396.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
			,EXTRA_STATUS = 
				"com.mivorio.dev628627.app688396.PlaylistManager.extra.STATUS"
			,EXTRA_PLAYLIST_ID = 
				"com.mivorio.dev628627.app688396.PlaylistManager.extra.PLAYLIST_ID"
			;
	/**
	 * LOAD, EXPAND and SAVE run one at a time on the worker thread in onHandleIntent; CANCEL is
	 * acted on in onStartCommand on the main thread.
	 */
	private static final String
		ACTION_LOAD = 
				"com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.action.LOAD"
			,ACTION_EXPAND = 
				"com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.action.EXPAND"
			,ACTION_SAVE = 
				"com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.action.SAVE"
			,ACTION_CANCEL = 
				"com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.action.CANCEL"
		;
	/**
	 * Static, so the playlist outlives this service instance and stays readable through
	 * getLoadedPlaylist after the service stops.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only set to true, never reset in this class, so after one cancel every later LOAD or EXPAND
	 * on this instance reports as cancelled.
	 */
	private volatile boolean cancelRequested = false;
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	public Audio211420_PlaylistManager() {
		super("Audio211420_PlaylistManager");
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}


	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored; a stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
				context.getSharedPreferences(PREFS_PLAYLIST, MODE_PRIVATE);
		if ( settings != null && settings.contains("STATUS") ) {
			String str_status = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(str_status);
		}
		return status;
	}
	
	/**
	 * The field is set before writing the preference because broadcastError reads the field;
	 * commit writes synchronously, so a readStatus call made right afterward sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// store it to shared preferences
		SharedPreferences settings = 
				getSharedPreferences(PREFS_PLAYLIST, MODE_PRIVATE);
		if ( settings != null ) 
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING so that an in-progress save finishes, but the
		// expander is cancelled whenever it is pending or running.
		if ( status != PlaylistStatus.SAVING	// can't cancel this
			 && playlistLoader != null
			 && (playlistLoader.isPending() || playlistLoader.isRunning()) )
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( playlistExpander != null
			 && (playlistExpander.isPending() || playlistExpander.isRunning()) )
		{
			playlistExpander.cancel();
		}
	    super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) 
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) ) 
			{//--LOAD--
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ( filename == null || "".equals(filename) ) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
				else 
				{
					// The load blocks, so cancellation is checked only after it returns, against
					// the flag and both workers.
					final Playlist loadedPlaylist = loadPlaylist(filename,maxAgeMillis);
					if ( cancelRequested
						|| (playlistLoader != null && playlistLoader.isCancelled()) 
						|| (playlistExpander != null && playlistExpander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else if ( loadedPlaylist != null ) 
					{
						if ( loadedPlaylist != null ) {
				            Intent resultIntent = new Intent();
				            resultIntent.setAction(BROADCAST_TYPE_PLAYLIST_LOADED);
				            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            Audio211420_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
				            resultIntent.putExtra(EXTRA_FILENAME, filename);
				            sendBroadcast(resultIntent);
						}
					}
					else {
			            Intent resultIntent = new Intent();
			            resultIntent.setAction(BROADCAST_TYPE_PLAYLIST_NOT_LOADED);
			            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            resultIntent.putExtra(EXTRA_STATUS, status.name());
			            resultIntent.putExtra(EXTRA_FILENAME, filename);
			            sendBroadcast(resultIntent);
					}
				}// filename != null
			}// ACTION_LOAD
			else if ( ACTION_EXPAND.equals(action) ) 
			{//--EXPAND--
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once into a local, so a concurrent setLoadedPlaylist
				// cannot change the source partway through.
				final Playlist originalPlaylist = loadedPlaylist;
				if ( originalPlaylist == null )
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					Playlist newPlaylist = null;
					final String originalId = originalPlaylist.playlistId;
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, in which case savePlaylist later reports
					// ERROR_SAVING.
					boolean save_after_expanding = ! "".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					if ( cancelRequested ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.playlistId);
						return;
					}
					else if ( originalPlaylist != null ) 
					{
						final Resources resources = getResources();
						if ( resources != null ) 
						{
							// Kept in a field rather than a local so onStartCommand and onDestroy
							// can cancel it while expand is running.
							playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.playlistId,originalPlaylist.title);
							if ( playlistExpander != null ) 
							{
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] trackTypes = resources.getStringArray(track_types_res_id);
								final Playlist.PlaylistBuilder expander = playlistExpander;
								// Copies the header so the expanded playlist keeps it.
								expander.author = originalPlaylist.author;
								expander.description = originalPlaylist.description;
								expander.link = originalPlaylist.link;
								expander.imageUrl = originalPlaylist.imageUrl;
								newPlaylist = expander
									.expand(files,titles,descriptions,trackTypes)
									.build();
							}
						}
					}
					// Cancellation wins even when build returned a playlist, so a cancelled expand
					// never replaces the loaded playlist.
					if ( playlistExpander != null && playlistExpander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,originalId);
					}
					else if ( newPlaylist != null ) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						if ( newPlaylist != null ) {
				            Intent resultIntent = new Intent();
				            resultIntent.setAction(BROADCAST_TYPE_PLAYLIST_EXPANDED);
				            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // Replaced before the broadcast so that receivers calling
				            // getLoadedPlaylist get the expanded playlist, not the original.
				            Audio211420_PlaylistManager.setLoadedPlaylist(newPlaylist);
				            resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
				            sendBroadcast(resultIntent);
						}
						// The save runs after the EXPANDED broadcast, moving the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if ( save_after_expanding )
							savePlaylist(newPlaylist, filename);
					}
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,originalId);
					}
				}
			}// ACTION_EXPAND
			else if ( ACTION_SAVE.equals(action) ) 
			{//--SAVE--
				// Setting SAVING first keeps onDestroy from cancelling the loader that
				// savePlaylist creates.
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}// ACTION_SAVE
			else if ( ACTION_CANCEL.equals(action) ) 
			{//--CANCEL--
				// handled by onStartCommand
	        }// ACTION_CANCEL
		}// intent != null
	}// onHandleIntent
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if ( intent != null ) 
		{
			final String action = intent.getAction();
			// Runs before the intent is queued, so a cancel takes effect while the worker is still
			// busy; super then still queues this intent, and onHandleIntent ignores it.
			if ( ACTION_CANCEL.equals(action) ) 
			{//--CANCEL--
				cancelRequested = true;
				if ( playlistLoader != null )
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if ( playlistExpander != null )
					playlistExpander.cancel();
				this.stopSelf();
	        }// ACTION_CANCEL
	    }
		return super.onStartCommand(intent, flags, startId);
	}//onStartCommand
	

	
	/**
	 * Returns a playlist only when the file loads and is fresh, setting FRESH; otherwise it
	 * returns null and sets the reason. For example, with maxAgeMillis 86400000 and a file saved
	 * 90000000 ms earlier, age exceeds the limit, so the status becomes STALE. A maxAgeMillis of
	 * zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist playlist = null;
		// Stored in the field so that a cancel or onDestroy can mark it CANCELLED during load.
		playlistLoader = new Playlist.PlaylistLoader();
		if ( playlistLoader != null ) {
			try {
				// Taken before loading, so the time spent loading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ( ! playlistLoader.isCancelled() && ! playlistLoader.isFailed() ) 
				{
					// be sure that:
					//   playlist age is positive,
					//   it matches the max age,
					//   and loader was not stopped 
					final long age = now - playlistLoader.savedTimeMillis;
					// A negative age means the saved time lies in the future; it is treated as
					// stale as well.
					if ( maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis) ) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// just means we don't need to load anything since there is no existing playlist file yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e 
					) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Used by both SAVE and EXPAND with the save flag. It rejects a null playlist and a null or
	 * empty filename with ERROR_SAVING before touching any file.
	 */
	private void savePlaylist(Playlist playlist, final String filename)
	{
		if ( playlist == null || filename == null || "".equals(filename) ) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
		else 
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a cancel arriving during the save reaches this loader instead
			// of the one used for loading.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if ( playlistLoader == null ) {
				return;
			}
			else {
				try 
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		            Intent resultIntent = new Intent();
		            resultIntent.setAction(BROADCAST_TYPE_PLAYLIST_SAVED);
		            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            resultIntent.putExtra(EXTRA_FILENAME,filename);
		            sendBroadcast(resultIntent);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
		}
	}
	
	/**
	 * Reports whatever the status field holds, so callers set the status before calling; filename
	 * and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_TYPE_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) 
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null )
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(resultIntent);
	}

}// class PlaylistManager
