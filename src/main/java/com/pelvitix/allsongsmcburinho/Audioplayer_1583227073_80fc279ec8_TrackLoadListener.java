/*
 * Connects one tapped item's load result to its player: a loaded track goes to playTrack, and an
 * error status records the file name in failedFilename.
 */
package com.pelvitix.allsongsmcburinho;

final class Audioplayer_1583227073_80fc279ec8_TrackLoadListener implements TrackLoader.TrackLoadListener
{
	final Audioplayer_1583227073_80fc279ec8 audioplayer;
	final AudioItem item;
	
	Audioplayer_1583227073_80fc279ec8_TrackLoadListener(Audioplayer_1583227073_80fc279ec8 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(TrackResult trackResult)
	{
		// The item is only passed along; playTrack in the base class plays trackResult alone.
		audioplayer.playTrack(item, trackResult);
	}
	
	@Override
	public final void onStatus(String filename, int status)
	{
		// Only these two codes record the filename. Any other code leaves failedFilename
		// unchanged.
		if (status == TrackLoader.ERROR_LOADING)
		{
			audioplayer.failedFilename = filename;
		}
		else if (status == TrackLoader.ERROR_NOT_FOUND)
		{
			audioplayer.failedFilename = filename;
		}
	}
}
