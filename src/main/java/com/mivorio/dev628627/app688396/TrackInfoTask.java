package com.mivorio.dev628627.app688396;

import android.os.AsyncTask;

/**
 * A task that gets a track's info in the background: a stream's station info or a file's tags.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
