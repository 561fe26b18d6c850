package com.callerio.blackpinklyricswallpapers;

final class Audio437130$17 implements DetailsCallback
{
    final Audio437130 audio;
    final AudioItem item;
    
    Audio437130$17(Audio437130 audio, AudioItem audioitem)
    {
    	this.audio = audio;
    	item = audioitem;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails trackdetails)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio437130.clearTrackDialog(audio);
        audio.trackInfoTitle = item.title;
        // Without details, artist, album and year are blanked so values from an earlier track do
        // not linger. The shoutcast field is always cleared.
        if(trackdetails != null)
        {
            audio.trackInfoArtist = trackdetails.artist;
            audio.trackInfoAlbum = trackdetails.album;
            audio.trackInfoYear = trackdetails.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio437130.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio437130.prepareTrackInfo(audio);
        audio.showDialog(2);
    }
}
