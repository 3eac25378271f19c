/*
 * A playback service built on AudioService that plays sounds on the ring stream and maps incoming
 * intent actions to the base class's playback operations. The progress, track change, pause, stop,
 * error and completion callbacks are empty, so those events do no work here. A play request
 * restarts a sound that is already playing from zero before it delegates. Finishing preparation
 * marks the state Playing and refreshes the notification. Audio focus is requested as transient
 * with ducking allowed.
 */
package com.mivorio.dev628627.app688396;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    protected final void onTrackProgress(final String trackName, final long progress) { }

    @Override
    protected final void onTrackChanged(final String trackName) { }

    @Override
    protected final void onPlaybackPaused() { }

    @Override
    protected final void onPlaybackStopped() { }

    @Override
    protected final void onPlaybackError() { }

    @Override
    protected final void onPlaybackComplete() { }

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    final int getStreamType() {
        // Sounds go to the ring stream, so the ringer volume controls their loudness.
        return AudioManager.STREAM_RING;
    }

    @Override
    public final String getPlayAction() {
        // Each action string returned here must match the one tested in onStartCommand, or intents
        // built from it would be ignored.
        return "com.mivorio.dev628627.app688396.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev628627.app688396.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev628627.app688396.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev628627.app688396.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev628627.app688396.soundboard.action.REWIND";
    }

    @Override
    final void play(final Intent intent) {
        // Restart the current sound from the beginning if it is already playing
        if (state == PlaybackState.Playing && player != null && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(0);
        }

        // The base play runs in every case. When the player cannot seek, a sound that is already
        // playing is not rewound first.
        super.play(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent is ignored, and an action that matches no branch falls through and does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev628627.app688396.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev628627.app688396.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev628627.app688396.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev628627.app688396.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev628627.app688396.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev628627.app688396.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.mivorio.dev628627.app688396.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev628627.app688396.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
        // For example, this gives the track name followed by the localized playing label in
        // parentheses.
        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a LocalBinder that holds this service instance.
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    final void requestAudioFocus() {
        // No request is made when focus is already Ducked or when there is no audioFocus helper,
        // so repeated plays do not ask again.
        if (focusState != FocusState.Ducked && audioFocus != null) {
            if (audioFocus.request(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                // The state changes only when the request reports success. A refused request
                // leaves focusState unchanged.
                focusState = FocusState.Ducked;
            }
        }
    }
}
