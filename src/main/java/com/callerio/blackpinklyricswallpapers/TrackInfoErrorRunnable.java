/*
 * Hides the owner's progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.callerio.blackpinklyricswallpapers;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio437131 owner;
	
	TrackInfoErrorRunnable(Audio437131 owner) {
		this.owner = owner;
	}
	
	@Override
    public final void run() {
		owner.removeDialog(Audio437131.DIALOG_PROGRESS_INFINITE);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
