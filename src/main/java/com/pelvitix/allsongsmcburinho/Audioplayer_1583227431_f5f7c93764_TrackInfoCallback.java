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
		Audioplayer_1583227431_f5f7c93764.access$5300(this.owner);
		this.owner.infoTitle = this.item.title;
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
		Audioplayer_1583227431_f5f7c93764.access$5100(owner);
		// Set only after every field is filled and before showDialog(2), so the dialog reads a
		// complete set.
		this.owner.infoReady = true;
		Audioplayer_1583227431_f5f7c93764.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
