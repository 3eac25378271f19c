/*
 * Drives the audio service through Robolectric the way the screens do: bind it, hand it a
 * playlist, then send it play, pause, skip, rewind and stop intents, checking its getters, its
 * notification and the broadcasts it sends. The shadow media player gives every source a
 * one-second track that prepares at once. Advancing the main looper by a second therefore ends a
 * track. A receiver registered in setUp records each broadcast in order, and states() and last()
 * read that record back. The sources list keeps each data source the player opened, so a test can
 * see whether a file or a URL was played.
 */
package com.mivorio.dev628627.app688396;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes for the extra keys and broadcast actions; the tests append a name such as STATE or
     * ERROR to build the full string.
     */
    static final String EXTRA = "com.mivorio.dev628627.app688396.extra.";
    static final String BROADCAST = "com.mivorio.dev628627.app688396.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver gets, in arrival order; it is never cleared between sends, only
     * where a test calls clear itself.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One entry per data source the shadow player was asked about, appended in call order, so the
     * last entry is the most recently opened source.
     */
    final List<DataSource> sources = new ArrayList<>();

    @Before
    public void setUp() {
        // Every source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // Duration 1000 ms and preparation delay 0, so preparing completes without advancing
            // the clock and playFor(1000) reaches the end of a track.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists it, so without
        // this line such broadcasts would not reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** A list of the screen's folder; the titles are the file names. */
    static Playlist playlist(String... files) {
        // The uris and the titles both come from the same file names, with no descriptions and no
        // track types. SetRingtoneServiceTest reuses this playlist and passes its folder.
        return new Playlist.PlaylistBuilder("Audio211412/playlist_test", "Test")
                .expand(files, files, new String[0], new String[0]).build();
    }

    /** Binds as the screens do. */
    static <T extends Service> T bind(Class<T> type, String action) {
        // Registers the service type with AppHost before binding; the binding itself waits on the
        // connection callback below.
        AppHost.serve(type);
        // A one-element array, because the anonymous connection can only write to an effectively
        // final holder.
        Object[] bound = new Object[1];
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(action, null, app, type).putExtra(EXTRA + "PLAYER_TYPE", 0), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((LocalBinder) binder).get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The result of the wait is asserted, so a bind that never connects fails here rather than
        // as a null service later.
        assertTrue(AppHost.waitFor(() -> bound[0] != null));
        return type.cast(bound[0]);
    }

    /**
     * A negative trackIndex sends the bare action, which pause, skip, rewind and stop use. Zero or
     * more also adds TRACK_INDEX and PLAYER_TYPE 0, which play uses to pick the track.
     */
    static void send(AudioService service, String action, int trackIndex) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 0);
        }
        app.startService(intent);
        // The tests assert right after send returns, so they rely on this pump having let the
        // service handle the intent.
        AppHost.pump();
    }

    static void playFor(long ms) {
        // Moves the main looper's clock forward, so the shadow player's one-second tracks complete
        // once ms reaches 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppHost.pump();
    }

    private AudioService handOver(Playlist list) {
        AudioService service = bind(AudioService.class, "com.mivorio.dev628627.app688396.audio.action.START");
        service.setPlaylist(list);
        // Resume position 0 and auto-resume off make each track start at its beginning, which the
        // ONE_TRACK check of position 0 depends on.
        service.resumePosition = 0;
        service.setAutoResume(false);
        return service;
    }

    /**
     * Collects the STATE extra of every STATE_CHANGED broadcast so far, in order, for comparison
     * with an expected sequence.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest broadcast with the given action, or null if none arrived, because every
     * later match overwrites the earlier one.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsPausesSkipsAndStopsAPlaylist() {
        Playlist list = playlist("welcome.ogg", "chime.ogg");
        AudioService service = handOver(list);

        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("welcome.ogg", service.getCurrentItem().uri);
        assertEquals(1000, service.getDuration());
        assertEquals("welcome.ogg", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertTrue(shadowOf(service).getLastForegroundNotification().extras.getString("android.text").contains("welcome.ogg (Playing)"));

        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // The paused state broadcast still carries the item that was playing.
        AudioItem paused = last("STATE_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM");
        assertEquals("welcome.ogg", paused.uri);

        send(service, service.getSkipAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals("chime.ogg", service.getCurrentItem().uri);
        assertEquals(1, list.getCurrentIndex());

        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        // Each start of a track reports Preparing and then Playing, so play and skip each add that
        // pair; pause adds Paused and stop adds Stopped.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Preparing", "Playing", "Stopped"), states());
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void trackEndFollowsTheRepeatModeAndPreviousStepsBack() {
        Playlist list = playlist("welcome.ogg", "chime.ogg");
        AudioService service = handOver(list);

        send(service, service.getPlayAction(), 1);
        // Rewind from index 1 steps back to index 0 and keeps playing.
        send(service, service.getRewindAction(), -1);
        assertEquals("welcome.ogg", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // OFF: on to the next track, then stop after the last.
        playFor(1000);
        assertEquals("chime.ogg", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        playFor(1000);
        assertTrue(service.isStopped());

        // ALL_TRACKS: the last track is followed by the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Play restarts from the stopped state at the last track, so its completion shows the
        // ALL_TRACKS wrap to index 0.
        send(service, service.getPlayAction(), 1);
        playFor(1000);
        assertEquals("welcome.ogg", service.getCurrentItem().uri);

        // ONE_TRACK: the same track again from its start.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playFor(1000);
        assertEquals("welcome.ogg", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void playsTheCachedDownloadStreamsTheRestAndReportsAFailingSource() throws IOException {
        String cached = "http://127.0.0.1:9/cached.mp3";
        String remote = "http://127.0.0.1:9/remote.mp3";
        String broken = "http://127.0.0.1:9/broken.mp3";
        // The cache map turns the URL into a file path; writing 100 bytes there makes the service
        // find the download and open the file instead of the URL.
        File file = new File(new AudioCacheMap(AudioCacheMap.cacheFolder(app)).createPath(cached));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[100]);
        // Opening this source makes the shadow player throw, which exercises the service's failure
        // path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreachable"));
        AudioService service = handOver(playlist(cached, remote, broken));

        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));

        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(remote), sources.get(sources.size() - 1));

        // Cleared so that states() and last() see only what the failing play reports.
        broadcasts.clear();
        send(service, service.getPlayAction(), 2);
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        assertNull(service.getCurrentItem());
        // A source that fails to open still reports Preparing, then Stopped, and leaves no track
        // loaded and no current item.
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertEquals("Unable to play " + broken + ".", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
