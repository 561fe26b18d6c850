package com.callerio.blackpinklyricswallpapers;

final class Audio437130$16 implements ShoutcastInfoTask.ItemCallback
{
    final Audio437130 audio;
    final AudioItem item;
    
    Audio437130$16(Audio437130 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onTrackError(String s, int i)
    {
        // Only error codes -3 and -1 keep their message; all other codes are ignored.
        if(i == -3 || i == -1)
            audio.lastErrorHtml = s;
    }
}
