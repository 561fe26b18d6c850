/*
 * Posted when a track-info lookup has no pending item. It removes the progress dialog and shows a
 * long toast saying the info could not be fetched.
 */
package com.callerio.blackpinklyricswallpapers;

import android.widget.Toast;

final class Audio437130_TrackInfoErrorRunnable
    implements Runnable
{
    final Audio437130 owner;
    
    Audio437130_TrackInfoErrorRunnable(Audio437130 owner)
    {
    	this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio437130.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
