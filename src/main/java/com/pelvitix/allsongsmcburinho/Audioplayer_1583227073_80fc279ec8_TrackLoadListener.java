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
		audioplayer.playTrack(item, trackResult);
	}
	
	@Override
	public final void onStatus(String status, int error)
	{
		// Only these two codes store the status text as the track error. Any other code leaves
		// trackError unchanged.
		if (error == TrackLoader.ERROR_LOADING)
		{
			audioplayer.trackError = status;
		}
		else if (error == TrackLoader.ERROR_NOT_FOUND)
		{
			audioplayer.trackError = status;
		}
	}
}
