/*
 * A plain holder with public, mutable fields; nothing here checks which of url and path is set.
 */
package com.pelvitix.allsongsmcburinho;

/**
 * One track of a playlist: its source is a url or a path, whichever its track type named.
 */
public class AudioItem {
    public String title;
    public String description;
    public String url;
    public String path;

    public AudioItem(String title, String description, String url, String path) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.path = path;
    }
}
