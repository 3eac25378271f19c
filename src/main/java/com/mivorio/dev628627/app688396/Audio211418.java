/*
 * Runs a playlist screen that shows a fixed set of tracks built from array resources, plays them
 * through AudioService and downloads, deletes or tracks them through AudioCacheService. onStart
 * binds both services and registers four broadcast receivers, and onStop undoes all of it, so
 * every reply from a service is handled between those two calls. The playlist field is shared with
 * the service through setPlaylist. Shuffle and repeat choices live in shared preferences so every
 * path reads the same values. Loading, expanding and saving the playlist run in
 * Audio211418_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver turns
 * into a new list. Ringtone setting and the track info dialog are chains of dialogs, permission
 * requests and background tasks whose state is kept in fields between the steps.
 */
package com.mivorio.dev628627.app688396;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click target for the transport buttons and as the listener for row taps and row
 * context menus from PlaylistAdapter, so this class receives all user input for the list and the
 * controls bar.
 */
public class Audio211418 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.PlaylistContextListener {

	// Class variables

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Services

	private AudioService audioService;
	/**
	 * Set from cacheServiceConnection once the cache service binds; while it is null, download and
	 * delete requests are sent as explicit intents to AudioCacheService instead of direct calls.
	 */
	private AudioCacheService cacheService;
	/**
	 * Set true on connect and false on disconnect or in onStop; read nowhere else in this class.
	 */
	private boolean cacheServiceBound;
	private CacheBinding cacheBinding;

	/**
	 * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
	 * keep a receiver from being registered twice, and onStop sets the field back to null after
	 * unregistering it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	// Playlist info

	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences in every onStart; the play intents in this class pass a
	 * player type of 0 rather than this value.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	// Theme info

	int appLabel = -1;
	/**
	 * Starts with a fixed fallback and is replaced by applyToolbarColors with the toolbar theme's
	 * text color or a swatch color; the play, pause, skip and time views and the active shuffle
	 * and repeat icons are tinted with it.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Tint for shuffle and repeat when they are off; applyToolbarColors sets it to the theme's
	 * secondary text color, or to accentColor when the theme lookup gives 0.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;

	// Playlist UI

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Adapting to settings changes and status changes

	private static boolean firstLaunch = true;
	/**
	 * True when the resource arrays describe tracks that must be expanded by the playlist manager;
	 * it decides whether onCreate loads a saved playlist and whether onStop and onRestart save or
	 * reload it.
	 */
	private boolean playlistExpandable;

	/**
	 * Only set while the options menu shows a refresh item; when null, showRefreshProgress records
	 * the request in progressPending so onCreateOptionsMenu can show the spinner later.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed; it is saved across recreation so a
	 * running expansion still shows progress after rotation.
	 */
	private boolean progressPending;
	/**
	 * When true, the next point where both the playlist and the service are ready starts track 0;
	 * onCreate sets it false.
	 */
	private boolean pendingRefresh;
	/**
	 * Decides whether the refresh item stays in the options menu; set true only for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Together with pendingPosition this carries a ringtone, notification or alarm request across
	 * the write settings screen and the runtime permission dialog; -1 in either means nothing is
	 * pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPosition = -1;

	/**
	 * Rotation of the default display captured in onCreate; -1 when no display was returned.
	 */
	private int displayRotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the following onPause.
	 */
	private boolean retainingInstance;

	// Track info (7.html)

	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; saved in onSaveInstanceState while the dialog shows
	 * and reapplied by a posted scrollTo when the description section is filled.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of a live stream whose 7.html fetch was recorded as bad; isNewTrackInfoHtml compares
	 * against it so that station gets empty info instead of a new fetch, and the value survives
	 * recreation under LastBad7Html.
	 */
	volatile String lastBadHtml;

	// Player state - set when the service binds

	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onServiceConnected or onStop, so onStart and playTrack do
	 * not bind a second time while a connection is still being made.
	 */
	private boolean serviceStarting = false;

	// Button states

	private boolean allowRingtone = true;
	/**
	 * All four flags start true and are never changed in this class, so every context menu entry
	 * and the share action are offered.
	 */
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean allowShareAction = true;

	// UI

	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean blinkOn = false;

	/**
	 * Created with the activity, so runnables posted to it from task callbacks run on the thread
	 * that built the activity, which is where dialogs are created.
	 */
	private final Handler handler = new Handler();

	/**
	 * Last text given to setTrackTitle; it is saved and restored so the controls bar title
	 * survives rotation, and the receiver compares it with the no_track string before blanking the
	 * title.
	 */
	private String statusText;
	private Toast toast = null;

