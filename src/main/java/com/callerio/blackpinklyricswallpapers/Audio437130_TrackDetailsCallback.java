/*
 * Receives the result of a details task for one item and turns it into the owner's track-info
 * dialog. It drops the progress dialog and the task, copies title and description from the item
 * and the tags from the result, resets the scroll, and shows the info dialog.
 */
package com.callerio.blackpinklyricswallpapers;

final class Audio437130_TrackDetailsCallback implements DetailsCallback
{
    final Audio437130 owner;
    final AudioItem item;
    
    Audio437130_TrackDetailsCallback(Audio437130 owner, AudioItem item)
    {
    	this.owner = owner;
    	this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails trackDetails)
    {
        owner.removeDialog(Audio437130.DIALOG_GETTING_TRACK_INFO);
        Audio437130.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // Without details, artist, album and year are blanked so values from an earlier track do
        // not linger. The shoutcast field is always cleared.
        if(trackDetails != null)
        {
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
            owner.trackInfoYear = trackDetails.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio437130.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // The pending item is cleared only once all the fields are set, just before the info
        // dialog is shown.
        Audio437130.clearPendingTrackInfoItem(owner);
        owner.showDialog(Audio437130.DIALOG_TRACK_INFO);
    }
}
