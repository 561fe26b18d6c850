/*
 * Plays soundboard clips as a service built on AudioService, supplying its own action strings,
 * notification id, player type and transient audio focus handling. Commands arrive as intents in
 * onStartCommand, which matches the action string and calls the inherited play, pause, skip, stop,
 * rewind and URL methods. The noisy-audio receiver sends a pause intent through that same path.
 * Focus is requested and released through audioFocusHelper, and the shared audioFocus field
 * records whether focus is held, so repeated calls do nothing. Most playback callbacks are empty;
 * onPrepared sets the Playing state, refreshes the notification and starts output.
 */
package com.callerio.blackpinklyricswallpapers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Controls playback of soundboard clips.
 */
public class SoundboardService extends AudioService {

    /**
     * Built on first use by buildFocusRequest on API 26 and up, then reused, so releasing focus
     * passes the same object that requested it.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.callerio.blackpinklyricswallpapers.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.callerio.blackpinklyricswallpapers.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.callerio.blackpinklyricswallpapers.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.callerio.blackpinklyricswallpapers.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.callerio.blackpinklyricswallpapers.soundboard.action.REWIND";
    }

    @Override
    final void play(Intent intent) {
        // Restart the clip from the beginning if it is already playing
        if (state == AudioService.PlaybackState.Playing &&
                player != null && player.supports(PlayerCapabilities.Capability.SEEK_TO)) {
            player.seekTo(0);
        }
        // Runs after the seek, so the inherited play sees a playing clip already moved back to its
        // start.
        super.play(intent);
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            // Gain is transient with ducking allowed. Delayed gain is accepted, which the builder
            // only allows when a listener is set, here audioFocusHelper. Both callers check that
            // audioFocusHelper is non-null before reaching this point.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(audioFocusHelper).build();
        }
        return focusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26, so older versions request focus by type
        // alone. In both branches audioFocus becomes Focused only when the helper reports success,
        // and nothing is requested while focus is already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null &&
                    audioFocusHelper.requestFocus(buildFocusRequest())) {
                audioFocus = AudioService.AudioFocus.Focused;
            }
        } else {
            if (audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null &&
                    audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                audioFocus = AudioService.AudioFocus.Focused;
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        // Mirrors requestAudioFocus: focus is released only while Focused, and on API 26 and up
        // the cached request is passed so the release matches the earlier request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioService.AudioFocus.Focused && audioFocusHelper != null
                    && audioFocusHelper.abandonFocus(buildFocusRequest())) {
                audioFocus = AudioService.AudioFocus.NoFocus;
            }
        } else {
            if (audioFocus == AudioService.AudioFocus.Focused && audioFocusHelper != null
                    && audioFocusHelper.abandonFocus()) {
                audioFocus = AudioService.AudioFocus.NoFocus;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    // The BroadcastReceiver that handles becoming noisy
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Routed through onStartCommand, which matches the pause action string and calls
                // pause(true), so unplugging headphones pauses playback the same way a user
                // command does.
                Intent i = new Intent(getPauseAction(), null, context, AudioService.class);
                i.putExtra("com.callerio.blackpinklyricswallpapers.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(i, 0, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context. Any failure is swallowed, so service creation
            // still completes.
            getApplicationContext().registerReceiver(noisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
            // Ignore exceptions
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is caught here, for example when registration failed in onCreate.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            // Ignore exceptions
        }
    }

    @Override
    protected final void onPlaybackStopped() {
        // Nothing to do
    }

    @Override
    protected final void onPlaybackSkipped() {
        // Nothing to do
    }

    @Override
    protected final void onPlaybackPaused() {
        // Nothing to do
    }

    @Override
    protected final void onPlaybackRewound() {
        // Nothing to do
    }

    @Override
    protected final void onTitleChanged(String title) {
        // Nothing to do
    }

    @Override
    protected final void onProgress(String title, long progress) {
        // Nothing to do
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called once the player has finished preparing. The notification shows the track title
        // followed by the localized playing text in parentheses.
        setState(AudioService.PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle intents
        if (intent != null) {
            final String action = intent.getAction();
            // These literals equal the strings returned by the get...Action methods. URL,
            // PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter here. Unknown actions and null
            // intents do nothing.
            if ("com.callerio.blackpinklyricswallpapers.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.callerio.blackpinklyricswallpapers.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.callerio.blackpinklyricswallpapers.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.callerio.blackpinklyricswallpapers.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.callerio.blackpinklyricswallpapers.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.callerio.blackpinklyricswallpapers.soundboard.action.URL".equals(action)) {
                playFromUrl(intent);
            } else if ("com.callerio.blackpinklyricswallpapers.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.callerio.blackpinklyricswallpapers.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // With START_NOT_STICKY, a service killed by the system is not recreated until a new
        // intent arrives.
        return Service.START_NOT_STICKY;
    }
}
