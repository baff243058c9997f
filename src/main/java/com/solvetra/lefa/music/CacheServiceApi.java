/*
 * Declares the calls a client bound to AudioCacheService makes through this type: lookups of an
 * item, its path and folder by key, the cache directory, setters for an item's flag, value and
 * status, and requests to download or delete.
 */
package com.solvetra.lefa.music;

import android.app.PendingIntent;

/**
 * The public methods of AudioCacheService, as a bound client calls them.
 */
public interface CacheServiceApi {
    boolean containsItem(String key);

    boolean isCached(String key);

    CacheItem getCacheItem(String key);

    String getItemPath(String key);

    String getItemFolder(String key);

    String getCacheDirectory();

    void setItemFlag(String key, boolean flag);

    void setItemValue(String key, int value);

    void setItemValueStatus(String key, int value, CacheItem.CacheItemStatus status);

    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    boolean requestDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intentplay);

    boolean deleteCacheFile(String key);
}
