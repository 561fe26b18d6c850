package com.callerio.blackpinklyricswallpapers;

final class Audio437132$17 implements DetailsCallback {
    Audio437132$17(Audio437132 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails details) {
        this.audio.removeDialog(3);
        Audio437132.clearTrackDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Null details give empty strings rather than nulls for artist, album and year.
        if(details != null) {
            this.audio.trackInfoArtist = details.artist;
            this.audio.trackInfoAlbum = details.album;
            this.audio.trackInfoYear = details.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // Always cleared here, whatever the details hold.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio437132.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        Audio437132.prepareTrackInfo(this.audio);
        this.audio.showDialog(2);
    }

    final Audio437132 audio;
    final AudioItem item;
}
