/*
 * Runs playlist jobs that arrive as intents. LOAD reads a playlist file and checks its age, EXPAND
 * adds tracks from string-array resources to the current playlist, and SAVE writes the current
 * playlist to a file. Each job records its progress in the status field and in shared preferences,
 * then reports the outcome in a local broadcast carrying the filename, playlist id or status name.
 * The loaded or expanded playlist is kept in a static field that other classes read and replace.
 * CANCEL is handled in onStartCommand on the main thread, so it can flag the loader and expander
 * while a job is still running on the worker thread.
 */
package com.callerio.blackpinklyricswallpapers;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs LOAD, EXPAND and SAVE one at a time on a worker thread. Status is written to
 * shared preferences so other components can query it through readStatus.
 */
public class Audio437130_PlaylistManager extends IntentService {
	/**
	 * Action strings that select the job in onHandleIntent; CANCEL takes effect only in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.action.CANCEL";
	
	/**
	 * Actions of the local broadcasts sent when a job ends. ERROR covers failures and
	 * cancellations of load, expand and save, with the status name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys used both by incoming intents and by outgoing broadcasts; EXPAND reads the RES_ID
	 * extras as string-array resource ids.
	 */
	public static final String EXTRA_STATUS = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Preferences file and key that hold the status enum's name for readStatus.
	 */
	private static final String PREFS_PLAYLIST_MANAGER = "com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so the result of one job carries into later jobs and other classes can see it. LOAD,
	 * EXPAND and setCurrentPlaylist replace it, and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never reset in this class, so later LOAD and EXPAND jobs on the same
	 * instance also stop at their cancel checks.
	 */
	private volatile boolean cancelled;	
	
	public static String getActionPrefix() {
		return "com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. putStatus stores enum names, and valueOf
	 * maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
            	result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return result;
	}
	
	/**
	 * Reads the stored status, so it reports the last state the service recorded; it does not
	 * check whether the service is still running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Instance copy of the latest status. broadcastError and the NOT_LOADED broadcast read it for
	 * EXTRA_STATUS, and onDestroy reads it too.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio437130_PlaylistManager() {
		super("Audio437130_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio437130_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;		
	}
	
	/**
	 * Returns null when the file is missing, unreadable or stale, after setting the matching
	 * status. When the loader is cancelled or fails without throwing, it also returns null but
	 * leaves the status at LOADING for onHandleIntent to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Stored in the field before loading, so a CANCEL that arrives during load() can mark this
		// loader cancelled.
		loader = new Playlist.PlaylistLoader();	
		try {
			// The time is taken before load(), so the time spent reading the file does not count
			// toward its age.
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = (currentTime - loader.timestamp);
				
				// Example: with a max age of one day (86,400,000 ms) and a timestamp two days old,
				// age is 172,800,000, which is larger, so the status is STALE and null is
				// returned. A negative age, from a timestamp later than now, is also treated as
				// stale.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = loader.getPlaylist(this);				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told before onHandleIntent stores the playlist in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * commit() is synchronous, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first, so broadcasts built right after this call carry the new status.
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created once per service instance. Every outcome broadcast goes through it, so only
		// receivers in this app's process get them.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Intent bcIntent;
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// An empty or missing filename is reported as ERROR_LOADING without trying to
				// load.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs); 
					
					// Cancellation wins over the result: even a fully loaded playlist is dropped
					// and CANCELLED_LOADING is broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);							
						return;
					}					
					
					if (playlist != null) {
						bcIntent = new Intent();
						bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist; a failed or stale
						// load leaves the previous one in place.
						currentPlaylist = playlist;
						bcIntent.putExtra(EXTRA_FILENAME, filename);
						bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(bcIntent);
					} else {
						bcIntent = new Intent();
						bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						bcIntent.putExtra(EXTRA_STATUS, status.name());
						bcIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(bcIntent);
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);						
				}	
			} else if (ACTION_EXPAND.equals(action)) {
				Resources resources;
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the playlist from an earlier LOAD or setCurrentPlaylist. If
				// there is none, it fails with ERROR_EXPANDING and no ids.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {				
					// Captured here because the cancel and error broadcasts below need the id even
					// when no expanded playlist gets built.
					final String playlistId 	  = playlist.id;
					final int filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename         = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a filename that is not empty. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));					
					Playlist expanded = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						broadcastError(null, playlist.id);						
						return;
					} else {
						resources = getResources();
						
						if (resources != null) {							
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							// The four arrays go to addTracks together. A missing extra gives
							// resource id 0, which names no resource.
							final String[] filenames	 = resources.getStringArray(filesResId);
							final String[] titles		 = resources.getStringArray(titlesResId);
							final String[] descriptions  = resources.getStringArray(descriptionsResId);							
							final String[] trackTypes 	 = resources.getStringArray(trackTypesResId);

							// The expander takes only the id and title, so the metadata
							// are copied across here.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.language = playlist.language;
							expander.activityClassName = playlist.activityClassName;
							expanded = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
					
					// A cancel can reach the expander while build() runs. The id captured earlier
					// is used for the error broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);		
						broadcastError(null, playlistId);							
						return;						
					}					
					
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);	
						AudioService.onPlaylistExpanded(playlist);
						
						bcIntent = new Intent();
						bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one before the broadcast, so a
						// receiver that calls getCurrentPlaylist finds it.
						currentPlaylist = expanded;
						bcIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						
						broadcaster.sendBroadcast(bcIntent);
						
						// Runs in the same job after the EXPANDED broadcast, so receivers see
						// EXPANDED and then SAVED or an error.
						if (saveAfterExpand) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);							
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Writes whatever currentPlaylist holds when this job runs; if it is null, the
				// result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));	
			} else if (ACTION_CANCEL.equals(action)) {
				// Does nothing here; see onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Runs on the main thread as soon as the intent is delivered, ahead of the queued
			// jobs. That is why the cancel is applied here and not in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on to the queue, where it reaches the empty CANCEL
		// branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// During a save, the loader field holds the loader that writes the file, so it is left
		// alone; a load in progress is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private void savePlaylist(Playlist playlist, String filename) {		
		// EXPAND with save requested also calls this, so a null or empty filename there ends as
		// ERROR_SAVING, with the filename in the broadcast when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);						
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// A loader built from the playlist does the writing. It replaces the field, so onDestroy
		// sees the save in progress.
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);				
			broadcastPlaylistSaved(filename);				
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);				
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {						
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(bcIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed or was cancelled, since ERROR is used
		// for all of them.
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(bcIntent);
	}
}
