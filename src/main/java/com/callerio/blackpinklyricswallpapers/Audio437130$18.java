package com.callerio.blackpinklyricswallpapers;

final class Audio437130$18
    implements Runnable
{
    final Audio437130 audio;
    final AudioItem item;
    
    Audio437130$18(Audio437130 audio, AudioItem audioitem)
    {
    	this.audio = audio;
    	item = audioitem;
    }

    @Override
    public final void run()
    {
        // Used when no details are available: only title and description are filled, and every
        // other field is blanked before dialog 2 is shown.
        audio.removeDialog(3);
        Audio437130.clearTrackDialog(audio);
        Audio437130.prepareTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio437130.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