	// Shuffle and repeat modes are read from preferences each time

	private Playlist.RepeatMode getRepeatMode() {
		// The preference value wins whenever the preferences object exists, so the playlist and
		// service fallbacks below are reached only if getAudioPreferences returns null. valueOf
		// throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same pattern as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default when
	 * nothing was stored yet.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * One private preference file holds REPEAT_MODE and PLAYLIST_MODE, and setShuffleMode and
	 * setRepeatMode write to the same file, so the modes persist across launches.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev628627.app688396.AudioActivity", MODE_PRIVATE);
	}

	// Actions

	private void expandPlaylist() {
		// Builds an empty playlist holding only its id, modes and owner, registers it with the
		// manager, and sends the four resource array ids so the manager fills it in;
		// PlaylistManagerReceiver reads the result through getCurrentPlaylist when
		// PLAYLIST_EXPANDED arrives.
		Intent intent = new Intent("com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio211418_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio211418/playlist_688396_628627_211418";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist expanded = builder.build();
		Audio211418_PlaylistManager.setCurrentPlaylist(expanded);
		intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILES_RES_ID", R.array.Audio211418_track_files);
		intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio211418_track_titles);
		intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio211418_track_descriptions);
		intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio211418_track_types);
		intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", "Audio211418_playlist.json");
		intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Asks the manager to read the saved JSON file if it is no older than age milliseconds;
	 * onCreate passes DateUtils.DAY_IN_MILLIS (86,400,000) or 0. A PLAYLIST_NOT_LOADED reply makes
	 * the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long age) {
		Intent intent = new Intent("com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.action.LOAD", null, this, Audio211418_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", "Audio211418_playlist.json");
		intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist to write is handed to the manager
	 * through setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.action.SAVE", null, this, Audio211418_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", "Audio211418_playlist.json");
		Audio211418_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Moves the current index first so the service and adapter see the new track. Nothing is sent
	 * if the adapter has no item at index or the service is not bound yet. titleView is cleared so
	 * the next updateSeekBar finds it null and writes the now playing text again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev628627.app688396.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Hands a loaded or expanded playlist to the service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign the playlist field before calling, so the isEqualTo check compares the
		// service's list with the new one. When they differ but belong to the same playlist, the
		// service's index is kept if it still points at the service's current item; otherwise the
		// current item is looked up in the new list by item, then by uri, and applied only if
		// valid. A service playing another playlist keeps its own list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOfItem(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	// Show and hide refresh progress

	private void showRefreshProgress() {
		// Swaps the refresh item for an indeterminate progress view; before the menu exists the
		// request is stored in progressPending.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Clears the progress view and any deferred request, so a later onCreateOptionsMenu will not
	 * show the spinner again.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	// Context menu for a playlist item

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The group id chooses the action and the item id carries the row position, which
		// onContextItemSelected decodes. Rows outside the playlist get no menu. The ringtone entry
		// appears only on devices with a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && isCellularDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The cache items show where their handlers in onContextItemSelected act.
			PlaylistAdapter.addCacheItems(menu, position, item, playlist, audioService, cacheService != null);
		}
	}

	/**
	 * Groups 1 to 6 are added in onCreateTrackContextMenu; groups 11 to 19 are not added there,
	 * and they are handled here as cache and playback actions on the row at position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id carries the list position (see onCreateTrackContextMenu), and the group id
		// selects the action. Position -1 means no row, and the item goes to super.
		int position = item.getItemId();
		if (position != -1) {
			AudioItem audioItem;
			// Groups 1 to 3 go through the write settings check first; when that is already
			// granted they continue straight to the storage permission step, which ends in
			// setRingtone.
			switch (item.getGroupId()) {
				case 1: //Ringtone
					handled = true;
					if (allowRingtone) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
						}
					}
					break;
				case 2: //Set Notification
					handled = true;
					if (allowNotificationSound) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
						}
					}
					break;
				case 3: //Set Alarm Sound
					handled = true;
					if (allowAlarmSound) {
						if (canWriteSettings()) {
							requestStoragePermission(PERMISSION_REQUEST_SET_ALARM, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
						}
					}
					break;
				case 4: //Share
					handled = true;
					if (allowShare) {
						// The share text comes from describeItem; an empty result falls back to
						// the listening_to string with the app label.
						Intent intent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = describeItem(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabel));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Only stores the item and opens the progress dialog; onPrepareDialog starts the
				// fetch for pendingTrackItem when the dialog is prepared.
				case 6: // Show Track Info
					handled = true;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				// Live streams and non downloadable items are skipped. With the cache service
				// bound the download call is made directly; otherwise an AUTOPLAY intent is sent,
				// and AudioCacheServiceReceiver plays the track when the DOWNLOADED or
				// ALREADY_IN_CACHE broadcast carries that flag.
				case 11: // Download and Play
					handled = true;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev628627.app688396.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.logEvent("Audio", "Play", "Audio211418");
						}
					}
					break;
				case 12:  // Download
					handled = true;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev628627.app688396.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the selection is consumed
				// and nothing happens.
				case 13: // Cancel Download
					handled = true;
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both start playback of the row through playTrack.
				case 14: // Play
					handled = true;
					playTrack(position);
					Analytics.logEvent("Audio", "Play", "Audio211418");
					break;
				case 15: // Play
					handled = true;
					playTrack(position);
					Analytics.logEvent("Audio", "Play", "Audio211418");
					break;
				case 16:  // Pause
					handled = true;
					// Pause and stop are sent only when the service is playing this activity's
					// playlist and the position is its current track. Otherwise another screen's
					// playback is left alone.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:  // Stop
					handled = true;
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// If the row is the service's current track, playback seeks to 0 and the saved
				// cache progress is cleared; for any other row only the cache progress is cleared,
				// which needs the cache service. The adapter is redrawn in either case so the
				// row's progress display updates.
				case 18: // Reset
					handled = true;
					if (audioService != null && playlist != null) {
						boolean updateUI = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							// Restart if selected item is active
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(position), 0);
							}
							updateUI = true;
						} else if (cacheService != null) {
							// Clear the saved progress of the track
							cacheService.setProgress(playlist.getItemUri(position), 0);
							updateUI = true;
						}
						if (updateUI) {
							RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Removal goes to the cache service by uri, directly when bound, otherwise by a
				// DELETE intent.
				case 19:  // Delete
					handled = true;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev628627.app688396.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					break;
			}
		}
		// Unhandled groups, and items whose id is -1, fall through to the superclass.
		return handled ? handled : super.onContextItemSelected(item);
	}

	/**
	 * True only when the service holds a playlist that isSamePlaylist says is this screen's;
	 * receivers, transport buttons and the seek bar use it to ignore playback that belongs to
	 * another screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Requires mounted external storage, a playlist, a valid row and a non live item before
	 * anything is sent to SetRingtoneService. The item, the playlist folder and the
	 * RingtoneManager type travel as extras.
	 */
	private void setRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev628627.app688396.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev628627.app688396.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev628627.app688396.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * These three values serve both as pendingPermissionType values and as request codes for the
	 * storage permission, which is how onRequestPermissionsResult knows which sound type to set.
	 */
	final static int PERMISSION_REQUEST_SET_RINGTONE = 1;
	final static int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	final static int PERMISSION_REQUEST_SET_ALARM = 3;

	/**
	 * Request code for the write settings screen; kept apart from the values 1 to 3 used for the
	 * runtime permission.
	 */
	private static final int PERMISSION_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Before API 23 there is no separate write settings permission, so the check reports true.
	 */
	@TargetApi(23)
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the request before any check so the dialog and the permission callback can read it
	 * later. With the permission already granted the sound is set at once and the pending values
	 * are cleared; otherwise the result arrives in onRequestPermissionsResult.
	 */
	@TargetApi(23)
	private void requestStoragePermission(int type, int position) {
		pendingPermissionType = type;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The same listener serves OK and Cancel, because showConfirmDialog passes it for
				// both buttons; only BUTTON_POSITIVE sends the system request, and any other
				// button clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio211418.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionType = -1;
								pendingPosition = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// We already have permission
			switch (type) {
				// Maps the request type to the RingtoneManager type setRingtone and
				// getRingtoneTypeName expect; unknown types do nothing.
				case PERMISSION_REQUEST_SET_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_SET_NOTIFICATION:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_SET_ALARM:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Used on API 23 and above when Settings.System.canWrite is false. OK opens the system screen
	 * for this package and onActivityResult continues the chain; Cancel or back clears the pending
	 * request.
	 */
	@TargetApi(23)
	private void requestWriteSettingsPermission(int type, int position) {
		pendingPermissionType = type;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev628627.app688396"));
								startActivityForResult(intent, PERMISSION_SETTINGS_REQUEST_CODE);
								break;
							default:
								pendingPermissionType = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Returning from the write settings screen, the permission is checked again because the user
	 * may not have changed it. If granted, the stored request continues to the storage permission
	 * step, for example a ringtone request for row 4 goes on as requestStoragePermission(1, 4).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == PERMISSION_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				// We now have permission to write settings
				if (pendingPermissionType != -1 && pendingPosition != -1) {
					// Request the next permission for storage
					requestStoragePermission(pendingPermissionType, pendingPosition);
				}
			} else {
				pendingPermissionType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The position comes from pendingPosition because the system callback carries only the request
	 * code. The pending fields are cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// We have permission
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPosition = -1;
	}

	/**
	 * A missing TelephonyManager counts as cellular, so the ringtone entry stays available in that
	 * case.
	 */
	private boolean isCellularDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only the three RingtoneManager types used here have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	// Menus and dialogs

	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_PROGRESS = 3;

	/**
	 * Connects the activity to AudioService through a LocalBinder whose weak style reference
	 * yields the service object. Connecting syncs the seek bar, starts the paused blink and
	 * reconciles playlists.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// A service that is already paused starts the elapsed time blinking.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

			// An empty service takes this screen's playlist. If the service already holds the same
			// playlist, this screen adopts the service's object so both see the same index and
			// state. A service playing another playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist yet, so give it this activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// The service already holds this playlist, so use the service's copy.
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					// Update adapter
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A refresh that was waiting for the service starts from the first track now that
				// both sides are ready.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at this screen's cache file, then starts CacheStateTask to
	 * reconcile cache entries with the playlist; onStop cancels the task.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.switchCache("Audio211418_cache.dat");
			cacheSyncTask = new CacheStateTask();
			cacheSyncTask.activity = Audio211418.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Every broadcast is dropped unless the service is playing this screen's playlist, so another
	 * screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev628627.app688396.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateValue = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.STATE");
				// The STATE extra must name a PlaybackState constant; valueOf throws on null or an
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(playbackStateValue)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkHandler != null) {
							if (currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets the seek bar and time; the title is cleared unless it already
					// shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							if (currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Paused starts the blinking of the current time; the Preparing, Stopped and
					// Playing cases stop it and leave the time visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkHandler != null) {
							if (currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					default:
						break;
				}
				// Each state change redraws the list so the row of the current track shows the new
				// state.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev628627.app688396.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is taken as milliseconds in the seek bar's range, whose
				// maximum is the track duration set in updateSeekBar.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app688396.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev628627.app688396.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A non empty text that arrives while
				// the service is stopped becomes blank, unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev628627.app688396.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.mivorio.dev628627.app688396.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Only broadcasts whose AUTOPLAY extra is true play; the track is found by the FROM_URI extra
	 * and nothing happens when the uri is not in this playlist.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A download asked for with AUTOPLAY (DOWNLOADED or ALREADY_IN_CACHE) plays its track.
			if (intent.getBooleanExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", false) && playlist != null) {
				// indexOfUri returns -1 for a uri that is not in the playlist.
				int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FROM_URI"));
				if (index != -1) {
					playTrack(index);
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio211418_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent is reachable when the shared checker says so for the material style.
	 */
	@Override
	protected boolean isParentReachable() {
		return Audio211418.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves the track info request and its texts, the refresh and progress flags and the status
	 * text, so onCreate can rebuild the dialogs and controls after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is Parcelable, so an interrupted track info request can be restarted
		// after recreation.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is visible; otherwise
		// the last stored trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The system calls this method only when there is a previously saved state.
		// So we don't need to check if the parameter is null.
		// This bundle has also been passed to onCreate.
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds the controls bar, attaches listeners, restores saved state and then either starts
	 * loading the saved playlist or builds the playlist directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio211418_activity_title);

		// Music controls bar

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub. View.NO_ID lets the inflated view keep
		// the id given in its own layout; a null result hides the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The null checks let play and pause views that were already found be reused; both buttons
		// send clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Shuffle and repeat as ImageButton, just like prev, play/pause and next.

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Start with the list

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list uses a vertical LinearLayoutManager; refreshList attaches the adapter once a
		// playlist exists.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the label id has not been looked up yet.
		if (appLabel == -1) {
			appLabel = AppLabelHelper.getLabelId(this);
		}
		// Restore state
		boolean trackInfoRequested;
		// Values saved in onSaveInstanceState are read back here; the managed dialogs themselves
		// are restored by the framework.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A request is still open when an item was being fetched or the info dialog was
			// showing.
			trackInfoRequested = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once so the bar does not flash empty before the service
			// binds.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}

		// Launch playlist loading or expanding

		pendingRefresh = false;
		// When the manager is already loading or expanding for this screen, no new request is
		// made; the running one will answer through PlaylistManagerReceiver.
		if (!Audio211418_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio211418_track_types,
					R.array.Audio211418_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// Use maxAge = 0 if there is a dialog
				if (showingTrackInfo || trackInfoRequested) {
					// With a track info dialog open or pending, the saved playlist is loaded with
					// a maximum age of 0 instead of one day.
					maxAge = 0;
				} else {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			} else {
				// A non expandable playlist is built synchronously from the four resource arrays,
				// so the list can be shown at once without the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio211418/playlist_688396_628627_211418";
				builder = builder.fromResources(this, R.array.Audio211418_track_files,
						R.array.Audio211418_track_titles,
						R.array.Audio211418_track_descriptions,
						R.array.Audio211418_track_types
				);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// On a fresh start during a running load the flags were not restored from a bundle, so
			// they are recomputed from the resources.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio211418_track_types,
						R.array.Audio211418_track_files);
			}
			if (Audio211418_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Restore volume control stream

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Banner ad

		AdBanner.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		// Remember display rotation

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is read from the window manager's default display.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Colors of the music controls taken from the toolbar theme
		applyToolbarColors(-1);
	}

	/**
	 * Creates the adapter on first use and later swaps its playlist, so the same adapter instance
	 * survives playlist reloads.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio211418));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// Scrolls to the row savePlaybackState stored, or row 0 if none was stored.
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}

			if (pendingRefresh && playlist != null && audioService != null) {
				// Start playing once the playlist is ready
				boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				// Java binds && tighter than ||, so playback starts when the service is stopped,
				// or when it is paused on a different playlist. For example, a service paused on
				// this same playlist is left paused.
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Handles manager replies. LOADED and EXPANDED replace the playlist with the manager's current
	 * one; NOT_LOADED falls back to expanding; ERROR hides the spinner only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: the service counts as active for
				// this screen when it has no playlist or holds the old one. Reading it after the
				// swap would compare against the new object.
				boolean activeAfterUpdate = audioService != null &&
						((audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Loaded lists take the current preference modes, because the saved file may hold
				// older shuffle and repeat values.
				Playlist loadedPlaylist = Audio211418_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved again at once, which writes back the modes just
					// applied.
					savePlaylist();
					if (activeAfterUpdate) {
						// The service uses this playlist, so hand it the new one.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateSeekBar();
					// A track paused before the reload resumes its blinking time after the new
					// list is in place.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			} else if ("com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file was usable, so the playlist is rebuilt from resources through the
				// manager.
				expandPlaylist();
			} else if ("com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean activeAfterUpdate = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio211418_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (activeAfterUpdate) {
						// The service uses this playlist, so hand it the new one.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			} else if ("com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf needs the STATUS extra to name a PlaylistStatus constant; a null
					// extra skips the switch.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							// Ignore
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered for ringtone results; both the success and error actions are received and ignored
	 * here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app688396.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev628627.app688396.SetRingtoneService.ERROR".equals(action)) {
				// Just ignored here
			}
		}
	}

	/**
	 * A menuColor of -1 means no color was supplied, so the accent is read from the toolbar
	 * theme's text color; any other value is used directly. The shuffle and repeat buttons get the
	 * inactive tint here, and the update indicator methods then retint whichever mode is active.
	 */
	private void applyToolbarColors(int menuColor) {
		if (menuColor == -1) {
			int menuStyle = ThemeAttrs.getThemeResourceId(this, R.attr.toolbar_theme);
			if (menuStyle != 0) {
				accentColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainAttributes(this, menuStyle));
			}
		} else {
			accentColor = menuColor;
		}
		inactiveColor = accentColor;
		int menuStyle = ThemeAttrs.getThemeResourceId(this, R.attr.toolbar_theme);
		if (menuStyle != 0) {
			// Secondary text color of the toolbar theme, with accentColor passed as its fallback.
			inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainAttributes(this, menuStyle), accentColor);
		}
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * A swatch of -1 means none was found; then the controls keep their background and only the
	 * colors from defaultColor are applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(defaultColor);
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public void onTrackClicked(int position) {
		if (position >= 0) {
			playTrack(position);
			Analytics.logEvent("Audio", "Play", "Audio211418");
		}
	}

	/**
	 * Play hands this screen's playlist to the service before starting it, so pressing play takes
	 * the service over from any other screen; prev and next only move the local index when the
	 * service plays something else.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The index comes from the playlist, and may be -1 when no track is current;
					// without a playlist it is 0.
					intent.putExtra("com.mivorio.dev628627.app688396.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev628627.app688396.extra.PLAYER_TYPE", 0); // Local
					startService(intent);
					Analytics.logEvent("Audio", "Play", "Audio211418");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes, and the repeat button cycles
				// OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each time with a short toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The local list is reshuffled first. The service's list is reshuffled only when its order
	 * differs from the local one, so when both fields hold the same object the list is not
	 * shuffled twice. The mode is then stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist shuffledPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (shuffledPlaylist != null) {
			shuffledPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !shuffledPlaylist.hasSameOrder(playlist)) {
					shuffledPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// commit writes synchronously, so the next getShuffleMode call reads the new value.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service, the local playlist and the REPEAT_MODE preference are all updated, so
	 * getRepeatMode returns the same mode from any of its sources.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Show toast, reusing object

	private void showToast(String text) {
		// One Toast object is reused, so fast toggles replace the text of the visible toast
		// instead of queueing new ones.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE only retints the current icon; SEQUENTIAL resets the standard shuffle icon and
	 * applies the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			Drawable icon;
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(icon);
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ALL_TRACKS and OFF share one icon and differ only in tint; ONE_TRACK switches to the repeat
	 * one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			Drawable icon;
			switch (mode) {
				case ALL_TRACKS:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(icon);
					view.setColorFilter(ThemeAttrs.getThemeColor(this, R.attr.colorPrimary));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					view.setImageDrawable(icon);
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(icon);
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Both dialogs are managed: showDialog creates each one once and onPrepareDialog refills it
	 * before every showing, so the content comes from the trackInfo fields, not from this method.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// OK and cancel clear showingTrackInfo, so rotating the screen
								// afterwards will not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and drops the pending
				// item, and removeDialog makes the next request build a fresh dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For DIALOG_TRACK_INFO this copies the stored texts into the views; for DIALOG_PROGRESS it
	 * starts the fetch that will later close it and open DIALOG_TRACK_INFO.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// A missing title is shown as track_has_no_title; the other sections are
						// hidden entirely when empty.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Each optional section hides its heading, divider line and text together, so
					// no empty heading remains visible.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the view has laid out its
								// text; an immediate scrollTo could be clamped to the old content
								// height.
								scrollView.post(
										new Runnable() {
											public void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Copied to a final local so the callbacks below keep the item even after
			// pendingTrackItem is cleared.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams get their info from an HTML fetch; other items get metadata from
				// the asset or the file.
				if (item.type.isLiveStream()) {
					// Skip the station page if it was the last one that failed
					if (isNewTrackInfoHtml(item.uri)) {
						pendingTrackItem = item;
						// The listener also records a station whose 7.html was bad.
						HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio211418_TrackInfoLoadListener(this, item));
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{item.uri});
					} else {
						// The station's page was the last one recorded as bad, so the dialog opens
						// with empty shoutcast info without a new fetch.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					// Receives metadata that may be null; missing fields stay null and the title
					// falls back to the item's own title.
					MetadataCallback infoListener = new MetadataCallback() {
						@Override
						public void onMetadataLoaded(final MediaMetadata metadata) {
							final String title = (metadata != null) ? metadata.title : null;
							final String artist = (metadata != null) ? metadata.artist : null;
							final String album = (metadata != null) ? metadata.album : null;
							final String year = (metadata != null) ? metadata.year : null;
							trackInfoTask = null;
							pendingTrackItem = null;
							// The dialog work is posted to handler because removeDialog and
							// showDialog must run on the thread that owns the activity's dialogs.
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isLocalAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetTask;
						try {
							// Asset paths get the playlist folder as prefix; for example folder
							// music and uri a.mp3 open music/a.mp3. An empty folder leaves the uri
							// as is.
							String fileName = item.uri;
							String subfolder = playlist != null ? playlist.folder : null;
							if (subfolder != null && !"".equals(subfolder)) {
								fileName = subfolder + "/" + fileName;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						} catch (IOException e) {
							// When the asset cannot be opened, the request is cleared and a
							// fallback runnable is posted to show whatever info is available.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							// Fail
							if (handler != null) {
								// Called on UI thread because it creates a Dialog
								handler.post(new Audio211418_FallbackTrackInfoRunnable(this, item));
							}
						}
					} else {
						FileTrackInfoTask fileTask = new FileTrackInfoTask(infoListener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Fail: the progress dialog is closed with a toast
				if (handler != null) {
					// Without a pending item, a runnable that closes the progress dialog with a
					// toast is posted, and the failure is logged.
					handler.post(new Audio211418_TrackInfoToastRunnable(this));
				}
				Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * A null uri counts as already seen, so no fetch starts for it.
	 */
	private boolean isNewTrackInfoHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Package private helpers like this one let the listener and runnable classes named above
	 * reset the request from outside.
	 */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Resets the scroll so the next dialog opens at the top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
	}

	// Display shoutcast info
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Runs for live streams once the HTML listener finishes, or directly when the page is
		// known to be bad; the request is cleared before the post so a new one can start.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					// Set the title based on the item and shoutcast info
					if (info != null && info != ShoutcastInfo.empty()) {
						// The title puts a blank line between the station title and the song; for
						// example Radio and Tune give Radio, an empty line, then Tune.
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title +
									newline +
									newline +
									info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds five lines: online when streamStatus is non zero and offline
						// otherwise, then current and unique listeners, peak listeners, maximum
						// listeners and bitrate.
						StringBuilder builder = new StringBuilder();
						builder.append(info.streamStatus != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline));
						builder.append(newline);
						builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						builder.append(newline);
						builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						builder.append(newline);
						builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						builder.append(newline);
						builder.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = builder.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The uri is compared with lastBadHtml again here to log whether the page was
					// valid.
					if (isNewTrackInfoHtml(item.uri)) {
						Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	private void showConfirmDialog(final String message,
	                               final DialogInterface.OnClickListener positiveClickListener,
	                               final DialogInterface.OnCancelListener cancelListener) {
		// The same listener is used for OK and Cancel, so it must tell the two apart by the button
		// argument; back dismissal goes to cancelListener instead.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveClickListener)
				.setNegativeButton(android.R.string.cancel, positiveClickListener)
				.setOnCancelListener(cancelListener);
		final Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The refresh item is kept only when needRefreshAction is true. A spinner requested before the
	 * menu existed is shown now that refreshMenuItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (allowShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls an overload of the superclass with the inflater and a true flag.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes every time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Set checked state for shuffle mode:
				Playlist.ShuffleMode mode = getShuffleMode();
				item = submenu.findItem(
						(mode == Playlist.ShuffleMode.SEQUENTIAL)
								?
								R.id.shuffle_mode_off
								:
								R.id.shuffle_mode_on
				);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Set checked state for repeat mode
				int modeId;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						modeId = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu actions for share, stop, refresh and the mode submenus; unhandled ids go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.share:
				// Share text prefers the service's now playing title and web uri; with nothing
				// loaded it describes the playlist's current item, and with no text at all it
				// falls back to the app label.
				String text = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasWebUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabel));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The scroll position and state are saved before rebuilding, then the playlist is
			// expanded again from resources.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				Analytics.logEvent("Audio", "Refresh", "Audio211418");
				Analytics.logDetail("Audio", "Refresh", null);
				break;
			// handled stays false for the shuffle entries, so the superclass also receives these
			// items after the mode is set.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// The repeat entries are handled only when a playlist exists; otherwise the item goes
			// to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Coming back to the screen refreshes an expandable playlist: an EXPANDED status expands
	 * again, and a SAVED status reloads the file if it is less than a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdBanner.onActivityRestart();

			PlaylistStatus status = Audio211418_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The scroll position is saved on every pause, so refreshList can restore it on the next
	 * build.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (-1) replaced by 0, plus the playback
	 * state name and current index of the playlist.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Save scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = layoutManager.findFirstCompletelyVisibleItemPosition();
				if (index == RecyclerView.NO_POSITION) {
					index = 0;
				}
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Rebinds the services and registers all receivers each time the screen becomes visible;
	 * onStop releases them in the same groups.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

		// This service is used to start playback and we also bind to it
		if (!serviceBound) {
			// serviceStarting keeps a bind that is still connecting from being requested again.
			if (!serviceStarting) {
				serviceStarting = true;
				Intent intent = new Intent("com.mivorio.dev628627.app688396.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev628627.app688396.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound on every start without a bound check; onStop unbinds it on
		// every stop.
		bindService(new Intent("com.mivorio.dev628627.app688396.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheServiceConnection, BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev628627.app688396.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev628627.app688396.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev628627.app688396.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev628627.app688396.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev628627.app688396.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev628627.app688396.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev628627.app688396.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev628627.app688396.Audio211418.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app688396.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app688396.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			registerAppReceiver(cacheServiceReceiver, filter);
		}
		// Brings the seek bar in line with the service in case playback moved while the screen was
		// hidden.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels cache
	 * reconciliation, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio211418_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The play service is unbound only if a bind was made or is in progress.
		if (serviceBound || serviceStarting) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		// Cached views are dropped so the next lookups find the views again.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	// Blinks the current time while playback is paused
	private BlinkController blinkHandler = new BlinkController(new Runnable() {
		// Each run flips the current time between visible and invisible; BlinkController decides
		// when runs happen.
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and elapsed time from the service and reposts itself every 1000 ms
	 * while the service is playing; it stops once playback stops.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the elapsed time then shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						String time = TimeFormatter.format(position);
						setCurrentTime(time);
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Finds the seek bar again each call because onStop drops it. It is enabled only while the
	 * service plays this screen's playlist; the bar's maximum becomes the track duration so
	 * positions map directly to progress.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());

					// titleView is null after playTrack or onStop, so the title is rewritten from
					// the service here.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String time = TimeFormatter.format(position);
						setCurrentTime(time);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						String totalTime = TimeFormatter.format(duration);
						setTotalTime(totalTime);
					} else {
						setTotalTime("0:00");
					}

					// The repeating progress update starts only while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only changes from the user seek, and only when the service is playing this
				// playlist; the elapsed label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String time = TimeFormatter.format(progress);
							setCurrentTime(time);
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With no service or another playlist playing, the bar cannot be dragged.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Records the text in statusText even when the title view is missing, so it is still saved on
	 * rotation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Pause shows only when the given state is playing and the service plays this screen's
	 * playlist; otherwise play shows.
	 */
	private void updatePlayPauseButtons(boolean playbackState) {
		boolean currentPlaylist = isPlayingCurrentPlaylist();
		boolean playing = playbackState && currentPlaylist;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Joins title and any of artist, album and year in parentheses, then a web uri, and wraps the
	 * result in the listening_to string. For example Song with artist A and year 1999 gives Song
	 * (A, 1999). An item without a title uses its uri alone, and a null item gives an empty
	 * description.
	 */
	private String describeItem(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				description = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				if (audioItem.hasWebUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					description = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Cancels a running track info task so its callback does not open dialogs on a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Syncs cache with local files.
	 */
	final class CacheStateTask extends AsyncTask {
		/**
		 * The enclosing activity, set by cacheServiceConnection before execute; the task reads its
		 * playlist and services from this field.
		 */
		Audio211418 activity;

		@Override
		protected final void onCancelled() {
			// Nothing to do here
		}

		/**
		 * Runs off the main thread and walks the playlist, stopping early when cancelled.
		 * Downloaded entries whose file is missing are marked not downloaded; queued entries start
		 * downloading when resume downloads is enabled; entries still marked playing or streaming
		 * that are not the service's current track become STOPPED; the current track gets PLAYING,
		 * STREAMING or PAUSED from the service.
		 */
		@Override
		protected final Object doInBackground(Object[] noParams) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// When the cache setting is off, fileExists stays false below, so every downloaded
				// entry is marked not downloaded.
				boolean checkFiles = AppSettings.isCacheEnabled();
				boolean queuedDownloadEnabled = AppSettings.isResumeDownloadsEnabled();
				if (activity.audioService != null) {
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used so no row
					// matches as current.
					AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean currentItemWithSameUri = audioItem.isSameTrack(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// Downloaded items count only while their file is checked and present
									boolean fileExists = false;
									if (checkFiles && activity.cacheService != null && uri != null && uri.length() > 0) {
										fileExists = new File(activity.cacheService.getPath(uri)).exists();
									}
									if (!fileExists) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								CacheItem.CacheItemState state = cacheItem.state;
								// Resuming queued downloads depends on the app setting and skips
								// live streams and items that cannot be downloaded.
								if (queuedDownloadEnabled && (state == CacheItem.CacheItemState.QUEUED)) {
									// Start download
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
									// Playing status may not have been updated
									if (!playing || !currentItemWithSameUri) {
										activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
										changed = true;
									}
								}
							}
							// This runs for the current item whether or not it has a cache entry,
							// so it gets a state as soon as it plays.
							if (playing && currentItemWithSameUri) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound play service only the file check runs; playback states are
					// left as they are.
					for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (checkFiles && activity.cacheService != null && uri != null && uri.length() > 0) {
										fileExists = new File(activity.cacheService.getPath(uri)).exists();
									}
									if (!fileExists) {
										activity.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// The result tells onPostExecute whether any entry changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task leaves the list alone; otherwise the adapter is redrawn only if an
			// entry changed.
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Holds the running reconciliation so onStop can cancel it; a new task is created on every
	 * cache service connect.
	 */
	private CacheStateTask cacheSyncTask;
}
