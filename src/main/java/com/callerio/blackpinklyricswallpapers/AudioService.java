/*
 * Plays tracks for the audio screens, which start and bind it; its work runs on the main thread. A
 * PLAY either plays from the playlist held or fires the load intent of a named playlist and waits,
 * and onPlaylistLoaded then completes the wait. startTrack prepares a new AudioPlayer per track.
 * onPrepared, onCompletion and onError move playback on to playing, to the next track or to stop.
 * Each state change is written into the shared Playlist and broadcast, and the notification, audio
 * focus and position ticker follow it.
 */
package com.callerio.blackpinklyricswallpapers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the tracks of the playlist it is given: an asset of the playlist's folder, a local file,
 * or a remote URL streamed. The audio screens start and bind it; it tells them its state, the
 * now-playing text, the position, track changes and errors through local broadcasts, and shows a
 * now-playing notification while a track is on.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared, and also covers a resume asked for before
     * the player was ready.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum AudioFocus { NoFocus, Focused }

    private static final String PREFIX = "com.callerio.blackpinklyricswallpapers.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_manager_notification_channel";
    /** A stream that fails is opened again this many times before ERROR is sent. */
    private static final int MAX_RETRIES = 2;
    /**
     * The volume, as a fraction of full, while another app holds transient focus that allows
     * ducking.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /** The running services, for the managers' static hooks; touched on the main thread only. */
    private static final List<AudioService> running = new ArrayList<>();

    /**
     * Volatile, so reads from other threads see the latest value.
     */
    volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * Null between releasePlayer and the next startTrack; callers check prepared or state before
     * touching it.
     */
    AudioPlayer player;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;
    /** Retries of the current stream; the screens zero it before each command. */
    public int retryCount;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    /** The playlist that currentItem was started from. */
    private Playlist currentList;
    /**
     * True only once the player has prepared, and cleared by releasePlayer; getCurrentPosition,
     * getDuration and seekTo touch the player only when it is true.
     */
    private volatile boolean prepared;
    private String nowPlayingText = "";
    /** A PLAY that waits for its playlist to be loaded; a command of the user drops it. */
    private boolean autoPlay;
    /**
     * Together with awaitedIndex, the PLAY that onPlaylistLoaded completes when the list with this
     * id arrives.
     */
    private String awaitedPlaylistId;
    private int awaitedIndex;
    /** The playlist was expanded again since it was handed over, so a PLAY by id reloads it. */
    private boolean playlistOutdated;
    /**
     * Set when focus is lost for a short time while playing, so the next AUDIOFOCUS_GAIN resumes;
     * a permanent loss leaves it false.
     */
    private boolean resumeOnFocusGain;
    /**
     * Built once and kept, because abandoning focus needs the same request object that gained it.
     */
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every 1000 ms only while Playing, so any other state ends the loop;
     * startPlayback removes a pending run before posting, which keeps a single loop.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                int position = getCurrentPosition();
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
                onProgress(getTrackTitle(), position);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Fires when audio output is about to switch away, such as headphones being unplugged. It
     * pauses through the same path as a PAUSE intent, ignoring the pause when stopped so no
     * Stopped state is sent again.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStartCommand(new Intent(getPauseAction(), null, context, AudioService.this.getClass())
                    .putExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, true), 0, 0);
        }
    };

    /** The PLAYER_TYPE sent with STATE_CHANGED. */
    int getPlayerType() {
        // 0 here; a subclass can return its own value.
        return 0;
    }

    /** The id of the notification, never 0. */
    int getNotificationId() {
        // startForeground does not accept 0 as an id.
        return 1;
    }

    /**
     * The action strings are overridable, so a subclass can answer to its own set of actions while
     * sharing this logic.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for onPlaylistLoaded and onPlaylistExpanded, and removed again in onDestroy.
        running.add(this);
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        audioFocusHelper = new AudioFocusHelper(this);
        // Channels exist only from API 26; the notification builders name CHANNEL_ID either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_channel), NotificationManager.IMPORTANCE_LOW));
        }
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public void onDestroy() {
        running.remove(this);
        unregisterReceiver(noisyReceiver);
        // Releases the player, focus and notification if a track was still on.
        if (state != PlaybackState.Stopped) {
            stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /** START, or an action it does not know, only creates the service. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new command arrives.
        return START_NOT_STICKY;
    }

    /** Called by a playlist manager's worker thread with the playlist it read. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // A null result is dropped, so a service waiting for it keeps its autoPlay flag set.
        if (loaded == null) {
            return;
        }
        // Posted to the main thread, where the service fields and the running list are touched.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Loops over a copy, so running can change without breaking the loop.
                for (AudioService service : new ArrayList<>(running)) {
                    // Only a service that still waits for exactly this id takes the list; a PLAY
                    // waiting for id "a" ignores a load of "b".
                    if (service.autoPlay && loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
                        service.autoPlay = false;
                        service.setPlaylist(loaded);
                        service.playIndex(service.awaitedIndex);
                    }
                }
            }
        });
    }

    /** Called by a playlist manager's worker thread with the playlist as it was before expanding. */
    static void onPlaylistExpanded(final Playlist original) {
        if (original == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : running) {
                    // Only marks the list; the reload happens at the next PLAY by id that brings a
                    // load intent.
                    if (original.isSamePlaylist(service.playlist)) {
                        service.playlistOutdated = true;
                    }
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the object given, so the screen and the service share it; null is ignored. */
    public void setPlaylist(Playlist playlist) {
        // Clearing playlistOutdated means the list given is taken as current.
        if (playlist != null) {
            this.playlist = playlist;
            playlistOutdated = false;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track is open, so its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        AudioItem item = currentItem;
        return state != PlaybackState.Stopped && item != null && item.isWebLink();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared && player.supports(PlayerCapabilities.Capability.SEEK_TO)) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        // Falls back to sequential order and no repeat when no playlist is held.
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    /**
     * Plays TRACK_INDEX of the playlist (its current track for -1). When the intent names a
     * playlist the service does not hold and brings its load intent, the playlist is loaded first.
     * The track already on keeps playing, a paused one resumes.
     */
    void play(Intent intent) {
        // The default -1 falls through to the list's current index, or 0, in playIndex.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        Playlist list = playlist;
        // A load is needed for a new id, a different id, or a list marked outdated; without an id
        // or a load intent, the held list plays as it is.
        if (id != null && loadIntent != null && (list == null || !id.equals(list.id) || playlistOutdated)) {
            awaitedPlaylistId = id;
            awaitedIndex = index;
            autoPlay = true;
            // The title shows as the now-playing text while the list loads, before any track
            // starts.
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent will never deliver a list, so nothing waits for it.
                autoPlay = false;
            }
            return;
        }
        playIndex(index);
    }

    private void playIndex(int index) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        // Index -1 on a list whose current index is 3 plays track 3; if the current index is
        // invalid too, track 0 plays.
        if (!list.isValidIndex(index)) {
            index = list.isValidIndex(list.getCurrentIndex()) ? list.getCurrentIndex() : 0;
        }
        // Same list, same track and not stopped: there is no restart, so a playing track carries
        // on from its position and a paused one resumes instead of reopening.
        if (state != PlaybackState.Stopped && list.isSamePlaylist(currentList) && AudioItem.areSame(currentItem, list.getItem(index))) {
            list.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
        } else {
            startTrack(list, index);
        }
    }

    /** Plays a URL given as the intent's data, with the TITLE extra as its title. */
    void playFromUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            // The title falls back to the URL's last path segment, e.g. "song.mp3" for a URL
            // ending in /a/song.mp3. A file: URL or a plain path is AUDIO; any other scheme is
            // REMOTE.
            AudioItem item = new AudioItem(url, title != null ? title : Uri.parse(url).getLastPathSegment(), null,
                    url.contains("://") && !url.startsWith("file:") ? AudioItem.Type.REMOTE : AudioItem.Type.AUDIO);
            // A one-track playlist whose id is the URL, so a later PLAY by that id finds it
            // already held.
            Playlist list = new Playlist(Collections.singletonList(item));
            list.id = url;
            setPlaylist(list);
            startTrack(list, 0);
        }
    }

    private void startTrack(Playlist list, int index) {
        // Releasing first stops the ticker and clears prepared, so the old player's position no
        // longer reaches the screens.
        releasePlayer();
        list.setCurrentIndex(index);
        currentList = list;
        currentItem = list.getItem(index);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(getTrackTitle());
        // The state is Preparing before updateNotification runs, so the notification puts the
        // service in the foreground.
        setState(PlaybackState.Preparing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_preparing) + ")");
        // A new player for each track, since a released MediaPlayer cannot be used again.
        player = new AudioPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(getAudioAttributes());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // Keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            player.open(this, currentItem, list.folder);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // An open failure takes the same path as a player error, so a web track is retried and
            // anything else stops with ERROR.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (state == PlaybackState.Paused) {
            // Paused while it was loading: it stays paused until PLAY.
            prepared = true;
            return;
        }
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /** Starts the open track; a subclass's onPrepared calls it too. */
    void startPlayback() {
        // Resetting retryCount here means a stream that did start gets fresh retries on a later
        // failure.
        prepared = true;
        retryCount = 0;
        // Focus is asked for at each start, but requestAudioFocus skips the call while already
        // Focused; playback starts even when focus is refused.
        requestAudioFocus();
        player.start();
        // Removing before posting keeps a single ticker when playback starts again, as on resume.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    private void resume() {
        // Not yet prepared, so onPrepared will now see Preparing rather than Paused and start
        // playback itself.
        if (!prepared) {
            setState(PlaybackState.Preparing);
            return;
        }
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /** Pauses a track that plays or loads. A pause while stopped only repeats the state, unless ignored. */
    void pause(boolean ignoreIfStopped) {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            // A Preparing player has not started, so there is nothing to pause; the Paused state
            // alone makes onPrepared hold the track.
            if (state == PlaybackState.Playing) {
                player.pause();
            }
            handler.removeCallbacks(positionTicker);
            setState(PlaybackState.Paused);
            updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            onPlaybackPaused();
        } else if (state == PlaybackState.Stopped && !ignoreIfStopped) {
            // Sends Stopped again, so a screen that asked a stopped service to pause updates its
            // controls.
            setState(PlaybackState.Stopped);
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            play(intent);
        }
    }

    void stop() {
        releasePlayer();
        // Clears the track, focus and notification, then asks the service to end; a bound screen
        // keeps it alive until it unbinds.
        currentItem = null;
        abandonAudioFocus();
        stopForeground(true);
        notificationManager.cancel(getNotificationId());
        setState(PlaybackState.Stopped);
        setNowPlayingText(getString(R.string.no_track));
        onPlaybackStopped();
        stopSelf();
    }

    /** The next track under the playlist's shuffle and repeat modes. */
    void skip() {
        Playlist list = playlist;
        // When next gives no track, the current one keeps playing.
        if (list != null && list.next(Playlist.AdvanceReason.MANUAL)) {
            startTrack(list, list.getCurrentIndex());
            onPlaybackSkipped();
        }
    }

    /** The previous track, or the start of the track when there is none before it. */
    void rewind() {
        Playlist list = playlist;
        // When previous gives no track, the current one goes back to 0, which seekTo does only for
        // a prepared, seekable player.
        if (list != null && list.previous()) {
            startTrack(list, list.getCurrentIndex());
        } else {
            seekTo(0);
        }
        onPlaybackRewound();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist list = playlist;
        // When next gives no track after one ends, the service stops.
        if (list != null && list.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(list, list.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Playlist list = playlist;
        AudioItem item = currentItem;
        // With MAX_RETRIES at 2, a failing web track is opened three times in all and then stops
        // with ERROR; a local file or asset stops at once. Returning true marks the error as
        // handled, so MediaPlayer does not call onCompletion.
        if (list != null && item != null && item.isWebLink() && retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack(list, list.getCurrentIndex());
            return true;
        }
        // Read before stop, which clears currentItem and would turn the title into the no-track
        // text.
        String title = getTrackTitle();
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title)));
        return true;
    }

    private void releasePlayer() {
        // Also clears prepared, so the getters stop reading from the released player.
        handler.removeCallbacks(positionTicker);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            // Written into the shared playlist, so AudioListAdapter shows the play state without
            // asking the service.
            list.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, getPlayerType()));
    }

    private void setNowPlayingText(String text) {
        // Null becomes empty, so listeners always get a string.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        onTitleChanged(nowPlayingText);
    }

    String getTrackTitle() {
        AudioItem item = currentItem;
        if (item == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title shows the uri instead.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent);
    }

    /** Shows the text in the notification, which opens the playlist's screen. */
    void updateNotification(String text) {
        Playlist list = playlist;
        Intent open = new Intent(this, Home.class);
        // The notification opens the playlist's own screen when the list names one, otherwise
        // Home; FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with request
        // code 0.
        if (list != null && list.activityClassName != null) {
            open.setClassName(this, list.activityClassName).putExtra("fromNotification", true);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(list != null && list.title != null ? list.title : getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(state != PlaybackState.Paused)
                .build();
        // While paused the service leaves the foreground but keeps the notification, which can now
        // be dismissed; any other state keeps the service in the foreground.
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(getNotificationId(), notification);
        } else {
            startForeground(getNotificationId(), notification);
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest buildFocusRequest() {
        // Built on first use and kept, so request and abandon pass the same object.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper).build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // The field changes only when the system grants focus; from API 26 the request-object call
        // is used, before it the stream-based one.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.requestFocus(buildFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            audioFocus = AudioFocus.Focused;
        }
    }

    void abandonAudioFocus() {
        // If the system refuses to abandon, the field stays Focused.
        if (audioFocus == AudioFocus.Focused && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.abandonFocus(buildFocusRequest())
                : audioFocusHelper.abandonFocus())) {
            audioFocus = AudioFocus.NoFocus;
        }
    }

    /** Ducks, pauses or resumes as other apps take and give back the audio focus. */
    void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AudioFocus.Focused;
            if (player != null) {
                player.setVolume(1f, 1f);
            }
            if (resumeOnFocusGain && state == PlaybackState.Paused) {
                resume();
            } else if (state == PlaybackState.Stopped) {
                // A delayed grant that came after playback ended.
                abandonAudioFocus();
            }
            resumeOnFocusGain = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (player != null) {
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        } else {
            // Any other change, a transient or a permanent loss, pauses; only a transient loss
            // during playback arranges a resume when focus comes back.
            resumeOnFocusGain = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && state == PlaybackState.Playing;
            audioFocus = AudioFocus.NoFocus;
            // pause(true), so a loss while stopped sends no state.
            pause(true);
        }
    }

    /**
     * Hooks for subclasses, called after the matching change of state; they do nothing here.
     */
    protected void onPlaybackStopped() {
    }

    protected void onPlaybackSkipped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackRewound() {
    }

    /** The now-playing text changed. */
    protected void onTitleChanged(String title) {
    }

    /** Once a second while playing, with the position in milliseconds. */
    protected void onProgress(String title, long progress) {
    }
}
