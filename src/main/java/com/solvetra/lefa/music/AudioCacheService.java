/*
 * Keeps an in-memory audio cache map for the current cache file and runs the work around it:
 * downloads through FileDownloader, loads through AudioCacheLoader, saves through AudioCacheSaver,
 * and downloads for files that are no longer current through AudioCacheUpdater. Those services
 * report back by local broadcast to the four receivers registered in onCreate, and the receivers
 * turn the results into map updates and this service's own broadcasts. Maps are shared by filename
 * through the static cacheMaps registry. loadingFilename, savingFilename and pendingLoadFilename
 * keep loads and saves of one file from overlapping. A started download raises activeDownloads and
 * holds the service in the foreground, and each result lowers the count; when the count reaches
 * zero, a changed map is saved.
 */
package com.solvetra.lefa.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.solvetra.lefa.music.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach it as a CacheServiceApi through onBind; started clients send the ACTION_
 * intents to onStartCommand.
 */
public class AudioCacheService extends Service implements CacheServiceApi {

    /**
     * Commands read by onStartCommand; START and SET_ITEM are accepted but do nothing there.
     */
    static final String ACTION_START = "com.solvetra.lefa.music.AudioCache.action.START";
    static final String ACTION_LOAD_CACHE = "com.solvetra.lefa.music.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SAVE_CACHE = "com.solvetra.lefa.music.AudioCache.action.SAVE_CACHE";
    static final String ACTION_SET_ITEM = "com.solvetra.lefa.music.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD = "com.solvetra.lefa.music.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.solvetra.lefa.music.AudioCache.action.DELETE";

    /**
     * Sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this
     * process whose filters include that category get them.
     */
    static final String BROADCAST_LOADED = "com.solvetra.lefa.music.AudioCache.broadcast.LOADED";
    static final String BROADCAST_DOWNLOADED = "com.solvetra.lefa.music.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DOWNLOADING = "com.solvetra.lefa.music.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_ALREADY_IN_CACHE = "com.solvetra.lefa.music.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_CANCELLED = "com.solvetra.lefa.music.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_SAVED = "com.solvetra.lefa.music.AudioCache.broadcast.SAVED";
    static final String BROADCAST_DELETED = "com.solvetra.lefa.music.AudioCache.broadcast.DELETED";
    static final String BROADCAST_STATUS_CHANGE = "com.solvetra.lefa.music.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_ERROR = "com.solvetra.lefa.music.AudioCache.broadcast.ERROR";

    /**
     * Keys shared by incoming commands and outgoing broadcasts; EXTRA_FROM_URI also serves as the
     * cache key of an item.
     */
    static final String EXTRA_FROM_URI = "com.solvetra.lefa.music.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.solvetra.lefa.music.extra.TO_PATH";
    static final String EXTRA_FILENAME = "com.solvetra.lefa.music.extra.FILENAME";
    static final String EXTRA_OVERWRITE = "com.solvetra.lefa.music.extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY = "com.solvetra.lefa.music.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.solvetra.lefa.music.extra.AUTOPLAY_INTENT";
    static final String EXTRA_ONLY_IF_CHANGED = "com.solvetra.lefa.music.extra.ONLY_IF_CHANGED";
    static final String EXTRA_STATUS = "com.solvetra.lefa.music.extra.STATUS";
    static final String EXTRA_FILE = "com.solvetra.lefa.music.extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = "com.solvetra.lefa.music.extra.ERROR_MESSAGE";

    /**
     * Static registry from cache filename to map, created lazily by registerCacheMap and outliving
     * any one service instance. startSaver passes the saver only a filename, registering the map
     * under it first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the load or save in flight, or "" when idle; loader and saver results whose filename
     * does not match are ignored, so a stale result cannot clear a newer request.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * A load asked for while that same file was being saved; the saver receiver runs it once the
     * save ends, whatever the outcome.
     */
    private String pendingLoadFilename = "";
    /**
     * The map counts as modified while lastChangeTime > lastSaveTime, e.g. a change at 1000 ms
     * after a save at 900 ms; a failed save leaves lastSaveTime alone, so the change still counts.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Keys whose download this service is tracking; it is set back to null whenever it empties, so
     * every reader must allow for null.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Cache file the working map belongs to; "" until switchCacheFile runs, and download()
     * attaches it to every request.
     */
    String currentFilename = "";

    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Started downloads not yet settled; kept at zero or above by clamping, and reaching zero
     * saves and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Optional extra listener; each status change reaches it after the broadcast has been sent,
     * and null means none.
     */
    private StatusListener listener;

