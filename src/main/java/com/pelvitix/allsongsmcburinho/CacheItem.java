/*
 * A mutable record for one cached uri; a new one, which is all createEmpty returns, is READY with
 * size 0, an empty path and flag false.
 */
package com.pelvitix.allsongsmcburinho;

/**
 * One entry of an AudioCacheMap: where its file is, how large it is, its download status and the
 * flag that says the file is downloaded.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheStatus status = CacheStatus.READY;
    public int size;
    public String path = "";
    public boolean flag;

    public static CacheItem createEmpty() {
        return new CacheItem();
    }
}
