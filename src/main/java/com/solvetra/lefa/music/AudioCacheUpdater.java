package com.solvetra.lefa.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.solvetra.lefa.music.CacheItem.CacheItemStatus;

import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being current: the item KEY of
 * the file AUDIO_CACHE_FILENAME gets PATH, its flag and DOWNLOADED, and the file is written, in the
 * foreground. Reports SAVED or ERROR with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        // These extras use their own names, not AudioCacheService's EXTRA_ constants.
        String name = intent.getStringExtra("com.solvetra.lefa.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.solvetra.lefa.music.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(name);
            // The file is no longer registered. Reading it first means its other items are written
            // back along with this one.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file is not an error. The item starts a new file.
                if (getFileStreamPath(name).exists()) {
                    map.read(openFileInput(name));
                }
            }
            map.setPath(key, intent.getStringExtra("com.solvetra.lefa.music.extra.PATH"));
            map.setFlag(key, true);
            // A map made here has no status listener, so only a registered map can report this
            // change.
            map.setStatus(key, CacheItemStatus.DOWNLOADED);
            // setStatus used the item last, so it is written as the last line.
            map.write(openFileOutput(name, MODE_PRIVATE));
        } catch (IOException e) {
            result = "ERROR";
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.solvetra.lefa.music.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}
