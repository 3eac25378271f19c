/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService and manages per-track
 * download caching through a bound AudioCacheService. The playlist is either built from resource
 * arrays in onCreate or loaded and expanded by Audio211420_PlaylistManager, whose broadcasts
 * replace the playlist field and hand it to the service. onStart binds both services and registers
 * four receivers, and onStop undoes all of it, so service and view fields are live only between
 * those calls. Shuffle and repeat modes are stored in shared preferences and copied into both the
 * activity's and the service's playlists. Context-menu groups lead to setting a ringtone (behind
 * write-settings and storage permission steps), sharing, a track info dialog and cache actions.
 */
package com.mivorio.dev628627.app688396;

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
 * Acts as the click listener for the transport buttons and as the adapter's track-click and
 * context-menu listener, so PlaylistAdapter calls back into onTrackClicked and
 * onCreateTrackContextMenu with plain track indices.
 */
public class Audio211420 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistContextListener {

  /**
   * The string resource of the app's label; -1 until onCreate resolves it.
   */
  int appLabel = -1;

  /**
   * Shared by every instance of this activity; isParentReachable asks it about the "material"
   * parent.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private static boolean enabled = true;

  /**
   * Swatch color received in onToolbarSwatchReady, painted onto the music controls bar.
   */
  private int toolbarColor;

  /**
   * Each receiver field is null while unregistered: onStart creates and registers one only when
   * its field is null, and onStop unregisters it and nulls the field so the next onStart registers
   * a fresh one.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /**
   * Created on each cache service connection and cancelled in onStop, so at most one sync runs per
   * start cycle.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Menu group of a ringtone request waiting on a permission step: 1 ringtone, 2 notification, 3
   * alarm; -1 means nothing is waiting. It survives the trip to the settings screen or the
   * permission prompt and is reset to -1 once that trip ends.
   */
  private int pendingType = -1;
  /**
   * Track index paired with pendingType; -1 when no request is waiting.
   */
  private int pendingTrackIndex = -1;
  /**
   * Player type read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Single reused toast, so rapid mode toggles replace the shown text instead of queueing several
   * toasts.
   */
  private Toast toast = null;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; saved in instance
   * state and compared against the no_track placeholder by the service receiver.
   */
  private String statusText;

  /**
   * Root of the track info dialog (id 2), inflated in onCreateDialog; onSaveInstanceState reads
   * its scroll view position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track info description, saved across recreation and reapplied by a
   * posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are filled by setTrackInfoText, shown by onPrepareDialog for dialog 2
   * and round-tripped through the instance state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched for the progress dialog (id 3); non-null while a fetch is
   * pending. It is saved as a parcelable so a recreated activity knows a fetch was under way and
   * loads the playlist with max age 0.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Background task fetching track info; cancelled by onDestroy or by cancelling the progress
   * dialog.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A live stream item whose uri equals this value is not fetched again; isNewTrackInfoHtml
   * compares against it.
   */
  volatile String lastBadTrackInfoHtml;

  /**
   * True when the resource arrays describe a playlist that the manager must expand; decides
   * between manager loading and a direct resource build, and whether onStop saves the playlist.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next service connection or adapter refresh starts track 0 and clears the flag.
   */
  private boolean refreshPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean configRetained;

  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;

  /**
   * Primary tint for controls, an ARGB value with alpha 0xDF; recomputed by applyThemeColors from
   * the toolbar theme or a swatch text color.
   */
  private int defaultColor = 0xDFFFFFFF;
  /**
   * Secondary tint used for inactive shuffle and repeat indicators; falls back to defaultColor
   * when the theme gives none.
   */
  private int toolbarIconColor = 0xDFFFFFFF;

  /**
   * The menu's refresh item, set in onCreateOptionsMenu only when needRefreshAction is true; the
   * spinner is shown by swapping its action view.
   */
  private MenuItem refreshMenuItem;

  /**
   * Records that a spinner was requested before the options menu existed; onCreateOptionsMenu
   * replays it once the refresh item is known.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh menu item is kept; true for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is shown; onPrepareDialog fills the dialog only when it is
   * set.
   */
  boolean showingTrackInfo;

  private Playlist playlist;

