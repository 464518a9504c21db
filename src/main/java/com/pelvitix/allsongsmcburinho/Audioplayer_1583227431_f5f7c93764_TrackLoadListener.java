/*
 * Binds TrackLoader's callbacks, which carry no item, to one AudioItem so the owner gets it; both
 * run on the main thread, where TrackLoader posts them.
 */
package com.pelvitix.allsongsmcburinho;

/**
 * Forwards the loaded track together with the item it was requested for.
 */
final class Audioplayer_1583227431_f5f7c93764_TrackLoadListener implements TrackLoader.TrackLoadListener {
	final Audioplayer_1583227431_f5f7c93764 owner;
	final AudioItem item;

	Audioplayer_1583227431_f5f7c93764_TrackLoadListener(Audioplayer_1583227431_f5f7c93764 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackResult tr) {
		// The TrackResult holds an already prepared MediaPlayer, which playTrack receives along
		// with the item.
		this.owner.playTrack(this.item, tr);
	}

	@Override
	public final void onStatus(String filename, int status) {
		// Only statuses -3 and -1 record the filename. Other statuses leave failedFilename
		// unchanged.
		if (status == TrackLoader.ERROR_LOADING || status == TrackLoader.ERROR_NOT_FOUND)
			this.owner.failedFilename = filename;
	}
}
