package com.solvetra.lefa.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app file of that name, in the foreground, and
 * reports SAVED or ERROR with the extras it was started with.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs in the foreground so the write can finish in the background. The notification goes
        // on the audio_cache channel that AudioCacheService creates at start.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(name);
        String result = "ERROR";
        // If no map is registered under the name, nothing is written and ERROR is reported.
        if (map != null) {
            try {
                // MODE_PRIVATE replaces the file's old contents.
                map.write(openFileOutput(name, MODE_PRIVATE));
                result = "SAVED";
            } catch (IOException e) {
            }
        }
        // Leaves the foreground before broadcasting, whether the write worked or failed.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.solvetra.lefa.music.AudioCacheSaver.broadcast." + result).putExtras(intent));
    }
}
