/*
 * Robolectric tests that drive the Audio437125 screen through its rows, buttons, options menu and
 * long-press track menu. They check what results in the AudioService, AudioCacheService, shared
 * preferences, toasts, dialogs and started intents. setUp registers the section's tracks with the
 * player and fetches both services before any screen opens. A screen action only queues service
 * start intents, so each test calls deliver before it asserts on playback state. Main-looper work
 * runs through idle or idleFor, and background work is polled with waitFor. Menu entries are found
 * by their visible text, so a renamed or hidden entry fails an assertion instead of clicking the
 * wrong item.
 */
package com.callerio.blackpinklyricswallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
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
import android.support.v7.view.menu.MenuBuilder;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio437125Test {
    /**
     * The service that the screen's start intents are delivered to; tests read playback state, the
     * current item and modes straight from it.
     */
    private AudioService service;
    /**
     * Used only by the cache test, to plant a stale status and to mark a file as downloaded.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Must run before a screen opens; the tests expect the 60000 to show as a total time of
        // 1:00 for a playing track.
        AudioTestSupport.knownToPlayer("Audio437125", 60000);
        service = AudioTestSupport.audioService();
        cache = AudioTestSupport.cacheService();
    }

    private static void idle() {
        // Runs everything already posted to the main looper without moving the clock, so delayed
        // work such as the paused-time blink does not run here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread until the condition holds, while a task works in the background. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times, 10 ms apart, so about two seconds, idling in between so results
        // posted back to the main thread get handled; the assert after the loop fails the test on
        // timeout.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses the row: the menu that comes up. */
    private static AlertDialog longPress(Activity screen, int position) {
        assertTrue(AudioTestSupport.row(screen, position).performLongClick());
        // The cast fails if the long-press showed anything other than a framework AlertDialog,
        // such as a support-library dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        List<String> entries = new ArrayList<>();
        // Reads the entries from the adapter as shown, so the list already lacks whatever the
        // screen leaves out for this row's state.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            entries.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        return entries;
    }

    /** Long-presses the row and picks the entry of the menu that comes up. */
    private static void longPressAndPick(Activity screen, int position, String entry) {
        AlertDialog menu = longPress(screen, position);
        // Matching by text follows the menu's current order; an entry left out for this row gives
        // -1 and fails the assert with the entry's name.
        int index = entries(menu).indexOf(entry);
        assertTrue("no menu entry " + entry, index >= 0);
        shadowOf(menu).clickOnItem(index);
        idle();
    }

    /** The track-info dialog, once the lookup behind the progress dialog is done. */
    private static Dialog trackInfoDialog() throws InterruptedException {
        // The progress dialog shown during the lookup has no title_text view, so the wait passes
        // only once the info dialog has replaced it and is showing.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void deliver() throws Exception {
        // Until this runs, clicks and menu picks have not reached the service, and its state stays
        // unchanged.
        AudioTestSupport.deliverStartedServices(service);
    }

    private static SharedPreferences modes() {
        // The same preferences file the screen keeps its shuffle and repeat modes in; mode 0 is
        // MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.callerio.blackpinklyricswallpapers.AudioActivity", 0);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() throws Exception {
        Audio437125 screen = AudioTestSupport.openSection(Audio437125.class);
        // Before any tap the header reads "No track" even though the rows are filled.
        assertEquals("First track", ((TextView) AudioTestSupport.row(screen, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("No track", text(screen, R.id.track_title));

        AudioTestSupport.row(screen, 1).performClick();
        deliver();

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Second track", service.getCurrentItem().title);
        assertEquals("Second track", text(screen, R.id.track_title));
        // The 60000 from setUp shown as minutes and seconds.
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Only the playing row shows its status view.
        assertEquals(View.VISIBLE, AudioTestSupport.row(screen, 1).findViewById(R.id.status).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag would; 30000 of the 60000 seeks the
        // service to the middle, and the current time then reads 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndNextAndPreviousMoveTheTrack() throws Exception {
        Audio437125 screen = AudioTestSupport.openSection(Audio437125.class);
        AudioTestSupport.row(screen, 0).performClick();
        deliver();
        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Samples visibility at two points 500 ms apart; the blink must have toggled it in
        // between, but the test does not fix which state comes first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());

        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Second track", service.getCurrentItem().title);
        // Moving to another track while paused leaves the time visible, so the blink ends with the
        // pause.
        assertEquals(View.VISIBLE, time.getVisibility());
        screen.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("First track", service.getCurrentItem().title);
        // After next and previous the service is playing again, though playback was paused before
        // next was pressed.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptInPreferences() throws Exception {
        Audio437125 screen = AudioTestSupport.openSection(Audio437125.class);
        // The indicator buttons store their mode right away, without deliver; shuffle's first
        // press stores SHUFFLE and repeat's first press stores ONE_TRACK.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));

        // clickMenuItem returns true only when the item was found and handled; the choice is
        // stored and also reaches the service without deliver.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        // Opened again, the screen shows the kept modes.
        Audio437125 again = AudioTestSupport.openSection(Audio437125.class);
        // Builds a fresh menu and runs the screen's own create and prepare steps, as when the menu
        // opens, so the check marks come from the kept preferences.
        Menu menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // The repeat mode is also carried by the playlist the service holds.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's retriever knows a file by the offset of its descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Try-with-resources closes the descriptor; only its start offset is needed here.
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio437125/playlist_2/track1.wav")) {
            String source = "asset@" + fd.getStartOffset();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Blackpink");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lyrics");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        }
        // The tags are registered before the screen opens, so its lookup finds them.
        Audio437125 screen = AudioTestSupport.openSection(Audio437125.class);

        longPressAndPick(screen, 0, "Track info");
        Dialog info = trackInfoDialog();
        assertEquals("First track", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Blackpink", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Lyrics", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("Lyrics and melody, part one", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // For this local asset track the shoutcast section stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        info.dismiss();

        // A file without tags shows its title and description only. (The host prepares a managed
        // dialog only when it creates it, so this is asked on a new screen.)
        longPressAndPick(AudioTestSupport.openSection(Audio437125.class), 1, "Track info");
        Dialog untagged = trackInfoDialog();
        assertEquals("Second track", ((TextView) untagged.findViewById(R.id.title_text)).getText().toString());
        // Without tags, the artist heading and the year are hidden rather than shown empty.
        assertEquals(View.GONE, untagged.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, untagged.findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void ringtoneGoesThroughTheWriteSettingsAndStoragePermissionFlows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is mounted so the copy can be written; at first only the write-settings check
        // stands in the way.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the write-settings check fail, so the screen asks the user before
        // setting a sound.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio437125 screen = AudioTestSupport.openSection(Audio437125.class);

        longPressAndPick(screen, 1, "Set as ringtone");
        // This request is a support-library AlertDialog, unlike the framework one the track menu
        // uses.
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Started for a result, so the flow goes on only once the result comes back below.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows it on the settings screen and comes back; the storage permission is asked next.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The mode is set to allowed before the result arrives, so the check the screen makes on
        // return passes.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // Grants on the application and then reports the result with the request code the screen
        // itself used, as a user's grant would.
        shadowOf(app).grantPermissions(asked);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant starts the ringtone service, which does its work only once delivered.
        deliver();

        // A default ringtone URI that is no longer null shows the sound was set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(app.getString(R.string.ringtone_set, "Second track"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundsAreRefusedWithoutStorageAndTheRingtoneOnADeviceThatIsNotAPhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted but storage is removed, so the refusal comes from the storage
        // state alone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Audio437125 screen = AudioTestSupport.openSection(Audio437125.class);

        longPressAndPick(screen, 0, "Set as alarm sound");
        assertEquals("No storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());
        // No started service is a SetRingtoneService, so the refusal happens before any service is
        // started.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertFalse(started.getComponent().getClassName().endsWith("SetRingtoneService"));
        }

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE drops the ringtone entry while the notification entry stays; the menu is
        // built at each long-press, so the change shows on the same screen.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<String> entries = entries(longPress(screen, 0));
        assertFalse(entries.contains("Set as ringtone"));
        assertTrue(entries.contains("Set as notification sound"));
    }

    @Test
    public void shareSendsWhatTheUserListensTo() throws Exception {
        Audio437125 screen = AudioTestSupport.openSection(Audio437125.class);
        longPressAndPick(screen, 0, "Share");
        // Share from the row menu names that row's track while nothing is playing.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to First track", share.getStringExtra(Intent.EXTRA_TEXT));

        AudioTestSupport.row(screen, 1).performClick();
        deliver();
        // Share from the options menu names the playing track, here the second one.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Second track", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cacheIsBoundAndTheTrackMenuOffersWhatAppliesToTheRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Audio437125 screen = AudioTestSupport.openSection(Audio437125.class);
        // Opening the screen leaves two bound service connections.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        List<String> idle = entries(longPress(screen, 0));
        assertTrue(idle.contains("Play"));
        // With nothing playing and nothing downloaded, the row offers Play but no Pause or
        // download entries.
        assertFalse(idle.contains("Pause") || idle.contains("Download") || idle.contains("Remove download"));

        // The cache holds a stale entry of the first track: a screen that binds syncs its status
        // with the service; a played track that is not downloaded has nothing to let go or remove.
        cache.setItemStatus("track1.wav", CacheItem.CacheStatus.PLAYING);
        Audio437125 again = AudioTestSupport.openSection(Audio437125.class);
        // The sync runs in the background, so it is polled; the planted PLAYING turns into STOPPED
        // because the service is not playing that track.
        waitFor(() -> cache.getItem("track1.wav").status == CacheItem.CacheStatus.STOPPED);
        List<String> played = entries(longPress(again, 0));
        assertTrue(played.contains("Back to the start"));
        assertFalse(played.contains("Cancel download") || played.contains("Remove download"));
        // Marking the file as downloaded adds Remove download on the next long-press, since the
        // menu is rebuilt each time.
        cache.setFileCached("track1.wav", true);
        assertTrue(entries(longPress(again, 0)).contains("Remove download"));

        longPressAndPick(again, 1, "Play");
        deliver();
        assertEquals("Second track", service.getCurrentItem().title);
        // The playing row offers Pause and Stop, and picking Pause reaches the service only after
        // deliver.
        assertTrue(entries(longPress(again, 1)).containsAll(Arrays.asList("Pause", "Stop")));
        longPressAndPick(again, 1, "Pause");
        deliver();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }
}