    /**
     * Declared before cacheMap on purpose: Java runs field initializers in textual order, so the
     * initializer of cacheMap gets this listener, not null.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The working map for currentFilename. Its status listener is attached in onCreate, since
     * statusChangeListener is declared below and is still null when this line runs.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    private StatusListener statusChangeListener = new StatusListener() {
        public final void onStatusChanged(String key, CacheItemStatus status) {
            // Stamping the change time makes isModifiedSinceSave true, so the next saveIfModified
            // writes the map.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Every call must be matched by exactly one decrement from a DOWNLOADED, CANCELLED or ERROR
     * result. The notification id is the one PROGRESS updates reuse, so progress replaces this
     * notification.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Records a "notfound_" + key flag in the private "AudioCacheService" preferences; a null or
     * empty key is skipped, and apply() writes in the background.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader in two modes: a normal load, matched against
     * loadingFilename and currentFilename, or MERGE_AND_DELETE, which folds another cache file
     * into the current one and removes it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvetra.lefa.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.length() > 0) {
                    if (intent.getBooleanExtra("com.solvetra.lefa.music.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // Skipping the current file matters: the steps below delete the file named
                        // here, which would otherwise be the live cache file.
                        if (name != null && name.length() > 0 && !name.equals(currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(name);
                            if (map != null) {
                                map.deleteListener = AudioCacheService.this.deleteListener;
                                map.statusListener = AudioCacheService.this.statusChangeListener;
                                // The current map's entries are merged into the loaded map, and
                                // the loaded map then becomes the working map; the check keeps a
                                // map from merging into itself.
                                if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    map.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = map;
                                // Registered under currentFilename, not under name, so the next
                                // save writes the merged entries into the current file.
                                AudioCacheService.registerCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves name in the app's private files
                                // directory; the absorbed file is deleted in the background and
                                // the delete result is ignored.
                                File cachefile = getFileStreamPath(name);
                                String path = cachefile.getAbsolutePath();
                                if (cachefile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean result) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // After the flag is stored and the registry entry removed,
                                // getCacheMap(name) returns null.
                                markNotFound(AudioCacheService.this, name);
                                if (name != null && name.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(name);
                                }
                                merged = true;
                            }
                        }
                        // LOADED is broadcast only when a merge actually took place.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    } else if (name.equals(currentFilename)) {
                        // mergeCurrent is true, so changes made to the working map while the load
                        // ran are merged into the loaded map rather than lost.
                        switchCacheFile(name, true);
                        if (name.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(name);
                        // Clearing the guard lets loadCache start another load of the same file.
                        loadingFilename = "";
                    }
                }
            } else if ("com.solvetra.lefa.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(loadingFilename)) {
                    broadcastCancelled(name);
                    loadingFilename = "";
                }
            } else if ("com.solvetra.lefa.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is only flagged; in normal mode it becomes an error
                // only for the load in flight.
                if (intent.getBooleanExtra("com.solvetra.lefa.music.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, name);
                } else if (name != null && name.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.solvetra.lefa.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                // Errors in merge mode are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.solvetra.lefa.music.extra.MERGE_AND_DELETE", false)) {
                    if (name != null && name.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Each outcome for the save in flight clears
     * savingFilename before running a deferred load; in the other order, loadCache would see the
     * file still being saved and defer it again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvetra.lefa.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(savingFilename)) {
                    // Only success advances lastSaveTime; after a cancel or an error the map stays
                    // modified and is saved again later.
                    lastSaveTime = System.currentTimeMillis();
                    Intent bintent = new Intent();
                    bintent.setAction(AudioCacheService.BROADCAST_SAVED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(AudioCacheService.EXTRA_FILENAME, name);
                    broadcastManager.sendBroadcast(bintent);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.solvetra.lefa.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(savingFilename)) {
                    broadcastCancelled(name);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.solvetra.lefa.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts. isCurrentFile is true when the download was started for
     * the cache file that is still current. Otherwise only keys already present in the working map
     * are updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cfilename = intent.getStringExtra("com.solvetra.lefa.music.extra.AUDIO_CACHE_FILENAME");
            // cfilename is the currentFilename that download() attached when the request started,
            // so this is false once the service has switched files.
            boolean isCurrentFile = cfilename != null && cfilename.equals(currentFilename);
            if ("com.solvetra.lefa.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // A key from another file is still handled when the working map holds it. It is
                // also marked pending, which later decides whether its result lowers
                // activeDownloads.
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(key, CacheItemStatus.DOWNLOADING);
                    addPendingDownload(key);
                    Intent bintent = new Intent();
                    bintent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
                    bintent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(bintent);
                }
            }
            if ("com.solvetra.lefa.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag is set before the status, so listeners reacting to DOWNLOADED
                        // see the flag already set.
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItemStatus.DOWNLOADED);
                        // The autoplay PendingIntent is sent only when asked for; a cancelled one
                        // is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent intentplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (intentplay != null) {
                                try {
                                    intentplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed, because afterwards isPendingDownload
                        // would always be false. Results for the current file lower the count even
                        // if the key was never marked pending.
                        boolean decActive = isCurrentFile || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (decActive) {
                            activeDownloads--;
                            // With two downloads the first result goes 2 to 1 and nothing else
                            // happens; the second goes 1 to 0, saves a changed map and removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another cache file is also handed to AudioCacheUpdater with
                    // that file's name, so it can be recorded there. When the working map holds
                    // the key as well, both this step and the update above run.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater is started only when cache filename, key and path are all
                        // non-empty.
                        if (cfilename != null && !cfilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent uintent = new Intent("com.solvetra.lefa.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast are copied, the autoplay
                                // ones included, before the three explicit values are set.
                                uintent.putExtras(intent.getExtras());
                            }
                            uintent.putExtra("com.solvetra.lefa.music.extra.AUDIO_CACHE_FILENAME", cfilename);
                            uintent.putExtra("com.solvetra.lefa.music.extra.KEY", key);
                            uintent.putExtra("com.solvetra.lefa.music.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, uintent);
                        }
                    }
                }
            } else if ("com.solvetra.lefa.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    // Missing byte counts read as 0.
                    long pbytes = intent.getLongExtra("com.solvetra.lefa.music.extra.PROGRESS_BYTES", 0);
                    long tbytes = intent.getLongExtra("com.solvetra.lefa.music.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String fn = "";
                    if (path != null) {
                        // Keeps what follows the last '/', or the last '\' if there is none:
                        // "/music/song.mp3" gives "song.mp3", and a path without separators is
                        // shown whole.
                        int l = path.lastIndexOf('/');
                        if (l < 0) {
                            l = path.lastIndexOf('\\');
                        }
                        if (l >= 0) {
                            fn = path.substring(l + 1);
                        } else {
                            fn = path;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fn)
                            .setProgress((int) tbytes, (int) pbytes, false)
                            .build();
                    // Same id as the foreground notification, so the progress bar updates that
                    // notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.solvetra.lefa.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    // The status is set for any matching key, but the counters change only for
                    // downloads this service is tracking.
                    cacheMap.setStatus(key, CacheItemStatus.CANCELLED);
                    boolean decActive = isCurrentFile || isPendingDownload(key);
                    if (decActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.solvetra.lefa.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    // A message from the downloader is passed on with the key; without one, the
                    // generic error is sent.
                    cacheMap.setStatus(key, CacheItemStatus.ERROR);
                    String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (msg != null && msg.length() > 0) {
                        broadcastErrorMessage(key, msg);
                    } else {
                        broadcastError();
                    }
                    boolean decActive = isCurrentFile || isPendingDownload(key);
                    if (decActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, started above for downloads whose cache file was no
     * longer current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solvetra.lefa.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solvetra.lefa.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.solvetra.lefa.music.extra.PATH");
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent intentplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (intentplay != null) {
                            try {
                                intentplay.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key also settles activeDownloads; any other key only gets
                    // DOWNLOADED broadcast.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.solvetra.lefa.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solvetra.lefa.music.extra.KEY");
                // Cancels and errors are not broadcast here; they only settle the counters for
                // tracked keys.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("com.solvetra.lefa.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solvetra.lefa.music.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Registers or replaces the map for a filename; a null map removes the entry, and a null or
     * empty filename does nothing.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * First argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Returns null for a null or empty filename, before anything is registered, or for an unknown
     * name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * A second request for the file already being saved is dropped. The map is registered and
     * savingFilename set before the saver starts, so its result broadcast can be matched.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves only currentFilename, and only when something changed after the last successful save.
     */
    private void saveIfModified() {
        if (isModifiedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private boolean isModifiedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, on the "audio_cache" channel that onCreate creates on Android 8 and
     * later; every caller sets its own content text, because the last text set stays on the
     * builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Created on demand, because every removal path sets the set back to null once it is empty.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service; onUnbind returns true, so later binds
        // go through onRebind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained first, because every receiver below is registered with it and every broadcast
        // is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The application context goes into the static field rather than the service, so it does
        // not keep a destroyed service alive.
        ConnectivityChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only on Android 8 and later, at low importance, hidden on the
        // lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces the shared AudioCacheMap.emptyMap or a missing map, so this service never works
        // on the shared empty instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusChangeListener;
        // Each filter lists the actions its receiver checks and needs CATEGORY_DEFAULT, which the
        // sending side adds to its broadcasts.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvetra.lefa.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.solvetra.lefa.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solvetra.lefa.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.solvetra.lefa.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solvetra.lefa.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvetra.lefa.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.solvetra.lefa.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solvetra.lefa.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the save and load guards means no earlier request can block new ones.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvetra.lefa.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.solvetra.lefa.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.solvetra.lefa.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solvetra.lefa.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solvetra.lefa.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.solvetra.lefa.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.solvetra.lefa.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no result can arrive after cacheMap is cleared below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cacheMap is cleared, because startSaver needs the map; the map also stays in
        // the static registry.
        saveIfModified();
        if (cacheMap != null) {
            // Detached because the registry still holds the map, and its callbacks must not reach
            // a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every command returns START_NOT_STICKY, so the system does not restart the service with
        // a null intent after killing it.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            /* nothing to do */
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing filename falls back to the current cache file.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, an unmodified map is not saved.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isModifiedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            /* nothing to do */
        } else if (action.equals(ACTION_DOWNLOAD)) {
            download(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );
        } else if (action.equals(ACTION_DELETE)) {
            // EXTRA_FROM_URI carries the key of the item whose file is deleted.
            deleteCacheFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    /**
     * Unlike saveIfModified, this saves whatever the modified state, to any filename given.
     */
    void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Like the other setters, this does nothing once onDestroy has cleared cacheMap.
     */
    public final void setItemValue(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setValue(key, value);
        }
    }

    public final void setItemValueStatus(String key, int value, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setValueStatus(key, value, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * "" means no working map.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * A load for the file already loading is ignored. A load for the file being saved is deferred
     * until the saver reports back, so it does not read a file half written. Starting a load also
     * clears a matching deferred load, so it does not run a second time after a save finishes.
     */
    void loadCache(String filename) {
        // Deferring only records the name; a second request for it while the save runs just
        // overwrites the same value.
        if (filename != null && filename.length() > 0 && filename.equals(savingFilename)) {
            pendingLoadFilename = filename;
        } else if (filename != null && filename.length() > 0 && (!filename.equals(loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            // Clears a deferral for this file, so the saver receiver does not start it again.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * Sent after a normal load of the current file or after a merge.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The empty EXTRA_FILE and the missing message let receivers tell this generic error from the
     * per-key one below.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets callers use the existing file; no download is started.
     */
    void notifyAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Safe for a null key and for the null set.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Makes filename the current cache file. An unregistered file gets a new empty map, which is
     * registered at once and then filled by an asynchronous load. A registered map is adopted
     * directly, merging in the current map first when mergeCurrent is set.
     */
    final void switchCacheFile(String filename, boolean mergeCurrent) {
        // A map already registered for filename, possibly by an earlier switch or the registry, is
        // reused instead of being loaded again.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // Maps made here do not pass through onCreate, so the status listener is attached
            // directly.
            cacheMap.statusListener = statusChangeListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            // The empty map is registered before the load starts, so getCacheMap(filename) finds a
            // map from this point on.
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusChangeListener;
            if (mergeCurrent && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last; the LOADED handler compares each loaded name against this value when the
        // result arrives.
        currentFilename = filename;
    }

    /**
     * A plain request: no overwrite and no autoplay.
     */
    public final boolean requestDownload(String key) {
        return download(key, false, false, null);
    }

    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intentplay) {
        boolean result = false;
        // A key already being downloaded reports success without starting a second download.
        if (isPendingDownload(key)) {
            result = true;
        } else {
            if (cacheMap != null && key != null && key.length() > 0) {
                // An entry whose file is still on disk is marked READY and announced; if the file
                // is gone, the code falls through to a new download.
                if (!overwrite && cacheMap.exists(key)) {
                    String path = cacheMap.getPath(key);
                    if ((new File(path)).exists()) {
                        cacheMap.setStatus(key, CacheItemStatus.READY);
                        notifyAlreadyInCache(key, path);
                        result = true;
                    }
                }
                if (!result) {
                    // Returns false while offline, leaving the status unchanged.
                    if (ConnectivityChecker.isConnected()) {
                        cacheMap.setStatus(key, CacheItemStatus.QUEUED);
                        // The directory is created if needed, and the temporary path becomes the
                        // item's path before the request is sent.
                        new File(cacheMap.getDirectory()).mkdirs();
                        String tempPath = cacheMap.getTempPath(key);
                        cacheMap.setPath(key, tempPath);
                        final Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, key);
                        intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(key));
                        intent.putExtra("com.solvetra.lefa.music.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        // The current cache filename is sent along, so results can be matched
                        // later through isCurrentFile, even if the current file has changed by
                        // then.
                        intent.putExtra("com.solvetra.lefa.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.solvetra.lefa.music.extra.TIMESTAMP", System.currentTimeMillis());
                        if (intentplay != null) {
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, intentplay);
                        }
                        // The downloader always gets overwrite false; the overwrite argument only
                        // decides whether the cache check above runs.
                        intent.putExtra(EXTRA_OVERWRITE, false);
                        // Responses of type text/html are listed as unacceptable to the
                        // downloader.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.solvetra.lefa.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        // Only a started download raises activeDownloads and enters the foreground;
                        // its DOWNLOADED, CANCELLED or ERROR result lowers the count again.
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        startDownloadForeground(notification);
                        startService(intent);
                        addPendingDownload(key);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    public final boolean deleteCacheFile(final String key) {
        // Returns false without a map or key, and true for any key the map holds, even when its
        // path is empty.
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        if (cacheMap.exists(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    // The callback keeps the map it was started on; onDestroy nulls cacheMap.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        public final void onDeleteFinished(boolean success) {
                            if (success) {
                                map.setFlag(key, false);
                                map.setStatus(key, CacheItemStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // The file is already gone, so flag and status are reset at once, without a
                    // DELETED broadcast.
                    cacheMap.setFlag(key, false);
                    cacheMap.setStatus(key, CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With no working map, the queries below return false, CacheItem.empty() or "" instead of
     * failing.
     */
    public final boolean containsItem(String key) {
        return (cacheMap != null) ? cacheMap.contains(key) : false;
    }

    public final boolean isCached(String key) {
        return (cacheMap != null) ? cacheMap.exists(key) : false;
    }

    public final CacheItem getCacheItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final String getItemPath(String key) {
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    public final String getItemFolder(String key) {
        return (cacheMap != null) ? cacheMap.getFolder(key) : "";
    }

    /**
     * Does nothing when no working map exists.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }
}
