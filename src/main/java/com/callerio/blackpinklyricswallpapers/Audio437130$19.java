package com.callerio.blackpinklyricswallpapers;

import android.widget.Toast;

final class Audio437130$19
    implements Runnable
{
    final Audio437130 audio;
    
    Audio437130$19(Audio437130 audio)
    {
    	this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast (duration 1).
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
