package com.callerio.blackpinklyricswallpapers;

/**
 * Shows track info from the item alone, with every field except title and description blanked.
 * Unlike TrackDetailsCallback, prepareTrackInfo runs here before the fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio437131 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio437131 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void run() {
		owner.removeDialog(3);
		Audio437131.clearTrackDialog(owner);				
		
		Audio437131.prepareTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";       
		owner.trackInfoDescription = item.description;        
		Audio437131.updateTrackInfoViews(owner);

		owner.showingTrackInfo = true;      
		owner.showDialog(2);		    	
    }
}
