/*
 * Runs the shared audio screen jobs against Audio211413 and replaces two of them with this
 * screen's own expectations. The tags test also registers a title tag and expects it, where the
 * base test expects the playlist title. The source-less test repeats the base steps for a stream
 * whose 7.html fails. For the asset that cannot be opened, it waits for an error toast instead of
 * an info dialog. Both overrides use the base class's helpers, so they depend on its server,
 * playlist and dialog handling.
 */
package com.mivorio.dev628627.app688396;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio211413's jobs from the launcher: the shared audio screen scenario over this screen.
 */
public class Audio211413Test extends AudioScreenScenario {

    public Audio211413Test() {
        super(Audio211413.class);
    }

    /** This screen titles the dialog with the file's own title tag, and reads the tags in its order. */
    @Override
    @Test
    public void trackInfoShowsAFilesTags() throws Exception {
        // Every file-descriptor data source is mapped to the key "asset", so the metadata added
        // under that key is what the retriever returns for whichever asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open(false);
        Dialog dialog = trackInfo(0);
        assertEquals("Sunrise", shown(dialog, R.id.title_text));
        assertEquals("The Band", shown(dialog, R.id.artist_text));
        assertEquals("First Album", shown(dialog, R.id.album_text));
        assertEquals("1999", shown(dialog, R.id.year_text));
        assertEquals(array("_track_descriptions")[0], shown(dialog, R.id.description_text));
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
    }

    /** As the scenario for a bad 7.html; an asset it cannot open gets an error toast, not a dialog. */
    @Override
    @Test
    public void trackInfoWithoutItsSourceShowsTheItemsOwnInfo() throws Exception {
        open(true);
        sevenHtmlStatus = 500;
        Dialog dialog = trackInfo(streamIndex());
        assertEquals(array("_track_titles")[streamIndex()], shown(dialog, R.id.title_text));
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
        close(dialog);
        sevenHtmlStatus = 200;
        dialog = trackInfo(streamIndex());
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
        // The count stays at 1: the second dialog was built without asking the server again, even
        // though it now answers 200.
        assertEquals(1, sevenHtmlRequests.get());
        close(dialog);

        // Position songIndex() + 1 is the "Missing" row, because saveServerPlaylist appends "Song"
        // and then "Missing" after the shipped tracks.
        contextMenu(songIndex() + 1, R.string.audio_context_menu_track_info);
        // The expected toast is the error string formatted with the row's title, "Missing".
        String error = app.getString(R.string.get_track_info_error, "Missing");
        assertTrue(AppHost.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast())));
        // The progress dialog is removed (Robolectric's removeDialog does not dismiss it) and no
        // track info dialog follows.
        assertEquals(null, shadowOf(screen).getDialogById(3));
        // The latest dialog must not be an AlertDialog, which would mean an info dialog was opened
        // after the error.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
