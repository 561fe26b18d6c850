/*
 * Shows the track-info dialog for an item from the item alone. It removes the loading dialog and
 * clears the owner's task and pending item, then fills the owner's fields and opens the dialog.
 */
package com.callerio.blackpinklyricswallpapers;

final class Audio437132_ShowTrackInfoRunnable implements Runnable {
    Audio437132_ShowTrackInfoRunnable(Audio437132 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio437132.DIALOG_GETTING_TRACK_INFO);
        Audio437132.clearTrackInfoTask(this.owner);
        // Runs before the fields are set, unlike the details-loaded path.
        Audio437132.clearPendingTrackInfoItem(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Without fetched details, artist, album, year and shoutcast are set blank, and only title
        // and description come from the item.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio437132.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio437132.DIALOG_TRACK_INFO);
    }

    final Audio437132 owner;
    final AudioItem item;
}
