/*
 * Runs the playlist manager service through its expand, save and load requests and checks the
 * status it reports and the playlist it publishes. The second test checks the playlist rules on
 * their own: the type of each track, advancing under each repeat mode, going back, shuffling,
 * finding items and comparing playlists. Each request is an intent whose action and extra keys use
 * the prefixes below, and the test waits until readStatus shows the expected result.
 */
package com.mivorio.dev628627.app688396;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.mivorio.dev628627.app688396.PlaylistManager.extra.";
    private static final String ACTION = "com.mivorio.dev628627.app688396.Audio211412.PlaylistManager.action.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every request names the JSON file it works on through the FILENAME extra.
     */
    private Intent request(String action, String filename) {
        return new Intent(ACTION + action, null, app, Audio211412_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * The wait's result is ignored and the assertion after it checks the status again, so a
     * timeout fails with the expected and the actual status.
     */
    private void await(Intent intent, PlaylistStatus status) {
        app.startService(intent);
        AppHost.waitFor(() -> Audio211412_PlaylistManager.readStatus(app) == status);
        assertEquals(status, Audio211412_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandsSavesAndLoadsTheScreensPlaylist() throws Exception {
        assertTrue(Playlist.isExpandable(app, R.array.Audio211412_track_types, R.array.Audio211412_track_files));
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
        // The shell has an id and owner but no tracks; the expansion below replaces it with a
        // filled playlist.
        shell.playlistId = "Audio211412/playlist_688396_628627_211412";
        shell.ownerClassName = "Audio211412";
        Playlist shellList = shell.build();
        Audio211412_PlaylistManager.setCurrentPlaylist(shellList);
        await(request("EXPAND", "p.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio211412_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio211412_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio211412_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio211412_track_types), PlaylistStatus.EXPANDED);
        // The EXPANDED status alone does not mean the playlist has been swapped, so the test waits
        // separately until the current playlist is no longer the shell.
        AppHost.waitFor(() -> Audio211412_PlaylistManager.getCurrentPlaylist() != shellList);
        Playlist expanded = Audio211412_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Audio211412", expanded.folder);
        AudioItem asset = expanded.getItem(0);
        assertTrue(asset.isLocalAsset());
        // The first track is a bundled asset, found by joining the playlist's folder and the
        // track's uri.
        assertTrue(app.getAssets().openFd(expanded.folder + "/" + asset.uri).getLength() > 0);
        AudioItem stream = expanded.getItem(2);
        assertTrue(stream.type.isLiveStream() && stream.hasWebUrl() && !stream.isLocalAsset());

        await(request("SAVE", "p.json"), PlaylistStatus.SAVED);
        Audio211412_PlaylistManager.setCurrentPlaylist(null);
        // The current playlist is cleared before loading, so a non-null playlist afterwards must
        // come from the saved file.
        await(request("LOAD", "p.json"), PlaylistStatus.FRESH);
        AppHost.waitFor(() -> Audio211412_PlaylistManager.getCurrentPlaylist() != null);
        Playlist loaded = Audio211412_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));
        assertEquals("Audio211412", loaded.folder);

        // The sleep makes the saved file at least 5 ms old, so a maximum age of 1 ms makes the
        // next load report STALE.
        Thread.sleep(5);
        await(request("LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), PlaylistStatus.STALE);
        await(request("LOAD", "missing.json"), PlaylistStatus.NOT_FOUND);
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            // The JSON is cut off after an open array, so parsing fails and the load reports
            // ERROR_LOADING instead of NOT_FOUND.
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        await(request("LOAD", "bad.json"), PlaylistStatus.ERROR_LOADING);
    }

    /**
     * The types apply to the files by position, so a four-file list gets asset, http, shoutcast
     * and asset. Titles repeat the file names.
     */
    private static Playlist list(String id, String... files) {
        String[] types = {"asset", "http", "shoutcast", "asset"};
        return new Playlist.PlaylistBuilder(id, "T").expand(files, files, new String[0], types).build();
    }

    @Test
    public void playlistRules() {
        // Item 1 has an https URL and type http, so it counts as downloadable and not as a live
        // stream. Item 2 has type shoutcast.
        Playlist p = list("A/x", "a", "https://h/b.mp3", "http://h:8000/", "d");
        assertEquals(AudioItem.TrackType.HTTP, p.getItem(1).type);
        assertTrue(p.getItem(1).isDownloadable() && !p.getItem(1).type.isLiveStream());
        assertEquals(AudioItem.TrackType.SHOUTCAST, p.getItem(2).type);

        // advance: OFF ends after the last track, ALL_TRACKS wraps, ONE_TRACK repeats only on completion
        p.setCurrentIndex(3);
        // From the last index under OFF, advancing gives -1 (the end), and advancing from -1
        // starts again at 0.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        // Under OFF, previous at index 0 stays at 0; under ALL_TRACKS it wraps to the last index,
        // 3.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.previous();
        assertEquals(3, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 0 when a track completes, but a manual advance still moves on to
        // 1.
        p.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        // shuffle keeps the current track current; a SHUFFLE wrap keeps every track
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        assertSame(current, p.getCurrentItem());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        // With SHUFFLE and ALL_TRACKS, completing the last track wraps to 0. The size and uri
        // checks then show that no track was lost or added.
        p.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        assertEquals(4, p.size());
        assertTrue(p.indexOfUri("a") >= 0 && p.indexOfUri("d") >= 0 && p.indexOfUri("x") == -1);

        // indexOfItem finds a parcelled copy; the empty sentinel matches nothing
        Parcel parcel = Parcel.obtain();
        p.getItem(2).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertNotSame(p.getItem(2), copy);
        // The copy is a different object, yet it is found at index 2, so indexOfItem matches by
        // the track's content and not by identity.
        assertEquals(2, p.indexOfItem(copy));
        assertEquals(-1, p.indexOfItem(AudioItem.empty()));
        // A null on either side never counts as the same track.
        assertFalse(AudioItem.areSameTrack(null, copy));

        // same playlist = same id; same order = same tracks at every index; equal = also same cursor
        Playlist a = list("A/x", "a", "b");
        Playlist b = list("A/x", "a", "b");
        Playlist reversed = list("A/x", "b", "a");
        // Same id counts as the same playlist whatever the track order; a different id or null
        // does not.
        assertTrue(a.isSamePlaylist(reversed) && !a.isSamePlaylist(list("B/x", "a", "b")) && !a.isSamePlaylist(null));
        assertTrue(a.hasSameOrder(b) && !a.hasSameOrder(reversed));
        assertTrue(a.isEqualTo(b) && !a.isEqualTo(reversed));
        b.setCurrentIndex(1);
        // The two playlists have the same id and the same tracks, so only b's cursor at index 1
        // makes them unequal.
        assertFalse(a.isEqualTo(b));
        assertTrue(b.isEqualTo(b));
    }
}
