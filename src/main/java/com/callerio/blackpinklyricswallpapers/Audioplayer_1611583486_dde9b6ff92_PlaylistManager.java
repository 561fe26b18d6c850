/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every step goes through setStatus,
 * which keeps the status in a field and also commits it to private shared preferences, so the
 * static status checks can read progress from any component without a service instance. The
 * playlist that was loaded or expanded is kept in a static field shared by all three jobs: EXPAND
 * and SAVE work on whatever a prior LOAD or EXPAND left there. A CANCEL intent is handled at once
 * on the main thread in onStartCommand, which flags the running loader or expander and stops the
 * service.
 */
package com.callerio.blackpinklyricswallpapers;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611583486_dde9b6ff92_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; it is null until a load, an expansion or
     * setCurrentPlaylist fills it, and EXPAND or SAVE on null ends in an error status.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and never reset in this class, so every later job of the same instance
     * sees it.
     */
    private volatile boolean cancelled;

    public Audioplayer_1611583486_dde9b6ff92_PlaylistManager() {
        super("Audioplayer_1611583486_dde9b6ff92_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, so the loaded file is accepted however old its
     * timestamp is; callers that want the 24-hour default must build the intent without that
     * extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.callerio.blackpinklyricswallpapers.Audioplayer_1611583486_dde9b6ff92.PlaylistManager.action.LOAD", null, context, Audioplayer_1611583486_dde9b6ff92_PlaylistManager.class);
        intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading succeeded, was not cancelled and passed the age
     * check; on cancellation or loader failure it returns null without changing the status, which
     * stays as onHandleIntent set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before the load, so the age is measured from when the request began, not from
            // when reading finished.
            long ageMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled()) {
                return null;
            }

            if (loader.hasFailed()) {
                return null;
            }

            // A max age of 0 or less disables the staleness check
            ageMillis -= loader.timestamp;
            // Example: now at 1,000,000 and a timestamp of 900,000 give an age of 100,000 ms; with
            // the 86,400,000 default that is fresh, with a max age of 50,000 it is stale. A
            // timestamp later than now gives a negative age and also counts as stale.
            if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Status turns FRESH and AudioService is notified before the caller publishes the
            // playlist in the static field and broadcasts it.
            Playlist playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
    }

    /**
     * Reads the status last committed by setStatus in any instance; a missing key gives UNKNOWN,
     * and the stored text must be a PlaylistStatus name because valueOf throws
     * IllegalArgumentException for any other text.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        SharedPreferences preferences = wrapper.getSharedPreferences("com.callerio.blackpinklyricswallpapers.Audioplayer_1611583486_dde9b6ff92.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return PlaylistStatus.UNKNOWN;
    }

    /**
     * Shared start of the action and broadcast strings used in this service.
     */
    public static String getActionPrefix() {
        return "com.callerio.blackpinklyricswallpapers.Audioplayer_1611583486_dde9b6ff92.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast without a playlist id. On success the status goes SAVING then SAVED and
     * PLAYLIST_SAVED is broadcast; an IOException ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a CANCEL arriving during the save reaches this save
        // loader, while onDestroy leaves it alone as long as the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change is committed before the next step runs, so readers in other components
     * see the same sequence the service went through.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.writeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.callerio.blackpinklyricswallpapers.Audioplayer_1611583486_dde9b6ff92.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.callerio.blackpinklyricswallpapers.Audioplayer_1611583486_dde9b6ff92.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously before returning, so the status is stored by the
                // time any broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.callerio.blackpinklyricswallpapers.Audioplayer_1611583486_dde9b6ff92.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any Context;
     * a status left by a job that never finished still counts.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        if (readStatus(wrapper) == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = readStatus(wrapper);
        if ((storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING)) {
            return true;
        }

        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = readStatus(wrapper);
        if ((storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING)) {
            return true;
        }

        return false;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this service is sent through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is flagged cancelled only while it is pending or running and the service is
        // not saving; a pending or running expander is cancelled the same way.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.callerio.blackpinklyricswallpapers.Audioplayer_1611583486_dde9b6ff92.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the max age defaults to 86,400,000 ms, which is 24
                // hours. createLoadIntent always passes 0, which turns the check off.
                long maxAgeMillis = intent.getLongExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails before any loader exists.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over the load result: even a loaded playlist is dropped and
                // CANCELLED_LOADING is broadcast. The expander check looks at whatever expander an
                // earlier EXPAND left in the field.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // A success publishes the playlist in the static field before the broadcast, so
                // receivers can read it through getCurrentPlaylist; a failure reports the status
                // loadPlaylist left, such as STALE or NOT_FOUND.
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.callerio.blackpinklyricswallpapers.Audioplayer_1611583486_dde9b6ff92.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1611583486_dde9b6ff92_PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.callerio.blackpinklyricswallpapers.Audioplayer_1611583486_dde9b6ff92.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if ("com.callerio.blackpinklyricswallpapers.Audioplayer_1611583486_dde9b6ff92.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist from an earlier LOAD or EXPAND; without one
                // there is nothing to expand.
                Playlist originalPlaylist = Audioplayer_1611583486_dde9b6ff92_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                String originalPlaylistId = originalPlaylist.id;
                // Each id is expected to name a string-array resource; they default to 0 when
                // absent, and the four arrays go together into addTracks.
                int filesResId = intent.getIntExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME");

                // Example: a null filename with the flag true gives true here, since
                // "".equals(null) is false, and savePlaylist then fails with ERROR_SAVING; an
                // empty filename never triggers a save.
                boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    // If getResources returns null no expander is made, expandedPlaylist stays
                    // null and the job ends in ERROR_EXPANDING.
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander takes the id, title and descriptive fields of the original
                        // playlist, so the expanded one keeps the same identity.
                        this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        Playlist.PlaylistExpander expander = this.playlistExpander;
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = originalPlaylist.description;
                        expander.category = originalPlaylist.category;
                        expander.author = originalPlaylist.author;
                        expander.language = originalPlaylist.language;
                        expander.activityClassName = originalPlaylist.activityClassName;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A CANCEL that arrived during addTracks or build is caught here, after the work,
                // and the result is discarded.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, originalPlaylistId);
                    return;
                }

                // Order on success: status EXPANDED, AudioService notified, static field replaced,
                // broadcast sent, then an optional save that adds its own status changes and
                // broadcast.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.callerio.blackpinklyricswallpapers.Audioplayer_1611583486_dde9b6ff92.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    if (saveAfterExpansion) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, originalPlaylistId);
                }
                return;
            }
            else if ("com.callerio.blackpinklyricswallpapers.Audioplayer_1611583486_dde9b6ff92.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is
                // no current playlist or filename.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1611583486_dde9b6ff92_PlaylistManager.currentPlaylist, intent.getStringExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME"));
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so CANCEL takes effect even while the worker is still busy with
        // an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.callerio.blackpinklyricswallpapers.Audioplayer_1611583486_dde9b6ff92.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any loader or expander still
                // pending or running.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still handed to the IntentService queue, where onHandleIntent
        // matches none of its actions and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
