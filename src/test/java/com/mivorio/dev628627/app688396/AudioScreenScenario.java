/*
 * Gives every audio screen test one set of jobs: open the screen from the launcher, then drive its
 * list, controls, context menu and dialogs, checking results through AudioService,
 * AudioCacheService and the views. setUp starts a local server with a 7.html station page and a
 * song whose body stalls until songGate opens. tearDown opens the gate and stops the server. A
 * test calls open first, because it sets screen and list, and every other helper uses them.
 * open(true) first saves a playlist whose stream points at the server and which has two tracks
 * added, so the stream, web and missing-asset jobs need it. Subclasses pass only the screen class.
 */
package com.mivorio.dev628627.app688396;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of an audio screen, started from the launcher with AudioService and AudioCacheService
 * served. A screen's test only names the screen:
 * <pre>public class Audio2114xxTest extends AudioScreenScenario {
 *     public Audio2114xxTest() { super(Audio2114xx.class); }
 * }</pre>
 * The screen's resources follow its class name N: launcher title N_activity_title, arrays
 * N_track_files / _titles / _descriptions / _types (assets first, one shoutcast stream), playlist
 * file N_playlist.json, playlist id N/playlist_688396_628627_<digits of N>. A test whose screen
 * works otherwise overrides that test method.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenScenario {
    /**
     * Only its length of 30000 bytes is checked; /song.ogg sends it in two parts around songGate.
     */
    private static final byte[] SONG = new byte[30000];

    protected final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends Activity> screenClass;
    /**
     * The screen's simple class name, used as the prefix of all its resource names and service
     * actions.
     */
    private final String name;
    /** Opens when the test lets the web track's download finish. */
    private final CountDownLatch songGate = new CountDownLatch(1);
    /**
     * Counts 7.html fetches, so a test can show that a station which failed once is not fetched
     * again.
     */
    protected final AtomicInteger sevenHtmlRequests = new AtomicInteger();
    /**
     * Volatile because the server thread reads it for each reply while the test thread changes it
     * between dialogs.
     */
    protected volatile int sevenHtmlStatus = 200;
    private HttpServer server;
    private String base;
    /**
     * Set by open; the helpers that use screen or list need open to have run first.
     */
    protected Activity screen;
    protected RecyclerView list;

    protected AudioScreenScenario(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
        this.name = screenClass.getSimpleName();
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports 60000 ms, which gives the seek bar a max of 60000 and a total
        // time of "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream's file is set to base + "/" in saveServerPlaylist, and the stream tests
        // expect its station page to be fetched at /7.html.
        server.createContext("/7.html", exchange -> {
            sevenHtmlRequests.incrementAndGet();
            // The same body is sent whatever status is set, so a 500 reply differs only in its
            // status code.
            byte[] page = "<html><body>12,1,40,100,9,128,Song of the hour</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(sevenHtmlStatus, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/song.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 1000);
                out.flush();
                // The first 1000 bytes are flushed before this wait, so a download shows
                // DOWNLOADING and stays there until a test opens songGate.
                songGate.await();
                out.write(SONG, 1000, SONG.length - 1000);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so the server thread can still see that it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Opening the gate lets a song handler still waiting finish before the server stops.
        songGate.countDown();
        server.stop(0);
    }

    // The screen's playlist: shipped (from its arrays) or a saved copy whose stream points at the
    // test's server, with a web track ("Song") and an asset that is not there ("Missing") added.

    protected String[] array(String suffix) {
        // getIdentifier returns 0 for an absent name, so a screen lacking one of the expected
        // arrays fails here with a resource-not-found error.
        Resources res = app.getResources();
        return res.getStringArray(res.getIdentifier(name + suffix, "array", app.getPackageName()));
    }

    /**
     * Builds a new array of the original items followed by the extra ones, leaving the argument
     * unchanged.
     */
    private static String[] plus(String[] array, String... more) {
        String[] all = Arrays.copyOf(array, array.length + more.length);
        System.arraycopy(more, 0, all, array.length, more.length);
        return all;
    }

    /**
     * Index of the first row typed "shoutcast"; -1 if the screen has none, which makes the stream
     * jobs fail.
     */
    protected int streamIndex() {
        return Arrays.asList(array("_track_types")).indexOf("shoutcast");
    }

    /**
     * The added "Song" row follows the shipped tracks, so its position equals their count;
     * "Missing" is at songIndex() + 1.
     */
    protected int songIndex() {
        return array("_track_files").length;
    }

    protected String songUri() {
        return base + "/song.ogg";
    }

    /**
     * Four parallel arrays go to expand, each extended in the same order so that the titles,
     * descriptions and types of "Song" and "Missing" line up with their files.
     */
    private void saveServerPlaylist() throws Exception {
        String[] files = array("_track_files");
        // The stream's file is replaced by the server's root, so station requests reach this
        // test's server.
        files[streamIndex()] = base + "/";
        // The id keeps only the digits of the name: for Audio211412 it is
        // "Audio211412/playlist_688396_628627_211412".
        Playlist playlist = new Playlist.PlaylistBuilder(name + "/playlist_688396_628627_" + name.replaceAll("\\D", ""), null)
                .expand(plus(files, songUri(), "missing.ogg"),
                        plus(array("_track_titles"), "Song", "Missing"),
                        plus(array("_track_descriptions"), "A song on the web", "An asset that is not there"),
                        plus(array("_track_types"), "http", "asset"))
                .build();
        // The copy is saved under the screen's playlist file name before the screen starts, so the
        // screen finds it there.
        new Playlist.PlaylistLoader(playlist).save(app, name + "_playlist.json");
    }

    // Driving the screen.

    /** Taps the screen's launcher item and waits until its list shows the playlist. */
    protected void open(boolean serverPlaylist) throws Exception {
        if (serverPlaylist) {
            // This must happen before the launcher runs, because the screen reads its playlist
            // when it starts.
            saveServerPlaylist();
        }
        AppHost.serve(AudioService.class, AudioCacheService.class);
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView items = launcher.findViewById(R.id.list);
        String title = app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName()));
        // The row is found by the screen's launcher title; if the title is absent indexOf gives -1
        // and the started-activity check below fails.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_item_titles)).indexOf(title);
        items.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The launcher must start this very class; the screen is then built from the same intent,
        // so any extras the launcher adds reach it.
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        list = screen.findViewById(R.id.recycler);
        // For example, five shipped tracks give 5 rows, or 7 with the server playlist's "Song" and
        // "Missing".
        int size = array("_track_files").length + (serverPlaylist ? 2 : 0);
        // Besides the item count, the wait needs laid-out rows and a playlist in AudioService, so
        // later helpers can rely on both.
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == size
                && list.getChildCount() > 0 && service().getPlaylist() != null));
    }

    protected AudioService service() {
        return AppHost.service(AudioService.class);
    }

    protected AudioCacheService cache() {
        return AppHost.service(AudioCacheService.class);
    }

    protected View row(int position) {
        // A RecyclerView only has holders for rows that are laid out, so the row is scrolled to
        // and the layout pumped; otherwise findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        AppHost.pump();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        screen.findViewById(id).performClick();
        // Pumps after the click so that work the click queued has run before the test reads any
        // state.
        AppHost.pump();
    }

    /** The titles of the row's context menu; picks the one given (0: none); nothing queued is run. */
    protected String contextMenu(int position, int pickRes) {
        // With 0 no title is picked, so the menu is only read.
        String pick = (pickRes != 0) ? app.getString(pickRes) : null;
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row fills the builder with the screen's items, as a long press would.
        row(position).createContextMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            titles.append(item.getTitle()).append('|');
            if (item.getTitle().toString().equals(pick)) {
                // Routes the pick through the screen's context menu handling; the loop goes on so
                // the returned list still holds every title.
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
            }
        }
        // Each title is followed by '|', so two items give "A|B|".
        return titles.toString();
    }

    protected void idleFor(long millis) {
        // Advances the main looper's clock, running timed work such as seek bar updates and the
        // paused time's blinking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Dialog trackInfo(int position) {
        contextMenu(position, R.string.audio_context_menu_track_info);
        // The dialog may be built after background work ends, so the test waits until the latest
        // dialog is a showing AlertDialog.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * OK; the dialog is then dropped, as Robolectric's showDialog prepares a dialog only when it
     * creates it (Android prepares it on every show).
     */
    protected void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.pump();
        // Every id from 0 to 99 that maps to this dialog is removed, so the next trackInfo gets a
        // freshly created and prepared dialog.
        for (int id = 0; id < 100; id++) {
            if (shadowOf(screen).getDialogById(id) == dialog) {
                screen.removeDialog(id);
            }
        }
    }

    protected String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Hidden views give null, so a test compares absent fields with null; the id must exist in
        // the dialog and be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    // The jobs.

    @Test
    public void listShowsTheShippedTracks() throws Exception {
        open(false);
        String[] titles = array("_track_titles");
        String[] descriptions = array("_track_descriptions");
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.track_row_title));
            assertEquals(descriptions[i], text(row(i), R.id.track_row_description));
        }

        // A cancel before the next expansion starts is reported once, as a cancel; the load
        // queued after it shows when the expansion is done.
        String manager = "com.mivorio.dev628627.app688396." + name + ".PlaylistManager.";
        // The manager service class is the screen's class name plus "_PlaylistManager", and its
        // actions use the screen's name as prefix.
        Class<?> managerClass = Class.forName(screenClass.getName() + "_PlaylistManager");
        // CANCEL, EXPAND and LOAD are started in this order, all naming the screen's playlist
        // file.
        for (String action : new String[] {"CANCEL", "EXPAND", "LOAD"}) {
            app.startService(new Intent(manager + "action." + action, null, app, managerClass)
                    .putExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.FILENAME", name + "_playlist.json"));
        }
        List<String> errors = new ArrayList<>();
        // The broadcast history is read again on each poll, and the list is rebuilt so repeated
        // reads do not add duplicates; the wait ends once CANCELLED_LOADING appears.
        assertTrue(AppHost.waitFor(() -> {
            errors.clear();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ((manager + "broadcast.ERROR").equals(intent.getAction())) {
                    errors.add(intent.getStringExtra("com.mivorio.dev628627.app688396.PlaylistManager.extra.STATUS"));
                }
            }
            return errors.contains("CANCELLED_LOADING");
        }));
        // Only these two statuses, in this order, may have been broadcast as errors.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"), errors);
    }

    @Test
    public void tapPlaysAndTheControlsFollow() throws Exception {
        open(false);
        row(0).performClick();
        assertTrue(AppHost.waitFor(() -> service().isPlaying()));
        assertEquals(array("_track_titles")[0], text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Playback advances with the looper clock: 2100 ms of idling should put progress within
        // 200 of 2000 and the current time at "0:02".
        idleFor(2100);
        assertEquals(2000, seekBar.getProgress(), 200);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));
        // The row's state text must hold the play-state string at the index of Playing.
        assertTrue(text(row(0), R.id.track_row_state).contains(
                app.getResources().getStringArray(R.array.track_play_states)[AudioService.PlaybackState.Playing.ordinal()]));
    }

    @Test
    public void pauseBlinksPlayResumesNextPreviousAndStop() throws Exception {
        open(false);
        String[] titles = array("_track_titles");
        row(0).performClick();
        assertTrue(AppHost.waitFor(() -> service().isPlaying()));

        click(R.id.pause);
        assertTrue(AppHost.waitFor(() -> service().isPaused()));
        View time = screen.findViewById(R.id.time_current);
        // While paused the current time blinks: hidden 600 ms after the pause, and shown again
        // after another 500 ms.
        idleFor(600);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(AppHost.waitFor(() -> service().isPlaying()));
        // After resuming, the time stays visible across a full blink period.
        idleFor(1100);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertTrue(AppHost.waitFor(() -> service().isPlaying() && titles[1].equals(service().getCurrentItem().title)));
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertTrue(AppHost.waitFor(() -> service().isPlaying() && titles[0].equals(service().getCurrentItem().title)));

        // Stop is an options menu item; stopping resets the time to "0:00" and shows the play
        // button again.
        shadowOf(screen).clickMenuItem(R.id.stop);
        assertTrue(AppHost.waitFor(() -> service().isStopped()));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleChangeModeAndIcon() throws Exception {
        open(false);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Three clicks in all bring the mode from OFF back to OFF, so repeat cycles through three
        // modes, the first of them ONE_TRACK.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Shuffle is shown by the icon's color filter, so the filter read before the first click
        // must come back after the second.
        Object sequential = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertNotEquals(sequential, shuffle.getColorFilter());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        assertEquals(sequential, shuffle.getColorFilter());
    }

    @Test
    public void trackInfoShowsAFilesTags() throws Exception {
        // No title tag is added here, so the dialog's title comes from the playlist item.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open(false);
        Dialog dialog = trackInfo(0);
        assertEquals(array("_track_titles")[0], shown(dialog, R.id.title_text));
        assertEquals("The Band", shown(dialog, R.id.artist_text));
        assertEquals("First Album", shown(dialog, R.id.album_text));
        assertEquals("1999", shown(dialog, R.id.year_text));
        assertEquals(array("_track_descriptions")[0], shown(dialog, R.id.description_text));
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoShowsAStreamsStationFromIts7Html() throws Exception {
        open(true);
        Dialog dialog = trackInfo(streamIndex());
        // The title joins the item's title and the song named on the station page, separated by a
        // blank line.
        assertEquals(array("_track_titles")[streamIndex()] + "\n\nSong of the hour", shown(dialog, R.id.title_text));
        String station = shown(dialog, R.id.shoutcast_text);
        // The page's numbers must show up in the formatted listener and bitrate strings; the
        // message on failure is the station text.
        assertTrue(station, station.contains(app.getString(R.string.metadata_current_listeners, 12, 9))
                && station.contains(app.getString(R.string.metadata_bitrate, 128)));
        assertEquals(null, shown(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoWithoutItsSourceShowsTheItemsOwnInfo() throws Exception {
        open(true);
        sevenHtmlStatus = 500;
        Dialog dialog = trackInfo(streamIndex());
        assertEquals(array("_track_titles")[streamIndex()], shown(dialog, R.id.title_text));
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
        close(dialog);
        // A station whose 7.html was bad is not asked again.
        sevenHtmlStatus = 200;
        dialog = trackInfo(streamIndex());
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
        assertEquals(1, sevenHtmlRequests.get());
        close(dialog);

        // The missing asset still gets a dialog, filled only from the playlist item's own title
        // and description.
        dialog = trackInfo(songIndex() + 1);
        assertEquals("Missing", shown(dialog, R.id.title_text));
        assertEquals("An asset that is not there", shown(dialog, R.id.description_text));
        assertEquals(null, shown(dialog, R.id.artist_text));
    }

    @Test
    public void setAsRingtoneAsksForThePermissionThenSetsIt() throws Exception {
        ShadowAppOpsManager appOps = Shadow.extract(app.getSystemService(AppOpsManager.class));
        // With the write-settings op refused, choosing the ringtone item must first ask for
        // permission.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(false);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.pump();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the op allowed and storage granted, the settings result alone must lead the screen
        // to set the default ringtone.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(AppHost.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null));
    }

    @Test
    public void shareSendsTheText() throws Exception {
        open(true);
        // The "Song" row is shared as its title and URI joined by a space, inside the listening_to
        // text.
        contextMenu(songIndex(), R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, "Song " + songUri()), send.getStringExtra(Intent.EXTRA_TEXT));

        // The options menu share uses the app name instead of a track.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadForgetDeleteAndResetPositionActOnTheCache() throws Exception {
        open(true);
        int song = songIndex();
        String uri = songUri();
        String download = app.getString(R.string.audio_context_menu_download);
        String menu = contextMenu(song, R.string.audio_context_menu_download);
        assertTrue(menu, menu.contains("|" + download + "|"));
        // Reading the stream row's menu picks nothing; it must not offer a download.
        assertFalse(menu, contextMenu(streamIndex(), 0).contains("|" + download + "|"));
        // songGate is still closed, so the download stalls and stays in DOWNLOADING.
        assertTrue(AppHost.waitFor(() -> cache().getStatus(uri) == CacheItem.CacheItemState.DOWNLOADING));

        contextMenu(song, R.string.audio_context_menu_forget_download);
        assertTrue(AppHost.waitFor(() -> cache().getStatus(uri) == CacheItem.CacheItemState.CANCELLED));
        assertFalse(cache().isDownloaded(uri));

        // The gate opens before the second download, so that download can complete.
        songGate.countDown();
        contextMenu(song, R.string.audio_context_menu_download_and_play);
        // Download-and-play must both finish the file and make it AudioService's current item.
        assertTrue(AppHost.waitFor(() -> cache().isDownloaded(uri) && service().getCurrentItem() != null
                && uri.equals(service().getCurrentItem().uri)));
        File file = new File(cache().getPath(uri));
        // The whole 30000 bytes, including those sent after the gate, end up in the file.
        assertEquals(SONG.length, file.length());
        assertTrue(AppHost.waitFor(() -> text(row(song), R.id.track_row_state).contains(
                app.getResources().getStringArray(R.array.track_cache_states)[CacheItem.CacheItemState.DOWNLOADED.ordinal()])));

        // A nonzero position is stored first, so the reset item is seen to bring it back to 0.
        cache().setProgress(uri, 5000);
        contextMenu(song, R.string.audio_context_menu_reset_position);
        assertEquals(0, cache().getItem(uri).progress);

        contextMenu(song, R.string.audio_context_menu_delete_download);
        // Deleting removes both the file and the downloaded mark.
        assertTrue(AppHost.waitFor(() -> !file.exists() && !cache().isDownloaded(uri)));
    }
}
