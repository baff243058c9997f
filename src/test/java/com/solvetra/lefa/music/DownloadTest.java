/*
 * Drives real HTTP downloads through AudioCacheService against a local HttpServer that the rule's
 * serve() starts with one content type and body. Keys are built from the server's bound port, and
 * the After hook stops the server. The tests cover a full download followed by a repeat request,
 * an HTML reply rejected as an error, and a request refused while offline.
 */
package com.solvetra.lefa.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solvetra.lefa.music.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public final AudioCacheRunner android = new AudioCacheRunner();
    /**
     * Left null by tests that never serve, which is why stopServer checks it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private String uri(String path) {
        // Uses the server's bound port, so server must be assigned before any key is built.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadLandsThenIsAlreadyInCacheWithoutForeground() throws Exception {
        // 200000 bytes of value 7, compared byte for byte with the stored file.
        byte[] body = new byte[200000];
        Arrays.fill(body, (byte) 7);
        server = AudioCacheRunner.serve("audio/mpeg", body);
        AudioCacheService service = android.start();
        // Switching the cache file first is what makes the "downloads" file stream exist, as
        // checked further down.
        service.switchCacheFile("downloads", false);
        android.settle();
        String key = uri("/song.mp3");
        // Passed to download; once the download finishes, the app must have started an activity
        // with action "play".
        PendingIntent play = PendingIntent.getActivity(android.app, 0, new Intent("play"), 0);

        assertTrue(service.download(key, false, true, play));
        android.settle();
        assertArrayEquals(body, Files.readAllBytes(Paths.get(service.getItemPath(key))));
        // The item is stored directly in the cache directory, not in a subfolder.
        assertEquals(service.getCacheDirectory(), service.getItemFolder(key));
        assertTrue(service.isCached(key));
        assertEquals(CacheItemStatus.DOWNLOADED, service.getCacheItem(key).status);
        assertTrue(android.actions().contains(AudioCacheService.BROADCAST_DOWNLOADED));
        assertEquals("play", shadowOf(android.app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(android.app.getFileStreamPath("downloads").exists());

        // Clearing the recorded broadcasts lets the checks below see only what the repeat request
        // sent.
        android.broadcasts.clear();
        assertTrue(service.requestDownload(key));
        android.settle();
        assertTrue(android.actions().contains(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
        // A repeat request for a cached key sends BROADCAST_ALREADY_IN_CACHE and leaves the status
        // READY, with foreground stopped again.
        assertEquals(CacheItemStatus.READY, service.getCacheItem(key).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlReplyGivesError() throws Exception {
        // An HTML content type must end with status ERROR, no cached file, and an error broadcast.
        server = AudioCacheRunner.serve("text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        AudioCacheService service = android.start();
        String key = uri("/page");

        assertTrue(service.requestDownload(key));
        android.settle();
        assertEquals(CacheItemStatus.ERROR, service.getCacheItem(key).status);
        assertFalse(service.isCached(key));
        assertTrue(android.actions().contains(AudioCacheService.BROADCAST_ERROR));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void noConnectionStartsNothing() {
        AudioCacheService service = android.start();
        shadowOf((ConnectivityManager) android.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // With no active network the request returns false, and no service start or foreground
        // notification follows.
        assertFalse(service.requestDownload("http://127.0.0.1/song.mp3"));
        assertNull(shadowOf(android.app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
