package com.callerio.blackpinklyricswallpapers;

final class Audio437132$16 implements ShoutcastInfoTask.ItemCallback {
    Audio437132$16(Audio437132 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onTrackError(String message, int code) {
        // Only codes -3 and -1 keep the message. Other errors are dropped.
        if(code == -3 || code == -1) {
            this.audio.lastErrorHtml = message;
        }

    }

    final Audio437132 audio;
    final AudioItem item;
}
