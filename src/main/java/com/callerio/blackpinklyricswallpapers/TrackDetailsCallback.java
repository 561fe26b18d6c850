package com.callerio.blackpinklyricswallpapers;

final class TrackDetailsCallback implements DetailsCallback {
	final Audio437131 owner;
	final AudioItem item;
	
	TrackDetailsCallback(Audio437131 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onDetailsLoaded(TrackDetails trackDetails) {
		owner.removeDialog(3);							
		
		Audio437131.clearTrackDialog(owner);
		owner.trackInfoTitle = item.title;
		
		// Null details blank the artist, album and year, so values from the previous track are not
		// carried over.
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
		Audio437131.updateTrackInfoViews(owner);

		owner.showingTrackInfo = true;
		Audio437131.prepareTrackInfo(owner);
		owner.showDialog(2);			
	}
}
