/*
 * Plays playlist tracks as a started and bound service. onStartCommand sends each action intent to
 * a method, and every state change goes through setState, which copies the state into the playlist
 * and broadcasts it with the current item. load() builds a new AudioPlayer for each track, chooses
 * its data source and starts asynchronous preparation; the prepared, completion and error
 * callbacks then move the state on. Audio-focus changes pause, duck or resume the player, and
 * autoResume records whether a pause may be undone without the user.
 */
package com.mivorio.dev628627.app688396;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets of the playlist's folder, files, and web
 * tracks, which are played from the cache when their download exists and streamed otherwise. It is
 * driven by the intents of the get*Action methods and tells its state with the broadcasts below
 * (category DEFAULT); a notification shows what plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefixes for actions, broadcasts and extras; a name is appended to them, e.g. ACTION +
     * "PLAY".
     */
    private static final String ACTION = "com.mivorio.dev628627.app688396.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev628627.app688396.broadcast.";
    private static final String EXTRA = "com.mivorio.dev628627.app688396.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Other code may read this field, but only setState broadcasts a change or copies it to the
     * playlist.
     */
    PlaybackState state = PlaybackState.Stopped;
    /**
     * Where (ms) the next track loaded starts; used once.
     */
    int resumePosition;
    AudioPlayer player;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper audioFocus;

    private Playlist playlist;
    /**
     * Fallback used only while there is no playlist; handleUrl copies it into the playlist it
     * creates.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem;
    /**
     * True only while a web track is read from the network; releasePlayer resets it for every new
     * track.
     */
    private boolean streaming;
    /**
     * Set when the service paused on its own (focus lost for a while, interstitial): it may play
     * on by itself then.
     */
    private boolean autoResume;
    /**
     * An empty string means nothing is loaded; getNowPlayingText then shows R.string.no_track.
     */
    private String nowPlayingText = "";
    private String notificationText = "";
    private String errorMessage = "";
    private NotificationManager notificationManager;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // Restores full volume after a duck, and resumes only a pause the service made
                // itself.
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusState = FocusState.Focused;
                    setVolume(1f);
                    if (autoResume && state == PlaybackState.Paused) {
                        // play(null) picks the playlist's current track, which is the loaded one,
                        // so it takes the resume branch rather than reloading.
                        play(null);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusState = FocusState.Ducked;
                    // Ducking drops the volume to 20% of full in both channels.
                    setVolume(0.2f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    focusState = FocusState.NoFocus;
                    // pauseIfPlaying pauses with stayPaused false, which sets autoResume, so the
                    // next GAIN resumes play.
                    pauseIfPlaying();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    focusState = FocusState.NoFocus;
                    // pause(true) clears autoResume, so after a permanent loss a later GAIN leaves
                    // the track paused.
                    pause(true);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The focus helper is given the same stream type as the MediaPlayer so both refer to one
        // stream.
        audioFocus = new AudioFocusHelper(this, focusListener, getStreamType());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION + "PLAY").equals(action)) {
                play(intent);
            } else if ((ACTION + "PAUSE").equals(action)) {
                pause(true);
            } else if ((ACTION + "SKIP").equals(action)) {
                skip();
            } else if ((ACTION + "STOP").equals(action)) {
                stop();
            } else if ((ACTION + "REWIND").equals(action)) {
                rewind();
            } else if ((ACTION + "URL").equals(action)) {
                handleUrl(intent);
            } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
        }
        // After killing the process, the system does not recreate the service unless new intents
        // are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        release();
        // The state is set directly, not through setState, so no broadcast goes out while the
        // service is being destroyed.
        state = PlaybackState.Stopped;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    int getPlayerType() {
        return 0;
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    // Playlist and state

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    Playlist.RepeatMode getRepeatMode() {
        // With a playlist its own mode wins; for example, after setRepeatMode both values are
        // equal until a new playlist is set.
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // STATE_CHANGED carries the state name, the player type and the current item, which may be
        // null.
        final Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", getPlayerType());
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * The track comes from the network, not from the cache, a file or the APK.
     */
    boolean isStreaming() {
        return streaming;
    }

    boolean isTrackLoaded() {
        return player != null && player.prepared;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackName() {
        return (currentItem != null) ? currentItem.getLabel() : "";
    }

    String getNowPlayingText() {
        return (nowPlayingText.length() > 0) ? nowPlayingText : getString(R.string.no_track);
    }

    int getCurrentPosition() {
        // -1 means there is no player or it is not yet prepared; the same holds for getDuration.
        return isTrackLoaded() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isTrackLoaded() ? player.mediaPlayer.getDuration() : -1;
    }

    void seekTo(int ms) {
        // A seek that is dropped sends no POSITION_CHANGED; an accepted one reports the requested
        // ms, not a position read back from the player.
        if (player != null && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(ms);
            onTrackProgress(getTrackName(), ms);
        }
    }

    // Actions

    /**
     * Plays TRACK_INDEX of the playlist (its current track when the extra is missing or invalid,
     * else the first). The track already loaded goes on playing, or resumes when paused.
     */
    void play(Intent intent) {
        if (playlist == null) {
            return;
        }
        // Example: TRACK_INDEX 5 on a three-track list fails isValidIndex, so the current index is
        // used; if that fails too, track 0 plays.
        int index = (intent != null) ? intent.getIntExtra(EXTRA + "TRACK_INDEX", -1) : -1;
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The chosen index becomes current before the same-track test, so skip and rewind later
        // count from it.
        playlist.setCurrentIndex(index);
        // The test compares with the loaded item, not the index, so another entry with the same
        // uri, title and type also resumes instead of reloading. While Preparing, neither branch
        // runs and onPrepared will start playback.
        if (player != null && item.isSameTrack(currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            } else if (state == PlaybackState.Playing) {
                player.mediaPlayer.start();
            }
            return;
        }
        load(item);
    }

    /**
     * stayPaused: no automatic resume (the user paused); otherwise the service may resume on its
     * own (focus regained, PLAY_IF_PAUSED).
     */
    void pause(boolean stayPaused) {
        // A user pause clears autoResume even when nothing is playing, which cancels any pending
        // automatic resume.
        if (stayPaused) {
            autoResume = false;
        }
        if (state == PlaybackState.Playing && player != null) {
            player.mediaPlayer.pause();
            // Only a pause the service made (stayPaused false) may later be undone by focus gain
            // or PLAY_IF_PAUSED.
            autoResume = !stayPaused;
            setState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        // A pause the user made stays; play(intent) then resumes the same track or loads the one
        // the intent names.
        if (state == PlaybackState.Paused && autoResume) {
            play(intent);
        }
    }

    /**
     * Next track of the playlist; past its end, stop.
     */
    void skip() {
        if (playlist == null) {
            return;
        }
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playCurrentOrStop();
    }

    /**
     * Back one track of the playlist.
     */
    void rewind() {
        if (playlist == null) {
            return;
        }
        playlist.previous();
        playCurrentOrStop();
    }

    void stop() {
        // The order matters: release() frees the player, the notification and focus first.
        // STATE_CHANGED still carries the old item because currentItem is cleared only after
        // setState. The NOW_PLAYING_TEXT_CHANGED sent by onPlaybackStopped then holds the cleared
        // text, and stopSelf ends the started service.
        release();
        setState(PlaybackState.Stopped);
        currentItem = null;
        nowPlayingText = "";
        onPlaybackStopped();
        stopSelf();
    }

    /**
     * Plays the intent's data (a URL or file path) as a list of its own.
     */
    void handleUrl(Intent intent) {
        final Uri data = intent.getData();
        if (data == null) {
            return;
        }
        final String url = "file".equals(data.getScheme()) ? data.getPath() : data.toString();
        final AudioItem item = new AudioItem(url, null, null, AudioItem.TrackType.parse(null, url));
        // The single item is copied into an ArrayList so the new playlist holds a modifiable list.
        playlist = new Playlist(url, new ArrayList<>(Collections.singletonList(item)));
        playlist.repeatMode = repeatMode;
        playlist.setCurrentIndex(0);
        load(item);
    }

    void requestAudioFocus() {
        if (focusState != FocusState.Focused && audioFocus != null) {
            // focusState changes only when focus is granted; if it is refused, load() still goes
            // on to prepareAsync.
            if (audioFocus.request(AudioManager.AUDIOFOCUS_GAIN)) {
                focusState = FocusState.Focused;
            }
        }
    }

    private void playCurrentOrStop() {
        // A null current item means advance or previous left no track to play, so the service
        // stops.
        final AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            load(item);
        } else {
            stop();
        }
    }

    private void resume() {
        // Focus is requested again because the pause may have followed a focus loss.
        requestAudioFocus();
        player.mediaPlayer.start();
        setState(PlaybackState.Playing);
        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    /**
     * A web track plays from its download in the cache when that file exists; an asset comes from
     * the playlist's folder.
     */
    private void load(AudioItem item) {
        // The previous MediaPlayer is released first, so at most one exists, and the streaming
        // flag is reset.
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.getLabel();
        final MediaPlayer mediaPlayer = new MediaPlayer();
        // resumePosition is passed to the new player and then zeroed. For example, 30000 makes
        // this track start at 30 s, and the next track starts at 0.
        player = new AudioPlayer(mediaPlayer, item.type.isLiveStream(), resumePosition, this);
        resumePosition = 0;
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setAudioStreamType(getStreamType());
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // Preparing and TRACK_CHANGED go out before the source is opened, so listeners see the new
        // track even if opening it fails.
        setState(PlaybackState.Preparing);
        onTrackChanged(getTrackName());
        try {
            if (item.hasWebUrl()) {
                // The cache path is computed from the URI. A live stream is streamed even when a
                // file exists at that path.
                final File cached = new File(new AudioCacheMap(AudioCacheMap.cacheFolder(this)).createPath(item.uri));
                if (!item.type.isLiveStream() && cached.exists()) {
                    mediaPlayer.setDataSource(cached.getPath());
                } else {
                    streaming = true;
                    mediaPlayer.setDataSource(item.uri);
                }
            } else if (item.isLocalAsset() && !item.uri.startsWith("/")) {
                // Asset paths are relative to the playlist folder: folder "music" with uri "a.mp3"
                // opens "music/a.mp3".
                final AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed as soon as setDataSource returns; MediaPlayer does
                    // not need it after that.
                    afd.close();
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            requestAudioFocus();
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "Cannot play " + item.uri, e);
            fail();
        }
    }

    private void fail() {
        // The message is built before currentItem is cleared, so it names the track that failed.
        errorMessage = getString(R.string.audio_error_playing, getTrackName());
        release();
        setState(PlaybackState.Stopped);
        currentItem = null;
        nowPlayingText = "";
        onPlaybackError();
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            // The field is nulled so that isTrackLoaded and the other player checks see no
            // released MediaPlayer.
            player = null;
        }
        streaming = false;
    }

    private void release() {
        releasePlayer();
        // stopForeground(true) removes a foreground notification; cancel removes one posted with
        // notify while paused.
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        if (audioFocus != null) {
            audioFocus.abandon();
        }
        focusState = FocusState.NoFocus;
    }

    private void setVolume(float volume) {
        if (player != null) {
            player.mediaPlayer.setVolume(volume, volume);
        }
    }

    private void broadcast(Intent intent) {
        // setPackage restricts delivery to this app's own receivers.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // MediaPlayer

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called by AudioPlayer after it has seeked and started, so the notification shows a track
        // that is really playing.
        setState(PlaybackState.Playing);
        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackComplete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would advance the playlist.
        return true;
    }

    // Hooks

    protected void onTrackProgress(String trackName, long progress) {
        final Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        // The position is narrowed from long to int for the extra.
        intent.putExtra(EXTRA + "SEEK_POSITION", (int) progress);
        broadcast(intent);
    }

    protected void onTrackChanged(String trackName) {
        // TRACK_CHANGED has no extras; listeners read the new track from the service or from the
        // next broadcast.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        final Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    protected void onPlaybackPaused() {
        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_paused) + ")");
        updateNotification();
    }

    protected void onPlaybackStopped() {
        final Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    protected void onPlaybackError() {
        final Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        broadcast(intent);
    }

    /**
     * Next track as the playlist's repeat and shuffle modes say; none left, stop.
     */
    protected void onPlaybackComplete() {
        if (playlist == null) {
            stop();
            return;
        }
        // TRACK_COMPLETED lets the playlist apply its repeat and shuffle modes; when no track is
        // left, playCurrentOrStop stops.
        playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        playCurrentOrStop();
    }

    // Notification

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the notification; while playing the service runs in the foreground with it.
     */
    void updateNotification() {
        final Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel; creating it again with the same id on
            // every update is allowed, and IMPORTANCE_LOW makes it silent.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(state == PlaybackState.Playing);
        final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // Tapping opens the app's launch activity; FLAG_IMMUTABLE is passed only from M, where
            // it exists.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        final Notification notification = builder.build();
        if (state == PlaybackState.Playing) {
            // While playing, the service runs in the foreground with this notification.
            startForeground(NOTIFICATION_ID, notification);
        } else {
            // When not playing, it leaves the foreground but keeps the notification, posted again
            // with notify so it shows the paused text.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
}
