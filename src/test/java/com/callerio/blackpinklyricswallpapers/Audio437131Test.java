/*
 * Robolectric tests that drive the Audio437131 screen end to end. Each test opens the section the
 * way the launcher does and feeds the started audio and cache services until the playlist arrives.
 * It then acts on rows, control buttons, the options menu or a row's long-press menu, and checks
 * the services, kept preferences, dialogs, toasts and started intents. setUp creates a local HTTP
 * server and both services, and tearDown destroys them and clears the static DataSource state, so
 * no test sees another's leftovers. Row helpers depend on open() having laid the list out, and
 * runUntil keeps feeding the services while work finishes on worker threads.
 */
package com.callerio.blackpinklyricswallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio437131Test {
    /**
     * Prefix shared with AudioTestSupport; the tests build preference file names and intent extra
     * keys by putting it in front of a fixed suffix.
     */
    private static final String P = AudioTestSupport.P;

    /**
     * Local server answering requests for remote media and status pages; a test may stop it and
     * put a new one in this field, so tearDown always stops whichever is current.
     */
    private HttpServer server;
    /**
     * Playback service the screens talk to; the tests read its state directly rather than only
     * through the views.
     */
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted before any service is created, so code that
        // checks the storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Started before the services so remote URLs and status pages already answer when the
        // first playlist is expanded.
        server = AudioTestSupport.serveStubs();
        // The 10000 given here matches the 0:10 total that the first test expects for a playing
        // track.
        AudioTestSupport.knownToPlayer("Audio437131", 10000);
        service = AudioTestSupport.audioService();
        cache = AudioTestSupport.cacheService();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once instead of waiting for open exchanges.
        server.stop(0);
        service.onDestroy();
        cache.onDestroy();
        // DataSource keeps its metadata keys and descriptor transform statically, so without this
        // reset one test's registrations would leak into the next.
        DataSource.reset();
    }

    /** Opens the section from the launcher and lets its playlist arrive. */
    private Audio437131 open() throws Exception {
        // The intent comes from the home screen opening the section, so the activity receives the
        // same extras as in real use.
        return open(Robolectric.buildActivity(Audio437131.class,
                ShellTest.openSection(ShellTest.startHome(), "Audio437131")).setup());
    }

    /**
     * Works on an already set-up controller, which lets a test keep the controller to stop and
     * restart the same screen later.
     */
    private Audio437131 open(ActivityController<Audio437131> screen) throws Exception {
        Audio437131 activity = screen.get();
        deliver();
        // Without an explicit measure and layout the RecyclerView binds no view holders, and every
        // row lookup below would find nothing.
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(1080, 1920);
        recycler.layout(0, 0, 1080, 1920);
        return activity;
    }

    private void deliver() throws Exception {
        // Called after every action that reaches the services, so their effect is visible before
        // the next assertion.
        AudioTestSupport.deliverStartedServices(service, cache);
    }

    private static View row(Audio437131 activity, int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a position that isn't laid out, which
        // makes this line throw; the layout pass in open() is what prevents that.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(Audio437131 activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Titles come back in adapter order, so the list asserted in the first test also fixes the
        // row positions the other tests use: 2 is the remote track, 3 the live stream, 4 and 5 the
        // episodes.
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(activity, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Audio437131 activity, int id) {
        // Searches the whole window from its decor view, so player controls outside the list are
        // found as well.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The entries of the row's long-press menu. */
    private static List<String> entries(Audio437131 activity, int position) {
        // The builder collects what the long-press menu would show without opening a menu on
        // screen; createContextMenu lets the row and its parents fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            entries.add(menu.getItem(i).getTitle().toString());
        }
        return entries;
    }

    /** Long-presses the row and picks the entry of its menu. */
    private static void choose(Audio437131 activity, int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        // entries() builds a second menu for the same row; both are filled in the same order, so
        // the index of the title found there picks the matching item in this menu.
        int entry = entries(activity, position).indexOf(activity.getString(titleRes));
        // A missing entry fails with its title rather than with an index error, which makes the
        // tests on hidden entries easier to read.
        assertTrue("no menu entry " + activity.getString(titleRes), entry >= 0);
        // Hands the item straight to the activity, as the system does after a long press and a
        // pick.
        activity.onContextItemSelected(menu.getItem(entry));
    }

    private void tap(Audio437131 activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        // A control click sends a command to the service, so the services are fed before the
        // caller asserts on them.
        deliver();
    }

    /** Runs the main thread and the services started until done (lookups run on worker threads). */
    private void runUntil(BooleanSupplier done) throws Exception {
        // Polls every 10 ms for up to 10 seconds, feeding the services each round so their intents
        // keep flowing while downloads or lookups finish; a stuck condition fails as "timed out"
        // instead of hanging the run.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            deliver();
        }
    }

    /** Waits for the track-info dialog and returns its view. */
    private View trackInfo() throws Exception {
        // The live-stream lookup first shows a ProgressDialog; requiring an appcompat AlertDialog
        // that is showing skips past it to the finished info dialog.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // The info fields sit inside this scroll view, and the tests read them from it by id.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** The options menu as the action bar shows it. */
    private static Menu optionsMenu(Audio437131 activity) {
        // Reads the menu that the toolbar in the action bar already holds, so checked states are
        // those the screen set, not those of a fresh inflation.
        View bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return ((android.support.v7.widget.Toolbar) bar).getMenu();
    }

    /** Clicks a button of the dialog on screen and returns the dialog's message. */
    private static String clickDialogButton(int which) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The message view is taken before the click, because the click dismisses the dialog; its
        // text can still be read afterwards.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        dialog.getButton(which).performClick();
        // Lets the work started by the click run before the caller looks at intents or dialogs.
        AudioTestSupport.idle();
        return message.getText().toString();
    }

    /**
     * Closes the info dialog with its positive button, then drops the dialog so the next request
     * builds a new one with the new row's fields.
     */
    private static void closeTrackInfo(Audio437131 activity) {
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The host's showDialog prepares a dialog only when it creates it, Android's every time.
        activity.removeDialog(2);
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOneWithTheControlsFollowing() throws Exception {
        Audio437131 activity = open();
        assertEquals(Arrays.asList("First track", "Second track", "Remote track", "Live radio", "Episode 1", "Episode 2"),
                titles(activity));

        row(activity, 2).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Remote track", service.getCurrentItem().title);
        assertEquals("Remote track", text(activity, R.id.track_title));
        assertEquals("0:10", text(activity, R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // 3500 ms of looper time shows as 0:03, not 0:04, so the display drops the partial second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(activity, R.id.time_current));
        // The expanded playlist's notification opens the section, and so does the one loaded later.
        assertEquals(Audio437131.class.getName(), AudioTestSupport.notificationTarget(service));
        // Opening a second screen and playing from it checks that the notification still points at
        // this section after the playlist is loaded again.
        Audio437131 again = open();
        row(again, 0).performClick();
        deliver();
        assertEquals("First track", service.getCurrentItem().title);
        assertEquals(Audio437131.class.getName(), AudioTestSupport.notificationTarget(service));
    }

    @Test
    public void pauseBlinksTheTimeUntilPlayResumes() throws Exception {
        Audio437131 activity = open();
        row(activity, 0).performClick();
        deliver();
        tap(activity, R.id.pause);
        assertTrue(service.isPaused());
        View time = activity.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        tap(activity, R.id.play);
        assertTrue(service.isPlaying());
        // Had the blinking gone on after resume, 1500 more ms would land at the 2500 ms mark, a
        // hidden phase; finding the time visible shows that play stopped it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextPreviousShuffleAndRepeatActAndAreKept() throws Exception {
        Audio437131 activity = open();
        row(activity, 0).performClick();
        deliver();
        tap(activity, R.id.next);
        assertEquals("Second track", service.getCurrentItem().title);
        assertEquals("Second track", text(activity, R.id.track_title));
        tap(activity, R.id.prev);
        assertEquals("First track", service.getCurrentItem().title);

        // The modes are kept in the preference file named by P plus "AudioActivity", and that
        // shared file is how the reopened screen below starts from them.
        SharedPreferences prefs = activity.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        tap(activity, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // A single tap moves the repeat mode to ONE_TRACK from the mode the screen started in.
        tap(activity, R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // The options menu sets the mode directly, and the service follows the change as well as
        // the preference.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // A screen opened later starts from the kept modes.
        Audio437131 again = open();
        // Checked states in the new screen's toolbar menu show that it read the kept modes when it
        // was built.
        Menu menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOfAssetAndRemoteFiles() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The descriptor is only needed long enough to read its offset and length;
        // try-with-resources closes it before the screen opens the asset again.
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio437131/playlist_4/track1.wav")) {
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "BLACKPINK");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lyrics");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        }
        Audio437131 activity = open();
        choose(activity, 0, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("First track", text(info, R.id.title_text));
        assertEquals("BLACKPINK", text(info, R.id.artist_text));
        assertEquals("Lyrics", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        // The description comes from the playlist entry, not from the tags registered above.
        assertEquals("Lyrics and melody, part one", text(info, R.id.description_text));
        // A file that is not a stream keeps the status-page field hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo(activity);

        String song = activity.getString(R.string.media_base_url) + "song.wav";
        // A remote track's metadata is keyed by its URL with an empty header map, which is how the
        // screen's lookup of row 2 finds it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song, new java.util.HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
        choose(activity, 2, R.string.audio_context_menu_track_info);
        assertEquals("Remote artist", text(trackInfo(), R.id.artist_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        // Track info for the live stream fetches its status page from the local server, so a
        // progress dialog shows first.
        Audio437131 activity = open();
        choose(activity, 3, R.string.audio_context_menu_track_info);
        assertEquals(activity.getString(R.string.getting_track_info),
                shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        View info = trackInfo();
        // The expected texts are joined with the platform line separator, so the assertions hold
        // on any host.
        String n = System.getProperty("line.separator");
        assertEquals("Live radio" + n + n + "Black Pink Live Radio", text(info, R.id.title_text));
        assertEquals("Server online" + n + "Listeners: 3 (4 unique)" + n + "Peak listeners: 5" + n
                + "Max listeners: 100" + n + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        Audio437131 activity = open();
        server.stop(0);
        choose(activity, 3, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertEquals("Live radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo(activity);

        // The new server goes into the field so tearDown stops it; even with the server back, the
        // second request still shows no status, so the failure is remembered for that stream and
        // not retried.
        server = AudioTestSupport.serveStubs();
        choose(activity, 3, R.string.audio_context_menu_track_info);
        assertEquals(View.GONE, trackInfo().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theFeedExpandsIntoItsEpisodesAndRefreshExpandsItAgain() throws Exception {
        Audio437131 activity = open();
        assertEquals(Arrays.asList("Episode 1", "Episode 2"), titles(activity).subList(4, 6));
        // The adapter from before the refresh is the one read afterwards, so the list is updated
        // in place rather than replaced by a new adapter.
        RecyclerView.Adapter<?> before = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        AudioItem first = ((AudioListAdapter) before).getItem(4);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = optionsMenu(activity).findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded()); // the spinner
        deliver();
        assertFalse(refresh.isActionViewExpanded());
        AudioItem again = ((AudioListAdapter) before).getItem(4);
        // Reference inequality shows the episode was rebuilt from the new fetch, while title and
        // URL stay the same.
        assertTrue(again != first);
        assertEquals("Episode 1", again.title);
        assertEquals(activity.getString(R.string.media_base_url) + "episode1.wav", again.uri);
    }

    @Test
    public void setAsRingtoneGoesThroughBothPermissionsToTheRingtoneService() throws Exception {
        Audio437131 activity = open();
        // Denies the WRITE_SETTINGS app-op so the screen has to ask for it first, through the
        // dialog whose message is checked.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.write_settings_permission_request), clickDialogButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // receiveResult looks up the request code the screen used for the settings intent, so the
        // result reaches the request that is waiting.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("First track", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio437131/playlist_4", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        // The ringtone entry passes 1 as the type, and the intent's extra keys carry the P prefix.
        assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void aDeclinedSettingsRequestSetsNothingLater() throws Exception {
        Audio437131 activity = open();
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Allowed in the settings screen opened some other way: nothing is waiting for it.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A result that arrives later with both permissions granted starts no service.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void soundsAreRefusedForTheLiveStreamAndRingtonesOffAPhone() throws Exception {
        Audio437131 activity = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(activity, 3, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(entries(activity, 0).contains(activity.getString(R.string.audio_context_menu_ringtone)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void anAutoPlayRequestPlaysOnceTheListArrivesButNeverInterrupts() throws Exception {
        // The AutoPlayTrack extra names an adapter position: 1 plays "Second track" as soon as the
        // list arrives.
        Intent intent = ShellTest.openSection(ShellTest.startHome(), "Audio437131").putExtra("AutoPlayTrack", 1);
        Robolectric.buildActivity(Audio437131.class, intent).setup();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals("Second track", service.getCurrentItem().title);

        // A second screen asking for position 0 while a track is playing leaves "Second track"
        // playing.
        intent = ShellTest.openSection(ShellTest.startHome(), "Audio437131").putExtra("AutoPlayTrack", 0);
        Robolectric.buildActivity(Audio437131.class, intent).setup();
        deliver();
        assertEquals("Second track", service.getCurrentItem().title);
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package, which is the permission state
     * the ringtone flow checks.
     */
    private static void writeSettings(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void shareSendsListeningToTheTrack() throws Exception {
        Audio437131 activity = open();
        choose(activity, 2, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote track " + activity.getString(R.string.media_base_url) + "song.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from the options menu sends only the title for the playing local track.
        row(activity, 0).performClick();
        deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to First track", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    // Cache actions, on the remote track served by the stand-in.

    private static final int REMOTE = 2;

    /**
     * Same URL as row 2's track; the cache keys its items and files by it.
     */
    private String remoteUri(Context context) {
        return context.getString(R.string.media_base_url) + "song.wav";
    }

    private File cachedFile(String uri) {
        // The path the cache reports for the URL's download, whether or not the file exists yet.
        return new File(cache.getDownloadedFilePath(uri));
    }

    @Test
    public void downloadLeavesTheFileInTheCacheAndTheRowFollows() throws Exception {
        ActivityController<Audio437131> screen = Robolectric.buildActivity(Audio437131.class,
                ShellTest.openSection(ShellTest.startHome(), "Audio437131")).setup();
        Audio437131 activity = open(screen);
        String uri = remoteUri(activity);
        assertFalse(entries(activity, REMOTE).contains(activity.getString(R.string.cache_menu_remove)));
        assertFalse(entries(activity, 3).contains(activity.getString(R.string.cache_menu_download)));

        choose(activity, REMOTE, R.string.cache_menu_download);
        runUntil(() -> cache.isFileCached(uri));
        // The cached file must match, byte for byte, the file the server sends.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/song.wav").toPath()), Files.readAllBytes(cachedFile(uri).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(uri).status);
        assertTrue(entries(activity, REMOTE).contains(activity.getString(R.string.cache_menu_remove)));

        // Back on the screen later (on mobile data), the rows are brought up to date with the cache.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the pass is over once it is started
        // The same controller is stopped and restarted rather than a new screen opened, so the
        // rows checked below are the ones shown before.
        screen.stop();
        screen.restart();
        deliver();
        assertTrue(cache.isFileCached(uri));
        assertTrue(entries(activity, REMOTE).contains(activity.getString(R.string.cache_menu_remove)));
    }

    @Test
    public void downloadThenPlayPlaysTheTrackFromTheFile() throws Exception {
        Audio437131 activity = open();
        String uri = remoteUri(activity);
        choose(activity, REMOTE, R.string.cache_menu_download_and_play);
        DataSource file = DataSource.toDataSource(cachedFile(uri).getPath());
        // The shadow player can only prepare a source it has media info for, so the file's 10000
        // ms info is registered before runUntil lets the download finish and playback begin.
        ShadowMediaPlayer.addMediaInfo(file, new ShadowMediaPlayer.MediaInfo(10000, 0));
        runUntil(() -> service.isPlaying());
        assertTrue(cachedFile(uri).exists());
        // The player's data source equals the cached path, which shows playback went through the
        // file.
        assertEquals(file, shadowOf(service.player).getDataSource());
        assertEquals("Remote track", text(activity, R.id.track_title));
    }

    @Test
    public void removeDeletesTheCachedFile() throws Exception {
        Audio437131 activity = open();
        String uri = remoteUri(activity);
        choose(activity, REMOTE, R.string.cache_menu_download);
        runUntil(() -> cache.isFileCached(uri));
        File file = cachedFile(uri);

        choose(activity, REMOTE, R.string.cache_menu_remove);
        runUntil(() -> !cache.isFileCached(uri));
        assertFalse(file.exists());
    }

    @Test
    public void playPauseStopAndBackToTheStartActOnTheRow() throws Exception {
        Audio437131 activity = open();
        assertFalse(entries(activity, REMOTE).contains(activity.getString(R.string.cache_menu_pause)));
        choose(activity, REMOTE, R.string.cache_menu_play);
        deliver();
        assertEquals("Remote track", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertFalse(entries(activity, 0).contains(activity.getString(R.string.cache_menu_pause)));
        assertFalse(entries(activity, REMOTE).contains(activity.getString(R.string.cache_menu_let_go)));
        assertFalse(entries(activity, REMOTE).contains(activity.getString(R.string.cache_menu_remove)));

        choose(activity, REMOTE, R.string.cache_menu_pause);
        deliver();
        assertTrue(service.isPaused());
        choose(activity, REMOTE, R.string.cache_menu_play);
        deliver();
        // After resuming, 3500 ms shows as 0:03, as in the first test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(activity, R.id.time_current));
        choose(activity, REMOTE, R.string.cache_menu_back_to_start);
        AudioTestSupport.idle();
        // Back to the start leaves the position under 1000 ms, which shows as 0:00.
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals("0:00", text(activity, R.id.time_current));
        choose(activity, REMOTE, R.string.cache_menu_stop);
        deliver();
        assertTrue(service.isStopped());
        // Once stopped, the row no longer offers stop.
        assertFalse(entries(activity, REMOTE).contains(activity.getString(R.string.cache_menu_stop)));
    }
}
