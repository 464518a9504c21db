/*
 * Receives a track's info for the owner: closes dialog 3, cancels the info timeout, copies the
 * item's title and path and the info's artist, album and year into the owner's fields, then ends
 * the request and shows dialog 2.
 */
package com.pelvitix.allsongsmcburinho;

final class Audioplayer_1583227431_f5f7c93764_TrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1583227431_f5f7c93764 owner;
	final AudioItem item;

	Audioplayer_1583227431_f5f7c93764_TrackInfoCallback(Audioplayer_1583227431_f5f7c93764 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		this.owner.removeDialog(3);
		this.owner.cancelInfoTimeout();
		this.owner.infoTitle = this.item.title;
		// A null result blanks artist, album and year, so dialog 2 still opens with the title and
		// path.
		if (ti != null) {
			this.owner.infoArtist = ti.artist;
			this.owner.infoAlbum = ti.album;
			this.owner.infoYear = ti.year;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
		this.owner.infoComment = "";
		this.owner.infoPath = this.item.path;
		owner.removeDialog(2);
		// Set only after every field is filled and before showDialog(2), so the dialog reads a
		// complete set.
		this.owner.infoReady = true;
		this.owner.endInfoRequest();
		this.owner.showDialog(2);
	}
}
