/*
 * Shows a playlist of audio tracks in a RecyclerView above a control bar. Playback runs through a
 * bound AudioService and download state through a bound AudioCacheService, both bound in onStart
 * and released in onStop together with four broadcast receivers. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded by the Audio211412_PlaylistManager service,
 * whose broadcasts replace the playlist field and hand it to the player. Repeat and shuffle modes
 * are kept in shared preferences and copied into both the local and the service playlist.
 * Per-track context menus set sounds through a settings-then-storage permission chain, share text,
 * open track info dialogs filled by background tasks, and control cache downloads.
 */
package com.mivorio.dev628627.app688396;

import android.Manifest;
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
 * Acts as the click listener for every control-bar button and as the adapter's callback for row
 * taps and row context menus, so all user input on the list and controls arrives in this class.
 */
public class Audio211412
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.PlaylistContextListener {

	/**
	 * Dialog ids for showDialog; the info dialog (2) is opened by showTrackInfo once the progress
	 * dialog (3) has fetched the data.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_HTML_PROGRESS = 3;
	/**
	 * Request codes double as pendingRequestType values and are passed to requestPermissions, so
	 * onRequestPermissionsResult switches on the same numbers to pick the sound type.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;
	/**
	 * Menu group ids: the group picks the action in onContextItemSelected, while each menu item's
	 * own id carries the playlist position it acts on.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE_TRACK = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_FORGET_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_STREAM = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
	private static final String ACTIVITY_TYPE = "Audio";
	/**
	 * Used as the playlistId of every playlist this activity builds, whether built from resources
	 * in onCreate or handed to the manager in expandPlaylist.
	 */
	private static final String PLAYLIST_FOLDER_PATH = "Audio211412/playlist_688396_628627_211412";
	/**
	 * File name given to the playlist manager for both LOAD and SAVE, so a saved playlist is the
	 * one loaded next time.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio211412_playlist.json";

	/**
	 * Static, so one checker is shared by every instance of this activity; read only by
	 * isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@SuppressWarnings("FieldCanBeLocal") private int toolbarColor;
	/**
	 * Last text put in the track title view; it survives recreation through the bundle and is
	 * compared with the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Set when the player binding connects and cleared only in onDestroy, so it stays null until
	 * the first connection; nearly every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Started each time the cache service connects and cancelled in onStop so it does not keep
	 * scanning after the activity stops.
	 */
	private UpdateCacheStateTask cacheStateTask;

	/**
	 * Root of the info dialog, inflated once in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Saved scroll offset of the info dialog; onPrepareDialog scrolls back to it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The text sections of the info dialog, written by showTrackInfo, saved in the bundle and
	 * restored in onCreate so a recreated dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while track info is being fetched; it is saved as a parcelable and, when restored
	 * in onCreate, makes the playlist load with a max age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running background fetch; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile so a value written on another thread is seen by isNewTrackInfo on the main
	 * thread; saved across recreation under LastBad7Html.
	 */
	volatile String lastBadTrackInfoHtml;
	/**
	 * True when the track resources describe an expandable playlist; then the playlist is loaded
	 * and saved through the manager instead of being built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the list and the service are ready; each
	 * place that checks it clears it afterwards.
	 */
	private boolean needsReload;
	private boolean retainingInstance;
	/**
	 * The main list view.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null whenever the inflated menu has no refresh item; startRefreshAnimation then only records
	 * the request in progressRequested.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation was asked for before the menu item existed; onCreateOptionsMenu
	 * starts the animation and clears it.
	 */
	private boolean progressRequested;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * kept across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * True from showTrackInfo until the info dialog is dismissed or cancelled; onPrepareDialog
	 * fills the views only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown on screen; it may be swapped for the service's own instance when both
	 * describe the same list, so index and state are then shared.
	 */
	private Playlist playlist;
	private CacheBinding cacheListener;
	/**
	 * The seek bar for the player ControlBar.
	 */
	private SeekBar seekBar;
	/**
	 * The time code display in the player ControlBar.
	 */
	private TextView currentTimeView;
	/**
	 * The total time for the current item in the player ControlBar.
	 */
	private TextView totalTimeView;
	/**
	 * Views below are looked up lazily; trackTitleView is set back to null in playTrack and onStop
	 * so the next updateControls looks it up and rewrites the title.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Label resource id, -1 until onCreate resolves it; the share actions fall back to this label
	 * when they have no track text.
	 */
	int appLabel = -1;
	/**
	 * A ringtone request waiting on a dialog, the system settings screen or a permission prompt;
	 * -1 in both fields means no request is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemId = -1;
	/**
	 * Read from the podcast preferences in onStart; the intents built here pass PLAYER_TYPE 0
	 * whatever this holds.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Defaults until applyThemeColors replaces them: defaultIconColor tints controls and active
	 * mode icons, iconTint tints inactive mode icons.
	 */
	private int defaultIconColor = 0xDF_FF_FF_FF;
	private int iconTint = 0xDF_FF_FF_FF;
	/**
	 * serviceStarting is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds if either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Gate which context-menu entries are added and whether their handlers act; all four start
	 * true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Boolean flag for current time blinking state.
	 */
	private boolean blinkOn = false;
	/**
	 * Handler to execute code on the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Receives the player binding; on connect it reconciles the activity's playlist with whatever
	 * the service already holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service exposes itself through the binder's serviceReference, read with get().
			LocalBinder binder = (LocalBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updateControls();
			// A paused player is shown by blinking the current-time text.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// When the service holds a non-empty list that isSamePlaylist reports equal, the
			// activity adopts the service's instance so both share one index and state; when it
			// holds none, the activity's list is pushed into it; a different non-empty list is
			// left playing.
			if ((playlist != null) && (audioService != null)) {
				Playlist streamingPlaylist = audioService.getPlaylist();
				if ((streamingPlaylist != null) && (streamingPlaylist.size() != 0)) {
					if (playlist.isSamePlaylist(streamingPlaylist)) {
						playlist = streamingPlaylist;
						// Each time the playlist is handed over, resume position goes to 0 and
						// auto-resume is turned off.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(streamingPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}

				// A reload requested before the connection existed is carried out now by playing
				// the first track.
				if (needsReload) {
					playTrack(0);
					needsReload = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache binding, switches the service to this activity's cache file and starts a
	 * fresh scan of the playlist's cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// The cache file name is specific to this activity, so each activity's download
			// records stay apart.
			cacheService.switchCache("Audio211412_cache.dat");
			// A new task is made on every connection; onStop cancels the current one.
			cacheStateTask = new UpdateCacheStateTask();
			cacheStateTask.activity = Audio211412.this;
			cacheStateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Blink controller for the current time text.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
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
	 * Moves the seek bar and time label once a second while the player is playing; it stops
	 * reposting itself as soon as isPlaying is false, and updateControls posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			final SeekBar s = seekBar;
			if (s != null) {
				final int pos = audioService.getCurrentPosition();
				// A position of -1 means the player has none; the label then reads 0:00.
				if (pos != -1) {
					s.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					s.setProgress(pos);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					s.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * False for null and for the one URI whose 7.html last proved bad (codes -1 and -3, as
	 * Audio211412_TrackInfoLoadListener records; a failed connection is not). Only the latest such URI is
	 * remembered, and it survives rotation through onSaveInstanceState.
	 */
	private boolean isNewTrackInfo(final String uri) {
		return (uri != null) && !uri.equals(lastBadTrackInfoHtml);
	}

	/**
	 * False without a bound cache service or for a null or empty uri; otherwise true only when a
	 * file exists at the path the cache service gives for that uri.
	 */
	private boolean isCachedFileExists(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Clears both fields that mark a track info fetch as in progress.
	 */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Sets the saved scroll offset to 0, so the next info dialog opens at the top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
	}

	/**
	 * May be called from a background task, so all view and dialog work is posted to the main
	 * thread through handler. Example: item title "Radio X" with song title "Song Y" gives a
	 * dialog title of "Radio X", two line separators, then "Song Y".
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next showDialog
					// builds a new one.
					removeDialog(DIALOG_HTML_PROGRESS);

					// empty() is compared by reference, so only that exact instance counts as no
					// station info.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						final String ls = System.getProperty("line.separator");
						String stationNameAndGenre;
						if (shoutcastInfo.getSongTitle().length() > 0) {
							stationNameAndGenre = item.title + ls + ls + shoutcastInfo.getSongTitle();
						} else {
							stationNameAndGenre = item.title;
						}
						trackInfoTitle = stationNameAndGenre;

						String status;
						// A non-zero streamStatus is shown as online and zero as offline.
						if (shoutcastInfo.streamStatus != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}

						// Builds five lines: status, current and unique listeners, peak, maximum
						// and bitrate, joined by the platform line separator.
						trackInfoShoutcast = status + ls +
								getString(R.string.metadata_current_listeners,
										shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + ls +
								getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
								ls + getString(R.string.metadata_max_listeners,
								shoutcastInfo.maxListeners) + ls +
								getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so values from an earlier dialog do not
					// reappear; onPrepareDialog hides empty sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Set before showDialog because onPrepareDialog fills the views only while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label records whether this uri was the one last marked bad.
					if (isNewTrackInfo(item.uri)) {
						Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
					}
					else {
						Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * Reuses one Toast so rapid messages replace its text instead of queuing new toasts; null or
	 * empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);

				toast.show();
			}
		}
	}

	/**
	 * A fixed, private preferences file for repeat and shuffle modes, separate from the activity's
	 * own getPreferences file used for scroll and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev628627.app688396.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; a stored name that matches no constant makes valueOf
	 * throw. The playlist and service fallbacks are reached only when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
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
	 * Same scheme as getRepeatMode with PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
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
	 * Applies the mode to the service and the local playlist, updates the icon, stores the name,
	 * then toasts any non-empty message; null messages, as the options menu passes, show nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the value is stored before the next
				// getRepeatMode reads it.
				edit.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes show the plain icon in the dim iconTint; ONE_TRACK shows the
	 * repeat-one icon in full color; ALL_TRACKS shows the plain icon in full color.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttrs.getThemeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shuffles the local playlist first, then the service's playlist, toggling modes on both so
	 * the player and list agree.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist streamingPlaylist =
				(audioService != null) ? audioService.getPlaylist() : null;
		if (streamingPlaylist != null) {
			streamingPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When hasSameOrder reports that the service's playlist matches this one, it is
				// taken as already shuffled by the step above and is not shuffled a second time.
				final boolean needsShuffle =
						(playlist == null) || (!streamingPlaylist.hasSameOrder(playlist));
				if (needsShuffle) {
					streamingPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only changes the tint; the drawable stays whichever one was set before.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Syncs both mode indicators with the stored modes; called after a connection or a new
	 * playlist arrives.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The pause button shows only when playing is true and the service holds this playlist;
	 * otherwise play shows. When both buttons are found, one ends up visible and the other gone.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean b = playing && isPlayingCurrentPlaylist();
		if (b) {
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Despite the name, true whenever the service holds a playlist that isSamePlaylist matches,
	 * whether it is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		final Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
		final boolean b = audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(playerPlaylist);
		return b;
	}

	/**
	 * On API 23 (M) and above the system must grant write-settings; on older versions the check
	 * passes.
	 */
	private boolean canWriteSettings() {
		boolean b;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			b = Settings.System.canWrite(this);
		} else {
			b = true;
		}

		return b;
	}

	/**
	 * Forces the time view visible after stopping, so it does not stay hidden if blinking stopped
	 * in its off phase.
	 */
	private void stopBlinking() {
		if ((blinkController != null) && (currentTimeView != null)) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows and hides the time label alternately through blinkController until stopBlinking.
	 */
	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Looks up the seek bar if needed and returns it and the time label to the start.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * First step of setting a sound when write-settings is not granted: stores the pending
	 * request, then OK opens the system page for this package with request code 50, handled in
	 * onActivityResult; cancel or dismissal drops the request.
	 */
	private void handleWriteSettingsPermission(final int requestType, final int itemId) {
		pendingRequestType = requestType;
		pendingItemId = itemId;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev628627.app688396"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((pendingRequestType != -1) && (pendingItemId != -1)) {
						handleStoragePermission(pendingRequestType, pendingItemId);
					}
				} else {
					pendingRequestType = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Second step of setting a sound. If storage write is granted, the sound is set at once and
	 * the request cleared; otherwise a rationale dialog or a direct request follows, with the
	 * request type as request code.
	 */
	private void handleStoragePermission(final int requestType, final int itemId) {
		pendingRequestType = requestType;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType was set to requestType above, so the result
								// handler sees the same code.
								ActivityCompat.requestPermissions(Audio211412.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			switch (requestType) {
				case PERMISSION_REQUEST_SET_RINGTONE:
					setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_SET_NOTIFICATION:
					setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_SET_ALARM:
					setRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingItemId = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestType = -1;
		pendingItemId = -1;
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which value; a cancel goes
	 * to the separate cancel listener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", followed by
	 * the uri when the item has a web url. Without a title only the uri is used, and the result is
	 * always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		final StringBuilder sb = new StringBuilder();
		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			sb.append(item.title);

			final String artist = item.artist;
			final String album = item.album;
			final String year = item.year;
			final boolean hasArtist = artist != null && artist.length() > 0;
			final boolean hasAlbum = album != null && album.length() > 0;
			final boolean hasYear = year != null && year.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				sb.append(" (");
				if (hasArtist) {
					sb.append(artist);
					if (hasAlbum) {
						sb.append(", ").append(album);
					}
					if (hasYear) {
						sb.append(", ").append(year);
					}
				} else if (hasAlbum) {
					sb.append(album);
					if (hasYear) {
						sb.append(", ").append(year);
					}
				} else {
					if (hasYear) {
						sb.append(year);
					}
				}
				sb.append(")");
			}
			if (item.hasWebUrl()) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(item.uri);
			}
		} else {
			if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
				sb.append(item.uri);
			}
		}
		String msg = sb.toString();
		msg = getString(R.string.listening_to, msg);
		return msg;
	}

	/**
	 * Hands the manager an empty playlist carrying the id, modes and owner, plus the resource
	 * array ids, then starts the service; the filled list comes back as a PLAYLIST_EXPANDED
	 * broadcast, and the refresh animation runs until then.
	 */
	private void expandPlaylist() {
		final Intent i = new Intent(
				"com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio211412_PlaylistManager.class
		);

		final Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		b.playlistId = PLAYLIST_FOLDER_PATH;
		b.expandMode = Playlist.ExpandMode.AUTOMATIC;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = getRepeatMode();
		b.ownerClassName = getClass().getName();
		final Playlist p = b.build();
		Audio211412_PlaylistManager.setCurrentPlaylist(p);

		i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILES_RES_ID", R.array.Audio211412_track_files);
		i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio211412_track_titles);
		i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio211412_track_descriptions);
		i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio211412_track_types);
		i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshAnimation();
	}

	/**
	 * True when no telephony manager is available; false only when the device reports phone type
	 * NONE.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;
		final TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasPhoneService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasPhoneService;
	}

	@Override
	public final void onTrackClicked(int position) {
		if (position >= 0) {
			playTrack(position);
			Analytics.logEvent(ACTIVITY_TYPE, "Play", "Audio211412");
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
			// The cache items show where their handlers in onContextItemSelected act.
			PlaylistAdapter.addCacheItems(menu, position, item, playlist, audioService, cacheService != null);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.mivorio.dev628627.app688396.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.mivorio.dev628627.app688396.extra.PLAYER_TYPE", 0);
					startService(i);

					Analytics.logEvent(ACTIVITY_TYPE, "Play", "Audio211412");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					final Intent i = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();

						final RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent i = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						final RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode mode = getRepeatMode();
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
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRequested) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The result passes through the base class's three-argument overload.
		result = super.onCreateOptionsMenu(inflater, menu, result);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		final int id = item.getItemId();
		if (id == R.id.share) {
			String msg = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0) {
					// The no_track placeholder is never shared as now-playing text.
					if (!nowPlaying.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, nowPlaying);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasWebUrl()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += audioItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = describeTrack(playlist.getCurrentItem());
				}
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to,
						AppLabelHelper.getLabel(this, appLabel));
			}

			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			return true;
		} else if (id == R.id.stop) {
			handled = true;
			if (audioService != null) {
				final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.refresh) {
			handled = true;
			// Scroll and playback state are stored before the playlist is rebuilt by expanding.
			savePlaybackState();

			expandPlaylist();

			Analytics.logEvent(ACTIVITY_TYPE, "Refresh", "Audio211412");
			Analytics.logDetail(ACTIVITY_TYPE, "Refresh", null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.goto_current_track) {
			// This item only shows a toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final Playlist.ShuffleMode mode = getShuffleMode();
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int targetId;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					targetId = R.id.shuffle_mode_off;
				} else {
					targetId = R.id.shuffle_mode_on;
				}
				menuItem = subMenu.findItem(targetId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		final Playlist.RepeatMode repeatMode = getRepeatMode();
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int targetId;
				switch (repeatMode) {
					case OFF:
						targetId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						targetId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						targetId = R.id.repeat_mode_all;
						break;
					default:
						targetId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(targetId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if ((!serviceBound) && (!serviceStarting)) {
			serviceStarting = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// extra travel with the bind intent.
			final Intent i = new Intent("com.mivorio.dev628627.app688396.audio.action.START", null, this,  AudioService.class);
			i.putExtra("com.mivorio.dev628627.app688396.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.mivorio.dev628627.app688396.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app688396.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app688396.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev628627.app688396.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app688396.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev628627.app688396.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerAppReceiver(cacheReceiver, filter);
		}

		// On a first start audioService is still null here, so the seek bar is disabled until the
		// connection calls updateControls again.
		updateControls();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdBanner.onActivityRestart();
			PlaylistStatus status = Audio211412_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			final boolean saving = Audio211412_PlaylistManager.isSaving(this);
			if (!saving) {
				savePlaylist();
			}
		}

		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		// Unbound unconditionally, matching the unconditional bind in onStart.
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Release all relevant references to the UI so we don't leak it.
		trackTitleView = null;
		seekBar = null;

		// Clears progressRequested as well, so a later menu does not restart the animation.
		stopRefreshAnimation();
	}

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

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastBadTrackInfoHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressRequested);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Stores the first completely visible row, or 0 when none is, plus the playlist's playback
	 * state and current index; nothing is written before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) return;
		int oldFirstVisibleItemIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();
		if (oldFirstVisibleItemIndex == -1) {
			oldFirstVisibleItemIndex = 0;
		}

		// Save our playback state.
		SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor ed = p.edit();
			if (ed != null) {
				ed.putInt("listIndex", oldFirstVisibleItemIndex);
				if (playlist != null) {
					ed.putString("playerState", playlist.playbackState.name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	/**
	 * The playlist travels through the manager's static setter, so it must be set before the
	 * service starts.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.action.SAVE", null, this, Audio211412_PlaylistManager.class);
		i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio211412_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
	 * expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent i = new Intent("com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.action.LOAD", null, this, Audio211412_PlaylistManager.class);
		i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	/**
	 * Makes the service play newPlaylist while keeping its current track. If the service's list
	 * equals the old local list the state is just copied over; if it is a different playlist,
	 * nothing changes; otherwise the current item is located in newPlaylist by item, then by uri.
	 * Example: service playing item 3, which sits at 5 in the new list, so the new index becomes
	 * 5.
	 */
	private void mergePlaylistIntoStreamingPlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist streamingPlaylist = audioService.getPlaylist();
			if (streamingPlaylist != null) {
				if (!streamingPlaylist.isEqualTo(playlist)) {
					if (!streamingPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when it points at the item the service
					// is actually playing.
					int index = streamingPlaylist.getCurrentIndex();
					if ((index == -1) ||
							!AudioItem.areSameTrack(streamingPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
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

	/**
	 * Records the text in statusText so it can be restored after recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Replaces the refresh item with an indeterminate progress view; without the item the request
	 * waits in progressRequested.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressRequested = false;
		} else {
			// Queue this up for later when we have our action item.
			progressRequested = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressRequested = false;
	}

	/**
	 * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
	 * the saved row. A pending reload plays the first track when the service is stopped, or paused
	 * on a different playlist.
	 */
	private void setupList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio211412
				);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore our playback state.
			SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
			if (p != null) {
				final int listIndex = p.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (needsReload && (playlist != null) && (audioService != null)) {
				final boolean playlistMatches =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
					playTrack(0);
				}
				needsReload = false;
			}
		}
	}

	/**
	 * Sets the local index even when nothing is played; the service gets the playlist and a play
	 * intent only when the adapter has an item at that position and the service is bound.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;

			audioService.setAutoResume(false);
			final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev628627.app688396.extra.TRACK_INDEX", position);
			startService(i);
			// Clearing the view makes the next updateControls rewrite the title with the new
			// now-playing text.
			trackTitleView = null;

			if (!serviceBound) {
				serviceStarting = true;
				// If not yet bound, the play intent also serves as the bind intent, and the
				// connection callback updates the controls.
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Looks up the seek bar on each call; range, position, times, title and the once-a-second
	 * updater are set only when a track is loaded in a service holding this playlist.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The seekbar is only enabled if the player is attached and
		// playing this playlist.
		if (seekBar != null) {
			if ((audioService != null) &&
					(isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						// The title is written only when the view reference was cleared, so a
						// title set by a broadcast is not overwritten on every refresh.
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call; only user-driven changes seek, and only
				// while the service holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								// The time label follows the thumb even when no seek is sent.
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar2) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar2) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * A color of -1 means derive it from the toolbar theme's text color; iconTint comes from the
	 * theme's secondary text color, falling back to defaultIconColor. Controls and times use
	 * defaultIconColor, the mode indicators iconTint.
	 */
	private void applyThemeColors(final int color) {
		if (color == -1) {
			int toolbarThemeResourceId = ThemeAttrs.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResourceId != 0) {
				defaultIconColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainAttributes(this, toolbarThemeResourceId));
			}
		} else {
			defaultIconColor = color;
		}

		iconTint = defaultIconColor;

		final int toolbarThemeResourceId = ThemeAttrs.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResourceId != 0) {
			iconTint = ThemeAttrs.getSecondaryTextColor(
					ThemeAttrs.obtainAttributes(this, toolbarThemeResourceId), defaultIconColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(defaultIconColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(defaultIconColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(defaultIconColor);
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, when the index is invalid, for
	 * live streams, or for a ringtone on a device without phone service; otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int itemId, int type) {
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			// External storage is currently unavailable.
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(itemId)) {
				item = playlist.getItem(itemId);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else if ((!hasPhoneService()) &&
						(type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					final Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("com.mivorio.dev628627.app688396.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("com.mivorio.dev628627.app688396.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.mivorio.dev628627.app688396.SetRingtoneService.RINGTONE_TYPE", type);
					startService(i);
				}
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String name = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Handles player broadcasts only while the service holds this playlist, so broadcasts about
	 * another list leave this screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev628627.app688396.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.STATE");
					// valueOf throws if the STATE extra is missing or names no constant.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// A stopped player blanks the title unless it already shows the no_track
						// text.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						case Playing:
							updateControls();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}

					// Rows are redrawn after any state change so the playing marker follows the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev628627.app688396.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int seekPos =
								intent.getIntExtra("com.mivorio.dev628627.app688396.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
				} else if ("com.mivorio.dev628627.app688396.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String msg = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.NOW_PLAYING_TEXT");
					// Example: an empty text shows no_track; a non-empty text while stopped, with
					// a title other than no_track, shows an empty title.
					if ((msg == null) || (msg.length() == 0)) {
						msg = getString(R.string.no_track);
					} else if ((audioService != null) &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						msg = "";
					}
					setTrackTitle(msg);
				} else if ("com.mivorio.dev628627.app688396.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev628627.app688396.broadcast.ERROR".equals(action)) {
					final String error = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev628627.app688396.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev628627.app688396.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Takes playlists produced by the playlist manager: a loaded or expanded list replaces the
	 * local one and is pushed to the player; a list that could not be loaded is expanded instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced, so it compares the service with the old
				// list; true when the service has no playlist.
				boolean playlistEnabled =
						(audioService != null) &&
							((audioService.getPlaylist() == null) ||
							audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist p = Audio211412_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					// The stored modes win over whatever the loaded file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylistIntoStreamingPlaylist(playlist);

					setupList();

					updateModeIcons();

					// A freshly loaded list is saved back at once.
					savePlaylist();

					if (playlistEnabled) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateControls();

					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from the resources.
				expandPlaylist();
			} else if ("com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistEnabled =
						(audioService != null) &&
							((audioService.getPlaylist() == null) ||
							audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist p = Audio211412_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylistIntoStreamingPlaylist(playlist);

					setupList();

					updateModeIcons();

					if (playlistEnabled) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();

			} else if ("com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the refresh animation; other statuses are ignored.
				final String status = intent.getStringExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A download asked for with AUTOPLAY (DOWNLOADED or ALREADY_IN_CACHE) plays its track.
			if (intent.getBooleanExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", false) && (playlist != null)) {
				// The track is found by the FROM_URI extra; a uri not in the playlist gives -1 and
				// nothing plays.
				final int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FROM_URI"));
				if (index != -1) {
					playTrack(index);
				}
			}
		}
	}

	/**
	 * Scans the playlist against the cache on a worker thread, reading the activity's fields
	 * directly; it returns whether any cache entry changed, and onPostExecute then redraws the
	 * list.
	 */
	final class UpdateCacheStateTask extends AsyncTask {
		Audio211412 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cacheEnabled = AppSettings.isCacheEnabled();
				boolean autoDownload = AppSettings.isResumeDownloadsEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is used as the
					// current item for the comparisons below.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop ends early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// An entry marked downloaded is cleared when caching is off or its
								// file no longer exists.
								if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFileExists(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheItemState state = cacheItem.state;
								// With resume-downloads on, a QUEUED entry is downloaded again
								// with the same arguments as the plain Download action, if the
								// item is downloadable and not a live stream.
								if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING))
										&& (!playingThisPlaylist || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playingThisPlaylist && isCurrent) {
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
					// Without a service only the downloaded flags are checked.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(cacheEnabled && activity.isCachedFileExists(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean)o;
			// The list is redrawn only when the scan changed something and was not cancelled.
			if (!isCancelled() && result && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio211412_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int contrastingColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			final LinearLayout musicControls =
					(LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(contrastingColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

		setToolbarTitle(R.string.Audio211412_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btnPrev = (ImageButton)findViewById(R.id.prev);
		if (btnPrev != null) {
			btnPrev.setOnClickListener(this);
		}
		ImageButton btnNext = (ImageButton)findViewById(R.id.next);
		if (btnNext != null) {
			btnNext.setOnClickListener(this);
		}
		ImageButton indicatorShuffle =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat =
				(ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once, while the field still holds -1.
		if (appLabel == -1) {
			appLabel = AppLabelHelper.getLabelId(this);
		}

		boolean gettingTrackInfo = false;
		if (b != null) {
			showingTrackInfo =
				b.getBoolean("ShowingTrackInfo");
			lastBadTrackInfoHtml =
				b.getString("LastBad7Html");
			pendingTrackItem =
				b.getParcelable("GettingTrackInfo");
			// A restored pending item means a track info fetch was under way before recreation.
			gettingTrackInfo = (pendingTrackItem != null);
			trackInfoTitle = b.getString("TrackInfoTitle");
			trackInfoAlbum = b.getString("TrackInfoAlbum");
			trackInfoArtist = b.getString("TrackInfoArtist");
			trackInfoYear = b.getString("TrackInfoYear");
			trackInfoShoutcast = b.getString("TrackInfoShoutcast");
			trackInfoDescription = b.getString("TrackInfoDescription");
			trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
			statusText = b.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRequested = b.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = b.getBoolean("NeedRefreshAction");
			playlistExpandable = b.getBoolean("PlaylistIsExpandable");
		}

		needsReload = false;
		// Nothing new is started while the manager is already loading; the restored flags are
		// kept, or recomputed on a fresh start.
		if (!Audio211412_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio211412_track_types,
					R.array.Audio211412_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Example: with no info dialog showing or being fetched the maximum age is
				// DAY_IN_MILLIS, 86,400,000 ms; otherwise 0 is passed.
				loadPlaylist(
						(((!showingTrackInfo) &&
							(!gettingTrackInfo)) ?
								DateUtils.DAY_IN_MILLIS : 0L)
				);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once.
				final Playlist.PlaylistBuilder b2 = new Playlist.PlaylistBuilder(this);
				b2.playlistId = PLAYLIST_FOLDER_PATH;
				final Playlist.PlaylistBuilder tracks = b2.fromResources(
						this,
						R.array.Audio211412_track_files,
						R.array.Audio211412_track_titles,
						R.array.Audio211412_track_descriptions,
						R.array.Audio211412_track_types
				);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				setupList();
			}
		} else {
			if (b == null) {
				refreshNeeded = Playlist.isExpandable(this, R.array.Audio211412_track_types,
						R.array.Audio211412_track_files);
				playlistExpandable = refreshNeeded;
			}
			// Otherwise the previously set state of refreshNeeded and
			// playlistExpandable is kept from the restored instance.
			if (Audio211412_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// While this activity is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdBanner.setup(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);

		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Colors come from the theme until onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater i = LayoutInflater.from(this);
				trackInfoView = i.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i2) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case DIALOG_HTML_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_HTML_PROGRESS);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					final String title = trackInfoTitle;
					if ((title != null) && (title.length() > 0)) {
						tv.setText(title);
					} else {
						// An empty title shows the track_has_no_title text instead.
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				//
				// ALBUM
				//
				trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length()) > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				//
				// YEAR
				//
				trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				//
				// SHOUTCAST
				//
				trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				//
				// DESCRIPTION
				//
				trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_HTML_PROGRESS) {
			// Live streams go to HtmlFetchTask, local assets to AssetInfoTask and other items to
			// FileTrackInfoTask; each result comes back through a listener.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A URI whose 7.html last proved bad is not fetched again, and the dialog
					// opens with the item's own data.
					if (isNewTrackInfo(item.uri)) {
						pendingTrackItem = item;
						// The listener records a bad 7.html before showTrackInfo, so that its
						// analytics label sees the failure.
						final HtmlFetchTask task = new HtmlFetchTask(new Audio211412_TrackInfoLoadListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					final MetadataCallback listener = new Audio211412_MetadataShowListener(this, item);
					if (item.isLocalAsset()) {
						final AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							final String uri = item.uri;
							final String folder = (playlist != null) ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" give the asset path
							// "music/a.mp3"; a null or empty folder uses the uri alone.
							final String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException iox) {
							iox.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new Audio211412_FallbackTrackInfoRunnable(this, item));
							}
						}
					} else {
						final FileTrackInfoTask task = new FileTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to describe, the progress dialog is closed with a toast.
				if (handler != null) {
					handler.post(new Audio211412_TrackInfoToastRunnable(this));
				}
				Analytics.logDetail(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		final int id = item.getItemId();
		if (id != -1) {
			final int menuItemType = item.getGroupId();
			switch (menuItemType) {
				case MENU_GROUP_SET_RINGTONE: {
					if (ringtoneAllowed) {
						// Setting a sound needs write-settings first, then storage permission;
						// each step resumes the next when granted.
						if (canWriteSettings()) {
							handleStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, id);
						} else {
							handleWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, id);
						}
					}
					break;
				}
				case MENU_GROUP_SET_NOTIFICATION_SOUND: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							handleStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, id);
						} else {
							handleWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, id);
						}
					}
					break;
				}
				case MENU_GROUP_SET_ALARM_SOUND: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							handleStoragePermission(PERMISSION_REQUEST_SET_ALARM, id);
						} else {
							handleWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, id);
						}
					}
					break;
				}
				case MENU_GROUP_SHARE_TRACK: {
					if (shareAllowed) {
						Intent i = null;
						// Get the context menu item that was selected (the selected track.)
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(id);
							if (item2 != null) {
								final String msg = describeTrack(item2);
								final String extra =
										(msg.length() == 0) ?
												getString(R.string.listening_to,
														AppLabelHelper.getLabel(this, appLabel)) :
												msg;
								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, extra);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (i != null) {
							startActivity(i);
						}
					}
					break;
				}
				case MENU_GROUP_TRACK_INFO: {
					if (playlist != null) {
						final AudioItem menuTrackItem = playlist.getItem(id);
						if (menuTrackItem != null) {
							pendingTrackItem = menuTrackItem;
							showDialog(DIALOG_HTML_PROGRESS);
						}
					}
					break;
				}
				case MENU_GROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						final AudioItem pi = playlist.getItem(id);

						if ((pi != null) && (pi.isDownloadable()) && (!pi.type.isLiveStream())) {
							if (cacheService != null) {
								// With the cache service bound the download starts directly with
								// autoplay; otherwise an intent with AUTOPLAY true is sent and
								// AudioCacheServiceReceiver plays the track when it arrives.
								cacheService.download(pi.uri, false, true);
							} else {
								final Intent i = new Intent(
										"com.mivorio.dev628627.app688396.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								i.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", pi.uri);
								i.putExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", true);
								startService(i);
							}
							Analytics.logEvent(ACTIVITY_TYPE, "Play", "Audio211412");
						}
					}
					break;
				}
				case MENU_GROUP_DOWNLOAD: {
					if (playlist != null) {
						final AudioItem pi = playlist.getItem(id);

						if ((pi != null) && (pi.isDownloadable()) && (!pi.type.isLiveStream())) {
							if (cacheService != null) {
								cacheService.download(pi.uri, false, false);
							} else {
								final Intent i = new Intent(
										"com.mivorio.dev628627.app688396.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								i.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", pi.uri);
								i.putExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					break;
				}
				case MENU_GROUP_FORGET_DOWNLOAD: {
					if ((playlist != null) && (cacheService != null)) {
						final AudioItem pi = playlist.getItem(id);
						if (pi != null) {
							cacheService.cancelDownload(pi.uri);
						}
					}
					break;
				}
				case MENU_GROUP_PLAY: {
					playTrack(id);

					Analytics.logEvent(ACTIVITY_TYPE, "Play", "Audio211412");
					break;
				}
				case MENU_GROUP_PLAY_STREAM: {
					playTrack(id);

					Analytics.logEvent(ACTIVITY_TYPE, "Play", "Audio211412");
					break;
				}
				case MENU_GROUP_PAUSE: {
					if ((audioService != null) &&
							(playlist != null)) {
						// Pause and stop act only when the service holds this playlist and this
						// row is its current index.
						final boolean b = ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
								playlist.isCurrentIndex(id));
						if (b) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							final Intent i = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(i);
						}
					}
					break;
				}
				case MENU_GROUP_STOP: {
					if ((audioService != null) &&
							(playlist != null)) {
						final boolean b = ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
								playlist.isCurrentIndex(id));
						if (b) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							final Intent i = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(i);
						}
					}
					break;
				}
				case MENU_GROUP_RESET_POSITION: {
					if ((audioService != null) &&
							(playlist != null)) {
						boolean updateUI;
						// The current track is also rewound in the player; any other track only
						// has its saved cache progress reset, and without a cache service nothing
						// changes.
						if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
								playlist.isCurrentIndex(id)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(id), 0);
							}
							updateUI = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(id), 0);
							updateUI = true;
						} else {
							updateUI = false;
						}

						if (updateUI) {
							final RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case MENU_GROUP_DELETE_DOWNLOAD: {
					if (playlist != null) {
						final AudioItem pi = playlist.getItem(id);

						if (pi != null) {
							if (cacheService != null) {
								cacheService.deleteItem(pi.uri);
							} else {
								final Intent i = new Intent(
										"com.mivorio.dev628627.app688396.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								i.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", pi.uri);
								startService(i);
							}
						}
					}

					break;
				}
				default:
					// Unhandled groups fall through to super.
					handled = false;
			}
		} else {
			handled = false;
		}

		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
}
