/*
 * Hears each status AudioCacheMap.setStatus records, with the item's key.
 */
package com.solvetra.lefa.music;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
