/*
 * Dismisses the loading dialog and shows a long toast saying track info couldn't be got. The
 * owner's fields, task and pending item are left untouched.
 */
package com.callerio.blackpinklyricswallpapers;

import android.widget.Toast;

final class Audio437132_TrackInfoErrorRunnable implements Runnable {
    Audio437132_TrackInfoErrorRunnable(Audio437132 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio437132.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio437132 owner;
}
