package com.callerio.blackpinklyricswallpapers;

/**
 * Shows track info from the item alone, with every field except title and description blanked.
 * Unlike TrackDetailsCallback, clearPendingItem runs here before the fields are set.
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
		owner.removeDialog(Audio437131.DIALOG_PROGRESS_INFINITE);
		Audio437131.clearPendingTask(owner);				
		
		Audio437131.clearPendingItem(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";       
		owner.trackInfoDescription = item.description;        
		Audio437131.resetTrackInfoScroll(owner);

		owner.showingTrackInfo = true;      
		owner.showDialog(Audio437131.DIALOG_INFO);		    	
    }
}
