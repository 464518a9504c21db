/*
 * Pairs setters for an entry's size, status and flag with getters for the entry, whether it is
 * present or cached, its paths and the cache directory. setItemSizeAndStatus sets both fields in
 * one call, and setCurrentCache takes a cache file name.
 */
package com.pelvitix.allsongsmcburinho;

/**
 * What a client that bound AudioCacheService may read and set in the current cache.
 */
public interface AudioCacheApi {
    void setItemSize(String key, int size);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean flag);

    void setCurrentCache(String filename);

    String getCacheDirectory();

    CacheItem getItem(String uri);

    boolean containsItem(String uri);

    boolean isCached(String uri);

    String getItemPath(String uri);

    String getItemTempPath(String uri);
}
