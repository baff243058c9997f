package com.solvetra.lefa.music;

/**
 * One entry of an AudioCacheMap: where the item's file is, a value the app keeps for it, whether
 * its file was downloaded (flag) and its status.
 */
public class CacheItem {

    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Empty rather than null, so a written line never holds the text null in this field.
     */
    public String path = "";
    public int value;
    public boolean flag;
    public CacheItemStatus status = CacheItemStatus.READY;

    /**
     * Returns a new item on each call, so a caller changing it touches nothing else.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
