/*
 * Exercises AudioCacheService's removal of cached audio under Robolectric. Each test starts the
 * service through the rule and seeds one or more entries with cache(). It then deletes an entry by
 * a start intent, by a direct call, or by pushing the cache past its size, and settles. Finally it
 * checks the file on disk, the cache state and the broadcasts the rule recorded.
 */
package com.solvetra.lefa.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solvetra.lefa.music.CacheItem.CacheItemStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    @Rule
    public final AudioCacheRunner android = new AudioCacheRunner();

    /** Puts a file (or a folder holding one) where the downloader writes key, which keeps it. */
    private String cache(AudioCacheService service, String key, boolean folder) throws Exception {
        // The seed file sits at the key's temp path, so the request below finds the data there and
        // never needs a server.
        File file = new File(service.cacheMap.getTempPath(key));
        // With folder true the temp path becomes a non-empty directory, which
        // deleteThatFailsGivesError needs so that removing the entry fails.
        if (folder) {
            file = new File(file, "inside");
        }
        // This creates the temp path's parent, or in the folder case the temp path itself as a
        // directory.
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so this catches a leftover
        // from an earlier entry.
        assertTrue(file.createNewFile());
        assertTrue(service.requestDownload(key));
        android.settle();
        assertTrue(service.isCached(key));
        return service.getItemPath(key);
    }

    @Test
    public void deleteOfDownloadedItemNeedsNoConnection() throws Exception {
        AudioCacheService service = android.start();
        String path = cache(service, "http://127.0.0.1/song.mp3", false);
        // Clearing the active network simulates being offline; the delete below must still go
        // through.
        shadowOf((ConnectivityManager) android.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        android.app.startService(new Intent(android.app, AudioCacheService.class)
                .setAction(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, "http://127.0.0.1/song.mp3"));
        android.settle();
        assertFalse(new File(path).exists());
        assertFalse(service.isCached("http://127.0.0.1/song.mp3"));
        // The entry is still returned after its file is gone, now with status READY.
        assertEquals(CacheItemStatus.READY, service.getCacheItem("http://127.0.0.1/song.mp3").status);
        assertTrue(android.actions().contains(AudioCacheService.BROADCAST_DELETED));
    }

    @Test
    public void deleteThatFailsGivesError() throws Exception {
        AudioCacheService service = android.start();
        String path = cache(service, "http://127.0.0.1/folder.mp3", true);

        // A true return only means the delete was accepted; the failure shows up as a broadcast
        // after settling.
        assertTrue(service.deleteCacheFile("http://127.0.0.1/folder.mp3"));
        android.settle();
        // Only the newest broadcast is read, so the error must be the last thing sent.
        Intent error = android.broadcasts.get(android.broadcasts.size() - 1);
        assertEquals(AudioCacheService.BROADCAST_ERROR, error.getAction());
        // The expected message is the resource string formatted with the entry's path.
        assertEquals(service.getString(R.string.unable_to_delete_file, path), error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isCached("http://127.0.0.1/folder.mp3"));
    }

    @Test
    public void deleteThatEndsAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        AudioCacheService service = android.start();
        String path = cache(service, "http://127.0.0.1/late.mp3", false);

        assertTrue(service.deleteCacheFile("http://127.0.0.1/late.mp3"));
        // The rule's teardown runs before the queued delete settles, yet the file must still be
        // removed and BROADCAST_DELETED still sent.
        android.after();
        android.settle();
        assertFalse(new File(path).exists());
        assertTrue(android.actions().contains(AudioCacheService.BROADCAST_DELETED));
    }

    @Test
    public void itemPastTheSizeEvictsLeastRecentlyUsedFile() throws Exception {
        AudioCacheService service = android.start();
        String path = cache(service, "http://127.0.0.1/old.mp3", false);
        cache(service, "http://127.0.0.1/new.mp3", false);
        // Reading old.mp3 marks it as recently used, which leaves new.mp3 as the least recently
        // used entry.
        service.getCacheItem("http://127.0.0.1/old.mp3");

        // Two cached entries plus size-1 values go one past the limit, so exactly one entry is
        // evicted. For example, a size of 10 gives 9 + 2 = 11.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 1; i++) {
            service.setItemValue("item" + i, i);
        }
        android.settle();
        assertTrue(service.containsItem("http://127.0.0.1/old.mp3"));
        assertFalse(service.containsItem("http://127.0.0.1/new.mp3"));
        assertTrue(new File(path).exists());
        // This is the path where cache() created new.mp3's file, and eviction must remove it.
        assertFalse(new File(service.cacheMap.getTempPath("http://127.0.0.1/new.mp3")).exists());
        // The eviction is reported as a delete broadcast that carries the evicted key in
        // EXTRA_FROM_URI.
        Intent deleted = android.broadcasts.get(android.broadcasts.size() - 1);
        assertEquals(AudioCacheService.BROADCAST_DELETED, deleted.getAction());
        assertEquals("http://127.0.0.1/new.mp3", deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }
}