  private AudioService audioService;
  /**
   * serviceBinding is set as soon as bindService is called so a second onStart before the
   * connection arrives does not bind again; onStop unbinds if either flag is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private CacheBinding pendingCacheInfo;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareMenuEnabled = true;

  private boolean blinkOn = false;
  /**
   * While paused, each tick toggles the current-time label between visible and invisible; blinkOn
   * holds the visibility the next tick applies.
   */
  private BlinkController blinkTimer = new BlinkController(new Runnable() {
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
   * Created without a looper argument, so posts run on the thread that constructs the activity;
   * showTrackInfo and the track info errors go through it.
   */
  private final Handler handler = new Handler();

  private int lastRotation = -1;

  /**
   * Player connection: once bound, the seek bar and pause blink are refreshed and the activity's
   * playlist is reconciled with the service's before indicators are synced.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder carries a reference to the service; the cast requires that the bound service is
      // an AudioService.
      audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }
      // If the service already holds a non-empty playlist with the same identity, the activity
      // adopts the service's instance so the indices and states it shows match playback. If the
      // service holds none or an empty one, ours is handed over. A different non-empty playlist is
      // left alone, and the prev and next buttons then move only the local index.
      if (playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(audioServicePlaylist)) {
            playlist = audioServicePlaylist;
            audioService.resumePosition = 0;
            audioService.setAutoResume(getAutoPlayDefault());
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioServicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoResume(getAutoPlayDefault());
        }
        // A pending refresh starts the first track once the service is available.
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }
      // Runs even when no playlist exists, so the indicators reflect the stored modes.
      syncPlaybackIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Cache connection: points the service at this activity's cache file and then starts a
   * CacheSyncTask to reconcile cache entries with the playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      // Selects this activity's cache file before the sync task reads any entry.
      audioCacheService.switchCache("Audio211420_cache.dat");
      // The task reads the activity's fields from its background thread, so activity must be set
      // before execute.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio211420.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioCacheService keeps its last reference.
      cacheServiceBound = false;
      pendingCacheInfo = null;
    }
  };

  /**
   * Moves the seek bar and current time once a second; it reschedules itself only while the
   * service reports playing, so the loop ends when playback stops and updateSeekBar restarts it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getCurrentPosition();
          // A position of -1 means the service has none; the label then shows 0:00.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for a track. With title "Song", artist "A", no album and year "1999" the
   * inner text is "Song (A, 1999)"; a web URL is appended after a space. Without a title the inner
   * text is the uri, or empty when there is none. The result is always wrapped in the listening_to
   * format string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String nowPlayingText;
    if (item != null) {
      nowPlayingText = item.title;
      if (nowPlayingText != null && nowPlayingText.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        if (haveArtist || haveAlbum || haveYear) {
          String details = nowPlayingText + " (";
          if (haveArtist) {
            details += artist;
            if (haveAlbum) {
              details += ", " + album;
            }
            if (haveYear) {
              details += ", " + year;
            }
          } else if (haveAlbum) {
            details += album;
            if (haveYear) {
              details += ", " + year;
            }
          } else if (haveYear) {
            details += year;
          }
          nowPlayingText = details + ")";
        }
        if (item.hasWebUrl()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          nowPlayingText = item.uri;
        } else {
          nowPlayingText = "";
        }
      }
    } else {
      nowPlayingText = "";
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * Maps a RingtoneManager type to its display name for error toasts; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String name;
    switch (ringtoneType) {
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio211420_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Wires the controls, restores saved state and then either asks the playlist manager for the
   * playlist or builds it from resources; the order matters because the load decision reads
   * restored flags.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio211420_activity_title);

    // The stub is replaced by the music_controls layout; with NO_ID as the inflated id the
    // inflated root keeps the id from its own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View stubView = stub.inflate();
      if (stubView == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons may already have been looked up; updatePlayPauseButtons uses the same lazy
    // pattern.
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

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleModeButton != null) {
      shuffleModeButton.setOnClickListener(this);
    }
    ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatModeButton != null) {
      repeatModeButton.setOnClickListener(this);
    }

    playlistView = (RecyclerView) findViewById(R.id.recycler);
    // The list size does not change the RecyclerView's own size, letting it skip relayouts when
    // rows change.
    playlistView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    // Resolved once; the share actions read the app label from it.
    if (this.appLabel == -1) {
      this.appLabel = AppLabelHelper.getLabelId(this);
    }

    boolean gettingTrackInfo = false;
    // Restores the keys written in onSaveInstanceState; a saved pending item marks a track info
    // fetch that was under way.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        // Restores the title text immediately so the bar is not blank before the service reports.
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    refreshPending = false;

    // If the manager is already loading or expanding, no new request is sent; its broadcast will
    // deliver the playlist to PlaylistManagerReceiver.
    boolean playlistManagerBusy = Audio211420_PlaylistManager.isLoadingOrExpanding(this);
    if (!playlistManagerBusy) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio211420_track_types, R.array.Audio211420_track_files);
      // Expandable playlists are loaded from the saved file. The age limit is 86400000 ms, i.e. 24
      // hours, or 0 when track info was showing or being fetched.
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge;
        if (showingTrackInfo || gettingTrackInfo) {
          maxAge = 0;
        } else {
          maxAge = 86400000; //24 hours
        }
        loadPlaylist(maxAge);
      } else {
        // Non-expandable playlists are built directly from the four resource arrays with the same
        // playlist id that expandPlaylist uses, and shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio211420/playlist_688396_628627_211420";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
            R.array.Audio211420_track_files,
            R.array.Audio211420_track_titles,
            R.array.Audio211420_track_descriptions,
            R.array.Audio211420_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();

        refreshPlaylistAdapter();
      }
    } else {
      // On a fresh start while the manager is busy the flags are derived from the resources; on
      // recreation the restored values are kept.
      if (savedInstanceState == null) {
        boolean hasResourceTracks =
            Playlist.isExpandable(this, R.array.Audio211420_track_types, R.array.Audio211420_track_files);
        playlistExpandable = hasResourceTracks;
        needRefreshAction = hasResourceTracks;
      }
      // Only an expansion in progress shows the spinner; a load alone does not.
      boolean expanding = Audio211420_PlaylistManager.isExpanding(this);
      if (expanding) {
        showRefreshAction();
      }
    }

    // Volume keys adjust music volume while this activity is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdBanner.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    // Records the display rotation at creation.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyThemeColors for colors from the toolbar theme rather than a swatch.
    applyThemeColors(-1);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Routes transport button clicks; every branch other than prev and next needs a bound service
   * and does nothing without one.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the activity's playlist to the service and starts it at the current index
          // (0 when there is no playlist), with player type 0.
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          i.putExtra("com.mivorio.dev628627.app688396.extra.TRACK_INDEX", trackIndex);
          i.putExtra("com.mivorio.dev628627.app688396.extra.PLAYER_TYPE", 0);
          startService(i);
          Analytics.logEvent("Audio", "Play", "Audio211420");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // Prev and next go to the service only when it plays this playlist; otherwise only the
        // local current index moves and the rows are redrawn.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between sequential and shuffle, with a toast naming the new state.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles repeat modes OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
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

  /**
   * Cancels any track info fetch so its callback does not act on a destroyed activity, and drops
   * the service reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
  }

  /**
   * Receives the manager's results: a loaded or expanded playlist replaces the activity's own and
   * is passed to the service; a missing saved file triggers expansion; an expansion error hides
   * the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares with the old playlist. Service null
        // gives false; service with no playlist gives true; service with a playlist of the same
        // identity gives true; a different one gives false, leaving that playback alone.
        boolean refreshPlaylistInService = !(audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
        // The stored modes are read first and applied to the loaded playlist, so user preferences
        // override the modes saved with the file.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio211420_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // syncPlaylist carries the service's current index and state into the new playlist
          // before the adapter shows it.
          syncPlaylist(playlist);
          refreshPlaylistAdapter();
          syncPlaybackIndicators();
          // Saves right away so the file on disk matches the playlist just shown.
          savePlaylist();

          // A true flag implies audioService was non-null when it was computed.
          if (refreshPlaylistInService) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }

          updateSeekBar();

          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
              }
            }
          }
        }
      } else if ("com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No usable saved playlist, so the resource playlist is expanded instead.
        expandPlaylist();
      } else if ("com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same hand-over as a load, but without saving, since expandPlaylist asks the manager to
        // save after expanding; the spinner is hidden even when no playlist arrived.
        boolean refreshPlaylistInService = !(audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio211420_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylist(playlist);
          refreshPlaylistAdapter();
          syncPlaybackIndicators();

          if (refreshPlaylistInService) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        hideRefreshAction();
      } else if ("com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra holds a PlaylistStatus constant name; valueOf throws on any other name.
        // Only an expansion error needs the spinner hidden.
        String status = intent.getStringExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev628627.app688396.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev628627.app688396.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Returns from the system write-settings screen. If writing is now allowed and a request is
   * waiting, it continues to the storage permission step; otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingTrackIndex != -1) {
          ensureStoragePermissionThenSetSound(pendingType, pendingTrackIndex);
        }
      } else {
        pendingType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * After returning from the background, an expandable playlist is refreshed: an EXPANDED status
   * triggers a new expansion and SAVED reloads the file with a 24-hour age limit.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdBanner.onActivityRestart();
      PlaylistStatus playlistStatus = Audio211420_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000); // 24 hours
      }
    }
  }

  /**
   * Binds the player service once, binds the cache service, registers the four receivers and
   * refreshes the seek bar; onStop reverses each of these.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent i = new Intent("com.mivorio.dev628627.app688396.audio.action.START", null, this, AudioService.class);
      i.putExtra("com.mivorio.dev628627.app688396.extra.PLAYER_TYPE", 0);
      bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start and matched by the unconditional unbind in onStop.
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
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app688396.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev628627.app688396.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerAppReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerAppReceiver(playlistManagerReceiver, filter);
      }
    }
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev628627.app688396.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev628627.app688396.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      registerAppReceiver(audioCacheServiceReceiver, filter);
    }
    // If the player service has not connected yet, updateSeekBar finds no service and disables the
    // bar; the connection callback refreshes it later.
    updateSeekBar();
  }

  /**
   * Saves the list scroll position and playback summary whenever the activity leaves the
   * foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    this.configRetained = false;
  }

  /**
   * Saves the playlist unless the manager is already saving or expanding, stops the cache sync,
   * unbinds both services and unregisters receivers.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio211420_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding is needed while still binding too, since bindService was already called.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    unbindService(cacheConnection);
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
    if (audioCacheServiceReceiver != null) {
      unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    // Cleared so they are looked up again after a restart; a null title view also makes the next
    // updateSeekBar reload the title from the service.
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  /**
   * The item id carries the track index and the group id chooses the action. Every listed group
   * returns true even when its checks skip the action; other groups, and items with id -1, go to
   * the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemIndex = item.getItemId();
    boolean processed;
    if (itemIndex != -1) {
      switch (item.getGroupId()) {
        case 1:
          // Ringtone, notification and alarm entries: with write-settings permission the storage
          // permission step runs next; without it the settings request is made first. Both record
          // the pending request.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermissionThenSetSound(1, itemIndex);
              break;
            }
            requestWriteSettingsPermission(1, itemIndex);
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermissionThenSetSound(2, itemIndex);
              break;
            }
            requestWriteSettingsPermission(2, itemIndex);
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermissionThenSetSound(3, itemIndex);
              break;
            }
            requestWriteSettingsPermission(3, itemIndex);
          }
          break;
        case 4:
          // Shares the selected track's text as plain text; a missing playlist or item shows an
          // error toast instead.
          if (shareTrackEnabled) {
            Intent i;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemIndex);
              if (audioItem != null) {
                String nowPlayingText = buildNowPlayingText(audioItem);
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabel));
                }
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                i = null;
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              i = null;
            }
            if (i != null) {
              startActivity(i);
            }
          }
          break;
        // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 starts the
        // actual fetch.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingTrackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;
        // Downloads with autoplay, directly when the cache service is bound and by service intent
        // otherwise; AudioCacheServiceReceiver plays the track when the download broadcast
        // arrives. Live streams and non-downloadable items are skipped.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true);
              } else {
                Intent i = new Intent("com.mivorio.dev628627.app688396.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", audioItem.uri);
                i.putExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", true);
                startService(i);
              }
              Analytics.logEvent("Audio", "Play", "Audio211420");
            }
          }
          break;
        // Same download without autoplay.
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, false);
                break;
              }
              Intent i = new Intent("com.mivorio.dev628627.app688396.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              i.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", audioItem.uri);
              i.putExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", false);
              startService(i);
            }
          }
          break;
        // Cancelling a download needs the bound cache service; without it nothing happens.
        case 13:
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        // Groups 14 and 15 both play the chosen track.
        case 14:
          playTrack(itemIndex);
          Analytics.logEvent("Audio", "Play", "Audio211420");
          break;
        case 15:
          playTrack(itemIndex);
          Analytics.logEvent("Audio", "Play", "Audio211420");
          break;
        // Pauses only when the chosen track is the current one in the playlist the service plays;
        // auto-resume is turned off first.
        case 16:
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        // Stops under the same conditions as pause.
        case 17:
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        // Restarts a track from zero: for the service's current track it seeks playback to 0 and
        // resets cached progress; for any other track only cached progress is reset, which needs
        // the cache service. Rows are redrawn only if something changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean changed;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the cached copy, directly or by service intent when the cache service is not
        // bound.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(audioItem.uri);
                break;
              }
              Intent i = new Intent("com.mivorio.dev628627.app688396.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              i.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", audioItem.uri);
              startService(i);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      processed = true;
    } else {
      processed = super.onContextItemSelected(item);
    }
    return processed;
  }

  /**
   * Adds per-track entries whose group ids match the cases in onContextItemSelected and whose item
   * ids are the track index. A null item gets a generic header and no info entry, but the
   * remaining entries are still added.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
    // The ringtone entry also needs a phone radio.
    if (this.playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (this.ringtoneEnabled && hasTelephony()) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareTrackEnabled) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
      // The cache items show where their handlers in onContextItemSelected act.
      PlaylistAdapter.addCacheItems(menu, trackIndex, audioItem, playlist, audioService, audioCacheService != null);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Update the playlist mode menu item based on the current playlist mode.
    MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
    if (modeItem != null) {
      SubMenu modeMenu = modeItem.getSubMenu();
      if (modeMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int checkedId;
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          checkedId = R.id.shuffle_mode_off;
        } else {
          checkedId = R.id.shuffle_mode_on;
        }
        MenuItem item = modeMenu.findItem(checkedId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // Checks the submenu entry matching the stored repeat mode; an unknown mode checks the off
    // entry.
    MenuItem loopModeItem = menu.findItem(R.id.repeat_mode);
    if (loopModeItem != null) {
      SubMenu loopModeMenu = loopModeItem.getSubMenu();
      if (loopModeMenu != null) {
        Playlist.RepeatMode loopMode = getRepeatMode();
        int checkedId;
        switch (loopMode) {
          case OFF:
            checkedId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            checkedId = R.id.repeat_mode_off;
            break;
        }
        MenuItem item = loopModeMenu.findItem(checkedId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Negative indices, such as a click on a row with no position, are ignored.
   */
  @Override
  public void onTrackClicked(int trackIndex) {
    if (trackIndex >= 0) {
      playTrack(trackIndex);
      Analytics.logEvent("Audio", "Play", "Audio211420");
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * A swatch color of -1 means none was found and the controls keep their background; textColor
   * goes to applyThemeColors, where -1 means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Sets the mode on the activity's and the service's playlists, updates the indicator and stores
   * the mode name. commit writes synchronously, so the next getShuffleMode reads the new value.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist audioServicePlaylist = null;
    if (audioService != null) {
      audioServicePlaylist = audioService.getPlaylist();
    }
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // When the service's playlist is ours in the same order (already shuffled above), it is not
        // shuffled a second time.
        if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
          audioServicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences sharedPref = getAudioPreferences();
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (showToastText != null && showToastText.length() > 0) {
      showToast(showToastText);
    }
  }

  /**
   * Reads the stored mode name, defaulting to SEQUENTIAL. The playlist and service fallbacks apply
   * only when no preferences object is returned; a stored name that is not a constant makes
   * valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences sharedPref = getAudioPreferences();
    if (sharedPref != null) {
      mode = Playlist.ShuffleMode.valueOf(
          sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
   * An active shuffle takes the primary tint and keeps its current drawable; sequential and any
   * other mode set the shuffle icon with the dimmer secondary tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleModeIndicator != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleModeIndicator
              .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleModeIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleModeIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleModeIndicator
              .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleModeIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon; both active modes take the primary tint and OFF the
   * secondary tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatModeIndicator != null) {
      switch (mode) {
        case OFF:
          repeatModeIndicator
              .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatModeIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatModeIndicator
              .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatModeIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatModeIndicator
              .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatModeIndicator.setColorFilter(
              ThemeAttrs.getThemeColor(this, R.attr.colorPrimary));
          repeatModeIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatModeIndicator
              .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatModeIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the service and the local playlist, updates the indicator and stores the
   * mode name synchronously.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPref = getAudioPreferences();
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (showToastText != null && showToastText.length() > 0) {
      showToast(showToastText);
    }
  }

  /**
   * Same lookup as getShuffleMode, defaulting to OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences sharedPref = getAudioPreferences();
    if (sharedPref != null) {
      mode = Playlist.RepeatMode.valueOf(
          sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
   * Passed to the service on connection and after a load, so playback is not resumed
   * automatically.
   */
  private boolean getAutoPlayDefault() {
    return false;
  }

  private void showToast(String text) {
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

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * statusText is updated even when the view is missing, so saved state and the receiver's
   * placeholder checks see the latest text.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Seeds the manager with an empty playlist carrying this playlist's id and the stored modes,
   * then sends the resource array ids and file name with save-after-expanding set. The result
   * comes back as PLAYLIST_EXPANDED or ERROR.
   */
  private void expandPlaylist() {
    Intent i = new Intent("com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio211420_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.playlistId = "Audio211420/playlist_688396_628627_211420";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio211420_PlaylistManager.setLoadedPlaylist(builder.build());
    i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio211420_track_files);
    i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio211420_track_titles);
    i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio211420_track_descriptions);
    i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio211420_track_types);
    i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", "Audio211420_playlist.json");
    i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(i);
    showRefreshAction();
  }

  /**
   * If the options menu is not built yet, the spinner request is remembered in
   * startProgressWhenReady and replayed by onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Asks the manager to load the saved playlist file when it is no older than maxAge milliseconds;
   * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    Intent i = new Intent("com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.action.LOAD", null, this,
        Audio211420_PlaylistManager.class);
    i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", "Audio211420_playlist.json");
    i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(i);
  }

  /**
   * The manager saves the playlist handed over through setLoadedPlaylist, so it is set before the
   * service is started.
   */
  private void savePlaylist() {
    Intent i = new Intent("com.mivorio.dev628627.app688396.Audio211420.PlaylistManager.action.SAVE", null, this,
        Audio211420_PlaylistManager.class);
    i.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", "Audio211420_playlist.json");
    Audio211420_PlaylistManager.setLoadedPlaylist(playlist);
    startService(i);
  }

  /**
   * Sets the local index, then takes the item from the adapter. With no adapter, no item or no
   * service nothing is played. The title view is cleared so updateSeekBar reloads the title; if
   * the service is not bound, the play intent is also used to bind.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(position);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev628627.app688396.extra.TRACK_INDEX", position);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * True only when both exist and the service's playlist has the same identity as the activity's.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * True when the cache service is bound and a file exists at the cache path for the URL.
   */
  private boolean isCachedFileAvailable(String url) {
    return audioCacheService != null && url != null && url.length() > 0
        && new File(audioCacheService.getPath(url)).exists();
  }

  /**
   * Callers pass the object already stored in playlist. When the service's playlist differs in
   * content, a different identity leaves the service untouched; otherwise the service's current
   * index is kept if it still points at the current item, or recovered by item then by uri. The
   * playback state is copied before the hand-over.
   */
  private void syncPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        if (!audioServicePlaylist.isEqualTo(playlist)) {
          if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int currentIndex = audioServicePlaylist.getCurrentIndex();
          // A stale index (-1 or pointing at another track) is replaced by searching the new
          // playlist for the item the service is playing.
          if (currentIndex == -1 || !AudioItem.areSameTrack(audioServicePlaylist.getItem(currentIndex),
              audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              currentIndex = newPlaylist.indexOfItem(audioItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // An index that is still -1 or out of range leaves the new playlist's index unchanged.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  /**
   * Looks up the bar again on each call since onStop clears it. The bar is enabled only while the
   * service plays this playlist; its range is the track duration, the updater is scheduled while
   * playing and touch moves seek the service.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
          // The bar's range is the track duration, in the same units getCurrentPosition reports.
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            if (fromTouch) {
              if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * When the service plays this playlist and playing is true, play is hidden and pause shown; in
   * every other case the reverse. For example, playing true while the service plays another
   * playlist still shows play.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPlay = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPlay) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPlay) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
   * and telephony for ringtones. Only when all pass are the item, the playlist folder and the type
   * sent to SetRingtoneService; each failure shows its own toast.
   */
  private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Before Android 6.0 no runtime grant exists for system settings, so writing counts as allowed.
   */
  private boolean canWriteSettings() {
    boolean updateSystemGranted = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      updateSystemGranted = Settings.System.canWrite(this);
    }
    return updateSystemGranted;
  }

  /**
   * A missing telephony service counts as having telephony; only PHONE_TYPE_NONE counts as none.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Kept apart from the permission request codes 1 to 3, which are the menu group numbers.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * ringtoneType here is the menu group 1 to 3, not a RingtoneManager constant, and doubles as the
   * permission request code so onRequestPermissionsResult can map it back. With the permission
   * already granted the group maps to its RingtoneManager type at once and the pending request is
   * cleared.
   */
  private void ensureStoragePermissionThenSetSound(int ringtoneType, int pendingTrackIndex) {
    this.pendingType = ringtoneType;
    this.pendingTrackIndex = pendingTrackIndex;
    int requestCode = ringtoneType;
    String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // When the system advises a rationale, the prompt is shown only after the user accepts the
      // explanation dialog.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio211420.this, new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, Audio211420.this.pendingType);
                    // ^ Will call onRequestPermissionsResult.
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    Audio211420.this.pendingType = -1;
                    Audio211420.this.pendingTrackIndex = -1;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                Audio211420.this.pendingType = -1;
                Audio211420.this.pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this, new String[] {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, requestCode);
        // ^ Will call onRequestPermissionsResult.
      }
    } else {
      switch (ringtoneType) {
        case 1:
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      this.pendingType = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Records the request, then offers to open the system screen for modifying settings; its result
   * returns through onActivityResult with REQUEST_WRITE_SETTINGS.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int pendingTrackIndex) {
    this.pendingType = ringtoneType;
    this.pendingTrackIndex = pendingTrackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The screen is opened for this app's own package.
                intent.setData(Uri.parse("package:com.mivorio.dev628627.app688396"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                Audio211420.this.pendingType = -1;
                Audio211420.this.pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            Audio211420.this.pendingType = -1;
            Audio211420.this.pendingTrackIndex = -1;
          }
        });
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; cancelling with
   * back goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * Request codes 1 to 3 are the menu groups from ensureStoragePermissionThenSetSound. The pending
   * request is cleared for every code, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1 : {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2 : {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3 : {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default :
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * With -1 the primary color comes from the toolbar theme's text color, otherwise overrideColor
   * is used; the secondary color falls back to the primary. Transport buttons, texts and times get
   * the primary tint, the two mode indicators the secondary.
   */
  private void applyThemeColors(int overrideColor) {
    if (overrideColor == -1) {
      int styleRes = ThemeAttrs.getThemeResourceId(this, R.attr.toolbar_theme);
      if (styleRes != 0) {
        defaultColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainAttributes(this, styleRes));
      }
    } else {
      defaultColor = overrideColor;
    }
    toolbarIconColor = defaultColor;
    int styleRes = ThemeAttrs.getThemeResourceId(this, R.attr.toolbar_theme);
    if (styleRes != 0) {
      toolbarIconColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainAttributes(this, styleRes), defaultColor);
    }
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(defaultColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(defaultColor);
    }
    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleModeIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleModeIndicator != null) {
      shuffleModeIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView loopModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (loopModeIndicator != null) {
      loopModeIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(defaultColor);
    }
  }

  /**
   * Items that set processed skip the superclass; the shuffle entries leave it false, so the
   * superclass also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed = false;
    int itemId = item.getItemId();
    switch (itemId) {
      // The text comes from the service when a track is loaded (its title unless it is the
      // placeholder, plus any web URL), else from the playlist's current item, else from the app
      // label.
      case R.id.share :
        String nowPlayingText = "";
        if (audioService != null && audioService.isTrackLoaded()) {
          String nowPlayingTitle = audioService.getNowPlayingText();
          if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
              && !nowPlayingTitle.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasWebUrl()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabel));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        processed = true;
        break;
      case R.id.stop :
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        processed = true;
        break;
      // Saves the list position before starting a new expansion, which shows the spinner until the
      // manager answers.
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        Analytics.logEvent("Audio", "Refresh", "Audio211420");
        Analytics.logDetail("Audio", "Refresh", null);
        processed = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;
      // This action always reports that there is no current track.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;
      default:
        break;
    }
    return processed || super.onOptionsItemSelected(item);
  }

  /**
   * The share item is forced onto the toolbar with its icon, or removed when sharing is off; the
   * refresh item is kept only when needRefreshAction is set, and a deferred spinner is started
   * once it exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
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
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  /**
   * Writes the keys read back in onCreate; the scroll offset is taken from the live dialog only
   * while track info is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outstate) {
    super.onSaveInstanceState(outstate);
    if (this.pendingTrackInfoItem != null) {
      outstate.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
    }
    outstate.putString("LastBad7Html", this.lastBadTrackInfoHtml);
    outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outstate.putString("TrackInfoTitle", this.trackInfoTitle);
    outstate.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outstate.putString("TrackInfoArtist", this.trackInfoArtist);
    outstate.putString("TrackInfoYear", this.trackInfoYear);
    outstate.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outstate.putString("TrackInfoDescription", this.trackInfoDescription);
    outstate.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outstate.putBoolean("NeedRefreshAction", needRefreshAction);
    outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outstate.putString("StatusText", statusText);
  }

  /**
   * Dialog 2 shows the track info and clears showingTrackInfo on OK or cancel; dialog 3 is the
   * indeterminate fetch progress. Cancelling dialog 3 cancels and forgets the fetch and removes
   * the dialog, which happens only while a task exists.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2 :
        LayoutInflater li = LayoutInflater.from(this);
        trackInfoView = li.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case 3 :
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
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default :
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs on every showDialog. For dialog 2 each section's heading, separator and text are shown
   * with its value or hidden when the value is empty. For dialog 3 the fetch for
   * pendingTrackInfoItem is started, so each showDialog(3) begins a new fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialogToPrepare) {
    super.onPrepareDialog(id, dialogToPrepare);
    switch (id) {
      case 2 :
        if (showingTrackInfo && trackInfoView != null) {
          TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (trackInfoTitleView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              trackInfoTitleView.setText(trackInfoTitle);
            } else {
              trackInfoTitleView.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineView = trackInfoView.findViewById(R.id.artist_line);
          TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.VISIBLE);
            }
            if (trackInfoArtistView != null) {
              trackInfoArtistView.setText(trackInfoArtist);
              trackInfoArtistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.GONE);
            }
            if (trackInfoArtistView != null) {
              trackInfoArtistView.setVisibility(View.GONE);
            }
          }
          View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
          View albumLineView = trackInfoView.findViewById(R.id.album_line);
          TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.VISIBLE);
            }
            if (trackInfoAlbumView != null) {
              trackInfoAlbumView.setText(trackInfoAlbum);
              trackInfoAlbumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.GONE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.GONE);
            }
            if (trackInfoAlbumView != null) {
              trackInfoAlbumView.setVisibility(View.GONE);
            }
          }
          View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
          View yearLineView = trackInfoView.findViewById(R.id.year_line);
          TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.VISIBLE);
            }
            if (trackInfoYearView != null) {
              trackInfoYearView.setText(trackInfoYear);
              trackInfoYearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.GONE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.GONE);
            }
            if (trackInfoYearView != null) {
              trackInfoYearView.setVisibility(View.GONE);
            }
          }
          View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (trackInfoShoutcastView != null) {
              trackInfoShoutcastView.setText(trackInfoShoutcast);
              trackInfoShoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.GONE);
            }
            if (trackInfoShoutcastView != null) {
              trackInfoShoutcastView.setVisibility(View.GONE);
            }
          }
          View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
          TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.VISIBLE);
            }
            if (trackInfoDescriptionView != null) {
              trackInfoDescriptionView.setText(trackInfoDescription);
              trackInfoDescriptionView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll is applied after the text has been laid out; scrolling
                // earlier would be limited by the old content height.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.GONE);
            }
            if (trackInfoDescriptionView != null) {
              trackInfoDescriptionView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3 :
        AudioItem item = this.pendingTrackInfoItem;
        if (item != null) {
          // A live stream whose URL is not the last bad one gets an HTML fetch; otherwise the
          // dialog opens at once with empty stream info.
          if (item.type.isLiveStream()) {
            if (isNewTrackInfoHtml(item.uri)) {
              this.pendingTrackInfoItem = item;
              TrackLoadCallback loadCallback = new TrackLoadCallback(this, item);
              HtmlFetchTask htmlTask = new HtmlFetchTask(loadCallback);
              this.trackInfoTask = htmlTask;
              htmlTask.execute(new String[] {item.uri});
            } else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            this.pendingTrackInfoItem = item;
            TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
            // Local assets are opened from the assets folder; with folder "tracks" and uri "a.mp3"
            // the path is "tracks/a.mp3", and an empty folder uses the uri alone.
            if (item.isLocalAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              this.trackInfoTask = task;
              try {
                String itemUrl = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                String itemPath = folder != null && !"".equals(folder) ? folder + "/" + itemUrl : itemUrl;
                task.execute(new AssetFileDescriptor[] {getAssets().openFd(itemPath)});
              } catch (IOException e) {
                // On an open failure the request is cleared and the error callback is posted
                // rather than run inline.
                e.printStackTrace();
                this.trackInfoTask = null;
                this.pendingTrackInfoItem = null;
                if (this.handler != null) {
                  handler.post(new MetadataErrorCallback(this, item));
                }
              }
            } else {
              // Items that are not local assets are read by uri in the background.
              FileTrackInfoTask task = new FileTrackInfoTask(callback);
              this.trackInfoTask = task;
              task.execute(new String[] {item.uri});
            }
          }
        } else {
          // No item to describe: an error toast callback is posted and the failure logged.
          if (this.handler != null) {
            handler.post(new ToastErrorCallback(this));
          }
          Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
      default:
        break;
    }
  }

  /**
   * With stream info that is not the object empty() returns (compared by reference), a non-empty
   * song title is added under the item title after two line breaks, and status, listeners, peak,
   * maximum and bitrate lines are built; a non-zero status reads as online. Artist, album and year
   * are always blanked; the description comes from the item.
   */
  private void setTrackInfoText(AudioItem item, ShoutcastInfo shoutcastInfo) {
    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (shoutcastInfo.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = (shoutcastInfo.streamStatus != 0 ? getString(R.string.metadata_status_online)
          : getString(R.string.metadata_status_offline)) + lineSeparator
          + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
          + lineSeparator
          + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator
          + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator
          + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  void clearTrackInfoRequest() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  void prepareTrackInfoDialog() {
  }

  /**
   * Clears the pending fetch at once, then posts the dialog work to the handler. Inside,
   * showingTrackInfo is set before showDialog(2) because onPrepareDialog fills the dialog only
   * when it is set.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if (this.handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          setTrackInfoText(item, shoutcastInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          if (isNewTrackInfoHtml(item.uri)) {
            Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
          } else {
            Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
          }
        }
      });
    }
  }

  private boolean isNewTrackInfoHtml(String url) {
    return url != null && !url.equals(this.lastBadTrackInfoHtml);
  }

  /**
   * Registered for DOWNLOADED and ALREADY_IN_CACHE; a uri not found in the playlist (-1) is
   * ignored.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A download asked for with AUTOPLAY (DOWNLOADED or ALREADY_IN_CACHE) plays its track.
      if (intent.getBooleanExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", false) && playlist != null) {
        int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FROM_URI"));
        if (index != -1) {
          playTrack(index);
        }
      }
    }
  }

  /**
   * Ignores every broadcast unless the service plays this activity's playlist, so another
   * playlist's playback never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingCurrentPlaylist()) {
        if ("com.mivorio.dev628627.app688396.broadcast.STATE_CHANGED".equals(action)) {
          String newState = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.STATE");
          // The extra holds a PlaybackState constant name; a missing or unknown name makes valueOf
          // throw.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
          switch (state) {
            // Preparing shows the new title and the pause button, stops blinking and resets
            // progress to 0:00.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              pauseBlink();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            // Playing goes through updateSeekBar, which sets the range and restarts the
            // once-a-second updater.
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              pauseBlink();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              startBlink();
              break;
            // Stopped resets progress and blanks the title unless it already shows the no_track
            // placeholder.
            case Stopped:
              resetProgressDisplay();
              updatePlayPauseButtons(false);
              pauseBlink();
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            default:
              break;
          }
          // Rows are redrawn after every state change so each row's playback marker matches.
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev628627.app688396.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // A missing position extra reads as 0.
            int position = intent.getIntExtra("com.mivorio.dev628627.app688396.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.mivorio.dev628627.app688396.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.NOW_PLAYING_TEXT");
          String displayText;
          // While stopped, new text is shown only if no title was set yet or it is the
          // placeholder; otherwise the title is blanked, an empty title included.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            // An empty or missing text shows the no_track placeholder.
            displayText = getString(R.string.no_track);
          } else if (audioService != null
              && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
              displayText = nowPlayingText;
            } else {
              displayText = "";
            }
          } else {
            displayText = nowPlayingText;
          }
          setTrackTitle(displayText);
        } else if ("com.mivorio.dev628627.app688396.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.mivorio.dev628627.app688396.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  /**
   * Looks the seek bar up if onStop cleared it, then shows position 0 and 0:00.
   */
  private void resetProgressDisplay() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Stops the blink and forces the time visible, since a tick may have left it hidden; nothing
   * happens before the time view has been looked up.
   */
  private void pauseBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  void syncPlaybackIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Named preferences file holding the shuffle and repeat modes, separate from the
   * activity-private preferences that savePlaylistState uses.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev628627.app688396.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Stores the first fully visible row (-1 becomes 0) and, when a playlist exists, its playback
   * state name and current index; refreshPlaylistAdapter reads back listIndex.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1) {
        firstVisibleItem = 0;
      }
      SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
      if (sharedPref != null) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItem);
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
   * Creates the adapter once, passing this activity three times, and later only swaps its
   * playlist; then scrolls to the saved row. A pending refresh starts track 0 when the service is
   * stopped, or paused on another playlist.
   */
  private void refreshPlaylistAdapter() {
    if (playlistView != null) {
      if (playlistView.getAdapter() == null) {
        playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio211420));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
      if (sharedPref != null) {
        int lastIndex = sharedPref.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(lastIndex);
        }
      }

      if (refreshPending && playlist != null && audioService != null) {
        boolean isSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
        refreshPending = false;
      }
    }
  }

  /**
   * Reconciles cache entries with the playlist on a background thread and returns whether any
   * entry changed; onPostExecute then redraws the list unless cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio211420 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean keepDownloads = AppSettings.isCacheEnabled();
        boolean resumeQueued = AppSettings.isResumeDownloadsEnabled();
        // With the player service present, stale download flags and playback markers are corrected
        // and queued downloads resumed; without it only download flags are checked.
        if (activity.audioService != null) {
          AudioItem playingTrack;
          boolean onSamePlaylist =
              activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          if (onSamePlaylist) {
            playingTrack = activity.audioService.getCurrentItem();
          } else {
            // When the service plays another playlist, an empty item stands in, and the later
            // playing-track checks also require onSamePlaylist.
            playingTrack = AudioItem.empty();
          }
          int itemCount = activity.playlist.size();
          // isCancelled is checked on each pass so the cancel from onStop ends the loop early.
          for (int i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem == null) {
              continue;
            }
            String audioItemUrl = audioItem.uri;
            boolean isPlayingTrack = audioItem.isSameTrack(playingTrack);
            if (activity.audioCacheService.hasItem(audioItemUrl)) {
              // The downloaded flag is dropped when caching is disabled, even if the file exists,
              // or when the file is gone; only enabled caching with an existing file keeps it.
              CacheItem item = activity.audioCacheService.getItem(audioItemUrl);
              // Drop the downloaded flag when the cached file can no longer be used.
              if (item.downloaded && !(keepDownloads && activity.isCachedFileAvailable(audioItemUrl))) {
                activity.audioCacheService.setDownloaded(audioItemUrl, false);
                changed = true;
              }
              CacheItem.CacheItemState status = item.state;
              // A queued entry is downloaded again only with resume enabled; otherwise a PLAYING
              // or STREAMING marker on a track that is not the service's current one becomes
              // STOPPED.
              if (!resumeQueued || status != CacheItem.CacheItemState.QUEUED) {
                if ((status == CacheItem.CacheItemState.PLAYING
                    || status == CacheItem.CacheItemState.STREAMING)
                    && (!onSamePlaylist || !isPlayingTrack)) {
                  activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheItemState.STOPPED);
                  changed = true;
                }
              } else {
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  activity.audioCacheService.download(audioItem.uri, false, false);
                }
              }
            }
            // The service's current track gets STREAMING or PLAYING while playing and PAUSED while
            // paused; a stopped service leaves its marker unchanged.
            if (onSamePlaylist && isPlayingTrack) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheItemState.STREAMING);
                  changed = true;
                } else {
                  activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheItemState.PLAYING);
                  changed = true;
                }
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheItemState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem == null) {
              continue;
            }
            String audioItemUrl = audioItem.uri;
            if (activity.audioCacheService.hasItem(audioItemUrl)
                && activity.audioCacheService.getItem(audioItemUrl).downloaded
                && !(keepDownloads && activity.isCachedFileAvailable(audioItemUrl))) {
              activity.audioCacheService.setDownloaded(audioItemUrl, false);
              changed = true;
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * The list is redrawn only when the task was not cancelled, something changed and the list
     * view exists.
     */
    @Override
    protected final void onPostExecute(Object resultObject) {
      Boolean result = (Boolean) resultObject;
      if (!isCancelled() && result && activity.playlistView != null) {
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
