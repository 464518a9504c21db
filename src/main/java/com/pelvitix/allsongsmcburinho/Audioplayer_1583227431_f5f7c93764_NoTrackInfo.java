/*
 * Fills the owner's track info when none could be had: closes dialog 3, stops the info timeout and
 * ends the request, keeps only the item's title and path, and blanks artist, album, year and
 * comment.
 */
package com.pelvitix.allsongsmcburinho;

final class Audioplayer_1583227431_f5f7c93764_NoTrackInfo implements Runnable {
	final Audioplayer_1583227431_f5f7c93764 owner;
	final AudioItem item;

	Audioplayer_1583227431_f5f7c93764_NoTrackInfo(Audioplayer_1583227431_f5f7c93764 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.cancelInfoTimeout();
		this.owner.endInfoRequest();
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoComment = "";
		this.owner.infoPath = this.item.path;
		// Removing dialog 2 first makes showDialog build it again from the new fields instead of
		// reusing an earlier instance.
		owner.removeDialog(2);
		this.owner.infoReady = true;
		this.owner.showDialog(2);
	}
}
