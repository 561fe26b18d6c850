/*
 * Runs a screen that lists a fixed set of audio tracks, plays them through a bound AudioService,
 * and manages per-track caching through a bound AudioCacheService. When the track list is
 * expandable, Audio437130_PlaylistManager supplies it: load, expand and save intents go out, and
 * the results come back as local broadcasts. Otherwise onCreate builds the list directly from
 * resource arrays. onStart binds both services and registers three local receivers, and onStop
 * undoes all of it and saves the list. The activity and the service share Playlist objects,
 * compared with isSamePlaylist, and most control updates apply only while the service is playing
 * this screen's playlist.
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
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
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
 * The same instance acts as button click listener, row click listener and row context-menu
 * listener, so refreshPlaylistView passes it to the adapter three times. Long-press actions come
 * back through onContextItemSelected with the row position as the item id.
 */
public class Audio437130 extends AndromoActivity
	implements View.OnClickListener, ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Tint for play, pause, prev and next and for the title and time labels, and the "on" tint of
	 * the shuffle and repeat indicators. applyThemeColors replaces it from onCreate and from
	 * applyToolbarColors.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators in their "off" state. applyThemeColors derives it
	 * from primaryColor through the toolbar theme and falls back to primaryColor itself when no
	 * toolbar theme is set.
	 */
	private int secondaryColor = 0xdfffffff;
	/**
	 * Set only when applyToolbarColors receives a primary color other than -1. It is then painted
	 * onto the music_controls layout.
	 */
	private int controlsBackgroundColor;
	private static final String TAG = "Audio";
	/**
	 * Obtained in onCreate. It must exist before onStart registers the three receivers, and onStop
	 * unregisters them through the same manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the service's broadcasts onto the control bar. Every action is ignored while
	 * isPlayingCurrentPlaylist is false, which includes the time before the service is bound and
	 * the case where the service plays another screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingCurrentPlaylist()) {
				return; 
			}
			if("com.callerio.blackpinklyricswallpapers.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.STATE");
				// The STATE extra must be the exact name of an AudioService.PlaybackState constant.
				// valueOf throws on an unknown name and on null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch(state) {
					// Preparing happens before the duration is known, so the bar and label are
					// reset to zero and the pause button is shown ahead of playback.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true); 
						stopBlinking();
						if(seekBar != null) {
							seekBar.setProgress(0); 
						}
						setCurrentTimeText("0:00");
						break; 
					case Playing:
						// updatePlaybackUi reads the duration and position again and starts the
						// once-per-second progressUpdater chain, because the service is now
						// playing.
						updatePlaybackUi(); 
						updatePlayPauseButtons(true); 
						stopBlinking();
						break; 
					case Paused:
						// While paused, the blink timer flashes the current-time label. Each run
						// of its runnable flips the label between visible and invisible.
						updatePlayPauseButtons(false); 
						if(blinkTimer != null) {
							blinkTimer.start(); 
						}
						break; 
					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast that arrives after a
						// restart has to look the view up again before it can reset it.
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar); 
						}
						if(seekBar != null) {
							seekBar.setProgress(0); 
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false); 
						stopBlinking();
						// Any title other than the no-track text is cleared when playback stops,
						// while the no-track text itself stays in place.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(""); 
						}
						break; 
				}
				// Rows are redrawn after every state change so the list reflects the service's new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged(); 
				}
			}else if("com.callerio.blackpinklyricswallpapers.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The position is in the same units as getDuration, which sets the seek bar's
					// maximum in updatePlaybackUi. A missing extra reads as 0, which shows 0:00.
					int position = intent.getIntExtra("com.callerio.blackpinklyricswallpapers.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}else if("com.callerio.blackpinklyricswallpapers.broadcast.TRACK_CHANGED".equals(action)) {
			}else if("com.callerio.blackpinklyricswallpapers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.NOW_PLAYING_TEXT");
				// Null or empty text becomes the no-track string. Otherwise, while the service is
				// stopped, the same rule as the Stopped case applies: a shown title that is not
				// the no-track text is blanked instead of being replaced.
				if(newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				}else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						newText = ""; 
					}
				}
				setTrackTitle(newText);
			}else if("com.callerio.blackpinklyricswallpapers.broadcast.ERROR".equals(action)) {
				// The error text replaces the title and stays there until another broadcast or
				// updatePlaybackUi sets a new one. A null message changes nothing.
				String errorMessage = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.callerio.blackpinklyricswallpapers.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}else if("com.callerio.blackpinklyricswallpapers.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Receives the results of requests sent to Audio437130_PlaylistManager. Loaded and expanded
	 * playlists are read from the manager's static current playlist, not from the intent, and take
	 * the repeat and shuffle modes saved in the preferences.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so isSamePlaylist compares the service's
				// list with the one this screen showed until now. If the service holds another
				// screen's playlist, this is false and setPlaylist below is skipped.
				boolean playAfterReceive = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Both modes are read before the field is reassigned. getRepeatMode and
				// getShuffleMode fall back to the playlist's own fields when no preferences are
				// available.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio437130_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Called after playlist already points at the loaded list, so the matches
					// check inside mergeServicePlaylist compares the service's list with the new
					// one.
					mergeServicePlaylist(playlist);
					refreshPlaylistView(); 
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the list back through the manager right after loading, so the stored
					// file carries the modes just applied.
					savePlaylist(); 
					if(playAfterReceive) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi(); 
					// A paused service that is playing this playlist gets its blinking time label
					// back, since the rebuilt controls start steady.
					if(audioService != null && isPlayingCurrentPlaylist()) {
						if(audioService.getState() == AudioService.PlaybackState.Paused) {
							if(blinkTimer != null) {
								blinkTimer.start(); 
							}
						}
					}
				}
			}else if("com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved file could be used, the list is rebuilt from the resource arrays
				// through the manager's expand action. That reply arrives as PLAYLIST_EXPANDED or
				// ERROR.
				expandPlaylist(); 
			}else if("com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as PLAYLIST_LOADED, except that nothing is saved here:
				// expandPlaylist already asked the manager to save after expanding.
				boolean playAfterReceive = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio437130_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshPlaylistView(); 
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(playAfterReceive) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Runs whether or not an expanded playlist was available, so the spinner that
				// expandPlaylist started always ends on this reply.
				stopRefreshAnimation();  
			}else if("com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}else if("com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, which is to end the spinner. valueOf throws
				// on a status name that is not a PlaylistStatus constant.
				String status = intent.getStringExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.STATUS");
				if(status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();  
							break; 
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Shared by every instance of this screen. isAdEnabled asks it whether banners are shown.
	 */
	private static AndromoActivity.AdGate gateHelper = new AndromoActivity.AdGate();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Last text passed to setTrackTitle, kept even while the title view has not been found. It is
	 * saved across recreation and compared with the no-track string to decide whether a title may
	 * be overwritten.
	 */
	private String statusText;
	/**
	 * Scroll offset of the track-info dialog. It is read from the dialog only in
	 * onSaveInstanceState, reapplied by onPrepareDialog, and set to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spin was asked for before the options menu existed. onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean refreshSpinning;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager; 
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheInterface cacheLoader;
	/**
	 * True from onServiceConnected until the connection drops or onStop unbinds. The audioService
	 * reference itself is kept until onDestroy.
	 */
	private boolean serviceBound;
	/**
	 * Marks a bindService call made before the connection callback. onStart uses it to avoid
	 * binding twice, and onStop uses it to unbind even when the connection never arrived.
	 */
	private boolean bindRequested;
	private boolean cacheServiceBound;
	private boolean pendingAutoPlay;
	private PlayerType playbackMode = PlayerType.STREAM;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Decided in onCreate from the track resource arrays, or restored from saved state. When true,
	 * the list comes from the manager service, is saved in onStop and is refreshed in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Keeps the refresh item in the options menu. It is true exactly when the list can be expanded
	 * again.
	 */
	private boolean needsRefreshAction;
	private static final String SAVED_INSTANCE_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * The URI of a live stream that must not be queried for info again. It is saved under the
	 * LastBad7Html key. Being volatile makes a write from any thread visible to the UI thread.
	 */
	volatile String lastErrorUrl;
	private static final String SAVED_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_BAR_READY = "StartProgressWhenActionReady";
	private static final String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";
	/**
	 * Item whose details are being fetched. Context-menu group 6 sets it, onPrepareDialog starts
	 * the lookup for it, and the lookup's end or cancel clears it. Saving it as a Parcelable lets
	 * a recreated activity know that a lookup was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup. It is kept so that cancelling the progress dialog, or onDestroy, can
	 * stop it.
	 */
	TrackInfoTask trackInfoTask;
	private Toast toast = null;
	/**
	 * -1 in pendingRequestCode or pendingTrackIndex means no ringtone, notification or alarm request
	 * is waiting on a permission.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private View trackInfoView;
	/**
	 * The texts shown in DIALOG_TRACK_INFO. onPrepareDialog hides the heading, rule and text of
	 * any section whose field is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True from showTrackInfo until the info dialog's OK button or cancel. It is saved so a
	 * recreated activity can refill the reopened dialog.
	 */
	boolean showingTrackInfo;
	private boolean isRetainingInstance;
	private boolean blinkState = false;
	/**
	 * Created when the activity is constructed, on the main thread, so runnables posted from task
	 * callbacks run on the UI thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler(); 
	private int lastRotation = -1;
	private static boolean firstLaunch = true;
	/**
	 * Row taken from the launching intent's AutoPlayTrack extra, -1 when absent. It is played once
	 * both the service and the playlist are present, by whichever of onServiceConnected or
	 * refreshPlaylistView sees them first, and is then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;
	private static final String autoPlayTrackIntentKey = "AutoPlayTrack";
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView; 
	/**
	 * Each run flips the current-time label between visible and invisible, with blinkState holding
	 * the state to apply next. stopBlinking stops the timer and leaves the label visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				if(blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	}); 
	@Override
	protected final boolean isTopLevelActivity() {
		return false;
	}
	/**
	 * Reloads the content banner into contentAdLayout after the base class has reloaded its own
	 * ads.
	 */
	@Override
	public final void reloadAds() {
		super.reloadAds();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdBannerHelper.loadBanner(this, adLayout);
	}
	/**
	 * Rebuilds the control bar from the service's state. With the service bound and playing this
	 * playlist, it enables seeking and, once the track is prepared, sets the maximum to the
	 * duration, shows the position and total, and starts the progress chain while playing. A
	 * position or duration of -1 shows 0:00. Otherwise the bar is disabled and reset, the title
	 * shows the no-track text, blinking stops and the rows are redrawn.
	 */
	private void updatePlaybackUi() {
		// Looked up on every call because onStop sets seekBar to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);  
		if(seekBar != null) {
			if(audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true); 
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());  
					// The service's title is used only when nothing meaningful is shown: the view
					// has not been found yet, no status exists, or the no-track text is displayed.
					// An error message set by the ERROR broadcast therefore survives.
					if(trackTitleView == null || statusText == null || 
						statusText.equals(getString(R.string.no_track))
					) {
						setTrackTitle(audioService.getNowPlayingText());  
					}
					int currentPosition = audioService.getCurrentPosition();
					if(currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}else {
						seekBar.setProgress(0);  
						setCurrentTimeText("0:00");  
					}
					int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");  
					if(audioService.isPlaying()) {
						// Starts the progressUpdater chain one second from now. The chain keeps
						// rescheduling itself while the service reports playing.
						seekBar.postDelayed(progressUpdater, 1000L);  
					}
				}else {
					seekBar.setProgress(0);  
				}
				// Replaced on every call. It reacts only to drags by the user, not to progress set
				// from code, so the broadcast and timer updates never seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(!fromUser) { 
							return; 
						}
						if(audioService != null) {
							// Seeks only when the service is playing this playlist, but the time
							// label follows the drag either way.
							if(isPlayingCurrentPlaylist()) {  
								audioService.seekTo(progress); 
							}
							setCurrentTimeText(TimeFormatter.format(progress));  
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});  
				updatePlayPauseButtons(audioService.isPlaying());  
			}else {
				seekBar.setEnabled(false);  
				seekBar.setProgress(0);  
				updatePlayPauseButtons(false);  
				setCurrentTimeText("0:00");  
				setTotalTimeText("0:00");  
				setTrackTitle(getString(R.string.no_track));  
				stopBlinking();  
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged(); 
				}
			}
		}
	}  
	/**
	 * Refreshes the bar and the current time once per second. It reposts itself only while the
	 * service is playing, so the chain ends on the first run after playback stops, or when seekBar
	 * has been set to null by onStop.
	 */
	private Runnable progressUpdater  = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}else {
						seekBar.setProgress(position);  
						setCurrentTimeText("0:00");  
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return; 
				}
			}
		}
	}; 
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);  
	}
	@Override
	protected final String getActivityType() {
		return TAG;
	}
	@Override
	public final String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * A primary color of -1 leaves the controls' background unchanged. The second argument becomes
	 * the icon and text tint through applyThemeColors, where -1 means take it from the toolbar
	 * theme.
	 */
	@Override
	protected final void applyToolbarColors(int primaryColor, int secondaryColor) {
		if(primaryColor != -1) {
			controlsBackgroundColor = primaryColor; 
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsBackgroundColor); 
			}
		}
		applyThemeColors(secondaryColor);  
	}
	@Override
	protected final boolean isAdEnabled() {
		// Asks the shared gate whether this screen shows banners. The answer depends only on the
		// gate's state and the string passed here.
		return gateHelper.isEnabled(this, "none");
	}
	@Override
	protected final String getActivityTitle() {
		int nameResId = R.string.Audio437130_activity_title;
		return getString(nameResId);
	}
	/**
	 * Expands the refresh item's action view when the options menu already exists. Otherwise it
	 * sets refreshSpinning so onCreateOptionsMenu starts it later. For example, a call from
	 * onCreate, which runs before the menu is built, leaves refreshSpinning true.
	 */
	private void startRefreshAnimation() {
		 boolean setPending = true;
		 if(refreshMenuItem != null) {
			 android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			 setPending = false;
		 }
		 refreshSpinning = setPending;
	}
	/**
	 * Collapses the action view if the menu exists and always clears the pending flag, so a later
	 * menu build does not restart the spin.
	 */
	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}
	/**
	 * The item id carries the row position and the group id selects the action; both are set in
	 * onCreateContextMenu. Every handled group returns true, even when its own conditions quietly
	 * skip the work. An id of -1 and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int pos = item.getItemId();
		if(pos != -1) {
			AudioItem audioItem = null;
			int groupId = item.getGroupId();
			Intent intent;
			// groups 1-3 are also the permission request codes for ringtone, notification and alarm
			switch(groupId) {
				// Example: on API 23 or later without write-settings access,
				// requestWriteSettings(1, pos) stores the request and asks the user. On return,
				// onActivityResult continues with applyWithPermission, which then checks storage
				// permission.
				case 1:
					if(ringtoneMenuEnabled) {
						if(canWriteSettings()) {
							applyWithPermission(1, pos);
						}else {
							requestWriteSettings(1, pos);
						}
					}
					break; 
				case 2:
					if(notificationMenuEnabled) {
						if(canWriteSettings()) {
							applyWithPermission(2, pos);
						}else {
							requestWriteSettings(2, pos);
						}
					}
					break; 
				case 3:
					if(alarmMenuEnabled) {
						if(canWriteSettings()) {
							applyWithPermission(3, pos);
						}else {
							requestWriteSettings(3, pos);
						}
					}
					break; 
				case 4:
					// The message comes from buildTrackDescription. The label from
					// NowPlayingLabels at nowPlayingIndex is used only when that text is empty.
					if(shareMenuEnabled) {
						Intent shareIntent = null;
						if(playlist != null) {
							audioItem = playlist.getItem(pos);
							if(audioItem != null) {
								String message = buildTrackDescription(audioItem);
								if(message.length() == 0) {
									message = getString(R.string.listening_to, NowPlayingLabels.get(this, nowPlayingIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();  
							}
						}else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();  
						}
						if(shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break; 
				// onPrepareDialog starts the fetch for pendingTrackInfoItem when that dialog is shown.
				case 6:
					if(playlist != null) {
						audioItem = playlist.getItem(pos);
						if(audioItem != null) {
							pendingTrackInfoItem = audioItem; 
							showDialog(DIALOG_GETTING_TRACK_INFO); 
						}
					}
					break; 
				case 16: 
					// Pause applies only to the row that is the service's current track in this
					// playlist. Retries are reset and autoplay is turned off before the pause
					// intent is sent.
					if(audioService != null && playlist != null) {
						if(playlist.isSamePlaylist(audioService.getPlaylist())) {
							if(playlist.isCurrentIndex(pos)) {
								audioService.retryCount = 0;
								audioService.setAutoPlay(false); 
								intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());  
								startService(intent);
							}
						}
					}
					break; 
				case 17:
					if(audioService != null && playlist != null) {
						if(playlist.isSamePlaylist(audioService.getPlaylist())) {
							if(playlist.isCurrentIndex(pos)) {
								audioService.retryCount = 0;
								audioService.setAutoPlay(false); 
								intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());  
								startService(intent);
							}
						}
					}
					break; 
				case 18:
					// For the service's current track, this seeks to 0 and zeroes the cache size
					// record when the cache service is bound. For any other row, only the cache
					// record is zeroed, and only when the cache service is bound.
					if(audioService != null && playlist != null) {
						boolean changeCacheStatus = false;
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0); 
							if(cacheService != null) {
								cacheService.setItemSize(playlist.getUri(pos), 0);
							}
							changeCacheStatus = true;
						}else if(cacheService != null) {
							cacheService.setItemSize(playlist.getUri(pos), 0);
							changeCacheStatus = true;
						}
						if(changeCacheStatus) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged(); 
							}
						}
					}
					break; 
				case 11:
					// Download-and-play builds a PendingIntent that will start AudioService
					// playing this row, carrying the playlist id, the manager prefix, the title,
					// and a second PendingIntent that reloads the saved playlist file. The cache
					// service fires it once the download is done. When bound, it is called
					// directly; otherwise a DOWNLOAD intent with AUTOPLAY is sent.
					if(playlist != null) {
						audioItem = playlist.getItem(pos);
						if(audioItem != null) {
							if(audioItem.isDownloadable()) {
								if(!audioItem.type.isLiveStream()) {
									// Each PendingIntent takes its request code from
									// RequestCodes.next(). With flags 0, getService returns an
									// existing PendingIntent whose intent matches apart from
									// extras and whose code is equal, and that one keeps its old
									// extras.
									int intentId = RequestCodes.next();
									Playlist itemPlaylist = playlist;
									String title = audioItem.title;
									Intent itemPlayIntent = new Intent("com.callerio.blackpinklyricswallpapers.audio.action.PLAY", null, this, AudioService.class);  
									itemPlayIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.TRACK_INDEX", pos);
									itemPlayIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYER_TYPE", 0);
									if(itemPlaylist != null) {
										itemPlayIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYLIST_ID", itemPlaylist.id);
									}
									itemPlayIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYLIST_MANAGER_PREFIX",
										Audio437130_PlaylistManager.getActionPrefix());
									if(title != null && !title.isEmpty()) {
										itemPlayIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.TITLE", title);
									}
									String playlistFilename = "Audio437130_playlist.json";
									Intent playlistLoadIntent = Audio437130_PlaylistManager.createLoadIntent(this, playlistFilename);
									PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
									itemPlayIntent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
									PendingIntent itemPlayPending =
										PendingIntent.getService(this, intentId, itemPlayIntent, 0);
									if(itemPlayPending != null) {
										if(cacheService != null) {
											cacheService.downloadFile(audioItem.uri, false, true, itemPlayPending);
										}else {
											intent = new Intent("com.callerio.blackpinklyricswallpapers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI", audioItem.uri);
											intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.AUTOPLAY", true);
											intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.AUTOPLAY_INTENT", itemPlayPending);
											startService(intent);
										}
									}else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break; 
				case 15:
				case 14:
					// Both groups play the chosen row through playTrack, which also hands this
					// playlist to the service.
					playTrack(pos);
					break; 
				case 12:
					// Download only: queued directly when the cache service is bound, otherwise
					// through a DOWNLOAD intent with AUTOPLAY false. Live streams and
					// non-downloadable items are skipped.
					if(playlist != null) {
						audioItem = playlist.getItem(pos);
						if(audioItem != null) {
							if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if(cacheService == null) {
									intent = new Intent("com.callerio.blackpinklyricswallpapers.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.AUTOPLAY", false);
									startService(intent);
								}else {
									cacheService.queueDownload(audioItem.uri);
								}
							}
						}
					}
					break; 
				case 13:
					// Cancelling works only while the cache service is bound; otherwise nothing
					// happens.
					if(playlist != null) {
						if(cacheService != null) {
							audioItem = playlist.getItem(pos); 
							if(audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break; 
				case 19:
					// Removes the cached copy, either directly through the bound cache service or
					// through a DELETE intent when it is not bound.
					if(playlist != null) {
						audioItem = playlist.getItem(pos); 
						if(audioItem != null) {
							if(cacheService == null) {
								intent = new Intent("com.callerio.blackpinklyricswallpapers.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}else {
								cacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break; 
				default:
					return super.onContextItemSelected(item);
			}
		}else {
			return super.onContextItemSelected(item);
		}
		return true;
	}
	/**
	 * Builds the long-press menu for one row. Every item uses the row position as its id so
	 * onContextItemSelected can recover the row. No menu items are added when there is no playlist
	 * or the position is out of range.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info); 
			}else {
				menu.setHeaderTitle(R.string.audio_context_menu_title); 
			}
			// The ringtone entry appears only when hasTelephony is true, which includes devices
			// where no TelephonyManager is available.
			if(ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone); 
			}
			if(notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); 
			}
			if(alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); 
			}
			if(shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share); 
			}
			// The cache actions of onContextItemSelected, for the tracks they apply to. Pause and
			// stop act on the service's current track only.
			boolean current = isPlayingCurrentPlaylist() && !audioService.isStopped() && playlist.isCurrentIndex(position);
			// "Cached" means the cache service holds a record for the URI. The file itself may be
			// missing, which is why removal checks isFileCached separately.
			boolean cached = audioItem != null && cacheService != null && cacheService.hasItem(audioItem.uri);
			if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				menu.add(11, position, 0, R.string.cache_menu_download_and_play);
				menu.add(12, position, 0, R.string.cache_menu_download);
			}
			// Let go while the item waits or downloads, remove while its file is in the cache.
			CacheItem.CacheStatus status = cached ? cacheService.getItem(audioItem.uri).status : CacheItem.CacheStatus.NONE;
			if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				menu.add(13, position, 0, R.string.cache_menu_let_go);
			}
			menu.add(14, position, 0, R.string.cache_menu_play);
			if(current) {
				menu.add(16, position, 0, R.string.cache_menu_pause);
				menu.add(17, position, 0, R.string.cache_menu_stop);
			}
			// Back-to-start is offered for the service's current track and for any row with a
			// cache record, matching the two branches of group 18.
			if(current || cached) {
				menu.add(18, position, 0, R.string.cache_menu_back_to_start);
			}
			if(cached && cacheService.isFileCached(audioItem.uri)) {
				menu.add(19, position, 0, R.string.cache_menu_remove);
			}
		}
	}
	/**
	 * RingtoneManager types held in constants so they can serve as switch labels and be passed to
	 * SetRingtoneService unchanged.
	 */
	private static final int SOUND_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	private static final int SOUND_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	private static final int SOUND_TYPE_ALARM = RingtoneManager.TYPE_ALARM;  
	/**
	 * Maps a sound type to its display name for the toast texts. Any value other than the three
	 * constants throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch(type) {
			case SOUND_TYPE_RINGTONE:
				resId = R.string.ringtone;  
				break;
			case SOUND_TYPE_NOTIFICATION:
				resId = R.string.notification_sound;  
				break;
			case SOUND_TYPE_ALARM:
				resId = R.string.alarm_sound;  
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream, and that ringtones have telephony. Each
	 * failure shows a toast and starts nothing. On success, SetRingtoneService receives the track,
	 * the playlist folder and the type.
	 */
	private void setTrackAsSound(int index, int soundType) {
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem track = null;
				if(playlist.isValidIndex(index)) { 
					track = playlist.getItem(index);
				}
				if(track != null) {
					if(track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();  
						return;
					}
					if(!hasTelephony() && soundType == SOUND_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.callerio.blackpinklyricswallpapers.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.callerio.blackpinklyricswallpapers.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.callerio.blackpinklyricswallpapers.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();  
				}
			}else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();  
			}
		}else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Before API 23 there is no per-app write-settings grant, so the check is treated as passed.
	 */
	private boolean canWriteSettings() {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true; 
	}
	/**
	 * Request code for the system write-settings screen. It is kept apart from the codes 1 to 3
	 * that the storage permission requests use.
	 */
	private static final int SETTINGS_REQUEST_CODE = 50;  
	/**
	 * Keeps the request in pendingRequestCode and pendingTrackIndex until onActivityResult. Any
	 * button other than positive, or cancelling, clears them.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),  
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the write-settings page for this application's
							// own package.
							intent.setData(Uri.parse("package:com.callerio.blackpinklyricswallpapers"));
							startActivityForResult(intent, SETTINGS_REQUEST_CODE); 
							return; 
						}
						default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return; 
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}
	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
	 * manager counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Share is shown as an always-visible action only when enabled. Refresh is kept only when
	 * needsRefreshAction is set, and if a spin was asked for before this point it starts now that
	 * refreshMenuItem exists. The base class adds its common items last.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp); 
			}
		}else {
			menu.removeItem(R.id.share);
		}
		if(needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshSpinning) {
				startRefreshAnimation();
			}
		}else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.addCommonMenuItems(inflater, menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.repeat_mode_all:
				// The repeat entries need a playlist. Shuffle does not, because setShuffleMode
				// also works on the service's list and the preference alone.
				if(playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS; 
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;  
				setShuffleMode(shuffleMode, null);
				consumed = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;  
				setShuffleMode(shuffleMode, null);
				consumed = true;
				break;
			case R.id.share:
				// With a prepared service, the message is listening_to(title), unless the title is
				// the no-track text, followed by the URI for web links. For example, a web-link
				// item titled "T" at "u" gives listening_to("T") + " u". Without a prepared
				// service, the playlist's current item is described. An empty result falls back to
				// the labels entry.
				String message = "";
				if(audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0) {
						if(!title.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isWebLink()) {
						if(message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				}else if(playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildTrackDescription(playlist.getCurrentItem());
				}
				if(message.length() == 0) {
					message = getString(R.string.listening_to, NowPlayingLabels.get(this, nowPlayingIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent); 
				consumed = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so that restoreListPosition, run when the
				// expanded list arrives, returns to the same row.
				saveListPosition(); 
				expandPlaylist(); 
				consumed = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());  
					startService(stopIntent);
				}
				consumed = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
		}
		return consumed ? true : super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, checking the submenu entries that match the modes from
		// the preferences, so the checks follow changes made by the indicator buttons.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if(shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
				if(shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if(repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the starting value, so a mode outside the three cases also checks "off".
				int repeatItemId = R.id.repeat_mode_off; 
				switch(repeatMode) {
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
				if(repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Saves the lookup item, the dialog texts and the refresh and expansion flags. The info
	 * dialog's scroll offset is read from its view only while the dialog is showing; otherwise the
	 * last stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrackInfoItem != null) {
			outState.putParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(SAVED_INSTANCE_LAST_BAD_7_HTML, lastErrorUrl);
		outState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_BAR_READY, refreshSpinning);
		outState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION, needsRefreshAction);
		outState.putBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
		outState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
	}
	/**
	 * For DIALOG_TRACK_INFO, fills the fields and hides every empty section. For
	 * DIALOG_GETTING_TRACK_INFO, starts the lookup matching the item: ShoutcastInfoTask for live
	 * streams, AssetInfoTask for bundled assets, DetailsInfoTask for anything else. The task is
	 * kept in trackInfoTask so cancelling can stop it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == DIALOG_TRACK_INFO) {
			if(showingTrackInfo) {
				if(trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleTextView != null) {
						// A missing or empty title shows the track_has_no_title text, so the title
						// line is never blank.
						String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title);
						titleTextView.setText(titleText);
					}
					View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeader != null) {
							artistHeader.setVisibility(View.VISIBLE);  
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}else {
						if(artistHeader != null) {
							artistHeader.setVisibility(View.GONE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if(artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeader = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeader != null) {
							albumHeader.setVisibility(View.VISIBLE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if(albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}else {
						if(albumHeader != null) {
							albumHeader.setVisibility(View.GONE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if(albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeader = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeader != null) {
							yearHeader.setVisibility(View.VISIBLE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if(yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}else {
						if(yearHeader != null) {
							yearHeader.setVisibility(View.GONE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if(yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}else {
						if(shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.GONE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeader != null) {
							descriptionHeader.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if(descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// Posted so the saved offset is applied after this preparation
								// pass, once the description text is in the scroll view.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}else {
						if(descriptionHeader != null) {
							descriptionHeader.setVisibility(View.GONE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if(descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		}else if(id == DIALOG_GETTING_TRACK_INFO) {
			if(pendingTrackInfoItem != null) {
				final AudioItem audioItem = pendingTrackInfoItem; 
				if(audioItem.type.isLiveStream()) {
					// A live stream whose URI equals lastErrorUrl is not queried again and gets
					// empty info straight away.
					if(differsFromLastError(audioItem.uri)) {
						Audio437130_TrackItemCallback trackInfoItemCallback = new Audio437130_TrackItemCallback(this, audioItem);
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(trackInfoItemCallback);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
					}else {
						showTrackInfo(audioItem, TrackInfo.empty());
					}
				}else {
					Audio437130_TrackDetailsCallback trackInfoDetailsCallback = new Audio437130_TrackDetailsCallback(this, audioItem);
					if(audioItem.isAsset()) {
						AssetInfoTask detailsTask = new AssetInfoTask(trackInfoDetailsCallback);
						trackInfoTask = detailsTask;
						try {
							String filename = audioItem.uri;
							String folder = playlist.folder;
							// Asset paths are folder/uri unless the playlist folder is null or
							// empty. For example, folder "audio" and uri "a.mp3" open
							// "audio/a.mp3".
							filename = folder == null || "".equals(folder) ? filename : folder + "/" + filename;
							detailsTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						}catch(IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if(handler != null) {
								handler.post(new Audio437130_ShowTrackInfoRunnable(this, audioItem));
							}
						}
					}else {
						DetailsInfoTask detailsTask = new DetailsInfoTask(trackInfoDetailsCallback);
						trackInfoTask = detailsTask;
						detailsTask.execute(new String[]{audioItem.uri});
					}
				}
			}else {
				// Reached when the progress dialog is prepared with no item, for example after a
				// restore without one; the error runnable is posted in its place.
				if(handler != null) {
					handler.post(new Audio437130_TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			// The info view is inflated once per dialog creation and kept in trackInfoView, where
			// onPrepareDialog fills it and onSaveInstanceState reads its scroll offset. Both OK
			// and cancel end showingTrackInfo.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this); 
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView) 
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false; 
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false; 
						}
					})
					.create();
				dialog = alertDialog;
				break; 
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
		            	// Cancelling stops the task and removes the dialog, so the next showDialog
		            	// builds a fresh one. If no task is stored, the cancel leaves the state
		            	// untouched.
		            	if(trackInfoTask != null) {
		            		trackInfoTask.cancel(true);
		            		trackInfoTask = null;
		            		pendingTrackInfoItem = null;
		            		removeDialog(DIALOG_GETTING_TRACK_INFO);
		            	}
		            }
				});
				dialog = progressDialog;
				break; 
			default:
				dialog = super.onCreateDialog(id);
				break; 
		}
		return dialog;
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Dialog ids for the managed showDialog calls. onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;  
	static final int DIALOG_TRACK_INFO = 2;  
	/**
	 * A null URL is never different, so an item without a URI also gets empty info instead of a
	 * query.
	 */
	private boolean differsFromLastError(String url) {
		return url != null && !url.equals(lastErrorUrl);
	}
	/**
	 * The steps of showTrackInfo that the track-info callbacks (Audio437130_TrackDetailsCallback,
	 * Audio437130_ShowTrackInfoRunnable) take: the lookup is over, no item is pending, and
	 * the info dialog opens at its top.
	 */
	static void clearTrackInfoTask(Audio437130 activity) {
		activity.trackInfoTask = null;
	}
	static void clearPendingTrackInfoItem(Audio437130 activity) {
		activity.pendingTrackInfoItem = null;
	}
	static void resetTrackInfoScroll(Audio437130 activity) {
		activity.trackInfoScrollY = 0;
	}
	/**
	 * Clears the lookup state at once, then on the handler's thread closes the progress dialog and
	 * opens the info dialog. With real stream info, the song title follows the item title after a
	 * blank line, and the shoutcast section lists status, current and unique listeners, peak,
	 * maximum and bitrate, one per line. Empty info gives only the item title. Artist, album and
	 * year are always cleared here.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String title, shoutcast;
					if(trackInfo != null && trackInfo != TrackInfo.empty()) {
						String separator = System.getProperty("line.separator");
						title = trackInfo.getSongTitle().length() > 0 ?
							audioItem.title + separator + separator + trackInfo.getSongTitle() :
							audioItem.title;
						shoutcast = getString(trackInfo.status != 0 ?
							 R.string.metadata_status_online : R.string.metadata_status_offline
						) + separator +
							getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
							separator +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
							separator +
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
							separator +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}else {
						title = audioItem.title;
						shoutcast = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO); 
				}
			});
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen. If access was granted, the stored request continues
		// to the storage check; if not, it is dropped.
		if(requestCode == SETTINGS_REQUEST_CODE) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
					applyWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Request codes 1 to 3 are the same codes the context-menu groups use, and a grant applies the
	 * stored row. The pending request is cleared afterwards in every case, including a denial or
	 * an unrelated code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
				}
				break; 
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
				}
				break; 
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
				}
				break; 
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break; 
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1; 
	}
	/**
	 * Sets a ringtone, notification or alarm sound, which first needs storage write permission.
	 * When granted, it applies at once and clears the pending request. When not granted, it shows
	 * the rationale dialog or asks directly, keeping the request until onRequestPermissionsResult.
	 * Codes other than 1 to 3 apply nothing.
	 */
	private void applyWithPermission(int requestCode, int trackIndex) {
		// Stored first because the rationale dialog's positive button uses pendingRequestCode as the
		// request code.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio437130.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								return; 
							}
							default:
							{
								pendingRequestCode = -1;
        						pendingTrackIndex = -1;
								return; 
							}
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), 
					requestListener,
					new DialogInterface.OnCancelListener() {
			            @Override
			            public void onCancel(DialogInterface dialog) {
			            	pendingRequestCode = -1;
        					pendingTrackIndex = -1;
						}
					}
				);
			}else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
			return; 
		}
		switch(requestCode) {
			case 1:
				setTrackAsSound(trackIndex, SOUND_TYPE_RINGTONE);
				break; 
			case 2:
				setTrackAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
				break; 
			case 3:
				setTrackAsSound(trackIndex, SOUND_TYPE_ALARM);
				break; 
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		isRetainingInstance = false; 
	}
	/**
	 * For expandable lists, checks the manager's stored status on returning to the screen.
	 * EXPANDED triggers a new expansion; SAVED reloads the file with a one-day maximum age. Any
	 * other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistIsExpandable) {
			AdBannerHelper.reset();
			PlaylistStatus status = Audio437130_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		isRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Named file holding the shuffle and repeat modes. The list position and player state go to
	 * the activity's own getPreferences file.
	 */
	static final private String PREFS_FILENAME = "com.callerio.blackpinklyricswallpapers.AudioActivity";
	private static final String LIST_POSITION_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	static final private String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";  
	static final private String REPEAT_MODE_PREF = "REPEAT_MODE";  
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
	}
	/**
	 * Stores the first fully visible row, or 0 when none is, together with the playlist's player
	 * state name and current index when a playlist exists. commit writes synchronously before
	 * returning.
	 */
	private void saveListPosition() {
		if(layoutManager != null) {
			final int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			final int saveItemIndex = itemIndex != RecyclerView.NO_POSITION ? itemIndex : 0;
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt(LIST_POSITION_KEY, saveItemIndex);
					if(playlist != null) {
						String playerState = playlist.playerState.name();
						editor.putString(PLAYER_STATE_KEY, playerState);
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt(CURRENT_TRACK_KEY, currentTrack);
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * SEQUENTIAL resets the plain shuffle icon and tints it secondaryColor. SHUFFLE keeps the
	 * current icon and tints it primaryColor. The final SRC_IN filter replaces any earlier one.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		int tintColor;
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = secondaryColor;
					break; 
				case SHUFFLE:
					tintColor = primaryColor;
					break; 
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return; 
			}
			shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
	 * primaryColor, and ALL_TRACKS the plain icon in primaryColor. The SRC_IN filter at the end
	 * replaces the filter set inside the ALL_TRACKS case.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int tintColor;
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			switch(repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = secondaryColor;
					break; 
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = primaryColor;
					break; 
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					tintColor = primaryColor;
					break; 
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Seeds the manager's current playlist with an expander-built list that carries the key, modes
	 * and class name, then sends EXPAND with the ids of the four track resource arrays and asks
	 * for a save afterwards. The reply comes back as PLAYLIST_EXPANDED or ERROR to the receiver,
	 * which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander; 
		Intent intent = new Intent("com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio437130_PlaylistManager.class);
		expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio437130/playlist_3";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC; 
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio437130_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437130_track_files);
		intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437130_track_titles);
		intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437130_track_descriptions);
		intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437130_track_types);  
		intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME", "Audio437130_playlist.json");
		intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	/**
	 * Shuffles this screen's list when switching to SHUFFLE. The service's list is shuffled too,
	 * unless it already has this list's order. The mode is saved by name in the preferences, and a
	 * non-empty message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		SharedPreferences.Editor editor;
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle(); 
			}
		}
		Playlist serviceTracks = null;
		if(audioService != null) {
			serviceTracks = audioService.getPlaylist();
		}
		if(serviceTracks != null) {
			serviceTracks.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceTracks.hasSameOrder(playlist) : true)) {
				serviceTracks.shuffle(); 
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			editor = prefs.edit();
			if(editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	/**
	 * Applies the mode to the service and the playlist, repaints the indicator, saves the name in
	 * the preferences, and toasts a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		SharedPreferences.Editor editor;
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			editor = prefs.edit();
			if(editor != null) {
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Defaults to SEQUENTIAL when nothing is stored. valueOf throws on a stored name that is not a
	 * ShuffleMode constant. Null is returned only when no preferences object is available.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences prefs;
		Playlist.ShuffleMode shuffleMode = null;
		prefs = getPrefs();
		if(prefs != null) {
			shuffleMode =
				Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}
	/**
	 * The stored preference wins over both the playlist and the service. Those are consulted only
	 * when readSavedShuffleMode returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;  
			}
		}
		return shuffleMode;
	}
	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences prefs;
		Playlist.RepeatMode repeatMode = null;
		prefs = getPrefs();
		// Defaults to REPEAT_MODE_DEFAULT, which is OFF, when nothing is stored. An unknown stored
		// name throws.
		if(prefs != null) { repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, REPEAT_MODE_DEFAULT.name())); }
		return repeatMode;
	}
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			}else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}else {
				repeatMode = REPEAT_MODE_DEFAULT;  
			}
		}
		return repeatMode;
	}
	/**
	 * One listener serves both OK and Cancel and tells them apart by the button code. The back key
	 * or a touch outside goes to cancelListener.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog alertDialog;
		AlertDialog.Builder builder =
			new AlertDialog.Builder(Audio437130.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		alertDialog = builder.create();
		alertDialog.show();
	}
	/**
	 * The playing flag is forced to false unless the service is playing this playlist, so exactly
	 * one of play and pause is visible, and play shows for another screen's track.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE); 
			}else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton =(ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	@Override
	public void onClick(View view) {
		int id;
		Intent intent;
		if(view != null) {
			id = view.getId();
			if(id == R.id.play) {
				// Play hands this playlist to the service and starts at its current index, or at 0
				// without a playlist.
				if(audioService != null) {
					int startIndex = 0;
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());  
					startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.TRACK_INDEX", startIndex);
					intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}else if(id == R.id.pause) {
				if(audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());  
					startService(intent);
				}
			}else if(id == R.id.stop) {
				if(audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());  
					startService(intent);
				}
			}else if(id == R.id.prev) {
				// When the service is playing this playlist, prev and next go to the service as
				// rewind and skip. Otherwise only the local selection moves and the rows are
				// redrawn.
				if(isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());  
					startService(intent);
				}else {
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged(); 
						}
					}else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();  
					}
				}
			}else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());  
					startService(intent);
				}else {
					if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged(); 
						}
					}else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();  
					}
				}
			}else if(id == R.id.indicator_shuffle) {
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}else if(id == R.id.indicator_repeat) {
				// Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song)
						);
						break; 
					case ONE_TRACK:
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs)
						);
						break; 
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break; 
				}
			}
		}
	}
	/**
	 * Binds both services with BIND_AUTO_CREATE behind a single bindRequested guard, and registers
	 * each receiver only if it is not registered yet. The closing updatePlaybackUi shows the
	 * no-track state until the connection callback fills in real values.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.callerio.blackpinklyricswallpapers.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.callerio.blackpinklyricswallpapers.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callerio.blackpinklyricswallpapers.broadcast.STATE_CHANGED");
			filter.addAction("com.callerio.blackpinklyricswallpapers.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callerio.blackpinklyricswallpapers.broadcast.POSITION_CHANGED");
			filter.addAction("com.callerio.blackpinklyricswallpapers.broadcast.TRACK_CHANGED");
			filter.addAction("com.callerio.blackpinklyricswallpapers.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callerio.blackpinklyricswallpapers.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.callerio.blackpinklyricswallpapers.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		updatePlaybackUi();
	}
	@Override
	public void onStop() {
		super.onStop();
		// The list is saved only when the manager is not saving or expanding it already, so a save
		// cannot interrupt a running expansion.
		if(playlistIsExpandable) {
			if(!Audio437130_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null; 
		}
		// bindRequested covers a bind whose connection never arrived. The cache service is unbound
		// only once it has connected.
		if(serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false; 
			bindRequested = false;
		}
		if(cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null; 
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null; 
		}
		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null; 
		}
		// Cleared so they are looked up again after a restart. This also ends any progressUpdater
		// chain, which stops when seekBar is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its callbacks cannot show dialogs for a destroyed
		// activity.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it.
	 */
	private void showToast(String str) {
		if(str != null && str.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(this.toast != null) {
				this.toast.setText(str);
				this.toast.show();
			}
		}
	}
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored, so a click that resolves to no row does nothing.
		if(position < 0) {
			return;
		}
		playTrack(position);
	}
	/**
	 * Marks the row as current, then plays only if the adapter has an item at that index and a
	 * service object exists. The play intent carries the index. If the service is not bound at
	 * that moment, it binds again with the same intent; otherwise the controls are refreshed at
	 * once.
	 */
	private void playTrack(int index) {
		AudioListAdapter adapter;
		AudioItem track = null;
		if(playlist != null) { playlist.setCurrentIndex(index); }
		adapter = (AudioListAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			track = adapter.getItem(index);
		}
		if(track != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());  
				intent.putExtra("com.callerio.blackpinklyricswallpapers.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so the next title update looks the view up again.
				trackTitleView = null;
				if(!serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}else {
					updatePlaybackUi(); 
				}
			}
		}
	}
	/**
	 * The manager reads the list from its static current playlist, so that must be set before the
	 * SAVE intent starts.
	 */
	private void savePlaylist() {
		String playlistFilename = "Audio437130_playlist.json";
		Intent intent = new Intent("com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.action.SAVE", null,
			this, Audio437130_PlaylistManager.class);
		intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME", playlistFilename);
		Audio437130_PlaylistManager.setCurrentPlaylist(playlist); 
		startService(intent);
	}
	/**
	 * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS. onCreate passes 0 when restoring a
	 * track-info dialog or lookup, and one day otherwise. The reply arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		String playlistFilename = "Audio437130_playlist.json";
		Intent intent = new Intent("com.callerio.blackpinklyricswallpapers.Audio437130.PlaylistManager.action.LOAD", null,
			this, Audio437130_PlaylistManager.class);
		intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.callerio.blackpinklyricswallpapers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * True only with a bound service, a playlist, and the two lists counted as the same by
	 * isSamePlaylist. Most control updates depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	// Hands a newly loaded playlist to the service, keeping the service's current track where possible.
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// A service holding an unrelated list is left untouched. Otherwise the new list's current
		// index follows the service's current track: first through the old index if it still
		// points at that item, then by item identity, then by URI. For example, if the service is
		// playing old index 4 and that item now sits at 2, the new index becomes 2. The service's
		// state is also copied over.
		if(audioService != null && newPlaylist != null) {
			Playlist oldServicePlaylist = audioService.getPlaylist();
			if(oldServicePlaylist != null) {
				// Compared with playlist, which both callers have already set to newPlaylist, so
				// this tests the old service list against the new one.
				if(!oldServicePlaylist.matches(playlist)) {
					if(!oldServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int oldIndex = oldServicePlaylist.getCurrentIndex();
					if(oldIndex == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(oldIndex),
						audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if(oldItem != null) {
							oldIndex = newPlaylist.indexOf(oldItem);
							if(oldIndex == -1) {
								oldIndex = newPlaylist.indexOfUrl(oldItem.uri);
							}
						}else {
							oldIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	/**
	 * Inflates the controls, wires the buttons, sets up the list and restores saved state. It then
	 * obtains the playlist: while the manager is busy it waits for that broadcast; an expandable
	 * list is loaded from the saved file; a fixed list is built directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		final int titleId = R.string.Audio437130_activity_title;
		setActivityTitle(titleId);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated layout's root already has, instead of
			// overwriting it with the stub's id.
			stub.setInflatedId(View.NO_ID); 
			View musicControlsView = stub.inflate();
			if(musicControlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton b;
		b = (ImageButton)findViewById(R.id.prev);
		if(b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.next);
		if(b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if(b != null) {
			b.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);  
		recyclerView.setHasFixedSize(true); 
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		final int autoPlayTrackIntentDefault = -1;
		boolean gettingTrackInfo = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
			lastErrorUrl = savedInstanceState.getString(SAVED_INSTANCE_LAST_BAD_7_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO);
			// A saved lookup item means a lookup was running, which makes loadPlaylist below pass
			// a maximum age of 0.
			gettingTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_BAR_READY);
			needsRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION);
			playlistIsExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		if(intent != null) {
			autoPlayTrackIndex = intent.getIntExtra(autoPlayTrackIntentKey, autoPlayTrackIntentDefault);
		}
		pendingAutoPlay = false;
		if(Audio437130_PlaylistManager.isLoadingOrExpanding(this)) {
			// The expandable flags are recomputed only on a fresh start. After recreation, the
			// saved values restored above are kept.
			if(savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio437130_track_types,  
					R.array.Audio437130_track_files
				);
				needsRefreshAction = playlistIsExpandable;
			}
			// A running expansion resumes its spinner. refreshSpinning carries it into the options
			// menu, which has not been built yet.
			if(Audio437130_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}else {
			playlistIsExpandable = Playlist.isExpandable(this,
				R.array.Audio437130_track_types,  
				R.array.Audio437130_track_files
			);
			if(playlistIsExpandable) {
				needsRefreshAction = true;
				// Track-info state that was restored passes 0 as the maximum age; otherwise the
				// saved file may be up to one day old.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}else {
				Playlist.PlaylistExpander playlistExpander;
				playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio437130/playlist_3";
				playlistExpander = playlistExpander.addTracks(
					this,
					R.array.Audio437130_track_files,
					R.array.Audio437130_track_titles,
					R.array.Audio437130_track_descriptions,
					R.array.Audio437130_track_types
				);
				playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.activityClassName = getClass().getName();
				playlist = playlistExpander.build(); 
				refreshPlaylistView();
			}
		}
		// Volume keys on this screen adjust the music stream, not the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdBannerHelper.loadBanner(this, adLayout);
		Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		applyThemeColors(-1);
	}
	/**
	 * A color of -1 takes primaryColor from the toolbar theme's text color, or keeps the current
	 * value when no toolbar theme is set. secondaryColor is then derived from primaryColor through
	 * the theme. Play, pause, prev, next and the title and time labels get primaryColor; the two
	 * indicators get secondaryColor.
	 */
	private void applyThemeColors(int color) {
		int themeResId;
		if(color == -1) {
			themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeResId)); 
				primaryColor = color; 
			}
		}else {
			primaryColor = color;
		}
		secondaryColor = primaryColor; 
		themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeResId), primaryColor);
		}
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}
	}
	/**
	 * The label is looked up on first use and cached. onStop does not clear this reference, so it
	 * persists across restarts.
	 */
	private void setCurrentTimeText(String timeStr) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);  
		}
		if(currentTimeView != null) {
			currentTimeView.setText(timeStr);  
		}
	}
	private void setTotalTimeText(String timeStr) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);  
		}
		if(totalTimeView != null) {
			totalTimeView.setText(timeStr);  
		}
	}
	/**
	 * statusText is updated even when the title view is missing, so it is still saved and compared
	 * with the no-track string.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);  
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);  
		}
	}
	/**
	 * Does nothing until the current-time label has been found. Otherwise it stops the timer and
	 * forces the label visible, even if a blink had left it hidden.
	 */
	private void stopBlinking() {
		if(blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The binder is a ServiceBinder holding a reference to the service. On connect, the controls
	 * are refreshed and blinking resumes when paused. The playlists are then reconciled, and a
	 * pending autoplay row from the launch intent is played.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Playlist serviceTracks;
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();  
			if(audioService != null && isPlayingCurrentPlaylist()) {
				if(audioService.getState() == AudioService.PlaybackState.Paused) {
					if(blinkTimer != null) {
						blinkTimer.start(); 
					}
				}
			}
			if(playlist != null && audioService != null) {
				serviceTracks = audioService.getPlaylist();
				if(serviceTracks != null && serviceTracks.size() != 0) {
					// Adopting the service's own object means this screen and the service share
					// one Playlist, so index and mode changes made by either are seen by the
					// other.
					if(playlist.isSamePlaylist(serviceTracks)) { 
						playlist = serviceTracks;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(serviceTracks);
						}
					}
				}else {
					// A service with no list, or an empty one, receives this screen's list without
					// starting playback.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				if(autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				}else if(pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag changes. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Sets the cache record file and merges the per-screen file into it, then starts a
	 * CacheSyncTask that reconciles each row's record with the files on disk and the current
	 * playback.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio437130_cache.dat");
			// Brings the rows' cache records in line with the files and the playback.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio437130.this;
			cacheSyncTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};
	/**
	 * Creates the adapter once and hands it later lists. The saved scroll position is restored. A
	 * pending autoplay runs only when the service is stopped, or paused on another list, so
	 * playback that is going on is not interrupted. The request is dropped either way.
	 */
	private void refreshPlaylistView() {
		AudioListAdapter adapter;
		if(recyclerView == null) {
			return; 
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this,
				this, playlist, R.layout.audio_list_row_audio437130)); 
		}else {
			adapter = (AudioListAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist); 
			}
		}
		restoreListPosition();
		if(playlist != null && audioService != null) {
			if(autoPlayTrackIndex >= 0) {
				boolean audioServiceTracksMissing = !playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() ||
					(audioService.isPaused() && audioServiceTracksMissing)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				pendingAutoPlay = false; 
			}else if(pendingAutoPlay) {
				boolean audioServiceTracksMissing = !playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() ||
					(audioService.isPaused() && audioServiceTracksMissing)) {
					playTrack(0);
				}
				pendingAutoPlay = false; 
			}
		}
	}
	/**
	 * Scrolls to the row stored by saveListPosition, or to row 0 when nothing was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs;
		int savedItemIndex = 0; 
		prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			savedItemIndex = prefs.getInt(LIST_POSITION_KEY, 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(savedItemIndex);
			}
		}
	}
	/**
	 * Walks the playlist on a background thread, bringing cache records in line with the cached
	 * files and with the service's current track. It returns whether anything changed, and
	 * onPostExecute then redraws the rows. activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio437130 activity;
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean wifi = false;
			boolean changed = false;
			boolean network = false;
			boolean playingCurrentPlaylist = false;
			// Without both a playlist and a bound cache service, nothing is checked and false is
			// returned.
			if(activity.playlist != null && activity.cacheService != null) {
				wifi = ConnectivityChecker.isWifiConnected();
				network = ConnectivityChecker.isNetworkConnected();
				if(activity.audioService != null) {
					playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingCurrentItem;
					// Off this playlist, AudioItem.empty() stands in for the playing item, so no
					// row counts as the service's track.
					playingCurrentItem = playingCurrentPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for(int i = 0; i < trackCount; i++) {
						if(isCancelled()) {
							break;
						}
						final AudioItem trackItem = activity.playlist.getItem(i);
						if(trackItem != null) {
							final String from = trackItem.uri; 
							final boolean audioServicePlayingTrack = trackItem.isSameItem(playingCurrentItem);
							if(activity.cacheService.hasItem(from)) {
								CacheItem item = activity.cacheService.getItem(from); 
								CacheItem.CacheStatus cacheStatus;
								// For downloaded records the file is checked only while wifi is
								// connected. Otherwise cachedFileExists stays false and the record
								// is marked uncached.
								if(item.downloaded) {
									boolean cachedFileExists = false;
									if(wifi) {
										cachedFileExists = activity.cacheService != null
											&& item.fileName != null && item.fileName.length() > 0 &&
											new File(activity.cacheService.getItemFilePath(item.fileName)).exists();
									}
									if(!cachedFileExists) {
										activity.cacheService.setFileCached(from, false);
										changed = true; 
									}
								}else if(item.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean cachedFileExists = false;
									if(wifi) {
										cachedFileExists = activity.cacheService != null
											&& item.fileName != null && item.fileName.length() > 0 &&
											new File(activity.cacheService.getItemFilePath(item.fileName)).exists();
									}
									if(cachedFileExists) {
										activity.cacheService.setFileCached(from, true);
									}else {
										activity.cacheService.setItemStatus(from, CacheItem.CacheStatus.NONE);
									}
									changed = true; 
								}
								cacheStatus = item.status;
								// Queued items are queued again when a network is connected, and
								// only for downloadable tracks that are not live streams.
								if(network && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if(trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.cacheService.queueDownload(trackItem.uri);
									}
								}else if(cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
									// A PLAYING or STREAMING mark left on a track that is not the
									// service's current item becomes STOPPED.
									if(!playingCurrentPlaylist || !audioServicePlayingTrack) {
										activity.cacheService.setItemStatus(from, CacheItem.CacheStatus.STOPPED);
										changed = true; 
									}
								}
							}
							// The service's current track is marked STREAMING or PLAYING while it
							// plays, and PAUSED while paused. A stopped service leaves its mark
							// unchanged.
							if(playingCurrentPlaylist && audioServicePlayingTrack) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(from, CacheItem.CacheStatus.STREAMING);
									}else {
										activity.cacheService.setItemStatus(from, CacheItem.CacheStatus.PLAYING);
									}
									changed = true; 
								}else if(activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(from, CacheItem.CacheStatus.PAUSED);
									changed = true; 
								}
							}
						}
					}
				}else {
					// Without a service, only the file checks run and playback marks are left as
					// they are.
					int trackCount = activity.playlist.size();
					for(int i = 0; i < trackCount; i++) {
						if(isCancelled()) {
							break;
						}
						AudioItem trackItem = activity.playlist.getItem(i);
						if(trackItem != null) {
							final String from = trackItem.uri; 
							if(activity.cacheService.hasItem(from)) {
								CacheItem item = activity.cacheService.getItem(from); 
								boolean cachedFileExists = false;
								if(item.downloaded) {
									if(wifi) {
										cachedFileExists = activity.cacheService != null
											&& item.fileName != null && item.fileName.length() > 0 &&
											new File(activity.cacheService.getItemFilePath(item.fileName)).exists();
									}
									if(!cachedFileExists) {
										activity.cacheService.setFileCached(from, false);
										changed = true; 
									}
								}else if(item.status == CacheItem.CacheStatus.DOWNLOADED) {
									if(wifi) {
										cachedFileExists = activity.cacheService != null
											&& item.fileName != null && item.fileName.length() > 0 &&
											new File(activity.cacheService.getItemFilePath(item.fileName)).exists();
									}
									if(cachedFileExists) {
										activity.cacheService.setFileCached(from, true);
									}else {
										activity.cacheService.setItemStatus(from, CacheItem.CacheStatus.NONE);
									}
									changed = true; 
								}
							}
						}
					}
				}
			}
			return changed;
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object changedObj) {
			// A cancelled task skips the redraw, so a task cancelled in onStop never touches the
			// list.
			Boolean changed = (Boolean)changedObj;
			if(!isCancelled()) {
				if(changed) {
					if(activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	/**
	 * Index passed to NowPlayingLabels.get for the share text used when the track description is
	 * empty.
	 */
	int nowPlayingIndex = -1;
	private final static Playlist.RepeatMode REPEAT_MODE_DEFAULT = Playlist.RepeatMode.OFF;
	/**
	 * Builds the share text: the title followed by album, artist and year in parentheses,
	 * comma-separated and skipping empty parts, plus the URI for web links. For example, title "T"
	 * with only artist "B" gives "T (B)". With no title, the URI alone is used. The result is
	 * always wrapped in listening_to, even when it is empty.
	 */
	private String buildTrackDescription(AudioItem item) {
		String about = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean useAlbum = album != null && album.length() > 0;
				boolean useArtist = artist != null && artist.length() > 0;
				boolean useYear = year != null && year.length() > 0;
				if(useAlbum || useArtist || useYear) {
					about = title + " (";
					if(useAlbum) {
						about += album;
						if(useArtist) {
							about += ", " + artist;
						}
						if(useYear) {
							about += ", " + year;
						}
					}else if(useArtist) {
						about += artist;
						if(useYear) {
							about += ", " + year;
						}
					}else if(useYear) {
						about += year;
					}
					about += ")";
				}else {
					about = title;
				}
				if(item.isWebLink()) {
					if(about.length() > 0) {
						about += " ";
					}
					about += item.uri;
				}
			}else if(item.uri != null && item.uri.length() > 0) {
				about = item.uri;
			}
		}
		about = getString(R.string.listening_to, about);
		return about;
	}
}
