/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Each step is also recorded as a PlaylistStatus in private
 * SharedPreferences, which other components read through the static status helpers. A load reads a
 * file through a PlaylistLoader and checks its age; an expand builds a new playlist from the
 * static currentPlaylist plus string-array resources through a PlaylistExpander, and can save it
 * afterwards; a save writes currentPlaylist to a file. Cancel intents are handled in
 * onStartCommand on the main thread and set volatile fields that the worker checks after its long
 * steps.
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

public class Audio437125_PlaylistManager extends IntentService 
{
	private static final String APP_PKG_NAME = "com.callerio.blackpinklyricswallpapers";
	/**
	 * Serves both as the SharedPreferences file name and as the root of the action and broadcast
	 * names; extra names use a different root built from the package name alone.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = APP_PKG_NAME+".Audio437125.PlaylistManager";
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = PLAYLIST_MANAGER_PREFS +".action.";
	private static final String EXTRA_NAME_PREFIX = APP_PKG_NAME +".PlaylistManager.extra.";
	private static final String BROADCAST_ACTION_PREFIX = PLAYLIST_MANAGER_PREFS +".broadcast.";

	/**
	 * readStatus parses this value with valueOf, so only enum constant names may be stored under
	 * it.
	 */
	private static final String PREF_NAME_STATUS = "STATUS";
	
	// PlaylistManager#onHandleIntent handles the following intents by creating
	// loader and expander instances:
	private static final String LOAD_INTENT_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX +"LOAD";
	private static final String EXPAND_INTENT_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX +"EXPAND";
	private static final String SAVE_INTENT_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX +"SAVE";
	// PlaylistManager#onStartCommand handles the following intent by setting the 
	// 'cancelled' field to true and signalling the loader and expander to stop/die:
	private static final String CANCEL_INTENT_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX +"CANCEL";

	private static final String EXTRA_FILES_RES_ID = EXTRA_NAME_PREFIX +"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_NAME_PREFIX +"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAME_PREFIX +"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAME_PREFIX +"TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_NAME_PREFIX +"FILENAME";
	/**
	 * When this extra is absent, a load uses a maximum age of one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME_PREFIX +"MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME_PREFIX +"SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = EXTRA_NAME_PREFIX +"STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_NAME_PREFIX +"PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX+"ERROR";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance; load and expand replace it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Create an intent that, when passed to startService(), will cause this
	 * class to load the specified playlist file. 
	 * @param context - for creating the intent
	 * @param filename - to load
	 * @return the intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_INTENT_ACTION, null, context, 
				Audio437125_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check:
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.
					getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_NAME_STATUS)) {
				result = PlaylistStatus.
							valueOf(prefs.getString(PREF_NAME_STATUS, 
									PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}
	
	/**
	 * Common prefix of every action name and every broadcast name, so receivers can match all of
	 * them with one test.
	 */
	public static String getActionPrefix() { return PLAYLIST_MANAGER_PREFS + "."; }
	
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) 
	{
		Audio437125_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These checks read the persisted value, so they still report the last status set after the
	 * service has stopped, since nothing resets it.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context
	 * @return true if status is either EXPANDING or LOADING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	} 

	/**
	 * Determine whether this service is busy based on the 
	 * stored status. 
	 * @param context - for retrieving the stored status
	 * @return true if status is either SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.SAVING
				|| stat == PlaylistStatus.EXPANDING;
	}

	/**
	 * A constructor is required, and must call the super
	 * IntentService(String) constructor with a name for the worker thread.
	 */
	public Audio437125_PlaylistManager() {
		super("Audio437125_PlaylistManager");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{ 
		Playlist playlist=null;
		
		String filename;
		
		Resources resources;
		
		if (intent != null) {
			String action = intent.getAction();
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			boolean saving;
			
			// Load: status is LOADING until loadPlaylist replaces it with FRESH, STALE, NOT_FOUND
			// or ERROR_LOADING.
			if (LOAD_INTENT_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty name is rejected before any loader is created.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
					
				}
				
				// A cancel may have arrived from onStartCommand while load was blocking; checking
				// here drops a result that was already produced.
				if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null playlist covers stale, missing, failed and cancelled loads; the
				// not-loaded broadcast carries the current status so receivers can tell these
				// apart.
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast goes out, so a receiver
					// that calls getCurrentPlaylist sees the new one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				return;				

			} else if (EXPAND_INTENT_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so that the later cancel and error broadcasts can name the playlist even
				// though currentPlaylist may change.
				String currentPlaylistId = current.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test when the flag is set; savePlaylist then rejects
				// it and reports ERROR_SAVING.
				saving = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else {
					resources = getResources();
					if (resources != null) {
						// The expander is built with the current id and title, and the following
						// lines copy the remaining metadata before the resource tracks are added.
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						String[] 
								filePaths = resources.getStringArray(filesResId),
								titles = resources.getStringArray(titlesResId),
								descriptions = resources.getStringArray(descriptionsResId),
								trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = current.description; 
						expander.author = current.author; 
						expander.category = current.category; 
						expander.language = current.language; 
						expander.activityClassName = current.activityClassName;
						playlist = expander.
								addTracks(filePaths, titles, descriptions, trackTypes).
								build();
						
					}
					
				}
				// Catches a cancel that arrived during addTracks or build.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the pre-expansion playlist object, because
					// currentPlaylist is swapped only afterwards.
					AudioService.onPlaylistExpanded(current);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);

					// Saving runs after the expanded broadcast, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saving) {
						savePlaylist(playlist, filename);
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				return;

			} else if (SAVE_INTENT_ACTION.equals(action)) {
				// A null currentPlaylist is passed on and ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			
			
		}

	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		Playlist result = null;
		
		// A fresh loader for each call lets onStartCommand and onDestroy reach the load that is in
		// progress.
		loader = new Playlist.PlaylistLoader();
		try {
			long beginTime = System.currentTimeMillis();
			loader.load(this, filename);
			// the result is only used if loading was not cancelled: 
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: with a maximum age of one day (86,400,000 ms) and a timestamp two days
				// before beginTime, age is 172,800,000, so the status becomes STALE and null is
				// returned. A timestamp later than beginTime gives a negative age and is also
				// stale, while a maximum age of 0 accepts any age.
				long age = beginTime - loader.timestamp; 
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch because FileNotFoundException is a
			// subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a loader lets the save be cancelled the same way as a load.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Error!
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void putStatusPref(String name, PlaylistStatus stat)
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, stat.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step or broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Updates the in-memory field and the persisted preference together, so broadcasts and static
	 * readers agree.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		putStatusPref(PREF_NAME_STATUS, stat);
	}
	
	private void broadcastPlaylistSaved(String fname)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fname);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_INTENT_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every branch of onHandleIntent can
		// broadcast.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone so that a write in progress is not marked
		// cancelled; an expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
