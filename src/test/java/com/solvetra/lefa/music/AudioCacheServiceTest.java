/*
 * Checks, through the bound interface, that starting the service creates the audio_cache
 * notification channel and that items a client sets can be read back. It also checks that a status
 * change is broadcast with the status name and the item's key.
 */
package com.solvetra.lefa.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solvetra.lefa.music.CacheItem.CacheItemStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Rule
    public final AudioCacheRunner android = new AudioCacheRunner();

    @Test
    public void startCreatesChannelAndBoundClientSetsItems() {
        AudioCacheService service = android.start();
        NotificationManager manager = (NotificationManager) android.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));

        // onBind returns the ServiceBinder holding the service; the cast is unchecked because the
        // type argument is erased.
        @SuppressWarnings("unchecked")
        CacheServiceApi api = ((ServiceBinder<CacheServiceApi>) service.onBind(new Intent(android.app, AudioCacheService.class))).getService();
        api.setItemValueStatus("song", 7, CacheItemStatus.QUEUED);
        api.setItemFlag("song", true);
        // Local broadcasts are delivered on the main looper, so they are recorded only after
        // settling.
        android.settle();

        assertTrue(api.containsItem("song"));
        assertTrue(api.isCached("song"));
        assertEquals(7, api.getCacheItem("song").value);
        assertFalse(api.containsItem("other"));
        // Index 0 holds only if starting sent none of the recorded broadcasts.
        Intent change = android.broadcasts.get(0);
        assertEquals(AudioCacheService.BROADCAST_STATUS_CHANGE, change.getAction());
        assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals("song", change.getStringExtra(AudioCacheService.EXTRA_FILE));
    }
}
