/*
 * Posted on the main thread when the retriever found no artist, album or year. It closes the
 * progress dialog, ends the request and opens dialog 2 from the item.
 */
package com.pelvitix.allsongsmcburinho;

final class Audioplayer_1583227073_80fc279ec8_NoTrackInfo implements Runnable
{
	final Audioplayer_1583227073_80fc279ec8 audioplayer;
	final AudioItem item;
	
	Audioplayer_1583227073_80fc279ec8_NoTrackInfo(Audioplayer_1583227073_80fc279ec8 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// This is the fallback when no track info is available. Only the title and URL come from
		// the item, and the other fields are cleared before dialog 2 opens.
		audioplayer.removeDialog(3);
		audioplayer.cancelInfoTimeout();
		audioplayer.endInfoRequest();
		audioplayer.trackTitle = item.title;
		audioplayer.trackArtist = "";
		audioplayer.trackAlbum = "";
		audioplayer.trackYear = "";
		audioplayer.trackComment = "";
		audioplayer.trackUrl = item.url;
		// Dropping the cached dialog makes showDialog build a new one from the new fields.
		audioplayer.removeDialog(2);
		audioplayer.trackInfoLoaded = true;
		audioplayer.showDialog(2);
	}
}
