/*
 * Runs playlist work on the IntentService worker thread: each load, expand or save intent is
 * handled one at a time, and the outcome is announced by a local broadcast. A load reads a
 * playlist file, checks its age and stores the result in the static currentPlaylist. An expand and
 * a save both use that stored playlist, so a load or setCurrentPlaylist call has to come first.
 * Each step records a status both in a field and in private shared preferences, so other
 * components can query progress through the static readers without holding this instance. A cancel
 * request is acted on in onStartCommand, before it reaches the queue, so it can stop work that is
 * already in progress.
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

public class Audio437131_PlaylistManager extends IntentService{

    private LocalBroadcastManager broadcastManager;

    /**
     * Written by setStatus and copied into every error and not-loaded broadcast; starts as UNKNOWN
     * until the first intent is handled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist loaded by one intent is still there for later expand and save
     * intents and for callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD = "com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = "com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = "com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_ERROR = "com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_FILES_RES_ID = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.STATUS";

    /**
     * Name of the preferences file behind writeStatus and readStatus; PREF_STATUS is the single
     * key stored in it.
     */
    private static final String PREFS = "com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * One day (86,400,000 ms). It applies only
     * when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, which is why this
     * and the loader and expander fields are volatile.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save, so onStartCommand and onDestroy act on whichever loader
     * ran last.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name passed to the superclass becomes the name of the worker thread.
     */
    public Audio437131_PlaylistManager() {
        super(Audio437131_PlaylistManager.class.getSimpleName());
    }

    /**
     * The shared start of every action and broadcast string above; the extra keys use a different
     * prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.callerio.blackpinklyricswallpapers.Audio437131.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {

        Intent i = new Intent(ACTION_LOAD, null, context, Audio437131_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is accepted however old it is.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /**
     * Returns null on cancellation, failure, staleness or a missing file, and returns the playlist
     * only after FRESH is recorded and AudioService is told. On cancellation or failure the status
     * stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlistRead = null;

        loader = new Playlist.PlaylistLoader();
        PlaylistStatus resultStatus;
        try {
            // The time is taken before load runs, so a slow read does not add to the age that is
            // computed.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }

            // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms before now,
            // the age exceeds the limit and the result is STALE. A timestamp later than now gives
            // a negative age, which counts as stale too.
            long ageInMillis = now - loader.timestamp;
            if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlistRead = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlistRead);
            return playlistRead;
        } catch (FileNotFoundException e) {
            // This catch has to stay above the IOException one, because FileNotFoundException is a
            // subclass of IOException and would otherwise be caught as a general read error.
            resultStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            resultStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(resultStatus);

        return playlistRead;
    }

    /**
     * A null playlist, a null filename or an empty filename ends in ERROR_SAVING and an error
     * broadcast. No write is attempted in that case.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The save goes through the loader field, and onDestroy leaves that loader running while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name. Every caller therefore sets the failure status before
     * calling this, so receivers see the reason and not the step that was in progress.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(Audio437131_PlaylistManager.PREFS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * These checks read the stored status instead of the field, so they work from any context and
     * without a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the field and the preferences in step; every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. A stored string that is not a
     * PlaylistStatus name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audio437131_PlaylistManager.PREFS, MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains(PREF_STATUS)) {
            String statusString = sharedPreferences.getString(
                    PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager is set here because all broadcasts in onHandleIntent depend on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader marked cancelled here stops loads, but a save is left to finish so the file is
        // not cut short.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * The service processes one intent at a time, and the CANCEL branch does nothing here because
     * onStartCommand has already dealt with it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any checks so that isLoadingOrExpanding reports true while the load
                // is running.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the one-day default applies; createLoadIntent always
                // supplies 0 instead.
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // The expander checked here may remain from an earlier expand, so a cancelled
                // expansion also marks this load as cancelled.
                if (this.cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The not-loaded broadcast carries the status that loadPlaylist left, such as
                // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the reasons apart.
                if (playlist == null) {
                    Intent intentComplete = new Intent();
                    intentComplete.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intentComplete.addCategory(Intent.CATEGORY_DEFAULT);

                    intentComplete.putExtra(EXTRA_STATUS, status.name());
                    intentComplete.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intentComplete);
                    return;
                }

                Intent intentComplete = new Intent();
                intentComplete.setAction(ACTION_PLAYLIST_LOADED);
                intentComplete.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before broadcasting, so receivers that call getCurrentPlaylist get the
                // new playlist.
                currentPlaylist = playlist;
                intentComplete.putExtra(EXTRA_FILENAME, filename);
                intentComplete.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(intentComplete);

            } else if (ACTION_EXPAND.equals(action)) {
                int descriptionsResId;
                int titlesResId;
                int filesResId;
                int trackTypesResId;
                boolean saveAfterExpanding;
                String filename;
                String[] descriptions;
                String[] titles;
                String[] filePaths;
                String[] trackTypes;
                Playlist playlist;
                Playlist playlistExpanded = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist stored by an earlier load; when none is stored,
                // it fails with ERROR_EXPANDING.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A missing resource id extra becomes 0, and that value goes to getStringArray
                // unchanged.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving. A null filename leaves the choice to the
                // extra, and savePlaylist then turns it into ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        filePaths = res.getStringArray(filesResId);

                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);

                        // The expander starts from the id and title, and this copies the remaining
                        // metadata so the expanded playlist keeps it.
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.description = playlist.description;
                        expander.language = playlist.language;
                        expander.activityClassName = playlist.activityClassName;

                        playlistExpanded = expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
                    }
                }

                // Checked after build because a cancel from onStartCommand can happen while
                // addTracks is running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                if (playlistExpanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before currentPlaylist changes to the expanded copy and
                    // before the broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);

                    Intent intentComplete = new Intent();
                    intentComplete.setAction(ACTION_PLAYLIST_EXPANDED);
                    intentComplete.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlistExpanded;
                    intentComplete.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);

                    broadcastManager.sendBroadcast(intentComplete);

                    // Saving happens after the expanded broadcast, so receivers get EXPANDED
                    // before SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlistExpanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }

            } else if (ACTION_SAVE.equals(action)) {
                Playlist playlist;
                String filename;

                // SAVING is set before savePlaylist so that, if the service is destroyed during
                // the write, onDestroy does not cancel the save loader.
                setStatus(PlaylistStatus.SAVING);

                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread each time the service is started, before the intent is queued,
        // so a cancel reaches the loader and expander in use by the worker.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service once queued intents are done, which leads to onDestroy and
            // its own cancellation pass.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
