/*
 * Each task makes one request. It derives the 7.html address from the stream URI, fetches the page
 * and passes the parsed ShoutcastInfo to the listener. Every failure becomes an error code plus
 * ShoutcastInfo.empty(), so the listener always gets onTrackInfoLoaded. streamUri and errorCode
 * are written in doInBackground and read in onPostExecute; an errorCode of 0 means success.
 */
package com.mivorio.dev628627.app688396;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the 7.html of a stream's Shoutcast server and parses it.
 */
public class HtmlFetchTask extends TrackInfoTask<String> {
    /** The server's page is not a 7.html. */
    static final int ERROR_INVALID_HTML = -1;
    /** The server could not be reached. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP_STATUS = -3;

    /**
     * Called on the UI thread. After a failure, onTrackInfoFailed comes first, then
     * onTrackInfoLoaded with ShoutcastInfo.empty().
     */
    interface TrackListener {
        void onTrackInfoLoaded(ShoutcastInfo info);

        void onTrackInfoFailed(String streamUri, int code);
    }

    private final TrackListener listener;
    private String streamUri;
    private int errorCode;

    HtmlFetchTask(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        streamUri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
            // Shoutcast servers send the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Each limit is ten seconds: one for connecting, one for each wait while reading.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP_STATUS;
                    return ShoutcastInfo.empty();
                }
                ShoutcastInfo info = ShoutcastInfo.parse(read(connection.getInputStream()));
                // An identity match with the empty() instance marks the page as unrecognised; the
                // empty info is still returned.
                if (info == ShoutcastInfo.empty()) {
                    errorCode = ERROR_INVALID_HTML;
                }
                return info;
            } finally {
                // Runs on both returns above and when parsing or reading throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException too, so a bad stream URI is also reported as
            // a connection error.
            errorCode = ERROR_CONNECTION;
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        if (errorCode != 0) {
            listener.onTrackInfoFailed(streamUri, errorCode);
        }
        listener.onTrackInfoLoaded((ShoutcastInfo) info);
    }

    /**
     * Reads the whole body in 4096-byte chunks and decodes it as UTF-8; the stream is closed even
     * when a read fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
