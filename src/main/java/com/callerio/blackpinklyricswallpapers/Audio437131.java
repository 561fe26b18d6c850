/*
 * Shows a list of audio tracks, plays them through a bound AudioService, keeps their cache entries
 * in step through a bound AudioCacheService, and lets the user make a track the ringtone,
 * notification or alarm sound. The playlist is either built in onCreate straight from resource
 * arrays, or produced by the Audio437131_PlaylistManager service, which loads or expands it and
 * reports back by local broadcasts that PlaylistManagerReceiver turns into a new playlist field.
 * The activity then hands that playlist to the audio service and to the list adapter. Playback
 * changes come back through AudioServiceReceiver broadcasts and the once-a-second progressUpdater
 * poll. onStart binds both services and registers the receivers, and onStop saves, cancels,
 * unbinds and unregisters, so audioService and cacheService are only set between those two calls.
 * Shuffle and repeat modes live in shared preferences and are reapplied to each playlist that
 * arrives.
 */
package com.callerio.blackpinklyricswallpapers;

import android.Manifest;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click, row-click and row-context-menu listener: refreshPlaylistView
 * passes this same instance three times to AudioListAdapter, and onItemClick, onCreateContextMenu
 * and onContextItemSelected then receive the row events.
 */
public class Audio437131 extends AndromoActivity implements View.OnClickListener, ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one gate; isAdEnabled asks it with the key
     * "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callerio.blackpinklyricswallpapers.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.callerio.blackpinklyricswallpapers.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of the load, expand and save requests that loadPlaylist, expandPlaylist
     * and savePlaylist send to the playlist manager service. The receiver is registered in onStart
     * and removed in onStop, so a result that arrives while the activity is stopped is not seen
     * here; onRestart asks for it again from the stored status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // Decided before the playlist field is replaced, because it compares the service's
                // list with the old one; once the field holds the new list the comparison would
                // give a different answer.
                boolean playServicePlaylist = false;

                if (audioService != null) {
                    // A service with no playlist at all counts as playing this one, so the freshly
                    // loaded list is pushed to it below.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        playServicePlaylist = true;
                }

                // Read before the field is replaced, since resolveRepeatMode and
                // resolveShuffleMode fall back on the current playlist when no saved mode comes
                // back.
                repeatMode = resolveRepeatMode();
                shuffleMode = resolveShuffleMode();
                // The manager service passes its result through a static slot instead of the
                // broadcast intent; null means nothing usable came back, and then the current
                // list, views and service are left as they are.
                Playlist newPlaylist = Audio437131_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // By this point the field already holds newPlaylist, so the comparisons inside
                    // syncServicePlaylist run against the new list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // Writes the list just loaded back through the manager service, so the stored
                    // copy carries the carried-over repeat and shuffle modes.
                    savePlaylist();

                    if (playServicePlaylist) {
                        // Only reached with a bound service, because playServicePlaylist can only
                        // be true when audioService is non-null. It pushes the new list even when
                        // syncServicePlaylist returned early, as long as the service had no list
                        // or was on the old one.
                        audioService.setPlaylist(playlist);
                        // Each time a list is handed to the service, its retry counter is set back
                        // to 0; the same pair of steps recurs wherever setPlaylist is called.
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();

                    // A service that is paused on this list gets the blinking time label, the same
                    // as on a Paused state broadcast.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be read, so the list is rebuilt from the track resource
                // arrays instead. expandPlaylist also starts the refresh animation, which the
                // EXPANDED or ERROR_EXPANDING answer stops.
                expandPlaylist();
            }
            else if ("com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handles the answer to expandPlaylist the same way as a load, except that nothing
                // is saved here: the expand request already asked the manager to save after
                // expanding.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean playServicePlaylist = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                        playServicePlaylist = true;
                }

                repeatMode = resolveRepeatMode();
                shuffleMode = resolveShuffleMode();
                Playlist newPlaylist = Audio437131_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (playServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh animation started by
                // expandPlaylist always ends once the expansion answers.
                stopRefreshing();
            }
            else if ("com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name. valueOf throws
                // IllegalArgumentException for a name that matches no PlaylistStatus constant.
                // Only ERROR_EXPANDING ends the refresh animation; any other status leaves the UI
                // as it is.
                String statusText = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the playback broadcasts. Every one of them is ignored unless the service is bound
     * and playing this activity's playlist, so another activity's list never moves this screen's
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.callerio.blackpinklyricswallpapers.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.STATE");
                    // A broadcast without the state extra gives null here, and Enum.valueOf with a
                    // null name throws NullPointerException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                    switch (state) {
                        // A new track is being prepared: its title is shown, the pause button
                        // appears early, and the position goes back to 0 before the first
                        // POSITION_CHANGED arrives.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            showTimeLabel();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Playing: {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            showTimeLabel();
                            break;
                        }

                        // Paused starts the blinking time label; Preparing, Playing and Stopped
                        // each call showTimeLabel, which stops the blinker and leaves the label
                        // visible.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }

                        // On Stop a real title is blanked, while a label that already reads the
                        // no-track text is kept. For example, a title "Intro" becomes "" but the
                        // no-track text stays.
                        case Stopped: {
                            resetProgress();

                            updatePlayPauseButtons(false);
                            showTimeLabel();

                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    // After any state change every row is redrawn so that each row's play marker
                    // follows the service. recyclerView is set in onCreate and is not null here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.callerio.blackpinklyricswallpapers.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when it is absent. It is in the same
                        // unit that getDuration uses for the seek bar's max, and TimeFormatter
                        // turns it into the label text.
                        int position = intent.getIntExtra("com.callerio.blackpinklyricswallpapers.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.callerio.blackpinklyricswallpapers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text shows the no-track label. While the service is
                    // stopped, a real title on screen is blanked instead, which matches the
                    // Stopped case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.callerio.blackpinklyricswallpapers.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.callerio.blackpinklyricswallpapers.broadcast.ERROR".equals(action)) {
                    // An error message takes the title's place; a broadcast without a message
                    // leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each track's cache entry with the files on disk and with what the audio service
     * is doing. It reports whether anything changed so that onPostExecute can redraw the list. The
     * activity field must be set before execute, which syncCache does, and the activity's fields
     * are read from the background thread while the task runs.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio437131 activity;

        @Override
        protected final Boolean doInBackground(Object... args) {
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Connectivity is checked once per run, so a network change during the loop only
                // shows up on the next sync.
                boolean online = ConnectivityChecker.isNetworkConnected();

                if (activity.audioService != null) {
                    // When the service is on another list, AudioItem.empty() is compared against
                    // each row instead of the service's item.
                    boolean playServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();

                    // The loop also stops early once the task is cancelled; onStop cancels it, and
                    // then onPostExecute is not called either.
                    for (int index = 0; index < trackCount && ! isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            final String key = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);

                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                // A flagged entry stays flagged only while its file still exists.
                                if (cacheItem.downloaded) {
                                    if (! (activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setFileCached(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setFileCached(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }

                                // This status comes from the entry read before the disk checks
                                // above.
                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued entries are handed to the downloader again, but only
                                // while online and only for downloadable tracks that are not live
                                // streams.
                                if (online && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (! playServicePlaylist || ! isCurrentItem) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current row's status is taken from the live service, STREAMING
                            // or PLAYING while it plays and PAUSED while paused; a stopped service
                            // changes nothing. This step runs even for rows with no cache entry
                            // yet.
                            if (playServicePlaylist) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.STREAMING);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.PLAYING);
                                        }
                                        updated = true;
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the disk checks run. Playback
                    // statuses are left as they are.
                    final int trackCount = activity.playlist.size();

                    for (int index = 0; index < trackCount && ! isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            final String key = item.uri;

                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                if (cacheItem.downloaded) {
                                    if (! (activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setFileCached(key, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setFileCached(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // A cancelled run, or one that changed nothing, skips the redraw.
            if (! isCancelled() && updated) {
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
     * Before API 23 (M) the answer is always true. From M on, Settings.System.canWrite decides
     * whether the app may change the system sound settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The result is true unless the phone type is PHONE_TYPE_NONE; when no TelephonyManager is
     * returned, it is also true. It hides the ringtone menu item and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false, and
     * applySound then refuses.
     */
    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            result = true;
        }
        return result;
    }

    // Without a refresh menu item yet, the animation is started once the menu is created.
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view is what shows the animation. The pending
            // flag is read in onCreateOptionsMenu and is also kept across recreation through
            // onSaveInstanceState.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startRefreshingPending = false;
        }
        else {
            startRefreshingPending = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        // Cleared here too, so a menu created later does not start the animation again.
        startRefreshingPending = false;
    }

    private void updatePlaybackUi() {
        // Looked up again on every call, because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                // The duration becomes the seek bar's max, so progress values and durations share
                // one unit. A position of -1 is shown as 0 and "0:00".
                seekBar.setMax(audioService.getDuration());

                // The title is only refreshed when nothing or the no-track text is showing, so an
                // error message or a blanked title set by a broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getCurrentPosition();

                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                progress = audioService.getDuration();
                setTotalTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the once-a-second poll. progressUpdater posts itself again for as
                    // long as the service reports playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each call. Only drags made by the user seek, and only when
            // the service is on this list; the time label follows the drag in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            // With no service, or with the service on another list, the controls are reset: the
            // seek bar is disabled at 0, both times read "0:00", the no-track title is shown and
            // the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeLabel();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list to save is handed over through the manager's static slot before the service starts;
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.action.SAVE",
                null, this, Audio437131_PlaylistManager.class);

        intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio437131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showTimeLabel() {
        // The blinker may have left the label invisible, so stopping it is followed by forcing the
        // label visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for a track: the title, then album, artist and year in brackets,
     * joined by ", " and skipping any that are empty, then the URI for web links. For example, a
     * title "Intro" with album "Live" and artist "Band" gives "Intro (Live, Band)". A track
     * without a title falls back to its URI. The result is always wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String name = item.title;

            if (name != null && name.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";

                    if (hasAlbum) {
                        name += album;

                        if (hasArtist) {
                            name += ", " + artist;
                        }

                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        name += artist;

                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }

                if (item.isWebLink()) {
                    if (name.length() > 0)
                        name += " ";
                    name += item.uri;
                }
                description = name;
            }
            else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * maxAge is passed through to the manager service. onCreate passes ONE_DAY_MILLIS, or 0 while
     * a track-info dialog is being restored; onRestart passes ONE_DAY_MILLIS.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.action.LOAD",
                null, this, Audio437131_PlaylistManager.class);

        intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The track-info dialog's contents. They are written to the saved state and read back in
     * onCreate, so the dialog can be shown again after recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the track whose info is being fetched and pendingTask is its running lookup;
     * both go back to null when the result is shown or the lookup is cancelled. lastErrorUrl is
     * volatile, so a read on any thread sees the latest write.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastErrorUrl;

    /**
     * With real info, the song title follows the item title after two line separators; for example
     * "Radio" and "Track" give "Radio", a blank line, then "Track". The live-stream statistics are
     * built as five lines, with online or offline chosen by info.status being non-zero. Artist,
     * album and year are always set to "", so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast;

        if (info != null && info != TrackInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The track-info helpers' steps: the finished lookup, the pending item, the dialog's scroll.
    static void clearPendingTask(Audio437131 activity) {
        activity.pendingTask = null;
    }

    static void clearPendingItem(Audio437131 activity) {
        activity.pendingItem = null;
    }

    static void resetTrackInfoScroll(Audio437131 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The pending fields are cleared first, so a recreation from here on does not start the lookup
     * again. The dialog work is posted to uiHandler, which was created with the activity on the
     * main thread, so it runs there whichever thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS_INFINITE);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the button with the accent color. SEQUENTIAL, and any other value, puts back
     * the plain shuffle drawable and uses the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (mode) {
                case SHUFFLE: {
                    color = accentColor;

                    break;
                }

                case SEQUENTIAL:
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;

                    break;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied to the activity's list and to the service's list. The service's list is
     * only reshuffled when its order differs from the freshly shuffled local list, which leaves it
     * alone when both refer to one list in the same order. The mode is then saved with commit,
     * which writes synchronously, and a toast is shown only when a message is given; the options
     * menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode selectedMode, String toastMessage) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = selectedMode;

            if (selectedMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = selectedMode;

            if (selectedMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (! servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(selectedMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, selectedMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the secondary color, while ONE_TRACK and ALL_TRACKS use the accent color; ONE_TRACK
     * also gets the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (mode) {
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }

                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }

                case OFF:
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, to the local list, to the icon and to the preferences, in that
     * order. Without a service or a playlist, only those two steps are skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode selectedMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(selectedMode);
        }

        if (playlist != null) {
            playlist.repeatMode = selectedMode;
        }
        updateRepeatIcon(selectedMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE, selectedMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back-press or a touch outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause only shows while the service is playing this list; in every other case Play shows.
        // Both buttons are looked up lazily, because onCreate may have left them null.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // False without a bound cache service or with an empty name; otherwise the service
        // supplies the full path for the name and the file's existence decides.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemFilePath(fileName)).exists();
    }

    /**
     * `lastErrorUrl` holds the last stream URI whose info lookup failed. A lookup is retried only
     * for a different URI, and a null URI is never retried.
     */
    private boolean differsFromLastError(String uri) {
        boolean hasNew = false;

        if (uri != null) {
            hasNew = ! uri.equals(lastErrorUrl);
        }
        return hasNew;
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. If the service's
     * list matches the new one, only the player state is copied. If it is a different playlist
     * altogether, the method returns and the service keeps its list. If it is the same playlist in
     * a different form, the current track is looked up in the new list first.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // When the service's own index is -1 or points at another item than the one
                    // playing, the playing item is searched for in the new list, first as an item
                    // and then by URL. For example, an item playing at index 3 of the old list
                    // that sits at index 5 of the new one makes 5 the new current index.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes on the service's playback state, and saveListPosition later
                // stores it as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is made lazily and then reused, so a new message replaces the text on screen
     * instead of queueing behind the last one.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The request code and track index are stored first, because the permission answer arrives
     * later in onRequestPermissionsResult, which reads them back. Without WRITE_EXTERNAL_STORAGE,
     * either an explanation dialog asks first or the request goes out directly. With the
     * permission, the sound is applied at once and the pending values are cleared. The RC_ codes
     * double as the permission request codes.
     */
    private void setSoundWithPermission(int setWhat, int trackIndex) {
        pendingRequestCode = setWhat;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio437131.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Declining the explanation drops the pending request, so a later
                                // onActivityResult cannot replay it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        }
        else {
            switch (setWhat) {
                case RC_SET_RINGTONE_PERMISSION: {
                    applySound(trackIndex, TYPE_RINGTONE);
                    break;
                }

                case RC_SET_NOTIFICATION_PERMISSION: {
                    applySound(trackIndex, TYPE_NOTIFICATION);
                    break;
                }

                case RC_SET_ALARM_PERMISSION: {
                    applySound(trackIndex, TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void requestWriteSettingsPermission(int soundType, int index) {
        // Ask for permission
        pendingRequestCode = soundType;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where the user grants this app's package the
                        // right to change system settings. The answer comes back to
                        // onActivityResult under REQUEST_WRITE_SETTINGS, which replays
                        // setSoundWithPermission with the stored code and index.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.callerio.blackpinklyricswallpapers"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, then
     * telephony for ringtones. Each failure shows a long toast and stops there. On success the
     * item, the playlist folder and the TYPE_ value are sent to SetRingtoneService.
     */
    private void applySound(int trackIndex, int mediaKind) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(mediaKind)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (! hasTelephony() && mediaKind == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.callerio.blackpinklyricswallpapers.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.callerio.blackpinklyricswallpapers.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.callerio.blackpinklyricswallpapers.SetRingtoneService.RINGTONE_TYPE", mediaKind);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(mediaKind)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // statusText always follows the title, even when the view is missing; several checks
        // compare it with the no-track text to tell a real title from the placeholder.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A color of -1 means the accent is taken from the toolbar theme's text color. If the theme
     * has no toolbar style, accentColor keeps its current value. The secondary color is derived
     * from the accent when the toolbar style exists and equals the accent otherwise. Transport
     * buttons and time labels get the accent, while the shuffle and repeat indicators get the
     * secondary color until updateShuffleIcon or updateRepeatIcon tints them again.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (styleId != 0) {
                Context context = ThemeUtils.getThemeContext(this, styleId);

                color = ThemeUtils.getTextColor(context);
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }
        secondaryColor = accentColor;

        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (styleId != 0) {
            Context context = ThemeUtils.getThemeContext(this, styleId);

            secondaryColor = ThemeUtils.getSecondaryColor(context, accentColor);
        }
        ImageView iconButton = (ImageView) findViewById(R.id.play);

        if (iconButton != null) {
            iconButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconButton = (ImageView) findViewById(R.id.pause);

        if (iconButton != null) {
            iconButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);

        if (label != null) {
            label.setTextColor(accentColor);
        }
        label = (TextView) findViewById(R.id.time_current);

        if (label != null) {
            label.setTextColor(accentColor);
        }
        iconButton = (ImageView) findViewById(R.id.prev);

        if (iconButton != null) {
            iconButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconButton = (ImageView) findViewById(R.id.next);

        if (iconButton != null) {
            iconButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iconButton != null) {
            iconButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (iconButton != null) {
            iconButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView) findViewById(R.id.time_total);

        if (label != null) {
            label.setTextColor(accentColor);
        }
    }

    /**
     * The list's current index is set before the service gets the list, so the play intent's index
     * refers to this list. Nothing is sent when the adapter has no item at that index or no
     * service is bound. trackTitleView is cleared so that it is looked up again. An unbound
     * activity binds with the same intent, and onServiceConnected then updates the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (! serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Only the three TYPE_ values have labels; any other value throws IllegalArgumentException.
     */
    private String getSoundLabel(int type) {
        String label;

        switch (type) {
            case TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }

            case TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }

            case TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return label;
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * An empty shell playlist is built first, with its key, modes and activity class, and parked
     * in the manager's static slot. The intent then names the four track resource arrays to expand
     * from and asks for a save afterwards. The refresh animation starts here and stops on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio437131_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = PREF_PLAYLIST;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio437131_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437131_track_files);
        intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437131_track_titles);
        intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437131_track_descriptions);
        intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437131_track_types);
        intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Sound kinds sent to SetRingtoneService; alarm is 4 here, while the RC_ request codes use 3
     * for alarm, so the two sets must not be mixed.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;
    /**
     * Dialog ids for showDialog, matched in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_INFO = 2;
    static final int DIALOG_PROGRESS_INFINITE = 3;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;
    private int controlsColor;
    /**
     * Mirrors the text shown as the track title. It is saved across recreation and compared with
     * the no-track string in several places.
     */
    private String statusText;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    boolean showingTrackInfo;
    /**
     * The file name that load, save and expand requests all share, so each of them reads and
     * writes the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio437131_playlist.json";

    private Playlist playlist;
    private AudioCacheInterface cacheInterface;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * startRefreshingPending asks for the refresh animation once the menu exists;
     * needRefreshAction keeps the refresh menu item; playlistExpandable records whether the tracks
     * come from an expandable source. All three are kept across recreation.
     */
    private boolean startRefreshingPending;
    private boolean playlistExpandable;
    private boolean needRefreshAction;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    /**
     * Key given to every playlist built here, for both the expanded shell and the list built
     * directly.
     */
    private static final String PREF_PLAYLIST = "Audio437131/playlist_4";
    int nowPlayingIndex = -1;

    /**
     * Preference keys under getPrefs; each stores an enum constant's name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request codes for the storage permission; they also serve as pendingRequestCode values and
     * pick the sound kind when the answer arrives.
     */
    private static final int RC_SET_RINGTONE_PERMISSION = 1;
    private static final int RC_SET_NOTIFICATION_PERMISSION = 2;
    private static final int RC_SET_ALARM_PERMISSION = 3;
    /**
     * -1 in either field means no sound request is waiting; every path that ends a request resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * ARGB colors used until applyThemeColors replaces them.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * bindPending is set when bindService is called and serviceBound when the connection arrives;
     * onStop unbinds if either is set and then clears both.
     */
    private boolean bindPending = false;
    private boolean serviceBound = false;
    private AudioService audioService;

    /**
     * All start true and gate both the context menu items and their handlers; the share menu flag
     * decides whether the share action is kept in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private boolean blinkVisible = false;

    /**
     * The track to play automatically, read from the launching intent in onCreate; it is set back
     * to -1 once used, so it plays at most once.
     */
    private int autoPlayIndex = -1;
    /**
     * On connect, the service instance is taken from the binder's serviceRef. If the service holds
     * a non-empty list that is the same playlist, the activity adopts that list, so both share one
     * current index. If the service holds no list or an empty one, it is given the activity's
     * list. A waiting autoplay index, or a resume request, is then carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list from another playlist is left in place, and the service
                // keeps playing it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // The autoplay index wins over a resume request; both are cleared once either one
                // runs.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    resumePending = false;
                }
                else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * The cache service is pointed at its shared data file, and the older per-activity file is
     * merged into it and removed, before the first sync runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            String legacyFilename = "Audio437131_cache.dat";
            cacheService.mergeAndDeleteFile(legacyFilename);
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheInterface = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Each tick flips the label between visible and invisible.
                blinkVisible = ! blinkVisible;
            }
        }
    });
    private boolean resumePending;
    private boolean retainingInstance;
    /**
     * Created when the activity is constructed on the main thread, so the runnables posted to it
     * run there.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Reads the position once per second and posts itself again while the service is playing, so
     * the poll ends by itself on pause or stop. It does nothing once onDestroy has set
     * audioService to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int progress = audioService.getCurrentPosition();

                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private AudioServiceReceiver audioReceiver;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the system settings screen: if permission is now granted and a request is
        // waiting, it is replayed; otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // The service gets this list first, so the track index it receives, the current
                // index or 0 without a playlist, refers to this list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYER_TYPE", 0);
                    startService(intent);

                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else {
                // With this list playing, previous and next go to the service. Otherwise only the
                // local selection moves, and the rows are redrawn to show it.
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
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
                        startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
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
                    // Toggles between the two modes from the resolved one; the toast text says
                    // which mode is now on.
                    if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = resolveRepeatMode();

                    // Each tap moves the mode one step: OFF to ONE_TRACK, then ALL_TRACKS, then
                    // back to OFF.
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu adds each entry with the action as its group id and the track index
        // as its item id, so the id here is the track.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Setting a sound needs two grants. The system write-settings right is
                        // checked first, and its screen replays the request; storage is then
                        // checked inside setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(RC_SET_RINGTONE_PERMISSION, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RC_SET_RINGTONE_PERMISSION, trackIndex);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RC_SET_NOTIFICATION_PERMISSION, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RC_SET_NOTIFICATION_PERMISSION, trackIndex);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RC_SET_ALARM_PERMISSION, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RC_SET_ALARM_PERMISSION, trackIndex);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_SHARE: {
                    if (shareContextEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);

                                // An empty description falls back to the listening_to string built
                                // from NowPlayingLabels with nowPlayingIndex.
                                shareText = shareText.length() == 0
                                        ? getString(R.string.listening_to, NowPlayingLabels.get(this, nowPlayingIndex))
                                        : shareText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                case CONTEXT_MENU_STOP_TRACK: {
                    // Stop and pause only act when the row is the service's current track on this
                    // same playlist; any other row is ignored.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case CONTEXT_MENU_PAUSE_TRACK: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case CONTEXT_MENU_MARK_AS_PLAYED: {
                    // For the current track, playback jumps back to 0. In both branches, with a
                    // cache service bound, the entry's stored size for the track's URI is set to
                    // 0. Rows are redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_DOWNLOAD_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            // Queued through the bound cache service when there is one; otherwise
                            // the cache service is started with a DOWNLOAD action and autoplay
                            // off.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.callerio.blackpinklyricswallpapers.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_PLAY_TRACK:
                case CONTEXT_MENU_PLAY_TRACK_DEFAULT: {
                    playTrack(trackIndex);

                    break;
                }

                case CONTEXT_MENU_PLAY_AFTER_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        // Builds a PendingIntent that plays this track once the download ends. It
                        // carries the track index, playlist id, manager action prefix and title,
                        // plus a nested PendingIntent that reloads the stored list. The two
                        // PendingIntents take separate RequestCodes.next() values, so neither
                        // reuses an earlier PendingIntent with an equal intent.
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            int flags = 0;
                            String trackTitle = audioItem.title;
                            Intent intent = new Intent("com.callerio.blackpinklyricswallpapers.audio.action.PLAY", null, this, AudioService.class);

                            intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYLIST_MANAGER_PREFIX", Audio437131_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && ! trackTitle.isEmpty()) {
                                intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio437131_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                            intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, flags);

                            if (playIntent != null) {
                                if (cacheService != null) {
                                    // With a bound cache service the play intent goes in directly;
                                    // otherwise it travels in a DOWNLOAD intent with autoplay on.
                                    cacheService.downloadFile(audioItem.uri, false, true, playIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.callerio.blackpinklyricswallpapers.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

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

                case CONTEXT_MENU_CANCEL_QUEUED_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_DELETE_CACHED_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.callerio.blackpinklyricswallpapers.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            // Only the item is recorded and the progress dialog opened;
                            // onPrepareDialog starts the lookup for pendingItem.
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS_INFINITE);
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio437131_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout's root declares instead of replacing it
            // with the stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo = false;
        boolean gettingInfo = false;

        // Restores the track-info and refresh state. A restored pendingItem means a lookup was
        // interrupted, and showing the progress dialog again restarts it.
        if (savedInstanceState != null) {
            showingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingInfo = true;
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
            startRefreshingPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // A resume request never survives recreation; only the intent's autoplay index can start
        // playback.
        resumePending = false;

        // When the manager is idle, an expandable source is loaded from the stored file, and
        // otherwise the list is built on the spot from the resource arrays. When the manager is
        // busy, its answer arrives by broadcast, so only the flags, and the animation for a
        // running expansion, are set here.
        if (! Audio437131_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio437131_track_types, R.array.Audio437131_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is one day normally and 0 while a track-info dialog or lookup is being
                // restored.
                loadPlaylist(! showingInfo && ! gettingInfo ? ONE_DAY_MILLIS : 0);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = PREF_PLAYLIST;
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio437131_track_files, R.array.Audio437131_track_titles,
                        R.array.Audio437131_track_descriptions, R.array.Audio437131_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = resolveShuffleMode();
                trackExpander.repeatMode = resolveRepeatMode();
                trackExpander.activityClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio437131_track_types, R.array.Audio437131_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio437131_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Tapping OK or cancelling both clear showingTrackInfo, so the dialog is not
                // reopened after recreation.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DIALOG_PROGRESS_INFINITE: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only acts while a lookup is running: it is stopped, the
                        // pending state cleared and the dialog removed, so a new showDialog builds
                        // a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_INFINITE);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void applyToolbarColors(int statusBarColor, int primaryColor) {
        // -1 leaves the controls' background unchanged, while the primary color always goes on to
        // applyThemeColors.
        if (statusBarColor != -1) {
            controlsColor = statusBarColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected final boolean isAdEnabled() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio437131_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isTopLevelActivity() {
        return false;
    }

    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields each time it is shown. Title shows a
        // fallback when empty, and each of the other five sections, heading, line and text, is
        // hidden when its text is empty.
        if (id == DIALOG_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable, after
                                // the new text has been laid out, so scrollTo has a real height to
                                // scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS_INFINITE) {
            // Preparing the progress dialog is what starts the lookup for pendingItem: a stream
            // info task for live streams, an asset task for bundled files, and a details task for
            // anything else.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI matches lastErrorUrl is not asked again and goes
                    // straight to an empty info result.
                    if (differsFromLastError(item.uri)) {
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackItemCallback(this, item));

                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    final TrackDetailsCallback callback = new TrackDetailsCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);

                        pendingTask = assetTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // The asset path joins the folder and the URI: folder "audio" and uri
                            // "a.mp3" give "audio/a.mp3", while a null or empty folder leaves the
                            // URI alone.
                            String path = folder != null && ! "".equals(folder) ? folder + "/" + uri : uri;

                            assetTask.execute(getAssets().openFd(path));
                        }
                        catch (IOException exception) {
                            // An asset that cannot be opened clears the pending state and posts
                            // ShowTrackInfoRunnable for the item.
                            exception.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        DetailsInfoTask detailsTask = new DetailsInfoTask(callback);

                        pendingTask = detailsTask;
                        detailsTask.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item, such as after a restore without one, the progress dialog
                // is removed with the error toast.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the service reference dropped, so posted runnables
        // such as progressUpdater stop touching the service.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the current shuffle mode, and below that the repeat mode,
        // on each menu display; anything but ALL_TRACKS or ONE_TRACK checks repeat-off.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    default: {
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable sources; a request to start the animation
        // that was waiting for the menu is carried out here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startRefreshingPending) {
                startRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.addCommonMenuItems(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String shareText;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before expanding, because the new list calls
                // restoreListPosition in refreshPlaylistView.
                saveListPosition();
                expandPlaylist();

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                shareText = "";

                // The service's now-playing text is preferred, unless it is empty or the no-track
                // text, with a web link's URI added. Without a prepared service, the current row's
                // description is used, and the NowPlayingLabels fallback covers an empty result.
                if (audioService != null && audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();

                    if (audioTitle != null && audioTitle.length() > 0 && ! audioTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                shareText = shareText.length() != 0
                                ? shareText
                                : getString(R.string.listening_to, NowPlayingLabels.get(this, nowPlayingIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            default: {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list's scroll position, current track and player state each time the activity
        // leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Every permission result, granted or not, ends with the pending code and index reset.
        // Only a grant applies the sound, for the track stored when the request was made.
        switch (requestCode) {
            case RC_SET_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, TYPE_RINGTONE);
                }
                break;
            }

            case RC_SET_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, TYPE_NOTIFICATION);
                }
                break;
            }

            case RC_SET_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable list: an EXPANDED status triggers a fresh expansion, and
        // SAVED reloads the stored file with a one-day age limit.
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus playlistStatus = Audio437131_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is only captured while the dialog is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);

                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startRefreshingPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with a START action unless a binding exists or is on its way;
        // the cache service is bound whenever it is not bound yet.
        if (! serviceBound && ! bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.callerio.blackpinklyricswallpapers.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (! cacheBound) {
            bindService(new Intent("com.callerio.blackpinklyricswallpapers.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, so the two calls stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callerio.blackpinklyricswallpapers.broadcast.STATE_CHANGED");

            filter.addAction("com.callerio.blackpinklyricswallpapers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callerio.blackpinklyricswallpapers.broadcast.POSITION_CHANGED");
            filter.addAction("com.callerio.blackpinklyricswallpapers.broadcast.TRACK_CHANGED");
            filter.addAction("com.callerio.blackpinklyricswallpapers.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callerio.blackpinklyricswallpapers.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.callerio.blackpinklyricswallpapers.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date with whatever the service, if already bound, is doing.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (! Audio437131_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding still on its way is unbound too, since bindService was already called for it.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped and looked up again on the next start; the refresh
        // animation stops while the activity is hidden.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The adapter is created once and afterwards only given the new list; the list position
        // and the cache sync follow each refresh.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio437131));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        syncCache();

        if (playlist == null || audioService == null) {
            return;
        }

        // Needs both a list and a bound service; if either is missing, an autoplay or resume
        // request waits for onServiceConnected.
        if (autoPlayIndex >= 0) {
            boolean playServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            // An autoplay or resume starts only if the service is stopped, or paused on another
            // playlist.
            if (audioService.isStopped() || (audioService.isPaused() && ! playServicePlaylist)) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
            resumePending = false;
        }
        else if (resumePending) {
            boolean playServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && ! playServicePlaylist)) {
                playTrack(0);
            }
            resumePending = false;
        }
    }

    // Brings the cache entries of the rows up to date, once both the cache and the playlist are there.
    private void syncCache() {
        // Only runs once both the cache service and a playlist exist; it is called from both the
        // cache connection and refreshPlaylistView, whichever comes second.
        if (cacheService != null && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.callerio.blackpinklyricswallpapers.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        // getSavedRepeatMode supplies OFF when nothing is stored, so the playlist and service
        // fallbacks only apply when it returns null.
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

    private Playlist.ShuffleMode resolveShuffleMode() {
        // getSavedShuffleMode supplies SEQUENTIAL when nothing is stored, so the fallbacks only
        // apply when it returns null.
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // A stored name that matches no RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private void updateModeIcons() {
        updateShuffleIcon(resolveShuffleMode());
        updateRepeatIcon(resolveRepeatMode());
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // A stored name that matches no ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private PlayerType playerType = PlayerType.STREAM;

    private void restoreListPosition() {
        // Reads "listIndex" from this activity's private preferences, 0 when absent, and scrolls
        // the list there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION when no row is fully visible, stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // currentTrack may be stored as -1 when the list has no current index.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThis = false;

        // False whenever the service is unbound or no list exists; most playback controls check
        // this before acting on the service.
        if (audioService != null && playlist != null) {
            isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlayingThis;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, which a row reports when it is no longer bound to the list, are
        // ignored.
        if (position < 0)
            return;

        playTrack(position);

    }

    //** Context related methods **//

    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_AFTER_DOWNLOAD = 0x0B;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 0x0C;
    private static final int CONTEXT_MENU_CANCEL_QUEUED_DOWNLOAD = 0x0D;
    private static final int CONTEXT_MENU_PLAY_TRACK = 0x0E;
    private static final int CONTEXT_MENU_PLAY_TRACK_DEFAULT = 0x0F;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 0x10;
    private static final int CONTEXT_MENU_STOP_TRACK = 0x11;
    private static final int CONTEXT_MENU_MARK_AS_PLAYED = 0x12;
    private static final int CONTEXT_MENU_DELETE_CACHED_TRACK = 0x13;

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the menu only for a valid index. Track info appears when the item exists,
        // followed by the enabled sound and share entries.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, the same check applySound makes.
            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareContextEnabled)
                menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);

            // Download entries only for downloadable tracks that are not live streams, matching
            // the checks in onContextItemSelected.
            if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                menu.add(CONTEXT_MENU_PLAY_AFTER_DOWNLOAD, trackIndex, 0, R.string.cache_menu_download_and_play);
                menu.add(CONTEXT_MENU_DOWNLOAD_TRACK, trackIndex, 0, R.string.cache_menu_download);
            }
            // Let go while the item waits or downloads, remove while its file is in the cache.
            boolean cached = item != null && cacheService != null && cacheService.hasItem(item.uri);
            CacheItem.CacheStatus status = cached ? cacheService.getItem(item.uri).status : CacheItem.CacheStatus.NONE;
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                menu.add(CONTEXT_MENU_CANCEL_QUEUED_DOWNLOAD, trackIndex, 0, R.string.cache_menu_let_go);
            }
            if (cached && cacheService.isFileCached(item.uri)) {
                menu.add(CONTEXT_MENU_DELETE_CACHED_TRACK, trackIndex, 0, R.string.cache_menu_remove);
            }
            // Play is offered for every valid row.
            menu.add(CONTEXT_MENU_PLAY_TRACK, trackIndex, 0, R.string.cache_menu_play);
            // Pause and stop act on the track that is playing, back to the start also on a cached one.
            boolean current = isPlayingThisPlaylist() && !audioService.isStopped() && playlist.isCurrentIndex(trackIndex);
            if (current) {
                menu.add(CONTEXT_MENU_PAUSE_TRACK, trackIndex, 0, R.string.cache_menu_pause);
                menu.add(CONTEXT_MENU_STOP_TRACK, trackIndex, 0, R.string.cache_menu_stop);
            }
            if (current || cached) {
                menu.add(CONTEXT_MENU_MARK_AS_PLAYED, trackIndex, 0, R.string.cache_menu_back_to_start);
            }
        }
    }
}
