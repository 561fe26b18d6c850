package com.callerio.blackpinklyricswallpapers;

final class Audio437132$18 implements Runnable {
    Audio437132$18(Audio437132 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio437132.clearTrackDialog(this.audio);
        // Runs before the fields are set, unlike the details-loaded path.
        Audio437132.prepareTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio437132.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

    final Audio437132 audio;
    final AudioItem item;
}
