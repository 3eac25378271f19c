/*
 * Shows a fixed audio playlist with play, pause, seek, shuffle and repeat controls, drives
 * playback through a bound AudioService, and tracks downloads through a bound AudioCacheService.
 * The playlist is built straight from resource arrays, or, when it is expandable, comes from
 * Audio211413_PlaylistManager, which loads, expands and saves it and answers with broadcasts
 * handled by PlaylistManagerReceiver. The activity and the player service share a notion of the
 * current playlist: syncServicePlaylist and the connection callbacks pass it between them, and
 * isPlayingPlaylist gates most control updates on the two matching. Track rows have a context menu
 * whose group ids pick actions such as setting a ringtone, sharing, showing track info or
 * downloading to the cache. Services are bound and receivers registered in onStart and released in
 * onStop, so fields tied to them hold values only between those two calls.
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
 * Acts as the row click listener, the click listener for the player buttons and the context-menu
 * source for playlist rows. It implements all three so the adapter and the views can call straight
 * back into this activity.
 */
public class Audio211413 extends MivorioActivity implements PlaylistAdapter.TrackClickListener, View.OnClickListener,
        PlaylistAdapter.PlaylistContextListener {

    private static boolean isFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set in onCreate; its adapter is the PlaylistAdapter made once by refreshList and reused
     * after that.
     */
    protected RecyclerView recyclerView;
    /**
     * The playlist the list shows. It may be replaced by the service's copy in onServiceConnected
     * or by the manager's result in PlaylistManagerReceiver, so code must not keep its own
     * reference to an older value.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * Cached view references such as this one are looked up lazily with findViewById and set back
     * to null in onStop, so the next start finds them again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * True when the refresh menu action should be shown. It is set only for expandable playlists
     * and kept across recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh spinner that arrived before the options menu existed.
     * onCreateOptionsMenu uses it to start the spinner once refreshMenuItem is set.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Set true when the instance is kept for a configuration change and set back to false in
     * onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * When true, refreshList or onServiceConnected starts the first track and clears the flag.
     * onCreate sets it to false, so it starts out clear.
     */
    private boolean refreshPending;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * between loading or expanding through the manager and building from resources directly.
     */
    private boolean playlistExpandable;
    /**
     * The text last put in the track title view. It is kept so onSaveInstanceState can restore it
     * and so the Stopped state can tell it apart from the no_track string.
     */
    private String statusText;
    /**
     * The background task fetching track info for dialog 3. It is cancelled when the dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info dialog 3 is fetching. It is saved in the instance state so onCreate can
     * tell a fetch was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The url of the last live stream whose info fetch gave nothing usable. isNewInvalidHtml
     * checks it so a repeated request for that stream skips the fetch. It is volatile because the
     * fetch callback may write it from another thread.
     */
    volatile String lastInvalidHtml;
    /**
     * True while the track info dialog (id 2) is up. The OK button and cancel listener clear it,
     * and it is saved with the instance state.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * -1 means the label id has not been looked up; onCreate fills it once from AppLabelHelper.
     */
    int appLabel = -1;
    /**
     * Holds the sound request code (1 ringtone, 2 notification, 3 alarm) and the row index while a
     * permission dialog or the settings screen is open. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private CacheBinding cacheLoader;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService cacheService;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Start value until applyThemeColors replaces it with the toolbar theme's text color. Play,
     * pause, prev, next, title and times use highlightColor, and an active shuffle or repeat
     * indicator uses it too.
     */
    private int highlightColor = -536870913;
    /**
     * The secondary color used for inactive shuffle and repeat indicators. applyThemeColors
     * derives it from highlightColor.
     */
    private int baseColor = -536870913;

    /**
     * serviceBound is set once onServiceConnected runs. serviceBinding marks a bindService call
     * made but not yet undone; onStop uses either flag to decide whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Switches for the context-menu entries and the share action. They are checked both when the
     * menu is built and when an item is picked.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Created on the main thread, so runnables posted from the track-info callbacks run on the UI
     * thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds the share text for one track. A titled item gets "title (artist, album, year)" with
     * only the present parts, joined by ", ", and then a web url if it has one. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The result is formatted
     * into R.string.listening_to.
     */
    private String formatTrackLabel(AudioItem item) {
        String label = "";
        if (item != null)
        {
            label = item.title;
            // With no title the label is just the uri, or "" when the uri is empty too.
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ( artist != null && artist.length() > 0 );
                boolean haveAlbum = ( album != null && album.length() > 0 );
                boolean haveYear = ( year != null && year.length() > 0 );
                // The brackets appear only when at least one of artist, album or year is present,
                // so a bare title gets no empty "()".
                if (haveArtist || haveAlbum || haveYear) {
                    label += " (";
                    if (haveArtist) {
                        label += artist;
                        if (haveAlbum) {
                            label += ", " + album;
                        }
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (haveAlbum) {
                        label += album;
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (haveYear) {
                        label += year;
                    }

                    label += ")";
                }
                // Only items with a web url get their uri appended, so local files do not leak a
                // file path into the share text.
                if (item.hasWebUrl()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                if ( item.uri != null && item.uri.length() > 0 ) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        }

        // Null item reaches here with label "", so a null item still gives the formatted string.
        return getString(R.string.listening_to, label);
    }

    /**
     * Applies a sound once storage write access is known. Request codes 1, 2 and 3 map to
     * ringtone, notification and alarm, matching the context-menu group ids. The code and row are
     * stored first because the permission answer arrives later in onRequestPermissionsResult,
     * which reads pendingTrackIndex.
     */
    private void applySoundFromStorage(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // If the user has refused before, an explanation dialog is shown first, and the system
            // request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals requestCode here, since both
                                        // were set on entry, so the result comes back under the
                                        // same code.
                                        ActivityCompat.requestPermissions(Audio211413.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // showConfirmDialog routes the Cancel button to this same
                                    // listener, so BUTTON_NEGATIVE clears the pending request just
                                    // as a cancel does.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: apply at once and clear the pending state. Any code
            // other than 1 to 3 does nothing.
            switch (requestCode) {
                case 1:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio211413_PlaylistManager to read the saved playlist JSON, passing how old the file
     * may be. Callers pass 86400000 ms (24 hours) or 0. The answer comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.action.LOAD", null,
                this, Audio211413_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", "Audio211413_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    
    /**
     * Brings cache entries for the playlist into line with reality on a background thread. It
     * clears the downloaded flag of entries whose file is gone or whose cache is disabled. When a
     * player is connected it also queues downloads, stops stale playing states and marks the
     * current track as playing, streaming or paused. It returns whether anything changed so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the creator right after construction and before execute, because doInBackground
         * reads the activity's playlist and services through it.
         */
        Audio211413 activity;

        @Override
        protected Boolean doInBackground(Void... dontCare) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = AppSettings.isCacheEnabled();
                boolean autoQueue = AppSettings.isResumeDownloadsEnabled();
                if (activity.audioService != null) {
                    // A "current" item counts only when the service is on this playlist. Otherwise
                    // an empty item is used, so isSameTrack matches no row.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (playing) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    int i = 0;
                    while (i < count) {
                        // Checked on each row so cancel(true) from onStop ends the loop early; the
                        // result so far is still returned.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameAsCurrent = item.isSameTrack(current);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean downloaded = cacheItem.downloaded;
                                if (downloaded) {
                                    // A downloaded entry stays so only while the setting is on and its file exists.
                                    if (!cacheEnabled || activity.cacheService == null || url == null || url.length() <= 0 || !new File(activity.cacheService.getPath(url)).exists()) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheItemState status = cacheItem.state;
                                // When resuming downloads is on, a QUEUED entry is started again,
                                // but only for downloadable items that are not live streams.
                                if (autoQueue && status == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING) {
                                    if (!playing || !sameAsCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state is read from the service. Playing gives
                            // STREAMING or PLAYING, paused gives PAUSED, and any other state
                            // leaves the entry as it is.
                            if (playing && sameAsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                    return new Boolean(changed);
                } else {
                    int count = activity.playlist.size();
                    int i = 0;
                    while (i < count) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean downloaded = cacheItem.downloaded;
                                if (downloaded) {
                                    if (!cacheEnabled || activity.cacheService == null || url == null || url.length() <= 0 || !new File(activity.cacheService.getPath(url)).exists()) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task must not touch the list. A redraw happens only when some entry
            // changed.
            if (!isCancelled()) {
                if (result != null && result.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Player binding. On connect it stores the service, refreshes the controls and starts blinking
     * if playback is paused. It then reconciles playlists: if the service holds the same playlist
     * it becomes the activity's own and the adapter shows it, and if the service has none it gets
     * the activity's playlist. Auto-resume is switched off and resumePosition set to 0 in both
     * cases.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;
            Audio211413.this.audioService = (AudioService) localBinder.serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();
            // This dereferences audioService without a null check, so the binder must carry a live
            // service reference.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so the activity's playlist is handed
                // over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service's instance is adopted so both sides read the same current
                        // index and playback state.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // A play request made before the service connected is carried out now, on track 0.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Audio211413.this.serviceBound = false;
        }
    };

    /**
     * Cache binding. On connect it selects this activity's cache file and starts a CacheSyncTask
     * to align the cache entries with the playlist and player state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;
            Audio211413.this.cacheService = (AudioCacheService) localBinder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio211413_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio211413.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Blinks the elapsed-time text while paused. Each run flips currentTimeView between visible
     * and invisible. The player-state handlers stop it and force the view visible again when
     * playback starts, prepares or stops.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (Audio211413.this.currentTimeView != null) {
                if (Audio211413.this.blinkOn) {
                    Audio211413.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio211413.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio211413.this.blinkOn = !Audio211413.this.blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    /**
     * Turns the player service's broadcasts into UI updates. Broadcasts are ignored unless the
     * service is playing this activity's playlist, so another activity's playback does not move
     * these controls. The local statusText below shadows the field; the field is reached through
     * Audio211413.this and is written by setTrackTitleText.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio211413.this.isPlayingPlaylist()) {
                return;
            }
            String statusText;
            if ("com.mivorio.dev628627.app688396.broadcast.STATE_CHANGED".equals(action)) {
                // Enum valueOf throws IllegalArgumentException if the STATE extra is not a
                // PlaybackState name, and fails with null if the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent
                        .getStringExtra("com.mivorio.dev628627.app688396.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev628627.app688396.extra.PLAYER_TYPE", 0);
                switch (state) {
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before reset.
                        if (Audio211413.this.progressBar == null) {
                            Audio211413.this.progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio211413.this.progressBar != null) {
                            Audio211413.this.progressBar.setProgress(0);
                        }
                        Audio211413.this.setCurrentTimeText("0:00");
                        Audio211413.this.updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop, the title is cleared unless it already shows the no_track text,
                        // so that message survives a stop.
                        if (Audio211413.this.statusText != null &&
                                !Audio211413.this.statusText.equals(Audio211413.this.getString(R.string.no_track))) {
                            Audio211413.this.setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        Audio211413.this.updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (Audio211413.this.progressBar != null) {
                            Audio211413.this.progressBar.setProgress(0);
                        }
                        Audio211413.this.setCurrentTimeText("0:00");
                        break;
                    // refreshPlayerControls sets the seek range and total time for the new track
                    // and starts the one-second progress updates.
                    case Playing:
                        refreshPlayerControls();
                        Audio211413.this.updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        Audio211413.this.updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redraws the rows after any state change, since their icons reflect the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev628627.app688396.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio211413.this.progressBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev628627.app688396.extra.SEEK_POSITION", 0);
                    Audio211413.this.progressBar.setProgress(seekPos);
                    Audio211413.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev628627.app688396.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked while the player is stopped, unless no_track is already showing.
                statusText = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.NOW_PLAYING_TEXT");
                if (statusText != null && statusText.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            Audio211413.this.statusText != null &&
                            !Audio211413.this.statusText.equals(Audio211413.this.getString(R.string.no_track))) {
                        statusText = "";
                    }
                } else {
                    statusText = Audio211413.this.getString(R.string.no_track);
                }
                Audio211413.this.setTrackTitleText(statusText);
            } else if ("com.mivorio.dev628627.app688396.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev628627.app688396.broadcast.ERROR".equals(action)) {
                statusText = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTrackTitleText(statusText);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
     * manager's current playlist, apply the saved shuffle and repeat modes, sync it to the player
     * and redraw. Only LOADED saves it again, and only EXPANDED and ERROR_EXPANDING stop the
     * refresh spinner. PLAYLIST_NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newAction = intent.getAction();
            boolean matchesServicePlaylist = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            if ("com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(newAction)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // This test runs before the playlist field is replaced, so it asks whether the
                    // service held the old playlist or none. Only then does the service get the
                    // new one directly below.
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        matchesServicePlaylist = true;
                    }
                }
                repeatMode = Audio211413.this.getSavedRepeatMode();
                shuffleMode = Audio211413.this.getSavedShuffleMode();
                newPlaylist = Audio211413_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist is called after the field is assigned, because it
                    // compares the service playlist with the field.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();
                    if (matchesServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    Audio211413.this.refreshPlayerControls();
                    // Playback paused on this playlist resumes the blinking time display after the
                    // reload.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(newAction)) {
                Audio211413.this.expandPlaylist();
            } else if ("com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(newAction)) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        matchesServicePlaylist = true;
                    }
                }
                repeatMode = Audio211413.this.getSavedRepeatMode();
                shuffleMode = Audio211413.this.getSavedShuffleMode();
                newPlaylist = Audio211413_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (matchesServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(newAction)) {
            } else if ("com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.broadcast.ERROR".equals(newAction)) {
                String statusString = intent.getStringExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum valueOf throws for a status string that is not a PlaylistStatus name.
                    // Only ERROR_EXPANDING has an effect.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Plays a track when a cache download asked for with autoplay reports DOWNLOADED or
     * ALREADY_IN_CACHE. The url is mapped back to a row with indexOfUri. A url not in this
     * playlist gives -1 and is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked for with AUTOPLAY (DOWNLOADED or ALREADY_IN_CACHE) plays its track.
            if (intent.getBooleanExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", false) && playlist != null) {
                int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FROM_URI"));
                if (index != -1) {
                    playTrackAt(index);
                }
            }
        }
    }

    /**
     * Pulls the player position once a second while playing. Each run updates the seek bar and
     * elapsed time and reposts itself on the seek bar only if the service is still playing. So it
     * stops by itself on pause or stop, and refreshPlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (Audio211413.this.progressBar != null) {
                int seekPos = audioService.getCurrentPosition();
                // -1 means the position is not known; the time text then shows "0:00".
                if (seekPos != -1) {
                    Audio211413.this.progressBar.setProgress(seekPos);
                    Audio211413.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    Audio211413.this.progressBar.setProgress(seekPos);
                    Audio211413.this.setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    Audio211413.this.progressBar.postDelayed(Audio211413.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shows an OK/Cancel dialog. Both buttons go to okListener, which tells them apart by the
     * which argument. cancelListener covers back or touching outside.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this).
                        setMessage(message).
                        setPositiveButton(android.R.string.ok, okListener).
                        setNegativeButton(android.R.string.cancel, okListener).
                        setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Shows exactly one of play and pause. Pause is shown only when playing is true and the
     * service is on this playlist, so playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylistItem = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylistItem) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylistItem) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True when url is non-null and differs from lastInvalidHtml, meaning the stream is not marked
     * as giving bad info. For example, with lastInvalidHtml equal to url "x",
     * isNewInvalidHtml("x") is false and the fetch is skipped. A null url gives false.
     */
    private boolean isNewInvalidHtml(String url) {
        if (url != null) {
            return !url.equals(lastInvalidHtml);
        } else {
            return false;
        }
    }

    /**
     * Asks for leave to change system settings, which setting a sound needs. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from the stored code and row. Cancel or dismiss clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev628627.app688396"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands newPlaylist to the player service while keeping the service's place. If the service
     * has no playlist it just gets this one. If the service holds a different playlist it is left
     * alone. If it holds an older copy of the same playlist, its current track is found in the new
     * copy, by the service's index when that still points at the playing item, otherwise by item
     * and then by url. The playback state is copied across before hand-over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null) {
                audioService.setPlaylist(newPlaylist);
                audioService.resumePosition = 0;
                return;
            }
            // Callers assign the field before calling, so this compares the service playlist with
            // newPlaylist. When equal, no index search is needed.
            boolean equalsServicePlaylist = servicePlaylist.isEqualTo(playlist);
            if (!equalsServicePlaylist) {
                boolean matchesNewPlaylist = servicePlaylist.isSamePlaylist(newPlaylist);
                if (!matchesNewPlaylist) {
                    return;
                }
                int serviceIndex = servicePlaylist.getCurrentIndex();
                int index = -1;
                // The service index is trusted only if the item at it is still the item the
                // service is playing. Example: index 3 holding the current item gives index 3. If
                // the rows moved and the item now sits at 5 in the new copy, the search below
                // finds 5.
                boolean indexOK = serviceIndex != -1 &&
                        AudioItem.areSameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem());
                boolean searchForItem = !indexOK;
                if (searchForItem) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // Attempt to find a matching id.
                        index = newPlaylist.indexOfItem(currentItem);
                        if (index == -1) {
                            // Attempt to find a matching url.
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                } else {
                    index = serviceIndex;
                }
                // An index of -1, or any index outside the new list, leaves newPlaylist's own
                // current index unchanged.
                if ( newPlaylist.isValidIndex(index) ) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Copies the live playback state so rows drawn from the new instance show the right
            // state.
            newPlaylist.playbackState = audioService.getPlaybackState();

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Starts SetRingtoneService to set one playlist track as ringtone, notification or alarm
     * sound. The type is one of the RingtoneManager constants. It refuses with a Toast when
     * external storage is not mounted, there is no playlist, the row is out of range, the item is
     * a live stream, or a ringtone is asked for on a device without telephony.
     */
    private void setSoundForTrack(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if ( playlist != null ) {
                if ( playlist.isValidIndex(trackIndex) ) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if ( ! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev628627.app688396.SetRingtoneService.AUDIO_ITEM", item);
                            // The folder goes along because item uris are relative to it.
                            intent.putExtra("com.mivorio.dev628627.app688396.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev628627.app688396.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Colors the player controls. textColor -1 means no color was given, so the text color of the
     * toolbar theme is used; otherwise textColor is used. baseColor takes the theme's secondary
     * text color, with highlightColor as the fallback value passed in. Play, pause, title, times,
     * prev and next use highlightColor, while the shuffle and repeat indicators start at baseColor
     * until their update methods pick the color for their mode.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeAttrs.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                highlightColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainAttributes(this, toolbarThemeId));
            }
        } else {
            highlightColor = textColor;
        }
        // Starts baseColor from highlightColor so it has a value even if the theme has no toolbar
        // theme.
        baseColor = highlightColor;
        int toolbarThemeId = ThemeAttrs.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            baseColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.obtainAttributes(this, toolbarThemeId),
                    highlightColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(highlightColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(highlightColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(highlightColor);
        }
    }

    /**
     * Starts playback of one row. It moves the playlist cursor, gives the whole playlist to the
     * service with auto-resume off, and sends the play action with the row as TRACK_INDEX. Nothing
     * is played when the adapter has no item at the position or when no service is connected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is dereferenced here, so this needs onCreate to have run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev628627.app688396.extra.TRACK_INDEX", position);
                startService(i);
                // Dropping the title view reference makes refreshPlayerControls look it up again
                // and set the new track's text, since it writes the title only when this field is
                // null.
                trackTitleView = null;
                // The intent that started playback is also used to bind when the service is not
                // bound yet. The connection callback then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(timeText);
        }
    }

    @Override
    public void onTrackClicked(final int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            Analytics.logEvent("Audio", "Play", "Audio211413");
        }
    }

    /**
     * Sets up the controls, restores dialog and refresh state, and chooses a playlist source. If
     * the manager is already loading or expanding, it only shows the spinner for an expansion and
     * waits for the broadcast. An expandable playlist is loaded from its saved file. Any other
     * playlist is built from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio211413_activity_title);

        // The control bar is a ViewStub filled with music_controls. NO_ID keeps the inflated
        // root's own id. The stub is hidden if inflation gives nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( appLabel == -1 ) {
            appLabel = AppLabelHelper.getLabelId(this);
        }

        // Set when the saved state holds an item whose info was being fetched, so the load below
        // asks for a fresh file.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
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
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // While the manager is busy, its answer will arrive as a broadcast, so no new load is
        // started. On a fresh start the expandable flag is worked out here, because there is no
        // saved state to give it.
        if ( Audio211413_PlaylistManager.isLoadingOrExpanding(this) ) {
            if ( savedInstanceState == null ) {
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this, R.array.Audio211413_track_types, R.array.Audio211413_track_files);
            }
            if ( Audio211413_PlaylistManager.isExpanding(this) ) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio211413_track_types, R.array.Audio211413_track_files);
            if ( playlistExpandable ) {
                needRefreshAction = true;
                boolean anyDialogOpen = (showingTrackInfo || gettingTrackInfo);
                // If a track info dialog is showing or being fetched, the maximum age passed is 0
                // instead of 24 hours (86400000 ms).
                loadPlaylist(anyDialogOpen ? 0 : 86400000L);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays with
                // the saved modes and this class as owner. The id string matches the one
                // expandPlaylist uses, so both paths make the same playlist identity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio211413/playlist_688396_628627_211413";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio211413_track_files,
                        R.array.Audio211413_track_titles,
                        R.array.Audio211413_track_descriptions,
                        R.array.Audio211413_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.setup(this, adView, AdConfig.AdPlacement.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info sheet, filled later in onPrepareDialog. Dialog 3 is an
     * indeterminate progress dialog shown while info is fetched. Cancelling it cancels the task
     * and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Audio211413.this.showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio211413.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio211413.this.removeDialog(3);
                        }
                    }
                });
                result = dlg;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives SetRingtoneService results. Both actions are accepted and nothing further is done
     * with them.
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

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it after. The
     * manager's current playlist is first set to an empty one carrying the same id, modes and
     * owner, for the service to fill. The spinner starts now and stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio211413_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio211413/playlist_688396_628627_211413";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio211413_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILES_RES_ID", R.array.Audio211413_track_files);
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio211413_track_titles);
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio211413_track_descriptions);
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio211413_track_types);
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", "Audio211413_playlist.json");
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }


    /**
     * Shows the current playlist. The adapter is created once and later just given the new
     * playlist. The scroll position is restored from the "listIndex" preference written by
     * saveListState.
     */
    private void refreshList() {
        if ( recyclerView != null ) {
            if ( recyclerView.getAdapter() == null ) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio211413);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if ( prefs != null ) {
                int index = prefs.getInt("listIndex", 0);
                if ( layoutManager != null ) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending auto-play starts row 0 only if the player is stopped, or paused on another
            // playlist, so playback of this playlist is never restarted here. The flag is cleared
            // either way once a service is known.
            if ( refreshPending && playlist != null && audioService != null ) {
                boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = audioService.isStopped() ||
                        (audioService.isPaused() && ! matchesService);
                if (canPlay) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Shared by audio screens through one named preferences file, so shuffle and repeat choices
     * carry between them. getPreferences below is per activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev628627.app688396.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. valueOf either returns a constant or throws
     * for an unknown name, so the fallbacks below apply only when prefs is null: the playlist's
     * mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if ( prefs != null ) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if ( prefs != null ) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row for refreshList to scroll back to. NO_POSITION, for
     * example with an empty or unlaid list, is stored as 0. It also records the playlist's
     * playback state and current index.
     */
    private void saveListState() {
        if ( layoutManager != null ) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == RecyclerView.NO_POSITION ) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", index);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected and holds the same playlist as this activity. Most
     * player controls act only in that case.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * On return to an expandable playlist, the manager's stored status decides what to do.
     * EXPANDED starts the expansion again and SAVED reloads the file if it is under 24 hours old.
     * Other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdBanner.onActivityRestart();

            PlaylistStatus status = Audio211413_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Shows an indeterminate spinner in place of the refresh action. If the menu is not built yet,
     * the wish is stored and onCreateOptionsMenu carries it out.
     */
    private void startRefreshProgress() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu built later will not show a stale spinner.
     */
    private void stopRefreshProgress() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Brings the seek bar, times, title and play/pause state in line with the service. The
     * controls are enabled only while the service is on this playlist. With no track loaded the
     * bar goes to 0. Otherwise it gets the duration as its range and the current position, and
     * progress polling starts if playing.
     */
    private void refreshPlayerControls() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                progressBar.setEnabled(true);

                if ( !audioService.isTrackLoaded() ) {
                    progressBar.setProgress(0);
                } else {
                    progressBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the view reference was dropped, which
                    // playTrackAt and onStop do, so a fresh title follows a track change or
                    // restart.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        progressBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // The seekPos variable is reused for the duration; -1 shows "0:00".
                    seekPos = audioService.getDuration();
                    if (seekPos != -1) {
                        setTotalTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                // A user drag seeks the player only while the service is still on this playlist.
                // The elapsed text follows the thumb either way. Changes made in code have
                // fromUser false and are ignored.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            Audio211413.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Builds a row's menu. The group id encodes the action and the item id carries the row
     * position, which onContextItemSelected decodes. Group 6 is track info, 1 to 3 set sounds and
     * 4 shares. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (this.playlist != null && playlist.isValidIndex(position)) {
            item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled &&
                    hasTelephony() ) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache items show where their handlers in onContextItemSelected act.
            PlaylistAdapter.addCacheItems(menu, position, item, playlist, audioService, cacheService != null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons. Play gives the service this playlist and plays its current
     * index, or 0 with no playlist. Prev and next go to the service when it is on this playlist;
     * otherwise they only move the local cursor and redraw the list. Shuffle toggles and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    i.putExtra("com.mivorio.dev628627.app688396.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev628627.app688396.extra.PLAYER_TYPE", 0);
                    startService(i);
                    Analytics.logEvent("Audio", "Play", "Audio211413");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getSavedShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getSavedRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Decodes the row menu: the group id picks the action and the item id is the row position.
     * Groups 1 to 3 set sounds, passing through the write-settings check first. 4 shares, 6 shows
     * info, 11 to 13 download, download-only or cancel, 14 and 15 play, 16 pauses, 17 stops, 18
     * restarts and 19 deletes the cached file. Unknown groups, and items with id -1, go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int groupId = item.getGroupId();
        int position = item.getItemId();
        if ( position != -1 ) {
            handled = true;
            switch (groupId) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        // Changing system sounds needs leave to write settings first. Without it
                        // the request is stored and the settings screen is opened, and
                        // onActivityResult resumes.
                        if ( canWriteSettings() ) {
                            applySoundFromStorage(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if ( canWriteSettings() ) {
                            applySoundFromStorage(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if ( canWriteSettings() ) {
                            applySoundFromStorage(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem current = this.playlist.getItem(position);
                            if (current != null) {
                                String message = formatTrackLabel(current);
                                // A blank message falls back to the listening_to text with the
                                // app's label.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabel));
                                }

                                shareIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            boolean isLive = item1.type.isLiveStream();
                            // The item is stored for onPrepareDialog(3), which starts the fetch
                            // when the progress dialog is shown.
                            pendingTrackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && ! item1.type.isLiveStream()) {
                            if ( cacheService != null ) {
                                cacheService.download(item1.uri, false, true);
                            } else {
                                // With no cache service bound, the download is sent as a service
                                // intent with AUTOPLAY true. AudioCacheServiceReceiver then plays
                                // the row when DOWNLOADED or ALREADY_IN_CACHE comes back.
                                Intent intent = new Intent("com.mivorio.dev628627.app688396.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            Analytics.logEvent("Audio", "Play", "Audio211413");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && ! item1.type.isLiveStream()) {
                            if ( cacheService != null ) {
                                cacheService.download(item1.uri, false, false);
                            } else {
                                // Same as group 11 but with AUTOPLAY false, so the file is only
                                // stored.
                                Intent intent = new Intent("com.mivorio.dev628627.app688396.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    Analytics.logEvent("Audio", "Play", "Audio211413");
                    break;
                case 15:
                    playTrackAt(position);
                    Analytics.logEvent("Audio", "Play", "Audio211413");
                    break;
                case 16:
                    // Pause and stop act only when the service is on this playlist and the row is
                    // its current track.
                    if (audioService != null &&
                            playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position))) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position))) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case 18:
                    // Restarting a row always resets its cached progress to 0 when the cache
                    // service is connected. It seeks the player to 0 only when the service is on
                    // this playlist and the row is its current track.
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        // The current track of this playlist is also seeked to 0 in the player.
                        // Any other row only has its cache progress reset, which needs the cache
                        // service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item1.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev628627.app688396.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Answer to the storage request made in applySoundFromStorage. Codes 1 to 3 apply the sound to
     * the stored row if granted. The pending state is cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Return from the write-settings screen (code 50). With leave given, the stored request goes
     * on to the storage check, if both values were set. Without it, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundFromStorage(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and playback state on every pause so refreshList can restore them.
        saveListState();
        retainedForConfigChange = false;
    }

    /**
     * Stores the text in statusText for saved state and the Stopped check, even when the view
     * cannot be found.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(titleText);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fills dialogs before they show. For 2, each info section (artist, album, year, stream stats,
     * description) shows its heading, divider and text only when the value is non-empty, and hides
     * all three otherwise. For 3, it starts the fetch for pendingTrackInfoItem. A live stream gets
     * an HTML status fetch unless marked invalid, and any other item gets its tags read from an
     * asset or a file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                // A missing or empty title shows the track_has_no_title text instead.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out;
                            // scrolling at once would be clamped to the old height.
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item1 = pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                // A live stream marked as giving bad info skips the network fetch and shows the
                // item's own fields.
                if (item1.type.isLiveStream()) {
                    if (isNewInvalidHtml(item1.uri)) {
                        pendingTrackInfoItem = item1;
                        HtmlFetchTask.TrackListener listener =
                                new HtmlFetchTask.TrackListener() {
                                    public void onTrackInfoLoaded(ShoutcastInfo info) {
                                        // Empty info (a failed fetch) or info that fails isValid
                                        // records the url in lastInvalidHtml, so the next request
                                        // for it skips the fetch. Any valid result clears the record.
                                        if (info != ShoutcastInfo.empty()) {
                                            lastInvalidHtml = null;
                                            if (!info.isValid()) {
                                                lastInvalidHtml = item1.uri;
                                            }
                                            showTrackInfo(item1, info);
                                        } else {
                                            lastInvalidHtml = item1.uri;
                                            showTrackInfo(item1, ShoutcastInfo.empty());
                                        }
                                    }

                                    // A failure reported this way does nothing here.
                                    public void onTrackInfoFailed(String streamUri, int code) {
                                    }
                                };
                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(item1.uri);
                    } else {
                        showTrackInfo(item1, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item1;
                    MetadataCallback listener = new MetadataCallback() {
                        // Metadata comes back from the task, so dialog changes are posted to the
                        // main handler. Blank artist and year become "" so their sections hide.
                        // The stream section stays empty for files, and the description comes from
                        // the playlist item.
                        public void onMetadataLoaded(MediaMetadata metadata) {
                            // Tags that cannot be read only close the progress dialog.
                            if (metadata == null) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio211413.this.removeDialog(3);
                                        }
                                    });
                                }
                                return;
                            }
                            String mediaTitle = metadata.title, mediaAlbum = metadata.album,
                                    mediaAuthor = metadata.artist, mediaYear = metadata.year;
                            trackInfoTitle = mediaTitle;
                            trackInfoAlbum = mediaAlbum;
                            trackInfoArtist = mediaAuthor != null && mediaAuthor.trim().length() > 0 ?
                                    mediaAuthor : "";
                            trackInfoYear = mediaYear != null && mediaYear.trim().length() > 0 ?
                                    mediaYear : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item1.description;
                            trackInfoScrollY = 0;
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            showingTrackInfo = true;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio211413.this.removeDialog(3);
                                        showDialog(2);
                                    }
                                });
                            }
                            if (isNewInvalidHtml(item1.uri)) {
                                Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                            } else {
                                Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                            }
                        }
                    };
                    // Assets are opened relative to the playlist folder when it is set. Example:
                    // folder "music" and uri "a.mp3" give "music/a.mp3". A missing asset throws
                    // IOException, which closes the progress dialog and shows an error toast.
                    if (item1.isLocalAsset()) {
                        trackInfoTask = new AssetInfoTask(listener);
                        try {
                            String uri = item1.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null &&
                                    !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor assetFile = getAssets().openFd(uri);
                            ((AssetInfoTask) trackInfoTask).execute(assetFile);
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio211413.this.removeDialog(3);
                                        Toast.makeText(Audio211413.this,
                                                getString(R.string.get_track_info_error, item1.getLabel()),
                                                Toast.LENGTH_LONG).show();
                                        Analytics.logDetail("Audio", "Show Track Info", "Error");
                                    }
                                });
                            }
                        }
                    } else {
                        trackInfoTask = new FileTrackInfoTask(listener);
                        ((FileTrackInfoTask) trackInfoTask).execute(item1.uri);
                    }
                }
            } else {
                // No item to fetch for, for example after a restore where the fetch had finished:
                // the progress dialog is removed on the next main-thread turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    void clearTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Only resets the stored scroll offset.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * Shows the info sheet for an item, with stream stats when a real ShoutcastInfo is given. The
     * work is posted to the main handler because the HTML task may call back off the UI thread.
     * Artist, album and year are blanked so those sections hide.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final String crlf = System.getProperty("line.separator");
                    Audio211413.this.removeDialog(3);
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if ( shoutcastInfo.getSongTitle().length() > 0 ) {
                            // A known song title follows the item title after one blank line.
                            // Example: title "Radio" and song "Tune" give "Radio", an empty line,
                            // then "Tune".
                            trackInfoTitle = item.title + crlf + crlf + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online when streamStatus is non-zero and offline when 0,
                        // current and unique listeners, peak, maximum and bitrate, each from a
                        // formatted string resource.
                        trackInfoShoutcast = (shoutcastInfo.streamStatus != 0 ? (String) getString(R.string.metadata_status_online) : (String) getString(R.string.metadata_status_offline)) +
                                crlf + getString(R.string.metadata_current_listeners, new Object[]{shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners}) +
                                crlf + getString(R.string.metadata_peak_listeners, new Object[]{shoutcastInfo.peakListeners}) +
                                crlf + getString(R.string.metadata_max_listeners, new Object[]{shoutcastInfo.maxListeners}) +
                                crlf + getString(R.string.metadata_bitrate, new Object[]{shoutcastInfo.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist =
                            trackInfoAlbum =
                                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio211413.this.showDialog(2);
                    if (isNewInvalidHtml(item.uri)) {
                        Analytics.logDetail("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logDetail("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Sets up the action bar. Share is shown as an always-visible icon or removed, depending on
     * shareActionEnabled. The refresh item is kept only for expandable playlists, and it is stored
     * so a spinner requested before the menu existed can be started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if ( shareActionEnabled ) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the shuffle and repeat submenu radio items that match the saved modes each time the
     * menu opens. An unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                int itemId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode currentMode = getSavedRepeatMode();
                switch (currentMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave handled false, so the superclass also sees them. Repeat items count as
     * handled only when a playlist exists. Refresh saves the list position and expands again.
     * Share prefers the service's now-playing text and web url, and otherwise describes the
     * playlist's current item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio211413");
                Analytics.logDetail("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track:
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String shareMessage = "";
                // A loaded track's text is used unless it is the no_track placeholder. A web url
                // is appended with a space, or stands alone when there is no text.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null &&
                            current.hasWebUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += current.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        shareMessage = formatTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabel));
                }
                // Create the intent needed to start the share activity
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets shuffle on the activity and service playlists, then updates the indicator, saves to
     * "PLAYLIST_MODE" and shows the message if given. The service playlist is reshuffled only when
     * its order differs from the activity's. So when both are the same instance, the shuffle done
     * just above is not undone by a second one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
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
     * SHUFFLE is shown in highlightColor and any other mode in baseColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on service and playlist, redraws the indicator and saves it under
     * "REPEAT_MODE", so later screens and getSavedRepeatMode read it back.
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

    /**
     * OFF shows the plain repeat icon in baseColor, ONE_TRACK the repeat-one icon in
     * highlightColor, and ALL_TRACKS the plain icon in highlightColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Saves dialog, fetch, refresh and title state under the keys onCreate reads. The info
     * dialog's scroll offset is read live from its view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless a bind is already bound or in progress, and binds the cache service
     * on every start. Each receiver is registered only if not already held, and onStop releases
     * it. The controls are refreshed at the end, which disables the seek bar until the player
     * connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev628627.app688396.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628627.app688396.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev628627.app688396.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev628627.app688396.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev628627.app688396.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628627.app688396.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.broadcast.ERROR");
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

        refreshPlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * cache sync, unbinds both services and unregisters every receiver. View references are
     * dropped so the next start looks them up again, and the spinner is cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ( playlistExpandable && ! Audio211413_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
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
        trackTitleView = null;
        progressBar = null;

        stopRefreshProgress();
    }

    /**
     * A running info fetch is cancelled so it does not post to a destroyed activity.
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
     * Hands the playlist to the manager through its static setCurrentPlaylist and then sends SAVE,
     * so the service reads the playlist from there instead of from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev628627.app688396.Audio211413.PlaylistManager.action.SAVE", null,
                this, Audio211413_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", "Audio211413_playlist.json");
        Audio211413_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared parentChecker whether the "material" parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio211413_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    private int toolbarColor;

    /**
     * A background of -1 means no color, and the control bar keeps its own. textColor goes to
     * applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int textColor) {
        if ( background != -1 ) {
            toolbarColor = background;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if ( musicLayout != null ) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * On API 23 and later, changing system sounds needs the user's leave, read from
     * Settings.System.canWrite. On older versions this returns true.
     */
    private boolean canWriteSettings() {
        boolean allow;
        if (Build.VERSION.SDK_INT >= 23) {
            allow = Settings.System.canWrite(this);
        } else {
            allow = true;
        }
        return allow;
    }

    /**
     * A device counts as having telephony unless the manager reports PHONE_TYPE_NONE. A null
     * manager also counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ||
          manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
