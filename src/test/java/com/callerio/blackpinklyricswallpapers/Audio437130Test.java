/*
 * Robolectric tests that drive the Audio437130 screen through its rows, buttons, options menu,
 * long-press track menu and permission dialogs. They check the AudioService, preferences, dialogs,
 * toasts and started intents that result. setUp fetches both services and registers the section's
 * tracks with the player before any screen opens. tearDown resets the descriptor transform the
 * track-info test installs, so it cannot reach later tests. Helpers keep the usual order: open
 * idles once the section starts, click delivers the service intents a button queues, pick idles
 * after a menu choice, and startedServices drains the started-service queue so later checks see
 * only new starts. Playback time is driven by moving the main looper's clock with idleFor.
 */
package com.callerio.blackpinklyricswallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio437130Test {
    /**
     * Asset folder of this section's playlist; the track-info test opens a file under it by
     * descriptor.
     */
    private static final String FOLDER = "Audio437130/playlist_3/";
    /**
     * The preferences file where the screen keeps its shuffle and repeat modes.
     */
    private static final String PREFS = "com.callerio.blackpinklyricswallpapers.AudioActivity";

    private Application app;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        service = AudioTestSupport.audioService();
        AudioTestSupport.cacheService();
        // The tests expect the 5000 to show as a total time of 0:05, so two seconds of clock read
        // as 0:02.
        AudioTestSupport.knownToPlayer("Audio437130", 5000);
    }

    @After
    public void tearDown() {
        // The transform is static and would otherwise stay in force for the tests that follow.
        DataSource.reset();
    }

    private static List<String> entries(Audio437130 screen, int position) {
        assertTrue(AudioTestSupport.row(screen, position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            entries.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        // Dismissed so the menu does not stay over later checks and the next long-press's menu
        // becomes the latest dialog.
        menu.dismiss();
        return entries;
    }

    private Audio437130 open() {
        Audio437130 screen = AudioTestSupport.openSection(Audio437130.class);
        // Idles once the section is open, so work the screen posts on start is done before the
        // first assert.
        AudioTestSupport.idle();
        return screen;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(Audio437130 screen, int id) throws ClassNotFoundException {
        screen.findViewById(id).performClick();
        // Without delivery the click only queues intents and the service state stays as it was.
        AudioTestSupport.deliverStartedServices(service);
    }

    /** Long-presses the row and picks the entry of the track menu that comes up. */
    private static void pick(Audio437130 screen, int position, String entry) {
        assertTrue(AudioTestSupport.row(screen, position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Searches by text and clicks the first match; fail is reached only when no entry matches,
        // so a missing entry never clicks something else.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (entry.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                AudioTestSupport.idle();
                return;
            }
        }
        fail("no menu entry " + entry);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Waits at most 200 rounds of 10 ms, about two seconds, idling between rounds so results
        // posted to the main thread get handled.
        for (int wait = 0; wait < 200 && !done.getAsBoolean(); wait++) {
            Thread.sleep(10);
            AudioTestSupport.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, 0);
    }

    private void setCanWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the screen ask for the write-settings permission before setting a
        // sound, as the ringtone test shows; MODE_ALLOWED lets it go on.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the screen's storage permission request as the user does. */
    private static void grantStorage(Audio437130 screen, int expectedRequestCode) {
        // The request code tells which pending sound the grant resumes; in these tests the
        // ringtone asks with 1 and the alarm sound with 3.
        assertEquals(expectedRequestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The grant is set on the application before the result is reported, so a later permission
        // check agrees with the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(expectedRequestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The services started since the last call, by class name. */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Each call takes the next intent off the queue, so the loop ends at null and leaves the
        // queue empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowTheService() throws Exception {
        Audio437130 screen = open();
        assertEquals("First track", text(AudioTestSupport.row(screen, 0), R.id.title));
        // Each row shows its track's description as well as its title.
        assertEquals("Lyrics and melody, part two", text(AudioTestSupport.row(screen, 1), R.id.description));

        AudioTestSupport.row(screen, 1).performClick();
        AudioTestSupport.deliverStartedServices(service);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Second track", service.getCurrentItem().title);
        assertEquals("Second track", text(screen, R.id.track_title));
        // 5000 shown as 0:05 once the second track plays.
        assertEquals("0:05", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, AudioTestSupport.row(screen, 1).findViewById(R.id.status).getVisibility());
        // Moving the clock two seconds lets the player advance and the screen's updates show 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(screen, R.id.time_current));

        // Paused, the current time blinks until play resumes.
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // This pins the blink's phase: 500 ms after the pause the time is hidden, after another
        // 500 ms it is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        // A third step would hide it again, yet once play resumes it must be visible, so resuming
        // ends the blink in the shown state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextPreviousStopShuffleAndRepeatActAndAreKept() throws Exception {
        Audio437130 screen = open();
        AudioTestSupport.row(screen, 0).performClick();
        AudioTestSupport.deliverStartedServices(service);
        // Through click, so the next and previous intents reach the service before the title and
        // item are checked.
        click(screen, R.id.next);
        assertEquals("Second track", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("First track", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // The new shuffle mode is visible on the service itself as well as in the toast.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Options-menu choices change the service's modes and are stored in preferences.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));

        // Stop from the options menu stops the service and resets the current time to 0:00.
        shadowOf(screen).clickMenuItem(R.id.stop);
        AudioTestSupport.deliverStartedServices(service);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(screen, R.id.time_current));
        // With nothing playing, going to the current track only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // A screen opened later goes on from the kept repeat mode: all songs, then off.
        Audio437130 later = open();
        // Pressed without delivery; only the toast is checked here.
        later.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        // The host's retriever knows a file descriptor's tags by its offset in the assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "track2.wav")) {
            // Here the key is wrapped in a DataSource; it is the same key the transform builds
            // from the descriptor's offset.
            DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Singers");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lyrics");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        }
        Audio437130 screen = open();
        pick(screen, 1, "Track info");
        // Only the info dialog is a support-library AlertDialog; the progress dialog is a
        // framework ProgressDialog and does not end the wait.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        // The host's removeDialog leaves a dialog on screen, so only the progress dialog's showing is checked.
        android.app.Dialog progress = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals("Getting track info…", shadowOf((android.app.ProgressDialog) progress).getMessage());
        android.app.Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The info fields are looked up inside the dialog's scroll view.
        assertEquals("Second track", text(info.findViewById(R.id.scrollview), R.id.title_text));
        assertEquals("The Singers", text(info.findViewById(R.id.scrollview), R.id.artist_text));
        assertEquals("Lyrics", text(info.findViewById(R.id.scrollview), R.id.album_text));
        assertEquals("2018", text(info.findViewById(R.id.scrollview), R.id.year_text));
        assertEquals("Lyrics and melody, part two", text(info.findViewById(R.id.scrollview), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void setAsRingtoneAsksForSettingsAndStorageThenSetsTheTrack() throws Exception {
        // Registers a content provider under the "media" authority, so the ringtone step has a
        // media store to write to.
        Robolectric.setupContentProvider(PlaybackTest.MediaStoreStandIn.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setCanWriteSettings(false);
        Audio437130 screen = open();
        pick(screen, 0, "Set as ringtone");

        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AudioTestSupport.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings intent names this package, so the settings screen opens for this app.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        setCanWriteSettings(true);
        // The mode is allowed before the result comes back, so the screen's check on return passes
        // and it goes on to storage.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // The ringtone asks for storage with request code 1.
        grantStorage(screen, 1);
        AudioTestSupport.deliverStartedServices(service);
        // The copy lands in the public ringtones folder under the asset's own file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav");
        assertTrue(copy.isFile());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsListeningToTheTrack() throws Exception {
        Audio437130 screen = open();
        pick(screen, 1, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Second track", share.getStringExtra(Intent.EXTRA_TEXT));

        AudioTestSupport.row(screen, 0).performClick();
        AudioTestSupport.deliverStartedServices(service);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to First track", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anotherSectionsAudioLeavesTheControlsAloneAndNextOnlyMovesTheMarkedRow() throws Exception {
        // Another section's playlist is playing in the service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The key names the other section's asset folder, the same folder the descriptor below
        // opens.
        expander.key = "Audio437125/playlist_2";
        Playlist other = expander.addTracks(app, R.array.Audio437125_track_files, R.array.Audio437125_track_titles,
                R.array.Audio437125_track_descriptions, R.array.Audio437125_track_types).build();
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio437125/playlist_2/track1.wav")) {
            // Gives the player a 5000 duration for this descriptor so it can prepare the other
            // section's first track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        service.setPlaylist(other);
        // Starts playback by calling the service with its play action and track index 0, with no
        // screen involved.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioTestSupport.P + "extra.TRACK_INDEX", 0), 0, 1);
        AudioTestSupport.idle();

        Audio437130 screen = open();
        // The header shows no track because the playing playlist belongs to another section.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        // With another section playing, next only marks a row here: the first press activates row
        // 0 and the second moves the mark to row 1.
        click(screen, R.id.next);
        assertTrue(AudioTestSupport.row(screen, 0).isActivated());
        click(screen, R.id.next);
        assertTrue(AudioTestSupport.row(screen, 1).isActivated());
        assertFalse(AudioTestSupport.row(screen, 0).isActivated());
        click(screen, R.id.prev);
        assertTrue(AudioTestSupport.row(screen, 0).isActivated());
        // After next, next and previous the service still plays the other playlist's first track.
        assertTrue(service.getPlaylist() == other && other.isCurrentIndex(0) && service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Two seconds pass but the time stays 0:00, so the screen does not follow the other
        // playlist's progress.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void alarmSoundAsksThroughTheStorageRationaleAndSetsTheAlarmType() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio437130 screen = open();
        // With a rationale due, the screen shows its explanation dialog before asking for storage.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(screen, 1, "Set as alarm sound");

        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request),
                text(rationale.getWindow().getDecorView(), android.R.id.message));
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AudioTestSupport.idle();
        // The menu's group 3 asks with request code 3, and the service gets the alarm type.
        startedServices();
        grantStorage(screen, 3);
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // A missing extra would read as 0 and fail; the service must get the alarm type.
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(AudioTestSupport.P + "SetRingtoneService.RINGTONE_TYPE", 0));
        // The item passed to the service is the picked row's track, the second one.
        assertEquals("Second track", ((AudioItem) set.getParcelableExtra(AudioTestSupport.P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void declinedSettingsNoStorageOrNoPhoneSetNoSound() throws Exception {
        setCanWriteSettings(false);
        Audio437130 screen = open();
        pick(screen, 0, "Set as notification sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AudioTestSupport.idle();
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Allowed, but with no storage mounted the sound cannot be saved.
        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(screen, 0, "Set as notification sound");
        assertEquals("No storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
        // startedServices returns every start since its last call; none of them may be the
        // ringtone service.
        assertFalse(startedServices().contains(SetRingtoneService.class.getName()));

        // A device that is not a phone is offered no ringtone.
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        // entries dismisses the menu after reading it.
        assertFalse(entries(screen, 0).contains("Set as ringtone"));
    }

    @Test
    public void theCacheIsBoundWhileShownAndTheTrackMenuActsOnThePlayingTrack() throws Exception {
        // Built with a controller instead of open so the test can stop the screen at the end and
        // check the unbinding.
        ActivityController<Audio437130> controller = Robolectric.buildActivity(Audio437130.class,
                ShellTest.openSection(ShellTest.startHome(), "Audio437130")).setup();
        Audio437130 screen = controller.get();
        AudioTestSupport.idle();
        // Once bound, the cache service loads the shared cache index.
        assertTrue(startedServices().contains(AudioCacheLoader.class.getName()));
        // No track here can be downloaded, and none plays yet.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share", "Play"),
                entries(screen, 0));

        pick(screen, 1, "Play");
        AudioTestSupport.deliverStartedServices(service);
        assertEquals("Second track", service.getCurrentItem().title);
        // Only the playing row offers Pause, Stop and Back to the start; row 0 gets no Pause.
        assertTrue(entries(screen, 1).containsAll(Arrays.asList("Pause", "Stop", "Back to the start")));
        assertFalse(entries(screen, 0).contains("Pause"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(screen, R.id.time_current));
        pick(screen, 1, "Back to the start");
        // Back to the start seeks to zero at once, with no delivery needed, so the time reads 0:00
        // again.
        assertEquals("0:00", text(screen, R.id.time_current));
        pick(screen, 1, "Pause");
        AudioTestSupport.deliverStartedServices(service);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        pick(screen, 1, "Stop");
        AudioTestSupport.deliverStartedServices(service);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        controller.stop();
        // Stopping the screen unbinds two service connections.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }
}
