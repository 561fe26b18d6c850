/*
 * Shows one playlist of audio tracks and controls their playback through a bound AudioService,
 * with download state kept by a bound AudioCacheService. The playlist is built at once from
 * resource arrays, or it is loaded and expanded by Audio437125_PlaylistManager, which returns it
 * through its static current-playlist slot and a local broadcast. onStart binds both services and
 * registers three local receivers. onStop saves an expandable playlist, cancels the cache sync,
 * unbinds and unregisters. Shuffle and repeat modes are stored in shared preferences and copied
 * onto both the activity's playlist and the service's. Each row's context menu sets ringtones,
 * shares, shows track info and drives downloads.
 */
package com.callerio.blackpinklyricswallpapers;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Lists the audio tracks of this section and controls their playback.
 */
@SuppressWarnings("unused")
public class Audio437125 extends AndromoActivity
                         implements View.OnClickListener, ItemClickListener, AudioListAdapter.ContextMenuListener  {

	private static boolean enabled = true;
	/**
	 * One gate shared by every instance of this activity; isAdEnabled asks it with the key "none",
	 * and reloadAds reloads the banner into contentAdLayout.
	 */
	private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    /**
     * Set from the return value of bindService in onStart and again when the cache connection
     * arrives. onStop unbinds cacheConnection only while this is true, and the disconnect callback
     * clears it.
     */
    private boolean cacheBound;
    private int backgroundColor;
    /**
     * The last text handed to setTrackTitle, kept even when the title view is missing. Several
     * places compare it with the no_track string to decide whether the title may be overwritten or
     * blanked. It survives recreation under the key "StatusText".
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy. Nearly
     * every playback path checks it for null first, because it stays null until the connection
     * arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created afresh on each cache-service connection and cancelled and dropped in onStop, so a
     * late result from an old task cannot refresh the list after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * These trackInfo fields hold the text that dialog 2 shows. showTrackInfo or the details
     * callback fills them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry
     * them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is null once the
     * fetch ends or is cancelled. It is saved as a Parcelable, and a restored non-null value makes
     * onCreate treat a track-info dialog as showing.
     */
    AudioItem gettingTrackInfo;
    /**
     * The fetch now running for dialog 3. It holds a ShoutcastInfoTask, AssetInfoTask or
     * DetailsInfoTask, so each execute call casts it to the concrete type. onDestroy and
     * cancelling dialog 3 both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the ShoutcastInfoTask error callback and read when dialog 3 is prepared, so a
     * live stream whose lookup failed shows its basic info without fetching again. It is saved
     * under the key "LastBad7Html".
     */
    volatile String lastErrorUrl;
    /**
     * Only used as the NowPlayingLabels.get argument for the share fallback label.
     */
    int nowPlayingIndex = -1;

    /**
     * True when the track resource arrays need the playlist manager to expand them. It decides
     * whether onCreate loads or builds the playlist directly, whether onStop saves it, and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate and after any auto-play. When it is true, setupAdapter and the service
     * connection play track 0 once both the playlist and the service exist.
     */
    private boolean autoPlayOnLoad;

    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh action. It is null until onCreateOptionsMenu runs, and stays null
     * when the menu has no refresh action, which is why startRefreshing defers the progress
     * display.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh that started before the menu existed, so onCreateOptionsMenu can expand
     * the refresh action later. It is saved in instance state and cleared by stopRefreshing.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * pendingType and pendingIndex hold a ringtone request that waits on a permission prompt or
     * the write-settings screen. The type is 1 ringtone, 2 notification or 3 alarm, and -1 in both
     * means nothing is pending. Every exit path of the permission flow resets them.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast that showToast reuses, replacing its text on each call, so quick mode changes
     * update one message.
     */
    private Toast toast = null;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheInterface cacheInterface;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints for the player controls. The defaults stand until applyThemeColors replaces them with
     * colours taken from the toolbar theme or from the toolbar control colour.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true only between the connect and disconnect callbacks. bindRequested marks
     * a bind already issued, so onStart and playTrack do not bind twice before the connection
     * arrives. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareMenu = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. The
     * service connection or setupAdapter consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Each run flips the current-time view between visible and invisible, which makes the elapsed
     * time flash. It is started when playback is found paused, and stopBlinking stops it and
     * leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
                                                      @Override
                                                      public final void run() {
                                                          if (currentTimeView != null) {
                                                              currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                                              blinkVisible = !blinkVisible;
                                                          }
                                                      }
                                                  });

    /**
     * Copies the service position into the seek bar and the time text, showing 0:00 when the
     * service reports -1. It reposts itself every 1000 ms only while the service is playing, so
     * the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            // onStop sets seekBar to null, so a run left pending after the activity stops returns
            // here without touching views.
            if (audioService == null || seekBar == null) {
                return;
            }

            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            }
            else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Receives the AudioService binder. It refreshes the controls, syncs the playlist between
     * activity and service, and carries out any pending auto-play, in that order.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef holds an AudioService; any other
            // binder fails this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist sync below, so the controls first reflect whatever playlist
            // the service already holds.
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // A service that is already paused on this playlist gets the blinking elapsed
                    // time right away, the same as a Paused broadcast would give.
                    if (audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }
            }

            // With no playlist yet, because loading is still under way, this sync is skipped.
            // PlaylistManagerReceiver hands the playlist over when it arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no (or an empty) playlist,
                    // so give it the one from the activity.

                    audioService.setPlaylist(playlist);
                    // The handover also clears the service's retry count and turns off its
                    // auto-play, as playTrack does.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Service holds the same playlist as the activity.
                    // Take the service's copy, which is the most current.

                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the service's object so its rows show the same
                    // current index and state. recyclerView is set in onCreate and is taken to be
                    // present.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A track requested by the intent wins over the general auto-play flag, and both
                // are cleared here. playTrack plays nothing when the adapter has no item at that
                // position, and the request is cleared either way.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
            // The icons are redrawn last because getShuffleMode and getRepeatMode now see the
            // synced playlist and service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Reconciles the cache records of this playlist with the files on disk and, when the service
     * is bound, with the live playback state. doInBackground returns a Boolean saying whether any
     * record changed, and onPostExecute then refreshes the list. activity must be set before
     * execute, and the parameters are ignored.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio437125 activity;

        protected final Object doInBackground(Object... params) {
            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            }

            boolean changed = false;
            // Connectivity is sampled once per run, so every item in one pass is judged against
            // the same Wi-Fi and network state.
            boolean isWifi = ConnectivityChecker.isWifiConnected();
            boolean isOnline = ConnectivityChecker.isNetworkConnected();

            String url;
            CacheItem item;
            CacheItem.CacheStatus status;

            // Two passes follow. With the service bound, statuses are also matched to what it is
            // playing; without it, only the file-on-disk checks run.
            if (activity.audioService != null) {
                AudioItem currentItem;
                boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                if (isCurrentPlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                }
                else {
                    // When another playlist is loaded in the service, an empty item stands in, so
                    // isSameItem fails for every row and no row is treated as current.
                    currentItem = AudioItem.empty();
                }

                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    url = audioItem.uri;
                    boolean isCurrentItem = audioItem.isSameItem(currentItem);

                    if (activity.audioCacheService.hasItem(url)) {
                        item = activity.audioCacheService.getItem(url);

                        // A record flagged as downloaded stays cached only while Wi-Fi is up and
                        // the file exists. For example, with Wi-Fi off, the flag is cleared even
                        // when the file is present.
                        if (item.downloaded) {
                            boolean keepCached = isWifi && activity.isCachedFileAvailable(item.fileName);
                            if (!keepCached) {
                                activity.audioCacheService.setFileCached(url, false);
                                changed = true;
                            }
                        }
                        else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                            boolean keepCached = isWifi && activity.isCachedFileAvailable(item.fileName);
                            if (!keepCached) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                            }
                            else {
                                activity.audioCacheService.setFileCached(url, true);
                            }
                            changed = true;
                        }

                        status = item.status;
                        // A download left QUEUED is handed back to the cache service when the
                        // network is up, but only for downloadable items that are not live
                        // streams.
                        if (isOnline && status == CacheItem.CacheStatus.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                activity.audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                        else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                && (!isCurrentPlaylist || !isCurrentItem)) {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                            changed = true;
                        }
                    }

                    // The service's current item gets STREAMING or PLAYING while playing,
                    // according to isStreaming, or PAUSED while paused. The item must already have
                    // a cache record for these statuses to show in the list.
                    if (isCurrentPlaylist && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            }
                            else {
                                status = CacheItem.CacheStatus.PLAYING;
                            }
                            activity.audioCacheService.setItemStatus(url, status);
                            changed = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else {
                // Without a bound service, only the downloaded-flag and DOWNLOADED checks from the
                // first pass run; no playback status is touched.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    url = audioItem.uri;

                    if (activity.audioCacheService.hasItem(url)) {
                        item = activity.audioCacheService.getItem(url);

                        if (item.downloaded) {
                            boolean keepCached = isWifi && activity.isCachedFileAvailable(item.fileName);
                            if (!keepCached) {
                                activity.audioCacheService.setFileCached(url, false);
                                changed = true;
                            }
                        }
                        else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                            boolean keepCached = isWifi && activity.isCachedFileAvailable(item.fileName);
                            if (!keepCached) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                            }
                            else {
                                activity.audioCacheService.setFileCached(url, true);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * The result is always a Boolean from doInBackground. A cancelled task, or one where
         * nothing changed, leaves the list alone.
         */
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * On connection it selects "audio_cache.dat" before asking the service to merge and delete
     * "Audio437125_cache.dat". It then starts a CacheSyncTask, which needs audioCacheService set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio437125_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio437125.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Only cacheBound and cacheInterface are cleared; audioCacheService keeps its last
            // value, and the menu code still checks it for null.
            cacheInterface = null;
        }
    };

    /**
     * Before Android M no runtime check exists, so this answers true. From M on, it reflects
     * whether the user granted the app permission to modify system settings.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Devices without a telephony service, and those reporting PHONE_TYPE_NONE, differ here. The
     * first counts as a phone and the second does not. The ringtone menu entry and setRingtone
     * both depend on this.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        // No telephony manager so pretend it's a phone.
        return true;
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED; a read-only mount counts
     * as not mounted.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // A cached file exists for the given local URI.
    private boolean isCachedFileAvailable(String localUri) {
        // A null or empty name, or no bound cache service, gives false before any file system
        // call.
        return audioCacheService != null && localUri != null && localUri.length() > 0
                && new File(audioCacheService.getItemFilePath(localUri)).exists();
    }

    @Override
    protected final boolean isTopLevelActivity() {
        return false;
    }

    /**
     * If the menu has not been built, refreshItem is null, and the request is stored in
     * startProgressWhenReady for onCreateOptionsMenu. Otherwise the action view expands now and
     * the stored flag is cleared.
     */
    private void startRefreshing() {
        boolean needProgressWhenReady = refreshItem == null;

        if (!needProgressWhenReady) {
            MenuItemCompat.expandActionView(refreshItem);
        }

        startProgressWhenReady = needProgressWhenReady;
    }

    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar on each call because onStop sets it to null. When the service is
     * missing or holds another playlist, it resets the controls to an idle "no track" state;
     * otherwise it copies position, duration and title from the service.
     */
    private void updatePlaybackUi() {
        // Update UI for seek bar, buttons, track info, and time fields from playback service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The idle branch also refreshes the list, because rows may still show a state that
        // belonged to this playlist.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        int totalDuration;
        // Position and duration are read only once the service has prepared a track; before that
        // the bar stays at 0.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The service's now-playing text replaces the title only when no title view is cached,
            // no status was set, or the status is the no_track string. A title from a broadcast is
            // therefore not overwritten here.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            totalDuration = audioService.getDuration();
            if (totalDuration != -1) {
                setTotalTime(TimeFormatter.format(totalDuration));
            } else {
                setTotalTime("0:00");
            }

            // This starts the once-a-second progress loop while playing; progressUpdater stops
            // rescheduling itself when playback ends.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // Listen for seek bar changes.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // Only user drags act. They seek the service only when it plays this playlist, but
                // the time text follows the drag in either case.
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            public void onStartTrackingTouch(SeekBar seek) {
            }
            public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * The playlist goes to the manager through its static setter before the service starts, so the
     * save works on that object and the intent only names the action and the file.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.callerio.blackpinklyricswallpapers.Audio437125.PlaylistManager.action.SAVE", null, this, Audio437125_PlaylistManager.class);
        saveIntent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME", "Audio437125_playlist.json");
        Audio437125_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a share line for one item: the title with album, artist and year in brackets, plus
     * the URI for web links, or only the URI when there is no title. For example, title "Song",
     * album "A" and year "2001" give "Song (A, 2001)"; with only artist "B" it gives "Song (B)".
     * The result is wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";

                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                // A web link's address is appended after a space, so the shared text carries the
                // link itself.
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                label = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * maxAgeMillis travels as an extra. Callers pass 0 or DateUtils.DAY_IN_MILLIS.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // The LOAD action and the file name match those used for save and expand, so every request
        // works on the same "Audio437125_playlist.json".
        Intent loadIntent = new Intent("com.callerio.blackpinklyricswallpapers.Audio437125.PlaylistManager.action.LOAD", null, this, Audio437125_PlaylistManager.class);
        loadIntent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME", "Audio437125_playlist.json");
        loadIntent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called from the fetch callbacks with the item and its stream info, or with TrackInfo.empty()
     * when no lookup is made. It clears the task state at once and posts the dialog work to the
     * handler, which was created with the activity, so the views are changed from that handler's
     * thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // Closes progress dialog 3 before info dialog 2 opens.
                    removeDialog(3);

                    // TrackInfo.empty() is compared by reference, so only that instance counts as
                    // no info. In that case only the item title is shown.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Each stream detail goes on its own line, using the platform line
                        // separator.
                        final String NEW_LINE = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + NEW_LINE
                                    + NEW_LINE
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the listener counts and bitrate are
                        // formatted into string resources one line each.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + NEW_LINE
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + NEW_LINE
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + NEW_LINE
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + NEW_LINE
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Stream info has no artist, album or year, so these are emptied, and
                    // onPrepareDialog hides their sections. The description always comes from the
                    // playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields set above when it fills dialog 2, so they
                    // must be assigned before this call.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable, while SEQUENTIAL or any other
     * value restores the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton  = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * getSavedShuffleMode yields null only when getPrefs returns null. Otherwise the stored mode,
     * or SEQUENTIAL when nothing is stored, wins over the playlist's and the service's own modes.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies a mode to both playlists, stores it under "PLAYLIST_MODE" and shows the optional
     * toast. Switching to SEQUENTIAL does not reorder anything here; switching to SHUFFLE
     * shuffles.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's copy is shuffled only when its order differs from the activity's. When
            // both fields hold the same object, which the service connection can arrange,
            // hasSameOrder holds and the one shuffle above is kept.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preferences synchronously, so a following getShuffleMode on
                // this thread already sees the new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The repeat counterpart of getShuffleMode. The stored value, or OFF when nothing is stored,
     * wins unless getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Each mode picks its drawable and either the active or the inactive tint. The tint applied at
     * the end of the method is the one that stays for every mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton  = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter, the activity playlist through its field, and
     * the value is stored under "REPEAT_MODE" with the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which value. Cancelling through
     * back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when the service reports playing
     * and holds this playlist, so playback of another playlist shows the play button.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares a track URL with lastErrorUrl. A null URL never counts as different.
     */
    private boolean differsFromLastError(String url) {
        return url != null && !url.equals(lastErrorUrl);
    }

    /**
     * This file is separate from getPreferences(MODE_PRIVATE), which saveScroll uses per
     * activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.callerio.blackpinklyricswallpapers.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, when it is already
     * held, sets the sound at once. The permission request code is the type itself, 1 to 3, which
     * lets onRequestPermissionsResult map the answer back.
     */
    private void handleRingtonePermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        // Check for external storage permission.
        int hasRWPerm = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // When the system says a rationale should be shown, the request waits for the OK button;
        // cancel or back clears the pending request.
        if (hasRWPerm != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Audio437125.this,
                                                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingType);
            }
        }
        else {
            // Permission has already been granted.

            switch (type) {
                // Menu types 1, 2 and 3 map to the RingtoneManager types ringtone, notification and
                // alarm, the only values getRingtoneTypeName accepts. Any other value makes it
                // throw.
                case 1:     setRingtone(index, RingtoneManager.TYPE_RINGTONE);      break;
                case 2:     setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);  break;
                case 3:     setRingtone(index, RingtoneManager.TYPE_ALARM);         break;
                default:                                                break;
            }

            // The pending request is consumed here, so a later permission result cannot replay it.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, not a live stream, and
     * TYPE_RINGTONE only on phones. Each failure shows a toast and starts nothing. ringtoneType must
     * be a RingtoneManager ringtone, notification or alarm type, or the toast text lookup throws.
     */
    private void setRingtone(int index, int ringtoneType) {
        // Each check shows its own toast and returns. The storage and live-stream messages name
        // the sound type through getRingtoneTypeName.
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // The ringtone type is refused on non-phones, while notification and alarm sounds are
            // allowed.
            if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // SetRingtoneService receives the item, the playlist folder and the type; its outcome
            // comes back as local broadcasts to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.callerio.blackpinklyricswallpapers.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.callerio.blackpinklyricswallpapers.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.callerio.blackpinklyricswallpapers.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the user to open the system screen that grants permission to modify system settings,
     * using request code 50. onActivityResult then resumes the pending request through
     * handleRingtonePermission, which still checks storage permission.
     */
    private void handleWriteSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen for this app directly.
                                intent.setData(Uri.parse("package:com.callerio.blackpinklyricswallpapers"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages are ignored, which lets setShuffleMode and setRepeatMode pass null
     * for a silent change.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the no_track
     * checks still see the latest text. onStop and playTrack clear trackTitleView, which forces a
     * fresh lookup here.
     */
    private void setTrackTitle(String titleString) {
        statusText = titleString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    /**
     * valueOf throws IllegalArgumentException when the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    /**
     * As with the repeat mode, an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    // Playlist is valid, audio service exists and contains the same playlist.
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track.
    private void restorePlaylistToService(Playlist newPlaylist) {
        // Both callers assign the new playlist to the field first, so playlist and newPlaylist are
        // the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service's playlist matches this one, it is handed over as is. Otherwise
                // it must be the same playlist in another form, or the method returns and leaves
                // the service alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index is unset or points at a different item from the one
                    // it is playing, that item is looked up in the new playlist, first as an item
                    // and then by URL. For example, a track at index 4 that moved to 2 is found at
                    // 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state so rows show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Moves the playlist to the position and tells the service to play it by TRACK_INDEX. The
     * adapter must have an item there and the service must be bound, or nothing is started. After
     * the start the controls are refreshed at once, or a bind is issued first.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service always gets this activity's playlist before the play command, replacing
            // any other playlist it held.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
            playIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // The play intent is reused for binding, so a lost connection is rebuilt;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A color of -1 means the active tint comes from the toolbar theme's text colour, and the
     * active colour is kept when that theme is absent. The inactive tint is the theme's secondary
     * colour for the active one, or equal to it without a theme. Transport controls get the active
     * tint and the shuffle and repeat indicators get the inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, theme));
            }
        }
        else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, theme), this.activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws, so callers must
     * pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:     resId = R.string.ringtone;              break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound;    break;
            case RingtoneManager.TYPE_ALARM:        resId = R.string.alarm_sound;           break;
            default:    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.callerio.blackpinklyricswallpapers.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            }
            else if ("com.callerio.blackpinklyricswallpapers.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist becomes the activity's and the
     * service's, a playlist that did not load triggers an expansion from resources, and an
     * expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.callerio.blackpinklyricswallpapers.Audio437125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided before the field is replaced, so it compares the service with the old
                // playlist: the service gets the new one if it had none or had the old one.
                boolean needToRestorePlaylistToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap, so the loaded playlist takes the user's
                // stored modes rather than those in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio437125_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaylistToService(playlist);

                    setupAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // After a load the playlist is written back at once, carrying the modes just
                    // applied.
                    savePlaylistFile();

                    // This handover runs even when restorePlaylistToService returned early, as
                    // long as the service held nothing or the old playlist.
                    if (needToRestorePlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.callerio.blackpinklyricswallpapers.Audio437125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved playlist was found, so it is rebuilt from the resource arrays; the
                // PLAYLIST_EXPANDED broadcast completes the cycle.
                requestExpandPlaylist();
            }
            else if ("com.callerio.blackpinklyricswallpapers.Audio437125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean needToRestorePlaylistToService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio437125_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaylistToService(playlist);

                    setupAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needToRestorePlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh indicator stops even when the manager has no playlist to hand back.
                stopRefreshing();
            }
            else if ("com.callerio.blackpinklyricswallpapers.Audio437125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            }
            else if ("com.callerio.blackpinklyricswallpapers.Audio437125.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Seeds the manager with a playlist that holds only the key, load mode and current modes. It
     * then passes the four track resource arrays and asks for a save after expanding. The result
     * arrives as PLAYLIST_EXPANDED, and the refresh indicator runs meanwhile.
     */
    private void requestExpandPlaylist() {
        Intent expandIntent = new Intent("com.callerio.blackpinklyricswallpapers.Audio437125.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Audio437125_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio437125/playlist_2";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio437125_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio437125_track_files);
        expandIntent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio437125_track_titles);
        expandIntent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio437125_track_descriptions);
        expandIntent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio437125_track_types);
        expandIntent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME",
                              "Audio437125_playlist.json");
        expandIntent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                              true);
        startService(expandIntent);

        startRefreshing();
    }

    /**
     * Builds the adapter once and only swaps its playlist afterwards, then restores the scroll
     * position. With a bound service it carries out any pending auto-play: a requested track wins,
     * otherwise track 0 when autoPlayOnLoad is set.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                                                                        this,
                                                                        this,
                                                                        playlist,
                                                                        R.layout.audio_list_row_audio437125));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on a different playlist. For example, a service
                // paused on this same playlist is left alone, and one playing anything is not
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnLoad) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            else {
                // With no auto-play pending, nothing needs clearing, so the method ends here.
                return;
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in this activity's own preferences.
     * With a playlist it also stores the player state and current track index.
     */
    private void saveScroll() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Scrolls back to the stored row; a count that shrank since is left to the layout manager.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. A null item still gets a menu, with a generic header and
     * no track-info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on phones, matching the check in setRingtone.
        if (allowRingtone && isPhone()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotification) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarm) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Playback entries act on any row, pause and stop only on the service's current track,
        // and the cache entries only on tracks the cache can hold or holds.
        boolean current = isPlayingThisPlaylist() && !audioService.isStopped() && playlist.isCurrentIndex(position);
        boolean cached = item != null && audioCacheService != null && audioCacheService.hasItem(item.uri);
        contextMenu.add(14, position, 0, R.string.cache_menu_play);
        if (current) {
            contextMenu.add(16, position, 0, R.string.cache_menu_pause);
            contextMenu.add(17, position, 0, R.string.cache_menu_stop);
        }
        if (current || cached) {
            contextMenu.add(18, position, 0, R.string.cache_menu_back_to_start);
        }
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            contextMenu.add(11, position, 0, R.string.cache_menu_download_and_play);
            contextMenu.add(12, position, 0, R.string.cache_menu_download);
        }
        // Let go while the item waits or downloads, remove while its file is in the cache.
        CacheItem.CacheStatus status = cached ? audioCacheService.getItem(item.uri).status : CacheItem.CacheStatus.NONE;
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            contextMenu.add(13, position, 0, R.string.cache_menu_let_go);
        }
        if (cached && audioCacheService.isFileCached(item.uri)) {
            contextMenu.add(19, position, 0, R.string.cache_menu_remove);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate comes first; the view lookups below rely on the content layout being
        // present.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingInfo;

        setActivityTitle(R.string.Audio437125_activity_title);
        // The music controls stub is inflated with the music_controls layout and keeps no id of
        // its own. If inflation gives nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check here and in
        // many methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the track-info text, the last failed stream URL, the status title and the
        // refresh flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastErrorUrl = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch that was in progress counts as a showing dialog, which requests a
            // playlist load with max age 0 below.
            if (gettingTrackInfo != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingInfo = false;
        }

        {
            Intent intent = getIntent();
            if (intent != null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
        }

        autoPlayOnLoad = false;

        // When the manager is not already busy, an expandable playlist is loaded through it, and
        // any other is built right away from the four resource arrays.
        if (!Audio437125_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio437125_track_types, R.array.Audio437125_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A track-info dialog being restored forces max age 0; otherwise one day.
                requestPlaylistLoad(showingInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Uses the same key as requestExpandPlaylist, so both routes name the same
                // playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio437125/playlist_2";
                builder = builder.addTracks(this, R.array.Audio437125_track_files,
                                         R.array.Audio437125_track_titles,
                                         R.array.Audio437125_track_descriptions,
                                         R.array.Audio437125_track_types);

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                setupAdapter();
            }
        }
        else {
            // The manager is already loading or expanding, and its broadcast will deliver the
            // playlist. Here only the refresh flags are set, and the indicator starts while it
            // expands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio437125_track_types, R.array.Audio437125_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio437125_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                // Records the display rotation current at creation.
                displayRotation = display.getRotation();
            }
        }

        // Applies theme colours once the controls exist; applyToolbarColors may apply them again
        // with a toolbar colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch so its callback cannot post dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share action is shown always with its icon, or removed. The refresh item is kept only
     * when needRefreshAction is set, and a refresh started before the menu existed begins now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshing();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.addCommonMenuItems(menuInflater, menu);
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the correct shuffle mode.

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem submenuItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                                                            ? R.id.shuffle_mode_off
                                                                            : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        // Check the correct repeat mode.

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                int menuId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:     menuId = R.id.repeat_mode_single;       break;
                    case ALL_TRACKS:    menuId = R.id.repeat_mode_all;          break;
                    case OFF:
                    default:            menuId = R.id.repeat_mode_off;          break;
                }
                MenuItem item = repeatModeSubmenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateContextMenu; -1 means an item this
        // menu did not create.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Setting a sound needs permission to modify system settings first and then storage
            // permission. The write-settings screen is shown when the first is missing, and its
            // result resumes the request.
            case 1: {   // Ringtone
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(1, position);
                    }
                    else {
                        handleWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {   // Notification Sound
                if (allowNotification) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, position);
                    }
                    else {
                        handleWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {   // Alarm Sound
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, position);
                    }
                    else {
                        handleWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {   // Share
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String label = buildTrackLabel(audioItem);
                            // Falls back to a stock now-playing label when the built label is
                            // empty.
                            if (label.length() == 0) {
                                label = getString(R.string.listening_to, NowPlayingLabels.get(this, nowPlayingIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, label);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {   // Track Info
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Recording the item before showDialog(3) matters, because onPrepareDialog
                    // reads it to start the fetch.
                    gettingTrackInfo = audioItem;
                    showDialog(3);
                }
                break;
            }
            case 11: {   // Download, then play
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable()) {
                    if (!audioItem.type.isLiveStream()) {
                        // A download that plays when finished. The play command is wrapped in a
                        // PendingIntent for the cache service to fire, together with a
                        // PendingIntent that reloads the playlist file. Each PendingIntent takes
                        // its request code from RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The intent names AudioService and the play action directly, so it needs
                        // no bound audioService.
                        Intent audioIntent = new Intent("com.callerio.blackpinklyricswallpapers.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        audioIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            audioIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio437125_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio437125_PlaylistManager.createLoadIntent(this, "Audio437125_playlist.json");
                        audioIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);

                        if (playIntent != null) {
                            // With the cache service bound, the download is started directly;
                            // otherwise the same request goes through a DOWNLOAD intent with the
                            // auto-play intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.callerio.blackpinklyricswallpapers.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {   // Download
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable()) {
                    if (!audioItem.type.isLiveStream()) {
                        Intent downloadIntent;
                        // Without a bound cache service, a DOWNLOAD intent with auto-play off
                        // starts it; with one bound, the URI is queued directly.
                        if (audioCacheService == null) {
                            // Caching service is not running yet.

                            downloadIntent = new Intent("com.callerio.blackpinklyricswallpapers.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                            downloadIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {   // Let go
                // Cancelling a queued or running download needs a bound cache service; otherwise
                // the choice does nothing.
                if (playlist == null || audioCacheService == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Groups 14 and 15 both play the row through playTrack.
            case 14:
            case 15: {   // Play
                playTrack(position);
                break;
            }
            case 16: {   // Pause
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; the retry count and auto-play are cleared first.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                           null,
                                                           this,
                                                           audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            }
            case 17: {   // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            }
            case 18: {   // Back to the start
                // Seeks the service to 0 when the row is the current track, and sets the row's
                // cached size to 0 when the cache service is bound. The list is refreshed if
                // either happened.
                boolean needAdapterRefresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        needAdapterRefresh = true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        needAdapterRefresh = true;
                    }
                }
                if (needAdapterRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {   // Remove
                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // A DELETE intent starts the cache service when it is not bound; otherwise the
                    // cached file is deleted through the bound service.
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.callerio.blackpinklyricswallpapers.AudioCache.action.DELETE",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                        deleteIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                    else {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                break;
            }

            // Groups not handled here go to the base class, and handled ones report true.
            default:    return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row and the playback position whenever the activity leaves the
        // foreground.
        saveScroll();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a fresh
        // expansion and a SAVED status a load with a one-day max age, and the ad banner helper is
        // reset.
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus playlistStatus = Audio437125_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestExpandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        // Play hands this playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                playIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYER_TYPE", 0);
                startService(playIntent);

            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service while it plays this playlist. Otherwise they
            // only move this playlist's current index and refresh the list, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getRewindAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent skipIntent = new Intent(audioService.getSkipAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(skipIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.share:            // Share Button
                final String DEFAULT_MESSAGE = "";
                String label;

                // Share text comes from the service when it has prepared a track, using its
                // now-playing text unless that is empty or the no_track string. Otherwise it comes
                // from the playlist's current item, and when nothing is selected the label is
                // empty.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, title);
                    }
                    else {
                        label = DEFAULT_MESSAGE;
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // A web link's URI is appended, so a track with no usable title shares
                        // just its address.
                        if (currentItem.isWebLink()) {
                            if (label != null && label.length() > 0) {
                                label += " ";
                            }
                            label += currentItem.uri;
                        }
                    }
                }
                else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            label = buildTrackLabel(playlist.getCurrentItem());
                        }
                        else {
                            label = DEFAULT_MESSAGE;
                        }
                    }
                    else {
                        label = DEFAULT_MESSAGE;
                    }
                }

                // An empty label falls back to a stock now-playing label, so the share sheet
                // always gets some text.
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, NowPlayingLabels.get(this, nowPlayingIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, label);
                startActivity(intent);
                processed = true;
                break;

            // The repeat choices need a playlist and are consumed when one exists. The shuffle
            // choices leave processed false, so they also reach the base class.
            case R.id.repeat_mode_off:      // Repeat mode off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:   // Repeat mode single
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:      // Repeat mode all
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_off:     // Shuffle mode off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:      // Shuffle mode on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            case R.id.goto_current_track:    // Go back to Current Track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // Saves the scroll row before expanding, so setupAdapter can scroll back after the new
            // playlist arrives.
            case R.id.refresh:
                saveScroll();
                requestExpandPlaylist();
                processed = true;
                break;
        }

        if (processed) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio437125_activity_title);
	}

	@Override
	protected final void applyToolbarColors(final int backgroundColor, final int controlColor) {
		// A background colour of -1 leaves the controls' background alone; the control colour is
		// handed to applyThemeColors, where -1 means use the theme.
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.backgroundColor);
			}
		}

		applyThemeColors(controlColor);
	}

	@Override
	public final String[] getActivityClassNames() {
		// The class names come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean isAdEnabled() {
		return adGate.isEnabled(this, "none" );
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults) {
        // requestCode is the pendingType sent with the request, and it maps to the RingtoneManager
        // type the same way handleRingtonePermission does. An empty grantResults means the request
        // was interrupted, so nothing is set.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, so an answer arrives only once.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen. If permission to modify system settings is now
        // granted, the pending ringtone request continues with the storage check; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    handleRingtonePermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
		switch (id) {
            // Dialog 2 shows the track-info layout, and either the OK button or cancelling clears
            // showingTrackInfo. The layout view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach it.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              public final void onClick(DialogInterface dialog, int which) {
                                  showingTrackInfo = false;
                              }
                          })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Dialog 3 is an indeterminate progress dialog shown while track info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, clears its state and removes the dialog, so the next
                // showDialog(3) builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields: each of artist, album, year, stream info and
	 * description shows its heading, line and text only when the value is non-empty. For dialog 3
	 * this starts the right fetch for gettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

        TextView textView;
        View heading;
        TextView value;

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                value = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                value = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                value = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoYear);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                value = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoDescription);
                        value.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, once the scroll
                        // view has its content.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }
                return;
            }
            return;
        }

        if (id != 3) {
            return;
        }

        final AudioItem item = gettingTrackInfo;
        // With nothing to fetch, the progress dialog is removed through the handler rather than
        // inside this prepare call.
        if (item == null) {
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
            return;
        }

        // Live streams fetch stream info unless this URL failed before. A failed lookup is recorded
        // in lastErrorUrl, so later requests show the basic info at once.
        if (item.type.isLiveStream()) {
            if (differsFromLastError(item.uri)) {
                // The shoutcast lookup's callbacks record a failed URL or pass the info to
                // showTrackInfo.
                gettingTrackInfo = item;
                final ShoutcastInfoTask.ItemCallback listener = new ShoutcastInfoTask.ItemCallback() {
                    @Override
                    public void onTrackError(String url, int code) {
                        lastErrorUrl = url;
                    }

                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        showTrackInfo(item, info);
                    }
                };

                trackInfoTask = new ShoutcastInfoTask(listener);
                ((ShoutcastInfoTask) trackInfoTask).execute(item.uri);
                return;
            }
            // A live stream whose URL failed before skips the lookup and shows the title-only info
            // at once.
            showTrackInfo(item, TrackInfo.empty());
            return;
        }

        gettingTrackInfo = item;
        // Non-stream items are read for tags; the callback closes dialog 3 and opens dialog 2 with
        // the results.
        final DetailsCallback listener = new DetailsCallback() {
            @Override
            public void onDetailsLoaded(TrackDetails details) {
                trackInfoTask = null;
                gettingTrackInfo = null;
                removeDialog(3);

                // Without tags the playlist item's own fields are shown, and the title and
                // description always come from the playlist item.
                trackInfoTitle = item.title;
                // Missing details fall back to the playlist item's own album, artist and year.
                trackInfoAlbum = details != null ? details.album : item.album;
                trackInfoArtist = details != null ? details.artist : item.artist;
                trackInfoYear = details != null ? details.year : item.year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        };
        // Asset items are opened from the app's assets, with the playlist folder prepended when it
        // is set. For example, folder "music" and uri "a.mp3" open "music/a.mp3".
        if (item.isAsset()) {
            // Local asset file
            trackInfoTask = new AssetInfoTask(listener);
            String fileName = item.uri;
            String folder = playlist.folder;
            if (folder != null && !"".equals(folder)) {
                fileName = folder + "/" + fileName;
            }

            try {
                AssetFileDescriptor fd = getAssets().openFd(fileName);
                ((AssetInfoTask) trackInfoTask).execute(fd);
            }
            catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfo = null;
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            return;
        }

        // Any other item is fetched by its URI.
        trackInfoTask = new DetailsInfoTask(listener);
        ((DetailsInfoTask) trackInfoTask).execute(item.uri);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item under fetch is saved only while a fetch runs, which is how onCreate knows to
        // treat the info dialog as showing.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastErrorUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent and player type 0; bindRequested blocks a second bind until
        // onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.callerio.blackpinklyricswallpapers.audio.action.START",
                                           null,
                                           this,
                                           AudioService.class);
            bindIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's result becomes cacheBound, so a failed bind is retried at the next
            // start.
            cacheBound = bindService(new Intent("com.callerio.blackpinklyricswallpapers.AudioCache.action.START", null, this, AudioCacheService.class),
                                     cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field, so a start never registers a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callerio.blackpinklyricswallpapers.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callerio.blackpinklyricswallpapers.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callerio.blackpinklyricswallpapers.Audio437125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.Audio437125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.Audio437125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.Audio437125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.callerio.blackpinklyricswallpapers.Audio437125.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes the controls from the service in case it is already connected.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio437125_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views cached by the setters are dropped, and later calls look them up again.
        trackTitleView = null;
        seekBar = null;

        // The refresh indicator is collapsed and no deferred start remains.
        stopRefreshing();
    }


    /**
     * Follows playback broadcasts from the audio service and ignores all of them unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context,final Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.callerio.blackpinklyricswallpapers.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.STATE");

                // The state extra must be a PlaybackState name; a missing or unknown value makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While a track prepares, the pause button shows, the time resets to 0:00
                        // and blinking stops.
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // When stopped, the title is blanked unless it already reads as no track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // While paused, the play button returns and the elapsed time starts blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change refreshes the list, so rows show the new playing or paused
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callerio.blackpinklyricswallpapers.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The position extra defaults to 0; the bar and time text follow it.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.callerio.blackpinklyricswallpapers.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.callerio.blackpinklyricswallpapers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.NOW_PLAYING_TEXT");
                // An empty text shows as no track. While the service is stopped, any other text is
                // blanked unless the status already reads as no track; for example, a stopped
                // service sending "Song" over the status "Song" gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.callerio.blackpinklyricswallpapers.broadcast.TRACK_CHANGED".equals(intentAction)) {
            }
            else if ("com.callerio.blackpinklyricswallpapers.broadcast.ERROR".equals(intentAction)) {
                // An error message from the service replaces the track title; a missing message
                // leaves it unchanged.
                String text = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context,final Intent intent) {
        }
    }

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other tap plays that row through playTrack.
		if (position < 0) {
			return;
		}
		playTrack(position);
	}
}
