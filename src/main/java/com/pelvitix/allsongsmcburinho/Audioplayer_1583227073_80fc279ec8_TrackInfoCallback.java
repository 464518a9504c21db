/*
 * Receives extracted metadata on the main thread and closes the progress dialog. It stops the
 * timeout, stores the item's title and url with the metadata in the player's fields, and shows
 * dialog 2 afresh.
 */
package com.pelvitix.allsongsmcburinho;

final class Audioplayer_1583227073_80fc279ec8_TrackInfoCallback implements TrackInfoCallback
{
	final Audioplayer_1583227073_80fc279ec8 audioplayer;
	final AudioItem item;
	
	Audioplayer_1583227073_80fc279ec8_TrackInfoCallback(Audioplayer_1583227073_80fc279ec8 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audioplayer.removeDialog(3);
		// Cancelling here keeps the 15 s failure toast from appearing after the info has shown.
		audioplayer.cancelInfoTimeout();
		audioplayer.trackTitle = item.title;
		// Artist, album and year come from trackInfo when present. Otherwise they are blanked so
		// values from a previous track do not remain.
		if (trackInfo != null)
		{
			audioplayer.trackArtist = trackInfo.artist;
			audioplayer.trackAlbum = trackInfo.album;
			audioplayer.trackYear = trackInfo.year;
		}
		else
		{
			audioplayer.trackArtist = "";
			audioplayer.trackAlbum = "";
			audioplayer.trackYear = "";
		}					
		audioplayer.trackComment = "";
		audioplayer.trackUrl = item.url;
		// Removing the cached dialog makes showDialog rebuild it from the new fields.
		audioplayer.removeDialog(2);
		// The flag is set before dialog 2 is shown, so the dialog sees the fields filled in.
		audioplayer.trackInfoLoaded = true;
		audioplayer.endInfoRequest();
		audioplayer.showDialog(2);
	}
}
