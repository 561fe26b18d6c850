/*
 * Wraps AudioManager's two focus APIs for AudioService. The AudioFocusRequest overloads serve API
 * 26 and later; the listener-based ones serve older versions, where this object itself is the
 * registered listener. Focus changes arrive here and go unchanged to the service's
 * onAudioFocusChange, which decides whether to duck, pause or resume.
 */
package com.callerio.blackpinklyricswallpapers;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks for and gives up audio focus for a service, and tells it of focus changes. Each call is
 * true only when the system granted it.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Before API 26: the duration hint, such as AUDIOFOCUS_GAIN, for the music stream. */
    boolean requestFocus(int durationHint) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Needs the same request object that gained focus; AudioService keeps one in buildFocusRequest
     * for this.
     */
    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        // Unregisters this object, which is the listener the older requestFocus overload passed.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        service.onAudioFocusChange(focusChange);
    }
}
