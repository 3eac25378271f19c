/*
 * Wraps the AudioManager focus calls for one stream type and passes the same listener to both
 * request and abandon, so the two calls refer to the same focus holder.
 */
package com.mivorio.dev628627.app688396;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for one stream; focus changes go to the given listener.
 */
class AudioFocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;
    private final int streamType;

    AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener, int streamType) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
        this.streamType = streamType;
    }

    /**
     * durationHint: an AudioManager.AUDIOFOCUS_GAIN* value. True when granted.
     */
    boolean request(int durationHint) {
        // Any result other than AUDIOFOCUS_REQUEST_GRANTED, such as AUDIOFOCUS_REQUEST_FAILED,
        // gives false.
        return audioManager.requestAudioFocus(listener, streamType, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandon() {
        // AudioManager uses the listener given to request to find the focus to release.
        audioManager.abandonAudioFocus(listener);
    }
}
