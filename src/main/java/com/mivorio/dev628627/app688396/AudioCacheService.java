/*
 * Keeps an in-memory map from audio URIs to local file paths, download flags and statuses, and
 * hands the slow work to other services: FileDownloader fetches files, AudioCacheSaver writes the
 * map to a file, and AudioCacheLoader reads one back. Callers either bind and call the methods
 * directly, or send action intents that onStartCommand dispatches to the same methods. Results
 * come back as broadcasts to three inner receivers registered in onCreate, which update the map
 * and re-announce each outcome as an AudioCache broadcast. The map's status listener turns every
 * status change into a STATUS_CHANGE broadcast and relays it to an optional external listener.
 * Switching cache files is ordered: the loaded file is saved first, and the new one is loaded only
 * after that save reports saved, cancelled or failed.
 */
package com.mivorio.dev628627.app688396;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev628627.app688396.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheBinding method delegates to the current map and returns an empty item, "", false or
 * NONE when the map is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Name of the file whose contents are in the map; it is set only by a LOADED broadcast.
     * switchCache treats an empty value as "nothing loaded yet" and loads directly without saving
     * first.
     */
    private String loadedFilename = "";
    /**
     * File to load once the current save finishes; cleared when loadCache starts it or when it
     * turns out to be loaded already.
     */
    private String pendingFilename = "";
	
	private StatusListener listener;
	/**
	 * Replaced by onCreate when null or EMPTY, swapped wholesale for the parcelled map after each
	 * load, and set to null in onDestroy, which is why nearly every method checks it for null.
	 */
	private CacheBinding cache = new AudioCacheMap();

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Filename of the save in progress; saveCache uses it to drop a repeated request for the same
     * file, and the saver receiver only reacts to broadcasts whose filename matches it.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Filename of the load in progress; loadCache uses it to drop duplicate requests, and the
     * loader receiver ignores broadcasts for any other filename.
     */
    private String loadingFilename;

	private final Handler handler = new Handler();

	// Private Methods

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // From Android 13 a context-registered receiver can be given RECEIVER_NOT_EXPORTED so
        // broadcasts from other apps cannot reach it; older versions lack that overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Asking to save the file already being saved does nothing. A different filename starts a new
     * save and overwrites savingFilename, so the saver's result for the earlier file will no
     * longer match and is ignored. The map must be an AudioCacheMap, since it is cast and sent as
     * a Parcelable extra.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache!=null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev628627.app688396.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.mivorio.dev628627.app688396.extra.FILENAME", filename);

            saving = true;
            savingFilename = filename;

            // Runs asynchronously; the outcome arrives through AudioCacheSaverReceiver.
            startService(intent);
        }
    }
	
	// Public Methods

    @Override
    public final CacheItem getItem(String fromUri) {
        return cache!=null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getFolder() {
        return cache!=null ? cache.getFolder() : "";
    }

	@Override
	public final void setListener(StatusListener listener) {
		this.listener = listener;
	}

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String fromUri, int progress, CacheItemState status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItemState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String toPath) {
        if (cache != null) {
            cache.setPath(fromUri, toPath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }
	
	/**
	 * Returns true when it either announced an existing file or queued a download, and false when
	 * there is no map, the URI is null or empty, or storage is not writable. Example: with
	 * overwrite false, an item flagged downloaded whose file exists gets status READY and an
	 * ALREADY_IN_CACHE broadcast and nothing is fetched; if the flag is set but the file is gone,
	 * it falls through and downloads again.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
		// Ensure that the cache has been initialised.
		if(cache==null) return false;
		
		// Ensure that a valid URI has been supplied.
		if(fromUri==null || fromUri.length()<=0) return false;

        if(!overwrite && cache.isDownloaded(fromUri)) {
			String toPath = cache.getPath(fromUri);

			// Ensure that the file actually exists.
			File file = new File(toPath);
			// A downloaded flag alone is not enough; the file on disk must still exist, otherwise
			// the item is downloaded again below.
			if(file.exists()) {
				// Update cache.
                cache.setStatus(fromUri, CacheItemState.READY);

				Intent intent = new Intent();					
				intent.setAction("com.mivorio.dev628627.app688396.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev628627.app688396.extra.TO_PATH", toPath);
                intent.putExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", autoPlay);

				sendBroadcast(intent);
		
				return true;
			}
        }

		if(AppSettings.isStorageWritable()) {
            // QUEUED is set before the downloader starts, so the listener announces it first; the
            // downloader's later broadcasts move the status on to DOWNLOADING and beyond.
            cache.setStatus(fromUri, CacheItemState.QUEUED);

            // Ensure that the cache directory exists.
            File file = new File(cache.getFolder());
            // mkdirs returns false also when the folder already exists, and its result is not
            // checked here.
            file.mkdirs();

            // Generate cache path and update cache.
            String toPath = cache.createPath(fromUri);
            // The generated path is stored on the item and read back from the map for the intent,
            // so the receiver and later getPath calls see the same path.
            cache.setPath(fromUri, toPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev628627.app688396.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.mivorio.dev628627.app688396.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", autoPlay);
            intent.putExtra("com.mivorio.dev628627.app688396.extra.OVERWRITE", false);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev628627.app688396.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            startService(intent);
			
			return true;
		}
	
		return false;	
	}
	
	/**
	 * Generic failure notice: it carries an empty FILE and no ERROR_MESSAGE, and is used when no
	 * specific message or URI is available.
	 */
	final void broadcastError() {
		Intent intent = new Intent();					
		intent.setAction("com.mivorio.dev628627.app688396.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628627.app688396.extra.FILE", "");
		
		sendBroadcast(intent);
	}
	
	/**
	 * Called from the map's status listener for each change; the status travels as its enum name
	 * string.
	 */
	final void broadcastStatus(String fromUri, CacheItemState status) {
		Intent intent = new Intent();					
		intent.setAction("com.mivorio.dev628627.app688396.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628627.app688396.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev628627.app688396.extra.FILE", fromUri);
		
		sendBroadcast(intent);			
	}

    /**
     * Shared by the saver and loader receivers, so a listener cannot tell from this broadcast
     * alone whether a save or a load was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628627.app688396.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628627.app688396.extra.FILENAME", filename);

        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return cache!=null ? cache.hasItem(fromUri) : false;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        return cache!=null ? cache.isDownloaded(fromUri) : false;
    }

    @Override
    public final CacheItemState getStatus(String fromUri) {
        return cache!=null ? cache.getStatus(fromUri) : CacheItemState.NONE;
    }

    @Override
    public final String getPath(String fromUri) {
        return cache!=null ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getLocalName(String fromUri) {
        return cache!=null ? cache.getLocalName(fromUri) : "";
    }

    @Override
    public final String createPath(String fromUri) {
        return cache!=null ? cache.createPath(fromUri) : "";
    }

    /**
     * Same duplicate rule as saveCache, keyed on loadingFilename. Clearing pendingFilename here
     * stops the saver receiver from loading the same file a second time once the current save
     * ends.
     */
    final void loadCache(String filename) {
        if(filename!=null && filename.length()>0 && cache!=null && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev628627.app688396.extra.FILENAME", filename);

            loading = true;
            loadingFilename = filename;

            startService(intent);

            if(filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Example: with "a.dat" loaded, switching to "b.dat" records "b.dat" as pending and saves
     * "a.dat"; when the save of "a.dat" reports back, the saver receiver calls loadCache("b.dat").
     * Switching to "a.dat" again only clears any pending switch, and an empty filename is ignored.
     */
    public final void switchCache(String fromFilename) {
        if(fromFilename.length()>0) {
            if(loadedFilename==null || loadedFilename.length()==0) {
                loadCache(fromFilename);
            }
            else if(fromFilename.equals(loadedFilename)) {
                // Already loaded; clear any pending switch.
                pendingFilename = "";
            }
            else {
                // Save the current cache first; the pending one is loaded once saving ends.
                pendingFilename = fromFilename;
                saveCache(loadedFilename);
            }
        }
    }

    /**
     * Only an item in DOWNLOADING gets a CANCEL action sent to FileDownloader; for QUEUED or any
     * other status nothing is sent. The map changes only when the downloader answers with a
     * CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if(cache!=null && fromUri!=null && fromUri.length()>0) {
            CacheItemState status = cache.getStatus(fromUri);

            if(status!=CacheItemState.QUEUED) {
                if(status==CacheItemState.DOWNLOADING) {
                    // Explicit intent carrying the CANCEL action and no data URI, addressed to
                    // FileDownloader in this app.
                    Intent intent = new Intent("com.mivorio.dev628627.app688396.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false when there is no map, the URI is null or empty, storage is not writable or the
     * item is not flagged downloaded. Otherwise it returns true straight away; the real outcome of
     * an existing file's deletion arrives later as a DELETED or ERROR broadcast from the task
     * callback.
     */
    public final boolean deleteItem(String fromUri) {
        if(cache==null || fromUri==null || fromUri.length()<=0 || !AppSettings.isStorageWritable() || !cache.isDownloaded(fromUri))
            return false;

        final String uri = fromUri;
        final String path = cache.getPath(uri);

        // A flagged item with no path is reported as handled but its flags are left as they are.
        if (path==null || path.length()<=0) {
            // Let's not try to handle this.
            return true;
        }

        File file = new File(path);
        if(file.exists()) {
            // The callback runs when the task finishes; on success the item becomes not downloaded
            // and READY, on failure its flags are left unchanged and a localised message with the
            // path is broadcast.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(boolean success) {
                    if (success) {
                        // Update cache, unless onDestroy has already dropped it.
                        if (cache != null) {
                            cache.setDownloaded(uri, false);
                            cache.setStatus(uri, CacheItemState.READY);
                        }

                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev628627.app688396.AudioCache.broadcast.DELETED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", uri);
                        intent.putExtra("com.mivorio.dev628627.app688396.extra.TO_PATH", path);
                        AudioCacheService.this.sendBroadcast(intent);
                    }
                    else {
                        // Create an error message (localised)
                        String errormessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);

                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev628627.app688396.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev628627.app688396.extra.ERROR_MESSAGE", errormessage);
                        intent.putExtra("com.mivorio.dev628627.app688396.extra.FILE", uri);
                        AudioCacheService.this.sendBroadcast(intent);
                    }
                }
            });
            task.execute(path);
        }
        else {
            // No file, so clear flag.
            cache.setDownloaded(uri, false);
            cache.setStatus(uri, CacheItemState.READY);
        }

        return true;
    }

	// Binding Methods
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns a new LocalBinder wrapping this service, through which the client
		// reaches the public methods.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind, rather than onBind again, when a client
		// binds after all have unbound.
		return true;
	}

	// Base Methods
	
	@Override
	public void onCreate() {
		// Create the cache map.
		if(cache==null || cache==AudioCacheMap.EMPTY) {
			// Also replaces the shared EMPTY placeholder, so status changes are never recorded on
			// that shared object.
			cache = new AudioCacheMap();
		}

		// Add our listener.
		cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItemState status) {
                // Broadcast the status change.
                AudioCacheService.this.broadcastStatus(fromUri, status);

                // Relay to external listener.
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // Register file downloading receiver.
        if(downloaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app688396.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev628627.app688396.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev628627.app688396.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev628627.app688396.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, intentFilter);
        }

        // Register cache saver receiver.
        if(saverReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app688396.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev628627.app688396.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev628627.app688396.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, intentFilter);
            // Save and load state is reset only when the matching receiver is freshly registered,
            // so there is no stale filename to match against.
            saving = false;
            savingFilename = "";
        }

        // Register cache loader receiver
        if(loaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628627.app688396.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev628627.app688396.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev628627.app688396.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, intentFilter);
            loading = false;
            loadingFilename = "";
        }
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so its SAVED or ERROR broadcast is not
		// handled by this instance.
		if(downloaderReceiver!=null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
		}

        if(saverReceiver!=null) {
            unregisterReceiver(saverReceiver);
            saverReceiver=null;
            saving = false;
            savingFilename = "";
        }

        if(loaderReceiver!=null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loading = false;
            loadingFilename = "";
        }

        // Must run before the map is dropped, since saveCache checks it and parcels it;
        // savingFilename was just reset, so the duplicate check does not block it. When nothing
        // has been loaded, loadedFilename is empty and nothing is saved.
        saveCache(loadedFilename);

        if(cache!=null) cache.setListener(null);
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM are accepted but do nothing; any other action is ignored as well.
		final String action = intent.getAction();

		if(action.equals("com.mivorio.dev628627.app688396.AudioCache.action.START")) {
			// Do nothing.
		}
        else if(action.equals("com.mivorio.dev628627.app688396.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FILENAME");

            if(filename==null || filename.length()==0) {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default filename, so a save
                // without a filename and a load without one use the same file.
                filename = "com.mivorio.dev628627.app688396_cache.dat";
            }

            saveCache(filename);
        }
        else if(action.equals("com.mivorio.dev628627.app688396.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FILENAME");

            if(filename==null || filename.length()==0) {
                filename = "com.mivorio.dev628627.app688396_cache.dat";
            }

            loadCache(filename);
        }
		else if(action.equals("com.mivorio.dev628627.app688396.AudioCache.action.SET_ITEM")) {
			// Do nothing.
		}
		else if(action.equals("com.mivorio.dev628627.app688396.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev628627.app688396.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", false);
			// The boolean result of download is dropped; callers starting the service learn the
			// outcome only from broadcasts.
			download(from, overwrite, autoPlay);
		}
		else if(action.equals("com.mivorio.dev628627.app688396.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FROM_URI");
            deleteItem(from);
		}

        // After being killed the service is not recreated unless new intents are sent.
        return START_NOT_STICKY;
	}
	
	/**
	 * Translates FileDownloader broadcasts into map updates and AudioCache broadcasts; broadcasts
	 * for URIs that are not items of the current map are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    final String action = intent.getAction();

            if("com.mivorio.dev628627.app688396.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FROM_URI");

				// Ensure that the file was one of ours.
				if(fromUri==null || fromUri.length()<=0 || !cache.hasItem(fromUri))
					return;

				// The path is taken from the downloader's broadcast, not from the map, and
				// forwarded unchanged.
				String toPath =	intent.getStringExtra("com.mivorio.dev628627.app688396.extra.TO_PATH");
				
				// Update the cache.
                cache.setStatus(fromUri, CacheItemState.DOWNLOADING);

				// Broadcast that the file is downloading.
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.mivorio.dev628627.app688396.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", fromUri);
				downloadingIntent.putExtra("com.mivorio.dev628627.app688396.extra.TO_PATH", toPath);
				AudioCacheService.this.sendBroadcast(downloadingIntent);
			}

			// The downloaded flag is set before the status, so a listener reacting to the
			// DOWNLOADED status already sees isDownloaded as true.
			if("com.mivorio.dev628627.app688396.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FROM_URI");

				// Ensure that the file was one of ours.
                if(fromUri==null || fromUri.length()<=0 || !cache.hasItem(fromUri))
					return;
				
				String toPath =	intent.getStringExtra("com.mivorio.dev628627.app688396.extra.TO_PATH");
				
				// Update the cache.
                cache.setDownloaded(fromUri, true);
                cache.setStatus(fromUri, CacheItemState.DOWNLOADED);

                // The autoplay flag travels round trip: download puts it on the downloader intent,
                // the downloader echoes it back, and it is forwarded here.
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", false);
				
				// Broadcast that the file has been downloaded.
				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction("com.mivorio.dev628627.app688396.AudioCache.broadcast.DOWNLOADED");
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadedIntent.putExtra("com.mivorio.dev628627.app688396.extra.FROM_URI", fromUri);
				downloadedIntent.putExtra("com.mivorio.dev628627.app688396.extra.TO_PATH", toPath);
				downloadedIntent.putExtra("com.mivorio.dev628627.app688396.extra.AUTOPLAY", autoPlay);
				AudioCacheService.this.sendBroadcast(downloadedIntent);
			}
			else if("com.mivorio.dev628627.app688396.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FROM_URI");

                // Ensure that the file was one of ours.
                if(fromUri==null || fromUri.length()<=0 || !cache.hasItem(fromUri))
					return;
				
				// Update the cache.
                cache.setStatus(fromUri, CacheItemState.CANCELLED);
			}
			else if("com.mivorio.dev628627.app688396.FileDownloader.broadcast.ERROR".equals(action)) {
                // The status becomes ERROR either way; the downloader's own message is forwarded
                // when it sent a non-empty one, otherwise the generic error is posted.
                String fromUri = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FROM_URI");

				// Ensure that the file was one of ours.
                if(fromUri==null || fromUri.length()<=0 || !cache.hasItem(fromUri))
					return;
				
				// Update the cache.
                cache.setStatus(fromUri, CacheItemState.ERROR);

				// If an error message has been specified, then post it.
				String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.ERROR_MESSAGE");

				if(errorMessage!=null && errorMessage.length()>0) {
					// Post the message.
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.mivorio.dev628627.app688396.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.mivorio.dev628627.app688396.extra.ERROR_MESSAGE", errorMessage);
					errorIntent.putExtra("com.mivorio.dev628627.app688396.extra.FILE", fromUri);
					AudioCacheService.this.sendBroadcast(errorIntent);
				} else {
					// Post generic message.
					AudioCacheService.this.broadcastError();
				}

			}
        }
	}

    /**
     * All three outcomes of a matching save end the same way: the result is broadcast, save state
     * is cleared and any pending load starts. That holds back a switchCache load until the old map
     * has been saved, cancelled or failed, and a failed save does not block the switch.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.mivorio.dev628627.app688396.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FILENAME");

                // Ensure that the file was one of ours.
                if(filename!=null && filename.equals(savingFilename)) {
                    // Send post saving broadcast.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev628627.app688396.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev628627.app688396.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(savedIntent);

                    saving = false;
                    savingFilename = "";

                    // Check for pending load.
                    if(pendingFilename!=null && pendingFilename.length()>0) {
                        // loadCache clears pendingFilename itself when it starts that file, so the
                        // following clear only matters when loadCache declined to start it.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if("com.mivorio.dev628627.app688396.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FILENAME");

                // Ensure that the file was one of ours.
                if(filename!=null && filename.equals(savingFilename)) {
                    // Send post saving broadcast.
                    AudioCacheService.this.broadcastCancelled(filename);

                    saving = false;
                    savingFilename = "";

                    // Check for pending load.
                    if(pendingFilename!=null && pendingFilename.length()>0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if("com.mivorio.dev628627.app688396.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FILENAME");

                // Ensure that the file was one of ours.
                if(filename!=null && filename.equals(savingFilename)) {
                    // Send post saving broadcast.
                    AudioCacheService.this.broadcastError();

                    saving = false;
                    savingFilename = "";

                    // Check for pending load.
                    if(pendingFilename!=null && pendingFilename.length()>0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A matching LOADED broadcast replaces the whole map with the parcelled one and records its
     * filename; a cancelled or failed load leaves both the map and loadedFilename as they were,
     * and broadcasts only the outcome.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.mivorio.dev628627.app688396.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =  intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FILENAME");

                // Ensure that the file was one of ours.
                if(filename!=null && filename.equals(loadingFilename)) {
                    // Cache the filename.
                    loadedFilename = filename;

                    // Update cache.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev628627.app688396.extra.AUDIO_CACHE");

                    // Remove pending load if it is us that has been loaded.
                    if(filename.equals(pendingFilename)) {
                        // Guards against a switchCache issued for this file while it was loading,
                        // which would otherwise load it again after the next save.
                        pendingFilename = "";
                    }

                    // Assign a listener.
                    cache.setListener(new StatusListener() {
                        // Same relay as in onCreate: every status change on the new map is
                        // broadcast and forwarded to the external listener.
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItemState status) {
                            // Broadcast the status change.
                            AudioCacheService.this.broadcastStatus(fromUri, status);

                            // Relay to external listener.
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });

                    // Send post loading broadcast.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev628627.app688396.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.mivorio.dev628627.app688396.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(loadedIntent);

                    // The loading state is cleared only after the LOADED broadcast, so a load
                    // requested for this file while it is still in progress is still dropped as a
                    // duplicate.
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if("com.mivorio.dev628627.app688396.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FILENAME");

                // Ensure that the file was one of ours.
                if(filename!=null && filename.equals(loadingFilename)) {
                    // Send post loading broadcast.
                    AudioCacheService.this.broadcastCancelled(filename);

                    loading = false;
                    loadingFilename = "";
                }
            }
            else if("com.mivorio.dev628627.app688396.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev628627.app688396.extra.FILENAME");

                // Ensure that the file was one of ours.
                if(filename!=null && filename.equals(loadingFilename)) {
                    // Send post loading broadcast.
                    AudioCacheService.this.broadcastError();

                    // A failed load reports only the generic error, without the filename or a
                    // message.
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }
}
