/*
 * Ties one MediaPlayer to its track's start position and live-stream flag. It registers itself as
 * the prepared listener and, once preparation ends, seeks, starts and then hands the event on to
 * the service.
 */
package com.mivorio.dev628627.app688396;

import android.media.MediaPlayer;

/**
 * The service's MediaPlayer for one track. Once prepared it seeks to the start position, starts,
 * and then tells the service (its OnPreparedListener).
 */
class AudioPlayer implements MediaPlayer.OnPreparedListener {

    enum Capability { SEEK_TO }

    final MediaPlayer mediaPlayer;
    boolean prepared;

    private final boolean liveStream;
    private final int startPosition;
    private final MediaPlayer.OnPreparedListener listener;

    AudioPlayer(MediaPlayer mediaPlayer, boolean liveStream, int startPosition, MediaPlayer.OnPreparedListener listener) {
        this.mediaPlayer = mediaPlayer;
        this.liveStream = liveStream;
        this.startPosition = startPosition;
        this.listener = listener;
        mediaPlayer.setOnPreparedListener(this);
    }

    /**
     * A live stream has no position to seek to; nothing can seek before the track is prepared.
     */
    boolean supports(Capability capability) {
        // AudioService.seekTo asks this first, so a seek before preparation or on a live stream is
        // dropped.
        return capability == Capability.SEEK_TO && prepared && !liveStream;
    }

    void seekTo(int ms) {
        mediaPlayer.seekTo(ms);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set first so that supports() can pass the seek check below. The listener is
        // called only after start(), so the service reports Playing once audio has really started.
        prepared = true;
        // Example: startPosition 30000 on a file track seeks to 30 s and then starts. On a live
        // stream, or with 0, it starts without seeking.
        if (startPosition > 0 && supports(Capability.SEEK_TO)) {
            seekTo(startPosition);
        }
        mp.start();
        listener.onPrepared(mp);
    }
}
