/*
 * Runs a playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, skip, seek, shuffle and repeat requests to a bound
 * AudioService, mostly as started-service intents. onStart binds the audio and cache services and
 * registers four broadcast receivers, whose callbacks update the seek bar, buttons, title text and
 * list rows. onStop reverses those steps and saves an expandable playlist. Expandable playlists
 * are loaded, expanded and saved by Audio211419_PlaylistManager, and its broadcasts swap the
 * result into both the activity and the service. Context-menu actions set ringtones after a
 * two-step permission flow, manage cached downloads, share text and open a track-info dialog that
 * background tasks fill.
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
 * The activity is also the click listener for the control bar and the row-click and context-menu
 * listener for PlaylistAdapter, so every input from the list and the controls arrives at methods
 * of this one object.
 */
public class Audio211419 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistContextListener {
    /**
     * Looked up in onCreate from R.id.recycler without a null check, and many methods later call
     * recyclerView.getAdapter() directly, so the layout must contain that view.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both for scrolling in refreshPlaylistView and for reading the first fully visible row
     * in savePlaybackPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Replaced wholesale when the playlist manager broadcasts a loaded or expanded list. The
     * service connection may also swap it for the service's own object, so both sides then share
     * one index and order.
     */
    private Playlist playlist;
    /**
     * Holds 1, 2 or 3 (ringtone, notification, alarm) while a permission flow is under way, and -1
     * otherwise. Every path that ends the flow resets it and pendingPermissionArg to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the row whose sound is being set. onRequestPermissionsResult reads it
     * after the system grant dialog returns.
     */
    private int pendingPermissionArg = -1;
    /**
     * String resource id of the app label, resolved once in onCreate. The share actions use it for
     * their fallback "listening to" text.
     */
    int appLabel = -1;
    /**
     * When true, refreshPlaylistView and the audio service connection start track 0 and then clear
     * it. onCreate sets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;

    // views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set when
     * the playlist can expand and is kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * decides the loading path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Null until the options menu exists, and null again when the refresh item is removed. The
     * refresh spinner can only be attached while it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was asked for before the menu existed. onCreateOptionsMenu starts
     * it later, and onSaveInstanceState keeps it across recreation.
     */
    private boolean progressWhenReady;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarSwatchColor;
    private static boolean sEnabled = true;

    /**
     * Both colours start from the same fixed integer. applyThemeColors overwrites them in onCreate
     * and again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // Audio service
    private AudioService audioService;
    /**
     * True from onServiceConnected until disconnect or onStop. playTrackAt binds again when this
     * is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop. Together with serviceBound it
     * keeps onStart from binding twice and tells onStop that an unbind is owed.
     */
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    // Set ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * All four context-menu flags start true. Both onCreateTrackContextMenu and
     * onContextItemSelected check them, so clearing one hides the entry and also ignores a stale
     * selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Playlist manager service
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Flipped on every tick of progressHider, so the current-time label alternates between visible
     * and invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so its looper is the thread that constructs the activity. The
     * track-info callbacks post to it to change dialogs and fields from that thread.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast reused by showToast. Quick shuffle or repeat taps replace the text shown instead
     * of stacking new toasts.
     */
    private Toast toast = null;
    /**
     * Records the display rotation at onCreate time, and stays -1 when no default display is
     * returned.
     */
    private int displayRotation = -1;

    // Cache
    private AudioCacheService audioCacheService;

    /**
     * Set on connection and cleared on disconnect or in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * On connection it takes the cache service from the LocalBinder, points it at this activity's
     * cache file and starts a CacheStateTask to reconcile the cache table with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Selects this activity's cache table before the task below starts reading items from
            // it.
            audioCacheService.switchCache("Audio211419_cache.dat");
            // The task reads activity.audioService. If the audio service has not connected yet, it
            // takes the branch that only checks downloaded files.
            cacheStateTask = new CacheStateTask(Audio211419.this);
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags and cacheSession are cleared here; onStop unbinds the connection
            // itself.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };
    /**
     * Runs on a background thread. It walks every playlist item, corrects the cached-item records
     * against the files on disk and against the audio service's playback state, and returns a
     * Boolean that is true when any record changed. onPostExecute then redraws the list.
     */
    final class CacheStateTask extends AsyncTask {
        Audio211419 activity;
        CacheStateTask(Audio211419 activity) {
            this.activity = activity;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Becomes true on every write to the cache table, so the UI thread redraws only when
            // something changed.
            boolean didUpdateCacheTable = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, not once per item.
                boolean cacheEnabled = AppSettings.isCacheEnabled();
                boolean resumeQueuedDownloads = AppSettings.isResumeDownloadsEnabled();

                // With the audio service bound, play states are reconciled as well. Without it,
                // only the downloaded flags are checked in the else branch below.
                if (activity.audioService != null) {
                    // Only when the service holds this same playlist is its current item taken.
                    // Otherwise AudioItem.empty() stands in, so no item here is treated as
                    // current.
                    boolean audioServiceHasPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (audioServiceHasPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // onStop calls cancel(true). This check ends the loop at the next item
                        // instead of finishing a long playlist.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Compared once per item. It decides below both whether a stale
                            // playing state is reset and whether the service's live state is
                            // copied in.
                            boolean itemIsCurrentItem = (item.isSameTrack(currentItem));

                            // Items with no cache record skip the download and state checks but
                            // can still have their status set below if they are the current track.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded is kept only if caching is enabled
                                // and its file exists. For example, with caching turned off every
                                // downloaded record is cleared, because fileExists is then false.
                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            (cacheEnabled && activity.audioCacheService != null &&
                                                    uri != null && uri.length() > 0 &&
                                                    new File(activity.audioCacheService.getPath(uri)).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        didUpdateCacheTable = true;
                                    }
                                }
                                // The state is read from the record fetched before any
                                // setDownloaded call above.
                                CacheItem.CacheItemState status = cacheItem.state;
                                // Queued downloads restart only when the resume setting is on and
                                // the item is a downloadable non-stream. They use the same flags
                                // as the context menu's download-without-playing action.
                                if (resumeQueuedDownloads && status == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri, false, false);
                                } else if (status == CacheItem.CacheItemState.PLAYING ||
                                        status == CacheItem.CacheItemState.STREAMING
                                        ) {
                                    // A row still marked PLAYING or STREAMING that the service is
                                    // not on, or that belongs to a playlist the service does not
                                    // hold, is reset to STOPPED.
                                    if (!audioServiceHasPlaylist || !itemIsCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        didUpdateCacheTable = true;
                                    }
                                }
                            }

