/*
 * Fills the owner's track-info fields from the item and the loaded details, hides the progress
 * dialog and shows the info dialog. A null TrackDetails leaves artist, album and year blank, and
 * the Shoutcast field is always blank. The pending item is cleared only after every field is set.
 */
package com.callerio.blackpinklyricswallpapers;

final class TrackDetailsCallback implements DetailsCallback {
	final Audio437131 owner;
	final AudioItem item;
	
	TrackDetailsCallback(Audio437131 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDetailsLoaded(TrackDetails trackDetails) {
		owner.removeDialog(Audio437131.DIALOG_PROGRESS_INFINITE);							
		
		Audio437131.clearPendingTask(owner);
		owner.trackInfoTitle = item.title;
		
		if (trackDetails != null) {
			owner.trackInfoArtist = trackDetails.artist;
			owner.trackInfoAlbum = trackDetails.album;
			owner.trackInfoYear = trackDetails.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;		
		Audio437131.resetTrackInfoScroll(owner);

		owner.showingTrackInfo = true;
		Audio437131.clearPendingItem(owner);
		owner.showDialog(Audio437131.DIALOG_INFO);			
	}
}
