/*
 * Reads an asset's tags on the AsyncTask background thread and passes the MediaMetadata to the
 * callback on the UI thread, or null when reading fails. Only the first descriptor given to
 * execute is used. The finally block releases the retriever and closes the descriptor whether or
 * not the read succeeds.
 */
package com.mivorio.dev628627.app688396;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final MetadataCallback callback;

    AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's part of the file that the
            // descriptor opens.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return new MediaMetadata(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or from the MediaMetadata constructor becomes
            // null, so the callback must accept null.
            return null;
        } finally {
            try {
                retriever.release();
                assets[0].close();
            } catch (IOException e) {
                // The tags are read; a failed close loses nothing.
            }
        }
    }

    @Override
    protected void onPostExecute(Object metadata) {
        // Casting null succeeds, so a failed read reaches the callback as null.
        callback.onMetadataLoaded((MediaMetadata) metadata);
    }
}
