/*
 * Connects a stream-info task to its owner. A result goes to owner.showTrackInfo for the same
 * item, and a failure may record the failing URL in owner.lastErrorUrl.
 */
package com.callerio.blackpinklyricswallpapers;

final class Audio437130_TrackItemCallback implements ShoutcastInfoTask.ItemCallback
{
    final Audio437130 owner;
    final AudioItem item;
    
    Audio437130_TrackItemCallback(Audio437130 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onTrackError(String url, int code)
    {
        // Only parse and I/O failures keep the stream's URL; all other codes are ignored.
        if(code == ShoutcastInfoTask.ERROR_PARSE || code == ShoutcastInfoTask.ERROR_IO)
            owner.lastErrorUrl = url;
    }
}
