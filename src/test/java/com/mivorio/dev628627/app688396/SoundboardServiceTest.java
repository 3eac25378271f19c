/*
 * Checks how SoundboardService answers play and pause actions, using Robolectric's fake media
 * player and the shared AudioServiceTest helpers to bind the service, build a playlist, send
 * actions and advance playback. A second play for the sound already playing restarts it.
 * PAUSE_IF_PLAYING and PLAY_IF_PAUSED pause and resume it, but PLAY_IF_PAUSED leaves alone a pause
 * made with the plain pause action.
 */
package com.mivorio.dev628627.app688396;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.mivorio.dev628627.app688396.soundboard.action.";

    @Test
    public void restartsAPlayingSoundAndPausesAroundInterstitials() {
        // Every source reports 5000 ms with no prepare delay, so play starts at once and 400 ms
        // stays inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        SoundboardService service = AudioServiceTest.bind(SoundboardService.class, ACTION + "START");
        service.setPlaylist(AudioServiceTest.playlist("welcome.ogg", "chime.ogg"));

        // The asserts show that index 1 picks the second entry, chime.ogg; the actions that target
        // no item pass -1.
        AudioServiceTest.send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("chime.ogg", service.getCurrentItem().uri);
        AudioServiceTest.playFor(400);
        assertEquals(400, service.getCurrentPosition());

        // Play for the same index while it plays does not toggle: the position drops from 400 back
        // to 0.
        AudioServiceTest.send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());

        AudioServiceTest.send(service, ACTION + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        AudioServiceTest.send(service, ACTION + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());

        // Paused by the user, it stays paused.
        AudioServiceTest.send(service, service.getPauseAction(), -1);
        // Only a pause made by PAUSE_IF_PLAYING is undone by PLAY_IF_PAUSED.
        AudioServiceTest.send(service, ACTION + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPaused());
    }
}
