/*
 * Handles the failure to get track info by closing dialog 3 and showing a long toast, filling no
 * info fields and opening no dialog 2.
 */
package com.pelvitix.allsongsmcburinho;

import android.widget.Toast;

final class Audioplayer_1583227431_f5f7c93764_TrackInfoFailure implements Runnable {
	final Audioplayer_1583227431_f5f7c93764 owner;

	Audioplayer_1583227431_f5f7c93764_TrackInfoFailure(Audioplayer_1583227431_f5f7c93764 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