                            // The service's actual state is copied onto the current item:
                            // STREAMING when playing a stream, PLAYING when playing otherwise,
                            // PAUSED when paused. Any other state leaves the record alone. For
                            // example, a current item marked PLAYING while the service is paused
                            // is first kept by the check above, then set to PAUSED here, and the
                            // result becomes true.
                            if (audioServiceHasPlaylist && itemIsCurrentItem) {
                                // Audio service is currently playing this item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheItemState.STREAMING);
                                        didUpdateCacheTable = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheItemState.PLAYING);
                                        didUpdateCacheTable = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    didUpdateCacheTable = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service is not available
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // File is considered a cache item, but may not really be downloaded.
                                    boolean fileExists =
                                            (cacheEnabled && activity.audioCacheService != null &&
                                                    uri != null && uri.length() > 0 &&
                                                    new File(activity.audioCacheService.getPath(uri)).exists());
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        didUpdateCacheTable = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask returns Object. onPostExecute casts it back.
            return new Boolean(didUpdateCacheTable);
        }

        /**
         * Cancellation needs no cleanup; any writes already made stay in the cache table.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground returns.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean boolResult = (Boolean) result;
            // Redraws only when the task was not cancelled and at least one record changed, so an
            // unchanged cache does not trigger a full list rebind.
            if (!isCancelled() && boolResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Kept so onStop can cancel a task that is still running.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheSession;

    /**
     * Registered in onStart for the DOWNLOADED and ALREADY_IN_CACHE broadcasts, and unregistered
     * in onStop.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked for with AUTOPLAY (DOWNLOADED or ALREADY_IN_CACHE) plays its track.
            if (intent.getBooleanExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", false) && playlist != null) {
                // The broadcast's FROM_URI is looked up in the current playlist. If the playlist
                // was replaced and no longer has that URI, indexOfUri gives -1 and nothing plays.
                int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FROM_URI"));
                if (index != -1) {
                    playTrackAt(index);
                }
            }
        }
    }

    // Info
    volatile String lastBadHtml;
    /**
     * True while dialog 2 shows track info. The dialog's OK and cancel handlers clear it, and it
     * survives recreation through the instance state.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the lookup, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so cancelling the progress dialog or destroying the activity
     * can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Created with dialog 2. onPrepareDialog fills its children, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The six info strings feed dialog 2 and are saved in the instance state. Null or empty values
     * hide their row, except the title, which falls back to a fixed string.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog shows, reset to 0 for
     * fresh info and reapplied by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle. It is restored in onCreate and compared with the no_track
     * string to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * Second step of setting a sound, run after write-settings access is confirmed. If storage
     * write access is missing, it asks for it, with a rationale dialog first when the platform
     * says one should be shown. The system answer then arrives in onRequestPermissionsResult under
     * the same request code. If access is already granted, it sets the sound at once and clears
     * the pending state itself.
     */
    private void requestStoragePermission(int request, int position) {
        pendingPermissionRequest = request;
        pendingPermissionArg = position;

        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial. The user sees the message first, and only OK leads to
            // the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter. The two are equal
                                // here, because the method stored the parameter on entry.
                                ActivityCompat.requestPermissions(Audio211419.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                };
                // Cancel, back or any other way of leaving the dialog clears the pending request,
                // so a later callback has nothing to act on.
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // No rationale is needed, so the system prompt opens directly. Its result comes
                // back through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
            }
        } else {
            // Request codes map 1 to ringtone, 2 to notification and 3 to alarm. Any other code
            // does nothing here, but the pending state is still cleared below.
            int type = RingtoneManager.TYPE_RINGTONE;
            switch (request) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneOrSound(position, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneOrSound(position, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtoneOrSound(position, type);
                    break;
                default:
                    break;
            }

            // No system callback follows in the already-granted path, so the pending state is
            // reset here.
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the maximum age
     * along; the manager decides how that limit applies. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.action.LOAD",
                null, this, Audio211419_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME",
                "Audio211419_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Wires the control bar, restores the saved info and status fields, and then picks how the
     * playlist is obtained: built directly from resource arrays, loaded or expanded by the
     * manager, or left to a manager job that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio211419_activity_title);

        // The control bar is a ViewStub swapped for R.layout.music_controls. If inflation returns
        // nothing, the stub is hidden.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout, instead of taking one
            // from the stub.
            playerStub.setInflatedId(View.NO_ID);
            View inflated = playerStub.inflate();
            if (inflated == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // Get music controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Every control routes to onClick, which branches on the view id. Controls missing from
        // the layout are simply left unwired.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // get the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never resize it, so notifyDataSetChanged
        // calls avoid a full relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as not yet resolved.
        if (appLabel == -1) {
            appLabel = AppLabelHelper.getLabelId(this);
        }

        // Reads back exactly the keys written in onSaveInstanceState, including "LastBad7Html", so
        // any key renamed there must be renamed here as well.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title text right away keeps the control bar from showing blank until
            // the audio service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner and refresh-item flags come back from the saved state. The branches
            // below may overwrite them.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared before any path below can call refreshPlaylistView, so a restored activity does
        // not autoplay.
        pendingRefresh = false;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, and starting another job is skipped.
        if (!Audio211419_PlaylistManager.isLoadingOrExpanding(this)) {
            // Read playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio211419_track_types, R.array.Audio211419_track_files);
            // Expandable playlists are produced by the manager service. needRefreshAction adds the
            // refresh item to the menu.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load playlist
                boolean onColdStart = (!showingTrackInfo && pendingTrackInfoItem == null);
                // On a cold start, meaning no info dialog or lookup restored, the saved file may
                // be up to 86400000 ms (24 hours) old. After a recreation showing track info, 0 is
                // passed instead.
                startPlaylistLoad(onColdStart ? 86400000L : 0L);
            } else {
                // Fixed playlists are built here from four parallel resource arrays: files,
                // titles, descriptions and types. requestPlaylistExpand uses the same playlistId.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio211419/playlist_688396_628627_211419";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(Audio211419.this,
                        R.array.Audio211419_track_files,
                        R.array.Audio211419_track_titles,
                        R.array.Audio211419_track_descriptions,
                        R.array.Audio211419_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from the shared preferences, so the user's last choice
                // carries over to a new playlist object.
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();

                // Creates the adapter now. For expandable playlists this happens later, when
                // PlaylistManagerReceiver calls refreshPlaylistView.
                refreshPlaylistView();
            }
        } else {
            // After a recreation the restored flags stand. Only a fresh start recomputes
            // expandability.
            if (savedInstanceState == null) {
                // Check whether playlist could possibly expand
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio211419_track_types, R.array.Audio211419_track_files);
                // Shows the refresh item whenever the list could expand, even while a load is
                // still running.
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress should show the spinner. If the menu does not exist
            // yet, startRefreshAnimation defers it through progressWhenReady.
            if (Audio211419_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBanner.setup(this, adLayout, AdConfig.AdPlacement.CONTENT);

        // The rotation is read once here.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the active colour from the toolbar theme, because no
        // swatch colour is known yet.
        applyThemeColors(-1);
    }

    /**
     * Handles the return from the system write-settings screen opened with request code 50. If
     * access is now granted and a request is pending, it continues to the storage-permission step;
     * otherwise the pending request is dropped. For example, choosing alarm on row 4 stores (3,
     * 4), and after returning with access granted this calls requestStoragePermission(3, 4).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionArg != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }

        // Called for every request code, so codes other than 50 still reach the base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio211419_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities treated as this screen's parents, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 means no swatch, and the control bar background is left unchanged.
     * contrastLightColor is passed on, so -1 there again selects the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contrastLightColor) {
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(contrastLightColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * First step of setting a sound on platforms that restrict system settings. It stores the
     * pending request and row, explains the need, and on OK opens the system screen for this
     * package. onActivityResult then continues the flow.
     */
    private void requestWriteSettingsPermission(int pendingRequest, int pendingArg) {
        pendingPermissionRequest = pendingRequest;
        pendingPermissionArg = pendingArg;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev628627.app688396"));
                        // Request code 50 is the value onActivityResult checks to resume the flow.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Both buttons share clickListener, which branches on which button was pressed. Back or an
     * outside touch reaches only cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog discards it. Id 2 is
     * the info sheet and id 3 is the progress dialog. onPrepareDialog fills them on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inf = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog becomes its container. It is
                // kept in a field for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inf.inflate(R.layout.audio_track_info, null);

                Dialog dlg = new AlertDialog.Builder(this)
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
                return dlg;

            case 3:
                // Indeterminate, because none of the lookup tasks report progress.
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a lookup runs. It interrupts the task,
                        // forgets the item so a recreation does not restart it, and removes dialog
                        // 3 so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. For dialog 3, preparing it starts the lookup
     * for pendingTrackInfoItem, so showDialog(3) both shows progress and launches the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Track info
            if (showingTrackInfo) {
                // Depends on onCreateDialog(2) having created trackInfoView.
                if (trackInfoView != null) {
                    TextView tv;

                    // Title
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // The title row is always visible. A null or empty title shows the
                    // track_has_no_title string instead.
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each optional field has a heading, a divider line and a value. All three are
                    // shown together when the value is non-empty and hidden together otherwise.
                    // Album, year, stream statistics and description below repeat this pattern.
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            // Scroll to last saved position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            // The scroll is posted so it runs after layout has given the
                            // description its height. Otherwise scrollTo could be clamped to an
                            // unmeasured view.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Copied to a local so the branches below work on one item even though the field is
            // reassigned.
            AudioItem currentInfoItem = pendingTrackInfoItem;
            if (currentInfoItem != null) {
                // Live streams get their info from a fetched HTML status page. Everything else is
                // read from the audio file's metadata.
                if (currentInfoItem.type.isLiveStream()) {
                    // ShoutCast / live stream
                    if (isNewTrackInfoHtml(currentInfoItem.uri)) {
                        // Kept set while the fetch runs, so a recreation restores it and starts
                        // the fetch again.
                        pendingTrackInfoItem = currentInfoItem;
                        TrackInfoLoadListener listener = new TrackInfoLoadListener(this,
                                currentInfoItem);

                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { currentInfoItem.uri });
                    } else {
                        // The same URI failed before, so no fetch is made and the dialog shows
                        // only the item's own title and description.
                        showTrackInfo(currentInfoItem, ShoutcastInfo.empty());
                    }
                } else {
                    // One listener serves both the asset task and the file task, and it posts the
                    // result back through the handler.
                    pendingTrackInfoItem = currentInfoItem;
                    AssetTrackInfoListener listener = new AssetTrackInfoListener(this,
                            currentInfoItem);

                    // Assets bundled in the app are opened through AssetManager. Other items are
                    // passed to the file task as URI strings.
                    if (currentInfoItem.isLocalAsset()) {
                        // Asset
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        AssetFileDescriptor afd = null;
                        try {
                            // The playlist folder is prefixed when set. For example, folder
                            // "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or empty folder
                            // opens "a.mp3".
                            String uri = currentInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !("".equals(folder))) {
                                uri = folder + "/" + uri;
                            }

                            afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new FallbackTrackInfoRunnable(this, currentInfoItem));
                            }
                        }
                    } else {
                        // File
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { currentInfoItem.uri });
                    }
                }
            } else {
                // No item was pending, for example when dialog 3 is prepared with nothing
                // requested. A posted runnable reports it and the case is logged.
                if (handler != null) {
                    handler.post(new TrackInfoToastRunnable(this));
                }
                // Analytics
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last one recorded as bad. A null URI gives
     * false, and a null lastBadHtml makes every non-null URI new.
     */
    private boolean isNewTrackInfoHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Builds the long-press menu for one row. The group id chooses the action in
     * onContextItemSelected, and the item id carries the playlist index. The info entry appears
     * only for a non-null item, while the sound and share entries depend only on their flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when hasTelephony reports a phone radio.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // The cache items show where their handlers in onContextItemSelected act.
            PlaylistAdapter.addCacheItems(menu, index, item, playlist, audioService, audioCacheService != null);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        Intent serviceIntent;

        int index = item.getItemId();
        // Every entry added here uses a row index as its id. An id of -1, or a group not handled
        // below, goes to the base activity.
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set Ringtone
                    if (ringtoneMenuEnabled) {
                        // Write-settings access comes first and storage access second. The same
                        // order applies to groups 2 and 3, with request codes 2 and 3.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    // The selection counts as handled even when the flag is off, so the base
                    // activity never sees it.
                    result = true;
                    break;

                case 2:
                    // Set Notification Sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    result = true;
                    break;

                case 3:
                    // Set Alarm Sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    result = true;
                    break;

                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        // With no playlist or no item, a toast explains why and no share sheet
                        // opens.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // Falls back to the app label when the built text is empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppLabelHelper.getLabel(this, appLabel));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;

                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Set before showDialog(3), because onPrepareDialog reads it to choose
                            // and start the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;

                // Group 11 downloads and then plays. With the cache service bound it calls
                // download directly with the last flag true. Otherwise it starts the service with
                // a DOWNLOAD intent whose AUTOPLAY extra is true, and AudioCacheServiceReceiver
                // plays the track when the resulting broadcast carries AUTOPLAY.
                case 11:
                    // Download track
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            // Live streams and non-downloadable items are skipped silently.
                            if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true);
                                } else {
                                    serviceIntent = new Intent(
                                            "com.mivorio.dev628627.app688396.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI",
                                            item2.uri);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev628627.app688396.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }
                                Analytics.logEvent("Audio", "Play", "Audio211419");
                            }
                        }
                    }
                    result = true;
                    break;

                // Group 12 is the same download with the play flag false.
                case 12:
                    // Download track without playing
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, false);
                                } else {
                                    serviceIntent = new Intent(
                                            "com.mivorio.dev628627.app688396.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI",
                                            item2.uri);
                                    serviceIntent.putExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY",
                                            false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;

                // Cancelling needs the bound service. There is no intent fallback as for
                // downloads.
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    result = true;
                    break;

                // Groups 14 and 15 both start the row through playTrackAt.
                case 14:
                    // Play track
                    playTrackAt(index);
                    Analytics.logEvent("Audio", "Play", "Audio211419");
                    result = true;
                    break;

                case 15:
                    // Play track
                    playTrackAt(index);
                    Analytics.logEvent("Audio", "Play", "Audio211419");
                    result = true;
                    break;

                // Pause acts only if the row is the current track of the playlist the service
                // holds. Auto-resume and the resume position are cleared before the pause intent
                // is sent.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        boolean itemBelongsToAudioService =
                                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index));

                        if (itemBelongsToAudioService) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent svc = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(svc);
                        }
                    }
                    result = true;
                    break;

                // Like pause, stop acts only on the service's current row and first clears the
                // resume state.
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean itemBelongsToAudioService =
                                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index));
                        if (itemBelongsToAudioService) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                        }

                        if (itemBelongsToAudioService) {
                            Intent svc = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(svc);
                        }
                    }
                    result = true;
                    break;

                // Reset rewinds the service when the row is its current track, and zeroes the
                // cached progress for the row whether it is current or not. The list is redrawn
                // only when something was reset.
                case 18:
                    // Reset
                    if (audioService != null && playlist != null) {
                        boolean itemBelongsToAudioService =
                                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index));

                        boolean needRefresh = false;
                        if (itemBelongsToAudioService) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                String uri = playlist.getItemUri(index);
                                audioCacheService.setProgress(uri, 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            String uri = playlist.getItemUri(index);
                            audioCacheService.setProgress(uri, 0);
                            needRefresh = true;
                        }

                        // Rows are rebound so they show the cleared progress.
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                // Deletion goes through the bound service when present, and otherwise through a
                // DELETE intent carrying the row's URI.
                case 19:
                    // Delete download
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlistItem.uri);
                            } else {
                                serviceIntent = new Intent(
                                        "com.mivorio.dev628627.app688396.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI",
                                        playlistItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            // Items with id -1 did not come from the track menu and are left to the base activity.
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Drops the running task and the pending item, so a recreation does not restart the lookup.
     */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Only the saved scroll offset is reset here.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * Ends a live-stream lookup. The request is cleared at once, then the dialog work is posted to
     * the handler, where the progress dialog is removed, the info fields are filled and dialog 2
     * is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Compared by identity with the shared empty instance. Any other non-null info
                    // fills in the song title and the stream statistics.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSpace = System.getProperty("line.separator");
                        // The song title goes after a blank line. For example, item title "Morning
                        // Mix" with song "Intro" gives "Morning Mix", an empty line, then "Intro".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    lineSpace +
                                    lineSpace +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline (streamStatus non-zero counts as online),
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate.
                        trackInfoShoutcast =
                                ((info.streamStatus != 0) ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                lineSpace +
                                getString(R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners) +
                                lineSpace +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSpace +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSpace +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no artist, album or year, so those rows are hidden by
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showingTrackInfo is set first, because onPrepareDialog(2) fills the views
                    // only while it is true.
                    showDialog(2);

                    // Logs whether this URI differs from the one last recorded as bad.
                    if (isNewTrackInfoHtml(item.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Receives the audio service's state, position, now-playing, track and error broadcasts. All
     * of them are ignored unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checks only that the service holds the same playlist, not that it is actually
            // playing.
            boolean playing = isPlayingPlaylist();

            if (playing) {
                if ("com.mivorio.dev628627.app688396.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.STATE");

                    // Enum.valueOf throws on a null or unknown name, so the STATE extra must be an
                    // exact PlaybackState constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // On stop the progress and time are reset, the play button returns, any
                        // pause blinking stops with the time left visible, and the title is
                        // cleared unless it already reads no_track.
                        case Stopped:
                            // Stopped
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (progressHider != null) {
                                if (currentTimeView != null) {
                                    progressHider.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // While preparing, the service's now-playing text becomes the title and
                        // the pause button shows.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (progressHider != null && currentTimeView != null) {
                                progressHider.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        // updateSeekBar reloads duration and position and restarts the
                        // once-a-second progressUpdater.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (progressHider != null && currentTimeView != null) {
                                progressHider.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused playback makes the current-time label blink through
                        // progressHider.
                        case Paused:
                            // Paused
                            updatePlayPauseButtons(false);

                            if (progressHider != null) {
                                progressHider.start();
                            }
                            break;
                    }

                    // After any state change the rows are rebound so their play-state markers
                    // match the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app688396.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position changed
                    if (seekBar != null) {
                        // The position is in milliseconds, the same unit the seek bar's max gets
                        // from getDuration.
                        int position = intent.getIntExtra("com.mivorio.dev628627.app688396.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                } else if ("com.mivorio.dev628627.app688396.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Now playing text changed
                    String text = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text while the service is stopped
                    // and the title does not read no_track becomes blank. For example, text
                    // "Intro" after a stop clears the title instead of showing it.
                    if (text != null && text.length() != 0) {
                        if (audioService != null &&
                                (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if ("com.mivorio.dev628627.app688396.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev628627.app688396.broadcast.ERROR".equals(action)) {
                    // Errors replace the title, and a missing message leaves it unchanged.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Builds share text for one item: the title, then any of artist, album and year in parentheses
     * joined by ", ", then the web URL if the item has one, all wrapped in the listening_to
     * string. For example, title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)".
     * An item with no title uses its URI, or an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                // Append artist / album / year if not empty
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised part is added only when at least one of the three fields is
                // non-empty, so no empty "()" appears.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // Append the item's URL for items that have one
                if (item.hasWebUrl()) {
                    // A space separates the URL from text already built.
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Track has no title. Use the stream URL as the name
                String streamUri = item.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }

        // A null item still returns the listening_to string formatted with an empty name.
        String text = getString(R.string.listening_to, nowPlayingText);
        return text;
    }

    /**
     * Does nothing while the audio service is unbound; the playlist copy still carries the mode.
     */
    private void audioServiceSetRepeatMode(Playlist.RepeatMode repeatMode) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
    }

    /**
     * Attaches the indeterminate progress layout to the refresh item. Before the menu exists it
     * only sets progressWhenReady, and onCreateOptionsMenu then starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a later menu rebuild does not bring the spinner back.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * These setters look up their view on first use and skip silently when the layout lacks it.
     */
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

    private void setTrackTitle(String text) {
        // Recorded even when the view is missing, so the text still reaches the saved state and
        // the no_track comparisons.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Despite the name, this is true whenever the bound service holds a playlist that
     * isSamePlaylist matches to this one, even if it is stopped or paused.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));

        return playing;
    }

    /**
     * Moves the playlist's current index, then, if the adapter has that row and the service is
     * bound, hands the playlist to the service and starts it playing from index i.
     */
    private void playTrackAt(int i) {
        // The index moves even when nothing is played, so a later play button starts from here.
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(i) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio211419.this,
                    audioService.getClass());
            // The TRACK_INDEX extra tells the service which row to play.
            serviceIntent.putExtra("com.mivorio.dev628627.app688396.extra.TRACK_INDEX", i);
            startService(serviceIntent);

            // Clearing the cached view makes updateSeekBar's titleView null check fetch the new
            // now-playing text.
            titleView = null;
            // If the binding was lost, the same play intent is used to bind again, and the
            // connection callback then refreshes the controls. Otherwise the controls refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier platforms grant the access at install,
     * so the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Hands the manager an empty playlist with this screen's id and modes through the static
     * setter. The intent carries the four resource-array ids and the file name to build from. The
     * manager replies with PLAYLIST_EXPANDED or ERROR, both of which stop the spinner started
     * here.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent(
                "com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio211419_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio211419/playlist_688396_628627_211419";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio211419_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio211419_track_files);
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio211419_track_titles);
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio211419_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio211419_track_types);

        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME",
                "Audio211419_playlist.json");
        // Asks the manager to write the expanded list to the file, which is why the EXPANDED
        // branch of the receiver does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the scroll row saved by savePlaybackPosition and, if pendingRefresh is set, autoplays track
     * 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity is passed as context, row-click listener and context-menu listener.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio211419));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                // Reads "listIndex" from the activity's own preferences, defaulting to row 0.
                int index = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped, or paused on another playlist,
                // so it never interrupts the current playback.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE changes only the tint, and the other modes also reset the drawable.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * the mode is SHUFFLE. It then updates the icon, stores the mode under "PLAYLIST_MODE" for
     * getShuffleMode, and toasts the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when there is no local playlist or its
                // order differs from the local one, so a copy already in the same order is left
                // alone.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode right after sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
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

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing was requested and the service holds this
        // playlist, so another screen's playback leaves the play button visible. One of the two
        // buttons is visible at a time.
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors setShuffleMode for repeat: service, local playlist, icon, the "REPEAT_MODE"
     * preference, then an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        audioServiceSetRepeatMode(mode);

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only ONE_TRACK uses the repeat-one drawable. ALL_TRACKS keeps the normal icon
                // with the active tint.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    int colorPrimary = ThemeAttrs.getThemeColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(colorPrimary);
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Control-bar clicks. Play, pause and stop go to the service. Previous and next go to the
     * service only when it holds this playlist, and otherwise move the local index and redraw the
     * list. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        Playlist.RepeatMode repeatMode;
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    // Play passes the local current index, or 0 without a playlist, along with
                    // PLAYER_TYPE 0, the same value onStart binds with.
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev628627.app688396.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev628627.app688396.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio211419");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When this playlist is the service's, the rewind action is sent; otherwise only
                // the highlighted row moves.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio211419.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio211419.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
                }
            }
        }
    }

    /**
     * The stored "REPEAT_MODE" preference wins, defaulting to OFF. Enum.valueOf throws if a stored
     * name matches no constant. The playlist, service and OFF fallbacks run only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            result = Playlist.RepeatMode.valueOf(pref.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                // Default
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup for shuffle under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            result = Playlist.ShuffleMode.valueOf(pref.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                // Default
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * A named private preferences file holding the two mode keys. It is separate from
     * getPreferences, which holds the list scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev628627.app688396.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);

            Analytics.logEvent("Audio", "Play", "Audio211419");
        }
    }

    /**
     * Starts SetRingtoneService for the row at position. It refuses with a toast when external
     * storage is not mounted, when there is no playlist or item, when the item is a live stream,
     * and, for a ringtone, when the device has no telephony. type must be one of the three
     * RingtoneManager types; any other throws IllegalArgumentException.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message;

                        switch (type) {
                            case RingtoneManager.TYPE_RINGTONE:
                                message = getString(R.string.ringtone);
                                break;

                            case RingtoneManager.TYPE_NOTIFICATION:
                                message = getString(R.string.notification_sound);
                                break;

                            case RingtoneManager.TYPE_ALARM:
                                message = getString(R.string.alarm_sound);
                                break;

                            default:
                                throw new IllegalArgumentException("Invalid type: " +
                                        type);
                        }
                        // The type name is inserted into the live-stream refusal message.
                        message = getString(R.string.unable_to_set_live_stream, message);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The service gets the item, the playlist folder (to locate assets) and
                        // the sound type.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev628627.app688396.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev628627.app688396.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev628627.app688396.SetRingtoneService.RINGTONE_TYPE",
                                type);

                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    message = getString(R.string.ringtone);
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    message = getString(R.string.notification_sound);
                    break;

                case RingtoneManager.TYPE_ALARM:
                    message = getString(R.string.alarm_sound);
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
            message = getString(R.string.unable_to_set_no_external_storage,
                    message);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false.
        return (tm == null ||
                tm.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Binds the audio and cache services and registers the four receivers; onStop reverses each step. The
     * null checks keep a repeated start from registering a receiver twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start, so a preference changed elsewhere takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Skips binding when a bind is already in place or under way.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.mivorio.dev628627.app688396.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app688396.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, so the two calls
        // must stay paired.
        bindService(new Intent("com.mivorio.dev628627.app688396.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev628627.app688396.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628627.app688396.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628627.app688396.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628627.app688396.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628627.app688396.broadcast.ERROR");
            // The default category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev628627.app688396.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app688396.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(
                    "com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.broadcast.ERROR");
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

        // Runs before the service connects, in which case it disables the seek bar until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Syncs the control bar with the service. The seek bar is enabled only while the service holds
     * this playlist, and gets the duration as max and the position, or 0 when the position is -1.
     * The time labels are set, progressUpdater is scheduled while playing, and the play/pause
     * buttons are set.
     */
    private void updateSeekBar() {
        // Looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // Fills the title only when the view was cleared, as playTrackAt and onStop
                    // do, so a newer status text is not overwritten.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second refresh chain. progressUpdater re-posts itself
                    // while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only when this playlist is the service's. The
                        // time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // Passes the service's real playing state, which updatePlayPauseButtons combines
                // with the same-playlist check.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without the service or with another playlist playing, the seek bar is disabled
                // and left as it was.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Runs about once a second while playing, copying the service position into the seek bar and
     * label. It stops scheduling itself once the service is paused or stopped, and updateSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The service reports -1 when it has no position; the label then shows "0:00".
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connection it takes the service, syncs the controls and starts blinking if paused. It
     * then reconciles playlists: an empty service playlist receives this one, and a matching one
     * replaces the local object so both share index and order. Finally it autoplays if
     * pendingRefresh is set and refreshes the mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // serviceBinding stays true; only onStop clears it.
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Service is paused, and so must be our buttons!
                if (progressHider != null) {
                    progressHider.start();
                }
            }

            if (Audio211419.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this activity's playlist, with
                // auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audio211419.this.playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (Audio211419.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // After this assignment the activity and the service hold the same Playlist
                    // object, so index and order changes made on either side are seen by both.
                    Audio211419.this.playlist = servicePlaylist;

                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The service reference is kept; only the bound flag drops, so playTrackAt binds again
            // on the next play.
            serviceBound = false;
        }
    };

    /**
     * Registered for the ringtone service's success and error broadcasts. Neither branch does
     * anything with them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app688396.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev628627.app688396.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands a new playlist to the audio service, keeping the current track where the playlists match
    private void updateServicePlaylist(Playlist newPlaylistObject) {
        // When the service still holds this activity's current playlist by isEqualTo, only the
        // playback state is copied. When it holds an unrelated playlist, the method returns
        // without handing over. Otherwise the service's current track is located in the new list
        // before the list is handed over.
        if (audioService != null && newPlaylistObject != null) {
            Playlist oldPlaylistObject = audioService.getPlaylist();
            if (oldPlaylistObject != null) {
                if (!oldPlaylistObject.isEqualTo(Audio211419.this.playlist)) {
                    if (!oldPlaylistObject.isSamePlaylist(newPlaylistObject)) {
                        return;
                    }

                    int oldIndex = oldPlaylistObject.getCurrentIndex();

                    // The old index is kept when it still points at the track the service is on in
                    // the old list.
                    boolean foundSimilarItem = (oldIndex != -1 &&
                            AudioItem.areSameTrack(oldPlaylistObject.getItem(oldIndex), audioService.getCurrentItem()));

                    if (!foundSimilarItem) {
                        // Find the old item in the new playlist
                        oldIndex = -1;
                        // Otherwise the service's current item is searched for in the new list, by
                        // item first and then by URI. For example, a current track that now sits
                        // at row 2 sets the index to 2; if it cannot be found, the index stays -1
                        // and the new list keeps its own index.
                        AudioItem oldAudioItem = audioService.getCurrentItem();
                        if (oldAudioItem != null) {
                            oldIndex = newPlaylistObject.indexOfItem(oldAudioItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylistObject.indexOfUri(oldAudioItem.uri);
                            }
                        }
                    }

                    if (newPlaylistObject.isValidIndex(oldIndex)) {
                        newPlaylistObject.setCurrentIndex(oldIndex);
                    }
                }

                // The new list takes over the service's playback state, so rows show the right
                // play markers.
                newPlaylistObject.playbackState = audioService.getPlaybackState();
            }
            // resumePosition is reset so the service does not jump to a stale offset in the new
            // list.
            audioService.setPlaylist(newPlaylistObject);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the new playlist here and in the
     * service, NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops the
     * spinner. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is reassigned, so it compares the service's playlist
                // with the one being replaced.
                boolean refreshPlaylistInService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
                        playlist)));

                // The modes come from the preferences, because the loaded file may hold older
                // ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static holder, not through the
                // intent.
                Playlist newPlaylistObject = Audio211419_PlaylistManager.getCurrentPlaylist();
                if (newPlaylistObject != null) {
                    playlist = newPlaylistObject;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Must run after playlist is reassigned, because updateServicePlaylist
                    // compares the service's list with this.playlist.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back through the manager, so the saved file carries
                    // the current modes.
                    savePlaylist();

                    if (refreshPlaylistInService) {
                        audioService.setPlaylist(Audio211419.this.playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    // Restarts the blinking time label if the service is paused on this playlist
                    // after the swap.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            // Service is paused, and so must be our buttons!
                            if (progressHider != null) {
                                progressHider.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file exists, so the list is rebuilt from the resource arrays and
                // the spinner starts.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Playlist expanded
                boolean refreshPlaylistInService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(
                                        playlist)));

                // Same steps as the LOADED branch, without savePlaylist, since the expand request
                // already asked the manager to save.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylistObject = Audio211419_PlaylistManager.getCurrentPlaylist();
                if (newPlaylistObject != null) {
                    playlist = newPlaylistObject;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (refreshPlaylistInService) {
                        audioService.setPlaylist(Audio211419.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stops the spinner even when the manager supplied no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev628627.app688396.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws on an unknown name, so the STATUS extra must match a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Formats a millisecond position through TimeFormatter, as the seek-bar code does directly.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Blinks the current-time label while paused by flipping its visibility on each tick of the
     * BlinkController. Every non-paused state calls stop and sets the label visible again.
     */
    private BlinkController progressHider = new BlinkController(new Runnable() {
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
     * Publishes this activity's playlist through the manager's static holder before starting the
     * SAVE intent, so the service writes this object to the named file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev628627.app688396.Audio211419.PlaylistManager.action.SAVE",
                null, this, Audio211419_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME",
                "Audio211419_playlist.json");
        Audio211419_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds both services, unregisters the four receivers and clears
     * their fields so the next onStart re-registers them. Cached views are dropped, and the
     * spinner stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio211419_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinds whenever a bind was started, even if the connection never completed.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        // Paired with the unconditional bindService in onStart.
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

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next start looks the views up again, and updateSeekBar refreshes the
        // title.
        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Inflates the options menu, pins the share item as an always-visible action when enabled, and
     * keeps or removes the refresh item. A spinner requested earlier is attached now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Keeping the reference lets start and stop of the refresh spinner reach the item
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument base call receives the inflater as well as the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Runs before each menu display, checking the shuffle and repeat radio entries from the stored
     * modes so they match changes made through the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem checkedItem = shuffleSubMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                // An unexpected mode checks the off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share builds its text from the service's loaded track, or else from the playlist's current
     * row, with the app label as the last fallback. Stop sends the stop intent. Refresh saves the
     * scroll row and starts an expansion. The shuffle and repeat entries store modes without a
     * toast. Items this method does not handle go to the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    // The service's text counts only when it is non-empty and not the no_track
                    // placeholder.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // The web URL is appended when the loaded item has one, even if no title text
                    // was added.
                    if (audioItem != null && audioItem.hasWebUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A playlist index of -1 means there is no current row, and the text stays
                    // empty.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabel));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(svc);
                }
                result = true;
                break;

            case R.id.refresh:
                // Saves the scroll row so refreshPlaylistView can restore it when the expanded
                // list arrives.
                savePlaybackPosition();
                requestPlaylistExpand();
                Analytics.logEvent("Audio", "Refresh", "Audio211419");
                Analytics.logDetail("Audio", "Refresh", null);
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Returning false also passes the shuffle entries to the base activity after the
                // mode is set.
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    // Without a playlist the repeat entries are not applied here and go to the
                    // base activity.
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio211419.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll row and player state survive leaving the screen.
        savePlaybackPosition();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        retainingInstance = false;
    }

    /**
     * System answer to requestStoragePermission. Codes 1, 2 and 3 set the ringtone, notification
     * or alarm sound for pendingPermissionArg when the first result is a grant. The pending state
     * is cleared on every path, including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty results array, which the platform delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Fixed playlists need no reload after a restart.
        if (playlistExpandable) {
            // Expandable playlist

            // Check for expanded playlist
            AdBanner.onActivityRestart();

            // The manager's recorded status chooses the work: EXPANDED re-runs the expansion,
            // SAVED reloads the file with an 86400000 ms (24 hour) age limit, and any other status
            // does nothing.
            PlaylistStatus playlistStatus =
                    Audio211419_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the first fully visible row under "listIndex", plus the playlist's playback state
     * name and current index, in the activity's own preferences. refreshPlaylistView reads
     * "listIndex" back.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example an empty or unlaid list, row 0 is stored.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Writes the keys onCreate reads back. The pending info item lets a recreation restart the
     * lookup, and the info fields let dialog 2 be refilled.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // offset is written, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner and refresh-item flags survive recreation, so a running expansion keeps its
        // spinner.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The status text is restored in onCreate and shown before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops a lookup that is still running, so its task stops referencing this destroyed
        // activity's item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Drops the item and the service reference with the activity.
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets activeColor from the given colour, or from the toolbar theme's text colour when -1 is
     * passed. inactiveColor becomes the theme's secondary text colour, falling back to
     * activeColor. The transport buttons and time labels get the active tint, and the shuffle and
     * repeat icons start inactive until their update methods run.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeAttrs.getThemeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainAttributes(this, theme));
            }
        } else {
            activeColor = color;
        }

        // Starts equal to activeColor, so without a toolbar theme both colours match.
        int inactiveColor = activeColor;

        int theme = ThemeAttrs.getThemeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // activeColor is passed as the fallback for a theme without a secondary text colour.
            inactiveColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainAttributes(this, theme), activeColor);
        }
        this.inactiveColor = inactiveColor;

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode icons start inactive. updateShuffleIndicator and updateRepeatIndicator switch
        // them to active when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Adapts the HTML fetch callback to showTrackInfo for one item. A failed fetch does nothing
     * here.
     */
    final class HtmlTrackInfoListener implements HtmlFetchTask.TrackListener {
        private AudioItem audioItem;
        private Audio211419 activity;

        HtmlTrackInfoListener(Audio211419 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfoLoaded(ShoutcastInfo info) {
            activity.showTrackInfo(audioItem, info);
        }

        @Override
        public void onTrackInfoFailed(String streamUri, int code) {
        }
    }

    /**
     * Receives file or asset metadata for one item. The fields are copied into locals and the
     * request is cleared right away, then the dialog update is posted to the activity's handler. A
     * null metadata leaves every field null, so the title falls back to the item's title and the
     * other rows are hidden.
     */
    final class AssetTrackInfoListener implements MetadataCallback {
        private AudioItem audioItem;
        private Audio211419 activity;

        AssetTrackInfoListener(Audio211419 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onMetadataLoaded(MediaMetadata metadata) {
            final String title = (metadata != null) ? metadata.title : null;
            final String artist = (metadata != null) ? metadata.artist : null;
            final String album = (metadata != null) ? metadata.album : null;
            final String year = (metadata != null) ? metadata.year : null;
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;

            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(3);

                        // An empty or missing metadata title falls back to the playlist title.
                        activity.trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                        activity.trackInfoArtist = artist;
                        activity.trackInfoAlbum = album;
                        activity.trackInfoYear = year;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = audioItem.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;

                        activity.showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Fills the info dialog from the item's own title and description only, with artist, album,
     * year and stream rows left empty.
     */
    final class AssetErrorRunnable implements Runnable {
        private AudioItem audioItem;
        private Audio211419 activity;

        AssetErrorRunnable(Audio211419 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        /**
         * Removes the progress dialog first, so the info sheet replaces it.
         */
        @Override
        public void run() {
            activity.removeDialog(3);

            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoShoutcast = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoDescription = audioItem.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;

            activity.showDialog(2);
        }
    }

    /**
     * Only removes the progress dialog; no info is shown.
     */
    final class NullItemRunnable implements Runnable {
        private Audio211419 activity;

        NullItemRunnable(Audio211419 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }
}
