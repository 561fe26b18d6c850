/*
 * Runs playlist loading, expansion and saving on a background worker thread and reports each
 * outcome through in-process local broadcasts. Callers start it with action intents.
 * onHandleIntent handles LOAD, EXPAND and SAVE one at a time, while CANCEL is caught in
 * onStartCommand on the main thread so it can flag work that is already running. Progress is kept
 * as a PlaylistStatus, held in a volatile field and also written to private SharedPreferences, so
 * the static helpers can read it from other components. EXPAND and SAVE act on the static current
 * playlist, which is set by an earlier LOAD or EXPAND or by setCurrentPlaylist.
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

public class Audio437132_PlaylistManager extends IntentService {

    // max age in milliseconds (one day)
    private static final long MAX_CACHE_AGE_MS = DateUtils.DAY_IN_MILLIS;
    /**
     * Every action and broadcast name starts with this prefix followed by "PlaylistManager.".
     */
    private static final String ACTION_PREFIX = "com.callerio.blackpinklyricswallpapers.Audio437132.";

    /**
     * This preference file holds the status under PREFS_KEY_PLAYLIST_STATUS.
     */
    private static final String PREFS_NAME = "com.callerio.blackpinklyricswallpapers.Audio437132.PlaylistManager";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_LOADED =
            ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
            ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =
            ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =
            ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "PlaylistManager.action.LOAD";

    /**
     * Extra keys are literal strings that do not use ACTION_PREFIX, so senders and receivers must
     * use these exact constants.
     */
    private static final String EXTRA_FILENAME = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "PlaylistManager.action.SAVE";

    /**
     * Its effect comes from onStartCommand. When onHandleIntent later receives it, nothing
     * happens.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "PlaylistManager.action.CANCEL";

    private static final String EXTRA_STATUS = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.STATUS";
    public static final String PREFS_KEY_PLAYLIST_STATUS = "STATUS";
    /**
     * The EXPAND branch reads these resource ids, defaulting to 0 when the extra is absent.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Set in onCreate. Every broadcast method depends on it, so none can run before onCreate.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared. Any later LOAD or EXPAND handled by the same
     * service instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save, so cancellation always targets the most recent loader.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    // The current playlist
    private static Playlist currentPlaylist;

    /**
     * Every action and broadcast name begins with this string, so receivers can match them by
     * prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * A max age of 0L turns off the staleness check in loadPlaylist, so a stored playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio437132_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                        (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                        (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf needs the stored string to be an
     * enum constant name, and setStatus writes name() to keep that true.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_KEY_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREFS_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This static field is shared with the worker thread without synchronization.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Creates an Audio437132_PlaylistManager IntentService.
     */
    public Audio437132_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio437132_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is in progress, so a running save is left
        // alone. An expander still running is cancelled in every case. Both only receive a cancel
        // signal; their work is not interrupted here.
        if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL has to be handled here: onHandleIntent handles intents one after another, so
            // a queued cancel would only run after the current load or expand had finished. The
            // flag and states set here are what the worker thread checks.
            if ((action != null) && ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName;
        String playlistID;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the one-day default applies.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_CACHE_AGE_MS);
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist p = loadPlaylist(fileName, maxAge);
                // Cancellation is checked before the result, so a playlist loaded despite a cancel
                // is discarded. A signal from the flag, the loader or the expander all count.
                if (cancelled || ((storage != null) && storage.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (p != null) {
                    broadcastPlaylistLoaded(p, fileName);
                } else {
                    // p is null after STALE, NOT_FOUND or ERROR_LOADING. It is also null after the
                    // loader failed, and then the status is still LOADING. The status is sent
                    // along so receivers can tell these cases apart.
                    broadcastPlaylistNotLoaded(status, fileName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist in the
                // middle of expanding.
                Playlist currentPlaylist = Audio437132_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    playlistID = currentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // A missing id extra yields 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveFile = false;
                    // A null file name passes this test, but savePlaylist then rejects it, and the
                    // result is ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the current playlist's identity and metadata,
                            // then receives the track arrays, which are paired by index.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            String[] trackFiles = resources.getStringArray(filesResID);
                            String[] trackTitles = resources.getStringArray(titlesResID);
                            String[] trackDescriptions =
                                    resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            this.expander.author = currentPlaylist.author;
                            expander.category = currentPlaylist.category;
                            expander.description = currentPlaylist.description;
                            expander.language = currentPlaylist.language;
                            expander.activityClassName = currentPlaylist.activityClassName;
                            expandedPlaylist = expander.addTracks(trackFiles, trackTitles,
                                    trackDescriptions, trackTypes).build();
                        }
                    }
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion. The
                        // expanded copy becomes current only inside broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Saving runs after the broadcast, so the status goes from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveFile) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio437132_PlaylistManager.currentPlaylist;
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing file name ends in ERROR_SAVING with an
                // error broadcast.
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel is handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        // A new loader is assigned before reading, so onStartCommand and onDestroy can cancel this
        // load.
        storage = new Playlist.PlaylistLoader();
        Playlist p = null;
        try {
            // read the playlist file
            long loadTime = System.currentTimeMillis();
            storage.load(this, filename);
            // The status is not changed here, so the caller's broadcast reports LOADING.
            if (storage.isCancelled() || storage.hasFailed()) {
                // loading has been cancelled, or was unsuccessful
                return p;
            }
            // loadTime is taken before the read, so time spent loading does not count toward the
            // age. storage.timestamp comes from the stored file.
            long age = loadTime - storage.timestamp;
            // A maxAge of 0 or less turns the age check off. A negative age, meaning a
            // stored timestamp later than now, also counts as stale. With the default of
            // 86400000 ms, a playlist expanded 25 hours ago has an age of 90000000 ms and is
            // rejected as STALE, so null is returned.
            if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
                // the file is stale
                setStatus(PlaylistStatus.STALE);
                return p;
            }
            p = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before any broadcast. currentPlaylist is set later, in
            // broadcastPlaylistLoaded.
            AudioService.onPlaylistLoaded(p);
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than as an error.
            // FileNotFoundException is a subclass of IOException, so its catch has to come first.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy does not cancel this loader.
            storage = new Playlist.PlaylistLoader(playlist);
            try {
                storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the input is invalid or the write throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Both copies are kept in step: the volatile field for this instance and the preference for
     * readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREFS_KEY_PLAYLIST_STATUS, this.status);
    }

    private void saveStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the
        // new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        String id = (playlist != null) ? playlist.id : null;
        intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        String id = (playlist != null) ? playlist.id : null;
        intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status comes from the field, so setStatus must run first. A null file name or id is left
     * out of the intent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(intent);
    }
}
