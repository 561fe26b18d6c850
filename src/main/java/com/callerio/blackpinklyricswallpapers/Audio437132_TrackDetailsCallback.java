/*
 * Handles fetched details for one item by filling the owner's track-info fields and showing the
 * track-info dialog in place of the loading one. Title and description always come from the item,
 * and artist, album and year come from the details. The owner's task is cleared first, and its
 * pending item only after the fields are set.
 */
package com.callerio.blackpinklyricswallpapers;

final class Audio437132_TrackDetailsCallback implements DetailsCallback {
    Audio437132_TrackDetailsCallback(Audio437132 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails details) {
        this.owner.removeDialog(Audio437132.DIALOG_GETTING_TRACK_INFO);
        Audio437132.clearTrackInfoTask(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Null details give empty strings rather than nulls for artist, album and year.
        if(details != null) {
            this.owner.trackInfoArtist = details.artist;
            this.owner.trackInfoAlbum = details.album;
            this.owner.trackInfoYear = details.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // Always cleared here, whatever the details hold.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll is reset before showingTrackInfo is set, so a newly shown dialog starts at
        // the top.
        Audio437132.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio437132.clearPendingTrackInfoItem(this.owner);
        this.owner.showDialog(Audio437132.DIALOG_TRACK_INFO);
    }

    final Audio437132 owner;
    final AudioItem item;
}
