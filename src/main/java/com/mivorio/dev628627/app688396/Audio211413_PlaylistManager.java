package com.mivorio.dev628627.app688396;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each LOAD, EXPAND and SAVE intent one at a time on the IntentService worker thread.
 * Progress is written to shared preferences so other components can poll it through readStatus and
 * the is... helpers, and results go out as broadcasts.
 */
public class Audio211413_PlaylistManager extends IntentService {
	/*********************************************************************************/
	// Static variables - Private

	private static final String PREFS_KEY = "com.mivorio.dev628627.app688396.Audio211413.PlaylistManager";
	/**
	 * Holds the PlaylistStatus name written by setStatus. readStatus passes it to valueOf, so only
	 * enum names may be stored under this key.
	 */
	private static final String PREFS_STATUS = "STATUS";

	// Default maximum age of a loaded playlist (one day)

	private static final long PLAYLIST_STALE_INTERVAL_MILLISECS = 86400000L;

	/*********************************************************************************/
	// Static methods - Package access

	// Gets the current playlist.

	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives the service instance. It is written from the worker
		// thread when a load or expansion succeeds.
		return currentPlaylist;
	}

	// Reads the last status stored in the shared preferences.

	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	// Sets the current playlist.

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	// Gets whether the stored status is "expanding".

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Gets whether the stored status is "loading" or "expanding".

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Gets whether the stored status is "saving" or "expanding".

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here as well because an expansion can be followed by a save of the
		// result.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*********************************************************************************/
	// Static variables - private

	private static Playlist currentPlaylist;

	/*********************************************************************************/
	// Member variables - private

	private volatile Playlist.PlaylistLoader store = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value given to setStatus. Error broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*********************************************************************************/
	// Construction - we need a public no-argument constructor

	public Audio211413_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio211413_PlaylistManager");
	}

	/*********************************************************************************/
	// Overriden methods of Service

	@Override
	public void onCreate() {
		// Do nothing other than call the superclass

		super.onCreate();
	}

	/**
	 * A loader that is saving is left alone so that a write already in progress can finish.
	 */
	@Override
	public void onDestroy() {
		// Cancel any loading (unless saving) or expansion still in progress

		if (status != PlaylistStatus.SAVING) {
			// Only pending or running loaders are marked. The loader sees the change through its
			// state field.
			if (store != null && (store.isPending() || store.isRunning()))
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander may not have been created, so check it before cancelling it

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent != null) {
			final String act = intent.getAction();
			if (ACTION_LOAD.equals(act)) {
				// This will set the status to "Loading"

				setStatus(PlaylistStatus.LOADING);

				// Get the filename and age limit from the intent

				final String filename = intent.getStringExtra(INTENT_EXTRA_PARAM_FILENAME);
				// The default maximum age is 86,400,000 ms, which is 24 * 60 * 60 * 1000, or one
				// day.
				final long maxAge = intent.getLongExtra(INTENT_EXTRA_PARAM_MAX_AGE, PLAYLIST_STALE_INTERVAL_MILLISECS);

				// Make sure we have a filename

				if (filename != null && !"".equals(filename)) {
					// Try to load the play list, checking whether it's stale

					Playlist result = loadPlaylist(filename, maxAge);

					// Only broadcast the result if neither the service, the loader nor the
					// expander has been cancelled

					if (!cancelled &&
							(store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// A null result after a normal load leaves the status from loadPlaylist
						// (STALE, NOT_FOUND or ERROR_LOADING) in the broadcast. If the loader only
						// reported failure, that status is still LOADING.
						if (result != null) {
							// Broadcast that the playlist was loaded successfully

							Intent loadedResultIntent = new Intent();
							loadedResultIntent.setAction(BROADCAST__PLAYLIST_LOADED);
							loadedResultIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Save the loaded playlist as the current one

							currentPlaylist = result;

							loadedResultIntent.putExtra(EXTRA_INTENT_FILENAME, filename);

							sendBroadcast(loadedResultIntent);
						} else {
							// Broadcast that the playlist was not loaded, along with the status

							Intent notLoadedResultIntent = new Intent();
							notLoadedResultIntent.setAction(BROADCAST__PLAYLIST_NOT_LOADED);
							notLoadedResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedResultIntent.putExtra(EXTRA_INTENT_STATUS, status.name());
							notLoadedResultIntent.putExtra(EXTRA_INTENT_FILENAME, filename);

							sendBroadcast(notLoadedResultIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Broadcast that loading was cancelled

						broadcastError(filename, null);
					}
				} else {
					// The filename here is null or empty, so the error broadcast carries no
					// filename extra or an empty one.
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Broadcast that loading failed

					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(act)) {
				// This will set the status to "Expanding"

				setStatus(PlaylistStatus.EXPANDING);

				// Initialize the result

				Playlist result = null;

				// Get hold of the current playlist from memory

				Playlist thisPlaylist = getCurrentPlaylist();
				if (thisPlaylist != null) {
					// Remember the ID for any error broadcast

					String id = thisPlaylist.playlistId;

					// Get the resource IDs for the files, titles, descriptions and track types

					int filesResId = intent.getIntExtra(INTENT_EXTRA_PARAM_TRACK_FILES_BASE_RES_ID, 0);
					// All four IDs must name string-array resources. The default of 0 names none.
					int titlesResId = intent.getIntExtra(INTENT_EXTRA_PARAM_TRACK_FILES_TITLE_BASE_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_PARAM_TRACK_FILES_DESCRIPTION_BASE_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_PARAM_TRACK_TYPES_BASE_RES_ID, 0);

					// Check whether the playlist should be saved afterwards, and to which file

					final String filename = intent.getStringExtra(INTENT_EXTRA_PARAM_FILENAME);

					// A null filename still passes this test. If SAVE_AFTER is set, savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean doSave = !"".equals(filename);
					doSave = doSave && intent.getBooleanExtra(INTENT_EXTRA_PARAM_SAVE_AFTER, false);

					// If the service has been cancelled, raise a broadcast saying so -
					// otherwise attempt to expand the play list.

					if (cancelled) {
						// The service was cancelled before expansion started, so no builder is
						// created.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, id);
						return;
					} else if (thisPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Create a new expander for the playlist

							expander = new Playlist.PlaylistBuilder(thisPlaylist.playlistId, thisPlaylist.title);

							if (expander != null) {
								// getStringArray throws Resources.NotFoundException for an unknown
								// ID, and nothing in this method catches it.
								String[] trackList = res.getStringArray(filesResId);
								String[] titleList = res.getStringArray(titlesResId);
								String[] descriptionList = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copy over the playlist's properties

								expander.author = thisPlaylist.author;
								expander.description = thisPlaylist.description;
								expander.link = thisPlaylist.link;
								expander.imageUrl = thisPlaylist.imageUrl;

								// expander.cancel() from onStartCommand or onDestroy can run while
								// this chain is executing on the worker thread.
								result = expander
									.expand(trackList, titleList, descriptionList, trackTypes)
									.build();
							}
						}
					}

					// If the expander was cancelled or there is no play list, raise an error -
					// otherwise set the current play list and broadcast that we're done.

					if (expander != null && expander.isCancelled()) {
						// Cancellation is checked before the result, so a cancelled expansion is
						// reported as cancelled even when build returned a playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, id);
					} else {
						if (result == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, id);
						} else {
							// Set the status to "EXPANDED"

							setStatus(PlaylistStatus.EXPANDED);

							if (result != null) {
								// Broadcast that the playlist was expanded successfully

								Intent expandedResultIntent = new Intent();
								expandedResultIntent.setAction(BROADCAST__PLAYLIST_EXPANDED);
								expandedResultIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Save the expanded playlist as the current one

								currentPlaylist = result;

								expandedResultIntent.putExtra(EXTRA_INTENT_PLAYLIST_ID, result.playlistId);

								sendBroadcast(expandedResultIntent);
							}

							// If the save flag was set, save the playlist

							if (doSave) {
								// This runs after the EXPANDED broadcast. The status then moves
								// from EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
								savePlaylist(result, filename);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast that expanding failed

					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(act)) {
				// This will set the status to "Saving"

				setStatus(PlaylistStatus.SAVING);

				// Do the actual saving

				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_PARAM_FILENAME));
			} else if (ACTION_CANCEL.equals(act)) {
				// Nothing to do here - cancellation is handled in onStartCommand
			}
		}
	}

	/*********************************************************************************/
	// Overrides of service commands

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check whether we've been asked to cancel either the load or the expansion

		if (intent != null) {
			final String act = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while earlier work is still running. The flag is never reset. Every
			// later load or expansion handled by this instance reports cancellation.
			if (ACTION_CANCEL.equals(act)) {
				// Set the cancelled flag so the result is ignored

				cancelled = true;

				// Cancel the loader, if any

				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// The expander may not have been created, so check it before cancelling it

				if (expander != null) {
					expander.cancel();
				}

				// Stop the service

				this.stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent. CANCEL reaches that method too,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/*********************************************************************************/
	// Public action constants

	public static final String ACTION_LOAD = "com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.action.CANCEL";

	/*********************************************************************************/
	// Broadcasts to be raised when playlists are loaded, expanded and saved

	public static final String BROADCAST__PLAYLIST_LOADED = "com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST__PLAYLIST_EXPANDED = "com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST__PLAYLIST_SAVED = "com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST__ERROR = "com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST__PLAYLIST_NOT_LOADED = "com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Public intent parameter constants

	public static final String INTENT_EXTRA_PARAM_FILENAME = "com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME";
	public static final String INTENT_EXTRA_PARAM_MAX_AGE = "com.mivorio.dev628627.app688396.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String INTENT_EXTRA_PARAM_TRACK_FILES_BASE_RES_ID = "com.mivorio.dev628627.app688396.PlaylistManager.extra.FILES_RES_ID";
	public static final String INTENT_EXTRA_PARAM_TRACK_FILES_TITLE_BASE_RES_ID = "com.mivorio.dev628627.app688396.PlaylistManager.extra.TITLES_RES_ID";
	public static final String INTENT_EXTRA_PARAM_TRACK_FILES_DESCRIPTION_BASE_RES_ID = "com.mivorio.dev628627.app688396.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_PARAM_TRACK_TYPES_BASE_RES_ID = "com.mivorio.dev628627.app688396.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_PARAM_SAVE_AFTER = "com.mivorio.dev628627.app688396.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Public constants for intent extras returned by broadcasts

	public static final String EXTRA_INTENT_FILENAME = "com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_INTENT_STATUS = "com.mivorio.dev628627.app688396.PlaylistManager.extra.STATUS";
	public static final String EXTRA_INTENT_PLAYLIST_ID = "com.mivorio.dev628627.app688396.PlaylistManager.extra.PLAYLIST_ID";

	/*********************************************************************************/
	// Private methods

	// Attempts to load the playlist from the given file, unless it is older than the given age.

	private Playlist loadPlaylist(String filename, long maxage) {
		// Initialize the result and the loader

		Playlist newPlaylist = null;
		// Each load replaces the loader, so a cancel only reaches the most recent one.
		store = new Playlist.PlaylistLoader();

		if (store != null) {
			// Keep note of when we started loading, to work out the playlist's age

			long now = System.currentTimeMillis();

			try {
				store.load(this, filename);

				// A cancelled or failed load leaves the status at LOADING and returns null.
				if (!store.isCancelled() && !store.isFailed()) {
					// Get the age of the play list

					long ageInMilliseconds = now - store.savedTimeMillis;

					// A maxage of zero or less turns off the age check. A negative age, meaning a
					// timestamp later than now, counts as stale. For example, with maxage
					// 86,400,000 a file written 25 hours ago has an age of 90,000,000 and is
					// STALE.
					if (maxage > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxage)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The file is ok

						newPlaylist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	// Attempts to save the provided playlist to the file given.

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Check the parameters

		if (playlist == null || filename == null || "".equals(filename)) {
			// A null playlist or a null or empty filename never reaches the loader.
			setStatus(PlaylistStatus.ERROR_SAVING);

			// We've had an error, so broadcast the fact....

			broadcastError(filename, null);
		} else {
			boolean sentSavedMessage = false;

			// This will set the status to "Saving"

			setStatus(PlaylistStatus.SAVING);

			// Save the play list to the file

			store = new Playlist.PlaylistLoader(playlist);
			// The loader field now holds the saving loader. Because the status is SAVING,
			// onDestroy will not cancel it.
			if (store != null) {
				try {
					store.save(this, filename);

					// Update the status to show it has been saved.

					setStatus(PlaylistStatus.SAVED);

					// Send an intent notifying that the playlist has been saved.

					Intent savedResultIntent = new Intent();
					savedResultIntent.setAction(BROADCAST__PLAYLIST_SAVED);

					savedResultIntent.addCategory(Intent.CATEGORY_DEFAULT);

					savedResultIntent.putExtra(EXTRA_INTENT_FILENAME, filename);

					sendBroadcast(savedResultIntent);

					// We've sent the saved message and so don't need an error.

					sentSavedMessage = true;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			// Both a thrown IOException and a save that never reached the broadcast end up here,
			// so only one error broadcast is sent.
			if (!sentSavedMessage) {
				setStatus(PlaylistStatus.ERROR_SAVING);

				// We've had an error, so broadcast the fact....

				broadcastError(filename, null);
			}
		}
	}

	// Stores the provided status locally and in the shared preferences

	private void setStatus(PlaylistStatus value) {
		// Store the passed-in value locally

		status = value;

		// Now store it in the shared preferences so that others can read it

		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, value.name());

				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	// Broadcasts an error to be received by any listeners

	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST__ERROR);

		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add the status

		errorIntent.putExtra(EXTRA_INTENT_STATUS, status.name());

		// Only return the filename if we have it

		if (filename != null)
			errorIntent.putExtra(EXTRA_INTENT_FILENAME, filename);

		// Only return the ID if we have it

		if (id != null)
			errorIntent.putExtra(EXTRA_INTENT_PLAYLIST_ID, id);

		sendBroadcast(errorIntent);
	}
}
