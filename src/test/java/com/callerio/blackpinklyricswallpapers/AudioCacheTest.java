/*
 * Exercises AudioCacheService under Robolectric by starting or binding it with intents, then
 * checking cached files, index entries, notifications and play intents. setUp clears the service's
 * registered map, serves SONG at /song.wav from a LoopbackServer, and registers `recorder` for the
 * cache's local broadcasts. Each test then calls waitFor, which loops through runUntil. runUntil
 * idles the main looper, creates the helper services the cache asks for, and files every other
 * start under otherStarts, until the expected broadcast is recorded. Every controller goes into
 * `services`, so tearDown can destroy them before it stops the server.
 */
package com.callerio.blackpinklyricswallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes actions and class names, and X prefixes extra keys. runUntil cuts P off every
     * started class name, so it expects each started component to live in this package.
     */
    private static final String P = "com.callerio.blackpinklyricswallpapers.";
    private static final String X = P + "extra.";
    /**
     * Simple class names of the services that runUntil builds and starts itself; a started intent
     * for any other class is only recorded.
     */
    private static final List<String> CACHE_HELPERS =
            Arrays.asList("FileDownloader", "AudioCacheLoader", "AudioCacheSaver", "AudioCacheUpdater");
    /**
     * Twenty thousand bytes whose values cycle by position, so a copy that is truncated or shifted
     * fails assertArrayEquals.
     */
    private static final byte[] SONG = new byte[20000];

    static {
        for (int i = 0; i < SONG.length; i++) {
            // The value runs from 0 to 250 and the cast wraps values of 128 and above: SONG[250]
            // is -6, SONG[251] is 0 and SONG[252] is 1.
            SONG[i] = (byte) (i % 251);
        }
    }

    private Application app;
    private LoopbackServer server;
    /**
     * Kept in arrival order. broadcast() returns the first match, so an old broadcast of an action
     * hides any newer one until the list is cleared.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Services started that the cache does not run: the play intents. */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Holds both the tested services and the helper services runUntil creates, so tearDown
     * destroys all of them.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.registerMap("audio_cache.dat", null); // a fresh process
        server = new LoopbackServer(Collections.singletonMap("/song.wav", SONG), "audio/wav");
        IntentFilter filter = new IntentFilter();
        // One filter for the five broadcast actions the tests wait on.
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // A broadcast that carries a category matches only if the filter lists that category.
        // Adding DEFAULT lets such broadcasts through, while any other category would still be
        // dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        server.stop();
    }

    @Test
    public void downloadIntentFetchesTheFileIntoTheCacheAndPlaysIt() throws Exception {
        String url = server.url("/song.wav");
        // The AUTOPLAY_INTENT targets AudioService, which is not in CACHE_HELPERS. When the cache
        // fires it, runUntil files the intent in otherStarts, where the last assertion finds it.
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), 0);
        AudioCacheService service = start(download(url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play)).get();
        // Read right after startCommand, before any looper run, so this is the notification shown
        // while the download is still under way.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));

        Intent downloaded = waitFor("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(X + "FROM_URI"));
        String path = downloaded.getStringExtra(X + "TO_PATH");
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // After a successful download, no file with PARTIAL_SUFFIX may remain beside the finished
        // one.
        assertFalse(new File(path + FileDownloader.PARTIAL_SUFFIX).exists());
        assertTrue(service.isFileCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertEquals(path, service.getItemFilePath(service.getItem(url).fileName));
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        // Once the download is finished and playback has been handed off, the service must have
        // left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void secondInstanceFindsTheEntryThroughTheSavedIndex() throws Exception {
        String url = server.url("/song.wav");
        // Downloaded before any screen binds, then a screen binds and names the index.
        ServiceController<AudioCacheService> first = start(download(url));
        waitFor("DOWNLOADED");
        connect(first);
        waitFor("ERROR"); // the index file isn't there yet
        // Destroying the first instance leads to the index being written. runUntil keeps running
        // the looper and any helper services until the file appears.
        first.destroy();
        runUntil("the saved index", () -> app.getFileStreamPath("audio_cache.dat").exists());

        // Clears the registered map again, so the second instance can learn of the entry only from
        // the saved file.
        AudioCacheService.registerMap("audio_cache.dat", null); // the process restarts
        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        services.add(second);
        // Clears the list, since the first instance's DOWNLOADED and ERROR broadcasts would
        // otherwise satisfy the waits that follow.
        broadcasts.clear();
        AudioCacheService service = connect(second);
        // Loading the index does not finish inside connect. The entry appears only after LOADED is
        // broadcast.
        assertFalse(service.hasItem(url));
        assertEquals("audio_cache.dat", waitFor("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.hasItem(url));
        assertTrue(service.isFileCached(url));
        assertTrue(new File(service.getItemFilePath(service.getItem(url).fileName)).exists());
    }

    @Test
    public void deleteIntentRemovesFileAndEntry() throws Exception {
        String url = server.url("/song.wav");
        ServiceController<AudioCacheService> controller = start(download(url));
        File file = new File(waitFor("DOWNLOADED").getStringExtra(X + "TO_PATH"));

        // A second command to the running instance, with start id 2, the way a repeated
        // startService reaches an existing service.
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url)).startCommand(0, 2);
        assertEquals(file.getPath(), waitFor("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(controller.get().isFileCached(url));
    }

    @Test
    public void missingUrlBroadcastsTheErrorAndLeavesNoFile() throws Exception {
        // No file is served at this path, so the download fails; the test expects the server's 404
        // to appear in the error message.
        String url = server.url("/missing.wav");
        AudioCacheService service = start(download(url)).get();
        Intent error = waitFor("ERROR");
        assertEquals(url, error.getStringExtra(X + "FILE"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        // getDownloadedFilePath yields the target path even though nothing was saved there.
        // Neither that path nor its partial file may exist.
        String path = service.getDownloadedFilePath(url);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + FileDownloader.PARTIAL_SUFFIX).exists());
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedFileAskedForAgainPlaysAtOnceWithoutANotification() throws Exception {
        String url = server.url("/song.wav");
        ServiceController<AudioCacheService> controller = start(download(url));
        waitFor("DOWNLOADED");
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), 0);
        // The same URL sent again to the instance that already holds it. The cache answers
        // ALREADY_IN_CACHE and fires the play intent without downloading again.
        controller.withIntent(download(url).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play)).startCommand(0, 2);
        waitFor("ALREADY_IN_CACHE");
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void changeMadeWhileTheIndexIsBeingSavedIsSavedLater() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        // Binds by hand rather than through connect(), so no merge call runs alongside the save.
        IBinder binder = controller.get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        service.setCurrentFile("audio_cache.dat");
        waitFor("ERROR"); // the index file isn't there yet
        // The first change marks the index as needing a save.
        service.setItemStatus("a.wav", CacheItem.CacheStatus.PAUSED);
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class))
                .startCommand(0, 2);
        Looper main = Looper.getMainLooper();
        // Idling lets the SAVE_CACHE command queue its start request. The saver is then created
        // directly, so the test, not runUntil, controls when its work runs.
        shadowOf(main).idle();
        services.add(Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1));
        // The index is written, and the saver's SAVED waits on the main thread, when a track is
        // stopped.
        File index = app.getFileStreamPath("audio_cache.dat");
        // Polls for up to 1000 × 10 ms, stopping once the index file exists and the main looper
        // has work queued, which is the saver's pending completion.
        for (int i = 0; i < 1000 && (!index.exists() || shadowOf(main).isIdle()); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(5);
        // This change lands after the file was written but before the saver's completion is
        // handled. It must not be lost when that completion arrives.
        service.setItemStatus("b.wav", CacheItem.CacheStatus.STOPPED);
        shadowOf(main).idle();
        // Destroying the service must save again, and runUntil polls the file, read as UTF-8,
        // until the second entry's name shows up.
        controller.destroy();
        runUntil("the stopped track in the index",
                () -> new String(Files.readAllBytes(index.toPath()), "UTF-8").contains("b.wav"));
    }

    private static Intent download(String url) {
        // An explicit DOWNLOAD intent for the cache service, with the URL in the FROM_URI extra.
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, RuntimeEnvironment.getApplication(),
                AudioCacheService.class).putExtra(X + "FROM_URI", url);
    }

    /** Starts the cache service with an intent, as startService does. */
    private ServiceController<AudioCacheService> start(Intent intent) {
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller;
    }

    /** What a screen's cache connection does once bound. */
    private AudioCacheService connect(ServiceController<AudioCacheService> controller) {
        IBinder binder = controller.get().onBind(new Intent(app, AudioCacheService.class));
        // The binder's serviceRef yields the service instance. setCurrentFile then names the
        // index, which begins loading it.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        service.setCurrentFile("audio_cache.dat");
        service.mergeAndDeleteFile("Audio437131_cache.dat");
        return service;
    }

    private Intent waitFor(final String name) throws Exception {
        // The first matching broadcast is fetched again after the wait, because runUntil's
        // condition only reports whether one exists.
        runUntil(name, () -> broadcast(name) != null);
        return broadcast(name);
    }

    private Intent broadcast(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    /** Plays the system: runs the main thread and starts the services asked for, until done. */
    @SuppressWarnings("unchecked")
    private void runUntil(String what, Callable<Boolean> done) throws Exception {
        // A 10-second deadline. When it passes, assertTrue fails with "timed out waiting for" and
        // the name of what was awaited.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs posted work, including local broadcast delivery, which may in turn
            // queue service starts.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Drains every queued start. A helper's create or startCommand can queue further
            // starts, and this same loop picks them up.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                if (CACHE_HELPERS.contains(name.substring(P.length()))) {
                    // The class comes from Class.forName, so the cast to a Service type is
                    // unchecked. Each helper is created and given start id 1.
                    services.add(Robolectric.buildService((Class<? extends Service>) Class.forName(name), next)
                            .create().startCommand(0, 1));
                } else {
                    otherStarts.add(next);
                }
            }
            if (done.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The pause gives background work, such as the HTTP download, time to progress between
            // rounds.
            Thread.sleep(10);
        }
    }
}
