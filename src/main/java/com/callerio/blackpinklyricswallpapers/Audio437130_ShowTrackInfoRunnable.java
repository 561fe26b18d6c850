/*
 * Runnable, posted to the main thread, that ends a track-info lookup for which no details could be
 * read. It removes the progress dialog, clears the owner's task and pending item, fills the
 * owner's info fields from the item alone, and shows the info dialog with its scroll reset.
 */
package com.callerio.blackpinklyricswallpapers;

final class Audio437130_ShowTrackInfoRunnable
    implements Runnable
{
    final Audio437130 owner;
    final AudioItem item;
    
    Audio437130_ShowTrackInfoRunnable(Audio437130 owner, AudioItem item)
    {
    	this.owner = owner;
    	this.item = item;
    }

    @Override
    public final void run()
    {
        // Used when no details are available: only title and description are filled, and every
        // other field is blanked before the track-info dialog is shown.
        owner.removeDialog(Audio437130.DIALOG_GETTING_TRACK_INFO);
        Audio437130.clearTrackInfoTask(owner);
        Audio437130.clearPendingTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio437130.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio437130.DIALOG_TRACK_INFO);
    }
}
