package com.solvetra.lefa.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file named FILENAME into a new AudioCacheMap, registers it under that name and
 * reports LOADED, FILE_NOT_FOUND or ERROR with the extras it was started with.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // Built with the service's default size and no delete listener. If the file holds more
            // items than that size, only the last lines are kept, and dropped items that were
            // downloaded have their files deleted.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(openFileInput(name));
            AudioCacheService.registerCacheMap(name, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The starting extras are sent back so that a receiver can tell which file the result is
        // for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.solvetra.lefa.music.AudioCacheLoader.broadcast." + result).putExtras(intent));
    }
}
