/*
 * Receives the uri that keys the entry and the status it moved to.
 */
package com.pelvitix.allsongsmcburinho;

/**
 * Told of each status change of a cache entry.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
