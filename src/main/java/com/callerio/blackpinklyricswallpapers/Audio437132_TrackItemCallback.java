/*
 * Forwards a shoutcast lookup's outcome for one item to the owner. Track info goes to
 * showTrackInfo along with the item. An error only records the failing URL and opens no dialog.
 */
package com.callerio.blackpinklyricswallpapers;

final class Audio437132_TrackItemCallback implements ShoutcastInfoTask.ItemCallback {
    Audio437132_TrackItemCallback(Audio437132 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onTrackError(String url, int code) {
        // Only parse and I/O failures keep the stream's URL. Other errors are dropped.
        if(code == ShoutcastInfoTask.ERROR_PARSE || code == ShoutcastInfoTask.ERROR_IO) {
            this.owner.lastErrorUrl = url;
        }

    }

    final Audio437132 owner;
    final AudioItem item;
}
