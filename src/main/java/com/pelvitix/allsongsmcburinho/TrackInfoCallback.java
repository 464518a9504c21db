/*
 * Called with a TrackInfo or null; the shown implementation blanks its fields on null.
 */
package com.pelvitix.allsongsmcburinho;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
