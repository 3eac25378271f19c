/*
 * Runs a playlist screen for audio tracks. It shows the list, binds to AudioService for playback
 * and to AudioCacheService for downloads, and mirrors the service's state in a seek bar, time
 * labels, play and pause buttons, and shuffle and repeat indicators. The playlist is either built
 * at once from resource arrays or, when it is expandable, obtained from
 * Audio211417_PlaylistManager. That manager answers LOAD, EXPAND and SAVE intents with broadcasts,
 * which PlaylistManagerReceiver turns into the playlist field. Services and receivers are bound
 * and registered in onStart and released in onStop. Row context menus set sounds through a chain
 * of permission steps, share text, fetch track info into a dialog, or drive the cache.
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

public class Audio211417 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.PlaylistContextListener {
    /**
     * Managed-dialog ids passed to showDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog runs on every show, either filling the info dialog or starting the fetch
     * behind the progress dialog.
     */
    static final int DLG_TRACK_INFO_ID = 2;
    static final int DLG_GETTING_TRACK_INFO_ID = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it before
     * resuming a pending sound change.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSIONS = 50;

    // Context menu groups; the first three are also used
    // as permission request codes.
    private static final int RINGTONE_GROUPID = 1;
    private static final int NOTIFICATION_SOUND_GROUPID = 2;
    private static final int ALARM_SOUND_GROUPID = 3;
    private static final int SHARE_GROUPID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    /**
     * Cache and playback groups. Each is handled in onContextItemSelected, where the menu item id
     * carries the row position.
     */
    private static final int CACHE_GROUPID = 11;
    private static final int CACHE_DOWNLOAD_GROUPID = 12;
    private static final int CACHE_CANCEL_GROUPID = 13;
    private static final int PLAY_GROUPID = 14;
    private static final int OVERALL_TRACKS_PLAY_GROUPID = 15;
    private static final int OVERALL_TRACKS_PAUSE_GROUPID = 16;
    private static final int OVERALL_TRACKS_STOP_GROUPID = 17;
    private static final int OVERALL_TRACKS_RESTART_GROUPID = 18;
    private static final int CACHE_DELETE_GROUPID = 19;

    private static boolean logEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;

    private MenuItem refreshItem;
    private CacheBinding cacheBinding;
    /**
     * Task that reconciles the cache records with the files and the service. It is started each
     * time the cache service connects and is cancelled in onStop.
     */
    private CacheStateTask cacheStateTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so one start/stop cycle registers it once.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Content view of the track-info dialog. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is up. The dialog's OK button or a cancel clears it, and it
     * is saved across recreation together with the dialog texts.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured on save, reapplied by
     * onPrepareDialog, and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. A null or empty value hides that section's heading, divider
     * and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is set before the progress dialog shows. It is saved
     * with the instance state so a recreated activity knows a fetch was under way.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewTrackInfo. A live stream whose uri equals it is not fetched again. It
     * is saved and restored with the instance state, and volatile makes writes from any thread
     * visible to readers.
     */
    volatile String lastBad7Html;

    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when a refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * then starts the spinner. It is saved across recreation.
     */
    private boolean showRefreshSpinner;
    /**
     * True when the playlist can be refreshed. Only then does the options menu keep its refresh
     * item.
     */
    private boolean needRefresh;

    /**
     * Playlist shown by the list. It is replaced whole when the manager delivers one, and it
     * becomes the service's own instance when the service already holds the same playlist.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when bindService has been called for AudioService. onStart then skips a second bind, and
     * onStop still unbinds even if the connection never arrived. Only onStop clears it.
     */
    private boolean bindPending = false;
    
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceBound = false;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Group id (1, 2 or 3) and row of a sound change that is waiting for a permission. -1 in both
     * means nothing is pending, and every exit from the permission chain resets both.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    private Toast toast = null;
    private boolean showShareAction = true;
    /**
     * Tint for the controls and for active indicators. applyColors replaces this default with a
     * color from the theme or from the toolbar swatch.
     */
    private int controlColor = 0xdfffffff;
    /**
     * Flags that gate the share, alarm, notification and ringtone entries, both when the context
     * menu is built and when an entry is handled.
     */
    private boolean contextShare = true;
    private boolean contextAlarm = true;
    private boolean contextNotification = true;
    private boolean contextRingtone = true;
    private int toolbarColor;
    /**
     * True when the track resources describe a playlist that must be expanded through the playlist
     * manager instead of being built directly. It is saved across recreation and decides whether
     * onStop saves the playlist.
     */
    private boolean playlistIsExpandable;
 
    /**
     * When true, track 0 is played once both a playlist and the service are ready.
     * onServiceConnected and refreshAdapter check it and then clear it.
     */
    private boolean pendingPlayback;

    private boolean retaining;
    /**
     * Label resource id, looked up lazily in onCreate; -1 means not yet looked up. The label
     * becomes the share text when nothing else is available.
     */
    int appLabel = -1;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title line survives
     * recreation, and it is compared with the no-track text when playback stops.
     */
    private String statusText;
    private int indicatorColor = 0xdfffffff;
    private int lastRotation = -1;

    /**
     * Connection to AudioService. On connect it reconciles playlists. A service with no playlist,
     * or an empty one, gets this screen's playlist. A service already on the same playlist keeps
     * its instance, and this screen and its adapter adopt it, so both sides share one current
     * index and state. In both cases auto-resume is turned off and the resume position goes back
     * to 0. Any pending playback then starts at track 0, and the indicators are redrawn from the
     * stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
            ComponentName className, IBinder binder)
        {
            LocalBinder localBinder;

            localBinder = (LocalBinder)binder;
            audioService = (AudioService)localBinder.serviceReference.get();
            serviceBound = true;

            // updateSeekBar reads audioService, so it runs only after the field has been assigned.
            updateSeekBar();

            // A service that is already paused makes the current time blink, the same as the
            // Paused broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means an index change made on either side is
                    // seen by both.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The pending play runs only after the playlists have been reconciled, so
                // playTrack sends the reconciled list to the service.
                if (pendingPlayback) {
                    playTrack(0);
                    pendingPlayback = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(
            ComponentName className)
        {
            // Only the flag changes. audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at this activity's cache file and the cache-state
     * task runs; on disconnect the binding record is dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
            ComponentName className, IBinder binder)
        {
            LocalBinder localBinder;

            localBinder = (LocalBinder)binder;
            audioCacheService = (AudioCacheService)localBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio211417_cache.dat");
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio211417.this;
            cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(
            ComponentName className)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Toggles the current-time label each time BlinkController runs this runnable, using
     * blinkVisible as the next state to apply. showCurrentTime stops the blinker and forces the
     * label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
       
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and the time label once per second while the service plays. It
     * reposts itself only while isPlaying is true, so pausing or stopping ends the loop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position;

                    position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);                            
                        setCurrentTime(TimeFormatter.format(position));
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
     * Builds share text from an item. With a title, any non-empty album, artist and year follow in
     * parentheses, comma-separated in that order, and the uri follows after a space when the item
     * has a web url. Without a title the text is the uri, or empty. The result is wrapped in the
     * listening_to format. Example: title Song, album Album, no artist, year 1999 gives "Song
     * (Album, 1999)".
     */
    private String getListeningText(AudioItem item) {
        String result = "";
        String title = null;

        if (item != null) {
            title = item.title;

            if (title != null  &&  title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                result = title;

                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";

                    if (hasAlbum) {
                        result += album;

                        if (hasArtist) {
                            result += ", " + artist;
                        }

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                }

                // The web uri is appended only on the titled path. An untitled item already uses
                // its uri as the whole text.
                if (item.hasWebUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            } else { // empty title
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    result = item.uri;
                } else { // empty uri
                    result = "";
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Second step of the sound chain, after write-settings access. It records the request and then
     * asks for storage permission, showing a rationale dialog first when the platform says one is
     * due. If the permission is already held, it maps the group id to a RingtoneManager type and
     * calls setSound. The group id itself is the permission request code, so
     * onRequestPermissionsResult can tell the three kinds apart and read the pending row back.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message =
                    getString(R.string.file_save_permission_request);

                // The OK and Cancel buttons share one listener. Anything other than OK, and a
                // cancel, drops the pending request.
                showPermissionDialog(
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio211417.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingType);

                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    ringtoneType);
            }
        } else { // WRITE_EXTERNAL_STORAGE permission granted
            // Group ids 1, 2 and 3 map to the ringtone, notification and alarm types. Any other
            // value skips setSound but still clears the pending fields.
            switch (ringtoneType) {
            case RINGTONE_GROUPID:
                setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);

                break;
            case NOTIFICATION_SOUND_GROUPID:
                setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;
            case ALARM_SOUND_GROUPID:
                setSound(trackIndex, RingtoneManager.TYPE_ALARM);

                break;
            }

            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver call
     * expandPlaylist. maxAgeMillis is passed through as the accepted age of the stored file.
     */
    private void loadPlaylistFromService(long maxAgeMillis) {
        Intent intent =
            new Intent(
                "com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.action.LOAD",
                null,
                this,
                Audio211417_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME",
            "Audio211417_playlist.json");
        intent.putExtra(
            "com.mivorio.dev628627.app688396.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Artist, album and year are always cleared, so onPrepareDialog hides those rows; only the
     * title, the shoutcast text and the description can show. ShoutcastInfo.empty() is compared by
     * identity. With a song title, the dialog title becomes the item title, two line separators,
     * then the song title, e.g. "Radio", blank line, "Song".
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String newline = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Five lines joined by the platform separator: online or offline (online when
            // streamStatus is not 0), current and unique listeners, peak listeners, maximum
            // listeners, and bitrate.
            trackInfoShoutcast = new StringBuilder()
                .append(info.streamStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners))
                .append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners))
                .append(newline)
                .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners))
                .append(newline)
                .append(getString(R.string.metadata_bitrate,
                    info.bitrate))
                .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the fetch listeners once the info is ready. The task references are cleared at
     * once so the cancel paths no longer touch a finished task. The dialog work is posted to the
     * handler made with the activity, so removeDialog and showDialog run on that thread, and the
     * progress dialog is removed before the info dialog appears.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO_ID);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO_ID);

                    // The analytics label records whether the uri still differed from lastBad7Html
                    // when the info was shown.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.logDetail(
                            "Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.logDetail(
                            "Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the control color. SEQUENTIAL, and any
     * other mode, restores the shuffle icon in the dimmer indicator color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

                break;
            case SHUFFLE:
                button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

                break;
            default:
                button.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, shuffling it when the mode is SHUFFLE. The
     * service's playlist takes the same mode and is shuffled again only when there is no local
     * playlist or its order differs from the local one. The mode name is then stored under
     * PLAYLIST_MODE, where loadShuffleMode reads it back. Menu callers pass a null message, so
     * only the indicator button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit stores the value before returning, so the next loadShuffleMode, such as
                // one from onPrepareOptionsMenu, sees the new mode.
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the indicator color. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS back to the plain icon, both in the control color, so the icon shape
     * tells the two active modes apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (mode) {
            case OFF:
                view.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

                break;
            case ONE_TRACK:
                view.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

                break;
            case ALL_TRACKS:
                view.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeAttrs.getThemeColor(this, R.attr.colorPrimary));
                view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

                break;
            default:
                view.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

                break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the local playlist, redraws the indicator, and
     * stores the name under REPEAT_MODE for loadRepeatMode and the options menu to read back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shared by both permission chains. The one click listener receives both OK and Cancel and
     * tells them apart by the button id.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Pause shows only when playback is on and this screen's playlist is the one the service
     * holds; otherwise play shows. The button views are looked up lazily and cached in their
     * fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // A cached file only counts when it exists in the cache folder.
    private static boolean isCachedFile(Audio211417 activity, String uri) {
        return ((activity.audioCacheService != null) &&
                (uri != null) &&
                (uri.length() > 0) &&
                new File(activity.audioCacheService.getPath(uri)).exists());
    }

    /**
     * A null uri counts as not new, so the lookup is skipped and empty info is shown.
     */
    private boolean isNewTrackInfo(String uri) {
        return ((uri != null) && !(uri.equals(lastBad7Html)));
    }

    /**
     * Drops the references to the task and the item without cancelling the task.
     */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * Only resets the scroll target that onPrepareDialog applies next.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * First step of the sound chain on API 23 and later, when this app may not write system
     * settings. On OK it opens the system write-settings screen for this app's package with
     * request code 50, and onActivityResult continues with setSoundWithPermission if access was
     * granted. Cancel clears the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                            "package:com.mivorio.dev628627.app688396"));

                        startActivityForResult(
                            intent,
                            REQUEST_MANAGE_WRITE_SETTINGS_PERMISSIONS);

                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;

                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Keeps the current track and playback state when the service
    // already holds a matching playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Compared with the playlist field. Both callers assign newPlaylist to that field
                // just before calling.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index counts only while its item is the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by uri. Example: a service index of -1 with the current
                    // item at position 5 of the new list gives 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) ||
                        !AudioItem.areSameTrack(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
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

                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state so that the rows drawn from the new list
                // show playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist, or when its list is equal to or the same
            // playlist as the new one. As everywhere in this class, resumePosition goes back to 0 when the
            // service's list is replaced.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen. Null or empty
     * messages show nothing.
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
     * A primaryColor of -1 means taking the text color of the toolbar theme; controlColor is left
     * unchanged when the theme has none. Any other value is used as it is. indicatorColor equals
     * controlColor unless a toolbar theme exists, in which case it comes from that theme's
     * secondary text color. Play, pause, prev, next and both time labels get controlColor. The
     * shuffle and repeat indicators get indicatorColor, and the indicator updates recolor them
     * later when a mode is active.
     */
    private void applyColors(int primaryColor) {
        int toolbarTheme;

        if (primaryColor == -1) {
            toolbarTheme = ThemeAttrs.getThemeResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                controlColor =
                    ThemeAttrs.getTextColor(
                        ThemeAttrs.obtainAttributes(
                            this, toolbarTheme));
            }
        } else {
            controlColor = primaryColor;
        }

        indicatorColor = controlColor;

        toolbarTheme = ThemeAttrs.getThemeResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            indicatorColor =
                ThemeAttrs.getSecondaryTextColor(
                    ThemeAttrs.obtainAttributes(
                        this, toolbarTheme), controlColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // These are local lookups. They do not fill the lazily cached fields of the same names.
        TextView titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
 
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(controlColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
   
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView =
            (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        
        if (totalTimeView != null) {
            totalTimeView.setTextColor(controlColor);
        }
    }

    /**
     * Last step of the sound chain: it checks the request and hands the work to
     * SetRingtoneService. It needs mounted external storage, a playlist, a valid row and an item
     * that is not a live stream, and a ringtone also needs a device with a phone radio. Each
     * failure shows a long toast instead. The service gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setSound(
        int trackIndex, int ringtoneType)
    {
        boolean mounted;

        mounted = Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());

        if (mounted) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Cannot set live streams!
                        String soundTypeName =
                            getSoundTypeName(ringtoneType);

                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                soundTypeName),
                            Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() &&
                               (ringtoneType ==
                                RingtoneManager.TYPE_RINGTONE))
                    {
                        // Cannot set ringtones on WiFi only devices!
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The playlist folder goes along with the item, the same folder that
                        // onPrepareDialog puts in front of asset names.
                        Intent intent =
                            new Intent(
                                this, SetRingtoneService.class);
                        intent.putExtra(
                            "com.mivorio.dev628627.app688396.SetRingtoneService.AUDIO_ITEM",
                            item);
                        intent.putExtra(
                            "com.mivorio.dev628627.app688396.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra(
                            "com.mivorio.dev628627.app688396.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                        startService(intent);

                    }
                } else { // could not get the selected item
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else { // there is no playlist
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else { // external storage is not available
            String soundTypeName = getSoundTypeName(ringtoneType);

            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    soundTypeName),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the row as current. Only when audioService is set does it then hand the service the
     * whole playlist, with resume off, and send the play action with the row index. Nothing
     * happens when the adapter has no item at that index or when audioService is null. If the
     * connection is not up yet, the same intent is used to bind, and onServiceConnected refreshes
     * the controls later.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra(
                    "com.mivorio.dev628627.app688396.extra.TRACK_INDEX",
                    trackIndex);
                startService(intent);

                // Clearing the cached view makes the next updateSeekBar call setTrackTitle with
                // the service's now-playing text.
                titleView = null;

                if (!serviceBound) {
                    bindPending = true;

                    bindService(
                        intent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws for any other value, so callers must
     * pass a type, not a group id.
     */
    private String getSoundTypeName(int ringtoneType) {
        String retval;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            retval = getString(
                R.string.ringtone);

            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            retval = getString(
                R.string.notification_sound);

            break;
        case RingtoneManager.TYPE_ALARM:
            retval = getString(
                R.string.alarm_sound);

            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return retval;
    }

    /**
     * statusText is set before the view lookup, so the text is saved even when the title view
     * cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A
     * template playlist carrying the id, expand mode, stored modes and owner class becomes the
     * manager's current playlist. The EXPAND intent names the four resource arrays and the file
     * name, and asks for a save after expanding. The spinner started here stops on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent(
                "com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio211417_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        // Same playlist id as the directly built list in onCreate.
        builder.playlistId = "Audio211417/playlist_688396_628627_211417";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist templatePlaylist = builder.build();
        Audio211417_PlaylistManager.setCurrentPlaylist(templatePlaylist);

        intent.putExtra(
            "com.mivorio.dev628627.app688396.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio211417_track_files);

        intent.putExtra(
            "com.mivorio.dev628627.app688396.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio211417_track_titles);

        intent.putExtra(
            "com.mivorio.dev628627.app688396.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio211417_track_descriptions);

        intent.putExtra(
            "com.mivorio.dev628627.app688396.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio211417_track_types);

        intent.putExtra(
            "com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME",
            "Audio211417_playlist.json");

        intent.putExtra(
            "com.mivorio.dev628627.app688396.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the row stored by savePlaylistPosition, or to 0 when none is stored.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio211417));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences settings = getPreferences(
                Context.MODE_PRIVATE);

            if (settings != null) {
                int curItem =  settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(curItem);
                }
            }

            if (pendingPlayback && (playlist != null) &&
                (audioService != null))
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so track 0 plays when the service is stopped, or when
                // it is paused on a different playlist. A service paused on this same playlist is
                // left alone.
                if (audioService.isStopped()  ||
                    audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }

                pendingPlayback = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. List position and player state go to
     * getPreferences, which is this activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.mivorio.dev628627.app688396.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when the key is absent. valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            retval = Playlist.RepeatMode.valueOf(name);
        }

        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else if (audioService != null) {
                retval = audioService.getRepeatMode();
            } else {
                retval = Playlist.RepeatMode.OFF;
            }
        }

        return retval;
    }

    /**
     * Reads PLAYLIST_MODE and defaults to SEQUENTIAL when the key is absent. As in loadRepeatMode,
     * an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode retval = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            retval = Playlist.ShuffleMode.valueOf(name);
        }

        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retval;
    }

    /**
     * Stores the first fully visible row so refreshAdapter can scroll back to it; -1, which means
     * no row is fully visible, becomes 0. It also stores the playlist's state name and current
     * index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int curItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            SharedPreferences settings = null;

            if (curItem == -1) {
                curItem = 0;
            }

            settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor edit = settings.edit();

                if (edit != null) {
                    edit.putInt("listIndex", curItem);

                    if (playlist != null) {
                        edit.putString(
                            "playerState",
                            playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service holds the same playlist. Playback controls
     * and the service receiver use it to decide whether the service's state belongs to this
     * screen.
     */
    private boolean isCurrentPlaylistActive() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(
                    audioService.getPlaylist()));
    }

    // Stops the blinking of the current time and leaves it visible.
    private void showCurrentTime() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Makes the current time blink while playback is paused.
    private void blinkCurrentTime() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Below API 23, writing settings needs no runtime grant, so the result there is always true.
     */
    private boolean canWriteSettings() {
        boolean retval;

        if ((Build.VERSION.SDK_INT >=
             Build.VERSION_CODES.M))
        {
            retval = Settings.System.canWrite(this);
        } else { // Android version < 6.0
            retval = true;
        }

        return retval;
    }

    private boolean isPhoneDevice() {
        boolean retval;

        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telManager == null) {
            // If we can't get telManager, 
            // then assume this is a phone
            retval = true;
        } else {
            // If phone type is TelephonyManager.PHONE_TYPE_NONE,
            // then this is not a phone device
            retval = telManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
        }

        return retval;
    }
 
    /**
     * When the refresh item exists, its action view becomes an indeterminate spinner. Otherwise
     * the request is remembered in showRefreshSpinner for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            showRefreshSpinner = false;
        } else {
            showRefreshSpinner = true;
        }
    }

    /**
     * Removes the spinner view and forgets any remembered request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        showRefreshSpinner = false;
    }

    /**
     * Looks up the seek bar again. When this screen's playlist is the service's, the bar is
     * enabled with the track duration as its maximum, and position and duration are shown (0:00
     * for -1). The per-second refresh starts while playing, and a listener is installed that seeks
     * only on user drags. Otherwise the bar is disabled. The play and pause buttons are synced
     * last.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // This runs only when the cached title view was cleared, as playTrack and
                    // onStop do.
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onStartTrackingTouch(
                            SeekBar seekBar) {}

                        @Override
                        public final void onStopTrackingTouch(
                            SeekBar seekBar) {}

                        @Override
                        public final void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser)
                        {
                            // Changes made by code are ignored. A user drag seeks only while this
                            // playlist is active, but the label always follows the thumb.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isCurrentPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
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
     * Makes the current playlist the manager's current playlist and sends a SAVE intent with the
     * playlist file name.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent(
                "com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.action.SAVE",
                null,
                this,
                Audio211417_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME",
            "Audio211417_playlist.json");
        Audio211417_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    // -----------------------------------------------------------------
    // PlaylistContextListener interface methods
    // -----------------------------------------------------------------

    @Override
    public final void onCreateTrackContextMenu(
        ContextMenu popup, int position)
    {
        // Each entry's group id selects the action and its item id is the row position, which
        // onContextItemSelected reads back. Nothing is added for an invalid position. The
        // track-info entry needs a non-null item, and the ringtone entry needs a device with a
        // phone radio.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                popup.setHeaderTitle(item.title);
                popup.add(
                    TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                popup.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((contextRingtone) && (isPhoneDevice())) {
                popup.add(RINGTONE_GROUPID, position, 0,
                          R.string.audio_context_menu_ringtone);
            }
            
            if (contextNotification) {
                popup.add(NOTIFICATION_SOUND_GROUPID, position, 0,
                          R.string.audio_context_menu_notification_sound);
            }
            
            if (contextAlarm) {
                popup.add(ALARM_SOUND_GROUPID, position, 0,
                          R.string.audio_context_menu_alarm_sound);
            }
            
            if (contextShare) {
                popup.add(SHARE_GROUPID, position, 0,
                          R.string.audio_context_menu_share);
            }

            // The cache items show where their handlers in onContextItemSelected act.
            PlaylistAdapter.addCacheItems(popup, position, item, playlist, audioService, audioCacheService != null);
        }
    }


    // ---------------------------------------------------------
    // TrackClickListener interface methods
    // ---------------------------------------------------------

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            Analytics.logEvent(
                "Audio",
                "Play",
                "Audio211417");
        }
    }


    // ---------------------------------------------------------
    // MivorioActivity methods
    // ---------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio211417_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(
            this, "material");
   }

    @Override
    protected boolean isToolbarEnabled() { return true; }


    // ---------------------------------------------------------
    // Activity methods
    // ---------------------------------------------------------

    @Override
    protected void onActivityResult(
        int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen's result is handled here. With access granted and a
        // request still pending, the chain continues with the storage-permission step. Without
        // access, the request is dropped.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS_PERMISSIONS) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingType,
                                           pendingTrackIndex);
                }
            } else { // write settings permissions not granted
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override  
    public void onBackPressed() {
        super.onBackPressed();  
    }  

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio211417_activity_title);

        // The controls layout is inflated into the stub. If inflation returns null, the stub is
        // hidden instead.
        ViewStub musicControls =
            (ViewStub)findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id set in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();

            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView =
            (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabel == -1) {
            appLabel = AppLabelHelper.getLabelId(this);
        }

        // True when the saved state shows either a fetch in progress or an open info dialog.
        boolean handleGettingTrackInfo = false;

        // Restores every key that onSaveInstanceState writes, so the key strings here must match
        // that method.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean(
                    "ShowingTrackInfo");

            lastBad7Html =
               savedInstanceState.getString(
                   "LastBad7Html");

            gettingTrackInfo =
                (AudioItem)
                savedInstanceState.getParcelable(
                    "GettingTrackInfo");

            // A saved item means a fetch was under way; otherwise the dialog flag alone decides.
            if (gettingTrackInfo != null) {
                handleGettingTrackInfo = true;
            } else {
                handleGettingTrackInfo = showingTrackInfo;
            }

            trackInfoTitle =
                savedInstanceState.getString(
                    "TrackInfoTitle");

            trackInfoAlbum =
                savedInstanceState.getString(
                    "TrackInfoAlbum");

            trackInfoArtist =
                savedInstanceState.getString(
                    "TrackInfoArtist");

            trackInfoYear =
                savedInstanceState.getString(
                    "TrackInfoYear");

            trackInfoShoutcast =
                savedInstanceState.getString(
                    "TrackInfoShoutcast");

            trackInfoDescription =
                savedInstanceState.getString(
                    "TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText =
                savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showRefreshSpinner = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean(
                "NeedRefreshAction");

            playlistIsExpandable =
                savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        } else { // savedInstanceState is null
            handleGettingTrackInfo = false;
        }

        pendingPlayback = false;
        // While the manager is busy, no new request is sent, because its broadcast will deliver
        // the playlist. An expansion in progress only needs the spinner shown again.
        boolean loading =
            Audio211417_PlaylistManager.isLoading(this);

        if (!loading) {
            // Expandable playlists come from the manager's stored file. Others are built from the
            // resource arrays at once and shown.
            playlistIsExpandable = Playlist.isExpandable(
                this, R.array.Audio211417_track_types,
                R.array.Audio211417_track_files);

            if (playlistIsExpandable) {
                needRefresh = true;

                // Accept a stored playlist up to one day old.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000; // 1 day

                // An open info dialog or a pending fetch passes 0 instead of one day.
                if (showingTrackInfo || handleGettingTrackInfo) {
                    maxAgeMilliseconds = 0;
                }

                loadPlaylistFromService(maxAgeMilliseconds);
            } else { // !playlistIsExpandable
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.playlistId =
                    "Audio211417/playlist_688396_628627_211417";
                builder = builder.fromResources(
                    this,
                    R.array.Audio211417_track_files,
                    R.array.Audio211417_track_titles,
                    R.array.Audio211417_track_descriptions,
                    R.array.Audio211417_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        } else { // playlist manager is loading
            // The expandable flag is computed only on a fresh start. After recreation, the
            // restored value is kept.
            if ((savedInstanceState == null)) {
                playlistIsExpandable = Playlist.isExpandable(
                    this, R.array.Audio211417_track_types,
                    R.array.Audio211417_track_files);

                needRefresh = playlistIsExpandable;
            }

            boolean expanding = Audio211417_PlaylistManager.isExpanding(this);

            if (expanding) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);  
        AdBanner.setup(this, adLayout, AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager)getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColors use the toolbar theme colors until onToolbarSwatchReady supplies an
        // accent color.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval = null;

        switch (id) {
        // The view is inflated once, when the dialog is created, and kept in trackInfoView.
        // onPrepareDialog fills it each time the dialog is shown.
        case DLG_TRACK_INFO_ID:
            LayoutInflater factory = LayoutInflater.from(this);

            trackInfoView =
                factory.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
            builder = builder.setView(trackInfoView);

            DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };

            builder = builder.setPositiveButton(android.R.string.ok, clickListener);

            DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      showingTrackInfo = false;
                  }
                };

            builder = builder.setOnCancelListener(cancelListener);
            retval = builder.create();

            break;

        // Cancelling the spinner cancels a running fetch, clears the request and removes the
        // dialog, so the next request creates a new one.
        case DLG_GETTING_TRACK_INFO_ID:
            ProgressDialog progressDialog = null;

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                        DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DLG_GETTING_TRACK_INFO_ID);
                        }
                    }
                });

            retval = progressDialog;

            break;
        default:
            retval = super.onCreateDialog(id);
        }

        return retval;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        // The refresh item stays only for refreshable playlists. A spinner requested before the
        // menu existed starts now that the item is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (showRefreshSpinner) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(
            inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running is cancelled, and the references to it and to its item are
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.share:
            {
                String listeningTo = "";
                String msg = "";

                // Share text prefers the service's now-playing text, unless it is the no-track
                // placeholder, plus the current item's web uri. Without a loaded track it falls
                // back to the playlist's current item, and finally to the app label.
                if ((audioService != null) &&
                    audioService.isTrackLoaded())
                {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0)  &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(
                            R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if ((item2 != null) && item2.hasWebUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += item2.uri;
                    }

                    msg = listeningTo;
                } else if ((playlist != null) &&
                           (playlist.getCurrentIndex() != -1))
                {
                    AudioItem item2 = playlist.getCurrentItem();
                    msg = getListeningText(item2);
                } else { // no track, stream or no playlist
                    msg = "";
                }

                if (msg.length() == 0) {
                    msg = getString(
                        R.string.listening_to, AppLabelHelper.getLabel(this, appLabel));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                handled = true;

                break;
            }
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;

            break;
        case R.id.refresh:
            // Always refresh the playlist
            savePlaylistPosition();
            expandPlaylist();

            Analytics.logEvent(
                "Audio",
                "Refresh",
                "Audio211417");
            Analytics.logDetail(
                "Audio", "Refresh", null);

            handled = true;

            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(
                Playlist.ShuffleMode.SEQUENTIAL, null);

            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

            break;
        case R.id.goto_current_track:
            // This entry always answers with the no-current-track toast.
            Toast.makeText(
                this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;

            break;
        }

        // If the base class couldn't handle it, 
        // return that code.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the row position and player state are stored before the screen
        // goes away.
        savePlaylistPosition();

        retaining = false;
    }

    @Override
    protected  void onPrepareDialog(
        int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog. For the info dialog it fills in the stored texts. For the
        // progress dialog it starts the fetch, so each showDialog with that id launches one task.
        if (id == DLG_TRACK_INFO_ID) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv =
                        (TextView)trackInfoView.findViewById(
                            R.id.title_text);

                    if (tv != null) {
                        // An empty or null title falls back to the track_has_no_title text.
                        if ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0))
                        {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(
                                getString(
                                    R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, shoutcast text and description each have a heading, a
                    // divider line and a text view. All three show only when the text is non-empty
                    // and are set to GONE otherwise.
                    View view =
                        trackInfoView.findViewById(
                            R.id.artist_heading);
                    View view2 =
                        trackInfoView.findViewById(
                            R.id.artist_line);
                    tv =
                        (TextView)trackInfoView.findViewById(
                            R.id.artist_text);

                    if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0))
                    {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else { // artist is empty
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
 
                    view =
                        trackInfoView.findViewById(
                            R.id.album_heading);
                    view2 =
                        trackInfoView.findViewById(
                            R.id.album_line);
                    tv =
                        (TextView)trackInfoView.findViewById(
                            R.id.album_text);

                    if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0))
                    {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else { // album is empty
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    view =
                        trackInfoView.findViewById(
                            R.id.year_heading);
                    view2 =
                        trackInfoView.findViewById(
                            R.id.year_line);
                    tv =
                        (TextView)trackInfoView.findViewById(
                            R.id.year_text);

                    if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0))
                    {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else { // year is empty
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    view =
                        trackInfoView.findViewById(
                            R.id.shoutcast_heading);

                    view2 =
                        trackInfoView.findViewById(
                            R.id.shoutcast_line);

                    tv =
                        (TextView)trackInfoView.findViewById(
                            R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0))
                    {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else { // shoutcast info is empty
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                   }

                    view =
                        trackInfoView.findViewById(
                            R.id.description_heading);
                    view2 =
                        trackInfoView.findViewById(
                            R.id.description_line);
                    tv =
                        (TextView)trackInfoView.findViewById(
                            R.id.description_text);

                    if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0))
                    {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(
                                    R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll runs after the text just set has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else { // description is empty
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO_ID) {
            // Picks the fetch by item kind. Live streams go to HtmlFetchTask, local assets to
            // AssetInfoTask, and anything else to FileTrackInfoTask. Each task reports through a
            // listener that ends in showTrackInfo.
            AudioItem item = gettingTrackInfo;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBad7Html is not queried again. The dialog
                    // gets ShoutcastInfo.empty() and shows only the title and description.
                    if (isNewTrackInfo(item.uri)) {
                        gettingTrackInfo = item;

                        Audio211417_TrackInfoLoadListener listener =
                            new Audio211417_TrackInfoLoadListener(this, item);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(item.uri);
                    } else { // !isNewTrackInfo(item.uri)
                        showTrackInfo(
                            item,
                            ShoutcastInfo.empty());
                    }
                } else { // isn't a live stream
                    gettingTrackInfo = item;
                    Audio211417_MetadataShowListener listener =
                        new Audio211417_MetadataShowListener(this, item);

                    // Assets are opened as a file descriptor, with the playlist folder in front
                    // when one is set. For example, folder audio and uri a.mp3 give audio/a.mp3.
                    // If opening fails, the request is cleared and the fallback runnable is posted
                    // instead.
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask =
                            new AssetInfoTask(listener);

                        trackInfoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            if ((folder != null) && (!("".equals(folder)))) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor afd =
                                getAssets().openFd(fileName);

                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                Audio211417_FallbackTrackInfoRunnable runnable =
                                    new Audio211417_FallbackTrackInfoRunnable(
                                        this, item);

                                handler.post(runnable);
                            }
                        }
                    } else { // not an asset
                        // Items that are neither live streams nor assets are read by
                        // FileTrackInfoTask from their uri.
                        FileTrackInfoTask fileTask =
                            new FileTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else { // AudioItem is null
                // With no item to fetch, the toast runnable is posted and the error is logged.
                if (handler != null) {
                    Audio211417_TrackInfoToastRunnable runnable =
                        new Audio211417_TrackInfoToastRunnable(this);

                    handler.post(runnable);
                }

                Analytics.logDetail(
                    "Audio",
                    "Show Track Info",
                    "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle item checked
        MenuItem item =
            menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                // Checks the submenu entry that matches the stored shuffle mode; any mode other
                // than SEQUENTIAL checks the on entry.
                int shuffleModeItemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode =
                    loadShuffleMode();

                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItemId = R.id.shuffle_mode_on;
                }

                MenuItem modeItem = submenu.findItem(shuffleModeItemId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Set the repeat item checked
        item =
            menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode =
                    loadRepeatMode();
                int menuId = 0;

                // Repeat modes with no entry of their own fall back to checking the off entry.
                switch (mode) {
                case OFF:
                    menuId = R.id.repeat_mode_off;

                    break;
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;

                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;

                    break;
                default:
                    menuId = R.id.repeat_mode_off;

                    break;
                }

                MenuItem modeItem = submenu.findItem(menuId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String permissions[],
        int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
        // Request codes are the group ids sent by setSoundWithPermission. A grant applies the
        // matching type to the pending row. A denial, or an empty result from a cancelled request,
        // does nothing.
        case RINGTONE_GROUPID:
            if ((grantResults.length > 0) &&
                (grantResults[0] ==
                 PackageManager.PERMISSION_GRANTED))
            {
                setSound(pendingTrackIndex,
                         RingtoneManager.TYPE_RINGTONE);
            }

            break;
        case NOTIFICATION_SOUND_GROUPID:
            if ((grantResults.length > 0) &&
                (grantResults[0] ==
                 PackageManager.PERMISSION_GRANTED))
            {
                setSound(pendingTrackIndex,
                         RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
        case ALARM_SOUND_GROUPID:
            if ((grantResults.length > 0) &&
                (grantResults[0] ==
                 PackageManager.PERMISSION_GRANTED))
            {
                setSound(pendingTrackIndex,
                         RingtoneManager.TYPE_ALARM);
            }

            break;
        default:
            super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);

            break;
        }

        // The pending fields are cleared for every request code, including the ones passed to the
        // superclass.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only refreshable playlists are refreshed here. An EXPANDED status expands again from the
        // resources, a SAVED status reloads the stored file with a one-day limit, and other
        // statuses leave the playlist as it is.
        if (playlistIsExpandable) {
            AdBanner.onActivityRestart();
            PlaylistStatus state = 
                Audio211417_PlaylistManager.getStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                // Accept a stored playlist up to one day old.
                long maxAgeMilliseconds = 24 * 60 * 60 * 1000; // 1 day

                loadPlaylistFromService(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is stored only while a fetch is running, so onCreate can tell a fetch in
        // progress from none.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable(
                "GettingTrackInfo", gettingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the dialog shows. Otherwise no
        // scroll key is written, and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = 
                    trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    savedInstanceState.putInt(
                        "TrackInfoScrollY", trackInfoScrollY);
               }
            }
        }

        // These keys must match the ones onCreate reads back.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshSpinner);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        IntentFilter intentFilter;

        // AudioService is bound at most once between onStart and onStop, because bindPending is
        // cleared only in onStop.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent =
                new Intent(
                    "com.mivorio.dev628627.app688396.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(
                "com.mivorio.dev628627.app688396.extra.PLAYER_TYPE",
                0);

            bindService(
                intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start. Its connection switches to this screen's
        // cache file and starts CacheStateTask.
        bindService(
            new Intent(
                "com.mivorio.dev628627.app688396.AudioCache.action.START", null,
                this, AudioCacheService.class),
            cacheServiceConnection,
            Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors.
            // The receiver ignores all of them unless this playlist is the service's.
            intentFilter =
                new IntentFilter(
                    "com.mivorio.dev628627.app688396.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.mivorio.dev628627.app688396.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                "com.mivorio.dev628627.app688396.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                "com.mivorio.dev628627.app688396.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                "com.mivorio.dev628627.app688396.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver =
                new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerAppReceiver(
                    audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            intentFilter =
                new IntentFilter(
                    "com.mivorio.dev628627.app688396.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                "com.mivorio.dev628627.app688396.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver =
                new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerAppReceiver(
                    setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded, and errors.
            intentFilter =
                new IntentFilter(
                    "com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver =
                new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerAppReceiver(
                    playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            intentFilter =
                new IntentFilter(
                    "com.mivorio.dev628627.app688396.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction(
                "com.mivorio.dev628627.app688396.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver =
                new AudioCacheServiceReceiver();
            registerAppReceiver(
                audioCacheServiceReceiver, intentFilter);
        }

        // Refreshes the controls from whatever the service reports now. If the service is not
        // connected yet, onServiceConnected does this again later.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A refreshable playlist is written out unless the manager is already saving.
        if (playlistIsExpandable) {
            boolean saving =
               Audio211417_PlaylistManager.isSaving(
                    this);

            if (!saving) {
                savePlaylist();
            }
        }

        // The loop in CacheStateTask checks isCancelled before each row, so cancelling here stops
        // it early.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (audioServiceReceiver != null ) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null ) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null ) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again and updateSeekBar
        // resets the title.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }
 
    @Override
    protected void onToolbarSwatchReady(
        int swatchColor, int accentColor) {
        // -1 means no swatch color, and the controls' background is left alone. The accent is
        // always passed on, where -1 again selects the theme colors.
        if (swatchColor != -1) {
            toolbarColor  = swatchColor;

            LinearLayout view = (LinearLayout)findViewById(
                        R.id.music_controls);

            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    // ---------------------------------------------------------
    // OnClickListener interface methods
    // ---------------------------------------------------------

    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();

            // Play hands this screen's playlist to the service, even if the service held another,
            // and plays the playlist's current index, or 0 without a playlist.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra(
                        "com.mivorio.dev628627.app688396.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                        "com.mivorio.dev628627.app688396.extra.PLAYER_TYPE",
                        0);
                    startService(intent);

                    Analytics.logEvent(
                        "Audio",
                        "Play",
                        "Audio211417");
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                // When this playlist is the service's, prev and next go to the service. Otherwise
                // only the local current row moves and the list is redrawn.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(
                        audioService.getRewindAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = null;
      
                    adapter =
                        recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else { // there is no playlist
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(
                        audioService.getSkipAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(
                        Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = null;
      
                    adapter =
                        recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else { // there is no playlist
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode;
                
                mode = loadShuffleMode();

                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode =
                    loadRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each change toasts
                // its new state.
                switch (mode) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));

                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));

                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(
        MenuItem item) 
    {
        boolean retval = false;

        // Items without a track index use a position of -1
        // and are handled by the superclass implementation.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
            // Sound entries start the permission chain. Write-settings access comes first where it
            // is needed, then storage permission, then setSound.
            case RINGTONE_GROUPID:
                if (contextRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_GROUPID,
                                               position);
                    } else {
                        requestWriteSettings(
                            RINGTONE_GROUPID,
                            position);
                   }
                }

                retval = true;

                break;
            case NOTIFICATION_SOUND_GROUPID:
                if (contextNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_SOUND_GROUPID,
                                               position);
                    } else {
                        requestWriteSettings(
                            NOTIFICATION_SOUND_GROUPID,
                            position);
                    }
                }

                retval = true;

                break;
            case ALARM_SOUND_GROUPID:
                if (contextAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_SOUND_GROUPID,
                                               position);
                    } else {
                        requestWriteSettings(
                            ALARM_SOUND_GROUPID,
                            position);
                    }
                }

                retval = true;

                break;
            case SHARE_GROUPID:
                if (contextShare) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null) {
                            String msg = getListeningText(item2);

                            if (msg.length() == 0) {
                                msg = getString(
                                    R.string.listening_to, AppLabelHelper.getLabel(this, appLabel));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                         } else { // empty audio item
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();

                        }
                    } else { // no playlist
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                retval = true;

                break;
            case TRACK_INFO_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(position);

                    if (audioItem2 != null) {
                        audioItem2.type.isLiveStream();
                        // The info dialog is reached in two steps: the progress dialog shown here
                        // starts the fetch in onPrepareDialog, and showTrackInfo later replaces it
                        // with the info dialog.
                        gettingTrackInfo = audioItem2;
                        showDialog(DLG_GETTING_TRACK_INFO_ID);
                    }
                }

                retval = true;

                break;
            // Downloads a track for playback. With the cache service bound it is called directly.
            // Otherwise a DOWNLOAD intent with AUTOPLAY set to true starts the download, and
            // AudioCacheServiceReceiver plays the track when the result broadcast carries that
            // flag.
            case CACHE_GROUPID:
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(position);

                    if ((audioItem2 != null) &&
                        audioItem2.isDownloadable() &&
                        !audioItem2.type.isLiveStream())
                    {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem2.uri, false, true);
                        } else {
                             Intent intent = new Intent(
                                "com.mivorio.dev628627.app688396.AudioCache.action.DOWNLOAD", 
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "com.mivorio.dev628627.app688396.extra.FROM_URI",
                                audioItem2.uri);
                            intent.putExtra(
                                "com.mivorio.dev628627.app688396.extra.AUTOPLAY",
                                true);

                            startService(intent);
                        }

                        Analytics.logEvent(
                            "Audio",
                            "Play",
                            "Audio211417");
                    }
                }

                retval = true;

                break;
            // Same as the entry above, but without AUTOPLAY, so a finished download does not start
            // playback.
            case CACHE_DOWNLOAD_GROUPID:
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(position);

                    if ((audioItem2 != null) &&
                        audioItem2.isDownloadable() &&
                        !audioItem2.type.isLiveStream())
                    {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem2.uri, false, false);
                        } else {
                             Intent intent = new Intent(
                                "com.mivorio.dev628627.app688396.AudioCache.action.DOWNLOAD", 
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "com.mivorio.dev628627.app688396.extra.FROM_URI",
                                audioItem2.uri);
                            intent.putExtra(
                                "com.mivorio.dev628627.app688396.extra.AUTOPLAY",
                                false);

                            startService(intent);
                        }
                     }
                }

                retval = true;

                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case CACHE_CANCEL_GROUPID:
                if ((playlist != null) &&
                    (audioCacheService != null))
                {
                    AudioItem audioItem2 = playlist.getItem(position);

                    if (audioItem2 != null) {
                        audioCacheService.cancelDownload(audioItem2.uri);
                    }
                }

                retval = true;

                break;
            case PLAY_GROUPID:
                // Both play groups simply play the row.
                playTrack(position);

                Analytics.logEvent(
                    "Audio",
                    "Play",
                    "Audio211417");

                retval = true;

                break;
            case OVERALL_TRACKS_PLAY_GROUPID:
                playTrack(position);

                Analytics.logEvent(
                    "Audio",
                    "Play",
                    "Audio211417");

                retval = true;

                break;
            case OVERALL_TRACKS_PAUSE_GROUPID:
                // Pause acts only when the service is on this playlist and the position is its
                // current item; stop below follows the same rule.
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                retval = true;

                break;
            case OVERALL_TRACKS_STOP_GROUPID:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                retval = true;

                break;
            // On the current row of the active playlist, playback seeks to 0 and the cached
            // progress is reset. On any other row only the cached progress is reset, and that
            // needs the cache service. The list is redrawn when either happened.
            case OVERALL_TRACKS_RESTART_GROUPID:
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                playlist.getItemUri(position), 0);
                        }

                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                            playlist.getItemUri(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = null;
      
                        adapter =
                            recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                   }
                }

                retval = true;

                break;
            case CACHE_DELETE_GROUPID:
                // Deletion goes to the bound service or, when the service is not bound, to a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(position);

                    if (audioItem2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem2.uri);
                        } else {
                             Intent intent = new Intent(
                                "com.mivorio.dev628627.app688396.AudioCache.action.DELETE", 
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "com.mivorio.dev628627.app688396.extra.FROM_URI",
                                audioItem2.uri);

                            startService(intent);
                        }
                    }
                }

                retval = true;

                break;
            default:
                retval = super.onContextItemSelected(item);

                break;
            } // end of switch item.getGroupId()
        } else { // got an invalid item
            retval = super.onContextItemSelected(item);
        }

        return retval;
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistMatches = true;
            String action = intent.getAction();

            // playlistMatches is worked out before the playlist field changes, so it compares the
            // service's playlist with the old one. A null service counts as no match, so the
            // setPlaylist call below never runs without a service.
            if ("com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                     !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playlistMatches = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager's current playlist replaces the field and takes the stored repeat
                // and shuffle modes. It is then synced with the service, shown, and saved back.
                Playlist temporaryPlaylist =
                    Audio211417_PlaylistManager.getCurrentPlaylist();

                if (temporaryPlaylist != null) {
                    playlist = temporaryPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    savePlaylist();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    // A paused service on this playlist makes the time blink again for the newly
                    // loaded list.
                    if ((audioService != null) && isCurrentPlaylistActive() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        blinkCurrentTime();
                    }
                }
            } // end of PLAYLIST_LOADED
            else if (
                "com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable stored file, the playlist is rebuilt from the resources.
                expandPlaylist();
            } // end of PLAYLIST_NOT_LOADED
            else if (
                "com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                     !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playlistMatches = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist temporaryPlaylist = 
                    Audio211417_PlaylistManager.getCurrentPlaylist();

                // Same adoption as for PLAYLIST_LOADED, without the save and the blink. The
                // spinner stops whether or not a playlist arrived.
                if (temporaryPlaylist != null) {
                    playlist = temporaryPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshProgress();
            } // end of PLAYLIST_EXPANDED
            else if (
                !"com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.mivorio.dev628627.app688396.Audio211417.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING has an
                // effect, which is to stop the spinner.
                String name = intent.getStringExtra(
                    "com.mivorio.dev628627.app688396.PlaylistManager.extra.STATUS");

                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);

                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();

                        break;
                    default:
                        break;
                    }
                }
            } // end of ERROR
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download asked for with AUTOPLAY (DOWNLOADED or ALREADY_IN_CACHE) plays its track.
            if (intent.getBooleanExtra(
                    "com.mivorio.dev628627.app688396.extra.AUTOPLAY", false) &&
                (playlist != null))
            {
                // The finished uri is looked up in this playlist. A uri the playlist does not
                // contain gives -1 and is ignored.
                int index = playlist.indexOfUri(
                    intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FROM_URI"));

                if (index != -1) {
                    playTrack(index);
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;

            action = intent.getAction();

            // Broadcasts are ignored unless this screen's playlist is the service's, so playback
            // of another playlist never moves these controls.
            if (isCurrentPlaylistActive()) {
                if ("com.mivorio.dev628627.app688396.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra(
                        "com.mivorio.dev628627.app688396.extra.STATE");
                    RecyclerView.Adapter adapter = null;
                    AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                    // Preparing shows the new title, shows the pause button, stops any blink, and
                    // resets the bar and time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showCurrentTime();

                        if (seekBar != null) {
                           seekBar.setProgress(0);                            
                        }

                        setCurrentTime("0:00");

                        break;

                    // Stopped resets the bar and the time, shows play, and blanks the title unless
                    // it already shows the no-track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar =
                                (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        showCurrentTime();

                        if (statusText != null) {
                            if (!statusText.equals(
                                getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }

                        break;

                    // Playing restarts the per-second refresh through updateSeekBar.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showCurrentTime();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();

                        break;

                    default:
                        break;
                    }

                    // Rows are redrawn after every state change so each row can show the new
                    // state.
                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628627.app688396.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position =
                             intent.getIntExtra(
                                "com.mivorio.dev628627.app688396.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev628627.app688396.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev628627.app688396.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track placeholder. While the service is stopped,
                    // new text is blanked unless the title currently shows that placeholder.
                    if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                        if ((audioService != null) &&
                            (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped))
                        {
                            if (statusText != null) {
                                if (!statusText.equals(
                                    getString(R.string.no_track)))
                                {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev628627.app688396.broadcast.TRACK_CHANGED".equals(action) &&
                           "com.mivorio.dev628627.app688396.broadcast.ERROR".equals(action)) {
                    String errorMessageText = intent.getStringExtra(
                        "com.mivorio.dev628627.app688396.extra.ERROR_MESSAGE");

                    // An error message replaces the title line; a broadcast without a message
                    // changes nothing.
                    if (errorMessageText != null) {
                        setTrackTitle(errorMessageText);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache record of every row with the files and the service, reading the
     * activity's fields from an AsyncTask worker thread. A record marked downloaded is unmarked
     * when the cache setting is off or its file is missing. With resume-downloads on, QUEUED rows
     * are downloaded again. PLAYING or STREAMING marks on rows the service is not playing become
     * STOPPED, and the service's current row gets STREAMING, PLAYING or PAUSED. Any change makes
     * the result true.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; every read of activity state goes through
         * it.
         */
        Audio211417 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object data) {
            // Runs on the main thread. A true result redraws the list unless the task was
            // cancelled.
            Boolean value = (Boolean)data;

            if (!isCancelled()) {
                if (value.booleanValue() &&
                    (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = null;
      
                    adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
       }

        @Override
        protected final Object doInBackground(Object[] params) {
            int count = 0;
            AudioItem audioItem = null;
            boolean result = false;

            if ((activity.playlist != null) &&
                (activity.audioCacheService != null))
            {
                boolean keepCache = AppSettings.isCacheEnabled();
                boolean autoDownload = AppSettings.isResumeDownloadsEnabled();

                if (activity.audioService != null) {
                    Playlist servicePlaylist =
                        activity.audioService.getPlaylist();
                    boolean activePlaylist = false;
                    AudioItem serviceItem = null;

                    // When this playlist is not the service's, each row is compared with
                    // AudioItem.empty().
                    activePlaylist = activity.playlist.isSamePlaylist(servicePlaylist);

                    if (activePlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean serviceItemMatches =
                                audioItem.isSameTrack(serviceItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean downloaded = false;

                                    // Example: with the cache setting off, downloaded stays false,
                                    // so every record marked downloaded is unmarked and result
                                    // becomes true.
                                    if (keepCache) {
                                        downloaded = isCachedFile(
                                            activity, uri);
                                    }

                                    if (!downloaded) {
                                        activity.audioCacheService.setDownloaded(
                                            uri, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheItemState state = cacheItem.state;

                                if (autoDownload &&
                                    (state == CacheItem.CacheItemState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && 
                                        !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(
                                            audioItem.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheItemState.PLAYING) ||
                                            (state == CacheItem.CacheItemState.STREAMING)) &&
                                           (!activePlaylist || !serviceItemMatches))
                                {
                                    activity.audioCacheService.setStatus(
                                        uri,
                                        CacheItem.CacheItemState.STOPPED);

                                    result = true;
                                }
                            }

                            if (activePlaylist && serviceItemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                        uri,
                                        CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheItemState.PLAYING);
                                    }

                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                        uri,
                                        CacheItem.CacheItemState.PAUSED);

                                    result = true;
                                }
                            }
                        }
                    }
                } else { // audioService is null
                    // Without the service, only the downloaded marks are checked, and play states
                    // are left as they are.
                    count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean downloaded = false;

                                    if (keepCache) {
                                        downloaded = isCachedFile(
                                            activity, uri);
                                    }

                                    if (!downloaded) {
                                        activity.audioCacheService.setDownloaded(
                                            uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } // end of when audioService != null
            } else { // playlist or cache service is null
                result = false;
            }

            return new Boolean(result);
        }
    }

}
