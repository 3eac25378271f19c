/*
 * Drives AudioCacheService against a local HTTP server and checks its results through its getters,
 * the files on disk and the broadcasts it sends. setUp starts the server with three endpoints: a
 * full audio file, an HTML page posing as audio, and a reply that stalls after 1000 bytes until a
 * latch opens. It also registers a receiver that records every cache broadcast. Each test first
 * calls bind, which binds the service, switches it to a named index and waits for LOADED. Only
 * then does it download, cancel, delete or switch. Checks poll with AppHost.waitFor because the
 * service's work finishes off the test thread.
 */
package com.mivorio.dev628627.app688396;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;

import com.mivorio.dev628627.app688396.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's action and broadcast names; it must match the strings the service
     * uses, or the filter and received() find nothing.
     */
    private static final String CACHE = "com.mivorio.dev628627.app688396.AudioCache.";
    /**
     * Filled in setUp with a repeating pattern rather than left as zeros, so a shifted, truncated
     * or padded copy fails assertArrayEquals.
     */
    private static final byte[] SONG = new byte[20000];

    /**
     * Holds the /stall.mp3 handler after its first 1000 bytes; tearDown opens it so a handler
     * still waiting can return before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts fetches of /song.mp3; a download of a file already cached must leave it at 1.
     */
    private final AtomicInteger songRequests = new AtomicInteger();
    /**
     * Every recorded cache broadcast, in arrival order; tests clear it before waiting for an
     * action they have already seen, because received() returns the first match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            songRequests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The declared length 5 equals the bytes of "<p/>\n"; only the text/html content type
            // should make the service reject it.
            exchange.sendResponseHeaders(200, 5);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>\n".getBytes());
            }
        });
        server.createContext("/stall.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The full length is declared but only 1000 bytes are sent, so the client's read
            // blocks until release opens and the exchange is closed short.
            exchange.sendResponseHeaders(200, SONG.length);
            OutputStream out = exchange.getResponseBody();
            out.write(SONG, 0, 1000);
            out.flush();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) (i * 31);
        }

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these six actions are recorded, so received() can never return any other broadcast.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        // A filter must list every category an intent carries, so this lets broadcasts that carry
        // the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Returns the first recorded broadcast with the given action, or null if none has arrived yet;
     * callers poll it inside waitFor.
     */
    private Intent received(String name) {
        for (Intent intent : broadcasts) {
            if ((CACHE + "broadcast." + name).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Binds the service as a screen does and loads the index the screen names. */
    private AudioCacheService bind(String index) {
        // AppHost.serve is called before binding, as the screen scenario does before it uses its
        // services.
        AppHost.serve(AudioCacheService.class);
        // A one-element array lets the anonymous connection hand the service back to this method.
        AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(CACHE + "action.START").setClass(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is the service's LocalBinder, and its serviceReference yields the
                // service instance itself.
                bound[0] = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Binding completes through the connection callback, so the method polls until the
        // instance is set; assertTrue fails if waitFor gives up.
        assertTrue(AppHost.waitFor(() -> bound[0] != null));
        bound[0].switchCache(index);
        // Tests may use the service only after LOADED, so the index named here is in place before
        // any download or lookup.
        assertTrue(AppHost.waitFor(() -> received("LOADED") != null));
        return bound[0];
    }

    @Test
    public void downloadsSwitchesLoadsAndDeletes() throws Exception {
        AudioCacheService service = bind("test_cache.dat");
        String uri = base + "/song.mp3";

        // The third argument is carried to the finished broadcast: with true, DOWNLOADED has its
        // AUTOPLAY extra set.
        assertTrue(service.download(uri, false, true));
        assertTrue(AppHost.waitFor(() -> service.getStatus(uri) == CacheItemState.DOWNLOADED));
        File file = new File(service.getPath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // Downloads land in an audio_cache folder under the app's external files directory.
        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
        assertTrue(service.getItem(uri).downloaded);
        assertTrue(received("DOWNLOADED").getBooleanExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", false));

        // Switching saves the index in use, then loads the other one (new, so empty).
        broadcasts.clear();
        service.switchCache("other_cache.dat");
        assertTrue(AppHost.waitFor(() -> received("LOADED") != null));
        // SAVED names the index that was in use before the switch, not the one being loaded.
        assertEquals("test_cache.dat", received("SAVED").getStringExtra("com.mivorio.dev628627.app688396.extra.FILENAME"));
        assertFalse(service.hasItem(uri));

        broadcasts.clear();
        // The service built here is never bound and shares nothing in memory with the first, so
        // finding the item proves the saved test_cache.dat index holds both the entry and its
        // path.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchCache("test_cache.dat");
        assertTrue(AppHost.waitFor(() -> received("LOADED") != null));
        assertTrue(fresh.isDownloaded(uri));
        assertEquals(file.getPath(), fresh.getPath(uri));

        assertTrue(fresh.deleteItem(uri));
        assertTrue(AppHost.waitFor(() -> received("DELETED") != null));
        assertFalse(file.exists());
        assertFalse(fresh.isDownloaded(uri));
        // After a delete the entry stays known, with its state back to READY.
        assertEquals(CacheItemState.READY, fresh.getStatus(uri));

        // A deletion that finishes after the service is gone is still announced.
        fresh.download(uri, false, false);
        assertTrue(AppHost.waitFor(() -> fresh.isDownloaded(uri)));
        broadcasts.clear();
        assertTrue(fresh.deleteItem(uri));
        fresh.onDestroy();
        assertTrue(AppHost.waitFor(() -> received("DELETED") != null));
    }

    @Test
    public void cancelsADownloadInProgress() {
        AudioCacheService service = bind("test_cache.dat");
        String uri = base + "/stall.mp3";
        // The stalled endpoint keeps this download in DOWNLOADING until the test cancels it.
        service.download(uri, false, false);
        File folder = new File(service.getFolder());
        // The first 1000 bytes are written, the read waits for more.
        assertTrue(AppHost.waitFor(() -> folder.listFiles().length == 1 && folder.listFiles()[0].length() == 1000));
        assertEquals(CacheItemState.DOWNLOADING, service.getStatus(uri));

        service.cancelDownload(uri);
        assertTrue(AppHost.waitFor(() -> service.getStatus(uri) == CacheItemState.CANCELLED));
        // Once the stalled read returns, nothing of the download is left.
        release.countDown();
        assertTrue(AppHost.waitFor(() -> folder.list().length == 0));
    }

    @Test
    public void rejectsPagesReusesCachedFilesAndNeedsWritableStorage() {
        AudioCacheService service = bind("test_cache.dat");
        String page = base + "/page.mp3";
        // The server answers 200 with text/html, which the service must treat as an error rather
        // than save.
        service.download(page, false, false);
        assertTrue(AppHost.waitFor(() -> service.getStatus(page) == CacheItemState.ERROR));
        assertFalse(new File(service.getPath(page)).exists());
        // The error broadcast's message names the content type that was refused.
        assertTrue(received("ERROR").getStringExtra("com.mivorio.dev628627.app688396.extra.ERROR_MESSAGE").contains("text/html"));

        String song = base + "/song.mp3";
        service.download(song, false, false);
        assertTrue(AppHost.waitFor(() -> service.getStatus(song) == CacheItemState.DOWNLOADED));
        // The second request for a file already on disk still returns true, but sets the state to
        // READY and sends ALREADY_IN_CACHE instead of fetching again.
        assertTrue(service.download(song, false, true));
        // Lets queued work run before the state and broadcasts are read.
        AppHost.pump();
        assertEquals(CacheItemState.READY, service.getStatus(song));
        assertTrue(received("ALREADY_IN_CACHE").getBooleanExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", false));
        assertEquals(1, songRequests.get());

        // With storage read-only, download refuses and adds no entry, and deleteItem refuses too.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(service.download(base + "/other.mp3", false, false));
        assertFalse(service.hasItem(base + "/other.mp3"));
        assertFalse(service.deleteItem(song));
    }
}
