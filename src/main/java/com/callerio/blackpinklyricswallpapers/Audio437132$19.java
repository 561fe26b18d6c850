package com.callerio.blackpinklyricswallpapers;

import android.widget.Toast;

final class Audio437132$19 implements Runnable {
    Audio437132$19(Audio437132 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio437132 audio;
}
