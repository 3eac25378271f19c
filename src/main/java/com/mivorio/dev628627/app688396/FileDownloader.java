/*
 * Downloads files in two threads: onStartCommand on the main thread can reach the running Transfer
 * through the lock-guarded field, while onHandleIntent on the IntentService worker starts each
 * Transfer on its own thread and waits on its latch. The worker reads the outcome flags under the
 * Transfer's monitor, where run and cancel write them, and turns them into one final broadcast.
 */
package com.mivorio.dev628627.app688396;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads FROM_URI (http or https) to TO_PATH, one request after the other. It broadcasts
 * DOWNLOADING when it starts, then DOWNLOADED (with AUTOPLAY as given), CANCELLED or ERROR (with
 * ERROR_MESSAGE). The body goes to a temporary file next to TO_PATH first, so a file at TO_PATH is
 * always complete; without OVERWRITE such a file is kept and reported as downloaded. A response
 * whose type is among UNACCEPTABLE_MIME_TYPES is an error. The CANCEL action with the FROM_URI
 * being downloaded stops it.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.mivorio.dev628627.app688396.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev628627.app688396.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev628627.app688396.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev628627.app688396.extra.AUTOPLAY";

    /**
     * Guards transfer, which the main thread reads in onStartCommand and the worker thread writes.
     */
    private final Object lock = new Object();
    /**
     * The download in progress, or null between requests.
     */
    private Transfer transfer;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is acted on here, at once, while the download runs on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is handled here on the main thread, before the intent is queued, because the
        // worker is busy waiting on the download it would cancel.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            Transfer current;
            synchronized (lock) {
                current = transfer;
            }
            // The URI must match, so a late cancel for an earlier download cannot stop a different
            // one; a missing extra never matches.
            if (current != null && current.fromUri.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                current.cancel();
            }
        }
        // super queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already handled in onStartCommand, so the worker skips it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        File file = new File(toPath);

        // Without OVERWRITE an existing file counts as done: DOWNLOADED goes out with no request
        // made.
        if (file.exists() && !intent.getBooleanExtra("com.mivorio.dev628627.app688396.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
            return;
        }

        Transfer current = new Transfer(fromUri, file,
                intent.getStringExtra("com.mivorio.dev628627.app688396.extra.ACCEPT_HEADER"),
                intent.getStringArrayListExtra("com.mivorio.dev628627.app688396.extra.UNACCEPTABLE_MIME_TYPES"));
        synchronized (lock) {
            transfer = current;
        }
        broadcast("DOWNLOADING", fromUri, toPath, autoPlay, null);
        // The worker blocks on the latch until run() finishes or cancel() releases it early.
        new Thread(current, "FileDownloader transfer").start();
        try {
            current.done.await();
        } catch (InterruptedException e) {
            // Interrupting the worker counts as a cancel.
            current.cancel();
        }
        // The field is cleared before broadcasting so that a later cancel cannot reach a finished
        // transfer.
        synchronized (lock) {
            transfer = null;
        }

        synchronized (current) {
            // cancel() does nothing once complete is set, and run() sets complete only when not
            // cancelled, so at most one of the two is true; with neither, the result is ERROR.
            if (current.complete) {
                broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
            } else if (current.cancelled) {
                broadcast("CANCELLED", fromUri, toPath, autoPlay, null);
            } else {
                broadcast("ERROR", fromUri, toPath, autoPlay, getString(R.string.unable_to_download_file, fromUri, current.error));
            }
        }
    }

    private void broadcast(String name, String fromUri, String toPath, boolean autoPlay, String errorMessage) {
        // The name is appended to the broadcast prefix, e.g. "DOWNLOADED"; ERROR_MESSAGE is added
        // only when a message is given.
        Intent intent = new Intent("com.mivorio.dev628627.app688396.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        if (errorMessage != null) {
            intent.putExtra("com.mivorio.dev628627.app688396.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }

    /**
     * One download, on a thread of its own: a read that waits for data ends only when the
     * connection closes, and not every HttpURLConnection closes while another thread reads. A
     * cancel therefore ends the wait at once; the transfer drops its temporary file when its read
     * returns.
     */
    private static final class Transfer implements Runnable {
        final String fromUri;
        final CountDownLatch done = new CountDownLatch(1);
        private final File file;
        private final String accept;
        private final ArrayList<String> unacceptableMimeTypes;
        /**
         * Published under this object's monitor once the connection is open, so cancel() can
         * disconnect it.
         */
        private HttpURLConnection connection;
        /**
         * cancelled, complete and error are written and read under this object's monitor.
         */
        boolean cancelled;
        boolean complete;
        String error;

        Transfer(String fromUri, File file, String accept, ArrayList<String> unacceptableMimeTypes) {
            this.fromUri = fromUri;
            this.file = file;
            this.accept = accept;
            this.unacceptableMimeTypes = unacceptableMimeTypes;
        }

        void cancel() {
            final HttpURLConnection open;
            synchronized (this) {
                // A finished download is left alone and still reported as DOWNLOADED.
                if (complete) {
                    return;
                }
                cancelled = true;
                open = connection;
            }
            // The waiting worker is released at once, even if the read below is still blocked.
            done.countDown();
            if (open != null) {
                // disconnect runs on a thread of its own so that cancel() returns without waiting
                // for it, even when called from onStartCommand on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        open.disconnect();
                    }
                }).start();
            }
        }

        /**
         * Synchronized so the read loop sees a cancel made on another thread.
         */
        private synchronized boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void run() {
            File part = null;
            try {
                // The temporary file sits in the target's folder so renameTo stays on one
                // filesystem; for target "a.mp3" it is named "a.mp3", random digits, then ".part".
                part = File.createTempFile(file.getName(), ".part", file.getParentFile());
                URLConnection urlConnection = new URL(fromUri).openConnection();
                // Addresses that do not open an HttpURLConnection, such as file: URLs, become an
                // error.
                if (!(urlConnection instanceof HttpURLConnection)) {
                    throw new IOException("not an http address");
                }
                HttpURLConnection http = (HttpURLConnection) urlConnection;
                synchronized (this) {
                    connection = http;
                }
                if (accept != null) {
                    http.setRequestProperty("Accept", accept);
                }
                // It waits up to 15 s to connect and 30 s for each read; a timeout throws an
                // IOException and becomes an error.
                http.setConnectTimeout(15000);
                http.setReadTimeout(30000);

                int code = http.getResponseCode();
                // Any status other than 200, such as 404, becomes an error.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                String type = http.getContentType();
                // Parameters are cut and the type lowercased: "Text/HTML; charset=UTF-8" becomes
                // "text/html", so list entries must be plain lowercase types.
                type = type == null ? "" : type.replaceAll(";.*$", "").trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type)) {
                    throw new IOException("unacceptable type " + type);
                }

                // -1 when the server sends no length; the completeness check below is then
                // skipped.
                long length = http.getContentLength();
                long written = 0;
                try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // A cancel is seen between reads; a read blocked by then ends when the
                    // connection closes or times out.
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        written += n;
                    }
                }
                // The monitor is held so that cancel() cannot set cancelled between the check and
                // complete = true.
                synchronized (this) {
                    if (!cancelled) {
                        // Example: length 1000 with 600 written throws "incomplete: 600 of 1000
                        // bytes", and any file at the target stays unchanged.
                        if (length >= 0 && written != length) {
                            throw new IOException("incomplete: " + written + " of " + length + " bytes");
                        }
                        if (file.exists()) {
                            // An old file, present on an OVERWRITE request, is removed before the
                            // rename puts the new one in place.
                            file.delete();
                        }
                        if (!part.renameTo(file)) {
                            throw new IOException("cannot write " + file);
                        }
                        complete = true;
                    }
                }
            } catch (IOException e) {
                synchronized (this) {
                    // The message is used, or toString when the exception has none; it ends up in
                    // the ERROR broadcast.
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
            } finally {
                if (part != null) {
                    // After a successful rename the part file no longer exists; otherwise this
                    // removes the partial data.
                    part.delete();
                }
                HttpURLConnection open;
                synchronized (this) {
                    open = connection;
                }
                if (open != null) {
                    open.disconnect();
                }
                // Counting down in finally releases the worker on every outcome, including a
                // RuntimeException that escapes the catch.
                done.countDown();
            }
        }
    }
}
