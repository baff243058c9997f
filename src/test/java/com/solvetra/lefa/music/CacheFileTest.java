/*
 * Tests how the service saves, loads, switches and merges cache files, and how a download that
 * ends after a switch gets stored. Each test begins with startWithSavedFile, which leaves one
 * saved item and no recorded broadcasts. It then starts commands, settles, and checks the
 * broadcast order, the current cacheMap, the registered maps and the files on disk.
 */
package com.solvetra.lefa.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.solvetra.lefa.music.CacheItem.CacheItemStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

    @Rule
    public final AudioCacheRunner android = new AudioCacheRunner();

    private Intent command(String action, String filename) {
        return new Intent(android.app, AudioCacheService.class).setAction(action).putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    }

    /** Makes filename current with one item in it, saved. */
    private AudioCacheService startWithSavedFile(String filename, String key) {
        AudioCacheService service = android.start();
        service.switchCacheFile(filename, false);
        service.setItemValueStatus(key, 5, CacheItemStatus.READY);
        android.app.startService(command(AudioCacheService.ACTION_SAVE_CACHE, filename));
        android.settle();
        assertTrue(android.actions().contains(AudioCacheService.BROADCAST_SAVED));
        // Cleared so that each test sees only the broadcasts its own steps cause.
        android.broadcasts.clear();
        return service;
    }

    @Test
    public void saveOnlyIfChangedThenLoadAndMissingFile() {
        AudioCacheService service = startWithSavedFile("saved", "a");
        // Nothing changed since the save, so with ONLY_IF_CHANGED no SAVED may arrive.
        android.app.startService(command(AudioCacheService.ACTION_SAVE_CACHE, "").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        android.settle();
        assertFalse(android.actions().contains(AudioCacheService.BROADCAST_SAVED));

        AudioCacheMap before = service.cacheMap;
        android.app.startService(command(AudioCacheService.ACTION_LOAD_CACHE, "saved"));
        android.settle();
        // Loading replaces cacheMap with a new map read from the file, holding a with value 5.
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_LOADED), android.actions());
        assertNotSame(before, service.cacheMap);
        assertEquals(5, service.getCacheItem("a").value);

        android.app.startService(command(AudioCacheService.ACTION_LOAD_CACHE, "missing"));
        android.settle();
        // LOADED stays at index 0, so the result for the missing file is the second action.
        assertEquals(AudioCacheService.BROADCAST_ERROR, android.actions().get(1));
    }

    @Test
    public void switchToUnregisteredFileAdoptsLoadedMapKeepingChanges() {
        AudioCacheService service = startWithSavedFile("library", "a");
        // With no map registered for library, the switch has to load the file, so a is missing
        // until settle runs that load.
        AudioCacheService.registerCacheMap("library", null);

        service.switchCacheFile("library", false);
        assertFalse(service.containsItem("a"));
        // Set while the load is pending; after settling it must sit next to the loaded a.
        service.setItemStatus("b", CacheItemStatus.QUEUED);
        android.settle();
        assertTrue(android.actions().contains(AudioCacheService.BROADCAST_LOADED));
        assertTrue(service.containsItem("a"));
        assertEquals(CacheItemStatus.QUEUED, service.getCacheItem("b").status);
    }

    @Test
    public void loadWaitsForSaveOfSameFile() {
        AudioCacheService service = startWithSavedFile("pending", "a");
        service.setItemValue("b", 6);

        // Calling onStartCommand directly queues what the service starts without running it, so
        // the test can see that only the saver is queued and the load is held back.
        service.onStartCommand(command(AudioCacheService.ACTION_SAVE_CACHE, "pending"), 0, 1);
        service.onStartCommand(command(AudioCacheService.ACTION_LOAD_CACHE, "pending"), 0, 2);
        Intent saver = shadowOf(android.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(android.app).getNextStartedService());
        // getNextStartedService removed the saver's intent, so it is started again for settle to
        // run.
        android.app.startService(saver);
        android.settle();
        // The load runs after the save, and b, set before saving, survives in the registered map.
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED), android.actions());
        assertEquals(6, AudioCacheService.getCacheMap("pending").getItem("b").value);
    }

    @Test
    public void mergeAndDeleteFoldsOldFileIntoCurrent() {
        AudioCacheService service = startWithSavedFile("old", "a");
        service.switchCacheFile("current", false);
        service.setItemStatus("b", CacheItemStatus.READY);
        android.settle();

        android.app.startService(new Intent(android.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "old")
                .putExtra("com.solvetra.lefa.music.extra.MERGE_AND_DELETE", true));
        android.settle();
        assertTrue(android.actions().contains(AudioCacheService.BROADCAST_LOADED));
        assertTrue(service.containsItem("a"));
        assertTrue(service.containsItem("b"));
        // Afterwards current keeps its map object, old is unregistered and its file gone, and a
        // notfound_old preference is set.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current"));
        assertNull(AudioCacheService.getCacheMap("old"));
        assertFalse(android.app.getFileStreamPath("old").exists());
        assertTrue(android.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedByUpdater() throws Exception {
        AudioCacheService service = startWithSavedFile("late", "a");
        String key = "http://127.0.0.1/late.mp3";
        // A file already at the download target makes FileDownloader report DOWNLOADED without
        // connecting unless OVERWRITE is set, so no server is needed at this address.
        File kept = new File(service.cacheMap.getTempPath(key));
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());

        assertTrue(service.requestDownload(key));
        // Switching before settle makes the download finish while later is the current file.
        service.switchCacheFile("later", false);
        android.settle();
        assertTrue(android.actions().contains(AudioCacheService.BROADCAST_DOWNLOADED));
        assertFalse(service.containsItem(key));
        AudioCacheMap late = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        late.read(android.app.openFileInput("late"));
        assertTrue(late.exists(key));
        assertEquals(CacheItemStatus.DOWNLOADED, late.getItem(key).status);
        // AudioCacheService itself must have called stopForeground by the end.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
