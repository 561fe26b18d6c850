/*
 * Drives the playlist managers, AudioService, SoundboardService and SetRingtoneService under
 * Robolectric and checks them through the local broadcasts they send. setUp registers one receiver
 * for every manager, player and ringtone action, and it appends each intent to a shared list.
 * actionsReceived turns that list into short names and empties it, so each check sees only what
 * happened since the last call. Commands are followed by idle so queued work and broadcasts on the
 * main looper run before asserting. Media must be registered with ShadowMediaPlayer through
 * knownToPlayer before playback starts.
 */
package com.callerio.blackpinklyricswallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Every action and extra name below is built from P, and EXTRA adds the playlist manager's own
     * extra prefix.
     */
    private static final String P = "com.callerio.blackpinklyricswallpapers.";
    private static final String EXTRA = P + "PlaylistManager.extra.";

    private Application app;
    /**
     * Filled in delivery order by recorder and emptied by actionsReceived.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Manager actions carry their section in the name, so only these two sections' manager
        // broadcasts are recorded; Audio437130 is used as a playlist below but its manager's
        // broadcasts would not match.
        for (String section : new String[]{"Audio437125", "Audio437131"}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + section + ".PlaylistManager.broadcast." + name);
            }
        }
        for (String name : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        // Every category on an intent must be in the filter, so broadcasts that carry the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only LocalBroadcastManager deliveries reach recorder; a global broadcast from the code
        // under test would not be recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // server stays null in tests that never call serveStubs.
        if (server != null) {
            server.stop(0);
        }
    }

    private void serveStubs() throws IOException {
        // Kept in a field so tearDown can stop it after the test.
        server = AudioTestSupport.serveStubs();
    }

    private static void idle() {
        // Runs everything due now on the main looper without moving its clock; delayed work such
        // as a track reaching its end needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intent to a new instance of the service, as the system does on startService. */
    private void handle(Class<? extends IntentService> manager, Intent intent) {
        // Each call builds a new instance, so only static state such as a manager's current
        // playlist carries from one handle to the next.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        idle();
    }

    /**
     * FILENAME names the playlist file in the app's private files, the same name later written
     * with openFileOutput.
     */
    private Intent managerIntent(String section, String action, String filename) {
        return new Intent(P + section + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private List<String> actionsReceived() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction();
            // The short name is the text after the last dot, so a STATE_CHANGED broadcast with
            // state Playing is recorded as Playing, and PLAYLIST_NOT_LOADED with status NOT_FOUND
            // as PLAYLIST_NOT_LOADED:NOT_FOUND; a state extra wins over a status extra.
            String name = action.substring(action.lastIndexOf('.') + 1);
            names.add(intent.hasExtra(P + "extra.STATE") ? intent.getStringExtra(P + "extra.STATE")
                    : intent.hasExtra(EXTRA + "STATUS") ? name + ":" + intent.getStringExtra(EXTRA + "STATUS") : name);
        }
        // Clearing here makes each call return only broadcasts since the previous one, which is
        // why tests also call it just to discard setup output.
        received.clear();
        return names;
    }

    private static Playlist sectionPlaylist(Context context, String section, String key) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = key;
        Context c = context;
        // getIdentifier returns 0 for a name it cannot find, so section must match the resource
        // array names exactly.
        int files = c.getResources().getIdentifier(section + "_track_files", "array", c.getPackageName());
        int titles = c.getResources().getIdentifier(section + "_track_titles", "array", c.getPackageName());
        int descriptions = c.getResources().getIdentifier(section + "_track_descriptions", "array", c.getPackageName());
        int types = c.getResources().getIdentifier(section + "_track_types", "array", c.getPackageName());
        return expander.addTracks(context, files, titles, descriptions, types).build();
    }

    /** The harness's part: the host's MediaPlayer plays a source only once told about it. */
    private void knownToPlayer(Playlist playlist, int durationMs) throws IOException {
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item.isAsset()) {
                // Assets are registered by file descriptor and other items by URI string;
                // ShadowMediaPlayer matches on the data source, so this must mirror how the
                // service opens each item, e.g. uri track1.wav in folder Audio437131/playlist_4
                // opens Audio437131/playlist_4/track1.wav.
                try (AssetFileDescriptor fd = app.getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    // MediaInfo takes the duration and a preparation delay of 0, so preparing
                    // finishes at once and the track ends after durationMs of looper time.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
                }
            } else {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            }
        }
    }

    private static AudioService bind(Class<? extends AudioService> type) {
        Intent start = new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService service = Robolectric.buildService(type, start).create().get();
        // The tests act on whatever the binder's serviceRef holds, the same instance a bound
        // client would reach; anything but an AudioService there fails the cast.
        return (AudioService) ((ServiceBinder) service.onBind(start)).serviceRef.get();
    }

    private static void command(AudioService service, String action, int trackIndex) {
        // startId is always 1, and tests pass -1 as the track index for actions that take no
        // track.
        service.onStartCommand(new Intent(action, null, service, service.getClass()).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
        idle();
    }

    @Test
    public void expandBuildsTheSectionWithItsFeedEpisodesAndSavesThemForLoad() throws IOException {
        serveStubs();
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.key = "Audio437131/playlist_4";
        // The manager's static current playlist is seeded with only a key before EXPAND; the
        // folder asserted after LOAD is that same key.
        Audio437131_PlaylistManager.setCurrentPlaylist(seed.build());
        assertTrue(Playlist.isExpandable(app, R.array.Audio437131_track_types, R.array.Audio437131_track_files));

        handle(Audio437131_PlaylistManager.class, managerIntent("Audio437131", "EXPAND", "Audio437131_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio437131_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio437131_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio437131_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio437131_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // SAVE_AFTER_EXPANDING makes one EXPAND send both broadcasts, expanded first and saved
        // second.
        assertEquals(java.util.Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actionsReceived());
        Playlist expanded = Audio437131_PlaylistManager.getCurrentPlaylist();
        String base = app.getString(R.string.media_base_url);
        String[] uris = new String[expanded.size()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = expanded.getUri(i);
        }
        // Bundled entries keep their bare file names, while the rest are joined to media_base_url,
        // e.g. item 4 is base plus episode1.wav.
        assertArrayEquals(new String[]{"track1.wav", "track2.wav", base + "song.wav", base + "live.wav",
                base + "episode1.wav", base + "episode2.wav"}, uris);
        assertEquals("Episode 2", expanded.getItem(5).title);
        assertTrue(expanded.getItem(3).type.isLiveStream() && expanded.getItem(2).isDownloadable() && expanded.getItem(0).isAsset());

        // Clearing the static playlist forces LOAD to read the file written by the save, so
        // matches compares a reloaded copy with the expanded one.
        Audio437131_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio437131_PlaylistManager.class, managerIntent("Audio437131", "LOAD", "Audio437131_playlist.json"));
        assertEquals(java.util.Arrays.asList("PLAYLIST_LOADED"), actionsReceived());
        Playlist loaded = Audio437131_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(expanded));
        assertEquals("Audio437131/playlist_4", loaded.folder);
        assertEquals(PlaylistStatus.FRESH, Audio437131_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadTellsMissingStaleAndUnreadableFilesApart() throws Exception {
        // No file exists yet, giving NOT_FOUND; the expected list below follows the order of these
        // four loads.
        handle(Audio437125_PlaylistManager.class, managerIntent("Audio437125", "LOAD", "Audio437125_playlist.json"));
        new Playlist.PlaylistLoader(sectionPlaylist(app, "Audio437125", "Audio437125/playlist_2")).save(app, "Audio437125_playlist.json");
        // 20 ms of real time makes the saved file older than the 10 ms maximum age of the next
        // load (STALE), while the day-long maximum after it still accepts it.
        Thread.sleep(20);
        handle(Audio437125_PlaylistManager.class, managerIntent("Audio437125", "LOAD", "Audio437125_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        handle(Audio437125_PlaylistManager.class, managerIntent("Audio437125", "LOAD", "Audio437125_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        // Mode 0 is private and overwrites the file with a JSON array that never closes, which the
        // last load reports as ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("Audio437125_playlist.json", 0)) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        handle(Audio437125_PlaylistManager.class, managerIntent("Audio437125", "LOAD", "Audio437125_playlist.json"));
        assertEquals(java.util.Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:STALE",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), actionsReceived());
    }

    @Test
    public void cancelledManagerReportsOneCancelledExpand() {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.key = "Audio437125/playlist_2";
        Audio437125_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent expand = managerIntent("Audio437125", "EXPAND", "Audio437125_playlist.json");
        Audio437125_PlaylistManager manager = Robolectric.buildIntentService(Audio437125_PlaylistManager.class, expand).create().get();
        // CANCEL goes through onStartCommand before onHandleIntent is called directly, fixing the
        // order so the cancel is in place when the expand runs; exactly one cancelled broadcast
        // and a stored CANCELLED_EXPANDING status are expected.
        manager.onStartCommand(new Intent(P + "Audio437125.PlaylistManager.action.CANCEL"), 0, 1);
        manager.onHandleIntent(expand);
        idle();
        assertEquals(java.util.Arrays.asList("ERROR:CANCELLED_EXPANDING"), actionsReceived());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio437125_PlaylistManager.readStatus(app));
    }

    @Test
    public void audioServicePlaysPausesResumesSkipsAndStops() throws IOException {
        Playlist playlist = sectionPlaylist(app, "Audio437125", "Audio437125/playlist_2");
        knownToPlayer(playlist, 10000);
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist);

        command(service, service.getPlayAction(), 0);
        assertEquals("First track", service.getNowPlayingText());
        assertTrue(service.isPrepared() && service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("audio_manager_notification_channel", notification.getChannelId());
        command(service, service.getPauseAction(), -1);
        command(service, service.getPlayAction(), 0);
        command(service, service.getSkipAction(), -1);
        assertEquals("Second track", service.getCurrentItem().title);
        assertEquals(1, playlist.getCurrentIndex());
        command(service, service.getStopAction(), -1);
        // Play gives TRACK_CHANGED, Preparing, Playing; pause gives Paused; playing the same index
        // again resumes with Playing only; skip repeats the full trio for the next track; stop
        // gives Stopped.
        assertEquals(java.util.Arrays.asList("TRACK_CHANGED", "Preparing", "Playing", "Paused", "Playing",
                "TRACK_CHANGED", "Preparing", "Playing", "Stopped"), actionsReceived());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void theSameTrackOfAnotherSectionStartsAfresh() throws IOException {
        Playlist first = sectionPlaylist(app, "Audio437125", "Audio437125/playlist_2");
        Playlist other = sectionPlaylist(app, "Audio437130", "Audio437130/playlist_3");
        knownToPlayer(first, 10000);
        knownToPlayer(other, 10000);
        AudioService service = bind(AudioService.class);
        service.setPlaylist(first);
        command(service, service.getPlayAction(), 0);
        // Discards the first section's broadcasts so the next assertion sees only the second play.
        actionsReceived();
        // Same file name and title, but another section's file.
        service.setPlaylist(other);
        command(service, service.getPlayAction(), 0);
        // A resume would send only Playing, so the full trio shows the other section's track was
        // loaded afresh.
        assertEquals(java.util.Arrays.asList("TRACK_CHANGED", "Preparing", "Playing"), actionsReceived());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughItsManagerThenPlays() throws IOException {
        Playlist saved = sectionPlaylist(app, "Audio437125", "Audio437125/playlist_2");
        new Playlist.PlaylistLoader(saved).save(app, "Audio437125_playlist.json");
        knownToPlayer(saved, 10000);
        AudioService service = bind(AudioService.class);
        Intent load = Audio437125_PlaylistManager.createLoadIntent(app, "Audio437125_playlist.json");
        // The service holds no playlist with this id, so it must not play yet; the test expects it
        // to send the load PendingIntent instead.
        service.onStartCommand(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.TITLE", "Second track")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(), load, 0)), 0, 1);
        assertFalse(service.isPlaying());

        // Robolectric records the service the PendingIntent started without running it, so the
        // test hands that intent to a manager itself; the LOADED broadcast then lets the service
        // play track 1.
        handle(Audio437125_PlaylistManager.class, shadowOf(app).getNextStartedService());
        assertTrue(service.isPlaying());
        assertEquals("Second track", service.getCurrentItem().title);
        assertTrue(service.getPlaylist().isSamePlaylist(saved));
    }

    @Test
    public void trackEndsFollowTheRepeatMode() throws IOException {
        Playlist playlist = sectionPlaylist(app, "Audio437130", "Audio437130/playlist_3");
        knownToPlayer(playlist, 1000);
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service, service.getPlayAction(), 1);
        // Tracks last 1000 ms with no preparation delay: track 1 ends near 1000 ms and ONE_TRACK
        // restarts it, leaving index 1 at 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The replay from near 1000 ms ends near 2000 ms, within this window, and ALL_TRACKS moves
        // on to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Index 0 ends near 3000 ms and index 1 near 4000 ms; with OFF, the end of index 1 stops
        // the service and leaves the index on 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledSkipsVisitEveryTrackOnce() throws IOException {
        serveStubs();
        Playlist playlist = sectionPlaylist(app, "Audio437131", "Audio437131/playlist_4");
        knownToPlayer(playlist, 10000);
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        command(service, service.getPlayAction(), 2);
        boolean[] seen = new boolean[playlist.size()];
        // One skip per track must land each time on an unseen index, and after the full cycle
        // ALL_TRACKS brings the index back to the starting 2.
        for (int i = 0; i < playlist.size(); i++) {
            assertFalse(seen[playlist.getCurrentIndex()]);
            seen[playlist.getCurrentIndex()] = true;
            command(service, service.getSkipAction(), -1);
        }
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void remoteUrlStreamsAndAFailingOneIsRetriedThenReported() throws IOException {
        serveStubs();
        Playlist playlist = sectionPlaylist(app, "Audio437131", "Audio437131/playlist_4");
        knownToPlayer(playlist, 10000);
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist);
        command(service, service.getPlayAction(), 2);
        assertTrue(service.isPlaying() && service.isStreaming());
        // Item 2 streams and can seek, while item 3, the live stream, must report no SEEK_TO.
        assertTrue(service.player.supports(PlayerCapabilities.Capability.SEEK_TO));
        command(service, service.getPlayAction(), 3);
        assertFalse(service.player.supports(PlayerCapabilities.Capability.SEEK_TO));

        // Every setDataSource on item 4's URI now throws this exception inside ShadowMediaPlayer.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(4)), new IOException("refused"));
        received.clear();
        // Resetting the counter gives this play its full number of retries; exactly three
        // Preparing states are expected, then Stopped and ERROR.
        service.retryCount = 0;
        command(service, service.getPlayAction(), 4);
        // Read before actionsReceived, which clears the list.
        String message = received.get(received.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE");
        List<String> names = actionsReceived();
        assertEquals(3, java.util.Collections.frequency(names, "Preparing"));
        assertEquals(java.util.Arrays.asList("Stopped", "ERROR"), names.subList(names.size() - 2, names.size()));
        assertEquals(app.getString(R.string.error_playing_track, "Episode 1"), message);
    }

    @Test
    public void soundboardPlaysUrlsAndRestartsOnPlay() throws IOException {
        String url = "http://localhost/clip.wav";
        // ShadowMediaPlayer answers from this registration, so no server is started for the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        String action = P + "soundboard.action.";
        service.onStartCommand(new Intent(action + "URL", Uri.parse(url), app, SoundboardService.class), 0, 1);
        idle();
        // Advancing the looper clock 400 ms moves the playback position, which the position check
        // below relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(service.isPlaying());
        // The now-playing text is the last segment of the URL.
        assertEquals("clip.wav", service.getNowPlayingText());
        assertTrue(service.getCurrentPosition() >= 400);

        command(service, action + "PLAY", 0);
        assertTrue(service.isPlaying());
        // Position 0 right after PLAY shows it restarted rather than resumed from 400 ms.
        assertEquals(0, service.getCurrentPosition());
        command(service, action + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        command(service, action + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        command(service, action + "PAUSE", -1);
        assertTrue(service.isPaused());
        command(service, action + "STOP", -1);
        assertTrue(service.isStopped());
    }

    /** Stands in for the MediaStore provider, which the host has not. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows are keyed by the returned row URI and numbered over all URIs together, so the first
         * insert gets id 1 and the next 2.
         */
        static final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // A known row's stored mime_type, else null.
            return rows.containsKey(uri) ? rows.get(uri).getAsString("mime_type") : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Queries always return null and updates and deletes always report 0 rows.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void ringtoneServiceSetsAnAssetAsTheNotificationSound() throws IOException {
        // Registered under the authority media, so MediaStore URIs the service writes to reach
        // MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Playlist playlist = sectionPlaylist(app, "Audio437125", "Audio437125/playlist_2");
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(1))
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        handle(SetRingtoneService.class, intent);

        assertEquals(java.util.Arrays.asList("RINGTONE_SET"), actionsReceived());
        // The service is expected to copy item 1's asset into the public notifications folder
        // under its file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track2.wav");
        assertEquals(12044, copy.length());
        // The default notification sound must point at the row the service inserted, whose _data
        // is the copy's path and which is marked notification only.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(uri);
        ContentValues row = MediaStoreStandIn.rows.get(uri);
        assertEquals(copy.getAbsolutePath(), row.getAsString("_data"));
        assertTrue(row.getAsBoolean("is_notification") && !row.getAsBoolean("is_ringtone"));
    }
}
