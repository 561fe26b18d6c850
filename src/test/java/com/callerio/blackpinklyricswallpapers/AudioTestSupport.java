/*
 * Shared static helpers for the audio tests, built on Robolectric shadows and a local HTTP server.
 * serveStubs serves files from stubs/server on the media_base_url port, and knownToPlayer gives
 * ShadowMediaPlayer a duration for each asset and served file so playback can proceed.
 * audioService and cacheService create services and register their binders, so the screens'
 * bindService calls connect to those instances. deliverStartedServices then routes each queued
 * start intent to a running instance or a new one, idling between deliveries. openSection, row and
 * notificationTarget reach the screens and the notification.
 */
package com.callerio.blackpinklyricswallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the audio tests: the stand-in media server, the sources the host's
 * MediaPlayer knows, the bound AudioService, and the delivery of started services' intents.
 */
final class AudioTestSupport {
    static final String P = "com.callerio.blackpinklyricswallpapers.";

    private AudioTestSupport() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves stubs/server on the port of media_base_url, as the stand-in server does. */
    static HttpServer serveStubs() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // The port is taken from the configured URL. If that URL names no port, getPort gives -1
        // and InetSocketAddress throws.
        int port = Uri.parse(app.getString(R.string.media_base_url)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under stubs/server, relative to the working directory
            // of the test run.
            File file = new File("stubs/server", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 tells HttpServer there is no body. A missing file gets 404, and an
            // existing empty file gets 200 with no body.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            // Closing the response body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Tells the host's MediaPlayer about every audio asset of a section and every file of the
     * stand-in media server, each lasting durationMs.
     */
    static void knownToPlayer(String section, int durationMs) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        AssetManager assets = app.getAssets();
        // A single MediaInfo, with the given duration and no preparation delay, is shared by every
        // registered source.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        // The host lists a folder's files with their sub-folders, e.g. "playlist_2/track1.wav".
        for (String file : assets.list(section)) {
            try (AssetFileDescriptor fd = assets.openFd(section + "/" + file)) {
                // The player matches sources by DataSource, so each asset is registered through
                // the same kind of file descriptor the app opens.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), info);
            }
        }
        // list() returns null when stubs/server is absent, which fails here with a
        // NullPointerException.
        for (String file : new File("stubs/server").list()) {
            // Registered under the plain string base URL plus file name. It matches only a URL the
            // app builds in exactly the same way.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.media_base_url) + file), info);
        }
    }

    /** Creates the AudioService that a bindService of its class connects to. */
    static AudioService audioService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(P + "audio.action.START");
        AudioService service = Robolectric.buildService(AudioService.class, start).create().get();
        // Every bindService naming AudioService's component receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(start));
        return service;
    }

    /**
     * Creates the AudioCacheService that the screens' cache connection binds with its START
     * intent, in a fresh process.
     */
    static AudioCacheService cacheService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService.registerMap("audio_cache.dat", null);
        Intent bind = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, bind).create().get();
        // This binder is registered for the bind intent and component, so binds that match them
        // receive this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        return service;
    }

    /**
     * Hands each intent that was passed to startService (the host counts a bind as one too) to
     * its service, as the system does: to the running AudioService or other running service
     * given, or to a new instance of any other service.
     */
    @SuppressWarnings("unchecked")
    static void deliverStartedServices(AudioService audioService, Service... running) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Idles first, so starts that were posted but not yet queued are included.
        idle();
        // Idles after each delivery, so any starts triggered by a handled intent are queued for a
        // later round.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service target = type == AudioService.class ? audioService : null;
            for (Service service : running) {
                // A service in `running` of the intent's class takes precedence over audioService.
                // When several share a class, the last one wins.
                target = service.getClass() == type ? service : target;
            }
            if (target != null) {
                target.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // An IntentService handles the intent synchronously and is then destroyed.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                // Any other service gets a new instance that stays created and is never destroyed
                // here.
                Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
            }
        }
    }

    /** The class of the screen that the now-playing notification opens. */
    static String notificationTarget(AudioService service) {
        // Returns the class name from the component of the intent saved in the last foreground
        // notification's content intent.
        return shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName();
    }

    /** The row of the track at the position, once the list is laid out. */
    static View row(Activity screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Plain ints used as measure specs carry mode UNSPECIFIED. The layout call then fixes the
        // bounds at 1080 × 1920, so the adapter binds visible rows; a row that is not bound gives
        // a NullPointerException.
        recycler.measure(1080, 1920);
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a section from the launcher, as a user does. */
    static <T extends Activity> T openSection(Class<T> section) {
        // The section is looked up through ShellTest by the activity's simple class name, starting
        // from the home screen.
        Intent intent = ShellTest.openSection(ShellTest.startHome(), section.getSimpleName());
        return Robolectric.buildActivity(section, intent).setup().get();
    }
}
