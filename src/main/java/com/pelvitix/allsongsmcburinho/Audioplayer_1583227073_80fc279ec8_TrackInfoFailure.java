/*
 * Posted either by the 15 s timeout or at once when the retriever throws. It changes no track
 * fields and leaves the retriever to endInfoRequest.
 */
package com.pelvitix.allsongsmcburinho;

import android.widget.Toast;

final class Audioplayer_1583227073_80fc279ec8_TrackInfoFailure implements Runnable
{
	final Audioplayer_1583227073_80fc279ec8 audioplayer;
	
	Audioplayer_1583227073_80fc279ec8_TrackInfoFailure(Audioplayer_1583227073_80fc279ec8 audioplayer)
	{
		this.audioplayer = audioplayer;
	}
	
	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast saying track info could not be fetched.
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
